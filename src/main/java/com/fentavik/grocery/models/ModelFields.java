/*
 * Collects the string keys and fixed values shared by the grocery models: column and
 * calculated-field names, table names, list-type codes, bit filters and fixed ids. Nested
 * interfaces group these names by entity and extend one another. An interface such as
 * ItemModelFields therefore exposes its own names plus every name from BaseModelFields,
 * TaltaLioTableNames, BaseColumns and the rest of its chain. Classes pick the names up by
 * implementing an interface, as ListTypeModel does with ListTypeModelConsts. The String[]
 * constants bundle column names into named sets.
 */
package com.fentavik.grocery.models;

import android.app.SearchManager;
import android.provider.BaseColumns;

import com.renvatro.main.EntityFields;

public class ModelFields {
    public interface PreferenceConsts {
        String VERSION_CODE = "versionCode";
        String VERSION_NAME = "versionName";
    }

    /**
     * ListTypeModel implements this interface and checks LISTTYPE_ANY_LIST before its resource
     * lookup, so that code gets a name without any entry in the listtypes array.
     */
    public interface ListTypeModelConsts {
        String LISTTYPE_ALL = "all";
        String LISTTYPE_SHOPPING = "shopping";
        String LISTTYPE_PANTRY = "pantry";
        String LISTTYPE_TODO = "todo";
        String LISTTYPE_SUPERLIST = "master";
        String LISTTYPE_FAVORITES = "favorites";
        String LISTTYPE_ADHOC_RECIPE = "adhocrecipe";
        String LISTTYPE_RECIPE = "recipe";
        String LISTTYPE_ANY_LIST = "anylist";

        /**
         * Interface fields are implicitly public static final, but only the array reference is
         * final. Writing to an element changes it for every class that reads the array. None of
         * the arrays below includes LISTTYPE_ADHOC_RECIPE or LISTTYPE_ANY_LIST.
         */
        String[] filterListTypes = {
                LISTTYPE_ALL, LISTTYPE_SHOPPING, LISTTYPE_PANTRY, LISTTYPE_TODO, LISTTYPE_SUPERLIST, LISTTYPE_FAVORITES
        };

        String[] addableListTypes = {
                LISTTYPE_SHOPPING, LISTTYPE_PANTRY, LISTTYPE_TODO, LISTTYPE_RECIPE
        };

        String[] LISTTYPES_SHOPPING_AND_MASTER = {
                LISTTYPE_SHOPPING, LISTTYPE_SUPERLIST
        };

        String[] LISTTYPES_CUSTOMIZABLE_AISLES = {
                LISTTYPE_SHOPPING, LISTTYPE_SUPERLIST, LISTTYPE_PANTRY
        };

	    String[] LISTTYPES_PRODUCTS = {
			    LISTTYPE_SHOPPING, LISTTYPE_SUPERLIST, LISTTYPE_FAVORITES, LISTTYPE_PANTRY
	    };

        int ALLOW_LIST_TYPES = 1 + 2;

        /**
         * This is not the same as LISTTYPE_ALL. It holds six concrete codes and leaves out "all",
         * "adhocrecipe" and "anylist"; filterListTypes is the array that contains "all".
         */
        String[] LISTTYPES_ALL = {
                LISTTYPE_SHOPPING, LISTTYPE_SUPERLIST, LISTTYPE_FAVORITES, LISTTYPE_RECIPE, LISTTYPE_PANTRY, LISTTYPE_TODO
        };
	    /**
	     * Each of these three codes is also in addableListTypes, which adds only LISTTYPE_RECIPE.
	     */
	    String[] LISTTYPES_NON_SYSTEM = {
			    LISTTYPE_SHOPPING, LISTTYPE_PANTRY, LISTTYPE_TODO
	    };
    }

    public interface UnitModelConsts {
        String NUMBER_OF_PIECES = "*piece";
    }

    /**
     * Holds the same text as ReceiptModelFields.RECEIPT_ID, so both constants name one column,
     * "receipt_id".
     */
    public interface HistoryItemModelFields extends BaseModelFields {
        public static final String RECEIPT_ID = "receipt_id";
    }

