package com.renvato.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerUtil extends TimePickerDialog {

	private int year,month,day;
	
	public TimePickerUtil(Context context, OnTimeSetListener callBack,int hourOfDay, int minute,boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
	}

	// stores the date chosen in the date picker
	public void setPicker(int year,int month,int day)
	{
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	// restrict the time before the current time
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		Calendar now = Calendar.getInstance();
		int myYear = now.get(Calendar.YEAR);
		int myMonth = now.get(Calendar.MONTH);
		int myDay = now.get(Calendar.DAY_OF_MONTH);
		int myHour = now.get(Calendar.HOUR_OF_DAY);
		int myMinute = now.get(Calendar.MINUTE);
		// only restrict the time when the chosen date is today
		if (year == myYear && month == myMonth && day == myDay) {
			// reset the hour of day 
			if (hourOfDay < myHour)
				hourOfDay = myHour;
			// reset the minute if user selected time before current time
			if (minute < myMinute && hourOfDay == myHour)
				minute = myMinute;
		}
		// apply the adjusted time to the picker
		updateTime(hourOfDay, minute);
	}

}
