package com.fentavik.grocery.models;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.UIHelper;

import java.util.Date;

/**
 * Pantry items track stock levels: quantity as on-hand, target_qty as a full stock, and
 * consumption_rate with start_date to estimate usage over time.
 */
public class PantryItemModel extends AbsSelectableItemModel {
	public static final String TYPE_NAME = "pantries";
	public static final String CALC_TARGET_QTY_TEXT = "calc_target_qty_text";
	public static final String CALC_CONSUMPTION_RATE_TEXT = "calc_consumption_rate_text";	
	
	public PantryItemModel() {
		setFieldFormatting("target_qty", "float");
		setFieldFormatting("consumption_rate", "float");
		setFieldFormatting("start_date", "date");
	}

	@Override
	protected String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public String getParentFieldName() {
		return "list_id";
	}
	
	@Override
	public AbsListingModel getParentModel() {
		return new PantryListModel();
	}	
	
	@Override
	protected long getDefaultParentId() {
		return PantryListModel.systemPantryListId();
	}
	
	@Override
	protected String getCheckResource(boolean isChecked) {
		// Unchecked pantry items use the plain empty check drawable rather than the shared
		// resource string.
		return isChecked ? UIHelperMG.getCheckResourceString(true) : String.valueOf(R.drawable.check_empty);
	}
	
	@Override
	public ItemModelFeatures features() {
		ItemModelFeatures features = super.features();
		// control of specific gui elements
		features.isPriceCompare = false;
		features.isLinkingSupported = false;
		features.isShowLinkButton = true;
		features.isCouponUI = false;
		// Pantry lists never show the done/open separator.
		features.isForceNoSeparator = true;
		features.isDoneItemStrikeout = false;
		features.isPantryFields = true;
		features.isAutomaticPicks = false;
		return features;
	}
	
	@Override
	public void onPopulateBindings(DataSetBinding bindings) {
		super.onPopulateBindings(bindings);
		bindings.addBinding(CALC_TARGET_QTY_TEXT, R.id.EditTextTargetQty);
		bindings.addBinding(CALC_CONSUMPTION_RATE_TEXT, R.id.EditTextConsumptionRate);
		bindings.addBinding("start_date", R.id.EditTextStartDate);
		bindings.addBinding("calc_is_estimate_qty_resid", R.id.ImageButtonEstimateQuantity);
	}		
	
	@Override
	public void bindEditActivity(DataSetBinding bindings,
			Activity activity) {
		super.bindEditActivity(bindings, activity);
		// hides price
		UIHelper.showView(activity, R.id.CouponTableRow, false);
		UIHelper.showView(activity, R.id.SearchTableRow, false);
		UIHelper.showView(activity, R.id.UnitPriceWrapper, false);
		// show target qty and estimating qty
		UIHelper.showView(activity, R.id.TargetQtyWrapper, true);
		UIHelper.showView(activity, R.id.EstimatingQtyTableRow, true);
		boolean showEstimateQtyControls = isShowStockSlider();
		UIHelper.showView(activity, R.id.EstimatedQtySliderWrapper, showEstimateQtyControls);
		// set slider position
		UIHelper.setProgress(activity, R.id.EstimatedQtySlider, getStockPercent());
		// highlight slider
		UIHelperMG.showFieldHighlight(activity, R.id.StockWrapper, isHighlightQtySlider(), Color.RED);
		// highlight targetqty
		UIHelperMG.showFieldHighlightRight(activity, R.id.TargetQtyWrapper, isHighlightTargetQty());
	}

	@Override
	public void bindView(DataSetBinding bindings, View rowView, boolean isEditMode) {
		super.bindView(bindings, rowView, isEditMode);
		boolean isHighlightStock = isHighlightQtySlider();
		View wrapper = rowView.findViewById(R.id.StockWrapper);
		if (wrapper != null) {
			UIHelper.showView(wrapper, isShowStockSlider());
			if (isHighlightStock) {
				wrapper.setBackgroundColor(Color.RED);
			}
			else {
				// Clears any red highlight left over from a recycled row view.
				wrapper.setBackgroundDrawable(null);
			}
		}
		// set stock holdings/ what is left
		UIHelper.setProgress(rowView, R.id.StockProgressBar, getStockPercent());
	}			
	