    public interface PantryModelCalcFields extends BaseModelFields {
        String CALC_TARGET_QTY_TEXT = "calc_target_qty_text";
        String CALC_REORDER_QTY_TEXT = "calc_reorder_qty_text";
        String CALC_CONSUMPTION_RATE_TEXT = "calc_consumption_rate_text";
    }

    /**
     * Each filter is a separate bit, so filters combine with | and are tested with &. FILTER_ALL
     * is 1+2+4+8+16 = 31, which sets every bit above. A new 1 << 5 filter would fall outside it
     * unless FILTER_ALL became 63.
     */
    public interface ListModelFilters {
        int FILTER_SHOPPING = 1 << 0;
        int FILTER_ANY_LIST = 1 << 1;
        int FILTER_FAVORITES = 1 << 2;
        int FILTER_PANTRY = 1 << 3;
        int FILTER_TODO = 1 << 4;
        int FILTER_ALL = 31;
    }

    /**
     * Table names arrive twice, through BaseModelFields and through SummaryModelFields. Java
     * treats a constant inherited from the same interface along two paths as one member, so
     * TABLE_LISTS is not ambiguous here.
     */
    public interface ListModelFields extends BaseModelFields, SummaryModelFields, TimeTrackable {
        public static final String IS_SYSTEM = "is_system";
        public static final String PARENT_ID = "parent_id";
        public static final String LISTTYPE = "listtype";
        public static final String AISLESCONFIG_ID = "aislesconfig_id";
        public static final String CALC_DESCRIPTION = "calc_description";
        public static final String CALC_DETAILS = "calc_details";
		public static final String SORT_OPTIONS = "sort_options";

        String CALC_LISTSPECIFIC_FAVORITES = "calc_listspecific_favorites";
        String CALC_LISTSPECIFIC_FAVORITES_RESOURCE = "calc_listspecific_favorites_resource";

        public static final String CALC_MASTER_LIST_TITLE = "calc_master_list_title";
        public static final String CALC_MASTER_LIST_RESOURCE = "calc_master_list_resource";
    }

    /**
     * Fixed row ids, held as long. A type that inherits both this interface and OptionsConsts gets
     * two different FAVORITES_LIST_ID fields, a long 2 and a String. It must qualify each use with
     * the interface name, or compilation fails.
     */
    public interface ListModelConsts {
        long HISTORY_LIST_ID = 3L;
        long FAVORITES_LIST_ID = 2L;
    }

    /**
     * PARENT_ID here, in ListModelFields and in Parentable are three separate constants that all
     * hold "parent_id".
     */
    public interface ListLinkModelFields extends BaseModelFields {
        public static final String PARENT_ID = "parent_id";
        public static final String CHILD_ID = "child_id";
    }

    public interface TimeTrackable {
        public static final String CREATED = "created";
        public static final String UPDATED = "updated";
    }


    public interface ProductModelConsts {
        long PRESET_SOURCE_ID = 1;
        long AUTOMATIC_SOURCE_ID = 4;
        long MYPICKS_SOURCE_ID = 5;
        long ANY_SOURCE_ID = -1;
    }

    /**
     * Copies Android's SearchManager suggestion column keys, so a suggestion cursor built with
     * these names uses the framework's own column names.
     */
    public interface ProductSearchConsts {
        public static final String SUGGEST_COLUMN_TEXT_1 = SearchManager.SUGGEST_COLUMN_TEXT_1;
        public static final String SUGGEST_COLUMN_TEXT_2 = SearchManager.SUGGEST_COLUMN_TEXT_2;
        public static final String SUGGEST_COLUMN_INTENT_DATA_ID = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
    }

    /**
     * DEFAULT_SORT_ORDER and PRODUCT_NAME hold the same text, so the default sort order names the
     * same column as PRODUCT_NAME.
     */
    public interface ProductSearchFields {
        String DEFAULT_SORT_ORDER = "product_name";

        String DOCUMENT_ID = "docid";
        String NAME = "name";
        public static final String PRODUCT_NAME = "product_name";
        public static final String DETAILS = "details";
    }

    /**
     * Extends ItemModelFields, so every item column name, from QUANTITY to AISLE_UID, is also
     * reachable as a product field.
     */
    public interface ProductModelFields extends ItemModelFields {
        public static final String DEFAULT_NAME = "default_name";
        public static final String SOURCE_ID = "source_id";

