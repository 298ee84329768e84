/*
 * Opens the new-event screen, taps the date row and drives the RangedDatePickerDialog it shows.
 * Days before today must snap back to today, while a later day must be kept and, after OK, appear
 * on the screen as day.month.year. assertDay compares the picker's fields as one string.
 */
package com.fenvebex.controls;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dorterix.android.AppDriver;
import com.dorterix.android.MyApplication;
import com.fenvebex.activities.CreatePoiNewEvent;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RangedDatePickerDialogTest {

    /** The date of a new event: the picker opens on today, keeps no day before it, and hands on a later day. */
    @Test
    public void eventDateCannotLieBeforeToday() {
        AppDriver d = new AppDriver();
        // the app has started (the screen checks this)
        CommonBase.AppSettings = RuntimeEnvironment.getApplication().getSharedPreferences(MyApplication.PREFERENCES_NAME, 0);
        // The screen checks at start that AppSettings is set, so the preferences are set first.
        CreatePoiNewEvent screen = d.start(new Intent(RuntimeEnvironment.getApplication(), CreatePoiNewEvent.class));
        screen.findViewById(R.id.llo_date).performClick();
        // Idling lets the click's dialog show before ShadowDialog.getLatestDialog reads it.
        AppDriver.idle();
        RangedDatePickerDialog dialog = (RangedDatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();

        Calendar today = Calendar.getInstance();
        assertDay(today, picker);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Yesterday is refused and the picker stays on today.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertDay(today, picker);
        // Month 11 is December, because Calendar months count from 0. A day in the previous year
        // must clamp to today as well.
        picker.updateDate(today.get(Calendar.YEAR) - 1, 11, 31);
        assertDay(today, picker);

        Calendar later = (Calendar) today.clone();
        // Forty days on is accepted, and it may fall in another month or year.
        later.add(Calendar.DAY_OF_MONTH, 40);
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        assertDay(later, picker);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The month gets +1 because Calendar counts from 0. For example, day 5 with Calendar month
        // 2 shows as "05.03." followed by the year.
        assertEquals(String.format("%02d.%02d.%d", later.get(Calendar.DAY_OF_MONTH), later.get(Calendar.MONTH) + 1, later.get(Calendar.YEAR)),
                ((TextView) screen.findViewById(R.id.txv_date)).getText().toString());
    }

    private static void assertDay(Calendar expected, DatePicker picker) {
        // Year, month and day are joined into one string, so a failed check shows all three at
        // once. Month stays 0-based on both sides.
        assertEquals(expected.get(Calendar.YEAR) + "-" + expected.get(Calendar.MONTH) + "-" + expected.get(Calendar.DAY_OF_MONTH),
                picker.getYear() + "-" + picker.getMonth() + "-" + picker.getDayOfMonth());
    }
}
