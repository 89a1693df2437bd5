/*
 * Shows a single-choice dialog over a lookup DataSet, labelling rows with one column and
 * preselecting the row whose id equals the current value. A click reports the chosen row's id
 * through a listener, then dismisses the dialog and releases the lookup. The activity manages the
 * lookup cursor from construction until dismiss, which closes the lookup and nulls it, so later
 * show calls do nothing.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;

import com.fentavik.grocery.db.DataSet;

public  class SingleChoicePopup implements DialogInterface.OnClickListener
{
	private Activity _activity;
	public AlertDialog.Builder _builder;
	private DataSet _datasetLookup;
	private String _fieldName;
	private String _lookupIdFieldName;
	private String _listingFieldName;
	private AlertDialog _dialog;
	private OnSingleChoiceResult _resultListener = null;
	
	public interface OnSingleChoiceResult
	{
		void onSingleChoiceResult(String fieldName, String value);
	}
	public SingleChoicePopup(Activity activity, DataSet datasetLookup, String fieldName, String title, String listingFieldName)
	{
		_activity = activity;
		_datasetLookup = datasetLookup;
		_builder = new AlertDialog.Builder(_activity);
		_builder.setTitle(title);
		_fieldName = fieldName;
		_listingFieldName = listingFieldName;
		// Rows are matched and reported by "_id" unless setLookupIdFieldName changes it before
		// show.
		_lookupIdFieldName = "_id";

		_activity.startManagingCursor(_datasetLookup.getCursor());
	}
	public void setLookupIdFieldName(String fieldName)
	{
		_lookupIdFieldName = fieldName;
	}

	
	public void show(final DataSet dataset)
	{
		final DataSet capturedDataset = dataset;
		// The current value is read from the target dataset's _fieldName, and the chosen id is
		// written back into that same field.
		String currentId = dataset.getField(_fieldName);
		
		show(currentId, new OnSingleChoiceResult()
		{
			private DataSet _dataset = capturedDataset;
			public void onSingleChoiceResult(String fieldName, String value)
			{
				_dataset.setField(_fieldName, value);
			}
		});
	}
	
	public void show(String currentId, OnSingleChoiceResult listener)
	{
		if(_datasetLookup != null)
		{
			_resultListener = listener;
			
			// The matched position is handed to the builder as the checked item, so the current
			// row appears selected.
			int currentPos = DataSet.findPosition(getLookupCursor(), _lookupIdFieldName, currentId);
			CharSequence[] cursorAsArray = _datasetLookup.getCursorAsArray(_listingFieldName);
			_builder.setSingleChoiceItems(cursorAsArray, currentPos, this);
			
			_dialog = _builder.show();
		}
	}
	
	public void onClick(DialogInterface dailog, int which)
	{
	    if(getLookupCursor() != null)
	    {
	        // which is the dialog row index; it equals the cursor position because the labels were
	        // built from this same cursor. If the move fails, no result is reported but the dialog
	        // still closes.
	        if(getLookupCursor().moveToPosition(which))
	        {
	            String newId = DataSet.getField(getLookupCursor(), _lookupIdFieldName);
				if(_resultListener != null)
				{
					_resultListener.onSingleChoiceResult(_fieldName, newId);
				}
				// Cleared so each show delivers at most one result.
				_resultListener = null;
	        }
	        dismiss();
	    }
	}
	
	public void dismiss()
	{
		if(_dialog != null)
		{
			if(_dialog.isShowing())
			{
				_dialog.dismiss();
			}
		}
		_dialog = null;
		
		// Releasing the cursor is posted to run later; the null check makes repeated dismiss calls
		// close the lookup only once.
		TaltaLioCommands.post(new Runnable()
		{
			public void run()
			{
				if(_datasetLookup != null)
				{
					_activity.stopManagingCursor(_datasetLookup.getCursor());
					_datasetLookup.close();
					_datasetLookup = null;
				}
			}
		});
	}
	public Cursor getLookupCursor()
	{
	    return _datasetLookup != null ? _datasetLookup.getCursor() : null;
	}
}
