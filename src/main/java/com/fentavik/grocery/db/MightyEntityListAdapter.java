/*
 * Assigns each row a view type from its entity class's position in the constructor's ordered class
 * set: 1 for the first class, 2 for the second, and 0 for any unregistered class. Row ids combine
 * the entity id with that view type. Rows are rendered through BindingScope with this adapter as
 * the field-change listener, so any bound field edit sets isDataChangedSinceLastDBRead.
 */
package com.fentavik.grocery.db;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.fentavik.grocery.ui.EntityListAdapter;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.SweetField;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * List adapter with one view type per registered entity class.
 */
public class MightyEntityListAdapter extends EntityListAdapter implements BindingScope.BindingScopeFieldChangeListener {
	
	/**
	 * Insertion order fixes the view type numbers, and duplicates in the constructor array are
	 * dropped.
	 */
	protected final Set<Class<? extends Entity>> mEntityClasses = new LinkedHashSet<Class<? extends Entity>>();

	
	public MightyEntityListAdapter() {
		super();
	}
	
	public MightyEntityListAdapter(Class<?>[] entityClasses) {
		this();
		for (Class<?> cls: entityClasses) {
			mEntityClasses.add((Class<? extends Entity>)cls);
		}
	}
	
	//PUBLIC// ## ListAdapter
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public long getItemId(int position) {
		int type = getItemViewType(position);
		int count = getViewTypeCount();
		long id = getItem(position).id().getLong(0l);
		// Example: id 7, type 2 and three view types give 7*3+2 = 23, so records of different
		// classes that share an id still get different row ids. getLong(0l) supplies 0 as the
		// fallback id.
		return (id * count + type);
	}


	@Override
	public int getViewTypeCount() {
		// The extra type is 0, which is used for unregistered classes.
		return mEntityClasses.size() + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = internalGetType(position);
		return type;
	}
	
	//INTERNAL//
	protected int internalGetType(int position) {
		if (position >= getCount()) {
			MightyLog.e("ERROR: Requesting non-existing item! %s", GenericUtils.stacktrace());
		}
		Entity item = getItem(position);
		// The class must match exactly, so a subclass of a registered class gets type 0.
		if (mEntityClasses.contains(item.getClass())) {
			int type = 1;
			Class<?> cls = item.getClass();
			for (Class<?> eCls: mEntityClasses) {
				// compare classes by name
				if (TextUtils.equals(eCls.getName() , cls.getName())) {
					return type;
				}
				type++;
			}
		}
		return 0;
	}
	
	//PUBLIC// ## Entity list adapter
	
	public boolean isDataChangedSinceLastDBRead = false;
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		Entity item = getItem(pos);
		View view = BindingScope.getView(item, pos, convertView, parent, this, isEditMode(), false);
		return view;
	}
	
	@Override
	public void onBindingScopeFieldChanged(Entity entity,
			Map<String, SweetField> changedFields) {
		// Set on any bound field change; nothing in this class clears it.
		isDataChangedSinceLastDBRead = true;
	}

}
