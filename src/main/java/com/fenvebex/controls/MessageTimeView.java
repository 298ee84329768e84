/*
 * Full-screen view for an image attachment. While no finger is down it draws a blurred copy under
 * a dark info box with text, and while a finger is down it draws the sharp image scaled to screen
 * width. The first touch starts a one-time 10 second countdown that appears in the top-right
 * corner as a shrinking pie with the seconds left. When the countdown ends, the kill callback is
 * called with the message id.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.fenvebex.common.CommonBase;

public class MessageTimeView extends View implements View.OnTouchListener
{
	public interface KillAttachmentCallback
	{
		void onkill(String id);
	}
	
	public class Point
	{
		float x, y;
		@Override
		public String toString()
		{
			return x + ", " + y;
		}
	}
	
	private static final String TAG = "DrawView";
    private Bitmap _Image = null;
    private Bitmap _BlurImage = null;
    private Point touchPoint = null;
    private Activity _ParentActivity = null;
    
    private Paint paintBmp = new Paint();
	private Paint paintTouch = new Paint();
	private Paint myArcSecondPaint = new Paint();
	private Paint paintInfo = new Paint();
	private Paint paintInfoString = new Paint();
	private Paint paintTimerString = new Paint();
	
	private boolean isTouching = false;
	private CountDownTimer _CountDown = null;
	private boolean _CountDownRunning = false;
	private float _Angle = 360;
	
	private String _MessageId = null;
	private String _InfoString = null;
	private String _TimerString = "10";
	
	private KillAttachmentCallback _KillCallback = null; 

	/**
	 * Fixed from the device size at construction: 40 px side insets, a band running from (H-200)/2
	 * down to H/2. With H = 1920 that is 860 to 960, so 100 px tall.
	 */
	private final RectF infoRect = new RectF(40, (CommonBase.DevicePixelHeight - 200) / 2, CommonBase.DevicePixelWidth - 40, CommonBase.DevicePixelHeight / 2);
	/**
	 * A 50 by 50 px square, 20 px in from the top and right edges, that holds the countdown pie.
	 */
	private final RectF arcRect = new RectF(CommonBase.DevicePixelWidth - 70, 20, CommonBase.DevicePixelWidth - 20, 70);
    
    public MessageTimeView(Context context, String messageId, Bitmap image, Bitmap blurred, String infoString, KillAttachmentCallback callback) 
    {
    	super(context);
    	
    	_KillCallback = callback;
    	// The context must be an Activity, otherwise this cast throws ClassCastException.
    	_ParentActivity = (Activity)context;
    	_MessageId = messageId;
    	_InfoString = infoString;
    	
    	setFocusable(true);
    	setFocusableInTouchMode(true);
    	        
        int tWidth, tHeight;
        int dWidth = Math.round(CommonBase.DevicePixelWidth);
        int dHeight = Math.round(CommonBase.DevicePixelHeight);
        
        tWidth = dWidth;
        // Keeps the aspect ratio at full device width: an 800x600 image on a 1080 px wide screen
        // gives 600*1080/800 = 810 px high.
        tHeight = Math.round(image.getHeight() * dWidth / image.getWidth());
        
        CommonBase.DebugLog("MessageTimeView", "Scale Image to " + String.valueOf(tWidth) + " / " + String.valueOf(tHeight));
        
        _Image = image;
        _Image = Bitmap.createScaledBitmap(image, tWidth, tHeight, true);
                
        setOnTouchListener(this);
        
        // 10 second countdown, ticking every second; the attachment is killed when it runs out
        _CountDown = new CountDownTimer(10000, 1000)
        {
			@Override
			public void onTick(long arg) 
			{
				// Whole seconds remaining, for example arg = 9500 gives "9".
				_TimerString = String.valueOf(Math.round(arg / 1000));
				// Integer division, so 9500 ms gives 36 * 9 = 324 degrees; the pie shrinks by 36
				// degrees each second.
				_Angle = 36 * (arg / 1000);
				invalidate();
			}
			
			@Override
			public void onFinish()
			{
				// Runs once, when the 10 seconds are up; the callback decides what happens to the
				// attachment.
				_KillCallback.onkill(_MessageId);
			}
		};
        
        _BlurImage = blurred;
        
		paintInfo = new Paint();
		paintInfo.setAntiAlias(true);
		paintInfo.setFilterBitmap(true);
		paintInfo.setDither(true);
		paintInfo.setColor(Color.parseColor("#96000000"));
		paintInfo.setMaskFilter(new BlurMaskFilter(4,BlurMaskFilter.Blur.NORMAL));
		
		paintInfoString = new Paint();
		paintInfoString.setAntiAlias(true);
		paintInfoString.setFilterBitmap(true);
		paintInfoString.setDither(true);
		paintInfoString.setColor(Color.WHITE);
		paintInfoString.setTextAlign(Paint.Align.CENTER);
		// Text size scales with density: 14 * 2.0 gives 28 px.
		paintInfoString.setTextSize(Math.round(14 * CommonBase.DevicePixelDensity));
		
		paintTimerString = new Paint();
		paintTimerString.setAntiAlias(true);
		paintTimerString.setFilterBitmap(true);
		paintTimerString.setDither(true);
		paintTimerString.setColor(Color.WHITE);
		paintTimerString.setTextAlign(Paint.Align.CENTER);
		paintTimerString.setTextSize(Math.round(11 * CommonBase.DevicePixelDensity));
        
        paintBmp = new Paint();
        paintBmp.setAntiAlias(true);
        paintBmp.setFilterBitmap(true);
        paintBmp.setDither(true);
        
        paintTouch = new Paint();
        paintTouch.setMaskFilter(new BlurMaskFilter(22,BlurMaskFilter.Blur.NORMAL));
        paintTouch.setColor(Color.parseColor("#ca1f7b"));
        
        myArcSecondPaint = new Paint();
        myArcSecondPaint.setColor(Color.parseColor("#ca1f7b"));
        myArcSecondPaint.setAntiAlias(true);
        myArcSecondPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        myArcSecondPaint.setStrokeWidth(1);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
    	// The sharp image shows while a finger is down, and also when no blurred copy was
    	// supplied.
    	if(isTouching || _BlurImage == null)
    	{
    		canvas.drawBitmap(_Image, 0, 0, paintBmp);
    	}
    	else
    	{
    		// Stretches the blurred bitmap to the whole screen on every draw, unlike the sharp
    		// image, which keeps its aspect ratio.
    		Bitmap tempImage = Bitmap.createScaledBitmap(_BlurImage, CommonBase.DevicePixelWidth, CommonBase.DevicePixelHeight, true);
    		canvas.drawBitmap(tempImage, 0, 0, paintBmp);
    		canvas.drawRoundRect(infoRect, 6, 6, paintInfo);
    		canvas.drawText(_InfoString, canvas.getWidth()/2, (canvas.getHeight() - CommonBase.DisplayPixel(40)) / 2, paintInfoString);
    	}
    	
    	// Starts at 12 o'clock (-90 degrees) and sweeps clockwise by _Angle, so it is a full
    	// circle (360) before the first tick.
    	canvas.drawArc(arcRect, -90, _Angle, true, myArcSecondPaint);
    	// x = width - 45 is the horizontal centre of arcRect (width-70 to width-20); the y offset
    	// uses the size of paintInfoString.
    	canvas.drawText(_TimerString, CommonBase.DevicePixelWidth -45, 42 + (paintInfoString.getTextSize() / 2), paintTimerString);
    }

    @Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		try
		{
			touchPoint = new Point();	        
	        touchPoint.x = event.getX();
	        touchPoint.y = event.getY();
	        
	        if(event.getAction() == MotionEvent.ACTION_DOWN)
	        {
	        	isTouching = true;
	        	
	        	// The countdown starts only on the first press; lifting the finger does not pause
	        	// or reset it.
	        	if(!_CountDownRunning)
	        	{
	        		_CountDownRunning = true;
	        		_CountDown.start();
	        	}
	        }
	        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
	        {
	        	isTouching = false;
	        	touchPoint = null;
	        }
	        
	        invalidate();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}		
       
        // Returning true claims the touch stream, so the later UP or CANCEL events that clear
        // isTouching arrive here.
        return true;
	}
}
