/*
 * Edits one barcode entity and returns it to the caller. Field click handlers open text editors
 * for the product name, size, full name and comments. Back leads to onReturnActivityResult, which
 * sets the result and may first ask whether barcodes may be published. closeAndDeleteIfEmpty then
 * deletes an empty entity, or posts a suggest job when publishing is on and the entity changed,
 * before finishing. On each resume the launch intent is checked for item fields that can be
 * offered as the barcode's name.
 */
package com.fentavik.grocery.activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.R;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.BarcodeService;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;

public class BarcodeEditActivity extends AbsEditActivity<BarcodeEntity> implements ModelFields.BarcodeModelFields, OnGetHelpLinkText {

	@Override
	protected void initializeParams() {
		super.initializeParams();
	}

	@Override
	protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {
			@Override
			public int getFragmentLayoutResId() {
				return R.layout.edit_barcode_fragment;
			}
		};
	}

	@Override
	protected OverflowMenuController createOverflowMenuProvider() {
		return new OverflowMenuController(activity(), orm()) {
			@Override
			protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
				super.onPrepareOverflowMenu(menu);
				
				menu.add(R.string.button_publishing).
					icon(R.attr.menuActionShare).
					action(new Runnable() {
						@Override
						public void run() {
							onPublishingClick(null);
						}
					});
			}
		};
	}

	@Override
	protected TitleController createTitleController() {
		return new BarcodeEditTitleController();
	}
	
	class BarcodeEditTitleController extends TitleController {
		@Override
		protected void onStart() {
			super.onStart();
		}
	}

	@Override
	protected void onEntityLoaded() {
		super.onEntityLoaded();
		// After loading, the title bar shows the barcode value itself.
		contentController().titleController().binder().title().set(entity().barcode().get());
	}

	public void onProductNameClick(View view) {
		onEditField(PRODUCT_NAME, R.string.field_product_name);
	}

	public void onProductCommentClick(View view) {
		onEditField(PRODUCT_SIZE, R.string.field_product_comment);
	}

	public void onNameClick(View view) {
		SimpleTextEditor editor = onEditField(FULLNAME, R.string.field_name);
		// The editor is prefilled with the computed full name instead of the stored FULLNAME
		// value.
		editor.setValue(entity().field(CALC_FULLNAME).get());
	}

	public void onCommentsClick(View view) {
		onEditField(COMMENTS, R.string.field_comments);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first back press is routed to onBackClick, so the result and publishing flow
		// runs instead of the default finish. Auto-repeats go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackClick(null);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		// Because this runs on every resume and the intent is never cleared, the copy question can
		// appear again after each return to this screen.
		runWhenResumed(new Runnable() {
			@Override
			public void run() {
				populateNameIfRunningFromEditActivity();
			}
		});
		super.onResume();
	}

	@Override
	public void onBackClick(View view) {
		onReturnActivityResult();
	}
	
	public void onPublishingClick(View view) {
		showPublishingDialog(false);
	}

	/**
	 * An empty entity cancels the result. Otherwise RESULT_OK carries the barcode text. If
	 * publishing was never approved, closing is deferred: both dialog answers call
	 * closeAndDeleteIfEmpty.
	 */
	protected void onReturnActivityResult() {
		if(entity().isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putExtra("com.fentavik.grocery.param.barcode", entity().getField(BARCODE));
			setResult(RESULT_OK, result);
			
			if(!SettingsWrapper.isBarcodePublishingApproved()) {
				showPublishingDialog(true);
				return;
			}
		}
		closeAndDeleteIfEmpty();
	}

	protected void closeAndDeleteIfEmpty() {
		if(entity().isEmpty()) {
			onDeleteItem();
		} else if(SettingsWrapper.isBarcodePublishing() && entity().isModified().getBool()) {
			// Clearing the modified flag first stops a later close from suggesting the same
			// unchanged barcode again. The id is copied because the job runs later, on the
			// handler.
			entity().clearModified();
			final long barcodeId = entity().getId();
			ThisApp.handler().post(new Runnable() {
				public void run() {
					new BarcodeService.BarcodeSuggestRunnable(barcodeId).runInUI(null);
				}
			});
		}
		
		// The guard avoids a second finish when this path runs again after the activity is already
		// finishing.
		if(!isFinishing()) { 
			finish();
		}
	}

	/**
	 * Either answer stores the user's choice. Only when isClosing is true does it go on to close
	 * the screen.
	 */
	private AlertDialog showPublishingDialog(final boolean isClosing) {
	    AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
	    downloadDialog.setTitle(R.string.msg_barcode_publishing_title);
	    downloadDialog.setMessage(R.string.msg_barcode_publishing_text);
	    downloadDialog.setPositiveButton(R.string.title_yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialogInterface, int i) {
	        	SettingsWrapper.setBarcodePublishing(true);
	        	if(isClosing) {
	        		closeAndDeleteIfEmpty();
	        	}
	        }
	    });
	    downloadDialog.setNegativeButton(R.string.title_no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialogInterface, int i) {
	        	SettingsWrapper.setBarcodePublishing(false);
	        	if(isClosing) {
	        		closeAndDeleteIfEmpty();
	        	}
	        }
	    });
	    return downloadDialog.show();
	}

	protected void populateNameIfRunningFromEditActivity() {
		// Both extras must be present. Because barcode_found defaults to true, a caller has to
		// pass false explicitly for the copy question to appear.
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("com.fentavik.grocery.param.item_fields") && getIntent().hasExtra("com.fentavik.grocery.param.barcode_found")) {
			if(!getIntent().getBooleanExtra("com.fentavik.grocery.param.barcode_found", true)) {
				final ContentValues values = getIntent().getParcelableExtra("com.fentavik.grocery.param.item_fields");
				if(values.containsKey("name")) {
					UIDialogs.showYesNoQuestion(this, R.string.title_barcode_can_be_populated_from_item, R.string.title_barcode, new Runnable() {
						
						@Override
						public void run() {
							populateNameIfRunningFromEditActivityConfirmed(values);						
						}
					}, null);
				}
			}
		}
	}

	/**
	 * The name is always copied. Details and comments are copied only when their keys exist, so
	 * absent values leave the current fields unchanged.
	 */
	protected void populateNameIfRunningFromEditActivityConfirmed(ContentValues values) {
		entity().setField(PRODUCT_NAME, values.getAsString("name"));
		if(values.containsKey("details")) {
			entity().setField(PRODUCT_SIZE, values.getAsString("details"));
		}
		if(values.containsKey(COMMENTS)) {
			entity().setField(COMMENTS, values.getAsString(COMMENTS));
		}
	}

	@Override
	public String getHelpLinkText() {
		return "barcode-scan";
	}
}
