/*
 * Shows a single-field text entry dialog built from layout and view ids supplied by the current Rx
 * provider. Callers set the value, title, details and input options, then call show(), which posts
 * the construction to the app handler. OK passes the edited text to onSaveNewValue and Cancel
 * calls onCancel, both meant for overriding. In numeric mode a calculator button and an ATM-style
 * entry toggle may appear, and while the toggle is on every edit is reformatted through
 * ATMPriceEntry.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

public class SimpleTextEditor implements DialogInterface.OnDismissListener {

	public static final String CAPITALIZATION_NONE = "none";
	public static final String CAPITALIZATION_WORDS = "words";
	public static final String CAPITALIZATION_ALL = "all";
	public static final String CAPITALIZATION_SENTENCE = "SENTENCE";
	private String _value = "";
	private String _title = Rx.string(Rx.r().title_enter_text_id());
	private String _details;
	private String _capitalization = CAPITALIZATION_SENTENCE;
	private boolean _isNumeric = false;
	private boolean _isAllowATM = false;
	private boolean _passwordMode = false;
	private boolean _emailMode = false;
	/**
	 * Set while onAfterTextChanged rewrites the text, so the change event raised by that setText
	 * is ignored instead of recursing.
	 */
	protected boolean _isFormattingInput = false;
	/**
	 * Assigned only when run2 runs; getValueFromControl and isATM need the dialog to have been
	 * built.
	 */
	protected View layout;
	protected Activity _activity;

	public SimpleTextEditor(Activity activity) {
		_activity = activity;
	}
	protected Activity activity() {
		return _activity;
	}
	public void onSaveNewValue(String value) {};
	public void onCancel() {};
	/**
	 * Returns the value given to setValue, not what the user typed; getValueFromControl reads the
	 * live field.
	 */
	public String getValue()  {return _value;}
	public String getValueFromControl() {
		EditText editText = (EditText) layout.findViewById(Rx.r().EditTextField_id());
		return editText.getText().toString();
	}
	public void setValue(String value) {_value = value;}
	public void setTitle(int titleResId) {_title = Rx.string(titleResId);}
	public void setTitle(String value) {_title = value;}

	public void setDetails(String value) {_details = value;}

	public void setCapitalization(String value) {_capitalization = value;}
	public boolean isNumeric() {return _isNumeric;}
	public void setIsNumeric(boolean isNumeric) {_isNumeric = isNumeric;}
	/**
	 * ATM entry also needs numeric mode, so setAllowATM alone has no effect.
	 */
	public boolean isAllowATM() {return _isAllowATM && isNumeric();}
	public void setAllowATM(boolean isAllowATM) {_isAllowATM = isAllowATM;}
	public void setPassword(boolean password) {_passwordMode = password;}
	public void setEmail(boolean email) {_emailMode = email;}
	
	/**
	 * Settings are read when the posted task runs, not at this call.
	 */
	public void show() {
		ThisApp.handler().post(new Runnable() {
			@Override
			public void run() {
				run2();
			}
		});
	}
	protected void run2() {
		// This call must be made at UI thread
		ThisApp.instance().fixKeyboardPan(activity());

		LayoutInflater factory = LayoutInflater.from(activity());
		layout = factory.inflate(Rx.r().single_field_editor_id(), null);
		final EditText editText = (EditText) layout.findViewById(Rx.r().EditTextField_id());
		editText.setText(getValue());
		if (_details != null) {
			UIHelper.bindView(_details, layout, Rx.r().LabelDetails_id());
		}
		int inputType = editText.getInputType();

		// Comparisons are exact and case-sensitive; any other value, including
		// CAPITALIZATION_NONE, adds no capitalization flag.
		if (CAPITALIZATION_SENTENCE.equals(_capitalization)) {
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}
		else if (CAPITALIZATION_WORDS.equals(_capitalization)) {
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}
		else if (CAPITALIZATION_ALL.equals(_capitalization)) {
			inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		}
		inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		
		if (_passwordMode) {
			inputType = cleanInputType(inputType, InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		if (_emailMode) {
			inputType = cleanInputType(inputType, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		
		if (inputType != editText.getInputType()) {
			editText.setInputType(inputType);
		}
		
		// Numeric mode replaces the whole input type, discarding the capitalization, multi-line,
		// password and email flags set above.
		if (isNumeric()) {
			inputType = InputType.TYPE_CLASS_NUMBER 
					  | InputType.TYPE_NUMBER_FLAG_DECIMAL
					  | InputType.TYPE_NUMBER_FLAG_SIGNED; 
			editText.setInputType(inputType);
		}
				
		// The button listeners are built before create() returns, so they reach the dialog through
		// this holder, filled in right after creation.
		final DialogReferenceCarrier dlgCarrier = new DialogReferenceCarrier();

		final AlertDialog dlg = new AlertDialog.Builder(activity())
		.setTitle(_title)
		.setView(layout)
		.setPositiveButton(Rx.r().title_ok_id(),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newValue = editText.getText().toString();
				MightyLog.i("[Edit text] Save field");
				// Clears the always-visible keyboard mode set by the focus listener before the
				// dialog goes away.
				dlgCarrier._dlg.getWindow().setSoftInputMode(0);
				onSaveNewValue(newValue);
				dialog.dismiss();
			}
		}
				)
				.setNegativeButton(Rx.r().title_cancel_id(),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MightyLog.i("[Edit text] Cancel");
								onCancel();
								dlgCarrier._dlg.getWindow().setSoftInputMode(0);
								dialog.dismiss();
							}
						}
						).create();
		dlg.setOnDismissListener(this);
		dlgCarrier._dlg = dlg;
		
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					try{
						dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
					catch (Exception e) {
						ThisApp.instance().trackException("MG caught exception in SimpleTextEditor.onFocusChange", e);
					}
				}
				
			}
		});
		
		editText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, including the ones made by setText inside
				// onAfterTextChanged.
				onAfterTextChanged(editText, s.toString());
			}
		});
		
		View calcButton = layout.findViewById(Rx.r().ButtonCalc_id());
		if(calcButton!=null) {
			calcButton.setVisibility(isNumeric()?View.VISIBLE:View.GONE);
			calcButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onOpenCalcClick(view);
				}
			});
		}
		
		// Optional in the layout; the initial checked state comes from the app-wide ATM setting
		// and toggling writes that setting back. Turning it off leaves the text as already
		// formatted.
		ToggleButton atmButton = (ToggleButton)layout.findViewById(Rx.r().ButtonATM_id());
		if(atmButton!=null && editText != null) {
			atmButton.setVisibility(isAllowATM()?View.VISIBLE:View.GONE);
			if(isAllowATM()) {
				boolean isATM = ThisApp.instance().isATM();
				atmButton.setChecked(isATM);
				if(isATM) {
					prepareATM(editText);
				}
				atmButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton atmButton, boolean isChecked) {
						ThisApp.instance().setATM(isChecked);
						if(isChecked) {
							prepareATM(editText);
						}
					}
				});
			}
		}

		// Selecting the current value lets the first keystroke replace it.
		editText.selectAll();

		// A failure to show is only logged, so neither onSaveNewValue nor onCancel runs in that
		// case.
		try {
			dlg.show();
		}
		catch (Exception e){
			MightyLog.i("ERROR: could not show dialog box!\n" + e.toString());
		}
	}

	/**
	 * Replaces the text with ATMPriceEntry's prepared form of it and selects all of it, so the
	 * next keystroke replaces it.
	 */
	protected void prepareATM(EditText editText) {
		ATMPriceEntry atm = new ATMPriceEntry();
		String readyValue = atm.getReady(editText.getText().toString());
		editText.setText(readyValue);
		editText.setSelection(0, readyValue.length());
	}
		
	/**
	 * The flag makes the nested call raised by setText return at once, and finally clears it even
	 * when processInput throws; the cursor goes to the end of the reformatted text.
	 */
	protected void onAfterTextChanged(EditText editText, String input) {
		
		if(isATM() && _isFormattingInput==false) 
		{
			_isFormattingInput=true;
			try {
				ATMPriceEntry atm = new ATMPriceEntry();
				String output = atm.processInput(input);
				editText.setText(output);
				editText.setSelection(output.length());
			} finally {
				_isFormattingInput=false;
			}
		}
	}
	
	protected boolean isATM() {
		boolean result = false;
		if(isAllowATM() && isNumeric()) {
			View ctrl = layout.findViewById(Rx.r().ButtonATM_id());
			if(ctrl!=null)
				result = ((ToggleButton)ctrl).isChecked();
		}
		return result;
	}
	
	/**
	 * Registered on the dialog in run2 and empty here; a back-press dismissal reaches only this
	 * method, not onCancel.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

	}
	
	/**
	 * Tries a fixed list of package names in order and launches the first that has a launch
	 * intent; an exception for one package moves on to the next. If none launches, the provider's
	 * onCalculatorNotFoundError is called.
	 */
	public void onOpenCalcClick(View view) {
		String[] apps = {
			"com.digitalchemy.calculator.freedecimal",
			"uk.co.nickfines.RealCalcPlus",
			"uk.co.nickfines.RealCalc",
			"my.android.procalc",
			"my.android.calc",
			"com.sec.android.app.calculator",
			"com.android.calculator2"
		};
		for(String app : apps) {
			try{
				Context context = activity();
				PackageManager packageManager = context.getPackageManager();
				Intent itemAppIntent = packageManager.getLaunchIntentForPackage(app);
				if(itemAppIntent!=null) {
					context.startActivity(itemAppIntent);
					return;
				}
			}
			catch (Exception e) {
			}
		}
		Rx.r().onCalculatorNotFoundError(activity());
	}
	
	public static class DialogReferenceCarrier
	{
		public AlertDialog _dlg;
	}
	
	// Clears the multi-line and capitalization flags, then applies the given flags
	private int cleanInputType(int inputType, int cleanFlags) {
		int mask  = 0b11111111111111111111111111111111;
		int ed = 0b00000000000000100111000000000000;	
		// The mask starts with all 32 bits set and loses the bits of ed, so the AND keeps every
		// bit of inputType outside ed before cleanFlags is ORed in.
		mask &= ~ed;
		inputType &= mask;
		inputType |= cleanFlags;
		return inputType;
	}

	

}
