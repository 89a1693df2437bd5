/*
 * Feeds a list view from an EntityList held in a promise and tracks one pending refresh request at
 * a time. list() is read on every getCount and getItem call and gives an empty list until the
 * promise has resolved. setRequest runs a ListingRequest and, when it finishes, re-sets the
 * promise so the view is notified. getView recycles rows through a Scope.ScopeOfRow kept as the
 * view tag. Subclasses shape rows through the create and bind hooks and through action buttons
 * whose clicks map back to items by position tags.
 */
package com.fentavik.grocery.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.EntityTreeAdapter;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.ui.Scope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class EntityListAdapter extends BaseAdapter {
	final int mLayoutId;
	Promise<EntityList<Entity>> mListPromise;
	/**
	 * Non-null while a refresh is in flight. isBusy reports this, and setRequest uses it to decide
	 * whether a new request is dropped or replaces the current one.
	 */
	EntityTreeAdapter.ListingRequest mCurrentRefreshRequest;
	boolean mIsEditMode;

	public EntityListAdapter() {
		this(android.R.layout.simple_list_item_1);
	}
	
	public EntityListAdapter(int resourceId) {
		mLayoutId = resourceId;
	}
	
	public boolean isBusy() {
		return mCurrentRefreshRequest != null;
	}
	
	/**
	 * Returns a fresh empty list when no promise is set or it is still resolving, so getCount is 0
	 * then. Otherwise a fetchable list is fully fetched first, on every call.
	 */
	public EntityList<Entity> list() {
		EntityList<Entity> res = null;
		if (mListPromise == null || mListPromise.isResolving()) {
			res = new EntityList<Entity>();
		} else {
			res = mListPromise.get();
			if (res.isFetchable()) {
				res.fetchAll();
			}
		}
		return res;
	}

	public void setPromise(Promise<EntityList<Entity>> p) {
		mListPromise = p;
		notifyDataSetChanged();
	}
	
	public Promise<EntityList<Entity>> promise() {
		return mListPromise;
	}
	
	public void discardDirtyRefresh() {
		if (mCurrentRefreshRequest != null) {
			mCurrentRefreshRequest.discard();
			mCurrentRefreshRequest = null;
		}
	}

	/**
	 * A pending request that has not started wins, and the new one is dropped. A started one is
	 * discarded and replaced. For example, if A has started and B arrives, A is discarded, B
	 * becomes current, and A's callback later returns early.
	 */
	public void setRequest(final EntityTreeAdapter.ListingRequest request) {
		final Timing t = new Timing();
		if (mCurrentRefreshRequest != null) {
			if (!mCurrentRefreshRequest.isStarted()) {
				//current refresh delayed, ignore this one
				return;
			}
			//current refresh is started, discard, new one can be delayed...
			mCurrentRefreshRequest.discard();
		} 
		mCurrentRefreshRequest = request;
		final EntityListAdapter adapter = this;
		// The callback reads the adapter's own promise, not a value from the request. It clears
		// mCurrentRefreshRequest only if no newer request replaced it, then calls setPromise to
		// notify the view.
		request.run().then(new Promise.PromisedRunnable<EntityList<Entity>>() {
			@Override
			public void run() {
				if (request.isDiscarded() || promise().get() == null) {
					MightyLog.g("List refresh request discarded [%s] via EntityListAdapter", t);
					return;
				}
				
				if (mCurrentRefreshRequest == request) {
					mCurrentRefreshRequest = null;
				}
				
				adapter.setPromise(promise());
				String info = "List refreshed in %s size [%s] via EntityListAdapter";
				MightyLog.g(info, t, promise().get().sizeTotal());
			}
		});
	}
	
	@Override
	public int getCount() {
		return list().size();
	}

	@Override
	public Entity getItem(int position) {
		return list().get(position);
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public long getItemId(int position) {
		return getItem(position).id().getLong(0L);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Entity item = getItem(position);
		Scope.ScopeOfRow binder = null;
		
		// On new rows only, the steps run in this order: onBeforeCreateView, inflate, onCreateView
		// with the new binder, set the tag, onAfterCreateView. onBindItem runs for both new and
		// recycled rows.
		if (convertView == null) {
			onBeforeCreateView(parent.getContext());
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayoutId, null);
			binder = new Scope.ScopeOfRow(convertView);
			onCreateView(binder, inflater);
			convertView.setTag(binder);			
			onAfterCreateView(parent.getContext());
		} else {
			binder = (Scope.ScopeOfRow) convertView.getTag();
		}
		
		onBindItem(binder, item, position);
		return convertView;
	}
	
	protected void onBeforeCreateView(Context cxt) { }
	protected void onAfterCreateView(Context cxt) { }
	protected void onCreateView(Scope.ScopeOfRow binder, LayoutInflater inflater) {
	}

	protected void onBindItem(Scope.ScopeOfRow binder, Entity item, int position) {
		binder.ctrl(android.R.id.text1).text().set(item.getNameForUI());
		
		if (item.hasField("details")) {
			binder.ctrl(android.R.id.text2).text().set(item.field("details").get());
		}
		
		// Tags every action child with the row position so addAction's click listener can find the
		// item. A recycled row takes the tag of its new position.
		Scope.Control actions = binder.ctrl(R.id.RowActions);
		if (actions.isViewGroup()) {
			ViewGroup vg = actions.asViewGroup();
			for (int i = 0; i < vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				v.setTag(position);
			}
		}
	}
	
	public void addAction(final Scope.ScopeOfRow binder, final int resId, LayoutInflater inflater) {
		View actionView = createActionButton(binder, resId, inflater);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				Entity item = getItem(position);
				onActionClick(resId, item, position);
			}
		});
	}
	
	/**
	 * The button is inflated inside a holder layout, given resId as its view id and detached,
	 * because a view can have only one parent. It is added to RowActions only when that control is
	 * a ViewGroup; otherwise it is returned unattached.
	 */
	public static View createActionButton(final Scope.ScopeOfRow binder, int resId, LayoutInflater inflater) {
		ViewGroup holder = (ViewGroup) inflater.inflate(R.layout.list_row_actions, null);
		Scope.ScopeOfView scope = new Scope.ScopeOfView(holder);
		View actionView = scope.ctrl(R.id.RowActionImageButton).setImage(resId).view();
		actionView.setId(resId);
		holder.removeView(actionView);
		
		Scope.Control actions = binder.ctrl(R.id.RowActions);
		if (actions.isViewGroup()) {
			actions.asViewGroup().addView(actionView);
		}
		return actionView;
	}
	
	protected void onActionClick(int resId, Entity item, Integer position) {
	}

	public boolean isEditMode() {
		return mIsEditMode;
	}

	public void setEditMode(boolean mIsEditMode) {
		this.mIsEditMode = mIsEditMode;
		this.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		final Timing t = new Timing();
		super.notifyDataSetChanged();
		// The log runs when the posted runnable reaches the handler, so the timing covers the span
		// from the notification up to that point.
		ThisApp.handler().post(new Runnable() {
			@Override
			public void run() {
				MightyLog.g("List UI updated in: %s via EntityListAdapter", t);
			}
		});
	}
			
	Runnable onPromiseResolved = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
}
