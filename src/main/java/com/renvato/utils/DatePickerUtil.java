/*
 * A date picker dialog that, besides its own handling, passes every date change in the picker to
 * one optional listener set through setOnDateChangedListener.
 */
package com.renvato.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class DatePickerUtil extends DatePickerDialog {

	private DatePicker.OnDateChangedListener onDateChangedListener;

	public DatePickerUtil(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	// the listener can restrict the date, e.g. by calling view.updateDate
	public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener) {
		this.onDateChangedListener = listener;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The dialog's own handling runs first, so the listener sees the change after it and can
		// still adjust the date.
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		if (onDateChangedListener != null)
			onDateChangedListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
	}

}