	@Override
	public String onGetFieldValue(DataSet dataset, String fieldName, String value) {
		String result;
		if (CALC_TARGET_QTY_TEXT.equals(fieldName)) {
			result = getFormatter().formatTargetQtySection();
		}
		else {
			if (CALC_CONSUMPTION_RATE_TEXT.equals(fieldName)) {
				result = DetailsFormatter.formatConsumptionRate(
						dataset.getFieldFloat("consumption_rate"));
			}
			else {
				result = super.onGetFieldValue(dataset, fieldName, value);
			}
		}
		return result;
	}
	
	@Override
	public String onFormatValue(DataSet dataset, String fieldName, String value) {
		String result;
		if ("calc_price_text".equals(fieldName)) {
			result = formatPriceSection();
		}
		else {
			// formatting estimated quantity
			if ("quantity".equals(fieldName)) {
				result = super.onFormatValue(dataset, fieldName, value);
				if (hasEstimatedQty()) {
					result = DetailsFormatter.estimatedMark() + FormatHelper
							.formatFloat(getEstimatedQty());
				}				
			}
			else {
				result = super.onFormatValue(dataset, fieldName, value);
			}
		}
		return result;
	}
	
	@Override
	protected boolean onFieldChanged(DataSet dataset, String fieldName, 
			String oldValue, String newValue) {
		// super.onFieldChanged is called twice here; the second call decides the return value.
		if ("quantity".equals(fieldName)) {
			// on actual update of quantity we 
			// must reset any prior estimations
			if (super.onFieldChanged(dataset, fieldName, oldValue, newValue)) {
				// the calculated stock level
				float entered = FormatHelper.parseFloat(newValue, 0f);
				// update
				setEstimatedQty(entered);
			}
		}
		return super.onFieldChanged(dataset, fieldName, oldValue, newValue);
	}	
	
	/**
	 * Days since start_date; with atLeastOneDay set, zero or negative becomes 1 so it is safe to
	 * divide by.
	 */
	public float numberOfDaysSincePurchase(boolean atLeastOneDay) {
		Date startDate = FormatHelper.parseDbDate(getField("start_date"));
		float result = GenericUtils.daysBetweenDates(startDate, new Date());
		if (atLeastOneDay && result <= 0) {
			result = 1f;
		}
		return result;
	}	
	
	@Override
	protected DetailsFormatter getFormatter() {
		DetailsFormatter f = super.getFormatter();
		// format quantity as is to show stock level only
		f._formatQtyAsIs = true;
		// set estimation
		f._estimatedQty = getEstimatedQty();
		return f;
	}

	@Override
	protected String formatPriceSection() {
		return null;
	}	
	
	@Override
	public void changeQuantity(boolean increase) {
		if (!hasTargetQty()) {
			super.changeQuantity(increase);
		}
		else {
			// Each step moves stock by 20 percent of the target, clamped to 0..100. For example,
			// 90 with increase gives 100.
			int sliderPerc = 20;
			int perc = getStockPercent();
			int sign = increase ? 1 : -1;
			int newPerc = Math.min(Math.max(
					(perc + sign * sliderPerc), 0), 100);
			setStockPercent(newPerc);
		}
		
	}	
	
