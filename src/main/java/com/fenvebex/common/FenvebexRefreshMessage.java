/*
 * Serializable set of counters and flags for an entry (likes, follows, comments, deletion,
 * reports, check-in state) with the inherited identifier and WallType; every string starts null
 * and nothing here parses or derives values, so callers assign each field directly.
 */
package com.fenvebex.common;

import java.io.Serializable;

public class FenvebexRefreshMessage extends FenvebexObject implements Serializable 
{

	public String topcount;
	public String followcount;
	public String comment_count;
	public String ilike;
	public String deleted;
	public String ifollow;
	public String reported;
	public String reportType;
	public String checkedIn;
	public String checkedOut;
	
	public FenvebexRefreshMessage()
	{
	
		this.topcount = null;
		this.followcount = null;
		this.comment_count = null;
		this.ilike = null;
		this.deleted = null;
		this.ifollow = null;
		this.reported = null;
		this.reportType = null;
		this.checkedIn = null;
		this.checkedOut = null;
		
		
	}

	
}
