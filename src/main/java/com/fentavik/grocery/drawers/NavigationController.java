/*
 * Builds the app's left navigation drawer from the user's lists and account data and wires it into
 * the drawer widgets owned by a bound ContentController. populate() starts an ordered query of all
 * lists and rebuilds the drawer once it resolves; it also starts an accounts query. Each rebuild
 * creates a fresh menu, either of top lists plus "navigate to" sections or of accounts, depending
 * on mShowAccounts, and hands its tree adapter and click listeners to the expandable list. Menu
 * item actions turn into dispatch requests whose root flag follows the back-track setting.
 * bindTo() must run before populate(), because every widget and activity lookup goes through the
 * controller.
 */
package com.fentavik.grocery.drawers;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.taltalio.lib.MightyMenuWithIcons;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ui.MightyMenuAdapter;
import com.fentavik.lib.ui.MightyMenuTreeAdapter;
import com.renvatro.main.EntityList;

import java.util.List;

public class NavigationController implements NavigationSectionConsts {
    
    /**
     * Set by bindTo(); activity(), tree() and list() dereference it, so they fail until binding
     * has happened.
     */
    ContentController mContentController;
    
    public Activity activity() {
        return mContentController.activity();
    }
    
    public MightyORM orm() {
        return TaltaLioApp.orm();
    }
    
    protected ExpandableListView tree() {
        return mContentController.mLeftDrawerTree;
    }
    
    protected ListView list() {
        return mContentController.mLeftDrawer;
    }
    
    /**
     * Read fresh from settings on every call, so each rebuild picks up a changed limit.
     */
    protected long getTopListCount() {
        return SettingsNew.topListCount().get();
    }
    
    /**
     * Null until populate() runs; the section builders return early while it is null, but
     * alllists() and its derived getters assume it is set.
     */
    Promise<EntityList<ListEntity>> mListsPromise; 
    Promise<EntityList<AccountEntity>> mAccountsPromise;
    
    /**
     * When set, its isCurrent(ListEntity) keeps a matching list visible past the top-N limit and
     * expands a matching pantry submenu.
     */
    public NavigationSections.NavigationSection mCurrentSection;
    
    /**
     * Chooses which menu the adapter factories build: false for navigation, true for the account
     * listing.
     */
    boolean mShowAccounts = false;
    
    public NavigationController() {
    }
    
    public void bindTo(ContentController contentController) {
        mContentController = contentController;
    }
    
    /**
     * Resets to the navigation menu, then starts the list query ordered by order_idx; the drawer
     * is built in the promise callback, so the list data exists before the menu is filled.
     */
    public void populate() {
        mShowAccounts = false;
        mListsPromise = orm().select(ListEntity.class).orderBy("order_idx").promise();
        mListsPromise.then(new Runnable() {
            @Override
            public void run() {
                onPopulateNavigationDrawer();
            }
        });
        // Only started here; it is read when the account listing menu is built.
        mAccountsPromise = orm().accountService().selectAccountsValidForUse();
    }
    
    /**
     * Always takes the tree branch, configuring separate row layouts for groups and children,
     * including a "small" style used by the compact entries.
     */
    protected void onPopulateNavigationDrawer() {
        boolean isTree = true;
        if (isTree) {
            MightyMenuTreeAdapter adapter = treeAdapter(activity());
            adapter.setList(tree());
            adapter.groupLayouts().setSectionLayoutId(R.layout.list_row_section);
            adapter.groupLayouts().setItemLayoutId(R.layout.list_row_simple);
            adapter.groupLayouts().setLayoutForStyle("small", R.layout.list_row_small);
            adapter.childLayouts().setSectionLayoutId(R.layout.list_row_section);
            adapter.childLayouts().setItemLayoutId(R.layout.list_row_child);
            
            tree().setAdapter(adapter);
            
            // Both listeners receive the adapter's item collection so a clicked position can be
            // mapped back to its menu item.
            tree().setOnGroupClickListener(mContentController.getDrawerGroupClickListener(adapter.items()));
            tree().setOnChildClickListener(mContentController.getDrawerChildClickListener(adapter.items()));
        }
        else {
            MightyMenuAdapter adapter = adapter(activity());
            list().setAdapter(adapter);
            list().setOnItemClickListener(mContentController.getDrawerItemClickListener(adapter.items()));
        }
    }
    
