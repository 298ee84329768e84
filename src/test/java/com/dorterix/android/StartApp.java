package com.dorterix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvebex.activities.RegisterDemo;
import com.fenvebex.activities.Welcome;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run (not part of the test suite: surefire's includes miss this name). It starts the
 * replacement backend on this machine, launches the app from its launcher intent with Robolectric as its
 * host, follows it to its first screen (a fresh install: the onboarding) and writes that screen's text
 * dump and a screenshot to target/start/.
 *
 *     mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver d = new AppDriver();
        System.out.println("Backend server at " + AppDriver.server());
        d.launch();
        d.follow(Welcome.class);
        Activity screen = d.follow(RegisterDemo.class);
        d.run(2000);

        View root = screen.getWindow().getDecorView();
        File dir = new File("target/start");
        dir.mkdirs();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder dump = new StringBuilder("Activity " + screen.getClass().getName() + "\n");
        dump(root, "", dump);
        Files.write(new File(dir, "screen.txt").toPath(), dump.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(dump);
        System.out.println("Wrote target/start/screen.txt and target/start/screen.png");
    }

    private static void dump(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException noName) {
                // an id made in code
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(" \"").append(((TextView) v).getText()).append('"');
        int[] at = new int[2];
        v.getLocationInWindow(at);
        out.append(" [").append(at[0]).append(',').append(at[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dump(((ViewGroup) v).getChildAt(i), indent + "  ", out);
    }
}
