/*
 * Holds the views of one conversation row, plus that row's profile id and last position, in public
 * fields that other code fills and reads. It extends View only to take a Context in its
 * constructor and draws nothing itself.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ConversationViewHolder class
 * 
 */
public class ConversationViewHolder extends View{
	public ImageView imgViewProfile;
	public ProgressBar pgrProfile;
	public TextView txtViewName;
	public ImageView imvOnline;
	public TextView txtLastMessage;
	public TextView txtLastMessageStatus;
	public TextView txtLastMessageDate;
	public ImageView imvLastStamp;
	public ImageView imvFollow;
	public TextView txtNewMessageCount;
	public FrameLayout floBubble;
	public String profileId;
	public int lastPosition;
	
	/**
	 * ConversationViewHolder constructor
	 * @param context custom view context
	 */
	public ConversationViewHolder(Context context) {
		super(context);
	}
}