    /**
     * Returns the resolved list query; each filter getter below runs a new findAll over this same
     * collection.
     */
    public EntityList<ListEntity> alllists() {
        return mListsPromise.get();
    }
    
    public EntityList<ListEntity> topLists() {
        return alllists().findAll(filterListsForUser());
    }
    
    public EntityList<ListEntity> listsForPickList() {
        return alllists().findAll(filterListsForPickList());
    }
    
    public EntityList<ListEntity> listsForHistory() {
        return alllists().findAll(filterListsForPickList());
    }
    
    public EntityList<ListEntity> listsForFavorites() {
        return alllists().findAll(filterDestinationLists());
    }
    
    public EntityList<ListEntity> listsForPantry() {
        return alllists().findAll(filterDestinationLists());
    }
    
    public EntityList<ListEntity> listsForRecipes() {
        return alllists().findAll(filterDestinationLists());
    }
    
    protected EntityList.Matcher<ListEntity> getListFilter() {
        return filterListsForUser();
    }

    /**
     * Keeps a list if the base top-N test accepts it, or if it is the current shopping list, a
     * favorites list while the favorites screen is showing, or the list of mCurrentSection, so the
     * list in use is never hidden under "More".
     */
    protected EntityList.TopNMatcher<ListEntity> getTopNFilter() {
        return new EntityList.TopNMatcher<ListEntity>(getTopListCount()) {
            @Override public boolean isMatching(ListEntity entity) {
                boolean isCurrentShopping = entity.getId() == orm().currentListIdSafe();
                boolean isCurrentFavorite = entity.isFavorites() && 
                        NavigationSections.sectionFavorites.isCurrent(activity());
                boolean isCurrentSection = mCurrentSection != null && mCurrentSection.isCurrent(entity);
                return super.isMatching(entity) || isCurrentShopping || isCurrentFavorite || isCurrentSection;
            }
        };
    }
    
    /**
     * Keeps every list that is neither system nor favorites, plus favorites lists that have no
     * parent. For example, a system favorites list with no parent passes, because the second
     * clause is true, while a favorites list with a parent is dropped.
     */
    protected final EntityList.Matcher<ListEntity> filterListsForUser() {
        return new EntityList.SimpleMatcher<ListEntity>() {
            @Override public boolean isMatching(ListEntity entity) {
                boolean isSystem = entity.isSystem().getBool();
                boolean isFavorites = entity.isFavorites();
                boolean hasParent = !entity.parentId().isNull();
                return !(isSystem || isFavorites) || (isFavorites && !hasParent);
            }
        };
    }
    
    protected final EntityList.Matcher<ListEntity> filterListsForPickList() {
        return new EntityList.SimpleMatcher<ListEntity>() {
            @Override public boolean isMatching(ListEntity entity) {
                return entity.isKindOf("shopping", "master", "favorites");
            }
        };
    }
    
    protected final EntityList.Matcher<ListEntity> filterDestinationLists() {
        return new EntityList.SimpleMatcher<ListEntity>() {
            @Override public boolean isMatching(ListEntity entity) {
                return entity.isShoppingOrSuperlist();
            }
        };
    }
    
    /**
     * Lists over the limit move into an expandable "More" item, so the top section stays short.
     */
    protected void populateTopListsSection(final Activity activity, MightyMenuWithIcons menu) {
        if (mListsPromise == null) return;
        
        menu.add(R.string.title_top_lists).section(true);
        EntityList<ListEntity> lists = topLists().findAll(getListFilter());
        // Trims only when the total exceeds the limit by more than one. With a limit of 5, six
        // lists are all shown, while seven are cut to the top-N filter, so "More" never holds just
        // one entry.
        if (lists.sizeTotal() > getTopListCount() + 1) {
            lists = lists.findAll(getTopNFilter());
        }
        
        populateMenuFromList(activity, menu.items(), lists);
        
        // Whatever was filtered out of the top section goes under "More"; if nothing was removed,
        // no "More" item is added.
        EntityList<ListEntity> remainingLists = topLists().subtract(lists);
        if (remainingLists.size() > 0) {
            final MightyMenuItems.MenuItem moreItem = menu.add(R.string.title_more).icon(
                    R.attr.navAllLists);
            // Captured once, at build time, as the tree group position, which relies on top-level
            // menu items mapping one-to-one onto tree groups; the action toggles that group
            // directly.
            final int idx = menu.items().indexOf(moreItem);
            moreItem.action(new Runnable() {
                public void run() {
                    boolean isExpanded = tree().isGroupExpanded(idx);
                    if (isExpanded) {
                        tree().collapseGroup(idx);
                    }
                    else {
                        tree().expandGroup(idx);
                    }
                }
            });
            populateMenuFromList(activity, moreItem.submenu(), remainingLists);
        }
    }

