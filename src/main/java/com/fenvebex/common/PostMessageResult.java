/*
 * Wraps a response code and a message map; Success is true only when the code is exactly 200, so
 * other 2xx codes count as failure.
 */
package com.fenvebex.common;

import java.util.HashMap;

public class PostMessageResult
{
	public boolean Success = false;
	public int ResponseCode = -1;
	public HashMap<String, Object> ResponseMessage = null;
	
	public PostMessageResult(int responseCode, HashMap<String, Object> responseMessage)
	{
		if(responseCode == 200 )
			this.Success = true;
		
		this.ResponseCode = responseCode;
		this.ResponseMessage = responseMessage;
	}
}
