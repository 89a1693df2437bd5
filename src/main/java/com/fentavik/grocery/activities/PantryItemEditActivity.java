/*
 * Edits one pantry item, adding stock, quantity, consumption and purchase-date controls to the
 * shared edit screen. The stock slider writes its value to the entity only when the user lets go.
 * A lookup button searches for a matching product or favorite for the current list and opens the
 * first match. If nothing matches, it creates a product from this item. When a target quantity is
 * set, the consumption rate can also be entered as days per target quantity, which is turned back
 * into a rate.
 */
package com.fentavik.grocery.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.models.SourceItemModelLocator;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.NewAPIs;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class PantryItemEditActivity extends EditActivity<PantryItemEntity> implements ModelFields.ItemModelFields {

    /**
     * Only onStopTrackingTouch writes to the entity, so a drag stores one stock percent at release
     * rather than one per progress step.
     */
    class PantryOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        PantryOnSeekBarChangeListener() {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            entity().setStockPercent(seekBar.getProgress());
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    }

    protected void initUIEventsListeners() {
        super.initUIEventsListeners();
        // Registered after the base listeners so the slider gets this pantry-specific handler.
        UIHelper.setOnSeekBarChangeListener(activity(), R.id.EstimatedQtySlider, new PantryOnSeekBarChangeListener());
    }

    public void onShowProductForShoppingListClick(View v) {
        PantryItemEntity _entity = entity();
        // The locator searches against the current list and calls back exactly one of the three
        // handlers below. Each match handler opens the first entry of its result list.
        new SourceItemModelLocator(orm(), _entity, orm().currentListId()) {
            public void onFoundProduct(EntityList<ProductEntity> products) {
                TaltaLioCommands._movingForward = true;
                TaltaLioApp.transitionFrom(activity()).toEntity(products.get(0));
                // The slide animation is only applied when the API level check passes; the
                // transition itself always runs.
                if (GenericUtils.isCompatibleWithApi(5)) {
                    NewAPIs.overridePendingTransition(activity(), R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }

            public void onFoundFavorite(EntityList<FavoriteItemEntity> favorites) {
                TaltaLioCommands._movingForward = true;
                TaltaLioApp.transitionFrom(activity()).toEntity(favorites.get(0));
                if (GenericUtils.isCompatibleWithApi(5)) {
                    NewAPIs.overridePendingTransition(activity(), R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }

            protected void onNothingFound() {
                // No match: creates a product, copies this item's fields into it, assigns it to
                // any existing list, and takes the created entity from the promise with get()
                // before opening it.
                final ProductEntity newProduct = (ProductEntity) orm().newEntity(ProductEntity.class, new RenvaTro.EntityCreator<ProductEntity>() {
                    public void populate(ProductEntity product) {
                        product.distributeFieldsFromItem(PantryItemEditActivity.this.entity());
                        product.setField("list_id", Long.valueOf(orm().anyListId()));
                    }
                }).get();
                TaltaLioCommands._movingForward = true;
                TaltaLioApp.transitionFrom(activity()).toEntity(newProduct);
            }
        }.locateBestItem();
    }

    public void onEditTargetQtyClick(View v) {
        onEditField("target_qty", R.string.field_target_qty);
    }

    public void onEditReorderQtyClick(View v) {
        onEditField("reorder_qty", R.string.field_reorder_qty);
    }

    /**
     * With a target quantity, a menu offers the raw rate, days per target quantity, and a toggle
     * between showing rate or days left. Without one, the rate editor opens directly.
     */
    public void onEditConsumptionRateClick(View v) {
        if (entity().hasTargetQty()) {
            MightyMenu menu = new MightyMenu(activity(), R.string.field_estimate_quantity);
            menu.addItem(R.string.field_consumption_rate, new Runnable() {
                public void run() {
                    onEditField("consumption_rate", R.string.field_consumption_rate);
                }
            });
            if (entity().hasTargetQty()) {
                final String title = String.format(Rx.string(R.string.title_days_per), new Object[]{entity().formatTargetQty()});
                menu.addItem(title, 0, new Runnable() {
                    public void run() {
                        onPromptDaysPerTargetQty(title);
                    }
                });
            }
            // Read once when the menu is built; the toggle stores the inverse, then notifies the
            // entity's class URI so views showing it redisplay.
            final boolean isShowDaysLeft = SettingsNew.isShowDaysLeft().get().booleanValue();
            menu.addItem(isShowDaysLeft ? R.string.title_show_rate : R.string.title_show_days_left, new Runnable() {
                public void run() {
                    SettingsNew.isShowDaysLeft().set(!isShowDaysLeft);
                    orm().notifyDataChange(entity().getUriOfClass());
                }
            });
            menu.addCancel();
            menu.show();
            return;
        }
        onEditField("consumption_rate", R.string.field_consumption_rate);
    }

    protected void onPromptDaysPerTargetQty(String title) {
        if (entity().hasTargetQty()) {
            // Prefills the days value as targetQty divided by the rate, for example target 6 and
            // rate 2 give 3. The field is left empty when the rate is zero or unset, which also
            // avoids dividing by zero.
            final float targetQty = entity().targetQty().getFloat(0.0f);
            String daysValue = "";
            if (entity().consumptionRate().getFloat(0.0f) > 0.0f) {
                daysValue = FormatHelper.formatFloat(targetQty / entity().consumptionRate().getFloat(0.0f));
            }
            SimpleTextEditor textEdit = new SimpleTextEditor(activity()) {
                // An empty entry clears the rate. A positive number of days sets rate = targetQty
                // / days, so target 6 over 3 days stores 2. Zero or negative days, and text that
                // fails to parse, leave the rate unchanged.
                public void onSaveNewValue(String newValue) {
                    if (TextUtils.isEmpty(newValue)) {
                        entity().consumptionRate().setNull();
                        return;
                    }
                    try {
                        float days = FormatHelper.parseFloatOrThrow(newValue);
                        if (days > 0.0f) {
                            entity().consumptionRate().set(Float.valueOf(targetQty / days));
                        }
                    } catch (Exception e) {
                    }
                }
            };
            textEdit.setTitle(title);
            textEdit.setIsNumeric(true);
            textEdit.setValue(daysValue);
            textEdit.show();
        }
    }

    public void onEditStartDateClick(View v) {
        onEditDateField("start_date", R.string.field_purchased_date, 0);
    }

    protected void onUpdateUI() {
        super.onUpdateUI();
        // The product lookup row is always shown on this screen, and its label reads as pantry.
        UIHelper.showView(activity(), R.id.ProductForShoppingListWrapper, true);
        UIHelper.setText(activity(), R.id.LookupListFieldName, R.string.title_pantry);
    }

    public String getHelpLinkText() {
        return "pantry";
    }
}
