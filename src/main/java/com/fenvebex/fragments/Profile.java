/*
 * Shows one customer's profile screen. onCreateView reads the customer argument, shows a thumbnail
 * and then the full image, and draws the info panel from the cached profile through FillInfos. It
 * then starts AsyncLoadProfile, which rebuilds the panel from a fresher copy. Scrolling the panel
 * or tapping its header starts AsyncLoadExtendedProfile once. That task chains the check-in and
 * authenticity lookups and fills in placeholder rows that it finds by tag. The follow, push and
 * match buttons each run an AsyncTask that calls the API, edits _Profile's flag strings and
 * recolours the button. _Profile, _Positions and _View are shared between the UI thread and these
 * background tasks.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.ProfileImages;
import com.fenvebex.activities.ProfileMap;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.ObservableScrollView;
import com.fenvebex.controls.ProfileInfo;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shows one customer, passed as the serializable argument "FenvebexCustomer". The cached copy is
 * shown first and then refreshed. Tasks added to _RunningTasks are cancelled in onDestroy, and
 * each task removes itself when it finishes.
 */
public class Profile extends Fragment {
	
	/**
	 * Request code for the stamp picker. The picker is started with
	 * getActivity().startActivityForResult, so the host activity, not this fragment, receives the
	 * result.
	 */
	private static final int ACTION_SELECT_STAMP = 5;
	private static final int ACTION_CHAT = 6;
	
	/**
	 * Created lazily by showProgressDialog and shared by every task that shows a dialog. Whichever
	 * of those tasks finishes first dismisses it for all of them.
	 */
	private LoadingDialog mLoadingDialog;
	
	/**
	 * The customer being shown. It starts as the fragment argument and is then replaced by the
	 * cached copy, the refreshed copy and the extended copy. The replacements happen in
	 * doInBackground on worker threads, while UI-thread listeners read it at click time. onDestroy
	 * sets it to null.
	 */
	private FenvebexCustomer _Profile = null;
	/**
	 * Set to true on the UI thread just before AsyncLoadExtendedProfile is started. Both starters,
	 * the header tap and the scroll touch, check it first, so the extended load runs only once per
	 * fragment instance.
	 */
	private boolean _ProfileLoaded = false;
	/**
	 * Image position strings taken from the "imagethumb" payload entries. FillInfos rebuilds it,
	 * and the load tasks compare its size with the positions in the fresh payload. If it is still
	 * null at that point, the size() call throws inside their try block, and the rest of that
	 * doInBackground is skipped.
	 */
	private ArrayList<String> _Positions = null;
	private boolean _StampMenuVisible = false;
	private boolean _VerifyVisible = false;
	/**
	 * The inflated profile layout. Every lookup by id or tag in this class goes through it. It is
	 * set to null in onDestroy, so a task that finishes later throws inside its try block and only
	 * logs the error.
	 */
	private View _View = null;
	private int _CurrentVSVPosition = 0;
	private boolean _StampSending = false;
	/**
	 * Whether the info panel is scrolled open. The header tap toggles it, and the scroll touch
	 * listener sets it from the current scrollY.
	 */
	private boolean _InfoVisible = false;
	/**
	 * Tasks that onDestroy must cancel. Entries are added in click handlers and removed in
	 * onPostExecute, both on the UI thread. The AsyncLoadProfile started in onCreateView,
	 * AsyncLoadCheckins and AsyncLoadAuthenticity are started without being added.
	 */
	private ArrayList<AsyncTask> _RunningTasks = new ArrayList<AsyncTask>();
	/**
	 * Set in onCreateView for the user's own profile and for three fixed identifiers. While it is
	 * true, the follow, push, match, message, stamp and verify taps do nothing.
	 */
	private boolean _ProfileActionBlock = false;
	/**
	 * Must be set before onCreateView runs, or onLoadBegin is missed. onLoadEnd fires each time
	 * FillInfos completes, which can be twice: once for the cached copy and once for the refreshed
	 * copy.
	 */
	private LoadingListener _LoadingListener = null;
	
	/**
	 * With retain-instance off, the fragment is recreated together with its activity, so every
	 * field here starts fresh, including _ProfileLoaded.
	 */
	public Profile() { setRetainInstance(false); }
	
	/**
	 * May return null after onDestroy. It may also return a different object than before, because
	 * the load tasks replace _Profile as they finish.
	 */
	public FenvebexCustomer GetCurrentProfile() { return _Profile; }
	
	public void setLoadingListener(LoadingListener listener) {
		_LoadingListener = listener;
	}
	
