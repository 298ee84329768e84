/*
 * Groups public references to the child views of one wall row (header, footer, attachments,
 * check-in calendar, recommendation slots and buttons) together with state kept for that row, such
 * as an int type, the last message id, position and sender, and the FenvebexMessage it shows. It
 * extends View only to take a Context and adds no drawing or layout of its own.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.controls.ObservableHoizontalScrollView;
import com.fenvebex.controls.TTFTextView;

public class PublicWallListViewHolder extends View
{	
	// Footer
	public RelativeLayout Footer;
	public TTFTextView FooterText;

	// Header
	public TTFTextView HeaderText;
	public RelativeLayout Like;

	public TTFTextView Subline;
	public TextView Headline;
	public RelativeLayout Attachments;
	public ImageView AttachmentImage;
	public TextView AttachmentText;

	public RelativeLayout CheckinCalendar;
	public TTFTextView CheckinCalendarMonthname;
	public TTFTextView CheckinCalendarDate;
	public TTFTextView CheckinCalendarDayname;
	public TTFTextView CheckinPoiName;
	public TTFTextView CheckinPoiInfo;
	
	public ImageView CheckinPoiImage;
	public WebView AttachmentWeb;

	public RelativeLayout RowTop;
	
	// Like
	public ImageView ButtonLikeIcon;
	public TTFTextView ButtonCommentText;
	
	// Recommendation Users
	public ObservableHoizontalScrollView PoiRecommendationScroller;
	/**
	 * The recommendation group is laid out as numbered slots: three each of action frames,
	 * headlines, bottom lines and action labels.
	 */
	public FrameLayout flo_action01;
	public FrameLayout flo_action02;
	public FrameLayout flo_action03;
	public TextView txv_headline01;
	public TextView txv_headline02;
	public TextView txv_headline03;
	public TextView txv_bottomline01;
	public TextView txv_bottomline02;
	public TextView txv_bottomline03;
	public TextView txv_action01;
	public TextView txv_action02;
	public TextView txv_action03;	
	/**
	 * Seven ProfileImage views, kept apart from the three rlo_profile layouts and three
	 * imv_profileimage views below.
	 */
	public ImageView ProfileImage01;
	public ImageView ProfileImage02;
	public ImageView ProfileImage03;
	public ImageView ProfileImage04;
	public ImageView ProfileImage05;
	public ImageView ProfileImage06;
	public ImageView ProfileImage07;
	public RelativeLayout rlo_profile01;
	public RelativeLayout rlo_profile02;
	public RelativeLayout rlo_profile03;
	public ImageView imv_profileimage01;
	public ImageView imv_profileimage02;
	public ImageView imv_profileimage03;
	
	// Row
	public RelativeLayout Row;
	
	// Recommendation Users
	public String profileId01;
	public String profileId02;
	public String profileId03;
	public String profileId04;
	public String profileId05;
	public String profileId06;
	public String profileId07;
	public String profileId08;
	
	// Buttons
	public FrameLayout ButtonAction;
	public TTFTextView ButtonActionText;
	public ImageView ButtonFollowIcon;
	
	// Empty Message
	public RelativeLayout EmptyMessage;

	/**
	 * Plain int with no range check in this class.
	 */
	public int Type;
	/**
	 * LastMessageId, LastPosition and LastSenderId start as null, 0 and null until something
	 * outside assigns them.
	 */
	public String LastMessageId = null;
	public int LastPosition = 0;
	public String LastSenderId = null;
	
	public FenvebexMessage Message;
	
	public boolean HasAttachmentImage;
	public boolean HasAttachmentText;

	/**
	 * StartUp starts false and RecommendationUsersViewCount starts at 0; neither is changed inside
	 * this class.
	 */
	public boolean StartUp = false;

	public int RecommendationUsersViewCount = 0;

	/**
	 * Only forwards the context to View; no child view is looked up or created here.
	 */
	public PublicWallListViewHolder(Context context) {
		super(context);
	}

	
}