        String CALC_VISIBILITY_DEFAULT_NAME = "calc_visibility_default_name";
        String CALC_STRIKEOUT_SEARCHABLE = "calc_strikeout_searchable";
    }

    /**
     * Gets BARCODE from Barcodeable, and gets the table names both directly and through
     * BaseModelFields. Its PRODUCT_NAME holds the same "product_name" text as
     * ProductSearchFields.PRODUCT_NAME.
     */
    public interface BarcodeModelFields extends ModelFields.Barcodeable, BaseModelFields, TaltaLioTableNames {
        public static final String PRODUCT_NAME = "product_name";
        public static final String PRODUCT_SIZE = "product_size";
        public static final String IS_MODIFIED = "is_modified";

        public static final String CALC_FULLNAME = "calc_fullname";
    }

    /**
     * Some constant names differ from their text. WHEN_SYNCED holds "list_synced", CURRENT_LIST_ID
     * holds "currentlist_id", and CALC_IS_AUTO_BACKUP_RESOURCE has no calc_ prefix. Refer to these
     * through the constants rather than rebuilding the text from the names.
     */
    public interface AccountModelFields extends BaseModelFields {
        public static final String GUEST_PASSWORD = "guest_password";
        public static final String EMAIL = "email";
        public static final String LOGIN = "login";
        public static final String PASSWORD = "password";
        public static final String AUTH_TOKEN = "auth_token";
        public static final String CURRENT_LIST_ID = "currentlist_id";

        public static final String IS_OWNER = "is_owner";
        public static final String IS_ACTIVE = "is_active";
        public static final String IS_CURRENT = "is_current";
        public static final String IS_REGISTERED = "is_registered";
        public static final String IS_PENDING = "is_pending";

        public static final String WHEN_SYNCED = "list_synced";
        public static final String SYNC_STATUS = "sync_status";

        public static final String STATUS = "status";

        public static final String CLOUD_REVISION_CODE = "cloud_revision_code";
        public static final String LOCAL_REVISION_CODE = "local_revision_code";

        public static final String AUTH_TOKEN_VALUE_UPGRADED = "upgraded";
        /**
         * Same text as TaltaLioTableNames.TABLE_PREFERENCES, which this interface also inherits
         * through BaseModelFields; the two are distinct constants with equal values.
         */
        public static final String PREFERENCES = "preferences";
        public static final String IS_BACKUP_ONCLOUD = "is_backup_oncloud";
        public static final String IS_LISTS_ONCLOUD = "is_lists_oncloud";
        public static final String IS_AUTO_BACKUP = "is_auto_backup";
        public static final String BACKUP_CREATED = "backup_created";
        public static final String BACKUP_STATUS = "backup_status";
        public static final String BACKUP_SUCCESS = "backup_success";
        public static final String CALC_ACCOUNT_STATS_SHORT = "calc_account_stats_short";
        public static final String CALC_IS_OWNER = "calc_is_owner";

        public static final String CALC_IS_ACTIVE_RESOURCE = "calc_is_active_resid";
        public static final String CALC_IS_AUTO_BACKUP_RESOURCE = "is_auto_backup_resource";
    }

    /**
     * Holds status values rather than column names, yet it extends BaseModelFields, so every base
     * column and table name is reachable through it too.
     */
    public interface AccountStatusConsts extends BaseModelFields {
        public static final String STATUS_AGGREGATE = "aggregate";
        public static final String STATUS_OK = "ok";
        public static final String STATUS_OLD = "old";
        public static final String STATUS_ERROR = "error";
        public static final String STATUS_SICK = "sick";
        public static final String STATUS_SIGNING_IN = "sigingin";
    }

    /**
     * Extends only TaltaLioTableNames, so it carries the table names but not _ID or the other
     * BaseModelFields names.
     */
    public interface SummaryModelFields extends TaltaLioTableNames {
        public static final String TOTAL_ITEMS = "total_items";
        public static final String TOTAL_CHECKED = "total_checked";
        public static final String TOTAL_DRAFT = "total_draft";
        public static final String TOTAL_PRICE = "total_price";
        public static final String TOTAL_PRICE_CHECKED = "total_price_checked";
        public static final String TOTAL_TAX = "total_tax";
        public static final String TOTAL_TAX_CHECKED = "total_tax_checked";

