package com.fenvebex.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

/**
 * Collapsable Box
 */
public class CollapsableBox {

	private Activity _activity;

	private View _header;
	
	private ImageView _headerArrow;

	private View _box;

	/**
	 * CollapsableBox constructor
	 * 
	 * @param act
	 *            CollapsableBox Activity
	 * @param header
	 *            CollapsableBox Header View
	 * @param box
	 *            CollapsableBox Box View
	 * @param defaultExpanded
	 *            true if this box needs to be expanded by default else false
	 */
	public CollapsableBox(Activity act, View header, View box, boolean defaultExpanded) {
		_activity = act;
		_header = header;
		_box = box;

		_headerArrow = (ImageView)_header.findViewWithTag("arrow");
		
		if (defaultExpanded) {
			if (_headerArrow != null) _headerArrow.setImageResource(R.drawable.box_arrow_up);
			_header.setTag("expand");
		} else {
			if (_headerArrow != null) _headerArrow.setImageResource(R.drawable.box_arrow_down);
			_header.setTag("collapse");
			_box.setVisibility(View.GONE);
		}

		_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag().toString().equals("expand")) {
					v.setTag("collapse");
					_box.setVisibility(View.GONE);
					if (_headerArrow != null) _headerArrow.setImageResource(R.drawable.box_arrow_down);
				} else {
					v.setTag("expand");
					_box.setVisibility(View.VISIBLE);
					if (_headerArrow != null) _headerArrow.setImageResource(R.drawable.box_arrow_up);
				}
			}
		});
	}
}
