/*
 * Drives the editing screen for one shopping item entity. Taps and long presses open menus or text
 * editors, and each change is applied to entity() inside a labelled uiUpdate call.
 * onActivityResult turns voice recognition, barcode-screen and scanner results back into field
 * updates. The screen's state is the loaded entity, the _recognizer built in onCreate and the
 * _photoManager that is registered for state callbacks from onCreate until onDestroy.
 * ItemModelFeatures flags read from the entity decide which menu entries and clicks are on offer,
 * so those paths assume the entity has already loaded.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightySingleChoiceMenu;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.Recognizer;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.QueryEntities;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributorUI;
import com.fentavik.grocery.models.CouponType;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.BarcodeService;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.sync.CloudService;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic over the item entity type so subclasses can edit narrower AbsItemEntity kinds. Its role
 * as long-click listener only covers the controls registered in initUIEventsListeners.
 */
public class EditActivity<T extends AbsItemEntity> 
  extends AbsEditActivity<T>
  implements View.OnLongClickListener, ModelFields.ItemModelCalcFields, ModelFields.ItemModelFields, ModelFields.UnitModelConsts, OnGetHelpLinkText {
	/**
	 * Created in onCreate and read again in onActivityResult and the voice-processing helpers,
	 * where it holds the parsed recognition results between those calls.
	 */
	Recognizer _recognizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: the listener registration and recognizer set-up below operate on an
		// activity the base class has already initialised.
		super.onCreate(savedInstanceState);			
		initUIEventsListeners();
		_recognizer = new Recognizer(TaltaLioApp.orm());
		
		// Paired with the unregister call in onDestroy so the photo manager stops getting state
		// callbacks once the screen is gone.
		registerStateListener(_photoManager);
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, the reverse of the order used in onCreate.
		unregisterStateListener(_photoManager);
		super.onDestroy();
	}
		
    @Override
    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        // Supplies the two layouts the base ContentController inflates for this screen: the item
        // fragment body and its action bar.
        return new ContentController.ContentViewLayoutProvider() {
            @Override
            public int getFragmentLayoutResId() {
                return R.layout.edit_item_fragment;
            }

            @Override
            public int getActionbarLayoutResId() {
                return R.layout.edit_item_actionbar;
            }
        };
    }	
	
	@Override
	protected void onEntityLoaded() {		
		super.onEntityLoaded();
		// The list id extra is optional. Without it the entity keeps whatever context list id it
		// already had, and with it the item is tied to the list the screen was opened from.
		if (getIntent() != null && getIntent().getExtras() != null 
				&& getIntent().getExtras().containsKey("com.fentavik.grocery.list_id"))
		{
			long listId = getIntent().getExtras().getLong("com.fentavik.grocery.list_id");
			entity().setContextListId(listId);
		}
		// Fixed at false, so the Approve button is always hidden and the Done button is always
		// shown.
		boolean isDraft = false;
				
		UIHelper.showView(getView(), R.id.ButtonApprove, isDraft);
		UIHelper.showView(getView(), R.id.ButtonDone, !isDraft);		

		// When the entity's features forbid moving the item to another list, the list lookup row
		// stops taking clicks. onListClick checks the same flag.
		if (entity() != null && !features().canChangeShoppingList()) {
			View selectShoppingList = findViewById(R.id.LookupListWrapper);
			selectShoppingList.setClickable(false);			
		}
	}
	
	/**
	 * Dereferences entity(), so this only works after the entity has loaded. Every menu builder
	 * that gates entries on a feature goes through here.
	 */
	protected ItemModelFeatures features() {
		return entity().features();
	}
		
	@Override
	protected void onUpdateUI() {
		super.onUpdateUI();
	}	
	
	@Override
	protected OverflowMenuController createOverflowMenuProvider() {
		return new ItemEditOverflowMenuController(activity(), orm());
	}
	
	/**
	 * Builds the overflow menu in a fixed order: voice entry (only when a speech recognizer
	 * exists), barcode scan, the base class entries, the postpone toggle, the linking section,
	 * then debug actions.
	 */
	class ItemEditOverflowMenuController extends EditOverflowMenuController
	{
		public ItemEditOverflowMenuController(Activity activity, MightyORM orm) {
			super(activity, orm);
		}
		
		@Override
		protected void onPrepareOverflowMenu(final TaltaLioMenu menu) {
			boolean hasVoiceRecognition = VersionService.instance().isSpeechRecognizerAvailable();
			if (hasVoiceRecognition) {
				menu.add(R.string.title_voice_recognition).icon(R.attr.menuActionMic).action(new Runnable() { public void run() {
					onStartVoice(null);
				}});
			}
			menu.add(R.string.title_scan_barcode).icon(R.attr.menuActionBarcode).action(new Runnable() { public void run() {
				onBarcodeScan(null);
			}});
			
			super.onPrepareOverflowMenu(menu);
			
			if (features().canBePostponed()) {
				// The menu label names the action, not the current state. An item that is not
				// postponed shows title_postpone and sets isPostponed to true, while a postponed
				// one shows title_need_now and sets it to false.
				final boolean newPostponed;
				if (!entity().isPostponed().getBool()) {
					newPostponed = true;					
				} else {
					newPostponed = false;
				}
				final boolean postponedState = newPostponed;
				menu.add(newPostponed ? R.string.title_postpone : R.string.title_need_now).icon(R.attr.navHistory).action(new Runnable() { public void run() {
					// The target value is captured when the menu is built, so the runnable writes
					// that fixed value rather than re-reading the flag when tapped.
					entity().uiUpdate("Toggle isPostponed", new Runnable() { public void run() {
						entity().isPostponed().set(postponedState);
					}});
				}});
			}
			
			populateLinkingMenu(menu);
			onPopulateDebugActions(menu);			
		}
	}
	
	/**
	 * Adds a Debug section only while the debug setting is on. Otherwise the menu is left
	 * untouched.
	 */
	public void onPopulateDebugActions(final TaltaLioMenu menu) {
		if (SettingsNew.isDebug().get()) {
			menu.add("Debug").section(true);
			menu.add("Show debug info").action(new Runnable() { public void run() {
				onShowDebugInfo();
			}});
			menu.add("Bind controls").action(new Runnable() { public void run() {
				onDebugBindControls();
			}});
		}
	}

	/**
	 * Binds the edit screen twice to compare timings. It binds once synchronously, then again from
	 * a runnable posted to the app handler. The checkpoints record the first bind, the wait in the
	 * handler queue and the second bind, and the Timing is then logged.
	 */
	protected void onDebugBindControls() {
		final Timing t = new Timing();
		final BindingScope scope = new BindingScope(orm());
		scope.activity = activity();				
		scope.setEntity(entity());		
		scope.bindEditActivity();
		t.checkpoint();
		ThisApp.handler().post(new Runnable() { public void run() {
			t.checkpoint();
			scope.bindEditActivity();
			t.checkpoint();
			MightyLog.e("Debug: Binding timing: %s", t);
		}});
	}

	/**
	 * Debug-only report that runs only when an account exists. It limits local changes on the
	 * cloud service and blocks on the change count before logging it. It then collects the local
	 * changes, and the account's local revision is read before that collection starts.
	 */
	protected void onShowDebugInfo() {
		AccountEntity account = orm().account();
		if (account != null) {
			CloudService syncService = orm().cloudService();
			syncService.setLocalChangesLimit(true);
			Promise<Long> sizePromise = syncService.countOfLocalChangesForAccount(account);
			sizePromise.awaitSafe();
			MightyLog.g("Size of local changes [%s] timing [%s] via EditActivity.onUpdateUI", sizePromise.get(), sizePromise.timing());
			long prevLocalRevision = account.getLocalRevisionCode();
			Promise<CloudService.LocalChanges> promise = syncService.collectLocalChangesForAccount(account);
			CloudService.LocalChanges changes = promise.get();
			List<String> tokens = new ArrayList<String>();
			// Builds one summary line from the global current revision, the account revision read
			// earlier, the entity's revision code (0 when empty), the number of changed records
			// and the collection timing.
			String info = String.format("Current revision: %d. items.revision_code: %d. account.revision_code: %d. Changed records: %d. Timing: %s", 
					RevisionManager.getCurrentRevision(), 
					prevLocalRevision, 
					entity().revisionCode().getLong(0), 
					changes.count(), 
					promise.timing());
			tokens.add(info);
			tokens.add(entity().toStringFull());
			
			// Set before the destination-list and list-service results are turned into strings,
			// and left set afterwards.
			TestHelper.isToStringFull = true;
			tokens.add(entity().selectDestinationLists().get().asListingOf("name").toString());
			tokens.add(orm().listService().selectListsOfItemByFullnameAndUnits(entity()).toString());
			
			// Each token becomes its own line in the debug text, which is shown in a wrapper that
			// is otherwise hidden.
			String debugDetails = TextUtils.join("\n", tokens);
			UIHelper.showView(activity(), R.id.DebugInfoLocalWrapper, true);
			UIHelper.setText(activity(), R.id.DebugInfoLocal, debugDetails);
		}
	}
	
	@Override
	protected View getView() {
		// The root view used by onEntityLoaded to show or hide the Approve and Done buttons.
		return findViewById(R.id.EditActivity);
	}	
	
	protected void initUIEventsListeners() {		
		// Each id here gets this activity as its long-click listener, and onLongClick must have a
		// branch for it. An id added here without a branch falls through to the unhandled case and
		// returns false.
		for (int resId : new Integer[] { R.id.ButtonItemName, R.id.ButtonItemUnits, R.id.FavoritesWrapper, R.id.TaxableWrapper, R.id.ButtonDecrease, R.id.ButtonIncrease, 
				R.id.BarcodeProductWrapper, R.id.PriceCompareNoticeWrapper, R.id.PriceCompareNoticeText,
				R.id.ImageBestPriceIndicatorYes, R.id.ImageBestPriceIndicatorNo, R.id.PriceCompareUnitPrice, R.id.PriceCompareUnitName, R.id.ImageViewProductPhoto,
				R.id.LookupListWrapper, })
		{
			// Registration goes through the binder's control wrapper rather than setting the
			// listener on the view directly.
			binder().ctrl(resId).onLongClick().set(this);
		}
	}
	
	/**
	 * Leaves the editor for whichever list is current, not necessarily the item's context list.
	 */
	public void onGotoListClick(View view) {
		TaltaLioApp.transitionFrom(activity()).toCurrentList();
	}
	
	public void onApproveClick(View view) {
	
	}
	
	/**
	 * The toggle runs inside uiUpdate so it is applied as one labelled entity change.
	 */
	public void onCheckClick(View view) {
		entity().uiUpdate("Toggle item check", new Runnable() {
			public void run() {
				entity().isChecked().toggle();
			}
		});
	}
	
	@Override
	public boolean onLongClick(View view) {
		boolean handled = true;
		if (view.getId() == R.id.ButtonItemName) {
			onNameFieldLongClick(view);
		} else if (view.getId() == R.id.ButtonItemUnits) {
			onEditUnitsClick(view);
		} else if (view.getId() == R.id.LookupListWrapper) {
			// Empty hook in this class. Subclasses can override onLookupListLongClick to act on
			// this long press.
			onLookupListLongClick(view);
		} else if (view.getId() == R.id.FavoritesWrapper) {
			onFavoritesStarLongPress();
		} else if (view.getId() == R.id.TaxableWrapper) {
			onTaxableEnterValue();
		} else if (view.getId() == R.id.ButtonDecrease || view.getId() == R.id.ButtonIncrease) {
			onChangeIncreaseRateClick();
		} else if (view.getId() == R.id.BarcodeProductWrapper) {
			onBarcodeClick(null);
		} else if (view.getId() == R.id.PriceCompareNoticeWrapper
			|| view.getId() == R.id.PriceCompareNoticeText
			|| view.getId() == R.id.ImageBestPriceIndicatorYes
			|| view.getId() == R.id.ImageBestPriceIndicatorNo
			|| view.getId() == R.id.PriceCompareUnitPrice
			|| view.getId() == R.id.PriceCompareUnitName
			)
		{
			onPriceCompareLongClick();
		} else if (view.getId() == R.id.ImageViewProductPhoto) {
			// The long-press photo menu also carries the cache-clearing entry, which the plain
			// photo tap in onPhotoClick leaves out.
			MightyMenu menu = new MightyMenu(activity(), R.string.title_photo);
			addPhotoMenuItems(menu);
			addDebugPhotoMenuItems(menu);
			menu.addCancel();
			menu.show();			
		} else {
			handled = false;
		}
		return handled;
	}
	
	protected void onLookupListLongClick(View view) {
	}

	@Override
	protected void onPrepareEditor(String fieldName, SimpleTextEditor editor) {
		super.onPrepareEditor(fieldName, editor);
		if ("units".equals(fieldName)) {
			editor.setCapitalization("none");
		} else if ("coupon_value".equals(fieldName)) {
			long couponType = entity().getFieldLong("coupon_type");
			String details = CouponType.getCouponTypeInputBoxDescription(couponType);
			editor.setDetails(details);
			if (CouponType.isAmount(couponType)) {
				editor.setAllowATM(true);
			}
		} else if ("unit_price".equals(fieldName) || "price".equals(fieldName)) {
			editor.setIsNumeric(true);
			editor.setAllowATM(true);
		} else if ("quantity".equals(fieldName) || "compare_price".equals(fieldName) || "calc_compare_number_of_pieces".equals(fieldName)) {
			editor.setIsNumeric(true);
		} else if ("generic_name".equals(fieldName)) {
			editor.setDetails(Rx.string(R.string.msg_generic_name_desc));
		}
	}
	
	public void onEditNameClick(View view) {
		editNameSimple();
	}

	public void onNameFieldLongClick(View view) {
		editNameDetailsGeneric(view);		
	}
	
	protected void editNameSimple() {
		// Plain name editing targets the fullname field. Voice input writes the name field
		// instead.
		onEditField("fullname", R.string.field_name);
	}
	
	/**
	 * Name long-press menu. The generic-name entry appears only when the features show
	 * product-related fields.
	 */
	protected void editNameDetailsGeneric(View view) {
		MightyMenu menu = new MightyMenu(this, R.string.field_name);
		menu.addItem(R.string.field_name, new Runnable() { public void run() {
			editNameSimple();
		}});		
		menu.addItem(R.string.field_details, new Runnable() { public void run() {
			onEditField("details", R.string.field_details);
		}});
		if (features().isShowProductRelatedFields()) {
			menu.addItem(R.string.field_generic_name, new Runnable() { public void run() {
				onEditGenericNameClick();
			}});
		}
		menu.addCancel();
		menu.show();
	}
	
	protected void onEditGenericNameClick() {
		// The generic names are fetched synchronously with get() before the menu is built. Each
		// name gets an entry that writes it straight into generic_name without opening an editor.
		final EntityList<QueryEntities.GenericNameEntity> names = orm().itemService().selectGenericNames().get();
		MightyMenu menu = new MightyMenu(activity(), R.string.field_generic_name);
		menu.addItem(R.string.command_edit, new Runnable() { public void run() {
			onEditField("generic_name", R.string.field_generic_name);
		}});
		for (QueryEntities.GenericNameEntity e : names) {
			final String name = e.getName();
			menu.addItem(name, 0, new Runnable() { public void run() {
				entity().uiUpdate("Set generic name", new Runnable() { public void run() {
					entity().field("generic_name").set(name);
				}});
			}});			
		}
		// Set before the cancel entry is added.
		menu.setExecuteIfHasOnlyOneOption(true);
		menu.addCancel();
		menu.show();
	}	
	
	public void onEditQuantityClick(View view) {
		onEditField("quantity", R.string.field_quantity);
	}

	/**
	 * The units menu offers free-text editing or the package-size chooser. For a non-empty package
	 * size the second title becomes the package-size label, then ": ", then the formatted size.
	 */
	public void onEditUnitsClick(View view) {
		MightyMenu menu = new MightyMenu(activity(), R.string.title_units);
		menu.addItem(R.string.command_edit, new Runnable() { public void run() {
			onEditField("units", R.string.field_units);
		}});
		String title = Rx.string(R.string.title_package_size);
		String packageSize = entity().formatPackageSize(true);
		if(!TextUtils.isEmpty(packageSize)) {
			title += ": " + packageSize;
		}
		menu.addItem(title, 0, new Runnable() { public void run() {
			onEditCompareUnitsClick(null);
		}});
		menu.show();
	}

	public void onEditUnitPriceClick(View view) {
		onEditField("unit_price", R.string.field_unit_price);
	}
	

	public void onEditTotalPriceClick(View view) {
		onEditField("price", R.string.field_price);
	}
	
	public void onEditComparePriceClick(View view) {
		// The details line shows the formatted package size, or the number-of-pieces label in
		// piece mode. No editor opens at all when the item has no package size.
		String title = entity().formatPackageSize(false);
		if (entity().isPriceCompareNumberOfPieces()) {
			title = Rx.string(R.string.title_number_of_pieces);
		}
		if (entity().hasPackageSize()) {
			SimpleTextEditor e = onEditField("compare_price", R.string.title_package_size);
			e.setDetails(title);
		}
	}
		
	public void onCommentsClick(View view) {
		onEditField("comments", R.string.field_comments);
	}
	
	/**
	 * The star toggles the calc_is_listed field, and a long press on it goes to the favorites
	 * screen instead.
	 */
	public void onFavoritesClick(View view) {
		entity().uiUpdate("Toggle calcIsFavorites", new Runnable() { public void run() {
			entity().field("calc_is_listed").toggle();
		}});
	}

	protected void onFavoritesStarLongPress() {
		TaltaLioApp.transitionFrom(activity()).toFavorites();
	}	
	
	public void onCheckIsSearchableClick(View view) {
		entity().uiUpdate("Toggle isSearchable", new Runnable() { public void run() {
			entity().isSearchable().toggle();
		}});
	}			
	
	public void onEstimateQuantityClick(View view) {
		entity().uiUpdate("Toggle isEstimateQuantity", new Runnable() { public void run() {
			// Reads the current flag and writes its negation inside one update.
			entity().setIsEstimateQuantity(!entity().isEstimateQuantity());
		}});
	}
	
	public void onLinkedClick(View view) {
		MightyMenu menu = new MightyMenu(this, R.string.title_linked_items);
		populateLinkingMenu(menu);
		menu.addClose();
		menu.show();
	}
	
	/**
	 * Shared by the overflow menu and the linked-items dialog. Both the title and the icon depend
	 * on the value a tap would set, not on the current state.
	 */
	protected void populateLinkingMenu(MightyMenu menu) {
		menu.add(R.string.title_linked_items).section(true);
		// An item that is not linked shows title_link and sets isLinked to true. The toast then
		// reports the state that was written.
		if (features().isLinkingSupported()) {
			final boolean newLinked;
			if (!entity().isLinked().getBool()) {
				newLinked = true;							
			} else {
				newLinked = false;
			}
			int title = R.string.title_unlink;
			if (newLinked) {
				title = R.string.title_link;
			}
			int icon = newLinked ? R.attr.menuActionUnlinked : R.attr.menuActionLinked;
			final boolean linkState = newLinked;
			menu.add(title).icon(icon).action(new Runnable() { public void run() {
				entity().uiUpdate("Toggle isLinked", new Runnable() { public void run() {
					entity().isLinked().set(linkState);
				}});
				UIHelper.toast(linkState ? R.string.msg_link_is_on : R.string.msg_link_is_off);
			}});
		}
		
		// Entries below the link toggle appear whether or not linking is supported, except price
		// comparison, which needs its own feature flag.
		menu.add(R.string.title_show_linked_items).icon(R.attr.navSearch).action(new Runnable() { public void run() {
			showLinkedItems(activity(), entity());
		}});				
		
		menu.add(R.string.title_show_price_history).icon(R.attr.menuActionPriceHistory).action(new Runnable() { public void run() {
			onShowPriceHistoryClick(null);
		}});
		if (features().isPriceCompareAllowed()) {
			menu.add(R.string.title_compare_prices).icon(R.attr.menuActionComparePrices).action(new Runnable() { public void run() {
				onOpenPriceCompareClick(null);
			}});
		}
	}
	
	/**
	 * Only added on the long-press photo menu, never on the plain photo tap.
	 */
	private void addDebugPhotoMenuItems(MightyMenu menu) {
		menu.addItem(R.string.title_clear_cache, new Runnable() { public void run() {
			_photoManager.clearCache();
		}});
	}

	public void onIncreaseClick(View view) {
		// Changes the quantity by one step inside the update and calls discardDirtyRefresh as part
		// of the same change. The decrease handler below mirrors it with -1.
		entity().uiUpdate("Increase quantity", new Runnable() { public void run() {
			entity().increaseQuantity(1);
			discardDirtyRefresh();
		}});
	}
	
	public void onDecreaseClick(View view) {		
		entity().uiUpdate("Decrease quantity", new Runnable() { public void run() {
			entity().increaseQuantity(-1);
			discardDirtyRefresh();
		}});		
	}		
	
	public void onTaxableClick(View view) {
		// Tax menu. Clear stores null rather than zero. Each configured tax option except 0 gets a
		// one-tap entry, so a 0 option never appears twice next to Clear.
		MightyMenu menu = new MightyMenu(activity(), R.string.field_taxable);
		menu.addItem(R.string.title_clear, new Runnable() { public void run() {
			entity().uiUpdate("Clear tax %", new Runnable() { public void run() {
				entity().field("tax_percent").setNull();
			}});
		}});
		for (final Float tax : SettingsNew.taxOptions()) {
			if (tax != 0) {				
				menu.addItem(FormatHelper.formatPercent(tax), 0, new Runnable() { public void run() {
					entity().uiUpdate("Set tax %", new Runnable() { public void run() {
						entity().field("tax_percent").set(tax);
					}});
				}});
			}
		}
		menu.addItem(R.string.command_edit, new Runnable() { public void run() {
			onTaxableEnterValue();
		}});
		menu.addItem(R.string.title_set_as_default, new Runnable() { public void run() {
			// Copies the item's current tax_percent into the default setting, then toasts it
			// formatted as a percentage.
			SettingsWrapper.setTaxRateDefault(entity().getField("tax_percent"));
			String msg = String.format(Rx.string(R.string.msg_changed_default_tax_rate), 
					FormatHelper.formatPercent(entity().getFieldFloat("tax_percent")));
			UIHelper.toast(msg);
		}});
		menu.addCancel();
		menu.show();
	}		
	
	public void onTaxableEnterValue() {
		onEditField("tax_percent", R.string.field_taxable);
	}
	
	private void onChangeIncreaseRateClick() {
		onEditField("increment", R.string.field_increment);
	}

	/**
	 * Barcode menu whose scan, edit and clear entries pass the clicked view on to their handlers.
	 */
	public void onBarcodeClick(View view) {
		MightyMenu menu = new MightyMenu(activity(), R.string.title_barcode);
		menu.addItem(R.string.title_scan, new Runnable() { public void run() {
			onBarcodeScan(view);
		}});
		menu.addItem(R.string.command_edit, new Runnable() { public void run() {
			onBarcodeEditClick(view);
		}});
		menu.addItem(R.string.title_clear, new Runnable() { public void run() {
			onBarcodeDeleteClick(view);
		}});
		menu.addCancel();
		menu.show();
	}		
	
	public void onBarcodeScan(View view) {
		// Starts the external scanner. Its result comes back through onActivityResult and is
		// parsed there by IntentIntegrator.
		TaltaLioDispatcher.scanBarcode(this);
	}
	
	public void onBarcodeEditClick(View view) {
		// Only opens the barcode screen when findBarcode returns a positive id for the item's
		// current barcode. With no matching record, nothing happens.
		final String barcode = entity().getField("barcode");
		long barcodeId = orm().barcodeService().findBarcode(barcode, false);
		if (barcodeId > 0) {
			BarcodeService.BarcodeRequestResult result = new BarcodeService.BarcodeRequestResult();
			result._barcodeId = barcodeId;
			result._barcodeFound = true;			
			TaltaLioApp.transitionFrom(activity()).startActivityForBarcodeResult(this, result, null);
		}
	}
	
	public void onBarcodeDeleteClick(View view) {
		// Hides the barcode row right away, before the field is cleared, so the row disappears
		// without waiting for a refresh.
		UIHelperMG.showView(this, R.id.BarcodeProductWrapper, false);
		entity().uiUpdate("Clear barcode", new Runnable() { public void run() {
			entity().barcode().setNull();
		}});
	}			
	
	public void onPriceCompareHelpClick(View view) {
		TaltaLioApp.transitionFrom(activity()).toHelpInContext("price-compare");
	}
	
	protected void onPriceCompareLongClick() {
		MightyMenu menu = new MightyMenu(this, R.string.title_price_compare);		
		menu.addItem(R.string.field_generic_name, new Runnable() { public void run() {
			onEditField("generic_name", R.string.field_generic_name);
		}});

		// The delete entry is offered only when comparable items exist. Its toast shows the count
		// that the returned promise resolves to.
		if (entity().selectComparableItems().size() > 0) {
			menu.addItem(R.string.title_delete_other_items, new Runnable() { public void run() {
				entity().deleteOtherComparableItems().then(new Promise.PromisedRunnable<Integer>() { public void run() {
					String msg = String.format(Rx.string(R.string.msg_deleted_other_items), promise().get());
					UIHelper.toast(msg);
				}});
			}});
		}
		
		menu.addItem(R.string.title_help, new Runnable() { public void run() {
			onPriceCompareHelpClick(null);
		}});		
		menu.addCancel();
		menu.show();			
	}
	
	public void onCheckHasCoupon(final View view) {
		// Coupon type 0 means no coupon. A non-zero type opens the coupon edit menu, and zero
		// opens type selection.
		long couponType = entity().getFieldLong("coupon_type");
		if (0 != couponType) {
			onEditCoupon();
		} else {
			onSelectCouponType(view);
		}
	}

	private void onEditCoupon() {
		MightyMenu menu = new MightyMenu(this, R.string.title_coupon);
		menu.addItem(R.string.title_set_expiry_date, new Runnable() { public void run() {
			onEditDateField("coupon_expire", R.string.title_expiry_date, 0);
		}});
		// The clear-expiry entry appears only when coupon_expire holds a non-empty value.
		if (!TextUtils.isEmpty(entity().getField("coupon_expire"))) {
			menu.addItem(R.string.title_clear_expiry_date, new Runnable() { public void run() {
				entity().uiUpdate("Clear coupon expire", new Runnable() { public void run() {
					entity().field("coupon_expire").setNull();
				}});
			}});
		}
		menu.addItem(R.string.field_comments, new Runnable() { public void run() {
			onEditField("coupon_comment", R.string.field_comments);
		}});
		menu.addItem(R.string.title_remove_coupon, new Runnable() { public void run() {
			entity().uiUpdate("Clear coupon type", new Runnable() { public void run() {
				// Removing a coupon resets the type to 0 and leaves the other coupon fields as
				// they are.
				entity().field("coupon_type").set(0L);
			}});
		}});
		// The label names the action: when tax is currently applied before the discount, the entry
		// offers applying it after, and the toggle flips the flag.
		menu.addItem(entity().isTaxBeforeDiscount().getBool() 
				? R.string.title_apply_tax_after_discount
				: R.string.title_apply_tax_before_discount, new Runnable() { public void run() {
			entity().uiUpdate("Toggle Tax before discount", new Runnable() { public void run() {
				entity().isTaxBeforeDiscount().toggle();
			}});
		}});
		menu.addCancel();
		menu.show();
	}

	private void onSelectCouponType(final View view) {
		MightyMenu menu = new MightyMenu(this, R.string.title_discount);
		// Each coupon type sets its type and default value in one update. Only after that update's
		// promise resolves does onCouponValueClick run, so it sees the new type.
		for (final long couponType : CouponType.COUPON_TYPES) {
			String title = CouponType.getCouponTypeTitle(couponType);
			int resId = CouponType.getCouponTypeTitleResId(couponType);
			menu.addItem(title, resId, new Runnable() { public void run() {
				entity().uiUpdate("Select coupon type", new Runnable() { public void run() {
					entity().couponType().set(couponType);
					entity().couponValue().set(CouponType.defaultValueFor(couponType));
				}}).then(new Promise.PromisedRunnable<Boolean>() { public void run() {
					onCouponValueClick(view);
				}});
			}});
		}
		menu.addCancel();
		menu.show();
	}	
	
	public void onCouponValueClick(View view) {
		long couponType = entity().couponType().getLong(0);
		// A type of 0 goes back through onCheckHasCoupon, which for 0 opens type selection. Types
		// that need no value open nothing here.
		if (0 == couponType) {
			onCheckHasCoupon(view);
		} else if (CouponType.isNeedsValue(couponType)) {
			onEditField("coupon_value", R.string.title_discount);
		}
	}
	
	public void onListClick(View view) {
		// Does nothing when the features forbid changing lists, the same flag onEntityLoaded uses
		// to disable the lookup row.
		if (features().canChangeShoppingList()) {
			ItemDistributorUI.onSelectCopyToLists(activity(), entity());
		}
	}
	
	public void onAisleClick(View view) {
		long aisleConfigId = entity().getAisleConfigId();
		
		// Aisle options are restricted to the item's aisle configuration, and the lookup stores
		// the chosen row by the parent_id and _id columns.
		EntityList<? extends Entity> options = orm().aisleService().selectAislesForUILookup(aisleConfigId).get();
		onLookupField("aisle_id", R.string.title_select_aisle, options, "name", new String[] { "parent_id", "_id" });
	}
	
	public void onSelectUnitsClick(View view) {
		// Lists only visible units, shown by fullname and stored by name.
		UnitEntity.UnitsService service = new UnitEntity.UnitsService(orm());
		EntityList<? extends Entity> options = service.selectAllVisible().get();
		onLookupField("units", R.string.title_select_units, options, "fullname", new String[] { "name" });
	}
	
	public void onEditCompareUnitsClick(final View view) {
		// Single-choice chooser whose checked entry reflects the current compare_units. "Use item
		// units" is checked when the field is null, a unit is checked when its name matches, and
		// number of pieces is checked when the value is "*piece".
		MightySingleChoiceMenu menu = new MightySingleChoiceMenu(this, R.string.title_package_size);
		menu.addItem(R.string.title_use_item_units, entity().compareUnits().isNull(), new Runnable() { public void run() {
			entity().uiUpdate("Use item units", new Runnable() { public void run() {
				entity().setField("compare_units", (String)null);
				entity().setField("compare_price", (String)null);
			}});
		}});
		final String compareUnits = entity().getField("compare_units");
		EntityList<UnitEntity> unitListing = orm().select(UnitEntity.class).where("is_visible = 1").get();
		for (final UnitEntity unit : unitListing) {
			final String units = unit.getName();
			// Picking a different unit clears compare_price, since the old number was for other
			// units, before opening the compare-price editor. Picking the already selected unit
			// keeps the price and only opens the editor.
			menu.addItem(unit.getField("fullname"), TextUtils.equals(units, compareUnits), new Runnable() { public void run() {
				if (!TextUtils.equals(units, compareUnits)) {
					entity().uiUpdate("Use item units", new Runnable() { public void run() {
						entity().setField("compare_units", units);
						entity().setField("compare_price", (String)null);
					}});
				}
				onEditComparePriceClick(view);
			}});
		}
		final int freestyleIndex = menu.addItem(R.string.title_freestyle_units, false, new Runnable() { public void run() {
			// In piece mode the "*piece" marker is cleared first, so the freestyle editor does not
			// start from it.
			if (entity().isPriceCompareNumberOfPieces()) {
				entity().setField("compare_units", (String)null);
				onEditField("compare_units", R.string.field_compare_units);
			} else {
				onEditField("compare_units", R.string.field_compare_units);
			}
		}});
		boolean isCompareUnits = TextUtils.equals(compareUnits, "*piece");
		menu.addItem(R.string.title_number_of_pieces, isCompareUnits, new Runnable() { public void run() {
			// Switches to piece mode only when not already in it. The compare-price editor opens
			// either way.
			if (!entity().isPriceCompareNumberOfPieces()) {
				entity().setField("compare_units", "*piece");
				onEditComparePriceClick(view);
			} else {
				onEditComparePriceClick(view);
			}
		}});
		// no known unit matched: preselect the freestyle entry
		if (menu.currentIndex() < 0) {
			menu.setCurrentIndex(freestyleIndex);
		}
		menu.addCancel();
		menu.show();
	}	
	
	public void onEditReminderDateClick(View view) {
		// Passes 10 here, while the coupon expiry editor passes 0.
		onEditDateField("due_date", R.string.field_reminder, 10);
	}
	
	public void onEditReminderTimeClick(View view) {
		onEditTimeField("due_date", entity().getDueDateTitleResId());
	}
	
	public void onClearReminderDateClick(View view) {
		// Writes the field directly, without the uiUpdate wrapper the other handlers use.
		entity().setField("due_date", (String)null);
	}

	public void onStartVoice(View view) {
		// request code 1002: voice input for the item name
		Recognizer.startVoiceRecognition(this, TaltaLioCommands.REQUEST_VOICE_RECOGNITION_NAME);
	}
	
	public void onStartVoiceForDetails(View view) {
		// request code 1003: voice input for the item details
		Recognizer.startVoiceRecognition(this, TaltaLioCommands.REQUEST_VOICE_RECOGNITION_DETAILS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (TaltaLioCommands.REQUEST_VOICE_RECOGNITION_NAME == requestCode || TaltaLioCommands.REQUEST_VOICE_RECOGNITION_DETAILS == requestCode) {
			// Reset before every parse, so voice results for name and details are always handled
			// with this option off.
			_recognizer._newlineWithAnd = false;
			if (!_recognizer.onProcessVoiceResults(requestCode, resultCode, data)) {
				return;
			} else {
				if (TaltaLioCommands.REQUEST_VOICE_RECOGNITION_NAME == requestCode) {
					onProcessVoiceInputName();
				}
				if (TaltaLioCommands.REQUEST_VOICE_RECOGNITION_DETAILS == requestCode) {
					onProcessVoiceInputDetails();
				}				
			}
		}
		
		// request code 1004: barcode returned from the barcode screen
		if (TaltaLioCommands.REQUEST_EDIT_NEW_BARCODE == requestCode && resultCode == Activity.RESULT_OK)
		{
			// Reached only with RESULT_OK, so data is expected to carry the barcode extra.
			String barcode = data.getStringExtra("com.fentavik.grocery.param.barcode");
			safeSetBarcode(barcode);
		}
		// IntentIntegrator returns null for request codes other than its own scan request, so this
		// only fires for scanner results.
		IntentResult barcode = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (barcode != null && barcode.getContents() != null) {
			final String code = barcode.getContents();
			onBarcodeScanned(this, code);
		}		
	}		

	/**
	 * An empty scan reports failure. A barcode already known, with a positive id, is stored on the
	 * item. An unknown one starts a lookup from a posted runnable, with the entity's values read
	 * when that runnable runs.
	 */
	public void onBarcodeScanned(final Activity activity, final String barcode) {
		if (TextUtils.isEmpty(barcode)) {
			TaltaLioDispatcher.scanBarcodeFailed(this);
		} else {			
			long barcodeId = orm().barcodeService().findBarcode(barcode, true);
			if (barcodeId > 0) {
				safeSetBarcode(barcode);
			} else {
				ThisApp.handler().post(new Runnable() { public void run() {
					ContentValues values = entity().values().asContentValues();
					BarcodeService.BarcodeLookupRunnable.lookupBarcode(orm(), EditActivity.this, barcode, values, true);						
				}});
			}
		}
	}
	
	/**
	 * Android delivers activity results before onResume, so the write is deferred with
	 * runWhenResumed until the screen is resumed again.
	 */
	protected void safeSetBarcode(final String barcode) {
		runWhenResumed(new Runnable() { public void run() {
			entity().uiUpdate("Safe update barcode", new Runnable() { public void run() {
				entity().setField("barcode", barcode);
			}});
		}});
	}
	
	private void onProcessVoiceInputName() {
		// Uses only the first recognition result and does nothing when there are none. After
		// applying it the undo control is made visible.
		if (_recognizer.getCount() > 0) {
			Recognizer.RecognitionResult res = (Recognizer.RecognitionResult) _recognizer.getResults().get(0);
			onVoiceEditName(res);
			updateUndoVisibility(true);
		}
	}
	
	private void onProcessVoiceInputDetails() {
		if (_recognizer.getCount() > 0) {
			Recognizer.RecognitionResult res = (Recognizer.RecognitionResult) _recognizer.getResults().get(0);
			onVoiceEditDetails(res);
			updateUndoVisibility(true);
		}
	}	
	
	public void onVoiceEditName(final Recognizer.RecognitionResult res) {
		// All recognised parts land in one update. A blank name is ignored so it cannot wipe the
		// existing name, the price goes to unit_price, and each other part is set only when
		// present.
		entity().uiUpdate("Voice recognition", new Runnable() { public void run() {
			if (res._name != null && !TextUtils.isEmpty(res._name.trim())) {
				entity().setField("name", res._name);
			}
			if (res._price != null) {
				entity().setField("unit_price", res._price);
			}
			if (res._quantity != null) {
				entity().setField("quantity", res._quantity);
			}
			if (res._units != null) {
				entity().setField("units", res._units);
			}
		}});
	}

	public void onVoiceEditDetails(final Recognizer.RecognitionResult res) {
		// The recognised text is read from the result's name part and stored as details, again
		// skipping blank text.
		entity().uiUpdate("Voice recognition", new Runnable() { public void run() {
			if (res._name != null && !TextUtils.isEmpty(res._name.trim())) {
				entity().setField("details", res._name);
			}
		}});
	}	
	
	public void onOpenPriceCompareClick(View view) {
		openPriceCompare(activity(), entity());
	}
	
	/**
	 * Static so other screens can open price comparison for any item. When the feature is
	 * disabled, the upgrade message is shown instead of the search.
	 */
	public static void openPriceCompare(Activity activity, AbsItemEntity entity) {
		if (!Features.priceCompare().enabled()) {
			Features.priceCompare().showUserUpgradeMessage(activity);
		} else {
			TaltaLioApp.transitionFrom(activity).toSearch(entity.getName(), entity.getField("generic_name"), SearchActivity._priceCompareScope, 1);
		}
	}
	
	protected void onShowPriceHistoryClick(View view) {
		showPriceHistory(activity(), entity());
	}

	/**
	 * Searches price history by the item's name and generic name.
	 */
	protected static void showPriceHistory(Activity activity, AbsItemEntity entity) {
		TaltaLioApp.transitionFrom(activity).toSearch(entity.name().get(), entity.genericName().get(), SearchActivity._priceHistoryScope, 1);
	}
	
	/**
	 * Searches linked items by fullname, not name, in the default scope.
	 */
	public static void showLinkedItems(Activity activity, AbsItemEntity entity) {
		TaltaLioApp.transitionFrom(activity).toSearch(entity.fullname().get(), entity.genericName().get(), SearchActivity._defaultScope, 2);
	}
	
	@Override
	public void onPhotoClick(View view) {
		MightyMenu menu = new MightyMenu(activity(), R.string.title_photo);
		addPhotoMenuItems(menu);
		menu.addCancel();
		menu.show();
	}

	@Override
	public String getHelpLinkText() {
		return "edit-item-details";
	}	
}
