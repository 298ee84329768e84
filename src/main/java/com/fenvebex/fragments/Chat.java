/*
 * Displays and drives a one-to-one conversation with a single profile. AsyncListItemLoader pulls
 * the message list from CommonBase.CurrentSync, and ListAdapter turns each message map into a left
 * or right bubble holding text, map, image, audio, video or stamp content. Outgoing text, photo,
 * video, GPS, audio and stamp messages are packed into Bundles and handed to
 * AppService.NotifyService with CMD_MSG_SEND. The partner is set through the argument constructor
 * or SetProfile, but onCreateView must already have run for SetProfile, LoadItems and the send
 * paths, because they all reach widgets through _View and adapter. BUTTON_MODE, _MessageImage and
 * CommonBase.NewUploadImage together record what the send button does and whether a photo is
 * waiting, while pickers started on the host activity report back through onActivityResult by
 * request code.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.fenvebex.activities.ChatAttachmentGPS;
import com.fenvebex.activities.ChatAttachmentImage;
import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.activities.ChatAttachmentVideo;
import com.fenvebex.activities.ChatPreviousImages;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.ProfileImages;
import com.fenvebex.activities.Register;
import com.fenvebex.activities.RegisterConfirm;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DoneOnEditorActionListener;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment hooks used by the host: onFirstShow forces the first load, onShow reloads and reapplies
 * the partner rules, NotifyMe reloads and scrolls down, and GetActionBarSettings picks the action
 * bar layout from the REFERENCE argument.
 */
public class Chat extends BaseFragment  {
	
	//Intent request codes
    private static final int ACTION_TAKE_PICTURE = 1;
    private static final int ACTION_SELECT_PICTURE = 2;
    private static final int ACTION_TAKE_AUDIO = 3;
    private static final int ACTION_TAKE_VIDEO = 4;
    private static final int ACTION_GET_GPS = 5;
    private static final int ACTION_SELECT_PREVIOUS = 6;
    private static final int ACTION_SELECT_STAMP = 7;
    private static final int ACTION_RECORD_VIDEO = 12;
    /**
     * Codes 8, 9 and 11 are passed when a message's image, video or location is opened from the
     * list. onActivityResult reacts only to code 8, and only when that viewer returns result code
     * 9.
     */
    private static final int ACTION_DISPLAY_ATTACHMENT_IMAGE = 8;
    private static final int ACTION_DISPLAY_ATTACHMENT_VIDEO = 9;
    private static final int ACTION_CROP_NEW = 10;
    private static final int ACTION_DISPLAY_ATTACHMENT_GPS = 11;
    private static final int ACTION_DISPLAY_ATTACHMENT_AUDIO = 12;
    
    /**
     * Send-button states kept in BUTTON_MODE. Mode 1 shows the stamp label and opens the stamp
     * picker, mode 2 shows the send label on the active colour, and mode 3 shows the cancel label.
     * Several places assign the literals 1, 2 and 3 directly, so these values must stay in step
     * with them.
     */
    private static final int BUTTON_MODE_STAMP = 1;
    private static final int BUTTON_MODE_SEND = 2;
    private static final int BUTTON_MODE_CANCEL = 3;
	

	static final String ARG_POSITION = "position";
    int mCurrentPosition = -1;
    
    /**
     * Root of the inflated chat layout. Almost every method finds its widgets through it, so a
     * call that reaches it before onCreateView has run throws a NullPointerException, which the
     * surrounding catch only logs.
     */
    private View _View = null;
    private ListView list_main = null;
    private PullToRefreshListView list_pull = null;
    /**
     * Guard for LoadItems. It is set when a load starts, set again in the loader's onPreExecute,
     * and cleared at the end of AsyncListItemLoader.onPostExecute. A non-forced request made while
     * a load is in flight is therefore dropped rather than queued.
     */
    private boolean loading = false;
    private ListAdapter adapter = null;
    
    /**
     * Id of the conversation partner. It selects the chat in CurrentSync, is compared against
     * three fixed ids and the own id to choose the composer rules, and becomes the "recipient" of
     * every outgoing Bundle.
     */
    public String _ProfileId = null;
    private String _ProfileNick = null;
    private FenvebexCustomer _Profile = null;
    /**
     * Rewritten by getView for each bound row and by the list loader from the first message. These
     * fields reflect whichever row or load touched them last, and getView copies _SenderId into
     * each holder.
     */
    private String _SenderId = null;
    private String _SenderNick = null;
    /**
     * Both start as the same noimage bitmap from onCreateView and are replaced by the thumbnails
     * that AsyncLoadProfile downloads.
     */
    private Bitmap _ProfileImage = null;
    private Bitmap _MyProfileImage = null;
    private String _ProfilePayloads = null;
    private AsyncListItemLoader _Loader = null;
    
    private TableLayout tlo_attachments = null;
    private ImageView imv_attachment = null;
    /**
     * True while the attachment panel is slid up. Each open or close pairs an animation between
     * bottom margins 0 and -180 dips with swapping the paperclip and delete icons, and the send
     * paths close the panel.
     */
    private boolean AttachmentVisible = false;
    private boolean _EditOnStart = false;
    
    /**
     * Filled only when REFERENCE is "PublicWallComments", from the messageId, originalSenderId and
     * FenvebexMessage arguments.
     */
    private String _CommentMessageId = null;
    private String _CommentSenderId = null;
    private FenvebexMessage _CommentMessage = null;
    private int _CurrentListPosition = 0;
    private ProgressBar _ProgressLoader = null;
    
	/**
	 * Audio playback state shared between AsyncPlayAudio runs. CurrentPlayingAudio holds the id of
	 * the playing message (null means idle), AttachmentPlayer holds the MediaPlayer, and
	 * CurrentPlayingAudioButton holds the icon to flip back to play. getView also reads
	 * CurrentPlayingAudio to draw pause on the playing row.
	 */
	private MediaPlayer AttachmentPlayer = null;
	private String CurrentPlayingAudio = null;
	private ImageView CurrentPlayingAudioButton = null;
	private ImageView AttachmentPlayerButton = null;

	/**
	 * _Loaded stays false until a list load has called GetChat, and while it is false LoadItems
	 * shows the host's progress bar. SetProfile resets it, so switching to a new partner shows
	 * progress again.
	 */
	private boolean _Loading = false;
	private boolean _Loaded = false;
	/**
	 * Static, so the capture files are shared by every Chat instance. Attachment_Photo is created
	 * when a picture source is chosen and is read back in the ACTION_CROP_NEW result.
	 */
	private static File Attachment_Photo = null;
	private static File Attachment_Video = null;
	private static File Attachment_Audio = null;
	/**
	 * Also static. _ImageAttachmentAlert is rebuilt in each onCreateView with the newest view's
	 * context and listener, so the most recently created view owns it.
	 */
	private static AlertDialog _ImageAttachmentAlert = null;
	private static AlertDialog _RegisterAlert = null;
	private static AlertDialog _ChatActionAlert = null;
	private String _ActivityReference = null;
	/**
	 * True while a photo in CommonBase.NewUploadImage waits to be sent. It keeps the send button
	 * in send mode even with an empty text field and routes SendMessage to the photo branch.
	 * AsyncSendMessage.onPreExecute and the remove-picture dialog clear it.
	 */
	private boolean _MessageImage = false;
	private int BUTTON_MODE = BUTTON_MODE_STAMP;
	private HashMap<String, Object> _ContextMenuMessage = null;
  
    public Chat()
    {
    	_ActivityReference = null;
    	_ProfileId = null;
    	_ProfileNick = null;
    	_ProfilePayloads = null;
    }
    
    
    /**
     * Reads REFERENCE, profileId and profileNick with toString(). A missing key throws inside the
     * try, leaving the later fields unset and producing only a log entry. profilePayloads is
     * optional and becomes "" when absent.
     */
    public Chat(HashMap<String, Object> arguments){
    	try {
	    	_Loaded = false;
	    	_ActivityReference = arguments.get("REFERENCE").toString();
	    	_ProfileId = arguments.get("profileId").toString();
	    	_ProfileNick = arguments.get("profileNick").toString();
	    	_ProfilePayloads = arguments.get("profilePayloads") != null ? arguments.get("profilePayloads").toString() : "";
	    	
	    	_EditOnStart = arguments.containsKey("EDITMODE");
	    	
	    	if(_ActivityReference != null && _ActivityReference.equals("PublicWallComments")){
	    		_CommentMessageId = arguments.get("messageId").toString();
	    		_CommentSenderId = arguments.get("originalSenderId").toString();
	    		_CommentMessage = (FenvebexMessage)arguments.get("FenvebexMessage");
	    	}
	    	
    		// A profile object passed in is used as is; otherwise it is taken from ProfileCache.
    		// It may still be null, and later code checks for that before using it.
    		if(arguments.containsKey("FenvebexCustomer")){
    			_Profile = (FenvebexCustomer)arguments.get("FenvebexCustomer");
    		} else {
    			_Profile = ProfileCache.GetProfile(_ProfileId, true, false);
    		}
    		
	    	_ActivityReference.equals("C2DM");
	    	
	    	//Modus der EditeText Kontrollen setzen
	    	if(_View != null){
		        EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
		    	// With EDITMODE the message field takes focus and toggleSoftInput flips the
		    	// keyboard's visibility. Without it, focus is cleared so the keyboard stays down.
		    	if(_EditOnStart){
		    		etx_message.requestFocus();
		    		InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		    		imgr.toggleSoftInput(0, 0);
		    	} else {
		    		etx_message.clearFocus();
		    	}
	    	}
	    	
	     } catch (Exception ex)
	        {
	     		CommonBase.DebugLog("Chat", ex);
	        }
  }
    
    /**
     * Host notification hook; what and data are ignored. The reload asks to scroll down, but it is
     * not forced, so it does nothing if a load is already running. The posted selection still
     * moves to the end of the current list.
     */
    @Override
    public void NotifyMe(int what, Bundle data)
    {
        try
		{
        	LoadItems(false, false, true);
        	
        	getActivity().runOnUiThread(new Runnable() {
	            public void run() {
	                try
	        		{
		            	// post defers the selection until the list has handled pending changes and
		            	// layout. ListView selection positions count the list's header rows as
		            	// well as the messages.
		            	list_main.post(new Runnable() {
						    @Override
						    public void run() {
						    	// Select the last row so it will scroll into view...
						    	list_main.setSelection(adapter.getCount());
						    }
						});
		      
	        		} catch (Exception ex)
	        		{
	        			CommonBase.DebugLog("Chat", ex);
	        		}
	            }
	        });
		} catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
    }
    
    /**
     * Default composer state: everything enabled and both overlays hidden. With the nearoxDemoMode
     * setting, HandleDemo then disables the composer again and shows its overlay, so these two
     * steps must stay in this order.
     */
    private void HandleNormalUser()
    {
		try {
	    	((TTFEditText) _View.findViewById(R.id.etx_message)).setEnabled(true);
	    	((FrameLayout) _View.findViewById(R.id.flo_send)).setEnabled(true);
	    	((ImageView) _View.findViewById(R.id.imv_attachment)).setEnabled(true);
	    	((FrameLayout) _View.findViewById(R.id.flo_chat_disabler)).setVisibility(View.GONE);
	    	((FrameLayout) _View.findViewById(R.id.flo_chat_register)).setVisibility(View.GONE);
	    	((FrameLayout) _View.findViewById(R.id.flo_block)).setEnabled(true);
	    	((FrameLayout) _View.findViewById(R.id.flo_flag)).setEnabled(true);
	    	if(CommonBase.AppSettings.getBoolean("nearoxDemoMode", false)) HandleDemo();
		} catch(Exception ex){
			CommonBase.DebugLog("Chat", ex);
		}
    }

    /**
     * Used by AsyncLoadProfile when the partner profile is marked deleted. Blocking, flagging and
     * writing are switched off, and the overlay explains that no answer is possible.
     */
    private void HandleDeletedUser()
    {
		try {
	    	((FrameLayout) _View.findViewById(R.id.flo_block)).setEnabled(false);
	    	((FrameLayout) _View.findViewById(R.id.flo_flag)).setEnabled(false);
	    	((TTFEditText) _View.findViewById(R.id.etx_message)).setEnabled(false);
	    	((FrameLayout) _View.findViewById(R.id.flo_send)).setEnabled(false);
	    	((ImageView) _View.findViewById(R.id.imv_attachment)).setEnabled(false);
	    	TextView txv_chat_disabler = ((TTFTextView) _View.findViewById(R.id.txv_chat_disabler));
	    	txv_chat_disabler.setText(getResources().getString(R.string.chat_no_answer_possbile_deleted));
	    	((FrameLayout) _View.findViewById(R.id.flo_chat_disabler)).setVisibility(View.VISIBLE);
		} catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
    }
    
