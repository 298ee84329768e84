/*
 * Base type carrying the shared identifier and an integer WallType that defaults to 0.
 */
package com.fenvebex.common;

import java.io.Serializable;

public class FenvebexObject implements Serializable 
{

	public String identifier;
	public int WallType = 0;
	
	
	public FenvebexObject()
	{
		
	}
	
}
