/*
 * Controls a title view in an activity. A click opens either a subclass-supplied menu or a
 * single-choice popup whose chosen lookup id is parsed to a long and passed to the listener. A
 * long click opens the current list through TaltaLioCommands. The constructor wires the click
 * handlers, and subclasses supply createPopup and getCurrentSelection.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.UIHelper;

public abstract class AbsTitleManager implements View.OnClickListener, View.OnLongClickListener {
	protected Activity _activity;
	protected int _wrapperViewId;
	protected int _textViewId;
	protected int _selectorViewId;
	protected OnSelectorChangedListener _listener;

	public AbsTitleManager(Activity activity, OnSelectorChangedListener listener) {
		this(activity, listener, R.id.TextShoppingListTitle, R.id.TextViewListName, R.id.SelectorShoppingListTitle);
	}

	public AbsTitleManager(
			Activity activity,
			OnSelectorChangedListener listener,
			int titleViewId,
			int textViewId,
			int selectorViewId) {
		_activity = activity;
		_listener = listener;
		_wrapperViewId = titleViewId;
		_textViewId = textViewId;
		_selectorViewId = selectorViewId;
		// When the layout lacks the title view, no click handlers are attached and the title stays
		// inert.
		View titleView = _activity.findViewById(_wrapperViewId);
		if (titleView != null) {
			titleView.setOnClickListener(this);
			titleView.setOnLongClickListener(this);
		}
		// Runs even when titleView is null.
		UIHelper.showView(titleView, _selectorViewId, true);
	}

	protected Activity activity() {
		return _activity;
	}

	@Override
	public void onClick(View v) {
		// A non-null menu takes precedence over the popup path. onPopup(null) then tells the
		// listener that no popup is open.
		MightyMenu menu = createSelectionMenu();
		if (menu != null) {
			menu.addCancel();
			menu.show();
			if (_listener != null) _listener.onPopup(null);
		}
		else {
			SingleChoicePopup popup = onTitleClick();
			if (_listener != null) _listener.onPopup(popup);
		}
	}

	protected MightyMenu createSelectionMenu() {
		return null;
	}

	protected String overrideLookupField() {
		return null;
	}

	public SingleChoicePopup onTitleClick() {
		SingleChoicePopup p = createPopup();
		// Subclasses returning a field name switch which field the popup reports as the lookup
		// value passed to onSelectorChanged.
		if (overrideLookupField() != null) p.setLookupIdFieldName(overrideLookupField());
		p.show(getCurrentSelection(), new SingleChoicePopup.OnSingleChoiceResult() {
			@Override
			public void onSingleChoiceResult(String headerValue, String lookupValue) {
				onSelectorChanged(lookupValue);
			}
		});

		return p;
	}

	protected void onSelectorChanged(String lookupId) {
		if (_listener != null) _listener.onSelectorChanged(FormatHelper.parseLong(lookupId));
	}

	@Override
	public boolean onLongClick(View v) {
		TaltaLioCommands.startActivityForCurrentList(_activity);
		// Returning true consumes the long press, so onClick does not also fire for it.
		return true;
	}

	public void onUpdate() {
	}

	protected abstract SingleChoicePopup createPopup();

	protected abstract String getCurrentSelection();

	public interface OnSelectorChangedListener {
		void onSelectorChanged(long Id);

		void onPopup(SingleChoicePopup popup);
	}
}
