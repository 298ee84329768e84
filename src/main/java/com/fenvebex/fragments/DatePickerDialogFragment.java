package com.fenvebex.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import com.fenvebex.views.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener  {

	private Fragment mFragment;
	private Date mMinValue = null;
	
	private Date mPreValue = null;
	
	public DatePickerDialogFragment() {
		
		this.mPreValue = new Date();
		
	}
	
	/**
	 * nMinValue, if set, limits the latest date that can be picked. nPreValue sets the date the
	 * picker opens on.
	 */
	public DatePickerDialogFragment(Fragment callback,Date nMinValue, Date nPreValue) {
		
		this.mFragment = callback;
		this.mMinValue = nMinValue;
		this.mPreValue = nPreValue;
		
	}
	
	private DialogResultListener _DialogResultListener = null;
	public void setDialogResultListener(DialogResultListener listener) {
		_DialogResultListener = listener;
	}
    
	public interface DialogResultListener {
        void onDialogResult(int year,int month,int day);
        void onCancel();
    }
	
	
	/**
	 * The callback, the limit and the listener are held only in fields, so a picker that the
	 * system rebuilds through the no-argument constructor closes itself.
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
		
		// Use the preset date as the default date in the picker
		Date d = this.mPreValue;
		
		Calendar c = Calendar.getInstance();
		// mPreValue sets the opening date, so it has to be non-null when the dialog is created.
		c.setTime(d);
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), this, year, month, day);
			                 		
		
		// The negative button is relabelled with the delete text and reports onCancel, not a date.
		mDatePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	        	
	    		
	    		if (_DialogResultListener != null) {
	                _DialogResultListener.onCancel();
	            }
	    	}
		});
		
		if (this.mMinValue != null) {
			// Days after this value cannot be chosen.
			mDatePicker.getDatePicker().setMaxDate(this.mMinValue.getTime());
		}
		
		return mDatePicker;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Report the chosen date with a 1-based month
		
		if (_DialogResultListener != null) {
			_DialogResultListener.onDialogResult(year,monthOfYear+1 ,dayOfMonth);
		}
	}

}