    /**
     * Rules for the three fixed partner ids. Blocking and flagging are off in both modes. Outside
     * demo mode the composer is locked behind the no-answer overlay; in demo mode it is also
     * locked, but the register overlay is shown instead and opens registration.
     */
    private void HandleSupportUser(boolean demoMode)
    {
		try {
	    	((FrameLayout) _View.findViewById(R.id.flo_block)).setEnabled(false);
	    	((FrameLayout) _View.findViewById(R.id.flo_flag)).setEnabled(false);
	    	
	    	if(!demoMode){
		    	((TTFEditText) _View.findViewById(R.id.etx_message)).setEnabled(false);
		    	((FrameLayout) _View.findViewById(R.id.flo_send)).setEnabled(false);
		    	((ImageView) _View.findViewById(R.id.imv_attachment)).setEnabled(false);
		    	TextView txv_chat_disabler = ((TTFTextView) _View.findViewById(R.id.txv_chat_disabler));
		    	txv_chat_disabler.setText(getResources().getString(R.string.chat_no_answer_possbile));
		    	((FrameLayout) _View.findViewById(R.id.flo_chat_disabler)).setVisibility(View.VISIBLE);
	    	} else {
	    		((TTFEditText) _View.findViewById(R.id.etx_message)).setEnabled(false);
		    	((FrameLayout) _View.findViewById(R.id.flo_send)).setEnabled(false);
		    	((ImageView) _View.findViewById(R.id.imv_attachment)).setEnabled(false);
		    	
	    		FrameLayout flo_chat_register = ((FrameLayout) _View.findViewById(R.id.flo_chat_register));
	    		flo_chat_register.setVisibility(View.VISIBLE);
	    		// waitingForActivation is read at click time, so a registration started after the
	    		// overlay appeared sends the user to RegisterConfirm instead of Register.
	    		flo_chat_register.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
		        		boolean registerWaiting = CommonBase.AppSettings.getBoolean("waitingForActivation", false);
		        		if(!registerWaiting){
			            	Intent intent = new Intent(_View.getContext(), Register.class);
			            	_View.getContext().startActivity(intent);
		        		} else {
			            	Intent intent = new Intent(_View.getContext(), RegisterConfirm.class);
			            	_View.getContext().startActivity(intent);
		        		}
	            	}
	    		});
	    	}
		} catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
    }
    
    /**
     * Applied when the partner id equals the signed-in profile's id: nothing can be written,
     * blocked or flagged.
     */
    private void HandleOwnUser()
    {
		try {
	    	((TTFEditText) _View.findViewById(R.id.etx_message)).setEnabled(false);
	    	((FrameLayout) _View.findViewById(R.id.flo_send)).setEnabled(false);
	    	((ImageView) _View.findViewById(R.id.imv_attachment)).setEnabled(false);
	    	TextView txv_chat_disabler = ((TTFTextView) _View.findViewById(R.id.txv_chat_disabler));
	    	txv_chat_disabler.setText(getResources().getString(R.string.chat_no_answer_possbile));
	    	((FrameLayout) _View.findViewById(R.id.flo_chat_disabler)).setVisibility(View.VISIBLE);
	    	((FrameLayout) _View.findViewById(R.id.flo_block)).setEnabled(false);
	    	((FrameLayout) _View.findViewById(R.id.flo_flag)).setEnabled(false);
		} catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
    }

    /**
     * Demo-mode lock for ordinary partners. The composer is disabled, and the overlay text depends
     * on whether a registration is waiting for confirmation.
     */
    private void HandleDemo()
    {
		try {
    		((TTFEditText) _View.findViewById(R.id.etx_message)).setEnabled(false);
			((FrameLayout) _View.findViewById(R.id.flo_send)).setEnabled(false);
			((ImageView) _View.findViewById(R.id.imv_attachment)).setEnabled(false);	    			
			TextView txv_chat_disabler = ((TTFTextView) _View.findViewById(R.id.txv_chat_disabler));
			boolean registerWaiting = CommonBase.AppSettings.getBoolean("waitingForActivation", false);
			if(registerWaiting){
				txv_chat_disabler.setText(getResources().getString(R.string.registration_waiting_confirmation_title));
			} else {
				txv_chat_disabler.setText(getResources().getString(R.string.message_composer_needs_registration));
			}
			
			final FrameLayout flo_chat_disabler = (FrameLayout) _View.findViewById(R.id.flo_chat_disabler);
			flo_chat_disabler.setBackgroundColor(Color.parseColor("#98d80556"));
			flo_chat_disabler.setVisibility(View.VISIBLE);
			// Tapping anywhere on the overlay re-checks the setting and opens Register or
			// RegisterConfirm, the same way the support-user overlay does.
			flo_chat_disabler.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
	        		boolean registerWaiting = CommonBase.AppSettings.getBoolean("waitingForActivation", false);
	        		if(!registerWaiting){
		            	Intent intent = new Intent(_View.getContext(), Register.class);
		            	_View.getContext().startActivity(intent);
	        		} else {
		            	Intent intent = new Intent(_View.getContext(), RegisterConfirm.class);
		            	_View.getContext().startActivity(intent);
	        		}
            	}
    		});
		} catch(Exception ex){
			CommonBase.DebugLog(null, ex);
		}
    }

    
    /**
     * Starts one AsyncListItemLoader for the current partner. scrolldown travels as the loader's
     * second argument and decides whether the list jumps to the end instead of restoring the
     * previous scroll position.
     */
    private void LoadItems(boolean resync, boolean force, boolean scrolldown) {
    	try
        {
			// force bypasses the loading guard. onFirstShow passes true, so the first load runs
			// even if the flag is already set.
			if (!loading || force) {
				loading = true;
				
				// Progress is shown only before the first successful load; later refreshes update
				// the list quietly.
				if(!_Loaded){
					if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
						((SlidingWrapper)getActivity()).ShowProgressBar();
					}
				}
				
				CommonBase.DebugLog("Nearox -> Chat", "LoadItems");
				AsyncListItemLoader loader = new AsyncListItemLoader(this._ProfileId); 
				
        		// From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR lets the load run in
        		// parallel instead of waiting behind other AsyncTasks on the default serial
        		// executor. Older platforms only offer execute.
        		if(android.os.Build.VERSION.SDK_INT >= 11){
        			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resync, scrolldown);
        		} else {
        			loader.execute(resync, scrolldown);
        		}
			}
        }
        catch (Exception ex)
        {
        	CommonBase.DebugLog("Chat", "LoadItems", ex);
        }
    }
    
	/**
	 * Opens the photo-effects editor on CommonBase.NewUploadImage. When editing completes, the
	 * edited JPEG overwrites that same file, is shown as the attachment thumbnail, and the send
	 * button switches to send mode. Cancelling keeps the file but does not mark an image as
	 * pending.
	 */
	private void HandleUploadByRadium(){
    	try 
    	{
    		R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
    		// The SDK is enabled with the keys from resources only when
    		// CommonBase.PhotoeffectsInitialised is false. This method reads that flag but does
    		// not set it.
    		if(!CommonBase.PhotoeffectsInitialised){
				sdk.enable(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.radiumkey), getResources().getString(R.string.playstorekey), 0);
				String[] customTabs = { "filterpacks","borderpacks", "textpacks", "drawpacks" };
				sdk.setCustomTabs(customTabs);
    		}
			
			//Vorschaubild mit richtiger Drehung versehen
			int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());
			Bitmap imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
			if(imageBitmap != null && angle != 0){
				Matrix mat = new Matrix();
				mat.postRotate(angle);
				// createBitmap with the rotation matrix returns a new bitmap, so the unrotated one
				// is recycled at once to free its pixel memory.
				Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
				imageBitmap.recycle();
				imageBitmap = correctBmp;
			}
			
			sdk.launchPhotoEffects(getActivity().getApplicationContext(), imageBitmap,true, new R1PhotoEffectsSDK.PhotoEffectsListener(){
					@Override
					public void onEffectsComplete(Bitmap editedImage) {
						if(editedImage != null){
					        try {
					        	// The file write runs on a new thread so compressing a full image
					        	// does not block the UI thread. View changes are posted back with
					        	// runOnUiThread because widgets may only be touched on that
					        	// thread.
					        	Thread editThread = new Thread(new Runnable(){
					        		public void run() {
					        			try
							        	{
					        		        FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
					        		        editedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					        		        fos.close();
					        		        
					        		        // Set on the worker thread before the UI updates are
					        		        // posted, so a send tap after the thumbnail appears
					        		        // already sees the pending image.
					        		        _MessageImage = true;
					        		        // ParamizedRunnable carries the edited bitmap as
					        		        // Argument so the UI-thread code can wrap it in a
					        		        // drawable for the thumbnail frame.
					        		        getActivity().runOnUiThread(new ParamizedRunnable(editedImage) {
					        		            public void run() {
						        		        	FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
						        		        	flo_imv_attachment.setBackgroundDrawable(new BitmapDrawable((Bitmap)Argument));
					        		            }
					        		        });
							            	
							            	getActivity().runOnUiThread(new Runnable() {
									            public void run() {
									                try
											        {
									            		BUTTON_MODE = 2;
									                	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
									                	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
									                	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
									                	txv_send.setText(getResources().getString(R.string.send));
											        } catch(Exception ex)
											        {
											        	CommonBase.DebugLog("Chat", ex);
											        }
									            }
									        });
							        	}catch (Exception ex)
									    {
											CommonBase.DebugLog(null, ex);
									    }
					        		}
					        	});
					        	editThread.start();
					        } catch(Exception ex){
					        	CommonBase.DebugLog("Picture", ex);
					        }
					    }
					}
					@Override
					public void onEffectsCanceled(){
					}
				});
			
		}
	    catch(Exception ex)
	    {
			CommonBase.DebugLog("HandleImageByRadium", ex);
	    }
   	}

    
	/**
	 * Dispatches picker and viewer results by request code. Each case catches and logs its own
	 * exceptions and then returns normally. The capture, selection and previous-image cases only
	 * prepare a pending picture, while the audio, video, GPS, stamp and crop cases send right
	 * away.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {    	
		switch (requestCode) {
			case ACTION_TAKE_PICTURE:
	    		try
	    		{
	    			// A camera result becomes CommonBase.NewUploadImage in one of three ways.
	    			// Without a Uri, the thumbnail bitmap in the "data" extra is written out. With
	    			// a Uri, the file at the path MediaStore reports is copied. When the query
	    			// yields no cursor, the Uri's own path is copied, but only if the target file
	    			// does not exist yet.
	    			if (resultCode == Activity.RESULT_OK) {
	    				if(data != null){
	    					Uri selectedImage = data.getData();
	    				    if(selectedImage == null)
	    				    {
	    				    	Bitmap photo = (Bitmap) data.getExtras().get("data");
	    				    	
	    				        FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
	    				        // PNG is lossless, so the quality value 100 has no effect. The
	    				        // bitmap is recycled only after the file is written.
	    				        photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    				        fos.close();
	    				    	
	    				    	photo.recycle();
	    				    	
	    				    } else {
				    			String[] filePathColumn = { MediaStore.Images.Media.DATA };
				    			Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				    			//Konnte Dateipfad abgefragt werden?
				    			if (cursor == null) {
				    				// Without a cursor the copy happens only if no target file
				    				// exists, so a file already present at NewUploadImage is kept.
				    				if(CommonBase.NewUploadImage == null || !CommonBase.NewUploadImage.exists()){
				    					File orignalphoto = new File(selectedImage.getPath());
				    					CommonBase.CopyFile(orignalphoto, CommonBase.NewUploadImage);
				    				}
				    			} else {
				    				// Only the first row's DATA column is read, and the cursor is
				    				// closed right after so it is not leaked.
				    				cursor.moveToFirst();
					    			String imageFilePath = cursor.getString(0);
					    			cursor.close();
					    			
					    			//Copy to private directory
					    			File orignalphoto = new File(imageFilePath);
					    			CommonBase.CopyFile(orignalphoto, CommonBase.NewUploadImage);
				    			}
	    				    }
		    			}
	    				
	    				CommonBase.DisableWarmstartDetection = true;
	    				
	    	    		CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - calling crop");
	    	    		
	    	    		// The editor starts only for a file that really exists; a failed copy ends
	    	    		// the flow with nothing pending.
	    	    		if(CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists()){
	    	    			//Picture Effects
	    	    			HandleUploadByRadium();
	    	    		}
	    			}
	    		}
	    		catch (Exception ex)
	    		{
	    			CommonBase.DebugLog("Chat", "onActivityResult", ex);
	    		}
                break;
			
			case ACTION_SELECT_PICTURE:
	    		try
	    		{
	    			if (resultCode == Activity.RESULT_OK) {
	    				if (data != null) {
	    					Uri uri = data.getData();
			    			if (uri != null) {
			    				CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: " + uri.toString());
			    				
			    				// A fresh temporary file replaces the one the dialog prepared. The
			    				// gallery item's path from GetImagePath is copied into it so later
			    				// steps work on a private file.
			    				CommonBase.NewUploadImage = CommonBase.GetTempFile();
				    			
				    			//Use a new file to transfer the selected image
				    			File filePath = new File(CommonBase.GetImagePath(getActivity(), uri));
				    			CommonBase.CopyFile(filePath, CommonBase.NewUploadImage);

				    			if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists()) {
									//Picture Effects
									HandleUploadByRadium();
				    			}
			    			
		    				}
	    				}
	    			}
	    		}
	    		catch (Exception ex)
	    		{
	    			CommonBase.DebugLog("Chat", "onActivityResult", ex);
	    		}
                break;

			//Audio
            case ACTION_TAKE_AUDIO:
        		try
				{
        			// When the expected audio file is missing, the path of the returned Uri is
        			// used instead. The whole file is then read into a byte array and sent as an
        			// "audio" message together with the field's current text.
        			if(!Attachment_Audio.exists()){
        				Uri audioUri = data.getData();
        			    Attachment_Audio = new File(audioUri.getPath());
        			}
            		if(Attachment_Audio.exists()){
	            		final EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
	            	    // The text is read on the UI thread and captured as a final string,
	            	    // because the background thread must not touch the EditText.
	            	    final String msgText = etx_message.getText().toString();
	            		Thread sendThread = new Thread(new Runnable(){
							public void run() {
								Bundle data = new Bundle();
		    	           		data.putString("type", "audio");
		    	           		data.putString("recipient", _ProfileId);
		    	           		data.putString("text", msgText);
		    	           		data.putBoolean("gps", false);
		    	           		data.putByteArray("audio", CommonBase.ReadFile(Attachment_Audio));
		    	           		AppService.NotifyService(AppService.CMD_MSG_SEND, data);
							}
	            		});
	            		sendThread.start();
            		}

	            	// Attachment sends close the panel the same way: animate from margin 0 to -180
	            	// dips, restore the paperclip icon and clear AttachmentVisible.
	            	tlo_attachments.startAnimation(makeAnimation(0, -180));
			        imv_attachment.setImageResource(R.drawable.chat_paperclip);
			        AttachmentVisible = false;
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
                break;
            //Movie
            case ACTION_TAKE_VIDEO:
				try
				{
					// Copies the recorded video from the returned Uri into
					// CommonBase.NewUploadImage, the mp4 temp file prepared by the video button,
					// then sends its local path as "video_local". A FileNotFoundException is only
					// printed, and the exists check then decides whether anything is sent.
					if (resultCode == Activity.RESULT_OK) {
						Uri videoUri = data.getData();
						InputStream in = null;
						try {
							in = getActivity().getContentResolver().openInputStream(videoUri);
							CommonBase.SaveStream(in, CommonBase.NewUploadImage);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

						if(CommonBase.NewUploadImage.exists()){
							final TTFEditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
			            	final String msgText = etx_message.getText().toString();
							Thread sendThread = new Thread(new Runnable(){
								public void run() {
									Bundle data = new Bundle();
			    	           		data.putString("type", "video");
			    	           		data.putString("recipient", _ProfileId);
			    	           		data.putString("text", msgText);
			    	           		data.putBoolean("gps", false);
			    	           		data.putString("video_local", CommonBase.NewUploadImage.getAbsolutePath());
			    	           		AppService.NotifyService(AppService.CMD_MSG_SEND, data);
								}
		            		});
		            		sendThread.start();
			            	etx_message.setText("");
			            	tlo_attachments.startAnimation(makeAnimation(0, -180));
			    	        imv_attachment.setImageResource(R.drawable.chat_paperclip);
			    	        AttachmentVisible = false;
						}
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
                break;
                
            case ACTION_GET_GPS:
            	try
				  {
					// Only result code 2 from ChatAttachmentGPS sends. The message is a "default"
					// message with the gps flag set and the current text; no coordinates are added
					// here.
					if(resultCode == 2){
						final TTFEditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
		            	final String msgText = etx_message.getText().toString();
						Thread sendThread = new Thread(new Runnable(){
							public void run() {
								Bundle data = new Bundle();
		    	           		data.putString("type", "default");
		    	           		data.putString("recipient", _ProfileId);
		    	           		data.putString("text", msgText);
		    	           		data.putBoolean("gps", true);
		    	           		AppService.NotifyService(AppService.CMD_MSG_SEND, data);
							}
						});
						sendThread.start();
		            	etx_message.setText("");
		            	tlo_attachments.startAnimation(makeAnimation(0, -180));
			    	    imv_attachment.setImageResource(R.drawable.chat_paperclip);
			    	    AttachmentVisible = false;
		            }
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
                break;
    
            case ACTION_SELECT_PREVIOUS:
            	// Any positive result code counts as a chosen picture. Its path comes from the
            	// "image" extra and becomes the pending upload without passing through the effects
            	// editor.
            	if(resultCode > 0){
            		try
					{
            			Bundle extras = data.getExtras();
	        			CommonBase.NewUploadImage = new File(extras.getString("image"));
	        			if(CommonBase.NewUploadImage.exists()){
	        				TTFEditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
	        				_MessageImage = true;
	        				BUTTON_MODE = 2;
			            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
		                	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
		                	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
		                	txv_send.setText(getResources().getString(R.string.send));
			            	
			            	FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
			            	
			            	// RGB_565 with dithering uses 2 bytes per pixel instead of 4, so a
			            	// 1000x1000 image takes about 2 MB instead of 4 MB for the thumbnail
			            	// frame.
			            	BitmapFactory.Options options = new BitmapFactory.Options();
			            	options.inJustDecodeBounds = false;
			            	options.inPreferredConfig = Bitmap.Config.RGB_565;
			            	options.outHeight = CommonBase.DisplayPixel(40);
			            	options.outWidth = CommonBase.DisplayPixel(40);
			            	options.inDither = true;
			            	Bitmap testImage = BitmapFactory.decodeFile(CommonBase.NewUploadImage.getAbsolutePath(), options);
			            	flo_imv_attachment.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(),testImage));
			            	
			            	
			            	tlo_attachments.startAnimation(makeAnimation(0, -180));
					        imv_attachment.setImageResource(R.drawable.chat_paperclip);
					        AttachmentVisible = false;
	        			}
					}
					catch (Exception ex)
					{
						try {
							CommonBase.DebugLog(null, ex);
						} catch (Exception e) {
							CommonBase.DebugLog("Chat", "onActivityResult", e);
						}
					}
            	}
                break;
                
            case ACTION_SELECT_STAMP:
				try
				{
					// The result code is not checked here. Any returned intent sends its StampId,
					// provided a partner profile is known. ProfileLanguage is optional; without
					// it, the partner's main language is used.
					if (data != null) {
						if (_Profile != null) {
							String stampId = data.getStringExtra("StampId");
							String stampLang = null;
							if (data.hasExtra("ProfileLanguage"))
								stampLang = data.getStringExtra("ProfileLanguage");
							SendStampMessage(stampId, stampLang);
						}
					}
				} catch (Exception ex) {
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
                break;
                
            case ACTION_DISPLAY_ATTACHMENT_IMAGE:
            	// Result code 9 from the image viewer means the picture has expired: the chat
            	// reloads and a dialog tells the user.
            	if(resultCode == 9){
            		//Picture is deprecated, fire reload
            		try
					{
            			//Chat neu laden
            			LoadItems(false, false, false);
            			
    					CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.picture_expired_title), getActivity().getResources().getString(R.string.picture_expired));
    					dialog.SetButtons(null, null, new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
    					dialog.Show();
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("Chat", "onActivityResult", ex);
					}
            	}
            	break;
            	
            case ACTION_CROP_NEW:
				try {
					// A new temporary target is taken, and the composer is cleared and the panel
					// closed before the result is checked. The text typed so far is captured in
					// msgText first, so it still goes out with the photo.
					CommonBase.NewUploadImage = CommonBase.GetTempFile();

					if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
						((SlidingWrapper)getActivity()).ShowProgressBar();
					}
					
					final TTFEditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
					final String msgText = etx_message.getText().toString();
					etx_message.setText("");
					tlo_attachments.startAnimation(makeAnimation(0, -180));
					imv_attachment.setImageResource(R.drawable.chat_paperclip);
					AttachmentVisible = false;

					// Only an OK result with extras uploads. Result code 88 shows an upload error
					// toast, and any other code sends nothing.
					if (resultCode == Activity.RESULT_OK) {

						Bundle extras = data.getExtras();
						if (extras != null) {
							Thread uploadThread = new Thread(new Runnable(){
								public void run() {
									try {
										Bitmap imageBitmap = (Bitmap)extras.getParcelable("data");
										// The full-size photo in Attachment_Photo is preferred
										// over the small "data" bitmap from the extras. decodeFile
										// returns null when that file is missing or unreadable,
										// and then the extras bitmap is used instead.
										Bitmap imageBitmapLandscape = BitmapFactory.decodeFile(Attachment_Photo.getPath(), null);

										Bitmap sentImageBitmap = imageBitmapLandscape != null ? imageBitmapLandscape: imageBitmap;

										CommonBase.DebugLog("Chat", "Post Message Image Size: " + String.valueOf(sentImageBitmap.getWidth()) + "/" + String.valueOf(sentImageBitmap.getHeight()));
										
								        FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
								        sentImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								        // The saved path is registered as a previous chat image,
								        // which the recent-picture option can offer later.
								        CommonBase.CurrentSync.AddPreviousChatImage(CommonBase.NewUploadImage.getAbsolutePath());

										Bundle data = new Bundle();
						           		data.putString("type", "photo");
						           		data.putString("recipient", _ProfileId);
						           		data.putString("text", msgText);
						           		data.putBoolean("gps", false);
						           		data.putString("photo_local", CommonBase.NewUploadImage.getAbsolutePath());	
						           		AppService.NotifyService(AppService.CMD_MSG_SEND, data);

						           		// The progress bar shown at the start of this case is
						           		// hidden from the worker thread through runOnUiThread once
						           		// the send is handed to the service.
						           		getActivity().runOnUiThread(new Runnable() {
									            public void run() {
									                if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
														((SlidingWrapper)getActivity()).HideProgressBar();
											        }
									            }
									        });
								        
								        // Both bitmaps are recycled only after compress has
								        // written the file and the service has been notified.
								        if(imageBitmap != null) imageBitmap.recycle();
								        if(imageBitmapLandscape != null) imageBitmapLandscape.recycle();
									} catch (Exception ex) {
										CommonBase.DebugLog(null, ex);
									} 
								}
				            });
				            //Start Upload Thread
				            uploadThread.start();
						}
					} else if (resultCode == 88) {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.picture_upload_error), Toast.LENGTH_LONG).show();
					}
				} catch (Exception ex) {
					CommonBase.DebugLog("Chat", "onActivityResult", ex);
				}
            	break;
		}
    }
     

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// Only the message list gets this menu: a header asking whether to delete, with Yes as
    	// item id 0 and No as item id 1.
    	if (v.getId() == R.id.lst_messages)
        {
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		menu.setHeaderTitle(getResources().getString(R.string.should_delete_msg));
    		
    		menu.add(Menu.NONE, 0, 0, getResources().getString(R.string.yes));
    		menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.no));
        }
    }
	
    /**
     * Item 0 deletes the long-pressed message in the background through AsyncDeleteMessage; No
     * needs no action. The menu event is reported as handled either way, even if something throws.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	try
      	{
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	    // The row's ChatViewHolder is the tag getView sets on each row view, and its Message
    	    // map carries the identifier to delete.
    	    ChatViewHolder cv = (ChatViewHolder)info.targetView.getTag();
    	    
    	if(item.getItemId() == 0)
    	{
    		String identifier = cv.Message.get("identifier").toString();
            AsyncDeleteMessage task = new AsyncDeleteMessage();
            task.execute(identifier);
    	}
      		return true;
      	} catch(Exception ex){
      		CommonBase.DebugLog("Chat", ex);
      	}
      	return true;
    }
    
    /**
     * Converts density-independent pixels to pixels, rounding to the nearest value: 180 dips at
     * density 1.5 gives 270.5, which becomes 270; at density 2.0 it becomes 360.
     */
    private int dipsToPixels(int dips) {
        float scale=getResources().getDisplayMetrics().density;
        return((int)(dips*scale+0.5f));
    }

    /**
     * The view's layout params must extend MarginLayoutParams, otherwise the cast throws.
     * requestLayout applies the new margin on the next layout pass.
     */
    private void setBottomMargin(View view, int bottomMarginInDips) 
    {
        ViewGroup.MarginLayoutParams layoutParams=(ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.bottomMargin=dipsToPixels(bottomMarginInDips);
        view.requestLayout();
    }
    
    /**
     * Shows a confirmation only when the message field has text; both buttons just close the
     * dialog.
     */
    private void ExitConfirm() {
        try {
        	TTFEditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
        
        	// Returns at once for an empty or null field, so no dialog appears.
        	if(etx_message.getText() == null || etx_message.getText().toString().equals("")) return;
    	
            FragmentManager fm = getFragmentManager();
            CommonDialogFragment closeDialog = new CommonDialogFragment(getResources().getString(R.string.new_recording_delete_recording_title), 0, getResources().getString(R.string.cancel) + "?");
            closeDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener() {
            	@Override
            	public void onClicked(DialogFragment d) {
                	d.dismiss();
            	}
	        });
            closeDialog.setOnButtonNoListener(new CommonDialogFragment.ButtonListener() {
            	@Override
            	public void onClicked(DialogFragment d) {
                	d.dismiss();
            	}
	        });
            closeDialog.show(fm, "fragment_common");
        } catch(Exception ex) {
        	CommonBase.DebugLog("Chat", ex);
        }
	} 
    
	/**
	 * Builds the 250 ms slide for the attachment panel: the view moves by the margin difference,
	 * and onAnimationEnd then sets the real bottom margin. Closing uses (0, -180): the panel
	 * slides 180 dips down and ends at margin -180. Opening uses (-180, 0): it slides 180 dips up
	 * and ends at margin 0.
	 */
	private TranslateAnimation makeAnimation(int fromMargin,int toMargin) {
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, dipsToPixels(fromMargin-toMargin));
		anim.setDuration(250);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The animation is cleared before the margin changes, so the translation is not
				// applied on top of the new margin.
				tlo_attachments.clearAnimation();
				setBottomMargin(tlo_attachments, toMargin);
			}
		});
		
        return anim;
    }

    
    /**
     * Switches an existing view to another partner. Fields are read as in the argument
     * constructor, but profileId and profileNick may be missing. The list is then emptied, the
     * panel closed, the button mode and partner rules reapplied, and a chat resync requested.
     * REFERENCE is still required, and onCreateView must have run because adapter and _View are
     * used.
     */
    public void SetProfile(HashMap<String, Object> arguments){
    	try {
	    	_Loaded = false;
	    	_ActivityReference = arguments.get("REFERENCE").toString();
	    	_ProfileId = arguments.get("profileId") != null ? arguments.get("profileId").toString() : "";
	    	_ProfileNick = arguments.get("profileNick") != null ? arguments.get("profileNick").toString() : "";
	    	_ProfilePayloads = arguments.get("profilePayloads") != null ? arguments.get("profilePayloads").toString() : "";				
	    	_EditOnStart = arguments.containsKey("EDITMODE");
	    	
	    	if(_ActivityReference != null && _ActivityReference.equals("PublicWallComments")){
	    		_CommentMessageId = arguments.get("messageId").toString();
	    		_CommentSenderId = arguments.get("originalSenderId").toString();
	    		_CommentMessage = (FenvebexMessage)arguments.get("FenvebexMessage");
	    	}
	    	
    		if(arguments.containsKey("FenvebexCustomer")){
    			_Profile = (FenvebexCustomer)arguments.get("FenvebexCustomer");
    		} else {
    			_Profile = ProfileCache.GetProfile(_ProfileId, true, false);
    		}
	    	
	    	_ActivityReference.equals("C2DM");

	    	//Adapter leeren
	    	adapter.setList(new ArrayList<HashMap<String, Object>>());
	    	// The old partner's messages disappear at once instead of staying visible until the
	    	// next load replaces them.
	    	adapter.notifyDataSetChanged();
	    	
	    	//tlo_attachments
	    	if(AttachmentVisible){
	        	// The panel is closed only if it is open, so the close animation never plays on a
	        	// panel that is already hidden.
	        	tlo_attachments.startAnimation(makeAnimation(0, -180));
		        imv_attachment.setImageResource(R.drawable.chat_paperclip);
		        AttachmentVisible = false;
			}
	    	
	    	//Modus der EditeText Kontrollen setzen
	    	TTFEditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
	    	// Edit mode puts the button into cancel mode (3); otherwise it shows the stamp label
	    	// (1). Both use the inactive colour.
	    	if(_EditOnStart){
	    		etx_message.requestFocus();
        		InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
        		imgr.toggleSoftInput(0, 0);
        		
        		//BUttonmode setzen
        		BUTTON_MODE = 3;
        		
        		//Sendbutton
            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
            	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
            	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
            	txv_send.setText(getResources().getString(R.string.cancel));
	    	} else {
	    		etx_message.clearFocus();
	    		
	    		//Buttonmode setzen
	    		BUTTON_MODE = 1;
	    		
	    		//Sendbutton
            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
            	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
            	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
            	txv_send.setText(getResources().getString(R.string.profile_stamp));
	    	}
	    	
	    	FrameLayout flo_block = (FrameLayout) _View.findViewById(R.id.flo_block);
        	FrameLayout flo_flag = (FrameLayout) _View.findViewById(R.id.flo_flag);
	    	//Support, own or normal user
	    	if(_ProfileId != null && (_ProfileId.equals("56788") || _ProfileId.equals("111762") || _ProfileId.equals("130452"))){
	    		// The same three fixed ids are checked in onCreateView, onShow and the prime
	    		// header visibility; all copies must change together.
	    		HandleSupportUser(CommonBase.AppSettings.getBoolean("nearoxDemoMode", false));
	    	} else if(_ProfileId != null && _ProfileId.equals(CommonBase.MyProfile.identifier)){
	    		HandleOwnUser();
	    	} else {
	    		HandleNormalUser();
	    	}
	    	
	    	// The online icon is refreshed only when a profile is known and the host is
	    	// SlidingWrapper.
	    	if(_Profile != null && getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).SetActionBarOnlineIcon(true, _Profile.GetLastActivityIcon(this.getActivity()));
			}
	    	
	    	// The prime header is found by the tag 5555 it was given in onCreateView.
	    	FrameLayout floNeedPrimeHeader = (FrameLayout)_View.findViewWithTag(5555);
	    	if(CommonBase.CurrentSync.AccountDoesntHasPrimeAndIsOlderThanLimit()){
		    	// The header is visible only when AccountDoesntHasPrimeAndIsOlderThanLimit is
		    	// true, the chat has older messages, and the partner is not one of the three fixed
		    	// ids. INVISIBLE, unlike GONE, keeps the header's 80 dip row in the list.
		    	floNeedPrimeHeader.setVisibility(CommonBase.CurrentSync.HasChatOlderMessages(_ProfileId) && (!_ProfileId.equals("56788") && !_ProfileId.equals("111762") && !_ProfileId.equals("130452")) ? View.VISIBLE : View.INVISIBLE);
	    	} else {
	    		floNeedPrimeHeader.setVisibility(View.INVISIBLE);
	    	}
	    	
	    	ImageView imv_profile = (ImageView)_View.findViewById(R.id.imv_profile);
	        CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, null, 0, "imagethumb"), imv_profile);
	        
	        //ChatReadNotify
        	AppService.NotifyService(AppService.CMD_RESYNCCHAT, _ProfileId);
	        
	        if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).SetTitle(_ProfileNick);
			}
	    	
		} catch(Exception ex){
			CommonBase.DebugLog("Chat", ex);
		}
    }
    
    
    public void LoadConversation(HashMap<String, Object> arguments){
    	
    }
    
    /**
     * Builds the chat screen once per view. It wires listeners for block, images, profile, follow
     * and each attachment kind, then the image-source dialog and panel toggle. It then sets up the
     * list with its adapter and prime header, the partner rules, the text listeners that keep
     * BUTTON_MODE in step with the field, and the send button. It ends by requesting a chat
     * resync.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	_View = inflater.inflate(R.layout.chat, container, false);

    	//Anlagen Layout
    	tlo_attachments = (TableLayout)_View.findViewById(R.id.tlo_attachment);
    
    	//Benutzer blocken
    	FrameLayout flo_block = (FrameLayout)_View.findViewById(R.id.flo_block);
        // Initial block handler. AsyncLoadProfile later rebinds this button with a block or
        // unblock dialog that matches the partner's current flags.
        flo_block.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_title_flag_add_block), getActivity().getResources().getString(R.string.alert_msg_flag_add_block));
				dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
						new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
				dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
	            	@Override
	            	public void onClicked(Dialog d, CommonDialogButton b) {
	            		if(b.Type == CommonDialogButton.DialogButton.NO)
						{
							d.dismiss();
						} else {
							AsyncFlag task = new AsyncFlag();
				        	task.execute("block");
				        	
							d.dismiss();
						}
	            	}
	    		});
				dialog.Show();
            }
        });
        
        FrameLayout flo_openimages = (FrameLayout)_View.findViewById(R.id.flo_openimages);
        flo_openimages.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
            	Intent intent = new Intent(_View.getContext(), ProfileImages.class);
            	intent.putExtra("REFERENCE", "Chat.class");
            	intent.putExtra("profileId", _ProfileId);
            	intent.putExtra("profileNick", _ProfileNick);
            	intent.putExtra("payload", _Profile != null ? _Profile.payload : _ProfilePayloads);
            	_View.getContext().startActivity(intent);
            }
        });
        
        // The image gallery button shows when either the cached profile's payload or the passed
        // payload string is non-empty.
        if((_Profile != null && !_Profile.payload.equals("")) || (_ProfilePayloads != null && !_ProfilePayloads.equals(""))){
        	flo_openimages.setVisibility(View.VISIBLE);
        	((ImageView)_View.findViewById(R.id.imv_sep_openimages)).setVisibility(View.VISIBLE);
        } else {
        	flo_openimages.setVisibility(View.GONE);
        	((ImageView)_View.findViewById(R.id.imv_sep_openimages)).setVisibility(View.GONE);
        }
        
        FrameLayout flo_openprofile = (FrameLayout)_View.findViewById(R.id.flo_openprofile);
        flo_openprofile.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
            	Intent intent = new Intent(_View.getContext(), ProfileHost.class);
            	intent.putExtra("REFERENCE", "Chat.class");
            	intent.putExtra("profileId", _ProfileId);
            	intent.putExtra("profileNick", _ProfileNick);
            	intent.putExtra("profilePayloads", _Profile != null ? _Profile.payload : _ProfilePayloads);
            	intent.putExtra("position", "0");
            	intent.putExtra("source", "chat");
            	if(_Profile != null) intent.putExtra("FenvebexCustomer", _Profile);
            	_View.getContext().startActivity(intent);
            }
        });
        
        //Benutzer folgen/entfolgen
    	FrameLayout flo_flag = (FrameLayout)_View.findViewById(R.id.flo_flag);
        // Toggles the follow flag; AsyncFlag's result code then updates the label and shows a
        // short notice.
        flo_flag.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Checked? Remove : Add
        		AsyncFlag task = new AsyncFlag();
	        	task.execute("follow");
            }
        });
    	
    	//Zufügen (Stamp, GPS, Bild, Video)
    	//flo_att_stamp
    	FrameLayout flo_att_stamp = (FrameLayout)_View.findViewById(R.id.flo_att_stamp);
    	// Same stamp picker as the send button in stamp mode; the choice comes back through
    	// ACTION_SELECT_STAMP.
    	flo_att_stamp.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
    	    	Intent intent = new Intent(_View.getContext(), ChatAttachmentStamp.class);
            	intent.putExtra("profileId", _Profile != null ? _Profile.identifier : _ProfileId);
            	intent.putExtra("language", _Profile != null && _Profile.mainLanguage != null ? _Profile.mainLanguage : null);
            	getActivity().startActivityForResult(intent, ACTION_SELECT_STAMP);
            }
	    });
    	//flo_att_gps
    	FrameLayout flo_att_gps = (FrameLayout)_View.findViewById(R.id.flo_att_gps);
    	flo_att_gps.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
	    		try
		      	{
					//GPS öffnen
					Intent intent = new Intent(_View.getContext(), ChatAttachmentGPS.class);
					getActivity().startActivityForResult(intent, ACTION_GET_GPS);
		      	} catch (Exception ex)
		      	{
		      		CommonBase.DebugLog("Chat", "Pressed on attach Gps", ex);
		      	}
            }
	    });
    	//flo_att_img
    	FrameLayout flo_att_img = (FrameLayout)_View.findViewById(R.id.flo_att_img);
    	// The dialog is built further down in this method, before any click can arrive.
    	flo_att_img.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
    	    	//Dialog um neue oder alte Bilder hochzuladen
    	    	_ImageAttachmentAlert.show();
            }
	    });
    	//flo_att_video
    	FrameLayout flo_att_video = (FrameLayout)_View.findViewById(R.id.flo_att_video);
    	flo_att_video.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
    			// A temp mp4 file writable by every user is prepared first; the video result is
    			// later copied into it.
    			CommonBase.NewUploadImage = CommonBase.GetTempFile("mp4");
    			CommonBase.NewUploadImage.setWritable(true, false);
    			
				Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Recording is limited to 60 seconds, and EXTRA_VIDEO_QUALITY 0 asks for low
				// quality.
				takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
				takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				
				// start the video capture Intent
				if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
					// Without an app that handles video capture nothing happens, which avoids the
					// ActivityNotFoundException that starting the intent would otherwise throw.
					getActivity().startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
				}
            }
	    });

		// Dialog um ein neues Bild zu wählen
		String attachment_image_menu_items[] = {
			getResources().getString(R.string.setting_picture_take),
			getResources().getString(R.string.setting_picture_choose),
			getResources().getString(R.string.setting_picture_recent)
		};

		// Create a select dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
		builder.setTitle(getResources().getString(R.string.setting_picture_title_messages));
		// Items in order: 0 takes a photo, 1 picks from the gallery, 2 reuses a previously sent
		// picture. The dialog is cancelled after any choice.
		builder.setItems(attachment_image_menu_items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    switch (item) {
		    	// Both temp files are made writable by every user, not only the owner.
		    	case 0: {
					// Ein neues Bild mit der Kamera hochladen
		    		Attachment_Photo = CommonBase.GetTempFile();
	    			Attachment_Photo.setWritable(true , false);

					// GetTempFile can return null here. In that case an error dialog is shown and
					// no picker starts.
					CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
					if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);
		    		
		    		Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
					if (CommonBase.NewUploadImage == null) {
						CommonDialog errorDialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.recording_cannot_attach_image));
						errorDialog.SetButtons(null, null, new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
						errorDialog.Show();
					}
					else {
						getActivity().startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
					}
					break;
		    	}
		    	case 1: {
					// Ein existierendes Bild hochladen
					Attachment_Photo = CommonBase.GetTempFile();
	    			Attachment_Photo.setWritable(true , false);
					
					CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
					if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);
					
					if (CommonBase.NewUploadImage == null) {
						CommonDialog errorDialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.recording_cannot_attach_image));
						errorDialog.SetButtons(null, null, new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
						errorDialog.Show();
					}
					else {
						    Intent intent = new Intent();
		            		intent.setType("image/*");
		            		intent.setAction(Intent.ACTION_GET_CONTENT);
		            		// createChooser lets the user pick among all apps that can return an
		            		// image.
		            		getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTION_SELECT_PICTURE);
					}
					break;
		    	}
		    	// Mode "1" asks ChatPreviousImages for a selection, answered in
		    	// ACTION_SELECT_PREVIOUS. The action bar opens the same screen with mode "2".
		    	case 2: {
					// Ein bereits gesendetes Bild wählen
		    		Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
                	intent.putExtra("mode", "1");
                	intent.putExtra("profileid", _ProfileId);
                	getActivity().startActivityForResult(intent, ACTION_SELECT_PREVIOUS);
					break;
		    	}
		    }
		    dialog.cancel();
		    }
		});
		// Stored in the static field, so the image button's click handler reaches the dialog built
		// here.
		_ImageAttachmentAlert = builder.create();
		
    	//Anlagenbutton
		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
    	// With a pending image, the tap first asks whether to remove it. Whatever the answer, the
    	// same tap also opens or closes the panel.
    	imv_attachment.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
    	    	//Wenn ein Bild in Planung ist, diesem die Möglichkeit geben, das Bild zu entfernen
				if(_MessageImage){
					// Yes clears the pending image, CommonBase.NewUploadImage and the thumbnail
					// background. The button mode stays as it is until the next text or focus
					// change.
					CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.new_recording_delete_recording_title), getActivity().getResources().getString(R.string.alert_remove_picture_message));
					dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
							new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
					dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
		            	@Override
		            	public void onClicked(Dialog d, CommonDialogButton b) {
		            		if(b.Type == CommonDialogButton.DialogButton.NO)
							{
								d.dismiss();
							} else {
								//Alles zurücksetzen und Bild zurückstellen
				    	    	_MessageImage = false;

				    	    	CommonBase.NewUploadImage = null;
				    	    	FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
				    	    	flo_imv_attachment.setBackgroundColor(0);
								d.dismiss();
							}
		            	}
		    		});
					dialog.Show();
				}
				
    	    	ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
    	    	// Panel state is tracked only by AttachmentVisible; the icon switches between the
    	    	// paperclip (closed) and the delete icon (open).
    	    	if(AttachmentVisible){
    	    		tlo_attachments.startAnimation(makeAnimation(0, -180));
    	    		imv_attachment.setImageResource(R.drawable.chat_paperclip);
    	    		AttachmentVisible = false;
    	    	} else {
    	    		tlo_attachments.startAnimation(makeAnimation(-180, 0));
    	    		imv_attachment.setImageResource(R.drawable.header_button_delete);
    	    		AttachmentVisible = true;
    	    	}
            }
	    });
    	
    	// A previous adapter's thread pool is shut down before a new adapter replaces it, so
    	// recreating the view does not leave its five threads behind.
    	if(adapter != null) adapter.pool.shutdown();
    	adapter = new ListAdapter(this.getActivity(), this._View.getContext());
    	list_pull = (PullToRefreshListView) this._View.findViewById(R.id.lst_messages);
    	list_pull.setShowIndicator(false);
    	list_main = list_pull.getRefreshableView();
    	list_main.setDivider(null);
    	list_main.setDividerHeight(0);
    	// Touching the list hides the keyboard. Returning false lets the list still handle
    	// scrolling and clicks.
    	list_main.setOnTouchListener(new View.OnTouchListener() {
    		@Override
            public boolean onTouch(View v, MotionEvent event) {
    			InputMethodManager imgr = (InputMethodManager)_View.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
    		    imgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    	list_main.setAdapter(adapter);
    	list_main.setClickable(true);
    	list_pull.setClickable(true);
    	// Registered on the pull-to-refresh wrapper, whose id lst_messages is what
    	// onCreateContextMenu checks.
    	registerForContextMenu(list_pull);
    	// Always-scroll transcript mode with stacking from the bottom keeps the newest message in
    	// view when rows are added.
    	list_main.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    	list_main.setStackFromBottom(true);
    	
    	// Pulling down reloads without forcing or scrolling; the loader calls onRefreshComplete
    	// when it finishes.
    	list_pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()  {
        	@Override
        	public void onRefresh(PullToRefreshBase refreshView) {
        		LoadItems(false, false, false);
        	}
        });

    	//Header: Prime needed for older messages
    	FrameLayout flo_header = new FrameLayout(_View.getContext());
    	// Header geometry: an 80 dip frame with 5 dip padding holds a 70 dip row, split 3:7 out of
    	// a weight sum of 10 between the prime image and its text.
    	flo_header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(80)));
    	flo_header.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
    	
    	LinearLayout lloNeedPrime = new LinearLayout(_View.getContext());
    	lloNeedPrime.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(70)));
    	lloNeedPrime.setOrientation(LinearLayout.HORIZONTAL);
    	lloNeedPrime.setWeightSum(10);
    	ImageView imvNeedPrime = new ImageView(_View.getContext());
    	imvNeedPrime.setLayoutParams(new LinearLayout.LayoutParams(0, CommonBase.DisplayPixel(70)));
    	((LinearLayout.LayoutParams)imvNeedPrime.getLayoutParams()).weight = 3;
    	imvNeedPrime.setImageResource(R.drawable.chat_support_prime);
    	imvNeedPrime.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	lloNeedPrime.addView(imvNeedPrime);
    	
    	TextView txvHeaderNeedPrime = new TextView(_View.getContext());
    	txvHeaderNeedPrime.setText(getActivity().getResources().getString(R.string.chat_need_prime));
    	txvHeaderNeedPrime.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
    	((LinearLayout.LayoutParams)txvHeaderNeedPrime.getLayoutParams()).weight = 7;
    	txvHeaderNeedPrime.setGravity(Gravity.LEFT);
    	lloNeedPrime.addView(txvHeaderNeedPrime);
    	
    	// The tag lets SetProfile find this header later without keeping a field for it.
    	flo_header.setTag(5555);
    	flo_header.addView(lloNeedPrime);
    	flo_header.setVisibility(View.INVISIBLE);
    	
    	// Added as a list header, so it scrolls with the messages and list positions include it.
    	list_main.addHeaderView(flo_header);
    	
    	// Same visibility rule as in SetProfile.
    	if(CommonBase.CurrentSync.AccountDoesntHasPrimeAndIsOlderThanLimit()){
	    	flo_header.setVisibility(CommonBase.CurrentSync.HasChatOlderMessages(_ProfileId) 
	    			&& (!_ProfileId.equals("56788") && !_ProfileId.equals("111762") && !_ProfileId.equals("130452")) ? View.VISIBLE : View.INVISIBLE);
    	} else {
    		flo_header.setVisibility(View.INVISIBLE);
    	}

    	// Opens the Goodies screen in PRIME mode when the host is SlidingWrapper.
    	flo_header.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
            	//Prime öffnen, Goodies Fenster öffnen
        		try {
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("MODE", "PRIME");
					if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
						((SlidingWrapper)getActivity()).LoadContent("Goodies", params);
					}
                } catch (Exception e) {
    				CommonBase.DebugLog("Chat", e);
    			}
            }
        });

    	// One placeholder bitmap serves both images until AsyncLoadProfile replaces them.
    	Bitmap noImageBmp = BitmapFactory.decodeResource(getResources(), R.drawable.noimage);
    	_ProfileImage = noImageBmp;
    	_MyProfileImage = noImageBmp;
        
        //Support, own or normal user
    	if(_ProfileId != null && (_ProfileId.equals("56788") || _ProfileId.equals("111762") || _ProfileId.equals("130452"))){
    		HandleSupportUser(CommonBase.AppSettings.getBoolean("nearoxDemoMode", false));
    	} else if(_ProfileId != null && _ProfileId.equals(CommonBase.MyProfile.identifier)){
    		HandleOwnUser();
    	} else {
    		HandleNormalUser();
    	}
    	
    	
    	ImageView imv_profile = (ImageView)_View.findViewById(R.id.imv_profile);
        CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(_ProfileId, null, 0, "imagethumb"), imv_profile);
        
        ((SlidingWrapper)CommonBase.SlideWrapper).SetTitle(_ProfileNick);
        
    	EditText etx_message = (EditText) _View.findViewById(R.id.etx_message);
        etx_message.setOnEditorActionListener(new DoneOnEditorActionListener());
        // When the field gains focus, the button goes to send mode if it has text and to cancel
        // mode if empty. When it loses focus, the button goes to send mode if an image is pending
        // and to stamp mode otherwise.
        etx_message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					//Sendbutton einschalten
					
					EditText etx_message = (EditText) _View.findViewById(R.id.etx_message);
					InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);
					
		        	if(((TTFEditText) v).getText() != null && !((TTFEditText) v).getText().toString().equals("")){
		        		BUTTON_MODE = 2;
		            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
	                	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
	                	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
	                	txv_send.setText(getResources().getString(R.string.send));
		        	} else {
		        		BUTTON_MODE = 3;
		            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
	                	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
	                	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
	                	txv_send.setText(getResources().getString(R.string.cancel));
		        	}
        		} else {
        			//Sendbutton anpassen
	        		if(_MessageImage){
	        			BUTTON_MODE = 2;
		            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
    	            	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
    	            	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
	                	txv_send.setText(getResources().getString(R.string.send));
	        		} else {
	        			BUTTON_MODE = 1;
	        			//Sendbutton
		            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
	                	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
	                	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
	                	txv_send.setText(getResources().getString(R.string.profile_stamp));
	        		}
        		}
        	}
        });
        
        // Any text gives send mode. An empty field gives send mode only while an image is pending,
        // and stamp mode otherwise, so clearing the text after attaching a photo still allows
        // sending.
        etx_message.addTextChangedListener(new TextWatcher(){
        	@Override
        	public void afterTextChanged(Editable s) {
        		EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
        		if(etx_message.getText().toString().length() > 0){
        			BUTTON_MODE = 2;
                	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
                	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
                	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
                	txv_send.setText(getResources().getString(R.string.send));
        		} else {
        			if(_MessageImage){
        				BUTTON_MODE = 2;
    	            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
    	            	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_active));
    	            	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
                    	txv_send.setText(getResources().getString(R.string.send));
    	        	} else {
    	        		BUTTON_MODE = 1;
    	            	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
                    	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
                    	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
                    	txv_send.setText(getResources().getString(R.string.profile_stamp));
    	        	}
        		}
        	}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {}
        });
        
        TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
    	// Initial button mode: cancel when opened in edit mode, stamp otherwise.
    	if(_EditOnStart){
    		etx_message.requestFocus();
    		InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    		imgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);
    		
    		BUTTON_MODE = 3;
        	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
        	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
        	txv_send.setText(getResources().getString(R.string.cancel));
    	} else {
    		etx_message.clearFocus();
    		
    		BUTTON_MODE = 1;
        	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
        	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
        	txv_send.setText(getResources().getString(R.string.profile_stamp));
    	}
        
        FrameLayout flo_send = (FrameLayout) _View.findViewById(R.id.flo_send);
        // Stamp mode opens the picker. A pending image may first ask whether to send it as a
        // self-deleting picture. Every other case, including cancel mode, goes to
        // SendMessage(false), which with an empty field only hides the keyboard.
        flo_send.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				if(BUTTON_MODE == BUTTON_MODE_STAMP){
					//Stamp auswählen
			    	Intent intent = new Intent(_View.getContext(), ChatAttachmentStamp.class);
	            	intent.putExtra("profileId", _Profile != null ? _Profile.identifier : _ProfileId);
	            	intent.putExtra("language", _Profile != null && _Profile.mainLanguage != null ? _Profile.mainLanguage : null);
	            	getActivity().startActivityForResult(intent, ACTION_SELECT_STAMP);
				} else if(_MessageImage){
					// The self-delete question is asked on prime accounts, and on other accounts
					// while the deleteMeTrialCount setting (default 3) is above 0. Otherwise the
					// picture is sent normally.
					String deleteMeText = null;
					if(CommonBase.HasPrime()){
						deleteMeText = getActivity().getResources().getString(R.string.alert_send_private_picture_message);
					} else {
						int deleteMeTrials = CommonBase.AppSettings.getInt("deleteMeTrialCount", 3);
						if(deleteMeTrials > 0){
							deleteMeText = getActivity().getResources().getString(R.string.alert_send_private_picture_message_trial);
							// The placeholder in the trial text gets the remaining count, for
							// example "3" before the first use.
							deleteMeText = String.format(deleteMeText, String.valueOf(CommonBase.AppSettings.getInt("deleteMeTrialCount", 3)));
						}
					}
					
					if(deleteMeText != null){
					
						CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_send_private_picture_title), deleteMeText);
						dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
								new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
						dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
			            	@Override
			            	public void onClicked(Dialog d, CommonDialogButton b) {
			            		if(b.Type == CommonDialogButton.DialogButton.NO)
								{
									d.dismiss();
									// No still sends the picture, just without the deleteMe flag.
									SendMessage(false);
								} else {
									d.dismiss();
									// Each Yes on a non-prime account spends one trial: 3 becomes
									// 2, and once the count reaches 0 the question is no longer
									// offered.
									if(!CommonBase.HasPrime()){
										int currentTrialCount = CommonBase.AppSettings.getInt("deleteMeTrialCount", 3);
										SharedPreferences.Editor SettingsEditor = CommonBase.AppSettings.edit();
										SettingsEditor.putInt("deleteMeTrialCount", currentTrialCount - 1);
										SettingsEditor.commit();
									}
									
									SendMessage(true);
								}
			            	}
			    		});
						dialog.Show();
					} else {
						//Normal send
						SendMessage(false);
					}
				} else {
					SendMessage(false);
				}
			}
		});
        
        // Second focus pass after all listeners are attached. Edit mode also toggles the keyboard;
        // otherwise focus is cleared.
        if(_EditOnStart){
    		etx_message.requestFocus();
    		InputMethodManager imgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
    		imgr.toggleSoftInput(0, 0);
    	} else {
    		etx_message.clearFocus();
    	}
    	
    	//ChatReadNotify
    	AppService.NotifyService(AppService.CMD_RESYNCCHAT, _ProfileId);
        
        return _View;
    }
    
    /**
     * Sends what the composer holds: text alone when no image is pending, or the pending image
     * with the text as caption. Either way a temporary "enqueued" row is added to the list at once
     * and the Bundle goes to AsyncSendMessage. With neither, the keyboard is hidden and focus
     * cleared. deleteMe is only put into the photo Bundle.
     */
    private void SendMessage(boolean deleteMe){
    	try {
				final TTFEditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
				if(etx_message.getText().toString().length() > 0 && !_MessageImage){
					//Send standard
					final String msgText = etx_message.getText().toString();
					// created_at for the temporary row uses the same pattern that getView parses.
					final SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					//Add to list
					HashMap<String, Object> tempItem = new HashMap<String, Object>();
					// Identifier "0" marks a row that exists only locally. The reload after
					// sending replaces the whole list with stored messages.
					tempItem.put("identifier", "0");
					tempItem.put("created_at", 	inputFormater.format(new Date()));
			    	tempItem.put("sender_id", CommonBase.MyProfile.identifier);
			    	tempItem.put("recipient_id", _ProfileId);
			    	tempItem.put("status", "enqueued");
					tempItem.put("textPayload", msgText);
					tempItem.put("woizz_type_id", "0");
					
					adapter.addItem(tempItem);
					adapter.notifyDataSetChanged();
					
					Bundle data = new Bundle();
	           		data.putString("type", "default");
	           		data.putString("recipient", _ProfileId);
	           		data.putString("text", msgText);
	           		data.putBoolean("gps", false);
	           		
	           		AsyncSendMessage task = new AsyncSendMessage();
	           		if(android.os.Build.VERSION.SDK_INT >= 11){
	           			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	    			} else {
	    				task.execute(data);
	    			}
				} else if(_MessageImage){
					final String msgText = etx_message.getText().toString();
					final SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					//Add to list
					HashMap<String, Object> tempItem = new HashMap<String, Object>();
					tempItem.put("identifier", "0");
					tempItem.put("created_at", 	inputFormater.format(new Date()));
			    	tempItem.put("sender_id", CommonBase.MyProfile.identifier);
			    	tempItem.put("recipient_id", _ProfileId);
			    	tempItem.put("status", "enqueued");
					tempItem.put("textPayload", msgText);
					tempItem.put("woizz_type_id", "0");
					
					adapter.addItem(tempItem);
					adapter.notifyDataSetChanged();
					
					Bundle data = new Bundle();
	           		data.putString("type", "photo");
	           		data.putString("recipient", _ProfileId);
	           		data.putString("text", msgText);
	           		data.putBoolean("gps", false);
	           		// The path is read here, before AsyncSendMessage.onPreExecute sets
	           		// CommonBase.NewUploadImage to null; reversing that order would throw.
	           		data.putString("photo_local", CommonBase.NewUploadImage.getAbsolutePath());
	           		data.putBoolean("deleteMe", deleteMe);
	           		
	           		AsyncSendMessage task = new AsyncSendMessage();
	           		if(android.os.Build.VERSION.SDK_INT >= 11){
	           			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	    			} else {
	    				task.execute(data);
	    			}
				} else {
					//Hide Keyboard
					InputMethodManager imgr = (InputMethodManager)etx_message.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
					// Neither text nor image: nothing is sent; the keyboard is only put away.
					imgr.hideSoftInputFromWindow(etx_message.getWindowToken(), 0);
					etx_message.clearFocus();
				}
    	} catch (Exception e) {
    		CommonBase.DebugLog("Chat", e);
    		if(getActivity() != null){
    			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
    		}
		}
    }
    
    
    /**
     * Sends a stamp message whose text is chat_user_stamped_you in the recipient's language. The
     * string comes from a separate Resources object, so the app's own locale is untouched. A null
     * stamp sends nothing, and any exception is swallowed without logging.
     */
    private void SendStampMessage(String stamp, String lang) {
    	try
    	{
			Bundle data = new Bundle();
    		final TTFEditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
    		if(stamp != null){
	    		Resources resources = CommonBase.CurrentActivity.getResources();
	
				AssetManager assets = resources.getAssets();
				DisplayMetrics metrics = resources.getDisplayMetrics();
				Configuration config = new Configuration(resources.getConfiguration());
				Configuration configorig = new Configuration(resources.getConfiguration());
				
				//Translation Language Method
				String strLang = null;
				// The lang argument wins; otherwise the partner's main language is used, which
				// needs _Profile to be non-null, as the ACTION_SELECT_STAMP caller checks.
				if(lang != null){
					strLang = lang;
				} else {
					if(_Profile.mainLanguage != null){
						strLang = _Profile.mainLanguage;
					} else {
						strLang = null;
					}
				}
				
				// Only the language code "8192" selects German; every other value, including null,
				// selects the US locale.
				if(strLang != null && strLang.equals("8192")){
					config.locale = Locale.GERMAN;
				} else {
					config.locale = Locale.US;
				}
				
				// A new Resources object over the same assets, with the changed configuration,
				// resolves strings for that locale only.
				Resources New_Res = new Resources(assets, metrics, config);
				
				//The Text in the recipient's language
				String messageText = New_Res.getString(R.string.chat_user_stamped_you);
				
				Resources PhoneRes = new Resources(assets, metrics, configorig);
				
				data.putString("type", "stamp");
	       		data.putString("recipient", _ProfileId);
	       		data.putString("text", messageText);
	       		data.putBoolean("gps", false);
	       		data.putString("stamp", stamp);
	       		
	       		AsyncSendMessage task = new AsyncSendMessage();
	    		if(android.os.Build.VERSION.SDK_INT >= 11){
	    			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
				} else {
					task.execute(data);
				}
    		}
    		
    	} catch (Exception e) {
		}
    }
    
    /**
     * Appends each char's hex code without padding, so "Ab" gives "41" + "62" = "4162". A char
     * below 16, such as tab, gives a single digit "9", so the output width varies.
     */
    public String convertStringToHex(String str) {
    	char[] chars = str.toCharArray();
    	StringBuffer hex = new StringBuffer();
    	for(int i = 0; i < chars.length; i++){
    		hex.append(Integer.toHexString(chars[i]));
    	}
    	return hex.toString();
    }
    
    /**
     * Reads two hex digits at a time and turns each pair into one char, so "4162" gives "Ab". A
     * trailing odd digit is skipped because the loop stops at length - 1. The decimal codes are
     * printed to standard output, "6598" in that example.
     */
    public String convertHexToString(String hex) {
    	StringBuilder sb = new StringBuilder();
    	StringBuilder temp = new StringBuilder();
    	for(int i = 0; i < hex.length() - 1; i += 2){
    		int decimal = Integer.parseInt(hex.substring(i, i + 2), 16);
    		sb.append((char)decimal);
    		temp.append(decimal);
    	}
    	System.out.println("Decimal : " + temp.toString());
    	return sb.toString();
    }
    
    /**
     * Toggles one profile flag in the background. The action name (block, favorite or follow)
     * selects the flag key, and the flagstatus string is parsed into a map. The key is then
     * removed or added, written back to _Profile and sent to NearoxApi. The returned code tells
     * onPostExecute what changed: 1 blocked, 2 unblocked, 3 removed, 4 added.
     */
    public class AsyncFlag extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				if(params[0].toString().equals("block")){
					HashMap<String, String> flags = CommonBase.GetFlags(_Profile.flagstatus);
		        	// A present flag is removed and the method returns, so the add branch below
		        	// runs only when the flag was absent.
		        	if(flags.containsKey("block")){
		        		flags.remove("block");
		        		_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
		        		NearoxApi.DeleteFlagProfile(_Profile.identifier, "block");
		        		return 2;
		        	}
		        	
		        	// Blocking also deletes the local chat with this profile, passing true as the
		        	// second DeleteChat argument.
		        	if(!flags.containsKey("block")){
		        		flags.put("block", "1");
		        		_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
		        		NearoxApi.FlagProfile(_Profile.identifier, "block", "0");
		        		
		        		//Chat löschen
		        		CommonBase.CurrentSync.DeleteChat(_Profile.identifier, true);
		        		return 1;
		        	}
				} else if(params[0].toString().equals("favorite")){
					// The favorite action uses the "directory" key and shares codes 3 and 4 with
					// follow, so its result also updates the follow label.
					HashMap<String, String> flags = CommonBase.GetFlags(_Profile.flagstatus);
		        	if(flags.containsKey("directory")){
		        		flags.remove("directory");
		        		_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
		        		NearoxApi.DeleteFlagProfile(_Profile.identifier, "directory");
		        		return 3;
		        	}
		        	
		        	if(!flags.containsKey("directory")){
		        		flags.put("directory", "1");
		        		_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
		        		NearoxApi.FlagProfile(_Profile.identifier, "directory", "0");
		        		return 4;
					}
				} else if(params[0].toString().equals("follow")){
					HashMap<String, String> flags = CommonBase.GetFlags(_Profile.flagstatus);
		        	if(flags.containsKey("follow")){
		        		flags.remove("follow");
		        		_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
		        		NearoxApi.DeleteFlagProfile(_Profile.identifier, "follow");
		        		return 3;
		        	}
		        	
		        	if(!flags.containsKey("follow")){
		        		flags.put("follow", "1");
		        		_Profile.flagstatus = CommonBase.GetStringFromFlags(flags);
		        		NearoxApi.FlagProfile(_Profile.identifier, "follow", "0");
		        		return 4;
					}
				}
			} catch (Exception ex){
				CommonBase.DebugLog(null, ex);
			}
			return false;
        }

		@Override
		protected void onPreExecute() {
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
		}
		@Override
		protected void onPostExecute(Object result) {
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).HideProgressBar();
			}
			try {
				TextView txv_flag = (TTFTextView)_View.findViewById(R.id.txv_flag);
				TextView txv_block = (TTFTextView)_View.findViewById(R.id.txv_block);
				
				FragmentManager fm = getFragmentManager();
				// Code 1, which follows a chat deletion in the background, also closes this
				// control.
				switch((Integer) result){
					case 1: //Block
						txv_block.setText(R.string.chat_profile_unblock);
						
						//Chat schließen
	                	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
							((SlidingWrapper)getActivity()).FinishControl();
						}
						break;
					case 2: //UnBlock
						txv_block.setText(R.string.chat_profile_block);
						break;
					case 3: //Unfollow
						txv_flag.setText(R.string.profile_follow);
						new CommonDialogFragment(getResources().getString(R.string.profile_unfollow), 0, getResources().getString(R.string.profile_unfollow_alert), false, 3000).show(fm, "fragment_common");
						break;
					case 4: //Follow
						txv_flag.setText(R.string.profile_unfollow);
						new CommonDialogFragment(getResources().getString(R.string.profile_follow), 0, getResources().getString(R.string.profile_follow_alert), false, 3000).show(fm, "fragment_common");
						break;
				}
			} catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}
		}
    }
    
    
 /**
  * Each time the chat is shown again, it reloads without forcing, requests a resync and reapplies
  * the partner rules, which depend on the current demo-mode setting.
  */
 @Override
 public void onShow(){
	 try
	 {
		 //Messages
		 LoadItems(false, false, false);
		 
        //ChatReadNotify
        AppService.NotifyService(AppService.CMD_RESYNCCHAT, _ProfileId);
        
      //Support, own or normal user
    	if(_ProfileId != null && (_ProfileId.equals("56788") || _ProfileId.equals("111762") || _ProfileId.equals("130452"))){
    		HandleSupportUser(CommonBase.AppSettings.getBoolean("nearoxDemoMode", false));
    	} else if(_ProfileId != null && _ProfileId.equals(CommonBase.MyProfile.identifier)){
    		HandleOwnUser();
    	} else {
    		HandleNormalUser();
    	}
	 } catch (Exception e){
		 CommonBase.DebugLog("Chat", e);
	 }
 }

