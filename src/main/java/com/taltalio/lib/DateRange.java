/*
 * Models a span of calendar days with both ends truncated to the date. dates() treats to as
 * exclusive while contains() accepts both ends, and formatRange shows to minus one day. WeekRange
 * and the week helpers build seven-day spans that start on the locale's first day of the week,
 * which format() uses to label the current, previous and next week.
 */
package com.taltalio.lib;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.Rx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateRange {
	Date _from;
	Date _to;
	
	public DateRange(Date from, Date to){
		_from = FormatHelper.dateFromDateTime(from);
		_to = FormatHelper.dateFromDateTime(to);
	}
	public Date from(){return _from; }
	public Date to(){return _to; }
	public Date from(int days){ return GenericUtils.addDaysToDate(_from, days); }
	public Date to(int days){ return GenericUtils.addDaysToDate(_to, days); }
	
	public boolean contains(Date date){
		date = FormatHelper.dateFromDateTime(date);
		return (from().before(date) && to().after(date)) || from().equals(date) || to().equals(date);
	}
	public List<Date> dates(){
		List<Date> result = new ArrayList<Date>();
		// Collects from, from+1 and so on while each is strictly before to; for a Monday to the
		// next Monday this yields the seven days Monday to Sunday, and from equal to to yields an
		// empty list.
		for(int i = 0; ;i++){
			Date date = FormatHelper.dateAddDaysOnlyDate(from(), i);
			if(date.before(to())) 
				result.add(date);
			else 
				break;
		}
		return result;
	}
	
	public String toString(){
		return "[" + from() + " - " + to() + "]";
	}
	
	public String format(){
		DateRange thisWeek = thisWeek();
		// Compares against week ranges built from the current date, so the same range gets a
		// different label once the current date falls in another week.
		return 
			(thisWeek.equals(this)) ? Rx.string(R.string.title_this_week) :
			(week(-1).equals(this)) ? Rx.string(R.string.title_last_week) :
			(week(+1).equals(this)) ? Rx.string(R.string.title_next_week) : formatRange();
	}
	public String formatRange(){
		Date to = FormatHelper.dateAddDaysOnlyDate(to(), -1);
		return String.format("%s - %s", FormatHelper.formatDate(from()), FormatHelper.formatDate(to));
	}
	public boolean equals(Object o){
		if(o instanceof DateRange){
			DateRange o2 = (DateRange) o;
			return o2.from().equals(from()) && o2.to().equals(to());
		}else{
			return false;
		}
	}

	public static DateRange thisWeek(){
		return week(0);
	}

	public static DateRange nextWeek(){
		return week(+1);
	}

	public static DateRange week(int shiftWeeks){
		Date inTheMiddleOfTheWeek = GenericUtils.addDaysToDate(new Date(), shiftWeeks * 7);
		return new WeekRange(inTheMiddleOfTheWeek, true);
	}

	public static Date today(){
		Date result = FormatHelper.dateFromDateTime(new Date());
		return result;
	}

	public static Date today(int addDays){
		Date result = FormatHelper.dateFromDateTime(new Date());
		return GenericUtils.addDaysToDate(result, addDays);
	}

	public static class WeekRange extends DateRange{
		/**
		 * With isEnsureFrom the date is first moved back to the week start; the range then runs
		 * seven days to the same weekday one week later.
		 */
		public WeekRange(Date from, boolean isEnsureFrom){
			super(from, from);
			if(isEnsureFrom)
				from = DateRange.getStartOfWeek(from);
			_from = FormatHelper.dateFromDateTime(from);
			_to = FormatHelper.dateFromDateTime(FormatHelper.dateAddDays(from, 7));
		}
		
	}

	public static Date getStartOfWeek(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int dayOfFirstWeek = cal.getFirstDayOfWeek();
		// Example with Monday first (2): a Sunday (1) becomes 8, giving a shift of 6 days back to
		// Monday.
		if(dayOfWeek < dayOfFirstWeek) dayOfWeek += 7;
		int shiftback = dayOfWeek - dayOfFirstWeek;
		return GenericUtils.addDaysToDate(date, -shiftback);
	}
}
