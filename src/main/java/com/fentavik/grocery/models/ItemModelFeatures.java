/*
 * Bundles the per-entity switches that item screens and list logic read, such as price comparison,
 * coupons, separators, strikeout, pantry fields and checkout. Entity classes start from these
 * defaults and override fields, as RecipeItemEntity.createFeatures does. Most flags have a getter
 * that returns the field unchanged, but some getter names differ from their fields.
 */
package com.fentavik.grocery.models;

import com.fentavik.grocery.R;
import com.fentavik.lib.Rx;

public class ItemModelFeatures extends BaseModelFeatures {
    public boolean isPriceCompare = true;                   // Нужно ли сравнивать цены с аналогом
    /**
     * On by default here; RecipeItemEntity turns this flag and the link button off, and its
     * onBeforeInsert also forces isLinked to false.
     */
    public boolean isLinkingSupported = true;
    public boolean isShowLinkButton = true;
    public boolean isCouponUI = true;                       // Поддержка купонов
    public boolean isDataInColumn2OfRow = true;             // На вторую строчку выводятся данные
    public boolean isForceNoSeparator = false;              // Нет никаких разделителей вообще
    public boolean isDoneItemStrikeout = true;             // Вычеркивать ли выполненные пункты
    public boolean isPantryFields = false;                  // Показывать ли поля для работы с кладовкой
    public boolean isShowProductRelatedFields = true;       // Нужно ли показывать связанные с продуктом поля
    public boolean isShowAlarmDateTimeFields = false;       // Нужно ли показывать дату напоминания
    public boolean isShowInCartCheckboxOnEditActivity = false;      // Показывать ли флажок "в корзине" на экране редактирования
    public boolean canGroupByAisles = true;                 // Нужно ли показывать деление по секциям
    public boolean canBePostponed = false;

    public boolean canChangeShoppingList = true;            // Нужно ли показывать пункт "перенести в список"
    /**
     * Holds the shared ListTypeModel array itself, and destinationListTypes() returns it without
     * copying, so changing an element changes it for every holder.
     */
    public String[] destinationListTypes = ListTypeModel.LISTTYPES_PRODUCTS;
    public boolean isSourcePickListAndFavorites = false;            // Нужно ли показывать пункт "отобрать продукт"
    public boolean isShowNumberOfDestinationLists = false;            // Нужно ли показывать число списков назначения

    public boolean isSyncWithCloud = false;                 // Синхронизация с облаком

    public boolean isAutomaticPicks = true;

    public boolean isCheckout = true;
    public boolean isDeleteCompleted = false;
    public boolean isHide1each = true;
    /**
     * Set from the cart title string resource in the constructor, so building features needs
     * string resources to be loadable.
     */
    public String completedSeparatorTitle;
    /**
     * isSelectAll, like isSyncWithCloud and isShowNumberOfDestinationLists, has no getter here and
     * is read or set as a public field.
     */
    public boolean isSelectAll = true;

    public boolean isLookupProductBeforeInsert = false;
    /**
     * isListStats and isShowListStats are separate flags; RecipeItemEntity turns off only the
     * latter.
     */
    public boolean isListStats = false;
    public boolean isShowListStats = true;
    public boolean isReceiptStats = false;
    public boolean isShowCheckboxes = true;

    public boolean isStrikeoutSearchable = false;

    /**
     * Apart from the combined-fullname default and the separator title, every flag keeps its field
     * initializer.
     */
    public ItemModelFeatures() {
        // По умолчанию полное имя продукта генерируется из составных частей
        isFullnameCombinedFromNameAndDetails = true;

        completedSeparatorTitle = Rx.string(R.string.title_cart);
    }

    /**
     * The getter name differs from its field: it reports isPriceCompare.
     */
    public boolean isPriceCompareAllowed() {
        return isPriceCompare;
    }

    public boolean isLinkingSupported() {
        return isLinkingSupported;
    }

    public boolean isShowLinkButton() {
        return isShowLinkButton;
    }

    public boolean isCouponUI() {
        return isCouponUI;
    }

    public boolean isDataInColumn2OfRow() {
        return isDataInColumn2OfRow;
    }

    public boolean isForceNoSeparator() {
        return isForceNoSeparator;
    }

    public boolean isDoneItemStrikeout() {
        return isDoneItemStrikeout;
    }

    public boolean isPantryFields() {
        return isPantryFields;
    }

    public boolean isShowProductRelatedFields() {
        return isShowProductRelatedFields;
    }

    public boolean isShowAlarmDateTimeFields() {
        return isShowAlarmDateTimeFields;
    }

    public boolean isShowInCartCheckboxOnEditActivity() {
        return isShowInCartCheckboxOnEditActivity;
    }

    public boolean canGroupByAisles() {
        return canGroupByAisles;
    }

    public boolean canBePostponed() {
        return canBePostponed;
    }

    public boolean canChangeShoppingList() {
        return canChangeShoppingList;
    }

    public String getCompletedSeparatorTitle() {
        return completedSeparatorTitle;
    }

    public boolean isAutomaticPicks() {
        return isAutomaticPicks;
    }

    public boolean isCheckout() {
        return isCheckout;
    }

    public boolean isDeleteCompleted() {
        return isDeleteCompleted;
    }

    public boolean isHide1each() {
        return isHide1each;
    }


    public String[] destinationListTypes() {
        return destinationListTypes;
    }

    public boolean isSourcePickListAndFavorites() {
        return isSourcePickListAndFavorites;
    }

    /**
     * Reads the same flag as isShowAlarmDateTimeFields(); ItemModelFieldChangeListener uses it to
     * decide whether due_date changes set alarms.
     */
    public boolean isExpiryDate() {
        return isShowAlarmDateTimeFields;
    }

    public boolean isLookupProductBeforeInsert() {
        return isLookupProductBeforeInsert;
    }

    public boolean isListStats() {
        return isListStats;
    }

    public boolean isShowListStats() {
        return isShowListStats;
    }

    public boolean isReceiptStats() {
        return isReceiptStats;
    }

    public boolean isShowCheckboxes() {
        return isShowCheckboxes;
    }

    public boolean isStrikeoutSearchable() {
        return isStrikeoutSearchable;
    }
}
