/*
 * Adapts a flat MightyMenuItems list to a BaseAdapter. Each row's layout is chosen from the item's
 * style string through StyleLayouts. getView inflates that layout only when no view is passed in
 * for recycling. It then binds the title, comment and icon into the standard text1, text2 and icon
 * ids through a Scope. View-type numbers come from the same StyleLayouts, which lets the list
 * recycle rows of the same layout.
 */
package com.fentavik.lib.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fentavik.lib.MightyMenuItems;

public class MightyMenuAdapter extends BaseAdapter implements StyleConsts {
	protected StyleLayouts mStyleLayouts = new StyleLayouts();
	protected MightyMenuItems mItems;
	/**
	 * Only stored and returned here; nothing in this adapter reads it when building rows.
	 */
	boolean mIsPopup = false;
	
  public MightyMenuAdapter(MightyMenuItems items) {
    mItems = items;
  }

  public MightyMenuItems items()                  { return mItems; }
  public StyleLayouts layouts()                   { return mStyleLayouts; }
  public boolean                isPopup()         { return mIsPopup; }
  public void                   setIsPopup(boolean value) { mIsPopup = value; }

  /**
   * Android requires this count to cover every value getItemViewType returns and to stay fixed
   * once the adapter is attached, so all styles should be registered in layouts before then.
   */
  public int getViewTypeCount() {
    int result = mStyleLayouts.size();
    return result;
  }

  /**
   * The style is mapped to a type number, so rows with the same style can reuse each other's
   * views.
   */
  public int getItemViewType(int position) {
    MightyMenuItems.MenuItem item = getItem(position);
    String style = item.style();
    int result = layouts().getViewType(style);
    return result;
  }

  @Override
  public int getCount() {
    int result = mItems.size();
    return result;
  }

  @Override
  public MightyMenuItems.MenuItem getItem(int position) {
    return mItems.get(position);
  }

  public long getItemId(int position) {
    // The position doubles as the id, so ids follow row order and not item identity.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    MightyMenuItems.MenuItem item = getItem(position);
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    
    int layoutId = layouts().getLayoutId(item.style());

    View view = null;
    if (convertView == null) {
      // Inflating with a null parent skips the layout params of the XML root view.
      view = inflater.inflate(layoutId, null);
    }
    else {
      view = convertView;
    }

    // A new ScopeOfView is built on every call, so control lookups are not cached across recycled
    // rows.
    Scope binder = new Scope.ScopeOfView(view);
    binder.ctrl(android.R.id.text1).setText(item.title());
    binder.ctrl(android.R.id.text2).setText(item.comment());
    binder.ctrl(android.R.id.icon).setImage(item.icon());

    return view;
  }
}
