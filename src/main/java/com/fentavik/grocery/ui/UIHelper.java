package com.fentavik.grocery.ui;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentavik.grocery.R;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;

/**
 * View helpers that treat a missing view (null) as a no-op in most overloads, so one layout
 * routine can serve rows that lack some children.
 */
public class UIHelper {
	
    public static boolean isVisible(Activity activity, int viewId) {
    	return isVisible((View)activity.findViewById(viewId));
    }

    public static boolean isVisible(View view) {
    	if (view==null)	return false;
    	return view.getVisibility() == View.VISIBLE;
    }

    public static void showAnimated(Activity activity, int viewId, boolean show) {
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
    	
        // No null check here; an id that is absent from the layout reads as not visible above, so
        // show=true reaches this line with a null view.
        final View view = activity.findViewById(viewId);
        if (show) {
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
    	if (view!=null)
    		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }    

    /**
     * The "_id" column is stored as a long tag rather than shown as text, so click handlers can
     * read the row id back.
     */
    public static void bindView(Cursor c, String fieldName, View parentView, int childViewId) {
        View control = (View)parentView.findViewById(childViewId);
        if (control != null) {
        	if (fieldName.equals("_id"))
        		control.setTag(DataSet.getFieldLong(c, fieldName));
        	else
	            bindView(DataSet.getField(c, fieldName), control);
        }
    }

    public static void bindView(DataSet dataset, String fieldName, Activity activity, int viewId) {
    	View control = activity.findViewById(viewId);
        bindView(dataset, fieldName, control);
    }

    public static void bindView(DataSet dataset, String fieldName, View parentView, int viewId) {
        View control = parentView.findViewById(viewId);
        bindView(dataset, fieldName, control);
    }

    
    /**
     * The field name picks the binding. "_id" goes to the plain tag and to the listview_row_id
     * key. A name containing "_strikeout_" or "_visibility_" treats the value "1" as true. Any
     * other name binds as text, image or checkbox.
     */
    public static void bindView(DataSet dataset, String fieldName, View control) {
        if (control != null) {
            String value = dataset.getFieldDisplayValue(fieldName);
            if ("_id".equalsIgnoreCase(fieldName)) {
            	control.setTag(dataset.getId());
            	control.setTag(R.string.listview_row_id, dataset.getId());
            }
            else if (fieldName.contains("_strikeout_")) {
            	if (control instanceof TextView)
            		strikeout((TextView)control, value.equals("1"));
            }
            else if (fieldName.contains("_visibility_")) {
            	showView(control, value.equals("1"));
            }
            else {
                bindView(value, control);
            }
        }
    }

    public static void bindView(Cursor c, String columnName, View view) {
        String value = DataSet.getField(c, columnName);
        bindView(value, view);
    }

    
    public static void bindView(String s, View parentView, int childViewId) {
    	if(parentView!=null)
    		bindView(s, (View)parentView.findViewById(childViewId));
    }

    public static void bindView(int resourceId, View parentView, int childViewId) {
    	if(parentView!=null)
    		bindView(DatabaseHelper.getContext().getString(resourceId), (View)parentView.findViewById(childViewId));
    }

    
    public static void bindView(int resourceId, Activity parentActivity, int childViewId) {
    	if(parentActivity!=null) {
    		bindView(resourceId, (View)parentActivity.findViewById(childViewId));
    	}
    }
    
    /**
     * A resource id of 0 or less hides the view and sets no text; setText would throw on an
     * invalid id.
     */
    public static void bindView(int resourceId, View view) {
    	if (view==null) return;
    	
    	showView(view, resourceId>0);
        if (view instanceof TextView)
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
    	
    	if (alternativeVisibility!=View.VISIBLE) {
    		if (alternativeVisibility==View.GONE)
    			showView(view, resourceId>0);
    		else
    			showViewOrInvisible(view, resourceId>0);
    	}
    	if (resourceId>0)
	    	((ImageView)view).setImageResource(resourceId);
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
    	
    	UIHelper.showView(view.findViewById(R.id.ColumnWrapper2), visible);
    }

    public static void registerLongClickListener(View parent, int viewId, final Runnable r) {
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
		final float scale = DatabaseHelper.getContext().getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}    
}
