/*
 * Touch listener that turns flings into swipe callbacks for subclasses. onTouch remembers the
 * touched view and feeds its events to a GestureDetector that is built lazily with this object as
 * its listener. Down and tap events set the view's pressed state. A fling is sent to swipeX or
 * swipeY depending on its dominant axis, and both return false unless overridden.
 */
package com.fentavik.lib;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SimpleSwipeManager extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
	protected View _view = null;
	protected GestureDetector _detector = null;
	protected boolean _changePressedStatus = true;
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		_view = v;
		return getDetector().onTouchEvent(event);
	}

	protected GestureDetector getDetector() {
		if (_detector == null)
			_detector = new GestureDetector(this);
		return _detector;
	}
		
	@Override
	public boolean onDown(MotionEvent e) {
		if (_changePressedStatus)
			_view.setPressed(true);
		return true;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (_changePressedStatus)
			_view.setPressed(false);
		return super.onSingleTapUp(e);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
		// The pressed state is cleared here even when _changePressedStatus is false.
		_view.setPressed(false);

		boolean right = x > 0;
		boolean up = y < 0;
		
		// For example, velocities of x 800 and y -300 give a rightward swipeX; equal magnitudes go
		// to swipeY.
		if (Math.abs(x) > Math.abs(y))
			return swipeX(right);
		else
			return swipeY(up);
	}
	
	protected boolean swipeX(boolean right) {
		
		return false;
	}
	
	protected boolean swipeY(boolean up) {
		
		return false;
	}
}
