/*
 * Base for models whose rows carry an order_idx column spaced 1024 apart, so that a row can be
 * moved by giving it a value between its neighbours. New rows get the current maximum plus 1024,
 * and dragDrop takes the midpoint of a gap, renumbering when no gap remains. normalizeOrderIdx and
 * sortByNameAndClose renumber every row. Each of these writes goes through updateOrderIdx, which
 * can act on a delegate dataset and records each value in _orderIdxValues, which getOrderIdx reads
 * before the row's field.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseModelSortable extends BaseModel
{
	public static final String ORDER_IDX = "order_idx";
	
	/**
	 * When set, updateOrderIdx opens this delegate for just the affected ids, writes there instead
	 * of to this dataset, and then closes it.
	 */
	protected BaseModelSortable _updateOrderIdxDelegate;
	
	/**
	 * Holds the order values written by updateOrderIdx, keyed by row id; no shown code removes
	 * entries.
	 */
	Map<Long,Long> _orderIdxValues = new HashMap<Long, Long>();
	
	@Override
	protected void onBeforeInsert(ContentValues values) 
	{
		super.onBeforeInsert(values);
		ensureFieldValue(values, ORDER_IDX, getTailOrderIdx());
	}
	
	protected long getTailOrderIdx()
	{
		// For example, a maximum of 3072 gives 4096, and an empty table uses the default 0 and
		// gives 1024.
		long maxOrderIdx = queryFieldLong("MAX("+ORDER_IDX+")", null, null, 0L);
		
		return 1024 + maxOrderIdx;
	}
	
	@Override
	public void onPopulateBindings(DataSetBinding bindings) 
	{
		super.onPopulateBindings(bindings);

		if (SettingsWrapper.IS_SHOW_ORDER_IDX)
		{
			//TEMP bindings
			bindings.addBinding(R.id.text4, ORDER_IDX);
		}
	}
	
	@Override
	public void bindView(DataSetBinding bindings,
			View rowView,
			boolean isEditMode) 
	{
		super.bindView(bindings, rowView, isEditMode);
		
		// Edit mode shows the icon and the delete button and hides expand. Checkbox visibility
		// comes from isShowCheckbox, which subclasses may override.
		UIHelper.showView(rowView, android.R.id.icon, isEditMode);
		UIHelper.showView(rowView, R.id.ImageButtonDelete, isEditMode);			
		UIHelper.showView(rowView, R.id.ImageButtonCheckbox, isShowCheckbox(isEditMode));			
		UIHelper.showView(rowView, R.id.ImageButtonExpand, !isEditMode);
	}

	protected boolean isShowCheckbox(boolean isEditMode)
	{
		return !isEditMode; 
	}
	
	public void setUpdateOrderIdxDelegate(BaseModelSortable dataset)
	{
		_updateOrderIdxDelegate = dataset;
	}
	

	public void normalizeOrderIdx()
	{
		Map<Long,Long> orderIdxValues = new HashMap<Long, Long>();
		
		// Rows in the current cursor order get 1024, 2048, 3072 and so on.
		long i = 1024;
		moveToReset();
		while(moveToNext())
		{
			orderIdxValues.put(getId(), i);  
			i += 1024;
		}
		updateOrderIdx(orderIdxValues);
	}
	
	/**
	 * Moves the row at fromPosition to toPosition by giving it an order index
	 * between the order indexes of its new neighbours.
	 * @param fromPosition
	 * @param toPosition
	 */
	public void dragDrop(int fromPosition, int toPosition)
	{
		if (fromPosition == toPosition)
		{
			return;
		}
		
		UndoManager.startUndoBatch("Drag drop: " + BaseModelSortable.this.getClass().
				getSimpleName() + ", from: " + fromPosition + ", to: " + toPosition);
		
		try
		{
			BaseModelSortable.this.setBackgroundQueries(false);
			if (BaseModelSortable.this.moveToPosition(toPosition))
			{
				long idx_to = getOrderIdx();
				long next_order_idx = 0;
				// Moving down, the slot lies between the target and the row after it; moving up,
				// between the target and the row before it. For example, with rows at 1024, 2048
				// and 3072, moving position 0 to 1 gives idx_to 2048, a neighbour of 3072, and a
				// new value of 2560.
				if (fromPosition < toPosition)
				{
					if(BaseModelSortable.this.moveToNext()){
						next_order_idx = getOrderIdx();
					}else{
						// dealing with last item so just use to index +1024
						next_order_idx = idx_to + 1024;
					}
				}
				else
				{
					if(BaseModelSortable.this.moveToPrevious()){
						next_order_idx = getOrderIdx();
					}else{
						// dealing with first item here - use to index-1024
						next_order_idx = idx_to - 1024;
					}
				}
				
				// A gap of 0 or 1 leaves no integer in between, so every row is renumbered and the
				// move is retried. After renumbering, the cached values are 1024 apart, so the
				// retry takes the midpoint branch.
				if (Math.abs(next_order_idx - idx_to) > 1)
				{
					if (BaseModelSortable.this.moveToPosition(fromPosition))
					{
						long new_idx = (next_order_idx + idx_to)/2;
						
						Map<Long,Long> orderIdxValues = new HashMap<Long, Long>();
						orderIdxValues.put(getId(), new_idx);  
						updateOrderIdx(orderIdxValues);
					}
				}
				else
				{
					normalizeOrderIdx();
					dragDrop(fromPosition, toPosition);
				}
			}
		}
		finally
		{
			UndoManager.endUndoBatch();
		}
	}

	
	public long getOrderIdx()
	{
		return 
			_orderIdxValues.containsKey(getId()) ? 
					_orderIdxValues.get(getId()) 
						: getFieldLong(ORDER_IDX);
	}
	
	public void sortByNameAndClose()
	{
		// Runs as a background task and closes this dataset when finished, so the caller must not
		// use it afterwards.
		TaltaLioCommands.doTaskInBackground(
				"Sort by name: " + BaseModelSortable.this.getClass().
					getSimpleName(),
					new Runnable(){
				@Override
				public void run() {
					//1. Get ids sorted by name 
					List<Long> ids = new ArrayList<Long>(getCount());
					// Names are collected before sorting because the comparator cannot move the
					// cursor. Ids are ordered by case-insensitive name and then given 1024, 2048
					// and so on.
					final Map<Long,String> names = new HashMap<Long, String>(getCount());
					BaseModelSortable.this.moveToReset();
					while(BaseModelSortable.this.moveToNext())
					{
						ids.add(getId());
						names.put(getId(), getName());
					}
					
					Collections.sort(ids, new Comparator<Long>()
					{
						@Override
						public int compare(Long lhs, Long rhs) 
						{
							String nm1 = names.get(lhs);
							String nm2 = names.get(rhs);
							return nm1.compareToIgnoreCase(nm2);
						}
					});
					
					//2. Sort now
					long idx = 1024;
					Map<Long,Long> orderIdxValues = new HashMap<Long, Long>(getCount());
					for (long id: ids)
					{
						orderIdxValues.put(id, idx);
						idx += 1024;
					}
					updateOrderIdx(orderIdxValues);
					
					BaseModelSortable.this.close();
				}
			});
		
	}
	
	
	public void updateOrderIdx(Map<Long,Long> orderIdxValues)
	{
		if (orderIdxValues.size() < 1)
		{
			return;
		}
		
		Set<Long> idList = orderIdxValues.keySet();
		// For example, ids {5, 9} give "_id IN (5, 9)", which is used only when a delegate is set.
		String idEnum = TextUtils.join(", ", idList);
		
		BaseModelSortable ds = this;
		if (_updateOrderIdxDelegate != null)
		{
			ds = _updateOrderIdxDelegate;
			ds.open(String.format("_id IN (%s)", idEnum), null);
		}
		
		UndoManager.startUndoBatch();
		try
		{
			ds.setBackgroundQueries(false);
			ds.moveToReset();
			// Only rows whose id is in the map are changed; ids that are not in the dataset are
			// skipped.
			while (ds.moveToNext())
			{
				Long idx = orderIdxValues.get(ds.getId());
				if (idx != null)
				{
					ds.setField(ORDER_IDX, idx);
					_orderIdxValues.put(ds.getId(), idx);
				}
			}
		}
		finally
		{
			UndoManager.endUndoBatch();
			
			// Only the delegate, which was opened here, is closed; this dataset stays open.
			if (_updateOrderIdxDelegate != null)
			{
				ds.close();
			}
		}
	}
}
