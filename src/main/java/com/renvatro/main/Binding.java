/*
 * Binds entity classes to list-row and edit-screen views: each Binding is registered with the
 * RenvaTro instance and declares which view ids show which entity fields, and BindingScope drives
 * it. A scope lends its BindingMap through workWith, calls populateBindingsX to fill it, then
 * withdraws it, so addBinding only has a map to write to inside that window. The X methods take a
 * plain Entity and cast it to T, relying on isApplicable having been checked first.
 */
package com.renvatro.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentavik.grocery.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Binding<T extends Entity> extends RenvaTroService {
	/**
	 * Maps a field name to the set of view ids that show it; because each name has a set, adding
	 * the same id twice keeps one entry.
	 */
	public static class BindingMap extends HashMap<String, Set<Integer>> {
		private static final long serialVersionUID = -881091644101394539L;

		public void addBinding(String name, int id) {
			Set<Integer> list;
			if (containsKey(name))
				list = get(name);
			else {
				list = new HashSet<Integer>();
				put(name, list);
			}
			list.add(id);
		}

		/**
		 * Removes the id from every field's set; sets left empty stay in the map.
		 */
		public void removeCtrl(int ctrlId) {
			for (String key : keySet()) {
				Set<Integer> list = get(key);
				list.remove(ctrlId);
			}
		}
	}

	private Class<T> _type;
	protected BindingMap _mapFieldToCtrl = new BindingMap();

	public Binding(final RenvaTro orm, final Class<T> type) {
		super(orm);
		_type = type;
	}

	@Override
	public void setORM(RenvaTro orm) {
		// Registering with the ORM puts this binding into orm().bindings(), which BindingScope
		// scans to pick the bindings for an entity.
		super.setORM(orm);
		orm.addBinding(this);
	}

	public Class<? extends Entity> type() {
		return _type;
	}
	public boolean isApplicable(Entity entity, BindingScope scope) {
		// True when the entity's class is T or a subclass of it; the scope is not consulted here.
		return type().isAssignableFrom(entity.getClass());
	}

	public int getRowViewLayoutId(BindingScope scope) {
		return R.layout.item_row;
	}
	public View getRowView(T entity, BindingScope scope, ViewGroup parent, LayoutInflater inflater) {
		// attachToRoot is false, so parent only supplies layout params and the caller adds the row
		// itself.
		View result = inflater.inflate(getRowViewLayoutId(scope), parent, false);
		return result;
	}
	public View getRowViewX(Entity entity, BindingScope scope, ViewGroup parent, LayoutInflater inflater) {
		return getRowView((T) entity, scope, parent, inflater);
	}

	public void workWith(BindingMap mapFieldToCtrl) {
		_mapFieldToCtrl = mapFieldToCtrl;
	}
	public void populateBindings(T e, BindingScope scope) {
		// Views mapped to "_id" get the scope attached by BindingScope.internalBindEntityScope, so
		// their handlers can recover it through scopeOf.
		addBinding("_id", R.id.ImageButtonExpand);
		addBinding("_id", R.id.ImageButtonCheckbox);
		addBinding("_id", R.id.ImageButtonDelete);
		addBinding("_id", R.id.ColumnWrapper2);

		addBinding("_id", R.id.ButtonDecrease);
		addBinding("_id", R.id.ButtonIncrease);
		addBinding("_id", R.id.PhotoWrapper);

		addBinding("name", android.R.id.text1);
		addBinding("name", R.id.EditName);
	}
	public final void populateBindingsX(BindingScope scope) {
		populateBindings((T) scope.entity, scope);
	}

	/**
	 * Empty hooks for subclasses; BindingScope calls them after the generic field-to-view binding.
	 */
	protected void bindListingRow(T entity, BindingScope scope) {
	}
	protected void bindEditActivity(T entity, BindingScope scope) {
	}
	public final void bindListingRowX(Entity entity, BindingScope scope) {
		bindListingRow((T) entity, scope);
	}
	public final void bindEditActivityX(Entity entity, BindingScope scope) {
		bindEditActivity((T) entity, scope);
	}

	public void addBinding(String fieldName, Integer viewId) {
		_mapFieldToCtrl.addBinding(fieldName, viewId);
	}
	public void removeBinding(String fieldName) {
		_mapFieldToCtrl.remove(fieldName);
	}
	public void removeBinding(int ctrlId) {
		_mapFieldToCtrl.removeCtrl(ctrlId);
	}
	public void addFieldDependency(String isChecked, String calcIsCheckedResource) {
	}
}
