/*
 * Builds a developer menu whose entries flip the database queue mode, fill a static string list to
 * use memory, clear undo history, start a timed switch sequence or hide log categories. The
 * actions share the static list and the switch counter with the helpers below, which post their
 * work to the app handler.
 */
package com.taltalio.lib;

import android.app.Activity;
import android.content.Context;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.Random;

public class MightyDebugUtils
{
	/**
	 * Kept static so the strings stay reachable across menu openings; nothing here removes them.
	 */
	private static ArrayList<String> _memoryLeaks = new ArrayList<String>();
	static int _switchCount = 0;
	
	public static RenvaTro orm()
	{
		return TaltaLioApp.orm();
	}
	
	public static void mainDebugMenu(final Activity activity)
	{
		MightyMenu menu = new MightyMenu(activity, R.string.title_shopping_list);
		// The label reads the flag when the menu is built, so it shows the state from before the
		// tap flips it.
		menu.addItem("DB transactions on UI thread = " + orm().queue().isIgnoreQueue(), 0, new Runnable()
		{
			@Override
			public void run()
			{
				orm().queue().setIsIgnoreQueue(!orm().queue().isIgnoreQueue());
			}
		});
		menu.addItem("Add leak 150", 0, new Runnable()
		{
			@Override
			public void run()
			{
				addMemoryLeaks(150000, _memoryLeaks);
			}
		});
		menu.addItem("Add leak 100", 0, new Runnable()
		{
			@Override
			public void run()
			{
				addMemoryLeaks(100000, _memoryLeaks);
			}
		});
		menu.addItem("Add leak 10", 0, new Runnable()
		{
			@Override
			public void run()
			{
				addMemoryLeaks(10000, _memoryLeaks);
			}
		});
		menu.addItem("Clear undo", 0, new Runnable()
		{
			@Override
			public void run()
			{
				TaltaLioApp.orm().clearUndo().awaitSafe();
			}
		});
		menu.addItem("50 switches", 0, new Runnable()
		{
			@Override
			public void run()
			{
				// Only one delayed switch is posted by this call, after which the count is 49.
				_switchCount = 50;
				doSwitch(activity);
			}
		});
		menu.addItem("Debug Off", 0, new Runnable()
		{
			@Override
			public void run()
			{
				MightyLog.setVisibleCategories("");
			}
		});
		menu.addCancel();
		menu.show();
	}
	static public void doSwitch(final Context activity)
	{
		if (_switchCount > 0)
		{
			// Captured before the decrement, so for a count of 50 the posted action sees 50, an
			// even value, and runs doSwitch2 after 1000 ms.
			final int currentCount = _switchCount;
			MightyLog.dd("debug", "Switch1: " + currentCount);
			ThisApp.handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (currentCount % 2 == 1)
						doSwitch1(activity);
					else
						doSwitch2(activity);
					MightyLog.dd("debug", "Switch2: " + currentCount);
				}
			}, 1000);
			_switchCount--;
		}
	}
	protected static void doSwitch1(Context activity)
	{
	}
	protected static void doSwitch2(Context activity)
	{
	}

	private static void addMemoryLeaks(long size, ArrayList<String> memoryLeaks)
	{
		// A size of 150000 appends 150000 strings, each "Leak " followed by a random long.
		for (int i = 0; i < size; i++)
		{
			long rand = new Random().nextLong();
			memoryLeaks.add("Leak " + rand);
		}
	}
}
