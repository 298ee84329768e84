/*
 * Draws a no-network image, scaled to screen width, while a Timer polls CommonBase.IsOffline every
 * 500 ms on its own thread. When the flag clears, the poll clears CommonBase.OfflineView, sets
 * hide, cancels the timer and posts a message to the Handler so the redraw runs on the view's
 * thread. Attaching to a window restarts polling unless the view has already hidden itself, and
 * detaching stops it.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class OfflineView extends View
{
	private static final String TAG = "OfflineView";
	
	private Bitmap _Image = null;
	private Paint paintBmp = new Paint();
	
	private boolean blink = false;
	private boolean hide = false;
	
	private boolean _TimerRunning = false;
	
	private Timer _Timer = null;
	
	/**
	 * Static, so every instance writes to the same field; _Poll keeps this instance's own polling
	 * body.
	 */
	private static TimerTask _Task = null;
	
	private TimerTask _Poll = null;
	
	/**
	 * Created on the constructing thread's looper; the timer thread posts here so that
	 * invalidate() runs on that thread.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		 public void handleMessage(Message msg) 
		{
			invalidate();
		}
	};
	
	public OfflineView(Context context) 
	{
		super(context);
		
		paintBmp = new Paint();
        paintBmp.setAntiAlias(true);
        paintBmp.setFilterBitmap(true);
        paintBmp.setDither(true);
        
        // polls the offline state and hides the view once the connection is back
        _Task = _Poll = new TimerTask()
        {                
            @Override
            public void run() 
            {
            	if(!CommonBase.IsOffline)
            	{
            		CommonBase.OfflineView = null;
            		hide = true;
            		_Timer.cancel();
            		_TimerRunning = false;
            	}
            	
            	mHandler.obtainMessage(1).sendToTarget();
            }
            
        };
        
        _Timer = new Timer();
        // First check after 500 ms, then every 500 ms.
        _Timer.scheduleAtFixedRate(_Task, 500, 500);
        _TimerRunning = true;
        
        InputStream is = getResources().openRawResource(R.drawable.no_network);
		Bitmap img;
		try
		{
			img = BitmapFactory.decodeStream(is);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}
        
        // Full screen width with the aspect ratio kept: a 600x400 image at 1080 px wide becomes
        // 1080x720.
        _Image = Bitmap.createScaledBitmap(img, CommonBase.DevicePixelWidth, img.getHeight() * CommonBase.DevicePixelWidth / img.getWidth(), true);
	}
	
	/**
	 * A cancelled Timer cannot be reused, and a TimerTask cannot be scheduled twice, so this
	 * builds a new Timer and a new task that delegates to _Poll.
	 */
	public void Restart()
	{
		if(!_TimerRunning)
		{
			hide = false;
			_TimerRunning = true;
			_Timer = new Timer();
			_Task = new TimerTask()
			{
				@Override
				public void run()
				{
					_Poll.run();
				}
			};
			_Timer.scheduleAtFixedRate(_Task, 500, 500);
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(!hide)
		{
			// On the first attach the constructor's timer is already running, so Restart does
			// nothing.
			Restart();
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Clears the shared reference only if it still points at this view.
		if(CommonBase.OfflineView == this)
			CommonBase.OfflineView = null;
		if(_TimerRunning)
		{
			_Timer.cancel();
			_TimerRunning = false;
		}
	}
	
	@Override
    public void onDraw(Canvas canvas) 
    {
		if(!hide)
		{
			canvas.drawBitmap(_Image, 0, 0, paintBmp);
		}
	}

}
