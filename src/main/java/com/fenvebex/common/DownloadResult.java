package com.fenvebex.common;

/**
 * DownloadResult class
 *
 */
public class DownloadResult {
	/**
	 * Data
	 */
	public byte[] Data = null;
	/**
	 * ResponseCode
	 */
	public int ResponseCode = -1;
	
	/**
	 * DownloadResult Constructor
	 * @param p_data downloadd Data
	 * @param p_responseCode download response code
	 */
	public DownloadResult(byte[] p_data, int p_responseCode)
	{
		this.Data = p_data;
		this.ResponseCode = p_responseCode;
	}
}
