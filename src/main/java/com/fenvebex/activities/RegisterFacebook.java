/*
 * Signs a user up, or back in, from a Facebook login. onCreate opens or restores the Facebook
 * session with the email permission. Each session state change calls updateView, which fetches the
 * "me" profile and runs AsyncFacebookLogin. If the server already knows the account, credentials
 * are saved and the activity finishes with RESULT_OK; otherwise the form is prefilled with the
 * Facebook name and picture. Submitting checks the terms toggle, the location and the nickname,
 * then AsyncFacebookRegister creates the account and profile and uploads the picture.
 * CommonBase.NewUploadImage holds the picture file shared by the camera, the picker, the download
 * and the upload.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ImageHelper;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.common.NearoxCache;
import com.fenvebex.common.NearoxSession;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Results come back as RESULT_OK, after login or registration, or RESULT_CANCELED, on back or a
 * failed login.
 */
public class RegisterFacebook extends BaseActivity {

	/**
	 * Request codes that onActivityResult dispatches on; the three must stay distinct from each
	 * other.
	 */
	private static final int TAKE_PHOTO_CODE = 1;
	private static final int SELECT_PHOTO_CODE = 2;	
	
	private static final int POSITION_CODE = 5;

	private static ProgressDialog dialog = null;

	/**
	 * Set in onCreate and null before it; listeners use it to start RegisterPosition, and
	 * OnRegisterError uses it to reach the UI thread.
	 */
	private Activity ActivityInstance = null;
	private static String facebook_id = null;
	private static String facebook_token = null;
	private static String facebook_email = null;	
	/**
	 * Passed to the open requests in onCreate, added in onStart and removed in onStop, so state
	 * changes reach updateView only while the activity is started.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Null until the "me" request returns; submit taps are ignored while it is null, and
	 * AsyncFacebookLogin.onPostExecute reads its name.
	 */
	private GraphUser _FacebookMe = null;
	
	/**
	 * _City, _Country, _Lat and _Lng are filled from the RegisterPosition result; a null _City
	 * means no location has been picked yet.
	 */
	private String _City = null;
	private String _Country = null;
	private String _Lat = null;
	private String _Lng = null;
	/**
	 * Starts as "m" in one app environment and null in the others; the gender radio group
	 * overwrites it where it is shown, and null is sent as an empty string.
	 */
	private String _Gender = (CommonBase.ENVIRONMENT  == CommonBase.AppEnvironment.Nearox) ? "m" : null;
	
	/**
	 * matches() needs the whole input to fit: 3 to 50 letters, digits, hyphens, dots, underscores
	 * or asterisks. "ab" fails on length, "john.doe" passes, "john doe" fails on the space.
	 */
	public final Pattern NICK_PATTERN = Pattern.compile("[a-zA-Z0-9\\-\\.\\_\\*]{3,50}");	
	
