/*
 * Static view helpers for list rows and edit forms. It binds entity fields to list controls
 * according to markers in the field name, shows the second column wrapper only when its text
 * fields hold content, maps a check state to theme attributes, and swaps control backgrounds to
 * mark invalid input. The highlight overloads that take an Activity look up the view and hand it
 * to the View-based versions, which turn theme attributes into drawables through Rx.getDrawableId.
 * isScreenHasSmallHeight combines screen size, a debug setting and orientation.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.R;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;

public class UIHelperMG extends UIHelper implements EntityFields
{
	public static interface OnSelectorChanged
	{
		public abstract void onSelectNewId(long id);
	}

	/**
	 * Picks a binding from the field name: "_id" stores the row and its id as tags, and a name
	 * containing "_strikeout_" or "_visibility_" treats the formatted value "1" as true and
	 * anything else as false. Every other field passes its formatted text to the inherited binder,
	 * and a null control is ignored. For example, field "x_strikeout_y" with value "1" on a
	 * TextView strikes the text, while on a non-TextView nothing happens.
	 */
	public static void bindView(Entity row, String fieldName, View listCtrl)
	{
		if (listCtrl == null)
			return;

		String value = row.formatField(fieldName);
		
		if("_id".equalsIgnoreCase(fieldName))
		{
			// the row entity and its id are kept as tags of the control
			listCtrl.setTag(row);
			// The keyed tag holds the id apart from the plain tag, which holds the whole entity,
			// so a reader can fetch either one.
			listCtrl.setTag(R.string.listview_row_id, row.getId());
		}
		else if (fieldName.contains("_strikeout_"))
		{
			if (listCtrl instanceof TextView)
				UIHelper.strikeout((TextView) listCtrl, value.equals("1"));
		}
		else if (fieldName.contains("_visibility_"))
		{
			showView(listCtrl, value.equals("1"));
		}
		else
		{
			UIHelper.bindView(value, listCtrl);
		}
	}

	/**
	 * Make visible columnWrapper2 only when it has nested visible controls.
	 * 
	 * @param view
	 */
	public static void takeCareOfColumnWrapper2(View view)
	{
		TextView text3 = (TextView) view.findViewById(R.id.text3);
		TextView text4 = (TextView) view.findViewById(R.id.text4);
		// A missing view or empty text counts as not visible, so the wrapper shows when at least
		// one of the two fields has text, whatever their own visibility flags are.
		boolean t3Visible = ((text3 != null) && (!TextUtils.isEmpty(text3.getText())));
		boolean t4Visible = ((text4 != null) && (!TextUtils.isEmpty(text4.getText())));

		UIHelper.showView(view.findViewById(R.id.ColumnWrapper2), t3Visible || t4Visible);
	}

	public static int getCheckResourceInt(boolean isChecked)
	{
		// Returns a theme attribute id, not a drawable id, so callers must resolve it against a
		// theme.
		return isChecked ? R.attr.listCheckYes : R.attr.listCheckNo;
	}

	public static String getCheckResourceString(boolean isChecked)
	{
		// Gives the attribute id as a decimal string for places that store values as text.
		return String.valueOf(getCheckResourceInt(isChecked));
	}

	public static void showFieldHighlight(Activity activity, int ctrlId, int backgroundResId)
	{
		View view = activity.findViewById(ctrlId);
		if (view == null)
			return;

		showFieldHighlight(view, backgroundResId);
	}

	public static void showFieldHighlight(View view, int highlightCssStyle)
	{
		// The style argument is a theme attribute, which is resolved to a drawable resource for
		// this view before it is applied.
		int res = Rx.getDrawableId(view, highlightCssStyle);
		view.setBackgroundResource(res);
	}

	public static void showFieldHighlight(Activity activity, int ctrlId, boolean isHighlight)
	{
		View view = activity.findViewById(ctrlId);
		// No null check is needed here because showFieldHighlightLeft ignores a null view.
		showFieldHighlightLeft(view, isHighlight);
	}

	/***
	 * Shows the invalid input highlighting for control
	 * 
	 * @param view
	 * @param isHighlight
	 */
	public static void showFieldHighlightLeft(View view, boolean isHighlight)
	{
		if (view == null)
			return; // possible

		int resRed = Rx.getDrawableId(view, R.attr.editRedAreaBackground);
		int resLeft = Rx.getDrawableId(view, R.attr.editLeftAreaBackground);

		// The red background marks invalid input; otherwise the normal left-area background is
		// restored.
		view.setBackgroundResource(isHighlight ? resRed : resLeft);
	}

	/**
	 * Shows invalid input highlighting for control
	 * 
	 * @param view
	 * @param isHighlight
	 */
	public static void showFieldHighlightRight(View view, boolean isHighlight)
	{
		if (view == null)
			return; // possible

		int resRed = Rx.getDrawableId(view, R.attr.editRedAreaBackground);
		int resLeft = Rx.getDrawableId(view, R.attr.editRightAreaBackground);
		
		view.setBackgroundResource(isHighlight ? resRed : resLeft);
	}

	public static void showFieldHighlightRight(Activity activity, int ctrlId, boolean isHighlight)
	{
		View view = activity.findViewById(ctrlId);
		showFieldHighlightRight(view, isHighlight);
	}

	public static void showFieldHighlightColor(View view, boolean isHighlight, int color)
	{
		if (view == null)
			return;

		if (isHighlight)
			view.setBackgroundColor(color);
		else
			view.setBackgroundDrawable(null);
	}

	public static void showFieldHighlight(Activity activity, int ctrlId, boolean isHighlight, int color)
	{
		View view = activity.findViewById(R.id.StockWrapper);
		showFieldHighlightColor(view, isHighlight, color);
	}

	public static void fixKeyboardPan(Activity ct)
	{
		View v = ct.getCurrentFocus();
		// Acts only when the focused view is an ad view, which is made non-focusable. A null focus
		// fails the instanceof test, so nothing happens.
		if ((v instanceof AdView))
			v.setFocusable(false);
	}

	public static boolean isScreenHasSmallHeight()
	{
		float dpHeight = UIHelper.pxToDp(getScreenHeight());
		float dpWidth = UIHelper.pxToDp(getScreenWidth());
		
		// The smaller dimension decides: a 360x640 dp screen gives 360, which counts as small,
		// while 600x960 dp gives 600, which does not.
		boolean result = Math.min(dpHeight, dpWidth) < 500; 
		
		// The debug setting forces the size test to pass, but landscape orientation is still
		// required.
		if(SettingsNew.isDebug().get())
			result = true;
		
		return result && UIHelper.isLandscape();
	}

}
