/*
 * Drives a fresh launch through the demo sign-up: Welcome leads to RegisterDemo, the filled form
 * leads to StartupSelect, and choosing the proximity tile opens the SlidingWrapper shell. The
 * checks read shared CommonBase state the app writes on the way: the nickname once registration is
 * done, the stored start mode after the choice, and finally that the shell has placed a fragment
 * in its content frame.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.dorterix.android.AppDriver;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** J1, J5: a fresh install runs the demo onboarding, then the start-screen choice opens the shell. */
    @Test
    public void freshInstallCreatesDemoAccountAndOpensChosenStartScreen() {
        AppDriver d = new AppDriver();
        d.launch();
        d.follow(Welcome.class);
        RegisterDemo reg = d.follow(RegisterDemo.class);

        ((EditText) reg.findViewById(R.id.etx_nick)).setText("Sandy");
        ((EditText) reg.findViewById(R.id.etx_city)).setText("Hamburg");
        reg.findViewById(R.id.imv_checkbox).performClick();
        reg.findViewById(R.id.txv_go).performClick();

        StartupSelect select = d.follow(StartupSelect.class);
        assertEquals("Sandy", CommonBase.MyProfile.nickname);
        select.findViewById(R.id.rlo_prox).performClick();
        select.findViewById(R.id.flo_ok).performClick();

        SlidingWrapper shell = d.follow(SlidingWrapper.class);
        // The empty default makes the assertion fail if the start mode was never stored, not only
        // if it was stored with another value.
        assertEquals("PROXIMITY", CommonBase.AppSettings.getString("nearoxStartMode", ""));
        d.waitFor("the nearby community", () -> shell.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
    }
}
