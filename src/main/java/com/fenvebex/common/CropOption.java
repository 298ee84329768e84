/*
 * Plain holder pairing a title and icon with an intent.
 */
package com.fenvebex.common;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * CropOption class
 *
 */
public class CropOption {
	public CharSequence		title;
	public Drawable			icon;
	public Intent			appIntent;
}
