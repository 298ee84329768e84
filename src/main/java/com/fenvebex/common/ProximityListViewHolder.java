/*
 * Holds references to one proximity list row's layouts, images, texts, action button, optional
 * search field, profile id and list position; it adds nothing to View beyond its constructor.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.controls.TTFTextView;

public class ProximityListViewHolder extends View {

	public ProximityListViewHolder (Context context) {
		super(context); 
	}
	
	public LinearLayout llo_chat, llo_right;
	public RelativeLayout rlo_left, rlo_row;
	public FrameLayout ButtonAction;
	public ImageView imv_profileimage, 
					 imv_follow, imv_distance, imv_onlinestate, imgBannerImage, imgClearSearch;
	public TextView txv_nick, txv_info, txv_chat, 
				txv_status, txv_distance, txv_info2, txv_onlinestate, txv_visit;
	public TTFTextView ButtonActionText;
	public String profileId01;
	public int lastPosition;
	
	public EditText etxSearch;
}
