/*
 * Backs rows of the items table: typed field accessors, display strings for list rows and item
 * screens, price comparison, and copying, finding and removing items across lists. Text shown in
 * the UI goes through format(), which serves calc_* pseudo-fields from live field values and
 * passes everything else to the base entity's formatter. Copying between lists runs in ORM
 * transactions: copyToList reuses a matching item in the target list, otherwise it builds a new
 * entity of the target list's item class, and createCopyOf fills it from the source. Subclasses
 * shape that flow through overridable hooks: getCopyFields, isUpdateQuantityAfterCopy,
 * getComparableListTypes and internalCollectLinkedItems. Two nested services handle drag-and-drop
 * reordering, removal of items on checkout, and queries for items whose prices can be compared.
 */
package com.fentavik.grocery.entities;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.db.SQLs;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.models.CouponType;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ItemModelFieldChangeListener;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.models.SourceItemModelLocator;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.PriceCompare;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.HashCounter;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.BaseEntity;
import com.renvatro.main.DragDrop;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity for the items table, with list_id and aisle_id as references. Most behaviour comes in two
 * kinds: methods that read fields synchronously, and methods that return a Promise from a
 * transaction run by the ORM.
 */
public class AbsItemEntity extends MightyEntity 
							implements ModelFields.BarcodeModelFields, ModelFields.ItemModelCalcFields,
											ModelFields.ItemModelConsts, ModelFields.ItemModelFields, ModelFields.ListModelFilters,
											ModelFields.UnitModelConsts, Entity.Photos, Entity.Sortable {
	
	/**
	 * Columns whose values take part in price comparison. compare_price does double duty: it holds
	 * a piece count when compare_units is "*piece", and a package size in formatPackageSize and
	 * afterCopiedFields.
	 */
	public String[] priceCompareAffectingFields = new String[]{
			"name", "fullname", "details", "generic_name", "unit_price", "units", "compare_units", "compare_price"
	};
	
	/**
	 * Shared by every instance and every subclass. updatePriceIndicator adds the fullname and the
	 * generic name here while it runs and removes them in a finally block. A nested or concurrent
	 * call for either name is skipped instead of comparing prices again.
	 */
	protected volatile static HashCounter.HashCounterString _fullnameBestPriceBeingUpdated = new HashCounter.HashCounterString(); 
	
	protected String _isInFavoritesCache;
	
	/**
	 * Built in the field initializer, which runs before the constructor body, so
	 * addFieldChangeObserver in the constructor always receives a non-null observer.
	 */
	private OnFieldChangeObserver changeObserver = new ItemModelFieldChangeListener(this);
	
	/**
	 * Set to true only by createCopyOf, on the entity it is populating, so later code can tell a
	 * copy from an item the user typed.
	 */
	private boolean isCopyOfExistingItem = false;
	
	/**
	 * The formatting hints tell the base formatter how to render these columns: as a float,
	 * currency, percent or date. format() only overrides specific names and falls back to these
	 * hints for the rest.
	 */
	public AbsItemEntity(RenvaTro swapper) {
		super(swapper);
		
		setFieldFormatting( "quantity", "float" );
		setFieldFormatting( "unit_price", "currency" );
		setFieldFormatting( "price", "currency" );
		setFieldFormatting( "compare_price", "currency" );
		setFieldFormatting( "coupon_value", "currency" );
		setFieldFormatting( "tax_percent", "percent" );
		setFieldFormatting( "increment", "float" );
		setFieldFormatting( "calc_compare_number_of_pieces", "float" );
		
		setFieldFormatting( "due_date", "date" );
		
		addFieldChangeObserver(changeObserver);
	}	
	
	
	@Override
	public String getTableName() {
		return "items";
	}

	@Override
	public Map<String, String> references() {
		Map<String,String> map = new HashMap<String, String>();
		map.put("list_id", "lists");
		map.put("aisle_id", "aisles");
		return map;
	}

	
	public boolean isCopyOfExistingItem() {
		return isCopyOfExistingItem;
	}
	
	public void setIsCopyOfExistingItem(boolean value) {
		isCopyOfExistingItem = value;
	}
	
	@Override
	public void onNewInstance() {
		super.onNewInstance();
	}
	
	@Override
	public void loadCache() {
		super.loadCache();
	}
	
	@Override
	public void clearCache() {
		super.clearCache();
	}
	
	public SweetField aisleId() { return field( "aisle_id" ); }
	
	public SweetField details() { return field( "details" ); }
	public SweetField genericName() { return field( "generic_name" ); }
	public SweetField comments() { return field( "comments" ); }
	public SweetField quantity() { return field( "quantity" ); }
	public SweetField units() { return field( "units" ); }
	public SweetField compareUnits() { return field( "compare_units" ); }
	public SweetField increment() { return field( "increment" ); }
	/**
	 * A stored increment of 0, or a missing one (read as 0 by getFloat(0)), falls back to the
	 * units service default for this item's units. So an item with units "kg" and no increment
	 * steps by whatever getIncrementFor returns for "kg".
	 */
	public float getIncrement() { 
		float result = increment().getFloat(0);
		if( result == 0 ) result = orm().unitsService().getIncrementFor( this.getField("units") );
		return result;
	}
	
	public SweetField couponType() { return field( "coupon_type" ); }
	public SweetField couponValue() { return field( "coupon_value" ); }
	public SweetField barcode() { return field( "barcode" ); }
	public SweetField unitPrice() { return field( "unit_price" ); }
	public SweetField price() { return field( "price" ); }
	
	public SweetField isChecked() { return field( "is_checked" ); }
	public SweetField isDraft() { return field( "is_draft" ); }
	public SweetField isLinked() { return field( "is_linked" ); }
	public SweetField dueDate() { return field( "due_date" ); }
	public SweetField isPostponed() { return field( "is_postponed" ); }
	public SweetField isSearchable() { return field( "is_searchable" ); }
	public SweetField isTaxBeforeDiscount() { return field( "is_tax_before_discount" ); }
	public SweetField bestPrice() { return field( "best_price" ); }
	
	/**
	 * best_price is a tri-state written by updatePriceIndicator: "y" for best, "n" for worst, null
	 * when no comparison applies.
	 */
	public boolean isBestPrice() { return TextUtils.equals( bestPrice().get(), "y" ); }
	public boolean isWorstPrice() { return TextUtils.equals( bestPrice().get(), "n" ); }
	public boolean isPriceCompareNA() { return bestPrice().isNull(); }
	
	public SweetField isListed() { return field( "calc_is_listed" ); }
	
	/**
	 * Base items never report an estimated quantity. The setter below throws RuntimeException, so
	 * it must not be called on a type that keeps this default.
	 */
	public boolean isEstimateQuantity() { return false; }
	
	public void setIsEstimateQuantity(boolean value) {
		throw new RuntimeException("Not supported");
	}
	
	/**
	 * Chooses the SweetField implementation for each field name. is_checked becomes a
	 * DestinationCheckField only while the cache has a destination list. coupon_type gets a setter
	 * that clears the coupon details. calc_compare_number_of_pieces becomes an alias that reads
	 * compare_price. Every other name gets the base field.
	 */
	@Override
	protected SweetField fieldInstance(final String fieldName) {
		
		return "is_checked".equals(fieldName) && isDistributingCheckbox() ? new DestinationCheckField(this, fieldName) : 
			"coupon_type".equals(fieldName) ? new EntitySweetField(this, "coupon_type"){
				
				@Override
				public void set(String value) {
					super.set(value);
					
					// Any value that does not parse as a long, such as "abc" or null, leaves
					// couponType null. That counts as "no coupon", the same as "0", and clears
					// coupon_value, coupon_comment and coupon_expire. The new coupon_type value
					// itself is stored first by super.set.
					Long couponType = null; 
					try {
						couponType = Long.parseLong(value);
					} catch (Exception ex) {
						// ignore
					}
					if( value == null || couponType == null || 0L == couponType) {
						field( "coupon_value" ).setNull();
						field( "coupon_comment" ).setNull();
						field( "coupon_expire" ).setNull();
					}
				};
				
			} :			
			"calc_compare_number_of_pieces".equals(fieldName) ? new EntitySweetField(this, fieldName) {
				
				// Read-only alias. The piece count for "*piece" comparisons lives in
				// compare_price, so getNumberOfPieces reads it through this name.
				@Override
				public String get() {
					return getField( "compare_price" );
				}

			} : 
			super.fieldInstance(fieldName);
	}
	
	
	/**
	 * Before unit_price or price is stored, a value that parses as a float is rounded with
	 * FormatHelper.roundMoney and turned back into a string. Values that are not numbers, and
	 * every other field, pass to the base class unchanged.
	 */
	@Override
	public String onBeforeChangeField(String name, String value) {
		return super.onBeforeChangeField(name, 
				("unit_price".equals(name) || "price".equals(name)) && FormatHelper.isFloat(value) ? String.valueOf( FormatHelper.roundMoney( FormatHelper.parseFloat(value) )) : value);
	}
	
	/**
	 * name is required on every item, on top of whatever the base entity already marks as
	 * not-null.
	 */
	@Override
	public boolean isNotNullField(String fieldName) {
		return "name".equals(fieldName) || super.isNotNullField(fieldName);
	}
	
	@Override
	public String onGetFieldValue(String fieldName, String value) {
		return super.onGetFieldValue(fieldName, value);
	}
	
	
	public String[] fieldsForCopyFromSimilarProduct() {
		return HISTORY_AND_LINK_COPY_FIELDS;
	}
	
	
	public int getDueDateTitleResId() {
		return R.string.field_reminder;
	}
	
	
	public String getFullname() { return getField( "fullname" ); }
	public String getGenericName() { return getField( "generic_name" ); }

	public SweetField parentId() { return field( getParentFieldName() ); }
	
	public SweetField listId() { return field( "list_id" ); }
	public long getListId() { return getFieldLong("list_id", 0L); }
	
	public String getDetails() { return getField( "details" ); }
	public void setDetails(String value) { setField( "details", value ); }

	public ListEntity parent() {
		return list();
	}
	
	public ListEntity list() {
		return cache().list();
	}
	
	/**
	 * Collects the raw quantity, units, price and unit_price into a fresh DetailsFormatter. The
	 * quantity, price and unit-price section methods below all build their text from it.
	 */
	protected DetailsFormatter getFormatter() {
		DetailsFormatter formatter = new DetailsFormatter();
		formatter._quantity = getFieldFloat( "quantity" );
		formatter._units = getField( "units" );
		formatter._price = getFieldFloat( "price" );
		formatter._unitPrice = getFieldFloat("unit_price");
		return formatter;
	}
	
	
	protected String getCheckResource(boolean checked) {
		return UIHelperMG.getCheckResourceString(checked);
	}
	
	/**
	 * Dispatches on the field name. The first branches return at once: check and link resource
	 * ids, titles, and comments shown as "-" when empty. The final else block lets at most one
	 * name-specific branch replace value, then hands the result to super.format.
	 * calc_has_coupon_resid is the one branch in that block that returns directly and skips
	 * super.format.
	 */
	@Override
	public String format(String name, String value) {
		
		if("calc_is_checked_resid".equalsIgnoreCase(name)) {
			boolean checked = isChecked().getBool();
			return getCheckResource(checked);
		} else 	
		if("calc_is_linked_resid".equalsIgnoreCase(name)) {
			// When the link button feature is off, "0" is returned as the resource id instead of a
			// linked or unlinked attribute.
			if(!features().isShowLinkButton()) {
				return "0";
			} else {
				boolean linked = isLinked().getBool();
				return String.valueOf(linked ? R.attr.menuActionLinked : R.attr.menuActionUnlinked);
			}
		} else 
		if("calc_is_searchable_resid".equalsIgnoreCase(name)) {
			boolean searchable = isSearchable().getBool();
			return UIHelperMG.getCheckResourceString(searchable);
		} else
		if("calc_is_estimate_qty_resid".equalsIgnoreCase(name)) {
			boolean isEstimate = isEstimateQuantity();
			return UIHelperMG.getCheckResourceString(isEstimate);
		} else 
		if("calc_strikeout_checked".equalsIgnoreCase(name)) {
			// Strikeout needs three things at once: the feature, the user setting and a checked
			// item. Any one missing gives "0".
			boolean strike = features().isDoneItemStrikeout() && SettingsWrapper.isDoneItemStrikeout() && isChecked().getBool(); 
			return strike ? "1" : "0";
		}  else
		if("unit_price_title".equals(name)) {
			// When the normalized units have base units, the title reads "price per" plus the base
			// unit. Otherwise it falls back to the generic short unit-price label.
			String units = orm().unitsService().getNormalized( units().get() );
			String base_units = orm().unitsService().getBaseUnits(units);
			if(orm().unitsService().hasBaseUnits(units)) {
				return Rx.string(R.string.field_price_per) + base_units;
			} else {
				return Rx.string(R.string.field_unit_price_short);
			}
		}  else
		if("calc_price_title".equals(name)) {
			// A missing tax_percent reads as 0, so the plain price label is used unless a non-zero
			// tax rate is stored.
			boolean has_tax = field("tax_percent").getFloat(0) != 0;
			return Rx.string(has_tax ? R.string.field_price_tax_short : R.string.field_price_short);
		} else	
		if("comments".equals(name)) {
			return TextUtils.isEmpty(value) ? "-" : value;
		} else {
			if("calc_comments_in_list".equals(name)) {
				value = formatCommentsInList();
			}
			
			if("aisle_id".equals(name)) {
				value = cache().aisleName();
			}
			
			if("list_id".equals(name)) {
				value = formatShoppingListName();
			}
			
			if("fullname".equals(name)) {						
				value = name().get();
			}			
			
			if("calc_quantity_text".equals(name)) {
				value = getFormatter().formatQtySection(orm(), isHide1each());
			}																																						
			
			if("calc_price_text".equals(name)) {
				value = DetailsFormatter.formatCurrency(getEffectivePrice());
			}
			
			// A non-null price is shown as the effective price, which is price - discount_amount +
			// tax_amount. A null price keeps its raw value and goes to super.format as it is.
			if("price".equals(name) && !price().isNull()) {
				float price = getEffectivePrice();
				value = FormatHelper.formatMoney(price);
			}
			
			if("calc_compare_price".equals(name)) {
				// A null stored compare price shows "-". Otherwise getComparePriceEffective is
				// used, which computes the value again when the stored one is 0.
				if(field("compare_price_effective").isNull()) {
					value = "-";
				} else {
					value = FormatHelper.formatMoney( getComparePriceEffective() );
				}
			}
			
			if("calc_compare_units".equals(name)) {			
				value = formatCompareUnits();
				value = String.format(Rx.string(R.string.title_per), value);
			}
			
			if("calc_barcode_product_name".equals(name)) {
				BarcodeEntity barcode = cache().barcode();
				if(barcode != null) 
					value = barcode.getField("product_name");
			}																					
			
			if("calc_barcode_product_size".equals(name)) {
				BarcodeEntity barcode = cache().barcode();
				if(barcode != null) 
					value = barcode.getField("product_size");
			}
			
			if("barcode".equals(name)) {
				value = orm().barcodeService().formatBarcode(value);
			}
			
			if("calc_has_coupon_resid".equals(name)) {
				return UIHelperMG.getCheckResourceString( getFieldLong("coupon_type") != 0 );
			} else
			if("calc_coupon_value".equals(name)) {
				value = CouponType.formatValue(this, name);						
			}

			if("calc_coupon".equals(name)) {
				value = Rx.string(R.string.title_has_coupon);
				String couponExpire = getCouponDetailsText();
				if(!TextUtils.isEmpty(couponExpire)) {
					value += " " + couponExpire;
				}
			}

			if( "calc_price_compare_summary".equals(name) ) {
				PriceCompare details = cache().priceCompareDetails();
				value = details.getMessage();
			}
			
			if( "calc_due_date".equals(name) ) {
				value = FormatHelper.formatDate( FormatHelper.parseDbDate( this.getField("due_date") ) );
				if( TextUtils.isEmpty(value) ) value = "-";
			}
			
			if( "calc_due_time".equals(name) ) {
				value = FormatHelper.formatTime( dueDate().getDate() );
				if( TextUtils.isEmpty(value) ) value = "-";
			}
			
			
			// Only fills parent_name when the row has no parent_name column of its own. It loads
			// the parent of getParentClass() by the parent id field, one query per call.
			if("parent_name".equals(name) && !hasField("parent_name")) {
				
				Class<? extends ListEntity> type = getParentClass();
				ListEntity parent = orm().selectOne( type, parentId().getLong() ).get();						
				value = parent.getNameForUI();
			}
			
			return super.format(name, value);
		}		
	}
	
	//
	// List id of the context the item is shown in; falls back to listId() when not set
	//
	Long contextListId;
	
	/**
	 * A null contextListId falls back to list_id, and a missing list_id gives 0.
	 */
	public long getContextListId() {
		return contextListId != null ? contextListId : listId().getLong(0);
	}
	
	public void setContextListId(Long value) {
		this.contextListId = value;
	}
	
	public long getAisleConfigId() {
		return getContextListId();
	}
	
	/**
	 * Counts the lists that contain this item. With none, it shows the name of cache().anyList().
	 * Otherwise it shows the item's own list, plus a suffix for the rest: three lists give "Name,
	 * +2".
	 */
	protected String formatShoppingListName() {
		EntityList<ListEntity> lists = cache().listsWithItem();							
		int listCount = lists.size();
		
		String value;
		
		if(listCount <= 0) {
			value = cache().anyList().getNameForUI();
		} else {
			value = cache().list().getNameForUI();
			if(listCount > 1) {
				String extra = String.format(", +%d", listCount-1);
				value += extra;
			}
		}
		
		return value;
	}
	
	
	/**
	 * Tokens are joined with newlines in this order: the comment (only if the setting allows it),
	 * coupon details, "* generic name" (only if the setting allows it and one is set), then
	 * whatever onShowCommentsInList adds. With no tokens the result is the empty string.
	 */
	protected String formatCommentsInList() {
		List<String> tokens = new ArrayList<String>();
		
		if( SettingsWrapper.isShowComments() ) { 
			if( !comments().isNull() ) {
				tokens.add(comments().get());
			}
		}
		
		String couponExpire = getCouponDetailsText();
		if(!TextUtils.isEmpty(couponExpire)) {
			tokens.add( couponExpire );
		}			
		
		if( SettingsWrapper.isShowGenericNameInList() && !genericName().isNull() ) {						
			tokens.add( "* " + getField( "generic_name" ) );
		}
		
		onShowCommentsInList(tokens);
		
		String value; 
		if( tokens.size() > 0 ) {
			value = TextUtils.join("\n", tokens);
		} else {
			value = "";
		}
		
		return value;				
	}
	
	
	/**
	 * Builds "(expire text, comment)" from whichever coupon parts are present, for example
	 * "(Expires 3/5, BOGO)" when both are set, or "" when neither is.
	 */
	protected String getCouponDetailsText() {
		
		List<String> tokens = new ArrayList<String>();
		
		String couponExpire = getField( "coupon_expire" );
		if(!TextUtils.isEmpty(couponExpire)) {																			
			Date expire = FormatHelper.parseDbDate(couponExpire);
			tokens.add( String.format(Rx.string(R.string.title_expire), FormatHelper.formatDate(expire))  );
		}
		
		String couponComment = getField( "coupon_comment" );
		if(!TextUtils.isEmpty(couponComment)) {
			tokens.add( couponComment );
		}
			
		if(tokens.size() > 0) {
			return  "(" + TextUtils.join(", ", tokens) + ")";
		} else {
			return "";
		}
	}
	
	
	/**
	 * Piece comparisons show "per piece of N", with N from getNumberOfPieces. Otherwise the
	 * formatted compare_units are shown, or the formatted units when compare_units is null.
	 */
	public String formatCompareUnits() {
		String s;
		
		if( isPriceCompareNumberOfPieces() ) {
			String numberOfPieces = FormatHelper.formatFloat( getNumberOfPieces() );
			s = String.format(Rx.string(R.string.title_per_piece_of), numberOfPieces);
		} else 
		if(compareUnits().isNull()) {
			s = formatField( "units" );
		} else {
			s = formatField( "compare_units" );
		}
		return s;
	}
	
	
	public String formatQtySection() {
		DetailsFormatter formatter = getFormatter();
		return formatter.formatQtySection(orm(), isHide1each());
	}
	

	public String formatPriceSection() {
		DetailsFormatter formatter = getFormatter();
		return formatter.formatPriceSection();
	}
	
	
	public String formatUnitPriceSection() {
		DetailsFormatter formatter = getFormatter();
		return formatter.formatUnitPriceSection();
	}
	
	
	/**
	 * Joins the display name, the quantity section and the unit-price section with ", ", adding
	 * the two sections through GenericUtils.addSafe.
	 */
	public String formatFullNameQtyAndUnitPrice() {
		List<String> tokens = new ArrayList<String>();
		tokens.add(getNameForUI());
		GenericUtils.addSafe(tokens, formatQtySection());
		GenericUtils.addSafe(tokens, formatUnitPriceSection());
		return TextUtils.join(", ", tokens);
	}
	
	
	/**
	 * "1 each" is hidden only when both the feature and the user setting are on.
	 */
	public boolean isHide1each() {
		return features().isHide1each() && SettingsWrapper.isHide1each();
	}
	
	public String getParentNameUI() {
		String parentFieldName = getParentFieldName();
		long id = getFieldLong(parentFieldName);
		return getParentNameUI(id);
	}

	/**
	 * Shows "-" when no parent row exists with that id.
	 */
	public String getParentNameUI(long parentId) {
		ListEntity parent = orm().selectOne( getParentClass(), parentId ).get();
		return parent != null ? parent.getNameForUI() : "-";
	}

	/**
	 * getFloat(-1) lets a null increment read as -1 and stay untouched, while a stored 0 is
	 * nulled. In both cases getIncrement then falls back to the unit default. The step is
	 * multiplied by coeff, so a negative coeff lowers the quantity. Example: quantity 2, increment
	 * 0.5, coeff 2 gives 3. The return value is read back from the field after set().
	 */
	public float increaseQuantity(float coeff) {
		float incrementValue = increment().getFloat(-1);
		if(incrementValue == 0) increment().setNull();
		float increment = getIncrement();
				
		increment *= coeff;
		
		float qty = quantity().getFloat( 0 );
		quantity().set( qty + increment );

		return quantity().getFloat( 0 );
	}
	
	
	/**
	 * Runs in a transaction. The target list's behavior decides which item class to query. A match
	 * needs the same list_id, the exact fullname (null becomes "") and the same units, with a null
	 * on either side treated as "". The promise holds null when nothing matches.
	 */
	public Promise<AbsItemEntity> findInList(final long listId) {
		return orm().inTransaction(new RenvaTro.TransactionRunnable<AbsItemEntity>("Find item in list") {
			@Override
			public void run() {
				String fullname = getField( "fullname" );
				String units = getField( "units" );
				if(TextUtils.isEmpty(fullname)) 
					fullname = "";
				
				ListEntity list = orm().selectOne(ListEntity.class, listId).get();
				Class<? extends AbsItemEntity> dstItemClass = (Class<? extends AbsItemEntity>) list.behavior().getEntityClass();
				
				AbsItemEntity item = orm().selectOne(dstItemClass
						, "list_id = ? AND fullname = ? AND IFNULL(units, '') = ?", new Object[]{listId, fullname, units == null ? "" : units}).get();
				
				promise().set(item);
						
			}
		});
	}

	
	public boolean isDefaultSearchable() {
		return false;
	}
	
	
	/**
	 * Finds every other item that PriceCompareService counts as comparable with this one and
	 * deletes each in the same transaction. The promise holds how many were deleted. Which lists
	 * are searched depends on getComparableListTypes.
	 */
	public Promise<Integer> deleteOtherComparableItems() {
		final AbsItemEntity item = this;
		
		String name = "Delete other comparable items";
		return orm().inTransaction(new RenvaTro.TransactionRunnable<Integer>(name) {
			@Override
			public void run() {
				PriceCompareService service = new PriceCompareService(orm());
				
				final EntityList<AbsItemEntity> ds = service.selectComparableItems(item, getId());
				
				for(AbsItemEntity e: ds) {
					transaction().delete(e);
				}
				
				final int recordCount = ds.size();
				promise().set(recordCount);
			}
		});
	}
	
	
	/**
	 * The base type returns an empty array of comparable list types. selectComparableItems passes
	 * this array as the list-type filter.
	 */
	public String[] getComparableListTypes() {
		return new String[0];
	}
	
	
	public EntityList<AbsItemEntity> selectComparableItems() {
		PriceCompareService service = new PriceCompareService( orm() );
		return service.selectComparableItems(this, getId());
	}
	
	
	/**
	 * Final, so features always come from the ORM's lookup for this entity. Subclasses change the
	 * defaults through createFeatures instead.
	 */
	@Override
	public final ItemModelFeatures features() {
		return orm().featuresOf( this );
	}
	
	
	@Override
	public ItemModelFeatures createFeatures() {
		ItemModelFeatures m = new ItemModelFeatures();
		m.isDoneItemStrikeout = SettingsWrapper.isDoneItemStrikeout();
		m.canChangeShoppingList = true;
		return m;
	}
	
	
	/**
	 * With name sorting, rows sort by name, ignoring case. Otherwise they sort by the manual
	 * order_idx, with name breaking ties.
	 */
	public String getOrderBySQL(SortingOptionsDialog.SortOptionsReader sortOptions) {
		String result = "name COLLATE NOCASE";
		if( sortOptions.isSortByName() ) 
			return result;
		else
			return "order_idx, " + result;
	}
	

	@Deprecated
	public String parentFieldName() {
		return "list_id";
	}
	
	/**
	 * Callers should use this method. It delegates to the deprecated parentFieldName, which gives
	 * "list_id" here.
	 */
	public String getParentFieldName() {
		return parentFieldName();
	}
	
	public Class<? extends ListEntity> getParentClass() {
		return ListEntity.class;
	}

	protected Long getDefaultParentId() {
		return orm().currentListId();
	}


	/**
	 * Falls back to units when compare_units is null, so a comparison always has some unit to work
	 * with.
	 */
	public String getCompareUnits() {
		return compareUnits().isNull() ? getField("units") : getField("compare_units");
	}


	/**
	 * True only when both compare_price and unit_price are null. One of them being set is enough
	 * for a comparison.
	 */
	public boolean isNullComparePrice() {
		return field("compare_price").isNull() && field("unit_price").isNull();
	}


	/**
	 * Null or empty units are never comparable. Otherwise the units are lower-cased and have their
	 * spaces removed before comparing, so "Fl Oz" and "floz" match.
	 */
	public boolean isComparableUnits(String units1, String units2) {		
		if( (TextUtils.isEmpty(units1) || TextUtils.isEmpty(units2))) 
			return false;
		else
			return TextUtils.equals(units1.toLowerCase().replaceAll(" ", ""), units2.toLowerCase().replaceAll(" ", ""));
	}

	
	/**
	 * A stored compare_price_effective of 0, or a missing one, is treated as absent, and the value
	 * is computed from the current fields instead.
	 */
	public float getComparePriceEffective() {
		float result = field( "compare_price_effective" ).getFloat(0);
		if( result == 0 )
			result = internalGetComparePriceEffective();
		return result;
	}
	
	
	/**
	 * Divides the effective price by the quantity (0 counts as 1), then by the piece count.
	 * Example: price 6, discount 1, tax 0.5 give 5.5. Divided by quantity 2 that is 2.75, and by 5
	 * pieces it is 0.55.
	 */
	public float internalGetComparePriceEffective() {
		float qty = quantity().getFloat(0);
		if( qty == 0 )
			qty = 1;
		float comparePrice = getEffectivePrice() / qty;
		float pieces = getNumberOfPieces();
		return comparePrice / pieces;
	}
	
	
	/**
	 * The piece count is read from compare_price through the alias field. 0 or missing becomes 1,
	 * so the division above never divides by zero.
	 */
	public float getNumberOfPieces() {
		float pieces = field( "calc_compare_number_of_pieces" ).getFloat(0);
		return (pieces == 0 ? 1 : pieces);
	}
	
	
	/**
	 * A missing price, discount or tax each count as 0. With only a discount of 1 stored, the
	 * result is -1.
	 */
	public float getEffectivePrice() {
		float price = field( "price" ).getFloat(0);
		float discount = field( "discount_amount" ).getFloat(0);
		float tax = field( "tax_amount" ).getFloat(0);
		float priceEffective = price - discount + tax;
		return priceEffective;
	}


	public String getFullNameOrGenericName() {
		return field( "generic_name" ).isNull()
				? fullname().get()
				: field( "generic_name" ).get();
	}


	/**
	 * False whenever compare_units is null, because getCompareUnits then returns units itself.
	 */
	public boolean hasPackageSize() {
		return !TextUtils.equals(getCompareUnits(), units().get());
	}


	/**
	 * Example: units "can", compare_units "oz", compare_price 12. The package text is the compare
	 * units, "oz", or "12 oz" when addPackageSizeAmount is true. It is placed with the units into
	 * the title_string_in_string pattern. Without a package size the result is "".
	 */
	public String formatPackageSize(boolean addPackageSizeAmount) {		
		
		String compareUnits = getCompareUnits();
		String units = units().get();
		
		String s;
		
		if(!hasPackageSize()) {
			s = "";
		} else {
			
			String packageSize = compareUnits;
			if(addPackageSizeAmount) {
				DetailsFormatter formatter = new DetailsFormatter();
				formatter._quantity = getFieldFloat( "compare_price" );
				formatter._units = getField( "compare_units" );
				packageSize = formatter.formatQtySection();
			}
			
			s = String.format(Rx.string(R.string.title_string_in_string), packageSize, units); 			
		}
		return s;
	}


	/**
	 * "*piece" is the marker stored in compare_units to mean that compare_price holds a piece
	 * count.
	 */
	public boolean isPriceCompareNumberOfPieces() {		
		boolean hasNumberOfPieces = TextUtils.equals( getField( "compare_units" ), "*piece" );
		return hasNumberOfPieces;
	}
	
	
	/**
	 * Skipped when either name is already being processed. Otherwise both names are marked and the
	 * PriceCompare analysis runs. best_price is written as "y" for the best group, "n" for the
	 * worst and "" for the unknown group. The finally block clears the marks even when the
	 * analysis throws.
	 */
	public void updatePriceIndicator(String fullname, String genericName, long accountId) {
		if(!_fullnameBestPriceBeingUpdated.containsKey(fullname) 
				&& !_fullnameBestPriceBeingUpdated.containsKey(genericName)) {
			MightyLog.dd("debug", "Updating price indicator for " + getClass().getSimpleName() + ": " + fullname + ", " + genericName);
			
			_fullnameBestPriceBeingUpdated.add(fullname);
			_fullnameBestPriceBeingUpdated.add(genericName);
			try {
				PriceCompare details = new PriceCompare( this, accountId, fullname, genericName );
				details.analyze();
				
				MightyLog.dd("debug", "Compare results: best("+details.bestPriceIds+") worst("+
						details.worstPriceIds+") na("+details.unknownPriceIds+")");
				
				updatePriceIndicator( details, "y", details.bestPriceIds );
				updatePriceIndicator( details, "n", details.worstPriceIds );
				updatePriceIndicator( details, "", details.unknownPriceIds );
								
			} finally {
				_fullnameBestPriceBeingUpdated.remove(fullname);
				_fullnameBestPriceBeingUpdated.remove(genericName);
			}
		}
	}

	/**
	 * Each group is written with a single UPDATE that expands the id list into "_id IN (??1)".
	 * awaitSafe blocks until the update finishes. An empty group is skipped, so no UPDATE is
	 * issued for it.
	 */
	private void updatePriceIndicator(PriceCompare priceCompare, String value, List<Long> ids) {
		
		if(ids.size() > 0) {
			
			EntityValues values = new EntityValues();
			values.put( "best_price", value );
			
			orm().update(AbsItemEntity.class, values, 
					"_id IN (??1)", new Object[]{ ids }).awaitSafe();
		}
	}
	
	
	public String formatReminder() {
		return String.format(Rx.string(R.string.title_reminder_format), getNameForUI());
	}


	/**
	 * Called on a sample entity of the target class. A null srcItem gives a null promise, not a
	 * Promise holding null. populate marks the entity as a copy, sets list_id, copies the shared
	 * fields, then lets secondarySource adjust the quantity before change notifications and
	 * analytics are sent.
	 */
	public Promise<Entity> createCopyOf(final AbsItemEntity srcItem, final AbsItemEntity secondarySource, final long listId) {
		return srcItem == null ? null : orm().newEntityGeneric( getClass(), 
				 new RenvaTro.EntityCreator<Entity>() {

			 @Override
			public void populate(Entity e) {
					AbsItemEntity entity = (AbsItemEntity) e;
					
					// setup item
					entity.setIsCopyOfExistingItem( true );
					entity.setField( "list_id", listId );
					
					// distribute fields
					entity.distributeFieldsFromItem(srcItem);
					
					if( secondarySource != null )
						secondarySource.afterCopiedFields(entity, srcItem);
					
					orm().notifyDataChange( srcItem.getUri() );
					if( secondarySource != null ) {
						orm().notifyDataChange( secondarySource.getUriOfClass() );
						orm().notifyDataChange( PantryItemEntity.class );
					}
					
					String details = srcItem.getClass().getSimpleName() + " > " + getClass().getSimpleName();
					Analytics.trackAction("UI Action", "Add item", details);
		    	}
			});
	}
	
	/**
	 * Only fields that both the source and this target allow for copying are taken. The
	 * intersection stops either side from receiving columns it does not expect.
	 */
	public void distributeFieldsFromItem(AbsItemEntity srcItem) {
		String[] copyFields = GenericUtils.intersect( 
				srcItem.getCopyFields(this), 
				getCopyFields(this) );
		
		copyFieldsUnsafe(srcItem.values(), copyFields);
	}

	/**
	 * Consider quantity
	 */
	protected void afterCopiedFields(AbsItemEntity dst, AbsItemEntity src) {
		// Runs on the secondary source, with this as the item the copy was made from. With the
		// same units, the quantity is rounded up to the source increment. When the source's
		// compare units equal these units, the quantity becomes whole packages: 8 cans into packs
		// of 6 gives ceil(8/6) = 2.
		if( isUpdateQuantityAfterCopy(dst, src) ) {
			String units1 = src.getField( "units" );
			String units2 = this.getField( "units" );
			boolean matchingUnits = TextUtils.equals(units1, units2);
			if( matchingUnits ) {
				float qty = getQtyAfterCopy();
				dst.setField( "quantity", this.roundUp(qty, src.getIncrement()) );
			} else 
			if( TextUtils.equals(src.compareUnits().get(), units2) ) {
				float packageSize = src.getFieldFloat( "compare_price" );
				// A package size of 0 or less becomes 1, so the division always gives a finite
				// quantity.
				if( packageSize <= 0 ) packageSize = 1;
				dst.setField( "quantity", 
						(float)Math.ceil( getQtyAfterCopy() / packageSize ) );
			}
		}
	}
	
	/**
	 * Rounds up to a multiple of radix: 2.3 with radix 0.5 gives ceil(4.6) * 0.5 = 2.5. A radix of
	 * 0 or less returns qty unchanged.
	 */
	public float roundUp(float qty, float radix) {
		return radix <= 0 ? qty : (float)Math.ceil(qty / radix) * radix;
	}

	
	/**
	 * If findInList finds a match in the target list, that item is returned and no copy is made.
	 * Otherwise overrideSourceEntityForCopy may supply a better primary source, such as one from a
	 * pick list or favorites. This item always acts as the secondary source that adjusts the
	 * quantity.
	 */
	public Promise<AbsItemEntity> copyToList(final long dstListId) {
			
		final AbsItemEntity item = this;
		return orm().inTransaction(new RenvaTro.TransactionRunnable<AbsItemEntity>("Copy item to list") {
			@Override public void run() {
					
				AbsItemEntity existing = item.findInList(dstListId).get();
				if(existing != null) {
					promise().set( existing );
				} else {
						
					ListEntity dstList = orm().selectOne( ListEntity.class, dstListId ).get();
					Class<? extends AbsItemEntity> dstItemClass = (Class<? extends AbsItemEntity>) dstList.behavior().getEntityClass(); 

					AbsItemEntity dstItemSample = orm().sampleOf( dstItemClass );
					AbsItemEntity srcPrimary = AbsItemEntity.this.overrideSourceEntityForCopy(dstList);
					if(srcPrimary == null) srcPrimary = item;
						
					Entity newItem = dstItemSample.createCopyOf(srcPrimary, item, dstListId).get();
					promise().set( (AbsItemEntity) newItem );
				}
							
			}
		});
	}
	
	
	/**
	 * Runs through orm().save and calls copyToList once for each list id. The per-list promises
	 * are not collected here.
	 */
	public Promise<?> copyToLists(final List<Long> listIds) {
		String name = "Copy item(s) to list(s)";
		
		return orm().save(new RenvaTro.TransactionRunnable<Boolean>(name) {
			@Override public void run() {
				for(long listId: listIds) {
					AbsItemEntity.this.copyToList(listId);	
				}
			}
		});
	}
	
	
	public Promise<AbsItemEntity> copyToCurrentList() {
		return copyToList( orm().currentListId() );
	}
	
	
	/**
	 * Has to run inside a transaction; shouldBeInTransaction is called first. Returns null unless
	 * the feature allows picking the source and the locator finds a best item. copyToList then
	 * keeps this item as the source.
	 */
	protected AbsItemEntity overrideSourceEntityForCopy(ListEntity dstList) {
		AbsItemEntity entity = null;
		
		orm().shouldBeInTransaction();
		
		if(features().isSourcePickListAndFavorites()) {
			SourceItemModelLocator locator = new SourceItemModelLocator(orm(), this, dstList.getId());
			locator.isReturnResult = true;
			SourceItemModelLocator.SourceLocatorResult result = locator.selectSourceOptions();
			if( result != null && result.bestItem != null )
				entity = result.bestItem;
		}
		return entity;
	}
	
	
	/**
	 * Deletes, in the target list, every row of that list's item class with this item's fullname,
	 * whatever its units. Afterwards it notifies observers of this item's URI and records the
	 * action.
	 */
	public Promise<Boolean> removeFromList(final long listId) {
		
		return 
			orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Remove from list") {
				@Override
				public void run() {
					
					String fullname = fullname().get();
					
					ListEntity list = orm().selectOne(ListEntity.class, listId).get();
					Class<? extends AbsItemEntity> dstItemClass = (Class<? extends AbsItemEntity>) list.behavior().getEntityClass();
					// The fullname must match exactly, the same as the = used in findInList.
					orm().delete( dstItemClass, "list_id = ? AND fullname = ?", new Object[]{listId, fullname}).awaitSafe();
					
					orm().notifyDataChange( getUri() );
					
					String details = getClass().getSimpleName() + " > " + dstItemClass.getSimpleName();
					Analytics.trackAction("UI Action", "Delete item", details);
				}
			});
	}
	
	
	protected Promise<?> removeFromLists(final List<Long> listIds) {
		String name = "Remove item from list(s)";
		
		return 
			orm().save(new RenvaTro.TransactionRunnable<Boolean>(name) {
				@Override public void run() {
					for(long listId: listIds) {
						AbsItemEntity.this.removeFromList(listId);	
					}
				}
			});
	}
	
	
	/**
	 * Both parts run from one transaction: copies to newly selected lists are started before
	 * removals from newly unselected ones, and observers of this item are notified at the end.
	 */
	public Promise<Boolean> distributeToLists(final List<Long> newSelected, final List<Long> newUnselected) {
		String transactionName = "Copy/remove item to/from list(s)";
		final AbsItemEntity item = this; 
		return
			orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(transactionName) {
				@Override public void run() {
					
					MightyLog.i("Distribute item [%s]: add to %s, remove from: %s", item, newSelected, newUnselected);
					
					item.copyToLists(newSelected);
					item.removeFromLists(newUnselected);
					
					orm().notifyDataChange(item);
				}
			});
	}
	
	
	/**
	 * Quantity taken from the secondary source when afterCopiedFields computes the copy's
	 * quantity.
	 */
	protected float getQtyAfterCopy() {
		return getFieldFloat( "quantity" );
	}
	
	/**
	 * The base type never recomputes the quantity, so afterCopiedFields does nothing unless this
	 * returns true.
	 */
	protected boolean isUpdateQuantityAfterCopy(AbsItemEntity dst, AbsItemEntity src) {
		return false;
	}
	
	
	/**
	 * The base type returns the same field set whatever the target is. distributeFieldsFromItem
	 * intersects it with the target's own set.
	 */
	public String[] getCopyFields(AbsItemEntity dstItem) {
		return HISTORY_AND_LINK_COPY_FIELDS;
	}
	
	
	/**
	 * Only where price comparison is allowed. The row then shows if any of three things holds: the
	 * feature is disabled (a trial message), the user setting forces the row, or there are other
	 * items to compare with.
	 */
	protected boolean isShowPriceCompareWrapper() {
		if( features().isPriceCompareAllowed() ) {
			boolean trialMessage = !Features.priceCompare().enabled();
			boolean forced = SettingsWrapper.isShowPriceCompareRow();
			boolean otherItems = cache().priceCompareDetails().isOtherItemsToCompareWith(); 
			
			return trialMessage || forced || otherItems;
		} else {
			return false;
		}
	}	
	
	
	@Override
	public void onFieldChanged(String name, String oldValue, String value) {
		super.onFieldChanged(name, oldValue, value);
	}	
	
	
	protected boolean isShowDueDateColor() {
		return features().isExpiryDate();
	}
	
	
	/**
	 * Red once the due date has passed. Yellow within the 3 days (259,200,000 ms) before it: due
	 * in 2 days gives yellow. Otherwise, or with the expiry feature off, the result is
	 * transparent.
	 */
	protected int getDueDateListViewRowColor() {
		int color = Color.TRANSPARENT;
		
		if(features().isExpiryDate()) {
			boolean hasDueDate = !field("due_date").isNull();
			if(hasDueDate) {
				Date when = FormatHelper.parseDbDate( this.getField("due_date") );
				long now = System.currentTimeMillis();
				boolean isExpired = now > when.getTime();
				boolean isAlmostExpired = now > when.getTime() - 1000L * 60 * 60 * 24 * 3;
				
				if( isExpired )
					color = Color.RED;
				else 
				if(isAlmostExpired) 
					color = Color.YELLOW;  
			}
		}
		return color;
	}


	/**
	 * Uses the same red and yellow thresholds as the list row color, but returns theme attributes
	 * and does not check the expiry feature.
	 */
	protected int getDueDateFieldBackground() {
		boolean hasDueDate = !field("due_date").isNull();
		int expiryBackground = R.attr.editLeftAreaBackground;
		if(hasDueDate) {
			Date when = FormatHelper.parseDbDate( this.getField("due_date") );
			long now = System.currentTimeMillis();
			boolean isExpired = now > when.getTime();
			boolean isAlmostExpired = now > when.getTime() - 1000L * 60 * 60 * 24 * 3;
			
			if( isExpired )
				expiryBackground = R.attr.editRedAreaBackground;
			else 
			if(isAlmostExpired) 
				expiryBackground = R.attr.editYellowAreaBackground;
		}
		return expiryBackground;
	}
	
	
	/**
	 * Hook called by formatCommentsInList. Whatever it appends to tokens shows up as extra lines
	 * after the comments, coupon and generic-name lines.
	 */
	protected void onShowCommentsInList(List<String> tokens) {
		
		if( features().isExpiryDate() ) {
				
			if( dueDate().isNull() ) return;
			Date when = dueDate().getDate();
			// A due date already in the past shows the "expired" title instead of the date and
			// time.
			boolean isExpiredReminder = when.getTime() < System.currentTimeMillis();
			String s = (isExpiredReminder ? Rx.string(R.string.title_expired) : FormatHelper.formatDateTime(when));
			String reminderString = Rx.string(getDueDateTitleResId()) + ": " + s;
			tokens.add(reminderString);
		}
		
		if(features().canBePostponed() && field("is_postponed").getBool()) {
			tokens.add( Rx.string(R.string.title_postponed) );
		}
	}
	
	
	public Promise<EntityList<ListEntity>> selectDestinationLists() {	
		return orm().listService().selectListsWithFilter( 13 );
	}
	
	
	public EntityList<ListEntity> selectShoppingListsOfThisItemByFullName() {
		return orm().listService().selectListsOfItemByFullname(fullname().get(), ListTypeModel.LISTTYPES_SHOPPING_AND_MASTER);
	}
	
	
	/**
	 * Lists are first found through the fullname lookup, then the item's own list_id is filtered
	 * out. A missing list_id becomes 0, so no list is filtered out.
	 */
	public Promise<EntityList<ListEntity>> selectOtherShoppingListsOfThisItemByFullName() {
		final long exceptId = listId().getLong(0);
		return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<ListEntity>>("Select other shopping lists of an item") {
			@Override public void run() {
				EntityList<ListEntity> result = selectShoppingListsOfThisItemByFullName()
						.findAll(new EntityList.SimpleMatcher<ListEntity>() {
							@Override public boolean isMatching(ListEntity list) {
								return list.getId() != exceptId;
							}
						});
				promise().set(result);
			}
		});
	}
	
	
	/**
	 * Calculated check field. It shows "1" when the destination listing has an item with the same
	 * fullname. Setting it copies the item to the destination list or removes it from there. Both
	 * get and set must run on the UI thread.
	 */
	class DestinationCheckField extends EntitySweetField {

		private String isCheckedValue;

		public DestinationCheckField(Entity entity, String field) {
			super(entity, field);
			this.setIsCalculated(true);
		}
		
		@Override
		public String get() {
			
			ThisApp.shouldBeUIThread();
			
			String isCheckedValue;
			
			// Once set locally, the cached value wins over the destination listing. That keeps the
			// checkbox steady while the background copy or removal is still in progress.
			if( this.isCheckedValue != null ) {
			
				isCheckedValue = this.isCheckedValue;
			
			} else {
				
				AbsItemEntity listedItem = (AbsItemEntity) destinationListing().find("fullname", AbsItemEntity.this.fullname().get());
				isCheckedValue = (listedItem == null ? "0" : "1");
			}
			return isCheckedValue;
		}
		
		@Override
		public void set(String newValue) {
			ThisApp.shouldBeUIThread();
			
			String oldValue = this.get();
			isCheckedValue = newValue;
			
			onFieldChanged(fieldName, oldValue, newValue);

			// getBool reads through get(), which now returns the value just assigned, so "1"
			// copies and "0" removes.
			final boolean isCopyEntity = getBool();
			final long entityId = AbsItemEntity.this.getId();
			RenvaTro.TransactionRunnable<?> task = new RenvaTro.TransactionRunnable<Boolean>(isCopyEntity ? "Add item to list" : "Remove item from list") {
				
				@Override public void run() {
					Long destinationListId = cache().destinationListId();
					// The item is reloaded by id with its original class inside the task, so the
					// copy or removal works on a freshly loaded instance.
					AbsItemEntity product = orm().selectOne( originalInstanceClass(), entityId ).get();
					if( isCopyEntity )
						product.copyToList( destinationListId ).awaitSafe();
					else
						product.removeFromList( destinationListId );
				}
			};
			// The task runs only for entities that save automatically. Otherwise only the cached
			// value and the change notification take effect.
			if( isAutoSaveEntity() ) 
				orm().save(task);
		}
	}
	
	
	protected Class<? extends AbsItemEntity> originalInstanceClass() {
		return (Class<? extends AbsItemEntity>) getClass();
	}
	
	
	public boolean isDistributingCheckbox() {
		return cache().hasDestinationList();
	}
	

	/**
	 * Always returns a promise already resolved with null, meaning no destination list.
	 */
	public Promise<Long> selectDestinationListId() {
		return new Promise<Long>().set(null);
	}
	
	@Deprecated
	public EntityList<? extends AbsItemEntity> destinationListing() { return cache().destinationListing(); }

	
	/**
	 * The cast holds because onCreateCache below builds an ItemEntityCache.
	 */
	@Override
	public ItemEntityCache<AbsItemEntity> cache() {
		return (ItemEntityCache<AbsItemEntity>) super.cache();
	}
	
	
	@Override
	public BaseEntity.BaseEntityCache<?> onCreateCache() {
		BaseEntity.BaseEntityCache<AbsItemEntity> cache = new ItemEntityCache<AbsItemEntity>(this);
		return cache;
	}
	
	
	public Promise<EntityList<ProductEntity>> relatedProducts() {
		return orm().select( ProductEntity.class ).where("fullname = ?", new Object[]{ fullname() } ).promise();
	}
	
	
	/**
	 * Collects linked items through the hook, then copies the given values onto each one and saves
	 * it in the current transaction. The base hook collects nothing, so the base type updates
	 * nothing.
	 */
	public void internalUpdateLinkedItems(ContentValues linkedValues) {
		EntityList<AbsItemEntity> linkedItems = new EntityList<AbsItemEntity>();
		internalCollectLinkedItems(linkedItems);
		internalUpdateLinkedItems(linkedItems, linkedValues);
	}
	
	
	protected void internalCollectLinkedItems(EntityList<AbsItemEntity> linkedItems) {
	}
	
	
	protected void internalUpdateLinkedItems(EntityList<AbsItemEntity> linkedItems, ContentValues linkedValues) {
		for(AbsItemEntity e : linkedItems) {
			e.copyFields(linkedValues);
			orm().transaction().save( e );
		}
	}
	
	
	//
	// ---- Service ----
	//
	
	public static class ItemEntityService extends MightyORMService 
							implements ModelFields.ItemModelFields, Entity.DragDropService  {

		/**
		 * Grouping flags read by internalDragDrop. They must match how the dragged listing was
		 * built, with a cart separator, with aisle headers, or both. isSuperlist makes header
		 * drops update list_id instead of aisle_id.
		 */
		public boolean cartSeparator = false;
		public boolean groupByAisles = false;
		public boolean isSuperlist = false;

		public ItemEntityService(RenvaTro swapper) {
			super(swapper);
		}
		
		
		/**
		 * Deletes every ItemEntity with this fullname in any of the given lists in one statement,
		 * and returns the deleted rows.
		 */
		public Promise<EntityList<AbsItemEntity>> removeItemFromLists(final String fullname, final List<Long> listIds) {
			String transactionName = "Remove item from other lists on checkout";
			
			return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<AbsItemEntity>>(transactionName) {
				
				@Override
				public void run() {
					EntityList<AbsItemEntity> result = new EntityList<AbsItemEntity>();
					EntityList<ItemEntity> deleted = orm().delete(ItemEntity.class, 
									"fullname = ? AND list_id IN (??1)", new Object[]{fullname, listIds}).get();
					result.addAll( deleted );
					
					promise().set( result );
				}

			});
		}
		
		
		/**
		 * The list passed in is copied before it changes. The caller's list is reordered at once,
		 * so the UI shows the move right away, while the transaction works from the copy with the
		 * original indices.
		 */
		@Override
		public Promise<Boolean> dragDrop(final EntityList<? extends Entity> listReturn, final int from, final int to) {
			final EntityList<? extends Entity> list = listReturn.copy();
			
			listReturn.dragDrop(from, to);
			
			Class<? extends Entity> type = list.get(from).getClass();
			String transactionName = "Drag-drop " + type.getSimpleName();
			
			return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>(transactionName) {
				@Override
				public void run() {
					internalDragDrop(list, from, to);
				}
			});
		}

		
		/**
		 * Builds a DragDrop model from the listing. Each plain row is added as a record with its
		 * current order_idx. Header rows start groups whose values are applied when an item lands
		 * under them. The four flag combinations give: plain order, checked/unchecked groups
		 * around the cart separator, aisle groups, or aisle groups marked checked or unchecked.
		 */
		protected void internalDragDrop(EntityList<? extends Entity> listing, int fromOriginal, int toOriginal) {
			int from = fromOriginal, to = toOriginal;
			String groupIdFieldName = "aisle_id";

			// groups
			
			boolean isChecked = false;
			
			String updateGroupFieldName = isSuperlist ? "list_id" : "aisle_id";
			
			DragDrop<Entity> dd = new DragDrop<Entity>();
		
			// In cart-separator mode an unchecked group "0" is added ahead of all rows. It is not
			// in the listing, so both indices are shifted by one to match.
			if(cartSeparator && !groupByAisles) {
				
				EntityValues values = new EntityValues();
				values.put( "is_checked", 0L );					
				
				dd.addGroup( "0", values );
				
				++from;
				++to;
			}
			
			for(Entity e: listing) {
				
				if( !cartSeparator && !groupByAisles ) {
					
					dd.addRecord(e, e.orderIdx().getLong(0));
				
				} else if( cartSeparator && !groupByAisles ) {
					
					if( e instanceof ShoppingList.CartSeparatorEntity ) {
						
						EntityValues values = new EntityValues();
						values.put( "is_checked", 1L );					
						
						dd.addGroup( "1", values );

					} else {
						dd.addRecord(e, e.orderIdx().getLong(0));
					}
					
				} else if( !cartSeparator && groupByAisles ) {
					
					if( e instanceof ShoppingList.AisleEntityProjection ) {					
						
						EntityValues values = new EntityValues();
						values.put( updateGroupFieldName, e.field( groupIdFieldName ).get() );
						
						dd.addGroup( e.field( groupIdFieldName ).get(), values );
					} else {
						dd.addRecord(e, e.orderIdx().getLong(0));
					}
				
				} else {
					if( e instanceof ShoppingList.CartSeparatorEntity ) {
						
						// Once the separator has been passed, isChecked stays true, so every later
						// aisle group key ends in "-1" and moving an item there sets is_checked to
						// 1.
						isChecked = true;
						
						EntityValues values = new EntityValues();
						values.put( "is_checked", isChecked ? "1" : "0" );					
						
						dd.addGroup( isChecked ? "1" : "0", values );

					} else if( e instanceof ShoppingList.AisleEntityProjection ) {
						
						EntityValues values = new EntityValues();
						values.put( updateGroupFieldName, e.field( groupIdFieldName ).get() );
						values.put( "is_checked", isChecked ? "1" : "0" );					
						
						dd.addGroup( String.format("%s-%s", e.field( groupIdFieldName ).get(), isChecked ? "1" : "0"), values );

					} else {
						dd.addRecord(e, e.orderIdx().getLong(0));						
					}
				}				
			}
			
			dd.dragDrop(from, to);

			// New order_idx values from the model are written to every entity it reports as
			// changed.
			Map<Entity, String> orderIdxChanges = dd.resultOrderIdxValuesString();
			for(Map.Entry<Entity, String> rec : orderIdxChanges.entrySet()) {
				Entity e = rec.getKey();
				e.field( "order_idx" ).set( rec.getValue() );
			}
			
			Entity e = dd.id;
			// When dd.id and the result update values are both non-null, the group values (aisle,
			// list or checked state) are copied onto that entity and it is saved in this
			// transaction.
			if( e != null && dd.resultUpdateValues() != null ) {			
				EntityValues updateValues = dd.resultUpdateValues();
				e.copyFields( updateValues );
				orm().transaction().save( e );
			}										
		}
		
		
		/**
		 * A favorite from the current favorites list maps to the current list. Otherwise it maps
		 * to its favorites list's parent. When that parent id is 0 or less, the fallback query
		 * runs, and the value stays 0 or less if the query also finds nothing.
		 */
		public Promise<Long> shoppingListForFavoriteEntity(final FavoriteItemEntity favEntity) {
			return
				orm().inTransaction(new MightyORM.MightyTransactionRunnable<Long>("") {
					@Override
					public void run() {
						long listId = favEntity.getFieldLong( "list_id" ); 
						long parentListId;
						if(listId == orm().currentFavoritesListId()) {
							parentListId = orm().currentListId();
						} else {
							ListEntity favList = orm().selectOne(ListEntity.class, listId).get();
							parentListId = favList.parentId().getLong(0);
							if(parentListId <= 0) {
								// Fall back to another non-system list that is not a favorites parent.
								Object[] params = new Object[] {"favorites", ModelFields.ListTypeModelConsts.LISTTYPES_SHOPPING_AND_MASTER};
								ListEntity aList = orm().selectOne( ListEntity.class,
										
										"_id NOT IN (" +
										"\t\tSELECT parent_id FROM lists " + 
										"\t\tWHERE listtype = ?" +
										"          AND parent_id IS NOT NULL" +
										")" +
										"   AND listtype IN (??1) " +
										" AND is_system = 0 ",
										
								params).get();
								
								if(aList != null) {
									parentListId = aList.getId();
								}
							}
						}
						promise().set(parentListId);
					}
				});
		}
		
		
		/**
		 * Distinct non-null generic names for the current account, sorted, each exposed under the
		 * column name "name".
		 */
		public Promise<EntityList<QueryEntities.GenericNameEntity>> selectGenericNames() {
			return orm().rawQuery(
					QueryEntities.GenericNameEntity.class, 
					"SELECT DISTINCT generic_name AS name FROM items" +
					" WHERE generic_name IS NOT NULL" +
					"   AND account_id = ?" +
					" ORDER BY generic_name "
				).where(new Object[]{ orm().accountId() }).promise();
		}
		
		
		/**
		 * Parameters are bound in the order the SQL constant expects: the "favorites" list type,
		 * the fullname, then the account id.
		 */
		public Promise<EntityList<QueryEntities.ListSpecificFavoriteEntity>> selectListSpecificFavoriteEntity(String fullname) {
			String sql = SQLs.select_list_specific_favorites_by_fullname_or_generic_name;
			Object[] params = new Object[]{ "favorites", fullname, orm().accountId() };
			return orm().rawQuery(QueryEntities.ListSpecificFavoriteEntity.class, sql).where(params).promise();
		}
		
		
		/**
		 * "Milk" with details "2%" gives "Milk\n2%". Null or empty details give the name alone.
		 */
		static public String concatFullname(String name, String details) {
			return !TextUtils.isEmpty(details) ? name + "\n" + details : name; 
		}

		
		/**
		 * The unchecked cast lets any Entity class be requested. A null parentId leaves the parent
		 * field as the new entity has it.
		 */
		public Promise<AbsItemEntity> createNewItem(final String fullname, final Long parentId, final Class<? extends Entity> itemClass) {
			
			return orm().newEntity((Class<AbsItemEntity>)(Class)itemClass, new RenvaTro.EntityCreator<AbsItemEntity>() {
				@Override
				public void populate(AbsItemEntity entity) {
					entity.fullname().set(fullname);
					if(parentId != null) entity.parentId().set( parentId );
				}});
		}
		
		/**
		 * Matches with LIKE instead of =, so SQLite LIKE rules apply: ASCII letters match
		 * regardless of case, and % or _ in the fullname act as wildcards.
		 */
		@Deprecated
		public Promise<AbsItemEntity> findItemInList(final String fullname, final long listId) {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<AbsItemEntity>("Find item in list") {
				@Override
				public void run() {
					
					ListEntity list = orm().selectOne( ListEntity.class , listId).get();
					Class<? extends AbsItemEntity> dstItemClass = (Class<? extends AbsItemEntity>) list.behavior().getEntityClass();
					
					AbsItemEntity item = orm().selectOne(dstItemClass, "list_id = ? AND fullname LIKE ?", 
							new Object[]{listId, fullname}).get();
					promise().set(item);
				}
			});
		}

	}
	
	
	/**
	 * Finds items whose prices can be compared with a given item: same comparison name, same
	 * account, and lists of the types that item reports.
	 */
	public static class PriceCompareService extends RenvaTroService {
		
		public PriceCompareService(RenvaTro swapper) {
			super(swapper);
		}

		
		/**
		 * Passes 0 as the id to exclude.
		 */
		public EntityList<AbsItemEntity> selectComparableItems(AbsItemEntity item) {
			return selectComparableItems(item, 0L);
		}
		
		
		/**
		 * The comparison name is the generic name when there is one, otherwise the fullname. The
		 * SQL applies the same rule to each row. So an item with generic name "milk" matches rows
		 * whose generic name is "milk", and rows with no generic name whose fullname is "milk".
		 * The query is made against the item's runtime class.
		 */
		public EntityList<AbsItemEntity> selectComparableItems(AbsItemEntity item, long exceptId) {
			
			String fullname = item.fullname().get();
			String genericName = item.genericName().get();
			if(fullname == null) fullname = "";
			if(genericName == null) genericName = "";
			
			String compareName = GenericUtils.pickFirstNotEmpty(genericName, fullname);
			long accountId = item.accountId().getLong(0);
			
			String sql = 
					"CASE WHEN LENGTH(generic_name) > 0 THEN generic_name ELSE fullname END = ?" +
					" AND _id <> ?" +
					" AND list_id IN (" +
					"\tSELECT _id FROM lists WHERE listtype IN (??1) AND account_id = ? " +
					") ";

			Object[] params = new Object[]{ compareName, exceptId, item.getComparableListTypes(), accountId }; 
			return (EntityList<AbsItemEntity>)(EntityList)orm().select(item.getClass()).where( sql, params).get();
		}
	}
}
