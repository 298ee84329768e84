/*
 * Serializable holder for a list of refresh messages; the list starts null rather than empty, so
 * readers must check for null.
 */
package com.fenvebex.common;

import java.io.Serializable;
import java.util.ArrayList;

public class FenvebexRefreshActivityWrapper implements Serializable 
{

	public ArrayList<FenvebexRefreshMessage> activitiesrefresh = null;
	
	
	public FenvebexRefreshActivityWrapper()
	{
		this.activitiesrefresh = null;
		
		
	}

}
