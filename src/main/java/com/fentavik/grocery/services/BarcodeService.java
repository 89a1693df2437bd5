/*
 * Turns a scanned barcode into a local barcode record and creates list items linked to it. A
 * lookup first checks the local barcode table. If there is no row, it calls the remote lookup and
 * stores whatever that returns as a new barcode row inside a transaction. Item creation copies the
 * barcode and the parent link onto a new entity, plus the name and comments when no similar
 * product exists. onBarcodeCreateItem joins both steps: a barcode whose stored name is not blank
 * creates the item at once, and any other barcode posts a lookup runnable that ends on a result
 * screen.
 */
package com.fentavik.grocery.services;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.rpc.BarCodeLookupRemoteCall;
import com.fentavik.grocery.rpc.BarCodeSuggestRemoteCall;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class BarcodeService extends MightyORMService implements ModelFields.BarcodeModelFields {
  
  public BarcodeService(RenvaTro orm) {
    super(orm);
  }

  /**
   * Builds a throwaway entity of the given type only to learn its parent column name, which each
   * item type supplies. That name goes into the filter, and parentId is bound as a string next to
   * the barcode.
   */
  public Promise<EntityList<AbsItemEntity>> locateExistingItemByBarcode(Class<AbsItemEntity> type, String barcode, long parentId) {
    AbsItemEntity sampleEntity = orm().newEntity(type);
    String parentField = sampleEntity.getParentFieldName();
    String filter = String.format("%s = ? AND barcode = ?", parentField);
    return orm().select(type).where(filter, new String[]{String.valueOf(parentId), barcode}).promise();
  }

  /**
   * Scans our database for product by barcode. 
   * Otherwise loads barcode info from Web API
   */
  public BarcodeRequestResult getExistingOrNewBarcodeId(String barcode) {
    BarcodeRequestResult result = new BarcodeRequestResult();
    
    // Uses populatedNameOnly false, so any existing row counts, even one with blank names. An
    // empty or null barcode yields 0 here without a query and so goes on to the remote call.
    result._barcodeId = orm().barcodeService().findBarcode(barcode, false);
    
    if( result._barcodeId <= 0 ) {
      final BarCodeLookupRemoteCall request = new BarCodeLookupRemoteCall(barcode);
      final boolean callResult = request.run();

      // The row is created even when the remote call fails or finds nothing, with only the barcode
      // set. Later calls for the same barcode then find it locally and skip the remote call.
      orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Create barcode record") { public void run() { 
        final BarcodeEntity item = orm().newEntity(BarcodeEntity.class, new RenvaTro.EntityCreator<BarcodeEntity>() { public void populate(BarcodeEntity item) {
          item.setField("barcode", barcode);
          // Descriptive fields are copied only when the call itself succeeded and reported a
          // match; otherwise _barcodeFound stays false while _barcodeId still gets the new row id.
          if( callResult && request.isFound() ) {
            result._barcodeFound = true;
            item.setField("product_name", request.getValue("product_name"));
            item.setField("product_size", request.getValue("product_size"));
            item.setField("name", request.getValue("name"));
            item.setField("details", request.getValue("details"));
            item.setField("fullname", request.getValue("fullname"));
            item.setField("comments", request.getValue("comments"));
          }
        } }).get();
        
        result._barcodeId = item.getId();
        item.clearModified();
      } }).awaitSafe();
    }
    else {
      // An existing local row is reported as found whether or not its name fields are filled.
      result._barcodeFound = true;
    }
    
    return result;
  }
  
  /**
   * Loads the barcode row, which must exist because its result is used without a null check. It
   * searches for similar products by that barcode and creates an entity of newClass holding the
   * barcode and the parent id. The id of the created entity is returned.
   */
  public long createForBarcodeId(Class<? extends Entity> newClass, final long barcodeId, final long parentId) {
    final BarcodeEntity barcodeItem = (BarcodeEntity) orm().selectOne(BarcodeEntity.class, barcodeId).get();
    final String barcode = barcodeItem.getField("barcode");
    
    final ProductEntity.ProductService service = new ProductEntity.ProductService(orm());
    final EntityList<ProductEntity> listing = (EntityList<ProductEntity>) service.findSimilarProduct(barcode).get(); 
    
    long result = 0L;
    Entity newEntity = orm().newEntityGeneric(newClass, new RenvaTro.EntityCreator<Entity>() { public void populate(Entity item) {
      item.setField("barcode", barcode);
      // The parent column is taken from the new entity viewed as AbsItemEntity, so newClass has to
      // be an item type for this to work.
      item.setField(item.as(AbsItemEntity.class).getParentFieldName(), parentId);
      // Name and comments are filled from the barcode row only when no similar product was found.
      // The name comes from calc_fullname, not from fullname.
      if( listing.size() <= 0 ) {
        // prepare item specific info
        String name = barcodeItem.getField("calc_fullname");
        item.setField("fullname", name);
        item.setField("comments", barcodeItem.getField("comments"));
        MightyLog.i("Product name: " + name);
      }
    } }).get();
    result = newEntity.getId();
    
    return result;
  }
  
  /**
   * Adds spaces for display only. Null, empty, or values of up to 6 characters come back
   * unchanged. "12345678" becomes "1234567 8" and then "1 234567 8". The insert at 7 runs first so
   * the insert at 1 cannot shift it. "1234567890123" becomes "1234567 890123 ", with a trailing
   * space.
   */
  public String formatBarcode(String value) {
    if( TextUtils.isEmpty( value) ) return value;
    
    if( value.length() > 6 ) {
      StringBuffer buf = new StringBuffer(value);
      if( value.length() == 8 ) {
        buf.insert(7, " ");
        buf.insert(1, " ");
      } else {
        buf.insert(value.length() - 6, " ");
        if( value.length() > 12 ) buf.append(" ");
      }
      value = buf.toString();
    } 
    
    return value;
  }

  /**
   * @param populatedNameOnly If true counts only existing products without empty names.
   * @return True if barcode linked to existing product.
   */
  public boolean isExisting(String barcode, boolean populatedNameOnly) {
    return findBarcode(barcode, populatedNameOnly) > 0;
  }
  
  /**
   * @param populatedNameOnly If TRUE returns ID only for existing products with non-empty names.
   * @return ID.
   */
  public long findBarcode(String barcode, boolean populatedNameOnly) {
    if( TextUtils.isEmpty(barcode) ) return 0;
    
    final BarcodeEntity model = (BarcodeEntity) orm().selectOne(BarcodeEntity.class, "barcode = ?", new String[] {barcode}).get();
    long result = 0;
    if( model != null ) {
      result = model.getId();
      if( populatedNameOnly ) {
        final String name = (String) model.getField("calc_fullname");
        // A whitespace-only name counts as empty, and the id is reset to 0, so callers treat the
        // barcode as unknown.
        if( TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()) ) result = 0; 
      }
    }

    return result;
  }
  
  /**
   * The existence check runs through this service's ORM, but creation goes through the passed orm.
   * The promise carries true in both branches. In the lookup branch it is set inside the posted
   * runnable right after lookupBarcode returns.
   */
  public Promise<Boolean> onBarcodeCreateItem(final MightyORM orm, final Activity activity, final Handler handler, final Class<? extends Entity> entityClass, final String barcode, final long parentId) {
    final Promise<Boolean> promise = new Promise<Boolean>();
    
      long existingId = findBarcode(barcode, true);
      if( existingId > 0 ) {
        orm.barcodeService().createForBarcodeId(entityClass, existingId, parentId);
        promise.set(true);
      }
      else {
        handler.post(new Runnable() { public void run() {
          BarcodeLookupRunnable.lookupBarcode(orm, activity, barcode, null, true);
          promise.set(true);
        } });
      }
    
    return promise;
  }
  
  /**
   * Holds both outputs of getExistingOrNewBarcodeId. After a completed call, _barcodeId names the
   * local row, and _barcodeFound tells whether it existed before or the remote lookup matched.
   */
  public static class BarcodeRequestResult {
    public long _barcodeId;
    public boolean _barcodeFound;
  } // barcode result
  
  /**
   * execute stores the lookup result in _barcodeResult and postExecute reads it, so execute must
   * run first. With _startForResult the result and _values go to a result screen; otherwise the
   * barcode entity itself is opened.
   */
  public static class BarcodeLookupRunnable extends MightyRunnable {
    private MightyORM _orm;
    private Activity _activity;
    private String _barcode;
    private boolean _startForResult;
    private ContentValues _values;
    protected BarcodeRequestResult _barcodeResult;
    
    public BarcodeLookupRunnable(MightyORM orm, Activity activity, String barcode, ContentValues values, boolean startForResult) {
      _orm = orm;
      _activity = activity; 
      _barcode = barcode;
      _startForResult = startForResult;
      _values = values;
    }

    @Override
    public MightyORM orm() { return _orm; }
    public Activity activity() { return _activity; }
  
    @Override
    protected void execute() {
      final BarcodeService service = new BarcodeService(orm());
      _barcodeResult = service.getExistingOrNewBarcodeId(_barcode);
    }

    @Override
    protected void postExecute() {
      if( _startForResult ) {
        TaltaLioApp.transitionFrom(_activity).
          startActivityForBarcodeResult(_activity, _barcodeResult, _values);
      } else {
        // we have entity, so lets show it
        TaltaLioCommands._movingForward = true;
        TaltaLioApp.transitionFrom(activity()).
          toEntity(BarcodeEntity.class, _barcodeResult._barcodeId);
      }
    }
    
    @Override
    protected int getTitleResId() {
      return R.string.msg_barcode_lookup;
    }

    public static void lookupBarcode(MightyORM orm, Activity activity, String barcode, ContentValues values, boolean startForResult) {
      final BarcodeLookupRunnable runnable = new BarcodeLookupRunnable(orm, activity, barcode, values, startForResult);
      
      runnable.runInUI(activity);
    }
    
  }

  /**
   * Sets the inherited title field instead of overriding getTitleResId. execute loads the barcode
   * row by id, sends it to the suggest remote call, and stores that call's success in the
   * inherited _result.
   */
  public static class BarcodeSuggestRunnable extends MightyRunnable {
    private long _barcodeId;

    public BarcodeSuggestRunnable(long barcodeId) {
      _titleResId = R.string.msg_barcode_suggest;
      _barcodeId = barcodeId;
    }
  
    @Override
    protected void execute() {
      final BarcodeEntity model = (BarcodeEntity) orm().selectOne(BarcodeEntity.class, Long.valueOf(_barcodeId)).get();
      final BarCodeSuggestRemoteCall request = new BarCodeSuggestRemoteCall(model);
      _result = request.run();
    }
  
  }
}