        /**
         * Holds each of the seven TOTAL_ names above, in declaration order. A new total column
         * stays out of this set until it is added here.
         */
        public static final String[] LIST_STATS_FIELDS = {
                SummaryModelFields.TOTAL_ITEMS, SummaryModelFields.TOTAL_CHECKED, SummaryModelFields.TOTAL_DRAFT,
                SummaryModelFields.TOTAL_PRICE, SummaryModelFields.TOTAL_PRICE_CHECKED,
                SummaryModelFields.TOTAL_TAX, SummaryModelFields.TOTAL_TAX_CHECKED
        };
    }

    public interface Listable {
        public static final String LIST_ID = "list_id";
    }

    public interface Parentable {
        public static final String PARENT_ID = "parent_id";
    }

    public interface IncrementFields extends BaseModelFields {
        public static final String INCREMENT = "increment";
    }

    /**
     * TABLE_PRODUCT_FT is a compile-time concatenation: "products" + "_ft" gives "products_ft", so
     * renaming TABLE_PRODUCTS renames it too. Every other name here is a plain literal.
     */
    public interface TaltaLioTableNames {
        String TABLE_PRODUCTS = "products";
        String TABLE_PRODUCT_FT = TABLE_PRODUCTS + "_ft";
        String TABLE_PREFERENCES = "preferences";
        String TABLE_ITEMS = "items";
        String TABLE_HISTORY_ITEMS = "history_items";
        String TABLE_LIST_LINKS = "list_links";
        String TABLE_AISLES = "aisles";
        String TABLE_LISTS = "lists";
        String TABLE_PICK_SOURCES = "pick_sources";
        String TABLE_MEALS = "meals";
        String TABLE_RECIPES = "recipes";
        String TABLE_RECIPE_ITEMS = "recipe_items";
        String TABLE_BARCODES = "barcodes";
        String TABLE_ACCOUNTS = "accounts";
        String TABLE_RECEIPTS = "receipts";
        String TABLE_OPTIONS = "options";
	    String TABLE_SCHEMA = "schema";
	    String TABLE_RECORD_CEMETERY = "record_cemetery";
	    String TABLE_UNITS = "units";
    }

    public interface OptionsConsts {
        public static final String ANY_LIST_ID = "anylist_id";
        public static final String FAVORITES_LIST_ID = "favorites_id";
    }

    /**
     * Through BaseColumns it brings Android's _ID ("_id") and _COUNT names, and through
     * TaltaLioTableNames every table name. FULLNAME_CONCAT and NEWLINE both hold a single
     * line-feed character.
     */
    public interface BaseModelFields extends BaseColumns, TaltaLioTableNames, EntityFields {
        public static final String FULLNAME_CONCAT = "\n";
        public static final String NEWLINE = "\n";

        public static final String COMMENTS = "comments";
        public static final String DETAILS = "details";

        public static final String PARENT_NAME = "parent_name";
		public static final String CALC_COMMENTS_IN_LIST = "calc_comments_in_list";
		public static final String CALC_EMPTY = "calc_empty";
    }

    public interface Barcodeable {
        public static final String BARCODE = "barcode";
    }

    /**
     * IncrementFields already extends BaseModelFields, so listing both adds nothing, and the
     * shared names stay single, unambiguous members.
     */
    public interface UnitsModelFields extends BaseModelFields, IncrementFields {
        public static final String BASE_UNITS = "base_units";
        public static final String BASE_RATIO = "base_ratio";
        public static final String SYNONYMS = "synonyms";

        public static final String IS_SYSTEM = "is_system";
        public static final String IS_VISIBLE = "is_visible";

        public static final String CALC_BASE_RATIO = "calc_base_ratio";
        public static final String CALC_BASE_UNITS = "calc_base_units";
        public static final String CALC_IS_VISIBLE_RESOURCE = "calc_is_visible_resid";
        public static final String CALC_SYSTEM_DEFAULT = "calc_system_default";
    }

