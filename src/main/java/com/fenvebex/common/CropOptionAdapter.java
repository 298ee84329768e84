/*
 * Builds each row of a list of crop choices in code rather than from a layout file. It gives an
 * icon and a title in a padded horizontal row, and reuses rows the list hands back. The CropOption
 * at each position fills the row's two children.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the crop app chooser: the app's icon and name.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		// The layout resource id 0 is never inflated, because getView below builds every row
		// itself.
		super(context, 0, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row comes back as convertView, and it is cast straight to LinearLayout
		// because every row this adapter returns is one.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(10));
			// The icon is added first, so it is child 0. The title is child 1. The lookups by
			// index below depend on this order.
			ImageView icon = new ImageView(getContext());
			row.addView(icon, new LinearLayout.LayoutParams(CommonBase.DisplayPixel(40), CommonBase.DisplayPixel(40)));
			TextView title = new TextView(getContext());
			title.setPadding(CommonBase.DisplayPixel(10), 0, 0, 0);
			title.setTextSize(18);
			row.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		CropOption option = getItem(position);
		// A null item leaves a recycled row showing the icon and title it had before.
		if (option != null) {
			((ImageView) row.getChildAt(0)).setImageDrawable(option.icon);
			((TextView) row.getChildAt(1)).setText(option.title);
		}
		return row;
	}
}
