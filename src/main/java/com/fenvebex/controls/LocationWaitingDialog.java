/*
 * Builds and shows a cancelable dialog holding a large spinner, then returns it so the caller can
 * dismiss it later. When the user cancels it, for example with the back key, the given
 * OnCancelListener is called.
 */
package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.fenvebex.common.R;

public class LocationWaitingDialog extends Dialog
{
	public static LocationWaitingDialog show(Context context, DialogInterface.OnCancelListener listener)
	{
		LocationWaitingDialog dialog = new LocationWaitingDialog(context);
		
		dialog.setTitle("Test");
		// Cancelable, so a user cancel reaches the listener that is set next.
		dialog.setCancelable(true);
		
		dialog.setOnCancelListener(listener);
		
		ProgressBar pgb = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		dialog.addContentView(pgb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		dialog.show();
		
		return dialog;
	}
	
	public LocationWaitingDialog(Context context)
	{
		super(context, R.style.LoadingDialog);
	}
}