    /**
     * Each list becomes an item that navigates to it. Favorites and pantry lists also get a
     * submenu of target lists.
     */
    protected void populateMenuFromList(final Activity activity, MightyMenuItems items, EntityList<ListEntity> lists) {
        for (final ListEntity le : lists) {
            int icon = le.behavior().getNavigationIcon();
            MightyMenuItems.MenuItem item = items.add(le.getName()).icon(icon).action(new Runnable() {
                public void run() {
                    navigateTo(activity, le);
                }
            });
            if (le.isFavorites()) {
                populateFavoritesSubmenu(item);
            }
            if (le.isPantry()) {
                populatePantrySubmenu(le, item);
            }
        }
    }
    protected void navigateTo(Activity activity, ListEntity le) {
        le.behavior().navigate(activity).root(shouldNavigateToRoot());
    }

    
    /**
     * Each list becomes an item whose action passes that list's id to the callback, so each caller
     * decides where the id leads.
     */
    protected void populateMenu(MightyMenuItems menu, EntityList<ListEntity> lists, final long currentId, 
            final UIHelperMG.OnSelectorChanged onSelectorChanged) {
        for (final ListEntity le : lists) {
            int icon = le.behavior().getNavigationIcon();
            menu.add(le.getName()).icon(icon).action(new Runnable() {
                public void run() {
                    onSelectorChanged.onSelectNewId(le.getId());
                }
            });
        }
    }

    /**
     * Adds the "All lists" entry unconditionally; every other entry appears only if its code is in
     * the visible-sections setting. The literal codes match the values in NavigationSectionConsts.
     */
    protected void populateNavigateToSection(final Activity activity, MightyMenuWithIcons menu) {
        if (mListsPromise == null) return;
        List<String>  visibleSections = NavigationSectionCodes.visibleSections();
        
        menu.add(R.string.title_navigate_to).section(true);
        
        menu.add(R.string.title_alllists).icon(R.attr.navAllLists).action(new Runnable() {
            public void run() {
                prepareTransition(TaltaLioApp.transitionFrom(activity).toAllLists());
            }
        });
        if (visibleSections.contains("picklist")) {
            MightyMenuItems.MenuItem picklist = menu.add(R.string.title_pick_list).icon(R.attr.navPickList).action(new Runnable() {
                public void run() {
                    prepareTransition(TaltaLioApp.transitionFrom(activity).toPickList());
                }
            });
            populatePickListSubmenu(picklist); 
        }
        if (visibleSections.contains("history")) {
            MightyMenuItems.MenuItem history = menu.add(R.string.title_history).icon(R.attr.navHistory).action(new Runnable() {
                public void run() {
                    prepareTransition(TaltaLioApp.transitionFrom(activity).toHistory());
                }
            });
            populateHistorySubmenu(history); 
        }
        if (visibleSections.contains("recipes")) {
            MightyMenuItems.MenuItem recipes = menu.add(R.string.title_recipes).icon(R.attr.navRecipes).action(new Runnable() {
                public void run() {
                    // Some actions use the activity() accessor instead of the captured parameter,
                    // so they resolve the bound controller's activity at click time.
                    prepareTransition(TaltaLioApp.transitionFrom(activity()).toRecipesOrIngredients());
                }
            });
            populateRecipesSubmenu(recipes); 
        }
        if (visibleSections.contains("meals")) {
            menu.add(R.string.title_meals).icon(R.attr.navMeals).action(new Runnable() {
                public void run() {
                    prepareTransition(TaltaLioApp.transitionFrom(activity()).toMeals());
                }
            });
        }
        if (visibleSections.contains("plan")) {
            MightyMenuItems.MenuItem plan = menu.add(R.string.title_plan).icon(R.attr.navPlan).action(new Runnable() {
                public void run() {
                    prepareTransition(TaltaLioApp.transitionFrom(activity()).toPlan());
                }
            });
            populatePlanSubmenu(plan); 
        }
        if (visibleSections.contains("search")) {
            // The "small" style selects the compact row layout registered in
            // onPopulateNavigationDrawer.
            menu.add(R.string.title_search).icon(R.attr.navSearch).style("small").action(new Runnable() {
                public void run() {
                    prepareTransition(TaltaLioApp.transitionFrom(activity).toSearch());
                }
            });
        }
        if (visibleSections.contains("settings")) {
            menu.add(R.string.title_settings).icon(R.attr.navSettings).style("small").action(new Runnable() {
                public void run() {
                    prepareTransition(TaltaLioApp.transitionFrom(activity()).toSettings());
                }
            });
        }
        if (visibleSections.contains("help")) {
            menu.add(R.string.title_help).icon(R.attr.navHelp).style("small").action(new Runnable() {
                public void run() {
                    prepareTransition(TaltaLioApp.transitionFrom(activity()).toHelp());
                }
            });
        }
    }
    
