/*
 * Maps rows of the "barcodes" table, where the stored fullname is kept empty while it equals the
 * name built from product_name and product_size, and display falls back to those product fields. A
 * field-change observer sets is_modified on every field change except changes to is_modified
 * itself. clearModified resets that flag with a direct SQL update. The computed calc_fullname
 * field and format fill placeholders for empty or missing values.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.db.OnEntityFieldChangeObserver;
import com.fentavik.grocery.models.BaseModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.Entity;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

public class BarcodeEntity extends MightyEntity implements ModelFields.BarcodeModelFields, Entity.SyncWithCloud {
  /**
   * Attached in the constructor, so every field change on this entity passes through it.
   */
  BarcodeFieldChangeObserver changeObserver = new BarcodeFieldChangeObserver(this);

  public BarcodeEntity(RenvaTro orm) {
    super(orm);
    addFieldChangeObserver(changeObserver);
  }

  @Override
  public String getTableName() {
    return "barcodes";
  }

  @Override
  public String orderBy() {
    return "product_name";
  }

  @Override
  public BaseModelFeatures createFeatures() {
    BaseModelFeatures result = super.createFeatures();
    // Tells the shared model features that fullname is built from name and details for this
    // entity.
    result.isFullnameCombinedFromNameAndDetails = true;
    return result;
  }

  public SweetField productName() {
    return field("product_name");
  }

  public SweetField barcode() {
    return field("barcode");
  }

  public SweetField isModified() {
    return field("is_modified");
  }

  /**
   * Writes straight to the table instead of through setField, so the observer is not triggered and
   * does not set the flag back to 1.
   */
  public void clearModified() {
     orm().execSQL("UPDATE barcodes SET is_modified = 0 WHERE _id = ?", new String[]{String.valueOf(getId())});
  }

  /**
   * True only when both fullname and product_name are null.
   */
  public boolean isEmpty() {
    return isNullField("fullname") && isNullField("product_name");
  }

  public String getFullnameFromProduct() {
    return AbsItemEntity.ItemEntityService.concatFullname(getField("product_name"), getField("product_size"));
  }

  /**
   * For calc_fullname, returns the stored fullname, or the one built from product name and size
   * when it is null or empty; other names use the base field.
   */
  @Override
  protected SweetField fieldInstance(String fieldName) {
    return "calc_fullname".equals(fieldName) ? new Entity.EntitySweetField(this, fieldName){
              @Override
              public String get() {
                String fullname = BarcodeEntity.this.fullname().get();
                if (TextUtils.isEmpty(fullname)) {
                  fullname = BarcodeEntity.this.getFullnameFromProduct();
                }
                return fullname;
              }
            } : super.fieldInstance(fieldName);
  }

  /**
   * Empty product_name shows "(Not Found)", and empty product_size or comments show "-". name and
   * details fall back to product_name and product_size while fullname is null.
   * calc_is_checked_resid always gives "0".
   */
  @Override
  public String format(String fieldName, String value) {
    if ("product_name".equals(fieldName)) {
      if (TextUtils.isEmpty(value)) {
        value = "(Not Found)";
      }
    } else if ("product_size".equals(fieldName)) {
      if (TextUtils.isEmpty(value)) {
        value = "-";
      }
    } else if ("name".equals(fieldName)) {
      if (fullname().isNull()) {
        value = field("product_name").get();
      }
    } else if ("details".equals(fieldName)) {
      if (fullname().isNull()) {
        value = field("product_size").get();
      }
    } else if ("comments".equals(fieldName)) {
      if (TextUtils.isEmpty(value)) {
        value = "-";
      }
    } else if ("barcode".equals(fieldName)) {
      value = orm().barcodeService().formatBarcode(value);
    } else if ("calc_is_checked_resid".equalsIgnoreCase(fieldName)) {
      value = "0";
    } else {
      value = super.format(fieldName, value);
    }
    return value;

  }

  /**
   * Tracks changes on fields and updates is_modified, to support synchronization with the cloud
   * Also clears fullname when it matches the one built from product name and size
   */
  static class BarcodeFieldChangeObserver extends OnEntityFieldChangeObserver<BarcodeEntity> {
    public BarcodeFieldChangeObserver(BarcodeEntity entity) {
      super(entity);
    }

    @Override
    protected boolean onFieldChanged(String fieldName, String oldValue, String newValue) {
      // For a fullname change the new value is compared, and for a product_name or product_size
      // change the stored fullname is compared, against the name built from the product fields.
      // When they match, fullname is cleared to an empty string.
      if (("fullname".equals(fieldName) || "product_name".equals(fieldName) || "product_size".equals(fieldName)) &&
          TextUtils.equals("fullname".equals(fieldName) ? newValue : entity.getField("fullname"), entity.getFullnameFromProduct())) {
        entity.setField("fullname", "");
      }

      if (!"is_modified".equals(fieldName)) { //resetting modified does not mark item modified
        entity.setField("is_modified", 1); //even when updating product_name
      }
      // Returns true for every field name.
      return true;
    }
  }
}
