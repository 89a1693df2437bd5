/*
 * Debug helpers behind a menu that can grow memory use, clear the undo history, stress screen
 * switching and change the visible log categories. Leak entries go into a static list that is only
 * ever added to, so they stay reachable while the process lives. The switch action sets a shared
 * counter and calls doSwitch. Each doSwitch call posts one delayed switch between the pick screen
 * and the current list.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fentavik.grocery.R;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.TaltaLioCommands;

import java.util.ArrayList;
import java.util.Random;

public class MightyDebugUtils {
	private static ArrayList<String> _memoryLeaks = new ArrayList<String>();
	static int _switchCount = 0;

	/**
	 * Hands TaltaLioCommands.doTaskInBackground a task labelled "Leaking" that logs the given
	 * count, plus an empty second runnable; remaining itself is not changed.
	 */
	protected static void startLeakingRefresh(final long remaining) {
		TaltaLioCommands.doTaskInBackground("Leaking",
				new Runnable() {
					@Override
					public void run() {
						Log.d("TaltaLio", "Leaking: " + remaining);
					}
				},
				new Runnable() {
					@Override
					public void run() {

					}
				});
	}

	public static void mainDebugMenu(final Activity activity) {
		MightyMenu menu = new MightyMenu(activity, R.string.title_shopping_list);

		menu.addItem("Add leak 150", new Runnable() {
			@Override
			public void run() {
				// Each leak item adds that many strings (150000, 100000 or 10000), each holding a
				// fresh random long.
				addMemoryLeaks(150000, _memoryLeaks);
			}
		});
		menu.addItem("Add leak 100", new Runnable() {
			@Override
			public void run() {
				addMemoryLeaks(100000, _memoryLeaks);
			}
		});
		menu.addItem("Add leak 10", new Runnable() {
			@Override
			public void run() {
				addMemoryLeaks(10000, _memoryLeaks);
			}
		});

		menu.addItem("Clear undo", new Runnable() {
			@Override
			public void run() {
				UndoManager.clearUndo();
			}
		});

		menu.addItem("50 switches", new Runnable() {
			@Override
			public void run() {
			    _switchCount = 50;
			    doSwitch(activity);
			}
		});

		menu.addItem("Debug Off", new Runnable() {
			@Override
			public void run() {
			    MightyLog.setVisibleCategories("");
			}
		});

		menu.addCancel();
		menu.show();
	}

	/**
	 * Each call posts at most one switch, 1000 ms later, and uses up one unit of _switchCount;
	 * once the count reaches zero, calls do nothing. Odd counts open the pick screen and even
	 * counts open the current list, so with 50 the first call opens the current list and the next
	 * opens the pick screen.
	 */
	public static void doSwitch(final Context activity) {
		if (_switchCount > 0) {
			// The count is copied because _switchCount is decremented before the posted runnable
			// runs.
			final int currentCount = _switchCount;
			MightyLog.d("debug", "Switch1: " + currentCount);
	    	DatabaseHelper.handlerPost(new Runnable()	{
	    		public void run() {
	    			if (currentCount % 2 == 1)
	    				doSwitch1(activity);
	    			else
	    				doSwitch2(activity);

	    	    	MightyLog.d("debug", "Switch2: " + currentCount);
	    		}
	    	}, 1000);
	    	_switchCount--;
		}
	}

	protected static void doSwitch1(Context activity) {
		TaltaLioCommands.startActivityForPick(activity);
	}

	protected static void doSwitch2(Context activity) {
		TaltaLioCommands.startActivityForCurrentList(activity);
	}

	/**
	 * Counts i down to zero, so exactly i strings are added; the parameter hides the static field,
	 * but every caller passes that same list.
	 */
	private static void addMemoryLeaks(long i, ArrayList<String> _memoryLeaks) {
		for (; i > 0; i--) {
			long rand = new Random().nextLong();
			_memoryLeaks.add("Leak " + rand);
		}
	}

}
