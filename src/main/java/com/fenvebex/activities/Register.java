/*
 * Registers a new account from an email and a password and then opens RegisterConfirm to wait for
 * activation. onCreate pre-fills the stored email. If the profile's email is already confirmed, it
 * closes at once with result 1. The Register button checks both fields against the regex patterns
 * and starts AsyncRegister. That task tries to open a session first, and registers only when no
 * session comes back. Its integer result is mapped either to RegisterConfirm or to an error
 * message through OnRegisterError.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

import java.util.regex.Pattern;

public class Register extends BaseActivity 
{
	private Activity ActivityInstance = null;
	private ProgressDialog dialog  = null;
	private AlertDialog _GenderDialog = null;
	private String _Gender = null;
	private String _City = null;
	/**
	 * Accepts 1 to 256 local-part characters, an @, and then one or more dot-separated labels.
	 * Each label starts with a letter or digit. Matching happens after the email is lowercased.
	 */
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
		      "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
		      "\\@" +
		      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
		      "(" +
		      "\\." +
		      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
		      ")+"
		    );
	/**
	 * Requires the whole password to be 6 to 12 characters from letters, digits and !?*#$-. For
	 * example, "abc12" is too short and "abc 123" fails on the space.
	 */
	public final Pattern PASSWORD_PATTERN = Pattern.compile(
		      "[a-zA-Z0-9\\!\\?\\*\\#\\$\\-]{6,12}");
	
	/**
	 * Any code not listed keeps the generic server-error message, such as 0 when the task failed.
	 * The dialog is posted to the UI thread, so the method can be called from any thread.
	 */
	public void OnRegisterError(int code)
	{
		ActivityInstance.runOnUiThread(new Runnable()
        { 
        	public void run() 
        	{
        		String msg = getResources().getString(R.string.register_server_error);
        		
        		switch (code)
        		{
        			case -1:
        				msg = getResources().getString(R.string.register_nick_taken);
        				break;
        			case -2:
        				msg = getResources().getString(R.string.register_email_used);
        				break;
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
        		}
        		
        		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(Register.this);
				dlgAlert.setMessage(msg);
				dlgAlert.setTitle(getResources().getString(R.string.error));
				dlgAlert.setPositiveButton(getResources().getString(R.string.ok), null);
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
        	}
        });
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        
        this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        ActivityInstance = this;
        
        CommonBase.CheckRestart(this);
        
        TTFEditText etx_email = (TTFEditText) findViewById(R.id.etx_email);
        SharedPreferences settings = getSharedPreferences(CommonBase.PREFS_NAME, MODE_PRIVATE);
        String email = settings.getString("nearoxEmail", "");
		etx_email.setText(email);
		
		// finish() does not return from onCreate, so the rest of the views are still set up while
		// the screen closes.
		if (CommonBase.MyProfile!=null && CommonBase.MyProfile.emailConfirmed!=null && CommonBase.MyProfile.emailConfirmed.equals("Y"))
		{
			setResult(1);
			finish();
		}
		
		new CollapsableBox(this, (FrameLayout) findViewById(R.id.flo_accessdata_header),(LinearLayout) findViewById(R.id.llo_accessdata_box), true);
        
		ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Register.this.setResult(RESULT_CANCELED);
				Register.this.finish();
			}
		});
        
        FrameLayout flo_register = (FrameLayout) findViewById(R.id.flo_register);
        flo_register.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				EditText etx_email = (TTFEditText) findViewById(R.id.etx_email);
				EditText etx_password = (TTFEditText) findViewById(R.id.etx_password);

				String email = etx_email.getText().toString();
				String password = etx_password.getText().toString();

				// Lowercased before validation, and this lowercased form is also what gets
				// registered and stored.
				email = email.toLowerCase();

				if (!EMAIL_ADDRESS_PATTERN.matcher(email).matches())
				{
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(Register.this);
					dlgAlert.setMessage(getResources().getString(R.string.register_email_invalid_email));
					dlgAlert.setTitle(getResources().getString(R.string.error));
					dlgAlert.setPositiveButton(getResources().getString(R.string.ok), null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
				}
				else if (!PASSWORD_PATTERN.matcher(password).matches())
				{
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(Register.this);
					dlgAlert.setMessage(getResources().getString(R.string.register_email_invalid_password));
					dlgAlert.setTitle(getResources().getString(R.string.error));
					dlgAlert.setPositiveButton(getResources().getString(R.string.ok), null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
				}
				else
				{
					Register.AsyncRegister a = new Register.AsyncRegister();
					a.execute(email, password);
				}
			}
		});
    }
    
    public class AsyncRegister extends AsyncTask<Object, Integer, Object> 
    {
        @Override
		protected Object doInBackground(Object... x) 
        {
            Integer result = null;
        	
        	try
        	{
	        	// A session string longer than 3 characters means these credentials already log
	        	// in. That case becomes 999, which onPostExecute reports as the email already
	        	// being in use.
	        	String session = NearoxApi.SessionInit(x[0].toString(), x[1].toString());
	              
	      		if (session.length() <= 3)
	      		{
	      			// A positive result is the new account's identifier. Zero or a negative value
	      			// is an error code passed on to OnRegisterError, such as -1 for a taken
	      			// nickname.
	      			result = NearoxApi.Register(x[0].toString(), x[1].toString());
	      			
	              	if (result > 0)
	              	{
	              		// The credentials and identifier are saved, and waitingForActivation is
	              		// set. RegisterConfirm polls that flag to decide when to close.
	              		SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
	              		editor.putString("nearoxEmail", x[0].toString());
	              		editor.putString("nearoxPassword", x[1].toString());
	              		editor.putString("nearoxIdentifier", String.valueOf(result));
	              		editor.putBoolean("waitingForActivation", true);
	              		editor.commit();
	              		// 888 is an internal success marker that replaces the identifier once it
	              		// has been saved.
	              		result = 888;
	              	}
	              
	      		} 
	      		else
	      		{
	      			result = 999;
	      		}
        	} 
        	catch (Exception e)
        	{
        		Log.e("Nearox -> Community","Error: " + e.getMessage()); 
        		// A null result, including a null session causing an exception, is shown as the
        		// generic server error.
        		result = null;
        	}
        	
        	return result;
        }

        @Override
		protected void onPreExecute()
        {
        	showProgressDialog();
        }

        protected void onPostExecute(Object result)
        {
        	try
        	{
        		dismissProgressDialog();
        		
        		// The order matters: 888 and 999 must be tested before the catch-all that passes
        		// the raw value to OnRegisterError.
        		if (result != null && (Integer)result == 888)
        		{
        			Intent i = new Intent(Register.this, RegisterConfirm.class);
		      		startActivity(i);
		      		finish();
        		}
        		else if (result != null && (Integer)result == 999)
        		{
        			OnRegisterError(-2);
        		}
        		else if (result != null)
        		{
        			OnRegisterError((Integer)result);
        		}
        		else
        		{
        			OnRegisterError(0);
        		}
        	}
        	catch (Exception e) { CommonBase.DebugLog(null, e); }
        }
    }
    
    public void onResume() 
    {
    	CommonBase.HandleResume(this);
    	super.onResume();
    }
    
    public void onPause() 
    {
    	CommonBase.HandlePause(this);
    	super.onPause();
    }
    

}
