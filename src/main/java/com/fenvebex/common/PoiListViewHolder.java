/*
 * Holds public references to one list row's frame, image and text views plus its FenvebexCustomer
 * item, id, last position and TYPE. It extends View, and its constructor only passes the Context
 * to super, so every field stays null or zero until callers set it.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class PoiListViewHolder extends View {

	public FrameLayout frame;
	public FenvebexCustomer poi;
	public String Id;

	public ImageView imgBannerImage;
	public ImageView imgImage;
	public ImageView imgFollowState;
	public ImageView imgCheckState;
	public FrameLayout floButtons;
	public FrameLayout floPremium;

	public TextView txvHeader;
	public TextView txvName;
	public TextView txvInfo;
	public TextView txvFollowState;
	public TextView txvCheckState;

	public int lastPosition;
	public int TYPE;

	public PoiListViewHolder(Context context) {
		super(context);

	}
}
