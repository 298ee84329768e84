/*
 * Polls in the background until the account's e-mail address is confirmed, then notifies every
 * waiting Handler. Run adds the caller's Handler to a shared list and starts a polling thread only
 * when none is running, so Handlers registered during a poll join the same list. On confirmation
 * the thread copies the saved city into the profile, posts it and stores the activation flags.
 * Then, holding the same instance lock that Run takes, it messages the Handlers and resets the
 * running flag, so a later Run starts a fresh poll.
 */
package com.fenvebex.common;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class NearoxActivationListener
{
	private boolean _Running = false;
	private ArrayList<Handler> _Handlers;
	
	public synchronized void Run(Handler CallbackHandler)
	{
		if (this._Handlers == null)
			this._Handlers = new ArrayList<Handler>();
		this._Handlers.add(CallbackHandler);
		
		if (!_Running)
		{
			_Running = true;
			
			Thread thread = new Thread(new Runnable()
			{
			    public void run() 
			    {
			    	// Poll every 10 seconds until the account's e-mail address is confirmed
			    	while (true)
			    	{
			    		try
			    		{
			    			// Each attempt replaces the shared session with a newly initialised
			    			// one before querying the profile.
			    			CommonBase.CurrentSession = new NearoxSession();
			    			CommonBase.CurrentSession.Initialise();
			    			if (((FenvebexCustomer)NearoxApi.ExtendedProfile(null).get(0)).emailConfirmed.equals("true"))
			    			{
			    				CommonBase.MyProfile.city = CommonBase.AppSettings.getString("nearoxCity", "");
			    				NearoxApi.PostProfile();
			    				
			    				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
			    				editor.putBoolean("nearoxAccountConfirmed", true);
			    				editor.putBoolean("nearoxDemoMode", false);
			    				editor.putBoolean("waitingForActivation", false);
			    				editor.commit();
			    			}
			    			else
			    			{
			    				Thread.sleep(10000);
			    				continue;
			    			}
			    		}
			    		catch(Exception ex)
			    		{
			    			ex.printStackTrace();
			    			try
			    			{
			    				Thread.sleep(10000);
			    			}
			    			catch (InterruptedException ie)
			    			{
			    			}
			    			continue;
			    		}
			    		// Reached only after success.
			    		break;
			    	}

			    	synchronized (NearoxActivationListener.this)
			    	{
			    		NotifySuccess();
			    		_Running = false;
			    	}
			    }
			});
			
			thread.start();
		}
	}
	
	private void NotifySuccess()
	{
		try
		{
			for (Handler h : this._Handlers)
			{
				// Each handler gets what=1 with "ACTIVATED"; the list is cleared
				// afterwards.
				Message imsg = Message.obtain(h, 1, "ACTIVATED");
				h.sendMessage(imsg);
			}
			this._Handlers.clear();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
