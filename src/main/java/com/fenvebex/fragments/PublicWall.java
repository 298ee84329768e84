/*
 * A wall screen that shows messages in three modes: public, the user's own posts, and local. Each
 * mode has its own adapter and its own cached list in CommonBase, and LoadItems starts the
 * AsyncTask loader that matches _Mode. Tab taps, pull-to-refresh, scrolling, the action bar
 * refresh button, a 30-second AutoRefresh timer and two background location checks all lead into
 * LoadItems. The _Loading flag, set by LoadItems and by each loader's onPreExecute and cleared in
 * its onPostExecute, drops overlapping incremental loads, while a full reload (both direction
 * flags false) passes it. A composer posts text or a photo through AppService; photos come in
 * through onActivityResult, go through the photo effects SDK and are held as a file path until
 * sent or removed. The user's own messages can be deleted through a long press or the context
 * menu.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.fenvebex.activities.ChatPreviousImages;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DoneOnEditorActionListener;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PublicWall extends BaseFragment {
	/**
	 * Static, so every instance shares it: the time in ms when recommendations were last
	 * requested. LoadItems asks for new ones only once more than 120 whole seconds have passed
	 * since then.
	 */
	private static long _LastRecommendationLoaded = 0;
	private static final int WALLOFFSET = 2;
	/**
	 * Request codes that onActivityResult switches on; each one matches a startActivityForResult
	 * call made from the attachment chooser or from elsewhere.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;
	private static final int ACTION_SELECT_PICTURE = 2;
	/**
	 * The pull-to-refresh wrapper; list_main is the ListView inside it, taken from
	 * getRefreshableView, and gets the adapters, header, footer and listeners.
	 */
	private PullToRefreshListView list_pull;
	private ListView list_main;
	private View _View;
	private PublicWallListAdapter _PublicWallAdapter;
	/**
	 * Static time in ms when a loader last finished its fetch. The scroll listener waits 3 s after
	 * it before hiding the controls, and AsyncRefreshCheck forces a full reload once it is more
	 * than three hours old.
	 */
	private static long _LastLoaded = 0;
	/**
	 * The first visible position seen by the previous onScroll call; comparing it with the current
	 * one tells whether the user scrolls down or up.
	 */
	private int _LastVisiblePosition;
	private PublicWallListAdapter _MyWallAdapter;
	private PublicWallListAdapter _LocalWallAdapter;
	/**
	 * Banner that appears when new items were put above a list the user has scrolled away from; it
	 * hides again once the first visible row is 3 or less.
	 */
	private FrameLayout flo_newmessages = null;
	/**
	 * One of the MODE_ values; it picks the loader, the adapter, the cached list and the _NoMore
	 * flag that each action works on.
	 */
	private int _Mode = 1;
	private static final int MODE_PUBLIC = 1; 
	private static final int MODE_MY = 2; 
	private static final int MODE_LOCAL = 3; 
	private String _CurrentProximityFilter = null;


	/**
	 * The location map read by the last loader run; AsyncRefreshCheck compares the current
	 * location with it to decide on a full reload.
	 */
	private Map _LoadedLocation = null;
	/**
	 * Becomes true once a loader gets more than 2 items (more than 3 for public); onShow then does
	 * an incremental load instead of a full one.
	 */
	private boolean _Loaded = false;
	/**
	 * True while a loader is running; incremental loads (up or down) are skipped while it is set.
	 */
	private boolean _Loading = false;
	/**
	 * One end-of-list flag per mode, set when a load-down brings nothing new. The scroll listener
	 * stops paging for that mode, and a mode switch or a refresh clears the flag again.
	 */
	private boolean _NoMore_My = false;
	private boolean _NoMore_Public = false;
	private boolean _NoMore_Local = false;
	/**
	 * Set by onShow and onHide; AutoRefresh loads only while it is true.
	 */
	private boolean _Visible = true;
	/**
	 * True while the message box has focus, so AutoRefresh does not reload and move the list under
	 * a user who is typing.
	 */
	private boolean _Writing = false;
	/**
	 * True while an AutoRefresh timer is pending, so that further calls do not stack up extra
	 * timers.
	 */
	private boolean _Waiting = false;
	/**
	 * When true, the send button clears the composer instead of posting; the label switches
	 * between cancel and post to match.
	 */
	private boolean _CancelMode = false;
	private long _LastScroll = 0;
	private long _LastLoad = 0;
	private boolean _Scrolling = false;
	/**
	 * File path of the edited photo that waits to be posted; null means no attachment. The
	 * attachment icon uses it to choose between opening the chooser and offering removal.
	 */
	private String _PostImagePath = null;
	/**
	 * Handler bound to the thread that builds the fragment; AutoRefresh posts its delayed
	 * runnables on it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tracks whether the input and filter boxes are shown; the hide and show methods do nothing
	 * when the state already matches.
	 */
	private boolean _ControlsVisible = true;
	private boolean _NextIsWarmStart = false;
	private static final int ACTION_SELECT_PREVIOUS = 6;
	private static final int ACTION_DISPLAY_ATTACHMENT_IMAGE = 8;
	/**
	 * Static chooser dialog built in onCreateView and shown when the attachment icon is tapped
	 * without an attachment.
	 */
	private static AlertDialog _ImageAttachmentAlert = null;
	private static final int ACTION_CROP_NEW = 10;
	/**
	 * Static temp file made when a photo source is picked; the ACTION_CROP_NEW result reads its
	 * contents first.
	 */
	private static File Attachment_Photo = null;
	
	public boolean AnimateRecommendations = false;
	private HashMap<String, Object> _ContextMenuMessage = null;
	private Bundle _CurrentMsgData = null;
	
	
	/**
	 * Used in stealth mode from onShow: disables the text box, the send button and the attachment
	 * icon, and shows the stealth overlay; a failed lookup is only logged.
	 */
	private void DisablePosting()
	{
		try{
			((TTFEditText)_View.findViewById(R.id.etx_message)).setEnabled(false);
			((FrameLayout)_View.findViewById(R.id.flo_send)).setEnabled(false);
			((ImageView)_View.findViewById(R.id.imv_attachment)).setEnabled(false);
			((FrameLayout)_View.findViewById(R.id.flo_stealth)).setVisibility(View.VISIBLE);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog(null, e);
		}
	}
	/**
	 * The reverse of DisablePosting: enables the composer controls and hides the stealth overlay.
	 */
	private void EnablePosting()
	{
		try{
			((TTFEditText)_View.findViewById(R.id.etx_message)).setEnabled(true);
			((FrameLayout)_View.findViewById(R.id.flo_send)).setEnabled(true);
			((ImageView)_View.findViewById(R.id.imv_attachment)).setEnabled(true);
			((FrameLayout)_View.findViewById(R.id.flo_stealth)).setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog(null, e);
		}
	}
	

	/**
	 * Handles ACTION_HANDLE_PARAMS: a MODE of "MY" or "LOCAL" in the bundle picks that mode, and
	 * any other value picks public. The method bolds the matching tab label, resets that mode's
	 * end-of-list flag and binds its adapter.
	 */
	@Override
	public void NotifyMe(int action, Bundle bundle) {
		
		try
		{
			if (action == CommonBase.ACTION_HANDLE_PARAMS)
			{
				if (bundle != null && bundle.containsKey("MODE"))
				{
					if (bundle.getString("MODE").equals("MY"))
					{
						TextView txv_publicwall = (TextView)_View.findViewById(R.id.txv_publicwall);
						TextView txv_mywall = (TextView)_View.findViewById(R.id.txv_mywall);
						TextView txv_localwall = (TextView)_View.findViewById(R.id.txv_localwall);
						
						txv_publicwall.setTypeface(null, Typeface.NORMAL);
						txv_mywall.setTypeface(null, Typeface.BOLD);
						txv_localwall.setTypeface(null, Typeface.NORMAL);
						
						_NoMore_My = false;
						_Mode = MODE_MY;
						// Each switch wraps the mode's adapter in a new animation adapter and ties
						// it to list_main through setAbsListView before it is set.
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_MyWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);
						
					}
					else if (bundle.getString("MODE").equals("LOCAL"))
					{
						
						TextView txv_publicwall = (TextView)_View.findViewById(R.id.txv_publicwall);
						TextView txv_mywall = (TextView)_View.findViewById(R.id.txv_mywall);
						TextView txv_localwall = (TextView)_View.findViewById(R.id.txv_localwall);
						
						
						txv_localwall.setTypeface(null, Typeface.BOLD);
						txv_mywall.setTypeface(null, Typeface.NORMAL);
						txv_publicwall.setTypeface(null, Typeface.NORMAL);


						_NoMore_Local = false;
						_Mode = MODE_LOCAL;
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_LocalWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);
						
					}
					else
					{
						TextView txv_publicwall = (TextView)_View.findViewById(R.id.txv_publicwall);
						TextView txv_mywall = (TextView)_View.findViewById(R.id.txv_mywall);
						TextView txv_localwall = (TextView)_View.findViewById(R.id.txv_localwall);
						
						txv_publicwall.setTypeface(null, Typeface.BOLD);
						txv_mywall.setTypeface(null, Typeface.NORMAL);
						txv_localwall.setTypeface(null, Typeface.NORMAL);


						_NoMore_Public = false;
						_Mode = MODE_PUBLIC;
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_PublicWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);

					
					}
				}
				// Runs even when the bundle is null or has no MODE key, so the current mode always
				// gets a full reload.
				LoadItems(false,false);

			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("PublicWall", e);
		}
		
		
	}
	/**
	 * Needs CommonBase.NewUploadImage to be an existing file, which both callers check first. It
	 * reads the EXIF angle, loads a scaled bitmap through the SDK, rotates it when needed and
	 * opens the effects editor. When editing finishes, the result is written back to the same
	 * file, its path becomes the pending attachment and the thumbnail is shown.
	 */
	private void HandleUploadByRadium()
	{
		try
		{
			R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
			// The SDK is enabled with the keys from resources and custom tabs only while
			// CommonBase reports the photo effects as not yet initialised.
			if (!CommonBase.PhotoeffectsInitialised)
			{
				sdk.enable(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.radiumkey), getResources().getString(R.string.playstorekey), 0);
				String[] customTabs = { "filterpacks", "borderpacks", "textpacks", "drawpacks" };
				sdk.setCustomTabs(customTabs);			
			}
			int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());
			Bitmap imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
			if (imageBitmap != null && angle != 0)
			{
				Matrix mat = new Matrix();
				mat.postRotate(angle);

				// Makes a rotated copy through the matrix and recycles the original to free its
				// memory; for example, a 400x300 image with angle 90 becomes 300x400.
				Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
				imageBitmap.recycle();
				imageBitmap = correctBmp;
			}
			sdk.launchPhotoEffects(getActivity().getApplicationContext(), imageBitmap, true, new R1PhotoEffectsSDK.PhotoEffectsListener() {
				@Override
				public void onEffectsCanceled() {

				}

				@Override
				public void onEffectsComplete(final Bitmap output) {

					if (output != null)
					{
						try
						{
							// The JPEG is written on its own thread so compression does not block
							// the UI; only the thumbnail update goes back to the UI thread.
							new Thread(new Runnable(){
								@Override
								public void run() {
									try
									{
										FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
										output.compress(Bitmap.CompressFormat.JPEG, 100, fos);
										fos.close();
										
										_PostImagePath = CommonBase.NewUploadImage.getAbsolutePath();
										// Cleared so the next attachment flow starts from a new
										// temp file; the path now lives in _PostImagePath.
										CommonBase.NewUploadImage = null;
										getActivity().runOnUiThread(new Runnable(){
											@Override
											public void run() {
												
												BitmapFactory.Options opts = new BitmapFactory.Options();
												opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, 48, 48);
												
												
												ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
												// Swapping the paperclip for the delete icon goes
												// with _PostImagePath being set, so the next tap on
												// the icon offers removal.
												imv_attachment.setImageResource(R.drawable.header_button_delete);

												FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
												flo_imv_attachment.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeFile(_PostImagePath, opts)));

												
											}
										});
									}
									catch(Exception e)
									{
										CommonBase.DebugLog(null, e);
									}
								}}).start();
						}
						catch(Exception e)
						{
							CommonBase.DebugLog("Picture", e);
						}

					}
				}
			});
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("HandleImageByRadium", e);
		}
	}
	
	
	/**
	 * A timer that re-arms itself every 30 s. Each tick clears _Waiting, loads newer items if
	 * nothing is being written or loaded, the screen is visible and the app is in front, then
	 * re-arms while the app is in front. Loaders call it when they finish; a call made while a
	 * timer is pending returns at once.
	 */
	private void AutoRefresh()
	{
		try
		{
			if (!_Waiting)
			{
				_Waiting = true;
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						_Waiting = false;
						// All four checks must pass or this tick loads nothing; the timer still
						// re-arms below.
						if (!_Writing && !_Loading && _Visible && CommonBase.IsAppRunningAndInFront(getActivity()))
						{
							getActivity().runOnUiThread(new Runnable(){
								@Override
								public void run() {
									LoadItems(true, false);
									if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
										((SlidingWrapper)getActivity()).SetTitle(getActivity().getResources().getString(R.string.activities_news));
									
								}});
						}
						// Once the app is no longer in front the chain stops; onShow and
						// onFirstShow start it again.
						if (CommonBase.IsAppRunningAndInFront(getActivity()))
							AutoRefresh();
					}}, 30000);
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("Chat", "LoadItems", e);
		}
	}
	/**
	 * up fetches items newer than the first one in the cache, down pages in older ones, and both
	 * false forces a full reload that passes the _Loading guard. _Loading is set here before the
	 * task starts, so scroll events that come in the meantime are dropped.
	 */
	private void LoadItems(boolean up, boolean down) {
		try{	
			
			// An incremental load while another load runs is skipped; a full reload (false, false)
			// always goes ahead.
			if (!_Loading || (!up && !down))
			{
				_Loading = true;
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				
				
				
				CommonBase.DebugLog("PublicWall", "LoadItems");
				boolean refreshRecommendations = false;
				try{
					 // Recommendations are refreshed only when more than 120 whole seconds have
					 // passed and the list's scroll offset is below 100. Example: with the last
					 // refresh 150 s ago, 150 > 120, so the flag is set and the timestamp resets;
					 // at 120.9 s the integer division gives 120, which is not enough.
					 if ( (((new Date()).getTime() - _LastRecommendationLoaded) / 1000) > 120 && list_main.getScrollY() < 100)
					 {
							refreshRecommendations = true;
					 }
					 else
						 refreshRecommendations = false;
					 if (refreshRecommendations)
					 {
						 _LastRecommendationLoaded = (new Date()).getTime();
						 // Raised here and cleared by the public loader after it fetches, so
						 // others reading CommonBase see it only for that one load.
						 CommonBase.PublicWallRecommendationAnimate = true;
					 }
				 }
				 catch(Exception e){
					 CommonBase.DebugLog("PublicWall", e);
				 }
	
	
						 
						 
						// Only the public loader takes a fourth argument (the recommendation
						// flag); the local and my loaders get up, down and a startup flag of
						// false.
						if (_Mode == MODE_PUBLIC)
						{
							AsyncPublicMessagesLoader asyncLoader = new AsyncPublicMessagesLoader();
							// executeOnExecutor exists from API 11 on and runs the loader on the
							// thread pool; older platforms use plain execute.
							if (android.os.Build.VERSION.SDK_INT >= 11)
								asyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, up, down, false, refreshRecommendations);
							else
								asyncLoader.execute(up, down, false, refreshRecommendations);		
						}
						else if (_Mode == MODE_LOCAL)
						{
							AsyncLocalMessagesLoader asyncLoader = new AsyncLocalMessagesLoader();
							if (android.os.Build.VERSION.SDK_INT >= 11)
								asyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, up, down, false);
							else
								asyncLoader.execute(up, down, false);		
						}
						else
						{
							AsyncMyMessagesLoader asyncLoader = new AsyncMyMessagesLoader();
							if (android.os.Build.VERSION.SDK_INT >= 11)
								asyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, up, down, false);
							else
								asyncLoader.execute(up, down, false);		
						}
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("Chat", "LoadItems", e);
		}
	}
	
	/**
	 * Sends each request code to its own handling and returns; all steps are wrapped so a failure
	 * is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			switch (requestCode) {
				// Camera result: with no data Uri, the bitmap in the "data" extra is saved as PNG.
				// With a Uri, the MediaStore file path is looked up and copied into
				// NewUploadImage. With a null intent, only the existing NewUploadImage file is
				// checked.
				case ACTION_TAKE_PICTURE:
					if (resultCode == Activity.RESULT_OK) {
						try
						{
							if (data!=null)
							{
								Uri _uri = data.getData();
								if (_uri == null)
								{
									// The "data" extra holds the bitmap the camera app returned;
									// it is recycled once written.
									Bitmap bitmap = (Bitmap) data.getExtras().get("data");
									FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									fos.close();
									bitmap.recycle();
								}
								else
								{
									// Asks only for the DATA column, which the cursor read below
									// takes as column 0.
									String[] projection = { MediaStore.Images.Media.DATA };
									 Cursor cursor = getActivity().getContentResolver().query(_uri, projection, null, null, null);
									 if (cursor == null) 
									 {
										 // When the resolver gives no cursor, a file already
										 // present at NewUploadImage is kept; otherwise the Uri's
										 // path is copied into it.
										 if (CommonBase.NewUploadImage!=null && CommonBase.NewUploadImage.exists())
										 {
											 
										 }
										 else
										 {
											 CommonBase.CopyFile(new File(_uri.getPath()), CommonBase.NewUploadImage);
										 }
									
									 }
									 else
									 {
										 String imageFilePath;
										 try
										 {
											 // Only the first row is read, and the cursor is
											 // closed even if reading fails.
											 cursor.moveToFirst();
											 imageFilePath = cursor.getString(0);
										 }
										 finally
										 {
											 cursor.close();
										 }
										 CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
										 
									 }
								}
							}
							CommonBase.DisableWarmstartDetection = true;
						    CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - calling crop");
						    // The editor opens only when the copy left a real file; otherwise
						    // nothing more happens for this pick.
						    if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
								HandleUploadByRadium();
						}
						catch(Exception e)
						{
							CommonBase.DebugLog("Chat", "onActivityResult", e);
						}
					}
					return;
				// Gallery result: a new temp file replaces the one made when the chooser opened,
				// and the picked image, found through GetImagePath, is copied into it before
				// editing.
				case ACTION_SELECT_PICTURE:
					try{
						if (resultCode == Activity.RESULT_OK) {
							{
								if (data!=null)
								{
									Uri _uri = data.getData();
									
									if (_uri != null)
									{
										CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: " + _uri.toString());
										CommonBase.NewUploadImage = CommonBase.GetTempFile();
										CommonBase.CopyFile(new File(CommonBase.GetImagePath(getActivity(), _uri)), CommonBase.NewUploadImage);
									}
								}
							}
							CommonBase.DisableWarmstartDetection = true;
							if (CommonBase.NewUploadImage!=null && CommonBase.NewUploadImage.exists())
								HandleUploadByRadium();							
						}
					}
					catch(Exception e)
					{
						CommonBase.DebugLog("Chat", "onActivityResult", e);
					}
					return;
				// Only result code 9 acts here: a full reload and an alert that the picture has
				// expired. All other codes are ignored.
				case ACTION_DISPLAY_ATTACHMENT_IMAGE:
					if (resultCode == 9) {
						try{
							LoadItems(false,false);
							AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
							builder.setTitle(getResources().getString(R.string.picture_expired_title));
							builder.setMessage(getResources().getString(R.string.picture_expired));
							builder.setNegativeButton(getResources().getString(R.string.ok), null);
							builder.setCancelable(true);
							AlertDialog alert = builder.create();
							alert.show();
						}
						catch(Exception e)
						{
							CommonBase.DebugLog("Chat", "onActivityResult", e);
						}
					}
					return;
				// A new temp NewUploadImage is made whatever the result. On success the photo is
				// taken from the Attachment_Photo file when it decodes, and from the "data" extra
				// otherwise. It is saved as JPEG and shown as the attachment thumbnail.
				case ACTION_CROP_NEW:
					try {
						CommonBase.NewUploadImage = CommonBase.GetTempFile();
						if (resultCode == Activity.RESULT_OK) {
							final Bundle extras = data.getExtras();
							if (extras != null) {
								new Thread(new Runnable(){
									@Override
									public void run() {
										try
										{
											Bitmap photo = (Bitmap)extras.getParcelable("data");
											// Decoding the file first means the full-size image
											// wins over the smaller extra whenever the file holds
											// one.
											Bitmap photoNew = BitmapFactory.decodeFile(Attachment_Photo.getPath(), null);
											Bitmap photoShow = null;
											if (photoNew != null)
												photoShow = photoNew;
											else
												photoShow = photo;

											CommonBase.DebugLog("Chat", "Post Message Image Size: " + String.valueOf(photoShow.getWidth()) + "/" + String.valueOf(photoShow.getHeight()));
											
											FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
											photoShow.compress(Bitmap.CompressFormat.JPEG, 100, fos);
											fos.close();
											
											
											_PostImagePath = CommonBase.NewUploadImage.getAbsolutePath();
											CommonBase.NewUploadImage = null;
											getActivity().runOnUiThread(new Runnable(){
												@Override
												public void run() {
													
													BitmapFactory.Options opts = new BitmapFactory.Options();
													opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, 48, 48);
													FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
													flo_imv_attachment.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeFile(_PostImagePath, opts)));
													ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
													imv_attachment.setImageResource(R.drawable.header_button_delete);
													
												}});
											// The bitmaps are recycled once the file is written;
											// the thumbnail is decoded from that file, not from
											// these objects.
											if (photoShow!=null)
												photoShow.recycle();
											if (photo!=null)
												photo.recycle();
											if (photoNew!=null)
												photoNew.recycle();
											
										}
										catch(Exception e)
										{
											CommonBase.DebugLog(null, e);
										}
									}}).start();
									
									
							}
							
						}
						else
						{
							// Result code 88 on a failed crop shows the upload error toast; other
							// failure codes are silent.
							if (resultCode==88)
							{
								Toast toast =Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.picture_upload_error), Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
					catch(Exception e)
					{
						CommonBase.DebugLog("Chat", "onActivityResult", e);
					}
					return;
			}
		} 
		catch (Exception e) {
			CommonBase.DebugLog("Chat", "onActivityResult", e);
		}
	}
	
	/**
	 * Builds a yes/no delete menu only for rows of the message list whose sender id equals the
	 * user's own profile id; item id 0 is yes and 1 is no.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try
		{
			if (v.getId()==R.id.lst_messages)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				PublicWallListViewHolder cv = (PublicWallListViewHolder)info.targetView.getTag();
				
				// The row's tag holds the view holder with the message, so the sender is read from
				// the view instead of the adapter position.
				if (cv.Message.sender_id.equals(CommonBase.MyProfile.identifier))
				{
					menu.setHeaderTitle(getResources().getString(R.string.should_delete_msg));
					menu.add(0, 0, 0, getResources().getString(R.string.yes));
					menu.add(0, 1, 1, getResources().getString(R.string.no));
					
				}
				
			}
		} catch (Exception e) {
			CommonBase.DebugLog("PublicWall", e);
		}
	}
	
	/**
	 * Deletes the row's message when item 0 (yes) is chosen; item 1 does nothing. The method
	 * returns true either way, so the selection counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

			PublicWallListViewHolder cv = (PublicWallListViewHolder)info.targetView.getTag();

			if (item.getItemId() == 0) {
				String identifier = cv.Message.identifier;
				AsyncDeleteMessage asyncDelete = new AsyncDeleteMessage();
				asyncDelete.execute(identifier);
			}
			
		}
		catch (Exception e) {
			CommonBase.DebugLog("PublicWall", e);
		}
			
		return true;
	}
	/**
	 * Converts dp to pixels with the screen density and rounds to the nearest value: 11 dp at
	 * density 1.5 gives 16.5 + 0.5 = 17.
	 */
	private int dipsToPixels(int dips)
	{
	    float scale = getResources().getDisplayMetrics().density;
	    int pixels = (int) (dips * scale + 0.5f);
	    return pixels;
	}
	/**
	 * The view's layout params must be MarginLayoutParams or the cast throws; requestLayout
	 * applies the new margin.
	 */
	private void setBottomMargin(View view, int bottomMarginInDips)
	{
	    ViewGroup.MarginLayoutParams layoutParams =
	        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
	    layoutParams.bottomMargin = dipsToPixels(bottomMarginInDips);
	    view.requestLayout();
	}
	
	/**
	 * Fades the input and filter boxes out over 500 ms and sets them GONE when the fade ends, so
	 * they stop taking space and touches.
	 */
	private void AnimateControlsHide()
	{
		if (_ControlsVisible)
		{
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setDuration(500);
			fadeOut.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					
					_View.findViewById(R.id.flo_inputbox).setVisibility(View.GONE);
					_View.findViewById(R.id.flo_filterbox).setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					
				}});
			
			
			_View.findViewById(R.id.flo_inputbox).setAnimation(fadeOut);
			_View.findViewById(R.id.flo_filterbox).setAnimation(fadeOut);
			_View.findViewById(R.id.flo_inputbox).startAnimation(fadeOut);
			_View.findViewById(R.id.flo_filterbox).startAnimation(fadeOut);
			
			// The flag flips at once, not at the end of the fade, so a second call during the
			// animation does nothing.
			_ControlsVisible = false;
		}
	}
	/**
	 * Fades the two boxes in over 500 ms; they become VISIBLE as the animation starts so the fade
	 * can be seen.
	 */
	private void AnimateControlsShow()
	{
		if (!_ControlsVisible)
		{
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			
			fadeIn.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}

				@Override
				public void onAnimationStart(Animation animation) {
					// Visibility is restored in onAnimationStart because a GONE view would show
					// nothing of the fade.
					_View.findViewById(R.id.flo_inputbox).setVisibility(View.VISIBLE);
					_View.findViewById(R.id.flo_filterbox).setVisibility(View.VISIBLE);
					
				}});
			
			_View.findViewById(R.id.flo_inputbox).setAnimation(fadeIn);
			_View.findViewById(R.id.flo_filterbox).setAnimation(fadeIn);
			_View.findViewById(R.id.flo_inputbox).startAnimation(fadeIn);
			_View.findViewById(R.id.flo_filterbox).startAnimation(fadeIn);
			
			_ControlsVisible = true;
		}
	}
	/**
	 * Like AnimateControlsShow, but only when the previous scroll position is 2 or less, so a
	 * finished load does not bring the controls back while the user reads further down.
	 */
	private void AnimateControlsShowIfNeeded()
	{
		{
			if (!_ControlsVisible && _LastVisiblePosition <= 2)
			{
				
				Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration(500);
				
				fadeIn.setAnimationListener(new Animation.AnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationStart(Animation animation) {
						_View.findViewById(R.id.flo_inputbox).setVisibility(View.VISIBLE);
						_View.findViewById(R.id.flo_filterbox).setVisibility(View.VISIBLE);
						
					}});
				
				_View.findViewById(R.id.flo_inputbox).setAnimation(fadeIn);
				_View.findViewById(R.id.flo_filterbox).setAnimation(fadeIn);
				_View.findViewById(R.id.flo_inputbox).startAnimation(fadeIn);
				_View.findViewById(R.id.flo_filterbox).startAnimation(fadeIn);
				
				_ControlsVisible = true;
			}
		}
	}
	/**
	 * Decides in the background whether to offer switching to the current position; onPostExecute
	 * shows the prompt when the answer is true. Passing any parameter selects the warm-start
	 * check; onCreateView passes none.
	 */
	public class AsyncPositionCheck extends AsyncTask
	{
		private boolean _WarmStart = false;
		@Override
		protected Object doInBackground(Object... params) {
			
			try
			{
				// Any non-empty parameter array counts as a warm start; the values themselves are
				// never read.
				if (params != null && params.length > 0)
					_WarmStart = true;
				
				Map loc = CommonBase.GetLocation(false);
				// Only a "selected" provider leads on; any other provider returns false, and a
				// null map throws, which the catch also turns into false.
				boolean selected = loc.get("provider").equals("selected");
				if (!selected)
					return false;
				else{
					// Cold start: wait 2 s and always offer the switch.
					if (!_WarmStart)
					{
						Thread.sleep(2000);
						return true;
					}
					else
					{
						if (CommonBase.CurrentLocation != null)
						{
							String lastLat = CommonBase.AppSettings.getString("LastPositionLat", "");
							String lastLng = CommonBase.AppSettings.getString("LastPositionLng", "");
							if (!lastLat.equals(""))
							{
								// Warm start: offer the switch only when a current location
								// exists, a last position was stored, and GetDistance between the
								// two is more than 1000.
								if (MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), Double.parseDouble(lastLat), Double.parseDouble(lastLng)) > 1000)
								{
									Thread.sleep(2000);
									return true;
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("AsyncMotdCheck", e);
			}
			// Every path that does not return true above, including exceptions, ends here with
			// false.
			return false;

		}

		@Override
		protected void onPreExecute() {
		}
		
		/**
		 * Shows a yes/no dialog. On yes it selects "current position", sets the action bar
		 * subtitle from the new provider and, 1 s later, clears the public cache and does a full
		 * reload.
		 */
		@Override
		protected void onPostExecute(Object result) {
			try
			{
				if (result!=null && (Boolean)result==true)
				{
					CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.position_switch_nearby_title), getActivity().getResources().getString(R.string.position_switch_nearby_message));
					dialog.SetButtons(	new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT),
										new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT),
										null);
					dialog.setOnButtonListener(new CommonDialog.ButtonListener(){

						@Override
						public void onClicked(Dialog d, CommonDialogButton b) {
							try
							{
								d.dismiss();
								if (b.Type == CommonDialogButton.DialogButton.YES)
								{
									// Current position is passed as a map with a display name,
									// empty coordinates and city/street, marked selected and
									// visible, with Id "0".
									HashMap<String, Object> currentPosition = new HashMap<String, Object>();
									currentPosition.put("name", _View.getResources().getString(R.string.nearby_current_position));
									currentPosition.put("geo_lat", "");
									currentPosition.put("geo_lng", "");
									currentPosition.put("city", "");
									currentPosition.put("street", "");
									currentPosition.put("selected", "Y");
									currentPosition.put("visible", "Y");
									currentPosition.put("Id", "0");
									
									// After the selection, a "homebase" provider means the device
									// position could not be used, and the user is told by toast.
									CommonBase.CurrentSync.SelectPosition(currentPosition);
									if (((String)CommonBase.GetLocation(false).get("provider")).toString().equals("homebase") )
									{
										Toast.makeText(_View.getContext(), 
											    _View.getResources().getString(R.string.gps_deactivated_using_homebase), 
											    Toast.LENGTH_LONG).show();
									}
									AppService.NotifyService(AppService.CMD_GPS, "");
									
									String positionName = getResources().getString(R.string.nearby_current_position);
											
									// Subtitle rules: "hardware" shows current position,
									// "homebase" shows the home city string, any other provider
									// shows the city field when it is present.
									Map location = CommonBase.GetLocation(false);
									if (location != null)
									{
										if (location.get("provider").toString().equals("hardware"))
											positionName = getResources().getString(R.string.nearby_current_position);
										else if (location.get("provider").toString().equals("homebase"))
											positionName = getResources().getString(R.string.home_city);
										else if (location.get("city")!= null)
											positionName = location.get("city").toString();
									}


									
									if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
										((SlidingWrapper)getActivity()).SetSubTitle(positionName);
									// The reload runs on the UI thread after a 1 s sleep on a
									// background thread.
									new Thread(new Runnable(){
										@Override
										public void run() {
											try
											{
												Thread.sleep(1000);
												getActivity().runOnUiThread(new Runnable(){
													@Override
													public void run() {
														try
														{
															// The public cache is cleared whatever the mode, so
															// the public loader's next run takes its startup
															// path; only the current mode's end-of-list flag is
															// reset.
															CommonBase.PublicWallMessages = null;
															if (_Mode == MODE_PUBLIC)
																_NoMore_Public = false;
															else if (_Mode == MODE_LOCAL)
																_NoMore_Local = false;
															else
																_NoMore_My = false;
															
															LoadItems(false, false);
														}
														catch(Exception e)
														{
															CommonBase.DebugLog("PublicWall", e);
														}
													}});
											}
											catch(Exception e)
											{
												CommonBase.DebugLog("PublicWall", e);
											}
										}}).start();

								}
							}
							catch(Exception e)
							{
								CommonBase.DebugLog("PublicWall", e);
							}
						}});
					dialog.Show();
				}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
		}
	}
	
	private void RequestFacebookPostIfNeeded(final Bundle msgdata)
	{
	}
	
	/**
	 * Inflates the layout and wires the attachment chooser, the three tabs, the list's listeners,
	 * header and footer, and the composer, then starts the position check. The three adapters made
	 * here stay bound to this view for the fragment's life.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		_View = inflater.inflate(R.layout.publicwall, container, false);
		
		// The chooser lists two entries: take a picture (index 0) and choose one (index 1).
		String[] attachment_image_menu_items = {getResources().getString(R.string.setting_picture_take), getResources().getString(R.string.setting_picture_choose)};
		AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
		builder.setTitle(getResources().getString(R.string.setting_picture_title_messages));
		builder.setItems(attachment_image_menu_items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0:
						// A fresh temp file for the photo, made writable by all users (ownerOnly
						// false), before the camera opens.
						Attachment_Photo = CommonBase.GetTempFile();
						Attachment_Photo.setWritable(true, false);
						// NewUploadImage gets a fixed temp name; when it comes back null no file
						// can be written, and the user sees a cannot-attach alert instead of the
						// camera.
						CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
						if (CommonBase.NewUploadImage != null)
							CommonBase.NewUploadImage.setWritable(true,false);
						Intent itTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The capture intent is started from the host activity under
						// ACTION_TAKE_PICTURE.
						if(CommonBase.NewUploadImage != null)
						{
							getActivity().startActivityForResult(itTakePhoto,	ACTION_TAKE_PICTURE);
						}
						else
						{
							AlertDialog _alert = new AlertDialog.Builder(_View.getContext())
							.setMessage(
									_View.getContext().getResources()
											.getString(
													R.string.recording_cannot_attach_image))
							.setCancelable(true).create();
							_alert.show();
						}
						break;
					case 1:
						Attachment_Photo = CommonBase.GetTempFile();
						Attachment_Photo.setWritable(true, false);
						CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
						if (CommonBase.NewUploadImage != null)
							CommonBase.NewUploadImage.setWritable(true,false);
						if(CommonBase.NewUploadImage == null)
						{
							AlertDialog _alert = new AlertDialog.Builder(_View.getContext())
							.setMessage(
									_View.getContext().getResources()
											.getString(
													R.string.recording_cannot_attach_image))
							.setCancelable(true).create();
							_alert.show();
							break;
						}
						Intent intent = new Intent();
						intent.setType("image/*");
				        intent.setAction(Intent.ACTION_GET_CONTENT);
				        getActivity().startActivityForResult(Intent.createChooser(intent,
				                        "Select Picture"), ACTION_SELECT_PICTURE);
						break;
					case 2:
						Intent intentPrevious = new Intent(_View.getContext(), ChatPreviousImages.class);
						getActivity().startActivityForResult(intentPrevious, ACTION_SELECT_PREVIOUS);
						break;
				}
				dialog.cancel();
			}
		});

		// Built once per view and kept in a static field for the attachment icon's click listener.
		_ImageAttachmentAlert = builder.create();
		
		
		// The attachment icon has two roles: with no pending photo it opens the chooser; with one
		// it asks whether to remove it.
		ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
		imv_attachment.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
							if (_PostImagePath == null)
								_ImageAttachmentAlert.show();
							else
							{
								CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.new_recording_delete_recording_title), getActivity().getResources().getString(R.string.alert_remove_picture_message));
								dialog.SetButtons(	new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT),
														new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT),
														null);
								dialog.setOnButtonListener(new CommonDialog.ButtonListener(){
	
									@Override
									public void onClicked(Dialog d, CommonDialogButton b) {
										if (b.Type == CommonDialogButton.DialogButton.NO)
										{
											d.dismiss();
										}
										else
										{
											// Removing clears the thumbnail background, restores
											// the paperclip icon and drops the path; the file
											// itself is left in place.
											FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
											flo_imv_attachment.setBackgroundColor(0);
											ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
											imv_attachment.setImageResource(R.drawable.chat_paperclip);
											_PostImagePath = null;
											d.dismiss();
										}
									}});
								dialog.Show();
								
							}
							
						}
						catch(Exception e)
						{
							CommonBase.DebugLog("PublicWall", e);
						}
					}});		
		// Public tab: bold label and bubble background on it, plain on the others, empty message
		// hidden, footer shown, flag reset and the public adapter bound before loading.
		FrameLayout flo_publicwall = (FrameLayout)_View.findViewById(R.id.flo_publicwall);
		flo_publicwall.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TextView txv_localwall = (TextView)_View.findViewById(R.id.txv_localwall);
				TextView txv_publicwall = (TextView)_View.findViewById(R.id.txv_publicwall);
				TextView txv_mywall = (TextView)_View.findViewById(R.id.txv_mywall);

				
				txv_publicwall.setTypeface(null, Typeface.BOLD);
				txv_localwall.setTypeface(null, Typeface.NORMAL);
				txv_mywall.setTypeface(null, Typeface.NORMAL);

				txv_publicwall.setBackgroundResource(R.drawable.bubble);
				txv_localwall.setBackgroundResource(0);
				txv_mywall.setBackgroundResource(0);
				
				FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
				flo_empty.setVisibility(View.GONE);
				// 8888 is the id given to the footer built further down this method; it is found
				// through _View because the footer sits inside the list.
				FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
				flo_footer.setVisibility(View.VISIBLE);
				
				_NoMore_Public = false;
				_Mode = MODE_PUBLIC;
				AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_PublicWallAdapter);
				animAdapter.setAbsListView(list_main);
				list_main.setAdapter(animAdapter);
				// The tab asks for an up load, which is dropped while another load is running.
				LoadItems(true, false);
				
			}});
		// The channel selector hands off to the host activity's "Channels" content, and only when
		// the host is a SlidingWrapper.
		FrameLayout flo_channelselect = (FrameLayout)_View.findViewById(R.id.flo_channelselect);
		flo_channelselect.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).LoadContent("Channels", false, true, null, null);
			}});
		// My-posts tab: same steps as the public tab, but with the my adapter and the my
		// end-of-list flag.
		FrameLayout flo_myposts = (FrameLayout)_View.findViewById(R.id.flo_myposts);
		flo_myposts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TextView txv_localwall = (TextView)_View.findViewById(R.id.txv_localwall);
				TextView txv_publicwall = (TextView)_View.findViewById(R.id.txv_publicwall);
				TextView txv_mywall = (TextView)_View.findViewById(R.id.txv_mywall);

				
				txv_publicwall.setTypeface(null, Typeface.NORMAL);
				txv_localwall.setTypeface(null, Typeface.NORMAL);
				txv_mywall.setTypeface(null, Typeface.BOLD);
				
				txv_publicwall.setBackgroundResource(0);
				txv_localwall.setBackgroundResource(0);
				txv_mywall.setBackgroundResource(R.drawable.bubble);
				
				FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
				flo_empty.setVisibility(View.GONE);
				FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
				flo_footer.setVisibility(View.VISIBLE);

				_NoMore_My = false;
				_Mode = MODE_MY;
				AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_MyWallAdapter);
				animAdapter.setAbsListView(list_main);
				list_main.setAdapter(animAdapter);
				LoadItems(true, false);
				
			}});
		// Local tab: same steps as the public tab, but with the local adapter and the local
		// end-of-list flag.
		FrameLayout flo_localposts = (FrameLayout)_View.findViewById(R.id.flo_localposts);
		flo_localposts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				
				TextView txv_publicwall = (TextView)_View.findViewById(R.id.txv_publicwall);
				TextView txv_mywall = (TextView)_View.findViewById(R.id.txv_mywall);
				TextView txv_localwall = (TextView)_View.findViewById(R.id.txv_localwall);


				txv_publicwall.setTypeface(null, Typeface.NORMAL);
				txv_mywall.setTypeface(null, Typeface.NORMAL);
				txv_localwall.setTypeface(null, Typeface.BOLD);


				txv_publicwall.setBackgroundResource(0);
				txv_localwall.setBackgroundResource(R.drawable.bubble);
				txv_mywall.setBackgroundResource(0);
				
				FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
				flo_empty.setVisibility(View.GONE);
				FrameLayout flo_footer = (FrameLayout)_View.findViewById(8888);
				flo_footer.setVisibility(View.VISIBLE);


				_NoMore_Local = false;
				_Mode = MODE_LOCAL;
				AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_LocalWallAdapter);
				animAdapter.setAbsListView(list_main);
				list_main.setAdapter(animAdapter);

				LoadItems(true, false);
				
			}});
		

		// Stored in the field so the scroll listener and the loaders can show or hide the
		// new-messages banner.
		flo_newmessages = (FrameLayout)_View.findViewById(R.id.flo_newmessages);
		
		
		// Adapter
		_PublicWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
		_MyWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
		_LocalWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
		// View
		list_pull = (PullToRefreshListView)_View.findViewById(R.id.lst_messages);
		list_pull.setShowIndicator(false);
		list_main = list_pull.getRefreshableView();
		// Hides the keyboard when a touch on the list ends; returning false leaves scrolling and
		// clicks to the list.
		list_main.setOnTouchListener(new View.OnTouchListener() {

		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if (event.getAction() == MotionEvent.ACTION_UP) {
		            // hide the keyboard when user taps on listview
		             InputMethodManager imm = 
		             (InputMethodManager) _View.getContext().getSystemService("input_method");
		             // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		             imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }

		        return false;
		    }
		});
		list_main.setClickable(true);
		list_pull.setClickable(true);
		list_main.setDivider(null);
		list_main.setDividerHeight(0);
        list_main.setVerticalScrollBarEnabled(false);
		
		// Pull-to-refresh resets the current mode's end-of-list flag and does a full reload; the
		// loader's onRefreshComplete closes the pull indicator.
		list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				try
				{
					if (_Mode == MODE_PUBLIC)
						_NoMore_Public = false;
					else if (_Mode == MODE_LOCAL)
						_NoMore_Local = false;
					else
						_NoMore_My = false;
					
					
					// A full reload passes the _Loading guard, so a pull always starts a fetch.
					LoadItems(false, false);
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("PublicWall", e);
				}
			}
		}); 
		// A long press on one of the user's own messages opens a delete confirmation that carries
		// the message id in TagObject; confirming starts AsyncDeleteMessage.
		list_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					if (view.getTag() != null)
					{
						PublicWallListViewHolder holder = (PublicWallListViewHolder)view.getTag();
						if (holder.Message.sender_id.equals(CommonBase.MyProfile.identifier))
						{
							
							
							FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
							// The dialog keeps the message id itself, so the yes handler does not
							// depend on the pressed row still being in place.
							CommonDialogFragment d1 = new CommonDialogFragment(getActivity().getResources().getString(R.string.delete), 0, getActivity().getResources().getString(R.string.should_delete_msg), true, 0);
							d1.TagObject = holder.Message.identifier;
							d1.setOnButtonYesListener(new CommonDialogFragment.ButtonListener(){
								@Override
								public void onClicked(DialogFragment d) {
									d.dismiss();
									AsyncDeleteMessage asyncDelete = new AsyncDeleteMessage();
									asyncDelete.execute(((CommonDialogFragment)d).TagObject.toString());
								}
							});
							d1.show(fm, "fragment_common");
							
							
							// Returning true takes the long press here; other rows return false
							// and the press goes on to other handlers.
							return true;
						}
					}
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("PublicWallComments", e);
				}
				return false;
			}
			
		});
		
		// Pages in older items near the bottom, hides the new-messages banner near the top, and
		// hides or shows the composer controls by scroll direction.
		list_main.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				boolean loadmore = false;
					
				// Counts include the header and footer. Example: first 5, visible 6, total 12
				// gives 11 >= 11, so a page is loaded; lists under 7 rows never page.
				if (firstVisibleItem + visibleItemCount >= totalItemCount-1 && totalItemCount >= 7)
					loadmore = true;
				
				// Near the top the user can see the new items, so the banner is no longer needed.
				if (firstVisibleItem <= 3)
				{
					flo_newmessages.setVisibility(View.GONE);
				}

				// Trigger the load more if we scroll to last item or 2nd to last
					
				if (loadmore && !_Loading)
				{
					// Paging stops for a mode once its end-of-list flag is set.
					if ( (_Mode == MODE_PUBLIC && !_NoMore_Public) || (_Mode == MODE_MY && !_NoMore_My) || (_Mode == MODE_LOCAL && !_NoMore_Local))
					{
						LoadItems(false, true);
					}
				}
				int currentFirstVisPos = view.getFirstVisiblePosition();
				
				// Scrolling down past position 1 hides the controls, but not during a load or
				// within 3 s after one, so position changes made by a load do not hide them.
				if (currentFirstVisPos > _LastVisiblePosition && currentFirstVisPos > 1)
				{
					_LastScroll = new Date().getTime();
					if (!_Loading && (new Date().getTime() - _LastLoaded) > 3000)
					{
						AnimateControlsHide();
						AnimateControlsHide();
					}
				}
				// Any upward scroll while no load runs brings the controls back.
				if (currentFirstVisPos < _LastVisiblePosition)
				{
					if (!_Loading)
					{
						AnimateControlsShow();
						AnimateControlsShow();
					}
				}
				_LastVisiblePosition = currentFirstVisPos;

			}

			// Image loading pauses while the list moves and resumes 500 ms after it settles.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ){
					
					list_main.postDelayed(new Runnable(){
						@Override
						public void run() {
							CommonBase.ImageLoader_2.resume();
						}}, 500);
					
				}
				else
				{
					CommonBase.ImageLoader_2.pause();
				}
			}
			
		});
		
		/**
		 * Clicked Events
		 */
		FrameLayout flo_newmessages = (FrameLayout)_View.findViewById(R.id.flo_newmessages);
		// The local declared above refers to the same view as the field; tapping the banner jumps
		// to the top of the list.
		flo_newmessages.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				list_main.setSelectionFromTop(0, 0);
			}});
		

       
        // Footer row, 30 display px high, holding a spinner and a "loading more" text. It gets id
        // 8888 so the loaders can find it, and it starts INVISIBLE.
        FrameLayout flo_footer = new FrameLayout(_View.getContext());
    	AbsListView.LayoutParams llp_flo_footer = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30));
    	flo_footer.setLayoutParams(llp_flo_footer);
    	flo_footer.setId(8888);
    	flo_footer.setVisibility(View.INVISIBLE);
    	LinearLayout llo_footer = new LinearLayout(_View.getContext());
    	llo_footer.setGravity(Gravity.CENTER);
    	llo_footer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    	llo_footer.setOrientation(LinearLayout.HORIZONTAL);
    	// Of a weight sum of 10, the spinner gets 4 and the text gets 6.
    	llo_footer.setWeightSum(10);
    	LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    	llp_pgr_footer.gravity = Gravity.RIGHT;
    	llp_pgr_footer.weight = 4;
    	ProgressBar pgr_footer = new ProgressBar(_View.getContext());
    	pgr_footer.setLayoutParams(llp_pgr_footer);
    	llo_footer.addView(pgr_footer);
    	LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    	llp_txv_footer.gravity = Gravity.LEFT;
    	llp_txv_footer.weight = 6;
    	TTFTextView txv_footer1 = new TTFTextView(_View.getContext());
    	
    	txv_footer1.setGravity(Gravity.LEFT);
    	txv_footer1.setTextColor(Color.parseColor("#000000"));
    	txv_footer1.setText(R.string.table_footer_loading_more_activities);
    	txv_footer1.setLayoutParams(llp_txv_footer);
    	txv_footer1.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
    	llo_footer.addView(txv_footer1);
    	flo_footer.addView(llo_footer);
       
		this.list_main.addFooterView(flo_footer);
		
	
		// A blank header row of 50 display px at the top of the list; it counts as position 0 in
		// the scroll positions.
		FrameLayout flo_header = new FrameLayout(_View.getContext());
		flo_header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(50)));
		this.list_main.addHeaderView(flo_header);
		
		
		
		// Public is the starting mode and matches the default value of _Mode.
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_PublicWallAdapter);
		animAdapter.setAbsListView(list_main);
		list_main.setAdapter(animAdapter);
		EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
		etx_message.setOnEditorActionListener(new DoneOnEditorActionListener());
		// On focus the composer sets _Writing. On the first post ever it shows an info dialog once
		// and records that in preferences; otherwise it enters cancel mode when the box is empty.
		// On focus loss it clears _Writing and puts the post label back.
		etx_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
				{
					{
						_Writing = true;

						// commit writes the flag before the dialog shows, so the info appears only
						// once while the preference exists.
						if (CommonBase.AppSettings.getBoolean("nearoxFirstWallPost", true))
						{
							SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
							editor.putBoolean("nearoxFirstWallPost", false);
							editor.commit();
							
							FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
							CommonDialogFragment d1 = new CommonDialogFragment(getActivity().getResources().getString(R.string.news), 0, getActivity().getResources().getString(R.string.public_wall_text_info), false, true, 0);
							d1.setOnButtonOkListener(new CommonDialogFragment.ButtonListener(){
								@Override
								public void onClicked(DialogFragment d) {
									d.dismiss();
									_CancelMode = true;
									
									TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
									txv_send.setText(PublicWall.this.getResources().getString(R.string.cancel));
									
									EditText etx_message = (EditText)_View.findViewById(R.id.etx_message);
									InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									mgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);		
									
									
								}
							});
							d1.show(fm, "fragment_common");
							
							
						}
						else 
						{
							
							// An empty box turns the send button into cancel; text already present
							// keeps it as post.
							if (((TTFEditText)v).getText() == null || ((TTFEditText)v).getText().toString().equals(""))
							{
								_CancelMode = true;
								TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
								txv_send.setText(PublicWall.this.getResources().getString(R.string.cancel));
							}
							else
								_CancelMode = false;
							
							
							EditText etx_message = (EditText)_View.findViewById(R.id.etx_message);
							InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							mgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);	
						}
					}
				}
				else
				{
					// Leaving the box re-enables AutoRefresh loads and resets the button label.
					_Writing = false;
					TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(PublicWall.this.getResources().getString(R.string.post));
				}
			}
		});
		// Switch the send button between post and cancel depending on the input
		etx_message.addTextChangedListener(new TextWatcher() {

			// Keeps the button in step with the text: any text means post, an empty box means
			// cancel. The background colour is the same in both cases.
			@Override
			public void afterTextChanged(Editable s) {
				final FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
				EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
				if (etx_message.getText().toString().length() > 0)
				{
					flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.environment_color1));
					_CancelMode = false;
					TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(PublicWall.this.getResources().getString(R.string.post));
				}
				else
				{
					flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.environment_color1));
					_CancelMode = true;
					TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(PublicWall.this.getResources().getString(R.string.cancel));
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// The box starts without focus, so _Writing stays false until the user taps it.
		etx_message.clearFocus();
		
		FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
		// In cancel mode the button clears the text and the attachment and hides the keyboard.
		// Otherwise it posts when there is enough to send, or shows a too-short notice.
		flo_send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (_CancelMode == true)
				{
					((TTFEditText)_View.findViewById(R.id.etx_message)).setText("");
					_PostImagePath = null;
					TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(PublicWall.this.getResources().getString(R.string.post));
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
					flo_imv_attachment.setBackgroundColor(0);
					ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
					imv_attachment.setImageResource(R.drawable.chat_paperclip);
					

					_CancelMode = false;
				}
				else
				{
					EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
					File postImage = null;
					if (_PostImagePath != null)
						postImage = new File(_PostImagePath);
					// A post needs more than 10 characters or an existing attachment file: "hello
					// world" (11) passes, "hello" (5) passes only with a photo.
					if ((etx_message.getText().toString().length() > 10 || (postImage!=null && postImage.exists()) ))
					{
						// Send Message to Service
						String msgText = etx_message.getText().toString();
						if (_PostImagePath != null)
						{
							// The pending photo now belongs to the outgoing message, so the shared
							// upload reference is dropped.
							CommonBase.NewUploadImage = null;
							Bundle data = new Bundle();
							data.putString("type", "photo");
							data.putBoolean("ispublic", true);
							data.putString("text", msgText);
							data.putBoolean("gps", false);
							// A photo post hands the service the local file path; a text post uses
							// type "default". Both are marked public with gps false.
							data.putString("photo_local", _PostImagePath);
							
							AppService.NotifyService(AppService.CMD_MSG_SEND, data);
							_PostImagePath = null;
						}
						else
						{
							Bundle data = new Bundle();
							data.putString("type", "default");
							data.putBoolean("ispublic", true);
							data.putString("text", msgText);
							data.putBoolean("gps", false);
							
							AppService.NotifyService(AppService.CMD_MSG_SEND, data);
						}
						etx_message.setText("");
						FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
						flo_imv_attachment.setBackgroundColor(0);
						ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
						imv_attachment.setImageResource(R.drawable.chat_paperclip);
						
						
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						etx_message.clearFocus();
						_Writing = false;
						// After a post the composer is reset and newer items are asked for, which
						// is dropped if a load is already running.
						LoadItems(true, false);
					}
					else
					{
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						etx_message.clearFocus();
						
						// Too-short posts only close the keyboard and show the info dialog; the
						// text stays in the box.
						FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
						CommonDialogFragment d1 = new CommonDialogFragment(getActivity().getResources().getString(R.string.news), 0, getActivity().getResources().getString(R.string.public_wall_text_too_less), false, true, 0);
						d1.show(fm, "fragment_common");
						
						_Writing = false;
					}
				}
			}});
		// Runs without parameters, so the check takes the cold-start path with its 2 s wait.
		AsyncPositionCheck asyncCheck = new AsyncPositionCheck();
		asyncCheck.execute();
		return _View;
	}
	
	
	
	/**
	 * Marks the screen visible, loads (incrementally once data exists, fully otherwise), restarts
	 * the timer, attaches the banner click handler, runs the refresh check and enables or disables
	 * posting for stealth mode.
	 */
	@Override
	public void onShow()
	{

		try
		{
			_Visible = true;
			// Before the first successful load there is nothing to anchor an up load on, so a full
			// load is used.
			if (_Loaded)
				LoadItems(true, false);
			else
				LoadItems(false, false);
			AutoRefresh();
			
	
			CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));
			
			AsyncRefreshCheck asyncCheck = new AsyncRefreshCheck();
			// The (Object[]) null cast passes a null parameter array on purpose; AsyncRefreshCheck
			// never reads its parameters.
			if (android.os.Build.VERSION.SDK_INT >= 11)
				asyncCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
			else
				asyncCheck.execute();
			
			// Stealth mode is checked on every show, so leaving it takes effect the next time the
			// screen appears.
			if (CommonBase.InStealthMode)
				DisablePosting();
			else
				EnablePosting();
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("Chat", e);
		}
	}
	/**
	 * Clearing _Visible stops AutoRefresh from loading, though its timer keeps re-arming while the
	 * app is in front; the banner handler is removed.
	 */
	@Override
	public void onHide()
	{
		try{
			_Visible = false;
			CommonBase.BannerManager.setOnBannerClickListener(null);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("Chat", e);
		}
	}
	/**
	 * Starts the refresh timer and the banner handler; it loads nothing itself.
	 */
	@Override
	public void onFirstShow()
	{
		try
		{
			AutoRefresh();
			CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("Chat", e);
		}
	}
	
	/**
	 * Returns the action bar settings at once, while a thread reads the location and later sets
	 * the subtitle on the UI thread. Title press scrolls to the top, REFRESH clears the current
	 * mode's cache and reloads, and the other button opens the secondary menu.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings settings = null;
		try
		{
			// The location is read on a background thread; the subtitle follows the same provider
			// rules as the position prompt.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try
					{
						Map location = CommonBase.GetLocation(true);
						getActivity().runOnUiThread(new ParamizedRunnable(location){
							@Override
							public void run() {
								try
								{
									String positionName = getResources().getString(R.string.nearby_current_position);
									Map location = (Map) Argument;
									if (location != null)
									{
										if (location.get("provider").toString().equals("hardware"))
											positionName = getResources().getString(R.string.nearby_current_position);
										else if (location.get("provider").toString().equals("homebase"))
											positionName = getResources().getString(R.string.home_city);
										else if (location.get("city")!= null)
											positionName = location.get("city").toString();
									}
									if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
										((SlidingWrapper)getActivity()).SetSubTitle(positionName);
									
									
								}
								catch(Exception e)
								{
									CommonBase.DebugLog("PublicWall", e);
								}
								
							}});
					}
					catch(Exception e)
					{
						CommonBase.DebugLog("PublicWall", e);
					}
					
				}}).start();
		
			// If building the settings throws, the catch returns plain default settings with an
			// empty title, so the caller always gets an object.
			settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.activities_news), null);

			settings.RightButtons.clear();
			settings.setActionBarTitlePressListener(new ActionBarSettings.ActionBarTitlePressListener(){
				@Override
				public void onActionBarTitlePressed() {
					list_main.setSelectionFromTop(0, 0);
				}});
			// Exactly two right-side buttons, REFRESH and SLIDECHAT, after the list is cleared.
			settings.RightButtons.add(ActionBarSettings.ActionBarButton.REFRESH);
			settings.RightButtons.add(ActionBarSettings.ActionBarButton.SLIDECHAT);

			settings.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener(){
				@Override
				public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) {
					// Unlike the timer's up loads, REFRESH clears the mode's cached list too, so
					// the whole list is fetched again.
					if (b == ActionBarSettings.ActionBarButton.REFRESH)
					{
						if (_Mode == MODE_PUBLIC)
						{
							_NoMore_Public = false;
							CommonBase.PublicWallMessages = null;
						}
						else if (_Mode == MODE_LOCAL)
						{
							_NoMore_Local = false;
							CommonBase.LocalWallMessages = null;
						}
						else
						{
							_NoMore_My = false;
							CommonBase.MyWallMessages = null;
						}
						
						
						LoadItems(false, false);
					}
					else
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
							((SlidingWrapper)getActivity()).showSecondaryMenu();
					}
				}});
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("PublicWall", e);
			settings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, "", null);
		}
		return settings;
	}

	/**
	 * Loads the local wall: reads the cached list, picks an anchor id, asks CurrentSync for the
	 * new full list and counts the items added above the old first one. The result goes to
	 * onPostExecute.
	 */
	public class AsyncLocalMessagesLoader extends AsyncTask {

		private boolean IsReset = false;

		/**
		 * Carries the fetched list and counts from the background thread to onPostExecute; the
		 * NextJob fields stay false in this loader.
		 */
		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob = false;
			public boolean NextJobReset = false;
			public boolean NextJobStartup = false;
			public int NewItemCount = 0;
			public int PreviousItemCount = 0;
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;
			}
		}
		
		/**
		 * Parameters are up, down and startup as Booleans; startup is read but not used here.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			try { 
				
				CommonBase.DebugLog("PublicWall", "Load LocalMessages");
				_LastLoad = new Date().getTime();
				
				boolean loadup = (Boolean)params[0];
				boolean loaddown = (Boolean)params[1];
				boolean startup = (Boolean)params[2];
				
				ArrayList<FenvebexMessage> tempList = CommonBase.LocalWallMessages;
				String lastMessageId = null,firstMessageId = null;
				Map loc = CommonBase.GetLocation(true);
				_LoadedLocation = loc;
				

				int newItemCount = 0;
				int startCount = 0;
				if (tempList != null)
					startCount = tempList.size();
				
				
				// An up load anchors on the newest cached id, a down load on the oldest; with an
				// empty or missing cache both stay null.
				if (loadup && tempList != null && tempList.size() > 0)
					firstMessageId = tempList.get(0).identifier;

				if (loaddown && tempList!=null && tempList.size() > 0)
				{
					FenvebexMessage message = null;
					if (tempList.size() > 0)
						message = tempList.get(tempList.size() - 1);

					if (message != null)
						lastMessageId = message.identifier;
				}
				
				// The returned list replaces the cache, so it is the complete list, not just the
				// new rows.
				tempList = CommonBase.CurrentSync.GetLocalWall(lastMessageId, firstMessageId);
				
				// Counts entries before the old first id. Example: old first "m5", new list [m8,
				// m7, m6, m5, ...] gives 3; null entries are skipped.
				if (tempList!=null && tempList.size() > 0  && firstMessageId!=null)
				{
					for (int i=0; i<tempList.size(); i++)
					{
						FenvebexMessage elm = tempList.get(i);
						if (elm == null || elm.identifier == null)
							continue;
						else if (elm.identifier.equals(firstMessageId))
							break;
						else
							newItemCount++;
						
					}
				}

				// A down load that returns nothing or the same size as before ends paging.
				// Example: 20 cached and 20 returned sets the flag.
				if ((loaddown && tempList == null) || (loaddown && tempList!=null && tempList.size() == startCount) )
					_NoMore_Local = true;

				// At least three items count as loaded, which switches onShow to incremental
				// loads.
				if (tempList!=null && tempList.size() > 2 )
					_Loaded = true;
				
				
				_LastLoaded = new Date().getTime();
				return new MyResult(tempList, false, false, false, newItemCount, startCount);

			 }
			 catch(Exception e){
			     CommonBase.DebugLog("Nearox -> PublicWall", e);
			 }
			 return null;

		}
		/**
		 * Runs on the UI thread before the fetch: raises _Loading, shows the action bar spinner
		 * and the footer.
		 */
		@Override
		protected void onPreExecute() {
			try
			{
				 _Loading = true;
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("PublicWall", e);
				}

			}
			catch(Exception e)
			{
				CommonBase.DebugLog("PublicWall", e);
			}

		}
		
		/**
		 * Binds the new list and keeps the same item in view when rows were added above it. It
		 * then updates the empty message and footer for local mode, closes the pull indicator and
		 * restarts the timer; _Loading is cleared at the end even after an exception.
		 */
		@Override
		protected void onPostExecute(Object result) {
			try
			{
				
				try
				{
					
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("PublicWall", e);
				}
						
				CommonBase.DebugLog("PublicWall", "Load LocalMessages - finish");
				// A result with a null list is treated like a failed load.
				if (result != null && ((MyResult)result).ResultItems == null)
					result = null;
				
	            list_main.setVerticalScrollBarEnabled(false);

				if (result != null)
				{
					// Keeps the view still: with the first visible row at 4 and 3 new items, row 7
					// is selected at the old top offset after setList.
					int index = list_main.getFirstVisiblePosition() + ((MyResult)result).NewItemCount;
					View V=list_main.getChildAt(0);
					
		        	int top = (V == null) ? 0 : V.getTop();		        	
		        	
		        	CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(((MyResult) result).ResultItems.size()));
		        	CommonBase.LocalWallMessages = ((MyResult)result).ResultItems;
		        	_LocalWallAdapter.setList(((MyResult)result).ResultItems);
		        	
		        	// The restore runs only when items were added and the list held more than 2
		        	// before, so the first fill starts at the top.
		        	if (((MyResult)result).NewItemCount > 0 && ((MyResult)result).PreviousItemCount > 2)
		        	{
		        		if (IsReset)
		        			list_main.setSelectionFromTop(0,0);
		    			else
		    				list_main.setSelectionFromTop(index, top);
		        		
		        		// The banner appears only if the kept position is past row 3 and the user
		        		// is still on the local tab.
		        		if (list_main.getFirstVisiblePosition() > 3 && (_Mode == MODE_LOCAL))
		        			((FrameLayout)_View.findViewById(R.id.flo_newmessages)).setVisibility(View.VISIBLE);
		        	}

		    		if (IsReset)
		    			list_main.setSelectionFromTop(0,0);
		        	
		        	// The loader can finish after a tab switch; the cache and adapter still
		        	// update, but the shared empty and footer views change only for the matching
		        	// mode.
		        	if (_Mode == MODE_LOCAL)
		        	{
		        		
			        	if (((MyResult)result).ResultItems.size() == 0)
			        	{
			        		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
			        		TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
			        		txv_empty.setText(getActivity().getResources().getString(R.string.public_wall_local_empty));
			        	}
			        	else
			        		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
		        	}
				}
				else
					if (_Mode == MODE_LOCAL)
						((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);

				if (_Mode == MODE_LOCAL)
				{
					// No more pages removes the footer; otherwise it stays visible as the loading
					// hint.
					if (_NoMore_Local)
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
					}
					else
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
					
				}
				list_pull.onRefreshComplete();
				
				((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				AnimateControlsShow();
				AutoRefresh();
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			// Outside the try, so the flag is cleared even when showing the result fails.
			_Loading = false;
		}
	}
	
	/**
	 * Loads the user's own wall the same way as the local loader, with a stricter rule for the end
	 * of the list, and always brings the controls back when done.
	 */
	public class AsyncMyMessagesLoader extends AsyncTask {

		private boolean IsReset = false;

		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob = false;
			public boolean NextJobReset = false;
			public boolean NextJobStartup = false;
			public int NewItemCount = 0;
			public int PreviousItemCount = 0;
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try { 
				
				CommonBase.DebugLog("PublicWall", "Load MyWallMessages");
				_LastLoad = new Date().getTime();
				
				boolean loadup = (Boolean)params[0];
				boolean loaddown = (Boolean)params[1];
				boolean startup = (Boolean)params[2];
				
				ArrayList<FenvebexMessage> tempList = CommonBase.MyWallMessages;
				String lastMessageId = null,firstMessageId = null;
				Map loc = CommonBase.GetLocation(true);
				_LoadedLocation = loc;
				

				int newItemCount = 0;
				int startCount = 0;
				if (tempList != null)
					startCount = tempList.size();
				
				
				if (loadup && tempList != null && tempList.size() > 0)
					firstMessageId = tempList.get(0).identifier;

				if (loaddown && tempList!=null && tempList.size() > 0)
				{
					FenvebexMessage message = null;
					if (tempList.size() > 0)
						message = tempList.get(tempList.size() - 1);

					if (message != null)
						lastMessageId = message.identifier;
				}
				
				tempList = CommonBase.CurrentSync.GetMyWall(lastMessageId, firstMessageId);
				
				if (tempList!=null && tempList.size() > 0  && firstMessageId!=null)
				{
					for (int i=0; i<tempList.size(); i++)
					{
						FenvebexMessage elm = tempList.get(i);
						if (elm == null || elm.identifier == null)
							continue;
						else if (elm.identifier.equals(firstMessageId))
							break;
						else
							newItemCount++;
						
					}
				}

				// On load-down, fewer than 9 items also ends paging. Example: 8 returned sets the
				// flag even if the size grew.
				if ((loaddown && tempList == null) || (loaddown && tempList!=null && tempList.size() < 9) || (loaddown && tempList!=null && tempList.size() == startCount) )
					_NoMore_My = true;

				if (tempList!=null && tempList.size() > 2 )
					_Loaded = true;
				
				
				_LastLoaded = new Date().getTime();
				return new MyResult(tempList, false, false, false, newItemCount, startCount);

			 }
			 catch(Exception e){
			     CommonBase.DebugLog("Nearox -> PublicWall", e);
			 }
			 return null;

		}
		@Override
		protected void onPreExecute() {
			try
			{
				 _Loading = true;
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				// The footer is shown through runOnUiThread; onPreExecute already runs on the UI
				// thread.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try
						{
							((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
						}
						catch(Exception e)
						{
							CommonBase.DebugLog("PublicWall", e);
						}
					}});

			}
			catch(Exception e)
			{
				CommonBase.DebugLog("PublicWall", e);
			}

		}
		
		@Override
		protected void onPostExecute(Object result) {
			try
			{
				CommonBase.DebugLog("PublicWall", "Load MyMessages - finish");
				((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");

				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
						
				try
				{
					
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("PublicWall", e);
				}
				
	            list_main.setVerticalScrollBarEnabled(false);

	            if (result != null)
				{
					int index = list_main.getFirstVisiblePosition() + ((MyResult)result).NewItemCount;
					View V=list_main.getChildAt(0);
					
		        	int top = (V == null) ? 0 : V.getTop();		        	
		        	
		        	CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(((MyResult) result).ResultItems.size()));
		        	CommonBase.MyWallMessages = ((MyResult)result).ResultItems;
		        	_MyWallAdapter.setList(((MyResult)result).ResultItems);
		        	
		        	
		        	if (((MyResult)result).NewItemCount > 0 && ((MyResult)result).PreviousItemCount > 2)
		        	{
		        		if (IsReset)
		        			list_main.setSelectionFromTop(0,0);
		    			else
		    				list_main.setSelectionFromTop(index, top);
		        		
		        		if (list_main.getFirstVisiblePosition() > 3 && (_Mode == MODE_MY))
		        			((FrameLayout)_View.findViewById(R.id.flo_newmessages)).setVisibility(View.VISIBLE);
		        	}

		    		if (IsReset)
		    			list_main.setSelectionFromTop(0,0);

		        	// In my mode the footer is hidden after every load with a result, whether the
		        	// list is empty or not.
		        	if (_Mode == MODE_MY)
		        	{
		        		
			        	if (((MyResult)result).ResultItems.size() == 0)
			        	{
			        		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
			        		TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
			        		txv_empty.setText(getActivity().getResources().getString(R.string.public_wall_myposts_empty));
							((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
			        	}
			        	else
			        	{
			        		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
							((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
			        	}
		        	}
				}
				else
					if (_Mode == MODE_MY)
						((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				
				
				list_pull.onRefreshComplete();

				AnimateControlsShow();
				AutoRefresh();
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			_Loading = false;
		}
	}
	
	/**
	 * Loads the public wall. With no cache it fetches a startup list, and onPostExecute chains a
	 * second run. With a cache it anchors past the first two entries, fetches the new list (with
	 * the recommendation flag) and counts new items from index 2.
	 */
	public class AsyncPublicMessagesLoader extends AsyncTask {
		private boolean IsReset = false;
		
		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob = false;
			public boolean NextJobReset = false;
			public boolean NextJobStartup = false;
			public int NewItemCount = 0;
			public int PreviousItemCount = 0;
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;
			}			
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try { 
				 
				CommonBase.DebugLog("PublicWall", "Load PublicMessages");
				_LastLoad = new Date().getTime();
				
				boolean loadup = (Boolean)params[0];
				boolean loaddown = (Boolean)params[1];
				boolean startup = (Boolean)params[2];
				boolean refreshrecommendations = false;
				// The fourth parameter is optional; LoadItems and the chained run both pass it.
				if (params.length > 3)
					refreshrecommendations = (Boolean)params[3];
				
				ArrayList<FenvebexMessage> tempList = CommonBase.PublicWallMessages;
				String lastMessageId = null,firstMessageId = null;
				
				// With no cache the startup list is returned with NextJob and NextJobStartup set
				// and zero counts, and no anchors are used.
				if (tempList == null)
				{
					tempList=CommonBase.CurrentSync.GetPublicWallStartUp();
					int newItemCount = 0;
					int startCount = 0;
					return new MyResult(tempList, true, false, true, newItemCount, startCount);
				}
				else
				{
					Map loc = CommonBase.GetLocation(true);
					_LoadedLocation = loc;

					int newItemCount = 0;
					int startCount = 0;
					if (tempList != null)
						startCount = tempList.size();
					
					
					// Anchors skip indices 0 and 1: the up anchor is the entry at index 2, and
					// both anchors need more than 2 cached items.
					if (loadup && tempList != null && tempList.size() > 2)
						firstMessageId = tempList.get(2).identifier;

					if (loaddown && tempList!=null && tempList.size() > 2)
					{
						FenvebexMessage message = null;
						if (tempList.size() > 0)
							message = tempList.get(tempList.size() - 1);

						if (message != null)
						{
							// When the last entry has WallType 7, the one before it becomes the
							// down anchor.
							if (message.WallType == 7)
							{
								message = null;
								if (tempList.size() > 0)
									message = tempList.get(tempList.size() - 2);
							}
							
							if (message != null)
								lastMessageId = message.identifier;
						}
					}
					
					tempList = CommonBase.CurrentSync.GetPublicWall(lastMessageId, firstMessageId, refreshrecommendations);
					
					// Counts new items from index 2 on. Example: cache [a, b, m10, ...] and new
					// list [a, b, m12, m11, m10, ...] give 2.
					if (tempList!=null && tempList.size() > 2  && firstMessageId!=null)
					{
						for (int i=2; i<tempList.size(); i++)
						{
							FenvebexMessage elm = tempList.get(i);
							if (elm == null || elm.identifier == null)
								continue;
							else if (elm.identifier.equals(firstMessageId))
								break;
							else
								newItemCount++;
							
						}
					}

					// Cleared after every fetch made with a cache, so the recommendation animation
					// applies to just one load.
					CommonBase.PublicWallRecommendationAnimate = false;
					if ((loaddown && tempList == null) || (loaddown && tempList!=null && tempList.size() == startCount) )
						_NoMore_Public = true;

					if (tempList!=null && tempList.size() > 3 )
						_Loaded = true;
					
					
					_LastLoaded = new Date().getTime();
					return new MyResult(tempList, false, false, false, newItemCount, startCount);
				}

			 }
			 catch(Exception e){
			     CommonBase.DebugLog("Nearox -> PublicWall", e);
			 }
			 return null;
		}
		@Override
		protected void onPreExecute() {
			try
			{
				 _Loading = true;
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();

			}
			catch(Exception e)
			{
				CommonBase.DebugLog("PublicWall", e);
			}
			

		}
		
		/**
		 * Binds the list with the same position-keeping steps as the other loaders. Thresholds are
		 * 3 earlier items and row 4 for the banner. A startup result chains a second loader
		 * instead of ending the load.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean chained = false;
			try
			{
				CommonBase.DebugLog("PublicWall", "Load PublicMessages - finish");
				if (result != null && ((MyResult)result).ResultItems == null)
					result = null;
				
	            list_main.setVerticalScrollBarEnabled(false);

	            if (result != null)
				{
					
					// Example: first visible 5 and 2 new items put row 7 back at its old top
					// offset.
					int index = list_main.getFirstVisiblePosition() + ((MyResult)result).NewItemCount;
					View V=list_main.getChildAt(0);
					
		        	int top = (V == null) ? 0 : V.getTop();		        	
		        	
		        	CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(((MyResult) result).ResultItems.size()));
		        	CommonBase.PublicWallMessages = ((MyResult)result).ResultItems;
		        	_PublicWallAdapter.setList(((MyResult)result).ResultItems);
		        	
		        	if (((MyResult)result).NewItemCount > 0 && ((MyResult)result).PreviousItemCount > 3)
		        	{
		        		if (IsReset)
		        			list_main.setSelectionFromTop(0,0);
		    			else
		    				list_main.setSelectionFromTop(index, top);
		        		
		        		if (list_main.getFirstVisiblePosition() > 4 && (_Mode == MODE_PUBLIC))
		        			((FrameLayout)_View.findViewById(R.id.flo_newmessages)).setVisibility(View.VISIBLE);
		        	}

		    		if (IsReset)
		    			list_main.setSelectionFromTop(0,0);		    		
		    		if (_Mode == MODE_PUBLIC)
		    		{
		        	
			        	if (((MyResult)result).ResultItems.size() == 0)
			        	{
			        		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
			        		TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
			        		txv_empty.setText(getActivity().getResources().getString(R.string.public_wall_local_empty));
			        	}
			        	else
			        		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
		    		}
				}
	            else
	            {
		        	if (_Mode == MODE_PUBLIC)
		        		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
	            }
	            
	            if (_Mode == MODE_PUBLIC)
	            {
					if (_NoMore_Public)
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
					else
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
	            }

				list_pull.onRefreshComplete();
				// The chained run passes up and down as false, so with the cache now set it
				// fetches the full list with no anchors.
				if (result != null && ((MyResult)result).NextJob)
				{
					chained = true;
					AsyncPublicMessagesLoader asyncLoader = new AsyncPublicMessagesLoader();
					if (android.os.Build.VERSION.SDK_INT >= 11)
						asyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, false, ((MyResult)result).NextJobStartup, false);
					else
						asyncLoader.execute(false, false, ((MyResult)result).NextJobStartup, false);							
				}
				else
				{
					((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					AnimateControlsShowIfNeeded();
					AutoRefresh();
				}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			// The action bar spinner is hidden on every path, including chained and failed ones.
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).HideActionBarProgressBar();
			// executeOnExecutor runs the chained loader's onPreExecute before returning, so the
			// _Loading flag that loader has just set is left for it to clear.
			if (!chained)
				_Loading = false;
		}
	}
	
	/**
	 * Downloads the image given as params[0], records it as a previous chat image and sends it
	 * with params[1] as text. Unlike the composer's post, the photo goes to the service as raw
	 * bytes under "photo".
	 */
	public class AsyncDownloadAndSendPicture extends AsyncTask {
		ChatViewHolder viewHolder = null;
		@Override
		protected Object doInBackground(Object... params) {
			try {
				File downloadedFile = NearoxApi.DownloadWebDataToFile(params[0].toString());
				
				
				byte[] photoToSend = CommonBase.ReadFile(downloadedFile);
				CommonBase.CurrentSync.AddPreviousChatImage(downloadedFile.getAbsolutePath());

				Bundle data = new Bundle();
				data.putString("type", "photo");
				data.putBoolean("ispublic", true);
				data.putString("text", params[1].toString());
				data.putBoolean("gps", false);
				// The whole file is read into memory and placed in the bundle.
				data.putByteArray("photo", photoToSend);				
				AppService.NotifyService(AppService.CMD_MSG_SEND, data);
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("Nearox -> Community", "Error: " + e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper)getActivity()).ShowProgressBar();
		}
		/**
		 * Runs whatever the background step did: clears the message box and hides the progress
		 * bar.
		 */
		@Override
		protected void onPostExecute(Object result) {
			EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
			etx_message.setText("");
			((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
			
		}
	}
	
	/**
	 * Handles only the IME search action, by hiding the keyboard and reporting it handled; every
	 * other action returns false.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean _handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				_handled = true;
			}
			return _handled;
		}
	} 
	
	/**
	 * Reports every editor action as unhandled, so the default behaviour runs.
	 */
	class SendOnEditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean _handled = false;
			return _handled;
		}
	} 

	/**
	 * Decides whether a full reload is needed: nothing loaded and no load running, the last load
	 * more than 3 hours old (10800 s), a changed location provider, or a move of more than 500 by
	 * GetDistance from the last loaded location.
	 */
	public class AsyncRefreshCheck extends AsyncTask
	{
		String reason = "";
		@Override
		protected Object doInBackground(Object... params) {
			
			try
			{
				// The first two rules need no location, so they are checked before the location is
				// read.
				if (!_Loaded && !_Loading)
					return true;
				else if (_LastLoaded > 0 && (((new Date()).getTime() - _LastLoaded) / 1000) > (3 * 60) * 60)
					return true;
				else if (_LoadedLocation!=null)
				{
					Map location = CommonBase.GetLocation(false);
					if (location != null)
					{
						if (!location.get("provider").toString().equals(_LoadedLocation.get("provider").toString()))
						{
							reason = "FULLREFRESH CAUSE OF location provider changed from " + _LoadedLocation.get("provider").toString() + " to " + location.get("provider").toString();
							CommonBase.DebugLog("PublicWall", reason);
							return true;
						}
						else if (_LoadedLocation != null && MyLocationManager.GetDistance(Double.parseDouble(location.get("geo_lat").toString()), Double.parseDouble(location.get("geo_lng").toString()), Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 500)
						{
							reason = "FULLREFRESH CAUSE OF new location distance: " + String.valueOf(MyLocationManager.GetDistance(Double.parseDouble(location.get("geo_lat").toString()), Double.parseDouble(location.get("geo_lng").toString()), Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString())));
							CommonBase.DebugLog("PublicWall", reason);
							return true;
						}
					}
				}
			}
			catch(Exception e)
			{
				reason = "EXCEPTION: " + e.getMessage();
				CommonBase.DebugLog(null, e);
			}
			return false;

		}

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the unboxing cannot meet null. True
			// clears the public cache and fully reloads the current mode.
			if ((Boolean)result)
			{
				
				CommonBase.PublicWallMessages = null;
				LoadItems(false, false);
			}
		}
	}

	/**
	 * Deletes a message through the API in the background and returns its id, or null on failure.
	 */
	public class AsyncDeleteMessage extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			try { 
				NearoxApi.DeleteMessage(params[0].toString());
				
				 return params[0].toString();
			 }
			 catch(Exception e){
			     CommonBase.DebugLog("Nearox -> Community", "Error: " + e.getMessage());
			 }
			return null;
		}
		@Override
		protected void onPreExecute() {
		}
		
		/**
		 * Removes the id from the adapter of the mode active when the call finishes; a null id
		 * throws here and is logged, so a failed delete leaves the list as it was.
		 */
		@Override
		protected void onPostExecute(Object result) {
			try
			{
				if (_Mode == MODE_PUBLIC)
					_PublicWallAdapter.removeItem(result.toString());
				else if (_Mode == MODE_LOCAL)
					_LocalWallAdapter.removeItem(result.toString());
				else
					_MyWallAdapter.removeItem(result.toString());
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
		}
	}
}
