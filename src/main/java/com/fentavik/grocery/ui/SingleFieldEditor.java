/*
 * Edits one text field through a dialog, saving either into a DataSet or through a BaseModel and
 * the content resolver. After setDataSet, reads and writes go to the original set while it is
 * open, with a freshly opened copy as fallback that is closed on dismiss. Without a dataset,
 * saving inserts a row inside an undo batch or updates one by URI, then mirrors the text into
 * _control when it is a TextView.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.lib.SimpleTextEditor;

public class SingleFieldEditor extends SimpleTextEditor
{
	/**
	 * Read and write columns are separate, both "name" by default.
	 */
	public String _getFieldName;
	public String _setFieldName;
	public View _control;
	public BaseModel _parentModel;
	public String _oldTitle = "";
	protected DataSet _dataset;
	protected DataSet _originalDataset;
	/**
	 * 0 means update the model's base URI rather than one record.
	 */
	public long _id = 0;
	public boolean _isInsert = false;
	public OnInstanceCreatedListener _instanceCreatedListener = null;
	
	

	
	public SingleFieldEditor(Activity activity)
	{
		super(activity);
		setTitle(R.string.command_edit);
		_getFieldName = "name";
		_setFieldName = "name";
	}
		
	public String getValue()
	{
		DataSet ds = _dataset;
		if(_originalDataset != null && !_originalDataset.isClosed())
		{
			ds = _originalDataset;
		}
		
		// Falls back in order: open original set, copy, TextView text, then _oldTitle.
		return ds != null ? ds.getField(_getFieldName) : (_control != null && (_control instanceof TextView)) ? ((TextView)_control).getText().toString() : _oldTitle;
	}
	
	public void onSaveNewValue(String newValue)
	{
		if(_dataset != null)
		{
			DataSet ds = _dataset;
			if(_originalDataset != null && !_originalDataset.isClosed())
			{
				ds = _originalDataset;
			}

			// A closed set is skipped, so the edit is dropped without error.
			if(ds != null && !ds.isClosed())
			{
				ds.setField(_setFieldName, newValue);
			}
		}
		else
		{
			ContentValues values = new ContentValues();	
			values.put(_setFieldName, newValue);
	
			if(_parentModel != null)
			{
				if(_isInsert)
				{
					// The batch covers the insert and the listener; finally ends it even if the
					// insert throws.
					UndoManager.startUndoBatch("Insert record");
					try
					{
						long id2 = _parentModel.insert(values);
						if(_instanceCreatedListener != null)
						{
							_instanceCreatedListener.onInstanceCreated(_parentModel.getUri(id2));
						}
					}
					finally
					{
						UndoManager.endUndoBatch();
					}
				}
				else
				{

					Uri uri = _parentModel.getUri();
					if(_id != 0)
					{
						uri = _parentModel.getUri(_id);
					}
					activity().getContentResolver().update(uri, values, null, null);
				}
				
			}
			
			// Only the model path updates _control; the dataset path leaves it unchanged.
			if(_control != null && (_control instanceof TextView))
			{
				((TextView)_control).setText(newValue);
			}
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if(_dataset != null)
		{
			// Only the copy is closed; the original belongs to the caller.
			if(_dataset != _originalDataset)
			{
				_dataset.close();
			}
		}
	}
	public void setDataSet(BaseModel dataSet)
	{
		_originalDataset = dataSet;
		try
		{
			// Needs a public no-argument constructor; any exception during creation or open makes
			// the editor use the original directly, which onDismiss then leaves open.
			_dataset = dataSet.getClass().newInstance();
			_dataset.open(dataSet.getId());
		}
		catch(Exception ex)
		{
			_dataset = _originalDataset;
		}
	}
	public boolean isNumeric()
	{
		return _dataset != null ? _dataset.isNumericKeyPad(_getFieldName) : super.isNumeric();
	}
	
	
	public interface OnInstanceCreatedListener
	{
		void onInstanceCreated(Uri contentUri);
	}
}
