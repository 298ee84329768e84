/*
 * Holds one image cache request: its profile and image position, dimensions, blur flag, target and
 * progress views, and the loaded bytes.
 */
package com.fenvebex.common;

import android.view.View;

import java.util.HashMap;

public class NearoxCacheElement 
{
	public HashMap<String, Object> Profile;
	public String ImageType;
	public int ImagePosition;
	public String ProfileId;
	public String ImageTimestamp;
	public int ImageWidth;
	public int ImageHeight;
	public boolean Blur;
	public View DisplayImageView;
	public View ProgressBarView;
	public boolean LoadHighOnFinish;
	public byte[] ImageData;
}
