/*
 * Connects one entity to one row view or activity. setEntity collects the applicable bindings from
 * the ORM and lets each fill a shared field-to-view map. bindListingRow or bindEditActivity then
 * pushes field values into the mapped views and runs each binding's own hook. The scope listens
 * for field changes on its entity, rebinds, and forwards the change to an optional weakly held
 * listener. Views carry the scope through a weak tag while the activity lifecycle keeps it alive,
 * and getView is the list-adapter entry that creates or reuses a scope per recycled row.
 */
package com.renvatro.main;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.AnimationManager;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.app.ActivityLifeCycle;
import com.fentavik.lib.app.LifeCycle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BindingScope implements Entity.OnFieldChangeListener {
	public View mView;
	public int position;
	public boolean isEditMode;

	public interface BindingScopeFieldChangeListener {
		public void onBindingScopeFieldChanged(Entity entity, Map<String, SweetField> changedFields);
	}
	public Activity activity;

	private RenvaTro _orm;
	protected Entity entity;
	public boolean isTree;
	/**
	 * Filled by every applicable binding through addBinding; clearBindings does not empty it, so
	 * mappings from this scope's earlier entities remain and are bound again.
	 */
	protected Binding.BindingMap mapFieldToCtrl = new Binding.BindingMap();
	/**
	 * Hits and misses of findViewById are cached for the scope's lifetime and are not cleared
	 * here, so lookups assume mView and activity keep the same view hierarchy.
	 */
	Map<Integer, View> cachedViews = new HashMap<Integer, View>();
	Set<Integer> missingViews = new HashSet<Integer>();
	/**
	 * LinkedHashSet keeps the ORM's binding order for the hook calls and drops a binding added
	 * twice.
	 */
	Set<Binding<? extends Entity>> thisEntityBindings = new LinkedHashSet<Binding<? extends Entity>>();

	public BindingScope(final RenvaTro orm) {
		_orm = orm;
	}
	public RenvaTro orm() {
		return _orm;
	}
	public View view() {
		return mView;
	}
	public void setView(View view) {
		mView = view;
	}
	@Override
	public String toString() {
		return "Entity: " + entity + "\nMappings: " + mapFieldToCtrl;
	}

	public View findViewById(int viewId) {
		View result;
		// A view id that was not found once returns null without searching again.
		if (missingViews.contains(viewId)) {
			result = null;
		} else {
			result = cachedViews.get(viewId);
			if (result == null) {
				if (mView != null)
					result = mView.findViewById(viewId);
				// When activity is set, its result replaces the mView result, even when the
				// activity lookup returns null.
				if (activity != null)
					result = activity.findViewById(viewId);
				if (result == null) {
					missingViews.add(viewId);
				} else {
					cachedViews.put(viewId, result);
				}
			}
		}
		return result;
	}

	/**
	 * The view tag holds only this weak reference so a view does not keep its scope alive;
	 * assignScopeToView registers a strong reference with the activity lifecycle instead.
	 */
	final WeakReference<BindingScope> mWeakThis = new WeakReference<BindingScope>(this);
	public Entity entity() {
		return entity;
	}
	public void setEntity(Entity newEntity) {
		// The listener is moved off the old entity only when a different entity arrives; passing
		// null detaches it and leaves the previous bindings in place.
		if (entity != null && newEntity != entity)
			entity.removeFieldChangeListener(this);
		entity = newEntity;
		if (entity != null) {
			entity.addFieldChangeListener(this);
			// Bindings are chosen again for every new entity, since different entity classes match
			// different Binding types.
			clearBindings();
			for (Binding<? extends Entity> binding : orm().bindings()) {
				Entity e = entity;
				if (binding.isApplicable(e, this))
					addBinding(binding);
			}
		}
	}
	public AnimationManager getAnimationManager() {
		return AnimationManager.instance();
	}
	WeakReference<BindingScopeFieldChangeListener> listenerOfFieldChanges;
	@Override
	public void onFieldChanged(Entity entity, Map<String, SweetField> changedFields) {
		// Rows are rebound when a view is attached and edit screens when an activity is set; both
		// run if both are set.
		if (this.entity != null) {
			if (mView != null) {
				bindListingRow();
			}
			if (activity != null) {
				bindEditActivity();
			}
			// The listener is held weakly, so the caller must keep its own reference or
			// notifications stop once it is collected.
			if (listenerOfFieldChanges != null && listenerOfFieldChanges.get() != null) {
				BindingScopeFieldChangeListener listener = listenerOfFieldChanges.get();
				listener.onBindingScopeFieldChanged(entity, changedFields);
			}
		}
	}
	public void setFieldChangeListener(BindingScopeFieldChangeListener listener) {
		listenerOfFieldChanges = new WeakReference<BindingScopeFieldChangeListener>(listener);
	}

	public void addBinding(Binding<? extends Entity> binding) {
		thisEntityBindings.add(binding);
		// The map is lent to the binding only for populateBindingsX; finally resets it to null
		// even when population throws.
		binding.workWith(mapFieldToCtrl);
		try {
			binding.populateBindingsX(this);
		} finally {
			binding.workWith(null);
		}
	}

	public void clearBindings() {
		thisEntityBindings.clear();
	}
	public void bindListingRow() {
		try {
			// Generic field binding runs first, so the bindings' hooks can overwrite what it set.
			internalBindEntityScope(entity);
			for (Binding<? extends Entity> b : thisEntityBindings) {
				b.bindListingRowX(entity, this);
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	public void bindEditActivity() {
		try {
			Timing t = new Timing();
			internalBindEntityScope(entity);
			for (Binding<? extends Entity> b : thisEntityBindings) {
				b.bindEditActivityX(entity, this);
			}
			MightyLog.g("Finished binding activity [%s] in %s via BindingScope.bindEditActivity", activity, t, GenericUtils.stacktrace());
		} catch (Throwable e) {
			throw e;
		}
	}
	protected void internalBindEntityScope(Entity entity) {
		// The whole row view is bound to the entity's id before the per-field views are.
		bindView(mView, entity, EntityFields.ID);

		for (String fieldName : mapFieldToCtrl.keySet()) {
			for (Integer viewId : mapFieldToCtrl.get(fieldName)) {
				bindView(viewId, entity, fieldName);
				View ctrl = findViewById(viewId);
				// Only views mapped to the id field get the scope tag, which lets their handlers
				// call scopeOf on the view.
				if (ctrl != null && TextUtils.equals(EntityFields.ID, fieldName))
					assignScopeToView(ctrl);
			}
		}
	}
	public void setImage(int viewId, int resId) {
		UIHelper.setImage(findViewById(viewId), resId);
	}
	public void setImageResource(int viewId, int resId) {
		UIHelper.setImageResource(findViewById(viewId), resId);
	}
	public void showView(int viewId, boolean visible) {
		UIHelper.showView(findViewById(viewId), visible);
	}
	public void showViewOrInvisible(int viewId, boolean visible) {
		UIHelper.showViewOrInvisible(findViewById(viewId), visible);
	}
	public void showView(View view, boolean visible) {
		UIHelper.showView(view, visible);
	}
	public void bindView(int viewId, String value) {
		UIHelper.bindView(value, findViewById(viewId));
	}
	public void bindView(int viewId, int textResId) {
		UIHelper.bindView(textResId, findViewById(viewId));
	}
	public void setBold(int viewId, boolean value) {
		UIHelper.setBold(findViewById(viewId), value);
	}
	public void setClickable(int viewId, boolean value) {
		UIHelper.setClickable(findViewById(viewId), value);
	}
	public void bindView(int viewId, Entity entity, String fieldName) {
		final View view = findViewById(viewId);
		UIHelperMG.bindView(entity, fieldName, view);
	}
	public void bindView(View view, Entity entity, String fieldName) {
		UIHelperMG.bindView(entity, fieldName, view);
	}
	public void setProgress(int viewId, int progress) {
		UIHelper.setProgress(findViewById(viewId), progress);
	}
	public void showFieldHighlightColor(int viewId, boolean value, int color) {
		UIHelperMG.showFieldHighlightColor(findViewById(viewId), value, color);
	}
	public void showFieldHighlight(int viewId, int attr) {
		UIHelperMG.showFieldHighlight(findViewById(viewId), attr);
	}
	public void showFieldHighlightRight(int viewId, boolean value) {
		UIHelperMG.showFieldHighlightRight(findViewById(viewId), value);
	}
	public void showFieldHighlightLeft(int viewId, boolean value) {
		UIHelperMG.showFieldHighlightLeft(findViewById(viewId), value);
	}
	public void setText(int viewId, int titleResId) {
		UIHelper.setText(findViewById(viewId),titleResId);
	}
	public void setText(int viewId, String string) {
		UIHelper.setText(findViewById(viewId), string);
	}
	public void setBackgroundColor(int viewId, int color) {
		UIHelper.setBackgroundColor(findViewById(viewId), color);
	}

	/**
	 * UI Helper with moving specific
	 */
	public void bindSortable(View rowView) {
		// Runs only for rows whose layout has a drop placeholder: it binds the placeholder to the
		// entity id, hides it, and resets the placeholder and row heights to wrap_content before
		// showing the row.
		if (findViewById(R.id.drop_placeholder) != null) {
			UIHelperMG.bindView(entity, EntityFields.ID, findViewById(R.id.drop_placeholder));
			UIHelper.showView(rowView, R.id.drop_placeholder, false);
			UIHelper.setViewHeight(rowView.findViewById(R.id.drop_placeholder), ViewGroup.LayoutParams.WRAP_CONTENT);
			UIHelper.setViewHeight(rowView, ViewGroup.LayoutParams.WRAP_CONTENT);
			UIHelper.showView(rowView, true);
		}
	}

	public static View getView(Entity entity, int position, View convertView, ViewGroup parent, BindingScopeFieldChangeListener listener, boolean isEditMode, boolean isTree) {
		// Only a fresh row gets a new scope, so the listener and isTree take effect at creation.
		// Recycled rows reuse the scope found in their tag and just receive the new entity, edit
		// mode and position.
		if (convertView == null) {
			BindingScope scope = new BindingScope(entity.orm());
			scope.isTree = isTree;
			convertView = newView(entity, scope, parent);
			scope.setFieldChangeListener(listener);
			scope.setView(convertView);
			scope.assignScopeToView(convertView);
		}

		BindingScope scope = BindingScope.scopeOf(convertView);
		scope.setEntity(entity);
		scope.isEditMode = isEditMode;
		scope.position = position;
		scope.bindListingRow();

		convertView.forceLayout();
		scope.bindSortable(convertView);

		return convertView;
	}

	private static View newView(Entity entity, BindingScope scope, ViewGroup parent) {
		View result = null;
		LayoutInflater inflater = getLayoutInflater(parent.getContext());

		// The first applicable binding, in ORM order, that returns a non-null view supplies the
		// row; if none does, the default item_row layout is used.
		for (Binding<? extends Entity> b : entity.orm().bindings()) {
			if (!b.isApplicable(entity, scope))
				continue;
			result = b.getRowViewX(entity, scope, parent, inflater);
			if (result != null)
				break;
		}
		if (result == null) {
			result = defaultView(inflater, parent);
		}
		return result;
	}

	private static View defaultView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.item_row, parent, false);
	}
	private static LayoutInflater getLayoutInflater(Context context) {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void assignScopeToView(View view) {
		// The tag is set before the context check, so a view with the wrong context is still
		// tagged when the exception is thrown.
		view.setTag(R.string.tag_binding_scope, mWeakThis);
		Context context = view.getContext();
		// The context must provide an ActivityLifeCycle, which holds the scope until the activity
		// is destroyed; any other context throws.
		if (!(context instanceof LifeCycle.LifeCycleProvider))
			throw new RuntimeException("Context should be LifeCycleProvider");
		ActivityLifeCycle lifeCycle = (ActivityLifeCycle) ((LifeCycle.LifeCycleProvider) context).lifeCycle();
		lifeCycle.keepReferenceUntilDestroy(this);
	}
	@SuppressWarnings("unchecked")
	public static BindingScope scopeOf(View view) {
		final BindingScope scope;
		if (view != null) {
			final WeakReference<BindingScope> weak = (WeakReference<BindingScope>) view.getTag(R.string.tag_binding_scope);
			if (weak != null)
				scope = weak.get();
			else
				scope = null;
		} else
			scope = null;
		return scope;
	}
}
