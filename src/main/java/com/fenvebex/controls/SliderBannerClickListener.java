package com.fenvebex.controls;

import android.content.Intent;

import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxBannerManager;
import com.fenvebex.slider.SlidingWrapper;

import java.util.HashMap;

/**
 * Runs banner clicks inside the sliding shell. The actions are NearoxBannerManager's own: the web
 * page opens in WebViewer, profiles load through the manager's AsyncUserLoader, and the screens
 * the manager names (Goodies, MyProfile, RadioPlayer with "station", PublicWallChannels, RankMe)
 * are loaded as the shell's content.
 */
public class SliderBannerClickListener implements NearoxBannerManager.BannerClickListener {
	private SlidingWrapper _Wrapper = null;

	public SliderBannerClickListener(SlidingWrapper wrapper) {
		_Wrapper = wrapper;
	}

	public void onClicked(HashMap<String, Object> banner) {
		try {
			String bannerAction = banner.get("BannerAction").toString();
			Object actionInfo = banner.get("ActionInfo");

			if (bannerAction.equals("openUrl")) {
				Intent intent = new Intent(_Wrapper, WebViewer.class);
				intent.putExtra("url", actionInfo.toString());
				_Wrapper.startActivity(intent);
			} else if (bannerAction.equals("openUser") || bannerAction.equals("openChannel") || bannerAction.equals("openPoi")) {
				CommonBase.BannerManager.new AsyncUserLoader().execute(actionInfo.toString());
			} else if (bannerAction.equals("showStore")) {
				_Wrapper.LoadContent("Goodies");
			} else if (bannerAction.equals("showMyInfo")) {
				_Wrapper.LoadContent("MyProfile");
			} else if (bannerAction.equals("tuneRadio")) {
				HashMap<String, Object> arguments = new HashMap<String, Object>();
				arguments.put("station", actionInfo.toString());
				_Wrapper.LoadContent("RadioPlayer", arguments);
			} else if (bannerAction.equals("showChannels")) {
				_Wrapper.LoadContent("PublicWallChannels");
			} else if (bannerAction.equals("showRankMe")) {
				_Wrapper.LoadContent("RankMe");
			} else {
				CommonBase.DebugLog("SliderBannerClickListener", "Banner NoAction: " + bannerAction);
			}
		} catch (Exception e) {
			CommonBase.DebugLog("SliderBannerClickListener", e);
		}
	}
}
