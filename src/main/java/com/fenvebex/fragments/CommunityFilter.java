/*
 * Shows and edits the search filter for a community user list. The filter map comes from
 * CommonBase.CurrentSync.GetFilter and is held in the static _Filter, and loadCurrentFilter copies
 * its values into labels, toggles and the search box. Each row's click handler opens a dialog or
 * flips a toggle, writes the new value back into _Filter, and passes the whole map to
 * CurrentSync.UpdateFilter. Status choices are built off the UI thread by AsyncLoadStatuse.
 * Searching, by button or keyboard action, stores the nick and sets the ACTIVE_PROXIMITY_FILTER
 * preference to "custom" before handing control back to the hosting SlidingWrapper.
 */
package com.fenvebex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.activities.CommunityFilterInterests;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The hosting activity is cast to SlidingWrapper in several handlers and in both async tasks, so
 * this fragment expects to run inside that activity.
 */
public class CommunityFilter extends BaseFragment 
{
	/**
	 * Root of the inflated layout; every widget lookup goes through it, so loadCurrentFilter and
	 * all handlers require onCreateView to have run first.
	 */
	private View _View = null;
	/**
	 * Static, so one map is shared by all instances of this fragment and outlives a single view.
	 * It is reassigned from GetFilter in onCreateView, onShow and onFirstShow, and every edit
	 * mutates it in place before it is passed to UpdateFilter.
	 */
	private static HashMap<String, Object> _Filter =  null;
	/**
	 * Built only when AsyncLoadStatuse finishes. Until then, or if loading fails,
	 * tapping the status row does nothing.
	 */
	private AlertDialog _StatusAlert = null;
	/**
	 * Looked up by an interest's radiogroup name in AsyncSetInterest.onPostExecute to get the
	 * toggles that share that group.
	 */
	private HashMap<String, ArrayList> _ToggleButtonGroups = null;

	/**
	 * Set through NotifyMe and forwarded as "REFERENCE" when the action bar back button sends the
	 * user to CommunityUsers.
	 */
	private String _ActivityReference = null;
	
