/*
 * Application subclass exposing one static location manager field to the whole process.
 */
package com.fenvebex.common;

import android.app.Application;

/**
 * Application base class
 *
 */
public class MyApplicationBase extends Application {
	public static MyLocationManager _LocationManager;
}
