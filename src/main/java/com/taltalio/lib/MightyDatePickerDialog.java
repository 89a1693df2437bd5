/*
 * Wraps a DatePickerDialog seeded from a Date and reports the picked day through onDateChanged,
 * which subclasses override.
 */
package com.taltalio.lib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

public class MightyDatePickerDialog implements DatePickerDialog.OnDateSetListener{
	private Activity _activity;
	private Date _date;
	DatePickerDialog _dialog;
	private boolean _isNotified = false;

	public MightyDatePickerDialog(Activity activity, Date date){
		super();
		_activity = activity;
		_date = date;
		// java.util.Date counts years from 1900 and months from 0, while DatePickerDialog takes a
		// full year and a 0-based month, so only the year needs 1900 added.
		int y = date.getYear() + 1900;
		int m = date.getMonth();
		int d = date.getDate();
		_dialog = new DatePickerDialog(_activity, this, y, m, d);
	}

	public DatePickerDialog dialog(){
		return _dialog;
	}

	public Date date(){
		return _date;
	}

	public void show(){
		_isNotified = false;
		dialog().show();
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only the first notification after show() is delivered
		if(!_isNotified){
			_isNotified = true;
			// The clone keeps the original time of day and leaves _date unchanged.
			Date date = (Date) _date.clone();
			date.setYear(year-1900);
			date.setMonth(monthOfYear);
			date.setDate(dayOfMonth);
			onDateChanged(date);
		}
	}

	public void onDateChanged(Date newDate){
		//Override it.
	}
}