	/**
	 * The dialog is built once with the current activity as its context. It is only shown when not
	 * already showing, so overlapping tasks do not stack dialogs. Any failure, such as a detached
	 * fragment whose getActivity() is null, is printed and ignored.
	 */
	protected void showProgressDialog() {
		try {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(getActivity());
			}
			if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Uses cancel() and keeps the instance, so the next showProgressDialog call reuses the same
	 * dialog.
	 */
	protected void dismissProgressDialog() {
		try {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.cancel();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Acts only when profileId equals the shown profile's identifier. It searches _View for a view
	 * tagged "imv_stamp" and hands it to CurrentCache.LoadStamp. If this runs after onDestroy, the
	 * null _Profile throws, and the error is logged.
	 */
	public void UpdateStamp(final String stamp, final String profileId) {
		try {			
			if (_Profile.identifier.equals(profileId)) {
				ImageView imv_stamp = (ImageView) _View.findViewWithTag("imv_stamp");
				CommonBase.CurrentCache.LoadStamp(stamp, imv_stamp, null);
			}			
		} catch (Exception e) {
			CommonBase.DebugLog("ProfileHost",e);	
		}
	}	
	
    /**
     * super.onDestroy runs first, and then references are dropped. A worker still inside
     * doInBackground that touches _Profile therefore throws and logs. A cancelled AsyncTask
     * receives onCancelled instead of onPostExecute, so no task removes itself from _RunningTasks
     * while this loop iterates. Each cancel has its own try block, so one failure does not stop
     * the others.
     */
    @Override  
	public void onDestroy() { 
		super.onDestroy();
		try {
			_Profile = null;
			mLoadingDialog = null;
			_Positions = null;
			_View = null;
			CommonBase.DebugLog("ProfileNew","Killing " + String.valueOf(_RunningTasks.size()) + " open Tasks...");
			for (AsyncTask task : _RunningTasks) {
				try { task.cancel(true); CommonBase.DebugLog("ProfileNew","Killed one Task."); } catch (Exception ex) { }
			}	
			_RunningTasks.clear();
		} catch (Exception e) {
			CommonBase.DebugLog(null,e);	
		}
	}
    
    @Override  
	public void onResume() { 
		super.onResume();
	}    

	public void LoadDetails() {
		try {
			
		} catch (Exception e) {
			CommonBase.DebugLog("Profile",e);			
		}
	}	

	/**
	 * Swaps the image of the view tagged "imvProfileReal" to the red drawable. If no such view
	 * exists under _View, the resulting exception is logged.
	 */
	public void SetVerify() {
		try {
			ImageView imvArrow = (ImageView) _View.findViewWithTag("imvProfileReal");
			imvArrow.setImageResource(R.drawable.profile_real_red);			
		} catch (Exception e) {
			CommonBase.DebugLog("Profile",e);			
		}
	}	
	
	private HashMap<String, String> GetFlags(String input) {
		HashMap<String, String> flags = new HashMap<String, String>();
		try {
			if (input.contains(",")) {
				String[] inputSplit = input.split(",");
				for (String s : inputSplit) {
					if (s.length() > 0 && s.contains(":")) {
						String[] attrSplit = s.split(":");
						flags.put(attrSplit[0],attrSplit[1]);
					}
				}
			} else {
				if (input.length() > 0 && input.contains(":")) {
					String[] attrSplit = input.split(":");
					flags.put(attrSplit[0],attrSplit[1]);
				}				
			}
			return flags;
		} catch (Exception e) { CommonBase.DebugLog(null,e); }
		return flags;
	}
	
	private String GetStringFromFlags(HashMap<String, String> flags) {
		String result = "";
		try {
			for (Map.Entry<String, String> entry : flags.entrySet()) {
				if (!result.equals("")) { result += ","; }
				result += entry.getKey() + ":" + entry.getValue();
			}
		} catch (Exception e) { CommonBase.DebugLog("Profile",e); }
		return result;
	}
	
	/**
	 * Walks the tree depth-first and clears touch and click listeners on leaf views only. Nested
	 * ViewGroups are recursed into, but they keep their own listeners, as does viewGroup itself.
	 */
	public  void disableChildsOnTouch(ViewGroup viewGroup) {
	    int cnt = viewGroup.getChildCount();
	    for (int i = 0; i < cnt; i++) {
	        View v = viewGroup.getChildAt(i);
	        if (v instanceof ViewGroup) {
	            disableChildsOnTouch((ViewGroup) v);
	        } else {
	            v.setOnTouchListener(null); v.setOnClickListener(null);
	        }
	    }
	}	
	
	private long UpdateProfileCounter() {
		long count = 0;
		try {
			count = CommonBase.AppSettings.getLong("nearoxProfileCounter", 0) + 1;
			SharedPreferences.Editor editor1 = CommonBase.AppSettings.edit();
			editor1.putLong("nearoxProfileCounter", count);
			editor1.commit();
		} catch (Exception e) { CommonBase.DebugLog(null,e); }
		return count;
	}	

	/**
	 * Order matters here: the layout is inflated, the argument is read, the action block is
	 * decided, and the images are requested. Then the spacer is added, the cached profile is
	 * drawn, and finally the refresh task is started. Any exception skips the remaining steps, but
	 * the inflated view is still returned.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        _View = new View(getActivity());
		_View = inflater.inflate(R.layout.profile, container, false);	
		try {
        	// getSerializable returns null when the argument is missing, which leads to the null
        	// branch below.
        	_Profile = (FenvebexCustomer) getArguments().getSerializable("FenvebexCustomer");
	        // When no profile was passed, the app navigates to the PublicWall control but does not
	        // return. The next condition dereferences _Profile.identifier, which throws, and the
	        // outer catch logs it. The inflated but empty layout is then returned.
	        if (_Profile == null) {
		    	CommonBase.DebugLog("Profile","Cancel Load Profile Control - Profile Parameter is empty");
		        Intent intent = new Intent(_View.getContext(), SlidingWrapper.class);
				intent.putExtra("CONTROL", "PublicWall");
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				_View.getContext().startActivity(intent);
	        }
        	// Fires before any content exists. The matching onLoadEnd is sent at the end of
        	// FillInfos.
        	if (_LoadingListener != null) {
        		_LoadingListener.onLoadBegin();
        	}
        	// && binds tighter than ||, so the null check guards only the comparison with
        	// MyProfile. The three fixed identifiers are compared unconditionally. A match with
        	// any of the four blocks all profile actions.
        	if (_Profile != null && _Profile.identifier.equals(CommonBase.MyProfile.identifier) || 
        		_Profile.identifier.equals("56788") ||
        		_Profile.identifier.equals("111762") ||
        		_Profile.identifier.equals("130452")) { 
        			_ProfileActionBlock = true;
        	}
        	TTFTextView txv_nickname = (TTFTextView) _View.findViewById(R.id.txv_nickname);
        	final ImageView imv_profileimage = (ImageView) _View.findViewById(R.id.imv_profileimage);

        	// Applies only to the full image. Empty or failed URIs show R.drawable.noimage, and
        	// results are cached on disc. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4.
        	// IN_SAMPLE_INT downsamples by an integer factor, and EXIF orientation is honoured.
        	final DisplayImageOptions fullOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.noimage)
			.showImageOnFail(R.drawable.noimage)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.considerExifParams(true)
			.build();        	
        	if (imv_profileimage != null && _Profile != null) {
	        	// Show the thumbnail first, then swap in the full image shortly after
	        	CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profile.identifier, _Profile.payload, 0, "imagethumb"), imv_profileimage, new SimpleImageLoadingListener() {
	        		
	        	    @Override
	        	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	        	        ((ImageView) view).setImageBitmap(loadedImage);
	        			// The 500 ms delay runs on a plain thread so the UI thread never sleeps.
	        			// The UI update is then posted through runOnUiThread. If the fragment is
	        			// detached by then, getActivity() is null, and the exception is logged
	        			// with the "RankMe" tag.
	        			new Thread(new Runnable() {
							@Override
							public void run() {
								try {
				        			Thread.sleep(500);
					    			getActivity().runOnUiThread(new Runnable() {
					    			@Override
					    			public void run() {
					    				try {
					    		        	// Checked again here because onDestroy may have set
					    		        	// _Profile to null during the sleep. The full image
					    		        	// replaces the thumbnail in the same ImageView, using
					    		        	// position 0.
					    		        	if (imv_profileimage != null && _Profile != null) {
					    					CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_Profile.identifier, _Profile.payload, 0, "imagefull"), imv_profileimage, fullOptions);
					    		        	}
					    		        } catch (Exception e) {
					    		        	CommonBase.DebugLog("Profile", e);	        	
					    		        }
					    			}
					    			});	
								} catch (Exception e) {
									CommonBase.DebugLog("RankMe",e); 
								}
							}
			        	}).start();
	        	    }
	        	});
        	} 
        	
        	
	    	if (imv_profileimage != null && _Profile != null) {
		    	// The gallery opens at offset "0", and only when the profile has a non-empty
		    	// payload, which is where the image positions are listed.
		    	imv_profileimage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (_Profile != null && _Profile.payload != null && !_Profile.payload.equals("")) {
								Intent intent = new Intent(v.getContext(), ProfileImages.class);
								intent.putExtra("profileId", _Profile.identifier);
								intent.putExtra("payload", _Profile.payload);
								intent.putExtra("offset", "0");
								v.getContext().startActivity(intent);
							}
						} catch (Exception e) { CommonBase.DebugLog("Profile", e); }	
					}
		    	});	
	    	}
        	
	    	// llo_infos is cleared first. Its first child is a spacer whose height is the screen
	    	// height minus 130 dp, so the info header starts near the bottom and the photo fills
	    	// the view above it. If DisplayPixel(130) returns 390 on a 1920-pixel-high screen, the
	    	// spacer is 1530 px tall, and the header tap scrolls by that same 1530.
	    	LinearLayout llo_infos = (LinearLayout) _View.findViewById(R.id.llo_infos);
			llo_infos.removeAllViews();		
			FrameLayout flo_spacer = new FrameLayout(_View.getContext());
			LinearLayout.LayoutParams llp_flo_spacer = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					Math.round(CommonBase.DevicePixelHeight - CommonBase.DisplayPixel(130)));
			flo_spacer.setLayoutParams(llp_flo_spacer);
			llo_infos.addView(flo_spacer);
			
			// The spacer lies over the profile image, so it repeats the image's click handling.
			// Without it, taps on the visible photo would reach the spacer and do nothing.
			flo_spacer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (_Profile != null && _Profile.payload != null && !_Profile.payload.equals("")) {
							Intent intent = new Intent(v.getContext(), ProfileImages.class);
							intent.putExtra("profileId", _Profile.identifier);
							intent.putExtra("payload", _Profile.payload != null ? _Profile.payload : "");
							intent.putExtra("offset", "0");
							v.getContext().startActivity(intent);
						}
					} catch (Exception e) { CommonBase.DebugLog("Profile", e); }	
				}
			});		
			
			// The cached copy, when there is one, is shown at once. If there is none, _Positions
			// stays null until AsyncLoadProfile calls FillInfos.
			FenvebexCustomer cacheProfile = ProfileCache.GetProfile(_Profile.identifier, true, false);
			if (cacheProfile != null) {
				_Profile = cacheProfile;
				FillInfos();
			}		

			// On API 11 and later, plain execute() runs tasks one after another, so
			// executeOnExecutor with the thread pool lets this load run alongside the other tasks.
			// This task is not added to _RunningTasks.
			AsyncLoadProfile a = new AsyncLoadProfile();
			if (Build.VERSION.SDK_INT >= 11) {
				a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _Profile.identifier);
			} else {
				a.execute(_Profile.identifier);
			}
				
		} catch (Exception e) { CommonBase.DebugLog("Profile",e); }
		return _View;
	}		
	
	/**
	 * Rebuilds the header bar and the first info block from the current _Profile. It can be called
	 * more than once, because each block is found by its tag, removed and added again. Any
	 * exception stops the rebuild partway and is logged, and then onLoadEnd is not sent.
	 */
	private void FillInfos() {
		try {
			int imageCount = 0;
			_Positions = new ArrayList<String>();
			if (_Profile != null) {
				String payloadString = _Profile.payload;
				// Payload entries are separated by ';' and fields by ','. An entry whose first
				// field is "imagethumb" counts as one image, with its second field as the
				// position. For example, "imagethumb,0;imagethumb,2;x,y" gives imageCount 2 and
				// _Positions ["0","2"]. A non-numeric position makes parseInt throw and aborts the
				// rebuild.
				if (payloadString.contains("imagethumb")) {
					String[] payloads = payloadString.split(";");
					for (String payload : payloads) {
						String[] payloadAttr = payload.split(",");
						if (payloadAttr[0].equals("imagethumb")) { imageCount++; _Positions.add(payloadAttr[1]);
							// Prefetches each full image into the loader's cache without a target
							// view, so the gallery can show them quickly.
							CommonBase.ImageLoader_2.loadImage(CommonBase.GetProfileImageUrl(_Profile.identifier, _Profile.payload, Integer.parseInt(payloadAttr[1]), "imagefull"), null);
						}
					}
				}
			} 

			LinearLayout llo_infos = (LinearLayout) _View.findViewById(R.id.llo_infos);
			
			// The tag is an autoboxed Integer, and findViewWithTag compares with equals, so the
			// earlier header is found. Removing a block and adding it again moves it to the end of
			// llo_infos. The final order of blocks "3323", "infos1", "infos2" and "infos3"
			// therefore depends on which load finishes last.
			if (llo_infos.findViewWithTag(3323) != null) { llo_infos.removeView(llo_infos.findViewWithTag(3323)); }			
			LinearLayout llo_h_box = new LinearLayout(_View.getContext());
			// The header bar is 64 dp tall. #85000000 is black at about 52% alpha (0x85 = 133 of
			// 255), so the photo shows through it.
			LinearLayout.LayoutParams llp_llo_h_box = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(64));
			llp_llo_h_box.gravity = Gravity.CENTER_VERTICAL;			
			llo_h_box.setLayoutParams(llp_llo_h_box);
			llo_h_box.setBackgroundColor(Color.parseColor("#85000000"));
			llo_h_box.setOrientation(LinearLayout.HORIZONTAL);
			llo_h_box.setPadding(10, 10, 10, 10);
			llo_h_box.setTag(3323);
			llo_infos.addView(llo_h_box);
			// This handler toggles the panel. When the panel is open, it scrolls back to the top.
			// When the panel is closed, it first starts the extended load, only once thanks to
			// _ProfileLoaded, and then scrolls down by the spacer height. The arrow with id 5551
			// is created further down in this method, but it exists by the time a tap arrives.
			llo_h_box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (_InfoVisible) {
							ScrollView scrollview = (ScrollView) _View.findViewById(R.id.scrollview);
							scrollview.smoothScrollTo(0, 0);
							_InfoVisible = false;
						    ImageView imv_arrow = (ImageView) _View.findViewById(5551);	
							imv_arrow.setImageResource(R.drawable.profile_v3_grip);
						} else {
							if (!_ProfileLoaded) {
								_ProfileLoaded = true;
								AsyncLoadExtendedProfile extended = new AsyncLoadExtendedProfile();
								_RunningTasks.add(extended);
								if (Build.VERSION.SDK_INT >= 11) {
									extended.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _Profile.identifier);
								} else {
									extended.execute(_Profile.identifier);
								}
							}
							ScrollView scrollview = (ScrollView) _View.findViewById(R.id.scrollview);
							scrollview.smoothScrollTo(0, Math.round(CommonBase.DevicePixelHeight - CommonBase.DisplayPixel(130)));
							_InfoVisible = true;
						    ImageView imv_arrow = (ImageView) _View.findViewById(5551);	
							imv_arrow.setImageResource(R.drawable.profile_v3_grip_down);
						}						
					} catch (Exception e) { CommonBase.DebugLog("Profile", e); }	
				}
			});
			
			
			
			// ===== Links / Fotos =====
			
			LinearLayout llo_left_v = new LinearLayout(_View.getContext());
			LinearLayout.LayoutParams llp_llo_left_v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The left column holds the photo icon with its count stacked over it in a
			// FrameLayout, and the label below it. weightSum 2 lets the label's weight of 1 take
			// half the column height.
			llo_left_v.setWeightSum(2);
			llo_left_v.setLayoutParams(llp_llo_left_v);
			llo_left_v.setOrientation(LinearLayout.VERTICAL);
			llo_h_box.addView(llo_left_v);			
			
			FrameLayout flo_photos_frame = new FrameLayout(_View.getContext());
	
			FrameLayout flo_photos_imv = new FrameLayout(_View.getContext());
			FrameLayout flo_photos_txv = new FrameLayout(_View.getContext());

			flo_photos_frame.addView(flo_photos_imv);
			flo_photos_frame.addView(flo_photos_txv);
			
			flo_photos_frame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_Profile != null && _Profile.payload != null && !_Profile.payload.equals("")) {
						Intent intent = new Intent(v.getContext(), ProfileImages.class);
						intent.putExtra("profileId", _Profile.identifier);
						intent.putExtra("payload", _Profile.payload);
						intent.putExtra("offset", "0");
						v.getContext().startActivity(intent);
					}
				}
			});			
			
			LinearLayout.LayoutParams llp_imv_photos = new LinearLayout.LayoutParams(CommonBase.DisplayPixel(28), 
					LinearLayout.LayoutParams.WRAP_CONTENT);		
			llp_imv_photos.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			ImageView imv_photos = new ImageView(_View.getContext());
			imv_photos.setImageResource(R.drawable.profile_v3_photos);
			imv_photos.setPadding(CommonBase.DisplayPixel(5), 0,0,0);
			imv_photos.setScaleType(ScaleType.CENTER_INSIDE);
			imv_photos.setLayoutParams(llp_imv_photos);
			flo_photos_imv.addView(imv_photos);				

			// Shows imageCount from the payload scan above, which is 0 when the payload has no
			// "imagethumb" entry. The negative left padding pulls the number back over the icon,
			// cancelling the icon's 5 dp left padding.
			TTFTextView txv_photoscounter = new TTFTextView(_View.getContext());
			txv_photoscounter.setTextColor(Color.parseColor("#353535"));
			txv_photoscounter.setText(String.valueOf(imageCount));
			txv_photoscounter.setTextSize(10);
			txv_photoscounter.setGravity(Gravity.CENTER);
			txv_photoscounter.setPadding(-CommonBase.DisplayPixel(5), 0,0,0);
			flo_photos_txv.addView(txv_photoscounter);					
			
			llo_left_v.addView(flo_photos_frame);
			
			LinearLayout.LayoutParams llp_txv_photos = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			llp_txv_photos.weight = 1;
			TTFTextView txv_photos = new TTFTextView(_View.getContext());
			txv_photos.setLayoutParams(llp_txv_photos);
			txv_photos.setTextColor(Color.parseColor("#ffffff"));
			txv_photos.setText(_View.getResources().getString(R.string.event_add_picture));
			txv_photos.setTextSize(12);
			txv_photos.setGravity(Gravity.CENTER);
			llo_left_v.addView(txv_photos);
			
			LinearLayout.LayoutParams llp_imv_seperator = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);		
			llp_imv_seperator.leftMargin = CommonBase.DisplayPixel(5);
			ImageView imv_seperator = new ImageView(_View.getContext());
			imv_seperator.setImageResource(R.drawable.profile_v3_sepphoto);
			imv_seperator.setLayoutParams(llp_imv_seperator);
			llo_h_box.addView(imv_seperator);				
			
			LinearLayout llo_right_v = new LinearLayout(_View.getContext());
			// A width of 0 with weight 1 makes the right column take all the width left over after
			// the photo column and the separator.
			LinearLayout.LayoutParams llp_llo_right_v = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_llo_right_v.weight = 1;
			llp_llo_right_v.leftMargin = Math.round(5 * CommonBase.DevicePixelDensity);
			// With weightSum 2 and two rows of weight 1 each, the nickname row and the status row
			// each get half of the 64 dp bar.
			llo_right_v.setWeightSum(2);
			llo_right_v.setLayoutParams(llp_llo_right_v);
			llo_right_v.setOrientation(LinearLayout.VERTICAL);
			llo_h_box.addView(llo_right_v);
			
			LinearLayout llo_topright_h = new LinearLayout(_View.getContext());
			LinearLayout.LayoutParams llp_llo_topright_h = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			llp_llo_topright_h.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			llp_llo_topright_h.weight = 1;
			llo_topright_h.setLayoutParams(llp_llo_topright_h);
			llo_topright_h.setOrientation(LinearLayout.HORIZONTAL);
			llo_topright_h.setGravity(Gravity.TOP|Gravity.LEFT);
			llo_right_v.addView(llo_topright_h);			
			
			LinearLayout.LayoutParams llp_txv_nick = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);		
			llp_txv_nick.weight = 1;
			TTFTextView txv_nick = new TTFTextView(_View.getContext());
			txv_nick.setLayoutParams(llp_txv_nick);
			txv_nick.setTextColor(Color.parseColor("#ffffff"));
			txv_nick.setText(_Profile.nickname);
			txv_nick.setTextSize(16);
			txv_nick.setGravity(Gravity.TOP|Gravity.LEFT);
			llo_topright_h.addView(txv_nick);			
			
			LinearLayout.LayoutParams llp_imv_arrow = new LinearLayout.LayoutParams(
					CommonBase.DisplayPixel(24), LinearLayout.LayoutParams.WRAP_CONTENT);		
			llp_imv_arrow.gravity = Gravity.TOP|Gravity.RIGHT;
			ImageView imv_arrow = new ImageView(_View.getContext());
			// This fixed id is how the header tap finds the grip arrow. Because FillInfos removes
			// the old header first, only one view with this id exists under _View.
			imv_arrow.setId(5551);
			imv_arrow.setLayoutParams(llp_imv_arrow);
			imv_arrow.setImageResource(R.drawable.profile_v3_grip);		
			imv_arrow.setScaleType(ScaleType.CENTER_INSIDE);
			llo_topright_h.addView(imv_arrow);

			LinearLayout llo_right_h = new LinearLayout(_View.getContext());
			LinearLayout.LayoutParams llp_llo_right_h = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
			llp_llo_right_h.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			llp_llo_right_h.weight = 1;
			llo_right_h.setLayoutParams(llp_llo_right_h);
			llo_right_h.setOrientation(LinearLayout.HORIZONTAL);
			llo_right_h.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			llo_right_v.addView(llo_right_h);
			
			// Channels show only the nickname row. The age, online and distance details are hidden
			// together with their row.
			if (_Profile.customer_type.equals("channel")) {
				llo_right_h.setVisibility(LinearLayout.GONE);
			}
			
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			llp2.leftMargin = Math.round(10 * CommonBase.DevicePixelDensity);
			llp2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			
			/* Alter */ /* Gewicht */ /* Größe */
			String shortInfo = "";
			// Non-null values that are not "0" are joined with ", ". Age gets a "J" suffix, and
			// height and weight are formatted by CommonBase. For example, age "30", height "180"
			// and weight "0" give "30J, " followed by GetCountryHeight("180"). If nothing is left,
			// no text view is added.
			if (_Profile != null && _Profile.age != null && !_Profile.age.equals("0")) {
				shortInfo += (shortInfo.length() > 0 ? ", " : "") + (_Profile.age != null ? _Profile.age + "J" : "");
			}
			if (_Profile != null && _Profile.height != null && !_Profile.height.equals("0")) {
				shortInfo += (shortInfo.length() > 0 ? ", " : "") + (_Profile.height != null ? CommonBase.GetCountryHeight(_Profile.height) : "");
			}		
			if (_Profile != null && _Profile.weight != null && !_Profile.weight.equals("0")) {
				shortInfo += (shortInfo.length() > 0 ? ", " : "") + (_Profile.weight != null ? CommonBase.GetCountryWeight(_Profile.weight) : "");
			}
			
			if (shortInfo.length() > 0) {
				LinearLayout.LayoutParams llp_txv_shortinfo = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);		
				TextView txv_shortinfo = new TTFTextView(_View.getContext());
				txv_shortinfo.setLayoutParams(llp_txv_shortinfo);
				txv_shortinfo.setTextColor(Color.parseColor("#ffffff"));
				txv_shortinfo.setText(shortInfo);
				txv_shortinfo.setTextSize(12);
				txv_shortinfo.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				llo_right_h.addView(txv_shortinfo);					
			}
			
			/* Online Status */

			int onlineImage = 0;
			// lastactivity is parsed as UTC without a zone suffix. It maps to ico_4 within 10
			// minutes (600000 ms), ico_2 within 1 hour (3600000 ms) and ico_3 within 24 hours
			// (86400000 ms). Anything older gets ico_1. For example, 30 minutes ago gives ico_2.
			// When lastactivity is null, onlineImage stays 0, and the icon shows nothing.
			String onlineText = _Profile.GetLastActivityText(getActivity());
			if (_Profile.lastactivity != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date lastActivity = format.parse(_Profile.lastactivity);
				int lastActivityMinutes = Integer.valueOf(_Profile.lastactivity_minutes);
				
				if ((new Date().getTime() - 600000) < lastActivity.getTime()) {
					onlineImage = R.drawable.profile_ico_4;
				} else if ((new Date().getTime() - 3600000) < lastActivity.getTime()) {
					onlineImage = R.drawable.profile_ico_2;
				} else if ((new Date().getTime() - 86400000) < lastActivity.getTime()) {
					onlineImage = R.drawable.profile_ico_3;
				} else if ((new Date().getTime() - 360000000) > lastActivity.getTime()) {
					onlineImage = R.drawable.profile_ico_1;
				} else {
					onlineImage = R.drawable.profile_ico_1;
				} 
			}

			LinearLayout lloOnlineStatus = new LinearLayout(_View.getContext());
			lloOnlineStatus.removeAllViews();		
			lloOnlineStatus.setLayoutParams(llp1);
			lloOnlineStatus.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout.LayoutParams llp_imvOnlineStatus = new LinearLayout.LayoutParams(
					CommonBase.DisplayPixel(24), 
					CommonBase.DisplayPixel(24));
			llp_imvOnlineStatus.gravity = Gravity.CENTER;
			ImageView imvOnlineStatus = new ImageView(_View.getContext());
			imvOnlineStatus.setLayoutParams(llp_imvOnlineStatus);
			imvOnlineStatus.setImageResource(onlineImage);
			imvOnlineStatus.setScaleType(ScaleType.CENTER_INSIDE);
			llo_right_h.addView(imvOnlineStatus);	
		
			TTFTextView txvOnlineStatus = new TTFTextView(_View.getContext());
			txvOnlineStatus.setLayoutParams(llp1);
			txvOnlineStatus.setTextColor(Color.parseColor("#ffffff"));
			txvOnlineStatus.setText(onlineText);
			txvOnlineStatus.setTextSize(12);
			txvOnlineStatus.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			llo_right_h.addView(txvOnlineStatus);
			
			if (_Profile.customer_type.equals("channel")) {
				lloOnlineStatus.setVisibility(LinearLayout.GONE);
			}
			
			/* Location Status */	
			if ((_Profile.distance_text != null && !_Profile.distance_text.equals("")) ||
					(_Profile.city != null && !_Profile.city.equals(""))) {
				LinearLayout lloDistance = new LinearLayout(_View.getContext());
				lloDistance.removeAllViews();		
				lloDistance.setLayoutParams(llp2);
				lloDistance.setOrientation(LinearLayout.HORIZONTAL);
				
				ImageView imvDistance = new ImageView(_View.getContext());
				// The icon reuses llp2, the same params object as the other text views, so it also
				// gets the 10 dp left margin and centred-vertical gravity.
				imvDistance.setLayoutParams(llp2);
				imvDistance.setImageResource(R.drawable.profile_v2_loc_white);
				llo_right_h.addView(imvDistance);	
			
				TTFTextView txvDistance = new TTFTextView(_View.getContext());
				txvDistance.setLayoutParams(llp1);
				txvDistance.setTextColor(Color.parseColor("#ffffff"));
				if (_Profile.distance_text != null && !_Profile.distance_text.equals("")) {
					txvDistance.setText(_Profile.distance_text);
				} else if (_Profile.city != null && !_Profile.city.equals("")) {
					txvDistance.setText(_Profile.city);
				}
				txvDistance.setTextSize(12);
				txvDistance.setPadding(5,0,0,0);
				txvDistance.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				llo_right_h.addView(txvDistance);
				
				if (_Profile.customer_type.equals("channel")) {
					lloDistance.setVisibility(LinearLayout.GONE);
				}
			}
			
			// Only the "infos1" block is rebuilt here. The "infos2" and "infos3" blocks belong to
			// the authenticity and extended tasks and are left alone.
			if (llo_infos.findViewWithTag("infos1") != null) { llo_infos.removeView(llo_infos.findViewWithTag("infos1")); }
			LinearLayout llo_infosBackground = new LinearLayout(_View.getContext());
			llo_infosBackground.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams llp_llo_infosBackground = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
			llo_infosBackground.setLayoutParams(llp_llo_infosBackground);
			llo_infosBackground.setBackgroundColor(Color.parseColor("#d9d9d9"));
			llo_infosBackground.setPadding(10, 10, 10, 10);
			llo_infosBackground.setTag("infos1");
			llo_infos.addView(llo_infosBackground);

			// Channels get two full-width buttons, follow and push notifications. Other customers
			// get a row with follow and match, and a row with the message box and the stamp
			// button.
			if (_Profile.customer_type.toString().equals("channel")) {
				LinearLayout.LayoutParams llp_llo_follow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(36));
				llp_llo_follow.gravity = Gravity.CENTER;
				LinearLayout llo_follow = new LinearLayout(_View.getContext());
				llo_follow.setOrientation(LinearLayout.HORIZONTAL);
				llo_follow.setLayoutParams(llp_llo_follow);
				llo_follow.setGravity(Gravity.CENTER);	
				
				// flagstatus is a comma-joined string checked with contains. A "follow" substring
				// anywhere in it marks the button active, and AsyncFollow later reads the same
				// substring.
				if (_Profile.flagstatus.contains("follow")) {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.buttonActive));
				} else {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.button));
				}	
				
				llo_follow.setTag("llo_follow");
				llo_follow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap creates a new AsyncFollow and registers it for cancellation.
						// The null params are ignored, because doInBackground reads only _Profile.
						if (!_ProfileActionBlock) {
							AsyncFollow af = new AsyncFollow();
							_RunningTasks.add(af);
							if (Build.VERSION.SDK_INT >= 11) {
								af.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
							} else {
								af.execute();
							}
						}
					}
				});				
				
				LinearLayout.LayoutParams llp_imv_follow = new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.WRAP_CONTENT, CommonBase.DisplayPixel(26));		
				llp_imv_follow.gravity = Gravity.CENTER;
				llp_imv_follow.leftMargin = CommonBase.DisplayPixel(5);
				ImageView imv_follow = new ImageView(_View.getContext());
				imv_follow.setLayoutParams(llp_imv_follow);
				imv_follow.setScaleType(ScaleType.CENTER_INSIDE);
				imv_follow.setImageResource(R.drawable.profile_v3_follower);	
				llo_follow.addView(imv_follow);
				
				TextView txv_follow = new TTFTextView(_View.getContext());
				txv_follow.setLayoutParams(llp2);
				txv_follow.setTextColor(Color.parseColor("#ffffff"));
				if (_Profile.flagstatus.contains("follow")) {
					txv_follow.setText(getResources().getString(R.string.profile_unfollow));
				} else {
					txv_follow.setText(getResources().getString(R.string.profile_follow));
				}					
				txv_follow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				txv_follow.setTag("txv_follow");
				txv_follow.setPadding(0, 0, CommonBase.DisplayPixel(5), 0);
				txv_follow.setGravity(Gravity.CENTER);
				llo_follow.addView(txv_follow);					
			
				llo_infosBackground.addView(llo_follow);	
				
				
				LinearLayout.LayoutParams llp_llo_push = new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(36));
				llp_llo_push.gravity = Gravity.CENTER;
				llp_llo_push.topMargin = CommonBase.DisplayPixel(5);
				LinearLayout llo_push = new LinearLayout(_View.getContext());
				llo_push.setOrientation(LinearLayout.HORIZONTAL);
				llo_push.setLayoutParams(llp_llo_push);
				llo_push.setGravity(Gravity.CENTER);	

				if (_Profile.flagstatus.contains("top")) {
					llo_push.setBackgroundColor(getResources().getColor(R.color.buttonActive));
				} else {
					llo_push.setBackgroundColor(getResources().getColor(R.color.button));
				}					
				llo_push.setTag("llo_push");
				llo_push.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!_ProfileActionBlock) {
							AsyncPush af = new AsyncPush();
							_RunningTasks.add(af);
							if (Build.VERSION.SDK_INT >= 11) {
								af.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
							} else {
								af.execute();
							}
						}
					}
				});					
				
				LinearLayout.LayoutParams llp_imv_push = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, CommonBase.DisplayPixel(26));		
				llp_imv_push.gravity = Gravity.CENTER;
				llp_imv_push.leftMargin = CommonBase.DisplayPixel(5);
				ImageView imv_push = new ImageView(_View.getContext());
				imv_push.setLayoutParams(llp_imv_push);
				imv_push.setScaleType(ScaleType.CENTER_INSIDE);
				imv_push.setImageResource(R.drawable.profile_v3_follower);	
				llo_push.addView(imv_push);
				
				TextView txv_push = new TTFTextView(_View.getContext());
				txv_push.setLayoutParams(llp2);
				txv_push.setTextColor(Color.parseColor("#ffffff"));
	
				if (_Profile.flagstatus.contains("top")) {
					txv_push.setText(getResources().getString(R.string.channel_push_enabled));
				} else {
					txv_push.setText(getResources().getString(R.string.channel_push_disabled));
				}					

				txv_push.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				txv_push.setTag("txv_push");
				txv_push.setPadding(0, 0, CommonBase.DisplayPixel(5), 0);
				txv_push.setGravity(Gravity.CENTER);
				llo_push.addView(txv_push);					
			
				llo_infosBackground.addView(llo_push);					
 					
			} else {
				LinearLayout llo_buttons_h = new LinearLayout(_View.getContext());
				// weightSum 10 with two children of weight 5 splits the row evenly between follow
				// and match.
				llo_buttons_h.setWeightSum(10);
				LinearLayout.LayoutParams llp_llo_buttons_h = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llo_buttons_h.setLayoutParams(llp_llo_buttons_h);
				llo_buttons_h.setOrientation(LinearLayout.HORIZONTAL);
				llo_infosBackground.addView(llo_buttons_h);			
				
				LinearLayout.LayoutParams llp_llo_follow = new LinearLayout.LayoutParams(0, CommonBase.DisplayPixel(36));
				llp_llo_follow.weight = 5;
				LinearLayout llo_follow = new LinearLayout(_View.getContext());
				llo_follow.setOrientation(LinearLayout.HORIZONTAL);
				llo_follow.setLayoutParams(llp_llo_follow);
				if (_Profile.flagstatus.contains("follow")) {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.buttonActive));
				} else {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.button));
				}	
				llo_follow.setTag("llo_follow");
				llo_follow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!_ProfileActionBlock) {
							AsyncFollow af = new AsyncFollow();
							_RunningTasks.add(af);
							if (Build.VERSION.SDK_INT >= 11) {
								af.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
							} else {
								af.execute();
							}
						}
					}
				});				
				
				LinearLayout.LayoutParams llp_imv_follow = new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.WRAP_CONTENT, CommonBase.DisplayPixel(26));		
				llp_imv_follow.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				llp_imv_follow.leftMargin = CommonBase.DisplayPixel(5);
				ImageView imv_follow = new ImageView(_View.getContext());
				imv_follow.setLayoutParams(llp_imv_follow);
				imv_follow.setScaleType(ScaleType.CENTER_INSIDE);
				imv_follow.setImageResource(R.drawable.profile_v3_follower);	
				llo_follow.addView(imv_follow);
				
				TextView txv_follow = new TTFTextView(_View.getContext());
				txv_follow.setLayoutParams(llp2);
				txv_follow.setTextColor(Color.parseColor("#ffffff"));
				if (_Profile.flagstatus.contains("follow")) {
					txv_follow.setText(getResources().getString(R.string.profile_unfollow));
				} else {
					txv_follow.setText(getResources().getString(R.string.profile_follow));
				}					
				txv_follow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				txv_follow.setTag("txv_follow");
				txv_follow.setPadding(0, 0, CommonBase.DisplayPixel(5), 0);
				txv_follow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				llo_follow.addView(txv_follow);					
			
				llo_buttons_h.addView(llo_follow);
				
				LinearLayout.LayoutParams llp_llo_match = new LinearLayout.LayoutParams(0, CommonBase.DisplayPixel(36));
				llp_llo_match.leftMargin = CommonBase.DisplayPixel(10);
				llp_llo_match.weight = 5;
				LinearLayout llo_match = new LinearLayout(_View.getContext());
				llo_match.setOrientation(LinearLayout.HORIZONTAL);
				llo_match.setLayoutParams(llp_llo_match);
				llo_match.setTag("llo_match");
				// The button turns active at once, before the request runs. AsyncMatching receives
				// the matching value as it is at tap time and decides from it whether to add or
				// remove the flag.
				llo_match.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!_ProfileActionBlock) {
							v.setBackgroundColor(getResources().getColor(R.color.buttonActive));
							
							AsyncMatching am = new AsyncMatching();
							_RunningTasks.add(am);
							if (Build.VERSION.SDK_INT >= 11) {
								am.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _Profile.identifier, _Profile.matching);
							} else {
								am.execute(_Profile.identifier, _Profile.matching);
							}						
						}
					}
				});					
				// Matching values "5", "7" and "9" count as active everywhere in this class. The
				// same set is checked here, in the switch below and in AsyncMatching.
				if (_Profile.matching.equals("5") || _Profile.matching.equals("7") || _Profile.matching.equals("9")) {
					llo_match.setBackgroundColor(getResources().getColor(R.color.buttonActive));
				} else {
					llo_match.setBackgroundColor(getResources().getColor(R.color.button));
				}
				
				LinearLayout.LayoutParams llp_imv_match = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, CommonBase.DisplayPixel(26));		
				llp_imv_match.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				llp_imv_match.leftMargin = CommonBase.DisplayPixel(5);
				ImageView imv_match = new ImageView(_View.getContext());
				imv_match.setLayoutParams(llp_imv_match);
				imv_match.setScaleType(ScaleType.CENTER_INSIDE);
				imv_match.setImageResource(R.drawable.profile_v3_matchme);
				llo_match.addView(imv_match);
				
				TextView txv_match = new TTFTextView(_View.getContext());
				txv_match.setLayoutParams(llp2);
				txv_match.setTextColor(Color.parseColor("#ffffff"));
				txv_match.setText(getResources().getString(R.string.profile_matchme));
				txv_match.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				txv_match.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				llo_match.addView(txv_match);				
				llo_buttons_h.addView(llo_match);					

				/* Nachrichtenbox */
				
				LinearLayout.LayoutParams llp_llo_messagebox = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp_llo_messagebox.gravity = Gravity.CENTER_VERTICAL;
				LinearLayout llo_messagebox = new LinearLayout(_View.getContext());
				llo_messagebox.setOrientation(LinearLayout.HORIZONTAL);
				llo_messagebox.setLayoutParams(llp_llo_messagebox);
				llo_messagebox.setGravity(Gravity.CENTER_VERTICAL);
				llo_messagebox.setWeightSum(10);
				
				FrameLayout flo_messagebox = new FrameLayout(_View.getContext());
				LinearLayout.LayoutParams llp_flo_messagebox = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				llp_flo_messagebox.topMargin = CommonBase.DisplayPixel(10);
				llp_flo_messagebox.bottomMargin = CommonBase.DisplayPixel(10);
				llp_flo_messagebox.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				llp_flo_messagebox.weight = 5;
				flo_messagebox.setLayoutParams(llp_flo_messagebox);
				
				flo_messagebox.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_v3_input));
				
				// Opens the Chat control in edit mode through SlidingWrapper. The REFERENCE extra
				// is "Profile", and the extras carry the id, nickname and payload, so the chat can
				// show this customer without loading it again.
				flo_messagebox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!_ProfileActionBlock) {
							if (_Profile.customer_type != null || !_Profile.customer_type.equals("channel")) {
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
					}
				});
				
				FrameLayout.LayoutParams llp_txv_messagebox = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
				llp_txv_messagebox.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				TextView txv_messagebox = new TTFTextView(_View.getContext());
				txv_messagebox.setLayoutParams(llp_txv_messagebox);
				txv_messagebox.setTextColor(Color.parseColor("#000000"));
				txv_messagebox.setText(getResources().getString(R.string.profile_write_me));
				txv_messagebox.setTextSize(14);
				txv_messagebox.setPadding(10, 0, 0, 0);
				txv_messagebox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				flo_messagebox.addView(txv_messagebox);				
				llo_messagebox.addView(flo_messagebox);
				llo_infosBackground.addView(llo_messagebox);	
				
				/* Stempel */
				
				LinearLayout.LayoutParams llp_llo_stamp = new LinearLayout.LayoutParams(0, CommonBase.DisplayPixel(36));
				llp_llo_stamp.leftMargin = CommonBase.DisplayPixel(10);
				llp_llo_stamp.weight = 5;
				LinearLayout llo_stamp = new LinearLayout(_View.getContext());
				llo_stamp.setOrientation(LinearLayout.HORIZONTAL);
				llo_stamp.setLayoutParams(llp_llo_stamp);
				llo_stamp.setBackgroundColor(getResources().getColor(R.color.button));
				llo_stamp.setTag("llo_stamp");
				// The picker is started on the activity with ACTION_SELECT_STAMP, and the
				// profile's main language is passed along (possibly null). The selected stamp
				// comes back to the activity, not to this fragment.
				llo_stamp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!_ProfileActionBlock) {
							Intent intent = new Intent(getActivity(), ChatAttachmentStamp.class);
							intent.putExtra("profileId", _Profile.identifier);
							intent.putExtra("language", _Profile.mainLanguage != null ? _Profile.mainLanguage : null);
							getActivity().startActivityForResult(intent, ACTION_SELECT_STAMP);
						}
					}
				});			
				
				LinearLayout.LayoutParams llp_imv_stamp = new LinearLayout.LayoutParams
						(LinearLayout.LayoutParams.WRAP_CONTENT, CommonBase.DisplayPixel(26));		
				llp_imv_stamp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				ImageView imv_stamp = new ImageView(_View.getContext());
				imv_stamp.setLayoutParams(llp_imv_stamp);
				imv_stamp.setScaleType(ScaleType.CENTER_INSIDE);
				imv_stamp.setImageResource(R.drawable.profile_v3_stamp);
				llo_stamp.addView(imv_stamp);
				
				TTFTextView txv_stamp = new TTFTextView(_View.getContext());
				txv_stamp.setLayoutParams(llp2);
				txv_stamp.setTextColor(Color.parseColor("#ffffff"));
				txv_stamp.setText(getResources().getString(R.string.stamps_title));
				txv_stamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				txv_stamp.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				llo_stamp.addView(txv_stamp);
				llo_messagebox.addView(llo_stamp);		
				
				// For an active match (5, 7 or 9), the click listener set above is replaced by one
				// that shows the inactive colour right away, because the next tap removes the
				// flag. A non-numeric matching value makes parseInt throw and abort the rebuild.
				if (_Profile.matching != null && !_Profile.matching.equals("")) {
					switch (Integer.parseInt(_Profile.matching)) {
						case 7 :
						case 9 :
						case 5 : {
							llo_match.setBackgroundColor(getResources().getColor(R.color.buttonActive));
							llo_match.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!_ProfileActionBlock) {
										v.setBackgroundColor(getResources().getColor(R.color.button));
										
										AsyncMatching am = new AsyncMatching();
										_RunningTasks.add(am);
										if (Build.VERSION.SDK_INT >= 11) {
											am.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _Profile.identifier, _Profile.matching);
										} else {
											am.execute(_Profile.identifier, _Profile.matching);
										}	
									}
								}
							});								
							break;
						}
						default : {
							llo_match.setBackgroundColor(getResources().getColor(R.color.button));
							break;
						}
					}
				} else {
					llo_match.setBackgroundColor(getResources().getColor(R.color.button));
				}				
			}

			// This row appears only when additionalinfo is non-empty, and it is the first row
			// below the buttons.
			if (_Profile.additionalinfo != null && !_Profile.additionalinfo.equals("")) {
				ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, getResources().getString(R.string.additional_info) + ":", _Profile.additionalinfo, false);
				ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);
			}
			if (!_Profile.customer_type.equals("channel")) {
				
				ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, getResources().getString(R.string.current_status) + ":", _Profile.status_name, false);
				ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);
				// Placeholder row with an empty value. The extended load later finds its text and
				// spinner by tags built from md5 of this exact label plus ":". Both places must
				// use the same string for that lookup to work.
				ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, getResources().getString(R.string.user_last_visited) + ":", "", false, true);
				ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);
			}		

			// Both branches add this row. Tapping it opens the ProfilePostings control, which
			// receives the whole profile serialized in a Bundle under "PROFILE", along with its
			// identifier and nickname.
			LinearLayout llo_postingsrow = ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, _View.getResources().getString(R.string.profile_postings_title) + ":", _Profile.activityCount, true, false);
			llo_postingsrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("PROFILE", _Profile);
					Intent intent = new Intent(v.getContext(), SlidingWrapper.class);
					intent.putExtra("CONTROL", "ProfilePostings");
					intent.putExtra("REFERENCE", "Profile");
					intent.putExtra("profile",bundle);
					intent.putExtra("identifier",_Profile.identifier);
					intent.putExtra("nickname",_Profile.nickname);
					v.getContext().startActivity(intent);
				}
			});
			
			ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);
			
			if (!_Profile.customer_type.equals("channel")) {
				// Follower placeholder labelled without a colon. The extended load looks up
				// md5(profile_follow) and md5(profile_follow) + "_PGR", so adding a colon here
				// would break that lookup.
				ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, _View.getResources().getString(R.string.profile_follow), "", false, true);
				ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);	
	
				// The map row is skipped when either coordinate equals "0" or starts with "0.0".
				// Any value beginning "0.0", such as "0.05", therefore counts as no location.
				if (!_Profile.geo_lat.startsWith("0.0") && !_Profile.geo_lat.equals("0") && !_Profile.geo_lng.startsWith("0.0") && !_Profile.geo_lng.equals("0")) {
					LinearLayout llo_map = ProfileInfo.StaticAddMapRow(_View, llo_infosBackground, _View.getResources().getString(R.string.last_location), _Profile.geo_lat, _Profile.geo_lng);
	
		        	llo_map.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(v.getContext(), ProfileMap.class);
							intent.putExtra("profileId", _Profile.identifier);
							intent.putExtra("lat", _Profile.geo_lat);
							intent.putExtra("lng", _Profile.geo_lng);
							intent.putExtra("nick", _Profile.nickname);
							v.getContext().startActivity(intent);
						}
		        	});			
		        	ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);
				}
	
		        	
				// Unlike the map row, this one also sends the city and showCity "Y", and it does
				// so even when the coordinates were treated as zero.
				if (_Profile.city != null && !_Profile.city.equals("")) {
					LinearLayout llo_homebase = ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, getResources().getString(R.string.home_city) + ":", _Profile.city, true, false);
		        	llo_homebase.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(v.getContext(), ProfileMap.class);
							intent.putExtra("profileId", _Profile.identifier);
							intent.putExtra("city", _Profile.city);
							intent.putExtra("lat", _Profile.geo_lat);
							intent.putExtra("lng", _Profile.geo_lng);
							intent.putExtra("nick", _Profile.nickname);
							intent.putExtra("showCity", "Y");
							v.getContext().startActivity(intent);							
						}
		        	});
					ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);    
				}
			}

			// Small spinner at the bottom of "infos1", tagged "detailinfoprogressbar". It is shown
			// while the rest of the panel is still loading.
			ProgressBar pBar = new ProgressBar(_View.getContext(), 
					null, android.R.attr.progressBarStyleSmall);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.gravity = Gravity.CENTER;
			llp.topMargin = 20;
			pBar.setLayoutParams(llp);  
			pBar.setTag("detailinfoprogressbar");
			llo_infosBackground.addView(pBar);			        	
        	
        	ObservableScrollView scrollview = (ObservableScrollView) _View.findViewById(R.id.scrollview);
        	// Overscroll is turned off. The touch listener returns false, so the ScrollView still
        	// handles the gesture itself. Any touch made while the view is already scrolled
        	// (scrollY > 0) starts the extended load, once.
        	scrollview.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        	scrollview.setOnTouchListener(new View.OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				if (((ScrollView)v).getScrollY() > 0) {
						if (!_ProfileLoaded) {
							_ProfileLoaded = true;
							AsyncLoadExtendedProfile extended = new AsyncLoadExtendedProfile();
							_RunningTasks.add(extended);
							if (Build.VERSION.SDK_INT >= 11) {
								extended.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _Profile.identifier);
							} else {
								extended.execute(_Profile.identifier);
							}
						}
						_InfoVisible = true;
    				} else {
    					_InfoVisible = false;
    				}
    			    return false;
    			}
    		});
        	
        	// Taken from the header this call just built. Each FillInfos registers a new scroll
        	// listener bound to its own arrow, which flips to the down grip whenever y > 0.
        	final ImageView scroll_arrow = (ImageView) _View.findViewById(5551);	
        	
        	scrollview.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
				@Override
				public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
					if (y > 0) {
						scroll_arrow.setImageResource(R.drawable.profile_v3_grip_down);
					} else {
						scroll_arrow.setImageResource(R.drawable.profile_v3_grip);						
					}
				}
        	});
        	
        	// Reached only when nothing above threw. A failed rebuild leaves the listener without
        	// onLoadEnd.
        	if (_LoadingListener != null) {
        		_LoadingListener.onLoadEnd();
        	}
			
		} catch (Exception e) { CommonBase.DebugLog(null,e); }		
	}
		
	/**
	 * Refreshes the profile after the cached copy has been shown, then rebuilds the panel with
	 * FillInfos. It is started once from onCreateView, and its remove in onPostExecute does
	 * nothing because it was never added to _RunningTasks.
	 */
	public class AsyncLoadProfile extends AsyncTask {
		ChatViewHolder viewHolder = null;
		boolean positionsChanges = false;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				// Runs on a worker thread and writes _Profile directly, while UI listeners may
				// read it. If GetProfile returns null, the payload access throws, the error is
				// logged, and FillInfos then fails on the null profile.
				_Profile = ProfileCache.GetProfile(arg0[0].toString(), false, true); 
				// The refreshed profile is handed to CurrentSync only when this identifier is
				// already a contact.
				if (CommonBase.CurrentSync.IsContact(arg0[0].toString())) {
					CommonBase.CurrentSync.SyncContact(_Profile);
				}
				ArrayList<String> newPositions = new ArrayList<String>();
				String payloadString = _Profile.payload;
				if (payloadString.contains("imagethumb")) {
					String[] payloads = payloadString.split(";");
					for (String payload : payloads) {
						String[] payloadAttr = payload.split(",");
						if (payloadAttr[0].equals("imagethumb")) { 
							newPositions.add(payloadAttr[1]);
						}
					}
				}  
				// Only the count of positions is compared. Reordered positions with the same count
				// keep the old list, and _Positions is read here off the UI thread.
				if (_Positions.size() != newPositions.size()) {
					_Positions = newPositions;
					positionsChanges = true;
				}
				return null;			
				 
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return null;
		}
		@Override
		protected void onPreExecute() { }
		@Override
		protected void onPostExecute(Object result) {
			try {	
				// Rebuilds the panel on the UI thread whatever doInBackground managed to do, which
				// replaces the header and "infos1" built from the cached copy.
				FillInfos();
			} catch (Exception e) {
				CommonBase.DebugLog("Profile", e);
			} finally {
				_RunningTasks.remove(this);
			}			
		} 
	}	
	
	/**
	 * Fetches the extended profile once _ProfileLoaded has been set, as both starters do; in either branch it starts
	 * AsyncLoadCheckins. On the UI thread it hands the view to ProfileInfo.DisplayInfos and fills
	 * in the deferred rows once that reports onLoadEnd.
	 */
	public class AsyncLoadExtendedProfile extends AsyncTask {
		ChatViewHolder viewHolder = null;
		boolean positionsChanges = false;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				// Both starters set _ProfileLoaded before executing, so the extended branch is the
				// one taken. If the API returns no profile, _Profile is kept and no check-in
				// lookup starts.
				if (_ProfileLoaded) {
					ArrayList<FenvebexCustomer> profiles = NearoxApi.ExtendedProfile(arg0[0].toString()); 
					if (profiles != null && profiles.size() > 0) {
						_Profile = profiles.get(0);
						if (CommonBase.CurrentSync.IsContact(arg0[0].toString())) {
							CommonBase.CurrentSync.SyncContact(_Profile);
						}
						ArrayList<String> newPositions = new ArrayList<String>();
						String payloadString = _Profile.payload;
						if (payloadString.contains("imagethumb")) {
							String[] payloads = payloadString.split(";");
							for (String payload : payloads) {
								String[] payloadAttr = payload.split(",");
								if (payloadAttr[0].equals("imagethumb")) { 
									newPositions.add(payloadAttr[1]);
								}
							}
						}  
						if (_Positions.size() != newPositions.size()) {
							_Positions = newPositions;
							positionsChanges = true;
						}
						
						// The check-in lookup is started from this worker thread, after _Profile
						// has been replaced, rather than waiting for this task's onPostExecute.
						AsyncLoadCheckins alc = new AsyncLoadCheckins();
						if (Build.VERSION.SDK_INT >= 11) {
							alc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg0[0].toString());
						} else {
							alc.execute(arg0[0].toString());
						}
					}
				} else {
					AsyncLoadCheckins alc = new AsyncLoadCheckins();
					if (Build.VERSION.SDK_INT >= 11) {
						alc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arg0[0].toString());
					} else {
						alc.execute(arg0[0].toString());
					}					 
				}
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return null;
		}
		@Override
		protected void onPreExecute() { }
		@Override
		protected void onPostExecute(Object result) {
			try {		
					
				// ProfileInfo draws the extended rows into _View from the current _Profile. The
				// listener is attached after DisplayInfos has been called, and the deferred rows
				// are filled in its onLoadEnd.
				ProfileInfo info = new ProfileInfo();
				info.DisplayInfos(getActivity(), _View, _Profile);
				info.setLoadingListener(new ProfileInfo.LoadingListener() {
					@Override
					public void onLoadBegin() {
					}
					@Override
					public void onLoadEnd() {
						LinearLayout llo_infos = (LinearLayout) _View.findViewById(R.id.llo_infos);
						FrameLayout flo_usertype = (FrameLayout) _View.findViewById(R.id.flo_usertype);
						
						// Shows the flo_usertype badge only when user_type is non-empty, and hides
						// it otherwise.
						if (_Profile.user_type != null && !_Profile.user_type.equals("")) {
							flo_usertype.setVisibility(FrameLayout.VISIBLE);
							TTFTextView txv_usertype = (TTFTextView) _View.findViewById(R.id.txv_usertype);
							txv_usertype.setText(_Profile.user_type);
						} else {
							flo_usertype.setVisibility(FrameLayout.GONE);
						}
						
						// "infos3" is removed and added again, like the blocks in FillInfos, so a
						// second run replaces the block rather than adding another one.
						if (llo_infos.findViewWithTag("infos3") != null) { llo_infos.removeView(llo_infos.findViewWithTag("infos3")); }
						LinearLayout llo_infosBackground = new LinearLayout(_View.getContext());
						llo_infosBackground.setOrientation(LinearLayout.VERTICAL);
						LinearLayout.LayoutParams llp_llo_infosBackground = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
						llo_infosBackground.setLayoutParams(llp_llo_infosBackground);
						llo_infosBackground.setBackgroundColor(Color.parseColor("#d9d9d9"));
						llo_infosBackground.setPadding(10, 0, 10, 10);
						llo_infosBackground.setTag("infos3");
						llo_infos.addView(llo_infosBackground);		
						
						// Re-syncs the follow button from the extended profile's flagstatus,
						// because that may differ from the copy FillInfos drew.
						LinearLayout llo_follow = (LinearLayout) _View.findViewWithTag("llo_follow");
						if (_Profile.flagstatus.contains("follow")) {
							llo_follow.setBackgroundColor(getResources().getColor(R.color.buttonActive));
							((TTFTextView) _View.findViewWithTag("txv_follow")).setText(_View.getResources().getString(R.string.profile_unfollow));
						} else {
							llo_follow.setBackgroundColor(getResources().getColor(R.color.button));
							((TTFTextView) _View.findViewWithTag("txv_follow")).setText(_View.getResources().getString(R.string.profile_follow));
						}	
						
						if (!_Profile.customer_type.equals("channel")) {
							// Only the literal string "true" counts as a confirmed email. Null or
							// any other value shows the not-confirmed text.
							if (_Profile.emailConfirmed != null && _Profile.emailConfirmed.equals("true")) {
								ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, _View.getResources().getString(R.string.verified_email), 
									_View.getResources().getString(R.string.user_info_email_confirmed), false);
								ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);				
							} else {
								ProfileInfo.StaticAddTextRow(_View, llo_infosBackground, _View.getResources().getString(R.string.verified_email), 
										_View.getResources().getString(R.string.user_info_email_not_confirmed), false);
								ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);
							}		
							
							LinearLayout llo_match = (LinearLayout) _View.findViewWithTag("llo_match");
							if (llo_match != null) {
								if (_Profile.matching != null && !_Profile.matching.equals("")) {
									// Same switch as in FillInfos. The replacement listener here
									// calls execute() directly and does not add the task to
									// _RunningTasks, so onDestroy will not cancel it.
									switch (Integer.parseInt(_Profile.matching)) {
										case 7 :
										case 9 :
										case 5 : {
											llo_match.setBackgroundColor(getResources().getColor(R.color.buttonActive));
											llo_match.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (!_ProfileActionBlock) {
														try {
															v.setBackgroundColor(getResources().getColor(R.color.button));
															AsyncMatching am = new AsyncMatching();
															am.execute(_Profile.identifier, _Profile.matching);
														} catch (Exception e) { CommonBase.DebugLog("Profile", e); }
													}
												}
											});								
											break;
										}
										default : {
											llo_match.setBackgroundColor(getResources().getColor(R.color.button));
											break;
										}
									}
								} else {
									llo_match.setBackgroundColor(getResources().getColor(R.color.button));
								}				
								
							} 
						}
						
				    	// Both tags must come from the same string as the follower row label. The
				    	// spinner is hidden, and the text is filled with followed_by using
				    	// followCount and nickname.
				    	ProgressBar pBar = (ProgressBar) _View.findViewWithTag(CommonBase.md5(_View.getResources().getString(R.string.profile_follow)) + "_PGR");
				    	pBar.setVisibility(View.GONE);
	        	    	((TextView) _View.findViewWithTag(CommonBase.md5(_View.getResources().getString(R.string.profile_follow))))
	        	    		.setText(String.format(_View.getResources().getString(R.string.followed_by), _Profile.followCount, _Profile.nickname));
	        	    	
	        	    	if (!_Profile.customer_type.equals("channel")) {
		        	    	try {
		        				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		        				format.setTimeZone(TimeZone.getTimeZone("UTC"));
		        				// Parsed as UTC before pBar2 is hidden, so a parse failure leaves
		        				// the spinner showing. The output format has no zone set, so it
		        				// prints in the device's default zone.
		        				Date visited = format.parse(_Profile.last_visited);
		        				SimpleDateFormat outputFormater = new SimpleDateFormat("dd.MM HH:mm");
		        			
		    		        	ProgressBar pBar2 = (ProgressBar) _View.findViewWithTag(CommonBase.md5(getResources().getString(R.string.user_last_visited) + ":") + "_PGR");
		    		        	pBar2.setVisibility(View.GONE);			
		    		        	// A value starting with "0001" is treated as never visited.
		    		        	if (_Profile.last_visited.startsWith("0001")) {
		    		        		((TextView) _View.findViewWithTag(CommonBase.md5(getResources().getString(R.string.user_last_visited) + ":")))
		        	    				.setText(getResources().getString(R.string.user_has_not_visited));
		    		        	} else {
		        	    			// 3600 * 1000 * 12 is 43,200,000 ms, or 12 hours. Older visits
		        	    			// show only the generic visited text. Recent visits show the
		        	    			// exact day.month hour:minute time when CommonBase.HasPrime()
		        	    			// is true, and the generic text otherwise.
		        	    			if (visited.before(new Date(new Date().getTime() - (3600 * 1000 * 12)))) {
		        	    				((TextView) _View.findViewWithTag(CommonBase.md5(getResources().getString(R.string.user_last_visited) + ":")))
		        	    					.setText(getResources().getString(R.string.user_has_visited));
		        	    			} else if (CommonBase.HasPrime()) {
		        	    				((TextView) _View.findViewWithTag(CommonBase.md5(getResources().getString(R.string.user_last_visited) + ":")))
		        	    					.setText(outputFormater.format(visited));
		        	    			} else {
		        	    				((TextView) _View.findViewWithTag(CommonBase.md5(getResources().getString(R.string.user_last_visited) + ":")))
		        	    					.setText(getResources().getString(R.string.user_has_visited));
		        	    			}	        		        		
		    		        	}
		        	    	} catch (Exception e) { 
		        	    		CommonBase.DebugLog("ProfileNew",e); 
		        	    	}
	                	}
	        	    	
					
			            // Started only after the extended rows exist, so the verify block "infos2"
			            // is added after them. The view passed in is ignored by doInBackground.
			            AsyncLoadAuthenticity a = new AsyncLoadAuthenticity();
						if (Build.VERSION.SDK_INT >= 11) {
							a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getView());
						} else {
							a.execute(getView());
						}							
					}
				});
			} catch (Exception e) {
				CommonBase.DebugLog("Profile", e);
			} finally {
				// Removed as soon as onPostExecute returns, even though the listener callback may
				// run later.
				_RunningTasks.remove(this);
			}			
		} 
	}		
	
	/**
	 * Counts public check-ins for the id and turns the count into a yes or no row. The id must
	 * parse as an int; otherwise the error is logged and 0 is returned, which shows "no".
	 */
	public class AsyncLoadCheckins extends AsyncTask {
		ChatViewHolder viewHolder = null;
		boolean positionsChanges = false;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				// 1 is passed as the second argument, and the result's size decides the text: 1 or
				// more gives yes, 0 gives no.
				ArrayList checkins = NearoxApi.GetPublicCheckins(Integer.parseInt(arg0[0].toString()), 1);
				return checkins.size();	
				 
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return 0;
		}
		@Override
		protected void onPreExecute() { }
		@Override
		protected void onPostExecute(Object result) {
			try {		
				if (!_Profile.customer_type.equals("channel")) {
					ProgressBar pBar = (ProgressBar) _View.findViewWithTag(CommonBase.md5(_View.getResources().getString(R.string.user_checkins)) + "_PGR");
		        	pBar.setVisibility(View.GONE);	
		        	
			        // result is 0 on failure, never null, so the yes or no decision is reached
			        // either way. The spinner is hidden before it.
			        if (result != null && ((Integer)result).intValue() >= 1) {
	        	    	((TextView) _View.findViewWithTag(CommonBase.md5(_View.getResources().getString(R.string.user_checkins))))
        	    			.setText(_View.getResources().getString(R.string.user_checkins_yes));		        	    	
			        } else {
					    ((TextView) _View.findViewWithTag(CommonBase.md5(_View.getResources().getString(R.string.user_checkins))))
	        	    		.setText(_View.getResources().getString(R.string.user_checkins_no));
			        }		        
		        }
			} catch (Exception e) {
				CommonBase.DebugLog("Profile", e);
			} finally {
				_RunningTasks.remove(this);
			}			
		} 
	}		
	
	/**
	 * Decides whether to show the profile as verified, then rebuilds the "infos2" row, which
	 * offers verification on tap.
	 */
	public class AsyncLoadAuthenticity extends AsyncTask {
		private int FirstLevel = 0;
		private int SecondLevel = 0;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				if (_Profile != null) {
					// A null status leaves the result false. A missing FirstLevel or SecondLevel
					// key makes toString() throw, which is caught, and the result is also false.
					HashMap<String, Object> authStatus = NearoxApi.GetProfileAuthenticityStatus(_Profile.identifier);
					if (authStatus != null) {
						Log.v("Profile","AuthFirstLevel: " + authStatus.get("FirstLevel").toString());
						Log.v("Profile","ProfileAuthenticityLevel: " + (_Profile.profileauthenticitylevel != null ? _Profile.profileauthenticitylevel : "NULL"));
						FirstLevel = Integer.parseInt(authStatus.get("FirstLevel").toString());
						SecondLevel = Integer.parseInt(authStatus.get("SecondLevel").toString());
						// The profile's own level is checked before the API level, and either one
						// at 10 or more gives true. For example, profileauthenticitylevel "12"
						// returns true even when FirstLevel is 0.
						if (_Profile.profileauthenticitylevel != null && Integer.parseInt(_Profile.profileauthenticitylevel) >= 10) {
							return true;
						}
						if (Integer.parseInt(authStatus.get("FirstLevel").toString()) >= 10) {
							return true;
						}
					} else {
						CommonBase.DebugLog("Profile","AuthFirstLevel: NULL");
					}
				}
           } catch (Exception e) { CommonBase.DebugLog(null,e); }
           
		   return false;
		}
		
		@Override
		protected void onPreExecute() { }
		@Override
		protected void onPostExecute(Object result) {
			try {	
				if (!_Profile.customer_type.equals("channel")) {
					LinearLayout llo_infos = (LinearLayout) _View.findViewById(R.id.llo_infos);

					// As with "infos1" and "infos3", the old block is removed by its tag first, so
					// each run leaves exactly one verify block.
					if (llo_infos.findViewWithTag("infos2") != null) { llo_infos.removeView(llo_infos.findViewWithTag("infos2")); }
					
					LinearLayout llo_infosBackground = new LinearLayout(_View.getContext());
					llo_infosBackground.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams llp_llo_infosBackground = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
					llo_infosBackground.setLayoutParams(llp_llo_infosBackground);
					llo_infosBackground.setBackgroundColor(Color.parseColor("#d9d9d9"));
					llo_infosBackground.setPadding(10, 0, 10, 10);
					llo_infosBackground.setTag("infos2");
					llo_infos.addView(llo_infosBackground);					
					
					String verifyMessage;
					// The verify row also receives whether flagstatus contains "known", and
					// ProfileInfo draws it with that flag.
					if ((Boolean)result) {
						verifyMessage = _View.getResources().getString(R.string.profile_verified_yes);
					} else {
						verifyMessage = _View.getResources().getString(R.string.profile_verified_no);
					}
					
					LinearLayout llo_row = ProfileInfo.StaticAddVerifyRow(_View, llo_infosBackground, _View.getResources().getString(R.string.verified),
						verifyMessage, _Profile.flagstatus.contains("known"));
					ProfileInfo.StaticAddSeperator(_View, llo_infosBackground);					
					
					llo_row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Outside the action block, the tap is passed to the host
								// activity's Verify. If the host is not a ProfileHost, the cast
								// fails and the tap is silently ignored.
								if (!_ProfileActionBlock) {
									((ProfileHost) getActivity()).Verify(_Profile);
								}
							} catch (Exception e) { }
						}
					});
				}	
			} catch (Exception e) {
				CommonBase.DebugLog("Profile", e);
			} finally {
				_RunningTasks.remove(this);
			}			
		} 
	}
	
	/**
	 * Expects a profile id string at arg0[0] and a TextView at arg0[1]. It searches the visitor
	 * list for an entry whose "ICustomer" equals the id, and returns that map or null.
	 */
	public class AsyncLoadVisits extends AsyncTask {
		private TextView _TextView = null;
		
		@Override
		protected Object doInBackground(Object... arg0) {
			try {
				_TextView = (TextView) arg0[1];
				ArrayList visitors = NearoxApi.GetVisitors(arg0[0].toString()); 
				if (visitors != null && visitors.size() > 0) {
					for (Object oV : visitors) {
						HashMap<String, Object> v = (HashMap<String, Object>)oV;
						if (v.get("ICustomer").toString().equals(arg0[0].toString())) {
							return v;
						}
					}
				}
				return null;
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return null;
		}
		@Override
		protected void onPreExecute() { }
		@Override
		protected void onPostExecute(Object result) {
			try {	
				// The TextView is filled on every path. A null result shows the not-visited text,
				// and a parse failure leaves "Loaded" showing, because the exception is caught
				// after that first setText.
				_TextView.setText("Loaded");
				if (result != null) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date visited = format.parse(((HashMap<String, Object>)result).get("Visited").toString());
					_TextView.setText(visited.toString().substring(0, 5));
				} else {
					_TextView.setText(getResources().getString(R.string.user_has_not_visited));
				}	
			} catch (Exception e) {
				CommonBase.DebugLog("Profile", e);
			} finally {
				_RunningTasks.remove(this);
			}			
		} 
	}
	
	/**
	 * Fetches the profile's public "checkin" messages while the shared progress dialog is shown.
	 * It returns null if the call throws.
	 */
	public class AsyncCheckins extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			ArrayList<FenvebexMessage> messages = null;
			try {
				messages = NearoxApi.GetPublicMessages("checkin", _Profile.identifier, "1", null, true, false);
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return messages;
		}
		@Override
		protected void onPreExecute() { showProgressDialog(); }
		@Override
		protected void onPostExecute(Object result) {
			try {	
				dismissProgressDialog();
				String.valueOf(((ArrayList) result).size());
			} catch (Exception e) { 
				CommonBase.DebugLog(null,e); 
			} finally {
				_RunningTasks.remove(this);
			}
		} 
	}
	
	public class AsyncFollow extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			Integer result = null;
			try{			
				// The flag is changed locally only after the API call returns, so when the call
				// throws, flagstatus is left as it was and the result stays null, so onPostExecute
				// shows nothing. Otherwise the UI reads flagstatus, not the returned 1 (removed) or 2 (added).
				if (_Profile.flagstatus.contains("follow")) {
					NearoxApi.DeleteFlagProfile(_Profile.identifier, "follow");
					// replace drops every occurrence of the word but not its comma. For example,
					// ",follow,top" becomes ",,top", which is harmless for the contains checks.
					String flagstatus = _Profile.flagstatus.replace("follow", "");
					_Profile.flagstatus = flagstatus;
					result = 1;
				} else {
					NearoxApi.FlagProfile(_Profile.identifier, "follow", null);
					String flagstatus = _Profile.flagstatus;
					// Always prefixes a comma, so an empty flagstatus becomes ",follow".
					flagstatus += "," + "follow";
					_Profile.flagstatus = flagstatus;
					result = 2;
				}
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return result;
		}
		@Override
		protected void onPreExecute() { showProgressDialog(); }
		@Override
		protected void onPostExecute(Object result) {
			try {	
				dismissProgressDialog();
				// A failed API call returns null, and the button keeps its previous look.
				if (result == null) { return; }
				LinearLayout llo_follow = (LinearLayout) _View.findViewWithTag("llo_follow");
				if (_Profile.flagstatus.contains("follow")) {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.buttonActive));
					((TTFTextView) _View.findViewWithTag("txv_follow")).setText(_View.getResources().getString(R.string.profile_unfollow));
  					// After the button is updated, a CommonDialogFragment with the follow title
  					// and alert text is shown on the fragment's manager under the tag
  					// "fragment_common".
  					FragmentManager fm = getFragmentManager();
                	CommonDialogFragment mCommonDialog = new CommonDialogFragment(
							getResources().getString(R.string.profile_follow), 
							0, 
							getResources().getString(R.string.profile_follow_alert),
							false,
							3000);						
                	mCommonDialog.show(fm, "fragment_common");
				} else {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.button));
					((TTFTextView) _View.findViewWithTag("txv_follow")).setText(_View.getResources().getString(R.string.profile_follow));
  					FragmentManager fm = getFragmentManager();
                	CommonDialogFragment mCommonDialog = new CommonDialogFragment(
							getResources().getString(R.string.profile_unfollow), 
							0, 
							getResources().getString(R.string.profile_unfollow_alert),
							false,
							3000);						
                	mCommonDialog.show(fm, "fragment_common");
				}			
			} catch (Exception e) { 
				CommonBase.DebugLog(null,e); 
			} finally {
				_RunningTasks.remove(this);
			}
		} 
	}	
	
	public class AsyncPush extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			// Same toggle as AsyncFollow, but with the "top" flag and the push button views
			// "llo_push" and "txv_push".
			Integer result = null;
			try{			
				if (_Profile.flagstatus.contains("top")) {
					NearoxApi.DeleteFlagProfile(_Profile.identifier, "top");
					// Removes every "top" substring. For example, "follow,top" becomes "follow,",
					// so flags are matched by substring, not as separate entries.
					String flagstatus = _Profile.flagstatus.replace("top", "");
					_Profile.flagstatus = flagstatus;
					result = 1;
				} else {
					NearoxApi.FlagProfile(_Profile.identifier, "top", null);
					String flagstatus = _Profile.flagstatus;
					flagstatus += "," + "top";
					_Profile.flagstatus = flagstatus;
					result = 2;
				}
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return result;
		}
		@Override
		protected void onPreExecute() { showProgressDialog(); }
		@Override
		protected void onPostExecute(Object result) {
			try {	
				dismissProgressDialog();
				// A null result means the API call threw before flagstatus was changed, so the
				// button is left as it was.
				if (result == null) { return; }
				LinearLayout llo_follow = (LinearLayout) _View.findViewWithTag("llo_push");
				if (_Profile.flagstatus.contains("top")) {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.buttonActive));
					((TTFTextView) _View.findViewWithTag("txv_push")).setText(_View.getResources().getString(R.string.channel_push_enabled));
  					FragmentManager fm = getFragmentManager();
                	CommonDialogFragment mCommonDialog = new CommonDialogFragment(
							getResources().getString(R.string.channel_push_enabled_title), 
							0, 
							getResources().getString(R.string.channel_push_enabled_title),
							false,
							3000);						
                	mCommonDialog.show(fm, "fragment_common");
				} else {
					llo_follow.setBackgroundColor(getResources().getColor(R.color.button));
					((TTFTextView) _View.findViewWithTag("txv_push")).setText(_View.getResources().getString(R.string.channel_push_disabled));
 					FragmentManager fm = getFragmentManager();
                	CommonDialogFragment mCommonDialog = new CommonDialogFragment(
							getResources().getString(R.string.channel_push_disabled_title), 
							0, 
							getResources().getString(R.string.channel_push_disabled_text),
							false,
							3000);						
                	mCommonDialog.show(fm, "fragment_common");
				}		
			} catch (Exception e) { 
				CommonBase.DebugLog(null,e); 
			} finally {
				_RunningTasks.remove(this);
			}
		} 
	}		
	
	/**
	 * Toggles the match flag for arg0[0] based on the matching value in arg0[1]. Callers pass
	 * _Profile.matching as it is at tap time, and this task rewrites it, so repeated taps
	 * alternate between adding and removing the flag.
	 */
	public class AsyncMatching extends AsyncTask {
		@Override
		protected Object doInBackground(Object... arg0) {
			try{			
				String result = null;
				String profileId = arg0[0].toString();
				String matching = arg0[1].toString();
				// An active value (5, 7 or 9) deletes the "matching" flag, and the local value
				// becomes "0".
				if (matching.equals("5") || matching.equals("7") || matching.equals("9")) {
					NearoxApi.DeleteFlagProfile(profileId, "matching");
					result = "0";
					_Profile.matching = "0";
				} else {
					// The flag is sent with the value "3", but the local copy is set to "5", which
					// the UI treats as active.
					NearoxApi.FlagProfile(profileId, "matching", "3");
					result = "5";
					_Profile.matching = "5";
				}
				return result;				
			} catch (Exception e) { Log.e("Nearox -> Community","Error: "+e.getMessage()); }
			return null;
		}
		@Override
		protected void onPreExecute() { showProgressDialog(); }
		@Override
		protected void onPostExecute(Object result) {
			try {	
				dismissProgressDialog();
				LinearLayout llo_match = (LinearLayout) _View.findViewWithTag("llo_match");
				// On failure, result is null and toString() throws. The exception is caught, and
				// the button keeps the colour the click handler set.
				if (result.toString().equals("5")) {
					llo_match.setBackgroundColor(getResources().getColor(R.color.buttonActive));
				} else {
					llo_match.setBackgroundColor(getResources().getColor(R.color.button));
				}		
			} catch (Exception e) { 
				CommonBase.DebugLog(null,e); 
			} finally {
				_RunningTasks.remove(this);
			}
		} 
	}	
	
	/**
	 * onLoadBegin is sent once from onCreateView. onLoadEnd is sent each time FillInfos finishes
	 * without an exception.
	 */
	public interface LoadingListener {
	    public void onLoadBegin();
	    public void onLoadEnd();
	}		
}
