/*
 * Shows a dialog for a channel, built from the premiumchanneldialog layout: a profile image
 * fetched from a URL built from the channel id, plus the channel's name and description. It has a
 * buy area and a cancel area, tagged "Y" and "N", that share one click listener. That listener
 * passes buy = true only for the "Y" tag, along with the channel id. Without a ButtonListener,
 * either tap closes the dialog. Construct it with the channel data, optionally set the listener,
 * then call Show().
 */
package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

public class PremiumChannelDialog 
{
	public static interface ButtonListener
	{
		void onClicked(Dialog dialog, boolean buy, String channelId);
	}
	
	private Context _Context = null;
	private Dialog _DialogInstance = null;
	private String _ChannelId = null;
	private String _ChannelName = null;
	private String _ChannelInfo = null;

	public Object TagObject = null;
	
	private PremiumChannelDialog.ButtonListener _ButtonListener = null;
	
	private View.OnClickListener _OnButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				if(_ButtonListener == null)
				{
					_DialogInstance.dismiss();
				}
				else
				{
					// Tag "Y" gives buy = true and "N" gives false; the dialog stays open unless
					// the listener dismisses it.
					_ButtonListener.onClicked(_DialogInstance, v.getTag().toString().equals("Y"), _ChannelId);
				}
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("CommonDialog", ex);
			}
		}
	};
	
	public PremiumChannelDialog(Context context)
	{
		_Context = context;
	}
	
	/**
	 * Parameter order is id, name, description.
	 */
	public PremiumChannelDialog(Context context, String channel_id, String channel_name, String channel_description)
	{
		_Context = context;
		_ChannelId = channel_id;
		_ChannelInfo = channel_description;
		_ChannelName = channel_name;
	}
	
	public void setOnButtonListener(PremiumChannelDialog.ButtonListener listener)
	{
		_ButtonListener = listener;
	}
	
	public void Show()
	{
		try
		{
			// Each call builds a new Dialog, and the click handler uses whichever one was built
			// last.
			_DialogInstance = new Dialog(_Context);
			_DialogInstance.requestWindowFeature(Window.FEATURE_NO_TITLE);
			_DialogInstance.setContentView(R.layout.premiumchanneldialog);
			_DialogInstance.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
			LinearLayout llo_header = (LinearLayout)_DialogInstance.findViewById(R.id.llo_header);
			
			ImageView imv_profile = (ImageView)_DialogInstance.findViewById(R.id.imv_profile);
			// The profile image URL is built from the channel id, and ImageLoader_2 fills the
			// ImageView.
			CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ChannelId, null, 0, "image"), imv_profile);
			
			TextView txv_nick = (TextView)_DialogInstance.findViewById(R.id.txv_nick);
			txv_nick.setText(_ChannelName);
			
			TextView txv_info = (TextView)_DialogInstance.findViewById(R.id.txv_info);
			txv_info.setText(_ChannelInfo);
			
			FrameLayout flo_buy = (FrameLayout)_DialogInstance.findViewById(R.id.flo_buy);
			// The tag identifies the buy area to the shared click listener.
			flo_buy.setTag("Y");
			flo_buy.setOnClickListener(_OnButtonListener);
			
			FrameLayout flo_cancel = (FrameLayout)_DialogInstance.findViewById(R.id.flo_cancel);
			flo_cancel.setTag("N");
			flo_cancel.setOnClickListener(_OnButtonListener);
			
			_DialogInstance.show();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("CommonDialog", ex);
		}
	}
}
