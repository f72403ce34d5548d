/*
 * Holds a millisecond timestamp and compares it by local calendar day, through a day index that
 * shifts the instant by the default zone's offset. It compares year and month through a default
 * Calendar. It formats weekday and month-year text in the default locale.
 */
package com.syneno.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A moment, compared with others by local calendar day and month; names the gallery's sections. */
public class DateBean {
  private long time;

  public DateBean(long time) {
    this.time = time;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  private long dayNumber() {
    // For example, at UTC+2 a time of 22:30 UTC shifts to 00:30 the next day, so it counts as that
    // next local day.
    return (time + TimeZone.getDefault().getOffset(time)) / (24 * 60 * 60 * 1000L);
  }

  public boolean isSameDay(DateBean other) {
    return dayNumber() == other.dayNumber();
  }

  /** True when the two lie fewer than {@code days} calendar days apart. */
  public boolean isWithinDays(DateBean other, int days) {
    // days 1 matches only the same day; days 7 matches a gap of 0 to 6 days.
    return Math.abs(dayNumber() - other.dayNumber()) < days;
  }

  public boolean isSameMonth(DateBean other) {
    Calendar a = Calendar.getInstance();
    a.setTimeInMillis(time);
    Calendar b = Calendar.getInstance();
    b.setTimeInMillis(other.time);
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
  }

  /** The weekday, e.g. "Monday". */
  public String getDayText() {
    return new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(time));
  }

  /** The month and year, e.g. "March 2024". */
  public String getMonthText() {
    return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date(time));
  }
}