	/**
	 * Each click starts a new AsyncSetInterest with the clicked view as its only argument; that
	 * task casts it to ToggleButton and reads its tag as the interest map.
	 */
	private View.OnClickListener toggleClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			AsyncSetInterest setInterest = new AsyncSetInterest();
			setInterest.execute(v);
		}
	};
	
	/**
	 * Only ACTION_REFERENCE_UPDATE is handled. A bundle without "REFERENCE" keeps the previous
	 * value, and a null bundle throws and is only logged.
	 */
	@Override
	public void NotifyMe(int action, Bundle bundle)
	{
		try
		{
			if (action==CommonBase.ACTION_REFERENCE_UPDATE)
			{
				if (bundle.containsKey("REFERENCE"))
					_ActivityReference = bundle.getString("REFERENCE");
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("CommunityUsers",ex);
		}
	}
	
	
	/**
	 * load current filter, gui only
	 */
	private void loadCurrentFilter()
	{
		// Each filter key drives one widget: a present key writes its value and an absent key
		// clears the widget, so calling this after _Filter is replaced leaves no stale text.
		// Ranges are shown as "from-to"; for example, age_from "18" and age_to "30" display as
		// "18-30".
		try
		{
			// Only the lower key is tested because the range dialogs below always write the from
			// and to keys together.
			if (_Filter.get("age_from")!=null)
			{	
				TextView txv_filter_age = (TTFTextView)_View.findViewById(R.id.txv_filter_age);
				txv_filter_age.setText(_Filter.get("age_from").toString()+"-"+_Filter.get("age_to").toString());
			}	
			else
			{
				TTFTextView txv_filter_age = (TTFTextView)_View.findViewById(R.id.txv_filter_age);
				txv_filter_age.setText("");
			}	
			
			if (_Filter.get("weight_from")!=null)
			{
				TextView txv_filter_weight = (TTFTextView)_View.findViewById(R.id.txv_filter_weight);
				txv_filter_weight.setText(_Filter.get("weight_from").toString()+"-"+_Filter.get("weight_to").toString());
			}	
			else
			{
				TTFTextView txv_filter_weight = (TTFTextView)_View.findViewById(R.id.txv_filter_weight);
				txv_filter_weight.setText("");
			}	
			
			if (_Filter.get("height_from")!=null)
			{
				TextView txv_filter_height = (TTFTextView)_View.findViewById(R.id.txv_filter_height);
				txv_filter_height.setText(_Filter.get("height_from").toString()+"-"+_Filter.get("height_to").toString());
			}	
			else
			{
				TTFTextView txv_filter_height = (TTFTextView)_View.findViewById(R.id.txv_filter_height);
				txv_filter_height.setText("");
			}	
			
			// Any stored value other than "m" is shown with the f string.
			if (_Filter.get("gender")!=null)
			{
				TextView txv_filter_gender = (TTFTextView)_View.findViewById(R.id.txv_filter_gender);
				if (txv_filter_gender!=null)
					txv_filter_gender.setText((_Filter.get("gender").toString().equals("m") ? getResources().getString(R.string.m) : getResources().getString(R.string.f)));
			}	
			else
			{
				TTFTextView txv_filter_gender = (TTFTextView)_View.findViewById(R.id.txv_filter_gender);
				txv_filter_gender.setText("");
			}	
			
			if (_Filter.get("nick")!=null)
			{
				TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
				etx_filter_search.setText(_Filter.get("nick").toString());
			}	
			else
			{
				TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
				etx_filter_search.setText("");
			}	
			
			// The stored status is a key of CommonBase.Statuse, and the matching entry's value is
			// displayed. If no key matches, the label keeps whatever text it had before.
			if (_Filter.get("status")!=null)
			{
				TextView txv_filter_status = (TTFTextView)_View.findViewById(R.id.txv_filter_status);
				Iterator<Map.Entry<String, String>> it = CommonBase.Statuse.entrySet().iterator();
			    while (it.hasNext()) 
			    {
			    	Map.Entry<String, String> entry = it.next();
			    	if (entry.getKey().equals(_Filter.get("status").toString()))
			    	{	
			    		txv_filter_status.setText(entry.getValue());
			    		break;
			    	}
			    }		
			}	
			else
			{
				TTFTextView txv_filter_status = (TTFTextView)_View.findViewById(R.id.txv_filter_status);
				txv_filter_status.setText("");
			}	
			
			// Only "Y" checks a toggle; "N" or any other value leaves it unchecked.
			if (_Filter.get("onlywithpic")!=null)
			{
				ToggleButton tgl_filter_with_picture = (ToggleButton)_View.findViewById(R.id.tgl_filter_with_picture);
				tgl_filter_with_picture.setChecked(_Filter.get("onlywithpic").toString().equals("Y"));
			}	
			else
			{
				ToggleButton tgl_filter_with_picture = (ToggleButton)_View.findViewById(R.id.tgl_filter_with_picture);
				tgl_filter_with_picture.setChecked(false);
			}
			
			if (_Filter.get("onlyonline")!=null)
			{
				ToggleButton tgl_filter_recently_online = (ToggleButton)_View.findViewById(R.id.tgl_filter_recently_online);
				tgl_filter_recently_online.setChecked(_Filter.get("onlyonline").toString().equals("Y"));
			}	
			else
			{
				ToggleButton tgl_filter_recently_online = (ToggleButton)_View.findViewById(R.id.tgl_filter_recently_online);
				tgl_filter_recently_online.setChecked(false);
			}
			
			// Interests are read from a fresh GetFilter rather than _Filter. The inner try means a
			// failure here is only logged and the fields set above stay filled.
			try
			{
				HashMap<String,Object> dbFilter = CommonBase.CurrentSync.GetFilter();
				if (dbFilter.get("interests")!=null)
				{
					// The interest ids are comma-separated, and their count fills
					// filter_interests_selected; for example, "3,7,12" shows 3.
					String[] selectedInterests = dbFilter.get("interests").toString().split(",");
					if (selectedInterests.length>0)
					{	
						TextView txv_filter_interests = (TextView)_View.findViewById(R.id.txv_filter_interests);
						txv_filter_interests.setText(String.format(getResources().getString(R.string.filter_interests_selected), (selectedInterests!=null ? String.valueOf(selectedInterests.length) : "0"))); 
					}
					else
					{
						TextView txv_filter_interests = (TextView)_View.findViewById(R.id.txv_filter_interests);
						txv_filter_interests.setText("");
					}
				}	
				else
				{
					TextView txv_filter_interests = (TextView)_View.findViewById(R.id.txv_filter_interests);
					txv_filter_interests.setText("");
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("CommunityFilter", ex);
			}
		}
		catch (Exception ex)
		{
			// A null _Filter fails at the first get and lands here before any widget is changed.
			CommonBase.DebugLog(null,ex);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		CommonBase.DebugLog("CommunityFilter", "ONSTART");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		CommonBase.DebugLog("CommunityFilter", "ONCREATEVIEW");
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container.
		_View = inflater.inflate(R.layout.communityfilter, container, false);
		// If CurrentSync is null, _Filter keeps its previous static value, which is null on first
		// creation. The following loadCurrentFilter call then only logs an exception.
		if (CommonBase.CurrentSync!=null)
			_Filter =  CommonBase.CurrentSync.GetFilter();

		loadCurrentFilter();
		try
    	{
	    	// The gender row is made visible only in the MyEnergy environment; its click handler
	    	// is attached further down whenever the row exists in the layout.
	    	if (CommonBase.ENVIRONMENT==CommonBase.AppEnvironment.MyEnergy)
	    	{
	    		FrameLayout flo_filter_gender = (FrameLayout)_View.findViewById(R.id.flo_filter_gender);
	    		flo_filter_gender.setVisibility(FrameLayout.VISIBLE);
	    	}	
    		
    		// Each toggle click stores "Y" or "N" from its new checked state and pushes the whole
    		// filter map at once.
    		ToggleButton tgl_filter_with_picture = (ToggleButton)_View.findViewById(R.id.tgl_filter_with_picture);
    		tgl_filter_with_picture.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
    				_Filter.put("onlywithpic", ((ToggleButton)v).isChecked() ? "Y" : "N");
    				CommonBase.CurrentSync.UpdateFilter(_Filter);
    			}	
    		});

    		ToggleButton tgl_filter_recently_online = (ToggleButton)_View.findViewById(R.id.tgl_filter_recently_online);
    		tgl_filter_recently_online.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
    				_Filter.put("onlyonline", ((ToggleButton)v).isChecked() ? "Y" : "N");
    				CommonBase.CurrentSync.UpdateFilter(_Filter);
    			}	
    		});
    		
    		TTFTextView txv_filter_recently_online = (TTFTextView)_View.findViewById(R.id.txv_filter_recently_online);
    		// The recently-online label is built by formatting the filter_recently_online string
    		// with the number 24.
    		txv_filter_recently_online.setText(String.format(getResources().getString(R.string.filter_recently_online), 24));
    		
			// Search box
			CollapsableBox cb1 = new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_filter_search), (LinearLayout)_View.findViewById(R.id.llo_filter_search),true);
			
			// privacy
			CollapsableBox cb2 = new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_setting_system_privacy), (LinearLayout)_View.findViewById(R.id.llo_setting_system_privacy),true);

			// personal data
			CollapsableBox cb3 = new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_filter_personal), (LinearLayout)_View.findViewById(R.id.llo_filter_personal),true);
    		
    		// The search button saves the typed nick, hides the keyboard, marks the active filter
    		// as custom, and then asks the host to load CommunityUsers with filter "custom" and
    		// UPDATED "Y".
    		FrameLayout flo_search = (FrameLayout)_View.findViewById(R.id.flo_search);
    		flo_search.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
    				TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
    				_Filter.put("nick", etx_filter_search.getText().toString());
    				CommonBase.CurrentSync.UpdateFilter(_Filter);
    				
    				InputMethodManager of = (InputMethodManager)etx_filter_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    				of.hideSoftInputFromWindow(etx_filter_search.getWindowToken(), 0);
 
    				// set active filter to custom
    				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
    				// commit returns only after the write completes, so the "custom" value is in
    				// place before LoadContent opens CommunityUsers.
    				editor.putString("ACTIVE_PROXIMITY_FILTER", "custom");
    				editor.commit();
    				
    		    	// Goto community users and load current filter
    		    	final HashMap<String,Object> arguments = new HashMap<String,Object>();
    		    	arguments.put("filter", "custom");
    		    	arguments.put("UPDATED", "Y");
    		    	
    		    	((SlidingWrapper)getActivity()).LoadContent("CommunityUsers", arguments);
    			}	
    		});
    		
    		// A single-line box with IME_ACTION_SEARCH makes the keyboard show a search key, which
    		// SearchOnEditorActionListener handles.
    		TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
    		etx_filter_search.setSingleLine(true);
    		etx_filter_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    		etx_filter_search.setOnEditorActionListener(new SearchOnEditorActionListener());

    		// The age dialog is prefilled from _Filter. On OK, an empty start becomes "0" and an
    		// empty end becomes "99"; for example, start "25" with an empty end stores and shows
    		// "25-99". The text is stored as typed, without being parsed as a number.
    		FrameLayout flo_filter_age = (FrameLayout)_View.findViewById(R.id.flo_filter_age);
    		flo_filter_age.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
    				LayoutInflater factory = LayoutInflater.from(_View.getContext());
    			    final View textEntryView = factory.inflate(R.layout.dialog_filter, null);
    				final TTFEditText filter_start = (TTFEditText)textEntryView.findViewById(R.id.etx_start);
    				final TTFEditText filter_end = (TTFEditText)textEntryView.findViewById(R.id.etx_end);
    				filter_start.setText((_Filter.get("age_from")!=null ? _Filter.get("age_from").toString() : ""));
    				filter_end.setText((_Filter.get("age_to")!=null ? _Filter.get("age_to").toString() : ""));

    				AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
    				builder.setTitle(getResources().getString(R.string.filter_age)).setView(textEntryView).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
    				{

    					public void onClick(DialogInterface dialog, int whichButton) 
    					{
    						String start = (filter_start.getText().toString().equals("") ? "0" : filter_start.getText().toString());
    						String end = (filter_end.getText().toString().equals("") ? "99" : filter_end.getText().toString());
    						_Filter.put("age_from", start);
    						_Filter.put("age_to",  end);
    						
    						TTFTextView txv_filter_age = (TTFTextView)_View.findViewById(R.id.txv_filter_age);
    						txv_filter_age.setText(start+"-"+end);
    						
    						CommonBase.CurrentSync.UpdateFilter(_Filter);
    					}
    				}).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int whichButton) 
    					{	
    					}
    				}).show();
    			}	
    		});

    		// Same flow as the age dialog, but an empty upper bound defaults to "200"; for
    		// example, an empty start with end "80" stores "0-80".
    		FrameLayout flo_filter_weight = (FrameLayout)_View.findViewById(R.id.flo_filter_weight);
    		flo_filter_weight.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
    				LayoutInflater factory = LayoutInflater.from(_View.getContext());
    			    final View textEntryView = factory.inflate(R.layout.dialog_filter, null);
    				final TTFEditText filter_start = (TTFEditText)textEntryView.findViewById(R.id.etx_start);
    				final TTFEditText filter_end = (TTFEditText)textEntryView.findViewById(R.id.etx_end);
    				filter_start.setText((_Filter.get("weight_from")!=null ? _Filter.get("weight_from").toString() : ""));
    				filter_end.setText((_Filter.get("weight_to")!=null ? _Filter.get("weight_to").toString() : ""));

    				AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
    				builder.setTitle(getResources().getString(R.string.setting_profile_general_weight)).setView(textEntryView).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
    				{

    					public void onClick(DialogInterface dialog, int whichButton) 
    					{
    						String start = (filter_start.getText().toString().equals("") ? "0" : filter_start.getText().toString());
    						String end = (filter_end.getText().toString().equals("") ? "200" : filter_end.getText().toString());
    						_Filter.put("weight_from", start);
    						_Filter.put("weight_to",  end);
    						
    						TTFTextView txv_filter_weight = (TTFTextView)_View.findViewById(R.id.txv_filter_weight);
    						txv_filter_weight.setText(start+"-"+end);
    						
    						CommonBase.CurrentSync.UpdateFilter(_Filter);
    					}
    				}).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int whichButton) 
    					{	
    					}
    				}).show();
    			}	
    		});

    		// Checked for null because this row's presence in the layout decides whether a gender
    		// handler is attached at all.
    		FrameLayout flo_filter_gender = (FrameLayout)_View.findViewById(R.id.flo_filter_gender);
    		if (flo_filter_gender!=null)
    		{	
	    		flo_filter_gender.setOnClickListener(new View.OnClickListener() 
	    		{public void onClick(View v) 
	    			{
	    				// ask which gender
	    				final ArrayList<CharSequence> genderDisplayList = new ArrayList<CharSequence>();
	    				genderDisplayList.add(getResources().getString(R.string.m));
	    				genderDisplayList.add(getResources().getString(R.string.f));
	
	    				AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
	    				builder.setTitle(getResources().getString(R.string.settings_status));
	    				// -1 means no item is preselected. Item 0 stores "m" and item 1 stores
	    				// "f", and the dialog closes on the first tap.
	    				builder.setSingleChoiceItems(genderDisplayList.toArray(new CharSequence[genderDisplayList.size()]), -1, new DialogInterface.OnClickListener() 
	    				{
	    				    public void onClick(DialogInterface dialog, int item) 
	    				    {
	    				    	// set new gender
	    				    	_Filter.put("gender", (item==0 ? "m" : "f"));
	    				    	
	    				    	TTFTextView txv_filter_gender = (TTFTextView)_View.findViewById(R.id.txv_filter_gender);
	    				    	txv_filter_gender.setText((item==0 ? getResources().getString(R.string.m) : getResources().getString(R.string.f)));
	    				    	
	    				    	CommonBase.CurrentSync.UpdateFilter(_Filter);
	    				    	dialog.cancel();
	    				    }
	    				});
	    				AlertDialog alert = builder.create();
	    				alert.show();
	    			}	
	    		});
    		}
    		
    		// Same flow as the age dialog, with "300" as the default upper bound for height.
    		FrameLayout flo_filter_height = (FrameLayout)_View.findViewById(R.id.flo_filter_height);
    		flo_filter_height.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
    				LayoutInflater factory = LayoutInflater.from(_View.getContext());
    			    final View textEntryView = factory.inflate(R.layout.dialog_filter, null);
    				final TTFEditText filter_start = (TTFEditText)textEntryView.findViewById(R.id.etx_start);
    				final TTFEditText filter_end = (TTFEditText)textEntryView.findViewById(R.id.etx_end);
    				filter_start.setText((_Filter.get("height_from")!=null ? _Filter.get("height_from").toString() : ""));
    				filter_end.setText((_Filter.get("height_to")!=null ? _Filter.get("height_to").toString() : ""));

    				AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
    				builder.setTitle(getResources().getString(R.string.setting_profile_general_weight)).setView(textEntryView).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() 
    				{

    					public void onClick(DialogInterface dialog, int whichButton) 
    					{
    						String start = (filter_start.getText().toString().equals("") ? "0" : filter_start.getText().toString());
    						String end = (filter_end.getText().toString().equals("") ? "300" : filter_end.getText().toString());
    						_Filter.put("height_from", start);
    						_Filter.put("height_to",  end);
    						
    						TTFTextView txv_filter_height = (TTFTextView)_View.findViewById(R.id.txv_filter_height);
    						txv_filter_height.setText(start+"-"+end);
    						
    						CommonBase.CurrentSync.UpdateFilter(_Filter);
    					}
    				}).setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
    				{
    					public void onClick(DialogInterface dialog, int whichButton) 
    					{	
    					}
    				}).show();
    			}	
    		});
    		
    		// The status task starts on every view creation, so the status dialog is rebuilt each
    		// time the layout is inflated.
    		AsyncLoadStatuse loader = new AsyncLoadStatuse();
    		loader.execute();

    		final FrameLayout flo_filter_status = (FrameLayout)_View.findViewById(R.id.flo_filter_status);
    		flo_filter_status.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
    				if (_StatusAlert!=null)
    					_StatusAlert.show();
    			}	
    		});
    		
			TTFTextView view = (TTFTextView)_View.findViewById(R.id.txv_filter_age);
			
			view = (TTFTextView)_View.findViewById(R.id.txv_filter_weight);

			view = (TTFTextView)_View.findViewById(R.id.txv_filter_height);

			view = (TTFTextView)_View.findViewById(R.id.txv_filter_status);

			view = (TTFTextView)_View.findViewById(R.id.txv_filter_gender);
			
			// Interests are edited in a separate activity. Its choices reach this screen only
			// through GetFilter, which loadCurrentFilter re-reads.
			FrameLayout flo_filter_interests = (FrameLayout)_View.findViewById(R.id.flo_filter_interests);
			flo_filter_interests.setOnClickListener(new View.OnClickListener() 
    		{public void onClick(View v) 
    			{
	    		    Intent myIntent = new Intent(_View.getContext(), CommunityFilterInterests.class);
	    		    CommunityFilter.this.startActivity(myIntent);
    			}	
    		});
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("CommunityFilter",ex);
		}
		
    	// The view is returned even if setup threw partway through, so rows after the failing step
    	// have no handlers.
    	return _View;
	}

	

	/**
	 * Re-fetches the filter and refreshes every widget each time the fragment is shown, which
	 * picks up changes made elsewhere, such as in CommunityFilterInterests.
	 */
	@Override
	public void onShow()
	{
		try
		{
			_Filter = CommonBase.CurrentSync.GetFilter();
			loadCurrentFilter();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("CommunityFilter",ex);
		}
	}

	@Override
	public void onHide()
	{
		
	}
	
	/**
	 * Does the same reload as onShow for the first display.
	 */
	@Override
	public void onFirstShow()
	{
		try
		{
			_Filter = CommonBase.CurrentSync.GetFilter();
			loadCurrentFilter();
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("CommunityFilter",ex);
		}		
	}

	/**
	 * The action bar gets a BACK button titled with the search string. Pressing it hides the
	 * keyboard and sends CancelSearch "Y", plus the reference when one is set, to CommunityUsers.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.search));
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener()
		{
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button)
			{
				
				TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
				
				// hide keyboard before leaving the filter
				InputMethodManager of = (InputMethodManager)etx_filter_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				of.hideSoftInputFromWindow(etx_filter_search.getWindowToken(), 0);
				
				HashMap<String,Object> params = new HashMap<String,Object>();
				if (_ActivityReference != null) params.put("REFERENCE", _ActivityReference);
				params.put("CancelSearch", "Y");
    			// The check compares the exact class, so a subclass of SlidingWrapper as host
    			// would not navigate.
    			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class)
    				((SlidingWrapper)getActivity()).LoadContent("CommunityUsers", params);
			}
		});
		return abs;
	}
	
	/**
	 * Asynchronous loader
	 * 
	 */
	public class AsyncLoadStatuse extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Shared by doInBackground, onPostExecute and the dialog listener. The dialog items are
		 * added in this list's order, so a tapped index maps straight back to its [key, value]
		 * pair.
		 */
		ArrayList<String[]> statusList = null;

		protected Object doInBackground(Object...args)
		{
			Object ret = null;
			
			try 
			{
				statusList = new ArrayList<String[]>();
				// Copies each Statuse entry into a [key, value] array so it can be sorted.
				Iterator<Map.Entry<String, String>> it = CommonBase.Statuse.entrySet().iterator();
			    while (it.hasNext()) 
			    {
			    	Map.Entry<String, String> entry = it.next();
			    	statusList.add(new String[] {entry.getKey(), entry.getValue()});
			    }

				// Keys are compared as integers, so "2" sorts before "10" as it would not in a
				// string sort. A non-numeric key throws NumberFormatException, which is caught,
				// leaving the result null.
				Collections.sort(statusList, new Comparator() 
				{
				    public int compare(Object c1, Object c2) 
				    {
				    	Integer posc1 = Integer.parseInt(((String[])c1)[0]);
				    	Integer posc2 = Integer.parseInt(((String[])c2)[0]);
				    	return posc1.compareTo(posc2);
				    }
				}); 

				ret = statusList;
			} 
			catch (Exception ex) 
			{
				// log error
				Log.e("Nearox -> Community","Error: "+ex.getMessage());
			}

			// A null result tells onPostExecute not to build the status dialog.
			return ret;
		}
		
		/**
		 * onPreExecute, show progress icon
		 */
		protected void onPreExecute() 
		{
			((SlidingWrapper)getActivity()).ShowProgressBar();
	    }

		/**
		 * when done, build the status selection dialog
		 */
		protected void onPostExecute(Object result) 
		{
			try
			{
				((SlidingWrapper)getActivity()).HideProgressBar();
				// When loading failed, only the progress bar is hidden and _StatusAlert stays as
				// it was.
				if (result!=null)
				{
					final ArrayList<CharSequence> statusDisplayList = new ArrayList<CharSequence>();
					for (String[] s : statusList)
						statusDisplayList.add(s[1]);

					AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
					builder.setTitle(getResources().getString(R.string.settings_status));
					builder.setSingleChoiceItems(statusDisplayList.toArray(new CharSequence[statusDisplayList.size()]), -1, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int item) 
					    {
					    	// The tapped index selects the pair: its key is stored in the filter
					    	// and its value becomes the label text.
					    	String[] entry = statusList.get(item);
					    	
					    	// set new status
					    	_Filter.put("status", entry[0]);
					    	
					    	TTFTextView txv_filter_status = (TTFTextView)_View.findViewById(R.id.txv_filter_status);
					    	txv_filter_status.setText(entry[1]);
					    	
					    	CommonBase.CurrentSync.UpdateFilter(_Filter);
					        // The shared _StatusAlert is cancelled rather than the callback's
					        // dialog argument; both refer to the dialog created below.
					        _StatusAlert.cancel();
					    }
					});
					
					_StatusAlert = builder.create();
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("CommunityUsers",ex);
			}
	    }
	}	
	
	/**
	 * Asynchronous loader
	 * 
	 */
	public class AsyncSetInterest extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Kept so onPostExecute can skip the toggle the user actually tapped when it clears the
		 * rest of its group.
		 */
		ToggleButton _Tgl = null;
		
		protected Object doInBackground(Object...args)
		{
			Object ret = null;
			
			try 
			{
				// The argument must be a ToggleButton whose tag is a HashMap holding "interestid"
				// and, optionally, "radiogroup".
				_Tgl = (ToggleButton)args[0];
				HashMap<String,Object> interest = (HashMap<String, Object>)_Tgl.getTag();
				boolean checked = _Tgl.isChecked();

				if (interest.get("radiogroup")!=null && !interest.get("radiogroup").toString().equals(""))
				{
				}	
			
				// Checking replaces any stored interest with this single id; for example, with "3"
				// stored, checking id "5" leaves "5". Unchecking removes the key entirely,
				// whichever interest was stored.
				if (checked)
					_Filter.put("interests", interest.get("interestid").toString());
				else 
				{
					if (_Filter.get("interests")!=null)
						_Filter.remove("interests");
				}
					
				CommonBase.CurrentSync.UpdateFilter(_Filter);
				
				// Packs the interest map and its checked state into an array for onPostExecute.
				ret = new Object[] {interest, checked};
			} 
			catch (Exception ex) 
			{
				// log error
				Log.e("Nearox -> AsyncSetInterest","Error: "+ex.getMessage());
			}

			return ret;
		}
		
		/**
		 * onPreExecute, show progress icon
		 */
		protected void onPreExecute() 
		{
			((SlidingWrapper)getActivity()).ShowProgressBar();
	    }

		/**
		 * when done, uncheck the other toggles of the same radio group
		 */
		protected void onPostExecute(Object result) 
		{
			try
			{
				// A null result from a failed background step throws here and is logged. The
				// progress bar is hidden after the try, so it is cleared either way.
				HashMap<String,Object> interest = (HashMap<String, Object>)((Object[])result)[0];
				boolean checked = (Boolean)((Object[])result)[1];
				
				// Unchecking every other toggle in the same radiogroup makes that group behave as
				// a single choice on screen.
				if (interest.get("radiogroup")!=null && !interest.get("radiogroup").toString().equals(""))
				{
					ArrayList<ToggleButton> toggles = _ToggleButtonGroups.get(interest.get("radiogroup").toString());
					for (ToggleButton tgl : toggles)
					{
						if (!tgl.equals(_Tgl))
							tgl.setChecked(false);
					}	
				}	
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null,ex);
			}
			
	    	((SlidingWrapper)getActivity()).HideProgressBar();
	    }
	}	


	/**
	 * Search on search edit textbox, keyboard listener
	 *
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener 
	{
	    /**
	     * Only IME_ACTION_SEARCH is handled, and it does the same work as the search button except
	     * that the host's FinishControl is called instead of LoadContent. Other actions return
	     * false so the editor handles them normally.
	     */
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    {
	    	boolean ret = false;
	        if (actionId == EditorInfo.IME_ACTION_SEARCH) 
	        {
	        	// set active filter to custom
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putString("ACTIVE_PROXIMITY_FILTER", "custom");
				editor.commit();
	        	
    			TTFEditText etx_filter_search = (TTFEditText)_View.findViewById(R.id.etx_filter_search);
    			_Filter.put("nick", etx_filter_search.getText().toString());
    			CommonBase.CurrentSync.UpdateFilter(_Filter);
    			
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
    			((SlidingWrapper)getActivity()).FinishControl();
	        	
	            // Returning true tells the editor the search action was consumed.
	            ret = true;
	        }
	        return ret;
	    }
	}	
	
	
}
