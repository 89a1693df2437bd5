/*
 * Touch listener that passes events to a GestureDetector, created lazily with itself as listener,
 * and remembers the touched view so gesture callbacks can toggle its pressed state. A fling is
 * routed by its dominant axis to swipeX or swipeY, which return false unless a subclass overrides
 * them.
 */
package com.taltalio.lib;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fentavik.grocery.app.MightyORM;

public class SimpleSwipeManager extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener
{
    protected View _view = null;
    protected GestureDetector _detector = null;
    protected boolean _changePressedStatus = true;

    private MightyORM _orm;

    public SimpleSwipeManager(MightyORM orm)
    {
    	_orm = orm;
    }

    public MightyORM orm()
    {
    	return _orm;
    }
    
    public boolean onTouch(View v, MotionEvent event)
    {
        _view = v;
        return getDetector().onTouchEvent(event);
    }

    protected GestureDetector getDetector()
    {
        if (_detector == null)
        {
            _detector = new GestureDetector(this);
        }
        return _detector;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        if (_changePressedStatus)
        {
            _view.setPressed(true);
        }
        // Returning true from onDown makes the detector report the down as consumed, so the view
        // keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        if (_changePressedStatus)
        {
            _view.setPressed(false);
        }
        return super.onSingleTapUp(e);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        _view.setPressed(false);
        boolean swipeRight = velocityX > 0;
        // Negative Y velocity means upward movement in screen coordinates.
        boolean swipeUp = velocityY < 0;

        // Ties go to the vertical path: velocities of 300 and -300 call swipeY with true.
        return (Math.abs(velocityX) > Math.abs(velocityY)) ? swipeX(swipeRight) : swipeY(swipeUp);
    }

    protected boolean swipeX(boolean swipeRight)
    {
        return false;
    }

    protected boolean swipeY(boolean swipeDown)
    {
        return false;
    }
}
