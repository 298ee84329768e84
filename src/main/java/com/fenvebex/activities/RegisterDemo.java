/*
 * Drives account registration. The user fills in a nickname, a city that is geocoded to
 * coordinates, an optional gender and a terms checkbox, and may pick or shoot a profile picture;
 * the activity then creates the account through NearoxApi, signs in with Facebook, or hands off to
 * the Logon activity. Network work runs in AsyncTask subclasses whose onPostExecute methods update
 * the form, chain the next task or finish with RESULT_OK. Registration has two phases:
 * Register(false) starts AsyncGeoLoader, and only its usable result calls Register(true), which
 * validates and starts AsyncCreateAccount. The picture lives in the shared
 * CommonBase.NewUploadImage file, which the chooser creates, onActivityResult fills, the
 * photo-effects editor rewrites and the create or recover tasks upload.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.maps.GeoPoint;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK.PhotoEffectsListener;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.CommonBase.AppEnvironment;
import com.fenvebex.common.ImageHelper;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxCache;
import com.fenvebex.common.NearoxSession;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.ShakeListener;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class RegisterDemo extends BaseActivity {

	// Private Vars
	private static AlertDialog _UploadAlert = null;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. Only TAKE_PICTURE,
	 * SELECT_PICTURE, CROP, LOGON and FACEBOOK have branches there, so a result for any other code
	 * is only passed on to the Facebook session.
	 */
	private static int ACTION_TAKE_PICTURE = 1;
	private static int ACTION_SELECT_PICTURE = 2;
    private static int ACTION_POSITION = 3;
    private static int ACTION_STATUS = 5;
    private static int ACTION_CROP = 6;
    private static int ACTION_CODE = 7;
    private static int ACTION_GENDER = 8;
    private static int ACTION_LOGON = 9;
    private static int ACTION_FACEBOOK = 10;
    
    /**
     * Static, so the toast and its flag outlive a single instance. The flag stops
     * showUploadInfoToast from starting a second repeat thread, and queued repeats skip showing
     * once hideUploadInfoToast has cleared it.
     */
    private static Toast _UploadInfoToast = null;
    private static boolean _UpdateInfoToastVisible = false;
    private ProgressDialog dialog = null;
	/**
	 * Set to this in onCreate. OnRegisterError uses it to post to the UI thread, and the terms
	 * link uses it to start WebViewer.
	 */
	private Activity ActivityInstance = null;
	/**
	 * Shake detector that switches CommonBase to debug mode. Register(true) drops its listener
	 * just before creating the account, so after that point a shake no longer changes
	 * CommonBase.APIPREFIX.
	 */
	private ShakeListener mShaker = null;

	// Register Parameters
	private String _Country = null;
	/**
	 * _City, _Lat and _Lng are set only from a usable AsyncGeoLoader result. _City stays null
	 * until then, and Register(true) reports a null _City as a city with no results.
	 */
	private String _City = null;
	private String _Lat = null;
	private String _Lng = null;
	/**
	 * Holds "m" or "f" from the radio group, or null when neither button is checked. It is
	 * required only when CommonBase.ENVIRONMENT is MyEnergy.
	 */
	private String _Gender = null;
	/**
	 * Set by onActivityResult and cleared at the end of onResume. Android delivers the activity
	 * result before onResume, so the resume after returning from the camera, gallery, logon or
	 * Facebook screen skips the AsyncCheckAccount probe.
	 */
	private boolean _BlockResume = false;
	
	// Facbook Login
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Facebook user from the me request. While it is non-null, AsyncCreateAccount posts a full
	 * profile with its email, id and token instead of a demo profile.
	 */
	private GraphUser _FacebookMe = null;
		
	/**
	 * Location callback that was installed before onCreate replaced
	 * MyLocationManager.OnNewLocation. The replacement restores it on its first run, so the
	 * reverse geocode from the current position happens once.
	 */
	private static Runnable _PreviousOnNewLocation = null;
	/**
	 * True from AsyncCreateAccount.onPreExecute until its onPostExecute.
	 */
	private boolean _RegisterRunning = false;
	
	/**
	 * Nickname rule applied by Register(true): the whole string must be 3 to 50 characters from
	 * letters, digits, hyphen, dot, underscore and asterisk. For example "jo" fails on length,
	 * "jo.doe" passes and "jo doe" fails because of the space.
	 */
	public final Pattern NICK_PATTERN = Pattern.compile("[a-zA-Z0-9\\-\\.\\_\\*]{3,50}");
	
	// Facebook Callback
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Runs on every session state change, including ones caused by the callback added in
            // onStart. updateFacebookView acts only when the session is opened.
            updateFacebookView();
        }
    }
	
	// Facbook Methods
	private void updateFacebookView() {
        // Once the active session is open, issues a Graph me request. Its callback keeps the user
        // in _FacebookMe, for the form fallback and for AsyncCreateAccount, and starts
        // AsyncFacebookLogin with it.
        Session session = Session.getActiveSession();
        if (session.isOpened()) {
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                	
                	// Login Facebook
                	_FacebookMe = user;
                	AsyncFacebookLogin al = new AsyncFacebookLogin();
                	al.execute(user);
                }
            }).executeAsync();
        } 
    }
	
	/**
	 * Signs in to NearoxApi with the Facebook user id and the session token. A returned user id
	 * longer than 3 characters means an account exists: the Facebook flags, id, token and email
	 * are stored, a new NearoxSession is initialised, the nickname is taken from the first
	 * profile, and the task returns true so onPostExecute finishes with RESULT_OK. Otherwise the
	 * large Facebook profile picture is downloaded into CommonBase.NewUploadImage, and the form is
	 * prefilled for a normal registration.
	 */
	public class AsyncFacebookLogin extends AsyncTask<Object, Object, Object>{
		
		@Override
		protected Object doInBackground(Object... params) {
			Boolean fbSuccess = false;
			try{
				
				// A null id throws on length(). The catch then leaves fbSuccess false, which takes
				// the same form-prefill path as a short id.
				String userId = NearoxApi.SessionInit_Facebook(((GraphUser)params[0]).getId(), Session.getActiveSession().getAccessToken());
				if(userId.length() > 3){
						
					SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
					editor.putBoolean("fb_account", true);
					editor.putBoolean("nearoxAccountConfirmed", true);
					editor.putBoolean("nearoxDemoMode", false);
					editor.putString("nearoxFacebookId", ((GraphUser)params[0]).getId());
					editor.putString("nearoxFacebookToken", Session.getActiveSession().getAccessToken());
					// Reads the email property granted by the email permission. If it is absent,
					// toString throws here before commit, so none of these settings are saved and
					// the task returns false.
					editor.putString("nearoxEmail", ((GraphUser)params[0]).getProperty("email").toString());
					editor.commit();
					
					CommonBase.CurrentSession = new NearoxSession();
					CommonBase.CurrentSession.Initialise();
					
					// The nickname stays empty when the profile list is null or empty. The stored
					// password is set empty because this login goes through Facebook.
					String nickname = "";
					ArrayList<HashMap<String, Object>> profiles = NearoxApi.Profile(null);
		    		
					if(profiles != null && profiles.size() > 0){
		            	
						nickname = profiles.get(0).get("nickname").toString();

		    		}
					
		    		// Reuses the editor that was committed above, so a second commit is needed to
		    		// write these two keys.
		    		editor.putString("nearoxNickname", nickname);
		    		editor.putString("nearoxPassword", "");
		    		editor.commit();
		    		
    				fbSuccess = true;
				
				}
				else{
					
					// Downloads a 320x400 picture into a temp file. onPostExecute previews it, and
					// AsyncCreateAccount later uploads it if the user registers.
					CommonBase.NewUploadImage = CommonBase.DownloadToTempFile("https://graph.facebook.com/me/picture?type=large&method=GET&width=320&height=400&access_token=" + Session.getActiveSession().getAccessToken());
					
				}
				
			}catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			
			return fbSuccess;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Object result) {
			
			// True finishes immediately. False fills the nickname field with the Facebook name and
			// previews a downloaded picture when there is one.
			if((Boolean)result){
				
				setResult(Activity.RESULT_OK);
				finish();
				
			}
			else{
				EditText etx_nick = (TTFEditText) findViewById(R.id.etx_nick);
				etx_nick.setText(_FacebookMe.getName());

				if(CommonBase.NewUploadImage != null)
				{
					ImageView imv_picture = (ImageView) findViewById(R.id.imv_picture);
					imv_picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Decodes with options sized for the image view, then scales to 80x100 dp; at
					// a density of 2.0 that gives 160x200 pixels.
					imv_picture.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(CommonBase.NewUploadImage.getPath(), NearoxCache.getBitmapOptions(CommonBase.NewUploadImage.getPath(), (ImageView) findViewById(R.id.imv_picture))), Math.round(80 * CommonBase.DevicePixelDensity), Math.round(100 * CommonBase.DevicePixelDensity), false));
				}			
			}
		}
		
	}
	
	// Public Methods
	public void OnRegisterError(final int code)
	{
		// Can be reached from task completion code, so the dialog is built inside a Runnable
		// posted to the UI thread.
		ActivityInstance.runOnUiThread(new Runnable() {
            public void run() {
            	
            	String msg = getResources().getString(R.string.register_server_error);
            	// Maps server status codes to messages. 401 and 416 both give the confirmed-email
            	// error, 409 nick taken, 414 invalid nick and 415 email used; 404 and every other
            	// code give the generic server error, which is also what a failed task reports
            	// through 404.
            	switch(code)
            	{
            		case 401:
            			msg = getResources().getString(R.string.register_confirmed_email_error);
            		break;
            		case 404:
            			msg = getResources().getString(R.string.register_server_error);
            		break;
            		case 409:
            			msg = getResources().getString(R.string.register_nick_taken);
            		break;
            		case 414:
            			msg = getResources().getString(R.string.register_nick_invalid);
            		break;
            		case 415:
            			msg = getResources().getString(R.string.register_email_used);
            		break;
            		case 416:
            			msg = getResources().getString(R.string.register_confirmed_email_error);
            		break;
            		default:
            			msg = getResources().getString(R.string.register_server_error);
            		break;
            	}
            	
            	CommonDialog dialog = new CommonDialog(RegisterDemo.this, getResources().getString(R.string.error), msg);
		        
		        dialog.SetButtons(null, null, 
		      		    new CommonDialogButton(RegisterDemo.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
		        
		        // Display Dialog
		        dialog.Show();
            }
		});
	}
	
	// ContextMenu Methods
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);

		// Every item uses the view id as its item id, so the entries differ only by order 0, 1 and
		// 2. The delete entry is added only while an upload image is set.
		menu.setHeaderTitle(getResources().getString(R.string.setting_picture_title_messages));
		menu.add(0, v.getId(), 0, getResources().getString(R.string.setting_picture_take));
		menu.add(0, v.getId(), 1, getResources().getString(R.string.setting_picture_choose));
		if (CommonBase.NewUploadImage != null)
			menu.add(0, v.getId(), 2, getResources().getString(R.string.setting_picture_delete));
	}
    
    // Nickname Check
    private boolean isValid(String nickname)
    {
    	Pattern checkAlphaNumeric = Pattern.compile("[a-zA-Z0-9,.-_*]+");
    	Pattern checkFirstAlpha = Pattern.compile("[a-zA-Z][a-zA-Z0-9,.-_*]+");
    	boolean alphanumeric = checkAlphaNumeric.matcher(nickname).matches();
    	boolean firstAlpha = checkFirstAlpha.matcher(nickname).matches();
    	return alphanumeric && firstAlpha; 
    }
    
    // Private Methods
    private void showUploadInfoToast()
    {
    	// The flag stays true until hideUploadInfoToast clears it. The chooser dialog does that on
    	// every pick or cancel, so the next tap on the picture shows the toast again.
    	if(!_UpdateInfoToastVisible)
    	{
			_UpdateInfoToastVisible = true;	    		
			
			_UploadInfoToast = Toast.makeText(RegisterDemo.this, getResources().getString(R.string.setting_picture_title), Toast.LENGTH_LONG);
			_UploadInfoToast.show();
		
			// Show Toast repeatedly
			Thread t = new Thread(new Runnable() {							
				public void run() {
			    	try{
			    		int counter = 0;
			    		// Posts three more show calls in a row without waiting between them. Each
			    		// call is skipped if the flag has been cleared by the time it runs on the
			    		// UI thread.
			    		while(counter < 3){
			    			if(_UpdateInfoToastVisible){
			    				runOnUiThread(new Runnable() {
					    			public void run() {
		    			    			if(_UpdateInfoToastVisible) _UploadInfoToast.show();						
					    			}});
			    			}
				    		counter++;
			    		}
					}
					catch(Exception ex){
						CommonBase.DebugLog(null, ex);
					}         					
				}});
			t.start();
    	}
    }
	
    private void hideUploadInfoToast()
    {
    	// Disable Toast
		_UpdateInfoToastVisible = false;
    }

	/**
	 * Opens the photo-effects editor on CommonBase.NewUploadImage. The SDK is enabled with its
	 * keys and tab list only while CommonBase.PhotoeffectsInitialised is false. The file's
	 * orientation angle is applied before editing, and a non-null edited bitmap goes to
	 * AsyncSaveUploadImage, which overwrites the same file; cancelling leaves the file unchanged.
	 */
	private void HandleUploadByRadium()
    {
    	try
    	{
    		R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
    		if(!CommonBase.PhotoeffectsInitialised)
    		{
    			sdk.enable(getApplicationContext(), getResources().getString(R.string.radiumkey), getResources().getString(R.string.playstorekey), 3000);
    			String[] customTabs = {"filterpacks", "borderpacks", "textpacks","drawpacks"};
    			sdk.setCustomTabs(customTabs);      
    		}
    		int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());
    		
    		Bitmap imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
    		// Only a non-zero angle needs a rotated copy; for 90 degrees the copy swaps width and
    		// height. The source is recycled because the copy replaces it.
    		if(imageBitmap != null && angle != 0)
    		{
    		    Matrix mat = new Matrix();
    		    mat.postRotate(angle);
    		    Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
    		    imageBitmap.recycle();
    		    imageBitmap = correctBmp;
    		}
    		sdk.launchPhotoEffects(getApplicationContext(), imageBitmap, true, new PhotoEffectsListener() 
    		{
				public void onEffectsComplete(Bitmap output) 
    			{
    				try
    				{
    					if(output != null)
    					{
    						AsyncSaveUploadImage a = new AsyncSaveUploadImage();    						
    						a.execute(output);						
    					}
    				}
	    			catch (Exception e) 
	    			{
	    				CommonBase.DebugLog("Picture", e);
					}
				}
				
				public void onEffectsCanceled()
				{
				}
			});
    	}
    	catch(Exception ex){
    		CommonBase.DebugLog("HandleImageByRadium", ex);
    	}
    }
    

	// Overriden Methods
    @Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	
		Log.v("Nearox", "OnActivityResult: " + String.valueOf(resultCode));
    	
    	// Facebook Callback
    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    
    	// Set internal block to prevent double execution after uploading a new profile picture
		_BlockResume = true;
		
    	// All branches share one catch that only logs. A failing copy or a missing result Intent
    	// therefore ends result handling with no dialog shown.
    	try{
    		
    		/**
        	 * User selected a existing picture
        	 */
    		if(requestCode == ACTION_SELECT_PICTURE)
    		{
    			// Check if everything is ok
      			if ( resultCode == RESULT_OK )
    			{
      				// Check Intent data
    				if ( data == null)
    					return;

    				// Set Uri from Action
    				Uri _uri = data.getData();
    				// A pick result with no Intent or no Uri returns here, before any temp file is
    				// created or the editor opens; _BlockResume is already set.
    				if ( _uri == null )
    					return;
    				
    				CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: " + _uri.toString());
					
    				// Create new Target File
        			CommonBase.NewUploadImage = CommonBase.GetTempFile();
        			
        			// Copy File
        			CommonBase.CopyFile(new File(CommonBase.GetImagePath(this, _uri)), CommonBase.NewUploadImage);
        			
    				// Call Radium Glue Library
        			if(CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
        			{
        				// The gallery file was first copied into a new temp file, so the editor
        				// and the upload work on that copy. The editor opens only if the copy
        				// exists.
        				HandleUploadByRadium();
        			}
    			}      			
    		}
    		// Photo taken with camera
    		else if (requestCode == ACTION_TAKE_PICTURE)
    		{			
				// When data is null, the camera wrote straight to the EXTRA_OUTPUT file chosen in
				// the dialog. When data has no Uri, the bitmap in the "data" extra is written over
				// that file as PNG. When data has a Uri, the image path is looked up through
				// MediaStore and copied.
				if(data != null)
				{			
			    	CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - data != null");    	    	

			    	Uri uri = data.getData();
					
					if(uri == null)
					{
						// Handle Bitmap
						CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - uri == null");
						
			        	Bitmap b = (data.getExtras() != null) ? (Bitmap) data.getExtras().get("data") : null;
			        	
			        	/**
			        	 * Uri is empty, use bitmap instead
			        	 */
			        	
			        	if(b == null)
			        		CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - bitmap == null");
			        	else
			        		CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - bitmap != null");
			        			        	
			        	FileOutputStream fos = null;
	
			        	if(b != null)
			        	{
			        		// Writes into the file prepared by the chooser, so NewUploadImage must
			        		// already be set when the capture intent starts.
			        		fos = new FileOutputStream(CommonBase.NewUploadImage);
		
			        		b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			        		b.recycle();
			        		fos.close();
			        	}
			        	
			        	CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - bitmap saved");
					}
					else{
						
						CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - uri != null");

						String imageFilePath = "";
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
						// With no cursor the Uri path itself is copied, but only when the target
						// file is missing. A file the camera already wrote is kept.
						if(cursor == null)
						{
							// Copy from the Uri path only if the target file is missing
							if ((CommonBase.NewUploadImage == null) || !CommonBase.NewUploadImage.exists())
							{
								if (CommonBase.NewUploadImage == null)
									CommonBase.NewUploadImage = CommonBase.GetTempFile();
								CommonBase.CopyFile(new File(uri.getPath()), CommonBase.NewUploadImage);
							}
						}
						else{									

							try {
								// Reads column 0, which is the DATA column requested above. The
								// finally block closes the cursor even if reading throws.
								cursor.moveToFirst();

								imageFilePath = cursor.getString(0);
							} finally {
								cursor.close();
							}

							CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
						}
						
						CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - images copied");
					}
				}
				else{
					
					CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - data == null");
				}

				// Stays true until the ACTION_CROP branch resets it to false.
				CommonBase.DisableWarmstartDetection = true;
				
				// Launch photo effects
				CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - calling crop");

	        	// Editing starts only when the camera returned a picture and its file exists on
	        	// disk, whichever branch produced it.
	        	if(resultCode == Activity.RESULT_OK && CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
	        	{
	        		HandleUploadByRadium();
	        	}
    		}
    		// Save Temp File
    		else if (requestCode == ACTION_CROP)
    		{
    			// Reset Flag
      			CommonBase.DisableWarmstartDetection = false;
    			
      			// Create new Target File
    			CommonBase.NewUploadImage = CommonBase.GetTempFile();
    			
    			// A crop result without an Intent throws here and ends in the shared catch.
    			// Otherwise the cropped bitmap in the "data" extra is written into a fresh temp
    			// file by AsyncSaveUploadImage.
    			Bundle extras = data.getExtras();
    			if (extras != null) {
    			    
    				AsyncSaveUploadImage a = new AsyncSaveUploadImage();    						
					a.execute(extras.getParcelable("data"));
    			}
    		}
    		// Wait until Logon Activity was finished
    		else if (requestCode == ACTION_LOGON){
    		
    			// A successful logon or Facebook screen finishes this activity with RESULT_OK for
    			// its caller. Any other result keeps the form open.
    			if(resultCode == Activity.RESULT_OK){
    				
    				setResult(Activity.RESULT_OK);
					finish();		
				}
    		}
    		else if (requestCode == ACTION_FACEBOOK){
        		
    			if(resultCode == Activity.RESULT_OK){
    				
    				setResult(Activity.RESULT_OK);
					finish();		
				}
    		}
    	}
    	catch(Exception ex)
    	{
    		CommonBase.DebugLog(null,ex);
    	}
	} 
    
    /**
     * Two-phase entry point. With false it only starts AsyncGeoLoader on the typed city and asks
     * it to call back with true. With true it records the attempt and checks, in order, the
     * nickname pattern, a geocoded city, gender in the MyEnergy environment and the terms
     * checkbox. It shows a dialog for the first failed check, or starts AsyncCreateAccount when
     * all pass.
     */
    private void Register(boolean afterGpsLoad){
    	
    	try
    	{    
    		if(afterGpsLoad == false){
    			
    			AsyncGeoLoader a = new AsyncGeoLoader();
    			a.execute(new Object[] {((TTFEditText) findViewById(R.id.etx_city)).getText().toString(), true } );
    		}
    		else{
    			EasyTracker tracker = EasyTracker.getInstance(this);
    			tracker.send(MapBuilder.createEvent("actions", "Register account", null /* label */, null /* value */).build());
    			
    			SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
    			// Committed before validation, so even a rejected attempt makes later onResume
    			// calls probe for an existing session.
    			editor.putBoolean("registerExecuted", true);
    			editor.commit();
    			
    	    	TTFEditText etx_nick = (TTFEditText) findViewById(R.id.etx_nick);
    	    	String nickname = etx_nick.getText().toString().trim();
    	    	
    	        final CommonDialog dialog;
    	    		
    	    	CommonBase.DebugLog("RegisterDemo", "Register clicked");
    	    	
    	    	if(NICK_PATTERN.matcher(nickname).matches() == false){
    	    		
    		        dialog = new CommonDialog(RegisterDemo.this, getResources().getString(R.string.error), getResources().getString(R.string.register_nick_invalid));
    		        
    		        dialog.SetButtons(null, null, 
					    		    new CommonDialogButton(RegisterDemo.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
    		        
    		        // Display Dialog
    		        dialog.Show();
    	    	}
    	    	else if(_City == null){
    	    		
    		        dialog = new CommonDialog(RegisterDemo.this, getResources().getString(R.string.error), getResources().getString(R.string.register_city_no_results));
    		        
    		        dialog.SetButtons(null, null, 
					    		    new CommonDialogButton(RegisterDemo.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
    		        
    		        // Display Dialog
    		        dialog.Show();

    		        // Moves focus back to the city field and toggles the soft keyboard so the city
    		        // can be corrected.
    		        TTFEditText etx = (TTFEditText) findViewById(R.id.etx_city);
    		        etx.requestFocus();
    		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		        imm.toggleSoftInput(0, 0);
    	    	}
    	    	else if(CommonBase.ENVIRONMENT == AppEnvironment.MyEnergy && _Gender == null){
    	    		
    		        dialog = new CommonDialog(RegisterDemo.this, getResources().getString(R.string.error), getResources().getString(R.string.register_email_invalid_gender));
    		        
    		        dialog.SetButtons(null, null, 
					    		    new CommonDialogButton(RegisterDemo.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
    		        
    		        // Display Dialog
    		        dialog.Show();

    	    	}
    	    	else{
    	    		
    	    		ImageView imv_checkbox = (ImageView)findViewById(R.id.imv_checkbox);
    	    		// Tag "0" means unchecked. onCreate sets it, and the checkbox click handler
    	    		// flips it between "0" and "1".
    	    		if(imv_checkbox.getTag().toString().equals("0")){
    	    			
    			        dialog = new CommonDialog(RegisterDemo.this, getResources().getString(R.string.error), getResources().getString(R.string.register_agb_not_checked));
    			        
    			        dialog.SetButtons(null, null, 
    						    		    new CommonDialogButton(RegisterDemo.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
    			        
    			        // Display Dialog
    			        dialog.Show();
    	    		}
    	    		else{
    	    			// Execute Register
    	    			CommonBase.DebugLog("RegisterDemo", "Register data are ok, call register thread");
    	    			
    	    			// Prevent Shake for Dev Mode
    	    			if(mShaker != null){
    	    				mShaker.setOnShakeListener(null);
    	    				mShaker = null;
    	    			}
    	    				    	    			
    	    			AsyncCreateAccount a = new AsyncCreateAccount();    						
    					// Arguments by index: 0 nickname, 1 city, 2 latitude, 3 longitude, 4
    					// gender. A null or empty coordinate becomes "0.0" and a null gender
    					// becomes an empty string, because doInBackground calls toString on them.
    					a.execute((Object)nickname, _City != null ? _City : "", _Lat != null && !_Lat.equals("") ? _Lat : "0.0", _Lng != null && !_Lng.equals("") ? _Lng : "0.0", _Gender != null ? _Gender : "");
    	    		}
    	    	}
    		}
    	}
    	catch(Exception ex)
    	{
    		CommonBase.DebugLog("RegisterDemo", ex);
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerdemo);
		
		ActivityInstance = this;
	
		// Keep keyboard hidden on start
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		final String APP_ID = getResources().getString(R.string.app_id);
        // Reuses the active Facebook session, else restores one saved by onSaveInstanceState, else
        // creates a new one, and makes it active. This gives onStart, onStop and onActivityResult
        // a non-null active session.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
        }
        
        // Shake to enable debug mode
        mShaker = new ShakeListener(this);
    	// A shake vibrates for 500 ms, then sets CommonBase debug mode and switches to the
    	// development API prefix.
    	mShaker.setOnShakeListener(new ShakeListener.OnShakeListener () {
    	      public void onShake()
    	      {
            	  Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            	  v.vibrate(500);
            	  
            	  CommonBase.DebugMode = true;
            	  CommonBase.APIPREFIX =  CommonBase.APIPREFIX_DEV; 

            	  Toast.makeText(RegisterDemo.this, "Debug enabled", Toast.LENGTH_LONG).show();
    	      }
    	});
    	
		// Check Restart
		CommonBase.CheckRestart(this);

		CommonBase.DebugLog("RegisterDemo", "Starting RegisterDemo");
		

		// Terms checkbox
		ImageView imv_checkbox = (ImageView)findViewById(R.id.imv_checkbox);
		imv_checkbox.setTag("0");
		imv_checkbox.setOnClickListener(new OnClickListener () {
  	      	public void onClick(View v)
  	      	{
  	      		if(v.getTag().toString().equals("0")){
  	      			
  	      			v.setTag("1");
  	      			((ImageView)v).setImageResource(R.drawable.checkbox_active);
  	      		}
  	      		else{
  	      			
  	      			v.setTag("0");
  	      			((ImageView)v).setImageResource(R.drawable.checkbox);
  	      		}
  	      	}
		});
		
		// Handle Done Action
		TTFEditText etx_city = (TTFEditText) findViewById(R.id.etx_city);
		etx_city.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etx_city.setInputType(InputType.TYPE_CLASS_TEXT);
		etx_city.setSingleLine(true);
		etx_city.setClickable(true);
		// The done action geocodes the typed city without registering. Returning false leaves the
		// editor's default done handling in place.
		etx_city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	if (actionId == EditorInfo.IME_ACTION_DONE) {
		    		AsyncGeoLoader a = new AsyncGeoLoader();
		    		a.execute(new Object[] {((TTFEditText) findViewById(R.id.etx_city)).getText().toString(), false } );
		    	}
		    	return false;
	        }
	    });
		    
		// Facebook
		FrameLayout flo_facebook_login = (FrameLayout) findViewById(R.id.flo_facebook_login);
		flo_facebook_login.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				try{
				
					final String APP_ID = getResources().getString(R.string.app_id);
					
			        // A missing session is created and, if it loaded a cached token, opened for
			        // read with the email permission. An opened or closed session goes through
			        // openActiveSession with login UI allowed; any other state is opened for read
			        // with the email permission. In each case statusCallback then drives
			        // updateFacebookView.
			        Session session = Session.getActiveSession();
			        if (session == null) {
			        	
			            session = new Session(RegisterDemo.this);
			            Session.setActiveSession(session);
						
			            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			            	session.openForRead(new Session.OpenRequest(RegisterDemo.this)
				            	.setPermissions(Arrays.asList("email"))
				            	.setCallback(statusCallback));
			            }
			        }

			        if (session.isOpened() || session.isClosed()){
			        	Session.openActiveSession(RegisterDemo.this, true, statusCallback);
	
			        } else {
			        	session.openForRead(new Session.OpenRequest(RegisterDemo.this)
			            	.setPermissions(Arrays.asList("email"))
			            	.setCallback(statusCallback));
			        }

				}
				catch(Exception ex){
					CommonBase.DebugLog("RegisterDemo", ex);
				}
			}
			
		});
		
		// Existing Account
		FrameLayout flo_account_login = (FrameLayout) findViewById(R.id.flo_account_login);
		flo_account_login.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				// The logon result comes back to onActivityResult as ACTION_LOGON.
				Intent i = new Intent(RegisterDemo.this, Logon.class);
				startActivityForResult(i, ACTION_LOGON);
				
			}
			
		});
		
		// Check AGBs
		TTFTextView txv_gtc = (TTFTextView) findViewById(R.id.txv_gtc);
		// Renders the HTML in the terms string. A tap opens WebViewer with TOS_URL.
		txv_gtc.setText(Html.fromHtml(getResources().getString(R.string.register_gtc)));			
		txv_gtc.setOnClickListener(new OnClickListener (){

			@Override
			public void onClick(View view) {

		        Intent intent = new Intent(ActivityInstance, WebViewer.class);
		        intent.putExtra("url", getResources().getString(R.string.TOS_URL));
		        ActivityInstance.startActivity(intent);				
			}});
		
		// Gender
		if(CommonBase.ENVIRONMENT == AppEnvironment.MyEnergy){
			
			RadioGroup rgp_gender = (RadioGroup) findViewById(R.id.rgp_gender);
			rgp_gender.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					// For example, checking rbtn_f stores "f". Any id other than the two buttons
					// resets _Gender to null.
					if(checkedId == R.id.rbtn_m){
						_Gender = "m";
					}
					else if(checkedId == R.id.rbtn_f){
						_Gender = "f";
					}
					else{
						_Gender = null;
					}
				}
			});	
		}
		else{
			LinearLayout llo_gender = (LinearLayout) findViewById(R.id.llo_gender);
			llo_gender.setVisibility(View.GONE);
		}
		
	    // Update User Location
		_PreviousOnNewLocation = MyLocationManager.OnNewLocation;
        MyLocationManager.OnNewLocation = new Runnable() {        			
			public void run() {
				
	    		// Restores the previous handler first, so only the first new location triggers
	    		// this reverse geocode.
	    		MyLocationManager.OnNewLocation = _PreviousOnNewLocation;

	    		// Fill city field from the current position
	        	try{
	        		AsyncGpsLoader a = new AsyncGpsLoader();
	        		// Passes the coordinates as strings because AsyncGpsLoader calls toString on
	        		// both. A null CurrentLocation throws here and is only logged.
	        		a.execute(new Object[] { String.valueOf(CommonBase.CurrentLocation.getLatitude()), String.valueOf(CommonBase.CurrentLocation.getLongitude()) } );
	        	}
	        	catch(Exception ex){
	        		CommonBase.DebugLog(null, ex);
	        	}
			}};
		// Requests the location update that later runs the handler installed above.
		MyLocationManager.Update(this);
			
		// Register button
		FrameLayout flo_register = (FrameLayout) findViewById(R.id.flo_register);
		flo_register.setOnClickListener(new OnClickListener () {

	      	public void onClick(View arg0)
	      	{
	        	try
	        	{    
	        		// Starts only the first phase; Register(true) runs from AsyncGeoLoader once
	        		// the city resolves.
	        		Register(false);
	        	}
	        	catch(Exception ex)
	        	{
	        		CommonBase.DebugLog("RegisterDemo", ex);
				}
	      	}});
		
		TTFTextView txv_go = (TTFTextView) findViewById(R.id.txv_go);
		txv_go.setOnClickListener(new OnClickListener () {

	      	public void onClick(View v)
	      	{
	      		FrameLayout flo_register = (FrameLayout) findViewById(R.id.flo_register);				
	      		// The go label reuses the register button's click handler.
	      		flo_register.performClick();
	      	}});

        // Check Camera        
        PackageManager pm = getPackageManager();
        
		CharSequence[] items;
        // Without a camera the list has a single entry, so only case 0 can be picked. Otherwise
        // the order is choose, then take, matching the switch cases below.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
            items = new CharSequence[]{ getResources().getString(R.string.setting_picture_choose), getResources().getString(R.string.setting_picture_take)};
		}
        else items = new CharSequence[]{ getResources().getString(R.string.setting_picture_choose)};
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.setting_picture_title_messages));
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {				    	
		    	hideUploadInfoToast();
		    	
		    	switch(item)
		    	{
		    		case 0: // Choose from internal memory
		    			
		    			CommonBase.DisableWarmstartDetection = true;
		    			
		    			// Both choices create the same fixed-name temp file and make it writable
		    			// by everyone. That lets another app, such as the camera, write into it
		    			// through EXTRA_OUTPUT.
		    			CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
						CommonBase.NewUploadImage.setWritable(true, false);
		    			
		    			Intent intent = new Intent (Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						startActivityForResult(intent, ACTION_SELECT_PICTURE);
		    		break;
		    		case 1: // Take new Photo
		    			
		    			CommonBase.DisableWarmstartDetection = true;
		    			
		    			CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
						CommonBase.NewUploadImage.setWritable(true, false);
		    			
		    			Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);					
						intentCapture.putExtra("return-data", true);
						// onActivityResult handles both outcomes of the capture: a file written to
						// this Uri, or a bitmap returned in the extras.
						intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CommonBase.NewUploadImage));
						
						startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
		    		break;
		    	}
		    }
		});
		builder.setOnCancelListener(new OnCancelListener () {
			public void onCancel(DialogInterface dialog) {

		    	hideUploadInfoToast();}});
	
		// Built once per onCreate and kept in a static field; every tap on the picture shows this
		// same dialog.
		_UploadAlert = builder.create();
             
		// Show Picture
		ImageView imv_picture = (ImageView) findViewById(R.id.imv_picture);
		registerForContextMenu(imv_picture);

		imv_picture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				showUploadInfoToast();
				
				_UploadAlert.show();				
			}});

		try
		{
			// Shows a picture already present in NewUploadImage, scaled to 100x100 dp. Decode
			// errors are only logged.
			if((CommonBase.NewUploadImage != null) && CommonBase.NewUploadImage.exists())
			{
				imv_picture.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(CommonBase.NewUploadImage.getAbsolutePath()), Math.round(100 * CommonBase.DevicePixelDensity), Math.round(100 * CommonBase.DevicePixelDensity), false));
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("RegisterDemo",ex);
		}
	}

	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with onStop, so the status callback is attached only between onStart and onStop.
	    Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    // Lets onCreate restore the Facebook session after the activity is recreated.
	    Session.saveSession(session, outState);
	}
	
    @Override
	public void onResume() {
		super.onResume();
		
	    try{
	    	
	    	// Check if Demomode was activated correctly
	    	if(_BlockResume == false && CommonBase.AppSettings.getBoolean("registerExecuted", false) == true){
	    		AsyncCheckAccount a = new AsyncCheckAccount();
	    		a.execute();
	    	}
	    }
	    catch(Exception ex){
	    	CommonBase.DebugLog("RegisterDemo", ex);
	    }
	    
	    // Cleared after every resume, so a block set by onActivityResult affects exactly one
	    // resume.
	    _BlockResume = false;
	}
    
    /**
     * Probes for an existing server session. The result is "2" when SessionInit returns an id
     * longer than 3 characters, which also initialises CommonBase.CurrentSession with that id; it
     * is "1" when the id is null or short and "0" when the call throws. Only "2" goes on to
     * AsyncRecoverAccount.
     */
    public class AsyncCheckAccount extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
	
			String result = "0";
			try{
				
				String userId = NearoxApi.SessionInit();
				if (userId != null && userId.length() > 3)
				{					
					// Create Session Object
					CommonBase.CurrentSession = new NearoxSession();
					CommonBase.CurrentSession.Initialise(userId);
					
					result = "2";
				}
				else
					result = "1";
				
			} catch (Exception e) {
				CommonBase.DebugLog(null,e);
			}
			
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			try {
				showProgressDialog();
       	    	
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			
			try {
				dismissProgressDialog();
				
				if (result.toString().equals("2")){
					
					AsyncRecoverAccount a = new AsyncRecoverAccount();
					a.execute();
				}
			} catch (Exception e) {
				
				try {
					CommonBase.DebugLog(null, e);
				} catch (Exception ex) {
					CommonBase.DebugLog(null, ex);
				}
			}
		}				
	}
    
    /**
     * Completes an account that already exists on the server. It uploads any pending picture,
     * reads the extended profile, geocodes street and city, stores nickname, city, coordinates
     * when found, gender and demo mode, and tells AppService to push the position. It returns
     * Integer 1 on success, and Boolean false when the profile list is empty or any step throws.
     */
    public class AsyncRecoverAccount extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
	
			try{
				
    			if(CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
    				NearoxApi.PostProfileImage("imagefull", "0", ImageHelper.GetPhoto(CommonBase.NewUploadImage, false));
    			
				// Get Profile
				ArrayList<HashMap<String, Object>> profiles = NearoxApi.ExtendedProfile(null);
				if(profiles != null && profiles.size() > 0){
					
					HashMap<String,Object> profile = profiles.get(0);
					// The geocode input is "street, city", for example "Main St 1, Springfield". A
					// null result leaves any coordinate keys stored earlier untouched.
					HashMap<String, Object> loc = CommonBase.Geocode(profile.get("street").toString() + ", " + profile.get("city").toString());
					
		  			SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
		            editor.putBoolean("nearoxDemoMode", true);
	                editor.putString("nearoxNickname", profile.get("nickname").toString());
	                editor.putString("nearoxCity", profile.get("city").toString());
	                if(loc != null){
	                	editor.putString("nearoxCityLat", loc.get("lat").toString());
	                	editor.putString("nearoxCityLng", loc.get("lng").toString());
	                }
	                editor.putString("nearoxGender", profile.get("gender").toString());
					editor.commit();
					
					// Notify AppService
					try{
						AppService.NotifyService(AppService.CMD_PUSHPOSITION, "");
				    }
				    catch(Exception ex){
				    	CommonBase.DebugLog("RegisterDemo", ex);
				    }
									
					return 1;
				}
				
			} catch (Exception e) {
				CommonBase.DebugLog(null,e);
			}
			
			// Boolean false, not an Integer, so onPostExecute shows the generic 404 message.
			return false;
		}

		@Override
		protected void onPreExecute()
		{
			try {
				showProgressDialog();
       	    	
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			
			try {
				dismissProgressDialog();
				
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			
			try{
				// The background step returns Integer 1 or Boolean false, so this class check
				// chooses between finishing and the error dialog.
				if (result.getClass().equals(Integer.class) && ((Integer)result).intValue() == 1)
				{
					// Close the activity with success
					CommonBase.DebugLog("RegisterDemo", "Register Thread - everything okay, finishing Activity");
					
					setResult(Activity.RESULT_OK);
					finish();
				}
				else{
					CommonBase.DebugLog("RegisterDemo", "Register Thread - show error");
					
					if (result.getClass().equals(Integer.class))
						OnRegisterError(((Integer)result).intValue());
					else
						OnRegisterError(404);
				}
			}
			catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}
		}				
	}

    @Override
	public void onPause() {
		super.onPause();

	}
    
    // Modify Back Button
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so back never closes this screen. All other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
	    }
        return super.onKeyDown(keyCode, event);
    }
	
	
	// AsyncTasks
	public class AsyncGeoLoader extends AsyncTask<Object, Object, Object> {

		/**
		 * Comes from params[1]: true when Register(false) started the task, false when the city
		 * field's done action started it.
		 */
		private boolean _registerAfterLoad = false;
		GeoPoint point = null;

		/**
		 * Forward geocodes the city text in params[0]. Empty text skips the lookup and returns
		 * null, which leads to the no-results dialog.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {

			HashMap<String, Object> pos = null;

			try {
				_registerAfterLoad = (Boolean)params[1];
				if(!params[0].toString().equals("")){
					pos = CommonBase.Geocode((String) params[0]);
				}
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}

			return pos;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();

			try {

				if(result != null){

					HashMap<String,Object> pos = (HashMap<String,Object>)result;
					// Both lat and lng must be present and non-empty. Otherwise nothing changes
					// and the no-results dialog is shown.
					if(pos != null && pos.get("lat") != null && !pos.get("lat").toString().equals("") && pos.get("lng") != null && !pos.get("lng").toString().equals("")){
						
						new GeoPoint((int) (Double.parseDouble(pos.get("lat").toString()) * 1E6), 
								(int) (Double.parseDouble(pos.get("lng").toString()) * 1E6));
	
						String locality = null;
						String addressLine = null;
						String countryRegion = null;
						String countryIso = null;
	
						if (pos.containsKey("locality") && pos.get("locality") != null)
							locality = pos.get("locality").toString();
						if (pos.containsKey("addressLine") && pos.get("addressLine") != null)
							addressLine = pos.get("addressLine").toString();
						if (pos.containsKey("countryRegion") && pos.get("countryRegion") != null)
							countryRegion = pos.get("countryRegion").toString();
						if (pos.containsKey("countryIso") && pos.get("countryIso") != null)
							countryIso = pos.get("countryIso").toString();
	
						// _City takes the locality, which can be null; that empties the city field
						// and makes Register(true) report no results. _Lat and _Lng are kept as
						// trimmed strings for AsyncCreateAccount.
						_City = locality;
						_Country = countryIso;
						_Lat = pos.get("lat").toString().trim();
						_Lng = pos.get("lng").toString().trim();
						
						EditText etx_city = (TTFEditText) findViewById(R.id.etx_city);
						etx_city.setText(_City);
						
						// The second registration phase runs only after a usable geocode result.
						if(_registerAfterLoad)
							Register(true);
					}
					else{						
						
				        final CommonDialog dialog = new CommonDialog(RegisterDemo.this, getResources().getString(R.string.error), getResources().getString(R.string.register_city_no_results));

				        dialog.SetButtons(null, null, 
							    	    new CommonDialogButton(RegisterDemo.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));

				        // Display Dialog
				        dialog.Show();
					}
				}
				else{
					
			        final CommonDialog dialog = new CommonDialog(RegisterDemo.this, getResources().getString(R.string.error), getResources().getString(R.string.register_city_no_results));

			        dialog.SetButtons(null, null, 
						    	    new CommonDialogButton(RegisterDemo.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));

			        // Display Dialog
			        dialog.Show();
				}
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}
	}
	
	/**
	 * Reverse geocodes latitude and longitude strings and writes the locality into the city field,
	 * or empties the field when there is none. It fills only the text; _City and the coordinates
	 * are set later, when Register(false) geocodes that text.
	 */
	public class AsyncGpsLoader extends AsyncTask<Object, Object, Object> {

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {

			HashMap<String, Object> pos = null;

			try {
				pos = CommonBase.Geocode(params[0].toString(), params[1].toString());
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}

			return pos;
		}

		@Override
		protected void onPreExecute()
		{
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();

			try {

				if(result != null){

					HashMap<String,Object> pos = (HashMap<String,Object>)result;
					
					String locality = null;
					
					if (pos.containsKey("locality") && pos.get("locality") != null)
						locality = pos.get("locality").toString();
	
					TTFEditText etx_city = (TTFEditText) findViewById(R.id.etx_city);
					etx_city.setText(locality != null ? locality : "");
				}
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}
	}
		
	/**
	 * Creates the account on the server. With a Facebook user it posts a full profile with email,
	 * id and token; otherwise it posts a demo profile with nickname, city, country, coordinates
	 * and gender. Status 200 or 201 stores the profile, initialises CommonBase.CurrentSession,
	 * uploads any picture, updates the position and returns Integer 1. Any other status is
	 * returned unchanged for OnRegisterError, and an exception returns Boolean false.
	 */
	public class AsyncCreateAccount extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute()
		{
			try {
				
				_RegisterRunning = true;
				
				showProgressDialog();
				
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			try{

		    	NearoxApi.SessionInit();
				int result = 0;
				
				if(_FacebookMe != null){
					
					result = NearoxApi.PostNewProfile(_FacebookMe.getProperty("email").toString(), params[0].toString(), _FacebookMe.getId(), Session.getActiveSession().getAccessToken(), params[1].toString(), params[4].toString(), _Country != null ? _Country : "");
					
					CommonBase.DebugLog("RegisterDemo", "Register Facebook Thread - Result: " + String.valueOf(result));
				}
				else{
					
					// The demo profile reads _Lat and _Lng directly, each defaulting to "0" when
					// null.
					result = NearoxApi.PostNewDemoProfile(params[0].toString(), params[1].toString(), _Country != null ? _Country : "", _Lat != null ? _Lat : "0", _Lng != null ? _Lng : "0", params[4].toString());
			    	
					CommonBase.DebugLog("RegisterDemo", "Register Thread - Result: " + String.valueOf(result));
				}
				
				// Both 200 and 201 count as a created account.
				if (result == 201 || result == 200)
				{
	    			SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	                // Demo mode is written as true first, then overridden to false for a Facebook
	                // registration. Both writes go into the same editor before commit, so the
	                // later value wins.
	                editor.putBoolean("nearoxDemoMode", true);
	                editor.putString("nearoxNickname", params[0].toString());
	                editor.putString("nearoxCity", params[1].toString());
	                editor.putString("nearoxCountry", _Country);
	                editor.putString("nearoxCityLat", params[2].toString());
	                editor.putString("nearoxCityLng", params[3].toString());
	                editor.putString("nearoxGender", params[4].toString());
	            
	                // Fill Facebook Parameters
	                if (_FacebookMe != null)
	                {
	                	editor.putBoolean("fb_account", true);
	    				editor.putBoolean("nearoxAccountConfirmed", true);
	    				editor.putBoolean("nearoxDemoMode", false);
	    				editor.putString("nearoxFacebookId", _FacebookMe.getId());
	    				editor.putString("nearoxFacebookToken", Session.getActiveSession().getAccessToken());
	    				editor.putString("nearoxEmail", _FacebookMe.getProperty("email").toString());
	                }
	                
					editor.commit();
					
					if(CommonBase.CurrentSession == null)	
						CommonBase.CurrentSession = new NearoxSession();
					
					CommonBase.CurrentSession.Initialise();
					
	    			// Picture upload errors are only logged, so a failed upload still counts as a
	    			// successful registration.
	    			try {
	    				// Upload Profile Image
    	    	    	if(CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists()){

	    	        		NearoxApi.PostProfileImage("imagefull", "0", CommonBase.ReadFile(CommonBase.NewUploadImage));
    	    	    	}
						
					} catch (Exception e) {

						CommonBase.DebugLog("RegisterDemo", e);
					}
					
					CommonBase.DebugLog("RegisterDemo", "Register Thread - everything okay");
					
					try{
						// When MyLocationManager.Update returns false, the stored geo_lat and
						// geo_lng values are parsed into CommonBase.CurrentLocation before
						// updateServerPosition is called. Errors here are logged and do not change
						// the result.
						if(!MyLocationManager.Update(RegisterDemo.this)){
						
							HashMap<String, String> myLoc = CommonBase.GetLocation(false);
							
							Location loc = new Location("HOMEBASE");
							CommonBase.CurrentLocation.setLatitude(Double.parseDouble(myLoc.get("geo_lat")));
							CommonBase.CurrentLocation.setLongitude(Double.parseDouble(myLoc.get("geo_lng")));
							
							// Update server position
							MyLocationManager.updateServerPosition(loc);
						}
					}
					catch(Exception ex){
						CommonBase.DebugLog("RegisterDemo", ex);
					}
					
					return 1;
				}
				else{
					
					return result;
				}
				
			}
			catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}
			
			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
			
			try {
				dismissProgressDialog();
				
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}
			
			try{

				_RegisterRunning = false;

				// Integer 1 finishes with RESULT_OK. Any other Integer is a server status for
				// OnRegisterError, so 409 shows the nick-taken message; Boolean false is shown as
				// 404.
				if (result.getClass().equals(Integer.class) && ((Integer)result).intValue() == 1)
				{
					// Close the activity with success
					CommonBase.DebugLog("RegisterDemo", "Register Thread - everything okay, finishing Activity");
					
					setResult(Activity.RESULT_OK);
					finish();
				}
				else{
					CommonBase.DebugLog("RegisterDemo", "Register Thread - show error");
					
					if (result.getClass().equals(Integer.class))
						OnRegisterError(((Integer)result).intValue());
					else
						OnRegisterError(404);
				}
			}
			catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}
		}				
	}
	
	/**
	 * Writes the bitmap in params[0] as PNG into CommonBase.NewUploadImage on a background thread,
	 * and returns the same bitmap, or null if writing fails. onPostExecute previews it and then
	 * recycles it, so the caller must not use the bitmap it passed in after executing.
	 */
	public class AsyncSaveUploadImage extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected Object doInBackground(Object... params) {
			
			try{
				
				// Overwrites whatever file NewUploadImage points to at this moment, so the crop
				// branch and the editor path must have set it first.
				FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
				((Bitmap)params[0]).compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				
				return params[0];
			}
			catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Object result) {
			
			try{
				
	        	dismissProgressDialog();
	    		ImageView imv_picture = (ImageView)findViewById(R.id.imv_picture);
				imv_picture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// Previews a scaled copy at 80x100 dp; the source bitmap is recycled right after
				// this line.
				imv_picture.setImageBitmap(Bitmap.createScaledBitmap(((Bitmap)result), Math.round(80 * CommonBase.DevicePixelDensity), Math.round(100 * CommonBase.DevicePixelDensity), false));
				
				// Recycle
	    		((Bitmap)result).recycle();
			} 
			catch(Exception ex){
				CommonBase.DebugLog(null, ex);
			}		
		}				
	}
}
