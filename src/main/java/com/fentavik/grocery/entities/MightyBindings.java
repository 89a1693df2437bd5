/*
 * Maps each grocery entity kind to the views that show it, both in list rows and on edit screens.
 * Each field below builds an anonymous binding whose MightyBinding constructor adds it to the
 * inherited children list, so constructing one MightyBindings registers every binding in
 * declaration order. In a binding, populateBindings links entity field names to view ids, and
 * getRowView or getRowViewLayoutId picks and prepares the row layout. bindListingRow adjusts a row
 * and bindEditActivity adjusts an edit screen. Overrides of populateBindings, bindListingRow and
 * bindEditActivity all call super first, so the visibility and image choices they make afterwards
 * replace those of the base binding or SortableBinding.
 */
package com.fentavik.grocery.entities;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltalio.lib.PhotoManager;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.entities.distribution.AbsDistributableItemEntity;
import com.fentavik.grocery.entities.distribution.DistributionResult;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.settings.ItemRowTextStyle;
import com.fentavik.grocery.ui.AnimationManager;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.sync.tasks.CloudAccountStatusTask;
import com.renvatro.main.Binding;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;

import java.util.Date;
import java.util.List;

/**
 * Every binding field below is typed Object because the group never reads it again; the binding
 * reaches the group only through the children list it joins in its constructor.
 */
public class MightyBindings extends MightyORM.MightyServiceGroup<MightyORM, Binding<?>> implements ClientConsts.CloudConsts, ModelFields.AccountModelFields, ModelFields.AisleModelFields, ModelFields.ItemModelCalcFields, ModelFields.ItemModelFields, ModelFields.ListModelFields, ModelFields.MealModelFields, ModelFields.PantryModelCalcFields, ModelFields.ReceiptModelFields, ModelFields.UnitsModelFields, EntityFields {
    /**
     * Instance field initializers run only after super(orm) returns, so the inherited children
     * list must already exist by then, or every binding initializer below would fail.
     */
    public MightyBindings(MightyORM orm) {
        super(orm);
    }

    /**
     * Static and mutable, so changing it affects every instance at once; getSimpleRowLayout reads
     * it on each call instead of caching the choice.
     */
    public static boolean isSimpleRow = true;
    /**
     * Returns the compact row layout while isSimpleRow is true, otherwise the full item row; in
     * this group only accountBinding asks for it.
     */
    public static int getSimpleRowLayout() { return isSimpleRow ? R.layout.item_row_simple : R.layout.item_row; }

    Object listBinding = new SortableBinding<ListEntity>(children, ListEntity.class) {
        @Override
        public void populateBindings(ListEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            addBinding("details", android.R.id.text2);
            addBinding("calc_description", R.id.text3);
            addBinding("calc_empty", R.id.text4);
            addBinding("calc_comments_in_list", R.id.text5);
            addBinding("comments", R.id.EditComments);
        }

        // Runs after SortableBinding has decided the checkbox and expand visibility, and replaces
        // the checkbox handling: that slot shows the list type's navigation icon, and neither it
        // nor the second column reacts to clicks.
        @Override
        protected void bindListingRow(ListEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            // Asks for a fresh layout pass on text3 so its size follows the newly bound text; the
            // row layout must contain text3, because the result of findViewById is used without a
            // null check.
            scope.findViewById(R.id.text3).requestLayout();

            scope.setImageResource(R.id.ImageButtonCheckbox,entity.behavior().getNavigationIcon());
            scope.setClickable(R.id.ImageButtonCheckbox, false);
            scope.setClickable(R.id.ColumnWrapper2, false);

            // The photo placeholder and the icon are mutually exclusive and both hidden in edit
            // mode; for example a list with photos, outside edit mode, shows the placeholder and
            // hides the icon.
            boolean isShowPhoto = !entity.photos().isNull();

            scope.showView(R.id.ImageButtonCheckbox, !isShowPhoto && !scope.isEditMode);
            scope.showView(R.id.PhotoPlaceholder1, isShowPhoto && !scope.isEditMode);
        }

        @Override
        protected void bindEditActivity(ListEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            // Aisle configuration is offered for shopping lists, superlists and favorites, while
            // the two favorites wrappers appear only for shopping lists and superlists.
            scope.showView(R.id.ConfigureAislesWrapper, entity.isShoppingOrSuperlist() || entity.isFavorites());
            scope.showView(R.id.ListSpecificFavoritesWrapper, entity.isShoppingOrSuperlist());
            scope.showView(R.id.FavoritesWrapper, entity.isShoppingOrSuperlist());

            // Debug builds additionally reveal a wrapper with the entity's full string dump.
            if (SettingsWrapper.isDebug()) {
                scope.showView(R.id.DebugInfoLocalWrapper, true);
                scope.bindView(R.id.DebugInfoLocal, entity.toStringFull());
            }
        }
    };

    Object shoppingListBinding = new SortableBinding<ShoppingListEntity>(children, ShoppingListEntity.class) {
        @Override
        public void populateBindings(ShoppingListEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            addBinding("name", R.id.EditName);
            addBinding("calc_listspecific_favorites_resource", R.id.ImageButtonListSpecificFavorites);
            addBinding("calc_master_list_resource", R.id.ImageButtonMasterList);
            addBinding("calc_master_list_title", R.id.MasterListText);
        }

        @Override
        protected void bindListingRow(ShoppingListEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            // Identity is decided by comparing ids with the ORM's current list id; every other row
            // gets bold set to false, so only the current list's two texts are bold.
            boolean isCurrentList = entity.getId() == orm().currentListId();

            scope.setBold(android.R.id.text1, isCurrentList);
            scope.setBold(android.R.id.text2, isCurrentList);
        }

        @Override
        protected void bindEditActivity(ShoppingListEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            scope.showView(R.id.ListSpecificFavoritesWrapper, entity.isShoppingOrSuperlist());
            scope.showView(R.id.MasterListWrapper, entity.isShoppingOrSuperlist());
            scope.showView(R.id.ConfigureMasterListWrapper, entity.isSuperlist());
            scope.showView(R.id.MasterListNoticeText, entity.isSuperlist());

            {
                // The notice is shown by default for shopping lists and superlists. A favorites
                // list gets the list-specific favorites text instead and shows it only when its id
                // differs from favoritesListId(), e.g. with favoritesListId() equal to 7, list 7
                // hides it and list 9 shows it.
                boolean showHelpNotice = entity.isShoppingOrSuperlist();
                if (entity.isFavorites()) {
                    scope.bindView(R.id.HelpNoticeText, R.string.help_notice_List_specific_favorites_list);
                    showHelpNotice = entity.getId() != orm().favoritesListId();
                }
                scope.showView(R.id.HelpNoticeWrapper, showHelpNotice);
            }

            // Sync is offered for the same list kinds as aisle configuration, while the open
            // button stays limited to shopping lists and superlists.
            boolean showSyncList = entity.isShoppingOrSuperlist() || entity.isFavorites();
            scope.showView(R.id.SyncListWrapper, showSyncList);
            scope.showView(R.id.ButtonOpen, entity.isShoppingOrSuperlist());
        }
    };

