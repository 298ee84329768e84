/*
 * Runnable carrying one Object argument in a public field; run is empty, so any work must come
 * from a subclass overriding it.
 */
package com.fenvebex.common;

public class ParamizedRunnable implements Runnable
{
	public Object Argument = null;
	
	public ParamizedRunnable(Object paramObject)
	{
		Argument = paramObject;
	}
	
	@Override
	public void run() {
		
	}
}
