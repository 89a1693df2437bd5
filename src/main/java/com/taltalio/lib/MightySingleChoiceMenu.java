/*
 * Shows the menu as a single-choice radio list, preselecting the row at the inherited
 * _currentIndex.
 */
package com.taltalio.lib;

import android.app.Activity;
import android.app.AlertDialog;

public class MightySingleChoiceMenu extends TaltaLioMenu
{
	public MightySingleChoiceMenu(Activity activity, int title)
	{
		super(activity, title);
	}
	public MightySingleChoiceMenu(Activity activity, String title)
	{
		super(activity,title);
	}

	@Override
	protected void setItems(AlertDialog.Builder builder)
	{
		builder.setSingleChoiceItems(getItemListing(), _currentIndex, getListener());
	}
}
