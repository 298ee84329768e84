/*
 * Holds one profile image cell's name text, profile, state and banner images, progress bar,
 * profile id and list position, adding nothing to View beyond its constructor.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProfileImageViewHolder extends View {
	
    public ProfileImageViewHolder (Context context) {
            super(context); 
    }
    
    public TextView txtViewName;
    public ImageView imgViewProfile, imgViewState, imgBannerImage;
    public ProgressBar pgrProfile;
    public String profileId;
    public int lastPosition;
}
