/*
 * Measures elapsed milliseconds from SystemClock.elapsedRealtime since the last start, with
 * optional laps recorded by checkpoint and a frozen reading after stop.
 */
package com.fentavik.lib;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Timing {
	private List<Long> mLaps=new ArrayList<Long>();
	private long _stoppedDuration=-1; 
    private long _startTime;

	public Timing() { start(); }
	
	public Timing(Timing copyFrom) {
		_startTime=copyFrom._startTime;
		mLaps.addAll(copyFrom.mLaps);
	}

	@Override
	public String toString() {
		return ((mLaps.size()>0)?
				"["+TextUtils.join(", ", mLaps)+
					"] "+total():
				duration())+" ms";
	}
	
	public Object format() {
		Timing copy=new Timing(this);
		copy.stop();
		
		return copy;
	}

	public String toStringSec() {
		float sec = (float)duration() / 1000;
		return String.valueOf(sec);
	}
	
	public long average() {
		return mLaps.size()<=1?duration():(total() / mLaps.size());
	}

	/**
	 * With zero or one laps the running duration is the total; otherwise the laps are summed. For
	 * example, checkpoints taken 100 ms after start and then 150 ms later give laps [100, 150],
	 * total 250 and average 125.
	 */
	public long total() {
		long total=0;
		if (mLaps.size()<=1) {
			total=duration();
		} else {
			for (Long lap: mLaps) total+=lap;
		}
		
		return total;
	}
	
	public void start() {
		_stoppedDuration=-1;
		_startTime = SystemClock.elapsedRealtime();
	}

	public long duration() {
		return 
				(_stoppedDuration>0)?
						_stoppedDuration:
						SystemClock.elapsedRealtime()-_startTime;
	}
	
	/**
	 * Records the time since the last start as a lap and then restarts, so each lap covers only
	 * its own interval.
	 */
	public long checkpoint() {
	    long result=SystemClock.elapsedRealtime() - _startTime;
	    mLaps.add(result);
	    start();
	    
	    return result;
	}

	public void stop() { _stoppedDuration=duration(); }
}
