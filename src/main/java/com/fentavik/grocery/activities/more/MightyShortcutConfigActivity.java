/*
 * One activity serves two launch modes, chosen in onCreate from the intent action: creating a Home
 * Screen shortcut or configuring a placed widget. Both modes share the caption, action code,
 * action title and optional list id, which the rows edit through dialogs that call recreateAdapter
 * after each change. The Save row runs the strategy picked in onCreate. That strategy builds the
 * result the launcher or widget host expects, sets it and finishes. The strategy also limits which
 * actions are offered, because only shortcuts can carry a list id.
 */
package com.fentavik.grocery.activities.more;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.ui.IntentConsts;
import com.fentavik.grocery.ui.MightyWidgetProvider;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.WidgetAction;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.renvatro.main.EntityList;

/**
 * Create a shortcut on Home Screen or customize a Widget
 */
public class MightyShortcutConfigActivity extends AbsMoreActivity implements IntentConsts {

	String _actionTitle;
	String _actionCode;
	/**
	 * List id for actions that require a list. Null until a list is picked, and cleared whenever
	 * such an action is chosen again.
	 */
	Long _param;
	String _shortcutCaption;
	/**
	 * Set in onCreate. The Save row and the action filter both read it, so they work only after
	 * onCreate has run.
	 */
	Strategy _saveStrategy;
	/**
	 * Stays 0 when the intent has no extras. 0 is the value of
	 * AppWidgetManager.INVALID_APPWIDGET_ID, so that case finishes the activity.
	 */
	private int _appWidgetId;
	static String DEFAULT_WIDGET_ACTION = "home";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = activity().getIntent();
		String action = intent.getAction();
		// Any other action, including a null one, is treated as widget configuration.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			initShortcut();
			_saveStrategy = new ShortcutSaveRunnable();
		} else {
			initWidget();
			_saveStrategy = new WidgetSaveRunnable();
		}
		// The title is set after super.onCreate, which is where the content controller is created.
		mContentController.titleController().binder().title().set(Rx.string(R.string.title_configure_shortcut));
		binder().ctrl(R.id.Tabs).show(false);
	}

	private void initShortcut() {
		_actionCode = DEFAULT_WIDGET_ACTION;
		// The display title is looked up from the action code, so the code must match a known
		// WidgetAction.
		_actionTitle = getString(WidgetAction.getActionByCode(_actionCode).getTitleResId());
		_shortcutCaption = getString(R.string.app_name);
	}

	/**
	 * Inits the widget.
	 */
	protected void initWidget() {
		// A widget starts from the caption and action already saved in settings; a shortcut starts
		// from defaults.
		_actionCode = SettingsWrapper.getWidgetAction();
		_actionTitle = getString(WidgetAction.getActionByCode(_actionCode).getTitleResId());
		_shortcutCaption = SettingsWrapper.getWidgetCaption();

		// Preset to canceled so that leaving without Save tells the widget host to drop the
		// widget.
		activity().setResult(RESULT_CANCELED);

		Intent intent = activity().getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			_appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (_appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() does not end onCreate, so the widget strategy is still assigned afterwards.
			activity().finish();
		}
	}

	@Override
	protected void onPopulateRows(MightyMenu menu) {

		menu.add(R.string.title_title).comment(_shortcutCaption).action(new Runnable() {
			public void run() {
				onEditTitle();
			}
		});

		menu.add(R.string.title_action).comment(_actionTitle).action(new Runnable() {
			public void run() {
				onSelectAction();
			}
		});

		menu.add(R.string.title_finish).section(true);

		menu.add(R.string.title_save).comment(R.string.title_shortcut_save_details).action(new Runnable() {
			public void run() {
				_saveStrategy.run();
			}
		});
	}

	protected void onEditTitle() {
		SimpleTextEditor editor = new SimpleTextEditor(activity()) {
			@Override
			public void onSaveNewValue(String newValue) {
				_shortcutCaption = newValue;
				recreateAdapter();
			}
		};
		editor.setTitle(R.string.title_title);
		editor.setValue(_shortcutCaption);
		editor.show();
	}

	protected void onSelectAction() {
		MightyMenu menu = new MightyMenu(activity(), R.string.title_action);
		for (final WidgetAction action : WidgetAction.getActions()) {
			// The widget strategy keeps the default of false, so actions that need a list are not
			// offered for widgets.
			if (!_saveStrategy.supportsParams() && action.requiresParams()) {
				continue;
			}
			menu.addItem(action.getTitleResId(), new Runnable() {
				public void run() {
					_actionTitle = getString(action.getTitleResId());
					_actionCode = action.getCode();
					recreateAdapter();

					if (action.requiresParams()) {
						// Any earlier list pick is cleared when such an action is chosen, so a
						// stale id is not saved with a new action.
						_param = null;
						// The list picker opens right after the action is set. Cancelling it
						// leaves _param null.
						onSelectList();
					}
				}
			});
		}
		menu.addCancel();
		menu.show();
	}

	protected void onSelectList() {
		MightyMenu menu = new MightyMenu(activity(), R.string.title_select_list);

		// Only shopping lists are offered, in the order the service returns them.
		EntityList<ListEntity> lists = orm().listService().selectListsShopping().get();
		for (ListEntity e : lists) {
			final long listId = e.getId();
			final String listName = e.getNameForUI();
			menu.addItem(listName, 0, new Runnable() {
				public void run() {
					// The list name is appended to the current title. For example, an action
					// titled "Open list" and a list named "Weekly" give "Open list - Weekly".
					_actionTitle = _actionTitle + " - " + listName;
					_param = listId;
					recreateAdapter();
				}
			});
		}
		menu.addCancel();
		menu.show();
	}

	class ShortcutSaveRunnable extends Strategy {
		public void run() {

			// The launch intent comes from the selected action. The action string, clear-top flag
			// and isWidget extra are added so the app can tell a shortcut launch apart.
			Intent shortcutIntent = WidgetAction.getActionByCode(_actionCode).getIntent(activity());
			shortcutIntent.setAction(WidgetAction.SHORTCUT_ACTION);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shortcutIntent.putExtra("com.fentavik.grocery.isWidget", true);

			WidgetAction action = WidgetAction.getActionByCode(_actionCode);
			if (action.requiresParams()) {
				// The list id is added only when one was picked, but the action's own extras are
				// always added.
				if (_param != null) {
					shortcutIntent.putExtra(WidgetAction.WIDGET_PARAM_LIST_ID, _param);
				}
				action.putExtra(shortcutIntent);
			}

			// The result carries the launch intent, name and icon under the platform's shortcut
			// extras; the launcher creates the shortcut from these.
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, _shortcutCaption);
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(activity(), R.drawable.icon);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			activity().setResult(RESULT_OK, intent);
			activity().finish();
		}

		boolean supportsParams() {
			return true;
		}

	}

	class WidgetSaveRunnable extends Strategy {
		public void run() {
			// Caption and action are stored without the widget id before the widget is redrawn.
			SettingsWrapper.setWidgetCaption(_shortcutCaption);
			SettingsWrapper.setWidgetAction(_actionCode);
			MightyWidgetProvider.onUpdate(activity(), _appWidgetId);

			Intent resultValue = new Intent();
			// The widget host expects its id back in the RESULT_OK intent.
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
			activity().setResult(RESULT_OK, resultValue);
			activity().finish();
		}
	}

	/**
	 * Base for both save strategies. Only ShortcutSaveRunnable overrides supportsParams to return
	 * true.
	 */
	abstract class Strategy implements Runnable {
		boolean supportsParams() {
			return false;
		}
	}

}
