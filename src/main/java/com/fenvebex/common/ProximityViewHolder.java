/*
 * Holds the views for up to eight profile slots, plus a search field, a banner image and a
 * clear-search image. It only declares fields, sets none of them, and adds no behaviour to View
 * beyond its constructor.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProximityViewHolder extends View {
	
    public ProximityViewHolder (Context context) {
            super(context); 
    }
    
    public EditText etxSearch;
    /**
     * Most groups run from 01 to 08 with one field per slot, and fields with the same suffix refer
     * to the same slot; profileStealth01 has no siblings.
     */
    public FrameLayout floProfile01, floProfile02, floProfile03, floProfile04, floProfile05, floProfile06, floProfile07, floProfile08, 
    				   floBirthday01, floBirthday02, floBirthday03, floBirthday04, floBirthday05, floBirthday06, floBirthday07, floBirthday08, 
    				   profileflag01, profileflag02, profileflag03, profileflag04, profileflag05, profileflag06, profileflag07, profileflag08, 
    				   profileStealth01, profileBubble01, profileBubble02, profileBubble03, profileBubble04, profileBubble05, profileBubble06, 
    				   profileBubble07, profileBubble08, profilestamp01, profilestamp02, profilestamp03, profilestamp04, profilestamp05, profilestamp06,
    				   profilestamp07, profilestamp08, profileverified01, profileverified02, profileverified03, profileverified04, profileverified05,
    				   profileverified06, profileverified07, profileverified08;
    public ImageView imgViewProfile01, imgViewProfile02, imgViewProfile03, imgViewProfile04, imgViewProfile05, imgViewProfile06, imgViewProfile07, imgViewProfile08, 
    				 imgViewState01, imgViewState02, imgViewState03, imgViewState04, imgViewState05, imgViewState06, imgViewState07, imgViewState08, 
    				 imgBannerImage, imgClearSearch;
    public ProgressBar pgrProfile01, pgrProfile02, pgrProfile03, pgrProfile04, pgrProfile05, pgrProfile06, pgrProfile07, pgrProfile08;
    public TextView txtViewName01, txtViewName02, txtViewName03, txtViewName04, txtViewName05, txtViewName06, txtViewName07, txtViewName08,
    				profileBubbleTxt01, profileBubbleTxt02, profileBubbleTxt03, profileBubbleTxt04, profileBubbleTxt05, profileBubbleTxt06,
    				profileBubbleTxt07, profileBubbleTxt08, profilestatus01, profilestatus02, profilestatus03, profilestatus04, profilestatus05, 
    				profilestatus06, profilestatus07, profilestatus08;
    
    /**
     * One identifier string per slot, matching the 01 to 08 suffixes of the view fields above.
     */
    public String profileId01, profileId02, profileId03, profileId04, profileId05, profileId06, profileId07, profileId08;
    public int lastPosition;
}
