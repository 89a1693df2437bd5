/*
 * Edits a history receipt: its name, and the date and time of its CREATED field.
 */
package com.fentavik.grocery.activities;

import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.entities.ReceiptEntity;
import com.fentavik.grocery.models.ModelFields;

public class HistoryReceiptEditActivity extends AbsEditActivity<ReceiptEntity> implements ModelFields.ReceiptModelFields {

	@Override
	protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {
			@Override
			public int getFragmentLayoutResId() {
				return R.layout.edit_receipt_fragment;
			}
		};
	}

	public void onNameClick(View view) {
		onEditField(NAME, R.string.field_list_name);
	}

	public void onCreatedDateClick(View view) {
		// Date and time handlers both write the same CREATED field, each changing its own part.
		onEditDateField(CREATED, R.string.title_date, 0);
	}

	public void onCreatedTimeClick(View view) {
		onEditTimeField(CREATED, R.string.title_time);
	}
}
