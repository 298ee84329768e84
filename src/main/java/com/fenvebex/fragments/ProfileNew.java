/*
 * Displays one profile in a fragment: header text, picture, status circles, action buttons and an
 * info list, each laid out by type ("channel", "poi" or any other). The profile arrives in the
 * fragment arguments. onCreateView or LoadDetails then either renders a complete copy at once and
 * refreshes it through AsyncLoadProfile, or waits for that task to render. LoadProfileInfos fills
 * the header and circles, then calls LoadProfileActions and LoadProfileDetails, which build rows
 * with GetDetailRow and start further tasks for guests, verification and interests. The action
 * tasks change the profile on the server and in the shared _Profile field, then rebuild the
 * affected views in onPostExecute, so every task depends on _View and _Profile still being set.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.ProfileAbout;
import com.fenvebex.activities.ProfileGuestList;
import com.fenvebex.activities.ProfileImages;
import com.fenvebex.activities.ProfileMap;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ProfileNew extends Fragment {

	/**
	 * Request code for the stamp picker. The picker is started through the host activity's
	 * startActivityForResult, so its reply arrives in that activity's onActivityResult with code
	 * 5, not in this fragment.
	 */
	private static final int ACTION_SELECT_STAMP = 5;
	private static final int ACTION_CHAT = 6;

	/**
	 * Returns whichever profile object is current. AsyncLoadProfile and the flag tasks replace it
	 * with fresh cache lookups, so a reference taken earlier can go stale.
	 */
	public FenvebexCustomer GetCurrentProfile() {
		return _Profile;
	}

	/**
	 * Created lazily by showProgressDialog and dropped in onDestroy.
	 */
	private LoadingDialog mLoadingDialog;
	private FenvebexCustomer _Profile = null;
	private View _View = null;
	/**
	 * Holds the tasks that onDestroy cancels. The follow, like and block clicks add their tasks
	 * here, and each of those removes itself in onPostExecute; every other task runs without being
	 * tracked.
	 */
	private ArrayList<AsyncTask> _RunningTasks = new ArrayList<AsyncTask>();
	/**
	 * True for the user's own profile and for three fixed identifiers. When set, follow, like,
	 * stamp, block, chat and the verify icon ignore clicks, while check-in, rating and push stay
	 * active.
	 */
	private boolean _ProfileActionBlock = false;
	/**
	 * Seed for GetNextId, so the first generated view id is 7401. The ids only need to differ
	 * between views in the same row, so that the RelativeLayout RIGHT_OF rules resolve.
	 */
	private int _DetailsId = 7400;

	/**
	 * The listener gets onLoadBegin from onCreateView, so it must be set before the view is
	 * created or that call is missed.
	 */
	public void setLoadingListener(LoadingListener listener) {
		_LoadingListener = listener;
	}

	/**
	 * Callback pair around a profile load. Only AsyncLoadInterests calls onLoadEnd, and only the
	 * branch for types other than "poi" and "channel" starts that task, so for those two types a
	 * listener receives onLoadBegin alone.
	 */
	public interface LoadingListener {
		public void onLoadBegin();

		public void onLoadEnd();
	}

	/**
	 * True while LoadProfileInfos renders. A refresh result in AsyncLoadProfile is dropped while
	 * it is set.
	 */
	private boolean _Loading = false;
	/**
	 * Tracks whether this fragment has shown the dialog, so overlapping tasks do not show it
	 * twice. dismissProgressDialog clears it.
	 */
	private boolean _ProgressVisible = false;
	/**
	 * Records a LoadDetails call made before the view exists, so onCreateView can run the load
	 * once the layout is inflated.
	 */
	private boolean _LoadDetails = false;

	private LoadingListener _LoadingListener = null;

	/**
	 * With setRetainInstance(false), a configuration change builds a fresh instance, whose state
	 * onCreateView rebuilds from the arguments.
	 */
	public ProfileNew() {
		this.setRetainInstance(false);
	}

	/**
	 * Shows the shared loading dialog at most once until dismissProgressDialog is called. The
	 * dialog is built on first use from the current activity, and any exception is printed and
	 * ignored.
	 */
	protected void showProgressDialog() {
		try {
			if (!_ProgressVisible) {
				if (mLoadingDialog == null)
					mLoadingDialog = new LoadingDialog(getActivity());

				if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
					mLoadingDialog.show();

					_ProgressVisible = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The flag is cleared before cancelling, so even if cancel throws, a later showProgressDialog
	 * can show the dialog again. Several tasks share this one dialog, so the first task to finish
	 * hides it for all of them.
	 */
	protected void dismissProgressDialog() {
		try {
			_ProgressVisible = false;
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.cancel();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the profile, dialog and view, then cancels the tracked tasks. cancel(true) interrupts
	 * a running background step and keeps onPostExecute from running for that task.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			_Profile = null;
			mLoadingDialog = null;
			_View = null;

			CommonBase.DebugLog("ProfileNew", "Killing " + String.valueOf(_RunningTasks.size()) + " open Tasks...");

			for (AsyncTask a : _RunningTasks) {
				try {
					a.cancel(true);
					CommonBase.DebugLog("ProfileNew", "Killed one Task.");
				} catch (Exception ex) {
				}
			}

			// The list must be cleared here because cancelled tasks never reach onPostExecute,
			// where they would have removed themselves.
			_RunningTasks.clear();
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Public trigger for the full load, usable before or after onCreateView. Called before, it
	 * only sets _LoadDetails; called after, it makes the same three-way choice that onCreateView
	 * makes.
	 */
	public void LoadDetails() {
		try {
			_LoadDetails = true;

			if (_Profile != null && _View != null) {

				// A complete profile is rendered now. A fresh copy is then fetched with refresh
				// true, and it is redrawn on arrival unless a render is in progress.
				if (_Profile.IsUpdated && _Profile.created != null) {
					LoadProfileInfos();

					AsyncLoadProfile a = new AsyncLoadProfile();
					a.execute(_Profile.identifier, true);
				} else {
					// Next comes a cache copy, which is rendered right away only if IsUpdated is
					// set and created has a value.
					FenvebexCustomer cacheProfile = ProfileCache.GetProfile(_Profile.identifier, true, false);
					if (cacheProfile != null && cacheProfile.IsUpdated && cacheProfile.created != null) {
						_Profile = cacheProfile;
						LoadProfileInfos();

						AsyncLoadProfile a = new AsyncLoadProfile();
						a.execute(_Profile.identifier, true);
					} else {
						// Nothing usable is on hand yet, so the task fetches the profile and, with
						// refresh false, always renders it on arrival.
						AsyncLoadProfile a = new AsyncLoadProfile();
						a.execute(_Profile.identifier, false);
					}
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("Profile", ex);
		}
	}

	public void SetVerify() {

	}

	/**
	 * Rebuilds the action row, which reads the last sent stamp for this profile again from the
	 * sync store.
	 */
	public void UpdateStamp(String stamp, String profileId) {
		try {
			LoadProfileActions();
		} catch (Exception ex) {
			CommonBase.DebugLog("ProfileHost", ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		_View = new View(getActivity());
		_View = inflater.inflate(R.layout.profilenew, container, false);

		try {
			// The profile arrives as a Serializable under the "FenvebexCustomer" argument key.
			// getArguments() returning null throws here, and the catch below ends setup.
			_Profile = (FenvebexCustomer) getArguments().getSerializable("FenvebexCustomer");

			// A missing profile sends the user to the public wall screen instead.
			if (_Profile == null) {
				CommonBase.DebugLog("Profile", "Cancel Load Profile Control - Profile Parameter is empty");

				Intent intent = new Intent(_View.getContext(), SlidingWrapper.class);
				intent.putExtra("CONTROL", "PublicWall");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				_View.getContext().startActivity(intent);
			}

			if (_LoadingListener != null)
				_LoadingListener.onLoadBegin();

			if (_Profile != null && _Profile.identifier.equals(CommonBase.MyProfile.identifier) || _Profile.identifier.equals("56788") || _Profile.identifier.equals("111762") || _Profile.identifier.equals("130452")) {
				_ProfileActionBlock = true;
			}

			// The picture loads whether or not _LoadDetails is set; only the text and rows wait
			// for LoadDetails.
			LoadProfileImage();

			// Makes the same choice as LoadDetails. It runs here only when LoadDetails was called
			// before the view existed.
			if (_LoadDetails) {

				if (_Profile.IsUpdated && _Profile.created != null) {
					LoadProfileInfos();

					AsyncLoadProfile a = new AsyncLoadProfile();
					a.execute(_Profile.identifier, true);
				} else {
					FenvebexCustomer cacheProfile = ProfileCache.GetProfile(_Profile.identifier, true, false);
					if (cacheProfile != null && cacheProfile.IsUpdated && cacheProfile.created != null) {
						_Profile = cacheProfile;
						LoadProfileInfos();

						AsyncLoadProfile a = new AsyncLoadProfile();
						a.execute(_Profile.identifier, true);
					} else {
						AsyncLoadProfile a = new AsyncLoadProfile();
						a.execute(_Profile.identifier, false);
					}
				}
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("Profile", ex);
		}

		return _View;
	}

	/**
	 * Shows the thumbnail, then swaps in the full image after it loads. A tap on the picture opens
	 * the gallery.
	 */
	private void LoadProfileImage() {
		try {

			final ImageView imv_profileimage = (ImageView) _View.findViewById(R.id.imv_profileimage);

			// These options apply to the full image only. A missing or failed load shows the
			// placeholder, files are cached on disk, decoding uses RGB_565 with integer
			// subsampling, and EXIF orientation is applied.
			final DisplayImageOptions fullOptions = new DisplayImageOptions.Builder() //
					.showImageForEmptyUri(R.drawable.noimage) //
					.showImageOnFail(R.drawable.noimage) //
					.cacheOnDisc(true) //
					.bitmapConfig(Bitmap.Config.RGB_565) //
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT) //
					.considerExifParams(true) //
					.build();

			if (imv_profileimage != null && _Profile != null) {
				// The thumbnail request passes no options, so the loader's default options apply
				// to it.
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profile.identifier, _Profile.payload,
						0, "imagethumb"), imv_profileimage, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								((ImageView) view).setImageBitmap(loadedImage);

								// Thumbnail is shown first, the full image follows shortly after
								Thread t = new Thread(new Runnable() {
									public void run() {
										try {
											// The half-second pause runs on a plain thread so the
											// UI thread is not blocked. getActivity is checked
											// because the fragment may have been detached during
											// the pause.
											Thread.sleep(500);
											if (getActivity() != null)
												getActivity().runOnUiThread(new Runnable() {
													public void run() {
														try {
															// _Profile is checked again because onDestroy may
															// have cleared it during the pause.
															if (imv_profileimage != null && _Profile != null)
																CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profile.identifier, _Profile.payload,
																		0, "imagefull"), imv_profileimage, fullOptions);
														} catch (Exception ex) {
															CommonBase.DebugLog("Profile", ex);
														}
													}
												});
										} catch (Exception ex) {
											CommonBase.DebugLog("RankMe", ex);
										}
									}
								});

								t.start();

							}
						});
			}

			if (imv_profileimage != null && _Profile != null) {
				imv_profileimage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {

							// The gallery opens only when the payload is non-empty, and it starts
							// at offset "0".
							if (_Profile != null && _Profile.payload != null && !_Profile.payload.equals("")) {
								Intent intent = new Intent(v.getContext(), ProfileImages.class);
								intent.putExtra("profileId", _Profile.identifier);
								intent.putExtra("payload", _Profile.payload);
								intent.putExtra("offset", "0");

								v.getContext().startActivity(intent);
							}

						} catch (Exception ex) {
							CommonBase.DebugLog("Profile", ex);

						}
					}
				});
			}

		} catch (Exception ex) {
			CommonBase.DebugLog("Profile", ex);
		}
	}

	/**
	 * Renders the header text, picture count, circles and about box from _Profile, then the
	 * actions and details. An exception stops every remaining step, including the actions and
	 * details, and is only logged.
	 */
	private void LoadProfileInfos() {
		try {
			if (_Profile != null) {
				_Loading = true;

				ArrayList newPositions = new ArrayList();

				String payloadString = _Profile.payload;

				// Collects thumbnail positions from the payload. Entries are separated by ";" and
				// fields by ",", and the second field of each "imagethumb" entry is kept. For
				// example, "imagethumb,0;imagefull,0;imagethumb,1" gives two positions. An entry
				// that is just "imagethumb" throws and ends the render.
				if (payloadString.contains("imagethumb")) {
					String[] payloads = payloadString.split(";");
					String[] payloadAttr;

					for (String payload : payloads) {
						payloadAttr = payload.split(",");
						if (payloadAttr[0].equals("imagethumb")) {
							newPositions.add(payloadAttr[1]);
						}
					}
				}

				TTFTextView txv_nickname = (TTFTextView) _View.findViewById(R.id.txv_nickname);
				// A name over 20 characters is cut to 18 plus "...", so a 25-character name shows
				// as 21 characters. A name of exactly 20 stays whole.
				txv_nickname.setText(_Profile.nickname.length() > 20 ? _Profile.nickname.substring(0, 18) + "..."
						: _Profile.nickname);

				if (_Profile.customer_type.equals("channel")) {
					TTFTextView txv_city = (TTFTextView) _View.findViewById(R.id.txv_city);
					// A channel shows its category name from the sync store in the city field and
					// hides the info line.
					txv_city.setText(CommonBase.CurrentSync.GetChannelCategory(_Profile.category_id).get("name")
							.toString());

					TTFTextView txv_info = (TTFTextView) _View.findViewById(R.id.txv_info);
					txv_info.setVisibility(View.GONE);

				} else if (_Profile.customer_type.equals("poi")) {
					TTFTextView txv_city = (TTFTextView) _View.findViewById(R.id.txv_city);
					// A place shows its street and city on two lines.
					txv_city.setText(_Profile.street + "\r\n" + _Profile.city);

					TTFTextView txv_info = (TTFTextView) _View.findViewById(R.id.txv_info);
					txv_info.setVisibility(View.GONE);
				} else {
					TTFTextView txv_city = (TTFTextView) _View.findViewById(R.id.txv_city);
					if (_Profile.city != null && !_Profile.city.equals(""))
						txv_city.setText(_Profile.city);
					else
						txv_city.setVisibility(View.GONE);

					// For other profiles the info line joins age with a "J" suffix, height and
					// weight, separated by ", ", and leaves out null or "0" values. With age "30",
					// height "0" and weight "80" it reads "30J, " followed by the GetCountryWeight
					// text. If nothing is left, the line is hidden.
					String shortInfo = "";
					if (_Profile != null && _Profile.age != null && !_Profile.age.equals("0"))
						shortInfo += (shortInfo.length() > 0 ? ", " : "")
								+ (_Profile.age != null ? _Profile.age + "J" : "");

					if (_Profile != null && _Profile.height != null && !_Profile.height.equals("0"))
						shortInfo += (shortInfo.length() > 0 ? ", " : "")
								+ (_Profile.height != null ? CommonBase.GetCountryHeight(_Profile.height) : "");

					if (_Profile != null && _Profile.weight != null && !_Profile.weight.equals("0"))
						shortInfo += (shortInfo.length() > 0 ? ", " : "")
								+ (_Profile.weight != null ? CommonBase.GetCountryWeight(_Profile.weight) : "");

					TTFTextView txv_info = (TTFTextView) _View.findViewById(R.id.txv_info);
					if (shortInfo != null && !shortInfo.equals(""))
						txv_info.setText(shortInfo);
					else
						txv_info.setVisibility(View.GONE);
				}

				// The about box appears only when the additional info is non-empty. Tapping it
				// passes the whole profile to ProfileAbout.
				FrameLayout flo_about = (FrameLayout) _View.findViewById(R.id.flo_about);
				TTFTextView txv_about = (TTFTextView) _View.findViewById(R.id.txv_about);
				if (_Profile.additionalinfo != null && !_Profile.additionalinfo.equals("")) {

					txv_about.setText(_Profile.additionalinfo);
					flo_about.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							try {
								Intent intent = new Intent(v.getContext(), ProfileAbout.class);
								intent.putExtra("PROFILE", _Profile);

								v.getContext().startActivity(intent);
							} catch (Exception ex) {
								CommonBase.DebugLog("Profile", ex);
							}
						}
					});

				} else {
					flo_about.setVisibility(View.GONE);
				}

				TextView txv_picturecount = (TextView) _View.findViewById(R.id.txv_picturecount);
				// Shows the number of thumbnail entries found above. More than one switches the
				// corner icon to its active drawable.
				txv_picturecount.setText(String.valueOf(newPositions.size()));

				if (newPositions.size() > 1) {
					ImageView imv_imagecounter = (ImageView) _View.findViewById(R.id.imv_imagecounter);
					imv_imagecounter.setImageResource(R.drawable.profile_edge_active);
				}

				LinearLayout llo_circles = (LinearLayout) _View.findViewById(R.id.llo_circles);
				// A channel hides the whole row of circles.
				if (_Profile.customer_type.equals("channel")) {
					llo_circles.setVisibility(View.GONE);
				} else {
					// START - Karte
					FrameLayout flo_circle_map = (FrameLayout) _View.findViewById(R.id.flo_circle_map);
					ImageView imv_circle_map = (ImageView) _View.findViewById(R.id.imv_circle_map);

					// The map needs both coordinates present and not starting with "0.0". The
					// static map request is a square of 100 display pixels at zoom 10 with a small
					// red marker, and CreateRoundBitmap crops the result to a circle.
					if (_Profile.geo_lat != null && !_Profile.geo_lat.startsWith("0.0") && _Profile.geo_lng != null
							&& !_Profile.geo_lng.startsWith("0.0")) {

						String url = "http://maps.google.com/maps/api/staticmap?center=" + _Profile.geo_lat + ","
								+ _Profile.geo_lng + "&zoom=10&size="
								+ String.valueOf(CommonBase.DisplayPixel(100)) + "x"
								+ String.valueOf(CommonBase.DisplayPixel(100))
								+ "&markers=size:small%7Ccolor:red%7C"
								+ _Profile.geo_lat + "," + _Profile.geo_lng + "&maptype=roadmap&sensor=false";

						CommonBase.ImageLoader_2.displayImage(url, imv_circle_map,
								CommonBase.NoPreloadImageLoaderOptions,
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view,
											Bitmap loadedImage) {
										((ImageView) view).setImageBitmap(CreateRoundBitmap(loadedImage.getWidth(),
												loadedImage));
									}
								});

						// Tapping the map opens ProfileMap for this profile with zoom turned off.
						flo_circle_map.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									Intent mapIntent = new Intent(_View.getContext(),
											ProfileMap.class);
									mapIntent.putExtra("profileId", _Profile.identifier);
									mapIntent.putExtra("allowzoom", false);
									getActivity().startActivity(mapIntent);
								} catch (Exception ex) {
									CommonBase.DebugLog("Profile", ex);
								}
							}
						});

					} else {
						flo_circle_map.setVisibility(View.GONE);
					}
					// ENDE - Karte

					FrameLayout flo_circle_distance = (FrameLayout) _View.findViewById(R.id.flo_circle_distance);
					ImageView imv_circle_distance = (ImageView) _View.findViewById(R.id.imv_circle_distance);
					TextView txv_circle_distance = (TextView) _View.findViewById(R.id.txv_circle_distance);

					// The distance circle only checks that the latitude is not exactly "0.0". It
					// shows distance_text if present, and otherwise the city.
					if (_Profile.geo_lat != null && !_Profile.geo_lat.equals("0.0")) {

						if (_Profile.distance_text != null && !_Profile.distance_text.equals("")) {
							txv_circle_distance.setText(_Profile.distance_text);
						} else {
							if (_Profile.city != null && !_Profile.city.equals("")) {
								txv_circle_distance.setText(_Profile.city);
							}
						}

						// The parsed distance picks the colour: below 1000 green, below 50000
						// yellow, otherwise grey. For example, "850" is green and "1200" is
						// yellow. A non-numeric value throws and ends the render before the
						// actions and details.
						if (_Profile.distance != null) {
							float distance = Float.parseFloat(_Profile.distance);

							if (distance < 1000) {
								imv_circle_distance.setImageResource(R.drawable.profile_circle_green);
							} else if (distance < 50000) {
								imv_circle_distance.setImageResource(R.drawable.profile_circle_yellow);
							} else {
								imv_circle_distance.setImageResource(R.drawable.profile_circle_grey);
							}
						}

					} else {
						// Without a position the circle is grey and shows the no-position text.
						imv_circle_distance.setImageResource(R.drawable.profile_circle_grey);
						txv_circle_distance.setText(_View.getContext().getResources().getString(
								R.string.no_position));
					}

					FrameLayout flo_circle_lastactivity = (FrameLayout) _View
							.findViewById(R.id.flo_circle_lastactivity);
					TextView txv_circle_lastactivity = (TextView) _View.findViewById(R.id.txv_circle_lastactivity);
					ImageView imv_circle_lastactivity = (ImageView) _View.findViewById(R.id.imv_circle_lastactivity);

					// Places in category "5" or "10" colour this circle by the hours until
					// dtBirthday, truncated by integer division. For example, 11.9 hours gives 11
					// and green, 30 gives yellow, and 48 or more gives grey; a time already past
					// gives a negative count, which is also green. Both formats use the device
					// time zone, so the day and time shown match the stored birthday text.
					if (_Profile.customer_type.equals("poi")
							&& (_Profile.category_id.equals("5") || _Profile.category_id.equals("10"))) {

						SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						SimpleDateFormat outFormat = new SimpleDateFormat("dd.MM\r\nHH:mm");

						long hoursToTheParty = ((_Profile.dtBirthday.getTime() - new Date().getTime()) / 1000) / 60 / 60;

						if (hoursToTheParty < 12) {
							imv_circle_lastactivity.setImageResource(R.drawable.profile_circle_green);
						} else if (hoursToTheParty < 48) {
							imv_circle_lastactivity.setImageResource(R.drawable.profile_circle_yellow);
						} else {
							imv_circle_lastactivity.setImageResource(R.drawable.profile_circle_grey);
						}

						txv_circle_lastactivity.setText(outFormat.format(inFormat.parse(_Profile.birthday)));

					} else if (_Profile.customer_type.equals("poi")) {
						// Places in any other category hide this circle.
						flo_circle_lastactivity.setVisibility(View.GONE);
					} else {
						if (_Profile.lastactivity != null) {
							// For people the text comes from GetLastActivityText. The parse below
							// only checks the timestamp format: a malformed value throws and ends
							// the render.
							txv_circle_lastactivity.setText(_Profile.GetLastActivityText(getActivity()));

							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							format.setTimeZone(TimeZone.getTimeZone("UTC"));

							format.parse(_Profile.lastactivity);

							// Colours by lastactivity_minutes: under 10 green, under 60 yellow,
							// under 1440 (one day) still yellow, otherwise grey. For example, 45
							// minutes is yellow and 2000 is grey.
							if (_Profile.lastactivity_minutes < 10) {
								imv_circle_lastactivity.setImageResource(R.drawable.profile_circle_green);
							} else if (_Profile.lastactivity_minutes < 60) {
								imv_circle_lastactivity.setImageResource(R.drawable.profile_circle_yellow);
							} else if (_Profile.lastactivity_minutes < 60 * 24) {
								imv_circle_lastactivity.setImageResource(R.drawable.profile_circle_yellow);
							} else {
								imv_circle_lastactivity.setImageResource(R.drawable.profile_circle_grey);
							}
						}
					}
				}

				// Actions come before details. LoadProfileDetails clears and rebuilds the info
				// rows every time it runs. Then a refresh may render again, for every type.
				LoadProfileActions();
				LoadProfileDetails();
				_Loading = false;
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("Profile", ex);
		}
	}

	/**
	 * Crops a bitmap to a centred circle whose diameter is the bitmap's width, on an ARGB_8888
	 * bitmap of the same size that starts transparent. The first circle uses the paint's default
	 * colour and fill style, so the stroke width has no effect. The shader circle is 2 pixels
	 * smaller, which leaves a 2-pixel rim of that first colour. For a 200 by 200 map, the rim
	 * circle has radius 100 and the image circle radius 98, both centred at 100,100.
	 */
	private Bitmap CreateRoundBitmap(int pixels, Bitmap bitmap) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		paint.setStrokeWidth(5);

		Canvas canvas = new Canvas(output);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

		final BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP,
				BitmapShader.TileMode.CLAMP);

		paint.setAntiAlias(true);
		paint.setShader(shader);
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 - 2, paint);

		return output;
	}

	/**
	 * Increments before returning, so ids run 7401, 7402 and onward across every row for the
	 * fragment's lifetime. Rebuilding the details keeps counting up.
	 */
	private int GetNextId() {
		_DetailsId++;
		return _DetailsId;
	}

	/**
	 * Builds one white info row. A bold title takes a third of the screen width, the content sits
	 * to its right parsed as HTML, and an optional red arrow or verify icon sits at the right
	 * edge. spaced adds a bottom margin of DisplayPixel(5). Both icons align to the right edge,
	 * and no caller here passes both. The row needs _View's context, so it can only be built after
	 * onCreateView.
	 */
	public RelativeLayout GetDetailRow(String title, String content, boolean arrowIcon, boolean verifiedIcon,
			boolean spaced) {

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		if (spaced) {
			llp.setMargins(0, 0, 0, CommonBase.DisplayPixel(5));
		} else {
			llp.setMargins(0, 0, 0, 0);
		}

		RelativeLayout rloRow = new RelativeLayout(_View.getContext());
		rloRow.setBackgroundColor(Color.WHITE);
		rloRow.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5),
				CommonBase.DisplayPixel(5));
		rloRow.setLayoutParams(llp);

		RelativeLayout.LayoutParams llpTitle = new RelativeLayout.LayoutParams(CommonBase.DevicePixelWidth / 3,
				LayoutParams.WRAP_CONTENT);
		llpTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llpTitle.addRule(RelativeLayout.CENTER_VERTICAL);

		TextView txvTitle = new TTFTextView(_View.getContext());
		txvTitle.setId(GetNextId());
		txvTitle.setText(title);
		txvTitle.setTypeface(null, Typeface.BOLD);
		txvTitle.setTextColor(_View.getContext().getResources().getColor(R.color.darkGreyText));
		txvTitle.setLayoutParams(llpTitle);

		RelativeLayout.LayoutParams llpContent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		llpContent.addRule(RelativeLayout.RIGHT_OF, txvTitle.getId());
		llpContent.addRule(RelativeLayout.CENTER_VERTICAL);

		TextView txvContent = new TTFTextView(_View.getContext());
		txvContent.setId(GetNextId());

		if (verifiedIcon) {
			txvContent.setTag("txvVerifiedContent");
		}

		// Parsing the content as HTML lets interest rows carry the font colour markup that
		// PutGroup builds.
		txvContent.setText(Html.fromHtml(content));

		txvContent.setTag(CommonBase.md5(title));
		txvContent.setTextColor(_View.getContext().getResources().getColor(R.color.darkGreyText));

		if (verifiedIcon) {
			txvContent.setPadding(0, 0, CommonBase.DisplayPixel(5), 0);
		}

		txvContent.setLayoutParams(llpContent);

		rloRow.addView(txvTitle);
		rloRow.addView(txvContent);

		if (arrowIcon) {
			RelativeLayout.LayoutParams llpArrow = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			llpArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			llpArrow.addRule(RelativeLayout.CENTER_VERTICAL);

			ImageView imvArrow = new ImageView(_View.getContext());
			imvArrow.setImageResource(R.drawable.arrow_red);
			imvArrow.setScaleType(ScaleType.CENTER_INSIDE);
			imvArrow.setLayoutParams(llpArrow);

			rloRow.addView(imvArrow, llpArrow);
		}

		// The verify icon is red when flagstatus contains "known". A tap starts
		// AsyncShowVerifyDialog unless actions are blocked. The "imvVerified" tag lets
		// AsyncLoadVerifyStatus and AsyncFlagVerify find the icon later with findViewWithTag.
		if (verifiedIcon) {
			RelativeLayout.LayoutParams llpVerified = new RelativeLayout.LayoutParams(CommonBase.DisplayPixel(26),
					CommonBase.DisplayPixel(26));
			llpVerified.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			llpVerified.addRule(RelativeLayout.CENTER_VERTICAL);

			ImageView imvVerified = new ImageView(_View.getContext());
			imvVerified.setScaleType(ScaleType.CENTER_INSIDE);
			imvVerified.setLayoutParams(llpVerified);
			imvVerified.setTag("imvVerified");
			if (_Profile.flagstatus.contains("known")) {
				imvVerified.setImageResource(R.drawable.profile_real_red);
			} else {
				imvVerified.setImageResource(R.drawable.profile_real);
			}

			imvVerified.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (!_ProfileActionBlock) {
							AsyncShowVerifyDialog a = new AsyncShowVerifyDialog();
							a.execute();
						}
					} catch (Exception ex) {
						CommonBase.DebugLog("Profile", ex);
					}
				}
			});

			rloRow.addView(imvVerified, llpVerified);
		}

		return rloRow;
	}

	/**
	 * Builds the fixed-height guest row: a title, a horizontal strip tagged "lloGuests" that
	 * starts with a spinner, and an arrow. AsyncGuestList later replaces the spinner with
	 * thumbnails or hides the row.
	 */
	public RelativeLayout GetGuestlistRow() {

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				CommonBase.DisplayPixel(100));

		RelativeLayout rloRow = new RelativeLayout(_View.getContext());
		rloRow.setBackgroundColor(Color.WHITE);
		rloRow.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5),
				CommonBase.DisplayPixel(5));
		rloRow.setLayoutParams(llp);

		RelativeLayout.LayoutParams llpTitle = new RelativeLayout.LayoutParams(CommonBase.DevicePixelWidth / 3,
				LayoutParams.MATCH_PARENT);
		llpTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llpTitle.addRule(RelativeLayout.CENTER_VERTICAL);

		TextView txvTitle = new TTFTextView(_View.getContext());
		txvTitle.setId(GetNextId());
		txvTitle.setText(GetResourceString(R.string.guests_current));
		txvTitle.setTypeface(null, Typeface.BOLD);
		txvTitle.setTextColor(_View.getContext().getResources().getColor(R.color.darkGreyText));
		txvTitle.setLayoutParams(llpTitle);
		txvTitle.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams llpGuests = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		llpGuests.addRule(RelativeLayout.RIGHT_OF, txvTitle.getId());
		llpGuests.addRule(RelativeLayout.CENTER_VERTICAL);

		HorizontalScrollView hsv = new HorizontalScrollView(_View.getContext());
		hsv.setLayoutParams(llpGuests);

		LinearLayout lloGuests = new LinearLayout(_View.getContext());
		lloGuests.setTag("lloGuests");

		ProgressBar pgr = new ProgressBar(_View.getContext());

		lloGuests.addView(pgr);
		hsv.addView(lloGuests);

		RelativeLayout.LayoutParams llpArrow = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llpArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		llpArrow.addRule(RelativeLayout.CENTER_VERTICAL);

		ImageView imvArrow = new ImageView(_View.getContext());
		imvArrow.setImageResource(R.drawable.arrow_red);
		imvArrow.setScaleType(ScaleType.CENTER_INSIDE);
		imvArrow.setLayoutParams(llpArrow);

		rloRow.addView(txvTitle);
		rloRow.addView(hsv);
		rloRow.addView(imvArrow, llpArrow);

		return rloRow;
	}

	/**
	 * Reads resources through _View, so it throws once onDestroy has cleared the view.
	 */
	private String GetResourceString(int i) {
		return _View.getResources().getString(i);
	}

	/**
	 * Clears and rebuilds the info list for the profile type, then starts the tasks that fill in
	 * the rest later. Each call adds new rows and new tasks, so a rebuild from AsyncCheckProfile
	 * also reloads the guest list.
	 */
	private void LoadProfileDetails() {
		try {
			final LinearLayout llo_infos = (LinearLayout) _View.findViewById(R.id.llo_infos);
			llo_infos.removeAllViews();

			if (_Profile.customer_type.equals("poi")) {
				// The postings row shows the empty text when activityCount is "0", and the count
				// in the number format otherwise. Tapping it opens the postings screen with the
				// profile in a bundle, plus its id and name. All three branches build the same
				// row.
				RelativeLayout rloPostings = GetDetailRow(
						GetResourceString(R.string.profile_postings_title),
						_Profile.activityCount.equals("0") ? GetResourceString(R.string.profile_postings_empty)
								: String.format(GetResourceString(R.string.profile_postings_number),
										_Profile.activityCount),
						true, false, false);

				rloPostings.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Bundle bundle = new Bundle();
							bundle.putSerializable("PROFILE", _Profile);

							Intent intent = new Intent(v.getContext(), SlidingWrapper.class);
							intent.putExtra("CONTROL", "ProfilePostings");
							intent.putExtra("REFERENCE", "Profile");
							intent.putExtra("profile", bundle);
							intent.putExtra("identifier", _Profile.identifier);
							intent.putExtra("nickname", _Profile.nickname);
							v.getContext().startActivity(intent);

						} catch (Exception ex) {
							CommonBase.DebugLog("Profile", ex);
						}
					}
				});

				llo_infos.addView(rloPostings);

				RelativeLayout rloGuestlist = GetGuestlistRow();
				// The tag lets AsyncGuestList find this row and hide it when nobody is checked in.
				rloGuestlist.setTag("rloGuestlist");
				rloGuestlist.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Bundle bundle = new Bundle();
							bundle.putSerializable("PROFILE", _Profile);

							Intent intent = new Intent(v.getContext(), ProfileGuestList.class);
							intent.putExtra("profileId", _Profile.identifier);
							v.getContext().startActivity(intent);

						} catch (Exception ex) {
							CommonBase.DebugLog("Profile", ex);
						}
					}
				});
				llo_infos.addView(rloGuestlist);

				// A null followCount is shown as "0".
				llo_infos.addView(GetDetailRow(
						GetResourceString(R.string.profile_followers),
						String.format(GetResourceString(R.string.followed_by),
								_Profile.followCount == null ? "0" : _Profile.followCount),
						false, false, true));

				if (_Profile.info_url != null && !_Profile.info_url.equals("")) {
					RelativeLayout rloWebsite = GetDetailRow(
							GetResourceString(R.string.profile_website_title),
							_Profile.info_url,
							true, false, false);

					rloWebsite.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(v.getContext(), WebViewer.class);
								intent.putExtra("url", _Profile.info_url);
								getActivity().startActivity(intent);
							} catch (Exception ex) {
								CommonBase.DebugLog("Profile", ex);
							}
						}
					});

					llo_infos.addView(rloWebsite);
				}

				if (_Profile.ticketUrl != null && !_Profile.ticketUrl.equals("")) {

					// The ticket row puts a non-empty price and a space before the link; price
					// "15" gives "15 " followed by the URL. Tapping the row opens the link in
					// WebViewer.
					RelativeLayout rloTicket = GetDetailRow(GetResourceString(R.string.profile_tickets_title),
							(_Profile.price != null && !_Profile.price.equals("") ? _Profile.price + " " : "")
									+ _Profile.ticketUrl,
							true, false, false);

					rloTicket.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(v.getContext(), WebViewer.class);
								intent.putExtra("url", _Profile.ticketUrl);
								getActivity().startActivity(intent);
							} catch (Exception ex) {
								CommonBase.DebugLog("Profile", ex);
							}
						}
					});

					llo_infos.addView(rloTicket);
				}

				// ************ GUESTLIST

				AsyncGuestList a = new AsyncGuestList();
				// Started after the guest row has been added, because its result looks that row up
				// by tag.
				a.execute();

			} else if (_Profile.customer_type.equals("channel")) {
				RelativeLayout rloPostings = GetDetailRow(
						GetResourceString(R.string.profile_postings_title),
						_Profile.activityCount.equals("0") ? GetResourceString(R.string.profile_postings_empty)
								: String.format(GetResourceString(R.string.profile_postings_number),
										_Profile.activityCount),
						true, false, false);

				rloPostings.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Bundle bundle = new Bundle();
							bundle.putSerializable("PROFILE", _Profile);

							Intent intent = new Intent(v.getContext(), SlidingWrapper.class);
							intent.putExtra("CONTROL", "ProfilePostings");
							intent.putExtra("REFERENCE", "Profile");
							intent.putExtra("profile", bundle);
							intent.putExtra("identifier", _Profile.identifier);
							intent.putExtra("nickname", _Profile.nickname);
							v.getContext().startActivity(intent);

						} catch (Exception ex) {
							CommonBase.DebugLog("Profile", ex);
						}
					}
				});

				llo_infos.addView(rloPostings);

				if (_Profile.ticketUrl != null && !_Profile.ticketUrl.equals("")) {
					// A channel uses the ticket link for a donation row with the same price
					// prefix.
					RelativeLayout rloTicket = GetDetailRow(GetResourceString(R.string.profile_donate_title),
							(_Profile.price != null && !_Profile.price.equals("") ? _Profile.price + " " : "")
									+ _Profile.ticketUrl,
							true, false, false);
					rloTicket.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Intent intent = new Intent(v.getContext(), WebViewer.class);
								intent.putExtra("url", _Profile.ticketUrl);
								getActivity().startActivity(intent);
							} catch (Exception ex) {
								CommonBase.DebugLog("Profile", ex);
							}
						}
					});

					llo_infos.addView(rloTicket);
				}

			} else {
				RelativeLayout rloPostings = GetDetailRow(
						GetResourceString(R.string.profile_postings_title),
						_Profile.activityCount.equals("0") ? GetResourceString(R.string.profile_postings_empty)
								: String.format(GetResourceString(R.string.profile_postings_number),
										_Profile.activityCount),
						true, false, false);

				rloPostings.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Bundle bundle = new Bundle();
							bundle.putSerializable("PROFILE", _Profile);

							Intent intent = new Intent(v.getContext(), SlidingWrapper.class);
							intent.putExtra("CONTROL", "ProfilePostings");
							intent.putExtra("REFERENCE", "Profile");
							intent.putExtra("profile", bundle);
							intent.putExtra("identifier", _Profile.identifier);
							intent.putExtra("nickname", _Profile.nickname);
							v.getContext().startActivity(intent);

						} catch (Exception ex) {
							CommonBase.DebugLog("Profile", ex);
						}
					}
				});

				llo_infos.addView(rloPostings);

				llo_infos.addView(GetDetailRow(
						GetResourceString(R.string.profile_followers),
						String.format(GetResourceString(R.string.followed_by),
								_Profile.followCount == null ? "0" : _Profile.followCount),
						false, false, true));

				// The status row appears only when a status name exists.
				if (_Profile.status_name != null) {
					llo_infos.addView(GetDetailRow(GetResourceString(R.string.current_status),
							_Profile.status_name, false, false, false));
				}

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));

				// The date is parsed as UTC before the "0001" test, so even the not-visited
				// placeholder must be in the full timestamp format, or the list ends here.
				Date visited = format.parse(_Profile.last_visited);
				SimpleDateFormat outFormat = new SimpleDateFormat("dd.MM HH:mm");
				String lastVisitText = "";

				if (_Profile.last_visited.startsWith("0001")) {
					lastVisitText = GetResourceString(R.string.user_has_not_visited);
				} else if (CommonBase.HasPrime()) {

					// With HasPrime, the time since the visit is shown in minutes below 60, in
					// hours below 1440 and in days beyond that, using integer division. For
					// example, 150 minutes gives "2" hours and 3000 minutes gives "2" days.
					// Without HasPrime, only a generic visited text is shown.
					long minutessincevisit = ((new Date().getTime() - visited.getTime()) / 1000) / 60;

					if (minutessincevisit < 60) {
						lastVisitText = String.format(GetResourceString(R.string.interval_minutes_ago),
								String.valueOf(minutessincevisit));
					} else if (minutessincevisit < 60 * 24) {
						lastVisitText = String.format(GetResourceString(R.string.interval_hours_ago),
								String.valueOf(Math.round(minutessincevisit / 60)));
					} else {
						lastVisitText = String.format(GetResourceString(R.string.interval_days_ago),
								String.valueOf(Math.round(minutessincevisit / (60 * 24))));
					}
				} else {
					lastVisitText = GetResourceString(R.string.user_has_visited);
				}

				llo_infos.addView(GetDetailRow(
						GetResourceString(R.string.user_last_visited),
						lastVisitText,
						false, false, true));

				// A level of 10 or more counts as verified and gets the verify icon. A non-numeric
				// level throws and ends the list here, before the verify and interest tasks start.
				if (_Profile.profileauthenticitylevel != null
						&& Integer.parseInt(_Profile.profileauthenticitylevel) >= 10) {
					llo_infos.addView(GetDetailRow(
							GetResourceString(R.string.verified),
							GetResourceString(R.string.profile_verified_yes), false, true, false));
				} else {
					llo_infos.addView(GetDetailRow(
							GetResourceString(R.string.verified),
							GetResourceString(R.string.profile_verified_no), false, false, false));
				}

				// Only the exact string "true" counts as confirmed.
				if (_Profile.emailConfirmed != null && _Profile.emailConfirmed.equals("true")) {
					llo_infos.addView(GetDetailRow(
							GetResourceString(R.string.verified_email),
							GetResourceString(R.string.user_info_email_confirmed), false, false, true));
				} else {
					llo_infos.addView(GetDetailRow(
							GetResourceString(R.string.verified_email),
							GetResourceString(R.string.user_info_email_not_confirmed), false, false, true));
				}

				// Started after the verify row exists, because its result updates that row's icon
				// by tag. The interests task later appends its rows to the same list.
				AsyncLoadVerifyStatus verifyStatus = new AsyncLoadVerifyStatus();
				verifyStatus.execute();

				AsyncLoadInterests interests = new AsyncLoadInterests();
				interests.execute(llo_infos);

				_Loading = false;
			}
		} catch (Exception ex) {
			CommonBase.DebugLog("Profile", ex);
		}
	}

	/**
	 * Sets the icon, text and click handler of each action from _Profile, then shows or hides
	 * actions by type. It runs again after every action task, so the handlers are simply replaced
	 * each time.
	 */
	private void LoadProfileActions() {
		try {

			LinearLayout llo_actions = (LinearLayout) _View.findViewById(R.id.llo_actions);

			// START - Follow ////////////////////////////
			RelativeLayout rlo_follow = (RelativeLayout) _View.findViewById(R.id.rlo_follow);
			ImageView imv_follow = (ImageView) _View.findViewById(R.id.imv_follow);
			TextView txv_follow = (TextView) _View.findViewById(R.id.txv_follow);

			// "follow" is matched as a substring of flagstatus.
			if (_Profile.flagstatus.contains("follow")) {
				imv_follow.setImageResource(R.drawable.profile_v3_follower_active);
				txv_follow.setText(_View.getContext().getResources().getString(R.string.profile_unfollow));
				txv_follow.setTextColor(_View.getResources().getColor(R.color.defaultText));
			} else {
				imv_follow.setImageResource(R.drawable.profile_v3_follower_grey);
				txv_follow.setText(_View.getContext().getResources().getString(R.string.profile_follow));
				txv_follow.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
			}

			rlo_follow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (!_ProfileActionBlock) {
							AsyncFollow af = new AsyncFollow();
							_RunningTasks.add(af);

							// On Honeycomb and later the task goes to the thread pool, so it does
							// not wait behind other tasks on the default serial executor.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								af.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object) null);
							} else {
								af.execute();
							}
						}
					} catch (Exception ex) {
						CommonBase.DebugLog("Profile", ex);
					}
				}
			});
			// ENDE - Follow ////////////////////////////

			// START - Like ////////////////////////////
			RelativeLayout rlo_like = (RelativeLayout) _View.findViewById(R.id.rlo_like);
			ImageView imv_like = (ImageView) _View.findViewById(R.id.imv_like);
			TextView txv_like = (TextView) _View.findViewById(R.id.txv_like);

			// Matching values "5", "7" and "9" show the liked state, and any other number shows
			// grey. An empty or null value only sets the grey icon and leaves the text colour as
			// it was. A non-numeric value throws and skips the remaining actions.
			if (_Profile.matching != null && !_Profile.matching.equals("")) {
				switch (Integer.parseInt(_Profile.matching)) {
				case 5:
					imv_like.setImageResource(R.drawable.profile_like_red);
					txv_like.setTextColor(_View.getResources().getColor(R.color.defaultText));
					break;
				case 7:
					imv_like.setImageResource(R.drawable.profile_like_red);
					txv_like.setTextColor(_View.getResources().getColor(R.color.defaultText));
					break;
				case 9:
					imv_like.setImageResource(R.drawable.profile_like_red);
					txv_like.setTextColor(_View.getResources().getColor(R.color.defaultText));
					break;
				default:
					imv_like.setImageResource(R.drawable.profile_like_grey);
					txv_like.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
					break;
				}
			} else {
				imv_like.setImageResource(R.drawable.profile_like_grey);
			}

			rlo_like.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (!_ProfileActionBlock) {
							// Passes the current matching value, which AsyncMatching uses to
							// decide whether to remove or add the like.
							AsyncMatching am = new AsyncMatching();
							_RunningTasks.add(am);

							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								am.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _Profile.identifier,
										_Profile.matching);
							} else {
								am.execute(_Profile.identifier, _Profile.matching);
							}
						}
					} catch (Exception ex) {
						CommonBase.DebugLog("Profile", ex);
					}
				}
			});
			// ENDE - Like ////////////////////////////

			// START - Stamp ////////////////////////////
			RelativeLayout rlo_stamp = (RelativeLayout) _View.findViewById(R.id.rlo_stamp);
			final ImageView imv_stamp = (ImageView) _View.findViewById(R.id.imv_stamp);
			final TextView txv_stamp = (TextView) _View.findViewById(R.id.txv_stamp);

			// The icon shows the last stamp sent to this profile, found by "StampId" in
			// CommonBase.Stamps and drawn from its "localuri" file. An unknown id falls back to
			// the default icon and leaves the text colour unchanged.
			String lastSendStamp01 = CommonBase.CurrentSync.GetLastSendStamp(_Profile.identifier);

			if (lastSendStamp01 != null) {
				boolean f = false;

				for (Object os : CommonBase.Stamps) {
					HashMap<String, Object> s = (HashMap<String, Object>) os;
					if (s.get("StampId").toString().equals(lastSendStamp01)) {

						imv_stamp.setImageDrawable(Drawable.createFromPath(s.get("localuri").toString()));
						f = true;
						break;
					}
				}

				if (!f)
					imv_stamp.setImageResource(R.drawable.profile_v3_stamp);
				else
					txv_stamp.setTextColor(_View.getResources().getColor(R.color.defaultText));
			} else {
				imv_stamp.setImageResource(R.drawable.profile_v3_stamp);
			}
			rlo_stamp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (!_ProfileActionBlock) {

							Intent intent = new Intent(getActivity(), ChatAttachmentStamp.class);
							intent.putExtra("profileId", _Profile.identifier);
							intent.putExtra("language", _Profile.mainLanguage != null ? _Profile.mainLanguage : null);
							// Started on the activity, so the chosen stamp returns to the
							// activity's onActivityResult, not to this fragment.
							getActivity().startActivityForResult(intent, ACTION_SELECT_STAMP);
						}
					} catch (Exception ex) {
						CommonBase.DebugLog("Profile", ex);
					}
				}
			});
			// ENDE - Stamp ////////////////////////////

			// START - Block ////////////////////////////
			RelativeLayout rlo_block = (RelativeLayout) _View.findViewById(R.id.rlo_block);
			ImageView imv_block = (ImageView) _View.findViewById(R.id.imv_block);
			TextView txv_block = (TextView) _View.findViewById(R.id.txv_block);

			// The block state uses CommonBase.HasFlag rather than a substring test.
			if (CommonBase.HasFlag(_Profile.flagstatus, "block")) {
				imv_block.setImageResource(R.drawable.profile_block_red);
				txv_block.setText(_View.getContext().getResources().getString(R.string.profile_flag_block_off));
				txv_block.setTextColor(_View.getResources().getColor(R.color.defaultText));
			} else {
				imv_block.setImageResource(R.drawable.profile_block_grey);
				txv_block.setText(_View.getContext().getResources().getString(R.string.chat_profile_block));
				txv_block.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
			}

			rlo_block.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (!_ProfileActionBlock) {
							AsyncFlagBlock a = new AsyncFlagBlock();
							_RunningTasks.add(a);

							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								a.execute();
							}
						}
					} catch (Exception ex) {
						CommonBase.DebugLog("Profile", ex);
					}
				}
			});
			// ENDE - Block ////////////////////////////

			// START - Chat ////////////////////////////
			RelativeLayout rlo_chat = (RelativeLayout) _View.findViewById(R.id.rlo_chat);

			rlo_chat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (!_ProfileActionBlock) {
							if (_Profile.customer_type != null || !_Profile.customer_type.equals("channel")) {
								// Opens the chat screen in edit mode with the profile's id, name
								// and payloads, and brings an existing instance to the front.
								Intent intent = new Intent(v.getContext(), SlidingWrapper.class);
								intent.putExtra("CONTROL", "Chat");
								intent.putExtra("REFERENCE", "Profile");
								intent.putExtra("EDITMODE", "true");
								intent.putExtra("profileId", _Profile.identifier);
								intent.putExtra("profileNick", _Profile.nickname);
								intent.putExtra("profilePayloads", _Profile.payload);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								v.getContext().startActivity(intent);
							}
						}
					} catch (Exception ex) {
						CommonBase.DebugLog("Profile", ex);
					}
				}
			});
			// ENDE - Chat ////////////////////////////

			if (_Profile.customer_type.equals("poi")) {

				// For places, like, stamp, block and chat are hidden, and check-in and rating are
				// shown instead.
				ImageView imv_spacer_block = (ImageView) _View.findViewById(R.id.imv_spacer_block);
				ImageView imv_spacer_chat = (ImageView) _View.findViewById(R.id.imv_spacer_chat);

				// START - Checkin
				RelativeLayout rlo_poi_checkin = (RelativeLayout) _View.findViewById(R.id.rlo_poi_checkin);
				// Check-in is not subject to the action block.
				rlo_poi_checkin.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						AsyncCheckProfile a = new AsyncCheckProfile();
						a.execute();
					}
				});

				ImageView imv_poi_checkin = (ImageView) _View.findViewById(R.id.imv_poi_checkin);
				TextView txv_poi_checkin = (TextView) _View.findViewById(R.id.txv_poi_checkin);

				// Wrapping both sides in commas makes this a whole-entry match. For checkedInUsers
				// "5,12,40" and own id "12", the test finds ",12," in ",5,12,40,", while id "4"
				// finds nothing.
				if (("," + _Profile.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) {
					imv_poi_checkin.setImageResource(R.drawable.profile_checkin_red);
					txv_poi_checkin.setTextColor(_View.getResources().getColor(R.color.defaultText));
					txv_poi_checkin.setText(GetResourceString(R.string.profile_checkout));
				} else {
					imv_poi_checkin.setImageResource(R.drawable.profile_checkin_grey);
					txv_poi_checkin.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
					txv_poi_checkin.setText(GetResourceString(R.string.profile_checkin));
				}
				// ENDE - Checkin

				// START - Stars
				RelativeLayout rlo_poi_rate = (RelativeLayout) _View.findViewById(R.id.rlo_poi_rate);

				RatingBar rab_poi_rate = (RatingBar) _View.findViewById(R.id.rab_poi_rate);

				// Shows the average rating; an empty value leaves the bar as it was.
				if (_Profile.avg_top_rating != null && !_Profile.avg_top_rating.equals("")) {
					rab_poi_rate.setRating(Float.parseFloat(_Profile.avg_top_rating));
				}

				if (("," + _Profile.checkedInUsers + ",").contains("," + CommonBase.MyProfile.identifier + ",")) {
					// Only a change by the user sends a rating, so the setRating above does not
					// send the average when the actions are rebuilt. The hint's listeners from
					// before a check-in on this page go.
					rab_poi_rate.setOnTouchListener(null);
					rab_poi_rate.setOnClickListener(null);
					rab_poi_rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
							if (!fromUser)
								return;
							try {
								AsyncRateProfile a = new AsyncRateProfile();
								a.execute(rating);
							} catch (Exception ex) {
								CommonBase.DebugLog("Profile", ex);
							}
						}
					});
				} else {
					// Without a check-in, tapping the bar shows a hint whose text depends on
					// whether the category is "5" or "10".
					rab_poi_rate.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (_Profile.category_id.equals("5") || _Profile.category_id.equals("10")) {
								FragmentManager fm = getFragmentManager();
								new CommonDialogFragment(
										"",
										0,
										getResources().getString(
												R.string.event_need_checkin_before_rating),
										false,
										3000).show(fm, "fragment_common");
							} else {
								FragmentManager fm = getFragmentManager();
								new CommonDialogFragment(
										"",
										0,
										getResources().getString(
												R.string.location_need_checkin_before_rating),
										false,
										3000).show(fm, "fragment_common");
							}
						}
					});

					// Returning true consumes every touch, so the stars cannot be changed before a
					// check-in; the hint appears when the finger lifts.
					rab_poi_rate.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View view, MotionEvent event) {

							if (event.getAction() == MotionEvent.ACTION_UP) {

								if (_Profile.category_id.equals("5") || _Profile.category_id.equals("10")) {
									FragmentManager fm = getFragmentManager();
									new CommonDialogFragment(
											"",
											0,
											getResources().getString(
													R.string.event_need_checkin_before_rating),
											false,
											3000).show(fm, "fragment_common");
								} else {
									FragmentManager fm = getFragmentManager();
									new CommonDialogFragment(
											"",
											0,
											getResources().getString(
													R.string.location_need_checkin_before_rating),
											false,
											3000).show(fm, "fragment_common");
								}

							}

							return true;
						}
					});

				}
				// ENDE - Stars

				rlo_like.setVisibility(View.GONE);

				// Checkin
				rlo_poi_checkin.setVisibility(View.VISIBLE);

				rlo_stamp.setVisibility(View.GONE);

				// Rating
				rlo_poi_rate.setVisibility(View.VISIBLE);

				// Block
				imv_spacer_block.setVisibility(View.GONE);
				rlo_block.setVisibility(View.GONE);

				// Chat
				imv_spacer_chat.setVisibility(View.GONE);
				rlo_chat.setVisibility(View.GONE);

			} else if (_Profile.customer_type.equals("channel")) {
				// A channel gets a two-slot action row with push shown, and stamp, block and chat
				// hidden.
				ImageView imv_spacer_block = (ImageView) _View.findViewById(R.id.imv_spacer_block);
				ImageView imv_spacer_chat = (ImageView) _View.findViewById(R.id.imv_spacer_chat);
				ImageView imv_spacer_stamp = (ImageView) _View.findViewById(R.id.imv_spacer_stamp);

				llo_actions.setWeightSum(2);

				// Push
				RelativeLayout rlo_push = (RelativeLayout) _View.findViewById(R.id.rlo_push);
				rlo_push.setVisibility(View.VISIBLE);

				rlo_push.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							AsyncFlagPush a = new AsyncFlagPush();
							// "Y" enables push, "N" disables it
							a.execute(_Profile.flagstatus.contains("top") ? "N" : "Y");
						} catch (Exception ex) {
							CommonBase.DebugLog("Profile", ex);
						}
					}
				});

				ImageView imv_push = (ImageView) _View.findViewById(R.id.imv_push);
				TextView txv_push = (TextView) _View.findViewById(R.id.txv_push);

				// The push state is read from a "top" substring in flagstatus, the same flag name
				// AsyncRateProfile sets with a rating value.
				if (_Profile.flagstatus.contains("top")) {
					imv_push.setImageResource(R.drawable.profile_push_red);
					txv_push.setTextColor(_View.getResources().getColor(R.color.defaultText));
					txv_push.setText(GetResourceString(R.string.channel_push_enabled));
				} else {
					imv_push.setImageResource(R.drawable.profile_push_grey);
					txv_push.setTextColor(_View.getResources().getColor(R.color.darkGreyText));
					txv_push.setText(GetResourceString(R.string.channel_push_disabled));
				}

				// Stamp
				imv_spacer_stamp.setVisibility(View.GONE);
				rlo_stamp.setVisibility(View.GONE);

				// Block
				imv_spacer_block.setVisibility(View.GONE);
				rlo_block.setVisibility(View.GONE);

				// Chat
				imv_spacer_chat.setVisibility(View.GONE);
				rlo_chat.setVisibility(View.GONE);

			}

		} catch (Exception ex) {
			CommonBase.DebugLog("Profile", ex);
		}
	}

	/**
	 * Groups the profile's interests off the UI thread, then appends a shared-interest banner and
	 * one row per group to the info list passed as the first parameter.
	 */
	public class AsyncLoadInterests extends
			AsyncTask<Object, Object, Object> {
		private HashMap<String, String> _InterestGroups = null;
		private ArrayList _InterestGroupsArray = null;

		/**
		 * Interest ids already handled, so each id is grouped only once.
		 */
		private List<String> _ExistingInterest = null;

		/**
		 * Pairs of a group name and its comma-joined names, in the order the groups are first
		 * seen.
		 */
		private ArrayList<String[]> _SortedInterestGroups = null;

		private LinearLayout llo_infos = null;

		/**
		 * Adds text to its group's entry, or creates the entry if the group is new. A matched
		 * interest is wrapped in font markup with the highlight colour, and a name already present
		 * after a comma is not appended again. For group "Sport" with "Tennis" and then a matched
		 * "Golf", the entry reads "Tennis, " followed by the highlighted "Golf".
		 */
		private void PutGroup(String group, String text, boolean match) {
			if (_SortedInterestGroups == null)
				_SortedInterestGroups = new ArrayList<String[]>();

			String[] existingGroup = null;

			for (String[] g : _SortedInterestGroups) {
				if (g[0].equals(group)) {
					existingGroup = g;
					break;
				}
			}

			if (existingGroup != null) {
				if (!existingGroup[1].contains(", "
						+ (match ? "<font color=\""
								+ _View.getResources().getString(
										R.string.highlightcolor) + "\">" + text
								+ "</font>" : text))) {
					existingGroup[1] += ", "
							+ (match ? "<font color=\""
									+ _View.getResources().getString(
											R.string.highlightcolor) + "\">"
									+ text + "</font>" : text);
				}
			} else {
				String[] newG = new String[2];
				newG[0] = group;
				newG[1] = match ? "<font color=\""
						+ _View.getResources().getString(R.string.highlightcolor)
						+ "\">" + text + "</font>" : text;

				if (!_SortedInterestGroups.contains(newG)) {
					_SortedInterestGroups.add(newG);
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {

				llo_infos = (LinearLayout) params[0];

				_InterestGroups = new HashMap<String, String>();
				_InterestGroupsArray = new ArrayList<String>();
				_ExistingInterest = new ArrayList<String>();

				if (_Profile.interests != null) {
					// Each interest map provides "interestid", "group" and "name".
					for (Object oInterest : CommonBase.CurrentSync.GetInterests(
							_Profile.interests, false)) {
						HashMap<String, Object> interest = (HashMap<String, Object>) oInterest;

						if (!_ExistingInterest.contains(interest
								.get("interestid").toString())) {

							// An interest matches when the user's own list contains its id
							// preceded or followed by a comma. With own interests "3,17,42" and id
							// "17", the test finds ",17".
							boolean z = CommonBase.MyProfile.interests
									.contains(","
											+ interest.get("interestid")
													.toString())
									|| CommonBase.MyProfile.interests
											.contains(interest.get("interestid")
													.toString() + ",");

							PutGroup(interest.get("group").toString(), interest
									.get("name").toString(), z);

							_ExistingInterest.add(interest.get("interestid")
									.toString());
						}
					}
				}

			} catch (Exception ex) {
				// On an error, whatever was grouped so far is kept, and onPostExecute still
				// renders it.
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			try {

				// Channels get neither the banner nor the rows. matchCount applies the same comma
				// test to each of the profile's ids, so "3,17" against own "17,42" counts one.
				if (_Profile != null && !_Profile.customer_type.equals("channel")) {
					String[] interestsUser = _Profile.interests != null ? _Profile.interests.split(",") : new String[0];
					String[] interestsMine = CommonBase.MyProfile.interests.split(",");

					int matchCount = 0;

					for (String interest : interestsUser) {
						if (CommonBase.MyProfile.interests.contains("," + interest.trim())
								|| CommonBase.MyProfile.interests.contains(interest.trim() + ",")) {
							matchCount++;
						}
					}

					LinearLayout.LayoutParams llp_txv_matchinterests = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					llp_txv_matchinterests.gravity = Gravity.CENTER;

					TextView txv_matchinterests = new TTFTextView(_View.getContext());
					txv_matchinterests.setLayoutParams(llp_txv_matchinterests);
					txv_matchinterests.setTextColor(Color.parseColor("#ffffff"));
					// The nickname and count fill the profile_common_interests format, which is
					// parsed as HTML.
					txv_matchinterests.setText(Html.fromHtml(String.format(_View.getResources().getString(R.string.profile_common_interests), _Profile.nickname, String.valueOf(matchCount))));
					txv_matchinterests.setTextSize(14);
					txv_matchinterests.setGravity(Gravity.CENTER);
					txv_matchinterests.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5),
							CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
					txv_matchinterests.setBackgroundColor(Color.parseColor("#aaaaaa"));

					llo_infos.addView(txv_matchinterests);

					if (_SortedInterestGroups != null) {
						for (String[] g : _SortedInterestGroups) {
							// Groups named "0" and entries that are only "," are left out.
							if (!g[0].equals("0") && !g[1].equals(","))
								llo_infos.addView(GetDetailRow(g[0], g[1], false, false, false));
						}
					}
				}

				// The only place in this class that ends the load signal.
				if (_LoadingListener != null)
					_LoadingListener.onLoadEnd();

			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
		}
	}

	/**
	 * Replaces _Profile with a cache lookup made on the worker thread, and syncs it to the
	 * contacts when the id belongs to a contact. The parameters are the identifier and a Boolean
	 * refresh flag.
	 */
	@SuppressWarnings("rawtypes")
	public class AsyncLoadProfile extends AsyncTask<Object, Object, Object> {
		ChatViewHolder viewHolder = null;
		boolean positionsChanges = false;
		boolean _refresh = false;

		@Override
		protected Object doInBackground(Object... params) {
			try {

				_Profile = ProfileCache.GetProfile(params[0].toString(),
						false, true);
				_refresh = (boolean) params[1];

				if (CommonBase.CurrentSync.IsContact(params[0].toString())) {
					CommonBase.CurrentSync.SyncContact(_Profile);
				}

			} catch (Exception ex) {
				Log.e("Nearox -> Community", "Error: " + ex.getMessage());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {
			try {

				// A refresh result is drawn only when no render is running; a first load is always
				// drawn.
				if (_refresh && !_Loading) {
					LoadProfileInfos();
				} else if (!_refresh) {
					LoadProfileInfos();
				}

			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			} finally {
				// Removing a task the list does not hold leaves the list unchanged.
				_RunningTasks.remove(this);
			}
		}
	}

	/**
	 * Does no background work; its post step only removes the task from _RunningTasks.
	 */
	@SuppressWarnings("rawtypes")
	public class AsyncLoadProfileMap extends AsyncTask<Object, Object, Object> {
		ChatViewHolder viewHolder = null;
		boolean positionsChanges = false;

		@Override
		protected Object doInBackground(Object... params) {

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Object result) {

			_RunningTasks.remove(this);
		}
	}

	/**
	 * Asks the server for the authenticity status. The result is true when the profile's own level
	 * or the server's "FirstLevel" is 10 or more, false otherwise, and null when no status came
	 * back or a step failed.
	 */
	@SuppressWarnings("rawtypes")
	public class AsyncLoadVerifyStatus extends
			AsyncTask<Object, Object, Object> {

		private int FirstLevel = 0;
		private int SecondLevel = 0;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (_Profile != null) {
					HashMap map = NearoxApi
							.GetProfileAuthenticityStatus(_Profile.identifier);
					if (map != null) {

						Log.v("Profile",
								"AuthFirstLevel: "
										+ map.get("FirstLevel").toString());
						Log.v("Profile",
								"ProfileAuthenticityLevel: "
										+ (_Profile.profileauthenticitylevel != null ? _Profile.profileauthenticitylevel
												: "NULL"));

						FirstLevel = Integer.parseInt(map
								.get("FirstLevel").toString());
						SecondLevel = Integer.parseInt(map
								.get("SecondLevel").toString());

						// For example, a profile level of "4" with FirstLevel 12 gives true, and
						// level "4" with FirstLevel 3 gives false.
						return (_Profile.profileauthenticitylevel != null && Integer.parseInt(_Profile.profileauthenticitylevel) >= 10) ? true
								: (Integer.parseInt(map
										.get("FirstLevel").toString()) >= 10 ? true
										: false);
					}
					CommonBase.DebugLog("Profile", "AuthFirstLevel: NULL");
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				dismissProgressDialog();
				if (_View != null) {
					TextView txvVerifiedContent = (TextView) _View
							.findViewWithTag("txvVerifiedContent");
					ImageView imvVerified = (ImageView) _View
							.findViewWithTag("imvVerified");

					// True or false sets the verify text and icon. The tag lookups return null
					// when the row is absent, and the checks allow for that.
					if (result != null && (boolean) result) {
						if (txvVerifiedContent != null) {
							txvVerifiedContent
									.setText(GetResourceString(R.string.profile_verified_yes));
						}

						if (imvVerified != null) {
							imvVerified.setImageResource(R.drawable.profile_real_red);
						}

					} else if (result != null) {
						if (txvVerifiedContent != null) {
							txvVerifiedContent
									.setText(GetResourceString(R.string.profile_verified_no));
						}

						if (imvVerified != null) {
							imvVerified.setImageResource(R.drawable.profile_real);
						}

					} else {
						// A null result starts a new check right away, and this repeats for as
						// long as no status comes back.
						AsyncLoadVerifyStatus a = new AsyncLoadVerifyStatus();
						a.execute();
					}
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
		}
	}

	/**
	 * Loads check-ins for this profile with the arguments "10" and "0" and fills the strip in the
	 * guest row.
	 */
	public class AsyncGuestList extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				return NearoxApi.GetCheckins(_Profile.identifier, "10", "0");
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		protected void onPostExecute(Object result) {
			try {

				RelativeLayout rloGuestlist = (RelativeLayout) _View
						.findViewWithTag("rloGuestlist");
				LinearLayout lloGuests = (LinearLayout) _View
						.findViewWithTag("lloGuests");

				if (lloGuests != null) {
					// The spinner is removed first, whatever the result.
					lloGuests.removeAllViews();

					if (result != null) {
						if (((ArrayList) result).size() > 0) {
							for (Object ocheck : (ArrayList) result) {
								final HashMap<String, Object> check = (HashMap<String, Object>) ocheck;

								// Each guest thumbnail is a fifth of the device width with a right
								// margin of DisplayPixel(2), and is cropped to fill. Tapping any
								// of them opens the full guest list.
								LinearLayout.LayoutParams llpImvCheck = new LinearLayout.LayoutParams(
										CommonBase.DevicePixelWidth / 5,
										LayoutParams.MATCH_PARENT);
								llpImvCheck.rightMargin = CommonBase
										.DisplayPixel(2);

								ImageView imvCheck = new ImageView(
										_View.getContext());
								imvCheck.setScaleType(ScaleType.CENTER_CROP);
								imvCheck.setLayoutParams(llpImvCheck);
								imvCheck.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										try {
											Bundle bundle = new Bundle();
											bundle.putSerializable("PROFILE",
													_Profile);

											Intent intent = new Intent(
													getActivity(),
													ProfileGuestList.class);
											intent.putExtra("profileId",
													_Profile.identifier);
											getActivity().startActivity(intent);
										} catch (Exception ex) {
											CommonBase.DebugLog("Profile", ex);
										}
									}
								});
								lloGuests.addView(imvCheck);

								// Thumbnails use the "ICustomer" id with no payload.
								CommonBase.ImageLoader_2.displayImage(
										CommonBase.GetProfileImageUrl(check
												.get("ICustomer").toString(),
												null, 0, "imagethumb"), imvCheck);
							}
						} else {
							// An empty result hides the whole guest row, as a null result does
							// below.
							if (rloGuestlist != null) {
								rloGuestlist.setVisibility(View.GONE);
							}
						}
					} else {
						if (rloGuestlist != null) {
							rloGuestlist.setVisibility(View.GONE);
						}
					}
				}

			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
		}
	}

	/**
	 * Toggles the follow flag on the server and mirrors it in the local flagstatus string. Removal
	 * deletes every "follow" substring, so "top,follow" becomes "top,". Adding appends ",follow",
	 * so "top" becomes "top,follow".
	 */
	public class AsyncFollow extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (_Profile.flagstatus.contains("follow")) {
					NearoxApi.DeleteFlagProfile(_Profile.identifier, "follow");
					String flagstatus = _Profile.flagstatus
							.replace("follow", "");
					_Profile.flagstatus = flagstatus;

					return 1;
				} else {

					NearoxApi.FlagProfile(_Profile.identifier, "follow", null);
					String flagstatus = _Profile.flagstatus;
					flagstatus += "," + "follow";
					_Profile.flagstatus = flagstatus;

					return 2;
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {

				dismissProgressDialog();

				// The dialog follows the state after the toggle: the follow alert if following
				// now, the unfollow alert otherwise. If the server call threw, flagstatus is
				// unchanged and the dialog reflects the old state.
				LoadProfileActions();

				if (_Profile.flagstatus.contains("follow")) {

					CommonDialogFragment _CommonDialog = new CommonDialogFragment(
							getResources().getString(R.string.profile_follow),
							0,
							getResources().getString(
									R.string.profile_follow_alert), false, 3000);

					FragmentManager fm = getFragmentManager();
					_CommonDialog.show(fm, "fragment_common");

				} else {

					CommonDialogFragment _CommonDialog = new CommonDialogFragment(
							getResources()
									.getString(R.string.profile_unfollow),
							0,
							getResources().getString(
									R.string.profile_unfollow_alert), false,
							3000);

					FragmentManager fm = getFragmentManager();
					_CommonDialog.show(fm, "fragment_common");

				}

			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			} finally {
				_RunningTasks.remove(this);
			}
		}
	}

	/**
	 * Sends the rating as the value of the "top" flag, for example 4.0f as "4.0". It then replaces
	 * _Profile with a fresh lookup and redraws the actions, and it is not tracked in
	 * _RunningTasks.
	 */
	public class AsyncRateProfile extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {

				NearoxApi.FlagProfile(_Profile.identifier, "top",
						params[0].toString());
				_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);

			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {

			dismissProgressDialog();

			try {
				LoadProfileActions();
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
		}
	}

	/**
	 * Sets or clears the "top" flag on the server according to the argument, replaces _Profile
	 * with a fresh lookup and redraws the actions so the push icon updates.
	 */
	public class AsyncFlagPush extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {

				if (params[0].toString().equals("Y")) {
					NearoxApi.FlagProfile(_Profile.identifier, "top", null);
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return true;
				} else {
					NearoxApi.DeleteFlagProfile(_Profile.identifier, "top");
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return false;
				}

			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {

			try {
				dismissProgressDialog();

				LoadProfileActions();
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
		}
	}

	/**
	 * Same pattern for the "known" flag behind the verify icon; the post step sets that icon by
	 * tag. A failure returns null, the cast then throws inside the try, and the icon stays as it
	 * was.
	 */
	public class AsyncFlagVerify extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {

				if (params[0].toString().equals("Y")) {
					NearoxApi.FlagProfile(_Profile.identifier, "known", null);
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return true;
				} else {
					NearoxApi.DeleteFlagProfile(_Profile.identifier, "known");
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return false;
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				dismissProgressDialog();

				ImageView imvVerified = (ImageView) _View
						.findViewWithTag("imvVerified");

				if ((boolean) result) {
					imvVerified.setImageResource(R.drawable.profile_real_red);
				} else {
					imvVerified.setImageResource(R.drawable.profile_real);
				}

			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
		}
	}

	/**
	 * Removes the like when the current value is "5", "7" or "9" and sets "0" locally. Otherwise
	 * it sends the flag with value "3" and sets "5" locally, so "0" becomes "5" and "7" becomes
	 * "0". A null matching value makes toString throw, so the task returns null and only redraws
	 * the actions.
	 */
	public class AsyncMatching extends AsyncTask<Object, Object, Object> {

		private String matching = null;

		@Override
		protected Object doInBackground(Object... params) {
			try {

				String profileId = params[0].toString();
				matching = params[1].toString();

				if (matching.equals("5")
						|| matching.equals("7")
						|| matching.equals("9")) {

					NearoxApi.DeleteFlagProfile(profileId, "matching");
					_Profile.matching = "0";
					return "0";

				} else {
					NearoxApi.FlagProfile(profileId, "matching", "3");
					_Profile.matching = "5";
					return "5";
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {

			try {
				dismissProgressDialog();

				LoadProfileActions();

				// The dialog follows the returned value: "0" for removed, "5" for added, and none
				// for null.
				if (result != null && result.toString().equals("0")) {
					FragmentManager fm = getFragmentManager();
					new CommonDialogFragment(getResources().getString(
							R.string.profile_like_removed_title),
							0,
							getResources().getString(
									R.string.profile_like_removed_text), false,
							3000).show(fm, "fragment_common");
				} else if (result != null && result.toString().equals("5")) {
					FragmentManager fm = getFragmentManager();
					new CommonDialogFragment(
							getResources().getString(R.string.profile_like_title),
							0,
							getResources().getString(
									R.string.profile_like_text), false, 3000)
							.show(fm, "fragment_common");
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			} finally {
				_RunningTasks.remove(this);
			}

		}
	}

	/**
	 * Toggles the user's check-in. If checked in, it checks out; otherwise it checks in, follows
	 * the place and reloads it. The result picks the dialog, and both paths then rebuild the
	 * actions and details.
	 */
	public class AsyncCheckProfile extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				if (("," + _Profile.checkedInUsers + ",")
						.contains("," + CommonBase.MyProfile.identifier + ",")) {
					NearoxApi.CheckLocation(_Profile.identifier, "checkout", "");
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
					return false;

				} else {
					String checkTime = "";

					// For categories "5" and "10" the check-in time is the birthday read as UTC
					// and written in the device time zone; for example, a stored "T20:00:00"
					// becomes "22:00:00" on a device two hours ahead of UTC. Other places use the
					// current local time.
					if (_Profile.category_id.equals("5")
							|| _Profile.category_id.equals("10")) {
						SimpleDateFormat inputFormater = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss");
						SimpleDateFormat outputFormater = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

						Date evDate = inputFormater.parse(_Profile.birthday);
						long time = evDate.getTime();

						checkTime = outputFormater.format(evDate);
					} else {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						checkTime = format.format(new Date());
					}

					NearoxApi.CheckLocation(_Profile.identifier, "checkin",
							checkTime);

					// Profil folgen
					NearoxApi.FlagProfile(_Profile.identifier, "follow", null);
					String flagstatus = _Profile.flagstatus;
					flagstatus += "," + "follow";
					_Profile.flagstatus = flagstatus;

					// This reload replaces the whole profile, including the flagstatus edited just
					// above.
					_Profile = ProfileCache.GetProfile(_Profile.identifier, false, true);
				}

				return true;
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {

			// The dialog is dismissed outside the try, so it closes even if the dialogs below
			// fail.
			dismissProgressDialog();

			try {

				if (result != null && (boolean) result) {
					FragmentManager fm = getFragmentManager();
					new CommonDialogFragment(
							"",
							0,
							getResources().getString(
									R.string.event_profile_did_checkin),
							false,
							3000).show(fm, "fragment_common");
				} else if (result != null) {
					FragmentManager fm = getFragmentManager();
					new CommonDialogFragment(
							"",
							0,
							getResources().getString(
									R.string.event_profile_did_checkout),
							false, 3000).show(fm, "fragment_common");
				}

				// Rebuilding the details after a check-in also restarts AsyncGuestList, so the
				// guest strip shows the change.
				LoadProfileActions();
				LoadProfileDetails();

			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
		}
	}

	/**
	 * Blocks or unblocks only when the substring test and the parsed flags agree. Blocking adds
	 * "block" with value "1", rewrites flagstatus from the map, deletes the local chat and then
	 * flags the server. Unblocking removes the key and deletes the server flag. If the two tests
	 * disagree or a step fails, the result is null.
	 */
	public class AsyncFlagBlock extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				HashMap<String, String> flags = CommonBase.GetFlags(_Profile.flagstatus);

				if (_Profile.flagstatus.contains("block")
						&& flags.containsKey("block")) {
					flags.remove("block");
					_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
					NearoxApi.DeleteFlagProfile(_Profile.identifier, "block");
					return false;
				} else if (!_Profile.flagstatus.contains("block")
						&& !flags.containsKey("block")) {
					flags.put("block", "1");
					_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);

					CommonBase.CurrentSync.DeleteChat(_Profile.identifier, true);
					NearoxApi.FlagProfile(_Profile.identifier, "block", null);
					return true;
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {

			try {
				dismissProgressDialog();

				LoadProfileActions();

				// Only true shows the blocked dialog; false and null both show the unblocked one.
				if (result != null && (boolean) result) {
					FragmentManager fm = getFragmentManager();
					new CommonDialogFragment(
							getResources().getString(
									R.string.alert_title_flag_add_block),
							0,
							getResources().getString(
									R.string.alert_msg_flag_add_block), false,
							3000).show(fm, "fragment_common");
				} else {
					FragmentManager fm = getFragmentManager();
					new CommonDialogFragment(
							getResources().getString(
									R.string.alert_title_flag_delete_block),
							0,
							getResources().getString(
									R.string.alert_msg_flag_delete_block),
							false, 3000).show(fm, "fragment_common");
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			} finally {
				_RunningTasks.remove(this);
			}

		}
	}

	/**
	 * Fetches the status map first, and proceeds only if it is non-null. A profile already flagged
	 * "known" is unflagged at once. Otherwise a confirmation dialog naming the profile asks first,
	 * and its yes button sets the flag.
	 */
	public class AsyncShowVerifyDialog extends
			AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				HashMap<String, Object> map = NearoxApi
						.GetProfileAuthenticitiystatus(_Profile.identifier);
				return map;
			} catch (Exception ex) {
				CommonBase.DebugLog("Profile", ex);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();

			if (result != null) {
				try {
					HashMap<String, Object> map = (HashMap<String, Object>) result;

					if (_Profile.flagstatus.contains("known")) {

						AsyncFlagVerify a = new AsyncFlagVerify();
						a.execute("N");

					} else {

						Resources res = getResources();
						String verifyBody = String.format(res
								.getString(R.string.event_profile_fake_view_message_format_p3), _Profile.nickname);

						FragmentManager fm = getFragmentManager();
						CommonDialogFragment _CommonDialog = new CommonDialogFragment(
								getResources()
										.getString(R.string.profile_fake_title),
								R.drawable.profile_real_red, verifyBody);
						_CommonDialog
								.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {

									@Override
									public void onClicked(DialogFragment d) {
										d.dismiss();

										AsyncFlagVerify a = new AsyncFlagVerify();
										a.execute("Y");
									}
								});
						_CommonDialog.show(fm, "fragment_common");

					}

				} catch (Exception ex) {
					CommonBase.DebugLog("Profile", ex);
				}
			}
		}
	}
}
