/*
 * Shows the address the activation mail was sent to and waits for the account to be activated. It
 * asks AppService to listen for activation. It then closes in either of two ways: when a broadcast
 * reports NOTIFY_ACTIVATED, or when a background thread sees the waitingForActivation setting
 * cleared. The receiver is registered in onResume and unregistered in onPause, so broadcasts are
 * handled only while the screen is in the foreground. Back is swallowed; the buttons close it with
 * result 5 or go back to Register to change the email.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.views.R;

public class RegisterConfirm extends BaseActivity
{
  private static ProgressDialog dialog = null;
  private Activity ActivityInstance = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.registerconfirm);
    
    ActivityInstance = this;
    
    CommonBase.CheckRestart(this);
    
    TTFTextView txv_email = (TTFTextView) findViewById(R.id.txv_email);
    txv_email.setText(CommonBase.AppSettings.getString("nearoxEmail", ""));
    
    ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
	img_goback.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// Result code 5 tells the caller the user left before activation was confirmed.
			RegisterConfirm.this.setResult(5);
			RegisterConfirm.this.finish();
		}
	});
    
	FrameLayout flo_next = (FrameLayout) findViewById(R.id.flo_next);
    flo_next.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			RegisterConfirm.this.setResult(5);
			RegisterConfirm.this.finish();
		}
	});
    
    FrameLayout flo_change_email = (FrameLayout) findViewById(R.id.flo_change_email);
    flo_change_email.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			// Register is started fresh and this screen closes, so the user can enter a different
			// email.
			Intent i = new Intent(RegisterConfirm.this, Register.class);
			startActivity(i);
			finish();
		}
	});
    
    // Starts activation listening in the service before the wait begins, so the flag or the
    // broadcast can change while this screen is open.
    AppService.NotifyService(AppService.CMD_ACTIVATIONLISTEN, "");
    
    // Close the screen once the activation flag has been cleared; the wait ends when the screen is
    // left
    new Thread(new Runnable() {
		public void run() 
		{
			while (!isFinishing() && CommonBase.AppSettings.getBoolean("waitingForActivation", false))
			{
				
			}
			
			finish();
		}
    }).start();
  }
  
  private BroadcastReceiver receiver = new BroadcastReceiver() 
  {
      public void onReceive(Context context, Intent intent) 
      {
    	  try
    	  {
    		  Bundle bundle = intent.getExtras(); 
			
    		  if(bundle != null) 
    		  {
    			  // Only NOTIFY_ACTIVATED closes the screen, with RESULT_OK. Any other value is
    			  // just logged.
    			  if (bundle.getInt("what")==AppService.NOTIFY_ACTIVATED)
    			  {
      				  RegisterConfirm.this.setResult(RESULT_OK);
      				  finish();
    			  }
    			  
    			  Log.v("RegisterConfirm", "BroadcastReceived: " + String.valueOf(bundle.getInt("what")));
    		  }
    	  }
    	  catch (Exception e) { CommonBase.DebugLog("SlidingWrapper", e); }
      }
  };
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
  {
      // Consuming back leaves the buttons or activation as the only ways out.
      if (keyCode == KeyEvent.KEYCODE_BACK) 
      {
      	return true;
      }

      return super.onKeyDown(keyCode, event);
  } 

  @Override
  protected void onStop() 
  {
     super.onStop();
  }

  @Override
  protected void onResume() 
  {
     super.onResume();
     CommonBase.HandleResume(this);
     
     this.registerReceiver(this.receiver, new IntentFilter("com.fenvebex.service.sender"));
  }
  
  @Override
  protected void onPause() 
  {
     super.onPause();
     CommonBase.HandlePause(this);
     
     // Pairs with the registration in onResume. While paused, activation is noticed only through
     // the polling thread.
     this.unregisterReceiver(this.receiver);
  }
}
