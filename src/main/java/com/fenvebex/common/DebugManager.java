package com.fenvebex.common;

import java.util.ArrayList;

import org.acra.ErrorReporter;

/**
 * DebugManager class
 *
 */
public class DebugManager {
	/**
	 * DebugLogs arrayList
	 */
	public ArrayList<Object> _DebugLogs = new ArrayList<Object>();
	
	/**
	 * Sends all collected debug logs as one silent error report and clears them
	 */
	public void SendDebugLog()
	{
		try 
		{
			if(this._DebugLogs != null && this._DebugLogs.size() > 0)
			{
				String errorText = "";				
				for (Object oError : this._DebugLogs)
					errorText += oError.toString() + "\n";
				this._DebugLogs.clear();
				Exception ex = new Exception(errorText);
				ErrorReporter.getInstance().handleSilentException(ex);	
			}
		} 
		catch (Exception ex) 
		{
			CommonBase.DebugLog(null, ex);
		}
	}

	/**
	 * Adds an info line to the debug logs
	 */
	public void AddInfo(String p_info)
	{
		if(this._DebugLogs != null && p_info!=null)
		{
			this._DebugLogs.add(p_info);
		}
	}

}