    /**
     * Only sets the root flag on the request built by TaltaLioApp.transitionFrom(...); the
     * requests here are used for that effect alone.
     */
    protected void prepareTransition(TaltaLioDispatcher.DispatchRequest dispatch) {
        dispatch.root(shouldNavigateToRoot());
    }
    
    /**
     * Back-tracking on means the request is not marked as root, and off means it is.
     */
    boolean shouldNavigateToRoot() {
        return ! SettingsNew.isBackTrack().get();
    }

    protected void populatePickListSubmenu(MightyMenuItems.MenuItem item) {
        EntityList<ListEntity> lists = listsForPickList();
        populateMenu(item.submenu(), lists, 0, new UIHelperMG.OnSelectorChanged() {
            @Override public void onSelectNewId(long id) {
                prepareTransition(TaltaLioApp.transitionFrom(activity()).toPickList().listId(id));
            }
        });
        expandItemIfCurrentSection(item, NavigationSections.sectionPickList);
    }

    protected void populateHistorySubmenu(MightyMenuItems.MenuItem item) {
        EntityList<ListEntity> lists = listsForHistory();
        populateMenu(item.submenu(), lists, 0, new UIHelperMG.OnSelectorChanged() {
            @Override public void onSelectNewId(long id) {
                prepareTransition(TaltaLioApp.transitionFrom(activity()).toHistory().listId(id));
            }
        });
        expandItemIfCurrentSection(item, NavigationSections.sectionHistory);
    }

    /**
     * Unlike the other submenus, favorites expands based on the favorites activity check, since
     * the item belongs to a list rather than to a section entry.
     */
    protected void populateFavoritesSubmenu(MightyMenuItems.MenuItem item) {
        EntityList<ListEntity> lists = listsForFavorites();
        populateMenu(item.submenu(), lists, 0, new UIHelperMG.OnSelectorChanged() {
            @Override public void onSelectNewId(long id) {
                prepareTransition(TaltaLioApp.transitionFrom(activity()).toFavorites().listId(id));
            }
        });
        if (NavigationSections.sectionFavorites.isCurrent(activity())) {
            item.expanded(true);
        }
    }
    
    /**
     * The chosen target list id is sent together with the pantry list id of the item that owns the
     * submenu.
     */
    protected void populatePantrySubmenu(final ListEntity list, MightyMenuItems.MenuItem item) {
        EntityList<ListEntity> lists = listsForPantry();
        populateMenu(item.submenu(), lists, 0, new UIHelperMG.OnSelectorChanged() {
            @Override public void onSelectNewId(long id) {
                prepareTransition(TaltaLioApp.transitionFrom(activity()).toPantry().pantryId(list.getId()).listId(id));
            }
        });
        // Expands only the pantry item whose list matches the current section, not every pantry
        // item.
        if (mCurrentSection != null && mCurrentSection.isCurrent(list)) {
            item.expanded(true);
        }
    }
    
