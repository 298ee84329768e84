/*
 * Shows the system settings screen and writes each change to the server, the shared settings map
 * and the app's preferences. onCreateView inflates the layout, fills each control from
 * CommonBase.Settings_2 or CommonBase.AppSettings, and attaches listeners. Every toggle carries
 * its setting key as its tag, so the shared toggleClick listener and
 * AsyncSettingsUpdate.onPostExecute can find the key from the view, and the view from the key.
 * Turning on the PIN lock first opens the PinLock activity, and the setting is sent only once
 * onActivityResult sees RESULT_OK. The start-page choice and the tile count are saved only to
 * local preferences, with no server call.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvebex.activities.PinLock;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

public class SystemSettings extends BaseFragment {
	/**
	 * Root view kept after onCreateView so that dialog callbacks and onPostExecute can look up
	 * controls later; it stays null until the view is inflated.
	 */
	private View _View;
	/**
	 * Request code passed to startActivityForResult by toggleClick and matched again in
	 * onActivityResult.
	 */
	private final int PIN_LOCK_SET = 1;
	private boolean DebugActive=false;
	/**
	 * Handles only the PIN setup result: on RESULT_OK the key settingPinProtection is sent as "1"
	 * through the same async path the toggles use; any other result sends nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PIN_LOCK_SET) {
			if (resultCode == Activity.RESULT_OK) {
				// enable pinlock
				try{
					AsyncSettingsUpdate a = new AsyncSettingsUpdate();
					a.execute("settingPinProtection" , "1");
				}catch(Exception e){
					CommonBase.DebugLog(null, e);
				}
			}
		}
	}
	
	@Override
    public void onShow() {
		
	}
	@Override
	public void onHide() {
		
	}
	@Override
    public void onFirstShow() {

	}
	
	/**
	 * Binds every control to its stored value and attaches listeners. One try block surrounds all
	 * of this setup, so an exception at any step skips every step after it, and the partly set up
	 * view is still returned.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.systemsettings, container, false);
		try{
		
		final ToggleButton tgl_system_privacy_show_location=(ToggleButton)_View.findViewById(R.id.tgl_system_privacy_show_location); 
		final ToggleButton tgl_setting_system_privacy_visitors=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_privacy_visitors); 
		final ToggleButton tgl_setting_system_notifications_message=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_notifications_message); 
		final ToggleButton tgl_setting_system_notifications_email=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_notifications_email); 
		final ToggleButton tgl_setting_system_notifications_only_sender=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_notifications_only_sender); 
		final ToggleButton tgl_setting_system_newsletter=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_newsletter); 
		final ToggleButton tgl_setting_system_newsletter_third_party=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_newsletter_third_party); 
		final ToggleButton tgl_setting_system_notifications_contacts=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_notifications_contacts); 
		final ToggleButton tgl_setting_system_tones_receive=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_tones_receive); 
		final ToggleButton tgl_setting_system_tones_send=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_tones_send); 
		final ToggleButton tgl_setting_system_tones_recording=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_tones_recording); 
		final ToggleButton tgl_setting_system_display_always_on=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_display_always_on); 
		final ToggleButton tgl_setting_system_privacy_pinlock=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_privacy_pinlock); 
		final ToggleButton tgl_setting_system_disable_ads=(ToggleButton)_View.findViewById(R.id.tgl_setting_system_disable_ads); 
		
		// startpage
		
		TextView txv_startpage=(TextView)_View.findViewById(R.id.txv_startpage);
		
		// Any stored start mode other than "SOCIAL", including "COMMUNITY", is shown as the
		// proximity screen.
		if (CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL")){
			txv_startpage.setText(getActivity().getResources().getString(R.string.startscreen_social_wall));
		}else{
			txv_startpage.setText(getActivity().getResources().getString(R.string.startscreen_proximity));
		}
		
		FrameLayout flo_startpage=(FrameLayout)_View.findViewById(R.id.flo_startpage);
		
		flo_startpage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle(getActivity().getResources().getString(R.string.startscreen_title));
				
				CharSequence[] choiceList = {getActivity().getResources().getString(R.string.startscreen_social_wall),
												getActivity().getResources().getString(R.string.startscreen_proximity)};
				// The preselected item mirrors the label logic above: index 0 for SOCIAL, 1 for
				// anything else.
				builder.setSingleChoiceItems(choiceList, CommonBase.AppSettings.getString("nearoxStartMode", "SOCIAL").equals("SOCIAL")?0:1,
				      new DialogInterface.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                
				                TextView txv_startpage=(TextView)_View.findViewById(R.id.txv_startpage);
				                txv_startpage.setText((which == 0)?getActivity().getResources().getString(R.string.startscreen_social_wall):getActivity().getResources().getString(R.string.startscreen_proximity));
				                
				                SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				                // Index 0 maps to "SOCIAL" and any other index to "COMMUNITY".
				                // This is written straight to preferences with commit, and unlike
				                // the other choices it is never posted to the server.
				                editor.putString("nearoxStartMode", which == 0?"SOCIAL":"COMMUNITY");
				                editor.commit();
				          }
				});
				
				
				AlertDialog alert = builder.create();
				alert.show();
			}

		});
		
		
		// blackout
		FrameLayout flo_setting_system_notifications_blackout=(FrameLayout)_View.findViewById(R.id.flo_setting_system_notifications_blackout);
		flo_setting_system_notifications_blackout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The exact class is compared, so a subclass of SlidingWrapper will not navigate;
				// the same check guards every SlidingWrapper call in this class.
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
					((SlidingWrapper)getActivity()).LoadContent("Blackout");
				}
			}

		});
		
		TextView txv_metricselected=(TextView)_View.findViewById(R.id.txv_metricselected);
		
		// Metric is the default when the preference is missing.
		if (CommonBase.AppSettings.getBoolean("settingUsMetric", false)){
			txv_metricselected.setText(getActivity().getResources().getString(R.string.settings_measure_us));
		}else{
			txv_metricselected.setText(_View.getResources().getString(R.string.settings_measure_metric));
		}
		
		FrameLayout flo_setting_system_metricselect=(FrameLayout)_View.findViewById(R.id.flo_setting_system_metricselect);
		
		flo_setting_system_metricselect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle(getActivity().getResources().getString(R.string.settings_measure_title));
				
				CharSequence[] choiceList = {getActivity().getResources().getString(R.string.settings_measure_metric),
													getActivity().getResources().getString(R.string.settings_measure_us)};
				// Item order is metric first, then US, so a stored true preselects index 1.
				builder.setSingleChoiceItems(choiceList, CommonBase.AppSettings.getBoolean("settingUsMetric", false)?1:0,
				      new DialogInterface.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                
				                TextView txv_metricselected=(TextView)_View.findViewById(R.id.txv_metricselected);
				                // The label changes at once, before the server confirms. If the
				                // update fails, onPostExecute resets it from the preference, which
				                // is still unchanged then.
				                if (which == 1){
				        			txv_metricselected.setText(getActivity().getResources().getString(R.string.settings_measure_us));
				        		}else{
				        			txv_metricselected.setText(_View.getResources().getString(R.string.settings_measure_metric));
				        		}
				                
				                AsyncSettingsUpdate a = new AsyncSettingsUpdate();
				    			// AsyncSettingsUpdate treats only "1" as true, so index 1 (US) is
				    			// stored as true.
				    			a.execute("settingUsMetric" , (which==1)?"1":"0");
				          }
				});
				
				
				AlertDialog alert = builder.create();
				alert.show();
			}

		});
		
		TextView txv_imageloadingselected=(TextView)_View.findViewById(R.id.txv_imageloadingselected);
		if (CommonBase.AppSettings.getBoolean("settingImageHighLoading", false)){
			txv_imageloadingselected.setText(_View.getResources().getString(R.string.setting_picture_loading_full));
		}else{
			txv_imageloadingselected.setText(_View.getResources().getString(R.string.setting_picture_loading_auto));
		}
		
		FrameLayout flo_setting_system_imageloadingselect=(FrameLayout)_View.findViewById(R.id.flo_setting_system_imageloadingselect);
		
		flo_setting_system_imageloadingselect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				builder.setTitle(getActivity().getResources().getString(R.string.setting_picture_loading_title));
				
				CharSequence[] choiceList = {getActivity().getResources().getString(R.string.setting_picture_loading_auto),
													getActivity().getResources().getString(R.string.setting_picture_loading_full)};
				// Item order is auto first, then full, so a stored true preselects index 1.
				builder.setSingleChoiceItems(choiceList, CommonBase.AppSettings.getBoolean("settingImageHighLoading", false)?1:0,
				      new DialogInterface.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                
				                TextView txv_imageloadingselected=(TextView)_View.findViewById(R.id.txv_imageloadingselected);
				                txv_imageloadingselected.setText((which==1)?_View.getResources().getString(R.string.setting_picture_loading_full):_View.getResources().getString(R.string.setting_picture_loading_auto));
				                
				                AsyncSettingsUpdate a = new AsyncSettingsUpdate();
				    			// String.valueOf(which) yields "0" or "1" for this two-item list,
				    			// which matches the "1" test in doInBackground.
				    			a.execute("settingImageHighLoading" , String.valueOf(which));
				          }
				});
				
				
				AlertDialog alert = builder.create();
				alert.show();
			}

		});
		
		FrameLayout flo_setting_system_disable_ads=(FrameLayout)_View.findViewById(R.id.flo_setting_system_disable_ads);
		// Without Prime, the disable-ads row is hidden, but its toggle is still tagged and wired
		// below.
		if (!CommonBase.HasPrime()){
			flo_setting_system_disable_ads.setVisibility(View.GONE);
		}
		
		// These tags are the exact setting keys sent to the server and stored in Settings_2 and
		// preferences. onPostExecute finds a toggle by this tag to undo it when saving fails, so
		// each tag must match its key exactly.
		tgl_system_privacy_show_location.setTag("settingShowCurrentLocation");
		tgl_setting_system_privacy_visitors.setTag("settingShowVisitors");
		tgl_setting_system_notifications_message.setTag("settingPushVoice");		
		tgl_setting_system_notifications_email.setTag("settingPushEmails");
		tgl_setting_system_notifications_only_sender.setTag("settingInvisiblePushMessage");
		tgl_setting_system_newsletter.setTag("settingSubscribeNewsletter");
		tgl_setting_system_newsletter_third_party.setTag("settingThirdPartyEmails");	
		tgl_setting_system_notifications_contacts.setTag("settingPushCheckinsContacts");	
		tgl_setting_system_tones_receive.setTag("settingSoundReceive");
		tgl_setting_system_tones_send.setTag("settingSoundSend");	
		tgl_setting_system_tones_recording.setTag("settingSoundBegin");	
		tgl_setting_system_display_always_on.setTag("settingScreensaver");	
		tgl_setting_system_privacy_pinlock.setTag("settingPinProtection");
		tgl_setting_system_disable_ads.setTag("settingCommercialBanners");
	
		// All toggles share one listener, which tells them apart only by their tag.
		tgl_system_privacy_show_location.setOnClickListener(toggleClick);
		tgl_setting_system_privacy_visitors.setOnClickListener(toggleClick);
		tgl_setting_system_notifications_message.setOnClickListener(toggleClick);
		tgl_setting_system_notifications_email.setOnClickListener(toggleClick);
		tgl_setting_system_notifications_only_sender.setOnClickListener(toggleClick);
		tgl_setting_system_newsletter.setOnClickListener(toggleClick);
		tgl_setting_system_newsletter_third_party.setOnClickListener(toggleClick);
		tgl_setting_system_notifications_contacts.setOnClickListener(toggleClick);
		tgl_setting_system_tones_receive.setOnClickListener(toggleClick);
		tgl_setting_system_tones_send.setOnClickListener(toggleClick);
		tgl_setting_system_tones_recording.setOnClickListener(toggleClick);
		tgl_setting_system_display_always_on.setOnClickListener(toggleClick);
		tgl_setting_system_privacy_pinlock.setOnClickListener(toggleClick);
		tgl_setting_system_disable_ads.setOnClickListener(toggleClick);
		
		// This toggle is inverted: it is checked when the stored location setting is "false", and
		// toggleClick sends "0" when it is checked.
		tgl_system_privacy_show_location.setChecked(CommonBase.Settings_2.get("settingShowCurrentLocation").toString().equals("false"));
		tgl_setting_system_privacy_visitors.setChecked(CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true"));	
		tgl_setting_system_notifications_message.setChecked(CommonBase.Settings_2.get("settingPushVoice").toString().equals("true"));
		tgl_setting_system_notifications_email.setChecked(CommonBase.Settings_2.get("settingPushEmails").toString().equals("true"));
		tgl_setting_system_notifications_only_sender.setChecked(CommonBase.Settings_2.get("settingInvisiblePushMessage").toString().equals("true"));
		tgl_setting_system_newsletter.setChecked(CommonBase.Settings_2.get("settingSubscribeNewsletter").toString().equals("true"));
		tgl_setting_system_newsletter_third_party.setChecked(CommonBase.Settings_2.get("settingThirdPartyEmails").toString().equals("true"));
		tgl_setting_system_tones_receive.setChecked(CommonBase.Settings_2.get("settingSoundReceive").toString().equals("true"));
		tgl_setting_system_tones_send.setChecked(CommonBase.Settings_2.get("settingSoundSend").toString().equals("true"));
		tgl_setting_system_tones_recording.setChecked(CommonBase.Settings_2.get("settingSoundBegin").toString().equals("true"));
		tgl_setting_system_display_always_on.setChecked(CommonBase.Settings_2.get("settingScreensaver").toString().equals("true"));
		// The PIN and ads toggles read local preferences, not Settings_2. Ads default to on when
		// the preference is missing.
		tgl_setting_system_privacy_pinlock.setChecked(CommonBase.AppSettings.getBoolean("settingPinProtection", false));
		tgl_setting_system_disable_ads.setChecked(CommonBase.AppSettings.getBoolean("settingCommercialBanners", true));
		
		// Each CollapsableBox pairs a header frame with the content layout it shows or hides.
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_pinlock), (LinearLayout)_View.findViewById(R.id.llo_setting_system_pinlock), true);
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_startpage), (LinearLayout)_View.findViewById(R.id.llo_setting_system_startpage), true);
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_privacy), (LinearLayout)_View.findViewById(R.id.llo_setting_system_privacy), true);
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_notifications), (LinearLayout)_View.findViewById(R.id.llo_setting_system_notifications), true);
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_tones), (LinearLayout)_View.findViewById(R.id.llo_setting_system_tones), true);
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_display), (LinearLayout)_View.findViewById(R.id.llo_setting_system_display), true);
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_metric), (LinearLayout)_View.findViewById(R.id.llo_setting_system_metric), true);
		new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_imageloading), (LinearLayout)_View.findViewById(R.id.llo_setting_system_imageloading), true);
		
		// The PIN section stays visible without Prime only while protection is already on, so a
		// user can still turn it off.
		if (!CommonBase.HasPrime() && !CommonBase.AppSettings.getBoolean("settingPinProtection", false)){
			((FrameLayout)_View.findViewById(R.id.flo_setting_system_pinlock)).setVisibility(View.GONE);
			((LinearLayout)_View.findViewById(R.id.llo_setting_system_pinlock)).setVisibility(View.GONE);
		}
		
		// number of tiles
		TTFEditText etx_number_tiles=(TTFEditText)_View.findViewById(R.id.etx_number_tiles);
		etx_number_tiles.setText(String.valueOf(CommonBase.ProximityColumnCount));
		// Limits typed values to 3 through 8. With both bounds one digit long, only a single digit
		// fits; see InputFilterMinMax.
		etx_number_tiles.setFilters(new InputFilter[]{ new InputFilterMinMax("3", "8")});
		
		etx_number_tiles.addTextChangedListener(new TextWatcher(){
			
		    public void afterTextChanged(Editable s) {
		        // An empty field, for example right after the digit is deleted, leaves the column
		        // count and preference unchanged.
		        if (!s.toString().equals("")){
		        	CommonBase.ProximityColumnCount = Integer.parseInt(s.toString());
		        	// Row height works out to width / (columns + 0.5) * 1.25, because density is
		        	// multiplied in and divided out again. Example: width 1080 and 4 columns give
		        	// 1080 / 4.5 = 240, times 1.25 = 300.
		        	CommonBase.ProximityRowHeight = (int) Math.round(CommonBase.DevicePixelWidth  * CommonBase.DevicePixelDensity / (CommonBase.ProximityColumnCount + 0.5) * 1.25 / CommonBase.DevicePixelDensity);
		        	
		        	SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	                editor.putInt("proximityTiles", Integer.parseInt(s.toString()));
	                editor.commit();
		        }
		    }

		    public void  beforeTextChanged(CharSequence s, int start, int count, int after){}     
		    public void  onTextChanged (CharSequence s, int start, int before, int count){}    
		});
		
		}catch(Exception e){
			CommonBase.DebugLog("CHANGE-ME", e);
		}
		return _View;
    }
	
	/**
	 * Rejects any edit whose resulting number would fall outside min..max. The bounds may be given
	 * in either order.
	 */
	public class InputFilterMinMax implements InputFilter {

	    private int min, max;

	    public InputFilterMinMax(int min, int max) {
	        this.min = min;
	        this.max = max;
	    }

	    public InputFilterMinMax(String min, String max) {
	        this.min = Integer.parseInt(min);
	        this.max = Integer.parseInt(max);
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        try {
	            // The candidate is built by appending source to the whole existing text, ignoring
	            // dstart and dend. Example: with "5" present, typing "3" tests 53, which is out of
	            // range for 3..8 and is rejected. Deleting "5" tests "5" + "" = 5, which is in
	            // range, so the deletion is allowed.
	            int input = Integer.parseInt(dest.toString() + source.toString());
	            if (isInRange(min, max, input))
	                return null;
	        } catch (NumberFormatException nfe) { }
	        // Reached for out-of-range numbers and for text that does not parse. An empty
	        // candidate also lands here, which for a deletion has the same effect as allowing it.
	        return "";
	    }

	    /**
	     * Checks c against the range whichever of a and b is larger; both ends are inclusive.
	     */
	    private boolean isInRange(int a, int b, int c) {
	        return b > a ? c >= a && c <= b : c >= b && c <= a;
	    }
	}
	
	/**
	 * Takes two arguments, the setting key and "1" or "0", and saves them off the UI thread. It
	 * returns Boolean true or false so onPostExecute can undo the visible change after a failure.
	 */
	public class AsyncSettingsUpdate extends AsyncTask  {

		/**
		 * Set in doInBackground and read in onPostExecute to find the control to undo.
		 */
		private String settingKey;

		@Override
        protected Object doInBackground(Object... arg0) {
			try{
				settingKey = arg0[0].toString();
				// arg0[0] => name of settings entry
				// arg0[1] => 1 or 0
				NearoxApi.PostSettings(arg0[0].toString(), arg0[1].toString());
				
				// Settings_2 keeps "true"/"false" strings, which is what the setChecked
				// comparisons in onCreateView expect.
				CommonBase.Settings_2.put(arg0[0].toString(), arg0[1].toString().equals("1")?"true":"false");
				
				SharedPreferences.Editor editor1 = CommonBase.AppSettings.edit();
		        // The same key is mirrored as a boolean preference, which is read for the PIN,
		        // metric and image-loading controls.
		        editor1.putBoolean(arg0[0].toString(), arg0[1].toString().equals("1")?true:false);
		        editor1.commit();
		        return true;

			}catch(Exception e){
				CommonBase.DebugLog(null, e);
			}  
			
			// false tells onPostExecute that the setting was not saved.
			return false;
        }
		
		@Override
        protected void onPreExecute(){
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
		}
		
		@Override
		protected void onPostExecute(Object result){
			try{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
					((SlidingWrapper)getActivity()).HideProgressBar();
				}
				// Boolean.FALSE.equals avoids a cast and stays false for a null or true result.
				if (Boolean.FALSE.equals(result) && _View != null && settingKey != null){
					// Toggles match by tag. The metric and image-loading labels have no tag, so
					// they drop through to the key checks below.
					View t = _View.findViewWithTag(settingKey);
					// A toggle is undone by flipping its current state, which assumes it has not
					// been clicked again since the request began. Labels are instead reset from
					// the preference, which the failed request left as it was.
					if (t instanceof ToggleButton){
						((ToggleButton)t).setChecked(!((ToggleButton)t).isChecked());
					}else if (settingKey.equals("settingUsMetric")){
						((TextView)_View.findViewById(R.id.txv_metricselected)).setText(_View.getResources().getString(CommonBase.AppSettings.getBoolean("settingUsMetric", false)?R.string.settings_measure_us:R.string.settings_measure_metric));
					}else if (settingKey.equals("settingImageHighLoading")){
						((TextView)_View.findViewById(R.id.txv_imageloadingselected)).setText(_View.getResources().getString(CommonBase.AppSettings.getBoolean("settingImageHighLoading", false)?R.string.setting_picture_loading_full:R.string.setting_picture_loading_auto));
					}
					// The toast needs an attached activity; the undo above does not.
					if (getActivity() != null){
						Toast.makeText(getActivity(), "Setting could not be saved.", Toast.LENGTH_LONG).show();
					}
				}
			}catch(Exception e){
				CommonBase.DebugLog("SystemSettings", e);
			}
		}
		
	}
	
	/**
	 * Sends the clicked toggle's new state under the key from its tag. It receives the state after
	 * Android has already switched the toggle.
	 */
	private View.OnClickListener toggleClick=new View.OnClickListener(){

		public void onClick(View v) {
			try{	
					// The location case must come first because it inverts the value. The PIN case
					// sends nothing here and only opens setup when Prime is active and the toggle
					// was just turned on; turning the PIN off, or any PIN change without Prime,
					// takes the plain path below.
					if (v.getTag().toString().equals("settingShowCurrentLocation")){
						// the toggle is checked when the location is hidden, so the value is inverted
						AsyncSettingsUpdate a = new AsyncSettingsUpdate();
						a.execute(v.getTag().toString() , ((ToggleButton)v).isChecked()?"0":"1");
					}else if(v.getTag().toString().equals("settingPinProtection") && CommonBase.HasPrime() && ((ToggleButton)v).isChecked()){
						// init pin dialog
						Intent intent = new Intent(getActivity(), PinLock.class);
						// The INITPIN extra is passed to PinLock. The request is started on the
						// activity with PIN_LOCK_SET, and onActivityResult checks that same code.
						intent.putExtra("INITPIN", true);
						getActivity().startActivityForResult(intent, PIN_LOCK_SET);
					}else{
						// Default path: checked sends "1", unchecked sends "0".
						AsyncSettingsUpdate a = new AsyncSettingsUpdate();
						a.execute(v.getTag().toString() , ((ToggleButton)v).isChecked()?"1":"0");
					}	
				 
			}catch(Exception e){
				CommonBase.DebugLog(null, e);
			}  
		}
		
    };
    
    @Override
    public ActionBarSettings GetActionBarSettings(){
    	ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.settings_system));
        abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
                @Override
                public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) {
                    if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
                        ((SlidingWrapper)getActivity()).LoadContent("MyProfile", true, null);
                    }
                }
        });
        return abs;
    }
}
