/*
 * A fragment that plays an internet radio station through AppService and shows what is playing,
 * with a play/pause button and a volume slider. Station data come straight from the constructor
 * map, or from AsyncStationLoader, which looks up a "station" id in the downloaded station list
 * and then calls StartRadio. On first show, StartRadio asks the service to play unless the same
 * stream is already playing, and RunInfoUpdater starts a thread that launches AsyncInfoLoader each
 * time _NextInfoUpdate falls due. Service messages arrive through NotifyMe and update the icon and
 * track info. The _Current* fields and the schedule dates are written by background tasks and read
 * by the UI, next to the global CommonBase flags RadioPlaying and CurrentRadioStream.
 */
package com.fenvebex.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.XMLParser;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RadioPlayer extends BaseFragment {
	private View _View;
	private AudioManager audioManager;
	/**
	 * Polled by AsyncInfoLoader. It is set by the constructor or by AsyncStationLoader and stays
	 * null until one of them succeeds.
	 */
	private String _CurrentInfoUrl = null;
	private String _CurrentStreamUrl = null;
	private String _CurrentStationName = null;
	/**
	 * Due time of the next info fetch, where null means no fetch is scheduled. StartRadio sets it
	 * to now, StopRadio clears it, and a successful AsyncInfoLoader sets it forward.
	 */
	private Date _NextInfoUpdate = null;
	/**
	 * Time of the last successful info result. It is used to notice two results arriving within
	 * two seconds of each other.
	 */
	private Date _LastInfoUpdate = null;

	/**
	 * Android recreates fragments through the no-argument constructor. The stream fields then stay
	 * null.
	 */
	public RadioPlayer() {
		super();
	}

	/**
	 * With a "station" key the stream fields stay null until the background lookup finds the
	 * matching ChannelId. Otherwise all three keys StreamUrl, InfoUrl and StationName must be
	 * present: a missing key makes toString throw, the exception is logged, and the remaining
	 * fields stay null.
	 */
	@SuppressWarnings("unchecked")
	public RadioPlayer(HashMap<String, Object> arguments) {
		super();
		try {

			if (arguments.containsKey("station")) {
				AsyncStationLoader loader = new AsyncStationLoader();
				loader.execute(new Object[] { arguments.get("station")
						.toString() });
			} else {
				_CurrentStreamUrl = arguments.get("StreamUrl").toString();
				_CurrentInfoUrl = arguments.get("InfoUrl").toString();
				_CurrentStationName = arguments.get("StationName").toString();
			}

		} catch (Exception ex) {
			CommonBase.DebugLog("RadioPlayer", ex);
		}
	}

	/**
	 * Reacts to service message codes 6 (playback started), 7 (stopped) and 12 (info update), and
	 * ignores any other code. Messages that arrive before onCreateView has set _View are dropped.
	 */
	@Override
	public void NotifyMe(int msg, Bundle bundle) {
		try {

			if (this._View != null) {

				ImageView imv_playpause = (ImageView) this._View
						.findViewById(R.id.imv_playpause);

				switch (msg) {
				case 6: // playback started
					CommonBase.RadioPlaying = true;
					imv_playpause.setImageResource(R.drawable.nearox_fm_pause_112);
					imv_playpause.setVisibility(View.VISIBLE);
					if (getActivity() != null
							&& getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					}
					((ProgressBar) this._View.findViewById(R.id.pgr_player))
							.setVisibility(View.GONE);
					CommonBase.RadioPlaying = true;
					break;

				// Only the icon changes here; CommonBase.RadioPlaying is left as it is.
				case 7: // playback stopped
					imv_playpause.setImageResource(R.drawable.nearox_fm_play_112);
					break;

				case 12: // radio info update
					UpdateRadioInfo(bundle);
					break;
				}

			}
		} catch (Exception ex) {
			CommonBase.DebugLog("RadioPlayer", "IncommingHandler", ex);
		}
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void onHide() {
		
	}
	
	/**
	 * StartRadio schedules an info fetch for now, so the polling thread started next loads track
	 * info on its first tick.
	 */
	@Override
	public void onFirstShow() {
		this.StartRadio();
		this.RunInfoUpdater();
	}

	/**
	 * The title is the station name, which is null while AsyncStationLoader is still running. The
	 * right buttons are replaced by FLIP and SLIDECHAT, but only FLIP is handled: it finishes the
	 * control when the host activity is exactly SlidingWrapper.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings abs = new ActionBarSettings(
				ActionBarSettings.ActionBarSetting.DEFAULT, _CurrentStationName);
		abs.RightButtons.clear();
		abs.RightButtons.add(ActionBarSettings.ActionBarButton.FLIP);
		abs.RightButtons.add(ActionBarSettings.ActionBarButton.SLIDECHAT);
		
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
				try {
					if (button == ActionBarSettings.ActionBarButton.FLIP) {
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
							((SlidingWrapper)getActivity()).FinishControl();
						}
					}
				} catch (Exception ex) {
					CommonBase.DebugLog("RadioPlayer", ex);
				}
			}
		});
		
		return abs;
	}

	/**
	 * The thread checks the schedule every five seconds while the inherited Visible flag is true,
	 * so a fetch starts up to five seconds after it is due. For example, a 42-second countdown
	 * leads to a fetch 42 to 47 seconds later. The loop ends at the first check after Visible
	 * turns false.
	 */
	private void RunInfoUpdater() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (Visible) {
					try {
						if (_NextInfoUpdate != null) {
							if (_NextInfoUpdate.getTime() <= new Date()
									.getTime()) {
								// Clearing the schedule before launching stops the next ticks from
								// starting more loaders while this one runs. If the loader fails
								// or reports a countdown of zero, the schedule stays null and
								// fetching pauses until StartRadio runs again.
								_NextInfoUpdate = null;
								AsyncInfoLoader loader = new AsyncInfoLoader(
										_CurrentInfoUrl);
								loader.execute();

							}
						}
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						CommonBase.DebugLog(null, e);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Sends the stop command and clears the flag and the schedule, so the polling thread stops
	 * fetching. It then resets the icon and title. Only IllegalArgumentException and
	 * IllegalStateException are caught here; other exceptions reach the caller's catch.
	 */
	private void StopRadio() {
		try {

			// tell the service to stop playback
			AppService.NotifyService(AppService.CMD_RADIO_STOP, "");
			CommonBase.RadioPlaying = false;
			_NextInfoUpdate = null;

			ImageView imv_playpause = (ImageView) this._View
					.findViewById(R.id.imv_playpause);
			imv_playpause.setImageResource(R.drawable.nearox_fm_play_112);

			// Update Empty STation infos
			((TTFTextView) this._View.findViewById(R.id.txv_title)).setText("");

		} catch (IllegalArgumentException e) {
			CommonBase.DebugLog(null, e);
		} catch (IllegalStateException e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Scheduling a fetch for now lets the polling thread load info on its next tick.
	 */
	private void StartRadio() {
		try {

			_NextInfoUpdate = new Date();
			CommonBase.CurrentRadioStation = _CurrentStationName;

			TTFTextView txv_stationname = (TTFTextView) this._View
					.findViewById(R.id.txv_stationname);
			txv_stationname.setText(_CurrentStationName);

			TTFTextView txv_title = (TTFTextView) this._View
					.findViewById(R.id.txv_title);
			txv_title.setText(getResources().getString(
					R.string.radio_now_playing));

			ImageView imv_cover = (ImageView) this._View
					.findViewById(R.id.imv_cover);
			imv_cover.setImageResource(R.drawable.nocover);

			Log.v("RadioPlayer", "Set Radio StreamUrl: " + _CurrentStreamUrl);

			
			 ((ProgressBar) this._View.findViewById(R.id.pgr_player))
			 .setVisibility(View.VISIBLE);
			 // If the global flag says a stream is playing and it is this same URL, only the UI is
			 // restored (pause icon, action bar progress hidden) and playback is not restarted.
			 // Otherwise the start command is sent and the action bar progress is shown; message 6
			 // hides it later.
			 if (CommonBase.RadioPlaying && CommonBase.CurrentRadioStream != null
			 && CommonBase.CurrentRadioStream.equals(_CurrentStreamUrl)) {
				 
			 	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
			 		((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
			 	
			 	ImageView imv_playpause = (ImageView) this._View
				 .findViewById(R.id.imv_playpause);
				 imv_playpause
				 .setImageResource(R.drawable.nearox_fm_pause_112);
			 } else {
			 	// tell the service to play the stream
			 	AppService.NotifyService(AppService.CMD_RADIO_START,
			 			_CurrentStreamUrl);
			 	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				}
			 }
			

		} catch (IllegalArgumentException e) {
			CommonBase.DebugLog(null, e);
		} catch (IllegalStateException e) {
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Expects the service's Bundle, whose "arg1" String[] holds seconds, artist, title and cover
	 * file path at indexes 0 to 3. Any failure is silently ignored.
	 */
	private void UpdateRadioInfo(Object infos) {
		try {
			String[] _infos = ((Bundle) infos).getStringArray("arg1");

			Log.v("RadioPlayer", "Seconds to next Update: " + _infos[0]);
			TextView txv_title = (TTFTextView) this._View.findViewById(R.id.txv_title);
			txv_title.setText((!_infos[1].equals("") ? _infos[1] + ": " : "")
					+ _infos[2]);
			ImageView imv_cover = (ImageView) this._View.findViewById(R.id.imv_cover);
			imv_cover.setImageBitmap(BitmapFactory.decodeFile(_infos[3]));	
		} catch (Exception ex) {

		}

	}

	/**
	 * Builds the view and starts with the play icon. A click toggles between StopRadio and
	 * StartRadio based on the global RadioPlaying flag, not on this fragment's own state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this._View = inflater.inflate(R.layout.radioplayer, container, false);

		try {

			ImageView imv_playpause = (ImageView) this._View
					.findViewById(R.id.imv_playpause);
			imv_playpause.setImageResource(R.drawable.nearox_fm_play_112);
			FrameLayout flo_playpause = (FrameLayout) this._View
					.findViewById(R.id.flo_playpause);
			flo_playpause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (CommonBase.RadioPlaying) {
							StopRadio();
						} else {
							StartRadio();
						}
					} catch (Exception ex) {
						CommonBase.DebugLog(null, ex);
					}
				}
			});

			audioManager = (AudioManager) getActivity().getSystemService(
					Context.AUDIO_SERVICE);

			// The slider's maximum equals the music stream's maximum, so slider progress is the
			// volume index itself. Flags 0 asks the system not to show its own volume UI.
			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int curVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			SeekBar volControl = (SeekBar) this._View
					.findViewById(R.id.seb_volumne);
			volControl.setMax(maxVolume);
			volControl.setProgress(curVolume);

			volControl
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);
						}
					});

		} catch (Exception ex) {
			CommonBase.DebugLog("RadioPlayer", ex);
		}

		return this._View;
	}

	/**
	 * Loads station info in the background, then on the UI thread shows it and schedules the next
	 * fetch. The fields start as empty strings and 0, which are the values used when an element is
	 * missing.
	 */
	public class AsyncInfoLoader extends AsyncTask {

		private String InfoUrl = "";
		private String TrackArtist = "";
		private String TrackTitle = "";
		private int TrackCountDown = 0;
		private String TrackCoverUrl = "";
		private byte[] TrackCoverData = null;

		public AsyncInfoLoader(String infoUrl) {
			this.InfoUrl = infoUrl;
		}

		/**
		 * Parses the children of the root element. In each Item element it reads artist, song,
		 * CountDown and the image_400 entry under imageItems, and a later Item overwrites an
		 * earlier one. The cover download runs even when the info request did not return 200, in
		 * which case TrackCoverUrl is still empty. Returns true unless an exception is thrown.
		 */
		protected Object doInBackground(Object... parms) {
			try {
				// Loading File from server

				Log.v("RadioPlayer", "Loading Station Info from: " + InfoUrl);
				DownloadResult _response = NearoxApi
						.DownloadWebData(this.InfoUrl);

				if (_response.ResponseCode == 200) {

					byte[] buffer = _response.Data;

					// Create XML Document
					String xmlString = new String(buffer);
					XMLParser parser = new XMLParser();
					Node _DomDocument = parser.getDomElement(xmlString);
					NodeList responseNodes = _DomDocument.getChildNodes()
							.item(0).getChildNodes();
					// In UTC, parsing "mm:ss" gives milliseconds since the epoch equal to the
					// duration. For example, "01:30" gives 90000 ms, stored as 90 seconds. A parse
					// failure leaves TrackCountDown at 0.
					SimpleDateFormat countDown = new SimpleDateFormat("mm:ss");
					countDown.setTimeZone(TimeZone.getTimeZone("UTC"));

					// Item Nodes
					for (int i = 0; i < responseNodes.getLength(); i++) {
						Node node = responseNodes.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE
								&& node.getNodeName().equals("Item")) {

							// Detail Nodes
							NodeList itemNodes = node.getChildNodes();
							for (int i2 = 0; i2 < itemNodes.getLength(); i2++) {

								if (itemNodes.item(i2).getNodeName()
										.equals("artist")) {
									this.TrackArtist = itemNodes.item(i2)
											.getTextContent();
								} else if (itemNodes.item(i2).getNodeName()
										.equals("song")) {
									this.TrackTitle = itemNodes.item(i2)
											.getTextContent();
								} else if (itemNodes.item(i2).getNodeName()
										.equals("CountDown")) {
									// CountDown is given as mm:ss
									try {
										this.TrackCountDown = (int) (countDown.parse(
												itemNodes.item(i2).getTextContent().trim())
												.getTime() / 1000);
									} catch (java.text.ParseException pe) {
										CommonBase.DebugLog(null, pe);
									}
								} else if (itemNodes.item(i2).getNodeName()
										.equals("imageItems")) {
									NodeList imageItemNodes = itemNodes.item(i2)
											.getChildNodes();
									for (int i3 = 0; i3 < imageItemNodes
											.getLength(); i3++) {
										if (imageItemNodes.item(i3)
												.getNodeName()
												.equals("image_400")) {
											this.TrackCoverUrl = imageItemNodes
													.item(i3).getTextContent();
										}
									}
								}
							}
						}
					}
				}

				_response = NearoxApi.DownloadWebData(this.TrackCoverUrl);

				if (_response.ResponseCode == 200) {
					this.TrackCoverData = _response.Data;
				}

				Log.v("RadioPlayer", "Artist: " + this.TrackArtist
						+ " / Song: " + this.TrackTitle + " / Image: "
						+ this.TrackCoverUrl);

				return true;

			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			return false;
		}

		protected void onPreExecute() {
			
		}

		/**
		 * A positive countdown schedules the next fetch at now plus the countdown. If the previous
		 * result came less than two seconds ago, five seconds are added, so 3 becomes 8. A
		 * negative countdown waits 60 seconds, and zero schedules nothing. The title is set before
		 * the cover, so a cover failure still leaves the new title shown.
		 */
		protected void onPostExecute(Object result) {
			try {
				
				if ((Boolean) result) {

					Log.v("RadioPlayer", "Seconds to next Update: "
							+ String.valueOf(this.TrackCountDown));

					if (this.TrackCountDown > 0) {

						if (_LastInfoUpdate != null) {
							if (((new Date().getTime() - _LastInfoUpdate
									.getTime()) / 1000) < 2) {
								TrackCountDown += 5;
								CommonBase.DebugLog(
										"RadioPlayer",
										"Seconds to next Update: "
												+ String.valueOf(this.TrackCountDown)
												+ " (updated)");
							}
						}

						_NextInfoUpdate = new Date(new Date().getTime()
								+ (this.TrackCountDown * 1000));
					} else if (this.TrackCountDown < 0) {
						_NextInfoUpdate = new Date(new Date().getTime()
								+ (60 * 1000));
					}
					_LastInfoUpdate = new Date();

					TextView txv_title = (TTFTextView) _View.findViewById(R.id.txv_title);
					txv_title.setText((!this.TrackArtist.equals("") ? this.TrackArtist + ": " : "")
							+ this.TrackTitle);

					ImageView imv_cover = (ImageView) _View.findViewById(R.id.imv_cover);
					imv_cover.setImageBitmap(BitmapFactory.decodeByteArray(this.TrackCoverData, 0, this.TrackCoverData.length));
				}

			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}

		}
	}

	/**
	 * Downloads the station list into CommonBase.RadioStations and copies StreamUrl, InfoUrl and
	 * StationName from the first entry whose ChannelId string equals parms[0]. It returns false
	 * when nothing matches or on error.
	 */
	public class AsyncStationLoader extends AsyncTask {

		@SuppressWarnings("unchecked")
		protected Object doInBackground(Object... parms) {
			try {

				CommonBase.RadioStations = NearoxApi.GetRadiostations();

				for (Object s : CommonBase.RadioStations) {
					HashMap<String, Object> station = (HashMap<String, Object>) s;
					if (station.get("ChannelId").toString()
							.equals(parms[0].toString())) {
						_CurrentStreamUrl = station.get("StreamUrl")
								.toString();

						_CurrentInfoUrl = station.get("InfoUrl").toString();
						_CurrentStationName = station.get("StationName")
								.toString();

						return true;
					}
				}

			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
				return false;
			}
			return false;
		}

		protected void onPreExecute() {
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		/**
		 * The progress bar shown in onPreExecute is hidden whatever the result. StartRadio runs
		 * only when a station was found.
		 */
		protected void onPostExecute(Object result) {
			
			try {

				if (getActivity() != null
						&& getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).HideProgressBar();
				}

				if ((Boolean) result) {
					StartRadio();
				}
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
		}
	}

}
