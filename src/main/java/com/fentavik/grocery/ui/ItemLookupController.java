/*
 * Drives an inline item search panel on a shopping list activity: typing into the lookup field
 * schedules a delayed product search whose results fill the options list, and rows, buttons or the
 * add action turn the text or a chosen product into a list item. The constructor builds a Scope on
 * the activity and then wires all click, text and row listeners in onCreate, so the views must
 * already exist at that point. Panel visibility, read from the wrapper view, is the shared state
 * that onUpdateUI uses to swap the status bar for the options list, suppress ads and choose which
 * buttons show. Item creation goes through the ORM's item service or the listing and completes
 * through promises, and the add, edit and pick paths clear the field through onAfterAddedRecord.
 */
package com.fentavik.grocery.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.ShoppingListActivityBase;
import com.fentavik.grocery.advertising.AdvertisingController;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.EntityTreeAdapter;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.ProductSearchEntity;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.ui.Scope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class ItemLookupController {

  ShoppingListActivityBase mActivity;

  /**
   * Replaced by setLayout, so listeners and the lookup read this field at the moment they run
   * rather than holding the first instance.
   */
  ItemLookupAdapter mAdapter = new ItemLookupAdapter();

  Scope mBinder;

  AdvertisingController mAdvertisingController;

  /**
   * Latest text from the field; the delayed lookup reads it when it fires, so only the text
   * present 100 ms after the last change is searched.
   */
  String mLookupText;

  public ItemLookupController(ShoppingListActivityBase activity) {
    mActivity = activity;
    mBinder = new Scope.ScopeOfActivity(mActivity);
    // onCreate looks up views through the binder, so it must run after the Scope is assigned.
    onCreate();
  }

  public ShoppingListActivityBase activity() {
    return mActivity;
  }

  public MightyORM orm() {
    return TaltaLioApp.orm();
  }

  public Scope binder() {
    return mBinder;
  }

  public ShoppingList listing() {
    return mActivity.listing();
  }

  protected EditText edit() {
    return binder().ctrl(R.id.EditItemLookup).asEditText();
  }

  protected ListView listView() {
    return binder().ctrl(R.id.LookupOptionsList).asListView();
  }

  /**
   * Visibility comes from the wrapper view itself rather than a separate flag, so every show or
   * hide of that view is seen here.
   */
  public boolean isVisible() {
    return binder().ctrl(R.id.ItemLookupWrapper).isVisible();
  }

  public void onCreate() {
    binder().ctrl(R.id.ButtonAddItemLookup).onClick().set(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onAddEntityClick();
      }
    });

    binder().ctrl(R.id.ButtonEditItemLookup).onClick().set(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onEditEntityClick();
      }
    });

    binder().ctrl(R.id.ButtonClearItemLookup).onClick().set(new View.OnClickListener() {
      @Override public void onClick(View v) {
        edit().setText("");
      }
    });

    binder().ctrl(R.id.ButtonCloseItemLookup).onClick().set(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onDismiss();
      }
    });
    edit().addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }
      @Override public void afterTextChanged(Editable editable) {
      }
      @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Buttons are refreshed only while the panel is open, but a lookup is scheduled on every
        // change, including the clears done when opening and after adding an item.
        if (isVisible()) {
          onUpdateUI();
        }
        onLookupTextChanged(charSequence.toString());
      }
    });
    listView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mAdapter != null) {
          // getItem is called on whichever adapter is current, since setLayout may have swapped
          // it.
          onEntityClick(mAdapter.getItem(position), false);
        }
      }
    });
    listView().setAdapter(mAdapter);
  }

  public void setAdvertisingController(AdvertisingController ctrl) {
    mAdvertisingController = ctrl;
  }

  /**
   * Toggles the panel, so a second tap closes it; opening clears and focuses the field, asks for
   * the keyboard and switches the window to resize mode so the list is laid out above the
   * keyboard.
   */
  public void onAddItemModeClick() {
    if (isVisible()) {
      onDismiss();
    } else {
      InputMethodManager imm = (InputMethodManager)activity().getSystemService(Context.INPUT_METHOD_SERVICE);

      EditText edit = edit();

      binder().ctrl(R.id.ItemLookupWrapper).show(true);
      // Clearing fires the text watcher, which schedules a lookup with empty text that passes a
      // null promise to the adapter.
      edit.setText("");
      edit.requestFocus();
      imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
      activity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      onUpdateUI();
    }
  }

  public final void dismiss() {
    onDismiss();
  }

  /**
   * onUpdateUI must run after the wrapper is hidden because it reads visibility from that view;
   * the window goes back to not resizing and the activity then refreshes its own UI.
   */
  protected void onDismiss() {
    InputMethodManager imm = (InputMethodManager)activity().getSystemService(Context.INPUT_METHOD_SERVICE);
    binder().ctrl(R.id.ItemLookupWrapper).show(false);
    activity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    View edit = binder().ctrl(R.id.EditItemLookup).view();
    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

    onUpdateUI();

    activity().updateUI();
  }

  /**
   * Example: panel open with text "milk" shows the clear, add and edit buttons and hides close;
   * with an empty field only close shows. The barcode button is hidden in every case.
   */
  protected void onUpdateUI() {
    boolean visible = isVisible();
    binder().ctrl(R.id.StatusBar).show(!visible);
    binder().ctrl(R.id.LookupOptionsWrapper).show(visible);

    if (mAdvertisingController != null) {
      // Ads are forced off while the panel is open and released when it closes, with this
      // controller passed as the requester.
      mAdvertisingController.forceNoAds(this, visible);
    }

    boolean hasText = !TextUtils.isEmpty(edit().getText().toString());

    binder().ctrl(R.id.ButtonClearItemLookup).show(hasText);
    binder().ctrl(R.id.ButtonAddItemLookup).show(hasText);
    binder().ctrl(R.id.ButtonEditItemLookup).show(hasText);

    binder().ctrl(R.id.ButtonCloseItemLookup).show(!hasText);
    binder().ctrl(R.id.ButtonBarcodeItemLookup).show(false);
  }

  protected void onLookupTextChanged(String text) {
    mLookupText = text;
    // Removing the pending callback before posting again makes a debounce: typing "egg" quickly
    // runs one search for "egg" 100 ms after the last key instead of three.
    ThisApp.handler().removeCallbacks(lookup);
    ThisApp.handler().postDelayed(lookup, 100);

    // These exact texts switch the row layout or turn on the debug setting; they were already
    // scheduled for search above like any other text.
    if (TextUtils.equals(text, "L!a")) {
      setLayout(R.layout.list_row_simple);
    } else if (TextUtils.equals(text, "L!b")) {
      setLayout(R.layout.item_row_simple);
    } else if (TextUtils.equals(text, "L!c")) {
      setLayout(R.layout.item_row);
    } else if (TextUtils.equals(text, "D!on")) {
      SettingsNew.isDebug().set(true);
      UIHelper.toast("Debug activated");
    }
  }

  /**
   * The lookup already posted by onLookupTextChanged fires after this and fills the new adapter,
   * because it reads mAdapter only when it runs.
   */
  protected void setLayout(int layoutId) {
    mAdapter = new ItemLookupAdapter(layoutId);
    listView().setAdapter(mAdapter);
    if (SettingsNew.isDebug().get()) {
      UIHelper.toast("Switched to layout: " + layoutId);
    }
  }

  Runnable lookup = new Runnable() {
    @Override public void run() {
      String name = mLookupText;
      // Empty text clears the adapter's promise; otherwise a pending dirty refresh is dropped
      // before the new search request is set.
      if (TextUtils.isEmpty(name)) {
        mAdapter.setPromise(null);
      } else {
        mAdapter.discardDirtyRefresh();
        mAdapter.setRequest(new ProductLookupRefreshRequest(mLookupText));
      }
    }
  };

  public class ItemLookupAdapter extends EntityListAdapter {
    public ItemLookupAdapter() {
      super(R.layout.list_row_simple);
    }

    public ItemLookupAdapter(int layoutId) {
      super(layoutId);
    }

    /**
     * Each row gets a use action and an edit action on top of the base row view.
     */
    @Override protected void onCreateView(Scope.ScopeOfRow binder, LayoutInflater inflater) {
      super.onCreateView(binder, inflater);
      addAction(binder, R.attr.rowUse, inflater);
      addAction(binder, R.attr.rowEdit, inflater);
    }

    /**
     * Row views are built between setDefaultThemeFor and restoreCurrentThemeFor on the same
     * context, so the two overrides must stay paired.
     */
    @Override protected void onBeforeCreateView(Context context) {
      super.onBeforeCreateView(context);
      DesignThemeManager.setDefaultThemeFor(context);
    }

    @Override protected void onAfterCreateView(Context context) {
      super.onAfterCreateView(context);
      DesignThemeManager.restoreCurrentThemeFor(context);
    }

    @Override protected void onActionClick(int actionId, Entity entity, Integer position) {
      super.onActionClick(actionId, entity, position);

      // Edit creates the item and opens it for editing; use copies the product name into the field
      // with the cursor at its end, which in turn schedules a lookup for that name.
      if (actionId == R.attr.rowEdit) {
        onEntityClick(entity, true);
      } else if (actionId == R.attr.rowUse) {
        String text = entity.name().get();
        edit().setText(text);
        edit().setSelection(text.length());
      }
    }
  }

  /**
   * Text that exactly matches an existing item's name only highlights and re-notifies that item
   * instead of duplicating it; otherwise a new item is created under the activity's parent id with
   * the adapter's entity class. The field is cleared right away, before creation finishes.
   */
  protected void onAddEntityClick() {
    final String name = edit().getText().toString();
    if (!TextUtils.isEmpty(name)) {
      Entity existing = activity().listing().entityList().find("name", name);
      if (existing != null) {
        orm().highlightEntities().notifyEntity(existing);
        orm().notifyDataChange(existing);
      } else {
        Long parentId = activity().getParentIdForNewItem();
        Class<? extends Entity> entityClass = activity().adapterProvider().getEntityClass();
        final Promise<AbsItemEntity> promise = orm().itemService().createNewItem(name, parentId, entityClass);
        promise.then(new Promise.PromisedRunnable<AbsItemEntity>() {
          @Override public void run() {
            AbsItemEntity item = promise().get();
            MightyLog.i("Created item [%s]: %s via ItemLookupController", name, item);
          }
        });
      }

      onAfterAddedRecord();
    }
  }

  /**
   * Creates an item from the raw text in the listing's context list, clears the field at once, and
   * opens the new item's details once the promise resolves.
   */
  protected void onEditEntityClick() {
    final Promise<AbsItemEntity> promise = orm().itemService()
        .createNewItem(edit().getText().toString(), listing().getContextListId(), activity().adapterProvider().getEntityClass());
    onAfterAddedRecord();
    promise.then(new Promise.PromisedRunnable<AbsItemEntity>() {
      @Override
      public void run() {
        AbsItemEntity createdItem = promise().get();
        scheduleEditItem(createdItem);
      }
    });
  }

  /**
   * The details activity is started through runAfterListingUpdated rather than directly from the
   * promise callback.
   */
  protected void scheduleEditItem(final AbsItemEntity item) {
    activity().runAfterListingUpdated(new Runnable() {
      @Override public void run() {
        MightyLog.i("Edit created item: " + item.getNameForUI());
        activity().startDetailsActivity(item);
      }
    });
  }

  /**
   * A tapped product becomes a list item and the list is located by its full name; when creation
   * yields null, the product's own full name is used for locating instead. Only a non-null created
   * item can be opened for editing.
   */
  protected void onEntityClick(Entity productEntity, final boolean editItem) {
    final ProductEntity product = productEntity.as(ProductEntity.class);
    final Promise<AbsItemEntity> promise = listing().createItemFromProduct(product);
    promise.then(new Promise.PromisedRunnable<AbsItemEntity>() {
      @Override
      public void run() {
        AbsItemEntity createdItem = promise().get();
        if (createdItem != null) {
          String fullname = createdItem.fullname().get();
          activity().locateExistingItemByFullname(fullname);
        }
        if (editItem && createdItem != null) {
          scheduleEditItem(createdItem);
        }
        if (createdItem == null) {
          String fullname = product.fullname().get();
          activity().locateExistingItemByFullname(fullname);
        }
        // Here the field is cleared only after the promise resolves, unlike the add and edit
        // paths.
        onAfterAddedRecord();
      }
    });
  }

  protected void onAfterAddedRecord() {
    edit().setText("");
  }

  class ProductLookupRefreshRequest extends EntityTreeAdapter.ListingRequest {
    /**
     * Each request keeps its own copy of the text, so later typing does not change a search
     * already issued.
     */
    String mLookupText;
    public ProductLookupRefreshRequest(String lookupName) {
      mLookupText = lookupName;
    }
    @Override public Promise<EntityList<Entity>> run() {
      ProductSearchEntity.ProductSearchService service = new ProductSearchEntity.ProductSearchService(orm());
      Promise<EntityList<Entity>> promise = service.selectProductsFetchable(mLookupText);
      return promise;
    }
  }

}
