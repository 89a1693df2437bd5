package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.db.Recognizer;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.PriceCompare;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.DragDrop;
import com.fentavik.lib.HashCounter;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AbsItemModel extends BaseModelSortable
{

    /**
     * Sentinel NAME values for aisle header, approve separator and checkout separator rows in list
     * results; isAisleRow, isCartSeparator, getShareText and dragDrop recognise these rows only by
     * comparing NAME with these exact strings.
     */
    public static final String AISLE_FAKE_NAME = "Aisle name (2743)";
    public static final String APPROVE_FAKE_NAME = "Approve above this point (2743)";
    public static final String CHECKOUT_FAKE_NAME = "Checkout below this point (2743)";

    
    // table TABLE_NAME
    public static final String TABLE_NAME = "items";
    /**
     * Column names of the items table, used as ContentValues keys, in SQL selections and in view
     * bindings throughout this model.
     */
    public static final String LIST_ID = "list_id";
    public static final String AISLE_ID = "aisle_id";
    public static final String NAME = "name";
    public static final String DETAILS = "details";
    public static final String FULLNAME = "fullname";
    public static final String GENERIC_NAME = "generic_name";
    public static final String COMMENTS = "comments";
    public static final String QUANTITY = "quantity";
    public static final String UNITS = "units";
    public static final String UNIT_PRICE = "unit_price";
    public static final String PRICE = "price";
    /**
     * PACKAGE_SIZE is stored in the compare_price column; in the price logic it is the number of
     * pieces per package (CALC_COMPARE_NUMBER_OF_PIECES reads it), and a change to it recomputes
     * COMPARE_PRICE_EFFECTIVE.
     */
    public static final String PACKAGE_SIZE = "compare_price";
    public static final String COMPARE_UNITS = "compare_units";
    /**
     * Stored per-unit compare price, recomputed in onFieldChanged whenever PACKAGE_SIZE is
     * re-applied and read back by comparePriceEffective.
     */
    public static final String COMPARE_PRICE_EFFECTIVE = "compare_price_effective";
    
    /**
     * TAX_AMOUNT is derived rather than entered: onFieldChanged recomputes it from PRICE,
     * DISCOUNT_AMOUNT and TAX_PERCENT whenever TAX_PERCENT is applied.
     */
    public static final String TAX_AMOUNT = "tax_amount";
    public static final String TAX_PERCENT = "tax_percent";
    public static final String CONSUMPTION_RATE= "consumption_rate";
    public static final String INCREMENT  = "increment";
    public static final String BARCODE = "barcode";
    /**
     * IS_CHECKED, IS_POSTPONED, IS_LINKED, IS_SEARCHABLE and IS_DRAFT hold 0 or 1; readers compare
     * with 1 or test for non-zero, and the SQL selections below filter on = 1 and = 0.
     */
    public static final String IS_CHECKED = "is_checked";
    public static final String IS_POSTPONED = "is_postponed";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String IS_LINKED = "is_linked";
    public static final String IS_SEARCHABLE = "is_searchable";
    public static final String IS_DRAFT = "is_draft";

    /**
     * CALC_ names are calculated on read: onFormatValue answers most of them, onGetFieldValue
     * answers CALC_IS_FAVORITES and CALC_COMPARE_NUMBER_OF_PIECES, and CALC_AISLE_NAME comes from
     * a joined column.
     */
    public static final String CALC_DUE_DATE = "calc_due_date";
    public static final String CALC_DUE_TIME = "calc_due_time";

    public static final String DUE_DATE = "due_date";
    
    public static final String CALC_COUPON_TITLE = "calc_coupon";

    public static final String CALC_COUPON_VALUE = "calc_coupon_value";

    public static final String CALC_HAS_COUPON_RESOURCE = "calc_has_coupon_resid";

    public static final String COUPON_TYPE = "coupon_type";

    public static final String COUPON_VALUE = "coupon_value"; //dollar amount float
    public static final String COUPON_EXPIRE = "coupon_expire"; //expire date
    public static final String COUPON_COMMENT = "coupon_comment"; //comment
    /**
     * DISCOUNT_AMOUNT is filled by CouponType.onChangeDiscountAmount when COUPON_VALUE changes;
     * getEffectivePrice subtracts it, and tax is computed after it unless tax is taken before
     * discount.
     */
    public static final String DISCOUNT_AMOUNT = "discount_amount";
    
    /**
     * BEST_PRICE holds BESTPRICE_YES, BESTPRICE_NO or BESTPRICE_NA as written by
     * updatePriceIndicator, and bindView and bindEditActivity show the best or worst icon from it.
     */
    public static final String BEST_PRICE = "best_price";
    
    public static final String START_DATE = "start_date";
    /**
     * When this flag is 1, TAX_AMOUNT is computed on PRICE; otherwise on PRICE minus
     * DISCOUNT_AMOUNT.
     */
    public static final String IS_TAX_BEFORE_DISCOUNT = "is_tax_before_discount";
    public static final String TARGET_QTY = "target_qty";

    public static final String CALC_BARCODE_PRODUCT_NAME = "calc_barcode_product_name";
    public static final String CALC_BARCODE_PRODUCT_SIZE = "calc_barcode_product_size";
    
    public static final String CALC_AISLE_NAME = "aisle_name"; //from join pre-selected column
    /**
     * CALC_IS_FAVORITES reads as "1" or "0" through a per-model cache, and setting it adds or
     * removes the item's copy in the favorites list instead of writing a column.
     */
    public static final String CALC_IS_FAVORITES = "calc_is_favorites";
    public static final String CALC_IS_LINKED_RESOURCE = "calc_is_linked_resid";
    public static final String CALC_IS_SEARCHABLE_RESOURCE = "calc_is_searchable_resid";
    public static final String CALC_IS_ESTIMATE_QTY_RESOURCE = "calc_is_estimate_qty_resid";
    public static final String CALC_IS_CHECKED_RESOURCE = "calc_is_checked_resid";
    public static final String CALC_STRIKEOUT_CHECKED = "calc_strikeout_checked";

    public static final String CALC_UNIT_PRICE_TITLE = "unit_price_title";
    public static final String CALC_PRICE_TITLE = "calc_price_title";
    public static final String CALC_PRICE_TEXT = "calc_price_text";
    public static final String CALC_QUANTITY_TEXT = "calc_quantity_text";
    public static final String CALC_COMPARE_UNITS = "calc_compare_units";
    public static final String CALC_COMPARE_PRICE = "calc_compare_price";

    public static final String CALC_PRICE_COMPARE_SUMMARY = "calc_price_compare_summary";
    
    /**
     * Reads PACKAGE_SIZE; numberOfPieces turns a zero or empty value into 1 before it is used as a
     * divisor.
     */
    public static final String CALC_COMPARE_NUMBER_OF_PIECES = "calc_compare_number_of_pieces";

    
    
    /**
     * Returned by getNullableFields; "photos" is listed as a raw column name because it has no
     * constant here.
     */
    public static String[] NULLABLE_FIELDS = new String[]{
        DETAILS, COMMENTS, GENERIC_NAME, 
        QUANTITY, UNITS, UNIT_PRICE, PRICE, 
        COMPARE_UNITS, PACKAGE_SIZE, COMPARE_PRICE_EFFECTIVE,
        TAX_AMOUNT, TAX_PERCENT, INCREMENT, BARCODE,
        //coupons
        COUPON_COMMENT, COUPON_VALUE, COUPON_EXPIRE, DISCOUNT_AMOUNT,
        //images
        "photos",
        //pantry 
        START_DATE, DUE_DATE, TARGET_QTY, CONSUMPTION_RATE
};
    
    
    /**
     * Use by history and links copying
     */
    public static String[] HISTORY_AND_LINK_COPY_FIELDS = new String[]{
            AISLE_ID, NAME, DETAILS, FULLNAME, COMMENTS, GENERIC_NAME, 
            QUANTITY, UNITS, UNIT_PRICE, PRICE, 
            COMPARE_UNITS, PACKAGE_SIZE, COMPARE_PRICE_EFFECTIVE,
            TAX_AMOUNT, TAX_PERCENT, INCREMENT, BARCODE,
            IS_SEARCHABLE, 
            //coupons
            COUPON_TYPE, COUPON_COMMENT, COUPON_VALUE, COUPON_EXPIRE, DISCOUNT_AMOUNT, 
            IS_TAX_BEFORE_DISCOUNT,
            //images
            "photos", 
            //order
            "order_idx"
    };

    /**
     * Narrower than HISTORY_AND_LINK_COPY_FIELDS just above: names, aisle, quantity, units,
     * increment, barcode, photos and order, but no prices, taxes or coupon fields.
     * HISTORY_AND_LINK_COPY_FIELDS is the whitelist for the similar-product fill on insert, for
     * linked-item propagation and for getAcceptableFields; LIST_ID, IS_CHECKED, IS_DRAFT and
     * IS_LINKED are not in it, so those are never copied by these paths.
     */
    public static String[] PANTRY_COPY_FIELDS = {
        NAME, DETAILS, FULLNAME, COMMENTS, GENERIC_NAME,
        AISLE_ID, QUANTITY, UNITS, INCREMENT, BARCODE, "photos",
        //order
        "order_idx"
};

    // when turned on - disable links update on Key fields updates
    private static boolean _updatingLinkedItems = false;
    /**
     * Static, so it is shared by every item model: copyItemToShoppingList sets it for the duration
     * of a commit, and onBeforeInsert and onAfterInsert skip product lookup, product marking and
     * product synchronization while it is true.
     */
    protected static boolean _isCopyingExistingItem = false;
    /**
     * When this key is present in the values of an insert, onBeforeInsert skips filling fields
     * from a similar product; only the key's presence is checked, not its value.
     */
    public static final String FLAG_ENSURE_FIELDS_FROM_PICK_LIST = "!_flag_ensure_fields_from_pick_list";

    
    public static final int GS_DRAFT = 0;
    public static final int GS_APPROVED = 10;
    public static final int GS_DONE_SEPARATOR = 100;
    public static final int GS_DONE_ITEM = 110;

    /**
     * Substituted for an empty barcode in findSimilarProduct so the barcode clause always has a
     * non-empty value to compare.
     */
    public static final String NON_EXISTING_BARCODE = "bc12372347";
    
    /**
     * Values written to BEST_PRICE; the empty string marks items whose price could not be
     * compared.
     */
    public static String BESTPRICE_YES = "y";
    public static String BESTPRICE_NO = "n";
    public static String BESTPRICE_NA = "";
    
    /**
     * Static registries shared by all instances: the first holds fullnames whose linked-item
     * propagation is in progress (accessed under synchronized in onAfterUpdate), the second holds
     * fullnames and generic names whose best-price indicators are being recalculated, so nested
     * updates caused by those writes do not start the same work again.
     */
    protected static volatile HashCounter.HashCounterString _fullnameLinksBeingUpdated = new HashCounter.HashCounterString();
    protected static volatile HashCounter.HashCounterString _fullnameBestPriceBeingUpdated = new HashCounter.HashCounterString();
    /**
     * If an insert supplies any of these, the similar-product fill leaves all three alone.
     */
    protected static String[] NAME_FIELDS = {NAME, DETAILS, FULLNAME};
    
    /**
     * Filled when CALC_BARCODE_PRODUCT_NAME is formatted; CALC_BARCODE_PRODUCT_SIZE returns the
     * cached size.
     */
    private String _cachedProductName;
    private String _cachedProductSize;

    /**
     * List statistics loaded by rereadListStats from the parent list row; being private, they
     * change only when that method runs and stay at zero before it.
     */
    private Cursor _cursorList = null;
    private long _totalCount = 0;
    private long _checkedCount = 0;
    private long _draftCount = 0;
    private float _totalPrice = 0f;
    private float _totalPriceChecked = 0f;
    private float _totalTax = 0f;
    private float _totalTaxChecked = 0f;
    /**
     * Set by rereadListStats from the list type; dragDrop switches its grouping field when it is
     * true.
     */
    private boolean _isMasterList = false;
    /**
     * Recomputed on every insert from the presence of FLAG_ENSURE_FIELDS_FROM_PICK_LIST.
     */
    protected boolean _isEnsureFieldValuesForSimilarProduct = true;

    /**
     * Registers display formatting per field: quantities, increments and piece counts as floats,
     * prices, package size and coupon value as currency, and tax as percent.
     */
    public AbsItemModel()
    {
        setFieldFormatting(QUANTITY, "float");
        setFieldFormatting(UNIT_PRICE, "currency");
        setFieldFormatting(PRICE, "currency");
        setFieldFormatting(PACKAGE_SIZE, "currency");
        setFieldFormatting(COUPON_VALUE, "currency");
        setFieldFormatting(TAX_PERCENT, "percent");
        setFieldFormatting(INCREMENT, "float");
        setFieldFormatting(CALC_COMPARE_NUMBER_OF_PIECES, "float");
    }
    

    
    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public String[] getNullableFields()
    {
        return NULLABLE_FIELDS;
    }


    /**
     * Creates an empty model of the same runtime subclass through its no-argument constructor, so
     * helpers such as queryPriceCompareItems, copyToShoppingList and getShareText keep subclass
     * behavior; if reflection throws, a plain AbsItemModel is returned.
     */
    public AbsItemModel newInstance()
    {
        AbsItemModel result;
        
        try {
            result = getClass().newInstance();
        } catch (Exception e) {
            result = new AbsItemModel();
        }
        
        return result;
    }
    
    
    
    /**
     * Fields the undo step must record for every affected row; onAfterUpdate, onAfterDelete,
     * internalUpdateLinkedItems and the lazy parent update read FULLNAME, GENERIC_NAME, IS_LINKED
     * and the parent id back from undo.getSavedValues(), so dropping one of them breaks that
     * propagation.
     */
    @Override
    protected String[] getRequiredUndoFields()
    {
        String[] result = {"_id", LIST_ID, FULLNAME, GENERIC_NAME, IS_LINKED};
        
        List<String> fields = new ArrayList<String>(Arrays.asList(result));
        
        // uid is recorded only under the same feature check that makes onBeforeInsert generate a
        // uid.
        if (features().hasUID())
        {
            fields.add("uid");
        }
        
        return fields.toArray(new String[] {});
    }
    
    
    /**
     * Keep it dynamic - depends on current context
     */
    public ItemModelFeatures features()
    {
        // A new feature object is built on each call, so settings changes and the current _listId
        // are picked up immediately; a held reference keeps the state from when it was built.
        ItemModelFeatures result = new ItemModelFeatures();
        
        // Strikeout of done items follows the user setting but is off whenever the context list id
        // is 1, the id onBeforeInsert treats as the pantry.
        result.isDoneItemStrikeout = SettingsWrapper.isDoneItemStrikeout() && _listId != 1L;
        result.canChangeShoppingList = true;

        return result;
    }

    
    /**
     * Fills missing insert values in a fixed order: timestamps, uid, product-derived fields,
     * generic defaults, default tax, then the list id and searchable flag.
     */
    @Override
    protected void onBeforeInsert(ContentValues values)
    {
        super.onBeforeInsert(values);
        // CREATED and UPDATED receive the same timestamp string, so a new row that supplied
        // neither starts with equal values.
        final String now = FormatHelper.formatDbDate();
        
        ensureFieldValue(values, CREATED, now);
        ensureFieldValue(values, UPDATED, now);
        
        if (features().hasUID())
        {
            ensureFieldValue(values, "uid", generateUID(this));
        }
        
        // A values set carrying FLAG_ENSURE_FIELDS_FROM_PICK_LIST turns off the similar-product
        // fill for this insert only.
        _isEnsureFieldValuesForSimilarProduct = !values.containsKey(FLAG_ENSURE_FIELDS_FROM_PICK_LIST);
        
        // The product lookup is skipped while copyItemToShoppingList copies an existing item,
        // because the copy already brings its own field values.
        if(!_isCopyingExistingItem && _isEnsureFieldValuesForSimilarProduct)
        {
            ensureFieldValuesForSimilarProduct(values);
        }

        // These run after the product fill, so product values reach ensureFieldValue first and
        // these serve as fallbacks: aisle 1, quantity 1, the unit from UnitsModel.getEach and the
        // system "untitled" string as name.
        ensureFieldValue(values, AISLE_ID, 1L);
        ensureFieldValue(values, QUANTITY, 1L);
        ensureFieldValue(values, UNITS, UnitsModel.getEach());
        ensureFieldValue(values, NAME, Resources.getSystem().getString(android.R.string.untitled));
        
        // The default tax rate is applied only when no PRICE came with the values; an insert that
        // supplies a price keeps the TAX_PERCENT it brought, if any.
        if (!values.containsKey(PRICE))
        {
            ensureFieldValue(values, TAX_PERCENT, SettingsWrapper.getTaxRateDefault());
        }
        
        // Only models parented by LIST_ID get a list id and a computed searchable flag; any other
        // parent field, including the empty one returned by this base class, sets IS_SEARCHABLE to
        // 0 if it is missing.
        if (getParentFieldName().equals(LIST_ID))
        {
            ensureFieldValue(values, LIST_ID, getDefaultParentId());
            if (values.containsKey(FULLNAME)){
                // getAsLong is unboxed here, which relies on the ensureFieldValue call above
                // having left a LIST_ID in values.
                long listId = values.getAsLong(LIST_ID);
                String fullname = values.getAsString(FULLNAME);
                // Every item inserted into list 1 is searchable; elsewhere the flag follows the
                // product's searchable state for this fullname.
                boolean isPantry = listId == 1L;
                // for now all items added to pantry are searchable also
                boolean canSearch = isPantry || ProductModel.getIsSearchable(fullname);

                ensureFieldValue(values, IS_SEARCHABLE, canSearch ? 1 : 0);
                
                // searchable items also mark their product as searchable
                if(canSearch && !_isCopyingExistingItem){
                    // The product is marked searchable only for fresh inserts; during
                    // copyItemToShoppingList the product table is left unchanged.
                    ProductModel.setSearchableForName(fullname, true);
                }
            }
        } else {
            ensureFieldValue(values, IS_SEARCHABLE, 0L);
        }
    }

    /**
     * Parent id used when an insert omits LIST_ID; the base class takes the current list from
     * ListModel and subclasses may override it.
     */
    protected long getDefaultParentId()
    {
        return ListModel.getCurrentListId();
    }


    /**
     * Looks up a product by the inserted FULLNAME and BARCODE and offers its
     * HISTORY_AND_LINK_COPY_FIELDS values to the insert through ensureFieldValue; with no match
     * (id 0) nothing is copied.
     */
    private void ensureFieldValuesForSimilarProduct(ContentValues values)
    {
        String fullname = "";
        String barcode = "";

        if (values.containsKey(FULLNAME))
        {
            fullname = values.getAsString(FULLNAME);
        }

        if (values.containsKey(BARCODE))
        {
            barcode = values.getAsString(BARCODE);
        }

        
        // If the caller supplied any of NAME, DETAILS or FULLNAME, all three name fields of the
        // product are skipped, so the caller's naming is not mixed with the product's.
        boolean skipNameField = false;
        
        for (String field : NAME_FIELDS)
        {
            skipNameField = skipNameField || values.containsKey(field);
        }

        // With both strings empty the lookup runs only the barcode query with the placeholder
        // barcode.
        long productId = findSimilarProduct(fullname, barcode);

        if (productId > 0)
        {
            ProductModel product = new ProductModel();
            product.open(productId);
            
            for (String field : HISTORY_AND_LINK_COPY_FIELDS)
            {   
                String value = product.getField(field);
                // Non-name fields are always offered; name fields only when the caller gave none.
                // Example: values {FULLNAME: "milk"} take aisle, units, prices, coupons, photos
                // and order_idx from the product but leave NAME and DETAILS unset here.
                if (!skipNameField || !isNameField(field))
                {
                    ensureFieldValue(values, field, value);

                }
            }
            
            product.close();
        }
    }

    
    /**
     * Tells whether a column name is one of NAME_FIELDS; the parameter holds a field name despite
     * what it is called.
     */
    protected boolean isNameField(String fullname)
    {
        boolean result = false;
        
        for (String field : NAME_FIELDS)
        {
            if (TextUtils.equals(field, fullname))
            {
                result = true;
                break;
            }
        }
        
        return result;
    }

    
    /**
     * Barcode-only lookup: the empty fullname makes the two-argument version run just the barcode
     * query.
     */
    public long findSimilarProduct(String barcode)
    {
        return findSimilarProduct("", barcode);
    }

    
    /**
     * Returns the id of a product matching the barcode, the exact fullname
     * or a fullname prefix (in this priority), or 0 if none is found.
     */
    public long findSimilarProduct(String fullname, String barcode)
    {
        // Stays 0 when no product row matches.
        long result = 0L;
        
        // The swap means products whose own barcode is empty are not matched by the barcode
        // clause.
        if (TextUtils.isEmpty(barcode))
        {
            barcode = NON_EXISTING_BARCODE;
        }
        
        Cursor cursor;
        // Without a fullname only the barcode query runs, and its first row is taken.
        if (TextUtils.isEmpty(fullname))
        {
            cursor = getDB().rawQuery(
                    "SELECT " +
                    "\tP._id AS _id, " +
                    "\tP.fullname AS fullname, " +
                    "\tP.aisle_id AS aisle_id, " +
                    "\t1 AS priority " +
                    "FROM products P " +
                    "WHERE P.barcode = ? ", 
                    new String[] { barcode });
        } else {
            // Three branches tagged priority 1 (barcode), 2 (exact fullname) and 3 (fullname
            // prefix via LIKE) are merged and sorted by priority then fullname, so the first row
            // is the best match. Example: for "milk" with no barcode hit, a product named "milk"
            // comes at priority 2 ahead of "milk 2%" at priority 3; the exact match also appears
            // at priority 3, since UNION keeps rows that differ in priority, but its priority 2
            // row sorts first.
            cursor = getDB().rawQuery(
                    "SELECT " +
                    "\tP._id AS _id, " +
                    "\tP.fullname AS fullname, " +
                    "\tP.aisle_id AS aisle_id, " +
                    "\t1 AS priority " +
                    "FROM products P " +
                    "WHERE P.barcode = ? " +
                    "UNION " +
                    "SELECT " +
                    "\tP._id AS _id, " +
                    "\tP.fullname AS fullname, " + 
                    "\tP.aisle_id AS aisle_id, " +
                    "\t2 AS priority " +
                    "FROM products P " +
                    "WHERE P.fullname = ? " +
                    "UNION " +
                    "SELECT " +
                    "\tP._id AS _id, " +
                    "\tP.fullname AS fullname, " + 
                    "\tP.aisle_id AS aisle_id, " +
                    "\t3 AS priority " +
                    "FROM products P " +
                    "WHERE P.fullname LIKE ? || '%' " +
                    "ORDER BY priority, fullname", 
                    new String[] { barcode, fullname, fullname });
        }

        
        // Only the first row of the sorted result is read.
        if (cursor.moveToFirst())
        {
            result = DataSet.getFieldLong(cursor, "_id");
        }
        
        cursor.close();
        
        return result;
    }

    
    /**
     * After an insert: unless an item is being copied, the product table is synchronized (when
     * automatic picks are on), then best-price indicators are recomputed for the new item's names
     * with the new id passed as excludeId.
     */
    @Override
    protected void onAfterInsert(UndoStep undo, Uri uri, long newId, ContentValues values)
    {
        super.onAfterInsert(undo, uri, newId, values);

        // for normal operation, update porduct table
        if(!_isCopyingExistingItem)
        {
            onUpdateProductFromOutside(undo, values, false);
        }

        // Only inserts that carry FULLNAME trigger the best-price refresh; GENERIC_NAME may be
        // null here and is passed on as is.
        if (values != null && values.containsKey(FULLNAME))
        {
            String fullname = values.getAsString(FULLNAME);
            String genericName = values.getAsString(GENERIC_NAME);

            updatePriceIndicator(fullname, genericName, newId);
        }
    }
    
    /**
     * After an update: propagates changed fields to linked items and the product table under a
     * per-fullname guard, then refreshes best-price indicators when a name, unit price, unit or
     * package field changed.
     */
    @Override
    protected void onAfterUpdate(UndoStep undo, Uri uri, ContentValues values)
    {
        super.onAfterUpdate(undo, uri, values);
        // The guard key is the new fullname from values; updates that do not set FULLNAME run
        // without the guard.
        String fullname = values != null ? values.getAsString(FULLNAME) : null;
        if (TextUtils.isEmpty(fullname))
        {
            fullname = "";
        }

        MightyLog.d("propagate", "Enter " + getClass().getSimpleName() + ".onAfterUpdate: values = " + values + ", undo.saved = " + undo._savedValues + ", undo = " + undo);
        
        try
        { 
            if(!TextUtils.isEmpty(fullname))
            {
                synchronized (_fullnameLinksBeingUpdated)
                {
                    // If another update for this fullname is already in progress, nothing is
                    // propagated; this return also skips the best-price refresh at the end of the
                    // method.
                    if(_fullnameLinksBeingUpdated.containsKey(fullname))
                    {
                        MightyLog.d("propagate", "Won't update linked items because this is a part of such update for fullname = " + fullname);
                        return;
                    }
                    else {
                        //mark this fullname being processed
                        _fullnameLinksBeingUpdated.add(fullname);
                    }
                }
            }

            // The fullname is removed in finally, so an exception while updating linked items or
            // products does not leave that name blocked for later updates.
            try
            {
                //propagate changes to linked unchecked items
                updateLinkedItems(undo, values);
    
                onUpdateProductFromOutside(undo, values, false);
            }
            finally {
                if(!TextUtils.isEmpty(fullname))
                {
                    synchronized (_fullnameLinksBeingUpdated)
                    {
                        _fullnameLinksBeingUpdated.remove(fullname);
                    }
                }           
            }
        } finally {
            MightyLog.d("propagate", "Exit " + getClass().getSimpleName() + ".onAfterUpdate");
        }

        // BEST_PRICE is not in this list, so the indicator writes made by updatePriceIndicator do
        // not bring an update back into this block.
        if (containsOneOf(values, new String[] {NAME, FULLNAME, DETAILS, GENERIC_NAME, UNIT_PRICE, UNITS, COMPARE_UNITS, PACKAGE_SIZE}))
        {
            for(long id: undo.getSavedValues().keySet())
            {
                ContentValues saved = undo.getSavedValues().get(id);
                fullname = saved.getAsString(FULLNAME);
                String genericName = saved.getAsString(GENERIC_NAME);

                // First recompute the group the row belonged to, using the names stored in the
                // undo step for that row.
                updatePriceIndicator(fullname, genericName, id);
                // When a name changed, recompute the group the row now belongs to as well, using
                // the new value for a changed name and the stored one otherwise. Example: changing
                // only GENERIC_NAME from "milk" to "dairy" refreshes the "milk" group, then the
                // "dairy" group with the unchanged fullname.
                if (values.containsKey(FULLNAME) || values.containsKey(GENERIC_NAME))
                {
                    fullname = values.containsKey(FULLNAME) ? values.getAsString(FULLNAME) : saved.getAsString(FULLNAME); 
                    genericName = values.containsKey(GENERIC_NAME) ? values.getAsString(GENERIC_NAME) : saved.getAsString(GENERIC_NAME);

                    updatePriceIndicator(fullname, genericName, id);
                }
            }
        }
    }


    /**
     * Recomputes BEST_PRICE for the items comparable with these names unless either name is
     * already being recalculated; both names stay registered until the three writes finish, so
     * nested calls for them during those writes are skipped.
     */
    private void updatePriceIndicator(String fullname, String genericName, long excludeId)
    {
        if (!_fullnameBestPriceBeingUpdated.containsKey(fullname) && 
            !_fullnameBestPriceBeingUpdated.containsKey(genericName))
        {
            MightyLog.d("debug", "Updating price indicator for " + getClass().getSimpleName() + ": " + fullname + ", " + genericName);
            _fullnameBestPriceBeingUpdated.add(fullname);
            _fullnameBestPriceBeingUpdated.add(genericName);
            
            try {
                // After analyze, bestPriceIds, worstPriceIds and unknownPriceIds are written with
                // BESTPRICE_YES, BESTPRICE_NO and BESTPRICE_NA respectively; the item id goes to
                // PriceCompare as excludeId.
                PriceCompare details = new PriceCompare(this, excludeId, fullname, genericName);
                details.analyze();

                MightyLog.d("debug", "Compare results: best(" + details.bestPriceIds + ") worst(" + details.worstPriceIds + ") na(" + details.unknownPriceIds + ")");
                updatePriceIndicator(details, BESTPRICE_YES, details.bestPriceIds);
                updatePriceIndicator(details, BESTPRICE_NO, details.worstPriceIds);
                updatePriceIndicator(details, BESTPRICE_NA, details.unknownPriceIds);
            } finally {
                _fullnameBestPriceBeingUpdated.remove(fullname);
                _fullnameBestPriceBeingUpdated.remove(genericName);
            }
        }
    }


    /**
     * Writes one indicator value to all listed ids in a single update with an _id IN (...) clause,
     * e.g. ids [4, 9] give _id IN (4,9); an empty list issues no update.
     */
    private void updatePriceIndicator(PriceCompare details, String value, List<Long> ids)
    {

        if (ids.size() > 0 )
        {
            ContentValues v = new ContentValues();
            v.put(BEST_PRICE, value);
        
            
            update(v, 
                String.format("_id IN (%s)", TextUtils.join(",", ids)), 
                null);
        }
    
    }

    /**
     * Returns true as soon as values holds any of the given keys; with no keys it returns false.
     */
    private boolean containsOneOf(ContentValues values, String[] fields)
    {
        boolean result = false;
        
        for (String field : fields)
        {
            result = result || values.containsKey(field);

            if (result) break;
        }
        
        return result;
    }


    /**
     * After a delete: synchronizes the product table with no new values, then recomputes
     * best-price indicators for each deleted row that had a FULLNAME, so the remaining items of
     * that name get fresh best and worst flags.
     */
    @Override
    protected void onAfterDelete(UndoStep undo, Uri uri)
    {
        super.onAfterDelete(undo, uri);
        onUpdateProductFromOutside(undo, null, false);
        
        //update best_price indicator after deleting other items
        for(long id:undo.getSavedValues().keySet())
        {
            ContentValues saved = undo.getSavedValues().get(id);
            
            if (saved != null && saved.containsKey(FULLNAME))
            {
                String fullname = saved.getAsString(FULLNAME);
                String genericName = saved.getAsString(GENERIC_NAME);
                updatePriceIndicator(fullname, genericName, id);
            }
        }
    }

 
    /**
     * After an undo: re-runs product synchronization in rollback mode with the restored values,
     * then notifies the parent list URI of every restored row so list views and statistics
     * refresh.
     */
    @Override
    public void onAfterUndo(UndoStep undo, ContentValues result)
    {
        super.onAfterUndo(undo, result);
        
        onUpdateProductFromOutside(undo, result, true);
        
        if (!TextUtils.isEmpty(getParentFieldName()))
        {
            BaseModel model = getParentModel();
            // Need optimize to void per saved value notification. Try to collect unique parents
            
            for (ContentValues cv : undo.getSavedValues().values())
            {
                if (cv.containsKey(getParentFieldName()))
                {
                    Long parentId = cv.getAsLong(getParentFieldName());
                    if (parentId != null)
                    {
                        notifyDataChanges(model.getUri(parentId));
                    }
                }
            }
        }
    }

    
    protected void onUpdateProductFromOutside(UndoStep undo, ContentValues values, boolean rollback)
    {
        // Product synchronization runs only when both the user setting and this model's features
        // allow automatic picks.
        if (SettingsWrapper.isAutomaticPicks() && features().isAutomaticPicks())
        {
            ProductModel.updateProductFromOutside(undo, values, rollback);
        }
    }


    /**
     * Extra filter appended when selecting items to compare by
     * fullname / generic_name; subclasses override it.
     */
    protected String getPriceCompareSelector()
    {
        // The returned text is appended directly after "_id <> ?" in queryPriceCompareItems, so an
        // override must begin with its own connector such as " AND ..."; the empty default adds no
        // filter.
        return "";
    }
    
    
    /**
     * Observes the current list, the context list when it is a different positive id, and the
     * parent row of the opened item, so changes to any of them reach this model.
     */
    @Override
    protected void onRegisterContentObservers()
    {
        super.onRegisterContentObservers();
        
        addContentObserverFor(ListModel.getCurrentListUri());
        
        //We are interested for both:
        // 1. Context list
        // 2. Current shopping list
        long currentListId = ListModel.getCurrentListId(); 
        if(_listId != currentListId  && _listId > 0)
        {
            addContentObserverFor(new ListModel().getUri(_listId));
        }
        
        if(!TextUtils.isEmpty(getParentFieldName()))
        {
            long parentId = getFieldLong(getParentFieldName());
            if (parentId > 0 )
            {
                addContentObserverFor(getParentModel().getUri(parentId));
            }
        }
    }
    
    
    
    /**
     * Empty in this base class; subclasses name the column that links an item to its parent.
     * onSearchInsertItem, onVoiceInsertItem, deleteAllItems, createForBarcodeId and
     * locateExistingItemByBarcode set fields or build SQL with this name, so they need a subclass
     * returning a real column.
     */
    public String getParentFieldName()
    {
        return "";
    }

    protected Uri getParentUri()
    {
        return getParentModel().getUri();
    }

    /**
     * ListModel by default: its URI for a list id is used for change notifications, and its rows
     * for statistics and sort options.
     */
    public AbsListingModel getParentModel()
    {
        return new ListModel();
    }

    
    /**
     * Matches on NAME, not FULLNAME, within one list id.
     */
    public DataSet openByNameAndListID(String name, long listId)
    {
        DataSet result = open(
                    NAME + " = ? AND " + 
                    LIST_ID + " = ?", 
                new String[] {
                        name, 
                        String.valueOf(listId)
                });
        
        return result;
    }
    
    /**
     * Each change reported here also records the affected parent lists for a lazy statistics
     * update.
     */
    @Override
    protected void onAfterChange(UndoStep undo, Uri uri, ContentValues values)
    {
        super.onAfterChange(undo, uri, values);
        collectChangesForLazyParentUpdate(undo, values);
    }
    
    
    /**
     * Collects parent ids from both the new values and the undo step's stored rows, so a move
     * touches both lists. Example: moving an item from list 3 to list 5 yields [5, 3], and both
     * are passed to registerLazyStatUpdate.
     */
    private void collectChangesForLazyParentUpdate(UndoStep undo, ContentValues values)
    {
        List<Long> touchedParentIds = new ArrayList<Long>();
        
        addAllTouchedParents(values, touchedParentIds);
        
        for (ContentValues cv : undo.getSavedValues().values()){
            addAllTouchedParents(cv, touchedParentIds);
        }
        
        registerLazyStatUpdate(getParentUri(), touchedParentIds);
    }


    /**
     * Adds the parent id only when the parent field name is non-empty, values is non-null and the
     * id is present and positive; ids already in the list are skipped.
     */
    protected void addAllTouchedParents(ContentValues values, List<Long> touchedParentIds)
    {
        if (!TextUtils.isEmpty(getParentFieldName()) && values != null && values.getAsLong(getParentFieldName())  != null)
        {
            Long parentId = values.getAsLong(getParentFieldName());
            if (parentId != null)
            {
                if (parentId > 0 && !touchedParentIds.contains(parentId))
                {
                    touchedParentIds.add(parentId);
                }
            }
        }
    }


    
    
    /**
     * Propagation is skipped when the features disallow linking or when a propagation is already
     * running; the static flag is cleared in finally so an exception does not block later
     * propagation.
     */
    protected void updateLinkedItems(UndoStep undo, ContentValues values)
    {
        if (!features().isLinkingSupported())
            return;
        
        if(!isUpdatingLinkedItems()){
            enterUpdatingLinkedItems();
            try
            {
                internalUpdateLinkedItems(undo, values);
            } finally {
                exitUpdatingLinkedItems();
            }
        }
    }


    /**
     * Sends the allowed fields of an update to the other linked items that share each updated
     * row's fullname.
     */
    protected void internalUpdateLinkedItems(UndoStep undo, ContentValues values)
    {
        // An update that sets IS_LINKED to 0 only unlinks the row, so nothing is propagated; an
        // update without IS_LINKED or with a non-zero value does propagate.
        boolean isLinkEnabled = !values.containsKey(IS_LINKED) || values.getAsLong(IS_LINKED) != 0;
        
        //nothing do in case when we disable linking
        if (isLinkEnabled)
        {
            // Works on a copy and removes every key outside HISTORY_AND_LINK_COPY_FIELDS;
            // iteration runs over the original while removals hit the copy. Example: {QUANTITY: 2,
            // IS_CHECKED: 1} propagates only {QUANTITY: 2}.
            ContentValues linkedValues = new ContentValues(values);
            List<String> allowedFields = Arrays.asList(HISTORY_AND_LINK_COPY_FIELDS);
            //remove non update-able values
            for(Map.Entry<String,Object> v: values.valueSet()){
                String fieldName = v.getKey();
                if (!allowedFields.contains(fieldName))
                {
                    linkedValues.remove(fieldName);
                }
            }
            
            // If no allowed field remains, no linked rows are touched.
            if (linkedValues.size() > 0)
            {
                for(long id: undo.getSavedValues().keySet())
                {
                    ContentValues saved = undo.getSavedValues().get(id);
                    
                    // Only rows that were linked when the undo step stored them propagate, and
                    // each passes its own id so the subclass can leave that row out.
                    if (saved.containsKey(IS_LINKED) && saved.getAsLong(IS_LINKED) != 0){
                        String fullname = saved.getAsString(FULLNAME);
                        
                        if (!TextUtils.isEmpty(fullname))
                        {
                            internalUpdateLinkedItems(fullname, linkedValues, id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclass hook that updates linked items with this fullname except excludeId; in this base
     * class it does nothing, so propagation has no effect here.
     */
    protected void internalUpdateLinkedItems(String fullname, ContentValues values, long excludeId)
    {
        //NOTE: implemented by subclasses
    }

    
    /**
     * Helper for subclass implementations: updates every row of ds through model by its URI with
     * the same values, and closes ds in finally even if an update throws.
     */
    protected void internalUpdateLinkedItems(DataSet ds, BaseModel model, String fullname, ContentValues linkedValues)
    {
        try
        {
            while(ds.moveToNext())
            {
                MightyLog.d("propagate", "Update linked " + ds.getClass().getSimpleName() + ": id=" + ds.getId() + ", fullname = " + fullname + ", values = " + linkedValues);
                Uri uri = model.getUri(ds.getId());
                model.update(uri, linkedValues, null, null);
            }
        } finally {
            ds.close();
        }
    }

    
    /**
     * A plain static flag shared by all item models, set and cleared by enterUpdatingLinkedItems
     * and exitUpdatingLinkedItems around each propagation.
     */
    public static boolean isUpdatingLinkedItems()
    {
        return _updatingLinkedItems;
    }
    
    
    public static void enterUpdatingLinkedItems()
    {
        _updatingLinkedItems = true;
    }   
    
    
    public static void exitUpdatingLinkedItems()
    {
        _updatingLinkedItems = false;
    }   
    

    /**
     * Besides the model's own notification, also notifies the parent URI of the context list so
     * list views and counters refresh; nothing extra is sent while no context list is set.
     */
    @Override
    public void notifyDataChanges()
    {
        super.notifyDataChanges();
        
        if (_listId > 0)
        {
            notifyDataChanges(getParentModel().getUri(_listId));
        }
    }
    
    
    /**
     * Loads totals, counters and list type from the parent row of the context list into the fields
     * read by the getters below; when open returns null the previous values are kept.
     */
    public boolean rereadListStats()
    {
        DataSet ds = getParentModel().open(_listId);
        
        if (ds != null)
        {
            _totalCount = ds.getFieldLong("total_items");
            _checkedCount = ds.getFieldLong("total_checked");
            _draftCount = ds.getFieldLong("total_draft");
            _totalPrice = ds.getFieldFloat("total_price");
            _totalPriceChecked = ds.getFieldFloat("total_price_checked");
            _totalTax = ds.getFieldFloat("total_tax");
            _totalTaxChecked = ds.getFieldFloat("total_tax_checked");
            
            // A listtype of "master" makes dragDrop move items between lists instead of between
            // aisles.
            _isMasterList = ds.getField("listtype").equals("master");
            
            ds.close();
        }
        
        return _cursorList != null;
    }


    public long getTotalCount()
    {
        return _totalCount;
    }


    public long getCheckedCount()
    {
        return _checkedCount;
    }


    public long getDraftCount()
    {
        return _draftCount;
    }


    /**
     * Total including tax: total_price 20.00 and total_tax 1.60 give 21.60.
     */
    public float getTotalPrice()
    {
        return _totalPrice + _totalTax;
    }


    public float getSubtotalPriceChecked()
    {
        return _totalPriceChecked;
    }
    

    public float getSubtotalTaxChecked()
    {
        return _totalTaxChecked;
    }
    
    
    /**
     * Checked subtotal plus checked tax, the in-cart counterpart of getTotalPrice.
     */
    public float getTotalPriceChecked()
    {
        return getSubtotalPriceChecked() + getSubtotalTaxChecked();
    }

    
    public boolean isMasterList()
    {
        return _isMasterList;
    }

    
    
    /**
     * Opens a list's items through ItemModelShoppingListSelector and makes that list the context
     * list; _isNoDatabaseCommits is turned on for this model, and increaseQuantity briefly turns
     * it off again.
     */
    public DataSet openShoppingList(long listId)
    {
        _listId = listId;
        
        _isNoDatabaseCommits = true;
        Uri listUri = getParentModel().getUri(_listId);
        
        // openList below differs only by using ItemModelSimpleListSelector.
        DataSetSelector selector = new ItemModelShoppingListSelector(this, listId);
        DataSet result = open(listUri, selector); 
        
        return result;
    }
    
    
    public DataSet openList(long listId)
    {
        _listId = listId;
        
        _isNoDatabaseCommits = true;
        Uri listUri = getParentModel().getUri(_listId);
        
        DataSetSelector selector = new ItemModelSimpleListSelector(this, listId);
        DataSet result = open(listUri, selector); 
        
        return result;
    }
    
    
    /**
     * Cart items: checked and not postponed rows across all lists from
     * ListModel.getInvolvedListsEnum for listId; doCheckout and deleteCompleted use the same
     * selection.
     */
    public DataSet openCartList(long listId)
    {
        String idEnum = ListModel.getInvolvedListsEnum(listId);
        
        String selection = String.format("%s IN (%s) AND %s = 1 AND %s = 0", LIST_ID, idEnum, IS_CHECKED, IS_POSTPONED);
        
        Cursor cursor = query(getUri(), getDefaultProjection(), selection, null, null);

        DataSet result = internalOpen(cursor, getUri());
        
        return result;
    }
    

    
    /**
     * Selects linked rows (IS_LINKED = 1) with exactly this fullname, other than excludeItemId.
     */
    public DataSet openPropagateToItems(String fullname, long excludeItemId)
    {
        Cursor cursor = query(getUri(), getDefaultProjection(), 
                FULLNAME + " = ? AND _id <> ? AND " + IS_LINKED + " = 1", 
                new String[] {fullname, String.valueOf(excludeItemId)}, null);

        DataSet result = internalOpen(cursor, getUri());
        
        return result;
    }

    
    /**
     * Returns a new model holding items comparable with the given names, excluding exceptId; the
     * caller owns it and must close it, as getOtherComparableItemsCount does.
     */
    public AbsItemModel queryPriceCompareItems(String fullname, String generiName, long exceptId)
    {
        // The comparison key is the generic name when non-empty, otherwise the fullname; nulls
        // become empty strings first.
        String names = pickFirstNotEmpty(generiName == null ? "" : generiName, fullname == null ? "" : fullname);
        
        AbsItemModel result = newInstance();
        
        // The SQL CASE applies the same rule per row, so each row compares by its own generic name
        // or, when that is empty, its fullname. Example: key "milk" matches a row with generic
        // name "milk" and any row with no generic name and fullname "milk".
        Cursor cursor = query(getUri(), getDefaultProjection(), 
                "CASE WHEN LENGTH(" + GENERIC_NAME + ") > 0 " +
                        "THEN " + GENERIC_NAME + " " +
                        "ELSE " + FULLNAME + " " +
                "END" + " = ? AND _id <> ? " + getPriceCompareSelector(), 
                new String[] {names, String.valueOf(exceptId)}, null);

        // The cursor is bound to the new instance, so this model's opened result stays untouched.
        DataSet result1 = result.internalOpen(cursor, result.getUri());
        
        return (AbsItemModel)result1;
    }

    
    /**
     * Returns the first argument unless it is null or empty.
     */
    public static String pickFirstNotEmpty(String generiName, String fullname) {
        return !TextUtils.isEmpty(generiName) ? generiName : fullname;
    }

    
    
    /**
     * Items with exactly this fullname, newest id first.
     */
    public DataSet openItemsByFullnameIdDesc(String fullname)
    {
        Cursor cursor = query(getUri(), getDefaultProjection(), 
                FULLNAME + " = ?", 
                new String[] {fullname}, 
                "_id DESC");
        
        DataSet result = internalOpen(cursor, getUri());
        
        return result;
    }

    
    /**
     * Only the value 1 counts as checked.
     */
    public boolean isChecked()
    {
        boolean result = getFieldLong(IS_CHECKED) == 1L;
        
        return result;
    }
    
    
    public void setChecked(boolean value)
    {
        setField(IS_CHECKED, value ? 1L : 0L);
    }
    
    
    public void toggleChecked()
    {
        setChecked(!isChecked());
    }   
    
    
    /**
     * doUpdateOnClick and selectAllItems act only on rows with a positive id.
     */
    public boolean isItemRow()
    {
        boolean result = getId() > 0;
        return result;
    }


    public boolean isPostponed()
    {
        long value = getFieldLong(IS_POSTPONED);
        
        return value != 0;
    }
    
    
    public void setPostponed(boolean value)
    {
        setField(IS_POSTPONED, value ? 1 : 0);
    }
    
    
    public String getFullName()
    {
        return getField(FULLNAME);
    }


    public String getFullNameOrGenericName()
    {
        String result = isNullField(GENERIC_NAME) ? getFullName() : getField(GENERIC_NAME);
        
        return result;
    }

    
    public void doUpdateOnClick()
    {
        doUpdateOnClick(null);
    }
    
    
    /**
     * Tap handling for an item row: a draft is approved, while any other item has its check state
     * flipped in memory at once and saved in the background, with extraChanges merged into the
     * same update.
     */
    public void doUpdateOnClick(ContentValues extraChanges)
    {
        if (isItemRow())
        {
            if (isDraft())
            {
                // saveDraft receives the negation of the current draft state, which is false here,
                // so the item becomes approved.
                saveDraft(getId(), !isDraft());
            } else {
                // The field is flipped first, so isChecked() on the next line already gives the
                // new state passed to saveCheckedBG.
                setField(IS_CHECKED, !isChecked() ? 1 : 0);
                saveCheckedBG(getId(), isChecked(), extraChanges);
            }
        }
    }


    /**
     * Runs saveChecked on a background task inside an undo batch named after the new state, ending
     * the batch in finally.
     */
    private void saveCheckedBG(final long id, final boolean isChecked, final ContentValues extraChanges)
    {
        final String action = "Set check: " + isChecked;
        
        TaltaLioCommands.doTaskInBackground(action, new Runnable() 
        {
            public void run()
            {
                UndoManager.startUndoBatch(action);
                try
                {
                    saveChecked(id, isChecked, extraChanges);
                } finally {
                    UndoManager.endUndoBatch();
                }
            }
        });
    }


    /**
     * Copies extraChanges, so the caller's object is not modified, then writes IS_CHECKED as 1 or
     * 0 with them in one update of the item's URI.
     */
    protected void saveChecked(long id, boolean isChecked, ContentValues extraChanges)
    {
        ContentValues values;
        
        if (extraChanges == null)
        {
            values = new ContentValues();
        } else {
            values = new ContentValues(extraChanges);
        }
     
        values.put(IS_CHECKED, isChecked ? 1 : 0);
        
        update(getUri(id), values, null, null);
    }


    /**
     * Checks or unchecks every item row of the opened result: ids are gathered on the calling
     * thread from this model's cursor, and the writes run later on a background task in one undo
     * batch.
     */
    public void selectAllItems(Activity activity, final boolean isSetCheck)
    {
        // Nothing happens without an opened cursor or with an empty result.
        if (getCursor() == null || !getCursor().moveToFirst()){
            return;
        }
        
        final ArrayList<Long> changeIds = new ArrayList<Long>();
        do {
            // Only rows whose state differs are collected, so items already in the wanted state
            // add no writes.
            if (isItemRow() && isChecked() != isSetCheck){
                changeIds.add(getId());
            }
        } while(getCursor().moveToNext());
        
        
        final String undoName = isSetCheck ? "Select All" : "Clear All";
        int msgId = isSetCheck ? R.string.msg_selecting_all : R.string.msg_clearing_selection;
        
        TaltaLioCommands.doTaskInBackground(undoName, activity, msgId, new Runnable() 
        {
            public void run()
            {
                UndoManager.startUndoBatch(undoName);
                try
                {
                    for(Long id: changeIds)
                    {
                        saveChecked(id, isSetCheck, null);
                    }
                    
                    // One notification for the context list after all writes.
                    notifyDataChanges(getParentModel().getUri(_listId));
                } finally {
                    UndoManager.endUndoBatch();
                }
            }
        });
    }


    public boolean isDraft()
    {
        return this.getFieldLong(IS_DRAFT) == 1;
    }


    /**
     * Sets IS_DRAFT on the current row in memory, writes it to the given id and returns the row
     * count from update.
     */
    public int saveDraft(long id, boolean isDraft)
    {
        setField(IS_DRAFT, isDraft ? 1 : 0);
        
        final ContentValues values = new ContentValues();
        values.put(AbsItemModel.IS_DRAFT, isDraft ? 1 : 0);
        Uri uri = getUri(id);
        int result = update(uri, values, null, null);

        return result;
    }


    /**
     * Approves every draft in the involved lists of the context list with one update and returns
     * the updated row count.
     */
    public int approveAll()
    {
        ContentValues values = new ContentValues();
        values.put(IS_DRAFT, 0);
        
        String idEnum = ListModel.getInvolvedListsEnum(_listId);
        String where = String.format("%s IN (%s) AND %s = 1", LIST_ID, idEnum, IS_DRAFT);
        
        int result = update(getUri(), values, where, null);
        
        return result;
    }

    
    /**
     * Deletes every draft in the involved lists of the context list and returns the deleted row
     * count.
     */
    public int rejectAll()
    {
        String idEnum = ListModel.getInvolvedListsEnum(_listId);
        String whereClause = String.format("%s IN (%s) AND %s = 1", LIST_ID, idEnum, IS_DRAFT);
        
        int result = delete(getUri(), whereClause, null);
        
        return result;
    }


    public void doCheckout()
    {
        doCheckout(_listId);
    }


    /**
     * Checkout of the cart (checked, not postponed items): nothing happens if the cart is empty;
     * otherwise, in one undo batch, a receipt history is created from the list, the pantry is
     * updated when enabled, and the cart rows are deleted only if every earlier step reported
     * success.
     */
    public void doCheckout(long listId)
    {
        String idEnum = ListModel.getInvolvedListsEnum(listId);
        String selection = String.format("%s IN (%s) AND %s = 1 AND %s = 0", LIST_ID, idEnum, IS_CHECKED, IS_POSTPONED);
        
        if (queryRecordCount(getUri(), selection, null) > 0 )
        {
            UndoManager.startUndoBatch("Checkout");
            try {
                ReceiptModel rm = new ReceiptModel();
                
                boolean created = true;
                // Each later step runs only while created is still true, so a failed history copy
                // leaves the pantry and the list untouched.
                if (created)
                {
                    created = rm.createHistoryFromList(listId);
                }
    
                // With the pantry setting off, created keeps the result of the history step.
                if (PantryListModel.isUpdatePantry())
                {
                    PantryListModel pantryList = new PantryListModel();
                    if (created)
                    {
                        created = pantryList.copyItemsFromList(listId);
                    }
                }
    
                //remove data from current shopping list
                if (created)
                {
                    delete(getUri(), selection, null);
                }
            } finally {
                UndoManager.endUndoBatch();
            }
        }
    }


    /**
     * Deletes the cart of the context list in its own undo batch without creating history or
     * touching the pantry.
     */
    public void deleteCompleted()
    {
        String idEnum = ListModel.getInvolvedListsEnum(_listId);
        String selection = String.format("%s IN (%s) AND %s = 1 AND %s = 0", LIST_ID, idEnum, IS_CHECKED, IS_POSTPONED);
        
        UndoManager.startUndoBatch("Delete completed");
        
        try {
            //remove data from current shopping list
            delete(getUri(), selection, null);
        } finally {
            UndoManager.endUndoBatch();
        }
    }

    
    
    public boolean hasPostponedItems()
    {
        return hasPostponedItems(_listId);
    }


    /**
     * True when any involved list of listId holds a postponed item.
     */
    public boolean hasPostponedItems(long listId)
    {
        String idEnum = ListModel.getInvolvedListsEnum(listId);
        String selection = String.format("%s IN (%s) AND %s = 1", LIST_ID, idEnum, IS_POSTPONED);
        
        long count = queryRecordCount(getUri(), selection, null);
        boolean result = count > 0;
        
        return result;
    }
    
    
    public void doUnpostpone()
    {
        doUnpostpone(_listId);
    }
    
    
    /**
     * Clears IS_POSTPONED on every postponed item of the involved lists through a fresh instance;
     * when none exist no undo batch is started.
     */
    public void doUnpostpone(long listId)
    {
        String idEnum = ListModel.getInvolvedListsEnum(listId);
        String selection = String.format("%s IN (%s) AND %s = 1", LIST_ID, idEnum, IS_POSTPONED);
        
        if (queryRecordCount(getUri(), selection, null) > 0 )
        {
            UndoManager.startUndoBatch("Checkout");
            try {
                
                ContentValues v = new ContentValues();
                v.put(IS_POSTPONED, 0);

                newInstance().update(v, selection, null);
                
            } finally {
                UndoManager.endUndoBatch();
            }
        }
    }
    

    
    /**
     * Deletes checked items of the involved lists including postponed ones, whereas
     * deleteCompleted keeps postponed items.
     */
    public void doDeleteCheckedForList(long listId)
    {
        String idEnum = ListModel.getInvolvedListsEnum(listId);
        String selection = String.format("%s IN (%s) AND %s = 1", LIST_ID, idEnum, IS_CHECKED);
        
        UndoManager.startUndoBatch("Delete checked items");
        
        try {
            //remove data from current shopping list
            delete(getUri(), selection, null);
        } finally {
            UndoManager.endUndoBatch();
        }
    }

    

    
    
    /**
     * Inserts up to maxItems products, in name order, as draft items of the context list, copying
     * only NAME.
     */
    public boolean bulkInsertItemsFromProducts(int maxItems)
    {
        boolean result = true;
        
        UndoManager.startUndoBatch("Insert bulk products");
        
        try {
            
            // Reads products directly through DatabaseHelper rather than through a model.
            Cursor aCursor = DatabaseHelper.getDB().rawQuery("SELECT * FROM products ORDER BY name", null);
            
            // maxItems counts down once per product read; zero or a negative value inserts
            // nothing.
            while(maxItems > 0 && aCursor.moveToNext())
            {
                ContentValues aValues = new ContentValues();
                
                aValues.put(NAME, DataSet.getField(aCursor, NAME));
                aValues.put(LIST_ID, _listId);
                aValues.put(IS_DRAFT, 1);
                long aNewId = insert(aValues);
                
                result = result || aNewId > 0;
                maxItems--;
            }
            
            aCursor.close();
            
        } finally {
            UndoManager.endUndoBatch();
        }
        
        return result;
    }
    

    /**
     * Checks up to maxItems items of the context list, each through its own saveChecked update
     * inside one undo batch.
     */
    public void bulkDoneItems(int maxItems)
    {
        UndoManager.startUndoBatch("Done bulk items");
        
        try {
            
            Cursor aCursor = query(getUri(), getDefaultProjection(), LIST_ID + " = ?", new String[] {String.valueOf(_listId)}, null);
            
            while(maxItems > 0 && aCursor.moveToNext())
            {
                long id = DataSet.getFieldLong(aCursor, "_id");
                
                boolean isChecked = DataSet.getFieldLong(aCursor, IS_CHECKED) == 1;
                
                if (!isChecked && id > 0)
                {
                    saveChecked(id, true, null);
                }
                
                // Every row read uses up the budget, including rows already checked: with maxItems
                // 5 and the first two rows checked, only three items change.
                maxItems--;
            }
            
            aCursor.close();
            
        } finally {
            UndoManager.endUndoBatch();
        }
    }

    
    /**
     * An item counts as a favorite when its favorites list, as given by ListModel for this item,
     * holds any item with the same fullname.
     */
    public boolean isItemInFavorites(long itemId)
    {
        boolean result = false;
        
        long favoritesListId = ListModel.getFavoritesListIdForItem(itemId);
        
        long count = DatabaseHelper.queryLong(
                "SELECT COUNT(*) " +
                "FROM items I INNER JOIN " +
                "\t  items F ON I.fullname = F.fullname AND F.list_id = ? " +
                "WHERE I._id = ?", new String[]{String.valueOf(favoritesListId), String.valueOf(itemId)}, 0L);
        
        result = count > 0;
        
        return result;
    }

    
    /**
     * Copies the item into its favorites list only when no row with the same fullname is there
     * yet.
     */
    public void addFavoriteFor(long itemId)
    {
        if (!isItemInFavorites(itemId))
        {
            long favoritesListId = ListModel.getFavoritesListIdForItem(itemId);
            
            copyToShoppingList(itemId, favoritesListId);
        }
    }

    
    
    public long copyItemToCurrentList(long itemId)
    {
        return copyItemToCurrentList(itemId, false);
    }
    
    
    /**
     * Copies into the current list; with duplicateOk false an existing item with the same fullname
     * is reused instead of inserting another.
     */
    public long copyItemToCurrentList(long itemId, boolean duplicateOk)
    {
        long currentListId = ListModel.getCurrentListId();
        long result = copyToShoppingList(itemId, currentListId, duplicateOk);
        
        return result;
    }
    
    
    public long copyToShoppingList(long itemId, long listId)
    {
        return copyToShoppingList(itemId, listId, false);
    }


    /**
     * Opens the source in a separate instance so this model's own cursor is not moved, and closes
     * it in finally.
     */
    public long copyToShoppingList(long itemId, long listId, boolean duplicateOk)
    {
        long result;
        
        AbsItemModel old = newInstance();
        
        DataSet itemToCopy = old.open(itemId);
        
        try {
            result = copyItemToShoppingList(itemToCopy, listId, duplicateOk);
        }
        finally {
            itemToCopy.close();
        }
        
        return result;
    }
    
    
    public long copyItemToShoppingList(DataSet itemToCopy, long listId)
    {
        return copyItemToShoppingList(itemToCopy, listId, false);
    }
    
    
    /**
     * Returns -1 for a null source, the id of an existing item with the same fullname when
     * duplicates are not wanted, or the id of the newly committed copy.
     */
    public long copyItemToShoppingList(DataSet itemToCopy, long listId, boolean duplicateOk)
    {
        long result;
        
        if (itemToCopy == null)
        {
            result = -1;
        } else {
            ItemModel item = new ItemModel();
            
            String fullname = itemToCopy.getField(FULLNAME);
            
            long existingID = item.findExistingItemId(listId, fullname);
            
            // When manual auto-approval is off, IS_DRAFT is set to 1 on the existing item's
            // DataSet before it is closed.
            if(existingID > 0 && !duplicateOk)
            {
                result = existingID;
                
                ItemModel im = new ItemModel();
                DataSet ds = im.open(result);
                
                if (SettingsWrapper.isAutoApproveManual()) { /*DO NOTHING*/ }
                else { ds.setField(IS_DRAFT, 1L);}
                
                ds.close();
            } else {
                // The static copy flag stays set for the whole commit so onBeforeInsert and
                // onAfterInsert skip product lookup and synchronization; it is reset in finally
                // even if the commit throws.
                _isCopyingExistingItem = true;
                ListModel list = new ListModel();
                list.open(listId);
                
                try
                {
                    // The item model comes from the target list's behavior, so a copy into another
                    // kind of list uses that list's item model and its acceptable fields.
                    AbsItemModel sl = list.behavior().createItemModel();
                    sl.setField(LIST_ID, listId);
    
                    if (SettingsWrapper.isAutoApproveManual()) { sl.setField(IS_DRAFT, 0); }
                    else { sl.setField(IS_DRAFT, 1);}
                    
                    // LIST_ID and IS_DRAFT are set before copying, and the default acceptable
                    // fields exclude both, so these settings survive the copy.
                    copyFieldsToItemOfShoppingList(itemToCopy, sl);
                    sl.commit();
                    result = sl.getId();
                    sl.close();
                }
                finally
                {
                    list.close();
                    _isCopyingExistingItem = false;
                }
                
                notifyDataChanges(item.getUri());
            }
        }
        
        return result;
    }


    /**
     * Copies the target model's acceptable fields from the source row into sl; an override of
     * getAcceptableFields changes what every copy carries.
     */
    public void copyFieldsToItemOfShoppingList(DataSet old,
                AbsItemModel sl)
    {
        sl.copyFieldsUnsafe(old, sl.getAcceptableFields());
    }
    
    
    public String[] getAcceptableFields()
    {
        return HISTORY_AND_LINK_COPY_FIELDS;
    }
    


    /**
     * Deletes every favorites-list row whose fullname equals that of the given item, through a
     * self-join subquery.
     */
    public void removeFavoriteFor(long itemId)
    {
        long favoritesListId = ListModel.getFavoritesListIdForItem(itemId);
        
        String selection = 
                "_id IN (" + 
                "\tSELECT F._id " + 
                "\tFROM items I INNER JOIN " +
                "\t\t  items F ON I.fullname = F.fullname AND F.list_id = ? " +
                "\tWHERE I._id = ?)";
         
        delete(getUri(), selection, new String[] {String.valueOf(favoritesListId), String.valueOf(itemId)});
    }

    
    
    public void removeByFullname(String fullname, long listId)
    {
        delete(getUri(), FULLNAME + " = ? AND " + LIST_ID + " = ?", new String[] {fullname, String.valueOf(listId)});
    }


    /**
     * Returns the id of the first item with this fullname in the list, or -1 when there is none; a
     * null or empty fullname searches for the empty string.
     */
    public long findExistingItemId(long listId, String fullname)
    {
        long result = -1;
        
        fullname = TextUtils.isEmpty(fullname) ? "" : fullname;

        Cursor cursor = query(getUri(), new String[] {"_id"}, FULLNAME + " = ? AND " + LIST_ID + " = ?", new String[] { fullname, String.valueOf(listId) }, null);
        
        if(cursor.moveToFirst())
        {
            result = cursor.getLong(0);
        }

        cursor.close();
        
        return result;
    }

    
    /**
     * Inserts an item into parentId, or into the context list when
     * parentId <= 0. Returns 0 when there is no list to insert into.
     */
    public long onSearchInsertItem(String name, long parentId)
    {
        long result = 0;
        
        if (parentId <= 0)
        {
            parentId = _listId;
        }
        
        if (parentId > 0)
        {
            AbsItemModel dataSet = newInstance();
            dataSet.setField("fullname", name);
            dataSet.setField(getParentFieldName(), parentId);
            
            // isCommand is false, so the draft state follows the manual auto-approve setting.
            onPopulateModelSpecificFields(dataSet, false);
            
            dataSet.commit();
            result = dataSet.getId();
            dataSet.close();
        }
        
        return result;
    }

    
    /**
     * Voice insert: an item is created only for a non-empty recognized name and a positive list
     * id, otherwise 0 is returned; price, quantity and units are set only when recognized.
     */
    public long onVoiceInsertItem(Recognizer.RecognitionResult res, long listId)
    {
        String name = res._name;
        
        long result = 0;
        
        if (!TextUtils.isEmpty(name))
        {
            if (listId > 0)
            {
                AbsItemModel dataSet = newInstance();
                // The recognized text goes into NAME, whereas onSearchInsertItem sets FULLNAME.
                dataSet.setField("name", name);
                // Voice items take their draft state from the voice auto-approve setting.
                onPopulateModelSpecificFields(dataSet, true);
                dataSet.setField(getParentFieldName(), listId);

                if (res._price != null){
                    // A recognized price is stored as the unit price, not as the total.
                    dataSet.setField(AbsItemModel.UNIT_PRICE, res._price);
                }
                if (res._quantity != null){
                    dataSet.setField(AbsItemModel.QUANTITY, res._quantity);
                }
                if (res._units != null){
                    dataSet.setField(AbsItemModel.UNITS, res._units);
                }

                dataSet.commit();
                result = dataSet.getId();
                dataSet.close();
            }
        }
        
        return result;
    }
    
    
    /**
     * approved gives IS_DRAFT 0, otherwise 1.
     */
    protected void onPopulateModelSpecificFields(DataSet dataSet, boolean isCommand)
    {
        boolean isApproved;
        
        if (isCommand) {isApproved = SettingsWrapper.isAutoApproveVoice();}
        else {isApproved = SettingsWrapper.isAutoApproveManual();}
        
        dataSet.setField(IS_DRAFT, isApproved ? 0 : 1);
    }
    
    
    /**
     * Applies recognized values to the current row inside one transaction; a blank or
     * whitespace-only name leaves NAME unchanged, and missing price, quantity or units are
     * skipped.
     */
    public void onVoiceEditName(Recognizer.RecognitionResult res)
    {
        DataSet ds = getDataSet();
        ds.startTransaction();
        if(res._name != null && !TextUtils.isEmpty(res._name.trim()))
        {
            ds.setField(NAME, res._name);
        }
        
        if (res._price != null){
            ds.setField(UNIT_PRICE, res._price);
        }
        
        if (res._quantity != null){
            ds.setField(QUANTITY, res._quantity);
        }
        
        if (res._units != null){
            ds.setField(UNITS, res._units);
        }

        ds.commit();
    }


    /**
     * Like onVoiceEditName, but the recognized text goes into DETAILS and nothing else changes.
     */
    public void onVoiceEditDetails(Recognizer.RecognitionResult res)
    {
        DataSet ds = getDataSet();
        ds.startTransaction();
        if(res._name != null && !TextUtils.isEmpty(res._name.trim()))
        {
            ds.setField(DETAILS, res._name);
        }
        ds.commit();
    }

    
    
    /**
     * Empty means not yet computed; otherwise "1" or "0". It is cleared whenever the model opens a
     * result and overwritten when CALC_IS_FAVORITES is changed.
     */
    private String _cachedIsInFavorites = "";
    
    @Override
    protected void onAfterOpen()
    {
        super.onAfterOpen();
        _cachedIsInFavorites = "";
    }
    

    /**
     * Supplies two calculated fields before formatting: the favorites state through the cached
     * query, and the piece count from PACKAGE_SIZE; every other field goes to the base class.
     */
    @Override
    public String onGetFieldValue(DataSet ds, String fieldName, String fieldValue)
    {
        String result;
        if (CALC_IS_FAVORITES.equals(fieldName))
        {
            //we are caching it because would be called many times while binding set to list
            if(TextUtils.isEmpty(_cachedIsInFavorites))
            {
                _cachedIsInFavorites = isItemInFavorites(getId()) ? "1" : "0";
            }
            
            result = _cachedIsInFavorites;
        } else 
        if (CALC_COMPARE_NUMBER_OF_PIECES.equals(fieldName))
        {
            result = getField(PACKAGE_SIZE);
        } else {
            result = super.onGetFieldValue(ds, fieldName, fieldValue);
        }
        
        return result;
    }
    
    
    /**
     * Pieces per package for compare pricing; 0 or missing becomes 1, so dividing by it is always
     * defined.
     */
    public float numberOfPieces()
    {
        float result = getFieldFloat(CALC_COMPARE_NUMBER_OF_PIECES);
        
        if (result == 0){
            result = 1;
        }
        
        return result;
    }


    /**
     * Compare units of exactly "*piece" switch compare pricing to per-piece mode.
     */
    public boolean isPriceCompareNumberOfPieces()
    {
        boolean result = TextUtils.equals(getField(COMPARE_UNITS), "*piece");
        return result;
    }

    
    /**
     * Rounds values entered into UNIT_PRICE or PRICE with FormatHelper.roundMoney before they are
     * stored; values FormatHelper does not accept as floats pass through unchanged.
     */
    @Override
    public String onBeforeChangeField(String fieldName, String value)
    {
        String result = value;
        
        if (UNIT_PRICE.equals(fieldName) || PRICE.equals(fieldName))
        {
            if (FormatHelper.isFloat(value))
                result = String.valueOf(FormatHelper.roundMoney(FormatHelper.parseFloat(value)));
        }
        
        return result;
    }


    /**
     * Keeps dependent fields consistent after one field changes: each branch sets derived fields
     * or re-applies the next one through ensureChangeOf, forming a chain from UNIT_PRICE, QUANTITY
     * or UNITS to PRICE, from PRICE to COUPON_VALUE and the discount, then TAX_PERCENT and
     * TAX_AMOUNT, then PACKAGE_SIZE and finally COMPARE_PRICE_EFFECTIVE.
     */
    @Override
    protected boolean onFieldChanged(DataSet ds, String fieldName, String oldValue, String newValue)
    {
        // Ratio of the item's units to their base units from UnitsModel; every price formula below
        // divides the quantity by it. Example: ratio 1000, quantity 500 and unit price 4 give
        // PRICE 4 × 500 / 1000 = 2.
        float isunit  = UnitsModel.getBaseUnitsRatio(ds.getField(UNITS));
        
        if(UNIT_PRICE.equals(fieldName))
        {
            float uprice = FormatHelper.parseFloat(newValue);
            float qty = ds.getFieldFloat(QUANTITY);

            // With no unit price, no quantity or a non-positive quantity, PRICE takes the unit
            // price value as is; otherwise unit price 2.50, quantity 3 and ratio 1 give PRICE
            // 7.50.
            if(FormatHelper.isNull(newValue) || ds.isNullField(QUANTITY) || qty <= 0)
            {
                ds.setField(PRICE, newValue);
            } else {
                ds.setField(PRICE, uprice * qty / isunit);
            }
            
            ds.ensureChangeOf(QUANTITY);
        }

        if(PRICE.equals(fieldName))
        {
            float price = FormatHelper.parseFloat(newValue);
            float qty = ds.getFieldFloat(QUANTITY);

            // Reverse direction: PRICE 7.50, quantity 3 and ratio 1 give UNIT_PRICE 2.50; without
            // a usable quantity the unit price equals the entered price.
            if(FormatHelper.isNull(newValue) || ds.isNullField(QUANTITY) || qty <= 0 )
            {
                ds.setField(UNIT_PRICE, newValue);
            }
            else
            {
                ds.setField(UNIT_PRICE, price / (qty / isunit));
            }

            // Re-applying QUANTITY and COUPON_VALUE brings the total, the coupon discount and the
            // tax in line with the new price.
            ds.ensureChangeOf(QUANTITY);
            ds.ensureChangeOf(COUPON_VALUE);
        }

        // A quantity change recomputes PRICE from the stored unit price with UNIT_PRICE marked as
        // changing, then re-applies UNIT_PRICE with PRICE marked as changing; each mark is cleared
        // in finally.
        if(QUANTITY.equals(fieldName))
        {
            float qty = FormatHelper.parseFloat(newValue);
            float uprice = ds.getFieldFloat(UNIT_PRICE);

            ds.startChangingField(UNIT_PRICE);
            try 
            {
                if(FormatHelper.isNull(newValue) || ds.isNullField(UNIT_PRICE))
                {
                    // With no quantity or no unit price, PRICE takes the unit price value, which
                    // may be empty.
                    ds.setField(PRICE, ds.getField(UNIT_PRICE));
                }
                else 
                {
                    ds.setField(PRICE, uprice * qty / isunit);
                }
            } finally {
                ds.stopChangingField(UNIT_PRICE);
            }

            ds.startChangingField(PRICE);
            try 
            {
                ds.ensureChangeOf(UNIT_PRICE);
            } finally {
                ds.stopChangingField(PRICE);
            }
        }

        // A unit change recomputes PRICE only when both quantity and unit price are present, then
        // refreshes the unit-price label, whose title depends on the units.
        if(UNITS.equals(fieldName))
        {
            float qty = ds.getFieldFloat(QUANTITY);
            float uprice = ds.getFieldFloat(UNIT_PRICE);
            
            ds.startChangingField(UNIT_PRICE);
            if(ds.isNullField(QUANTITY) || ds.isNullField(UNIT_PRICE)){
                //nothing change  
            }else { 
                ds.setField(PRICE, qty / isunit * uprice);
            }
            ds.stopChangingField(UNIT_PRICE);
            ds.notifyShowField(CALC_UNIT_PRICE_TITLE);
        }
        
        if (COUPON_TYPE.equals(fieldName))
        {
            ds.ensureChangeOf(COUPON_VALUE);
        }

        // Coupon changes recompute the discount through CouponType and then re-apply TAX_PERCENT,
        // since tax may be taken on the discounted price.
        if (COUPON_VALUE.equals(fieldName))
        {
            CouponType.onChangeDiscountAmount(ds);
            ds.ensureChangeOf(TAX_PERCENT);
        }
        
        
        if (IS_TAX_BEFORE_DISCOUNT.equals(fieldName))
        {
            ds.ensureChangeOf(TAX_PERCENT);
        }
        
        // Tax on PRICE or on PRICE minus DISCOUNT_AMOUNT. Example: price 10.00, discount 2.00 and
        // 8 % tax give 0.80 before discount or 0.64 after it.
        if (TAX_PERCENT.equals(fieldName))
        {
            float taxPercent = FormatHelper.parseFloat(newValue);
            float subtotalPrice = ds.getFieldFloat(PRICE);
            float discount = ds.getFieldFloat(DISCOUNT_AMOUNT);
            float adjusterPrice = subtotalPrice - discount;
            float taxAmount;

            // ds is cast here, so it must be an AbsItemModel.
            if (((AbsItemModel)ds).isTaxBeforeDiscount())
            {
                taxAmount = subtotalPrice * (taxPercent / 100.0f);
            } else 
            {
                taxAmount = adjusterPrice * (taxPercent / 100.0f);
            }
            
            ds.setField(AbsItemModel.TAX_AMOUNT, taxAmount);
            ds.notifyShowField(AbsItemModel.PRICE);
            ds.notifyShowField(AbsItemModel.CALC_PRICE_TITLE);
            
            // Re-applying PACKAGE_SIZE makes the compare price include the new tax.
            ds.ensureChangeOf(PACKAGE_SIZE);
        }
        
        // Checking or unchecking the favorites box updates the cache at once and adds or removes
        // the favorites-list copy for the open item id.
        if (CALC_IS_FAVORITES.equals(fieldName))
        {
            _cachedIsInFavorites = newValue;
            
            if (newValue.equals("1"))
            {
                addFavoriteFor(getOpenId());
            } else
            {
                removeFavoriteFor(getOpenId());
            }
        }
        
        // Entering per-piece mode presets a package size of 1 and leaving it clears the package
        // size; either way PACKAGE_SIZE is re-applied so the compare price follows.
        if (COMPARE_UNITS.equals(fieldName))
        {
            if (TextUtils.equals(oldValue, "*piece") && !TextUtils.equals(newValue, "*piece"))
            {
                ds.setField(PACKAGE_SIZE, null);
            }

            if (!TextUtils.equals(oldValue, "*piece") && TextUtils.equals(newValue, "*piece"))
            {
                ds.setField(PACKAGE_SIZE, 1L);
            }
            
            ds.ensureChangeOf(PACKAGE_SIZE);
        }
        
        
        // COMPARE_PRICE_EFFECTIVE is cleared only when both PRICE and PACKAGE_SIZE are empty;
        // otherwise it becomes the effective price per quantity per piece.
        if (PACKAGE_SIZE.equals(fieldName))
        {
            if (ds.isNullField(PRICE) && ds.isNullField(PACKAGE_SIZE))
            {
                ds.setField(COMPARE_PRICE_EFFECTIVE, null);
            } else {
                float effective = internalComparePriceEffective();
                ds.setField(COMPARE_PRICE_EFFECTIVE, effective);
            }
        }
        
        // Name-related follow-up runs for every field change, after all branches above.
        takeCareOfNameChanges(ds, fieldName, oldValue, newValue);
        
        return true;
    }


    /**
     * Price after coupon discount plus tax: PRICE 10.00, discount 2.00 and tax 0.64 give 8.64.
     */
    public float getEffectivePrice()
    {
        float result;

        float price = getFieldFloat(PRICE);
        float discount = getFieldFloat(DISCOUNT_AMOUNT);
        float tax = getFieldFloat(TAX_AMOUNT);
        
        result = price - discount + tax;
        
        return result;
    }

    
    /**
     * Turns stored and calculated fields into display strings: the first chain answers icon,
     * strikeout, title and comment fields on its own, while the final block starts from the raw
     * value and lets the rule for the matching field replace it.
     */
    @Override
    public String onFormatValue(DataSet ds, String fieldName, String fieldValue)
    {
        String result;
        
        if (CALC_IS_LINKED_RESOURCE.equalsIgnoreCase(fieldName))
        {
            if (!features().isShowLinkButton())
            {
                result = "0";
            } else {
                boolean isLinked = ds.getFieldLong(IS_LINKED) == 1;
                // The result is an attribute id as a string, or "0" when the features hide the
                // link button.
                result = String.valueOf(isLinked ? R.attr.listToolButtonIconLinked : R.attr.listToolButtonIconUnlinked);
            }
        } else
        if (CALC_IS_SEARCHABLE_RESOURCE.equalsIgnoreCase(fieldName))
        {
            boolean checked = ds.getFieldLong(IS_SEARCHABLE) == 1;
            result = UIHelperMG.getCheckResourceString(checked);
        } else     
        if (CALC_IS_ESTIMATE_QTY_RESOURCE.equalsIgnoreCase(fieldName))
        {
            boolean checked = isEstimateQuantity();
            result = UIHelperMG.getCheckResourceString(checked);
        } else     
        if (CALC_IS_CHECKED_RESOURCE.equalsIgnoreCase(fieldName))
        {
            boolean checked = ds.getFieldLong(IS_CHECKED) == 1;
            result = UIHelperMG.getCheckResourceString(checked);
        } else 
        if(CALC_STRIKEOUT_CHECKED.equalsIgnoreCase(fieldName))
        {
            // Strikeout requires both the features' strikeout flag and a checked item.
            boolean isStrikeout = features().isDoneItemStrikeout() && ds.getFieldLong(IS_CHECKED) == 1;
            result = isStrikeout ? "1" : "0";
        } else
        if (CALC_UNIT_PRICE_TITLE.equals(fieldName))
        {
            // When the normalized units have base units, the label is the price-per title followed
            // by the base unit name; otherwise the short unit-price title.
            String units = UnitsModel.getNormalized(ds.getField(UNITS));
            String base_units = UnitsModel.getBaseUnits(units);
            boolean hasBase = UnitsModel.hasBaseUnits(units);
            result = hasBase ? getString(R.string.field_price_per)+base_units : getString(R.string.field_unit_price_short);
        } else
        if (CALC_PRICE_TITLE.equals(fieldName))
        {
            // The price label switches to its with-tax title whenever the tax percent is non-zero.
            boolean has_tax = ds.getFieldFloat(TAX_PERCENT) != 0;
            result = DatabaseHelper.getContext().getString(has_tax ? R.string.field_price_tax_short : R.string.field_price_short);
        } else
        if(COMMENTS.equals(fieldName))
        {
            // Empty comments display as "-".
            result = TextUtils.isEmpty(fieldValue) ? "-" : fieldValue;
        } else       
        {
            result = fieldValue;
            
            // Aisle display name: an aisle whose parent_id equals this aisle id inside the context
            // list's aisle configuration wins (priority 1), otherwise the aisle with this id
            // (priority 2); "-" is passed to queryString as the default.
            if (AISLE_ID.equals(fieldName))
            {
                result = DatabaseHelper.queryString(
                                    "SELECT A.name, 1 AS priority " +
                                    "FROM aisles A INNER JOIN " +
                                    "\tlists L ON L.aislesconfig_id = A.list_id AND L._id = ? " +
                                    "WHERE A.parent_id = ? " +
                                    "UNION " +
                                    "SELECT name, 2 AS priority " +
                                    "FROM aisles " +
                                    "WHERE _id = ? " +
                                    "ORDER BY priority",
                    new String[] {String.valueOf(getContextListId()), result, result}, "-");
            }
            
            if (LIST_ID.equals(fieldName))
            {
                // Shows the list name plus a count of other lists holding the same fullname.
                result = formatShoppingListName();
            }
            
            if(FULLNAME.equals(fieldName))
            {
                // FULLNAME displays the NAME column.
                result = ds.getField(NAME);
            }
            
            if(CALC_QUANTITY_TEXT.equals(fieldName))
            {
                result = getFormatter().formatQtySection();
            }

            
            if("calc_comments_in_list".equals(fieldName))
            {
                result = formatCommentsInList(ds);
            }

            
            if (CALC_PRICE_TEXT.equals(fieldName))
            {
                result = DetailsFormatter.formatCurrency(getEffectivePrice());
            }

            // PRICE displays the effective price (after discount, with tax) rather than the stored
            // total, and keeps the raw value when PRICE is null.
            if (PRICE.equals(fieldName))
            {
                if (!ds.isNullField(PRICE))
                {
                    result = FormatHelper.formatMoney(getEffectivePrice());
                }
            }
            

            // Shows "-" when no compare price is stored, otherwise comparePriceEffective, which
            // recomputes when the stored value reads as 0.
            if (CALC_COMPARE_PRICE.equals(fieldName))
            {
                if (isNullField(COMPARE_PRICE_EFFECTIVE))
                {
                    result = "-";
                }
                else {
                    float compareprice = comparePriceEffective();
                    result = FormatHelper.formatMoney(compareprice);
                }
            }

            
            if(CALC_COMPARE_UNITS.equals(fieldName))
            {
                String units = formatCompareUnits();
                // The compare units go into the per-unit title format.
                result = String.format(Rx.string(R.string.title_per), units);
            }
            
            // Formatting the product name also caches name and size from the barcode record, and
            // CALC_BARCODE_PRODUCT_SIZE only returns that cache, so the size matches the row only
            // after its name has been formatted.
            if (CALC_BARCODE_PRODUCT_NAME.equals(fieldName))
            {
                String barcode = ds.getField(BARCODE);
                long id = BarcodeModel.findBarcode(barcode, true);
                
                if (id > 0)
                {
                    BarcodeModel bm = new BarcodeModel();
                    bm.open(id);
                    _cachedProductName = bm.getField("product_name");
                    _cachedProductSize = bm.getField("product_size");
                    bm.close();
                    
                    result = _cachedProductName;
                }
            }

            
            if (CALC_BARCODE_PRODUCT_SIZE.equals(fieldName))
            {
                result = _cachedProductSize;
            }
            
            
            if (BARCODE.equals(fieldName))
            {
                result = BarcodeModel.formatBarcode(fieldValue);
            }
            
            if (CALC_HAS_COUPON_RESOURCE.equals(fieldName))
            {
                boolean checked = ds.getFieldLong(COUPON_TYPE) != 0;
                result = UIHelperMG.getCheckResourceString(checked);
            }
            
            if (CALC_COUPON_VALUE.equals(fieldName))
            {
                result = CouponType.formatValue(ds, fieldName);
            }
            
            // The coupon title gets expiry and comment in parentheses appended when either is
            // present.
            if (CALC_COUPON_TITLE.equals(fieldName))
            {
                result = getString(R.string.title_has_coupon);
                String coupon = ((AbsItemModel)ds).getCouponDetailsText();
                if (!TextUtils.isEmpty(coupon))
                {
                    result = result + " " + coupon;
                }
            }
            
            // The summary runs a full PriceCompare analysis each time it is formatted.
            if (CALC_PRICE_COMPARE_SUMMARY.equals(fieldName))
            {
                PriceCompare details = getPriceCompareDetails();
                result = details.getMessage();
            }
            
            
            // Date and time both come from DUE_DATE; when formatting yields an empty string, "-"
            // is shown.
            if (CALC_DUE_DATE.equals(fieldName))
            {
                result = FormatHelper.formatDate(
                        FormatHelper.parseDbDate(getField(DUE_DATE)));
                
                if (TextUtils.isEmpty(result))
                {
                    result = "-";
                }
            }

            
            if (CALC_DUE_TIME.equals(fieldName))
            {
                result = FormatHelper.formatTime(
                        FormatHelper.parseDbDate(getField(DUE_DATE)));

                if (TextUtils.isEmpty(result))
                {
                    result = "-";
                }
            }
        }
        
        
        return result;
    }

    
    /**
     * Builds the secondary text of a list row: comments when the setting allows, coupon details,
     * "* generic name" when the setting allows, then subclass lines, joined by newlines; "" when
     * nothing applies.
     */
    protected String formatCommentsInList(DataSet ds)
    {
        String result;
        
        List<String> lines = new ArrayList<String>();
        
        if (SettingsWrapper.isShowComments() && !isNullField(COMMENTS))
        {
            lines.add(ds.getField(COMMENTS));
        }
        

        String coupon = ((AbsItemModel)ds).getCouponDetailsText();
        if (!TextUtils.isEmpty(coupon))
        {
            lines.add(coupon);
        }
        

        if (SettingsWrapper.isShowGenericNameInList() && !isNullField(GENERIC_NAME))
        {
            lines.add("* " + getField(GENERIC_NAME));
        }
        
        
        // Subclasses may add or change lines before they are joined.
        onShowCommentsInList(lines);
            
        if (lines.size() > 0)
        {
            result = TextUtils.join("\n", lines);
        } else 
        {
            result = "";
        }
        
        return result;
    }


    
    protected void onShowCommentsInList(List<String> lines)
    {
        //override in subclass
    }


    /**
     * Example: an item whose fullname occurs in 3 lists shows its own list name followed by ",
     * +2".
     */
    protected String formatShoppingListName() 
    {
        DataSet ds = getDataSet();
        long listId = ds.getFieldLong(LIST_ID);
        
        String value = ListModel.getListName(listId);
        
        int count = ListModel.getCountOfListsOfItemByFullname(getFullName());
        
        if (count > 1)
        {
            String addition = String.format(", +%d", count - 1);
            value += addition;
        }
        return value;
    }

    
    /**
     * Joins the formatted expiry and the comment inside parentheses, e.g. "(comment)" with only a
     * comment set, and returns "" when neither is set.
     */
    protected String getCouponDetailsText()
    {
        List<String> list = new ArrayList<String>();
        
        String value;
        
        value = getField(COUPON_EXPIRE);
        if (!TextUtils.isEmpty(value))
        {
            Date expire = FormatHelper.parseDbDate(value);
            list.add(String.format(getString(R.string.title_expire), FormatHelper.formatDate(expire)));
        }
        
        value = getField(COUPON_COMMENT);
        if (!TextUtils.isEmpty(value))
        {
            list.add(value);
        }
        
        if (list.size() > 0)
        {
            value = "(" + TextUtils.join(", ", list) + ")";
        } else {
            value = "";
        }
        return value;
    }
    
    
    /**
     * Maps fields to view ids for both list rows and the edit screen; DETAILS is bound twice, once
     * to the row's second text line and once to the edit field.
     */
    @Override
    public void onPopulateBindings(DataSetBinding b)
    {
        super.onPopulateBindings(b);

        b.addBinding(CALC_STRIKEOUT_CHECKED, android.R.id.text1); 
        b.addBinding(DETAILS, android.R.id.text2); 

        b.addBinding(CALC_PRICE_TEXT, R.id.text3); 
        b.addBinding(CALC_QUANTITY_TEXT, R.id.text4); 
        // This calculated field has no constant; onFormatValue matches the same literal.
        b.addBinding("calc_comments_in_list", R.id.text5); 
        
        b.addBinding(CALC_AISLE_NAME, R.id.TextAisleName);

        b.addBinding(CALC_IS_CHECKED_RESOURCE, R.id.ImageButtonCheckbox);
        b.addBinding(CALC_IS_SEARCHABLE_RESOURCE, R.id.ImageButtonSearchable);
        b.addBinding(CALC_IS_LINKED_RESOURCE, R.id.ButtonLinked);

        b.addBinding(FULLNAME, R.id.EditTextItemName); 
        b.addBinding(GENERIC_NAME, R.id.EditTextItemGenericName); 
        b.addBinding(DETAILS, R.id.EditTextItemDetails);
        b.addBinding(QUANTITY, R.id.EditTextItemQuantity); 
        b.addBinding(UNITS, R.id.EditTextItemUnits); 
        b.addBinding(UNIT_PRICE, R.id.EditTextItemPrice); 
        b.addBinding(PRICE, R.id.EditTextItemPriceTotal); 
        b.addBinding(CALC_UNIT_PRICE_TITLE, R.id.LabelUnitPrice); 
        b.addBinding(CALC_PRICE_TITLE, R.id.LabelPrice); 
        b.addBinding(TAX_PERCENT, R.id.EditTextTaxable); 
        b.addBinding(AISLE_ID, R.id.LookupAisle); 
        b.addBinding(LIST_ID, R.id.LookupList); 
        b.addBinding(COMMENTS, R.id.EditComments);
        b.addBinding(CALC_IS_FAVORITES, R.id.CheckBoxFavorites);
        
        
        b.addBinding(CALC_BARCODE_PRODUCT_NAME, R.id.EditBarcode1);
        b.addBinding(CALC_BARCODE_PRODUCT_SIZE, R.id.EditBarcode2);
        b.addBinding(BARCODE, R.id.EditBarcode3);

        
        b.addBinding(CALC_HAS_COUPON_RESOURCE, R.id.ImageButtonHasCoupon);
        b.addBinding(CALC_COUPON_VALUE, R.id.EditTextCouponValue);
        b.addBinding(CALC_COUPON_TITLE, R.id.TextHasCoupon);

        b.addBinding(CALC_PRICE_COMPARE_SUMMARY, R.id.PriceCompareNoticeText); 

        // Compare price and units are bound only for models whose features allow price comparison.
        if (features().isPriceCompareAllowed())
        {
            b.addBinding(CALC_COMPARE_PRICE, R.id.PriceCompareUnitPrice); 
            b.addBinding(CALC_COMPARE_UNITS, R.id.PriceCompareUnitName);
        }

        b.addBinding(CALC_DUE_DATE, R.id.EditTextDueDate);
        b.addBinding(CALC_DUE_TIME, R.id.EditTextDueTime);

        
        // Registers CALC_IS_SEARCHABLE_RESOURCE as depending on IS_SEARCHABLE.
        addFieldDependency(IS_SEARCHABLE, CALC_IS_SEARCHABLE_RESOURCE);
    }

    
    protected String formatPriceSection(){
        DetailsFormatter f = getFormatter();
        return f.formatPriceSection();
    }
    
    protected String formatQtySection(){
        DetailsFormatter f = getFormatter();
        return f.formatQtySection();
    }

    
    /**
     * Adjusts row visibility after base binding: the expand button replaces the second column when
     * the row has neither price nor quantity text, the drag handle shows in popup mode unless
     * sorting by name, and comment, coupon and best-price icons follow the row's fields.
     */
    @Override
    public void bindView(DataSetBinding binding, View view, boolean popup)
    {
        super.bindView(binding, view, popup);
        
        // no price and no quantity to show: offer the expand button instead
        boolean showExpandButton = TextUtils.isEmpty(formatPriceSection()) && TextUtils.isEmpty(formatQtySection());

        boolean showColumnWrapper2 = !showExpandButton;
        
        // Quantity buttons appear only in popup mode and only when product-related fields are
        // allowed.
        UIHelper.showView(view, R.id.ColumnQuantityButtons, popup && features().isShowProductRelatedFields());
        
        SortingOptionsDialog.SortOptionsReader sort = new SortingOptionsDialog.SortOptionsReader();
        sort.read(sortOptionsValue());
        boolean showDragger = popup && !sort.isSortByName();
        
        View icon = view.findViewById(android.R.id.icon);
        if (icon != null)
        {
            // The icon is shifted 45 dp to the left; while the second column is visible the handle
            // is drawn fully transparent.
            UIHelper.setViewMarginLeft(icon, -UIHelper.dpToPixels(45));
            UIHelper.showView(icon, showDragger);
            
            
            if (showDragger)
            {
                UIHelper.setViewAlpha(icon, showColumnWrapper2 ? 0 : 1);
            } else {
                icon.setAnimation(null);
            }
        }
        
        // In popup mode the second column becomes invisible rather than gone, and the expand
        // button is hidden while the drag handle shows.
        if (popup)
        {
            UIHelper.showView(view, R.id.ImageButtonExpand, showExpandButton && !showDragger);
            UIHelper.showViewOrInvisible(view, R.id.ColumnWrapper2, showColumnWrapper2);
        } else {
            UIHelper.showView(view, R.id.ImageButtonExpand, showExpandButton);
            UIHelper.showView(view, R.id.ColumnWrapper2, showColumnWrapper2);
        }
        
        
        UIHelper.showViewOrInvisible(view, R.id.ImageComment, !TextUtils.isEmpty(getField(COMMENTS)));
        UIHelper.showViewOrInvisible(view, R.id.ImageCoupon, 0 != getCouponType());


        // Best and worst icons are set only when the price compare feature is enabled and allowed
        // for this model.
        if ( Features.priceCompare().enabled() && features().isPriceCompareAllowed())
        {
            boolean isBest = TextUtils.equals(getField(BEST_PRICE), BESTPRICE_YES);
            boolean isWorst = TextUtils.equals(getField(BEST_PRICE), BESTPRICE_NO);
            
            UIHelper.showViewOrInvisible(view, R.id.ImageBestPriceIndicatorYes, isBest);
            UIHelper.showViewOrInvisible(view, R.id.ImageBestPriceIndicatorNo, isWorst);
        }
    }


    /**
     * Configures the edit screen: coupon sections and the in-cart label follow the features, the
     * price-compare section and its help follow the feature flag, setting and indicators, and
     * reminder rows appear only when a due date is set.
     */
    @Override
    public void bindEditActivity(DataSetBinding binding, Activity activity)
    {
        super.bindEditActivity(binding, activity);
        

        UIHelperMG.showView(activity, R.id.CouponWrapper, features().isCouponUI());
        UIHelperMG.showView(activity, R.id.CouponValueWrapper, features().isCouponUI());
        
        UIHelperMG.showView(activity, R.id.LabelInCart, features().isShowInCartCheckboxOnEditActivity());


        boolean visible;
        
        // show Price compare wrapper section only if there are strong price indicators 
        visible = !Features.priceCompare().enabled() || SettingsWrapper.isShowPriceCompareRow();
        
        // With the feature disabled the section is always visible and help is shown; with it
        // enabled the section shows when the setting is on or the item has a best or worst
        // indicator, and help only when it has neither.
        boolean showHelp = !Features.priceCompare().enabled();
        
        // special view for indicators when feature is enabled
        if (Features.priceCompare().enabled())
        {
            boolean isBest = TextUtils.equals(getField(BEST_PRICE), BESTPRICE_YES);
            boolean isWorst = TextUtils.equals(getField(BEST_PRICE), BESTPRICE_NO);
            
            UIHelperMG.showView(activity, R.id.ImageBestPriceIndicatorYes, isBest);
            UIHelperMG.showView(activity, R.id.ImageBestPriceIndicatorNo, isWorst);
            
            showHelp = !isBest && !isWorst;
            visible = visible || isBest || isWorst;
        }
        
        UIHelperMG.showView(activity, R.id.PriceCompareHelp, showHelp);
        UIHelper.showView(activity, R.id.PriceCompareNoticeWrapper, visible && features().isPriceCompareAllowed());
        
        visible = !isNullField(DUE_DATE);
        
        UIHelper.showView(activity, R.id.ReminderTimeWrapper, visible);
        UIHelper.showView(activity, R.id.ReminderClearWrapper, visible);
        
        removeViews(activity);
    }


    /**
     * Removes the price and tax rows for models with pantry fields and the pantry rows otherwise,
     * hides product-related rows when the features disallow them, and shows the alarm row when
     * allowed.
     */
    protected void removeViews(Activity activity)
    {
        if (features().isPantryFields())
        {
            UIHelper.removeViewFromParent(activity, R.id.UnitPriceWrapper);
            UIHelper.removeViewFromParent(activity, R.id.TotalPriceWrapper);
            UIHelper.removeViewFromParent(activity, R.id.TaxableWrapper);
        } else {
            UIHelper.removeViewFromParent(activity, R.id.TargetQtyWrapper);
            UIHelper.removeViewFromParent(activity, R.id.ConsumptionRateWrapper);
            UIHelper.removeViewFromParent(activity, R.id.StartDateWrapper);
        }
        
        if (!features().isShowProductRelatedFields())
        {
            boolean value = false;
            
            int[] ids = new int[]{
                    R.id.QuantityWrapper, R.id.UnitPriceWrapper, R.id.AisleRowWrapper, 
                R.id.SearchTableRow,
                R.id.ShoppingListLookupWrapper,
                R.id.ButtonDecrease,
                R.id.ButtonIncrease,
                R.id.ButtonStartBarcode,
            };

            for (int id : ids)
            {
                UIHelper.showView(activity, id, value);
            }
        }

        if (features().isShowAlarmDateTimeFields())
        {
            UIHelper.showView(activity, R.id.AlarmDateTimeRow, true);
        }

    }

    
    /**
     * Builds a DetailsFormatter from the current row's quantity, target quantity, units and price;
     * formatPriceSection, formatQtySection and the quantity text use it.
     */
    protected DetailsFormatter getFormatter()
    {
        DetailsFormatter result = new DetailsFormatter();
        
        result._quantity = getFieldFloat(QUANTITY);
        result._target_qty = getFieldFloat(TARGET_QTY);
        result._units = getField(UNITS);
        result._price = getFieldFloat(PRICE);
        
        return result;
    }

    
    @Override
    public void notifyNestedDataChanges(Uri changedUri)
    {
        //Nested change (e.g. for associated barcode items)
        //also refreshes this model's own uri
        notifyDataChanges(getUri());
        super.notifyNestedDataChanges(changedUri);
    }
    

    /**
     * Deletes every item whose parent field is among the involved lists of listId and returns the
     * deleted count.
     */
    public int deleteAllItems(long listId) 
    {
        String where = String.format("%s IN (%s)", getParentFieldName(), getInvolvedListsEnum(listId));
        
        int result = delete(getUri(), where, null);
        
        return result;
    }
    
    
    protected String getInvolvedListsEnum(long listId)
    {
        return ListModel.getInvolvedListsEnum(listId);
    }


    protected DataSet openListForShare(long listId)
    {
        return openShoppingList(listId);
    }
    

    /**
     * Builds share text from the list's rows in display order: the approve separator is skipped,
     * the checkout separator becomes a "** cart title **" heading, aisle rows become "** aisle
     * name **" headings, and each item becomes "[ ] " plus its formatted row.
     */
    public String getShareText(long listId)
    {
        String result = "";
        
        int count = 1;
        boolean includeNumbers = false;
        
        // A fresh instance is used so this model's cursor and context list stay unchanged; it is
        // closed after the loop.
        DataSet items = newInstance().openListForShare(listId);
        
        while(items.moveToNext())
        {
            if(APPROVE_FAKE_NAME.equals(items.getField(NAME)))
            {
                //skip
            }else if(CHECKOUT_FAKE_NAME.equals(items.getField(NAME)))
            {
                result += "** " + getContext().getString(R.string.title_cart) + " **\n";
            }
            else if(AISLE_FAKE_NAME.equals(items.getField(NAME)))
            {
                result += "** " + items.getField(CALC_AISLE_NAME) + " **\n";
            } else {
                DetailsFormatter formatter = new DetailsFormatter();
                formatter.populate(items);
                String number = String.valueOf(count) + ". ";
                // includeNumbers is false, so every item line gets the "[ ] " prefix and the
                // counter only advances.
                result += (includeNumbers ? number : "[ ] ") + formatter.getShareRow() + "\n";
                count++;
            }
        }
        
        items.close();
        
        return result;
    }
    

    public String getSuperTitle()
    {
        return getContext().getString(R.string.title_shopping_list);
    }

    
    public boolean getIsSearchable()
    {
        return getFieldLong(IS_SEARCHABLE) == 1;
    }
    
    
    public void setIsSearchable(boolean isSearchable)
    {
        setField(IS_SEARCHABLE, isSearchable ? 1 : 0);
    }
    
    
    public long getCouponType()
    {
        return getFieldLong(COUPON_TYPE);
    }


    /**
     * Setting the type to 0 also clears value, comment and expiry; all of it happens in one
     * transaction committed at the end.
     */
    public void setCouponType(long value)
    {
        //reset coupon values
        
        startTransaction();
        setField(COUPON_TYPE, value);
        
        if (0L == value)
        {
            setField(COUPON_VALUE, null);
            setField(COUPON_COMMENT, null);
            setField(COUPON_EXPIRE, null);
        }
        commit();
    }


    public void setCouponValue(float value)
    {
        setField(AbsItemModel.COUPON_VALUE, value);
    }

    
    
    
    public void increaseQuantity()
    {
        changeQuantity(true);
    }
    
    
    public void decreaseQuantity()
    {
        changeQuantity(false);
    }
    

    /**
     * Steps the quantity by INCREMENT with its sign ignored, or by the unit's default increment
     * when INCREMENT is 0. Example: INCREMENT -0.5 with a decrease gives -0.5, so quantity 2
     * becomes 1.5.
     */
    public void changeQuantity(boolean increase)
    {
        float value = Math.abs(getFieldFloat(INCREMENT));
        
        if (value == 0)
        {
            String units = getField(UNITS);
            value = UnitsModel.getIncrementFor(units);
        }
        
        value = value * (increase ? 1 : -1);
        
        increaseQuantity(value);
    }

    
    /**
     * Commits are turned on just for this setField and the earlier flag is restored afterwards, so
     * a model opened by openShoppingList or openList keeps its mode; the new quantity is not
     * clamped.
     */
    protected float increaseQuantity(float byValue)
    {
        boolean saveNoDatabaseCommits = _isNoDatabaseCommits;
        _isNoDatabaseCommits = false;
        float value = getFieldFloat(QUANTITY) + byValue;
        setField(QUANTITY, value);
        
        _isNoDatabaseCommits = saveNoDatabaseCommits;
        
        return value;
    }


    /**
     * Cycles TAX_PERCENT through the configured rates. Example: with rates [0, 5, 8.25], 5 moves
     * to 8.25, 8.25 wraps to 0, and a rate not in the list (indexOf -1) moves to the first rate.
     */
    public void iterateTaxOptions()
    {
        Float currentTax = getFieldFloat(AbsItemModel.TAX_PERCENT);
        int index = getTaxOptions().indexOf(currentTax);
        index++;
        
        if (index < 0 || index >= getTaxOptions().size()){
            index = 0;
        }
        
        float newTax = getTaxOptions().get(index);
        
        setField(AbsItemModel.TAX_PERCENT, newTax);
    }

    
    /**
     * Reads one rate per line from the tax setting, skipping empty lines; returns [0] when none
     * are configured, so the list is never empty.
     */
    public List<Float> getTaxOptions()
    {
        List<Float> result = new ArrayList<Float>();
        
        String[] items = SettingsWrapper.getTaxRates().split("\n");
        for (String item : items)
        {
            if(!TextUtils.isEmpty(item))
            {
                result.add(FormatHelper.parseFloat(item));
            }
        }
        
        if (result.size() == 0)
        {
            result.add(0f);
        }
        
        return result;
    }


    /**
     * Creates an item in listId for a barcode record; when no product has this barcode, FULLNAME
     * and COMMENTS come from the barcode record, otherwise only barcode and parent are set before
     * commit.
     */
    public long createForBarcodeId(long barcodeId, long listId)
    {
        BarcodeModel code = new BarcodeModel();
        code.open(barcodeId);
        
        String barcode = code.getField(BARCODE);
        long productId = findSimilarProduct(barcode);
        
        AbsItemModel item = newInstance();
        item.create();
        item.setField(BARCODE, barcode);
        item.setField(getParentFieldName(), listId);
        
        // without a known product, take the name from the barcode record
        if(productId <= 0)
        {
            String fullname = code.getField("calc_fullname");
            item.setField(FULLNAME, fullname);
            item.setField(COMMENTS, code.getField(COMMENTS));
            
            MightyLog.i("Product name: " + fullname);
        }
        
        item.commit();
        
        long result = item.getId();
        
        code.close();
        item.close();
        
        return result;
    }
    

    /**
     * Static so it can test any cursor row, as dragDrop does with this model's cursor.
     */
    public static boolean isAisleRow(Cursor cursor)
    {
        return AISLE_FAKE_NAME.equals(DataSet.getField(cursor, NAME));
    }
                
    
    public boolean isCartSeparator()
    {
        boolean result = CHECKOUT_FAKE_NAME.equals(getField(NAME));
        return result;
    }

    
    public boolean isTaxBeforeDiscount()
    {
        boolean result = getFieldLong(IS_TAX_BEFORE_DISCOUNT) == 1;
        
        return result;
    }


    public void setTaxBeforeDiscount(boolean value)
    {
        setField(IS_TAX_BEFORE_DISCOUNT, value ? 1 : 0);
    }
    
    
    public String getParentNameUI()
    {
        long listId = getFieldLong(getParentFieldName());
        String result = getParentNameUI(listId);
        
        return result;
    }


    public String getParentNameUI(long listId)
    {
        BaseModel list = getParentModel();
        list.open(listId);
        
        String result = list.getNameForUI();
        
        list.close();
        
        return result;
    }
    
    
    /**
     * A missing or non-positive list id falls back to 1.
     */
    public long getListId()
    {
        long listId = getFieldLong(LIST_ID);
        
        if (listId <= 0)
        {
            listId = 1;
        }
        
        return listId;
    }


    private long _listId = -1;

    
    /**
     * The context list set by openShoppingList, openList or setContextListId, otherwise the row's
     * own list; _listId starts at -1.
     */
    public long getContextListId()
    {
        return _listId > 0 ? _listId : getListId();
    }
    

    public void setContextListId(long listId)
    {
        _listId = listId;
    }

    
    
    public long getContextAisleConfigId()
    {
        return getContextListId();
    }


    @Override
    public boolean isRevisionTracking()
    {
        return true;
    }


    /**
     * Returns the id of the first item with this barcode under groceryListId, or 0 when there is
     * none, whereas findExistingItemId returns -1.
     */
    public long locateExistingItemByBarcode(String barcode, long groceryListId)
    {
        long result = 0;
        
        String parentField = getParentFieldName();
        
        String where = String.format("%s = ? AND barcode = ?", parentField);
        
        DataSet dataset = newInstance().open(where, new String[] {String.valueOf(groceryListId), barcode});
        
        if (dataset.moveToFirst())
        {
            result =  dataset.getId();
        }
        
        dataset.close();
        
        return result;
    }

    
    
    public void addIngredientsToCurrentShoppingList(float multiplyBy)
    {
        //overridden by subclasses
    }
    
    
    /**
     * Runs a PriceCompare analysis for the current item on every call.
     */
    public PriceCompare getPriceCompareDetails()
    {
        PriceCompare result = new PriceCompare(this);
        result.analyze();
        
        return result;
    }

    
    
    /* Enhanced Price Compare Logic */


    public boolean isNullComparePrice() 
    {
        // True only when both PACKAGE_SIZE and UNIT_PRICE are null.
        return isNullField(PACKAGE_SIZE) && isNullField(UNIT_PRICE);
    }


    public float unitPrice()
    {
        return getFieldFloat(UNIT_PRICE);
    }
    
    
    public float quantity()
    {
        return getFieldFloat(QUANTITY);
    }
    
    
    public void setQuantity(float value) {
        setField(QUANTITY, value);
    }

    
    public float totalPrice()
    {
        float totalPrice = getFieldFloat(PRICE);
        
        return totalPrice;
    }
    
    
    /**
     * Effective price per quantity per piece, with zero quantity treated as 1. Example: effective
     * price 8.64, quantity 4 and 2 pieces give 8.64 / 4 / 2 = 1.08.
     */
    protected float internalComparePriceEffective()
    {
        float quantity = quantity();
        if (quantity == 0)
            quantity = 1;
        
        float result = getEffectivePrice() / quantity;
        float numberOfPieces = numberOfPieces();
        result = result / numberOfPieces;
        
        return result;
    }


    /**
     * Uses the stored COMPARE_PRICE_EFFECTIVE and recomputes only when it reads as 0, so a stored
     * zero and a missing value both lead to the calculation.
     */
    public float comparePriceEffective()
    {
        float result = getFieldFloat(COMPARE_PRICE_EFFECTIVE);
        if (result == 0)
        {
            result = internalComparePriceEffective();
        }
        
        return result;
    }


    /**
     * Per-piece mode shows the piece count in the per-piece title; otherwise COMPARE_UNITS, or the
     * display value of UNITS when compare units are null.
     */
    public String formatCompareUnits()
    {
        String result;

        if (isPriceCompareNumberOfPieces()){
            String number = FormatHelper.formatFloat(numberOfPieces());
            result = String.format(Rx.string(R.string.title_per_piece_of), number);
        } else {
            result = isNullField(COMPARE_UNITS) ? getFieldDisplayValue(UNITS) : getField(COMPARE_UNITS);
        }
        return result;
    }
    
    
    public String units()
    {
        return getField(UNITS);
    }
    
    
    public String compareUnits()
    {
        // Falls back to the raw UNITS value, whereas formatCompareUnits uses its display value.
        return isNullField(COMPARE_UNITS) ? getField(UNITS) : getField(COMPARE_UNITS);
    }

    
    /**
     * Case and spaces are ignored, so "Fl Oz" and "floz" are equal; a null or empty side gives
     * false.
     */
    public boolean isComparableUnits(String units1, String units2)
    {
        boolean result = false;
        
        if(!TextUtils.isEmpty(units1) && !TextUtils.isEmpty(units2))
        {
            units1 = units1.toLowerCase().replaceAll(" ", "");
            units2 = units2.toLowerCase().replaceAll(" ", "");
            
            result = TextUtils.equals(units1, units2);
        }
        
        return result;
    }

    
    /**
     * Counts other items comparable with this one by generic name or fullname, closing the
     * temporary model in finally.
     */
    public int getOtherComparableItemsCount()
    {
        AbsItemModel model = queryPriceCompareItems(getField(FULLNAME), getField(GENERIC_NAME), getId());
        
        int result;
        
        try{
            result = model.getCount();
        } finally {
            model.close();
        }
        
        return result;
    }


    /**
     * Deletes the other comparable items one by one in one undo batch and shows a toast with the
     * number of rows found; the query runs twice, once to count and once to iterate.
     */
    public void deleteOtherComparableItems()
    {
        int count = getOtherComparableItemsCount();
        if (count > 0)
        {
            AbsItemModel model = queryPriceCompareItems(getField(FULLNAME), getField(GENERIC_NAME), getId());
            try {
                int removedRows = model.getCount();
                
                UndoManager.startUndoBatch("Delete other comparable items");
                try {
                    while(model.moveToNext())
                    {
                        delete(model.getId());
                    }
                } finally {
                    UndoManager.endUndoBatch();
                }
                
                String mess = String.format(Rx.string(R.string.msg_deleted_other_items), removedRows);
                UIHelper.toast(mess);
            } finally {
                model.close();
            }
        }
    }

    
    /**
     * Always false in this base class, and setIsEstimateQuantity ignores its value, so
     * CALC_IS_ESTIMATE_QTY_RESOURCE shows the unchecked state unless a subclass overrides both.
     */
    public boolean isEstimateQuantity()
    {
        return false;
    }

    
    public void setIsEstimateQuantity(boolean value)
    {
        //do nothing
    }
    
    

    public DataSet selectDestinationLists()
    {
        DataSet result;
        
        ListModel lm = new ListModel();
        result = lm.openAll(13);
        
        return result;
    }

    
    /**
     * Ids of the lists holding an item with this fullname, as returned by ListModel.
     */
    public List<Long> getShoppingListsOfThisItem(){
        List<Long> result = ListModel.getListsOfItemByFullname(getFullName(), true);
        return result;
    }

    /**
     * Reorders rows after a drag from one position to another: it rebuilds the visible grouping
     * (cart separator, aisle headers or both) as DragDrop groups and records, lets DragDrop
     * compute new order indexes, then writes them and any group values for the moved row in a
     * background undo batch.
     */
    @Override
    public void dragDrop(int from, int to)
    {
        final SortingOptionsDialog.SortOptionsReader r = sortOptions();
        
        // uid2: field updated on the group, uid3: field identifying the group
        String uid2 = AISLE_ID;
        String uid3 = AISLE_ID;
       
        // On master lists the group key is still read from AISLE_ID but written to LIST_ID, so
        // dropping into a group changes the item's list.
        if (this.isMasterList()) 
        {
            uid2 = LIST_ID;
        }
        
        boolean hasSep = r.isCartSeparator();
        // Aisle grouping applies when the sort options or a master list ask for it and the
        // features allow grouping by aisle.
        boolean byAisle = (r.isAisleGrouping() || isMasterList()) 
                    && (features().canGroupByAisles());
        
        final DragDrop dd = new DragDrop();
        
        // With a cart separator but no aisles, an implicit unchecked group "0" is added before all
        // rows, and both positions are shifted by one to match that extra leading entry.
        if (hasSep && !byAisle)
        {
            //We will add this special group as first
            ContentValues groupvalues = new ContentValues();
            groupvalues.put(IS_CHECKED, 0);
            dd.addGroup("0", groupvalues);
            from = from + 1;
            to = to + 1;
        }
        
        // Becomes true once the cart separator is passed, so later aisle groups carry IS_CHECKED
        // 1.
        boolean lastWrap = false;
        
        moveToReset();
        while(moveToNext())
        {
            // No grouping: every row is a plain record with its current order index.
            if (hasSep == false && byAisle == false){
                dd.addRecord(getId(),getOrderIdx());
            } else 
            if (hasSep && byAisle == false){
                if (isCartSeparator()){
                    ContentValues groupvalues = new ContentValues();
                    groupvalues.put(IS_CHECKED, 1);
                    dd.addGroup("1", groupvalues);
                } else {
                    dd.addRecord(getId(),getOrderIdx());
                }
            } else
            if (hasSep == false && byAisle){
                if (isAisleRow(getCursor())){
                    ContentValues groupvalues = new ContentValues();
                    groupvalues.put(uid2,getField(uid3));
                    dd.addGroup(getField(uid3),groupvalues);
                } else {
                    dd.addRecord(getId(),getOrderIdx());
                }
            } else 
            {
                // Separator and aisles: aisle group names combine aisle id and cart state, e.g.
                // "7-0" above the separator and "7-1" below it, and the separator itself opens
                // group "1".
                if (isCartSeparator()){
                    lastWrap = true;
                    ContentValues groupvalues = new ContentValues();
                    groupvalues.put(IS_CHECKED, lastWrap?"1" : "0");
                    String groupname = lastWrap?"1" : "0";
                    dd.addGroup(groupname ,groupvalues);
                } else 
                if (isAisleRow(getCursor())){
                    ContentValues groupvalues = new ContentValues();
                    groupvalues.put(uid2,getField(uid3));
                    groupvalues.put(IS_CHECKED, lastWrap ? "1" : "0");
                    String groupname = String.format("%s-%s", getField(uid3), lastWrap ? "1" : "0" );
                    dd.addGroup(groupname ,groupvalues);
                } else {
                    dd.addRecord(getId(),getOrderIdx());
                }
            }
        }


        // DragDrop computes the move on the calling thread; only the database writes run in the
        // background.
        dd.dragDrop(from, to);

            TaltaLioCommands.doTaskInBackground("Reorder shopping list items", new Runnable() 
            {
                public void run()
                {
                    
                    UndoManager.startUndoBatch();
                    try
                    {
                        // New order indexes are written first; then, when DragDrop produced group
                        // values, they are written to the row dd.id.
                        updateOrderIdx(dd.orderIdxValues());
                        
                        if (dd.values != null)
                        {
                            update(dd.values, "_id = ?", new String[] {String.valueOf(dd.id)});
                        }
                        
                    } finally {
                        UndoManager.endUndoBatch();
                    }
                }

            });
    
    }


    /**
     * Sort options are stored on the parent list row for the context list id.
     */
    public String sortOptionsValue()
    {
        String result;
        
        AbsListingModel listModel = getParentModel();
        
        result = listModel.getSortOptions(_listId);
        
        return result;
    }

    
    public void setSortOptionsValue(String value)
    {
        AbsListingModel listModel = getParentModel();
        
        listModel.setSortOptions(_listId, value);
    }


    /**
     * Parses the stored sort options anew on each call.
     */
    public SortingOptionsDialog.SortOptionsReader sortOptions()
    {
        SortingOptionsDialog.SortOptionsReader r = new SortingOptionsDialog.SortOptionsReader();
        r.read(sortOptionsValue());
        
        return r;
    }
    
    
    /**
     * Name sorting is case-insensitive, and any other sort puts manual order first: not sorting by
     * name gives "order_idx, name COLLATE NOCASE".
     */
    public String getOrderBySQL(SortingOptionsDialog.SortOptionsReader r)
    {
        String sort = "name COLLATE NOCASE";
        
        if(!r.isSortByName()){
            sort = "order_idx, " + sort;
        }
        return sort;
    }
}
