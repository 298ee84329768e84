/*
 * A ViewPager that swallows exceptions thrown by the base touch handling and then reports the
 * event as not intercepted and not consumed.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PhotoViewPager extends ViewPager 
{
	public PhotoViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) 
	{
		try
		{
			return super.onInterceptTouchEvent(arg0);
		}
		catch(Exception ex)
		{
			
		}
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) 
	{
		try
		{
			return super.onTouchEvent(arg0);
		}
		catch(Exception ex)
		{
			
		}
		
		return false;
	}
}
