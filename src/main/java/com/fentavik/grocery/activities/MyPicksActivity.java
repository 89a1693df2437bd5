/*
 * Shows the products of one source (the static _sourceId) against a chosen shopping list, so that
 * products can be picked. The list is a long param whose value is mirrored into the static
 * _lastSelectedList: a listener copies every change there, initialization reads it, and resume
 * restores it, so all instances share one selection. The title controller shows a fixed title plus
 * the list name as subtitle, and the adapter provider builds a ProductList from the list id and
 * source id. The sidebar menu adds commands to select the list, change the aisle of checked items,
 * import, move, add existing items and delete, some shown only when items are checked.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.selectors.ProductList;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.ui.ImportProductsUI;
import com.fentavik.grocery.ui.ToolbarButtonManager;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.grocery.ui.titles.TitleScope;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.Params;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class MyPicksActivity extends ShoppingListActivityBase implements ModelFields.ProductModelConsts {

    /**
     * Shared by all instances and starts at -1; getSourceId, the menu commands and canAddItem all
     * read it.
     */
    static long _sourceId = -1;
    public static long sourceId() { return _sourceId; }
    public static void setSourceId(long id) { _sourceId = id; }
    
    /**
     * A boxed Long, so it can be null; MyPicksParams.initialize handles that case.
     */
    static Long _lastSelectedList = -1L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs on every creation of this screen, before the user can interact with it.
        orm().productService().convertPresetProductsToAutomaticPicks();
        
    }
        
    @Override
    protected AdapterProvider onCreateAdapterProvider() {
        return this.new MyPicksAdapterProvider();
    }

    @Override
    protected LongParam onCreateParams() {
        MyPicksParams result = new MyPicksParams();
        result.listeners().add(new Params.OnParamChangedListener() {
            @Override
            public void onParamChanged(Params params) {
                // Reads the activity's params rather than the listener argument, so the value
                // stored is whatever the current id holds after the change.
                _lastSelectedList = (Long) params().currentId().get();
            }
        });
        return result;
    }
    
    @Override
    protected MyPicksTitleController titleController() {
        return (MyPicksTitleController) super.titleController();
    }
    
    @Override
    protected MyPicksTitleController onCreateTitleController() {
        return this.new MyPicksTitleController();
    }

    @Override
    protected Long getShoppingListId() {
        // The explicit type argument makes the param's current id come back as a Long.
        return this.<Long> params().currentId().get();
    }

    @Override
    public boolean validateSourceList() {
        Long listId = getShoppingListId();
        return orm().listService().isListExists(listId);
    }

    @Override
    protected String getActivityInstanceName() {
        // Including the source id gives each source a separate instance name, e.g. the class name
        // followed by "-5" for source 5.
        return getClass().getName() + "-" + getSourceId();
    }

    @Override
    public Long getSourceId() {
        return _sourceId;
    }
    
    @Override
    public Long getParentIdForNewItem() {
        return null;
    }
    
    @Override
    protected void onPopulateBundle(Bundle appSearchData) {
        long sourceId = getSourceId();
        // Only 4 and 1 pass through; any other id becomes 5. Example: the initial -1 is sent as 5.
        if (sourceId != 4 && sourceId != 1) sourceId = 5;
        appSearchData.putLong("com.fentavik.grocery.parent_id", sourceId);
    }
    
    @Override
    protected void resumeListingActivity() {
        super.resumeListingActivity();
        // Restoring after super lets a list chosen in another instance, which has already updated
        // the static value, take effect here.
        params().currentId().set(_lastSelectedList);
    }

    @Override
    protected TaltaLioDispatcher.OnPopulateIntent getChildActivityParamsPopulator() {
        return new TaltaLioDispatcher.OnPopulateIntent() {
            @Override
            public void onPopulateIntent(Intent intent) {
                // Child activities get the list currently selected here, read when the intent is
                // built.
                intent.putExtra("com.fentavik.grocery.list_id", getShoppingListId());
            }
        };
    }
    
    class MyPicksParams extends LongParam {
        @Override
        public void initialize() {
            super.initialize();
            // A null or non-positive value, e.g. the initial -1, is replaced by whatever list the
            // ORM offers.
            if (_lastSelectedList == null || _lastSelectedList <= 0) {
                _lastSelectedList = orm().anyListId();
            }
            // A list that was deleted since it was stored is replaced the same way, so the param
            // ends up holding an existing list id.
            if (!orm().listService().isListExists(_lastSelectedList)) {
                _lastSelectedList = orm().anyListId();
            }
            currentId().set(_lastSelectedList);
        }
    }
    
    class MyPicksTitleController extends DynamicTitleController<Long> {
        public MyPicksTitleController() {
            super(params());
        }
        
        @Override
        public void onBindTo(TitleScope binder) {
            super.onBindTo(binder);
            // The main title is fixed; only the subtitle follows the selected list through
            // requestCurrentTitle and setCurrentTitle.
            binder().title().set(Rx.string(R.string.title_mypicks));
        }
        
        @Override
        protected Promise<String> requestCurrentTitle(Long currentId) {
            return orm().listService().selectListName(currentId);
        }
        
        @Override
        protected void setCurrentTitle(String title) {
            binder().subtitle().set(title);
        }
    }

    class MyPicksAdapterProvider extends ShoppingAdapterProvider {

        @Override
        public Class<? extends Entity> getEntityClass() {
            return ProductEntity.class;
        }

        @Override
        protected ShoppingList onCreateListing() {
            // List and source ids are read when the listing is created, so a change to either only
            // shows up when the listing is created again.
            return new ProductList(orm(), getShoppingListId(), getSourceId());
        }
    }
    
    @Override
    protected void onCheckEntity(final Entity entity) {
        // Entities that lack the check field are ignored; the toggle runs inside uiUpdate with a
        // description of the change.
        if (entity.hasField("is_checked")) {
            entity.uiUpdate("Toggle check of entity in list", new Runnable() {
                @Override
                public void run() {
                    entity.field("is_checked").toggle();
                }
            });
        }
    }

    @Override
    protected boolean canAddItem() {
        // Adding is allowed only for source 5 or the initial -1. If the user says yes, the source
        // switches to 5 and the adapter is queried again, but this call still returns false, so
        // the add has to be started again.
        boolean canAdd = (_sourceId == 5 || _sourceId == -1);
        if (!canAdd) {
            UIDialogs.showYesNoQuestion(
                    activity(),
                    R.string.msg_error_add_products_allowed_at_mypicks,
                    R.string.title_pick_list, 
                    new Runnable() {
                        public void run() {
                            _sourceId = 5;
                            adapterProvider().requeryAdapter();
                        }}, 
                    null);
        }
        return canAdd;
    }
    
    @Override
    public boolean isCompletedSomething() {
        // Always false for this screen.
        return false;
    }
    
    @Override
    protected String getSortOptionsCode() {
        return "mypicks";
    }
    
    @Override
    public void onPopulateSidebarMenuBeforeButton(TaltaLioMenu menu, ToolbarButtonManager.ToolbarButton previousButton) {
        super.onPopulateSidebarMenuBeforeButton(menu, previousButton);
        
        // The extra commands go only into the first section, before any toolbar button.
        if (previousButton == null) {
            
            menu.add(R.string.title_more).section(true);
            menu.addItem(R.string.title_select_list, new Runnable() {
                @Override
                public void run() {
                    onSelectListClick();
                } });

            // Changing the aisle needs at least one checked item.
            if (listing().getCheckedCount() > 0) {
                menu.addItem(R.string.command_change_aisle_, new Runnable() {
                    @Override
                    public void run() {
                        onChangeAisleClick();
                } });
            }
            
            menu.addItem(R.string.command_import, new Runnable() {
                @Override
                public void run() {
                    onImportClick();
                } });

            // Moving is offered only when the source is not already 5 and something is checked.
            if (_sourceId != 5 && listing().getCheckedCount() > 0) {
                menu.addItemWithBackgroundTask(R.string.command_move_to_mypicks, new Promise.PendingPromise<Boolean>() {
                    @Override public Promise<Boolean> startTask() {
                        return orm().productService().moveCheckedToMyPicks(_sourceId);
                    }
                });
            }
            
            menu.addItemWithBackgroundTask(R.string.command_add_existing_items_to_picks, new Promise.PendingPromise<Long>() {
                @Override protected Promise<Long> startTask() {
                    // The initial -1 is sent to the insert as 4; a result of zero or less means
                    // nothing was added, which triggers the toast.
                    long sourceId = (_sourceId == -1) ? 4 : _sourceId;
                    Promise<Long> promise = orm().productService().insertExistingProducts(sourceId);
                    promise.then(new Promise.PromisedRunnable<Long>() {
                        @Override public void run() {
                            if (promise().get() <= 0) UIHelper.toast(R.string.msg_all_items_on_pick_list);
                        }
                    });
                    return promise;
                }
            });

            if (listing().getCheckedCount() > 0) { 
                menu.addItemWithBackgroundTask(R.string.command_delete, new Promise.PendingPromise<Boolean>() {
                    @Override public Promise<Boolean> startTask() {
                        return orm().productService().deleteCheckedProducts(_sourceId);
                    }
                });
            }
            
            menu.addItemWithBackgroundTask(R.string.command_deleteall_presets, new Promise.PendingPromise<Boolean>() {
                @Override protected Promise<Boolean> startTask() {
                    Promise<Boolean> promise = orm().productService().deletePresetProducts();
                    // The task title is set before the promise is handed to the menu so that it
                    // shows while the task runs; the dialog follows once it completes.
                    promise.setTaskTitleId(R.string.msg_deleting_preset_items);
                    promise.then(new Promise.PromisedRunnable<Boolean>() {
                        @Override public void run() {
                            UIDialogs.showMessage(activity(), R.string.msg_suggest_deleting_empty_aisles, R.string.command_deleteall_presets);
                        }
                    });
                    return promise;
                }
            });
            
        }
        
    }

    protected void onSelectListClick() {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_select_list);
        // The result is taken straight from the promise with get(); choosing a list sets the
        // param, and the param listener then copies it into _lastSelectedList.
        Promise<EntityList<ListEntity>> mPromiseCustomizedLists = orm().listService().selectCustomizedLists();
        EntityList<ListEntity> lists = mPromiseCustomizedLists.get();
        for (final ListEntity list : lists) {
            menu.add(list.getNameForUI())
                .icon(list.behavior().getNavigationIcon())
                .action(new Runnable() {
                    public void run() {
                        params().currentId().set(list.getId());
                    }});
        }
        menu.addCancel();
        menu.show();
    }
    
    protected void onImportClick() {
        // Import always uses source 1, whatever the current source is.
        long srcId = 1;
        new ImportProductsUI(orm(), activity(), getShoppingListId(), srcId).run();
    }

    protected void onExportClick() {
        // Export, unlike import, uses the current source.
        ImportProductsUI ui = new ImportProductsUI(orm(), activity(), getShoppingListId(), getSourceId());
        ui.runExport();
    }
            
    @Override
    public void onShareClick(View v) {
        cleanNewItemList();
        onExportClick();
    }
    
    protected void onChangeAisleClick() {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_select_shopping_list);
        final EntityList<ListEntity> lists = (EntityList<ListEntity>) orm().aisleService().selectListsWithCustomizedAisles().get();
        for (final ListEntity e : lists) {
            menu.addItem(e.getNameForUI(), 0, new Runnable() {
                @Override
                public void run() {
                    onChangeAislesUsingList(e.getId());
                }});
        }
        // The menu is shown only with two or more lists; with zero or one it skips to aisles from
        // orm().anyListId(), which may differ from that single list.
        if (menu.size() > 1) menu.show();
        else {
            onChangeAislesUsingList(orm().anyListId());
        }
    }
    
    protected void onChangeAislesUsingList(final long listId) {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_select_aisle);
        final EntityList<AisleEntity> aisles = (EntityList<AisleEntity>) orm().aisleService().selectAislesForUILookup(listId).get();
        for (final AisleEntity aisle : aisles) {
            menu.addItem(aisle.getNameForUI(), 0, new Runnable() {
                @Override
                public void run() {
                    // A chosen aisle resolves to its parent id when it has one, otherwise to its
                    // own id.
                    onChangeAisleTo(aisle.getParentIdOrId());
                }});
        }
        // The aisle list is closed once the menu items are built, before the menu is shown.
        aisles.close();
        menu.show();
    }

    protected void onChangeAisleTo(long aisleId) {
        // Moves the checked products of the current source, not of the selected list.
        orm().productService().moveCheckedToAisle(getSourceId(), aisleId);
    }

    @Override
    public void onSyncClick(View v) {
        cleanNewItemList();
        // Sync only clears the new-item list and shows a toast.
        UIHelper.toast(R.string.msg_coming_soon);
    }
    
    @Override
    protected void doDeleteAllRecords() {
        cleanNewItemList();
        // Removes every product of the current source; the promise is named after the source and
        // handed to the app to run in the background for this activity.
        Promise<Boolean> promise = orm().productService().deleteAllProductsFromSource(getSourceId());
        promise.setName("Delete products for source: " + getSourceId());
        TaltaLioApp.app().inBackground(activity(), promise);
    }
    
    @Override
    public String getHelpLinkText() {
        return "settings/#my-picks";
    }

}
