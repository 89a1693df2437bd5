/*
 * A pantry item whose quantity can be read as an estimate rather than a stored count. When
 * start_date, target_qty and consumption_rate are all set, reading quantity yields target minus
 * rate times the days since start_date, and writing quantity back-solves a new rate or resets the
 * anchor date. The stock percent, reorder and overage checks, and the formatting, build on that
 * estimate. The nested PantryService finds the system pantry list and merges checked shopping-list
 * items into pantry items, and its copyToPantryFromList must run inside a transaction.
 */
package com.fentavik.grocery.entities.distribution;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.DetailsFormatter;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.PantryListEntity;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyDateUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.Timing;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PantryItemEntity extends AbsDistributableItemEntity implements ModelFields.PantryModelCalcFields, Entity.SyncWithCloud {
	public static final String TYPE_NAME = "pantries";
	
	
	/**
	 * Declares the storage formats of the three numeric estimate fields and the anchor date.
	 */
	public PantryItemEntity(RenvaTro orm) {
		super(orm);

		setFieldFormatting("target_qty", "float");
		setFieldFormatting("reorder_qty", "float");
		setFieldFormatting("consumption_rate", "float");
		setFieldFormatting("start_date", "date");
	}
	
	
	@Override
	public Class<? extends ListEntity> getParentClass() {
		return PantryListEntity.class;
	}
	@Override
	protected Long getDefaultParentId() {
		// New pantry items default to the list chosen by PantryService.systemPantryListId.
		return orm().pantryService().systemPantryListId();
	}
	
	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public ItemModelFeatures createFeatures() {
		ItemModelFeatures f = super.createFeatures();
		f.isPriceCompare = false;
		f.isLinkingSupported = false;
		f.isShowLinkButton = true;
		f.isCouponUI = false;
		f.isForceNoSeparator = true;
		f.isDoneItemStrikeout = false;
		f.isPantryFields = true;
		f.isAutomaticPicks = false;
		f.isSourcePickListAndFavorites = true;
		f.isShowNumberOfDestinationLists = true;
		f.isShowAlarmDateTimeFields = true;
		f.isSyncWithCloud = true;
		f.isSelectAll = false;
		f.isListStats = true;
		return f;
	}

	
	public SweetField startDate() {
		return field("start_date");
	}
	public SweetField consumptionRate() {
		return field("consumption_rate");
	}

	
	@Override
	public boolean isEstimateQuantity() {
		// Estimate mode is defined solely by a non-null start_date, with no separate flag column.
		return !startDate().isNull();
	}

	
	@Override
	public void setIsEstimateQuantity(boolean value) {
		// Turning it on anchors estimation at today, and turning it off clears the anchor, so
		// getEstimatedQty returns null from then on.
		startDate().set(value ? FormatHelper.formatDbDate() : null);
	}
	

	public SweetField targetQty() {
		return field("target_qty");
	}
	
	public boolean hasTargetQty() {
		// A null target and a target of zero or less both count as no target.
		return !targetQty().isNull() && targetQty().getFloat(0) > 0;
	}
	
	@Override
	protected SweetField fieldInstance(String field) {
		// Reads of quantity return the estimate whenever getEstimatedQty can compute one, and fall
		// back to the stored value otherwise. Writes store the value and then pass it to
		// setEstimatedQty, so entering "4" against a target of 10 after 3 days sets the rate to 2.
		if ("quantity".equals(field)) {
			return new EntitySweetField(this, field) {
				@Override
				public String get() {
					String v = null;
					if (hasEstimatedQty()) {
						v = String.valueOf(getEstimatedQty());
					}
					else {
						v = super.get();
					}
					
					return v;
				}

				@Override
				public void set(String value) {
					super.set(value);

					float entered = FormatHelper.parseFloat(value, 0);
					setEstimatedQty(entered);
				}
				
			};
		}
		else
		if ("consumption_rate".equals(field)) {
			return new EntitySweetField(this, field) {
				@Override
				public void set(String newValue) {
					super.set(newValue);
				}
			};
		}

		return super.fieldInstance(field);
	}
	
	
	@Override
	public void onFieldChanged(String field, String oldValue, String value) {
		super.onFieldChanged(field, oldValue, value);
		
		String[] estimatesFields = new String[] {"start_date", "target_qty", "consumption_rate"};
		// Only the three inputs of getEstimatedQty trigger the quantity default, and other fields
		// get just the superclass handling.
		boolean isTouchedEstimatesField = Arrays.asList(estimatesFields).contains(field);
		if (isTouchedEstimatesField) {
			ensureFieldValue("quantity", "1");
		}
	}
	
	
	@Override
	protected DetailsFormatter getFormatter() {
		// _estimatedQty may be null when the estimate inputs are incomplete.
		DetailsFormatter f = super.getFormatter();
		f._target_qty = getFieldFloat("target_qty");
		f._reorder_qty = getFieldFloat("reorder_qty");
		f._formatQtyAsIs = true;
		f._estimatedQty = getEstimatedQty();
		return f;
	}
	
	
	@Override
	public String format(String field, String value) {
		String ret = null;
		
		if ("calc_price_text".equals(field)) {
			ret = formatPriceSection();
		}
		else
		if ("quantity".equals(field)) {
			ret = super.format(field, value);
			// An available estimate replaces the plain formatting and is prefixed with the
			// estimated mark.
			if (hasEstimatedQty()) {
				ret = DetailsFormatter.estimatedMark() + FormatHelper.formatFloat(getEstimatedQty());
			}
		}
		else
		if ("calc_target_qty_text".equals(field)) {
			ret = getFormatter().formatTargetQtySection();
		}
		else
		if ("calc_reorder_qty_text".equals(field)) {
			ret = getFormatter().formatReorderQtySection();
		}
		else
		if ("calc_consumption_rate_text".equals(field)) {
			ret = formatConsumptionRate();
		}
		else {
			ret = super.format(field, value);
		}
		
		return ret;
	}
	
	
	public String formatTargetQty() {
		return getFormatter().formatTargetQtySection();
	}
	
	
	protected String formatConsumptionRate() {
		String value = "";
		float rate = getFieldFloat("consumption_rate");

		// In days-left mode the text is round(qty / rate), so a quantity of 6 at 1.5 per day shows
		// 4. A rate of zero or less uses the rate text instead, which avoids dividing by zero.
		if (SettingsNew.isShowDaysLeft().get()) {
			if (rate <= 0) {
				value = DetailsFormatter.formatConsumptionRate(rate);
			}
			else {
				float qty = hasEstimatedQty() ? getEstimatedQty() : quantity().getFloat(0);
				float days = Math.round(qty / rate);
				value = FormatHelper.formatFloat(days);
			}
		}
		else {
			value = DetailsFormatter.formatConsumptionRate(rate);
		}
		
		return value;

	}
	
	
	@Override
	public String formatReminder() {
		String text = Rx.string(getDueDateTitleResId()) + ": " + getNameForUI();
		return text;
	}
	
	@Override
	public int getDueDateTitleResId() {
		return R.string.title_expiry;
	}
	
	
	@Override
	public String[] getCopyFields(AbsItemEntity dstItem) {
		// Copying into another pantry item carries every pantry field, while other destinations
		// get only the copy subset.
		return dstItem instanceof PantryItemEntity 
				? PANTRY_ALL_FIELDS 
				: PANTRY_COPY_FIELDS
				;
	}
	
	
	@Override
	protected float getQtyAfterCopy() {
		// For a manual-count item with a target, the copied quantity is the shortfall: a target of
		// 10 with 4 on hand gives 6. With no shortfall, the superclass amount applies.
		boolean hasTargetQty = !targetQty().isNull();
		boolean manualEntry = !isEstimateQuantity();
		
		if (hasTargetQty && manualEntry) {
			float qtyDiff = getFieldFloat("target_qty") - getFieldFloat("quantity");
			if (qtyDiff > 0) return qtyDiff;
		}
		
		return super.getQtyAfterCopy();
	}
	
	
	@Override
	protected boolean isUpdateQuantityAfterCopy(AbsItemEntity dst, AbsItemEntity src) {
		// The quantity is updated only when the feature is on, the count is manual and the
		// destination is not a pantry item.
		boolean result = features().isSourcePickListAndFavorites();
		
		if (result)
			result = !isEstimateQuantity();
		
		if (result)
			result = !(dst instanceof PantryItemEntity);
		
		return result;
	}

	
	@Override
	protected AbsItemEntity overrideSourceEntityForCopy(ListEntity dstList) {
		// Copies into a pantry list get a null source override, while other lists use the
		// superclass choice.
		return dstList.isPantry() ? null : super.overrideSourceEntityForCopy(dstList);
	}

	
	public float numberOfDaysSincePurchase(boolean atLeastOneDay) {
		// Passing atLeastOneDay clamps zero or negative spans to 1, so callers can safely divide
		// by the result.
		Date start = FormatHelper.parseDbDate(getField("start_date"));
		Date now = MightyDateUtils.now();
		
		float numberOfDays = (float) GenericUtils.daysBetweenDates(start, now);
		if (atLeastOneDay && numberOfDays <= 0) {
			numberOfDays = 1;
		}
		
		return numberOfDays;
	}
	
	
	@Override
	public String formatPriceSection() {
		return null;
	}
	
	public Float calcEstimatedConsumptionRate() {
		Float result = null;

		// The rate is the target spread over the elapsed days, and days are at least 1. A target
		// of 12 bought 4 days ago gives 3 per day, and a missing target or start date gives null.
		if (!targetQty().isNull() && !startDate().isNull()) {
			float targetQty = getFieldFloat("target_qty");
			float days = numberOfDaysSincePurchase(true);
			if (days > 0) result = targetQty / days;
		}
		
		return result;
	}
	
	public SweetField reorderQty() {
		return field("reorder_qty");
	}
	

	public boolean isHighlightTargetQty() {
		return isEstimateQuantity() && !hasTargetQty();
	}
	
	public boolean isShowStockSlider() {
		return hasTargetQty();
	}
	
	public boolean isNeedToReorder() {
		boolean result = true;

		// With a reorder level set, the rule is quantity at or below it. Without one, the item
		// needs reordering when stock is under 30 percent, so 2 of a target of 10 (20%) qualifies.
		if (!reorderQty().isNull()) {
			float quantity = quantity().getFloat(0);
			float reorder = reorderQty().getFloat(0);
			
			result = quantity <= reorder;
		}
		else {
			if (getStockPercent() >= 30) result = false;
		}

		return result;
	}
	
	
	public boolean isOverageQty() {
		boolean result = false;

		// Without a positive target, nothing counts as overage.
		if (hasTargetQty()) {
			float targetQty = targetQty().getFloat(0);
			float qty = quantity().getFloat(0);
			
			result = qty > targetQty;
		}

		return result;
	}
	
	public boolean isHighlightQtySlider() {
		boolean isHighlight = isNeedToReorder();
		return isHighlight;
	}
	
	public int getStockPercent() {
		// Stock uses the estimate when there is one, treats a target of zero or less as 1, and
		// clamps to 0..100. For example, 3 of 8 gives 37.5, which rounds to 38.
		float qty = getFieldFloat("quantity");
		Float estimatedQty = getEstimatedQty();
		if (estimatedQty != null) qty = estimatedQty;
		float targetQty = getFieldFloat("target_qty");
		if (targetQty <= 0) targetQty = 1;
		int v = Math.max(0, Math.min(100, Math.round(qty / targetQty * 100)));
		return v;
	}
	
	public void setStockPercent(int value) {
		float qty = 0;
		
		float targetQty = getFieldFloat("target_qty");
		// The call is ignored without a positive target or for a percent outside 0..100. The
		// result snaps to the increment, so 45% of 10 with an increment of 1 gives 4.5, which
		// rounds to 5.
		if (targetQty <= 0) return;
		if (value < 0 || value > 100) return;

		qty = value * targetQty / 100;
		
		float inc = getIncrement();
		if (inc > 0) {
			qty = Math.round((qty / inc)) * inc;
		}
		
		quantity().set(Float.valueOf(qty));
	}
	
	
	public Float getEstimatedQty() {
		Float result = null;
		
		// All four checks must pass, otherwise the result is null. On the start day the estimate
		// equals the target. Later it is target minus rate times days, rounded to 0.1 and floored
		// at 0, so a target of 10 at 1.5 per day after 3 days gives 5.5.
		if (hasField("start_date") 
				&& !targetQty().isNull() 
				&& !startDate().isNull() 
				&& !consumptionRate().isNull()
		) {
			float targetQty = getFieldFloat("target_qty");
			float consumptionRate = getFieldFloat("consumption_rate");
			float daysSince = numberOfDaysSincePurchase(false);
			if (daysSince < 1) {
				result = targetQty;
			}
			else {
				float consumptionStats = consumptionRate * daysSince;
				float value = (targetQty - consumptionStats);
				value = FormatHelper.round(value, 0.1f);
				result = Math.max(0, value);
			}
		}

		return result;
	}

	
	public boolean hasEstimatedQty() {
		return getEstimatedQty() != null;
	}
	
	
	public void setEstimatedQty(float entered) {
		// Only acts in estimate mode with a positive target. Entering 4 against a target of 10
		// after 3 days gives a rate of (10 − 4) / 3 = 2.
		if (hasTargetQty() && isEstimateQuantity()) {
			float targetQty = getFieldFloat("target_qty");
			float daysSince = numberOfDaysSincePurchase(false);

			if (entered >= targetQty) {
				// user added new packages, so can reset the anchor date
				setField("start_date", FormatHelper.formatDbDate());
				setField("target_qty", Float.valueOf(entered));
			}
			else {
				if (daysSince < 1) {
					// edited on the same day: move the start date back to yesterday
					setField("start_date", FormatHelper.formatDbDate(MightyDateUtils.yesterday()));
					daysSince = 1;
				}
				// recompute the consumption rate from the days elapsed
				float newRate = (targetQty - entered) / daysSince;
				setField("consumption_rate", Float.valueOf(newRate));
			}
		}
	}
	
	
	/***************************************************
	 * 
	 * Pantry Service
	 *
	 ***************************************************/
	
	public static class PantryService extends MightyORMService {
		/**
		 * A positive value replaces the database lookup in systemPantryListId.
		 */
		public static long _overrideSystemPantryListId = 0;
		
		public PantryService(RenvaTro orm) {
			super(orm);
		}

		
		public EntityList<PantryItemEntity> selectMatchingPantryByFullNameOrGenericName(
				String fullname, String units) {
			// The name may match either fullname or generic_name, and the units may match either
			// units or compare_units. Only items in lists of type pantry are searched.
			String selection = "(fullname = ? OR generic_name = ?) AND (units = ? OR compare_units = ?)"
					+ " AND list_id IN (SELECT _id FROM lists WHERE listtype = ? )"; 
			String[] args = new String[] {fullname, fullname, units, units, "pantry"};
			EntityList<PantryItemEntity> listing = (EntityList<PantryItemEntity>) orm().select(PantryItemEntity.class).where(selection, args).get();
			return listing;
		}
		
		
		public boolean copyToPantryFromList(final long listId) {
			orm().shouldBeInTransaction();
			
			final long pantryListId = systemPantryListId();
			
			// Keys are fullname-units, and when several pantry items share a key the first one
			// returned is kept.
			Map<String, PantryItemEntity> cachedPantry = new HashMap<String, PantryItemEntity>();
			EntityList<PantryItemEntity> pantryItems = (EntityList<PantryItemEntity>) orm().select(PantryItemEntity.class)
					.where("list_id IN (SELECT _id FROM lists WHERE listtype = ?)", new Object[] {"pantry"})
					.get();
			for (PantryItemEntity pe : pantryItems) {
				String fullname = pe.fullname().get();
				String units = pe.units().get();
				String key = fullname + "-" + units;
				if (!cachedPantry.containsKey(key)) {
					cachedPantry.put(key, pe);
				}
			}
			
			EntityList<? extends Entity> listing = orm().shoppingListService().selectCheckedItems(listId);
			for (Entity e : listing) {
				final AbsItemEntity items = (AbsItemEntity) e;
				final String fullname = items.fullname().get();
				final String units = items.units().get();
				String key = fullname + "-" + units;

				float qty = items.quantity().getFloat(0);
				boolean found = cachedPantry.containsKey(key);
				if (!found) {
					// fall back to the compare units, scaling the quantity by package size
					String compareUnits = items.getCompareUnits();
					key = fullname + "-" + compareUnits;
					found = cachedPantry.containsKey(key);
					if (found) {
						// compare_price acts as the package multiplier here: 2 packages with a
						// value of 0.5 become 1 unit, and a value of zero or less leaves the
						// quantity unchanged.
						float compareQty = items.getFieldFloat("compare_price");
						if (compareQty <= 0) compareQty = 1;
						
						qty *= compareQty;
					}
				}

				if (found) {
					if (PantryListEntity.isUpdatePantry()) {
						PantryItemEntity pe = cachedPantry.get(key);
						// An estimated item restarts its cycle. The rate is re-derived from the
						// cycle just ended, the anchor moves to now and the quantity resets to the
						// target.
						if (pe.isEstimateQuantity()) {
							Float consumptionRate = pe.calcEstimatedConsumptionRate();
							if (consumptionRate != null) {
								pe.setField("consumption_rate", consumptionRate);
							}
							pe.setField("start_date", new Date());
							pe.setField("quantity", pe.getField("target_qty"));
						}
						else {
							// Manual items add the bought amount, and zero or negative amounts are
							// skipped.
							if (qty > 0) {
								float currentQty = pe.quantity().getFloat(0);
								pe.quantity().set(Float.valueOf(currentQty + qty));
							}
						}
					}
				}
				else {
					if (PantryListEntity.isAddToPantry()) {
						// Unmatched items become new pantry items in the system pantry list, and
						// the shopped quantity becomes their target.
						orm().newEntity(PantryItemEntity.class, new RenvaTro.EntityCreator<PantryItemEntity>() {
							@Override
							public void populate(PantryItemEntity newEntity) {
								newEntity.setIsCopyOfExistingItem(true);
								newEntity.setField("list_id", Long.valueOf(pantryListId));
								newEntity.copyFieldsUnsafe(items.values(), ModelFields.ItemModelConsts.PANTRY_COPY_FIELDS);
								newEntity.setField("target_qty", items.quantity().get());
							}
						}).get();
					}
				}
				
			}
			
			// The result is true on every path through the loop.
			return true;
		}
		
		
		public long systemPantryListId() {
			// Without an override, the pantry list with the lowest order_idx for the current
			// account is used.
			long id = _overrideSystemPantryListId > 0 
						? _overrideSystemPantryListId 
						: orm().valueOf("SELECT _id FROM lists WHERE listtype = ? "
											+ "  AND account_id = ? ORDER BY order_idx ASC ", 
										new Object[] {"pantry", Long.valueOf(orm().accountId())})
											.getLong(0);
			return id;
		}	
		
		
		public PantryListEntity createPantryList() {
			PantryListEntity pl = orm().newEntity(PantryListEntity.class, new RenvaTro.EntityCreator<PantryListEntity>() {
				@Override
				public void populate(PantryListEntity entity) {
					entity.setName(Rx.string(R.string.title_my_pantry));
				}
				
			}).get();
			return pl;
		}
		
		
		public Promise<Boolean> ensurePantryList() {
			return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Ensure pantry list") {
				@Override
				public void run() {
					long listId = systemPantryListId();
					// An id of zero or less is taken to mean no pantry list exists yet, so one is
					// created.
					if (listId <= 0) {
						createPantryList();
					}
				}
			});
		}

		
		public Promise<Long> doLazyPantryUpdateEstimatedQty() {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<Long>("Update estimated qty in pantry") {
				@Override
				public void run() {
					// Undo is disabled for this bulk rewrite, and each row is written with
					// updateNoUndo.
					transaction().setIsAllowUndo(false);
					
					Timing t = new Timing();
					long counter = 0;
					EntityValues values = new EntityValues();
					EntityList<PantryItemEntity> items = (EntityList<PantryItemEntity>) orm().select(PantryItemEntity.class)
														.where("start_date IS NOT NULL")
														.get();
					for (PantryItemEntity e : items) {
						values.clear();
						// The value is read through the entity's quantity accessor, so the stored
						// quantity is brought in line with what the entity reports for it.
						values.put("quantity", e.quantity().get());
						orm().updateNoUndo(e.getClass(), values, "_id = ?", new String[] {String.valueOf(e.getId())}, false);
						++counter;
					}
					MightyLog.t("Pantry lazily updated [" + counter + "] in " + t);
					promise().set(Long.valueOf(counter));
				}
			});
		}
		
		
		public Promise<String> selectListName(final Long listId) {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<String>("Select Pantry name") {
				@Override
				public void run() {
					PantryListEntity list = (PantryListEntity) orm().selectOne(PantryListEntity.class, listId).get();
					// When no list matches, the promise is never set.
					if (list != null) {
						promise().set(list.getNameForUI());
					}
				}
			});
		}
		
	}	


	
	
}
