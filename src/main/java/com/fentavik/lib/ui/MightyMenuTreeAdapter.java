/*
 * Adapts a two-level MightyMenuItems tree to an ExpandableListView. Top-level items are groups,
 * and each item's submenu holds its children; separate StyleLayouts pick the group and child
 * layouts by style. Group rows get expand and collapse buttons that toggle the group through a
 * weakly held list. setList posts a pass that expands every item marked expanded and scrolls to
 * the first of them. Both kinds of row bind title, comment and icon into the standard text1, text2
 * and icon ids through bindView.
 */
package com.fentavik.lib.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.EntityListAdapter;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;

import java.lang.ref.WeakReference;

public class MightyMenuTreeAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Held weakly so the adapter does not keep the list view alive. list() returns null when the
	 * list was never set or has been collected.
	 */
	protected WeakReference<ExpandableListView> mListRef;
	protected StyleLayouts mGroupLayouts = new StyleLayouts();
  protected StyleLayouts mChildLayouts = new StyleLayouts();
  
  protected MightyMenuItems mItems;
	
  public MightyMenuTreeAdapter(MightyMenuItems items) {
    mItems = items;
  }

  public MightyMenuItems         items()        { return mItems; }
  public StyleLayouts groupLayouts()          { return mGroupLayouts; }
  public StyleLayouts childLayouts()          { return mChildLayouts; }
  public ExpandableListView list() {
  	return mListRef == null ? null : mListRef.get();
  }
  public void setList(final ExpandableListView list) {
  	mListRef = new WeakReference<ExpandableListView>(list);
  	// A null list still replaces the old reference before returning, so afterwards expand buttons
  	// fall back to a toast.
  	if (list == null)
  		return;
  	
  	// The post delays expansion until the handler next runs, after the caller has returned.
  	ThisApp.handler().post(new Runnable() {
			@Override public void run() {
				// Stays -1 when no item is marked expanded, which skips the scroll and selection
				// below.
				int firstGroup = -1;
				
				for (MightyMenuItems.MenuItem mi : items()) {
					if (!mi.expanded())
						continue;
					
					// Group positions equal item indexes because getGroup reads mItems by
					// position.
					int groupPosition = items().indexOf(mi);
					list.expandGroup(groupPosition);
					if (firstGroup < 0)
						firstGroup = groupPosition;
				}
				
				if (firstGroup >= 0) {
					// Scrolls the first expanded group to an offset of 0 dp from the top and
					// selects it. For example, if items 2 and 5 are expanded, both open and group
					// 2 goes to the top.
					list.setSelectionFromTop(firstGroup, UIHelper.dpToPixels(0));
					list.setSelectedGroup(firstGroup);	
				}
			}
		});
  }
  
  @Override
  public boolean hasStableIds() {
    return true;
  }
  
  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  //--- Parent
  @Override
  public int getGroupCount() {
    return mItems.size();
  }

  @Override
  public MightyMenuItems.MenuItem getGroup(int groupPosition) {
    return mItems.get(groupPosition);
  }

  public long getGroupId(int groupPosition) {
    return getGroup(groupPosition).id();
  }
  
  @Override
  public int getGroupTypeCount() {
    int result = groupLayouts().size();
    return result;
  }
  
  @Override
  public int getGroupType(int groupPosition) {
    MightyMenuItems.MenuItem item = getGroup(groupPosition);
    String style = item.style();
    int result = groupLayouts().getViewType(style);
    return result;
  }

  @Override
  public View getGroupView(int position, boolean expanded, View convertView, ViewGroup parent) {
    MightyMenuItems.MenuItem item = getGroup(position);

    Scope.ScopeOfRow binder = null;
    View rowView = convertView;
    if (rowView != null) {
    	// Rows built below carry their ScopeOfRow as a tag, and this cast relies on that.
    	binder = (Scope.ScopeOfRow) rowView.getTag();
      int viewType = getGroupType(position); 
      // A recycled row with another view type is thrown away only when isCompatibleWithApi(8)
      // returns false; otherwise the row is reused as given.
      if (binder.viewType != viewType && !GenericUtils.isCompatibleWithApi(8)) {
        rowView = null;
      }
    }
    if (rowView == null) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      int layoutId = groupLayouts().getLayoutId(item.style());
      rowView = inflater.inflate(layoutId, null);
      binder = new Scope.ScopeOfRow(rowView);
      // The view type is stored on the binder so a later recycle can compare it against the new
      // position's type.
      binder.viewType = getGroupType(position);  
      rowView.setTag(binder);
      
      // The expand and collapse buttons are created once per inflated row; recycled rows keep the
      // buttons they already have.
      EntityListAdapter.createActionButton(binder, R.attr.listIconExpand, inflater);
      EntityListAdapter.createActionButton(binder, R.attr.listIconCollapse, inflater);
    }

    bindView(item, rowView);
    
    // Groups without children show neither button; a group with children shows exactly one, chosen
    // by whether it is expanded.
    boolean hasChildren = getChildrenCount(position) > 0;
    Scope.Control expandCtrl = binder.ctrl(R.attr.listIconExpand);
    Scope.Control collapseCtrl = binder.ctrl(R.attr.listIconCollapse);
    
    expandCtrl.show(hasChildren && !expanded);
    collapseCtrl.show(hasChildren && expanded);
    
  	// Both buttons get the same toggling listener, which reads the list's live state rather than
  	// the expanded flag passed in here.
  	expandCtrl.onClick().set(getExpandListener(position));
  	collapseCtrl.onClick().set(getExpandListener(position));
  	
    return rowView;
  }
  
  /**
   * Builds a click listener that expands or collapses a group depending on the state the list
   * reports at click time.
   */
  protected View.OnClickListener getExpandListener(final int groupPosition) {
  	return new View.OnClickListener() {
			@Override public void onClick(View v) {
				ExpandableListView list = list();
				// With no list reference, a click only shows a toast and changes nothing.
				if (list != null) {
					boolean isExpanded = list.isGroupExpanded(groupPosition);
					if (isExpanded) {
						list.collapseGroup(groupPosition);
					}
					else {
						list.expandGroup(groupPosition);	
					}
				}  
				else {
					UIHelper.toast("Expand");
				}
			}
		};
  }

  //--- Child
  @Override
  public int getChildrenCount(int groupPosition) {
    // A group's children are its submenu; getChild, getChildId and getChildType all index into it
    // in the same way.
    return getGroup(groupPosition).submenu().size();
  }
  
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).submenu().get(childPosition);
	}

	@Override
  public long getChildId(int groupPosition, int childPosition) {
    return getGroup(groupPosition).submenu().get(childPosition).id();
  }
  
  @Override
  public int getChildTypeCount() {
    // Every value getChildType returns must be below this count, so all child styles need
    // registering before the adapter is attached.
    int result = childLayouts().size();
    return result;
  }
  
  @Override
  public int getChildType(int groupPosition, int childPosition) {
    MightyMenuItems.MenuItem item = getGroup(groupPosition).submenu().get(childPosition);
    return childLayouts().getViewType(item.style());
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    MightyMenuItems.MenuItem item = getGroup(groupPosition).submenu().get(childPosition);
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    
    int layoutId = childLayouts().getLayoutId(item.style());

    View view = null;
    // A recycled convertView is reused as it is, with no view-type check like the one in
    // getGroupView.
    if (convertView == null) {
      view = inflater.inflate(layoutId, null);
    }
    else {
      view = convertView;
    }

    bindView(item, view);

    return view;
  }
  
  //--- Commons
  protected View bindView(MightyMenuItems.MenuItem item, View view) {
  	Scope binder = new Scope.ScopeOfView(view);
    binder.ctrl(android.R.id.text1).setText(item.title());
    binder.ctrl(android.R.id.text2).setText(item.comment());
    binder.ctrl(android.R.id.icon).setImage(item.icon());

    return view;
  }
  
}
