/*
 * Base dialog menu for the app. It builds the shared icon-capable adapter and adds helpers that
 * either start a background promise from a row or fill the menu from a list of entities.
 */
package com.taltalio.lib;

import android.app.Activity;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.renvatro.main.EntityList;

public class TaltaLioMenu extends MightyMenu
{
	public TaltaLioMenu(Activity activity, int titleStringId)
	{
		super(activity, titleStringId);
	}
	public TaltaLioMenu(Activity activity, String title)
	{
		super(activity, title);
	}

	@Override
	public Activity activity()
	{
		return _activity;
	}
	
	@Override
	protected MightyMenuWithIcons.TaltaLioMenuAdapter onCreateAdapter()
	{
		MightyMenuWithIcons.TaltaLioMenuAdapter adapter = new MightyMenuWithIcons.TaltaLioMenuAdapter(activity(), items());
		adapter.layouts().setItemLayoutId(R.layout.list_row_simple);
		// Replaces the section layout that the adapter's constructor set.
		adapter.layouts().setSectionLayoutId(R.layout.list_row_section);
		return adapter;
	}

	public void addItemWithBackgroundTask(final int stringId, Promise.PendingPromise<?> pendingPromise)
	{
		final Promise.PendingPromise<?> pending = pendingPromise;
		String title = getString(stringId);
		addItem(title, stringId, new Runnable()
		{
			@Override
			public void run()
			{
				// Each tap kicks off the pending promise, labels it with the item's string id and
				// hands it to the app's background runner with this menu's activity.
				Promise<?> promise = pending.kickOff();
				promise.setTaskTitleId(stringId);
				TaltaLioApp.app().inBackground(activity(), promise);
			}
		});
	}

	public static void populateMenuFromDataset(MightyMenu selectDataMenu,
			EntityList<ListEntity> list, final long selectedId,
			final UIHelperMG.OnSelectorChanged callback)
	{
		for (final ListEntity listEntity : list)
		{
			// Each row is marked selected when its "_id" equals selectedId, and tapping it passes
			// that id to the callback.
			final long id = listEntity.getFieldLong("_id");
			selectDataMenu.addItem(listEntity.formatField("name"), id == selectedId, new Runnable()
			{
				@Override
				public void run()
				{
					callback.onSelectNewId(id);
				}
			});
		}
	}
}
