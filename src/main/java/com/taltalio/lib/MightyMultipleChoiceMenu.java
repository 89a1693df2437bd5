/*
 * Shows a checkbox dialog over rows that may each be tied to an object, and reports the final
 * choice when the positive button is pressed. Two parallel lists hold each row's checked state and
 * object by position, and both addItem paths keep them aligned. A set remembers which objects
 * started checked, so the button can also report what changed.
 */
package com.taltalio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MightyMultipleChoiceMenu<T> extends TaltaLioMenu
{
	private Set<T> _wasSelected = new HashSet<T>();
	private ArrayList<Boolean> _isSelected = new ArrayList<Boolean>();
	private ArrayList<T> _objects = new ArrayList<T>();

	public MightyMultipleChoiceMenu(Activity activity, int title)
	{
		super(activity, title);
	}
	public MightyMultipleChoiceMenu(Activity activity, String title)
	{
		super(activity, title);
	}

	@Override
	public int addItem(String title, int titleStringId, Runnable action)
	{
		int menuPos = super.addItem(title, titleStringId, action);
		// Rows without an object still need entries so that row indices match _isSelected and
		// _objects.
		_isSelected.add(false);
		_objects.add(null);
		return menuPos;
	}

	public void addItem(String title, T object, boolean selected, Runnable action)
	{
		// Calls the base addItem directly, so the override above does not append a second entry.
		super.addItem(title, 0, action);
		_isSelected.add(selected);
		_objects.add(object);
		if (selected && object != null)
			_wasSelected.add(object);
	}

	/**
	 * Subclasses override run. newSelected and newUnselected are cleared and refilled before each
	 * call.
	 */
	public static class MultipleSelectRunnable<T>
	{
		protected List<T> newUnselected = new ArrayList<T>();
		protected List<T> newSelected = new ArrayList<T>();
		public void run(List<T> selected, List<T> unselected)
		{
		}
	}

	public void addPositiveButton(int labelResourceId, MultipleSelectRunnable<T> runnableTask)
	{
		String labelString = getString(labelResourceId);
		addPositiveButton(labelString, runnableTask);
	}

	public void addPositiveButton(String labelString, final MultipleSelectRunnable<T> runnable)
	{
		addPositiveButton(labelString, new Runnable()
		{
			@Override
			public void run()
			{
				runnable.newSelected.clear();
				runnable.newUnselected.clear();
				List<T> selected = new ArrayList<T>();
				List<T> unselected = new ArrayList<T>();
				for (int i = 0; i < _objects.size(); i++)
				{
					T object = _objects.get(i);
					boolean isSelected = _isSelected.get(i);
					List<T> list = isSelected ? selected : unselected;
					list.add(object);
					// Example: an object that was checked when added and unchecked before the
					// press goes to unselected and to newUnselected.
					boolean wasSelected = _wasSelected.contains(object);
					if (wasSelected != isSelected)
					{
						List<T> listChanged = isSelected ? runnable.newSelected : runnable.newUnselected;
						listChanged.add(object);
					}
				}
				runnable.run(selected, unselected);
			}
		});
	}

	@Override
	protected void setItems(AlertDialog.Builder builder)
	{
		CharSequence[] itemListing = getItemListing();
		final boolean[] selectedArray = new boolean[itemListing.length];
		for (int i = 0; i < selectedArray.length; i++)
		{
			// Relies on _isSelected having one entry per listed row.
			selectedArray[i] = _isSelected.get(i);
		}
		final DialogInterface.OnClickListener listener = getListener();
		builder.setMultiChoiceItems(itemListing, selectedArray, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				// The base listener is told first, then the new checked state is stored for the
				// positive button.
				listener.onClick(dialog, which);
				_isSelected.set(which, isChecked);
			}
		});
	}
}
