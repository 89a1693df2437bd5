/*
 * Shows a dialog built from a layout resource. show inflates the layout, lets an optional
 * populator fill its views, then displays it with a title and an OK button. The callback given to
 * show is kept in a field and is run from onDismiss only when OK is pressed; Cancel just closes
 * the dialog.
 */
package com.taltalio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.fentavik.grocery.R;

public class StaticLayoutView {
	private Activity _activity;
	private int _layoutId;
	protected StaticLayoutViewPopulator _populator;
	private Runnable _onConfirm;
	private int _titleResId;

	public StaticLayoutView(Activity activity, int titleResId, int layoutId, StaticLayoutViewPopulator populator) {
		_activity = activity;
		_layoutId = layoutId;
		_populator = populator;
		_titleResId = titleResId;
	}

	public void show() {
		show(null);
	}
	
	public void show(Runnable onConfirm) {
		_onConfirm = onConfirm;
		
		LayoutInflater inflater = LayoutInflater.from(_activity);
		// With a null parent, the root element's layout_ attributes are not applied.
		View layoutView = inflater.inflate(_layoutId, null);
		
		if (_populator != null) {
			_populator.onPopulateFields(layoutView);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_activity)
		.setTitle(_titleResId)
		.setView(layoutView)
		.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onDismiss();
			}
		});
		// A cancel button is only offered when there is an action to confirm
		if (onConfirm != null) {
			builder.setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} 

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Protected, so a subclass can add work on OK; it reads the callback stored by the latest show
	 * call.
	 */
	protected void onDismiss() {
		if (_onConfirm != null) {
			_onConfirm.run();
		}
	}

	public interface StaticLayoutViewPopulator {
		void onPopulateFields(View layoutView);
	}
}
