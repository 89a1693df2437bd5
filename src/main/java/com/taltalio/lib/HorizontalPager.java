/*
 * Pages through its children by scrolling its own content, so the layout itself never moves.
 * Measuring makes every child exactly the pager's size, and layout places child i at i widths from
 * the left. Touch moves the content with the finger. On release, setCurrentScreen picks a screen,
 * clamps it, and then jumps there or starts a Scroller. computeScroll then steps the Scroller each
 * frame until it finishes. mCurrentScreen is the state all of these share, and layout scrolls back
 * to it after any size change.
 */
package com.taltalio.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, each as wide as the pager, and shows one of them at a time.
 * A horizontal swipe of a third of the width moves to the next or previous screen.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private final Scroller mScroller;
	private int mCurrentScreen;
	private OnScreenSwitchListener mOnScreenSwitchListener;
	private float mDownX;
	private int mDownScrollX;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		mOnScreenSwitchListener = listener;
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * A screen outside 0..childCount-1 is clamped to the nearest one.
	 */
	public void setCurrentScreen(int screen, boolean animate) {
		// With 3 children, 5 becomes 2 and -1 becomes 0. With no children, min gives -1 and max
		// raises it to 0.
		mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int x = mCurrentScreen * getWidth();
		// Stops an animation still running, so the new target replaces it instead of both fighting
		// over scrollX.
		mScroller.forceFinished(true);
		if (animate) {
			// Scrolls by the distance from where the content is now, which after a drag can be
			// partway between two screens.
			mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
			invalidate();
		} else {
			scrollTo(x, 0);
		}
		// Fires on every call, including when the screen did not change, such as after a swipe
		// shorter than the threshold.
		if (mOnScreenSwitchListener != null)
			mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns true while the animation runs. Each frame scrolls to its
		// current x and asks for another frame, and this stops once the Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// EXACTLY forces every child to the pager's own size, whatever the child asked for.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// With a width of 480, child 2 spans 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Keeps the current screen in view after the width changes, since the old scroll offset
		// would point between screens.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownScrollX = getScrollX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Dragging right gives a positive delta and so a smaller scrollX, which brings the
			// previous screen into view.
			scrollTo(mDownScrollX - (int) (event.getX() - mDownX), 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dx = event.getX() - mDownX;
			// With a width of 900 the threshold is 300, because of integer division. A release 400
			// left of the touch-down gives step 1, the next screen. A release 200 either way gives
			// 0, which snaps back.
			int step = Math.abs(dx) > getWidth() / 3 ? (dx < 0 ? 1 : -1) : 0;
			setCurrentScreen(mCurrentScreen + step, true);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
