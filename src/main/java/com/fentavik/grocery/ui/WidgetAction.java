/*
 * A catalog of launch targets for home-screen widgets and shortcuts, each pairing a title resource
 * and a string code with a way to build an Intent. getActions fills one shared static list on
 * first use, in a fixed order. getActionByCode scans that list, and getCurrentWidgetIntent
 * resolves the code stored in settings, falling back to the first entry when nothing matches.
 * Subclasses can add extras to a shortcut intent through putExtra and report through
 * requiresParams whether they need parameters.
 */
package com.fentavik.grocery.ui;

import android.content.Context;
import android.content.Intent;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.FavoritesActivity;
import com.fentavik.grocery.activities.HistoryActivity;
import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.activities.ListOfRecipesActivity;
import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class WidgetAction implements Runnable
{
	public static String SHORTCUT_ACTION = "com.fentavik.grocery.SHORTCUT_ACTION";
	public static String PARAM_OPERATION = "com.fentavik.grocery.OPERATION";
	/**
	 * Stored under PARAM_OPERATION by the voice action to ask the shopping list screen to start
	 * recognition.
	 */
	public static String PARAM_VALUE_RECOGNIZE = "recognize";
	public static String WIDGET_PARAM_LIST_ID = "com.fentavik.grocery.LIST_ID";
	
	protected int _titleResId;
	protected String _code;
	
	/**
	 * Package-visible and filled lazily by getActions; the index of each entry is fixed by the
	 * order of the adds there.
	 */
	static ArrayList<WidgetAction> _actions = new ArrayList<WidgetAction>();
	
	public static List<WidgetAction> getActions()
	{
		// An empty list triggers a single fill. The order matters because index 0, the home
		// action, is the fallback in getCurrentAction.
		if(_actions.size() <= 0)
		{
			_actions.add(new HomeWidgetAction());
			_actions.add(new AllListsWidgetAction());
			_actions.add(new CurrentListWidgetAction());
			_actions.add(new ShoppingListWidgetAction());
			_actions.add(new VoiceRecognitionWidgetAction());
			_actions.add(new FavoritesWidgetAction());
			_actions.add(new PickListWidgetAction());
			_actions.add(new HistoryWidgetAction());
			_actions.add(new RecipesWidgetAction());
			_actions.add(new IngredientsWidgetAction());
		}
		
		return _actions;
	}

	 public static WidgetAction getActionByCode(String actionCode)
	 {
		 WidgetAction ret = null;
		 
		 for(WidgetAction cur : getActions())
		 {
			 // Exact, case-sensitive comparison in which the first match wins; an unknown or null
			 // code leaves ret as null.
			 if(cur.getCode().equals(actionCode))
			 {
				 ret = cur;
				 break;
			 }
		 }
		 
		 return ret;
	 }

	public static class PickListWidgetAction extends WidgetAction
	{

		PickListWidgetAction()
		{
			super(R.string.title_pick_list, "picklist");
		}

		public Intent getIntent(Context context)
		{
			return new Intent(context, PickActivity.class);
		}
	};


	public static class FavoritesWidgetAction extends WidgetAction
	{

		FavoritesWidgetAction()
		{
			super(R.string.title_favorites, "favorites");
		}

		public Intent getIntent(Context context)
		{
			return new Intent(context, FavoritesActivity.class);
		}
	};

	public static class VoiceRecognitionWidgetAction extends WidgetAction
	{

		VoiceRecognitionWidgetAction()
		{
			super(R.string.pref_speech_recognition_title, "speech_recognition");
		}

		public Intent getIntent(Context context)
		{
			// Opens the same activity as the shopping list action and differs from it only by the
			// extra added in putExtra.
			return new Intent(context, ShoppingListActivity.class);
		}
		
		@Override
		public boolean requiresParams()
		{
			return true;
		}
		
		/**
		 * The base putExtra adds nothing, so the operation extra is the only one set here.
		 */
		public void putExtra(Intent shortcutIntent)
		{
			super.putExtra(shortcutIntent);
			shortcutIntent.putExtra(PARAM_OPERATION, PARAM_VALUE_RECOGNIZE);
		}

	};

	/**
	 * Defaults to false; only the shopping list and voice actions return true.
	 */
	public boolean requiresParams()
	{
		return false;
	}

	/**
	 * Package-private, so only this package can create actions.
	 */
	WidgetAction(int titleResId, String code)
	{
		_titleResId = titleResId;
		_code = code;
	}

	public int getTitleResId()
	{
		return _titleResId;
	}
	
	public String getCode()
	{
		return _code;
	}

	public static class RecipesWidgetAction extends WidgetAction
	{

		RecipesWidgetAction()
		{
			super(R.string.title_recipes, "recipes");
		}

		public Intent getIntent(Context context)
		{
			return new Intent(context, ListOfRecipesActivity.class);
		}
	};

	public static class IngredientsWidgetAction extends WidgetAction
	{

		IngredientsWidgetAction()
		{
			super(R.string.title_ingredients, "ingredients");
		}

		public Intent getIntent(Context context)
		{
			return new Intent(context, RecipeIngredientsActivity.class);
		}
	};

	public static class HistoryWidgetAction extends WidgetAction
	{

		HistoryWidgetAction()
		{
			super(R.string.title_history, "history");
		}

		public Intent getIntent(Context context)
		{
			return new Intent(context, HistoryActivity.class);
		}
	};

	public static class HomeWidgetAction extends WidgetAction
	{

		HomeWidgetAction()
		{
			super(R.string.title_home, "home");
		}

		public Intent getIntent(Context context)
		{
			return new Intent(context, HomeActivity.class);
		}
	};

	public static class AllListsWidgetAction extends WidgetAction
	{

		AllListsWidgetAction()
		{
			super(R.string.title_alllists, "alllists");
		}

		public Intent getIntent(Context context)
		{
			// The intent is built through the app's transition helper and held rather than
			// started, so the caller gets it back.
			return TaltaLioApp.transitionFrom(context).toAllLists().hold().getIntent();
		}
	};

	public static class CurrentListWidgetAction extends WidgetAction
	{

		CurrentListWidgetAction()
		{
			super(R.string.title_current_list, "current_list");
		}

		public Intent getIntent(Context context)
		{
			return TaltaLioApp.transitionFrom(context).toCurrentList().hold().getIntent();
		}
	};

	public static class ShoppingListWidgetAction extends WidgetAction
	{

		ShoppingListWidgetAction()
		{
			super(R.string.title_list_, "shopping_list");
		}

		public Intent getIntent(Context context)
		{
			return new Intent(context, ShoppingListActivity.class);
		}
		
		@Override
		public boolean requiresParams()
		{
			return true;
		}

	};

	@Override
	public void run()
	{

	}
	
	public abstract Intent getIntent(Context context);

	public static Intent getCurrentWidgetIntent(Context context)
	{
		WidgetAction action = getCurrentAction();
		// Never null, because getCurrentAction falls back to the first entry.
		return action.getIntent(context);
	}

	private static WidgetAction getCurrentAction()
	{
		// A stored "history" yields HistoryWidgetAction, while an unknown code such as "foo", or a
		// null, matches nothing and falls back to the home action.
		WidgetAction result = WidgetAction.getActionByCode(SettingsWrapper.getWidgetAction());
		if(result == null)
			result = WidgetAction.getActions().get(0);
		return result;
	}

	/**
	 * Does nothing by default; subclasses override it to add intent extras.
	 */
	public void putExtra(Intent shortcutIntent)
	{
	}


}
