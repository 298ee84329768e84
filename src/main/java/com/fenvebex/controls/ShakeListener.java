/*
 * Counts strong accelerometer readings and calls the set OnShakeListener when SHAKE_COUNT of them,
 * at least SHAKE_PAUSE ms apart, fall within SHAKE_DURATION ms of the first. The sensor is
 * registered only when a listener is set where none was, and unregistered when null replaces one.
 */
package com.fenvebex.controls;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fenvebex.common.CommonBase;

/**
 * Shake detector on the accelerometer. A shake is SHAKE_COUNT strong accelerations (over
 * 1.5 g, gravity included) within SHAKE_DURATION ms. The sensor is listened to while an OnShakeListener is set;
 * setting null detaches it.
 */
public class ShakeListener implements SensorEventListener {
	private static final float FORCE_THRESHOLD = 1.5f * SensorManager.GRAVITY_EARTH;
	private static final int SHAKE_COUNT = 3;
	private static final long SHAKE_DURATION = 1000;
	private static final long SHAKE_PAUSE = 150;

	private SensorManager _SensorManager = null;
	private OnShakeListener _OnShakeListener = null;
	private int _ShakeCount = 0;
	private long _FirstShakeTime = 0;
	private long _LastShakeTime = 0;

	public interface OnShakeListener {
		public void onShake();
	}

	public ShakeListener(Context context) {
		_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		try {
			// Swapping one listener for another keeps the single registration.
			if (listener != null && _OnShakeListener == null) {
				Sensor accelerometer = _SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// Without an accelerometer the listener is still stored but never called.
				if (accelerometer != null) {
					_SensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
				}
			} else if (listener == null && _OnShakeListener != null) {
				_SensorManager.unregisterListener(this);
			}
		} catch (Exception e) {
			CommonBase.DebugLog("ShakeListener", e);
		}
		_OnShakeListener = listener;
		_ShakeCount = 0;
	}

	public void onSensorChanged(SensorEvent event) {
		if (_OnShakeListener == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The magnitude includes gravity, so a device at rest reads about 9.8 against a threshold
		// near 14.7.
		double force = Math.sqrt(x * x + y * y + z * z);
		if (force < FORCE_THRESHOLD) {
			return;
		}

		long now = System.currentTimeMillis();
		// One push of the hand gives several readings; they count once.
		if (now - _LastShakeTime < SHAKE_PAUSE) {
			return;
		}
		// Pushes at 0, 400 and 900 ms fire. At 0, 600 and 1200 ms, the third push is more than
		// 1000 ms after the first and starts a new count at 1.
		if (_ShakeCount == 0 || now - _FirstShakeTime > SHAKE_DURATION) {
			_ShakeCount = 0;
			_FirstShakeTime = now;
		}
		_LastShakeTime = now;
		_ShakeCount++;

		// The count restarts, so the next shake needs three new pushes.
		if (_ShakeCount >= SHAKE_COUNT) {
			_ShakeCount = 0;
			_OnShakeListener.onShake();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