	/**
	 * Sets NewUploadImage before launching the camera, so onActivityResult can read the same file
	 * under TAKE_PHOTO_CODE.
	 */
	private void takePhoto()
	{
    	Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    	CommonBase.NewUploadImage = CommonBase.GetTempFile("register_imagefull.tmp", true);
    	
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CommonBase.NewUploadImage));
        startActivityForResult(intent, TAKE_PHOTO_CODE);
	}
	     
	/**
	 * The picker returns a content URI; onActivityResult copies that image into the temp file set
	 * here.
	 */
	private void selectPhoto()
	{
		Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    	CommonBase.NewUploadImage = CommonBase.GetTempFile("register_imagefull.tmp", true);

    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CommonBase.NewUploadImage));
        startActivityForResult(intent, SELECT_PHOTO_CODE);
	}
	
	/**
	 * Runs from onCreate and on every session state change. Each call with an open session issues
	 * a new "me" request and, on success, starts a new AsyncFacebookLogin. A failed login cancels
	 * the activity; any other state does nothing and waits for the next callback.
	 */
	private void updateView() {
		// onCreate sets the active session before the first call.
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
				
				@Override
				public void onCompleted(GraphUser user, Response response) {
					
					// Without the profile nothing can be filled in or sent: as a failed login.
					if (user == null) {
						setResult(RESULT_CANCELED);
						finish();
						return;
					}
					// Stored before the login task starts, because its onPostExecute and the
					// submit listener both read it.
					_FacebookMe = user;
					AsyncFacebookLogin al = new AsyncFacebookLogin();
					al.execute(user);
				}
			});
		} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
			setResult(RESULT_CANCELED);
			finish();			
		}
	}
	
	/**
	 * Forwards every session state change to updateView.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			updateView();
		}
	}

    /**
     * Items are added with orders 0, 1 and 2, which onContextItemSelected dispatches on. Every
     * item shares the view id, and delete is offered only while a picture file is set.
     */
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {    	
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getResources().getString(R.string.setting_picture_take));
        menu.add(0, v.getId(), 0, getResources().getString(R.string.setting_picture_take));
        menu.add(0, v.getId(), 1, getResources().getString(R.string.setting_picture_choose));
        if (CommonBase.NewUploadImage != null)
        	menu.add(0, v.getId(), 2, getResources().getString(R.string.setting_picture_delete));            
    }
    
    
    /**
     * Every result is first handed to the Facebook session, so the login activity's result
     * completes the session. A non-OK result then does nothing. Exceptions, such as a missing data
     * intent, are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	
    	Log.v("Nearox", "OnActivityResult: " + String.valueOf(resultCode));

	    // Forwarded for every request code, including the photo and position ones.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

    	try
    	{
	    	// Both photo codes read the file that takePhoto or selectPhoto stored in
	    	// NewUploadImage before launching. A chosen picture is copied into it first.
	    	if (resultCode == RESULT_OK) 
	    	{
		        if (requestCode == TAKE_PHOTO_CODE || requestCode == SELECT_PHOTO_CODE)
		        {
		            ImageView imv_profileimage = (ImageView)findViewById(R.id.imv_profileimage);
		            if (requestCode == SELECT_PHOTO_CODE)
		            	CommonBase.CopyFile(new File(CommonBase.GetImagePath(this, data.getData())), CommonBase.NewUploadImage);
		        	// Reads the same file with the same false flag that the "imagefull" upload
		        	// uses later.
		        	byte[] imageData = ImageHelper.GetPhoto(CommonBase.NewUploadImage, false);
		        	// getBitmapOptions receives both the bytes and the target view when the decode
		        	// options are built.
		        	imv_profileimage.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length, NearoxCache.getBitmapOptions(imageData, imv_profileimage)));
		        }
	    	
		        else if (requestCode == POSITION_CODE)
		        {
		        	// These extra keys must match the ones RegisterPosition puts into its result.
		        	_City = data.getStringExtra("CITY");
		        	_Country = data.getStringExtra("COUNTRY");
		        	_Lat = data.getStringExtra("LAT");
		        	_Lng = data.getStringExtra("LNG");
		        	TTFTextView txv_city = (TTFTextView)findViewById(R.id.txv_selectedcity);
		        	txv_city.setText(_City);
		        }
		        else
		        	Log.v("Register Activity", String.valueOf(requestCode));
	    	}
    	}    		
    	catch (Exception ex)
    	{
    		CommonBase.DebugLog(null, ex);
    	}
    }
    
    /**
     * Dispatches on getOrder, because all items share the same id. Order 2 clears NewUploadImage,
     * so registration uploads no picture, and restores the placeholder. Any other order returns
     * false.
     */
    public boolean onContextItemSelected(MenuItem item) 
    {    	
		boolean res = false;
    	if (item.getOrder() == 0)
    	{
			takePhoto();
			res = true;
    	}
    	else if (item.getOrder() == 1)
    	{
			selectPhoto();			
			res = true;
    	}
    	else if (item.getOrder() == 2)
    	{
    		CommonBase.NewUploadImage = null;
    		ImageView imv_profileimage = (ImageView)findViewById(R.id.imv_profileimage);
        	imv_profileimage.setImageResource(R.drawable.add_profileimage);
			res = true;
    	}
		return res;
	}    

    /**
     * Session setup runs before the form wiring. With no active session, one is restored from the
     * bundle or created, then made active. A session that loaded a cached token is opened at once.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        setContentView(R.layout.registerfacebook);
		
		ActivityInstance = this;     
		CommonBase.CheckRestart(this);
		         
        String app_id = getResources().getString(R.string.app_id);
        
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a token was found in the cache, so reading can start
            // without asking the user.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("email"))
                    .setCallback(statusCallback));
            }
        }

        // A session that is neither opened nor closed, such as a new one, gets an open request for
        // read access with "email". An opened or closed session goes through openActiveSession
        // with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("email"))
                .setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }        
        
        // Covers a session that is already open, where no state change may arrive to trigger the
        // profile request.
        updateView();
        
    	CollapsableBox acb = new CollapsableBox(this, (FrameLayout)findViewById(R.id.flo_accessdata_header), (LinearLayout)findViewById(R.id.llo_accessdata_box), true);
    	CollapsableBox gcb = new CollapsableBox(this, (FrameLayout)findViewById(R.id.flo_gtc_header), (LinearLayout)findViewById(R.id.llo_gtc_box), true);

    	FrameLayout flo_city = (FrameLayout)findViewById(R.id.flo_city);
    	// The chosen city comes back in onActivityResult under POSITION_CODE.
    	flo_city.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
		    	Intent intent = new Intent(ActivityInstance, RegisterPosition.class);
		    	ActivityInstance.startActivityForResult(intent, POSITION_CODE);		
			}
		});
    	
    	FrameLayout flo_gender = (FrameLayout)findViewById(R.id.flo_gender);
    	// The gender row is shown only in one environment; any checked id other than rbtn_m sets
    	// "f".
    	if (CommonBase.ENVIRONMENT  == CommonBase.AppEnvironment.MyEnergy)
    	{
    		flo_gender.setVisibility(View.VISIBLE);
    		
    		RadioGroup rgp_gender = (RadioGroup)findViewById(R.id.rgp_gender);
    		rgp_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
    		{				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) 
				{
					if(checkedId == R.id.rbtn_m)
						_Gender = "m";
					else
						_Gender = "f";
				}
			});	    	
    	}
    	else
    	{
    		flo_gender.setVisibility(View.GONE);
    	}
    	
    	TTFTextView txv_gtc = (TTFTextView)findViewById(R.id.txv_gtc);
    	// The terms text is stored as HTML in the string resource.
    	txv_gtc.setText(Html.fromHtml(getResources().getString(R.string.register_gtc)));
    	txv_gtc.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
		    	// Opens the terms page in WebViewer with a slide-up transition.
		    	Intent intent = new Intent(RegisterFacebook.this, WebViewer.class);
		    	intent.putExtra("url", getResources().getString(R.string.TOS_URL));
		    	startActivity(intent);
		    	overridePendingTransition(R.anim.slide_up, R.anim.dim_out);				
			}
		});
    		    	
    	// Go back
    	ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
    	img_goback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Leaving by the back image reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				finish();														
			}	    		
    	});
    	
    	ImageView imv_profileimage = (ImageView)findViewById(R.id.imv_profileimage);
        // Both long press and a plain tap open the photo menu built in onCreateContextMenu.
        registerForContextMenu(imv_profileimage);        
        imv_profileimage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				openContextMenu(v);					
			}
		});
        
    	// Submit profile
    	FrameLayout flo_register = (FrameLayout)findViewById(R.id.flo_register);
    	// Checks run in order: profile loaded, terms accepted, city chosen when NoGps is set, and
    	// nickname valid. The first failure shows a dialog with one OK button and stops there. The
    	// analytics event is sent on every tap once the profile exists, even when a check then
    	// fails.
    	flo_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Until the Facebook profile has come there is nothing to send.
				if (_FacebookMe == null)
					return;
				EasyTracker.getInstance(RegisterFacebook.this).send(MapBuilder.createEvent("actions", "Register facebook account", null, null).build());
								
				ToggleButton tgl_gtc = (ToggleButton)findViewById(R.id.tgl_gtc);
				if (!tgl_gtc.isChecked())
				{
		        	CommonDialog cm = new CommonDialog(
		        			RegisterFacebook.this,
		        			getResources().getString(R.string.error), 
		        			getResources().getString(R.string.register_agb_not_checked));
		        	cm.SetButtons(
							null,
							null,
							new CommonDialogButton(RegisterFacebook.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
		        	cm.Show();					
				}
				else if (CommonBase.NoGps && _City == null)
				{
		        	CommonDialog cm = new CommonDialog(
		        			RegisterFacebook.this,
		        			getResources().getString(R.string.error), 
		        			getResources().getString(R.string.register_need_location));
		        	cm.SetButtons(
							null,
							null,
							new CommonDialogButton(RegisterFacebook.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
		        	cm.setOnButtonListener(new CommonDialog.ButtonListener() {
						
						@Override
						public void onClicked(Dialog _d, CommonDialogButton _b) {
							
							_d.dismiss();								
					    	Intent intent = new Intent(ActivityInstance, RegisterPosition.class);
					    	ActivityInstance.startActivityForResult(intent, POSITION_CODE);															
						}
					});					
		        	cm.Show();																		
				} 
				else
				{
			    	EditText etx_nickname = (TTFEditText)findViewById(R.id.etx_nickname);
			    	String nickname = etx_nickname.getText().toString();
			    	
					// first check nickname by pattern
			    	
			    	Matcher nMatcher = NICK_PATTERN.matcher(nickname);
					if (!nMatcher.matches())
					{
			        	CommonDialog cm = new CommonDialog(
			        			RegisterFacebook.this,
			        			getResources().getString(R.string.error), 
			        			getResources().getString(R.string.register_nick_invalid));
			        	cm.SetButtons(
								null,
								null,
								new CommonDialogButton(RegisterFacebook.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
			        	cm.Show();
					}
					else
					{			
				    	Locale myLocale = getResources().getConfiguration().locale; 
				    	String lang = myLocale.getDisplayName();
		
			            // Indices: 0 nickname, 1 city, 2 gender, 3 email, 4 Facebook id, 5 access
			            // token, 6 country.
			            AsyncFacebookRegister ar = new AsyncFacebookRegister();
			            // The order of these arguments must match the indices read in
			            // AsyncFacebookRegister. Null city, gender, e-mail and country are sent as
			            // empty strings.
			            ar.execute(
			            		nickname.replace(" ", ""),
			            		_City != null ? _City : "",
			            		_Gender != null ? _Gender : "",
			            		_FacebookMe.getProperty("email") != null ? _FacebookMe.getProperty("email").toString() : "",
		            			_FacebookMe.getId(),
		            			Session.getActiveSession().getAccessToken(),
		            		    _Country != null ? _Country : ""
			                    ); 
					}
				}
			}
    	});
    	
    	// Show warning for location if need
    	if (CommonBase.NoGps)
    	{
        	CommonDialog cm = new CommonDialog(
        			RegisterFacebook.this,
        			getResources().getString(R.string.error), 
        			getResources().getString(R.string.register_need_location));
        	cm.SetButtons(
					null,
					null,
					new CommonDialogButton(this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
        	cm.Show();			    		
    	}
	}
    
    /**
     * Called from AsyncFacebookRegister.onPostExecute. Codes outside the switch keep the default
     * server error text; for example, 409 shows "nick taken", and 500 shows the server error. -1
     * is what the register task returns after an exception.
     */
    public void OnRegisterError(final int code)
    {
    	ActivityInstance.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
		    	String description = getResources().getString(R.string.register_server_error);
		    	switch (code)
		    	{
		    	case -1: description = getResources().getString(R.string.register_server_error); break;
		    	case -2: description = getResources().getString(R.string.register_email_used); break;
		    	case 404: description = getResources().getString(R.string.register_server_error); break;
		    	case 409: description = getResources().getString(R.string.register_nick_taken); break;
		    	case 414: description = getResources().getString(R.string.register_nick_invalid); break;
		    	case 415: description = getResources().getString(R.string.register_email_used); break;
		    	case 416: description = getResources().getString(R.string.register_confirmed_email_error); break;
		    	case 401: description = getResources().getString(R.string.register_confirmed_email_error); break;
		    	}
		    	
	        	CommonDialog cm = new CommonDialog(
	        			RegisterFacebook.this,
	        			getResources().getString(R.string.error), 
	        			description);
	        	cm.SetButtons(
							null,
							null,
							new CommonDialogButton(RegisterFacebook.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
	        	cm.Show();	    	
			}
		});
    }

    @Override
    public void onResume() 
	{	
    	// App-wide resume handling runs before the superclass call.
    	CommonBase.HandleResume(this);
    	
    	super.onResume();
	}
	
	@Override
	public void onPause() 
	{	
		// App-wide pause handling runs before the superclass call.
		CommonBase.HandlePause(this);		
		
		super.onPause();
	}	
    
    @Override
    public void onStart() {
        super.onStart();
        // The callback is attached only while the activity is started.
        Session.getActiveSession().addCallback(statusCallback);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Detached here, so state changes made after stop don't reach updateView.
        Session.getActiveSession().removeCallback(statusCallback);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore the session after the activity is recreated.
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }
    

    // Facebook login
    public class AsyncFacebookLogin extends AsyncTask {
        
        @Override
        protected void onPreExecute() {

        }
         
        /**
         * params[0] is the GraphUser from updateView. A reply longer than three characters from
         * SessionInit_Facebook is treated as an existing account: flags, id, token and email are
         * saved, a new NearoxSession is initialised, and the first profile's nickname is stored
         * with an empty password. Otherwise the Facebook picture is downloaded into
         * NewUploadImage. Any exception is logged and returns false.
         */
        @Override
        protected Object doInBackground(Object... params) {
         
        	Boolean isLoggedIn = false;
        	
            try
            { 
            	String init = NearoxApi.SessionInit_Facebook(((GraphUser) params[0]).getId(), Session.getActiveSession().getAccessToken());
            	// For example, a reply of "abc" (3 characters) or "" takes the download branch.
            	if (init.length() > 3)
            	{
            		
                    SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	                editor.putBoolean("fb_account", true);
	                editor.putBoolean("nearoxAccountConfirmed", true);
	                editor.putBoolean("nearoxDemoMode", false);
	                editor.putString("nearoxFacebookId", ((GraphUser) params[0]).getId());
	                editor.putString("nearoxFacebookToken", Session.getActiveSession().getAccessToken());
	                editor.putString("nearoxEmail", ((GraphUser) params[0]).getProperty("email") != null ? ((GraphUser) params[0]).getProperty("email").toString() : "");            	                
	                // The editor is reused below; the nickname and password need this second
	                // commit after the profile lookup.
	                editor.commit();
            			
					CommonBase.CurrentSession = new NearoxSession();
		        	CommonBase.CurrentSession.Initialise();
	        	
	                // Save new credentials
		        	
		        	String nickname = "";
		        	// Profile(null) returns a list of maps; only the first entry's nickname is
		        	// used, and an empty or null list leaves it "".
		        	ArrayList profiles = NearoxApi.Profile(null);
		        	if (profiles != null && profiles.size() > 0)
		        		nickname = ((HashMap)profiles.get(0)).get("nickname").toString();
	                editor.putString("nearoxNickname", nickname);            	
	                editor.putString("nearoxPassword", "");            	
	                editor.commit();		        	
	                
		        	isLoggedIn = true;
            	}
            	else
            	{
            		// download picture
                	CommonBase.NewUploadImage = CommonBase.DownloadToTempFile("https://graph.facebook.com/me/picture?type=large&method=GET&width=320&height=400&access_token=" + Session.getActiveSession().getAccessToken());
            	}
            }
            catch (Exception ex)
            {
            	CommonBase.DebugLog(null, ex);
            }
                     
            return isLoggedIn;
        }
         
        @Override
        protected void onPostExecute(Object result) {
        	
            // true means the account exists, so the activity finishes with RESULT_OK. Otherwise
            // the form is prefilled. A display name with a space, such as "Jane Doe", fails
            // NICK_PATTERN until it is edited.
            if ((Boolean) result)
            	{
            	RegisterFacebook.this.setResult(RESULT_OK);
            	RegisterFacebook.this.finish();
            }
            else
            {
            	// set text fields
            	EditText etx_nickname = (TTFEditText)findViewById(R.id.etx_nickname);
            	etx_nickname.setText(_FacebookMe.getName());
            	
            	// set image
            	if (CommonBase.NewUploadImage != null)
            	{
                	ImageView imv_profileimage = (ImageView)findViewById(R.id.imv_profileimage);
            		imv_profileimage.setImageBitmap(BitmapFactory.decodeFile(CommonBase.NewUploadImage.getPath(), NearoxCache.getBitmapOptions(CommonBase.NewUploadImage.getPath(), (ImageView)findViewById(R.id.imv_profileimage)))); 
            	}
            }
        }
    }
    
	// Register
    // 1 - Success; other values are error codes shown by OnRegisterError

    public class AsyncFacebookRegister extends AsyncTask {
        
        @Override
        protected void onPreExecute() {

        }
         
        /**
         * Calls Register with email, nickname, Facebook id and token. PostNewProfile then runs,
         * whatever the first call returned, and also sends city, gender and country. A 415 from
         * either call starts Logon with the email. On 200 or 201, credentials are saved, a new
         * NearoxSession is initialised, and the picture is uploaded. Other codes are returned as
         * they are, and an exception gives -1.
         */
        @Override
        protected Object doInBackground(Object... params) {
         
            try
            {                                        		
            	int result = NearoxApi.Register(params[3].toString(), params[0].toString(), params[4].toString(), params[5].toString());
            	if (result == 415) 
            	{
            		Intent i = new Intent(RegisterFacebook.this, Logon.class);
            		i.putExtra("email", params[3].toString());
            		RegisterFacebook.this.startActivity(i);            		
            	}

            	result = NearoxApi.PostNewProfile(params[3].toString(), params[0].toString(), params[4].toString(), params[5].toString(), params[1].toString(), params[2].toString(), params[6].toString());
            	if (result == 415) 
            	{
            		Intent i = new Intent(RegisterFacebook.this, Logon.class);
            		i.putExtra("email", params[3].toString());
            		RegisterFacebook.this.startActivity(i);            		
            	}
            	else if (result == 200 || result == 201)
            	{            	            		
                	// Save new credentials
                    SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	                editor.putBoolean("fb_account", true);
	                editor.putBoolean("nearoxAccountConfirmed", true);
	                editor.putBoolean("nearoxDemoMode", false);
	                editor.putString("nearoxNickname", params[0].toString());
	                editor.putString("nearoxFacebookId", params[4].toString());
	                editor.putString("nearoxFacebookToken", params[5].toString());
	                editor.putString("nearoxEmail", params[3].toString());            	                
	                editor.commit();
                                	                           	                
    			    CommonBase.CurrentSession = new NearoxSession();
    		        CommonBase.CurrentSession.Initialise();         	        

    		        if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
    		        {
    		        	// Two uploads from the same file: "image" with the true flag, "imagefull"
    		        	// with the false flag.
    		        	NearoxApi.PostProfileImage("image", "0", ImageHelper.GetPhoto(CommonBase.NewUploadImage, true));
    		        	NearoxApi.PostProfileImage("imagefull", "0", ImageHelper.GetPhoto(CommonBase.NewUploadImage, false));
    		        }
                	
                	// 200 and 201 are mapped to 1, so onPostExecute only compares with 1.
                	return 1;
                }   
            	else
            	{
            		return result;
            	}
            }
            catch (Exception ex)
            {
            	CommonBase.DebugLog(null, ex);
            }
                     
            return -1;
        }
         
        @Override
        protected void onPostExecute(Object result) { 
        	
            // Any code other than 1 leaves the activity open and shows a dialog; for example, 409
            // reports that the nickname is taken.
            if ((Integer)result == 1)
            {
            	RegisterFacebook.this.setResult(RESULT_OK);
            	RegisterFacebook.this.finish();
            }
            else
            {
            	RegisterFacebook.this.OnRegisterError((Integer)result);
            }
        }
    }
    
    
}
