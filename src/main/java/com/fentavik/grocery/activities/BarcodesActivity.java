/*
 * Lists the stored barcodes using an adapter provider fixed to BarcodeEntity. The overflow menu
 * adds a scan entry that opens an info dialog whose yes button goes to in-context help. A scan
 * result arriving in onActivityResult is parsed with the ZXing IntentIntegrator, and the barcode
 * is then looked up through BarcodeService.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.services.BarcodeService;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.Entity;

public class BarcodesActivity extends AbsListingEntityActivity<BarcodeEntity> implements OnGetHelpLinkText {

	@Override
	protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {
			@Override
			public int getFragmentLayoutResId() {
				return R.layout.listing_barcodes_fragment;
			}
		};
	}

	@Override
	protected OverflowMenuController getOverflowMenuProvider() {
		return new BarcodeOverflowMenuController(activity(), orm());
	}

	@Override
	protected int getOptionsMenuResId() {
		return R.menu.barcodes_activity_options_menu;
	}

	@Override
	protected AdapterProvider onCreateAdapterProvider() {
		return new BarcodesAdapterProvider();
	}
	
	class BarcodeOverflowMenuController extends OverflowMenuController {

		BarcodeOverflowMenuController(Activity activity, MightyORM orm) {
			super(activity, orm);
		}

		@Override
		protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
			super.onPrepareOverflowMenu(menu);
			menu.add(R.string.title_scan_barcode).
				icon(R.attr.menuActionBarcode).
				action(new Runnable() {
					@Override
					public void run() {
						onBarcodeClick(null);
					}
				});
		}
	}
	
	/**
	 * No scan starts here: yes opens in-context help, and no has a null action, so it only closes
	 * the dialog.
	 */
	public void onBarcodeClick(View view) {
		UIHelper.showYesNoQuestion(activity(), 
				Rx.string(R.string.msg_barcode_scan_info),
				Rx.string(R.string.title_barcodes),
				new Runnable() {
					@Override
					public void run() {
						TaltaLioApp.transitionFrom(activity()).toHelpInContext();
					}
				}, 
				null, 
				new UIHelper.MessageDialogParams() {
					@Override
					public String getYesTitle() {
						return Rx.string(R.string.title_learn_more);
					}
					@Override
					public String getNoTitle() {
						return Rx.string(R.string.title_cancel);
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// ZXing returns null for request codes that are not its own, and null contents when the
		// scan was cancelled. Both are ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(scanResult != null && scanResult.getContents() != null) {
			final String barcode = scanResult.getContents();
			// The lookup is posted to the handler, so it runs after onActivityResult and the
			// superclass handling have returned.
			ThisApp.handler().post(new Runnable() {
				@Override
				public void run() {
					BarcodeService.BarcodeLookupRunnable.lookupBarcode(orm(), activity(), barcode, null, false);
				}
			});
		}
	}

	@Override
	public String getHelpLinkText() {
		return "barcode-scan";
	}
	
	/**
	 * Fixes the listing to BarcodeEntity rows.
	 */
	class BarcodesAdapterProvider extends BaseAdapterProvider {
		@Override
		public Class<? extends Entity> getEntityClass() {
			return BarcodeEntity.class;
		}
	}	
}
