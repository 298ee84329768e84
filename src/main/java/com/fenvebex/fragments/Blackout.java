/*
 * Shows and edits a blackout window made of an on/off toggle plus a start and stop time, read from
 * the string settings in CommonBase.Settings_2. Only the hour and minute of each stored date-time
 * string are kept, in static fields that the time pickers overwrite and the save action reads.
 * Pressing the action bar button saves on a background thread: it sends the window and toggle
 * through NearoxApi, copies the same strings back into Settings_2, then hides the progress bar and
 * closes the screen on the UI thread. Each toggle click separately posts and stores its own value
 * at once.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Blackout extends BaseFragment
{
	/**
	 * Static, so every instance of this fragment shares one start and end time. They are written
	 * by parsing, by the picker callbacks and by nothing else, and read only when saving.
	 */
	private static Integer _Blackout_Start_Hour = 0;
	private static Integer _Blackout_Start_Minute = 0;
	private static Integer _Blackout_End_Hour = 0;
	private static Integer _Blackout_End_Minute = 0;

	/**
	 * Root view from onCreateView; LoadData, the picker callbacks and the save thread all look up
	 * their widgets through it, so they need onCreateView to have run first.
	 */
	private View _View;
	private int _Current_Dialog = 0;

	private final int DIALOG_BLACKOUT_START = 3;
	private final int DIALOG_BLACKOUT_END = 4;

	// Re-reads the stored blackout settings and refreshes the time labels and the toggle
	private void LoadData()
	{
		try
		{
			// The keys must already be in Settings_2, since any exception here skips every later
			// step and is only logged by the outer catch.
			String settingPushBlackout = CommonBase.Settings_2.get("settingPushBlackout").toString();
			String settingPushBlackoutStart = CommonBase.Settings_2.get("settingPushBlackoutStart").toString();
			String settingPushBlackoutStop = CommonBase.Settings_2.get("settingPushBlackoutStop").toString();

			// Fallback of midnight, shown in the labels when the matching stored string fails to
			// parse.
			Date dateStart = new Date();
			Date dateEnd = new Date();
			dateStart.setDate(1);
			dateStart.setYear(2000);
			dateStart.setMonth(1);
			dateStart.setHours(0);
			dateStart.setMinutes(0);

			dateEnd.setDate(1);
			dateEnd.setYear(2000);
			dateEnd.setMonth(1);
			dateEnd.setHours(0);
			dateEnd.setMinutes(0);

			try
			{
				// A string holding "Z" is read as the ISO form with a literal Z, so it is still
				// parsed in the device time zone. Otherwise the space-separated form is used,
				// which also reads the unpadded strings the save writes: "2001-01-01 22:5:00"
				// gives hour 22, minute 5.
				SimpleDateFormat format = new SimpleDateFormat(settingPushBlackoutStart.contains("Z") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd HH:mm:ss");
				dateStart = format.parse(settingPushBlackoutStart);
				// The calendar date is overwritten because only hour and minute are used from here
				// on.
				dateStart.setDate(1);
				dateStart.setYear(2000);
				dateStart.setMonth(1);

				_Blackout_Start_Hour = dateStart.getHours();
				_Blackout_Start_Minute = dateStart.getMinutes();
			}
			catch (ParseException e) { CommonBase.DebugLog(null, e); Log.e("Blackout", "onCreate", e); }

			try
			{
				SimpleDateFormat format = new SimpleDateFormat(settingPushBlackoutStop.contains("Z") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd HH:mm:ss");
				dateEnd = format.parse(settingPushBlackoutStop);
				dateEnd.setDate(1);
				dateEnd.setYear(2000);
				dateEnd.setMonth(1);

				_Blackout_End_Hour = dateEnd.getHours();
				_Blackout_End_Minute = dateEnd.getMinutes();
			}
			catch (ParseException e) { CommonBase.DebugLog(null, e); Log.e("Blackout", "onCreate", e); }

			TTFTextView txv_setting_profile_pushblackout_activate_starttime = (TTFTextView)_View.findViewById(R.id.txv_setting_profile_pushblackout_activate_starttime);
			// Pads each part to two digits, so hour 7 and minute 5 display as "07:05".
			txv_setting_profile_pushblackout_activate_starttime.setText((dateStart.getHours() < 10 ? "0" + String.valueOf(dateStart.getHours()) : String.valueOf(dateStart.getHours())) + ":" + (dateStart.getMinutes() < 10 ? "0" + String.valueOf(dateStart.getMinutes()) : String.valueOf(dateStart.getMinutes())));
			TTFTextView txv_setting_profile_pushblackout_activate_stoptime = (TTFTextView)_View.findViewById(R.id.txv_setting_profile_pushblackout_activate_stoptime);
			txv_setting_profile_pushblackout_activate_stoptime.setText((dateEnd.getHours() < 10 ? "0" + String.valueOf(dateEnd.getHours()) : String.valueOf(dateEnd.getHours())) + ":" + (dateEnd.getMinutes() < 10 ? "0" + String.valueOf(dateEnd.getMinutes()) : String.valueOf(dateEnd.getMinutes())));

			ToggleButton tgl_setting_profile_pushblackout_activate = (ToggleButton)_View.findViewById(R.id.tgl_setting_profile_pushblackout_activate);
			// The tag is the settings key that toggleClick posts and stores under.
			tgl_setting_profile_pushblackout_activate.setTag("settingPushBlackout");
			tgl_setting_profile_pushblackout_activate.setOnClickListener(toggleClick);
			// Checked only when the stored value is "1", the form both save paths write.
			tgl_setting_profile_pushblackout_activate.setChecked(settingPushBlackout.equals("1"));
		}
		catch (Exception e) { CommonBase.DebugLog("Blackout", e); }
	}

	/**
	 * Re-reading on every show picks up values that the save wrote into Settings_2.
	 */
	public void onShow()
	{
		LoadData();
	}

	public void onHide() {}

	/**
	 * The first show does the same refresh as any later show.
	 */
	public void onFirstShow()
	{
		onShow();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching; the fragment manager adds the returned view.
		_View = inflater.inflate(R.layout.blackout, container, false);

		try
		{
			// Repeats LoadData's parsing so the labels and static fields are filled as soon as the
			// view exists.
			String settingPushBlackout = CommonBase.Settings_2.get("settingPushBlackout").toString();
			String settingPushBlackoutStart = CommonBase.Settings_2.get("settingPushBlackoutStart").toString();
			String settingPushBlackoutStop = CommonBase.Settings_2.get("settingPushBlackoutStop").toString();

			Date dateStart = new Date();
			Date dateEnd = new Date();
			dateStart.setDate(1);
			dateStart.setYear(2000);
			dateStart.setMonth(1);
			dateStart.setHours(0);
			dateStart.setMinutes(0);


			dateEnd.setDate(1);
			dateEnd.setYear(2000);
			dateEnd.setMonth(1);
			dateEnd.setHours(0);
			dateEnd.setMinutes(0);

			try
			{
				SimpleDateFormat format = new SimpleDateFormat(settingPushBlackoutStart.contains("Z") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd HH:mm:ss");
				dateStart = format.parse(settingPushBlackoutStart);
				dateStart.setDate(1);
				dateStart.setYear(2000);
				dateStart.setMonth(1);

				_Blackout_Start_Hour = dateStart.getHours();
				_Blackout_Start_Minute = dateStart.getMinutes();
			}
			catch (ParseException e) { CommonBase.DebugLog(null, e); Log.e("Blackout", "onCreate", e); }

			try
			{
				SimpleDateFormat format = new SimpleDateFormat(settingPushBlackoutStop.contains("Z") ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd HH:mm:ss");
				dateEnd = format.parse(settingPushBlackoutStop);
				dateEnd.setDate(1);
				dateEnd.setYear(2000);
				dateEnd.setMonth(1);

				_Blackout_End_Hour = dateEnd.getHours();
				_Blackout_End_Minute = dateEnd.getMinutes();
			}
			catch (ParseException e) { CommonBase.DebugLog(null, e); Log.e("Blackout", "onCreate", e); }

			TTFTextView txv_setting_profile_pushblackout_activate_starttime = (TTFTextView)_View.findViewById(R.id.txv_setting_profile_pushblackout_activate_starttime);
			txv_setting_profile_pushblackout_activate_starttime.setText((dateStart.getHours() < 10 ? "0" + String.valueOf(dateStart.getHours()) : String.valueOf(dateStart.getHours())) + ":" + (dateStart.getMinutes() < 10 ? "0" + String.valueOf(dateStart.getMinutes()) : String.valueOf(dateStart.getMinutes())));
			TTFTextView txv_setting_profile_pushblackout_activate_stoptime = (TTFTextView)_View.findViewById(R.id.txv_setting_profile_pushblackout_activate_stoptime);
			txv_setting_profile_pushblackout_activate_stoptime.setText((dateEnd.getHours() < 10 ? "0" + String.valueOf(dateEnd.getHours()) : String.valueOf(dateEnd.getHours())) + ":"  + (dateEnd.getMinutes() < 10 ? "0" + String.valueOf(dateEnd.getMinutes()) : String.valueOf(dateEnd.getMinutes())));

			ToggleButton tgl_setting_profile_pushblackout_activate = (ToggleButton)_View.findViewById(R.id.tgl_setting_profile_pushblackout_activate);
			tgl_setting_profile_pushblackout_activate.setTag("settingPushBlackout");
			tgl_setting_profile_pushblackout_activate.setOnClickListener(toggleClick);
			// Here the toggle is checked only for the string "true", unlike the "1" test in
			// LoadData.
			tgl_setting_profile_pushblackout_activate.setChecked(settingPushBlackout.equals("true"));

			FrameLayout flo_setting_profile_pushblackout_activate_starttime = (FrameLayout) _View.findViewById(R.id.flo_setting_profile_pushblackout_activate_starttime);
			FrameLayout flo_setting_profile_pushblackout_activate_stoptime = (FrameLayout) _View.findViewById(R.id.flo_setting_profile_pushblackout_activate_stoptime);
			

			// Tapping the start frame opens a time picker; its result changes only memory and the
			// label until the save runs.
			flo_setting_profile_pushblackout_activate_starttime.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DialogFragment newFragment = new TimePickerDialogFragment(Blackout.this);
					((TimePickerDialogFragment)newFragment).setDialogResultListener(new TimePickerDialogFragment.DialogResultListener() {
						@Override
						public void onDialogResult(int hourOfDay, int minute)
						{
							// Storing into the static fields is what makes the picked time reach
							// the save.
							_Blackout_Start_Hour = hourOfDay;
							_Blackout_Start_Minute = minute;
							TextView txv_setting_profile_pushblackout_activate_starttime = (TTFTextView)(_View.findViewById(R.id.txv_setting_profile_pushblackout_activate_starttime));
							txv_setting_profile_pushblackout_activate_starttime.setText( (_Blackout_Start_Hour < 10 ? "0" + _Blackout_Start_Hour.toString() : _Blackout_Start_Hour.toString()) + ":" + (_Blackout_Start_Minute < 10 ? "0" + _Blackout_Start_Minute.toString() : _Blackout_Start_Minute.toString()) );
						}
					});
					// Both pickers use the tag "timePicker".
					newFragment.show(getFragmentManager(), "timePicker");
				}
			});

			// Same flow as the start picker, but the result goes to the end fields and the stop
			// label.
			flo_setting_profile_pushblackout_activate_stoptime.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DialogFragment newFragment = new TimePickerDialogFragment(Blackout.this);
					((TimePickerDialogFragment)newFragment).setDialogResultListener(new TimePickerDialogFragment.DialogResultListener() {
						@Override
						public void onDialogResult(int hourOfDay, int minute)
						{
							_Blackout_End_Hour = hourOfDay;
							_Blackout_End_Minute = minute;
							TextView txv_setting_profile_pushblackout_activate_stoptime = (TTFTextView)(_View.findViewById(R.id.txv_setting_profile_pushblackout_activate_stoptime));
							txv_setting_profile_pushblackout_activate_stoptime.setText( (_Blackout_End_Hour < 10 ? "0" + _Blackout_End_Hour.toString() : _Blackout_End_Hour.toString()) + ":" + (_Blackout_End_Minute < 10 ? "0" + _Blackout_End_Minute.toString() : _Blackout_End_Minute.toString()) );
						}
					});
					newFragment.show(getFragmentManager(), "timePicker");
				}
			});
		}
		catch (Exception e) { CommonBase.DebugLog("CHANGE-ME", e); }

		return _View;
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		// Back-style action bar with the blackout title; any button press on it saves before
		// leaving.
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.setting_save_config_pushblackout_title));
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b)
			{
				try
				{
					// An exact class match, so an activity that subclasses SlidingWrapper shows no
					// progress bar.
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					{
						((SlidingWrapper)getActivity()).ShowProgressBar();
					}

					// Captured before the thread starts so the failure path can still reach the
					// activity if the fragment detaches meanwhile.
					final Activity activity = getActivity();
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							try
							{
								// Times are sent without zero padding, such as "2001-01-01 7:5:00"
								// for 07:05, in the form LoadData's space-separated parser
								// accepts.
								NearoxApi.PushBlackout("2001-01-01 " + _Blackout_Start_Hour.toString() + ":" + _Blackout_Start_Minute.toString() + ":00", "2001-01-01 " + _Blackout_End_Hour.toString() + ":" + _Blackout_End_Minute.toString() + ":00");
								ToggleButton tgl_setting_profile_pushblackout_activate = (ToggleButton)_View.findViewById(R.id.tgl_setting_profile_pushblackout_activate);
								NearoxApi.PostSettings("settingPushBlackout", tgl_setting_profile_pushblackout_activate.isChecked() ? "1" : "0");

								// The local copies are written only after both network calls
								// return, so a thrown call leaves Settings_2 unchanged.
								CommonBase.Settings_2.put("settingPushBlackout", tgl_setting_profile_pushblackout_activate.isChecked() ? "1" : "0");
								CommonBase.Settings_2.put("settingPushBlackoutStart", "2001-01-01 " + _Blackout_Start_Hour.toString() + ":" + _Blackout_Start_Minute.toString() + ":00");
								CommonBase.Settings_2.put("settingPushBlackoutStop", "2001-01-01 " + _Blackout_End_Hour.toString() + ":" + _Blackout_End_Minute.toString() + ":00");

								// If the fragment has detached, getActivity() is null here and the
								// exception goes to the catch below, which hides the bar through
								// the captured activity.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										try
										{
											if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class) { ((SlidingWrapper)getActivity()).HideProgressBar(); }
										}
										catch (Exception e) { CommonBase.DebugLog(null, e); }

										// The screen closes only after a successful save; a
										// failure leaves it open with the edits still in the
										// static fields.
										if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) { ((SlidingWrapper)getActivity()).FinishControl(); }
									}
								});
							}
							catch (Exception e)
							{
								CommonBase.DebugLog(null, e); Log.e("Blackout", "img_goback.setOnClickListener", e);
								// A failed save hides the progress bar and keeps the screen open.
								if (activity != null)
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											if (activity.getClass() == SlidingWrapper.class) { ((SlidingWrapper)activity).HideProgressBar(); }
										}
									});
							}
						}
					}).start();
				}
				catch (Exception e)
				{
					CommonBase.DebugLog("Blackout", e);
				}
			}
		});

		return abs;
	}

	/**
	 * Shared click handler for the toggle; it reads the setting key from the clicked view's tag.
	 */
	private View.OnClickListener toggleClick = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			try
			{
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).ShowProgressBar();
				}

				final Activity activity = getActivity();
				// The clicked view travels into the thread as the runnable's argument rather than
				// through a captured variable.
				new Thread(new ParamizedRunnable(v)
				{
					@Override
					public void run()
					{
						View v = (View)Argument;
						// The value is sent over the network first, so if posting throws nothing
						// is stored locally.
						NearoxApi.PostSettings(v.getTag().toString(), ((ToggleButton)v).isChecked() ? "1" : "0");
						CommonBase.Settings_2.put(v.getTag().toString(), ((ToggleButton)v).isChecked() ? "1" : "0");

						// Besides the "1"/"0" string in Settings_2, the same state is saved as a
						// boolean in AppSettings; commit writes it synchronously on this
						// background thread.
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						editor.putBoolean(v.getTag().toString(), ((ToggleButton)v).isChecked());
						editor.commit();
						// With no activity captured at click time there is no progress bar to
						// hide, so the thread just ends.
						if(activity == null)
							return;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if(activity.getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)activity).HideProgressBar();
								}
							}
						});
					}
				}).start();
			}
			catch (Exception e) { CommonBase.DebugLog(null, e); Log.e("Blackout", "toggleClick", e); }
		}
	};
}
