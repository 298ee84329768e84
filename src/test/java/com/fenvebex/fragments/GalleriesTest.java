package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dorterix.android.AppDriver;
import com.fenvebex.activities.GalleryWebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The photo galleries: the list of galleries near the account, a gallery's page in GalleryWebViewer, and its
 * commands (nearox:// links of the page): save a photo, report it, mark oneself on it and clear the mark.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleriesTest {

    /** The gallery page as the WebView loads it: the address and headers the app gave it. */
    static String page(WebView web) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            for (Map.Entry<String, String> h : shadowOf(web).getLastAdditionalHttpHeaders().entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A tap on a link of the page: the WebView hands it to the app's client; the app asks, and the user says yes. */
    static void tap(AppDriver d, WebView web, String link) {
        assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void aGalleryPhotoIsSavedReportedAndMarked() {
        AppDriver d = new AppDriver();
        SlidingWrapper shell = d.signIn("Gina" + java.util.UUID.randomUUID().toString().substring(0, 5), "SOCIAL");
        String me = CommonBase.MyProfile.identifier;
        shell.LoadContent("Galleries");
        d.waitFor("the galleries", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Galleries);
        ListView list = ((PullToRefreshListView) shell.findViewById(R.id.lst_galleries)).getRefreshableView();
        View[] row = new View[1];
        d.waitFor("the gallery of the beach party", () -> (row[0] = ChatTest.childWithText(list, "Beach Party Night")) != null);
        assertTrue(AppDriver.texts(row[0]), AppDriver.texts(row[0]).contains("Beach Party"));

        row[0].findViewById(R.id.llo).performClick();
        GalleryWebViewer viewer = d.follow(GalleryWebViewer.class);
        WebView web = (WebView) viewer.findViewById(R.id.webView1);
        assertEquals(CommonBase.GALLERYPREFIX + "/Mobile/Gallery?id=7001", shadowOf(web).getLastLoadedUrl());
        String html = page(web);
        assertTrue(html, html.contains("nearox://ReportImage/7001-1") && html.contains("nearox://MarkFace/7001-2"));

        // Save: the page's link gives the photo's address; "save to album" puts it into the device's pictures
        String photo = CommonBase.GALLERYPREFIX + "/7001/image/0";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nearox://SaveImage/" + photo));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        d.waitFor("the photo in the pictures", () -> !shadowOf(viewer.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(viewer.getContentResolver()).getInsertStatements().get(0).getUri());

        tap(d, web, "nearox://ReportImage/7001-1");
        d.waitFor("the report at the server", () -> AppDriver.get("reports?by=" + me).contains("\"target\":\"7001-1\""));
        assertTrue(AppDriver.get("reports?by=" + me).contains("\"kind\":\"PostReportImage\""));

        tap(d, web, "nearox://MarkFace/7001-2");
        d.waitFor("the mark at the server", () -> page(web).contains("nearox://ClearFace/7001-2"));
        tap(d, web, "nearox://ClearFace/7001-2");
        d.waitFor("the mark cleared", () -> page(web).contains("nearox://MarkFace/7001-2"));
    }
}
