/*
 * Binds a clickable view to a single-choice menu built from two parallel string-array resources,
 * labels and integer ids, and shows the current choice's label in a text view. attach must be
 * called first. Picking an item stores its id, calls the subclass's onSelectedId, and then
 * refreshes the label.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.view.View;

import com.taltalio.lib.MightySingleChoiceMenu;

public abstract class UISelectorControl {
	int _currentId;
	MightySingleChoiceMenu _menu;
	private View _parentView;
	private int _textCtrlId;
	private int _titleId;
	private Activity _activity;
	private int _optionsId;
	private int _valuesId;
	
	public UISelectorControl(Activity activity) {
		_activity=activity;
	}
	
	public void attach(View parent, int titleId, int wrapperCtrlId, int textCtrlId, int optionsId, int valuesId, int currentId) {
		_titleId=titleId;
		_textCtrlId=textCtrlId;
		_parentView=parent;
		_optionsId=optionsId;
		_valuesId=valuesId;
		_currentId=currentId;
		
		UIHelper.setOnClickListener(parent, wrapperCtrlId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShowSelector();
			}});
		
		updateUI();
	}

	protected void onShowSelector() {
		_menu = new MightySingleChoiceMenu(_activity, _titleId);		
		
		final String[] strings=ThisApp.context().getResources().getStringArray(_optionsId);
		String[] values=ThisApp.context().getResources().getStringArray(_valuesId);
		for (int i=0; i<strings.length; i++) {
			// Each values entry must parse as an int, and the values array needs at least as many
			// entries as the options array. The item equal to _currentId is shown checked.
			final int selectedId=Integer.parseInt(values[i]);
			_menu.addItem(strings[i], selectedId==_currentId, new Runnable() {
				@Override
				public void run() {
					_currentId=selectedId;

					onSelectedId(selectedId);
					
					updateUI();
				}});
		}
		
		_menu.addCancel();				
		_menu.show();
	}

	protected void updateUI() {
		// Finds the position of the current id in the values array and shows the options label at
		// that same position.
		int idx=GenericUtils.getIndexOfStringInArray(_valuesId, String.valueOf(_currentId));
		String title=GenericUtils.getStringFromArray(_optionsId, idx);
		UIHelper.setText(_parentView, _textCtrlId, title);
	}
	
	public abstract void onSelectedId(int id);
}
