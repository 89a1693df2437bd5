/*
 * Collects static helpers for Android views. They find children by id and set their visibility,
 * text, images, typeface, margins, height and click behaviour, fade views in and out, convert
 * between dp and pixels, and show toasts and yes/no dialogs. Most helpers look up a child under an
 * activity or parent view and pass it to a single-view overload that does the work, so the null
 * and type checks live in one place. Images may be given as drawable ids or as theme attributes,
 * which getResourceByAttrib resolves against the view's theme before use.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.ui.SimpleAnimationListener;

/**
 * View helpers that treat a missing view (null) as a no-op in most overloads, so one layout
 * routine can serve rows that lack some children.
 */
public class UIHelper {
	
    public static boolean isVisible(Activity activity, int viewId) {
    	// An id missing from the layout yields null, which reports as not visible.
    	return isVisible((View)activity.findViewById(viewId));
    }

    public static boolean isVisible(View view) {
    	if (view==null)	return false;
    	// Only VISIBLE counts; INVISIBLE and GONE both return false.
    	return view.getVisibility() == View.VISIBLE;
    }

    public static void showAnimated(Activity activity, int viewId, boolean show) {
    	// Uses the platform's built-in fade-in and fade-out animations.
    	showAnimated(activity, viewId, show, android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    /**
     * Returns early when the view is already in the requested state, so repeated calls never
     * restart the fade. Hiding sets GONE only when the fade-out ends, otherwise the view would
     * vanish before the animation plays.
     */
    public static void showAnimated(Activity activity, int viewId, boolean show, int show_animation, int hide_animation) {
    	if (show == isVisible(activity, viewId))
    		return;
    	
        // An id that is absent from the layout reads as not visible above, so show=true can
        // reach this line with a null view; that case is a no-op.
        final View view = activity.findViewById(viewId);
        if (view == null)
        	return;
        if (show) {
        	// The view is made visible before the fade-in starts, since a GONE view would not draw
        	// the animation.
        	view.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(activity, show_animation);
            view.startAnimation(animation);
        }
        else {
            Animation animation = AnimationUtils.loadAnimation(activity, hide_animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
		        	view.setVisibility(View.GONE);
				}
			});
        	view.startAnimation(animation);
        }
    }    
    
    /**
     * Visibility is applied twice, once inline and once via showView; the second call repeats the
     * same value.
     */
    public static void showView(Activity parent, int childViewId, boolean visible) {
    	View view = (View)parent.findViewById(childViewId);
    	if (view!=null)
    		view.setVisibility(visible ? View.VISIBLE : View.GONE);
    	showView(view, visible);
    }    

    /**
     * A null parent, or a child id not found under it, changes nothing.
     */
    public static void showView(View parentView, int childViewId, boolean visible) {
    	if (parentView!=null) {
    		View view = (View)parentView.findViewById(childViewId);
    		showView(view, visible);
    	}
    }    

    public static void showView(View view, boolean visible) {
    	if (view!=null)
    		view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }    

    public static void showViewOrInvisible(View parentView, int childViewId, boolean visible) {
    	if (parentView!=null) {
    		View view = (View)parentView.findViewById(childViewId);
    		showViewOrInvisible(view, visible);
    	}
    }    

    public static void showViewOrInvisible(View view, boolean visible) {
    	// Unlike showView, this hides with INVISIBLE, which keeps the view's space in the layout.
    	if (view!=null)
    		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }    

    public static void bindView(String s, View parentView, int childViewId) {
    	if(parentView!=null)
    		bindView(s, (View)parentView.findViewById(childViewId));
    }

    public static void bindView(int resourceId, View parentView, int childViewId) {
    	// The resource is turned into a string first, so the String rules apply: an empty string
    	// hides the view.
    	if(parentView!=null)
    		bindView(ThisApp.context().getString(resourceId), (View)parentView.findViewById(childViewId));
    }

    
    public static void bindView(int resourceId, Activity parentActivity, int childViewId) {
    	if(parentActivity!=null) {
    		// Unlike the parent-view overload above, this keeps the id as an int, so an id of 0 or
    		// less hides the view instead of being looked up as text.
    		bindView(resourceId, (View)parentActivity.findViewById(childViewId));
    	}
    }
    
