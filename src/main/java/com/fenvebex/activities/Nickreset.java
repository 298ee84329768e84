/*
 * Lets the user set a new nickname. The save button starts AsyncNickSet, which sends the text
 * through NearoxApi.SetNickname off the UI thread and stores it in CommonBase.AppSettings on
 * status 200 or 201. On success the activity finishes with RESULT_OK. Otherwise OnRegisterError
 * turns the status into a dialog message. A loading dialog shown in onPreExecute and hidden in
 * onPostExecute covers the request.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.maps.MapActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

@SuppressWarnings("deprecation")
public class Nickreset extends MapActivity {

	private LoadingDialog mLoadingDialog;
	private String _City = null;
	private String _Lat = null;
	private String _Lng = null;
	
	/**
	 * Static, so onDestroy clears it only when it still points at this instance.
	 */
	private static Activity ActivityInstance = null; 
	
	protected void showProgressDialog() {
		
		try {
		    if (mLoadingDialog == null) {
		    	mLoadingDialog = new LoadingDialog(this);
		    }

		    if(mLoadingDialog != null && !mLoadingDialog.isShowing()) {
		    	mLoadingDialog.show();
		    }
	    } catch (Exception ex) {
	        CommonBase.DebugLog(null, ex);
	        
	    }
	}
	
	protected void dismissProgressDialog() {
	    try {
		    // Dismisses only a showing dialog and logs any failure.
		    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
		    	mLoadingDialog.dismiss();
		    }
    	} catch (Exception ex) {
    		CommonBase.DebugLog(null, ex);
    	}
	}
	
	/**
	 * Reports its outcome as 1 for success, the Integer status for a rejected request, or Boolean
	 * false when an exception occurred.
	 */
	public class AsyncNickSet extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object... params) {
			Object retval=false;
		    
		    try {
		    	retval = NearoxApi.SetNickname(params[0].toString());
		    	// Both 200 and 201 count as success. The nickname is saved with commit, which
		    	// writes synchronously, before the task returns.
		    	if(((Integer)retval).intValue() == 200 || ((Integer)retval).intValue() == 201)
		    	{
		    		SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
		    		editor.putString("nearoxNickname",params[0].toString());
		    		editor.commit();
		    		// Collapses the success statuses to 1. A status of 1 returned by SetNickname
		    		// would also count as success.
		    		retval = 1;
		    	}
		    } catch (Exception ex) {
		        CommonBase.DebugLog(null, ex);
		        // Any exception, including a non-Integer return value from SetNickname, yields
		        // false instead of a status.
		        retval = false;
		    }
			return retval;
		}
	
		@Override
	    protected void onPreExecute() {
			showProgressDialog();
	    }

		@Override
	    protected void onPostExecute(final Object result) {
					dismissProgressDialog();
					// The instanceof check sends a Boolean false to OnRegisterError as code 0.
					if(result instanceof Integer && ((Integer)result).intValue() == 1)
					{
						setResult(RESULT_OK);
						finish();
					} else {
						// A failed request yields no status code, which shows the generic server error
			    		OnRegisterError(result instanceof Integer ? ((Integer)result).intValue() : 0);
			    	}
			}
		}
	
    /**
     * Maps a status to a message. Unlisted codes, including 0, keep register_server_error. Posts
     * to this activity's UI thread, so it can be called from any thread.
     */
    public void OnRegisterError(int code) {
    	Nickreset.this.runOnUiThread(new Runnable() {
            public void run() {
            	String msgerror = getResources().getString(R.string.register_server_error);
            	// Several codes share messages: 409, 410 and -1 mean nick taken, 415 and -2 mean
            	// email used, and 401 and 416 mean unconfirmed email. 404 gives the same text as
            	// the default.
            	switch(code)
            	{
                	case 409:
                		msgerror = getResources().getString(R.string.register_nick_taken);
                		break;
                	case 415:
                		msgerror = getResources().getString(R.string.register_email_used);
                		break;
                	case 416:
                		msgerror = getResources().getString(R.string.register_confirmed_email_error);
                		break;
                	case 401:
                		msgerror = getResources().getString(R.string.register_confirmed_email_error);
                		break;
                	case 404:
                		msgerror = getResources().getString(R.string.register_server_error);
                		break;
                	case 410:	
                		msgerror = getResources().getString(R.string.register_nick_taken);
                		break;
                	case 414:	
                    	msgerror = getResources().getString(R.string.register_nick_invalid);
                    	break;
                	case -1:
                		msgerror = getResources().getString(R.string.register_nick_taken);
                		break;
                	case -2:
                		msgerror = getResources().getString(R.string.register_email_used);
                		break;
            	}
            	
            	CommonDialog cdialog = new CommonDialog(Nickreset.this,getResources().getString(R.string.error),msgerror);
				cdialog.SetButtons(null,null,new CommonDialogButton(Nickreset.this,DialogButton.OKAY,DialogButtonPosition.CENTER));
				cdialog.Show();
            }
    	});
    }
    
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nickreset);
        
        ActivityInstance = this;
        
        CommonBase.CheckRestart(this);
        
        Button btn_save = (Button)findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// The text is sent as entered, with no validation, so an empty nickname still
				// makes a request.
				final EditText etx_nickname = (TTFEditText)findViewById(R.id.etx_nickname);
			    
				AsyncNickSet nickset_helper = new AsyncNickSet();
				// Each tap starts its own task, so repeated taps send repeated requests.
				nickset_helper.execute(etx_nickname.getText().toString());
				
			}
		});
    }

	@Override
    protected void onResume() {
		CommonBase.HandleResume(this);
	    super.onResume();
    }
 
	@Override
    protected void onPause() {
		CommonBase.HandlePause(this);
	    super.onPause();
	}

	@Override
	protected void onDestroy() {
		// This keeps a newer instance's static reference from being cleared when an older instance
		// is destroyed.
		if (ActivityInstance == this) {
			ActivityInstance = null;
		}
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
