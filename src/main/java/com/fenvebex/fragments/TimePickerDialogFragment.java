package com.fenvebex.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener  {

	private Fragment mFragment;
	
	public TimePickerDialogFragment() {
		
	}
	
	public TimePickerDialogFragment(Fragment callback) {
		
		this.mFragment = callback;
		
	}
	
	private DialogResultListener _DialogResultListener = null;
	public void setDialogResultListener(DialogResultListener listener) {
		_DialogResultListener = listener;
	}
    
	public interface DialogResultListener {
        void onDialogResult(int hourOfDay, int minute);
    }
	
	
	/**
	 * The listener is held only in a field, so a picker that the system rebuilds through the
	 * no-argument constructor closes itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Use the current time as the default time in the picker
		Calendar c = Calendar.getInstance();
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Report the chosen time, hour 0 to 23
		
		if (_DialogResultListener != null) {
			_DialogResultListener.onDialogResult(hourOfDay, minute);
		}
	}

}
