/*
 * Shows each of four dialog fragments in a fresh FragmentActivity under the tag fragment_common
 * and checks that it has a dialog. Each one is either a question or a picker created with null
 * listeners. After the activity is recreated, the test expects the fragment to be gone from the
 * fragment manager.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.dorterix.android.AppDriver;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A dialog that the system rebuilds after a turn of the phone has lost its texts and listeners, so it closes instead
 * of showing empty and doing nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RebuiltDialogsTest {

    @Test
    public void questionAndPickersCloseWhenTheScreenIsBuiltAnew() {
        for (DialogFragment dialog : new DialogFragment[] {
                new CommonDialogFragment("Delete", 0, "Delete all visitors?", true, 0),
                new DatePickerDialogFragment(null, new Date(), new Date()),
                new TimePickerDialogFragment(null),
                new NumberPickerDialogFragment(null, "Weight (kg)", 70, 40, 200) }) {
            // A new activity for each dialog keeps the cases apart, since all of them share one
            // tag.
            ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
            dialog.show(c.get().getSupportFragmentManager(), "fragment_common");
            AppDriver.idle();
            // getDialog is non-null only once the fragment has built its dialog, which proves the
            // show took effect before the rebuild.
            assertNotNull(((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("fragment_common")).getDialog());

            // recreate destroys the activity and builds a new one from its saved state, which is
            // how the support fragment manager brings a shown fragment back.
            c.recreate();
            AppDriver.idle();
            assertNull(c.get().getSupportFragmentManager().findFragmentByTag("fragment_common"));
        }
    }
}
