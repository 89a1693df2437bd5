/*
 * Shows a two-level expandable list of database entities and keeps it in step with database
 * changes. Subclasses supply the group and child queries as promises and the entity classes to
 * watch. Groups load lazily on first access and children load per group id on first access, with
 * their promises cached in fields shared by the getters and the refresh path. When an observed
 * class changes, refresh() reloads the groups and every child list already loaded inside one
 * transaction. It then swaps the results in on the callback and calls notifyDataSetChanged.
 */
package com.fentavik.grocery.entities;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetContentObserver;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;
import com.renvatro.requests.DiscardableRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public abstract class EntityTreeAdapter<GroupClass extends Entity, ChildClass extends Entity> extends BaseExpandableListAdapter implements BindingScope.BindingScopeFieldChangeListener {

/**
 * Passed to every BindingScope.getView call, so group and child rows are bound in the same mode.
 */
protected boolean isEditMode;

protected Promise<EntityList<GroupClass>> mGroupPromise;

/**
 * Keyed by group id. The key set also records which groups have loaded children, and a refresh
 * reloads exactly those ids.
 */
protected Map<Long, Promise<EntityList<ChildClass>>> mChildPromises = new HashMap<Long, Promise<EntityList<ChildClass>>>();

/**
 * Carries the results of one refresh from the transaction to the callback in refresh(), where they
 * replace the adapter's promises as a whole.
 */
static class RefreshData<GroupClass extends Entity, ChildClass extends Entity> {
  protected Promise<EntityList<GroupClass>> refreshedGroupPromise;
  protected Map<Long, Promise<EntityList<ChildClass>>> refreshedChildPromises = new HashMap<Long, Promise<EntityList<ChildClass>>>(); 
}

public abstract static class BrowserRequest extends DiscardableRequest<CursorBrowser<Entity>> {}

public abstract static class ListingRequest extends DiscardableRequest<EntityList<Entity>> {}

/**
 * Reloads the group list and every child list cached when run() is called. A request that gets
 * discarded yields null, so its results are never applied.
 */
public class TreeRefreshRequest extends DiscardableRequest<RefreshData<GroupClass, ChildClass>> {
  MightyORM orm() {return TaltaLioApp.orm();}

  @Override
  public Promise<RefreshData<GroupClass, ChildClass>> run() {
    // The snapshot below reads mChildPromises, which the adapter uses on the UI thread, so it is
    // taken here rather than inside the transaction.
    ThisApp.shouldBeUIThread();
    // save open children list
    final Set<Long> openChildren = new HashSet<Long>();
    openChildren.addAll(mChildPromises.keySet());
    // create TransactionRunnable
    Promise<RefreshData<GroupClass, ChildClass>> promise = orm().inTransaction(new RenvaTro.TransactionRunnable<RefreshData<GroupClass, ChildClass>>("Reload tree") {
      public void run() {
        // A request discarded before the transaction starts loads nothing.
        if (isDiscarded())
          return;
        // Marks the request as started. refresh() relies on isStarted() to decide whether a
        // pending request can absorb a new change or must be replaced.
        start();
        RefreshData<GroupClass, ChildClass> data = new RefreshData<GroupClass, ChildClass>();
        try {
          data.refreshedGroupPromise = createGroupListPromise();
          // populate all open children with new lists from database
          for (long id : openChildren) {
            // The check runs before each child query, so a discarded request stops between queries
            // instead of loading every open group.
            if (isDiscarded())
              return;
            data.refreshedChildPromises.put(id, createChildListPromise(id));
          }
        } finally {
          // set null if this request is discarded to prevent applying the results to adapter
          promise().set(isDiscarded() ? null : data);
        }
      }
    });
  
    return promise;
  }
}

private MightyORM _orm;
public MightyORM orm() {return _orm;}

public EntityTreeAdapter(MightyORM orm) {
  this._orm = orm;
}

public Promise<EntityList<GroupClass>> groupPromise() {
  return mGroupPromise;
}

/**
 * Creates the group promise on first use, so the first getGroupCount call triggers the group
 * query.
 */
public EntityList<GroupClass> groups() {
  if (mGroupPromise == null)
    mGroupPromise = createGroupListPromise();
  return mGroupPromise.get();
}

/**
 * The first call for a group id creates and caches its child promise. Later calls reuse it until a
 * refresh replaces the whole map.
 */
public EntityList<ChildClass> children(long groupId) {
  Promise<EntityList<ChildClass>> promise = mChildPromises.get(groupId);
  if (promise == null) {
    promise = createChildListPromise(groupId);
    mChildPromises.put(groupId, promise);
  }
  return promise.get();
}

/**
 * The newest refresh request, or null when none is pending. It is cleared when its results are
 * applied or when discardDirtyRefresh runs.
 */
TreeRefreshRequest mCurrentRefreshRequest;

/**
 * Discards the pending refresh, so its callback logs a discard and leaves the adapter's data
 * unchanged.
 */
public void discardDirtyRefresh() {
  if (mCurrentRefreshRequest != null) {
    mCurrentRefreshRequest.discard();
    mCurrentRefreshRequest = null;
  }
}

public void refresh() {
  final Timing t = new Timing();
  
  // Coalesces bursts of changes. If the pending request has not started, it will read the latest
  // data anyway, so this call returns. A started request may already hold stale data, so it is
  // discarded and replaced.
  if (mCurrentRefreshRequest != null) {
    if (!mCurrentRefreshRequest.isStarted())
      return;
    mCurrentRefreshRequest.discard();
  }
  
  final TreeRefreshRequest request = this.mCurrentRefreshRequest = new TreeRefreshRequest(); 
  Promise<RefreshData<GroupClass, ChildClass>> promise = request.run();
  promise.then(new Promise.PromisedRunnable<RefreshData<GroupClass, ChildClass>>() {
    public void run() {
      // The callback applies results only when this request was not discarded and produced data.
      // Otherwise it only logs the elapsed time.
      if (!request.isDiscarded() && promise().get() != null) {
        // A newer request may already be current, so the field is cleared only when it still
        // points at this one.
        if (mCurrentRefreshRequest == request)
          mCurrentRefreshRequest = null;
        final RefreshData<GroupClass, ChildClass> data = promise().get();
        mGroupPromise = data.refreshedGroupPromise;
        // The map is replaced rather than merged. Child lists of groups not cached at snapshot
        // time are dropped here and load lazily on the next children() call.
        mChildPromises.clear();
        mChildPromises.putAll(data.refreshedChildPromises);
        notifyDataSetChanged();
        MightyLog.g("Tree refreshed in %s via EntityTreeAdapter", t);
      } else {
        MightyLog.g("Tree refresh request discarded [%s] via EntityTreeAdapter", t);
      }
   }
  });
}

protected abstract Promise<EntityList<GroupClass>> createGroupListPromise();

protected abstract Promise<EntityList<ChildClass>> createChildListPromise(long groupId);

@Override
public boolean hasStableIds() {
  return true;
}

@Override
public boolean isChildSelectable(int groupPosition, int childPosition) {
  return true;
}

@Override
public int getGroupCount() {
  return groups().size();
}

@Override
public GroupClass getGroup(int groupPosition) {
  return groups().get(groupPosition);
}

@Override
public long getGroupId(int groupPosition) {
  GroupClass group = getGroup(groupPosition);
  // A null group maps to id 0, which children() then uses as a group id.
  return group != null ? group.getId() : 0;
}

@Override
public int getChildrenCount(int groupPosition) {
  return children(getGroupId(groupPosition)).size();
}
@Override
public ChildClass getChild(int groupPosition, int childPosition) {
  return children(getGroupId(groupPosition)).get(childPosition);
}

@Override
public long getChildId(int groupPosition, int childPosition) {
  ChildClass child = getChild(groupPosition, childPosition);
  return child != null ? child.getId() : 0;
}

@Override
public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
  GroupClass e = getGroup(groupPosition);
  View view = BindingScope.getView(e, groupPosition, convertView, parent, this, isEditMode, true);

  BindingScope scope = BindingScope.scopeOf(view);
  // The expand/collapse icon is set on every call because a recycled convertView may carry the
  // icon of another group.
  scope.setImage(android.R.id.icon, isExpanded ? R.attr.listIconCollapse : R.attr.listIconExpand);
  return view;
}

