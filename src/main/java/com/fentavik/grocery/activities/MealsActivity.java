/*
 * Lists meals together with per-date group rows for a date range that is held statically and
 * defaults to this week. The overflow menu lets the user pick the week to show, copy meals from a
 * chosen week into the current range, or delete every meal in the current range. Week picking goes
 * through selectWeek, which stores the choice in tmpUserSelectedDateRange and then runs the
 * callback it was given, and that callback reads the stored value. Adding meals is a two-step
 * choice, first dates from the current range and then recipes, after which MealService creates the
 * records. The "new recipe" entry also asks for a name and opens the created meal. onUpdateUI
 * keeps the subtitle set to the current range.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.View;

import com.taltalio.lib.DateRange;
import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.MealDateEntity;
import com.fentavik.grocery.entities.MealEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MealsActivity extends AbsListingEntityActivity<Entity> implements ModelFields.MealModelFields {

    /**
     * This is static, so the chosen range carries over across activity instances. onCreate sets it
     * before super.onCreate so it is non-null for anything the base setup reads.
     */
    static DateRange mCurrentRange;
    /**
     * Holds the week picked in selectWeek or selectWeekBetween. It is assigned before the
     * follow-up callback runs, and the callback reads it.
     */
    private DateRange tmpUserSelectedDateRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (mCurrentRange == null) {
            mCurrentRange = DateRange.thisWeek();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            @Override
            public int getFragmentLayoutResId() {
                return R.layout.listing_meals_fragment;
            }

            @Override
            public int getActionbarLayoutResId() {
                return R.layout.listing_meals_actionbar;
            }
        };
    }

    @Override
    protected OverflowMenuController getOverflowMenuProvider() {
        return new OverflowMenuController(activity(), orm()) {
            @Override
            protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
                super.onPrepareOverflowMenu(menu);
                menu.add(R.string.title_select_week).icon(R.attr.menuActionFilter).action(new Runnable() {
                    @Override
                    public void run() {
                        selectWeek(new Runnable() {
                            @Override
                            public void run() {
                                setDateRange(tmpUserSelectedDateRange);
                            }
                        });

                    }
                });

                menu.add(R.string.command_copy_from).icon(R.attr.menuActionCopy).action(new Runnable() {
                    @Override
                    public void run() {
                        selectWeek(new Runnable() {
                            @Override
                            public void run() {
                                onCopyFromClick(tmpUserSelectedDateRange);
                            }
                        });
                    }
                });

                // The comment shows the current range as it was when the menu was prepared.
                menu.add(R.string.command_deleteall).icon(R.attr.menuActionDelete).comment(mCurrentRange.format()).action(new Runnable() {
                    @Override
                    public void run() {
                        onDeleteAllClick();
                    }
                });
            }
        };
    }

    @Override
    protected AdapterProvider onCreateAdapterProvider() {
        return new MealsAdapterProvider();
    }

    /**
     * Drag and drop of rows is delegated to the meal service.
     */
    @Override
    protected Entity.DragDropService getDragDropService() {
        return orm().mealService();
    }

    @Override
    protected TitleController onCreateTitleController() {
        TitleController controller = new TitleController();

        // Refresh the UI (subtitle) once the new title controller is in place.
        ThisApp.handler().post(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });

        return controller;
    }

    @Override
    protected void onUpdateUI() {
        super.onUpdateUI();
        // The subtitle always shows the active range, so it must be refreshed whenever
        // mCurrentRange changes.
        String currentRangeTitle = mCurrentRange.format();
        titleController().binder().subtitle().set(currentRangeTitle);
    }


    /**
     * The order here matters: store the range first, then update the subtitle, then re-query so
     * the listing matches the new range.
     */
    protected void setDateRange(DateRange dateRange) {
        MightyLog.i("Selected meal range: " + dateRange);
        mCurrentRange = dateRange;
        updateUI();
        adapterProvider().requeryAdapter();
    }


    /**
     * The three preset entries set week offsets -1, 0 and +1 directly. "Past" and "future" open a
     * second menu of weeks. Each path sets tmpUserSelectedDateRange before running runAfterSelect.
     */
    protected void selectWeek(final Runnable runAfterSelect) {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_select_week);

        menu.addItem(R.string.title_past_weeks, new Runnable() {
            @Override
            public void run() {
                selectWeekBetween(runAfterSelect, -2, -32);
            }
        });
        menu.addItem(R.string.title_last_week, new Runnable() {
            @Override
            public void run() {
                tmpUserSelectedDateRange = DateRange.week(-1);
                runAfterSelect.run();
            }
        });
        menu.addItem(R.string.title_this_week, new Runnable() {
            @Override
            public void run() {
                tmpUserSelectedDateRange = DateRange.week(0);
                runAfterSelect.run();
            }
        });
        menu.addItem(R.string.title_next_week, new Runnable() {
            @Override
            public void run() {
                tmpUserSelectedDateRange = DateRange.week(+1);
                runAfterSelect.run();
            }
        });
        menu.addItem(R.string.title_future_weeks, new Runnable() {
            @Override
            public void run() {
                selectWeekBetween(runAfterSelect, 2, 32);
            }
        });
        menu.addCancel();
        menu.show();

    }

    protected void selectWeekBetween(final Runnable runAfterSelect, int from, int to) {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_select_week);
        // The loop counts toward `to` in either direction and includes both ends. From -2 to -32
        // it steps down, giving -2, -3 … -32, and from 2 to 32 it steps up. Each case lists 31
        // weeks.
        for (int idx = from; from < to ? idx <= to : idx >= to; idx += (from < to ? +1 : -1)) {
            final DateRange range = DateRange.week(idx);
            menu.addItem(range.format(), 0, new Runnable() {
                @Override
                public void run() {
                    tmpUserSelectedDateRange = range;
                    runAfterSelect.run();
                }
            });
        }

        menu.addCancel();
        menu.show();
    }


    @Override
    protected void onEditEntity(Entity entity) {
        // Editing a date group row skips the date choice and goes straight to recipe selection for
        // that single date.
        if (entity instanceof MealDateEntity) {
            addRecords(((MealDateEntity) entity).field("group_date").getDate());
        } else {
            super.onEditEntity(entity);
        }
    }

    @Override
    protected void onCheckEntity(Entity entity) {
        // Only meal rows can be checked, so checks on date group rows are ignored.
        if (entity instanceof MealEntity) {
            super.onCheckEntity(entity);
        }
    }


    public void onIncreaseClick(View v) {
        final MealEntity meal = entityOf(v, MealEntity.class);
        if (meal != null) {
            // The change runs as a labelled UI update, and the decrease handler below passes -1 to
            // the same method.
            meal.uiUpdate("Increase meal servings",new Runnable() {
                @Override
                public void run() {
                    meal.increaseServings(+1);
                }
            });
        }
    }

    public void onDecreaseClick(View v) {
        final MealEntity meal = entityOf(v, MealEntity.class);
        if (meal != null) {
            meal.uiUpdate("Decrease meal servings",new Runnable() {
                @Override
                public void run() {
                    meal.increaseServings(-1);
                }
            });
        }
    }

    @Override
    public void onAddRecordClick(View v) {
        MightyMultipleChoiceMenu<Date> menu = new MightyMultipleChoiceMenu<Date>(activity(), R.string.title_select_date);
        // Every date in the current range is listed unselected, and OK passes the chosen dates to
        // recipe selection.
        for (Date date : mCurrentRange.dates()) {
            menu.addItem(FormatHelper.formatDateWithWeekDay(date), date, false, null);
        }
        menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<Date>() {
            @Override
            public void run(List<Date> selectedDates, List<Date> unselected) {
                MightyLog.i("Selected dates for menu: " + selectedDates);
                addRecords(selectedDates);
            }
        });
        menu.addCancel();
        menu.show();
    }


    protected void addRecords(Date date) {
        List<Date> selectedDates = new ArrayList<>();
        selectedDates.add(date);
        addRecords(selectedDates);
    }

    protected void addRecords(final List<Date> selectedDates) {
        MightyMultipleChoiceMenu<Long> menu = new MightyMultipleChoiceMenu<Long>(activity(), R.string.title_select_recipe);

        // -1 serves as the value of the "new recipe" entry so it can be told apart from real
        // recipe ids.
        final long NEW_RECIPE_ID = -1;
        menu.addItem(Rx.string(new int[]{R.string.title_new_recipe, R.string.title_after_action_suffix}, "  "), NEW_RECIPE_ID, false, null);

        // The recipe lists are loaded by blocking on the promise before the menu is built.
        EntityList<Entity> lists = orm().listService().selectListsRecipes().get();
        for (Entity e : lists) {
            menu.addItem(e.getNameForUI(), e.getId(), false, null);
        }
        menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<Long>() {
            @Override
            public void run(List<Long> selectedRecipesReadOnly, List<Long> unselected) {
                // The selection is copied because the incoming list is read-only and the marker
                // value has to be removed from it.
                ArrayList<Long> selectedRecipes = new ArrayList(selectedRecipesReadOnly);
                boolean isCreateNewRecipe = false;
                if (selectedRecipes.contains(NEW_RECIPE_ID)) {
                    MightyLog.i("Initiated creating Ad Hoc recipe.");
                    isCreateNewRecipe = true;
                    // A long argument cannot narrow to int, so this boxes to Long and removes the
                    // element equal to -1, not an element at an index.
                    selectedRecipes.remove(NEW_RECIPE_ID);
                }
                MightyLog.i("Selected recipes for menu: " + selectedRecipes);
                MealEntity.MealService service = orm().mealService();
                // Records are created for the remaining ids, and the list may be empty if only
                // "new recipe" was picked.
                service.createMealRecords(selectedDates, selectedRecipes);
                if (isCreateNewRecipe) {
                    // Posting defers the name editor until this menu callback has returned.
                    ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            startCreatingRecipe(selectedDates);
                        }
                    });
                }
            }
        });
        menu.addCancel();
        // The resource passed to show is the message for having no recipes to plan from.
        menu.show(R.string.msg_no_recipes_for_meal_planner);
    }


    protected void onCopyFromClick(DateRange fromDate) {
        MealEntity.MealService service = orm().mealService();
        // Meals from the chosen week are copied into the currently shown range.
        service.copyWeekOfMeals(fromDate, mCurrentRange);
    }


    protected void onDeleteAllClick() {
        MealEntity.MealService service = orm().mealService();
        // Deletes meals only within the current range.
        service.deleteAll(mCurrentRange);
    }

    protected void startCreatingRecipe(final List<Date> selectedDates) {
        // Saving a name first runs the base handling, then creates the ad hoc recipe for the dates
        // the user chose.
        SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            @Override
            public void onSaveNewValue(String recipeName) {
                super.onSaveNewValue(recipeName);
                createAdHocRecipe(recipeName, selectedDates);
            }
        };
        editor.setTitle(R.string.title_new_recipe);
        editor.show();
    }

    protected void createAdHocRecipe(String recipeName, List<Date> selectedDates) {
        MealEntity.MealService service = orm().mealService();
        final Promise<EntityList<MealEntity>> promise = service.createAdHocRecipe(selectedDates, recipeName);
        // Once the promise resolves, the created meals are reduced to their ids.
        promise.then(new Promise.PromisedRunnable<EntityList<MealEntity>>() {
            @Override
            public void run() {
                afterCreatedAdHocRecipe(promise().get().asIdListing());
            }

        });
    }

    protected void afterCreatedAdHocRecipe(List<Long> ids) {
        // With no created meals nothing happens. Otherwise it navigates to the first one.
        if (ids.size() > 0) {
            TaltaLioApp.transitionFrom(activity()).toEntity(MealEntity.class, ids.get(0));
        }
    }


    class MealsAdapterProvider extends AbsListingEntityActivity<Entity>.BaseAdapterProvider {

        @Override
        public Class<? extends Entity> getEntityClass() {
            return MealEntity.class;
        }

        @Override
        public Class<?>[] getEntityClasses() {
            // The listing mixes two row types, meals and their date group headers.
            return new Class<?>[]{getEntityClass(), MealDateEntity.class};
        }

        @Override
        protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
            MealEntity.MealService service = orm().mealService();
            // The query reads mCurrentRange each time, so setDateRange only has to call
            // requeryAdapter.
            return service.selectAllForListing(mCurrentRange);
        }

    }

}
