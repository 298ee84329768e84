/*
 * Writes tagged Android log lines for one named class, each prefixed with a level label, a
 * millisecond timestamp and the calling thread's id. Every public level method funnels into doLog,
 * and trace additionally requires a debug build.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
class R1Logger
{
	/**
	 * The levels double as indexes into level_strings and android_level_map, so their values and
	 * the order of both arrays must stay in step.
	 */
	public static final int TRACE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	
	private static final String R1_TAG = "R1SDK";
	private static final String blank_padding = " ";

	/*
	 * mapping between R1Logger levels and Android log levels
	 */
	private static final int []android_level_map =  new int[] {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
	

	/**
	 * Static, so it serialises timestamp formatting and output across all logger instances.
	 */
	private static Object outputLock = new Object();
	private String mClassname;


    /**
     * SimpleDateFormat is not thread-safe, so doLog formats only while holding outputLock.
     */
    private SimpleDateFormat tsf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static final String[] level_strings = new String[]{
		"TRACE ","DEBUG ","INFO  ","WARN  ","ERROR "
	};
	
	R1Logger(String classname)
	{
		mClassname = classname;
	}
	
	
	
	public void trace(String msg)
	{
		if(R1PhotoEffectsSDK.getManager().isDebugBuild())
			doLog(msg,TRACE);
	}
	public void debug(String msg)
	{ 
		doLog(msg,DEBUG); 
	}
	public void info(String msg)
	{
		doLog(msg,INFO); 
	}
	public void warn(String msg)
	{ 
		doLog(msg,WARN); 
	}
	public void error(String msg)
	{
		doLog(msg,ERROR); 
	}    
    
	private void doLog(String msg,int level)
	{    
		String ts;
		Date now = new Date();
		synchronized(outputLock) 
	    {
			ts = tsf.format(now);
	    }

		int logmsg_pad = mClassname.length();
		String padding = "";
		// Padding is non-empty only when the class name is shorter than blank_padding. It then
		// takes the part of blank_padding beyond the name's length.
		if(logmsg_pad < blank_padding.length())
		{
			padding = blank_padding.substring(mClassname.length());
		}

		long threadid = Thread.currentThread().getId();
		
		StringBuilder sb = new StringBuilder();
		// Line layout: level label, timestamp with three literal zeros appended, thread id in
		// brackets, padding, then the message. The class name goes into the tag rather than the
		// line.
		sb.append(level_strings[level]).append(ts).append("000");
		sb.append(" | [").append(threadid).append("] ").append(padding);
		sb.append(" | ").append(msg);

		String completeMsg = sb.toString();
		
		synchronized(outputLock)
		{
			Log.println(android_level_map[level], R1_TAG+ "|" + mClassname, completeMsg);
		}
	}
}