@Override
public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
  ChildClass e = getChild(groupPosition, childPosition);
  View view = BindingScope.getView(e, groupPosition, convertView, parent, this, isEditMode, true);
  return view;
}

@Override
public void onBindingScopeFieldChanged(Entity dataset, Map<String, SweetField> changesMap) {
}

/**
 * Any change notification for an observed entity class triggers refresh(). Bursts of notifications
 * are coalesced there.
 */
SweetContentObserver observer = new SweetContentObserver(ThisApp.handler()) {
  @Override
  public void onChangeEx(boolean selfChange, Uri uri) {
    super.onChangeEx(selfChange, uri);
    MightyLog.i("Refresh: EntityTreeAdapter [" + observerUniqueId + "]: Initiate refresh of " + uri);
    refresh();
  }
};

protected abstract Class<?>[] getObservedEntityClasses();

/**
 * Registers the one shared observer once for each class from getObservedEntityClasses, naming each
 * registration after the class's simple name.
 */
protected void registerObservers() {
  Class<?>[] acceptableEntityClasses = getObservedEntityClasses();
  for (Class<?> c: acceptableEntityClasses) {
    String name = "EntityListAdapter: " + c.getSimpleName();
    @SuppressWarnings("unchecked")
    Class<? extends Entity> ec = (Class<? extends Entity>) c;
    orm().tower().registerContentObserverSafe(ec, observer, name);
  }
}

@Override
public void registerDataSetObserver(DataSetObserver observer) {
  super.registerDataSetObserver(observer);
  // Registration happens whenever a list view attaches a DataSetObserver, so database watching
  // follows the adapter's attachment.
  registerObservers();
}

@Override
public void unregisterDataSetObserver(DataSetObserver observer) {
  super.unregisterDataSetObserver(observer);
  orm().tower().unregisterContentObserver(this.observer);
}

}
