/*
 * Holds one item's displayable values and turns them into short strings for list rows and shared
 * text. Fields are public and are filled by populate or set directly by the caller. toString and
 * getShareRow build text from the section formatters and join the parts with appendString, which
 * drops empty parts so no separator is left over. A zero amount formats to an empty string, while
 * target and reorder quantities show a dash.
 */
package com.fentavik.grocery.db;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats item details for views. <br>
 * Caller must {@link #populate(Entity)}
 */
public class DetailsFormatter implements ModelFields.ItemModelFields {
	
	
	//// # Populated
	
	public String _name = "";
	public float _price;
	public float _target_qty; 
	public float _reorder_qty;
	public String _details = ""; 
	public String _comments = "";
	public String _units = "";
	/**
	 * Overwritten with _estimatedQty whenever formatQtySection runs with an estimate set.
	 */
	public float _quantity;
	public float _unitPrice; // unit price
	// # Special cases
	// When set, shown instead of the quantity and marked with "~".
	public Float _estimatedQty;
	// In the specific case bypass the qty-related checks
	public boolean _formatQtyAsIs = false;
	// # Tax
	public float _tax_amount;
	
	public DetailsFormatter() {
		super();
	}
	
	/**
	 * Builds "details - qty units @ price". This path uses the formatter without an orm, so a
	 * quantity of 1 each is still shown. With empty details, only the qty/price part appears, with
	 * no leading " - ".
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		// # QTY
		StringBuilder priceSb = new StringBuilder();
		priceSb.append(formatQtySection());
		// # Price
		appendString(priceSb, formatPriceSection(), " @ ");
		
		// # Format
		sb.append(_details);
		appendString(sb, priceSb.toString(), " - ");
		//
		return sb.toString();
	}
	
	/** Format for sharing model */
	public String getShareRow(MightyORM orm, boolean isHide1each) {
		// Builds "name - details - comments - qty @ price", skipping empty parts. With isHide1each
		// and a non-null orm, a quantity of exactly 1 in an each unit is left out.
		StringBuilder sb = new StringBuilder();
		sb.append(_name);
		appendString(sb, _details, " - ");
		appendString(sb, _comments, " - ");

		// as "qty @ $price"
		StringBuilder priceSb = new StringBuilder();
		priceSb.append(formatQtySection(orm, isHide1each));
		appendString(priceSb, formatPriceSection(), " @ ");
		appendString(sb, priceSb.toString(), " - ");
		//
		return sb.toString();
	}
	
	
	/**
	 * Appends nothing for empty text, and the separator only when sb already holds text. For
	 * example, "" plus "a" gives "a", and then adding "b" with " - " gives "a - b".
	 */
	private void appendString(StringBuilder sb, String appending, String separator) {
		if (appending == null || appending.length() <= 0)
			return;
		if (sb.length() > 0 ) {
			sb.append(separator);
		}
		sb.append(appending);
	}
	
	public String formatQtySection() {
		return formatQtySection(null, false);
	}
	
	/**
	 * Unless _formatQtyAsIs is set, a quantity of 0 returns "". A quantity of 1 returns "" only
	 * when hiding is asked for, an orm is given and the units count as each. When an estimate is
	 * set it replaces _quantity in place and gets a "~" prefix, even if the as-is flag bypassed
	 * the checks.
	 */
	public String formatQtySection(MightyORM orm, boolean isHide1each) {
		// 0 qty -not needed, 1 qty - defined as each
		if (!_formatQtyAsIs) {
			if (_quantity == 0) {
				return "";
			} else if (_quantity == 1 && isHide1each && orm!=null && orm.unitsService().isEach(_units)) {
				return "";
			}
		}
		if (_estimatedQty != null) {
			// Show the estimated qty instead
			_quantity = _estimatedQty.floatValue();
		}

		return String.format("%s%s %s", estimatedMark(_estimatedQty), FormatHelper.formatFloat(_quantity), _units);
	}

	public static String estimatedMark() {
		return "~";
	}
	
	public static String estimatedMark(Float estQty) {
		return (estQty == null) ? "" : estimatedMark();
	}
	
	public String formatTargetQtySection() {
		// Only exactly 0 shows "-"; a negative target is still formatted.
		if (_target_qty == 0) {
			// show something instead.
			return "-";
		}
		return String.format("%s %s", FormatHelper.formatFloat(_target_qty), _units);
	}

	public String formatReorderQtySection() {
		// Zero or negative reorder quantities show "-".
		if (_reorder_qty <= 0) {
			// show something instead.
			return "-";
		}
		return String.format("%s %s", FormatHelper.formatFloat(_reorder_qty), _units);
	}
	
	public String formatPriceSection() {
		// Tax is added before formatting, so price 0 with tax 0.5 still shows an amount, while a
		// sum of exactly 0 gives "".
		return formatCurrency(_price + _tax_amount);
	}
	
	public String formatUnitPriceSection() {
		String unitPriceFormatted = formatCurrency(_unitPrice + _tax_amount);
		// The "@" prefix is added only when the formatted amount is non-empty.
		return TextUtils.isEmpty(unitPriceFormatted) ? "" : "@" + unitPriceFormatted;
	}
	
	public static String formatCurrency(float amount) {
		return (0 == amount) ? "" : FormatHelper.formatMoney(amount);
	}
	

    /**
     * Format consumption rate per day
     */
    public static String formatConsumptionRate(float rate) {
        if (0 == rate) {
            return "-";
        }

        // Formats with the default locale's number format and then fills the per-day string
        // resource.
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
        String rateFormatted = format.format(rate);

        String suffix = String.format(Rx.string(R.string.title_x_per_day), rateFormatted);
        return suffix;
    }

	public String formatDateTime(String s) {
		Date date = FormatHelper.parseDbDate(s);
		return FormatHelper.formatDateTime(date);
	}
	
	public String formatDateTime(Date date) {
		return FormatHelper.formatDateTime(date);
	}
	
	/**
	 * Fields not read here keep their earlier values, so a reused formatter carries over estimate,
	 * tax, target, reorder and unit price from the previous item.
	 */
	public void populate(Entity item) {
		_name = item.getField("name");
		_details = item.getField("details");
		_comments = item.getField("comments");
		_quantity = item.getFieldFloat("quantity");
		_units = item.getField("units");
		_price = item.getFieldFloat("price");
	}
}
