/*
 * Extends ListView with drag-to-reorder: a press on a row's drag handle (the child with
 * android.R.id.icon2) snapshots the row into a bitmap shown in a separate floating window. Later
 * touch events move that window, work out the hovered position, expand a placeholder in the target
 * row and scroll the list near its edges. On release the source and target positions go to the
 * DropListener, or to the RemoveListener when a removal gesture applies. onInterceptTouchEvent
 * starts the drag by setting mDragView, and onTouchEvent consumes events only while mDragView is
 * non-null. Row heights are cached by row id during a drag, and OnDragDropListeners are told when
 * dragging starts and stops.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentavik.grocery.R;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.Entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * TouchInterceptor - A ListView filter that will capture drags and chain the
 * rest to the ListView. It also adds basic drag and drop
 * functionality to ListView.
 */
public class TouchInterceptor extends ListView {

    /**
     * Normal row heights keyed by the id in each placeholder's tag; rows whose tag yields no id
     * all share the null key, which HashMap allows.
     */
    protected HashMap<Long, Integer> _viewHeights = new HashMap<Long, Integer>();
    /**
     * Removal modes compared with mRemoveMode: FLING is 0, SLIDE is 1.
     */
    private static final int FLING = 0;
    private static final int SLIDE = FLING + 1;
    private DragListener mDragListener;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    /**
     * While the finger is above mUpperBound or below mLowerBound (view y coordinates),
     * onTouchEvent scrolls the list.
     */
    private int mUpperBound;
    private int mLowerBound;
    private int mHeight;
    private GestureDetector mGestureDetector;
    /**
     * Row states assigned by doExpansion to decide each row's visibility and height.
     */
    static final int ITEMSTATE_NORMAL = 0;
    static final int ITEMSTATE_EXPANDED = 1;
    static final int ITEMSTATE_DRAGGING = 2;
    static final int ITEMSTATE_DRAGGING_HOVER = 3;
    /**
     * Defaults to -1, which matches neither FLING nor SLIDE, so neither removal gesture runs
     * unless a stored mode says otherwise.
     */
    private int mRemoveMode = -1;
    private Rect mTempRect = new Rect();
    private Bitmap mDragBitmap;
    private int mDragPoint; // Offset from top of view where the drag started
    private int mCoordOffset; // Offset from the window to the screen

    private ImageView mDragView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private int mDraggedFromPos;    // which row is being dragged
    private int mCurrentDragPos;    // where the drag is currently hovering
    /**
     * Distance the finger may move before it counts as a move; used to widen the initial scroll
     * bounds.
     */
    private final int mTouchSlop;
    /**
     * Normal height of the dragged row, recorded at drag start and used as the size of the
     * placeholder opened in the target row.
     */
    private int _draggingItemHeight;
    /**
     * Times each layout pass for the log line in onLayout.
     */
    Timing tt = new Timing();
    // View that managed by "dragging rows" fsm. It means view with ITEMSTATE_EXPANDED + ITEMSTATE_DRAGGING_HOVER
    ViewGroup _latestPlaceholder = null;

    // last row expanded to drop zone. It means parent row with ITEMSTATE_EXPANDED
    View _latestPlaceholderParent = null;
    // in case of "dragging failed" - put back this row
    View _showMeIfDraggingCancelled = null;
    /**
     * LinkedHashSet notifies listeners in registration order and ignores a listener added twice.
     */
    final Set<OnDragDropListener> mListeners = new LinkedHashSet<OnDragDropListener>();