    protected void populateRecipesSubmenu(MightyMenuItems.MenuItem item) {
        EntityList<ListEntity> lists = listsForRecipes();
        populateMenu(item.submenu(), lists, 0, new UIHelperMG.OnSelectorChanged() {
            @Override public void onSelectNewId(long id) {
                prepareTransition(TaltaLioApp.transitionFrom(activity()).toIngredients().listId(id));
            }
        });
        // Two screens belong to the recipes entry, so the submenu opens if either one is showing.
        expandItemIfCurrentSection(item, NavigationSections.sectionRecipes);
        expandItemIfCurrentSection(item, NavigationSections.sectionIngredients);
    }
    
    protected void populatePlanSubmenu(MightyMenuItems.MenuItem item) {
        EntityList<ListEntity> lists = listsForRecipes();
        populateMenu(item.submenu(), lists, 0, new UIHelperMG.OnSelectorChanged() {
            @Override public void onSelectNewId(long id) {
                prepareTransition(TaltaLioApp.transitionFrom(activity()).toPlan().listId(id));
            }
        });
        expandItemIfCurrentSection(item, NavigationSections.sectionPlan);
    }
    
    protected void expandItemIfCurrentSection(MightyMenuItems.MenuItem item, NavigationSections.NavigationSection expectedSection) {
        if (expectedSection.isCurrent(activity())) {
            item.expanded(true);
        }
    }
    
    /**
     * Lists each usable account, marking the current one with a filled icon. Tapping the current
     * account does nothing; tapping any other account switches to it. A settings header with an
     * Accounts entry follows.
     */
    protected void populateAccountsListSection(Activity activity, MightyMenuWithIcons menu) {
        if (mAccountsPromise == null)
            return;
        for (final AccountEntity acc : mAccountsPromise.get()) {
            menu.add(acc.name().get()).comment(AccountEntity.AccountService.formatLogin(acc.login().get())).icon(
                    acc.isCurrent().getBool() ? R.attr.navAccountFilled : R.attr.navAccount).action(new Runnable() {
                public void run() {
                    if (! acc.isCurrent().getBool()) {
                        TaltaLioApp.transitionFrom(NavigationController.this.activity()).switchToAccount(acc);
                    }
                }
            });
        }
        menu.add(R.string.title_settings).section(true);
        menu.add(R.string.title_accounts).icon(R.attr.navAccounts).action(new Runnable() {
            public void run() {
                TaltaLioApp.transitionFrom(activity()).toAccounts();
            }
        });
    }

    
    /**
     * Order matters, because the top lists section must come first for the "More" group index to
     * match the tree.
     */
    public MightyMenu createNavigationMenu(Activity activity) {
        final MightyMenuWithIcons menu = new MightyMenuWithIcons(R.string.app_name);
        menu.setIconSize(60);
        
        populateTopListsSection(activity, menu);
        populateNavigateToSection(activity, menu);
        return menu;
    }
    
    public MightyMenu createAccountListingMenu(Activity activity) {
        final MightyMenuWithIcons menu = new MightyMenuWithIcons(R.string.app_name);
        menu.setIconSize(60);
        
        populateAccountsListSection(activity, menu);
        return menu;
    }
    
    /**
     * Builds a whole new menu on each call, so the adapter reflects the current lists, settings
     * and current activity.
     */
    public MightyMenuAdapter adapter(Activity activity) {
        return (mShowAccounts ? createAccountListingMenu(activity) : 
            createNavigationMenu(activity)).adapter();
    }

    public MightyMenuTreeAdapter treeAdapter(Activity activity) {
        return (mShowAccounts ? createAccountListingMenu(activity) : 
            createNavigationMenu(activity)).treeAdapter();
    }

    /**
     * Rebuilds the drawer right away, so the toggle appears immediately.
     */
    public void toggleShowAccounts() {
        mShowAccounts = ! mShowAccounts;
        
        onPopulateNavigationDrawer();
    }

}