    Object recipeBinding = new SortableBinding<RecipeEntity>(children, RecipeEntity.class) {
        @Override
        public void populateBindings(RecipeEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            addBinding("name", R.id.EditName);
            addBinding("calc_details", R.id.EditDetails);
        }

        // Adds nothing to the inherited SortableBinding row handling.
        @Override
        protected void bindListingRow(RecipeEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);
        }

        @Override
        protected void bindEditActivity(RecipeEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            // The edit screen reuses generic controls: the comments title is relabelled as
            // directions and the open button text as ingredients, and both the details wrapper and
            // that text are forced visible.
            scope.showView(R.id.DetailsWrapper, true);
            scope.bindView(R.id.CommentsTitle, R.string.field_directions);
            scope.bindView(R.id.ButtonOpenText, R.string.title_ingredients);
            scope.showView(R.id.ButtonOpenText, true);

            // The save option is limited to ad hoc recipes.
            scope.showView(R.id.SaveAdhocRecipeWrapper, entity.isAdhocRecipe());
        }
    };

    /**
     * Header row for meal dates; it extends MightyBinding directly, so SortableBinding's text
     * sizing, checkbox, photo and animation handling do not apply here.
     */
    Object mealDateBinding = new MightyBinding<MealDateEntity>(children, MealDateEntity.class) {
        @Override
        public View getRowView(MealDateEntity entity, BindingScope scope, ViewGroup root, LayoutInflater inflater) {
            // Reuses the aisle header layout and fixes the header text view to 40dp, converted to
            // pixels by dpToPixels.
            View result = inflater.inflate(R.layout.item_row_aisle, root, false);
            UIHelper.setViewHeight(result, R.id.TextHeaderName, UIHelper.dpToPixels(40));
            return result;
        }

        @Override
        protected void bindListingRow(MealDateEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);
            // The header text comes from group_date formatted with its weekday and is bound
            // directly to TextHeaderName instead of through a field mapping.
            Date dt = entity.field("group_date").getDate();
            String headerName = FormatHelper.formatDateWithWeekDay(dt);
            UIHelper.bindView(headerName, scope.findViewById(R.id.TextHeaderName));
        }
    };

    Object unitBinding = new SortableBinding<UnitEntity>(children, UnitEntity.class) {
        @Override
        public void populateBindings(UnitEntity e, BindingScope scope) {
            super.populateBindings(e, scope);

            // This removal has to come before the adds below, because they map name again, to
            // text3 and to EditName, and a later removal by field name would target those too.
            removeBinding("name");
            addBinding("fullname", android.R.id.text1);
            addBinding("calc_system_default", android.R.id.text2);
            addBinding("name", R.id.text3);
            addBinding("calc_empty", R.id.text4);
            // The same calc_is_visible_resid value drives both the list row checkbox image and the
            // VisibleImage on the edit screen.
            addBinding("calc_is_visible_resid", R.id.ImageButtonCheckbox);

            addBinding("name", R.id.EditName);
            addBinding("fullname", R.id.EditFullname);
            addBinding("synonyms", R.id.EditSynonyms);
            addBinding("increment", R.id.EditTextIncrement);
            addBinding("calc_base_units", R.id.EditBaseUnits);
            addBinding("calc_base_ratio", R.id.EditTextBaseRatio);
            addBinding("calc_is_visible_resid", R.id.VisibleImage);
        }

        @Override
        protected void bindListingRow(UnitEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);
            // Requests a new layout pass for text3 after binding; the row layout must contain
            // text3, since the lookup result is used without a null check.
            scope.findViewById(R.id.text3).requestLayout();
        }
    };

    /**
     * Shared base for sortable rows that adds text sizing, photo placement, edit-mode controls and
     * highlight animation on top of MightyBinding. As a static nested class it reaches the ORM
     * only through MightyBinding.orm().
     */
    static class SortableBinding<T extends Entity> extends MightyBinding<T> {
        public SortableBinding(List<Binding<?>> children, Class<T> dao) { super(children, dao); }
        @Override
        public View getRowView(T entity, BindingScope scope, ViewGroup root, LayoutInflater inflater) {
            // Photo layout preparation happens only for entities implementing Entity.Photos;
            // isPhotoOnTheLeft picks the side and returns true unless a subclass overrides it, as
            // itemBinding does.
            View result = super.getRowView(entity, scope, root, inflater);

            ItemRowTextStyle.configureTextSize(result);

            if(entity instanceof Entity.Photos) {
                if(isPhotoOnTheLeft()) {
                    PhotoManager.prepareItemRowViewWithImageOnTheLeft(result);
                }
                else {
                    PhotoManager.prepareItemRowViewWithImageOnTheRight(result);
                }
            }

            return result;
        }

        @Override
        protected void bindListingRow(T entity, BindingScope scope) {
            // Edit mode shows the drag handle (icon2) and delete button and hides the expand
            // button; subclasses calling this first may change these views again afterwards.
            super.bindListingRow(entity, scope);
            scope.showView(android.R.id.icon2, scope.isEditMode);
            scope.showView(R.id.ImageButtonDelete, scope.isEditMode);
            scope.showView(R.id.ImageButtonCheckbox, isShowCheckbox(entity, scope.isEditMode));
            scope.showView(R.id.ImageButtonExpand, !scope.isEditMode);

            if(entity instanceof Entity.Photos) {
                // The photo is bound with the entity's photo name, its id and the edit flag, again
                // only for Entity.Photos entities.
                PhotoManager.bindRowViewPhoto(scope.mView, entity.photoName(), entity.getId(), scope.isEditMode);
            }

            // The row view is always made visible before the highlight animation may start on it.
            scope.showView(scope.mView, true);

            startAnimation(entity, scope);
        }

        /**
         * Never shown in edit mode. Otherwise it is hidden only when the entity supports photos,
         * has one and places it on the left, where the checkbox would sit; with isPhotoOnTheLeft
         * false the result is simply not edit mode.
         */
        protected boolean isShowCheckbox(T entity, boolean isEditMode) {
            boolean isNoPhoto = !entity.isPhotoSupported() || entity.photos().isNull() || !isPhotoOnTheLeft();
            return isEditMode ? false : isNoPhoto;
        }

        protected boolean isPhotoOnTheLeft() {
            return true;
        }

        /**
         * Does nothing when the scope has no AnimationManager; otherwise the ORM's
         * highlightEntities decides whether the entity counts as new, and that flag is passed to
         * the highlight animation.
         */
        protected void startAnimation(T e, BindingScope scope) {
            if(scope.getAnimationManager() != null) {
                boolean isNew = orm().highlightEntities().isNew(e);
                AnimationManager am = scope.getAnimationManager();
                am.startHighlightAnimation(ThisApp.context(), e, scope.mView, isNew);
            }
        }
    }

    Object mealBinding = new SortableBinding<MealEntity>(children, MealEntity.class) {
        @Override
        public View getRowView(MealEntity entity, BindingScope scope, ViewGroup root, LayoutInflater inflater) {
            // SortableBinding.getRowView has already applied the text size and the left-side photo
            // layout for Entity.Photos entities before this line returns.
            View result = super.getRowView(entity, scope, root, inflater);

            ItemRowTextStyle.configureTextSize(result);

            return result;
        }

        @Override
        public void populateBindings(MealEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            addBinding("calc_comments_in_list", R.id.text5);
            addBinding("calc_servings", android.R.id.text2);
            addBinding("calc_is_checked_resid", R.id.ImageButtonCheckbox);
            // calc_is_checked_resid is computed from is_checked, so it is declared as depending on
            // that field.
            addFieldDependency("is_checked", "calc_is_checked_resid");

            addBinding("name", R.id.EditName);
            addBinding("comments", R.id.EditComments);
            addBinding("calc_when_date", R.id.EditDateText);
            addBinding("servings", R.id.EditTextServings);
            addBinding("calc_recipe_listtype", R.id.RecipeTypeTitle);
        }

        @Override
        protected void bindListingRow(MealEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            // Quantity buttons appear on meal rows only in edit mode.
            scope.showView(R.id.ColumnQuantityButtons, scope.isEditMode);
        }

        @Override
        protected void bindEditActivity(MealEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);
            // Making a meal permanent is offered only for ad hoc recipes.
            scope.showView(R.id.ButtonMakePermanent, entity.isAdhocRecipe());
        }
    };

    /**
     * Receipt rows extend MightyBinding directly and use their own layout, so no checkbox, photo
     * or animation logic from SortableBinding runs.
     */
    Object receiptBinding = new MightyBinding<ReceiptEntity>(children, ReceiptEntity.class) {
        @Override
        public int getRowViewLayoutId(BindingScope scope) {
            return R.layout.item_row_receipt;
        }

        @Override
        public void populateBindings(ReceiptEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            addBinding("name", R.id.EditName);
            addBinding("calc_date", R.id.EditCreatedDate);
            addBinding("calc_time", R.id.EditCreatedTime);
        }

        @Override
        protected void bindListingRow(ReceiptEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);
            DetailsFormatter df = new DetailsFormatter();
            // System receipts get empty date, amount and item count texts, leaving only what the
            // base binding bound.
            boolean isSystem = entity.field("is_system").getBool();

            String text = isSystem ? "" : df.formatDateTime(entity.created().getDate());
            scope.bindView(android.R.id.text2, text);

            // The displayed amount is price plus tax, e.g. a total price of 10.00 and total tax of
            // 0.80 give 10.80 before currency formatting; 0 is the value passed as default to
            // getFloat.
            float price = entity.totalPrice().getFloat(0) + entity.totalTax().getFloat(0);
            String txt3 = isSystem ? "" : DetailsFormatter.formatCurrency(price);
            scope.bindView(R.id.text3, txt3);

            String txt4 = isSystem ? "" : FormatHelper.formatItems(entity.totalItems().getLong(0));
            scope.bindView(R.id.text4, txt4);
        }

        @Override
        protected void bindEditActivity(ReceiptEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            // Repeats the price plus tax sum shown in the row, but reads the item count through
            // the raw total_items field; subtotal and totals lines are joined by a newline into
            // one help notice.
            long totalItems = entity.field("total_items").getLong(0);
            float subtotal = entity.totalPrice().getFloat(0f);
            float tax = entity.totalTax().getFloat(0f);
            float total = subtotal + tax;

            String subtotalStr = FormatHelper.getSubtotalString(Rx.string(R.string.title_subtotal), subtotal, Rx.string(R.string.title_taxes), tax);
            String statsStr = FormatHelper.getStatsString(Rx.string(R.string.title_total), totalItems, total);
            scope.bindView(R.id.HelpNoticeText, subtotalStr + '\n' + statsStr);
        }
    };

    /**
     * Aisle header rows inside a shopping list use the aisle header layout and show only the aisle
     * name.
     */
    Object aisleProjectionBinding = new SortableBinding<ShoppingList.AisleEntityProjection>(children, ShoppingList.AisleEntityProjection.class) {
        @Override
        public int getRowViewLayoutId(BindingScope scope) {
            return R.layout.item_row_aisle;
        }

        @Override
        public void populateBindings(ShoppingList.AisleEntityProjection e, BindingScope scope) {
            super.populateBindings(e, scope);

            addBinding("aisle_name", R.id.TextHeaderName);
        }
    };

    Object aisleGroupBinding = new MightyBinding<AisleEntity>(children, AisleEntity.class) {
        // This and aisleBinding both target AisleEntity; this one applies only when scope.isTree
        // is true and aisleBinding only when it is false, so for a given scope at most one of them
        // matches.
        @Override public boolean isApplicable (Entity entity, BindingScope scope) { return scope.isTree && super.isApplicable(entity, scope); }

        @Override
        public void populateBindings(AisleEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            // Clears text2 directly on the scope while mappings are being populated instead of
            // adding a mapping for it.
            scope.bindView(android.R.id.text2, "");
        }

        @Override
        public int getRowViewLayoutId(BindingScope scope) {
            // Aisle group rows in tree mode reuse the receipt row layout.
            return R.layout.item_row_receipt;
        }
    };

    Object aisleBinding = new SortableBinding<AisleEntity>(children, AisleEntity.class) {
        @Override public boolean isApplicable (Entity entity, BindingScope scope) { return !scope.isTree && super.isApplicable(entity, scope); }

        @Override
        public void populateBindings(AisleEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            // Flat aisle rows show the description under the name, a visibility strikeout on text1
            // and the visibility image in the checkbox slot.
            addBinding("calc_desc", android.R.id.text2);

            addBinding("name", R.id.EditName);
            addBinding("calc_parent_aisle", R.id.EditParentAisle);
            addBinding("calc_strikeout_visible", android.R.id.text1);
            addBinding("calc_is_visible_resid", R.id.ImageButtonCheckbox);
            addBinding("list_id", R.id.LookupList);
            // calc_is_visible_resid is computed from is_visible, so it is declared as depending on
            // that field.
            addFieldDependency("is_visible", "calc_is_visible_resid");
        }

        @Override
        protected void bindEditActivity(AisleEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            // The parent aisle field is hidden only for an aisle that can act as a parent and has
            // no parent yet; one that cannot be a parent, or already has one, shows it.
            boolean canShowParentWrapper = !entity.canBeParent() || (!entity.parentId().isNull());
            scope.showView(R.id.ParentAisleWrapper, canShowParentWrapper);

            if(SettingsWrapper.isDebug()) {
                scope.showView(R.id.DebugWrapper, true);
                // Debug builds dump the raw stored values of the aisle as a content values string.
                scope.bindView(R.id.DebugRecordFields, entity.values().asContentValues().toString());
            }
        }
    };

    /**
     * Separator row between groups of a shopping list, with its own layout and the separator's
     * name as title.
     */
    Object cartSeparatorBinding = new SortableBinding<ShoppingList.CartSeparatorEntity>(children, ShoppingList.CartSeparatorEntity.class) {
        @Override
        public int getRowViewLayoutId(BindingScope scope) {
            return R.layout.item_row_done_separator;
        }

        @Override
        protected void bindListingRow(ShoppingList.CartSeparatorEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            scope.setText(R.id.CartSeparatorTitle, entity.name().get());
        }
    };

    /**
     * Binding for every AbsItemEntity kind; isPhotoOnTheLeft is overridden to false, so photos are
     * placed on the right and the inherited checkbox rule reduces to not being in edit mode.
     */
    Object itemBinding = new SortableBinding<AbsItemEntity>(children, AbsItemEntity.class) {

        @Override
        public View getRowView(AbsItemEntity entity, BindingScope scope, ViewGroup root, LayoutInflater inflater) {
            View result = super.getRowView(entity, scope, root, inflater);
            // Besides SortableBinding's photo handling, rows whose features put data in column 2
            // also get the right-side layout, even for entities without Entity.Photos.
            if(entity.features().isDataInColumn2OfRow()) {
                PhotoManager.prepareItemRowViewWithImageOnTheRight(result);
            }
            // Asks the parent list for a new layout pass after the row was prepared.
            root.requestLayout();
            return result;
        }

        @Override
        public void populateBindings(AbsItemEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            // text1 normally shows the name struck out by the checked state; the
            // isStrikeoutSearchable branch further down can replace this mapping.
            addBinding("calc_strikeout_checked", android.R.id.text1);
            addBinding("details", android.R.id.text2);
            addBinding("calc_price_text", R.id.text3);
            addBinding("calc_quantity_text", R.id.text4);
            addBinding("calc_comments_in_list", R.id.text5);
            addBinding("calc_is_checked_resid", R.id.ImageButtonCheckbox);
            addBinding("calc_is_searchable_resid", R.id.ImageButtonSearchable);

            addBinding("fullname", R.id.EditTextItemName);
            addBinding("generic_name", R.id.EditTextItemGenericName);
            addBinding("details", R.id.EditTextItemDetails);
            addBinding("quantity", R.id.EditTextItemQuantity);
            addBinding("units", R.id.EditTextItemUnits);
            addBinding("unit_price", R.id.EditTextItemPrice);
            addBinding("price", R.id.EditTextItemPriceTotal);
            addBinding("unit_price_title", R.id.LabelUnitPrice);
            addBinding("calc_price_title", R.id.LabelPrice);

            addBinding("tax_percent", R.id.EditTextTaxable);
            addBinding("comments", R.id.EditComments);
            addBinding("calc_barcode_product_name", R.id.EditBarcode1);
            addBinding("calc_barcode_product_size", R.id.EditBarcode2);
            addBinding("barcode", R.id.EditBarcode3);
            addBinding("calc_has_coupon_resid", R.id.ImageButtonHasCoupon);
            addBinding("calc_coupon_value", R.id.EditTextCouponValue);
            addBinding("calc_coupon", R.id.TextHasCoupon);
            addBinding("aisle_id", R.id.LookupAisle);
            // list_id is mapped only when the entity actually has that field.
            if (e.hasField("list_id")) addBinding("list_id", R.id.LookupList);

            // Price comparison and expiry views get mappings only when the item's features enable
            // them, so entities without these features leave those views unbound.
            if (e.features().isPriceCompareAllowed()) {
                addBinding("calc_price_compare_summary", R.id.PriceCompareNoticeText);
                addBinding("calc_compare_price", R.id.PriceCompareUnitPrice);
                addBinding("calc_compare_units", R.id.PriceCompareUnitName);
            }

            if (e.features().isExpiryDate()) {
                addBinding("calc_due_date", R.id.EditTextDueDate);
                addBinding("calc_due_time", R.id.EditTextDueTime);
            }

            if (e.features().isStrikeoutSearchable()) {
                // The removal must come after the add above; swapping the order would leave
                // calc_strikeout_checked bound to text1 alongside the searchable variant.
                removeBinding("calc_strikeout_checked");
                addBinding("calc_strikeout_searchable", android.R.id.text1);
            }

            // calc_is_searchable_resid is computed from is_searchable, so it is declared as
            // depending on that field.
            addFieldDependency("is_searchable", "calc_is_searchable_resid");
        }

        @Override
        protected boolean isShowCheckbox(AbsItemEntity entity, boolean isEditMode) {
            // All three must hold: the item kind's feature flag, the global checkbox setting, and
            // the inherited rule, which for this binding is just not edit mode.
            boolean isShowCheckbox = entity.features().isShowCheckboxes() &&
                    SettingsWrapper.isShowCheckboxes() &&
                    super.isShowCheckbox(entity, isEditMode);
            return isShowCheckbox;
        }

        protected boolean isShowDragger(AbsItemEntity entity, BindingScope scope) {
            // A drag handle is offered only in edit mode and only when the context list is not
            // sorted by name.
            boolean result = scope.isEditMode && !entity.cache().contextList().sortOptions().isSortByName();
            return result;
        }

        @Override
        protected void bindListingRow(AbsItemEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            // Distributing items swap the checkbox image to a plus icon, filled when checked; in
            // edit mode 0 is passed instead of either icon.
            if (entity.isDistributingCheckbox()){
                int imageResId = entity.isChecked().getBool() ?
                        R.attr.listIconPlusFilled : R.attr.listIconPlus;
                scope.setImage(R.id.ImageButtonCheckbox, scope.isEditMode ? 0 : imageResId);
            }

            // Column 2 and the expand button are mutually exclusive: e.g. an empty price section
            // and a quantity section of "2 kg" give hasValues true, so column 2 is shown and
            // expand hidden.
            boolean hasValues = !TextUtils.isEmpty(entity.formatPriceSection()) || !TextUtils.isEmpty(entity.formatQtySection());
            boolean showExpand = !hasValues;
            boolean showColumnWrapper2 = !showExpand;

            scope.showView(R.id.ColumnQuantityButtons, scope.isEditMode && entity.features().isShowProductRelatedFields());

            boolean showDragger = isShowDragger(entity, scope);
            // The drag handle may be absent from the row layout, hence the null check.
            View dragger = scope.findViewById(android.R.id.icon2);
            if(dragger != null) {
                // A fixed negative margin of 45dp, converted by dpToPixels, pulls the handle to
                // the left.
                UIHelper.setViewMarginLeft(dragger, -UIHelper.dpToPixels(45));
                UIHelper.showView(dragger, showDragger);
                if(showDragger) {
                    // With column 2 showing, the handle stays visible but fully transparent;
                    // otherwise it is opaque.
                    UIHelper.setViewAlpha(dragger, showColumnWrapper2 ? 0 : 1);
                }
                else {
                    // A hidden handle also has any pending animation removed.
                    dragger.setAnimation(null);
                }
            }

            // In edit mode expand is also suppressed while the dragger shows, and column 2 becomes
            // invisible rather than gone so it keeps its space; outside edit mode both use plain
            // show or hide.
            if (scope.isEditMode) {
                scope.showView(R.id.ImageButtonExpand, showExpand && !showDragger);
                scope.showViewOrInvisible(R.id.ColumnWrapper2, showColumnWrapper2);
            }
            else {
                scope.showView(R.id.ImageButtonExpand, showExpand);
                scope.showView(R.id.ColumnWrapper2, showColumnWrapper2);
            }

            // Comment and coupon markers use invisible instead of gone so row alignment does not
            // shift between items.
            scope.showViewOrInvisible(R.id.ImageComment, !entity.comments().isNull());
            scope.showViewOrInvisible(R.id.ImageCoupon, 0 != entity.couponType().getLong(0));

            // Best and worst price markers are set only when the price compare feature is enabled
            // globally and allowed for this item kind; otherwise they keep whatever state the
            // layout gave them.
            if (Features.priceCompare().enabled() && entity.features().isPriceCompareAllowed()) {
                boolean isBest = entity.isBestPrice();
                boolean isWorst = entity.isWorstPrice();
                scope.showViewOrInvisible(R.id.ImageBestPriceIndicatorYes, isBest);
                scope.showViewOrInvisible(R.id.ImageBestPriceIndicatorNo, isWorst);
            }

            // The status strip uses the due date colour only when the item asks for it;
            // setRowHighlightColor hides the strip otherwise.
            boolean showStatus = entity.isShowDueDateColor();
            setRowHighlightColor(scope, entity.getDueDateListViewRowColor(), showStatus);

            // Both text views must exist in the row layout, since their lookups are used without
            // null checks.
            scope.findViewById(R.id.text3).requestLayout();
            scope.findViewById(R.id.text4).requestLayout();
        }

        @Override
        protected void bindEditActivity(AbsItemEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            // The favorites checkbox is bound from the formatted calc_is_listed text instead of a
            // field mapping.
            String isFavorites = entity.formatField("calc_is_listed");
            scope.bindView(R.id.CheckBoxFavorites, isFavorites);

            scope.showView(R.id.CouponWrapper, entity.features().isCouponUI());
            scope.showView(R.id.CouponValueWrapper, entity.features().isCouponUI());

            boolean isShowFooter = entity.features().isShowInCartCheckboxOnEditActivity();
            scope.showView(R.id.FooterWrapper, isShowFooter);
            scope.showView(R.id.LabelInCart, isShowFooter);

            // Barcode product details appear only when a barcode is stored.
            boolean isShowBarcodeProduct = !entity.barcode().isNull();
            scope.showView(R.id.BarcodeProductWrapper, isShowBarcodeProduct);

            if (entity.features().isPriceCompareAllowed()) {
                boolean isShowPriceCompareWrapper = entity.isShowPriceCompareWrapper();
                if (isShowPriceCompareWrapper) {
                    // best_price holds "y" for best and "n" for worst; any other value, null
                    // included, sets neither flag.
                    boolean isBestPrice = TextUtils.equals(entity.getField("best_price"), "y");
                    boolean isWorstPrice = TextUtils.equals(entity.getField("best_price"), "n");

                    scope.showView(R.id.ImageBestPriceIndicatorYes, isBestPrice);
                    scope.showView(R.id.ImageBestPriceIndicatorNo, isWorstPrice);

                    boolean isPro = Features.priceCompare().enabled();
                    // The help text appears when the item is neither best nor worst, or when the
                    // price compare feature is not enabled.
                    scope.showView(R.id.PriceCompareHelp, (!isBestPrice && !isWorstPrice) || !isPro);
                }
                scope.showView(R.id.PriceCompareNoticeWrapper, isShowPriceCompareWrapper);
            }

            if (entity.features().isExpiryDate()) {
                scope.setText(R.id.LabelDueDate, R.string.title_expiry);
                // Expiry items relabel the due date as expiry, reveal reminder time and clear
                // controls only once a due date exists, and highlight the reminder field with a
                // background derived from the date.
                boolean isShowExpiry = !entity.dueDate().isNull();
                scope.showView(R.id.ReminderTimeWrapper, isShowExpiry);
                scope.showView(R.id.ReminderClearWrapper, isShowExpiry);
                int resId = entity.getDueDateFieldBackground();
                scope.showFieldHighlight(R.id.ReminderWrapper, resId);
            }

            // Runs last, after the showView calls above, because the views it removes are no
            // longer in the layout afterwards.
            removeViews(scope.activity, entity, scope);
        }

        // Pantry kinds drop the price and tax rows and keep the pantry rows; every other kind
        // drops the pantry rows. Removed views leave the activity's hierarchy, unlike the hidden
        // ones below.
        protected void removeViews(Activity activity, AbsItemEntity entity, BindingScope scope) {
            if(entity.features().isPantryFields()) {
                UIHelper.removeViewFromParent(activity, R.id.UnitPriceWrapper);
                UIHelper.removeViewFromParent(activity, R.id.TotalPriceWrapper);
                UIHelper.removeViewFromParent(activity, R.id.TaxableWrapper);
            }
            else {
                UIHelper.removeViewFromParent(activity, R.id.TargetQtyWrapper);
                UIHelper.removeViewFromParent(activity, R.id.ReorderQtyWrapper);
                UIHelper.removeViewFromParent(activity, R.id.ConsumptionRateWrapper);
                UIHelper.removeViewFromParent(activity, R.id.StartDateWrapper);
            }

            // Item kinds without product-related fields hide quantity, unit price, aisle, search,
            // list lookup and the increase and decrease buttons.
            if (!entity.features().isShowProductRelatedFields()) {
                UIHelper.showView(activity, R.id.QuantityWrapper, false);
                UIHelper.showView(activity, R.id.UnitPriceWrapper, false);
                UIHelper.showView(activity, R.id.AisleRowWrapper, false);
                UIHelper.showView(activity, R.id.SearchTableRow, false);
                UIHelper.showView(activity, R.id.ShoppingListLookupWrapper, false);
                UIHelper.showView(activity, R.id.ButtonDecrease, false);
                UIHelper.showView(activity, R.id.ButtonIncrease, false);
            }

            // The alarm row is only ever switched on here, never hidden.
            if (entity.features().isShowAlarmDateTimeFields()) {
                UIHelper.showView(activity, R.id.AlarmDateTimeRow, true);
            }
        }

        @Override protected boolean    isPhotoOnTheLeft() { return false; }
    };

    /**
     * Favorite items only retitle the favorites section on the edit screen.
     */
    Object favoriteBinding = new MightyBinding<FavoriteItemEntity>(children, FavoriteItemEntity.class) {
        @Override
        protected void bindEditActivity(FavoriteItemEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);
            scope.bindView(R.id.TextFavoritesTitle, R.string.field_favorites_listed);
        }
    };

    Object historyBinding = new MightyBinding<HistoryItemEntity>(children, HistoryItemEntity.class) {
        @Override
        protected void bindEditActivity(HistoryItemEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);
            // History items hide the favorites section on their edit screen.
            scope.showView(R.id.FavoritesWrapper, false);
        }
    };

    Object productBinding = new MightyBinding<ProductEntity>(children, ProductEntity.class) {
        @Override
        public void populateBindings(ProductEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            // Hides the favorites wrapper while mappings are being populated rather than in
            // bindEditActivity.
            scope.showView(R.id.FavoritesWrapper, false);
        }
    };

    Object distributableItemBinding = new MightyBinding<AbsDistributableItemEntity>(children, AbsDistributableItemEntity.class) {
        @Override
        protected void bindListingRow(AbsDistributableItemEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            // Runs only when the item's features ask for destination list counts; otherwise the
            // base row is left as is.
            if (entity.features().isShowNumberOfDestinationLists) {

                boolean isEditMode = scope.isEditMode;

                DistributionResult dist = entity.distributionResult();
                long lists = dist.existsInLists.size();
                int id = isEditMode ? 0 : (lists > 0) ? R.attr.listIconPlusFilled : R.attr.listIconPlus;
                if(!isEditMode && lists > 0) {
                    id = (lists == 1 && dist.isInCurrentList) ? R.attr.listIconPlusFilled : R.attr.listIconPlusBlank;
                }

                scope.setImage(R.id.ImageButtonCheckbox, id);

                // Show the list count when the item sits in other lists than the current one
                boolean isVisibleDistributionResult = (lists > 1) || (lists == 1 && !dist.isInCurrentList);
                // Edit mode always hides the count; e.g. an item in 3 lists shows the blank plus
                // with "3" over it.
                isVisibleDistributionResult = isVisibleDistributionResult && !isEditMode;

                if(isVisibleDistributionResult) {
                    scope.bindView(R.id.TextViewOverCheckbox, String.valueOf(lists));
                }
                scope.showView(R.id.TextViewOverCheckbox, isVisibleDistributionResult);
            }
        }
    };    

    Object recipeItemBinding = new MightyBinding<RecipeItemEntity>(children, RecipeItemEntity.class) {
        @Override
        public void populateBindings(RecipeItemEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            // The list lookup view is reused for choosing the recipe, relabelled in
            // bindEditActivity.
            addBinding("recipe_id", R.id.LookupList);
        }

        @Override
        protected void bindEditActivity(RecipeItemEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            scope.showView(R.id.FavoritesWrapper, false);
            scope.showView(R.id.SearchableWrapper, false);
            // Recipe items hide favorites and searchable options and relabel the lookup field as
            // recipe.
            scope.setText(R.id.LookupListFieldName, R.string.field_recipe);
        }
    };

    Object pantryItemBinding = new MightyBinding<PantryItemEntity>(children, PantryItemEntity.class) {
        @Override
        public void populateBindings(PantryItemEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            // Pantry items add target quantity, reorder quantity, consumption rate, start date and
            // estimate flag mappings on top of the base item mappings.
            addBinding("calc_target_qty_text", R.id.EditTextTargetQty);
            addBinding("calc_reorder_qty_text", R.id.EditTextReorderQty);
            addBinding("calc_consumption_rate_text", R.id.EditTextConsumptionRate);
            addBinding("start_date", R.id.EditTextStartDate);
            addBinding("calc_is_estimate_qty_resid", R.id.ImageButtonEstimateQuantity);
        }

        @Override
        protected void bindListingRow(PantryItemEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            // The stock wrapper may be absent from the row layout, hence the null check.
            View wrapper =  scope.findViewById(R.id.StockWrapper);
            if(wrapper != null) {
                scope.showView(wrapper, entity.isShowStockSlider());
                // Overage wins over the highlight: dark green for overage, else opaque red when
                // highlighted, else the background is cleared.
                if(entity.isOverageQty()) {
                    wrapper.setBackgroundColor(ClientConsts.DARKGREEN);
                }
                else {
                    if (entity.isHighlightQtySlider()) {
                        wrapper.setBackgroundColor(0xFFFF0000);
                    } else {
                        wrapper.setBackgroundDrawable(null);
                    }
                }
            }

            // The stock bar progress is set from the stock percentage whether or not the wrapper
            // exists.
            scope.setProgress(R.id.StockProgressBar, entity.getStockPercent());
        }

        @Override
        protected void bindEditActivity(PantryItemEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            // Consumption rate and start date are shown only for items whose quantity is
            // estimated.
            boolean isShowDates = entity.isEstimateQuantity();

            scope.showView(R.id.ConsumptionRateWrapper, isShowDates);
            scope.showView(R.id.StartDateWrapper, isShowDates);

            scope.showView(R.id.CouponTableRow, false);
            scope.showView(R.id.SearchTableRow, false);
            scope.showView(R.id.UnitPriceWrapper, false);

            // Pantry edit screens always hide coupon, search and unit price rows and always show
            // target quantity, reorder quantity and the estimating row.
            scope.showView(R.id.TargetQtyWrapper, true);
            scope.showView(R.id.ReorderQtyWrapper, true);

            scope.showView(R.id.EstimatingQtyTableRow, true);

            boolean isShowStockSlider = entity.isShowStockSlider();
            scope.showView(R.id.EstimatedQtySliderWrapper, isShowStockSlider);
            scope.setProgress(R.id.EstimatedQtySlider, entity.getStockPercent());

            // Same precedence as the list row: overage highlights in dark green, otherwise the red
            // highlight follows isHighlightQtySlider.
            if(entity.isOverageQty()) {
                scope.showFieldHighlightColor(R.id.StockWrapper, true, ClientConsts.DARKGREEN);
            }
            else {
                scope.showFieldHighlightColor(R.id.StockWrapper, entity.isHighlightQtySlider(), 0xFFFF0000);
            }
            scope.showFieldHighlightRight(R.id.TargetQtyWrapper, entity.isHighlightTargetQty());

            // The consumption rate label reads as days left when that setting is on.
            int resId = R.string.field_consumption_rate_short;
            if(SettingsNew.isShowDaysLeft().get()) {
                resId = R.string.field_days_left;
            }
            scope.setText(R.id.LabelConsumptionRate, resId);
        }
    };

    Object accountBinding = new MightyBinding<AccountEntity>(children, AccountEntity.class) {
        @Override
        public int getRowViewLayoutId(BindingScope scope) {
            // Account rows follow the static isSimpleRow switch through getSimpleRowLayout.
            return getSimpleRowLayout();
        }

        @Override
        public void populateBindings(AccountEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            addBinding("name", android.R.id.text1);
            addBinding("login", android.R.id.text2);
            addBinding("name", R.id.EditName);
            addBinding("email", R.id.EditEmail);
            addBinding("login", R.id.EditLogin);
            addBinding("calc_is_active_resid", R.id.ActiveImage);
            addBinding("is_auto_backup_resource", R.id.ImageButtonAutoBackup);
        }

        @Override
        protected void bindListingRow(AccountEntity entity, BindingScope scope) {
            super.bindListingRow(entity, scope);

            // text5 gets the sync statistics formatted for listings.
            scope.bindView(R.id.text5, entity.status().formatSyncStatsForListing());
            boolean isWarning = entity.status().isWarning();
            boolean isError = !entity.status().isValidForUse();

            boolean isShowStatus = isError || isWarning;
            int color = 0;
            // Error is assigned after warning, so an account that is both shows red; warning alone
            // shows yellow, and neither hides the strip.
            if(isWarning) color = 0xFFFFFF00;
            if(isError) color = 0xFFFF0000;
            setRowHighlightColor(scope, color, isShowStatus);

            boolean isChecked = entity.isCurrent().getBool();
            // The filled account icon marks the current account.
            int id = isChecked ? R.attr.navAccountFilled : R.attr.navAccount;
            scope.setImage(R.id.ImageButtonCheckbox, id);
        }

        @Override
        protected void bindEditActivity(AccountEntity entity, BindingScope scope) {
            super.bindEditActivity(entity, scope);

            // Owner-only controls: the email row is clickable only for owners, and password rows
            // need an owner, a non-local account and an editable status.
            boolean isLocal = entity.status().isLocal();
            boolean isOwner = entity.isOwner().getBool();
            boolean isAvailable = entity.status().isEditable();
            scope.setClickable(R.id.EmailWrapper, isOwner);
            scope.showView(R.id.PasswordWrapper, isOwner && !isLocal && isAvailable);
            scope.showView(R.id.GuestPasswordWrapper, isOwner && !isLocal && isAvailable);
            scope.showView(R.id.LoginWrapper, !isLocal);
            scope.showView(R.id.IsActiveWrapper, !isLocal && isAvailable);

            // Setting an email is offered to owners of a usable account that has no email yet.
            boolean showSetEmail = isOwner && entity.email().isNull() && entity.status().isValidForUse();

            CloudAccountStatusTask.CloudAccountStatusTaskResult cloudStatus = entity.getCloudStatus();

            // Push and pull depend on the cloud status API level: push needs an owner and a level
            // below 5, pull needs exactly 5, so they never show together, and a null cloud status
            // hides both.
            boolean showPushLists = isOwner && !isLocal && entity.status().isPending() && (cloudStatus != null && cloudStatus.apiLevel() < 5L);
            boolean showPullLists =                 !isLocal && entity.status().isPending() && (cloudStatus != null && cloudStatus.apiLevel() == 5L);
            boolean showSync = entity.status().isLocal() && entity.status().isValidForSyncing();
            boolean showSignOut = !entity.status().isEditable();
            boolean showDelete = !entity.status().isEditable() && entity.isOwner().getBool();

            boolean showWhatsNext = showSetEmail || showPushLists || showPullLists || showSync || showSignOut || showDelete;
            // An API level above 5 hides the whole what's next area, whatever the individual flags
            // say; getInstructions then returns the upgrade message.
            if((cloudStatus != null) && (cloudStatus.apiLevel() > 5L)) {
                showWhatsNext = false;
            }

            scope.showView(R.id.WhatsNextWrapper, showWhatsNext);
            scope.showView(R.id.ButtonSetEmail, showSetEmail);
            scope.showView(R.id.ButtonSyncWithCloud, showSync);
            scope.showView(R.id.ButtonPushLists, showPushLists);
            scope.showView(R.id.ButtonPullLists, showPullLists);
            scope.showView(R.id.ButtonSignOut, showSignOut);
            scope.showView(R.id.ButtonDelete, showDelete);

            // Instructions and sync statistics are mutually exclusive: the statistics text is
            // shown only when getInstructions returns null.
            String instructions = getInstructions(entity);
            scope.bindView(R.id.InstructionsText, instructions);
            boolean isShowInstructions = instructions != null;
            scope.showView(R.id.InstructionsWrapper, isShowInstructions);

            // The auto backup section is always hidden on this screen.
            scope.showView(R.id.AutoBackupWrapper, false);

            // The email field is highlighted for owners of a non-local account with no email, and
            // the password field for owners whose password is not available.
            boolean highlightEmail = isOwner && entity.email().isNull() && !entity.status().isLocal();
            scope.showFieldHighlightLeft(R.id.EmailWrapper, highlightEmail);
            boolean highlightPassword = isOwner && entity.isPasswordNA();
            scope.showFieldHighlightRight(R.id.PasswordWrapper, highlightPassword);
            scope.bindView(R.id.AccountStatsText, entity.status().formatSyncStats());

            scope.showView(R.id.AccountStatsText, !isShowInstructions);
        }

        // Returns the first matching message in this order: API level above 5, sick, signing in,
        // old, pending aggregate, pending, error, local, missing email; null when none matches,
        // which hides the instructions box.
        protected String getInstructions(AccountEntity entity) {
            String instructions = null;

            if((entity.getCloudStatus() != null) && (entity.getCloudStatus().apiLevel() > 5L)) {
                instructions = Rx.string(R.string.msg_upgrade_app_to_sync);
            }
            else if(entity.status().isSick()) {
                instructions = Rx.string(R.string.msg_account_instuctions_sick);
            }
            else if(entity.status().isSigningIn()) {
                instructions = Rx.string(R.string.msg_account_instuctions_signing_in);
            }
            else if(entity.status().isOld()) {
                instructions = Rx.string(R.string.msg_account_instuctions_old);
            }
            else if(entity.status().isPendingAggregate()) {
                instructions = Rx.string(R.string.msg_account_instuctions_all_data);
            }
            else if(entity.status().isPending()) {
                instructions = Rx.string(R.string.msg_account_instuctions_pending);
            }
            else if(entity.status().isError()) {
                // For errors the account's stored sync status text is shown as is instead of a
                // string resource.
                instructions = entity.syncStatus().get();
            }
            else if(entity.status().isLocal()) {
                instructions = Rx.string(R.string.msg_account_instuctions_local);
            }
            else if(entity.email().isNull()) {
                instructions = Rx.string(R.string.msg_account_instuctions_email);
            }
            return instructions;
        }
    };

    Object searchItemBinding = new MightyBinding<SearchItemEntity>(children, SearchItemEntity.class) {
        @Override
        public void populateBindings(SearchItemEntity e, BindingScope scope) {
            super.populateBindings(e, scope);

            // Mappings for text3 and text4 are removed by view id, then rebound either to the
            // comparison price and units or to the regular price and quantity, depending on the
            // search service.
            removeBinding(R.id.text3);
            removeBinding(R.id.text4);
            if (e.searchService().isPriceCompareColumn()) {
                addBinding("calc_compare_price", R.id.text3);
                addBinding("calc_compare_units", R.id.text4);
            }
            else {
                addBinding("calc_price_text", R.id.text3);
                addBinding("calc_quantity_text", R.id.text4);
            }
        }
    };

    Object barcodeBinding = new MightyBinding<BarcodeEntity>(children, BarcodeEntity.class) {
        @Override
        public void populateBindings(BarcodeEntity e, BindingScope scope) {
            super.populateBindings(e, scope);
            // Barcode rows show product name and barcode, with the linked item's full name on
            // text5; the edit screen maps product and item fields separately.
            addBinding("product_name", android.R.id.text1);
            addBinding("barcode", android.R.id.text2);
            addBinding("fullname", R.id.text5);
            addBinding("calc_is_checked_resid", R.id.ImageButtonCheckbox);

            addBinding("product_name", R.id.EditProductName);
            addBinding("product_size", R.id.EditProductComment);
            addBinding("name", R.id.EditItemName);
            addBinding("details", R.id.EditItemDetails);
            addBinding("comments", R.id.EditComments);
        }
    };

    /**
     * The colour is applied only when the strip is shown; with show false the strip is hidden and
     * its previous colour is left in place.
     */
    protected void setRowHighlightColor(BindingScope scope, int color, boolean show) {
        if(show) {
            scope.setBackgroundColor(R.id.RowStatusColor, color);
        }
        scope.showView(R.id.RowStatusColor, show);
    }

    /**
     * Root of every binding in this group; construction and registration are tied together, so a
     * binding exists only as a member of the given children list.
     */
    static class MightyBinding<T extends Entity> extends Binding<T> {
        public MightyBinding(List<Binding<?>> children, Class<T> dao) {
            // Passes null as the first argument to Binding; registration in the group happens
            // through children instead.
            super(null, dao);
            // Each binding registers itself with the owning group
            children.add(this);
        }
        /**
         * Narrows the inherited orm() to MightyORM; the cast fails if the binding is attached to
         * any other ORM type.
         */
        @Override public MightyORM orm() { return (MightyORM) super.orm(); }
    }
}
