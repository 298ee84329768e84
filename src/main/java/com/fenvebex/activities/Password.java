/*
 * Requests a password-reset email. The email field is prefilled from the "email" extra when
 * present. Send checks the address loosely, calls NearoxApi.SendPasswordReset on a worker thread
 * and waits two seconds. It then, on the UI thread, hides any dialogs, shows a success or failure
 * toast and finishes the activity. Input that fails the check only shows a toast, and no request
 * is made.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.NearoxApi;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

public class Password extends BaseActivity {
	
	private Activity ActivityInstance = null; 
	/**
	 * Static. It is cancelled here only if it exists and is showing.
	 */
	private static ProgressDialog dialog = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password);
        ActivityInstance = this;
        
        CommonBase.CheckRestart(this);
        
        TTFTextView txv_titel = (TTFTextView)findViewById(R.id.txv_titel);
        txv_titel.setTextSize(20);
        
        Bundle extras = getIntent().getExtras();
        
        if((extras != null) && extras.containsKey("email")){
        	EditText etx_email = (TTFEditText)findViewById(R.id.etx_email);
        	etx_email.setText(extras.getString("email"));
        }
        
        ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
        img_goback.setOnClickListener(new OnClickListener() { 
            @Override 
            public void onClick(View v) {
                finish();
            } 
        });
        
        FrameLayout flo_send = (FrameLayout)findViewById(R.id.flo_send);
        flo_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				EditText etx_email = (TTFEditText)findViewById(R.id.etx_email);
				
            	if((etx_email.getText().length() > 5) && etx_email.getText().toString().contains("@") && etx_email.getText().toString().contains("."))
            	{
            		showProgressDialog();	
                		
                	Thread thread = new Thread(new Runnable(){
    	    		    public void run() {
    	    		    	EditText txt_email = (TTFEditText)findViewById(R.id.etx_email);
    	    		    	// The request has completed before the pause below, so the pause only
    	    		    	// delays the UI update.
    	    		    	final int result = NearoxApi.SendPasswordReset(txt_email.getText().toString());
    	    		    	try{
    	    		    		// Keeps the progress dialog up for two more seconds after the
    	    		    		// response. An interruption is logged and the flow continues.
    	    		    		Thread.sleep(2000);
    	    		    	} catch(InterruptedException ie) { CommonBase.DebugLog(null, ie); }
						 
    	    		    	// Only status 200 counts as success. Every other value takes the
    	    		    	// failure branch.
    	    		    	if(result == 200){
						 
    	    		    		ActivityInstance.runOnUiThread(new Runnable() {
    	    		    			public void run() {
    	    		    				try
    	    		    				{
    	    		    					if(dialog != null && dialog.isShowing()){
    	    		    						dialog.cancel();
    	    		    					}
    	    		    					dismissProgressDialog();
    	    		    				} catch(Exception e) { CommonBase.DebugLog(null, e); }
					            
    	    		    				Toast msg = Toast.makeText(Password.this, getResources().getString(R.string.register_email_reset_password_succeeded), Toast.LENGTH_LONG);
    	    		    				// Halves the toast's default offsets while centring it.
    	    		    				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);	
    	    		    				msg.show();
    	    		    				setResult(RESULT_OK);
    	    		    				finish();
    	    		    			}
    	    		    		});
    	    		    	} else {
    	    		    		ActivityInstance.runOnUiThread(new Runnable() {
    	    		                public void run() {
    	    		                	try {
    	    		                		if(dialog != null && dialog.isShowing()){
    	    		                			dialog.cancel();
    	    		                		}
    	    		                		dismissProgressDialog();
    	    		                	} catch(Exception e) { CommonBase.DebugLog(null, e); }
    	    		                	Toast msg = Toast.makeText(Password.this, getResources().getString(R.string.register_email_reset_password_failed), Toast.LENGTH_LONG);
    	    		                	msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);	
    	    		                	msg.show();
    	    		                	// Failure also returns RESULT_OK, so the caller cannot
    	    		                	// tell the two outcomes apart by result code.
    	    		                	setResult(RESULT_OK);
    	    	    		    		finish();
    	    		                }
    	    		    		});
    	    		    	}
    	    		    }
    	        	});
   
    				// Start the new thread
    				thread.start();
            	} else {	
            		// Invalid input leaves the activity open, and no request is sent.
            		Toast msg = Toast.makeText(Password.this, getResources().getString(R.string.register_email_invalid_email), Toast.LENGTH_LONG);
    				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);	
    				msg.show();
            	}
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

}
