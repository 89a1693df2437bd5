/*
 * Keeps a map from dataset field names to lists of view ids, which the dataset fills through
 * onPopulateBindings when the binding is built. With an activity attached, the binding becomes the
 * dataset's show-field listener. For each field shown, it binds every mapped view in the activity
 * through UIHelperMG and then passes the event to the activity if it listens. A null field name
 * binds the edit activity and replays the event for every mapped field.
 */
package com.fentavik.grocery.db;

import android.app.Activity;
import android.view.View;

import com.fentavik.grocery.ui.UIHelperMG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class defines binding between DS fields and view ids
 * View ids are defined for particular parent activity
 * This class also delegates onShowField event further to activity
 */
public class DataSetBinding implements DataSet.OnShowFieldListener {
	
	protected HashMap<String, List<Integer>> _bindings = new HashMap<String, List<Integer>>();
	protected DataSet _dataset;
	protected Activity _activity = null;
	protected DataSet.OnShowFieldListener _showFieldListener = null;

	
	/**
	 * Without an activity, getFieldView returns null and onShowField does nothing.
	 */
	protected DataSetBinding(DataSet dataset_) {
		_dataset = dataset_;
		populateBindings();
	}
	

	public DataSetBinding(DataSet dataset_, Activity activity_) {
		this(dataset_);
		_activity = activity_;
		if (_activity instanceof DataSet.OnShowFieldListener) setShowFieldListener((DataSet.OnShowFieldListener) _activity);
		_dataset.setShowFieldListener(this);
	}
	
	
	protected void setShowFieldListener(DataSet.OnShowFieldListener value) {
		_showFieldListener = value;
	}


	protected void populateBindings() {
		// The map is cleared first, so repopulating replaces the bindings instead of adding to
		// them.
		_bindings.clear();
		_dataset.onPopulateBindings(this);
	}
	

	public void addBinding(int viewId, String fieldName) {
		List<Integer> viewIds;

		// Repeated calls add repeated entries: the same view id bound twice to one field is bound
		// twice.
		if (_bindings.containsKey(fieldName)) {
			viewIds = _bindings.get(fieldName);
		} else {
			viewIds = new ArrayList<Integer>();
			_bindings.put(fieldName, viewIds);
		}

		viewIds.add(viewId);
	}

	public void addBinding(String fieldName, int viewId) {
		addBinding(viewId, fieldName);
	}
	
	
	public void removeBinding(String fieldName) {
		_bindings.remove(fieldName);
	}
	
	
	public Set<Map.Entry<String, List<Integer>>> getBindings() {
		// Returns the live entry set, so removing entries from it changes the bindings.
		return _bindings.entrySet();
	}
	
	
	public List<Integer> getFieldViewIds(String fieldName) {
		return _bindings.get(fieldName);
	}
	
	
	public View getFieldView(String fieldName) {
		if (_activity == null || ! _bindings.containsKey(fieldName)) return null;
		View view;
		
		// The first listed view present in the activity wins; later ids for the same field are
		// ignored.
		for (Integer viewId : _bindings.get(fieldName)) {
			view = _activity.findViewById(viewId);
			if (view != null) return view;
		}
		
		return null;
	}
	

	public void onShowField(DataSet dataset, String fieldName) {
		if (_activity == null) return;
		
		if (fieldName == null) {
			dataset.bindEditActivity(this, _activity);
			
			// Each mapped field is replayed with its own name, so this recursion goes only one
			// level deep.
			for (String fn : _bindings.keySet()) onShowField(dataset, fn);
			
		} else {
			if ( ! _bindings.containsKey(fieldName)) return;

			for (Integer viewId : getFieldViewIds(fieldName)) UIHelperMG.bindView(dataset, fieldName, _activity, viewId);

			// The listener is taken again from the activity on every call, replacing any listener
			// set earlier through setShowFieldListener.
			if (_activity instanceof DataSet.OnShowFieldListener) setShowFieldListener( (DataSet.OnShowFieldListener) _activity );
			if (_showFieldListener != null) _showFieldListener.onShowField(dataset, fieldName);
		}
	}
	

	/**
	 * Hands out the live map itself, not a copy.
	 */
	public HashMap<String, List<Integer>> getBindingRecords() {
		return _bindings;
	}

	
}
