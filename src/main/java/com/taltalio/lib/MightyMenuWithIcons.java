/*
 * Supplies a dialog menu whose rows can carry an icon and a comment, plus the list adapter that
 * TaltaLioMenu also builds. The menu copies its icon size into the adapter only when the adapter
 * is created, so setIconSize has to come first to take effect. The plain addItem overloads funnel
 * into the icon-aware ones. Those add the row through the base class and then decorate the stored
 * item at the returned position.
 */
package com.taltalio.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ui.MightyMenuAdapter;

public class MightyMenuWithIcons extends TaltaLioMenu
{
	protected int mIconSizeDp;

	public MightyMenuWithIcons(int stringId)
	{
		// With a null activity, the adapter's setTheme can only reach the parent view's context.
		this(null, stringId);
	}

	public MightyMenuWithIcons(Activity activity, int stringId)
	{
		super(activity, stringId);
	}

	public MightyMenuWithIcons(Activity activity, String title)
	{
		super(activity, title);
	}

	@Override
	protected MightyMenuWithIcons.TaltaLioMenuAdapter onCreateAdapter()
	{
		// Starts from TaltaLioMenu's adapter and turns on compact rows and icons.
		TaltaLioMenuAdapter adapter = super.onCreateAdapter();
		adapter.mIsCompactRows = true;
		adapter.mIsShowIcons = true;
		adapter.setIconSize(mIconSizeDp);
		return adapter;
	}

	static public class TaltaLioMenuAdapter extends MightyMenuAdapter
	{
		protected Activity mActivity;
		protected int mIconSizeDp;
		protected boolean mIsLargeIcons = false;
		protected boolean mIsCompactRows;
		protected boolean mIsShowIcons = true;

		public TaltaLioMenuAdapter(Activity activity,
				MightyMenuItems items)
		{
			super(items);
			mActivity = activity;
			layouts().setItemLayoutId(R.layout.list_row_simple);
			// TaltaLioMenu.onCreateAdapter replaces this section layout right after construction.
			layouts().setSectionLayoutId(R.layout.item_row_group);
		}
		public void setIconSize(int iconSizeDp)
		{
			mIconSizeDp = iconSizeDp;
		}
		protected Activity activity()
		{
			return mActivity;
		}
		public boolean isLargeIcons()
		{
			return mIsLargeIcons;
		}
		public void setLargeIcons(boolean isLargeIcons)
		{
			mIsLargeIcons = isLargeIcons;
		}
		public void setCompactRows(boolean isCompactRows)
		{
			mIsCompactRows = isCompactRows;
		}
		public void setShowIcons(boolean showIcons)
		{
			mIsShowIcons = showIcons;
		}
		@Override
		public long getItemId(int position)
		{
			// Ids are plain row positions, so row 3 has id 3.
			return position;
		}
		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Popup rows are inflated under Theme3. The finally block restores the app's current
			// design theme even if inflation throws, and it does so for non-popup rows too.
			if (isPopup())
			{
				Context theme = parent.getContext();
				setTheme(theme, R.style.Theme3);
			}
			try
			{
				return super.getView(position, convertView, parent);
			}
			finally
			{
				setTheme(parent.getContext(), DesignThemeManager.getCurrentTheme());
			}
		}
		protected void setTheme(Context context, int theme)
		{
			// The theme goes to the activity when there is one, and separately to the given
			// context when that context is a ContextThemeWrapper.
			if (activity() != null)
				activity().setTheme(theme);
			 if (context instanceof android.view.ContextThemeWrapper)
				 ((android.view.ContextThemeWrapper) context).setTheme(theme);
		}
	}
	
	@Override
	protected void setItems(AlertDialog.Builder builder)
	{
		// A plain list dialog drawn by the icon adapter, with taps going to the base listener.
		builder.setAdapter(adapter(), getListener());
	}
	public int addItem(String title, int titleStringId, int iconId, String description, Runnable action)
	{
		// super.addItem reaches the base implementation directly rather than the override below,
		// which would call back into this method. The returned position indexes mMenuItems.
		int menuPos = super.addItem(title, titleStringId, action);
		MightyMenuItems.MenuItem newItem = mMenuItems.get(menuPos);
		newItem.comment(description).icon(iconId);
		return menuPos;
	}

	/*
	 * Set size of icons.
	 */
	public void setIconSize(int sizeDp)
	{
		mIconSizeDp = sizeDp;
	}

	public int addItem(int labelResourceId, int iconResourceId, String comment, Runnable action)
	{
		// The resource id is kept as the item's string id next to its resolved text.
		String name = Rx.string(labelResourceId);
		int stringId = labelResourceId;
		int menuPos = super.addItem(name, stringId, action);
		MightyMenuItems.MenuItem newItem = mMenuItems.get(menuPos);
		newItem.comment(comment).icon(iconResourceId);
		return menuPos;
	}

	@Override
	public int addItem(String title, int titleStringId, Runnable action)
	{
		// Plain rows get icon 0 and no comment.
		return addItem(title, titleStringId, 0, null, action);
	}

	@Override
	public void addItem(int labelResourceId, Runnable action)
	{
		addItem(labelResourceId, 0, null, action);
	}
}