    /**
     * Reads the removal mode from private shared preferences under "deletemode", falling back to
     * -1.
     */
    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences preferences = context.getSharedPreferences("Music", Activity.MODE_PRIVATE);
        mRemoveMode = preferences.getInt("deletemode", -1);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The fling detector is built lazily on the first intercepted event after a remove
        // listener is set, and only in FLING mode; once built it is kept.
        if (mRemoveListener != null && mGestureDetector == null) {
            if (mRemoveMode == FLING) {
                mGestureDetector = new GestureDetector(getContext(), new SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (mDragView != null) {
                            // Removal needs a rightward fling faster than 1000 px/s released past
                            // two thirds of the drag image width, e.g. width 900 means release
                            // beyond x = 600.
                            if (velocityX > 1000) {
                                Rect r = mTempRect;
                                mDragView.getDrawingRect(r);
                                if (e2.getX() > r.right * 2 / 3) {
                                    // fast fling right with release near the right edge of the screen
                                    stopDragging();
                                    // stopDragging runs first so the floating window is gone and
                                    // listeners are told the drag ended before the row is removed.
                                    mRemoveListener.remove(mDraggedFromPos);
                                    unExpandViews(true);
                                }
                            }
                            // flinging while dragging should have no effect
                            return true;
                        }
                        // Returning false when no drag is active leaves the fling unconsumed.
                        return false;
                    }
                });
            }
        }

        // Only ACTION_DOWN is examined here; every other action falls through to the ListView.
        if (this.mDragListener != null || this.mDropListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    // pointToPosition gives an adapter position, while getChildAt needs an index
                    // among visible children, hence the subtraction of getFirstVisiblePosition().
                    int itemnum = pointToPosition(x, y);// position of click point from which we have to drag item
                    if (itemnum != AdapterView.INVALID_POSITION) {
                        // Get exactly view located by @itemnum
                        ViewGroup item = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
                        // mDragPoint is the finger's offset inside the row; mCoordOffset turns
                        // view y into screen y for the floating window.
                        mDragPoint = y - item.getTop();
                        mCoordOffset = ((int) ev.getRawY()) - y;
                        View dragHandle = item.findViewById(android.R.id.icon2);
                        if (dragHandle != null && UIHelper.isVisible(dragHandle)) {
                            Rect r = mTempRect;
                            dragHandle.getDrawingRect(r);
                            int gap = UIHelper.dpToPixels(5.0f);
                            // drag starts only on the drag handle, widened by a small gap
                            int left = dragHandle.getLeft() - gap;
                            // The hit range runs from gap pixels left of the handle to its right
                            // edge, e.g. left 400, width 48, gap 10 gives x strictly between 390
                            // and 448.
                            int right = left + r.width() + gap;
                            if (left < x && x < right) {
                                // The cache is cleared before measuring so the dragged row's
                                // current height is recorded, not a value from an earlier drag.
                                resetViewHeightsCache();
                                _draggingItemHeight = getViewHeight(item);
                                // The drawing cache is enabled only long enough to copy it;
                                // createBitmap makes an independent bitmap, so the cache can be
                                // turned off right after.
                                item.setDrawingCacheEnabled(true);
                                // Create a copy of the drawing cache
                                Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                                item.setDrawingCacheEnabled(false);
                                // startDragging first ends any previous drag before the new source
                                // and hover positions are set.
                                startDragging(bitmap, y);
                                mDraggedFromPos = itemnum;
                                mCurrentDragPos = mDraggedFromPos;
                                mHeight = getHeight();
                                int touchSlop = mTouchSlop;
                                // The initial bounds keep a touch near the top or bottom from
                                // scrolling at once, e.g. height 900, y 200, slop 16 gives upper
                                // 184 and lower 600.
                                mUpperBound = Math.min(y - touchSlop, mHeight / 3);
                                mLowerBound = Math.max(y + touchSlop, mHeight * 2 / 3);
                                // Returning true intercepts the gesture, so the following events
                                // are delivered to onTouchEvent.
                                return true;
                            }
                        }
                        // A press that misses the handle leaves mDragView null, so onTouchEvent
                        // hands events to the ListView.
                        mDragView = null;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    // determine which view is located at position (x,y)
    private int myPointToPosition(int x, int y) {
        Rect frame = mTempRect;
        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Shifts y up by mDragPoint, so the dragged image's top is tested, plus a fixed 32 px.
     */
    private int getItemForPosition(int y) {
        // adjust for repositioning
        int adjusted_y = y - mDragPoint - 32;
        int pos = myPointToPosition(0, adjusted_y);
        if (pos >= 0) {
            // Positions at or before the source move down by one, e.g. source 3 and a hit on 2
            // gives 3; a hit on 5 stays 5.
            if (pos <= mDraggedFromPos) {
                pos += 1;
            }
        } else if (adjusted_y < 0) {
            pos = 0;
        }
        return pos;
    }

    /**
     * Once the finger reaches the middle third, the slop-based bounds from ACTION_DOWN are
     * replaced by the thirds, e.g. height 900 and y 400 give 300 and 600.
     */
    private void adjustScrollBounds(int y) {
        if (y >= mHeight / 3) {
            mUpperBound = mHeight / 3;
        }
        if (y <= mHeight * 2 / 3) {
            mLowerBound = mHeight * 2 / 3;
        }

    }

    private void unExpandViews(boolean deletion) {
    }

    /* Adjust visibility and size to make it appear as though an item is being dragged around and other items are making room for it */
    private void doExpansion() {
        // Index of the visible child that opens a drop placeholder, one further down when hovering
        // below the source row.
        int childnum = mCurrentDragPos - getFirstVisiblePosition();
        if (mCurrentDragPos > mDraggedFromPos) {
            ++childnum;
        }

        View first = getChildAt(mDraggedFromPos - getFirstVisiblePosition());

        // Runs until getChildAt returns null, so every visible child is visited.
        for (int i = 0;; i++) {
            View vv = getChildAt(i);
            if (vv == null) {
                break;
            }
            int height = 0;
            int visibility = View.VISIBLE;

            int state = ITEMSTATE_NORMAL;
            if (vv.equals(first)) {
                // processing "non-expanded" item
                if (mCurrentDragPos == mDraggedFromPos) {
                    state = ITEMSTATE_DRAGGING_HOVER;
                } else {
                    state = ITEMSTATE_DRAGGING;
                }
            } else if (i == childnum) {
                // The last position never expands.
                if (mCurrentDragPos < getCount() - 1) {
                    state = ITEMSTATE_EXPANDED;
                }
            }

            View placeholder = vv.findViewById(R.id.drop_placeholder);
            if (placeholder != null) {
                // Every row with a placeholder starts from its cached normal height, so a row
                // expanded on the previous pass shrinks back.
                height = getViewHeight(vv);
                int vplaceholder = View.GONE;
                switch (state) {
                    case ITEMSTATE_EXPANDED:
                        vplaceholder = View.VISIBLE;
                        // The target grows by the dragged row's height to make room, and is
                        // remembered so stopDragging can fill its placeholder with the bitmap.
                        height += _draggingItemHeight;
                        _latestPlaceholder = (ViewGroup) placeholder;
                        _latestPlaceholderParent = vv;
                        break;
                    case ITEMSTATE_DRAGGING:
                        visibility = View.INVISIBLE;
                        // The source row, once the finger leaves its slot, is hidden and collapsed
                        // to 1 px.
                        height = 1;
                        break;
                    case ITEMSTATE_DRAGGING_HOVER:
                        visibility = View.INVISIBLE;
                        // When hovering over its own slot, the source row is remembered so
                        // stopDragging shows it again, and the placeholder references are cleared
                        // so that branch is taken.
                        _showMeIfDraggingCancelled = vv;
                        _latestPlaceholder = null;
                        _latestPlaceholderParent = null;
                        break;
                }

                vv.setVisibility(visibility);
                UIHelperMG.setViewHeight(vv, height);

                placeholder.setVisibility(vplaceholder);
                // The placeholder is sized to the dragged row even while hidden.
                UIHelperMG.setViewHeight(placeholder, _draggingItemHeight);
            }

        }
    }

    // "normal view height" is cached in _viewHeights, keyed by the row id
    private int getViewHeight(View view) {
        // Rows without a placeholder report 0 and are never cached.
        View placeholder = view.findViewById(R.id.drop_placeholder);
        if (placeholder == null) {
            return 0;
        }
        Long viewId = extractId(placeholder);
        // Only the first call per id records a height, so it must happen before the row is
        // resized; doExpansion reads it before calling setViewHeight.
        if (!_viewHeights.containsKey(viewId)) {
            _viewHeights.put(viewId, view.getHeight());
        }
        return _viewHeights.get(viewId);
    }

    /**
     * Takes a Long tag as is, or the id of an Entity tag; any other tag gives null.
     */
    protected Long extractId(View placeholder) {
        Long viewId = null;
        Object viewObj = placeholder.getTag();
        if (viewObj instanceof Long) {
            viewId = (Long) viewObj;
        } else if (viewObj instanceof Entity) {
            viewId = ((Entity) viewObj).getId();
        }
        return viewId;
    }

    protected void resetViewHeightsCache() {
        _viewHeights.clear();
        MightyLog.dd("debug", "==== Clear Heights cache ====");
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The fling detector sees every event, even those the drag handling below consumes.
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }

        if ((this
                .mDragListener != null || this.mDropListener != null) && mDragView != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect r = mTempRect;
                    // The image bounds are read before stopDragging, which sets mDragView to null.
                    mDragView.getDrawingRect(r);
                    stopDragging();

                    // SLIDE removal needs the release past three quarters of the image width, e.g.
                    // beyond x = 600 for width 800.
                    if (mRemoveMode == SLIDE && ev.getX() > r.right * 3 / 4) {
                        if (mRemoveListener != null) {
                            mRemoveListener.remove(mDraggedFromPos);
                        }
                        unExpandViews(true);
                    } else {
                        // The range check skips the drop when the hover position is -1 or beyond
                        // the adapter.
                        if (mDropListener != null && mCurrentDragPos >= 0 &&
                                mCurrentDragPos < getCount()) {
                            mDropListener.drop(mDraggedFromPos, mCurrentDragPos);
                        }
                        unExpandViews(false);
                    }

                    break;

                // ACTION_DOWN is handled like a move but always fires the drag callback and
                // expansion, even if the position did not change.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    dragView(x, y);
                    int itemnum = getItemForPosition(y);
                    if (itemnum >= 0) {
                        // The target is clamped to getCount() - 2, so with 10 items it never
                        // exceeds 8.
                        int maxDragPos = getCount() - 2;
                        itemnum = Math.min(itemnum, maxDragPos);
                        if (action == MotionEvent.ACTION_DOWN || itemnum != mCurrentDragPos) {
                            if (mDragListener != null) {
                                // The callback receives the previous hover position before
                                // mCurrentDragPos is updated.
                                mDragListener.drag(mCurrentDragPos, itemnum);
                            }
                            mCurrentDragPos = itemnum;
                            doExpansion();
                        }
                        int speed = 0;
                        int pointOfInterest = mHeight / 2;
                        adjustScrollBounds(y);
                        // Speeds grow near the edges: with height 900 and lower bound 600, y 700
                        // gives -8 and y above 750 gives -24.
                        if (y > mLowerBound) {
                            // scroll the list up a bit
                            speed = y > (mHeight + mLowerBound) / 2 ? -24 : -8;
                            // The row chosen to shift is taken from a quarter, three quarters or
                            // half of the height depending on scroll direction.
                            pointOfInterest = mHeight / 4;
                        } else if (y < mUpperBound) {
                            // scroll the list down a bit
                            speed = y < mUpperBound / 2 ? 24 : 8;
                            pointOfInterest = mHeight * 3 / 4;
                        }
                        if (speed != 0) {
                            int movedPos = pointToPosition(0, pointOfInterest);
                            // If that point lands on a divider, a point slightly lower is tried.
                            if (movedPos == AdapterView.INVALID_POSITION) {
                                movedPos = pointToPosition(0, pointOfInterest + getDividerHeight() + 10);
                            }

                            // An invalid position gives an out-of-range index and a null child, so
                            // no scroll happens; otherwise the row is moved by speed.
                            View moved = getChildAt(movedPos - getFirstVisiblePosition());
                            if (moved != null) {
                                int newTop = moved.getTop() + speed;
                                setSelectionFromTop(movedPos, newTop);
                            }
                        }
                    }
                    break;
            }
            // While dragging, every event is consumed.
            return true;
        }
        // Any exception from the ListView's own handling is swallowed and the event reported as
        // unhandled.
        try {
            return super.onTouchEvent(ev);
        } catch (Exception ignore) {
        }

        return false;
    }

    private void startDragging(Bitmap bm, int y) {
        // Listeners are told of the finished earlier drag before the start of this one.
        stopDragging();
        notifyListeners(false);

        int[] viewLeftTop = new int[2];
        this.getLocationInWindow(viewLeftTop);
        // The floating window is aligned with the list's left edge in window coordinates.
        int offset = viewLeftTop[0];

        mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowParams.x = offset;
        // Row top in screen coordinates, e.g. y 300, mDragPoint 20, offset 150 gives 430.
        mWindowParams.y = y - mDragPoint + mCoordOffset;

        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not touchable and not focusable, so touch events keep reaching the list instead of the
        // floating image.
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mWindowParams.format = PixelFormat.TRANSLUCENT;
        mWindowParams.windowAnimations = 0;

        ImageView v = new ImageView(getContext());
        int backGroundColor = getContext().getResources().getColor(R.color.dragging_background);
        v.setBackgroundColor(backGroundColor);
        v.setImageBitmap(bm);
        // Kept so stopDragging can show the same bitmap in the drop placeholder.
        mDragBitmap = bm;

        // "window" is the Context.WINDOW_SERVICE name.
        mWindowManager = (WindowManager) getContext().getSystemService("window");
        mWindowManager.addView(v, mWindowParams);
        mDragView = v;
    }

    /**
     * In SLIDE mode the image fades linearly past half its width, e.g. width 800 and x 600 give
     * (800 - 600) / 400 = 0.5; only y follows the finger.
     */
    private void dragView(int x, int y) {
        if (mRemoveMode == SLIDE) {
            float alpha = 1.0f;
            int width = mDragView.getWidth();
            if (x > width / 2) {
                alpha = ((float) (width - x)) / (width / 2);
            }
            mWindowParams.alpha = alpha;
        }
        mWindowParams.y = y - mDragPoint + mCoordOffset;
        mWindowManager.updateViewLayout(mDragView, mWindowParams);
    }

    private void stopDragging() {
        notifyListeners(true);

        // Keeps the hovered row at its current top while the list settles.
        View v = getChildAt(mCurrentDragPos - getFirstVisiblePosition());
        if (v != null) {
            int pos = v.getTop();
            setSelectionFromTop(mCurrentDragPos, pos);
        }
        // On a drop into a placeholder the bitmap fills its image; otherwise the hidden source row
        // is shown again.
        if (_latestPlaceholder != null) {
            ImageView placeholderImage = (ImageView) _latestPlaceholder.findViewById(R.id.drop_image);
            if (placeholderImage != null) {
                placeholderImage.setImageBitmap(mDragBitmap);
            }
        } else if (_showMeIfDraggingCancelled != null) {
            UIHelperMG.showView(_showMeIfDraggingCancelled, true);
        }
        if (mDragView != null) {
            mDragView.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService("window");
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
        // The bitmap may still be displayed in the placeholder, so it is handed to mRecycleBitmap
        // instead of being recycled here.
        if (mDragBitmap != null) {
            mRecycleBitmap = mDragBitmap;
            mDragBitmap = null;
        }
    }

    /**
     * Recycled by hideVisiblePlaceholders after the placeholder image is cleared.
     */
    private Bitmap mRecycleBitmap;

    /**
     * Hides the open placeholder, detaches its image before recycling the bitmap, and returns the
     * parent row to its cached height.
     */
    public void hideVisiblePlaceholders() {
        if (_latestPlaceholder != null) {
            _latestPlaceholder.setVisibility(View.GONE);
            ImageView placeholderImage = (ImageView) _latestPlaceholder.findViewById(R.id.drop_image);
            if (placeholderImage != null) {
                placeholderImage.setImageDrawable(null);
            }
            if (mRecycleBitmap != null) {
                mRecycleBitmap.recycle();
                mRecycleBitmap = null;
            }

            View parent = _latestPlaceholderParent;
            if (parent != null) {
                // Uses the cached height from the drag, since the row's live height still includes
                // the placeholder.
                UIHelperMG.setViewHeight(parent, getViewHeight(parent));
            }
        }
        _latestPlaceholder = null;
        _latestPlaceholderParent = null;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public interface DragListener {

        /**
         * Receives the previous and new hover positions.
         */
        void drag(int from, int to);
    }

    public interface DropListener {

        /**
         * Receives the source position and the final hover position.
         */
        void drop(int from, int to);
    }

    public interface RemoveListener {

        /**
         * Receives the source position of the removed row.
         */
        public void remove(int which);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Measures how long each layout pass takes and logs it.
        tt.start();
        super.onLayout(changed, l, t, r, b);
        MightyLog.dd("refresh", "Interceptor: finish onLayout in " + tt);
    }

    public static interface OnDragDropListener {
        void onDragging(TouchInterceptor interceptor, boolean isFinished);
    }

    ;

    public void addDragDropListener(OnDragDropListener listener) {
        mListeners.add(listener);
    }

    public void removeDragDropListener(OnDragDropListener listener) {
        mListeners.remove(listener);
    }

    /**
     * isFinished is false when a drag starts and true when it stops.
     */
    protected void notifyListeners(boolean isFinished) {
        for (OnDragDropListener listener : mListeners) {
            listener.onDragging(this, isFinished);
        }
    }
}