	/**
	 * Copy a pantry item to shopping list and try and connect
	 * the specie item from either favorites or products
	 */
	@Override
	public long copyToShoppingList(long id, long listId, boolean isUpdateQtyInDuplicates) {
		// 	the pantry item to copy
		AbsItemModel pi = newInstance();
		pi.open(id);
		try {
			// name to find
			String fullname = pi.getFullNameOrGenericName();
			// Resolves the source item by name: a favorite from this list's favorites first, then
			// a searchable product, and falls back to a plain copy when neither is found.
			LocatorOfSourceItemForPantry l = new LocatorOfSourceItemForPantry(fullname, listId) {
				@Override
				public void onFoundFavorite(FavoriteItemModel favorites) {
					result = favorites.copyItemToShoppingList(
							favorites, listId, isUpdateQtyInDuplicates);
				}
				@Override
				protected void onFoundProduct(ProductModel products) {
					result = products.copyItemToShoppingList(
							products, listId, isUpdateQtyInDuplicates);
				}		
				@Override
				protected void onNothingFound() {
					result = PantryItemModel.super.copyToShoppingList(
							id, listId, isUpdateQtyInDuplicates);
				}
			};
			// kicks off the search which is by strict name
			l.start();
			return l.result;
		}
		finally {
			// Closed even when the lookup throws.
			pi.close();
		}
	}	
	
	/**
	 * Returns null when target_qty or start_date is null. For example, a target of 10 after 4 days
	 * gives a rate of 2.5 per day.
	 */
	public Float calcEstimatedConsumptionRate() {
		Float result = null;
		if (!isNullField("target_qty") && !isNullField("start_date")) {
			float targetQty = getFieldFloat("target_qty");
			float numberOfDays = numberOfDaysSincePurchase(true);
			if (numberOfDays > 0) {
				result = targetQty / numberOfDays;
			}
		}
		return result;
	}
	
	@Override
	public void copyFieldsToItemOfShoppingList(DataSet srcItem, AbsItemModel dstItem) {
		// copy fields
		dstItem.copyFieldsUnsafe(srcItem, AbsItemModel.PANTRY_COPY_FIELDS);
		// the quantity to buy is the target level
		if (!srcItem.isNullField("target_qty")) {
			float targetQty = srcItem.getFieldFloat("target_qty");
			// Target level as the amount to buy. For example, a target of 6 means buy 6,
			// regardless of current stock.
			dstItem.setField("quantity", targetQty);
		}
	}	
	
	@Override
	public String[] getAcceptableFields() {
		return AbsItemModel.PANTRY_COPY_FIELDS;
	}
	
	@Override
	public boolean isEstimateQuantity() {
		// Estimation is on exactly when start_date is set, so clearing the date turns it off.
		return !isNullField("start_date");
	}
	
	@Override
	public void setIsEstimateQuantity(boolean value) {
		if (value) {
			// keeps track of since when qty was update
			setField("start_date", FormatHelper.formatDbDate());
		}
		else {
			setField("start_date", null);
		}
	}		
	
	public boolean hasTargetQty() {
		return !isNullField("target_qty");
	}

	public boolean isShowStockSlider() {
		return hasTargetQty();
	}	
	
	public boolean isHighlightQtySlider() {
		// Below 30 percent of the target counts as low stock.
		return getStockPercent() < 30;
	}
	
	private boolean isHighlightTargetQty() {
		return isEstimateQuantity() && !hasTargetQty();
	}	
	
	public int getStockPercent() {
		float qty = getFieldFloat("quantity");
		Float estQty = getEstimatedQty();
		if (estQty != null) {
			qty = estQty;
		}
		float tQty = getFieldFloat("target_qty");
		// A zero or negative target falls back to 1, so stock percent equals quantity times 100,
		// clamped.
		if (tQty <= 0) {
			tQty = 1f;
		}
		float stockPerc = qty / tQty * 100f;
		return Math.max(0, Math.min(100, Math.round(stockPerc)));
	}	
	
	public void setStockPercent(int percent) {
		float targetQty = getFieldFloat("target_qty");
		if (targetQty <= 0) {
			return;
		}
		if (percent >= 0 && percent <= 100) {
			// Sets quantity to a share of the target. For example, 40 percent of a target of 5
			// gives 2.
			float newStockValue = percent * targetQty / 100;
			// update the quantity
			setQuantity(newStockValue);
		}
	}
	
