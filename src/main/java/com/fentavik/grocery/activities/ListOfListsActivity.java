/*
 * Shows the user's lists in one screen, filtered by a list-type code kept in params().currentId().
 * That code is chosen from the filter menu and starts from the settings default. It picks the
 * behavior that sets the empty-list message and the add/edit buttons, the entity class and query
 * of the adapter provider, and the title and subtitle. Adding a list is a two-step flow: a type is
 * picked into mInsertListtype, and then the inherited add flow runs. Row clicks, checks and
 * context-menu items hand off to ORM services or to screen transitions.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightySingleChoiceMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.FavoriteListEntity;
import com.fentavik.grocery.entities.ListBehaviorService;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.PantryListEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.ShoppingListEntity;
import com.fentavik.grocery.entities.TodoListEntity;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.properties.Params;
import com.fentavik.lib.properties.StringParam;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class ListOfListsActivity 
        extends AbsListingEntityActivity<ListEntity>
        implements ModelFields.ListModelFields {

    /**
     * Holds the type code chosen in the add menu and is read by getInsertEntityClass. It is null
     * until the user picks a type in onAddRecordClick.
     */
    String mInsertListtype;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            public int getFragmentLayoutResId() {
                return R.layout.listing_lists_fragment;
            }
            public int getActionbarLayoutResId() {
                return R.layout.listing_lists_actionbar;
            }
        };
    }

    @Override
    protected OverflowMenuController getOverflowMenuProvider() {
        // Adds the filter and sort commands after the superclass's overflow items; they run the
        // same handlers as the options menu and the filter dialog.
        return new OverflowMenuController(activity(), orm()) {
            protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
                super.onPrepareOverflowMenu(menu);
                menu.add(R.string.title_filter)
                    .icon(R.attr.menuActionFilter)
                    .action(new Runnable() {
                    public void run() { onFilterByListType(); } });
                menu.add(R.string.command_sort_by_name)
                    .action(new Runnable() {
                        public void run() { onSortByName(); } });
            }
        };
    }

    @Override
    public StringParam params() {
        // The cast holds because onCreateParams supplies a ListOfListParams, which extends
        // StringParam.
        return (StringParam) super.params();
    }

    @Override
    protected Params onCreateParams() {
        return new ListOfListParams();
    }

    @Override
    protected ListOfListsTitleController titleController() {
        // The cast holds because onCreateTitleController builds a ListOfListsTitleController.
        return (ListOfListsTitleController) super.titleController();
    }

    @Override
    protected DynamicTitleController<String> onCreateTitleController() {
        ListOfListsTitleController controller = new ListOfListsTitleController();
        return controller;
    }

    @Override
    protected AdapterProvider onCreateAdapterProvider() {
        return new ListOfListsAdapterProvider();
    }

    //
    // Event sink methods
    //

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the empty message and button visibility each time the screen comes back,
        // because the filter may have changed meanwhile.
        updateUI();
    }

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();
        // The behavior for the current filter code decides the empty-list text and whether both
        // the add and edit buttons are shown; they are shown or hidden together.
        ListBehaviorService.AbsBehavior behavior 
            = orm().behaviorService().behaviorByType((String) params().currentId().get()); 
        binder().ctrl(R.id.EmptyListText)
                .bind(behavior.getEmptyMessageResId());
        boolean showAddAndEditButtons = behavior.isShowEditButtons();
        binder().ctrl(R.id.ButtonAddTop)
                .show(showAddAndEditButtons);
        binder().ctrl(R.id.ButtonEditTop)
                .show(showAddAndEditButtons);
    }

    @Override
    protected int getContextMenuResId() {
        return R.menu.list_of_lists_context_menu;
    }

    @Override
    protected int getOptionsMenuResId() {
        return R.menu.list_of_lists_options_menu;
    }

    @Override
    protected boolean isAvailableMenuItem(MenuItem item, Entity e) {
        // Pick and Add favorites are never offered in this screen's context menu; every other item
        // is decided by the superclass.
        return item.getItemId() == R.id.MenuItemPick
                ? false
                : item.getItemId() == R.id.MenuItemAddFavorites
                ? false
                : super.isAvailableMenuItem(item, e);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Only list-row menus carry an AdapterContextMenuInfo; any other menu info makes this
            // return false, so the item counts as unhandled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        if (item.getItemId() == R.id.MenuItemAddFavorites) {
            // info.id is the adapter row id of the pressed list, passed on as the list id.
            onAddFavoritesClick(info.id);
        } else if (item.getItemId() == R.id.MenuItemConfigureAisles) {
            onConfigureAislesClick(info.id);
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Shared app commands are tried first; when one matches, handled stays true and the sort
        // check is skipped.
        if (TaltaLioCommands.handleCommand(activity(), item)) {
            // do nothing
        } else if (item.getItemId() == R.id.MenuItemSortByName) {
            onSortByName();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //
    // Actions
    //

    public void onFilterByListType() {
        final MightySingleChoiceMenu menu 
            = new MightySingleChoiceMenu(activity(), R.string.title_select_list_type);
        // Offers each supported type from the filter set, and marks as checked the one equal to
        // the current filter code.
        for (final String listtype: ModelFields.ListTypeModelConsts.filterListTypes) {
            if (ListTypeModel.isSupported(listtype)) {
                final String title = ListTypeModel.getNameByCode(listtype);
                final boolean isSelected = TextUtils.equals((CharSequence) params().currentId().get(), listtype);
                menu.addItem(title, isSelected, new Runnable() {
                    public void run() {
                        // Stores the chosen code as the filter and sets the title directly from
                        // the display name.
                        params().currentId().set(listtype);
                        setTitle(title);
                    }
                });
            }
        }
        // Debug builds get an extra "anylist" choice, built the same way as the entries above.
        if (GenericUtils.isDebugBuild()) {
            final String title = ListTypeModel.getNameByCode("anylist");
            final boolean isSelected = TextUtils.equals((CharSequence) params().currentId().get(), "anylist");
            menu.addItem(title, isSelected, new Runnable() {
                public void run() {
                    params().currentId().set("anylist");
                    setTitle(title);
                }
            });
        }
        menu.show();
    }

    protected void onSortByName() {
        // Reorders the loaded entityList with a field comparator, then notifyDataSetChanged makes
        // the adapter redraw in the new order.
        RenvaTro.SweetSortService sorter = new RenvaTro.SweetSortService(orm());
        sorter.sort(entityList(), new RenvaTro.EntityFieldComparator<>());
        adapter().notifyDataSetChanged();
    }

    //
    // Callbacks
    //

    @Override
    protected void onCheckEntity(Entity entity) {
        // Checking a row makes it the ORM's current list and then notifies observers of that
        // entity class's URI.
        orm().setCurrentListId(entity.getId());
        orm().notifyDataChange(entity.getUriOfClass());
    }

    @Override
    protected void onClickEntity(Entity entity) {
        ListBehaviorService.AbsBehavior behavior = orm().behaviorService().behaviorOf(entity);
        // Where a click leads depends on the behavior of the entity's list type; root(false) is
        // passed on every navigation from this screen.
        behavior.navigate(activity()).root(false);
    }

    @Override
    protected void onEditEntity(Entity entity) {
        // The static flag is set before the transition starts, and the child screen gets its
        // params from getChildActivityParamsPopulator.
        TaltaLioCommands._movingForward = true;
        TaltaLioApp.transitionFrom(activity())
                .toEntity(entity).with(getChildActivityParamsPopulator());
    }

    public void onAddRecordClick(View view) {
        String[] addableListTypes = ModelFields.ListTypeModelConsts.addableListTypes;
        MightyMenu menu 
            = new MightyMenu(activity(), R.string.title_select_list_type);
        // Only addable types that are also supported appear; the 0 argument is passed through to
        // MightyMenu unchanged.
        for (final String listtype: addableListTypes) {
            if (ListTypeModel.isSupported(listtype)) {
                menu.addItem(ListTypeModel.getNameByCode(listtype), 0, new Runnable() {
                    public void run() {
                        // mInsertListtype must be set before super.onAddRecordClick, because the
                        // insert class is read from it. Unless the filter is "all", the filter
                        // also switches to the picked type: with filter "all" and pick X it stays
                        // "all"; with filter Y and pick X it becomes X.
                        mInsertListtype = listtype;
                        if (!TextUtils.equals((String) params().currentId().get(), "all")) {
                            params().currentId().set(listtype);
                        }
                        ListOfListsActivity.super.onAddRecordClick(view);
                    }
                });
            }
        }
        // The cancel entry closes the menu without setting mInsertListtype.
        menu.addCancel();
        menu.show();
    }

    @Override
    protected int getNewRecordTitleResId() {
        return R.string.title_add_new_list;
    }

    @Override
    protected void onBeforeInsertNewRecord(Entity entity, String newValue) {
        super.onBeforeInsertNewRecord(entity, newValue);
        // After the superclass has prepared the new record, a "master" filter forces the record's
        // listtype field to "master".
        String types = (String) params().currentId().get();
        if ("master".equals(types)) {
            entity.field("listtype").set("master");
        } 
    }

    @Override
    protected void onAfterInsertNewRecord(Entity entity) {
        super.onAfterInsertNewRecord(entity);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void onAddFavoritesClick(long id) {
        // The favorites transition takes no id, so the target list is first made current in the
        // ORM.
        orm().setCurrentListId(id);
        TaltaLioApp.transitionFrom(activity()).toFavorites();
    }

    protected void onConfigureAislesClick(long id) {
        // The aisles screen gets the list id directly rather than through the current-list
        // setting.
        TaltaLioApp.transitionFrom(activity()).toAisles()
            .listId(id);
    }

    // OnGetHelpLinkText Interface

    public String getHelpLinkText() {
        return "manage-shopping-lists";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    class ListOfListsAdapterProvider extends BaseAdapterProvider {

        /**
         * The listed class follows the current filter code through its behavior.
         */
        public Class<? extends Entity> getEntityClass() {
            String listtype = (String) params().currentId().get();
            ListBehaviorService.AbsBehavior b = orm().behaviorService().behaviorByType(listtype); 
            return b.getListClass();
        }

        public Class<? extends Entity> getInsertEntityClass() {
            // The class for inserts follows the type picked in the add menu, which can differ from
            // the listed class when the filter is "all".
            ListBehaviorService.AbsBehavior b = orm().behaviorService().behaviorByType(mInsertListtype);
            return b.getListClass();
        }

        /**
         * Every class the listing may contain.
         */
        public Class<?>[] getEntityClasses() {
            return new Class<?>[] {
                ListEntity.class,
                ShoppingListEntity.class,
                FavoriteListEntity.class,
                PantryListEntity.class,
                TodoListEntity.class,
                RecipeEntity.class
            };
        }

        @Override
        protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
            // Loads all lists whose type matches the current filter code.
            String listtype = (String) params().currentId().get(); 
            ListEntity.ListService service = orm().listService();
            Promise<EntityList<Entity>> p = service.selectAllByType(listtype);
            return p;
        } 
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    class ListOfListsTitleController extends DynamicTitleController<String> {

        public ListOfListsTitleController() {
            // Built on the activity's params, so the title follows changes to currentId.
            super(ListOfListsActivity.this.params());
        }

        @Override
        protected Promise<String> requestCurrentTitle(String currentId) {
            // The name is looked up at once, so the returned promise already holds its value.
            return new Promise<String>().set(ListTypeModel.getNameByCode(currentId)); 
        }

        @Override
        protected void setCurrentTitle(String title) {
            super.setCurrentTitle(title);
            // When a filter other than "all" is active, the subtitle shows the filter label; null
            // clears it for "all".
            boolean isAllLists = TextUtils.equals((String) params().currentId().get(), "all");
            String s = isAllLists ? null : Rx.string(R.string.title_filter);
            binder().subtitle().set(s);
        }
    }

    class ListOfListParams extends StringParam {

        public void initialize() {
            super.initialize();
            // The first filter comes from the default list type in settings, set after the base
            // initialization.
            currentId().set(SettingsWrapper.getDefaultListType());
        }

    }
}
