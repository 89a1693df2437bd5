/*
 * Detects shakes from the accelerometer and reports them to an OnShakeListener. It works as an
 * activity state listener: onResume starts sensor updates only when a listener is set and active,
 * and onPause stops them and drops the SensorManager. onSensorChanged takes at most one sample per
 * 100 ms and turns the change in the summed axes into a speed. Readings above the force threshold
 * are counted, and three of them with no gap over 500 ms fire onShake. Two fired shakes are always
 * more than 2000 ms apart.
 */
package com.fentavik.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class ShakeListener implements SensorEventListener, ActivityStateListeners.OnActivityStateListener {
	protected SensorManager _sensorManager;
	
	/**
	 * All time values below are in milliseconds; the force value is compared with the speed
	 * computed in onSensorChanged.
	 */
	private static final int FORCE_THRESHOLD = 1000;
	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_DURATION = 2000;
	private static final int SHAKE_COUNT = 3;

	private Context _context;
	private OnShakeListener _shakeListener;

	/**
	 * Start at -1 on each axis, so the first sample is compared with a sum of -3.
	 */
	private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	/**
	 * Starts at 0, so the first event passes the 100 ms check with diff equal to the current epoch
	 * time; that makes the speed tiny, and the first sample only sets a baseline.
	 */
	private long mLastTime;
	private int mShakeCount = 0;
	private long mLastShake;
	private long mLastForce;

	public interface OnShakeListener {
		public boolean isActive();
		public void onShake();
	}

	public ShakeListener(Context context) {
		_context = context;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		_shakeListener = listener;
	}

	/**
	 * Queries the sensor again on every call, and returns null while paused. In that state no
	 * incoming event matches it, so late events are ignored.
	 */
	protected Sensor getSensor() {
		if (_sensorManager==null)
			return null;
		
		List<Sensor> list = _sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		return list.size() > 0 ? list.get(0) : null;
	}
	
	public void onResume() {
		if (_shakeListener == null || !_shakeListener.isActive())
			return;
		
		_sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
		
		// Nothing is registered when the device has no accelerometer.
		if (_sensorManager != null && getSensor() != null)
			_sensorManager.registerListener(this, getSensor(), SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void onStart() {}
	public void onStop() {}

	public void onPause() {
		if (_sensorManager!=null) {
			// The sensor is looked up before the manager is cleared, because getSensor needs the
			// manager.
			_sensorManager.unregisterListener(this, getSensor());
			_sensorManager = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (!event.sensor.equals(getSensor())) return;

		long now = System.currentTimeMillis();

		// A gap of more than 500 ms since the last forceful reading restarts the count.
		if ((now - mLastForce) > SHAKE_TIMEOUT) {
			mShakeCount = 0;
		}

		if ((now - mLastTime) > TIME_THRESHOLD) {
			long diff = now - mLastTime;
			// Only the summed axes are compared, so opposite changes on two axes cancel out. For
			// example, a diff of 200 ms with the sum going from 9.8 to 30.0 gives 20.2 / 200 *
			// 10000 = 1010, which is above 1000 and counts.
			float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - mLastX - mLastY - mLastZ) / diff * 10000;
			if (speed > FORCE_THRESHOLD) {
				MightyLog.d("debug", "speed: " + speed);
				
				// The count is incremented before the duration check, so it keeps growing during
				// the 2000 ms wait. The first forceful reading after the wait then fires.
				if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
					mLastShake = now;
					mShakeCount = 0;
					if (_shakeListener != null)
						_shakeListener.onShake();
				}
				mLastForce = now;
			}
			// Baseline values are updated only on sampled events; readings within 100 ms of the
			// last sample are dropped completely.
			mLastTime = now;
			mLastX = event.values[0];
			mLastY = event.values[1];
			mLastZ = event.values[2];
		}
	}

}