    /**
     * A resource id of 0 or less hides the view and sets no text; setText would throw on an
     * invalid id.
     */
    public static void bindView(int resourceId, View view) {
    	if (view==null) return;
    	
    	// Any positive id shows the view even when it is not a TextView, in which case only its
    	// visibility changes.
    	showView(view, resourceId>0);
        if (resourceId>0 && view instanceof TextView)
        	((TextView)view).setText(resourceId);
    }
    
    public static void bindView(String s, Activity parentActivity, int childViewId) {
    	if(parentActivity!=null) {
    		bindView(s, (View)parentActivity.findViewById(childViewId));
    	}
    }
    
    /**
     * An empty string hides the view, except for EditText, which stays visible so the user can
     * type. Any non-empty value makes the view visible again before binding.
     */
    public static void bindView(String s, View view) {
        if (view == null) return;

        // Toggle visibility
        if (TextUtils.isEmpty(s) && !(view instanceof EditText)) {
            view.setVisibility(View.GONE);
            return;
        }
        // For example, bindView("", editText) reaches this line and clears the text below.
        // bindView("", textView) has already returned with the view GONE.
        view.setVisibility(View.VISIBLE);

        // Imageview
        if (view instanceof ImageView) {
        	// For an ImageView the string holds a drawable id. A parsed value of 0 or less hides
        	// the image through the GONE branch.
        	setImageResource(View.GONE, view, FormatHelper.parseInt(s));
        }
        // Checkbox
        else if (view instanceof CheckBox) {
            CheckBox cb = (CheckBox)view;
            // Only the exact string "1" checks the box; "true" and "0" both leave it unchecked.
            cb.setChecked(s.equals("1"));
        }
        // EditText, TextView
        else if (view instanceof TextView) {
            ((TextView)view).setText(s);
        }
    }

    
    public static void setBold(View parentView, int viewId, boolean bold) {
    	if(parentView==null)
    		return;
    	
    	// The view at viewId must be a TextView or absent, since another type fails this cast.
    	TextView textView = (TextView)parentView.findViewById(viewId);
        if (textView != null)
            textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * The view must already have layout params (it is attached or inflated with a parent), or this
     * throws.
     */
    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Only the strike-through bit of the paint flags is toggled; the other flags are kept.
     */
    public static void strikeout(TextView control, boolean isDone) {
        if (control != null) {
            int flags = control.getPaintFlags();
            if (isDone)
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
            else
                flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
            control.setPaintFlags(flags);
        }
    }

    public static void setImageResource(Activity activity, int viewId, int resourceId) {
        View view = (View)activity.findViewById(viewId);
    	setImageResource(view, resourceId);
    }

    public static void setImageResource(View parent, int viewId, int resourceId) {
    	if (parent!=null) {
    		View view = (View)parent.findViewById(viewId);
    		setImageResource(view, resourceId);
    	}
    }

    public static void setImageResource(View view, int resourceId) {
    	// In VISIBLE mode an id of 0 or less changes nothing, so the view keeps both its
    	// visibility and its old image.
    	setImageResource(View.VISIBLE, view, resourceId);
    }

    public static void setImageResource(int alternativeVisibility, View parent, int viewId, int resourceId) {
    	if (parent!=null) {
    		View view = (View)parent.findViewById(viewId);
    		setImageResource(alternativeVisibility, view, resourceId);
    	}
    }
    
    /**
     * alternativeVisibility chooses what a missing image (id 0 or less) does. VISIBLE leaves
     * visibility alone, GONE collapses the view, and any other value makes it INVISIBLE but keeps
     * its space. Pressed state is cleared each time, so a reused row does not keep a stale
     * highlight.
     */
    public static void setImageResource(int alternativeVisibility, View view, int resourceId) {
    	if (view==null || !(view instanceof ImageView)) 
    		return;
    	
    	// For example, INVISIBLE with resourceId 0 hides the view but keeps its space, and a later
    	// call with a positive id shows it again.
    	if (alternativeVisibility!=View.VISIBLE) {
    		if (alternativeVisibility==View.GONE)
    			showView(view, resourceId>0);
    		else
    			showViewOrInvisible(view, resourceId>0);
    	}
    	// The id goes through getResourceByAttrib, so theme attributes work here as well as plain
    	// drawable ids.
    	if (resourceId>0)
	    	((ImageView)view).setImageResource(getResourceByAttrib(view, resourceId));
    	view.setPressed(false);
    }
    
    public static void setTag(Object tag, View parent, int viewId) {
    	if (parent!=null) {
    		View v = (View)parent.findViewById(viewId);
    		if (v!=null)
    			v.setTag(tag);
    	}
    }
    
    public static void setClickable(View parentView, int viewId, boolean clickable) {
    	// Unlike most parent-view helpers here, parentView must not be null.
    	View col2 = (View)parentView.findViewById(viewId);
    	if (col2!=null)
    		col2.setClickable(clickable);
    }
    
    public static void setClickable(Activity activity, int viewId, boolean clickable) {
    	View col2 = (View)activity.findViewById(viewId);
    	if (col2!=null)
    		col2.setClickable(clickable);
    }
    
    /**
     * Hides or shows columnWrapper2 
     */
    public static void takeCareOfColumnWrapper2(View view) {
    	// ColumnWrapper2 is shown only when text3 or text4 has text; both empty or both absent
    	// hide it.
    	TextView text3 = (TextView)view.findViewById(R.id.text3);
    	TextView text4 = (TextView)view.findViewById(R.id.text4);
    	
    	boolean visible = false;
    	
    	if (text3!=null && !TextUtils.isEmpty(text3.getText()))
    		visible = true;
    	else if (text4!=null && !TextUtils.isEmpty(text4.getText()))
    		visible = true;
    	
    	// findViewById may return null here, and showView ignores that.
    	UIHelper.showView(view.findViewById(R.id.ColumnWrapper2), visible);
    }

    public static void registerLongClickListener(View parent, int viewId, final Runnable r) {
		// parent must be non-null. The runnable is captured and runs on every long press.
		View childView = parent.findViewById(viewId);
		if (childView!=null)
			childView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					r.run();
					// Returning true consumes the long press, so no normal click follows it.
					return true;
				}
			});    	
    }

    public interface OnItemRowLongClickListener {
    	public void onExpandButtonLongClick(View itemRoot);
    	public void onCheckButtonLongClick(View itemRoot);
    }

	/**
	 * Rounds to the nearest pixel; for example 10dp at density 1.5 gives 15.0 + 0.5, which
	 * truncates to 15.
	 */
	public static int dpToPixels(float dp) {
		final float scale = ThisApp.context().getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	public static float pxToDp(int px) {
		// The inverse of dpToPixels, without rounding: 15 px at density 1.5 gives 10.0 dp.
		return px / ThisApp.context().getResources().getDisplayMetrics().density;
	}

    public static int getScreenWidth() {
    	// The value comes from the current display metrics, so width and height swap when the
    	// orientation changes.
    	return ThisApp.context().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
    	return ThisApp.context().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isLandscape() {
    	return ThisApp.context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
    	View view = activity.getCurrentFocus();
    	if (view == null)
    		view = activity.getWindow().getDecorView();
    	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Flags 0 hides the keyboard however it was shown.
    	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showViewOrInvisible(Activity activity, int viewId, boolean visible) {
    	showViewOrInvisible(activity.findViewById(viewId), visible);
    }

    public static void showAnimated(View view, boolean show) {
    	showAnimated(view, show, android.R.anim.fade_in, android.R.anim.fade_out, null);
    }

    /**
     * As the Activity overload, for a view; a missing view is a no-op. onFinished, if given, runs
     * when the animation ends.
     */
    public static void showAnimated(final View view, boolean show, int show_animation, int hide_animation, final Runnable onFinished) {
    	// The early return means onFinished never runs when the view is missing or already in the
    	// requested state, so callers cannot rely on it running.
    	if (view == null || show == isVisible(view))
    		return;

    	// The view is shown before the animation starts, as in the Activity overload. Hiding waits
    	// for onAnimationEnd.
    	if (show)
    		view.setVisibility(View.VISIBLE);
    	final boolean hide = !show;
    	Animation animation = AnimationUtils.loadAnimation(view.getContext(), show ? show_animation : hide_animation);
    	animation.setAnimationListener(new SimpleAnimationListener() {
    		@Override
    		public void onAnimationEnd(Animation animation) {
    			if (hide)
    				view.setVisibility(View.GONE);
    			if (onFinished != null)
    				onFinished.run();
    		}
    	});
    	view.startAnimation(animation);
    }

    public static void setViewHeight(View parentView, int viewId, int height) {
    	// parentView must be non-null. A missing child is skipped, but a found one must already
    	// have layout params.
    	View view = parentView.findViewById(viewId);
    	if (view != null)
    		setViewHeight(view, height);
    }

    public static void setViewMarginLeft(View view, int px) {
    	if (view == null) return;
    	// The cast requires the parent layout to supply margin-capable layout params; other params
    	// fail here.
    	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
    	layoutParams.leftMargin = px;
    	view.setLayoutParams(layoutParams);
    }

    public static void setViewMarginTop(View view, int px) {
    	if (view == null) return;
    	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
    	layoutParams.topMargin = px;
    	view.setLayoutParams(layoutParams);
    }

    /**
     * A zero-length AlphaAnimation with fillAfter holds the view at the given alpha until its
     * animation is cleared.
     */
    public static void setViewAlpha(View view, float alpha) {
    	// For example, setViewAlpha(v, 0.5f) draws v at half opacity as an animation effect only.
    	// The view's own alpha property is unchanged, and clearAnimation or a new animation ends
    	// the effect.
    	AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
    	animation.setDuration(0);
    	animation.setFillAfter(true);
    	view.startAnimation(animation);
    }

    public static void removeViewFromParent(Activity activity, int viewId) {
    	View view = activity.findViewById(viewId);
    	// The view is removed only when its parent is a ViewGroup; a missing view or another
    	// parent type is left alone.
    	if (view != null && view.getParent() instanceof ViewGroup)
    		((ViewGroup)view.getParent()).removeView(view);
    }

    public static void setBold(View view, boolean bold) {
    	// The instanceof check also rejects null, so no separate null check is needed.
    	if (view instanceof TextView)
    		((TextView)view).setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static void setClickable(View view, boolean clickable) {
    	if (view != null)
    		view.setClickable(clickable);
    }

    public static void setBackgroundColor(View view, int color) {
    	if (view != null)
    		view.setBackgroundColor(color);
    }

    public static void setOnClickListener(View parentView, int viewId, View.OnClickListener listener) {
    	View view = parentView.findViewById(viewId);
    	if (view != null)
    		view.setOnClickListener(listener);
    }

    public static void setOnSeekBarChangeListener(Activity activity, int viewId, SeekBar.OnSeekBarChangeListener listener) {
    	SeekBar seekBar = (SeekBar)activity.findViewById(viewId);
    	if (seekBar != null)
    		seekBar.setOnSeekBarChangeListener(listener);
    }

    public static void setProgress(View view, int progress) {
    	// Null and views that are not ProgressBars are ignored; a SeekBar qualifies because it
    	// extends ProgressBar.
    	if (view instanceof ProgressBar)
    		((ProgressBar)view).setProgress(progress);
    }

    public static void setText(View view, String s) {
    	if (view instanceof TextView)
    		((TextView)view).setText(s);
    }

    public static void setText(View view, int resourceId) {
    	if (view instanceof TextView)
    		((TextView)view).setText(resourceId);
    }

    public static void setText(View parentView, int viewId, String s) {
    	if (parentView != null)
    		setText(parentView.findViewById(viewId), s);
    }

    public static void setText(Activity activity, int viewId, String s) {
    	// The activity must be non-null, but a missing view is ignored by the View overload.
    	setText(activity.findViewById(viewId), s);
    }

    public static void setText(Activity activity, int viewId, int resourceId) {
    	setText(activity.findViewById(viewId), resourceId);
    }

    /**
     * The size is in scaled pixels (sp), TextView's default unit.
     */
    public static void setTextSize(View parentView, int viewId, float size) {
    	View view = parentView.findViewById(viewId);
    	if (view instanceof TextView)
    		((TextView)view).setTextSize(size);
    }

    public static void setTextSize(View parentView, int[] viewIds, float size) {
    	// Applies one size to each id in order; an empty array does nothing.
    	for (int viewId : viewIds)
    		setTextSize(parentView, viewId, size);
    }

    /**
     * Theme attribute ids (resource type "attr", such as R.attr.listCheckYes) are resolved to the
     * drawable the view's theme gives them; any other id is returned as it is.
     */
    public static int getResourceByAttrib(View view, int resourceId) {
    	try {
    		// An unknown id makes getResourceTypeName throw NotFoundException. That is caught, and
    		// the id is returned as given.
    		if (resourceId > 0 && "attr".equals(view.getResources().getResourceTypeName(resourceId)))
    			return Rx.getDrawableId(view, resourceId);
    	} catch (Resources.NotFoundException e) {}
    	return resourceId;
    }

    /**
     * Sets an image (a drawable or a theme attribute id); an id of 0 or less hides the view.
     */
    public static void setImage(View view, int resourceId) {
    	setImageResource(View.GONE, view, resourceId);
    }

    public static void setImageBackground(View view, int resourceId) {
    	// Attribute ids are resolved first. An id of 0 passes through unchanged, and
    	// setBackgroundResource(0) removes the background.
    	if (view != null)
    		view.setBackgroundResource(getResourceByAttrib(view, resourceId));
    }

    public static void setImageBackground(Activity activity, int viewId, int resourceId) {
    	setImageBackground(activity.findViewById(viewId), resourceId);
    }

    public static void setImageBitmap(ImageView view, Bitmap bitmap) {
    	if (view != null)
    		view.setImageBitmap(bitmap);
    }

    /**
     * A null bitmap makes the view invisible but keeps its space.
     */
    public static void setImageBitmapOrInvisible(Activity activity, int viewId, Bitmap bitmap) {
    	// The view at viewId must be an ImageView or absent, since another type fails this cast.
    	// Null is then tolerated by both helpers below.
    	ImageView view = (ImageView)activity.findViewById(viewId);
    	setImageBitmap(view, bitmap);
    	showViewOrInvisible(view, bitmap != null);
    }

    /**
     * Draws the view into a new bitmap of its current size; null when the view is missing or has
     * no size yet.
     */
    public static Bitmap createSnapshotOfView(View view) {
    	if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
    		return null;
    	// ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 view needs 8,294,400 bytes.
    	Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    	view.draw(new Canvas(bitmap));
    	return bitmap;
    }

    /**
     * Toasts are shown on the UI thread, so they can be called from any thread. The int and String
     * forms without a duration show a long toast.
     */
    public static void toast(int resId) {
    	toast(resId, Toast.LENGTH_LONG);
    }

    public static void toast(int resId, int duration) {
    	// The string is looked up on the calling thread before the toast is posted.
    	toast(ThisApp.string(resId), duration);
    }

    public static void toast(String msg) {
    	toast(msg, Toast.LENGTH_LONG);
    }

    private static void toast(final String msg, final int duration) {
    	ThisApp.onUIThread("toast", new Runnable() {
    		public void run() {
    			Toast.makeText(ThisApp.context(), msg, duration).show();
    		}
    	});
    }

    public static void showMessage(Activity activity, String msg, String title, Runnable runnable) {
    	UIDialogs.showMessage(activity, msg, title, runnable);
    }

    /**
     * Button titles for showYesNoQuestion in place of Yes and No.
     */
    public interface MessageDialogParams {
    	public String getYesTitle();
    	public String getNoTitle();
    }

    public static AlertDialog showYesNoQuestion(Activity activity, int msgResId, int titleResId, Runnable yesRunnable, Runnable noRunnable) {
    	return UIDialogs.showYesNoQuestion(activity, msgResId, titleResId, yesRunnable, noRunnable);
    }

    public static AlertDialog showYesNoQuestion(Activity activity, String msg, String title, Runnable yesRunnable, Runnable noRunnable) {
    	return UIDialogs.showYesNoQuestion(activity, msg, title, yesRunnable, noRunnable);
    }

    /**
     * The dialog is null in tests, where UIDialogs answers yes without showing one.
     */
    public static AlertDialog showYesNoQuestion(Activity activity, String msg, String title, Runnable yesRunnable, Runnable noRunnable, MessageDialogParams params) {
    	AlertDialog dialog = UIDialogs.showYesNoQuestion(activity, msg, title, yesRunnable, noRunnable);
    	if (dialog != null && params != null) {
    		// AlertDialog.getButton gives null until the dialog has been shown. The buttons are
    		// retitled on the dialog that UIDialogs returned, after it was created.
    		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(params.getYesTitle());
    		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(params.getNoTitle());
    	}
    	return dialog;
    }
}
