package com.fenvebex.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog that keeps its date between a first and a last day. A date picked outside
 * is set back to the nearest allowed day. A null bound leaves that side open.
 */
public class RangedDatePickerDialog extends DatePickerDialog {
	private Calendar _MinDate = null;
	private Calendar _MaxDate = null;

	public RangedDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, Calendar minDate, Calendar maxDate) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		_MinDate = minDate;
		_MaxDate = maxDate;
		onDateChanged(getDatePicker(), year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		int date = DayKey(year, month, day);
		if (_MinDate != null && date < DayKey(_MinDate)) {
			view.updateDate(_MinDate.get(Calendar.YEAR), _MinDate.get(Calendar.MONTH), _MinDate.get(Calendar.DAY_OF_MONTH));
		} else if (_MaxDate != null && date > DayKey(_MaxDate)) {
			view.updateDate(_MaxDate.get(Calendar.YEAR), _MaxDate.get(Calendar.MONTH), _MaxDate.get(Calendar.DAY_OF_MONTH));
		} else {
			super.onDateChanged(view, year, month, day);
		}
	}

	private static int DayKey(int year, int month, int day) {
		return year * 10000 + month * 100 + day;
	}

	private static int DayKey(Calendar c) {
		return DayKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
