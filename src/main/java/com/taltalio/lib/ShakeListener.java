/*
 * Detects shakes from the accelerometer and reports each one to an OnShakeListener. onResume()
 * registers for the first accelerometer at game rate, but only when a listener is set and reports
 * itself active; onPause() unregisters it and drops the SensorManager. onSensorChanged() samples
 * at most every 100 ms and turns the change in the summed axis values into a per-millisecond
 * speed. It fires onShake() after three strong readings, each within 500 ms of the previous one,
 * and at most once every 2000 ms. onStart() and onStop() do nothing.
 */
package com.taltalio.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.fentavik.lib.MightyLog;

import java.util.List;

public class ShakeListener implements SensorEventListener, ActivityStateListeners.OnActivityStateListener
{
	/**
	 * Time values are in milliseconds; FORCE_THRESHOLD is compared against the scaled speed from
	 * onSensorChanged.
	 */
	private static final int FORCE_THRESHOLD = 1000;
	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_DURATION = 2000;
	private static final int SHAKE_COUNT = 3;

	public interface OnShakeListener
	{
		void onShake();
		boolean isActive();
	}

	protected SensorManager _sensorManager;

	private Context _context;
	private OnShakeListener _shakeListener;
	private long mLastForce;
	private long mLastTime;
	private long mLastShake;
	/**
	 * For the first sample mLastTime is 0, so diff is the whole epoch time and the speed is near
	 * zero; that sample only seeds these values.
	 */
	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
	private int mShakeCount = 0;

	public ShakeListener(Context context)
	{
		_context = context;
	}

	public void setOnShakeListener(OnShakeListener listener)
	{
		_shakeListener = listener;
	}

	protected Sensor getSensor()
	{
		Sensor sensor = null;
		if (_sensorManager != null)
		{
			// The list is queried again on every call, and the first accelerometer is used.
			List<Sensor> sensors = _sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() > 0)
			{
				sensor = sensors.get(0);
			}
		}
		
		return sensor;
	}

	public void onResume()
	{
		if ((_shakeListener != null) && _shakeListener.isActive())
		{
			_sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
			if (_sensorManager != null && getSensor() != null)
			{
		    _sensorManager.registerListener(this, getSensor(), SensorManager.SENSOR_DELAY_GAME);
		    }
		}
	}

	public void onPause()
	{
	    if (_sensorManager != null)
	    {
	    	_sensorManager.unregisterListener(this, getSensor());
	    	_sensorManager = null;
	    }
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void onSensorChanged(SensorEvent event)
	{
		// Events from other sensors are ignored. After onPause() getSensor() returns null, so any
		// late event also returns here.
		if(!event.sensor.equals(getSensor()))
		{
			return;
		}
		
		long currentTime = System.currentTimeMillis();
		if ((currentTime - mLastForce) > SHAKE_TIMEOUT)
		{
			mShakeCount = 0;
		}

		if ((currentTime - mLastTime) > TIME_THRESHOLD)
		{
			long diff = currentTime - mLastTime;
			// Example: if the axis sum rises by 12 over 110 ms, the speed is 12 / 110 * 10000,
			// about 1091, which passes the threshold.
			float speed = Math.abs(event.values[SensorManager.DATA_X] + event.values[SensorManager.DATA_Y]
					+ event.values[SensorManager.DATA_Z] - mLastX - mLastY - mLastZ) / diff * 10000;
			if (speed > FORCE_THRESHOLD)
			{
				MightyLog.dd("debug", "speed: " + speed);
				// The count grows even during the 2000 ms cooldown, and mLastForce is updated
				// either way, so closely spaced strong readings keep the count alive.
				if ((++mShakeCount >= SHAKE_COUNT) && (currentTime - mLastShake > SHAKE_DURATION))
				{
					mLastShake = currentTime;
					mShakeCount = 0;
					if (_shakeListener != null) _shakeListener.onShake();
				}
                mLastForce = currentTime;
			}
			// The baseline moves only when a sample is accepted, so readings closer than 100 ms
			// apart are compared against an older sample.
			mLastTime = currentTime;
			mLastX = event.values[SensorManager.DATA_X];
			mLastY = event.values[SensorManager.DATA_Y];
			mLastZ = event.values[SensorManager.DATA_Z];
		}
	}

	@Override
	public void onStart(){}

	@Override
	public void onStop(){}
}