/**
 * Nothing is stopped or saved when the chat is hidden.
 */
@Override
public void onHide(){
}

@Override
public void onFirstShow(){
	 try
	 {
        // The first display forces the load past the loading guard, without scrolling to the end.
        LoadItems(true, true, false);
        
	 } catch (Exception e){
		 CommonBase.DebugLog("Chat", e);
	 }
}
    
    /**
     * Never consumes editor actions, so the default IME handling runs.
     */
    class SendOnEditorActionListener implements TextView.OnEditorActionListener {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            return handled;
        }
	}
    
    /**
     * Sends one Bundle through the service. onPreExecute resets the composer on the UI thread, and
     * the background step waits 500 ms before notifying the service. onPostExecute then starts
     * AsyncRefreshChat, whose 4000 ms wait puts the reload that replaces the temporary row about
     * 4.5 seconds after the tap.
     */
    public class AsyncSendMessage extends AsyncTask<Object, Object, Object> {
    	private boolean _AddPreviousImage = false;
    	
    	@Override
        protected Object doInBackground(Object... params) {
    		ArrayList<Object> newItems = null;
        	try
            {
        		Thread.sleep(500);
        		AppService.NotifyService(AppService.CMD_MSG_SEND, (Bundle)params[0]);
            }
            catch (Exception ex)
            {
            	CommonBase.DebugLog("Nearox -> Chat", "Error: " + ex.getMessage());
            }
    		
            return newItems;
        }

        @Override
        protected void onPreExecute() {
    		// The field is emptied here, after SendMessage has already read its text into the
    		// Bundle.
    		EditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
    		etx_message.setText("");
    		InputMethodManager imgr = (InputMethodManager)etx_message.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			imgr.hideSoftInputFromWindow(etx_message.getWindowToken(), 0);
			etx_message.clearFocus();
			
		    if(AttachmentVisible){
	        	tlo_attachments.startAnimation(makeAnimation(0, -180));
		        imv_attachment.setImageResource(R.drawable.chat_paperclip);
		        AttachmentVisible = false;
			}
			
			//Cache Attachments
			if(_AddPreviousImage){
				CommonBase.CurrentSync.AddPreviousChatImage(CommonBase.NewUploadImage.getAbsolutePath());
			}
			
			// After a send the button returns to stamp mode and the pending image is dropped.
			BUTTON_MODE = 1;
        	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
        	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
        	TextView txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
    		txv_send.setText(getResources().getString(R.string.profile_stamp));
    		
    		//Bild auf Message nicht mehr gesetzt
			_MessageImage = false;
			
			CommonBase.NewUploadImage = null;
			FrameLayout flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
			flo_imv_attachment.setBackgroundColor(0);
        }

        /**
         * The service sends asynchronously, so the stored chat is reloaded after a delay rather
         * than right away.
         */
        @Override
        protected void onPostExecute(Object result) {
    		//Refresh Chat because of async sending
        	AsyncRefreshChat task = new AsyncRefreshChat();
        	if(android.os.Build.VERSION.SDK_INT >= 11){
        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        	} else {
        		task.execute();
        	}
        }
    }
    
    
    /**
     * Builds the action bar from _ActivityReference. "Profile" gets a back bar with
     * previous-images and trash buttons. References other than ChatMenu, PublicWall, Visitors and
     * Visits get a default bar without buttons, while those four get a back bar with both buttons.
     * A null or empty reference gets a default bar with both buttons. When a profile exists, the
     * subtitle joins distance text and last activity with " / ".
     */
    @Override
	public ActionBarSettings GetActionBarSettings()
	{
    	ActionBarSettings _ActionBarSettings = null;
		if(_ActivityReference != null && !_ActivityReference.equals("")){
    		if(_ActivityReference.equals("Profile")){
    			_ActionBarSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, _ProfileNick);
    			_ActionBarSettings.SubTitle = _Profile != null ? _Profile.distance_text + " / " + _Profile.GetLastActivityText(getActivity()) : "";
				if(_Profile != null){
					_ActionBarSettings.OnlineIconVisible = true;
					_ActionBarSettings.OnlineIconRes = _Profile.GetLastActivityIcon(this.getActivity());
				}
    			_ActionBarSettings.RightButtons.add(ActionBarSettings.ActionBarButton.PREVIOUSIMAGES);
    			_ActionBarSettings.RightButtons.add(ActionBarSettings.ActionBarButton.TRASH);
    			// TRASH confirms and deletes the whole chat. PREVIOUSIMAGES opens the gallery on
    			// prime accounts and otherwise offers the prime screen. Any other button reopens
    			// the partner's profile with the keyboard hidden.
    			_ActionBarSettings.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
	        	    @Override
	        	    public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) {
	        	    	try
	        	    	{
	        	    		if(b == ActionBarSettings.ActionBarButton.TRASH){
	        	    			CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.should_delete_all_header), getActivity().getResources().getString(R.string.should_delete_all_messages));
	        	    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
	        	    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
	        	    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
	        		            	@Override
	        		            	public void onClicked(Dialog d, CommonDialogButton b) {
	        		            		if(b.Type == CommonDialogButton.DialogButton.NO)
	        							{
	        								d.dismiss();
	        							} else {
	        								AsyncDeleteChat task = new AsyncDeleteChat();
               			            		task.execute();
	        										
	        								d.dismiss();
	        							}
	        		            	}
	        		    		});
	        	    			dialog.Show();
	        	    		} else if(b == ActionBarSettings.ActionBarButton.PREVIOUSIMAGES){
	        	    			// The gallery of previously exchanged pictures needs prime;
	        	    			// without it, the dialog's PRIME button opens Goodies in PRIME
	        	    			// mode.
	        	    			if(CommonBase.HasPrime()){
		        	    			Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
				            		intent.putExtra("mode", "2");
				            		intent.putExtra("profileid", _ProfileId);
			                    	getActivity().startActivity(intent);
	        	    			} else {
	        	    				CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_prime_title), getActivity().getResources().getString(R.string.alert_prime_gallery));
		        	    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.CANCEL, CommonDialogButton.DialogButtonPosition.LEFT), 
		        	    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.PRIME, CommonDialogButton.DialogButtonPosition.CENTER), null);
		        	    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
		        		            	@Override
		        		            	public void onClicked(Dialog d, CommonDialogButton b) {
		        		            		if(b.Type == CommonDialogButton.DialogButton.PRIME)
		        							{
		        								d.dismiss();
		        								
		        								//Prime öffnen, Goodies Fenster öffnen
		        								HashMap<String, Object> params = new HashMap<String, Object>();
		        								params.put("MODE", "PRIME");
		        								if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
		        									((SlidingWrapper)getActivity()).LoadContent("Goodies", params);
		        								}
		        							} else {
		        								d.dismiss();
		        							}
		        		            	}
		        		    		});
		        	    			dialog.Show();
	        	    			}
	        	    		} else {
	        	    			// For the "Profile" reference, other buttons return to ProfileHost
	        	    			// with the profile passed in a bundle.
	        	    			EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
	        			        InputMethodManager imgr = (InputMethodManager)etx_message.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
	        			        imgr.hideSoftInputFromWindow(etx_message.getWindowToken(), 0);

	        			        	Intent intent = new Intent(_View.getContext(), ProfileHost.class);
		                        	intent.putExtra("REFERENCE", "Chat");
		                        	intent.putExtra("profileId", _ProfileId);
		                        	intent.putExtra("position", "0");
		                        	intent.putExtra("source", "none");
		                        	Bundle bundle = new Bundle();
		                        	bundle.putSerializable("PROFILE", _Profile);
		                        	intent.putExtra("PROFILE", bundle);
		                        	_View.getContext().startActivity(intent);
	        	    		}
	        	    	} catch (Exception ex)
	        	        { 
	        	    		CommonBase.DebugLog("Chat", ex);
	        	        }
	        	    }
	        	});
    		} else if(!_ActivityReference.equals("ChatMenu") && !_ActivityReference.equals("PublicWall") && !_ActivityReference.equals("Visitors") && !_ActivityReference.equals("Visits")){
    			// Plain default bar without right buttons or a press listener.
    			_ActionBarSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, _ProfileNick);
    			_ActionBarSettings.SubTitle = _Profile != null ? _Profile.distance_text + " / " + _Profile.GetLastActivityText(getActivity()) : "";
				if(_Profile != null){
					_ActionBarSettings.OnlineIconVisible = true;
					_ActionBarSettings.OnlineIconRes = _Profile.GetLastActivityIcon(this.getActivity());
				}
    		} else {
    			// For ChatMenu, PublicWall, Visitors and Visits, other buttons close this control
    			// through FinishControl.
    			_ActionBarSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, _ProfileNick);
    			_ActionBarSettings.SubTitle = _Profile != null ? _Profile.distance_text + " / " + _Profile.GetLastActivityText(getActivity()) : "";
				if(_Profile != null){
					_ActionBarSettings.OnlineIconVisible = true;
					_ActionBarSettings.OnlineIconRes = _Profile.GetLastActivityIcon(this.getActivity());
				}
    			_ActionBarSettings.RightButtons.add(ActionBarSettings.ActionBarButton.PREVIOUSIMAGES);
    			_ActionBarSettings.RightButtons.add(ActionBarSettings.ActionBarButton.TRASH);
    			_ActionBarSettings.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
	        	    @Override
	        	    public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) {
	        	    	try
	        	    	{
	        	    		if(b == ActionBarSettings.ActionBarButton.TRASH){
	        	    			CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.should_delete_all_header), getActivity().getResources().getString(R.string.should_delete_all_messages));
	        	    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
	        	    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
	        	    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
	        		            	@Override
	        		            	public void onClicked(Dialog d, CommonDialogButton b) {
	        		            		if(b.Type == CommonDialogButton.DialogButton.NO)
	        							{
	        								d.dismiss();
	        							} else {
	        								AsyncDeleteChat task = new AsyncDeleteChat();
               			            		task.execute();
	        										
	        								d.dismiss();
	        							}
	        		            	}
	        		    		});
	        	    			dialog.Show();
	        	    		} else if(b == ActionBarSettings.ActionBarButton.PREVIOUSIMAGES){
	        	    			if(CommonBase.HasPrime()){
		        	    			Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
				            		intent.putExtra("mode", "2");
				            		intent.putExtra("profileid", _ProfileId);
			                    	getActivity().startActivity(intent);
	        	    			} else {
	        	    				CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_prime_title), getActivity().getResources().getString(R.string.alert_prime_gallery));
		        	    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.CANCEL, CommonDialogButton.DialogButtonPosition.LEFT), 
		        	    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.PRIME, CommonDialogButton.DialogButtonPosition.CENTER), null);
		        	    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
		        		            	@Override
		        		            	public void onClicked(Dialog d, CommonDialogButton b) {
		        		            		if(b.Type == CommonDialogButton.DialogButton.PRIME)
		        							{
		        								d.dismiss();
		        								
		        								//Prime öffnen, Goodies Fenster öffnen
		        								HashMap<String, Object> params = new HashMap<String, Object>();
		        								params.put("MODE", "PRIME");
		        								if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
		        									((SlidingWrapper)getActivity()).LoadContent("Goodies", params);
		        								}
		        							} else {
		        								d.dismiss();
		        							}
		        		            	}
		        		    		});
		        	    			dialog.Show();
	        	    			}
	        	    		} else {
	        	    			EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
	        			        InputMethodManager imgr = (InputMethodManager)etx_message.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
	        			        imgr.hideSoftInputFromWindow(etx_message.getWindowToken(), 0);

	        	    			if(_ActivityReference != null && _ActivityReference.equals("PublicWallComments")){
	        	    				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
	        			        		((SlidingWrapper)getActivity()).FinishControl();
	        			        	}
	        				        
	        	    				HashMap<String, Object> arguments = new HashMap<String, Object>();
	        				    	arguments.put("messageId", _CommentMessageId);
	        				    	arguments.put("originalSenderId", _CommentSenderId);
	        				    	arguments.put("FenvebexMessage", _CommentMessage);
	        				    	arguments.put("REFERENCE", "Chat");
	        				    	
	        				    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
	        				    		((SlidingWrapper)getActivity()).LoadContent("PublicWallComments", arguments);
	        						}
	        	    			} else {
	        	    				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
	        			        		((SlidingWrapper)getActivity()).FinishControl();
	        			        	}
	        	    			}
	        	    		}
	        	    	} catch (Exception ex)
	        	        { 
	        	    		CommonBase.DebugLog("Chat", ex);
	        	        }
	        	    }
	        	});
    		}
		} else {
			// Without a reference the default bar still carries both buttons, and other buttons
			// close the control.
			_ActionBarSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, _ProfileNick);
			_ActionBarSettings.SubTitle = _Profile != null ? _Profile.distance_text + " / " + _Profile.GetLastActivityText(getActivity()) : "";
			if(_Profile != null){
				_ActionBarSettings.OnlineIconVisible = true;
				_ActionBarSettings.OnlineIconRes = _Profile.GetLastActivityIcon(this.getActivity());
			}
			_ActionBarSettings.RightButtons.add(ActionBarSettings.ActionBarButton.PREVIOUSIMAGES);
			_ActionBarSettings.RightButtons.add(ActionBarSettings.ActionBarButton.TRASH);
			_ActionBarSettings.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
        	    @Override
        	    public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b) {
        	    	try
        	    	{
        	    		if(b == ActionBarSettings.ActionBarButton.TRASH){
        	    			CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.should_delete_all_header), getActivity().getResources().getString(R.string.should_delete_all_messages));
        	    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
        	    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
        	    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
        		            	@Override
        		            	public void onClicked(Dialog d, CommonDialogButton b) {
        		            		if(b.Type == CommonDialogButton.DialogButton.NO)
        							{
        								d.dismiss();
        							} else {
        								AsyncDeleteChat task = new AsyncDeleteChat();
            	        				task.execute();
        								
        								d.dismiss();
        							}
        		            	}
        		    		});
        	    			dialog.Show();
        	    		} else if(b == ActionBarSettings.ActionBarButton.PREVIOUSIMAGES){
        	    			if(CommonBase.HasPrime()){
	        	    			Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
			            		intent.putExtra("mode", "2");
			            		intent.putExtra("profileid", _ProfileId);
		                    	getActivity().startActivity(intent);
        	    			} else {
        	    				CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_prime_title), getActivity().getResources().getString(R.string.alert_prime_gallery));
	        	    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.CANCEL, CommonDialogButton.DialogButtonPosition.LEFT), 
	        	    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.PRIME, CommonDialogButton.DialogButtonPosition.CENTER), null);
	        	    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
	        		            	@Override
	        		            	public void onClicked(Dialog d, CommonDialogButton b) {
	        		            		if(b.Type == CommonDialogButton.DialogButton.PRIME)
	        							{
	        								d.dismiss();
	        								
	        								//Prime öffnen, Goodies Fenster öffnen
	        								HashMap<String, Object> params = new HashMap<String, Object>();
	        								params.put("MODE", "PRIME");
	        								if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
	        									((SlidingWrapper)getActivity()).LoadContent("Goodies", params);
	        								}
	        							} else {
	        								d.dismiss();
	        							}
	        		            	}
	        		    		});
	        	    			dialog.Show();
        	    			}
        	    		} else {
        	    			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
        			        		((SlidingWrapper)getActivity()).FinishControl();
        			        	}
        	    		}
        	    	} catch (Exception ex)
        	        { 
        	    		CommonBase.DebugLog("Chat", ex);
        	        }
        	    }
        	});
		}
    	
    	return _ActionBarSettings;
	}
    
    /**
     * Consumes only the search action, after hiding the keyboard; other actions fall through to
     * default handling.
     */
    class SearchOnEditorActionListener implements TextView.OnEditorActionListener {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            
            //Search gedrückt
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				//Hide Keyboard
				InputMethodManager imgr = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				imgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            handled = true;
            }
            return handled;
        }
	}
    
    /**
     * Holds the chat as a list of message maps and renders each one as a bubble. Rows are rebuilt
     * only when a recycled holder changes message. Map, image and stamp content is loaded through
     * queueJob on a five-thread pool.
     */
    public class ListAdapter extends BaseAdapter  {
        private Context mContext;
        private Activity activity;
    	/**
    	 * Raw list of HashMap<String, Object> messages. setList replaces the reference, so the
    	 * adapter then holds the caller's list itself.
    	 */
    	private ArrayList list = new ArrayList<HashMap<String, Object>>();
    	/**
    	 * Fixed pool of 5 threads for asset loading; onCreateView shuts it down before it builds a
    	 * new adapter.
    	 */
    	private ExecutorService pool;
    	
        public static final int ACTIVITY_CREATE = 10;
        public int pageSize = 28;
   
        /**
         * Partner id of the list currently held. The loader compares it with its own id to decide
         * whether restoring the scroll position applies, then updates it.
         */
        public String ProfileId = null;
        
        public ListAdapter(Activity activity, Context c){
        	mContext = c;
        	this.activity = activity;
        	pool = Executors.newFixedThreadPool(5);
        }

        public int getCount() {
        	return list.size();
        }
        
        /**
         * Appends one row and notifies; used for the temporary row of a message just sent.
         */
        public void addItem(HashMap<String, Object> item){
        	list.add(item);
        	super.notifyDataSetChanged();
        }
        
        @SuppressWarnings("unchecked")
		public void addList(ArrayList newlist){
        	list.addAll(list.size(), newlist);
        	super.notifyDataSetChanged();
        }
    	
    	
        /**
         * Empties the list without notifying, so the caller must call notifyDataSetChanged itself.
         */
        public void clear(){
        	list.clear();
        }
        
        @SuppressWarnings("rawtypes")
		public void setList(ArrayList newlist){
        	list = newlist;
        	super.notifyDataSetChanged();
        }
        
        /**
         * Removes only the first row whose identifier matches as a string. Temporary rows all
         * share "0", so only the first of them in the list is removed.
         */
        public void removeItem(String identifier){
        	try
        	{
        		for(int i = 0; i < list.size(); i++){
        			if(((HashMap)list.get(i)).get("identifier").toString().equals(identifier)){
        				list.remove(i);
        				break;
        			}
        		}
        		notifyDataSetChanged();
        	} catch (Exception ex){
        		CommonBase.DebugLog(null, ex);
        	}
        }

        /**
         * Returns the position rather than the message map; callers read the message from the
         * row's holder instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Binds one row. Bubble side, colours and padding are set on every call, because a
         * recycled row may have belonged to the other sender. Content views are rebuilt only when
         * the holder's Message differs from this map.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	LayoutInflater inflator = activity.getLayoutInflater();
        	
        	try
			{
        		ChatViewHolder view ;
                // New rows inflate chatlistitem and cache the three fixed views in a
                // ChatViewHolder stored as the view's tag; recycled rows reuse that holder.
                if (convertView == null) {
	        		view = new ChatViewHolder(mContext);
	                
	                convertView = inflator.inflate(R.layout.chatlistitem, null);
	                
	        		view.lloContent = (LinearLayout)convertView.findViewById(R.id.llo_messagecontent);
					view.floprofilearrow = (FrameLayout)convertView.findViewById(R.id.flo_bubble);
					view.txvViewDateTime = (TTFTextView)convertView.findViewById(R.id.msgDateTime);
					convertView.setTag(view);
					
                } else {
                	view = (ChatViewHolder) convertView.getTag();
                }
                
            	//Position setzen
    			view.Position = position;
    			//Alle relevanten Daten entnehmen
	            HashMap<String, Object> message  = ((HashMap<String, Object>)list.get(position));
        		
        		//MSG Sender
        		String sender_id = message.get("sender_id").toString();
        		String recipient_id = message.get("recipient_id").toString();
        		
        		//Bubble links oder rechts ausrichten
        		if(!sender_id.equals(CommonBase.MyProfile.identifier)){
        			// Messages from the partner get the left bubble, left alignment and black date
        			// text; own messages get the right bubble and white date text.
        			_SenderId = CommonBase.MyProfile.identifier;
        			_SenderNick = CommonBase.MyProfile.nickname;
	            	view.floprofilearrow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bubble_left));
	            	
	            	FrameLayout.LayoutParams llpBubble = (FrameLayout.LayoutParams)view.floprofilearrow.getLayoutParams();
	            	llpBubble.gravity = Gravity.LEFT | Gravity.TOP;
	            	view.floprofilearrow.setLayoutParams(llpBubble);
	            	
	            	FrameLayout.LayoutParams llpContent = (FrameLayout.LayoutParams)view.lloContent.getLayoutParams();
	            	llpContent.gravity = Gravity.LEFT | Gravity.TOP;
	            	view.lloContent.setLayoutParams(llpContent);
	            	
	            	view.lloContent.setGravity(Gravity.LEFT);
	            	view.lloContent.setPadding(0, CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(5));
	            	
	            	FrameLayout.LayoutParams llpDateTime = (FrameLayout.LayoutParams)view.txvViewDateTime.getLayoutParams();
	            	llpDateTime.gravity = Gravity.LEFT | Gravity.BOTTOM;
	            	view.txvViewDateTime.setLayoutParams(llpDateTime);
	            	view.txvViewDateTime.setPadding(0, 0, CommonBase.DisplayPixel(10), 0);
	            	view.txvViewDateTime.setTextColor(Color.BLACK);
	            	
	            	
        		} else {
        			_SenderId = _ProfileId;
        			_SenderNick = _ProfileNick;
        			
	            	view.floprofilearrow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.bubble_right));
	            	
	            	FrameLayout.LayoutParams llpBubble = (FrameLayout.LayoutParams)view.floprofilearrow.getLayoutParams();
	            	llpBubble.gravity = Gravity.RIGHT | Gravity.TOP;
	            	view.floprofilearrow.setLayoutParams(llpBubble);
	            	
	            	FrameLayout.LayoutParams llpContent = (FrameLayout.LayoutParams)view.lloContent.getLayoutParams();
	            	llpContent.gravity = Gravity.RIGHT | Gravity.TOP;
	            	view.lloContent.setLayoutParams(llpContent);
	            	
        			view.lloContent.setGravity(Gravity.RIGHT);
        			view.lloContent.setPadding(CommonBase.DisplayPixel(10), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(5));
	            	
        			FrameLayout.LayoutParams llpDateTime = (FrameLayout.LayoutParams)view.txvViewDateTime.getLayoutParams();
	            	llpDateTime.gravity = Gravity.RIGHT | Gravity.BOTTOM;
	            	view.txvViewDateTime.setLayoutParams(llpDateTime);
	            	view.txvViewDateTime.setPadding(CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(5), 0);
	            	view.txvViewDateTime.setTextColor(Color.WHITE);
        		}
        		
        		//Cell exists?
        		if(view.Message != message){
        			//Cell set
            		view.Message = message;
            		// Content is rebuilt only when the recycled holder showed a different
            		// message map. Rebinding the same map keeps its existing views.
            		view.profileId = _SenderId;
                    
        		    // created_at is parsed as UTC while the output formatters use the device time
        		    // zone, so 18:30:00 UTC shows as 20:30 on a device two hours ahead.
        		    SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		    SimpleDateFormat outputDateFormater = new SimpleDateFormat("dd.MM");
        		    SimpleDateFormat outputTimeFormater = new SimpleDateFormat("HH:mm");
                    
                    inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

                    outputDateFormater.setTimeZone(TimeZone.getDefault());
                    Date lastMessage = inputFormater.parse(message.get("created_at").toString());
                    
                    // Status label: enqueued, new, failed and send map to their strings for any
                    // sender, and delivered and read only for own messages. Other own messages
                    // fall back to the sent label, and partner messages in other states show no
                    // label.
                    String messageStatus = "";
                    if(message.get("status").toString().equals("enqueued")){
                    	messageStatus = getResources().getString(R.string.chat_status_sending);
                    } else if(message.get("status").toString().equals("new")){
                    	messageStatus = getResources().getString(R.string.chat_status_new);
                    	//Remove NEW Flag, asynchron
            			AsyncRemoveNewFlag task = new AsyncRemoveNewFlag();
						// A new message is marked read in the background when first shown. The
						// task also blanks the map's status, so a later rebuild does not start it
						// again.
						task.execute(message, view);
                    } else if(message.get("status").toString().equals("failed")){
                    	messageStatus = getResources().getString(R.string.chat_status_failed);
                    } else if(message.get("status").toString().equals("send")){
                    	messageStatus = getResources().getString(R.string.chat_status_send);
                    } else if(message.get("status").toString().equals("delivered") && message.get("sender_id").toString().equals(CommonBase.MyProfile.identifier)){
                    	// An empty expiration date or the zero timestamp literal means the message
                    	// does not expire and is shown as read; any other value shows the
                    	// self-delete label.
                    	if(message.get("expiration_date").toString().equals("") || message.get("expiration_date").toString().equals("0001-01-01T00:00:00Z")){
                    		messageStatus = getResources().getString(R.string.chat_status_read);
                    	} else {
                    		messageStatus = getResources().getString(R.string.chat_status_deleteme);
                    	}
                	} else if(message.get("status").toString().equals("read") && message.get("sender_id").toString().equals(CommonBase.MyProfile.identifier)){
                		// For own read messages an expiry takes precedence over the audio check,
                		// and an audio payload shows listened instead of read.
                		if(!message.get("expiration_date").toString().equals("") && !message.get("expiration_date").toString().equals("0001-01-01T00:00:00Z")){
                			messageStatus = getResources().getString(R.string.chat_status_deleteme);
                    	} else if(message.get("payload") != null && message.get("payload").toString().contains("audio")){
                    		messageStatus = getResources().getString(R.string.chat_status_listened);
                    	} else {
                    		messageStatus = getResources().getString(R.string.chat_status_read);
                    	}
                	} else if(message.get("sender_id").toString().equals(CommonBase.MyProfile.identifier)){
                    	messageStatus = getResources().getString(R.string.chat_status_send);
                    }
                    
                    // Compares yyyyMMdd strings in the device zone. A message from today shows
                    // "HH:mm - status", an older one "dd.MM HH:mm - status", and the " - " is left
                    // out when there is no status.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            		if(sdf.format(lastMessage).equals(sdf.format(new Date()))){
            			//Nur Uhrzeit
            			view.txvViewDateTime.setText(outputTimeFormater.format(lastMessage) + (!messageStatus.equals("") ? " - " + messageStatus : ""));
            		} else {
            			view.txvViewDateTime.setText(outputDateFormater.format(lastMessage) + " " + outputTimeFormater.format(lastMessage) + (!messageStatus.equals("") ? " - " + messageStatus : ""));
            		}
            		
            		CommonBase.DebugLog("Chat", "MessageStatus: " + message.get("status").toString());
                    
                    //remove all
            		view.lloContent.setTag(view);
                    // Old dynamic children are removed before content for the new message is
                    // added. The holder is tagged on the container so code holding only that view
                    // can reach it.
                    view.lloContent.removeAllViewsInLayout();
                    
            		//Text only when no stamp is attached
                    if(!message.containsKey("stampId") || message.get("stampId") == null || message.get("stampId").toString().equals("-1") || message.get("stampId").toString().equals("")){
	                    // Text is shown only when the message has no stamp, where a missing, null,
	                    // "-1" or empty stampId counts as no stamp. Empty text adds no view.
	                    Object oTextpayload = message.get("textPayload");
	    	            if(oTextpayload != null && oTextpayload.toString().length() > 0){
		    	            TextView txtMsg = new EmojiconTextView(mContext);
		    	            txtMsg.setLinkTextColor(getActivity().getResources().getColor(R.color.defaultText));
		    	            	
		    	            // The appended newline adds an empty line below the message text.
		    	            txtMsg.setText(oTextpayload.toString() + "\n");
		    	            
		    	            // Linkify still colours the links, but without a movement method they
		    	            // are not followed one by one. A tap on the text opens the first link
		    	            // found in a WebViewer instead.
		    	            txtMsg.setLinksClickable(false);
		    	            txtMsg.setMovementMethod(null);
		    	            
		    	            Linkify.addLinks(txtMsg, Linkify.ALL);
		    	            txtMsg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	
		    	            txtMsg.setTag("txt");
	                        txtMsg.setPadding(0, 0, 0, CommonBase.DisplayPixel(5));
	                        
	                      //Sender ID is MY ID? => White Text, else black
	                      if(!sender_id.equals(CommonBase.MyProfile.identifier)){
	                    	  txtMsg.setTextColor(Color.BLACK);
	                      } else {
	                    	  txtMsg.setTextColor(Color.WHITE);
	                      }
	                      view.lloContent.addView(txtMsg);
	                      
	                      txtMsg.setOnClickListener(new View.OnClickListener() {
		                    	@Override
		                        public void onClick(View v) {
		                    		ArrayList links = CommonBase.PullLinks(((EmojiconTextView)v).getText().toString());
		                    		if(links != null && links.size() > 0){
		                    			//Im WebViewer öffnen
		                    			Intent intent = new Intent(getActivity(), WebViewer.class);
		                    			intent.putExtra("url", links.get(0).toString());
		                    			getActivity().startActivity(intent);
		                    		}
		                   		}
		                	});
	    	            }
                    }
      			  
      			  //Location
      			  if(message.get("geo_lat") != null && !message.get("geo_lat").toString().equals("") && !message.get("geo_lat").toString().startsWith("0.00")){
      				  // Location shows only when geo_lat is non-empty and does not start with
      				  // "0.00". The map image loads later in queueJob from the same coordinates.
      				  final String lat = message.get("geo_lat").toString();
      				  final String lng = message.get("geo_lng").toString();
      				  
      				  ImageView imv_map = new ImageView(mContext);
      				  // 160 by 60 dips scaled by the device density: at density 2.0 that is 320 by
      				  // 120 pixels.
      				  ViewGroup.LayoutParams imvp_map = new ViewGroup.LayoutParams(Math.round(160 * CommonBase.DevicePixelDensity), Math.round(60 * CommonBase.DevicePixelDensity));
      				  imv_map.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      				  imv_map.setLayoutParams(imvp_map);
      				  imv_map.setTag("map");
      				  imv_map.setOnClickListener(new View.OnClickListener() {
      		            	public void onClick(View v) {
	      		            	Intent intent = new Intent(_View.getContext(), ChatAttachmentGPS.class);
			      		    	intent.putExtra("geo_lat", message.get("geo_lat").toString());
			      		    	intent.putExtra("geo_lng", message.get("geo_lng").toString());
			      		    	intent.putExtra("mode", "display");
			      		    	getActivity().startActivityForResult(intent, ACTION_DISPLAY_ATTACHMENT_GPS);
      		            	}
      		    		});
      				  
      				  view.lloContent.addView(imv_map);
					  
					  //Location Adresse
		              TextView txtMsg = new TTFTextView(mContext);
		              txtMsg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		              // The address under the map comes from the "location" value, which must be
		              // present whenever geo_lat passes the check above.
		              txtMsg.setText(message.get("location").toString());
		              txtMsg.setTextColor(Color.BLACK);
		              txtMsg.setTextSize(14);
		              
		              if(!sender_id.equals(CommonBase.MyProfile.identifier)){
		            	  txtMsg.setTextColor(Color.BLACK);
		              } else {
		            	  txtMsg.setTextColor(Color.WHITE);
		              }
                      view.lloContent.addView(txtMsg);
      			  }
	  
	  			  // Payload kinds are matched by substring, so one payload may add several blocks,
	  			  // for example both image and audio.
	  			  Object oPayload = message.get("payload");
	  			  final String messageId = message.get("identifier").toString();
	    		  if(oPayload != null){
		    			String payload = oPayload.toString();
	    				CommonBase.DebugLog("Chat", "Payloads: " + payload);
		    			if(payload.contains("image")){
		    				FrameLayout flo_imv_att = new FrameLayout(mContext);
		    				// Image frames are half the screen width wide and a third of it tall:
		    				// on a 1080-pixel-wide screen, 540 by 360.
		    				ViewGroup.LayoutParams llp_flo_imv_att = new ViewGroup.LayoutParams(CommonBase.DevicePixelWidth / 2, CommonBase.DevicePixelWidth / 3);
		    				flo_imv_att.setLayoutParams(llp_flo_imv_att);
	    					flo_imv_att.setPadding(0, 0, 0, CommonBase.DisplayPixel(10));

		    				// The spinner over the image is tagged so queueJob can hand it to the
		    				// image loader together with the image view.
		    				ProgressBar pgr_imv_att = new ProgressBar(mContext);
		    				FrameLayout.LayoutParams llp_pgr_imv_att = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		    				llp_pgr_imv_att.gravity = Gravity.CENTER;
		    				pgr_imv_att.setLayoutParams(llp_pgr_imv_att);
		    				pgr_imv_att.setTag("img_att_pgr");
		    				
		    				ImageView imv_att = new ImageView(mContext);
		    				ViewGroup.LayoutParams llp_imv_att = new ViewGroup.LayoutParams(CommonBase.DevicePixelWidth / 2, CommonBase.DevicePixelWidth / 3);
		    				imv_att.setLayoutParams(llp_imv_att);
	    					imv_att.setTag("img_att");
	    					imv_att.setAdjustViewBounds(true);
		    				imv_att.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    	            
		    	           flo_imv_att.addView(imv_att);
		    	           flo_imv_att.addView(pgr_imv_att);
		    				
		    	           view.lloContent.addView(flo_imv_att);
		    	           
		    	          imv_att.setOnClickListener(new View.OnClickListener() {
		    		            	public void onClick(View v) {
		    		            			Intent intent = new Intent(_View.getContext(), ChatAttachmentImage.class);
						                	intent.putExtra("message_id", messageId);
						                	// Own messages pass an empty expiration date to the
						                	// viewer; the partner's messages pass their stored
						                	// one.
						                	intent.putExtra("expiration_date", message.get("sender_id").toString().equals(CommonBase.MyProfile.identifier) ? "" : message.get("expiration_date").toString());
		    			                	getActivity().startActivityForResult(intent, ACTION_DISPLAY_ATTACHMENT_IMAGE);
		    		            	}
		    		    		});
		    	          
		    	           //Lokales Bild anzeigen
		    	          if(message.get("status").toString().equals("failed")){
		    	        	  // A failed send shows the picture from its local file and hides the
		    	        	  // spinner; otherwise queueJob loads it by message id.
		    	        	  imv_att.setImageURI(Uri.fromFile(new File(message.get("local_image").toString())));
		    	        	  pgr_imv_att.setVisibility(View.GONE);
		    	          }
		    			}
		    			
		    			if(payload.contains("audio")){
		    				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		    				FrameLayout flo_playpause = new FrameLayout(mContext);
		    				flo_playpause.setLayoutParams(params);
		    				
		    				ImageView imv_button = new ImageView(mContext);
		    				imv_button.setLayoutParams(params);
		    				imv_button.setImageResource(R.drawable.header_button_empty);
		    				
		    				ImageView imv_play = new ImageView(mContext);
		    				params.gravity = Gravity.CENTER;
		    				imv_play.setLayoutParams(params);
		    				
		    				// The icon shows pause only for the message that is currently playing.
		    				if(CurrentPlayingAudio != null && CurrentPlayingAudio.equals(messageId)){
		    					imv_play.setImageResource(R.drawable.pause);
		    				} else {
		    					imv_play.setImageResource(R.drawable.play);
		    				}
		    				
		    				flo_playpause.addView(imv_button);
		    				flo_playpause.addView(imv_play);
		    				// The play icon is stored as the frame's tag so the click handler can
		    				// give AsyncPlayAudio the exact icon to switch.
		    				flo_playpause.setTag(imv_play);
		    				flo_playpause.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
		        					AsyncPlayAudio task = new AsyncPlayAudio();
		        					//First Parameter Audio Load ID, Second Parameter ImageView
				            		task.execute(messageId, (ImageView)v.getTag());
				            	}
		    				});
		    				
		    				view.lloContent.addView(flo_playpause);
		    			}
	
		    			// Video rows show the poster with a centred play icon; a tap opens
		    			// ChatAttachmentVideo rather than playing in place.
		    			if(payload.contains("video")){
		    				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(CommonBase.DevicePixelWidth / 2, CommonBase.DevicePixelWidth / 3);
		    				
		    				FrameLayout flo_playpause = new FrameLayout(mContext);
		    				flo_playpause.setLayoutParams(params);
		    				
		    				ImageView imv_poster = new ImageView(mContext);
		    				imv_poster.setLayoutParams(new ViewGroup.LayoutParams(CommonBase.DevicePixelWidth / 2, CommonBase.DevicePixelWidth / 3));
		    				imv_poster.setAdjustViewBounds(true);
		    				imv_poster.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    				
		    				ImageView imv_play = new ImageView(mContext);
		    				params.gravity = Gravity.CENTER;
		    				imv_play.setLayoutParams(params);
		    				imv_play.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    				imv_play.setImageResource(R.drawable.play);
		    				
		    				flo_playpause.addView(imv_poster);
		    				flo_playpause.addView(imv_play);
		    				
		    				//Postimage Tag setzen
		    				flo_playpause.setTag(imv_play);
		    				
		    				view.lloContent.addView(flo_playpause);
		    				
		    				//Poster laden
		    				CommonBase.CurrentCache.LoadMessageImage(messageId, "poster_pic", imv_poster, null);
		    				
		    				flo_playpause.setOnClickListener(new View.OnClickListener() {
				            	public void onClick(View v) {
    			                	Intent intent = new Intent(_View.getContext(), ChatAttachmentVideo.class);
					                intent.putExtra("message_id", messageId);
					            	intent.putExtra("expiration_date", message.get("expiration_date").toString());
                                    getActivity().startActivityForResult(intent, ACTION_DISPLAY_ATTACHMENT_VIDEO);
                        		}
		    				});
		    			}
	    		  }
    	            
    	            //Stamp hinzufügen, wenn vorhanden
    	            if(message.get("woizz_type_id").toString().equals("10") && message.containsKey("stampId") && message.get("stampId") != null && !message.get("stampId").toString().equals("-1") && !message.get("stampId").toString().trim().equals("")){
    	            	// Stamps are drawn only for woizz_type_id "10" with a real stampId. Their
    	            	// image, text and buy button are filled by LoadStamp in queueJob.
    	            	CommonBase.DebugLog("Chat", "MSG StampId: " + message.get("stampId").toString());
    	            	
	                    LinearLayout llo_stamp = new LinearLayout(mContext);
	                    ViewGroup.LayoutParams llpContent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
	                    llo_stamp.setGravity(Gravity.CENTER_VERTICAL);
    					ImageView imv_stamp = new ImageView(mContext);
    	            	// The stamp image is 48 dips square, scaled by density; the right margin
    	            	// of 12 is in raw pixels.
    	            	LinearLayout.LayoutParams imvp_stamp = new LinearLayout.LayoutParams(Math.round(48 * CommonBase.DevicePixelDensity), Math.round(48 * CommonBase.DevicePixelDensity));
    					imvp_stamp.rightMargin = 12;
    					imv_stamp.setScaleType(ImageView.ScaleType.FIT_XY);
    					imv_stamp.setLayoutParams(imvp_stamp);
    					imv_stamp.setTag("img_stamp");
	                    llo_stamp.addView(imv_stamp);

	                    TTFTextView txv_stamp = new TTFTextView(mContext);
    	            	txv_stamp.setTextColor(Color.BLACK);
	      				txv_stamp.setTag("txt_stamp");
	      				
	                    if(!sender_id.equals(CommonBase.MyProfile.identifier)){
	    	            	txv_stamp.setTextColor(Color.BLACK);
	        			} else {
	    	            	txv_stamp.setTextColor(Color.WHITE);
	        			}
    					llo_stamp.addView(txv_stamp);
    					
    					FrameLayout flo_buystamp = new FrameLayout(mContext);
        	            LinearLayout.LayoutParams llpFlo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	            flo_buystamp.setLayoutParams(llpFlo);
        	            flo_buystamp.setBackgroundResource(R.drawable.gray_bubble_bg);
        	            flo_buystamp.setTag("flo_buystamp");
        	            // The buy-stamp offer starts hidden; LoadStamp receives it together with
        	            // the stamp views.
        	            flo_buystamp.setVisibility(View.GONE);
        	            
        	            TTFTextView txv_buystamp = new TTFTextView(mContext);
        	            txv_buystamp.setTextColor(Color.WHITE);
        	            txv_buystamp.setPadding(CommonBase.DisplayPixel(5), CommonBase.DisplayPixel(12), CommonBase.DisplayPixel(5), 0);
        	            txv_buystamp.setText(mContext.getResources().getString(R.string.chat_stamp_offer));
        	            flo_buystamp.addView(txv_buystamp);
        	            // Opens the Goodies screen in STAMPS mode.
        	            flo_buystamp.setOnClickListener(new View.OnClickListener() {
        	            	public void onClick(View v) {
        	            		//Stamps im Store öffnen
        	            		HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("MODE", "STAMPS");
								if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
									((SlidingWrapper)getActivity()).LoadContent("Goodies", params);
								}
        	            	}
        	            });
        	            
        	            view.lloContent.addView(llo_stamp);
        	            view.lloContent.addView(flo_buystamp);
    	            }
        		  
        		//BilderQueue
    			queueJob(view, position);
                  
            		//Save all views
                    convertView.setTag(view);
        		}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
				CommonBase.DebugLog("Chat", "getView", ex);
			}
			return convertView;
        }

        /**
         * Loads a row's map, attachment image and stamp on one pool thread, looking up the target
         * views by tag in the holder's container, then posts a Message to a Handler. The Handler
         * is created on the thread that calls queueJob, the UI thread from getView, so
         * handleMessage runs there; it only reads the holder's position.
         */
        public void queueJob(final ChatViewHolder mHolder, final int mPosition) {
        	
        	// Handler created on the UI thread
        	Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                	try
                	{
                		int currentPosition = mHolder.Position;
                	} catch (Exception ex)
                	{
                		CommonBase.DebugLog("Chat", ex);
                	}
                	
                }
        	};

            // Load map, attachment image and stamp in the pool (5 threads)
            pool.submit(new Runnable(){
                public void run() {
                	Spannable textContent = null;
                	try
                	{
	                	// Each asset loads only if getView created its tagged view, so rows
	                	// without that content skip the loader.
	                	View mapView = mHolder.lloContent.findViewWithTag("map");
	                	if(mapView != null)
	                	{
	                		CommonBase.CurrentCache.LoadMessageMap(mHolder.Message.get("geo_lat").toString(), mHolder.Message.get("geo_lng").toString(), mapView, null);
	                	}
	                	
	                	View imgAttView = mHolder.lloContent.findViewWithTag("img_att");
	                	if(imgAttView != null)
	                	{
	                		CommonBase.CurrentCache.LoadMessageImage(mHolder.Message.get("identifier").toString(), "image", imgAttView, mHolder.lloContent.findViewWithTag("img_att_pgr"));
	                	}
	                	
	                	View imgStampView = mHolder.lloContent.findViewWithTag("img_stamp");
	                  	View txtStampView = mHolder.lloContent.findViewWithTag("txt_stamp");
						View buyStampView = mHolder.lloContent.findViewWithTag("flo_buystamp");
	                  	
	    				if(imgStampView != null && txtStampView != null)
	                	{
	    					CommonBase.CurrentCache.LoadStamp(mHolder.Message.get("stampId").toString(), (ImageView)imgStampView, (TextView)txtStampView, (FrameLayout)buyStampView);
	    				}
	                	
                	}
                	catch (Exception ex)
                	{
                		CommonBase.DebugLog("Chat", ex);
                	}
                	
                    // Message.obtain takes a pooled Message instead of allocating a new one.
                    Message message = Message.obtain();
                    message.obj = textContent;
                    handler.sendMessage(message);
                }
            });
        }
        
        /**
         * Alternative per-row loader. onPostExecute writes into the text view only if the holder
         * still shows the same position, so a recycled row never receives another row's content.
         */
        private class ContentTask extends AsyncTask<Object, Void, Object> {
		    private int mPosition;
		    private ChatViewHolder mHolder;
	
		    public ContentTask(int nPosition, ChatViewHolder holder) {
		        mPosition = nPosition;
		        mHolder = holder;
		    }
	
		    @Override
		    protected Object doInBackground(Object... filelist) {
		    	try
	        	{
                	View mapView = mHolder.lloContent.findViewWithTag("map");
                	if(mapView != null)
                	{
                		CommonBase.CurrentCache.LoadMessageMap(mHolder.Message.get("geo_lat").toString(), mHolder.Message.get("geo_lng").toString(), mapView, null);
                	}
                	
                	View imgAttView = mHolder.lloContent.findViewWithTag("img_att");
                	if(imgAttView != null)
                	{
                		CommonBase.CurrentCache.LoadMessageImage(mHolder.Message.get("identifier").toString(), "image", imgAttView, mHolder.lloContent.findViewWithTag("img_att_pgr"));
                	}
                	
                	View imgStampView = mHolder.lloContent.findViewWithTag("img_stamp");
                  	View txtStampView = mHolder.lloContent.findViewWithTag("txt_stamp");
                  	
    				if(imgStampView != null && txtStampView != null)
                	{
    					CommonBase.CurrentCache.LoadStamp(mHolder.Message.get("stampId").toString(), (ImageView)imgStampView, (TextView)txtStampView);
    				}
                	
            	}
            	catch (Exception ex)
            	{
            		CommonBase.DebugLog("Chat", ex);
            	}
		    	
		        return null;
		    }
	
		    @Override
		    protected void onPostExecute(Object result) {
		        if(mHolder.Position == mPosition && result != null) {
		            View vtxt = mHolder.lloContent.findViewWithTag("txt");
		            ((TextView)vtxt).setText((Spannable)result);
		        }
		    }
		}
    }
    
    /**
     * Marks one message read in CurrentSync, blanks its status in the adapter map, then recounts
     * the unread messages.
     */
    public class AsyncRemoveNewFlag extends AsyncTask<Object, Object, Object> {
    	ChatViewHolder viewHolder = null;
    	
        @Override
        protected Object doInBackground(Object... params) {
            try
            {
            	viewHolder = (ChatViewHolder)params[1];
            	HashMap<String, Object> message  = ((HashMap<String, Object>)params[0]);
            	
            	//Nachricht als gelesen markieren, im Adapter item Status leeren
            	CommonBase.CurrentSync.SetMessageRead(message.get("identifier").toString());
            	message.put("status", "");
            	
            	//Sum new messages
            	CommonBase.CurrentSync.SyncNewMessageCount();
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }

    /**
     * Starts or stops audio. With nothing playing, the message id in params[0] is loaded from the
     * cache into a file whose path is returned; with anything playing, "stop" is returned. Tapping
     * another message while one plays therefore stops the current one rather than switching.
     * params[1] is the icon to flip.
     */
    public class AsyncPlayAudio extends AsyncTask<Object, Object, Object> {
    	
        @Override
        protected Object doInBackground(Object... params) {
        	String strResult = null;
        	try
            {
        		if(params[1] != null){
        			CurrentPlayingAudioButton = (ImageView)params[1];
        		}
        		
        		//Download des Mediafiles in den Application Cache
        		if(CurrentPlayingAudio == null){
        			// The player is created and CurrentPlayingAudio set before the download, so a
        			// later tap takes the stop path even while the first one is still loading.
        			AttachmentPlayer = new MediaPlayer();
            		CurrentPlayingAudio = params[0].toString();
            		File audioFile = CommonBase.CurrentCache.LoadMessageAudio(params[0].toString());
            		strResult = audioFile.getAbsolutePath();
        		} else {
        			strResult = "stop";
        		}
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog(null, ex);
                // On failure the shared state is reset so the next tap starts fresh.
                CurrentPlayingAudio = null;
                if(AttachmentPlayer != null){
                	AttachmentPlayer.release();
                	AttachmentPlayer = null;
                }
                
            }
            return strResult;
        }

        //Progressbar anzeigen
        @Override
        protected void onPreExecute() {
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
        }
        //Wiedergabe starten oder stoppen
        @Override
        protected void onPostExecute(Object result) {
            try
            {
            	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
					((SlidingWrapper)getActivity()).HideProgressBar();
				}
            	
            	// A null result, which follows a failed load, leaves the icons unchanged.
            	if(result != null){
            		if(result.toString().equals("stop")){
	            		//Player stoppen
	            		CurrentPlayingAudioButton.setImageResource(R.drawable.play);
	            		// The player is paused, released and dropped.
	            		AttachmentPlayer.pause();
	            		AttachmentPlayer.release();
	            		AttachmentPlayer = null;
	            		CurrentPlayingAudio = null;
            		} else {
	            		//Wiedergabe starten - Taste umschalten
	            		CurrentPlayingAudioButton.setImageResource(R.drawable.pause);
	            		
		          		// Playback starts in onPrepared once prepareAsync finishes, so preparing
		          		// the file does not block the UI thread.
		          		AttachmentPlayer.setDataSource(result.toString());
		          		// On completion the player is released and every playback field reset,
		          		// then the adapter is notified.
		          		AttachmentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		          			@Override
		          			public void onCompletion(MediaPlayer mp) {
		          				mp.stop();
		          				mp.release();
			            		CurrentPlayingAudioButton.setImageResource(R.drawable.play);
			            		CurrentPlayingAudioButton = null;
		          				AttachmentPlayer = null;
			            		CurrentPlayingAudio = null;
		          				
		          				adapter.notifyDataSetChanged();
		          			}
		          		});
		          		AttachmentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		          			@Override
		          			public void onPrepared(MediaPlayer mp) {
		          				mp.start();
		          			}
		          		 });
		          		AttachmentPlayer.prepareAsync();
            		}
            	}
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog(null, ex);
            }
        }
    }

    /**
     * Resolves a message's video to a local file in the background and opens it with ACTION_VIEW
     * as "video/mp4".
     */
    public class AsyncPlayMovieAttachment extends AsyncTask<Object, Object, Object> {
        ChatViewHolder viewHolder = null;

        @Override
        protected Object doInBackground(Object... params) {
            try
            {
            	File videoFile = CommonBase.CurrentCache.GetMessageVideo(params[0].toString());
                
                return videoFile.getAbsolutePath();
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
        }

        @Override
        protected void onPostExecute(Object result) {
            try
            {
            	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
					((SlidingWrapper)getActivity()).HideProgressBar();
				}
            	
            	if(result != null){
                	Intent intent = new Intent();
                	intent.setAction(android.content.Intent.ACTION_VIEW);
                	intent.setDataAndType(Uri.parse(result.toString()), "video/mp4");
                	startActivity(intent);
            	}
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog(null, ex);
            }
        }
    }
    
    /**
     * Deletes one message from CurrentSync, then removes its row by identifier. If the deletion
     * throws, the result is null, the removal throws and is logged, and the row stays.
     */
    public class AsyncDeleteMessage extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            try
            {
            	CommonBase.CurrentSync.DeleteMessage(params[0].toString());
                return params[0].toString();
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Object result) {
        	try
        	{
        		adapter.removeItem(result.toString());
        	} catch (Exception ex){
        		CommonBase.DebugLog(null, ex);
        	}
        }
    }
    
    public class AsyncDeleteChat extends AsyncTask<Object, Object, Object> {
    	ChatViewHolder viewHolder = null;
    	
        @Override
        protected Object doInBackground(Object... params) {
            try
            {
            	// Passes false as the second argument, whereas the block path passes true.
            	CommonBase.CurrentSync.DeleteChat(_ProfileId, false);
            	// Resets LastReceivedMessageDate to now after clearing the chat.
            	CommonBase.LastReceivedMessageDate = new Date();
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
        		((SlidingWrapper)getActivity()).ShowProgressBar();
    		}
        }

        @Override
        protected void onPostExecute(Object result) {
        	try
        	{
        		// When the chat was opened from a profile, that profile is reopened; otherwise
        		// this control is closed.
        		if(_ActivityReference.equals("Profile")){
        			Intent intent = new Intent(_View.getContext(), ProfileHost.class);
                	intent.putExtra("REFERENCE", "Chat");
                	intent.putExtra("profileId", _ProfileId);
                	intent.putExtra("position", "0");
                	intent.putExtra("source", "none");
                	Bundle bundle = new Bundle();
                	bundle.putSerializable("PROFILE", _Profile);
                	intent.putExtra("PROFILE", bundle);
        	    	_View.getContext().startActivity(intent);
        	    } else {
        	    	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
    			    	((SlidingWrapper)getActivity()).FinishControl();
    			    }
        	    }
        	} catch (Exception ex){
        		CommonBase.DebugLog(null, ex);
        	}
        }
    }
    
    /**
     * Refreshes the partner's profile and both thumbnails in the background. It then applies the
     * deleted state and the block and follow labels, and updates the action bar when Chat is the
     * current sliding fragment.
     */
    public class AsyncLoadProfile extends AsyncTask<Object, Object, Object> {
    	ChatViewHolder viewHolder = null;
    	
        @Override
        protected Object doInBackground(Object... params) {
            try
            {
            	ProfileCache.Refresh(_ProfileId);
            	_Profile = ProfileCache.GetProfile(_ProfileId);
            	
            	// The streams are closed only when non-null.
            	InputStream response = NearoxApi.DownloadProfileImageToStream("imagethumb", 0, _ProfileId);
            	_ProfileImage = BitmapFactory.decodeStream(response);
            	if(response != null) response.close();
            	response = NearoxApi.DownloadProfileImageToStream("imagethumb", 0, CommonBase.MyProfile.identifier);
            	_MyProfileImage = BitmapFactory.decodeStream(response);
            	if(response != null) response.close();
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
        	try
            {
        		if(_Profile != null){

        			// Any value other than the string "false" counts as deleted.
        			if(!_Profile.deleted.equals("false")){
        				HandleDeletedUser();
        			}
        			
        			//Hier direkt _Profile flags, sofort anzeigen
				    HashMap<String, String> flags = CommonBase.GetFlags(_Profile.flagstatus);
		        	
		        	// The block button is rebound so its dialog matches the state: an unblock
		        	// prompt when the flag is set, a block prompt otherwise. Both run
		        	// AsyncFlag("block"), which toggles.
		        	if(flags.containsKey("block")){
		        		TextView txv_block = (TTFTextView)_View.findViewById(R.id.txv_block);
						txv_block.setText(R.string.chat_profile_unblock);
						
						//Onclick neu binden, unblock
						FrameLayout flo_block = (FrameLayout)_View.findViewById(R.id.flo_block);
				        flo_block.setOnClickListener(new View.OnClickListener() {
				        	@Override
				            public void onClick(View v) {
				        		CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_title_flag_delete_block), getActivity().getResources().getString(R.string.alert_msg_flag_delete_block));
				    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
				    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
				    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
					            	@Override
					            	public void onClicked(Dialog d, CommonDialogButton b) {
					            		if(b.Type == CommonDialogButton.DialogButton.NO)
										{
											d.dismiss();
										} else {
											AsyncFlag task = new AsyncFlag();
								        	task.execute("block");
								        	
											d.dismiss();
										}
					            	}
					    		});
				    			dialog.Show();
				            }
				        });
		        	} else {
		        		TextView txv_block = (TTFTextView)_View.findViewById(R.id.txv_block);
		        		txv_block.setText(R.string.chat_profile_block);
		        		
		        		//Onclick neu binden, block
		        		FrameLayout flo_block = (FrameLayout)_View.findViewById(R.id.flo_block);
				        flo_block.setOnClickListener(new View.OnClickListener() {
				        	@Override
				            public void onClick(View v) {
				        		CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.alert_title_flag_add_block), getActivity().getResources().getString(R.string.alert_msg_flag_add_block));
				    			dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), 
				    					new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
				    			dialog.setOnButtonListener(new CommonDialog.ButtonListener() {
					            	@Override
					            	public void onClicked(Dialog d, CommonDialogButton b) {
					            		if(b.Type == CommonDialogButton.DialogButton.NO)
										{
											d.dismiss();
										} else {
											AsyncFlag task = new AsyncFlag();
								        	task.execute("block");
								        	
											d.dismiss();
										}
					            	}
					    		});
				    			dialog.Show();
				            }
				        });
		        	}
		        	
		        	if(flags.containsKey("follow")){
		        		TextView txv_flag = (TTFTextView)_View.findViewById(R.id.txv_flag);
						txv_flag.setText(R.string.profile_unfollow);
		        	} else {
		        		TextView txv_flag = (TTFTextView)_View.findViewById(R.id.txv_flag);
		        		txv_flag.setText(R.string.profile_follow);
		        	}
		        	
		        	//ActionBar nur aktualisieren, wenn der Chat angezeigt wird
		        	if(CommonBase.CurrentSlidingFragment.equals("Chat")){
			        	((SlidingWrapper)CommonBase.SlideWrapper).SetActionBarOnlineIcon(true, _Profile.GetLastActivityIcon(getActivity()));
			        	
			        	((SlidingWrapper)CommonBase.SlideWrapper).SetTitle(_Profile.nickname);
			        	((SlidingWrapper)CommonBase.SlideWrapper).SetSubTitle(_Profile.distance_text + " / " + _Profile.GetLastActivityText(getActivity()));
			        	
			        	((SlidingWrapper)CommonBase.SlideWrapper).UpdateActionBar(GetActionBarSettings());
		        	}
		        	
        		}
            }
            catch (Exception ex)
            {
                CommonBase.DebugLog("Chat", ex);
            }
        }
    }

    
    /**
     * Loads the partner's chat from CurrentSync in the background and swaps it into the adapter.
     * It keeps the scroll position or jumps to the end, shows or hides the empty view, starts
     * AsyncLoadProfile and clears the loading flags.
     */
    public class AsyncListItemLoader extends AsyncTask<Object, Object, Object> {
        private String _ProfileId = null;
        private boolean scrolldown = false;
        
        /**
         * The profile id is captured at creation, so a SetProfile call during the load does not
         * change which chat this task fetches.
         */
        public AsyncListItemLoader(String profileId)
        {
        	_ProfileId = profileId;
        }
     
        @SuppressWarnings("unchecked")
		@Override
        protected Object doInBackground(Object... params) {
        	ArrayList<Object> newItems = null;
            try
            {
            	// params[1] is scrolldown; params[0] is not read here.
            	scrolldown = (Boolean)params[1];
            	newItems = (ArrayList<Object>)CommonBase.CurrentSync.GetChat(_ProfileId, 0);
            	
            	_Loaded = true;
            	
            	// Reading the first message throws on an empty list. newItems is already assigned
            	// by then, so the empty list is still returned and the exception only logged; a
            	// null from GetChat is returned as null.
            	String messageSender = ((HashMap<String, Object>)newItems.get(0)).get("sender_id").toString();
        		String messageReceiver = ((HashMap<String, Object>)newItems.get(0)).get("recipient_id").toString();

        		if(messageSender.equals(CommonBase.MyProfile.identifier))
        		{
        			_SenderId = CommonBase.MyProfile.identifier;
        			_SenderNick = CommonBase.MyProfile.nickname;
        		} else {
        			_SenderId = _ProfileId;
        			_SenderNick = _ProfileNick;
        		}
        		
            	// The order from GetChat is reversed for display, so [a, b, c] becomes [c, b, a].
            	Collections.reverse(newItems);
            }
            catch (Exception ex)
            {
            	CommonBase.DebugLog("Nearox -> Chat", "Error: " + ex.getMessage());
            }
            return newItems;
        }

        @Override
        protected void onPreExecute() {
            // Marks loading even when the task is started outside LoadItems.
            loading = true;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void onPostExecute(Object result) {
        	try
            {
        		FrameLayout flo_loader = (FrameLayout)_View.findViewById(R.id.flo_loader);
                flo_loader.setVisibility(View.GONE);
                
                if(result != null){
            		//Listenposition merken
            		int index = list_main.getFirstVisiblePosition();
            		// The first visible position and its top offset are taken before the list is
            		// swapped, so the same row can be put back at the same pixel offset.
            		View v = list_main.getChildAt(0);
            		int top;
            		if(v == null)
            		{
            			top = 0;
            		} else {
            			top = v.getTop();
            		}
            		final int pos = index;
            		final int _top = top;
            		adapter.setList((ArrayList<HashMap<String, Object>>)result);
            		// Ends any running pull-to-refresh animation.
            		list_pull.onRefreshComplete();
                	
                	if(!scrolldown)
                	{
	            		//Restore List Position
	                	if(adapter.ProfileId != null && adapter.ProfileId.equals(_ProfileId)){
		                	// The position is restored only when the adapter already held this
		                	// partner's chat. The post repeats the restore after layout.
		                	list_main.setSelectionFromTop(index, top);
		                	list_main.post(new ParamizedRunnable(pos){
									@Override
						            public void run() {
					                	list_main.setSelectionFromTop(index, _top);
						            }
					            });
	                	}
                	}
                	
                	if(scrolldown)
                	{
                		//Scroll down
                		list_main.setSelection(adapter.getCount() - 1);
                	}
            		
            		//Set Profileid
        			adapter.ProfileId = _ProfileId;
        			
        			//Leeren Text anzeigen
                	if(((ArrayList<HashMap<String, Object>>)result).size() == 0 && !CommonBase.CurrentSync.HasChatOlderMessages(_ProfileId)){
                		// The empty view shows only when there are no messages and no older
                		// messages in CurrentSync.
                		FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
                		flo_empty.setVisibility(View.VISIBLE);
                	} else {
                		FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
                		flo_empty.setVisibility(View.GONE);
                	}
                	
               } else {
               	// A null result hides the empty view instead of showing it.
               	FrameLayout flo_empty = (FrameLayout)_View.findViewById(R.id.flo_empty);
               	flo_empty.setVisibility(View.GONE);
               }
	            	
                //Load Profile
				AsyncLoadProfile task = new AsyncLoadProfile();
				if(android.os.Build.VERSION.SDK_INT >= 11){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
				} else {
					task.execute();
				}
				
				// Posted after any restore post, so it runs later and leaves the selection at the
				// end of the list.
				list_main.post(new Runnable() {
					    @Override
					    public void run() {
					    	// Select the last row so it will scroll into view...
					    	list_main.setSelection(adapter.getCount());
					    }
				});
            	
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
					((SlidingWrapper)getActivity()).HideProgressBar();
				}
            	
            	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
					
            }
            catch (Exception ex)
            {
              CommonBase.DebugLog(null, ex);
            }
            // Both flags are cleared after the try, even if the UI update threw, so the next load
            // is not blocked.
            loading = false;
            _Loading = false;
        }
      }
    
    
    /**
     * Downloads a picture from the URL in params[0] and records it as a previous chat image. It
     * then sends the picture's bytes as a "photo" message with params[1] as text, and afterwards
     * clears the composer and closes the panel.
     */
    public class AsyncDownloadAndSendPicture extends AsyncTask<Object, Object, Object> {
    	ChatViewHolder viewHolder = null;
    	
        @Override
        protected Object doInBackground(Object... params) {
        	try
            {
        		File uploadImage = NearoxApi.DownloadWebDataToFile(params[0].toString());
				byte[] imageBitmap = CommonBase.ReadFile(uploadImage);
				
				//Add Previous
        		CommonBase.CurrentSync.AddPreviousChatImage(uploadImage.getAbsolutePath());
				
				Bundle data = new Bundle();
           		data.putString("type", "photo");
           		data.putString("recipient", _ProfileId);
           		data.putString("text", params[1].toString());
           		data.putBoolean("gps", false);
           		// This path sends the image bytes under "photo", whereas the other photo paths
           		// send a file path under "photo_local".
           		data.putByteArray("photo", imageBitmap);
           		
           		AppService.NotifyService(AppService.CMD_MSG_SEND, data);
            }
            catch (Exception ex)
            {
            	CommonBase.DebugLog("Nearox -> Community", "Error: " + ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        	if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
        }

        @Override
        protected void onPostExecute(Object result) {
        	((TTFEditText)_View.findViewById(R.id.etx_message)).setText("");
        	tlo_attachments.startAnimation(makeAnimation(0, -180));
	        imv_attachment.setImageResource(R.drawable.chat_paperclip);
	        AttachmentVisible = false;
	    	
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
				((SlidingWrapper)getActivity()).HideProgressBar();
			}
			
        }
    }
    
    /**
     * Waits 4000 ms in the background, then reloads the chat without forcing; if a load is already
     * running, the reload is skipped.
     */
    public class AsyncRefreshChat extends AsyncTask<Object, Object, Object> {
    	ChatViewHolder viewHolder = null;
    	
        @Override
        protected Object doInBackground(Object... params) {
        	try
            {
        		Thread.sleep(4000);
            }
            catch (Exception ex)
            {
            	
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
        	try
        	{
    			LoadItems(false, false, false);
    		} catch (Exception ex){
        		CommonBase.DebugLog(null, ex);
        	}
        }
    }
}