    /**
     * Does not extend BaseModelFields, so _ID, COMMENTS, DETAILS and the table names are not
     * inherited through that route. Its list_id and parent_id come from Listable and Parentable.
     */
    public interface AisleModelFields extends Listable, Parentable, EntityFields {
        public static final String IS_VISIBLE = "is_visible";
        public static final String IS_SYSTEM = "is_system";

        public static final String CALC_DESC = "calc_desc";
        public static final String CALC_IS_VISIBLE_RESOURCE = "calc_is_visible_resid";
        public static final String CALC_PARENT_AISLE = "calc_parent_aisle";
        public static final String CALC_STRIKEOUT_VISIBLE = "calc_strikeout_visible";
    }

    /**
     * Most names here start with "calc_", but CALC_AISLE_NAME holds "aisle_name" and
     * CALC_UNIT_PRICE_TITLE holds "unit_price_title". A prefix check on the text would miss these
     * two.
     */
    public interface ItemModelCalcFields extends BaseModelFields {
        public static final String CALC_PRICE_TEXT = "calc_price_text";
        public static final String CALC_PRICE_TITLE = "calc_price_title";

        public static final String CALC_AISLE_NAME = "aisle_name";
        public static final String CALC_IS_SEARCHABLE_RESOURCE = "calc_is_searchable_resid";

        public static final String CALC_BARCODE_PRODUCT_NAME = "calc_barcode_product_name";
        public static final String CALC_BARCODE_PRODUCT_SIZE = "calc_barcode_product_size";

        public static final String CALC_UNIT_PRICE_TITLE = "unit_price_title";
        public static final String CALC_QUANTITY_TEXT = "calc_quantity_text";

        public static final String CALC_IS_LINKED_RESOURCE = "calc_is_linked_resid";
        public static final String CALC_DUE_DATE = "calc_due_date";
        public static final String CALC_DUE_TIME = "calc_due_time";
        public static final String CALC_COMPARE_UNITS = "calc_compare_units";
        public static final String CALC_COMPARE_PRICE = "calc_compare_price";

        public static final String CALC_COUPON_TITLE = "calc_coupon";
        public static final String CALC_COUPON_VALUE = "calc_coupon_value";

        public static final String CALC_PRICE_COMPARE_SUMMARY = "calc_price_compare_summary";
        public static final String CALC_COMPARE_NUMBER_OF_PIECES = "calc_compare_number_of_pieces";
        public static final String CALC_HAS_COUPON_RESOURCE = "calc_has_coupon_resid";
        public static final String CALC_IS_ESTIMATE_QTY_RESOURCE = "calc_is_estimate_qty_resid";
        public static final String CALC_STRIKEOUT_CHECKED = "calc_strikeout_checked";
        public static final String CALC_IS_LISTED = "calc_is_listed";
    }

    public interface ItemModelFields extends ModelFields.Barcodeable, BaseModelFields, IncrementFields, Listable, ModelFields.TimeTrackable {
        public static final String AISLE_ID = "aisle_id";
        public static final String GENERIC_NAME = "generic_name";

        public static final String QUANTITY = "quantity";
        public static final String UNITS = "units";

        public static final String COMPARE_PRICE_OLD = "compare_price";
        /**
         * An alias: PACKAGE_SIZE and COMPARE_PRICE_OLD both hold "compare_price", so reading or
         * writing either one reaches the same key.
         */
        public static final String PACKAGE_SIZE = COMPARE_PRICE_OLD;
        public static final String COMPARE_PRICE_EFFECTIVE = "compare_price_effective";
        public static final String COMPARE_UNITS = "compare_units";
        public static final String UNIT_PRICE = "unit_price";
        public static final String PRICE = "price";

        public static final String TAX_AMOUNT = "tax_amount";
        public static final String TAX_PERCENT = "tax_percent";
        public static final String COUPON_TYPE = "coupon_type";
        public static final String COUPON_COMMENT = "coupon_comment";
        public static final String COUPON_VALUE = "coupon_value";
        public static final String COUPON_EXPIRE = "coupon_expire";
        public static final String DISCOUNT_AMOUNT = "discount_amount";
        public static final String IS_TAX_BEFORE_DISCOUNT = "is_tax_before_discount";

