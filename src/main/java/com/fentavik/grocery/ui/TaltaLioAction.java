/*
 * Maps short action codes, optionally followed by ";"-separated parameters, to shared action
 * objects that each know a title, a dashboard icon attribute and what to run, and uses them to
 * drive a configurable grid of dashboard buttons and banner taps. getAction parses a code string,
 * finds the matching instance in a static registry and overwrites that instance's parameters
 * before returning it, so the last lookup's parameters stay on the shared object. DashboardButtons
 * finds tagged button and label views and resolves each slot's code from a saved comma-separated
 * setting, falling back to the defaults. A click runs the slot's action, and a long click opens a
 * menu that rewrites the setting and rebuilds every button. executeBannerAction handles banner
 * strings that start with "url: " or "app: ".
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalio.lib.MightyMenuWithIcons;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.PantryListModel;
import com.fentavik.grocery.models.TodoListModel;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class TaltaLioAction {

	/**
	 * Splits a code from its parameters, e.g. "currentList;42" gives code "currentList" and
	 * parameter "42".
	 */
	public static final String PARAMS_SEPARATOR = ";";
	public static final String CODE_ACCOUNTS = "accounts";
	public static final String CODE_UPGRADE = "upgrade";
	public static final String CODE_HELP = "help";
	public static final String CODE_ALL_LISTS = "allLists";
	public static final String CODE_CURRENT_LIST = "currentList";
	public static final String CODE_DEALS = "deals";
	public static final String CODE_FAVORITES = "favorites";
	public static final String CODE_HISTORY = "history";
	public static final String CODE_MORE = "more";
	public static final String CODE_PANTRY = "pantry";
	public static final String CODE_PICK_LIST = "pickList";
	public static final String CODE_RECIPES = "recipes";
	public static final String CODE_SEARCH = "search";
	public static final String CODE_TODO = "todo";
	public static final String CODE_SETTINGS = "settings";

	/**
	 * Both banner prefixes include the trailing space, so "app: deals" yields the code "deals".
	 */
	protected static final String BANNER_ACTION_APP = "app: ";
	protected static final String BANNER_ACTION_URL = "url: ";
	public static final String BANNER_CODE_UPGRADE = "upgrade";
	public static final String BANNER_CODE_THEME = "selectTheme";
	public static final String BANNER_CODE_NEXT = "next";
	public static final String BANNER_CODE_DISMISS = "dismiss";
	public static final String BANNER_CODE_DISCOUNT_CARDS = "discountCards";
	public static final String BANNER_CODE_BANNER_OPTIONS = "bannerOptions";
	public static final String BANNER_CODE_DOWNLOAD_PAGE = "downloadPage";

	public final static String TAG_BUTTON = "dashboardButton";
	public final static String TAG_LABEL = "dashboardButtonLabel";

	protected static HashMap<String, AbsTaltaLioAction> _actions = new LinkedHashMap<String, AbsTaltaLioAction>();

	static {
		_actions.put(CODE_ACCOUNTS, new AccountsAction());
		_actions.put(CODE_ALL_LISTS, new AllListsAction());
		_actions.put(CODE_CURRENT_LIST, new CurrentListAction());
		_actions.put(CODE_DEALS, new DealsAction());
		_actions.put(CODE_FAVORITES, new FavoritesAction());
		_actions.put(CODE_HELP, new HelpAction());
		_actions.put(CODE_HISTORY, new HistoryAction());
		_actions.put(CODE_MORE, new MoreAction());
		_actions.put(CODE_PICK_LIST, new PickListAction());
		_actions.put(CODE_RECIPES, new RecipesAction());
		_actions.put(CODE_SETTINGS, new SettingsAction());
		_actions.put(CODE_SEARCH, new SearchAction());
		
		_actions.put(CODE_UPGRADE, new UpgradeAction());
	}
	
	/**
	 * Returns null for an unregistered code; a null argument fails in split. Example:
	 * "currentList;7" returns the CurrentListAction instance with params ["7"], replacing whatever
	 * parameters an earlier lookup left on it.
	 */
	public static AbsTaltaLioAction getAction(String codeWithParams) {
		CodeWithParams cwp = new CodeWithParams(codeWithParams);
		AbsTaltaLioAction result = _actions.get(cwp.code);
		if(result != null) {
			result.setParams(cwp);
		}
		return result;
	}

	public static class CodeWithParams {
		String code;
		List<String> params;

		public CodeWithParams(String codeWithParams) {
			// The ArrayList copy is needed because the fixed-size list from Arrays.asList would
			// throw on remove. split drops trailing empty pieces, so "currentList;" gives no
			// params, while "" gives code "" and ";5" gives code "" with param "5".
			params = new ArrayList<String>(Arrays.asList(codeWithParams.split(TaltaLioAction.PARAMS_SEPARATOR)));
			code = params.get(0);
			params.remove(0);
		}
	}

	/**
	 * Base for every registered action. The icon id is a theme attribute that prepareButton
	 * resolves through UIHelper.getResourceByAttrib. Parameters start empty because the
	 * constructor parses only the bare code.
	 */
	public static class AbsTaltaLioAction  extends TaltaLioAction {
		private int _titleResId;
		private int _dashboardIconId;
		protected CodeWithParams _codeWithParams;
		
		protected AbsTaltaLioAction(int titleResId, int dashboardIconId, String code) {
			_titleResId = titleResId;
			_dashboardIconId = dashboardIconId;
			_codeWithParams = new CodeWithParams(code);
		}
		
		/**
		 * When true, choosing this action in the change-button menu first asks which list to bind
		 * via onSelectList.
		 */
		public boolean isListParam() {
			return false;
		}
		
		public String title() {
			return Rx.string(_titleResId);
		}
		public int titleResId() {
			return _titleResId;
		}
		public String titleOnDashboard() {
			return title();
		}
		public int dashboardIcon() {
			return _dashboardIconId;
		}
		public String code() {
			return _codeWithParams.code;
		}
		public CodeWithParams params() {
			return _codeWithParams;
		}
		
		public void run(Activity activity) { //default action: do nothing
		}
		/**
		 * Returning false keeps the action out of the change-button menu, though getAction and
		 * banners can still reach it.
		 */
		public boolean isSelectable() {
			return true;
		}
		public void setParams(CodeWithParams cwp) {
			_codeWithParams = cwp;
		}
		
	}
	
	public static class DashboardButtons {
		private Activity _activity;
		
		public DashboardButtons(Activity activity) {
			_activity = activity;
		}

		protected Activity activity() {
			return _activity;
		}
		
		/**
		 * Buttons and labels are paired by their position in the depth-first search under
		 * R.id.dashboardButtons. The loop stops at the smallest of the default slot count, the
		 * number of buttons and the number of labels; with 8 defaults, 6 buttons and 6 labels,
		 * only slots 0 to 5 are set up.
		 */
		public void prepareButtons() {
			List<View> buttons = findViewsByTag(activity().findViewById(R.id.dashboardButtons), TAG_BUTTON);
			List<View> labels = findViewsByTag(activity().findViewById(R.id.dashboardButtons), TAG_LABEL);
			
			MightyLog.i("Buttons: "+buttons.size()+", labels: "+labels.size());
			
			for(int i=0; i<getButtonCount() && i<buttons.size() && i<labels.size(); i++) {
				prepareButton(buttons.get(i), labels.get(i), getButtonActionCode(i), i);
			}
		}

		/**
		 * The index comes from the tag that prepareButton stored, and an untagged view is ignored.
		 * An empty code resets the slot to its default. Example: setting slot 2 to "recipes" while
		 * all 8 slots are empty stores ",,recipes,,,,,", then rebuilds the buttons.
		 */
		final void setButtonAt(View button, String actionCode) {
			int index = getButtonIndex(button);
			if(index >= 0) {
				MightyLog.i("Changed button "+index+" to "+actionCode);
				List<String> buttons = getOverridenButtons();
				buttons.set(index, actionCode);
				String value = TextUtils.join(",", buttons);
				SettingsWrapper.saveSetting("dashboardButtons", value);
				prepareButtons();
			}
		}

		/**
		 * Returns -1 when the view is null, has no tag or has a non-Integer tag; a failed cast is
		 * swallowed.
		 */
		private int getButtonIndex(View button) {
			int index = -1;
			if(button != null && button.getTag(R.id.dashboardButtons) != null) {
				try {
					index = (Integer) button.getTag(R.id.dashboardButtons);
				} catch(Exception e) {}				
			}
			return index;
		}

		/**
		 * Clearing the cache makes the next getOverridenButtons reread the now empty setting, so
		 * every slot falls back to its default.
		 */
		public void resetAllButtons() {
			SettingsWrapper.saveSetting("dashboardButtons", "");
			_overriddenButtons = null;
			prepareButtons();
		}

		private static final int UPGRADE_BUTTON_INDEX = 4;
		
		private String getButtonActionCode(int index) {
			String result;
			if(isAlwaysShowUpgrade() && index == UPGRADE_BUTTON_INDEX) {
				result = CODE_UPGRADE;
			} else {
				List<String> buttons = getOverridenButtons();
				result = buttons.get(index);
				if(TextUtils.isEmpty(result)) {
					result = TaltaLioAction._defaultDashboardActions[index];
				}
				if(TextUtils.equals(result, CODE_PANTRY)) {
					result = TaltaLioAction.CODE_CURRENT_LIST + TaltaLioAction.PARAMS_SEPARATOR + PantryListModel.systemPantryListId();
				}
				if(TextUtils.equals(result, CODE_TODO)) {
					result = TaltaLioAction.CODE_CURRENT_LIST + TaltaLioAction.PARAMS_SEPARATOR + TodoListModel.systemTodoListId();
				}
			}
			return result;
		}

		private boolean isAlwaysShowUpgrade() {
			return false;
		}

		/**
		 * Cached copy of the saved slot codes; null means not loaded yet.
		 */
		List<String> _overriddenButtons;
		
		/**
		 * An empty setting splits to no entries, and padding with "" up to the slot count keeps
		 * get and set in range. A longer saved list is not trimmed.
		 */
		private List<String> getOverridenButtons() {
			if(_overriddenButtons == null) {
				String saved = SettingsWrapper.getSettingString("dashboardButtons", "");
				List<String> buttons = new ArrayList<String>(Arrays.asList(TextUtils.split(saved, ",")));
				while(buttons.size() < getButtonCount()) {
					buttons.add("");
				}
				_overriddenButtons = buttons;
			}
			return _overriddenButtons;
		}

		private int getButtonCount() {
			return TaltaLioAction._defaultDashboardActions.length;
		}

		/**
		 * A slot whose action is unknown or whose view is not an ImageView is left untouched.
		 */
		private void prepareButton(View image, View label, final String codeWithParam, final int index) {
			AbsTaltaLioAction action = TaltaLioAction.getAction(codeWithParam);
			if(action != null && image instanceof ImageView) {
				ImageView v = (ImageView) image;
				int resId = UIHelper.getResourceByAttrib(image, action.dashboardIcon());
				v.setImageResource(resId);
				v.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Looking the action up again at click time puts this slot's parameters
						// back on the shared instance, which other slots' lookups may have
						// overwritten since setup.
						AbsTaltaLioAction action = TaltaLioAction.getAction(codeWithParam);
						action.run(DashboardButtons.this.activity());
					}
				});
				v.setTag(R.id.dashboardButtons, Integer.valueOf(index));
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override public boolean onLongClick(View v) {
						onChangeDashboardButton(v);
						return true;
					}
				});
				
				if(label != null && label instanceof TextView) {
					TextView t = (TextView) label;
					String title = action.titleOnDashboard();
					t.setText(title);
					// A word longer than 10 characters drops the size from 18dip to 15dip;
					// "Favorites" has 9 letters and keeps 18.
					setTitleTextSize(t, getLongestWordLength(title) > 10);
				}
			}
		}

		private void setTitleTextSize(TextView view, boolean isReduceSize) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isReduceSize ? 15 : 18);
		}

		/**
		 * Words are split on single spaces only; null gives 0.
		 */
		protected int getLongestWordLength(String value) {
			if(value == null) return 0;
			
			int result = 0;
			String[] words = TextUtils.split(value, " ");
			for(String s : words) {
				if(s.length() > result) {
					result = s.length();
				}
			}
			return result;
		}

		/**
		 * Lists every selectable action in registry order, then adds options to reset this slot
		 * (empty code, back to default) and to reset all slots. When isAlwaysShowUpgrade reports
		 * true, slot 4 opens the menu only if the noAds check passes.
		 */
		protected void onChangeDashboardButton(final View v) {
			if(isAlwaysShowUpgrade() && getButtonIndex(v) == UPGRADE_BUTTON_INDEX) {
				if(!Features.noAds().checkWithMessage(activity())) {
					return;
				}
			}
			
			MightyMenuWithIcons menu = new MightyMenuWithIcons(activity(), R.string.title_change_button_to);
			menu.setCompactRows(false);
			for(final String key : _actions.keySet()) {
				final AbsTaltaLioAction a = _actions.get(key);
				if(a.isSelectable()) {
					menu.addItem(a.title(), a.titleResId(), a.dashboardIcon(), null, new Runnable() {
						@Override public void run() {
							if(a.isListParam()) {
								onSelectList(v, a);
							} else {
								setButtonAt(v, a.code());
							}
						}
					});
				}
			}
			menu.addItem(R.string.title_reset_this_button, new Runnable() {
				@Override public void run() {
					setButtonAt(v, "");
				}
			});
			menu.addItem(R.string.title_reset_all_buttons, new Runnable() {
				@Override public void run() {
					resetAllButtons();
				}
			});
			menu.addCancel();
			menu.show();
		}

		/**
		 * The first item saves the bare code, so CurrentListAction falls back to the current list.
		 * Every other item saves "code;id" for one list. The cursor is closed in finally even if
		 * adding menu items throws.
		 */
		protected void onSelectList(final View v, final AbsTaltaLioAction a) {
			MightyMenu menu = new MightyMenu(activity(), R.string.title_select_list);
			menu.addItem("("+Rx.string(R.string.title_current_list)+")", R.string.title_current_list, new Runnable() {
				@Override public void run() {
					setButtonAt(v, a.code());
				}
			});
			ListModel lists = new ListModel();
			lists.openAll(25);
			try {
				while(lists.moveToNext()) {
					final long id = lists.getId();
					menu.addItem(lists.getNameForUI(), 0, new Runnable() {
						@Override public void run() {
							setButtonAt(v, a.code()+TaltaLioAction.PARAMS_SEPARATOR+id);
						}
					});
				}
			} finally {
				lists.close();
			}
			menu.addCancel();
			menu.show();
		}

		public static void prepareButtons(Activity activity) {
			DashboardButtons b = new DashboardButtons(activity);
			b.prepareButtons();
		}
	}

	public static String[] _defaultDashboardActions = new String[] {
		CODE_ALL_LISTS,
		CODE_CURRENT_LIST,
		CODE_FAVORITES,
		CODE_TODO,
		CODE_PANTRY,
		CODE_PICK_LIST,
		CODE_HISTORY,
		CODE_MORE
	};

	public static List<View> findViewsByTag(View view, String tag) {
		List<View> result = new ArrayList<View>();
		findViewsByTag(result, view, tag);
		return result;
	}

	/**
	 * Pre-order search in which a parent is checked before its children. A view matches only when
	 * its plain tag is a String equal to the given tag; keyed tags are ignored.
	 */
	public static void findViewsByTag(List<View> outViews, View view, String tag) {
		if(view != null) {
			if(view.getTag() instanceof String && TextUtils.equals(tag, (String)view.getTag())) {
				outViews.add(view);
			}
			if(view instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) view;
				for(int i=0; i<g.getChildCount(); i++) {
					findViewsByTag(outViews, g.getChildAt(i), tag);
				}
			}
		}
	}

	/**
	 * Returns true only when the banner was handled. "url: x" opens x. An "app: " code is looked
	 * up in the registry without parsing parameters, so "app: currentList;3" matches nothing. Any
	 * other string yields a null code, which containsKey rejects.
	 */
	public static boolean executeBannerAction(Activity activity, String bannerURL) {
		boolean result = false;
		if(bannerURL != null) {
			if(bannerURL.startsWith(BANNER_ACTION_URL)) {
				String url = bannerURL.substring(BANNER_ACTION_URL.length());
				TaltaLioCommands.startActivityForURL(activity, url);
				result = true;
			} else {
				String actionCode = getBannerAppAction(bannerURL);
				if(_actions.containsKey(actionCode)) {
					AbsTaltaLioAction action = _actions.get(actionCode);
					action.run(activity);
					result = true;
				}
			}
		}
		return result;
	}

	public static String getBannerAppAction(String bannerAction) {
		if(bannerAction.startsWith(BANNER_ACTION_APP)) {
			 return bannerAction.substring(BANNER_ACTION_APP.length());
		}	
		return null;
	}

	static class AccountsAction extends AbsTaltaLioAction {
		protected AccountsAction() {
			super(R.string.title_accounts, R.attr.dashboardIconAccounts, CODE_ACCOUNTS);
		}

		@Override
		public void run(Activity activity) {
			// Opens accounts only when Features.sync().checkWithMessage returns true.
			if(Features.sync().checkWithMessage(activity)) {
				TaltaLioCommands.startActivityForAccounts(activity);
			}
		}
	}
	static class UpgradeAction extends AbsTaltaLioAction {
		protected UpgradeAction() {
			super(R.string.title_upgrade, R.attr.dashboardIconUpgrade, CODE_UPGRADE);
		}
		@Override
		public void run(Activity activity) {
			UpgradeUI.startActivityForUpgrade(activity);
		}
		/**
		 * Hidden from the change-button menu, but banners and getAction can still run it.
		 */
		@Override public boolean isSelectable() {
			return false;
		}
		
		
	}
	static class AllListsAction extends AbsTaltaLioAction {

		protected AllListsAction() {
			super(R.string.title_alllists, R.attr.dashboardIconAllLists, TaltaLioAction.CODE_ALL_LISTS);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForListOfLists(activity);
		}
	}
	
	static class CurrentListAction extends AbsTaltaLioAction {

		protected CurrentListAction() {
			super(R.string.title_list, R.attr.dashboardIconList, CODE_CURRENT_LIST);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForListAndType(activity, listId());
		}

		@Override
		public boolean isListParam() {
			return true;
		}

		/**
		 * Uses the bound list's name when the id is positive and the name is not empty. Otherwise
		 * it shows the current list's name.
		 */
		@Override
		public String titleOnDashboard() {
			String listName;
			if(listId() > 0) {
				listName = ListModel.getListName(listId());
				if(!TextUtils.isEmpty(listName)) {
					return listName;
				} 
			} 
			listName = ListModel.getCurrentListName();
			return listName;
		}

		/**
		 * The first parameter is read as a list id. A parse failure leaves 0, and an id with no
		 * existing list is replaced by the current list id, so "currentList;abc" opens the current
		 * list.
		 */
		protected long listId() {
			long listId = 0;
			try {
				if(params().params.size() > 0) {
					listId = FormatHelper.parseLong(params().params.get(0));
				}
			} catch(Exception e) { 
			}
			if(!ListModel.isListExists(listId)) {
				listId = ListModel.getCurrentListId();
			}
			return listId;
		}
	}
	
	static class DealsAction extends AbsTaltaLioAction {
		protected DealsAction() {
			super(R.string.title_deals, R.attr.dashboardIconDeals, CODE_DEALS);
		}

		@Override
		public void run(Activity activity) {
			// Runs no screen; it only shows the coming-soon toast.
			UIHelper.toast(R.string.msg_coming_soon);
		}
	}
	static class FavoritesAction extends AbsTaltaLioAction {
		protected FavoritesAction() {
			super(R.string.title_favorites, R.attr.dashboardIconFavorites, CODE_FAVORITES);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForFavorites(activity);
		}
	}
	static class HelpAction extends AbsTaltaLioAction {
		protected HelpAction() {
			super(R.string.title_help, R.attr.dashboardIconHelp, CODE_HELP);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.onMoreHelp(activity);
		}
	}
	static class HistoryAction extends AbsTaltaLioAction {
		protected HistoryAction() {
			super(R.string.title_history, R.attr.dashboardIconHistory, CODE_HISTORY);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForHistory(activity);
		}
	}
	static class MoreAction extends AbsTaltaLioAction {
		protected MoreAction() {
			super(R.string.title_more, R.attr.dashboardIconMore, CODE_MORE);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForMore(activity);
		}
	}
	
	static class PickListAction extends AbsTaltaLioAction {
		protected PickListAction() {
			super(R.string.title_pick_list, R.attr.dashboardIconPickList, CODE_PICK_LIST);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForPick(activity);
		}
	}
	static class RecipesAction extends AbsTaltaLioAction {
		protected RecipesAction() {
			super(R.string.title_recipes, R.attr.dashboardIconRecipes, CODE_RECIPES);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForRecipes(activity);
		}
	}
	static class SearchAction extends AbsTaltaLioAction {
		protected SearchAction() {
			super(R.string.title_search, R.attr.dashboardIconSearch, CODE_SEARCH);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForSearch(activity);
		}
	}
	static class SettingsAction extends AbsTaltaLioAction {
		protected SettingsAction() {
			super(R.string.title_settings, R.attr.dashboardIconSettings, CODE_SETTINGS);
		}

		@Override
		public void run(Activity activity) {
			TaltaLioCommands.startActivityForSettings(activity);
		}
	}

}
