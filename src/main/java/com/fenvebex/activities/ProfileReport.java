/*
 * Lets the user report a profile by writing a reason and sending it as a flag through the API
 * helper. The profile id comes from the intent extras. Save checks the text length and starts
 * AsyncSaveReport, which sends the report in the background. The screen then closes on success or
 * shows an error dialog on failure. The hardware back key is swallowed, so the screen is left only
 * through Cancel or a successful send.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

public class ProfileReport extends BaseActivity
{
	private ProgressDialog dialog  = null;
	private Activity ActivityInstance = null;
	/**
	 * Stays null if the intent has no profileId extra; the report is then sent with a null id.
	 */
	private String _ProfileId = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilereport);
        
        ActivityInstance = this;
        this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        try
    	{
    		Bundle extras = getIntent().getExtras(); 
			
			if(extras != null) 
			{
				if(extras.containsKey("profileId"))
					_ProfileId = extras.getString("profileId");
			}
    	}
    	catch (Exception e) { CommonBase.DebugLog(null, e); }
        
        FrameLayout flo_cancel = (FrameLayout) findViewById(R.id.flo_cancel);
        flo_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				finish();
			}
		});
        
        FrameLayout flo_save = (FrameLayout) findViewById(R.id.flo_save);
        flo_save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				EditText etx_report = (TTFEditText) findViewById(R.id.etx_report);
				
				// A reason shorter than 50 characters is refused with a dialog and nothing is
				// sent. For example, 49 characters is rejected and 50 is accepted.
				if (etx_report.getText().toString().length() < 50)
				{
					CommonDialog dialog = new CommonDialog(ProfileReport.this, getResources().getString(R.string.error), getResources().getString(R.string.profile_report_need_reason));
					dialog.SetButtons(null, null, new CommonDialogButton(ProfileReport.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					dialog.Show();
				}
				else
				{
					ProfileReport.AsyncSaveReport a = new ProfileReport.AsyncSaveReport();
					// The report text is passed as the task's first argument, which doInBackground
					// reads as x[0].
					a.execute(etx_report.getText().toString());
				}
			}
		});
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Returning true consumes the back key, so the user must use Cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	return true;
        }

        return super.onKeyDown(keyCode, event);
    }  
    
    protected void onResume() 
    {
    	CommonBase.HandleResume(this);
    	super.onResume();
    }

    protected void onPause()
    {
    	CommonBase.HandlePause(this);
    	super.onPause();
    }
    
	/**
	 * The result is true when the flag call returns normally and false when it throws.
	 */
	public class AsyncSaveReport extends AsyncTask<Object, Integer, Object> 
	{
	        @Override
			protected Object doInBackground(Object... x) 
	        {
	        	try
	        	{
	        		// The reason is sent under the "report" action with the generic report type.
	        		// The only user-supplied part is the typed reason.
	        		NearoxApi.FlagProfile(ProfileReport.this._ProfileId, "report", "profile_flag_report_type_generic", x[0].toString());
	        		return true;
	        	} 
	        	catch (Exception e) { CommonBase.DebugLog(null, e); }
	            
	            return false;
	        }

	        @Override
			protected void onPreExecute()
	        {
	        	showProgressDialog();
	        }

	        protected void onPostExecute(Object result)
	        {
	        	dismissProgressDialog();
	        	// Boolean.TRUE.equals also treats a null result as a failure.
	        	if (Boolean.TRUE.equals(result))
	        	{
	        		finish();
	        	}
	        	else
	        	{
	        		// Failures of every kind show the same dialog, with the error string as both
	        		// title and message.
	        		CommonDialog dialog = new CommonDialog(ProfileReport.this, getResources().getString(R.string.error), getResources().getString(R.string.error));
	        		dialog.SetButtons(null, null, new CommonDialogButton(ProfileReport.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
	        		dialog.Show();
	        	}
	        }
	    }
}