        public static final String START_DATE = "start_date";
        public static final String DUE_DATE = "due_date";
        public static final String TARGET_QTY = "target_qty";
        public static final String REORDER_QTY = "reorder_qty";
        public static final String CONSUMPTION_RATE = "consumption_rate";

        public static final String IS_LINKED = "is_linked";
        public static final String IS_SEARCHABLE = "is_searchable";
        public static final String IS_DRAFT = "is_draft";
        public static final String BEST_PRICE = "best_price";
        public static final String IS_POSTPONED = "is_postponed";

        public static final String AISLE_UID = "aisle_uid";

    }

    /**
     * Extends ItemModelFields, so the arrays below can list item columns by their short names.
     */
    public interface ItemModelConsts extends ItemModelFields {
        String BESTPRICE_YES = "y";
        String BESTPRICE_NO = "n";
        String BESTPRICE_NA = "";

        public static final String FLAG_PREFIX = "!_flag_";
        public static final String CHECKOUT_FAKE_NAME = "Checkout below this point (2743)";
        public static final String APPROVE_FAKE_NAME = "Approve above this point (2743)";
	    public static final String AISLE_FAKE_NAME = "Aisle name (2743)";
	    /**
	     * Built from FLAG_PREFIX at compile time: "!_flag_" + "ensure_fields_from_pick_list" gives
	     * "!_flag_ensure_fields_from_pick_list", so it starts with FLAG_PREFIX.
	     */
	    public static final String FLAG_ENSURE_FIELDS_FROM_PICK_LIST = FLAG_PREFIX + "ensure_fields_from_pick_list";

	    /**
	     * Mixes constants with the bare literal "photos", which has no constant in this class.
	     * AISLE_ID, the IS_ flags and COUPON_TYPE are left out of the set.
	     */
	    public static final String[] ITEM_NULLABLE_FIELDS = {
                DETAILS,
                COMMENTS,
                GENERIC_NAME,
                QUANTITY,
                UNITS,
                UNIT_PRICE,
                PRICE,
                COMPARE_UNITS,
                COMPARE_PRICE_OLD,
                COMPARE_PRICE_EFFECTIVE,
                TAX_AMOUNT,
                TAX_PERCENT,
                INCREMENT,
                BARCODE,
                COUPON_COMMENT,
                COUPON_VALUE,
                COUPON_EXPIRE,
                DISCOUNT_AMOUNT,
                "photos",

                START_DATE,
                DUE_DATE,
                TARGET_QTY,
                REORDER_QTY,
                CONSUMPTION_RATE
        };

        /**
         * Besides constants, it uses the literals "name", "fullname", "photos" and "order_idx",
         * which must be updated by hand if those columns are renamed. It holds no LIST_ID,
         * CREATED, UPDATED or pantry quantity columns.
         */
        public static final String[] HISTORY_AND_LINK_COPY_FIELDS = {
                AISLE_ID,
                "name",
                DETAILS,
                "fullname",

                COMMENTS,
                GENERIC_NAME,
                QUANTITY,
                UNITS,
                UNIT_PRICE,
                PRICE,
                COMPARE_UNITS,
                COMPARE_PRICE_OLD,
                COMPARE_PRICE_EFFECTIVE,
                TAX_AMOUNT,
                TAX_PERCENT,
                INCREMENT,
                BARCODE,
                IS_SEARCHABLE,
                COUPON_TYPE,
                COUPON_COMMENT,
                COUPON_VALUE,
                COUPON_EXPIRE,
                DISCOUNT_AMOUNT,
                IS_TAX_BEFORE_DISCOUNT,
                "photos",
                "order_idx"
        };

        /**
         * Fourteen names. PANTRY_ALL_FIELDS repeats them in the same order and appends START_DATE,
         * DUE_DATE, TARGET_QTY, REORDER_QTY and CONSUMPTION_RATE, 19 in all. Both lists must
         * change together to keep that prefix relationship.
         */
        public static final String[] PANTRY_COPY_FIELDS = {
                "name",
                DETAILS,
                "fullname",

                COMMENTS,
                GENERIC_NAME,
                AISLE_ID,
                QUANTITY,
                UNITS,
                COMPARE_UNITS,
                COMPARE_PRICE_OLD,
                INCREMENT,
                BARCODE,
                "photos",
                "order_idx"
        };

