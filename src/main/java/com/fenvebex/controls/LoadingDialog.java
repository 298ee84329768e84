/*
 * A dialog with the LoadingDialog style that holds only a large spinner; it cannot be cancelled by
 * the user, so the code has to dismiss it.
 */
package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.fenvebex.common.R;

public class LoadingDialog extends Dialog
{
	public LoadingDialog(Context context)
	{
		super(context, R.style.LoadingDialog);
		
		ProgressBar pgb = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		// A fixed id, so the spinner can be found later with findViewById.
		pgb.setId(998877);
		addContentView(pgb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		setTitle("");
		setCancelable(false);
	}
}
