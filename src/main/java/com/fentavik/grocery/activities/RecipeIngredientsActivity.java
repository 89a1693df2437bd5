/*
 * Displays the ingredients of one recipe as a source listing paired with a destination shopping
 * list, and copies chosen ingredients into that list. IngredientsParams picks the recipe id from
 * the intent, the static last id or any recipe, and picks the list id from the intent or the ORM's
 * current list. IngredientsTitleController watches both ids: it shows the recipe name in the
 * subheader and requeries the adapter whenever either id changes. Select-all and clear-selection
 * build an AddSelectedIngredientsRunnable that runs a multiple-choice menu, then a multiplier
 * prompt, then one awaited transaction. _lastRecipeId is shared by all instances and is written in
 * initialize and onPause.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMenuWithIcons;
import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.distribution.AbsDistributableItemEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributorUI;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.selectors.IngredientsList;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.IntentConsts;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.titles.SourceTitleController;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.grocery.ui.titles.TitleScope;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Params;
import com.fentavik.lib.ui.Scope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.List;

/**
 * Shows ingredients for the specified recipe
 */
public class RecipeIngredientsActivity extends ShoppingListActivityBase implements IntentConsts, OnGetHelpLinkText {

   /**
    * Static, so it survives from one instance to the next in the same process; null means no
    * recipe has been resolved yet. It is the fallback recipe id when the intent carries none.
    */
   static Long _lastRecipeId = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The placeholder must be visible because IngredientsTitleController binds it as the
      // subheader scope.
      binder().ctrl(R.id.SubtitlePlaceholder).show(true);
   }

   @Override
   protected AdapterProvider onCreateAdapterProvider() {
      return new IngredientsAdapterProvider();
   }


   /**
    * Rows are RecipeItemEntity, and the listing is scoped to getSourceId(), which is the recipe id
    * held in params.
    */
   class IngredientsAdapterProvider extends ShoppingAdapterProvider {
      @Override
      public Class<? extends Entity> getEntityClass() {
         return RecipeItemEntity.class;
      }

      @Override
      protected ShoppingList onCreateListing() {
         return new IngredientsList(orm(), getSourceId());
      }
   }

   @Override
   protected Params onCreateParams() {
      return new IngredientsParams();
   }

   class IngredientsParams extends SourceTitleController.SourceListParams {

      @Override
      public void initialize() {
         super.initialize();
         Intent intent = getIntent();
         // Example: with no extra and _lastRecipeId null, recipeId is 0, so queryAnyRecipe(null)
         // chooses one. With an extra of 7, recipeId becomes 7 and is remembered. With an extra of
         // 0, _lastRecipeId is first set to 0 and then replaced by the queried id.
         long recipeId = _lastRecipeId != null ? _lastRecipeId : 0;
         if (intent.hasExtra("com.fentavik.grocery.recipe_id")) {
            recipeId = intent.getLongExtra("com.fentavik.grocery.recipe_id", recipeId);
            _lastRecipeId = recipeId;
         }
         if (recipeId <= 0) {
            recipeId = orm().recipeService().queryAnyRecipe(_lastRecipeId);
            _lastRecipeId = recipeId;
         }

         // The default comes from the ORM's current list. An explicit list extra also becomes the
         // current list, which matters because the add routine writes to the current shopping
         // list.
         long listId = orm().currentListIdSafe();
         if (intent.hasExtra("com.fentavik.grocery.list_id")) {
            listId = intent.getLongExtra("com.fentavik.grocery.list_id", orm().currentListIdSafe());
            orm().setCurrentListId(listId);
         }

         // Setting both ids here feeds the title controller's change callbacks.
         setSourceAndDestination(recipeId, listId);
      }

   }

   /**
    * Returns the same value as getSourceId(); the two are kept separate only as API.
    */
   public long recipeId() {
      return params().sourceId().get();
   }

   @Override
   public SourceTitleController.SourceListParams params() {
      // The cast holds because onCreateParams supplies an IngredientsParams, a SourceListParams
      // subclass.
      return (SourceTitleController.SourceListParams)super.params();
   }

   @Override
   protected IngredientsTitleController titleController() {
      return (IngredientsTitleController)super.titleController();
   }

   @Override
   protected TitleController onCreateTitleController() {
      IngredientsTitleController controller = new IngredientsTitleController();
      return controller;
   }

   class IngredientsTitleController extends SourceTitleController {

      public IngredientsTitleController() {
         // The controller is built over the activity's params, so it observes the same sourceId
         // and destinationId properties the activity changes.
         super(params());
      }

      @Override
      public void onBindTo(TitleScope binder) {
         super.onBindTo(binder);
         binder().title().set(R.string.title_ingredients);
      }

      @Override
      public void onBindTo(Activity activity, View contentView, int viewId) {
         super.onBindTo(activity, contentView, viewId);
         // This binds the subheader to the placeholder revealed in onCreate. The subheader then
         // carries the recipe icon, opens the recipe picker on tap, and has a back button that
         // goes to the recipes screen.
         binder().setSubheaderBinder(new Scope.ScopeOfView(contentView, R.id.SubtitlePlaceholder));
         binder().subheaderIcon().show(true);
         binder().subheaderIcon().setImage(R.attr.topSubtitleRecipes);
         binder().onClickSubheader().set(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               onSelectRecipeClick(view);
            }
         });
         binder().subheaderBackButton().show(true);
         binder().subheaderBackButton().onClick().set(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               TaltaLioApp.transitionFrom(activity()).toRecipes();
            }
         });
      }

      /**
       * Any recipe change, including one from onSelectRecipe, requeries the adapter so the rows
       * match the new recipe.
       */
      @Override
      protected void onChangedSourceId(Long value) {
         super.onChangedSourceId(value);
         adapterProvider().requeryAdapter();
      }

      @Override
      protected void onChangedDestinationId(Long value) {
         super.onChangedDestinationId(value);
         adapterProvider().requeryAdapter();
      };

      /**
       * The recipe name goes into the subheader, while the main title stays the fixed ingredients
       * string.
       */
      @Override
      protected void setSourceTitle(String title) {
         binder().subheader().set(title);
      }

      @Override
      protected Promise<String> requestSourceTitle(Long newId) {
         // The source title is looked up through the recipe service and the destination title
         // through the list service.
         return orm().recipeService().selectListName(newId);
      }

      @Override
      protected Promise<String> requestDestinationTitle(Long newId) {
         return orm().listService().selectListName(newId);
      }


   }

   /**
    * The query returns lists and recipes together, and the callback keeps only the RecipeEntity
    * rows before building the picker.
    */
   public void onSelectRecipeClick(View view) {
      orm().listService().selectListsRecipes().then(new Promise.PromisedRunnable<EntityList<Entity>>() {
         @Override
         public void run() {
            EntityList<RecipeEntity> recipes = promise().get().findAll(RecipeEntity.class);
            onSelectFromRecipes(recipes);
         }
      });
   }

   protected void onSelectFromRecipes(final EntityList<RecipeEntity> recipes) {
      TaltaLioMenu menu = new MightyMenuWithIcons(activity(), R.string.title_select_recipe);
      for (final RecipeEntity recipe : recipes) {
         // Choosing an entry sets sourceId, which triggers onChangedSourceId and a requery.
         menu.add(recipe.getNameForUI()).icon(R.attr.navRecipes).action(new Runnable() {
            @Override
            public void run() {
               onSelectRecipe(recipe);
            }
         });
      }
      menu.addCancel();
      menu.show();
   }

   protected void onSelectRecipe(RecipeEntity recipe) {
      params().sourceId().set(recipe.getId());
   }

   @Override
   public Long getSourceId() {
      return params().sourceId().get();
   }

   @Override
   protected String getSortOptionsCode() {
      return "recipes";
   }

   /**
    * If the recipe row no longer exists, this returns false without calling the base check. It
    * also stores in mCantResumeRunnable a step that navigates to the recipes screen.
    */
   @Override
   protected boolean canResume() {
      boolean result = false;
      Boolean canResume = orm().isExists(RecipeEntity.class).where("_id = ?", getSourceId()).get();
      if (!canResume) {
         mCantResumeRunnable = new Runnable() {
            @Override
            public void run() {
               TaltaLioApp.transitionFrom(activity()).toRecipes();
            }
         };
      } else {
         result = super.canResume();
      }
      return result;
   }

   @Override
   public boolean validateSourceList() {
      // The value is the recipe id, checked with the recipe service.
      Long listId = getSourceId();
      return orm().recipeService().isListExists(listId);
   }

   @Override
   public void onPause() {
      // Saving the shown recipe lets the next instance started without an extra reopen it.
      _lastRecipeId = params().sourceId().get();
      super.onPause();
   }

   @Override
   protected void onCheckEntity(Entity entity) {
      // Checking an ingredient passes it to the distribution UI; the entity must cast to
      // AbsDistributableItemEntity.
      ItemDistributorUI.onCheckItem(activity(), (AbsDistributableItemEntity)entity);
   }

   @Override
   protected void onClickEntity(Entity entity) {
      // as() can yield null, and onShowItemOptionsMenu shows nothing in that case.
      onShowItemOptionsMenu(entity.as(RecipeItemEntity.class));
   }

   protected void onShowItemOptionsMenu(final RecipeItemEntity entity) {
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
               ItemDistributorUI ui = new ItemDistributorUI(activity(), entity);
               ui.showDistributeItem();
            }
         });
         menu.addItem(R.string.command_edit, new Runnable() {
            @Override
            public void run() {
               onEditEntity(entity);
            }

         });

         menu.addItem(R.string.command_delete, new Runnable() {
            @Override
            public void run() {
               onDeleteEntity(entity);
            }
         });

         menu.addCancel();
         menu.show();
      }
   }

   @Override
   protected void onEditEntity(Entity entity) {
      // Editing opens the original item through the shopping-list edit flow rather than an
      // ingredient editor.
      onEditOriginalItemInShoppingListClick(entity);
   }

   @Override
   protected boolean isAvailableMenuItem(MenuItem item, Entity e) {
      // Sync is hidden on this screen, and every other item defers to the base rules.
      if (item.getItemId() == R.id.MenuItemSync) return false;
      return super.isAvailableMenuItem(item, e);
   }

   @Override
   public boolean isShowCheckoutToolbar() {
      return false;
   }

   @Override
   protected void onPopulateBundle(Bundle appSearchData) {
      // Searches started here carry the recipe id as parent_id.
      appSearchData.putLong("com.fentavik.grocery.parent_id", getSourceId());
   }

   public static class RecipeShareTextFormatter extends ShoppingList.ShareTextFormatter {

      public RecipeShareTextFormatter(RenvaTro orm) {
         super(orm);
      }
      /**
       * Each section is prepended, so details end up before directions, and both come before the
       * base ingredient text. Example: with details "Serves 4" and directions "Bake", the output
       * is details label, "Serves 4", a blank line, directions label, "Bake", a blank line, then
       * the list text.
       */
      @Override public String formatShareText(ShoppingList list) {
         String CR = System.getProperty("line.separator");
         String result = super.formatShareText(list);
         // The listing's list id is the recipe id, so the recipe is loaded from it; with no recipe
         // found, the base text is returned unchanged.
         RecipeEntity recipe = orm().selectOne(RecipeEntity.class, list.getListId()).get();
         if (recipe != null) {
            String directions = recipe.getField("comments");
            if (!TextUtils.isEmpty(directions)) {
               result = Rx.string(R.string.field_directions) + ":" + CR + directions + CR + CR + result;
            }
            String details = recipe.getField("details");
            if (!TextUtils.isEmpty(details)) {
               result = Rx.string(R.string.field_details) + ":" + CR + details + CR + CR + result;
            }
         }
         return result;
      }
   }

   public void onInfoClick(View view) {
      TaltaLioApp.transitionFrom(activity()).toEntity(RecipeEntity.class, getSourceId());
   }

   @Override
   protected void onCheckboxLongClick(AbsItemEntity entity) {
      // A long press on a checkbox behaves the same as checking it.
      onCheckEntity(entity);
   }

   @Override
   public int selectAllCommandResId() {
      return R.string.title_add_selection;
   }

   @Override
   public int clearSelectionCommandResId() {
      return R.string.title_remove_selection;
   }

   @Override
   public void onSelectAllClick(View view) {
      cleanNewItemList();
      // A multiplier of 1 adds the chosen ingredients as they are; the prompt can scale it
      // further.
      Runnable addRunnable = new AddSelectedIngredientsRunnable(
            orm(), 1, true, selectAllCommandResId());
      addRunnable.run();
   }

   @Override
   public void onClearSelectionClick(View view) {
      cleanNewItemList();
      // A multiplier of -1 negates every quantity passed to the add routine. With a prompt value
      // of 2, the final multiplier is -2.
      Runnable addRunnable = new AddSelectedIngredientsRunnable(
            orm(), -1, true, clearSelectionCommandResId());
      addRunnable.run();
   }

   @Override
   public void onResume() {
      super.onResume();
      TaltaLioDispatcher.mLastScreenIngredients = true;
   }

   /**
    * Holds the ORM, a lazily built model and a multiplier. Running it opens the model, adds each
    * entity to the current shopping list and clears the model, all in one transaction.
    */
   abstract class AddIngredientsRunnable implements Runnable {
      MightyORM _orm;
      EntityList<Entity> _model;
      protected float _multiply;

      public AddIngredientsRunnable(MightyORM orm, float multiply) {
         _orm = orm;
         _multiply = multiply;
      }

      public MightyORM orm() {
         return _orm;
      }

      public void setMultiply(float multiply) {
         _multiply = multiply;
      }

      protected EntityList<? extends Entity> model() {
         // The model is built on first access; subclasses decide its contents in openModel.
         if (_model == null) openModel();
         return _model;
      }

      protected void closeModel() {
         _model = null;
      }

      @Override
      public void run() {
         internalRun();
      }

      @Deprecated
      protected void internalRun() {
         String transactionName = "Add ingredients";
         // awaitSafe makes run block until the transaction ends. openModel is called again inside
         // it, which replaces any model built earlier for the selection menu.
         orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(transactionName) {
            @Override
            public void run() {
               openModel();
               iterateThroughModel();
               closeModel();
            }
         }).awaitSafe();
      }

      protected void iterateThroughModel() {
         addIngredients();
      }

      protected abstract void openModel();

      protected void addIngredients() {
         RecipeItemEntity.RecipeIngredientsService service = new RecipeItemEntity.RecipeIngredientsService(orm());
         for (Entity e : model()) {
            // Every model entry is cast to RecipeItemEntity and added scaled by the current
            // multiplier.
            service.addIngredientsToCurrentShoppingList((RecipeItemEntity)e, _multiply);
         }
      }
   }

   class AddSelectedIngredientsRunnable extends AddIngredientsRunnable {
      /**
       * Null means no filter, so the model takes every row of the listing.
       */
      List<Long> _selectedIngredientIds;
      private boolean _selectionRequest;
      private int _titleResId;

      public AddSelectedIngredientsRunnable(MightyORM orm, float multiply, boolean selectionRequest, int titleResId) {
         super(orm, multiply);
         _selectionRequest = selectionRequest;
         _titleResId = titleResId;
      }

      @Override
      protected void openModel() {
         _model = new EntityList<Entity>();
         for (Entity e : mShoppingListing.entityList()) {
            if (_selectedIngredientIds == null || _selectedIngredientIds.contains(e.id().getLong())) {
               _model.add(e);
            }
         }
      }

      @Override
      public void run() {
         // With a selection request, the menu comes first and then the prompt; without one, the
         // prompt applies to all rows.
         if (_selectionRequest) {
            onIngredientSelection();
         } else {
            onPromptMultiply();
         }
      }

      protected void onIngredientSelection() {
         MightyMultipleChoiceMenu<Long> menu = new MightyMultipleChoiceMenu<Long>(activity(), _titleResId);
         // On the first call the id filter is still null, so the menu lists every ingredient, each
         // unchecked.
         for (Entity e : model()) {
            menu.addItem(e.getField("fullname"), e.getId(), false, null);
         }
         menu.addPositiveButton(R.string.title_ok, new MightyMultipleChoiceMenu.MultipleSelectRunnable<Long>() {
            @Override
            public void run(List<Long> selected, List<Long> unselected) {
               // An empty selection leaves nothing in the rebuilt model, so the transaction adds
               // nothing.
               _selectedIngredientIds = selected;
               onPromptMultiply();
            }
         });
         menu.addCancel();
         menu.show();
      }

      protected void onPromptMultiply() {
         SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            @Override
            public void onSaveNewValue(String newValue) {
               // Values of 0 or less, including an unparsable entry if parseFloat gives such a
               // value, only show a toast. Each accepted value multiplies into _multiply, so -1
               // then 3 gives -3.
               float value = FormatHelper.parseFloat(newValue);
               if (value > 0) {
                  _multiply = _multiply * value;
                  // Calls AddIngredientsRunnable.run, which runs the transaction, rather than this
                  // class's run, which would prompt again.
                  AddSelectedIngredientsRunnable.super.run();
               } else {
                  UIHelper.toast(R.string.msg_value_should_be_over_0);
               }
            }
         };
         editor.setTitle(R.string.title_multiply_by);
         editor.setIsNumeric(true);
         // The starting value of 1 keeps the current multiplier as it is.
         editor.setValue("1");
         editor.show();
      }
   }

   class SingleItemIngredientsRunnable extends AddIngredientsRunnable {
      long _itemId;

      public SingleItemIngredientsRunnable(MightyORM orm, long itemId, float multiply) {
         super(orm, multiply);
         _itemId = itemId;
      }

      /**
       * The model is the single RecipeItemEntity row with _itemId.
       */
      @Override
      protected void openModel() {
         _model = orm().select(Entity.class).from(RecipeItemEntity.class).whereId(_itemId).get();
      }
   }

   @Override
   public String getHelpLinkText() {
      return "-recipes";
   }

}
