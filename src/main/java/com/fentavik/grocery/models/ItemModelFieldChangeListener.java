/*
 * Recomputes dependent item fields when one field changes, and calls ensureChangeOf to move on to
 * the next field. unit_price, quantity and units set price; price sets unit_price and continues to
 * coupon_value; coupon_value sets discount_amount and continues to tax_percent. tax_percent sets
 * tax_amount and continues to compare_price, which sets compare_price_effective. Money conversions
 * divide by the base-units ratio of the item's units. When expiry dates are enabled, due_date
 * changes also register an alarm.
 */
package com.fentavik.grocery.models;

import android.text.TextUtils;

import com.fentavik.grocery.activities.AlarmSignalReceiver;
import com.fentavik.grocery.db.OnEntityFieldChangeObserver;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.ui.FormatHelper;

import java.util.Date;

public class ItemModelFieldChangeListener extends OnEntityFieldChangeObserver<AbsItemEntity> implements ModelFields.ItemModelCalcFields, ModelFields.ItemModelFields, ModelFields.UnitModelConsts {

    public ItemModelFieldChangeListener(AbsItemEntity dataset) {
        super(dataset);
    }

    @Override
    protected boolean onFieldChanged(String fieldName, String oldValue, String newValue) {
        // An empty due_date skips parsing and passes a null date to setAlarm; a filled one is
        // written back with its seconds set to 0.
        if(entity.features().isExpiryDate()) {
            if("due_date".equals(fieldName)) {
                Date date = null;
                if(!TextUtils.isEmpty(newValue)) {
                    date = FormatHelper.parseDbDate(newValue);
                    date.setSeconds(0);
                    newValue = FormatHelper.formatDbDate(date);
                    entity.setField(fieldName, newValue);
                }
                AlarmSignalReceiver.setAlarm(date, entity.getUri());
            }
        }

        // Коэффициент преобразования между базовыми единицами и выбранными единицами
        float units_ratio = entity.orm().unitsService().getBaseUnitsRatio(entity.getField("units"));

        if("unit_price".equals(fieldName)) {
            float unit_price = FormatHelper.parseFloat(newValue);
            float quantity = entity.quantity().getFloat(0F);
            // With an empty unit price, or no quantity above 0, the raw text is copied into price
            // instead of being computed, so clearing the unit price clears price too.
            if(FormatHelper.isNull(newValue) || entity.quantity().isNull() || quantity <= 0) {
                entity.setField("price", newValue);
            } else {
                float price = unit_price * quantity / units_ratio;
                entity.setField("price", price);
            }
            entity.ensureChangeOf("quantity");
        }

        if("price".equals(fieldName)) {
            float price = FormatHelper.parseFloat(newValue);
            float quantity = entity.getFieldFloat("quantity");
            // A null quantity, or one at or below 0, copies price into unit_price unchanged
            // instead of dividing.
            if(FormatHelper.isNull(newValue) || entity.isNullField("quantity") || quantity <= 0) {
                entity.setField("unit_price", newValue);
            } else {
                float unit_price = price / (quantity / units_ratio);
                entity.setField("unit_price", unit_price);
            }
            entity.ensureChangeOf("quantity");
            entity.ensureChangeOf("coupon_value");
        }

        if("quantity".equals(fieldName)) {
            float quantity = FormatHelper.parseFloat(newValue);
            float unit_price = entity.getFieldFloat("unit_price");
            // Price is written while unit_price is flagged as changing, then
            // ensureChangeOf("unit_price") runs while price is flagged; the finally blocks clear
            // each flag even if a write throws.
            entity.startChangingField("unit_price");
            try {
                // An empty quantity or a missing unit price copies unit_price into price.
                if (FormatHelper.isNull(newValue) || entity.isNullField("unit_price")) {
                    entity.setField("price", entity.getField("unit_price"));
                } else {
                    float price = unit_price * quantity / units_ratio;
                    entity.setField("price", price);
                }
            } finally {
                entity.stopChangingField("unit_price");
            }
            entity.startChangingField("price");
            try {
                entity.ensureChangeOf("unit_price");
            } finally {
                entity.stopChangingField("price");
            }
        }

        if("units".equals(fieldName)) {
            float quantity = entity.getFieldFloat("quantity");
            float unit_price = entity.getFieldFloat("unit_price");
            entity.startChangingField("unit_price");
            try {
                // Price is recomputed for the new units only when both quantity and unit_price are
                // present; the unit price title is refreshed either way.
                if (!entity.isNullField("quantity") && !entity.isNullField("unit_price")) {
                    float price = quantity / units_ratio * unit_price;
                    entity.setField("price", price);
                }
            } finally {
                entity.stopChangingField("unit_price");
            }
            entity.notifyShowField("unit_price_title");
        }

        if("coupon_type".equals(fieldName))
            entity.ensureChangeOf("coupon_value");

        if("coupon_value".equals(fieldName)) {
            CouponType.onChangeDiscountAmount(entity);
            entity.ensureChangeOf("tax_percent");
        }

        if("is_tax_before_discount".equals(fieldName))
            entity.ensureChangeOf("tax_percent");

        if("tax_percent".equals(fieldName)) {
            float tax_percent = FormatHelper.parseFloat(newValue);
            float price = entity.getFieldFloat("price");
            float discount_amount = entity.getFieldFloat("discount_amount");
            float price_after_discount = price - discount_amount;
            // Tax is taken on the price either before or after discount_amount: tax 10, price 20
            // and discount 5 give 1.5 after the discount or 2 before it.
            float amount_applied_to_computing_tax = entity.isTaxBeforeDiscount().getBool() ? price : price_after_discount;
            float tax_amount = tax_percent / 100.0F * amount_applied_to_computing_tax;
            entity.setField("tax_amount", tax_amount);
            entity.notifyShowField("price");
            entity.notifyShowField("calc_price_title");
            entity.ensureChangeOf("compare_price");
        }
        if("compare_units".equals(fieldName)) {
            // Switching compare_units to "*piece" sets compare_price to 1, and switching away from
            // it nulls compare_price. Any compare_units change then calls
            // ensureChangeOf("compare_price").
            if(TextUtils.equals(oldValue, "*piece") && !TextUtils.equals(newValue, "*piece"))
                entity.field("compare_price").setNull();
            if(!TextUtils.equals(oldValue, "*piece") && TextUtils.equals(newValue, "*piece"))
                entity.setField("compare_price", 1);
            entity.ensureChangeOf("compare_price");
        }
        if("compare_price".equals(fieldName)) {
            // compare_price_effective is nulled only when both price and compare_price are null;
            // otherwise the entity computes it.
            if(entity.isNullField("price") && entity.isNullField("compare_price"))
                entity.field("compare_price_effective").setNull();
            else {
                float compare_price = entity.internalGetComparePriceEffective();
                entity.setField("compare_price_effective", compare_price);
            }
        }
        // Every path returns false.
        return false;
    }
}
