/*
 * Shows a modal number picker with a title, an optional range and a start value, and reports the
 * user's choice to a DialogResultListener. The caller passes the values through the five-argument
 * constructor and registers the listener with setDialogResultListener before the dialog is shown.
 * onCreateDialog then builds the dialog from R.layout.dialog_number and applies those values. The
 * OK button reports the picked number through onDialogResult, and the second button, labelled with
 * the delete string, reports onCancel; both dismiss the dialog first.
 */
package com.fenvebex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.NumberPicker;
import com.fenvebex.views.R;

public class NumberPickerDialogFragment extends DialogFragment {
	private Fragment mFragment;
	private String mHeader = "";
	private Integer mPreValue = null;
	private Integer mMinValue = null;
	private Integer mMaxValue = null;
	/**
	 * Stays null unless setDialogResultListener is called, in which case both buttons only dismiss
	 * the dialog.
	 */
	private DialogResultListener _DialogResultListener = null;

	public NumberPickerDialogFragment() {
	}

	/**
	 * The int arguments are boxed into the fields, so onCreateDialog applies a range and start
	 * value only to pickers built through this constructor; min and max are always set together.
	 */
	public NumberPickerDialogFragment(Fragment Caller, String Header, int PreValue, int MinValue, int MaxValue) {
		mFragment = Caller;
		mHeader = Header;
		mPreValue = PreValue;
		mMinValue = MinValue;
		mMaxValue = MaxValue;
	}

	public void setDialogResultListener(DialogResultListener Listener) {
		_DialogResultListener = Listener;
	}

	/**
	 * The header, the values and the listener are held only in fields, so a picker that the
	 * system rebuilds through the no-argument constructor closes itself.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;

		try {
			dialog = new Dialog(getActivity());

			dialog.setContentView(R.layout.dialog_number);
			dialog.setTitle(mHeader);

			NumberPicker picker_number = (NumberPicker) dialog.findViewById(R.id.picker);
			// This start value is replaced below, except in a dialog re-created through the empty
			// constructor, where mPreValue and mMinValue are null.
			picker_number.setCurrent(140);

			Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
			btnOk.setTag(dialog);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();

					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard that the picker's text box may have opened, using
					// that box's window token.
					imm.hideSoftInputFromWindow(((NumberPicker) ((Dialog) v.getTag()).findViewById(R.id.picker)).getEditTextBox().getWindowToken(), 0);

					// The value is read after dismiss; because the button's tag holds the dialog,
					// the picker can still be found through it.
					Integer _DisplayValue = ((NumberPicker) ((Dialog) v.getTag()).findViewById(R.id.picker)).getDisplayValue();

					if (_DialogResultListener != null) {
						_DialogResultListener.onDialogResult(_DisplayValue);
					}
				}
			});

			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			btnCancel.setText(getResources().getString(R.string.delete));
			btnCancel.setTag(dialog);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();

					if (_DialogResultListener != null) {
						_DialogResultListener.onCancel();
					}
				}
			});

			NumberPicker _NumberPicker = (NumberPicker) dialog.findViewById(R.id.picker);
			if (mMinValue != null) {
				_NumberPicker.setRange(mMinValue, mMaxValue);
			}
			if (mPreValue != null) {
				_NumberPicker.setCurrent(mPreValue);
			}
		} catch (Exception e) {
			CommonBase.DebugLog("NumberPickerDialogFragment", e);
			// If building fails, null is returned to the DialogFragment instead of a partly set up
			// dialog.
			dialog = null;
		}

		return dialog;
	}

	public interface DialogResultListener {
		public void onDialogResult(int i);

		public void onCancel();
	}

}
