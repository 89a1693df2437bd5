/*
 * Defines the numeric coupon type codes and everything that depends on them: UI titles, string
 * resource ids, input prompts, display values and the discount a coupon gives an item.
 * onChangeDiscountAmount reads coupon_type, coupon_value, quantity, price and unit_price from an
 * item entity and writes discount_amount. ItemModelFieldChangeListener calls it when coupon_value
 * changes. Type 0 means no coupon and is left out of COUPON_TYPES, the list of selectable types.
 */
package com.fentavik.grocery.models;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;

public class CouponType implements ModelFields.ItemModelFields {

    public final static long COUPON_TYPE_NONE = 0L;
    public final static long COUPON_TYPE_PERCENT = 1L;
    public final static long COUPON_TYPE_AMOUNT = 2L;
    public final static long COUPON_TYPE_AMOUNT_PER_UNIT = 3L;
    public final static long COUPON_TYPE_SALE_PRICE = 4L;
    // Просто отображаем иконку, все на совести пользователя
    public final static long COUPON_TYPE_SIMPLE_INDICATOR = 5L;

    /**
     * Buy-one-get-X-free deal; the free count X is kept in coupon_value.
     */
    public final static long COUPON_TYPE_B1GXF= 11L;

    public final static long[] COUPON_TYPES = new long[] { COUPON_TYPE_PERCENT, COUPON_TYPE_AMOUNT, COUPON_TYPE_AMOUNT_PER_UNIT, COUPON_TYPE_SALE_PRICE, COUPON_TYPE_SIMPLE_INDICATOR, COUPON_TYPE_B1GXF };

    public static String getCouponTypeTitle(long coupon_type) {
        // Titles fill the format strings with fixed sample figures: 30 percent, 1.5 money, or "1"
        // and "X" for the free deal. Codes outside the list, including 0, get a fixed English
        // text.
        if(COUPON_TYPE_PERCENT == coupon_type)
            return String.format(Rx.string(R.string.title_coupon_type_percent), FormatHelper.formatPercent(30));
        else if(COUPON_TYPE_AMOUNT == coupon_type)
            return String.format(Rx.string(R.string.title_coupon_type_amount), FormatHelper.formatMoney(1.5f));
        else if(COUPON_TYPE_AMOUNT_PER_UNIT == coupon_type)
            return String.format(Rx.string(R.string.title_coupon_type_amount_per_unit), FormatHelper.formatMoney(1.5f));
        else if(COUPON_TYPE_SALE_PRICE == coupon_type)
            return String.format(Rx.string(R.string.title_coupon_type_sale_price), FormatHelper.formatMoney(1.5f));
        else if(COUPON_TYPE_B1GXF== coupon_type)
            return String.format(Rx.string(R.string.title_coupon_type_bogof), "1", "X");
        else if(COUPON_TYPE_SIMPLE_INDICATOR == coupon_type)
            return Rx.string(R.string.title_coupon_type_simple_indicator);
        return "Unknown discount type";
    }

    public static int getCouponTypeTitleResId(long coupon_type) {
        // Returns 0 when the code matches no known type, including COUPON_TYPE_NONE.
        if(COUPON_TYPE_PERCENT == coupon_type)
            return R.string.title_coupon_type_percent;
        else if(COUPON_TYPE_AMOUNT == coupon_type)
            return R.string.title_coupon_type_amount;
        else if(COUPON_TYPE_AMOUNT_PER_UNIT == coupon_type)
            return R.string.title_coupon_type_amount_per_unit;
        else if(COUPON_TYPE_SALE_PRICE == coupon_type)
            return R.string.title_coupon_type_sale_price;
        else if(COUPON_TYPE_B1GXF== coupon_type)
            return R.string.title_coupon_type_bogof;
        else if(COUPON_TYPE_SIMPLE_INDICATOR == coupon_type)
            return R.string.title_coupon_type_simple_indicator;
        return 0;
    }

    public static String getCouponTypeInputBoxDescription(long coupon_type) {
        // Only the free deal asks how many items are free; the other types use their title as the
        // prompt.
        if(COUPON_TYPE_B1GXF == coupon_type)
            return Rx.string(R.string.title_how_many_for_free);
        return getCouponTypeTitle(coupon_type);
    }