	/**
	 * Needs target, start date and rate, otherwise null. Before one day has passed it returns the
	 * target. Otherwise it is the target minus rate times days, rounded to 0.1 and never below 0.
	 * For example, 10 - 1.5*3 gives 5.5.
	 */
	public Float getEstimatedQty() {
		Float result = null;
		if (!isNullField("target_qty") && 
				!isNullField("start_date") && 
				!isNullField("consumption_rate")) {
			float targetQty = getFieldFloat("target_qty");
			float rate = getFieldFloat("consumption_rate");
			float days = numberOfDaysSincePurchase(false);
			if (days < 1) {
				// not applicable until next day
				result = targetQty;
			}
			else {
				result = FormatHelper.round(targetQty - rate * days, .1f);
				result = Math.max(0f, result);
			}
		}
		return result;
	}

	public boolean hasEstimatedQty() {
		return getEstimatedQty() != null;
	}
	
	// update consumption rate or quantity given an estimation input
	public void setEstimatedQty(float stockValue) {
		// only with a target quantity and estimation enabled
		if (!hasTargetQty() || !isEstimateQuantity()) {
			return;
		}
		float targetQty = getFieldFloat("target_qty");
		float days = numberOfDaysSincePurchase(false);
		// if enter a quantity above target qty then is new qty
		startTransaction();
		try {
			// A value at or above the target restarts the cycle: today's date and a new target.
			if (stockValue >= targetQty) {
				setField("start_date", FormatHelper.formatDbDate());
				setField("target_qty", stockValue);
			}
			else {
				// else it is a based on a rate
				// at least one day
				if (days < 1f) {
					// must rewind to yesterday
					Date start = new Date(System.currentTimeMillis() - 86400000L);
					setField("start_date", FormatHelper.formatDbDate(start));	
					days = 1f;
				}
				// calculate the rate from consuming some amounts over some days
				float rate = (targetQty - stockValue) / days;
				// keep updated rate
				setField("consumption_rate", rate);
			}
		}
		finally {
			// Commits in finally, so fields already set are saved even if a later step throws.
			commit();
		}
	}	

	
	/**
	 * Provide a type safe way to reconnect a pantry item back to 
	 * its source of favorite or products
	 */
	public static class LocatorOfSourceItemForPantry {
		/**
		 * Return the result of the operation of reconnection and adding
		 * the item from pantry to shopping list
		 */
		public long result;
		private String _fullname;
		long _dstListId;
		
		public LocatorOfSourceItemForPantry(String fullname, long dstListId) {
			_fullname = fullname;
			_dstListId = dstListId;
		}

		/**
		 * Stops at the first match, so only one callback ever runs. Each model is closed before
		 * the next lookup.
		 */
		public void start() {
			// first we lookup Favorites for this shopping list
			long favListId = ListModel.getFavoritesListIdForList(_dstListId);
			FavoriteItemModel model = new FavoriteItemModel();
			// A non-empty generic_name takes precedence over fullname in the match.
			model.open("CASE WHEN LENGTH(generic_name) > 0 THEN generic_name ELSE fullname END = ? " +	// matched by name or generic name
					" AND list_id = ?",		// filtered by the same shopping list context 
					new String[] {
						_fullname, String.valueOf(favListId) });
			try {
				if (model.getCount() > 0) {
					// found favorite
					onFoundFavorite(model);
					// alls done
					return;
				}
			}
			finally {
				model.close();
			}
			// then we try and find global products
			ProductModel products = new ProductModel();
			products.open("CASE WHEN LENGTH(generic_name) > 0 THEN generic_name ELSE fullname END = ? " +
					" AND is_searchable = 1", 		// the product is searchable
					new String[] { _fullname });
			try {
				if (products.getCount() > 0) {
					onFoundProduct(products);
					// all done
					return;
				}
			}
			finally {
				products.close();
			}
			// signal we could not find any
			onNothingFound();
		}

		// callbacks
		
		public void onFoundFavorite(FavoriteItemModel favorites) {
		}

		protected void onFoundProduct(ProductModel products) {
		}
		
		protected void onNothingFound() {
		}		
	}

}
