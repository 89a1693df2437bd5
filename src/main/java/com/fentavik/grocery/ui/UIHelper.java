/*
 * Binds one field of a Cursor row or of a DataSet into an Android view, handing plain text to the
 * base helper's bindView(String, View). The Activity and parent-view overloads find the child by
 * id and pass it to the View overload. That overload chooses from the field name: "_id" is stored
 * as tags, names containing "_strikeout_" or "_visibility_" turn strikethrough or visibility on
 * when the value is "1", and any other field is shown as text.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.R;
import com.fentavik.grocery.db.DataSet;

/**
 * The DataSet-era bindView overloads of the helper that now stands as com.fentavik.lib.UIHelper.
 * They need the old DataSet stack, so this class stays out of the build with it.
 */
public class UIHelper extends com.fentavik.lib.UIHelper {
	
    /**
     * Here "_id" is matched case-sensitively and stored as a long tag instead of being shown; if
     * no child has this id, nothing happens.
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

    /**
     * A null lookup result is passed on, and the View overload ignores it.
     */
    public static void bindView(DataSet dataset, String fieldName, Activity activity, int viewId) {
    	View control = activity.findViewById(viewId);
        bindView(dataset, fieldName, control);
    }

    public static void bindView(DataSet dataset, String fieldName, View parentView, int viewId) {
        View control = parentView.findViewById(viewId);
        bindView(dataset, fieldName, control);
    }

    
    /**
     * The display value is read before the field name is checked, so it is fetched even for "_id",
     * strikeout and visibility fields.
     */
    public static void bindView(DataSet dataset, String fieldName, View control) {
        if (control != null) {
            String value = dataset.getFieldDisplayValue(fieldName);
            if ("_id".equalsIgnoreCase(fieldName)) {
            	// The id is set as the plain tag and again under the listview_row_id key, so it
            	// can still be read by that key if the plain tag is later replaced.
            	control.setTag(dataset.getId());
            	control.setTag(R.string.listview_row_id, dataset.getId());
            }
            else if (fieldName.contains("_strikeout_")) {
            	// Views that are not TextViews are left unchanged.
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

    /**
     * Unlike the other overloads, this one does not check the view for null.
     */
    public static void bindView(Cursor c, String columnName, View view) {
        String value = DataSet.getField(c, columnName);
        bindView(value, view);
    }
}