    protected static void onChangeDiscountAmount(Entity entity) {
        long coupon_type = entity.getFieldLong("coupon_type");
        float coupon_value = entity.getFieldFloat("coupon_value");
        float discount_amount = 0;

        float quantity = entity.getFieldFloat("quantity");
        float price = entity.getFieldFloat("price");
        float unit_price = entity.getFieldFloat("unit_price");

        // With no positive price, the discount is written as 0 whatever the coupon.
        if (price > 0) {
            // Percent: price 10 and value 30 give 3.00 after money rounding. Sale price: the value
            // is the per-unit sale price, so price 10, value 2 and quantity 3 give a discount of
            // 4.
            if (COUPON_TYPE_PERCENT == coupon_type)
                discount_amount = (float) FormatHelper.roundMoney(price * coupon_value / 100L);
            else if (COUPON_TYPE_AMOUNT == coupon_type)
                discount_amount = coupon_value;
            else if (COUPON_TYPE_AMOUNT_PER_UNIT == coupon_type)
                discount_amount = coupon_value * quantity;
            else if (COUPON_TYPE_SALE_PRICE == coupon_type)
                discount_amount = price - coupon_value * quantity;
            else if(COUPON_TYPE_B1GXF == coupon_type) {
                // A negative free count is clamped to 0, which makes getFreeCount, and so the
                // discount, 0.
                if(coupon_value < 0)
                    coupon_value = 0;
                discount_amount = unit_price * getFreeCount(quantity, coupon_value, 1);
            } else if(COUPON_TYPE_SIMPLE_INDICATOR == coupon_type) {
                discount_amount = 0;
            }
            // Discount can't exceed the price
            if (discount_amount > price)
                discount_amount = price;
        }
        // Unknown types and the simple indicator store 0; the field is always written, even when
        // price is not positive.
        entity.setField("discount_amount", discount_amount);
    }

    public static float getFreeCount(double quantity, double free, double paid) {
        // paid below 1 is raised to 1, so a group never holds only free items.
        if(paid < 1)
            paid = 1;
        // Counts free units in whole groups of free + paid, then in the leftover. Quantity 7, free
        // 1, paid 1: three groups of 2 and a leftover of 1, all paid, so 3 free. Quantity 5, free
        // 2, paid 1: one group with 2 free and a leftover of 2, where 1 unit beyond the paid one
        // is free, so 3.
        double triple_deal = free + paid;
        double forFree = Math.floor(quantity / triple_deal);
        double rest_quantity = quantity - forFree * triple_deal;
        double forNotFree = Math.max(rest_quantity - paid, 0);
        return (float)(forFree * free + forNotFree);
    }

    public static String formatValue(Entity e, String fieldName) {
        String display = "-";
        long coupon_type = e.getFieldLong("coupon_type");
        float coupon_value = e.getFieldFloat("coupon_value");
        float discount_amount = e.getFieldFloat("discount_amount");
        // Percent and fixed amounts show the coupon value itself; sale price, the free deal and
        // the indicator show the computed discount_amount; no coupon shows a dash.
        if (COUPON_TYPE_NONE == coupon_type)
            display = "-";
        else if (COUPON_TYPE_PERCENT == coupon_type)
            display = FormatHelper.formatPercent(coupon_value);
        else if (COUPON_TYPE_AMOUNT == coupon_type)
            display = FormatHelper.formatMoney(coupon_value);
        else if (COUPON_TYPE_AMOUNT_PER_UNIT == coupon_type)
            display = FormatHelper.formatMoney(coupon_value);
        else if (COUPON_TYPE_SALE_PRICE == coupon_type)
            display = FormatHelper.formatMoney(discount_amount);
        else if(COUPON_TYPE_B1GXF == coupon_type)
            display = FormatHelper.formatMoney(discount_amount);
        else if(COUPON_TYPE_SIMPLE_INDICATOR == coupon_type)
            display = FormatHelper.formatMoney(discount_amount);
        return display;
    }

    public static boolean isNeedsValue(long coupon_type) {
        // Only the simple indicator is saved without a value.
        return COUPON_TYPE_SIMPLE_INDICATOR != coupon_type;
    }

    public static String defaultValueFor(long coupon_type) {
        // The free deal starts at 1 free item; the other types start empty.
        return COUPON_TYPE_B1GXF == coupon_type ? "1" : "";
    }

    public static boolean isAmount(long coupon_type) {
        // True for the three types whose value is a money amount.
        return COUPON_TYPE_AMOUNT == coupon_type ||
                COUPON_TYPE_AMOUNT_PER_UNIT == coupon_type ||
                COUPON_TYPE_SALE_PRICE == coupon_type;
    }
}
