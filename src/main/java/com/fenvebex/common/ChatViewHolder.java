/*
 * Carries a chat row's child views together with its list position, profile id and message map, so
 * one object holds everything for a row; it extends View but overrides nothing.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class ChatViewHolder extends View {
    public LinearLayout lloContent;

    public TextView txtViewSender;
    public ImageView imgViewSender;
    public TextView txvViewDateTime;
    public FrameLayout floprofilearrow;
    public TextView txvViewStatus;

    public int Position;
    public String profileId;
    public HashMap<String, Object> Message;

    public ChatViewHolder(Context context) {
        super(context);
    }
}
