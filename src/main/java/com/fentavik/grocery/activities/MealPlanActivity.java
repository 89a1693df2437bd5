/*
 * Shows meal-plan items for the current shopping list, covering a chosen number of days, on top of
 * the generic listing activity. The activity supplies its own adapter provider, params, title
 * controller and overflow menu, and all of them share the static mDefaultPlanForDays. The adapter
 * opens entries for that many days, the params seed the source id from it, and the title formats
 * it into its text. Tapping an item opens an options menu, checking it goes to ItemDistributorUI,
 * and editing or "show original" works through the entity's candidates to edit. Resuming requires
 * a current list id; without one, the activity moves to the list of all lists.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMenuWithIcons;
import com.taltalio.lib.MightySingleChoiceMenu;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.distribution.AbsDistributableItemEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributorUI;
import com.fentavik.grocery.entities.distribution.MealPlanEntity;
import com.fentavik.grocery.ui.titles.SourceTitleController;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.properties.Params;
import com.fentavik.lib.properties.Property;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class MealPlanActivity extends AbsListingEntityActivity<MealPlanEntity> {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The current list changes only when the intent carries the list id extra. getLongExtra falls
     * back to the current safe id only if that extra cannot be read as a long.
     */
    protected void processIntentParams(Intent intent) {
        if (intent.hasExtra("com.fentavik.grocery.list_id")) {
            long list_id = intent.getLongExtra("com.fentavik.grocery.list_id", orm().currentListIdSafe());
            orm().setCurrentListId(list_id);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * This is static, so the chosen day span outlives each activity instance and is shared by all
     * of them. It starts at 7. The day menu changes it, and params initialization, the title and
     * the adapter query all read it.
     */
    static int mDefaultPlanForDays = 7;

    @Override
    protected AdapterProvider onCreateAdapterProvider() {
        return new MealPlanAdapterProvider();
    }

    @Override
    protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            @Override
            public int getFragmentLayoutResId() {
                return R.layout.listing_meal_plan_fragment;
            }

            @Override
            public int getActionbarLayoutResId() {
                return R.layout.listing_meal_plan_actionbar;
            }
        };
    }

    @Override
    protected OverflowMenuController getOverflowMenuProvider() {
        return new MenuPlanOverflowMenuController(activity(), orm());
    }

    @Override
    public MealPlanParams params() {
        return (MealPlanParams) super.params();
    }

    @Override
    protected Params onCreateParams() {
        return new MealPlanParams();
    }

    @Override
    protected MealPlanTitleController titleController() {
        return (MealPlanTitleController) super.titleController();
    }

    @Override
    protected MealPlanTitleController onCreateTitleController() {
        return new MealPlanTitleController();
    }


    /**
     * Stored as mCantResumeRunnable when canResume finds no current list. It navigates to all
     * lists and records the empty-list message in mCantResumeErrorMessage.
     */
    final protected Runnable onTransitionToAllLists = new Runnable() {
        @Override
        public void run() {
            TaltaLioApp.transitionFrom(activity()).toAllLists();
            mCantResumeErrorMessage = Rx.string(R.string.msg_list_of_lists_is_empty);
        }
    };

    @Override
    protected boolean canResume() {
        // With no current list, the superclass check is skipped entirely and resuming is refused.
        boolean result = (orm().currentListId() != null);
        if (!result) {
            MightyLog.e("Current List is  null");
            mCantResumeRunnable = onTransitionToAllLists;
        } else {
            result = super.canResume();
        }
        return result;
    }


    @Override
    protected int getContextMenuResId() {
        return R.menu.meal_plan_context_menu;
    }


    @Override
    protected boolean isAvailableMenuItem(MenuItem item, Entity e) {
        // Delete is never offered for meal-plan rows. "Show original" appears only when the entity
        // has at least one candidate to edit, and those candidates are fetched by blocking on the
        // promise.
        if (item.getItemId() == R.id.MenuItemDelete) {
            return false;
        }
        if (item.getItemId() == R.id.MenuItemShowOriginal) {
            EntityList<Entity> candidates = e.getCandidatesToEdit().get();
            return candidates.size() > 0;
        }
        return true;
    }


    @Override
    protected boolean internalHandleCommand(int itemId, ContextMenu.ContextMenuInfo menuInfo, final Entity entity) {
        boolean handled;
        if (itemId == R.id.MenuItemShowOriginal) {
            onFindOriginalItemInShoppingListClick(entity);
            handled = true;
        } else {
            handled = super.internalHandleCommand(itemId, menuInfo, entity);
        }
        return handled;
    }


    @Override
    protected void onCheckEntity(Entity entity) {
        // The entity is viewed as a distributable item, and ItemDistributorUI decides what
        // checking it means.
        ItemDistributorUI.onCheckItem(activity(), entity.as(AbsDistributableItemEntity.class));
    }

    @Override
    protected void onClickEntity(Entity entity) {
        onShowItemOptionsMenu(entity.as(AbsDistributableItemEntity.class));
    }

    /**
     * If the entity is null, no menu is shown. Each menu entry captures the same entity for its
     * runnable.
     */
    protected void onShowItemOptionsMenu(final AbsDistributableItemEntity entity) {
        if (entity != null) {
            MightyMenu menu = new MightyMenu(activity(), entity.getNameForUI());
            menu.addItem(R.string.title_show_linked_items, new Runnable() {
                @Override
                public void run() {
                    EditActivity.showLinkedItems(activity(), entity);
                }
            });

            menu.addItem(R.string.title_copy_to, new Runnable() {
                @Override
                public void run() {
                    ItemDistributorUI uiDistro = new ItemDistributorUI(activity(), entity);
                    uiDistro.showDistributeItem();
                }
            });

            menu.addItem(R.string.command_edit, new Runnable() {
                @Override
                public void run() {
                    onEditEntity(entity);
                }
            });
            menu.addCancel();
            menu.show();
        }
    }

    @Override
    protected void onEditEntity(Entity entity) {
        // Editing a plan row edits the original item in the shopping list, not the row itself.
        onEditOriginalItemInShoppingListClick(entity);
    }


    /**
     * All checks run inside one UI transaction, so they commit as a single step labelled by the
     * message. Selecting targets rows whose is_checked is "0", and clearing targets "1", and each
     * target row is toggled with onCheckItem. For example, select=true with three rows, two of
     * them unchecked, calls onCheckItem twice.
     */
    protected Promise<Boolean> onSelectAll(boolean select) {
        orm().startUITransaction();
        EntityList<Entity> elisting = entityList();
        EntityList<MealPlanEntity> listing = elisting.findAll(MealPlanEntity.class).findAll("is_checked", select ? "0" : "1");
        for (MealPlanEntity e : listing) {
            ItemDistributorUI.onCheckItem(activity(), e);
        }
        return orm().commitUITransaction(select ? "Select all plan" : "Clear all plan");
    }


    protected void onFilterClick() {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_filter);


        // Each label reflects the current setting. A setting that is on gets the "hide" wording,
        // and one that is off gets the "show" wording.
        String showPantryTitle = formatShowHideTitle(SettingsNew.isMealPlanShowPantry().get(), R.string.title_pantry);
        String showMealsTitle = formatShowHideTitle(SettingsNew.isMealPlanShowMeals().get(), R.string.title_meals);

        menu.addItem(showMealsTitle, 0, new Runnable() {
            @Override
            public void run() {
                SettingsNew.isMealPlanShowMeals().toggle();
                // The adapter is re-queried after the toggle so the listing picks up the new
                // filter at once.
                adapterProvider().requeryAdapter();
            }
        });
        menu.addItem(showPantryTitle, 0, new Runnable() {
            @Override
            public void run() {
                SettingsNew.isMealPlanShowPantry().toggle();
                adapterProvider().requeryAdapter();
            }
        });
        menu.addItem(R.string.title_select_days, new Runnable() {
            @Override
            public void run() {
                onSelectDaysClick();
            }
        });

        menu.addCancel();
        menu.show();

    }


    /**
     * A true flag picks the hide template and false picks the show template, and the resource name
     * is formatted into it. For example, true with title_pantry gives the hide text containing the
     * pantry title.
     */
    protected String formatShowHideTitle(boolean isMealPlanShowMeals, int resId) {
        String name = Rx.string(resId);
        String key = Rx.string(isMealPlanShowMeals ? R.string.title_hide_something : R.string.title_show_something);
        return String.format(key, name);
    }


    protected void onSelectDaysClick() {
        MightySingleChoiceMenu menu = new MightySingleChoiceMenu(activity(), R.string.title_select_days);

        // The menu offers 1 to 15 days, then 20 and 30, for 17 choices in all. The choice equal to
        // the current mDefaultPlanForDays is marked as selected.
        for (int idx = 1; idx <= 15; idx++) {
            addScopeDaysMenuItem(menu, idx, mDefaultPlanForDays);
        }
        addScopeDaysMenuItem(menu, 20, mDefaultPlanForDays);
        addScopeDaysMenuItem(menu, 30, mDefaultPlanForDays);

        menu.addCancel();
        menu.show();
    }

    /**
     * idx is final so the runnable can capture it. Choosing an entry updates both the shared
     * static and the params' source id.
     */
    private void addScopeDaysMenuItem(MightySingleChoiceMenu menu, final int idx, int current) {
        menu.addItem(String.valueOf(idx), (idx == current), new Runnable() {
            @Override
            public void run() {
                mDefaultPlanForDays = idx;
                params().planForDays().set((long) mDefaultPlanForDays);
            }
        });
    }


    /**
     * Candidates are collected into a fresh list. With none, nothing happens. With exactly one,
     * the original is located directly. With several, the user picks one from an icon menu.
     */
    public void onFindOriginalItemInShoppingListClick(Entity entity) {
        EntityList<Entity> candidates = new EntityList<Entity>();
        entity.internalGetCandidatesToEdit(candidates);

        if (candidates.size() > 0) {
            if (candidates.size() == 1) {
                Entity candidate = candidates.get(0);
                findOriginal(candidate);
            } else {
                MightyMenuWithIcons menu = new MightyMenuWithIcons(activity(), R.string.title_show_original);
                populateFindOriginalItemMenu(menu, candidates);
                menu.addCancel();
                menu.show();
            }
        }
    }

    /**
     * Builds the title from two parts: the day span as the source and the current list's name as
     * the destination.
     */
    class MealPlanTitleController extends SourceTitleController {

        public MealPlanTitleController() {
            super(MealPlanActivity.this.params());

        }

        @Override
        protected Promise<String> requestSourceTitle(Long planForDays) {
            // The text uses the static mDefaultPlanForDays, not the planForDays argument. For
            // example, 7 is formatted into the title_plan_for_days template.
            String title = String.format(Rx.string(R.string.title_plan_for_days), mDefaultPlanForDays);
            return new Promise<String>().set(title);
        }


        @Override
        protected Promise<String> requestDestinationTitle(Long list_id) {
            return orm().listService().selectListName(list_id);
        }


    }


    /**
     * planForDays is an alias for sourceId, and destinationId holds the current list id. Both are
     * set after the superclass initialization so they override its defaults.
     */
    class MealPlanParams extends SourceTitleController.SourceListParams {
        @Override
        public void initialize() {
            super.initialize();
            planForDays().set((long) mDefaultPlanForDays);
            destinationId().set(orm().currentListId());
        }

        protected Property<Long> planForDays() {
            return sourceId();
        }
    }


    class MenuPlanOverflowMenuController extends OverflowMenuController {
        public MenuPlanOverflowMenuController(Activity activity, MightyORM orm) {
            super(activity, orm);
        }

        @Override
        protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
            super.onPrepareOverflowMenu(menu);
            // Filter, select-all and clear-selection entries are added after the base overflow
            // items.
            menu.add(R.string.title_filter).icon(R.attr.menuActionFilter).action(new Runnable() {
                @Override
                public void run() {
                    onFilterClick();
                }
            });

            menu.add(R.string.command_select_all).icon(R.attr.menuActionSelectAll).action(new Runnable() {
                @Override
                public void run() {
                    onSelectAll(true);
                }
            });

            menu.add(R.string.command_clear_selection).icon(R.attr.menuActionClearAll).action(new Runnable() {
                @Override
                public void run() {
                    onSelectAll(false);
                }
            });

        }
    }

    class MealPlanAdapterProvider extends AbsListingEntityActivity<MealPlanEntity>.BaseAdapterProvider {

        @Override
        public Class<? extends Entity> getEntityClass() {
            return MealPlanEntity.class;
        }

        @Override
        protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
            // A new service is created on each query, so every requery reads the current
            // mDefaultPlanForDays.
            MealPlanEntity.MealPlanService service = new MealPlanEntity.MealPlanService(orm());
            return service.openAll(mDefaultPlanForDays);
        }

    }

}
