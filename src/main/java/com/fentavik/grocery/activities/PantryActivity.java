/*
 * Shows the items of one pantry list on top of the shared shopping-list screen and lets the user
 * act on them. PantryParams reads the pantry id and target list id from the launching intent and
 * stores them as the source and destination. The title controller, the item listing, the
 * navigation section and the search bundle all read the pantry id back through
 * params().sourceId(). Tapping an item opens a menu of linked items, copy, edit and delete.
 * Checking an item passes it to ItemDistributorUI.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.NavigationController;
import com.fentavik.grocery.drawers.NavigationSections;
import com.fentavik.grocery.entities.PantryListEntity;
import com.fentavik.grocery.entities.distribution.AbsDistributableItemEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributorUI;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.selectors.PantryListing;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.ui.IntentConsts;
import com.fentavik.grocery.ui.titles.SourceTitleController;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.properties.Params;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class PantryActivity extends ShoppingListActivityBase implements IntentConsts {
    /**
     * Resolves both title halves: the source id is named by the pantry service, the destination id
     * by the list service.
     */
    class PantryTitleController extends SourceTitleController {
        public PantryTitleController() {
            super(params());
        }

        @Override
        protected Promise<String> requestSourceTitle(Long pantryId) {
            return orm().pantryService().selectListName(pantryId);
        }

        @Override
        protected Promise<String> requestDestinationTitle(Long listId) {
            return orm().listService().selectListName(listId);
        }
    }

    class PantryItemAdapterProvider extends ShoppingListActivityBase.ShoppingAdapterProvider {
        PantryItemAdapterProvider() {
            super();
        }

        /**
         * Chains the lazy estimated-quantity update onto the base list promise with then, so it
         * runs as a step of loading the pantry entries.
         */
        protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
            return super.onCreateEntityListPromise().then(new Promise.PromisedRunnable<EntityList<Entity>>() {
                public void run() {
                    orm().pantryService().doLazyPantryUpdateEstimatedQty();
                }
            });
        }

        public Class<? extends Entity> getEntityClass() {
            return PantryItemEntity.class;
        }

        /**
         * The listing is scoped to the current source id, so it follows whatever pantry
         * PantryParams chose.
         */
        protected ShoppingList onCreateListing() {
            return new PantryListing(orm(), getSourceId());
        }
    }

    class PantryParams extends SourceTitleController.SourceListParams {
        PantryParams() {
        }

        /**
         * The pantry id defaults to the system pantry list and the list id to the current list;
         * each intent extra overrides its default. A list_id extra is also written back as the
         * app's current list, so an intent carrying list 7 makes 7 current for later screens too.
         * Without a pantry_id extra the system pantry is shown.
         */
        public void initialize() {
            super.initialize();
            Intent i = getIntent();
            long pantryId = orm().pantryService().systemPantryListId();
            if (i.hasExtra("com.fentavik.grocery.pantry_id")) {
                pantryId = i.getLongExtra("com.fentavik.grocery.pantry_id", pantryId);
            }
            Long listId = orm().currentListId();
            if (i.hasExtra("com.fentavik.grocery.list_id")) {
                listId = Long.valueOf(i.getLongExtra("com.fentavik.grocery.list_id", orm().currentListIdSafe()));
                orm().setCurrentListId(listId);
            }
            setSourceAndDestination(pantryId, listId);
        }
    }

    public Long getSourceId() {
        return params().sourceId().get();
    }

    /**
     * Same value as getSourceId, unboxed to a primitive long for callers that need one.
     */
    protected long pantryId() {
        return params().sourceId().get();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate so the system pantry list exists before anything relies on
        // it.
        orm().pantryService().ensurePantryList();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Recomputes the drawer's current section from pantryId() whenever the activity is reused
        // with a new intent.
        contentController().navigationController().mCurrentSection = getCurrentNavigationSection();
    }

    protected AdapterProvider onCreateAdapterProvider() {
        return new PantryItemAdapterProvider();
    }

    protected NavigationController createNavigationController() {
        NavigationController navigationController = super.createNavigationController();
        // Sets the same section when the controller is first built, so the drawer marks this
        // pantry from the start.
        navigationController.mCurrentSection = getCurrentNavigationSection();
        return navigationController;
    }

    protected NavigationSections.NavigationSection getCurrentNavigationSection() {
        // The section is keyed by the "pantry" tag plus the pantry id, so each pantry list gets
        // its own entry.
        return new NavigationSections.NavigationSectionOfList("pantry", pantryId());
    }

    public SourceTitleController.SourceListParams params() {
        // The cast holds because onCreateParams returns a PantryParams, which extends
        // SourceListParams.
        return (SourceTitleController.SourceListParams) super.params();
    }

    protected Params onCreateParams() {
        return new PantryParams();
    }

    protected PantryTitleController titleController() {
        // The cast holds because onCreateTitleController returns a PantryTitleController.
        return (PantryTitleController) super.titleController();
    }

    protected PantryTitleController onCreateTitleController() {
        return new PantryTitleController();
    }

    public void onGotoList(View v) {
        TaltaLioApp.transitionFrom(activity()).toCurrentList();
    }

    /**
     * A pantry never shows the checkout toolbar or runs in checkout mode; isCheckout below also
     * returns false.
     */
    public boolean isShowCheckoutToolbar() {
        return false;
    }

    protected String getSortOptionsCode() {
        return "pantry";
    }

    public boolean isCheckout() {
        return false;
    }

    protected void onPopulateBundle(Bundle searchIntentData) {
        // Search is launched with this pantry's id as its parent id.
        searchIntentData.putLong("com.fentavik.grocery.parent_id", getSourceId());
    }

    protected void onCheckEntity(Entity entity) {
        MightyLog.i("UI: checked item: " + entity);
        // The cast assumes every checked entity in this list is an AbsDistributableItemEntity.
        ItemDistributorUI.onCheckItem(activity(), (AbsDistributableItemEntity) entity);
    }

    protected void onClickEntity(Entity entity) {
        // as() can yield null for a non-pantry entity; the menu method then does nothing.
        onShowItemOptionsMenu(entity.as(PantryItemEntity.class));
    }

    /**
     * Builds a menu of four actions plus cancel; entity is final so each Runnable can capture it.
     */
    protected void onShowItemOptionsMenu(final PantryItemEntity entity) {
        if (entity != null) {
            MightyMenu menu = new MightyMenu(activity(), entity.getNameForUI());
            menu.addItem(R.string.title_show_linked_items, new Runnable() {
                public void run() {
                    EditActivity.showLinkedItems(activity(), entity);
                }
            });
            menu.addItem(R.string.title_copy_to, new Runnable() {
                public void run() {
                    ItemDistributorUI distributor = new ItemDistributorUI(activity(), entity);
                    distributor.showDistributeItem();
                }
            });
            menu.addItem(R.string.command_edit, new Runnable() {
                public void run() {
                    onEditEntity(entity);
                }
            });
            menu.addItem(R.string.command_delete, new Runnable() {
                public void run() {
                    onDeleteEntity(entity);
                }
            });
            menu.addCancel();
            menu.show();
        }
    }

    protected void onEditEntity(Entity entity) {
        // Editing goes through the shopping-list edit path, not a pantry-specific editor.
        onEditOriginalItemInShoppingListClick(entity);
    }

    public void onInfoClick(View view) {
        // Opens the pantry list entity itself, not the item.
        TaltaLioApp.transitionFrom(activity()).toEntity(PantryListEntity.class, getSourceId());
    }

    public String getHelpLinkText() {
        return "pantry";
    }
}
