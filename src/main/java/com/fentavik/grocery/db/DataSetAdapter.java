/*
 * Adapts a DataSet's cursor to item-row views in an activity's list. The constructor registers the
 * adapter as the dataset's record and cursor listener and builds field bindings, with the row
 * buttons bound to _id. Each row is inflated or reused in getView and then filled in bindView. The
 * activity can join in through optional interfaces: OnBindRowView for extra row setup,
 * OnItemRowLongClickListener for long presses and OnDataSetChangeListener for dataset changes.
 * Cursor swaps from the dataset reach changeCursor. Single-record updates rebind only the matching
 * visible rows.
 */
package com.fentavik.grocery.db;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.UIHelper;

public class DataSetAdapter extends CursorAdapter  
					 implements ListAdapter,
					 			DataSet.OnRecordChangeListener,
								DataSet.OnCursorUpdateListener	{

	public interface OnBindRowView {
		View newView(View view, Context context, Cursor cursor, ViewGroup parent);
		void bindView(View view, Context context, Cursor cursor);
	}

	protected static final int CACHE_SIZE = 20;
	protected Activity _activity;
	protected DataSet _dataset;
	protected DataSetBinding _bindings;
	protected int _rowViewResId = 0;
	protected boolean _isEditMode = false; 

	public DataSetAdapter(Activity activity_, DataSet dataset_, boolean backgroundQueries) {
		// The false flag turns off the adapter's own requery; the dataset's listeners deliver new
		// cursors instead.
		super(activity_, dataset_.getCursor(), false);
		_activity = activity_;
		_dataset = dataset_;
		_rowViewResId = R.layout.item_row;
		_dataset.setBackgroundQueries(backgroundQueries);
		_dataset.setRecordUpdateListener(this);
		_dataset.setCursorUpdateListener(this);
		// Change listening is off in unit tests; background queries follow the constructor
		// argument.
		_dataset.setListenToChanges(! TestHelper.isInTests()); // don't listen to changes in unit tests
		_bindings = new DataSetBinding(dataset_);
		populateItemRowBindings();
		// Tells the activity about the dataset once at creation, before any later
		// notifyDataSetChanged call.
		onChangedDataset();
	}

	public DataSetAdapter(Activity activity_, DataSet dataset_) {
		this(activity_, dataset_, true);
	}
	
	private Activity activity() {
		return (Activity) _activity;
	}

	protected void populateItemRowBindings() {
		_bindings.addBinding(R.id.ImageButtonExpand,  	"_id");
		_bindings.addBinding(R.id.ImageButtonCheckbox, 	"_id");
		_bindings.addBinding(R.id.ImageButtonDelete,	"_id");
		_bindings.addBinding(R.id.ColumnWrapper2,		"_id");
		_bindings.addBinding(R.id.ButtonDecrease,       "_id");
		_bindings.addBinding(R.id.ButtonIncrease,       "_id");
	}
	
	/**
	 * Returns false for a null view or a view without a tag. A tag that is not a Long throws
	 * ClassCastException.
	 */
	public boolean findRecordFor(View view) {
		if (view == null || ((Long) view.getTag()) == null) return false;
		return _dataset.find("_id", (Long) view.getTag());
	}
	
	public DataSet getDataset() {
		return _dataset;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}
	


	@Override
	public View getView(int position, View convertView_, ViewGroup parent) {
		View view_;    
				
		// A position the cursor cannot reach yields no view at all.
		if ( ! getCursor().moveToPosition(position) ) return null;

		// Subclasses that return false from isReuseViews get a freshly inflated row for every
		// position.
		if ( ! isReuseViews() ) convertView_ = null;
		
		if (convertView_ != null) {       
			view_ = convertView_;
		} else {
			view_ = newView(_activity, getCursor(), parent);
		}
				
		bindView(view_, _activity, getCursor());
		
		return view_;
	}


	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = _activity.getLayoutInflater();
		View view = inflater.inflate(_rowViewResId, parent, false);
		if (activity() instanceof OnBindRowView) ((OnBindRowView) activity()).newView(view, ctx, cursor, parent);
		return view;
	}
	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// ItemRow format checker
		view.setTag(R.layout.item_row, 1L);
		
		UIHelperMG.bindView(_dataset, "_id", view);
		_dataset.bindView(_bindings, view, isEditMode());

		// Long-press handlers are registered on every bind. The expand button and the second
		// column wrapper share the same expand action.
		if (_activity instanceof UIHelper.OnItemRowLongClickListener) {
			final View fView = view;
			Runnable runCheck = new Runnable() {
				public void run() {
					((UIHelper.OnItemRowLongClickListener) _activity).onCheckButtonLongClick(fView);
				}
			};
			Runnable runExpand = new Runnable() {
				public void run() {
					((UIHelper.OnItemRowLongClickListener) _activity).onExpandButtonLongClick(fView);
				}
			};
			UIHelper.registerLongClickListener(view, R.id.ImageButtonCheckbox, runCheck);
			UIHelper.registerLongClickListener(view, R.id.ImageButtonExpand, runExpand);
			UIHelper.registerLongClickListener(view, R.id.ColumnWrapper2, runExpand);
		}
		
		if (activity() instanceof OnBindRowView) ((OnBindRowView) activity()).bindView(view, context, cursor);
	}
	

	public View findParentView(View view) {
		View parentView = null;
		
		// The search starts at the view's parent, so passing a button inside a row returns that
		// row. It returns null once it reaches a parent that is not a View.
		while (parentView == null && view.getParent() != null && view.getParent() instanceof View) {
			view = (View) view.getParent();
			
			Long idTag = (Long) view.getTag(R.layout.item_row); // marks top-level view		
			if (idTag != null) parentView = view;
		}
		
		return parentView;
	}
	
	
	public boolean isReuseViews() {
		return true;
	}
	
	
	public void onUpdatedCursor(Cursor cursor) {
		// The cursor is swapped only when it is a different object, which avoids a needless reset
		// for the same cursor.
		if (cursor != getCursor()) changeCursor(cursor);
	}
	
	
	public void onUpdatedRecord(DataSet dataSet, long id) {
		// update view if it's currently attached (visible)
		ViewGroup parent = getListView();
		
		if (parent == null) return;
		
		for (int i = 0; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			// Rows are matched to the record through the Long tag stored under listview_row_id.
			// Rows without that tag are skipped.
			Object tag = view.getTag(R.string.listview_row_id);
			if (tag instanceof Long) {
				long viewId = (Long) tag;
				if (viewId != id) continue;
				bindView(view, _activity, dataSet.getCursor());
			}
		}
		
	}
	
	
	// Note: this event works not only when dataset is explicitly set, but also when cursor swaps at the adapter
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Every data change, including cursor swaps, is also forwarded to the activity.
		onChangedDataset();
	}
	
	
	protected void onChangedDataset() {
		if (_activity instanceof DataSet.OnDataSetChangeListener) ((DataSet.OnDataSetChangeListener) _activity).onChangedDataset( getDataset() );
	}

	
	protected ViewGroup getListView() {
		ViewGroup parent = null;
		
		// Only a ListActivity provides a list view. For any other activity this returns null, and
		// onUpdatedRecord then does nothing.
		if (_activity != null && _activity instanceof ListActivity) {
			ListActivity listActivity = (ListActivity) _activity;
			parent = listActivity.getListView(); 
		}
		
		return parent;
	}
	
	
	public boolean isEditMode() {
		return _isEditMode;
	}


	/**
	 * The flag is read only in bindView, so rows change only when they are bound again.
	 */
	public void setEditMode(boolean isEditMode_) {
		_isEditMode = isEditMode_;
	}  	
	
}