        public static final String[] PANTRY_ALL_FIELDS = {
                "name",
                DETAILS,
                "fullname",

                COMMENTS,
                GENERIC_NAME,
                AISLE_ID,
                QUANTITY,
                UNITS,
                COMPARE_UNITS,
                COMPARE_PRICE_OLD,
                INCREMENT,
                BARCODE,
                "photos",
                "order_idx",
                START_DATE,
                DUE_DATE,
                TARGET_QTY,
                REORDER_QTY,
                CONSUMPTION_RATE

        };

        /**
         * Ten names: the pantry copy set without QUANTITY, UNITS, COMPARE_UNITS and
         * COMPARE_PRICE_OLD, in the same order.
         */
        public static final String[] INGREDIENT_COPY_FIELDS = {
                "name",
                DETAILS,
                "fullname",

                COMMENTS,
                GENERIC_NAME,
                AISLE_ID,
                INCREMENT,
                BARCODE,
                "photos",
                "order_idx"
        };

        /**
         * Fourteen names covering the name text, quantity, units, prices and tax. Coupon,
         * discount, barcode and increment columns are not in the set.
         */
        public static final String[] PRICE_COMPARE_AFFECTING_FIELDS = {
                "name",
                DETAILS,
                "fullname",

                COMMENTS,
                GENERIC_NAME,
                QUANTITY,
                UNITS,
                UNIT_PRICE,
                PRICE,
                COMPARE_UNITS,
                COMPARE_PRICE_OLD,
                COMPARE_PRICE_EFFECTIVE,
                TAX_AMOUNT,
                TAX_PERCENT
        };
    }

    public interface ParentRecipeModelFields {
        public static final String RECIPE_ID = "recipe_id";
    }

    /**
     * Empty body: a recipe item has every item column plus RECIPE_ID from ParentRecipeModelFields.
     */
    public interface RecipeItemModelFields extends ItemModelFields, ParentRecipeModelFields {

    }

    /**
     * Naming TaltaLioTableNames again beside BaseModelFields is redundant; the table names remain
     * the same single members.
     */
    public interface MealModelFields extends BaseModelFields, TaltaLioTableNames, ParentRecipeModelFields {
        public static final String SERVINGS = "servings";
        public static final String WHEN_DATE = "when_date";
        public static final String GROUP_DATE = "group_date";
        public static final String ROW_TYPE = "row_type";

        public static final String CALC_SERVINGS = "calc_servings";
        public static final String CALC_WHEN_DATE = "calc_when_date";
        public static final String CALC_RECIPE_LISTTYPE = "calc_recipe_listtype";

    }

    /**
     * Row types run 0 and 1, and ROW_TYPE_COUNT equals how many there are. Adding a type as 2
     * means raising the count to 3 to keep every type below the count.
     */
    public interface MealModelConsts {
        int ROW_TYPE_HEADER = 0;
        int ROW_TYPE_ITEM = 1;
        int ROW_TYPE_COUNT = 2;
    }

    /**
     * RECEIPT_ID holds the same text as HistoryItemModelFields.RECEIPT_ID. IS_SYSTEM repeats the
     * "is_system" text also used by ListModelFields, UnitsModelFields and AisleModelFields.
     */
    public interface ReceiptModelFields extends Listable, TaltaLioTableNames, SummaryModelFields, TimeTrackable, EntityFields {
        public static final String RECEIPT_ID = "receipt_id";
        public static final String IS_SYSTEM = "is_system";
        public static final String STORE_ID = "store_id";

        public static final String CALC_DATE = "calc_date";
        public static final String CALC_TIME = "calc_time";
    }

    public interface SchemaEntityConsts {
        public static final String SCHEMA_VERSION = "schema_version";
    }

    /**
     * Three modes, held as long values 0, 1 and 2.
     */
    public interface PantryListConsts {
        long PANTRY_MODE_DONT_UPDATE = 0;
        long PANTRY_MODE_UPDATE = 1;
        long PANTRY_MODE_UPDATE_FULL = 2;
    }
}
