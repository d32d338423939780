/*
 * Formats and parses dates with fixed patterns in the US locale, builds a readable duration
 * string, and parses ISO 8601 date-time strings field by field into a Calendar. The simpler parse
 * methods pick a pattern and pass it to the four-argument parseDate, which returns the caller's
 * default on empty or unparseable input. parseIso8601 relies on nextCalendarUnit to step through
 * year, month, day, hour, minute, second and millisecond in that order.
 */
package com.ixbevo.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil
{
	static
	public
	final String StandardDateFormat = "yyyy-MM-dd";

	static
	public
	final String StandardTimestampFormat = "yyyy-MM-dd HH:mm:ss";


	/**
	 * Splits the duration into seconds, minutes, hours, days and 365-day years and prints at most
	 * maxUnits of them, largest first. Below one second it returns null. Once a unit has been
	 * printed, every later unit uses up a slot even when it is zero, so maxUnits limits a run of
	 * adjacent units rather than a count of nonzero ones. Example: 90061000 ms is 1 day, 1 hour, 1
	 * minute and 1 second, and with maxUnits 2 the result is "1 日 1 小時".
	 */
	static
	public
	String describeDuration (long milliseconds, int maxUnits)
	{
		// Calculate individual units
		long secondsLeft = milliseconds / 1000;
		// Integer division drops the sub-second part, so any input under 1000 ms ends here.
		if (secondsLeft <= 0) return null;
		long seconds = secondsLeft %  60;   secondsLeft = (secondsLeft - seconds  ) / 60;
		long minutes = secondsLeft %  60;   secondsLeft = (secondsLeft - minutes  ) / 60;
		long hours   = secondsLeft %  24;   secondsLeft = (secondsLeft - hours    ) / 24;
		long days    = secondsLeft % 365;   secondsLeft = (secondsLeft - days     ) / 365;
		long years   = secondsLeft;

		int counter = 0;
		StringBuilder sb = new StringBuilder();

		// Years
		if ((years > 0) && (maxUnits > counter))
		{
			sb.append (years);
			sb.append (" 年 ");
			counter++;
		}

		// Days
		if ((days > 0) && (maxUnits > counter))
		{
			sb.append (days);
			sb.append (" 日 ");
			counter++;
		}
		else if (counter > 0)
		{
			counter++;
		}

		// Hours
		if ((hours > 0) && (maxUnits > counter))
		{
			sb.append (hours);
			sb.append (" 小時 ");
			counter++;
		}
		else if (counter > 0)
		{
			counter++;
		}

		// Minutes
		if ((minutes > 0) && (maxUnits > counter))
		{
			sb.append (minutes);
			sb.append (" 分鐘 ");
			counter++;
		}
		else if (counter > 0)
		{
			counter++;
		}

		// Seconds
		if ((seconds > 0) && (maxUnits > counter))
		{
			sb.append (seconds);
			sb.append (" 秒 ");

			// No need to increment counter because "seconds" is the last unit
		}

		// trim removes the space left after the last unit label.
		return sb.toString().trim();
	}

	
	/**
	 * Returns null for a null date, whereas the three-argument overload returns an empty string.
	 */
	public
	static String formatDate (Date date)
	{
		if (date == null)
			return null;
		
		return new SimpleDateFormat (StandardDateFormat, Locale.US).format (date);
	}


	/**
	 * A null format falls back to the timestamp pattern rather than the date-only one, and a null
	 * locale falls back to Locale.US.
	 */
	static
	public
	String formatDate (Date date, String format, Locale locale)
	{
		if (date == null) return "";
		if (format == null) format = StandardTimestampFormat;
		if (locale == null) locale = Locale.US;

		// A new formatter is built on every call, so no SimpleDateFormat instance is shared
		// between callers or threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat (format, locale);
		return dateFormat.format (date);
	}


	public
	static String formatTimestamp (Date date)
	{
		if (date == null)
			return null;
		
		return new SimpleDateFormat (StandardTimestampFormat, Locale.US).format (date);
	}


	static
	public
	Date parseDate (String dateString, Date _default)
	{
		return DateUtil.parseDate (dateString, StandardDateFormat, Locale.US, _default);
	}


	/**
	 * Returns _default for null or empty input, or when parsing throws; the stack trace is printed
	 * and the exception is not rethrown. A null format means the timestamp pattern.
	 */
	static
	public
	Date parseDate (String dateString, String format, Locale locale, Date _default)
	{
		if ((dateString == null) || (dateString.length() == 0))
			return _default;

		if (format == null) format = StandardTimestampFormat;
		if (locale == null) locale = Locale.US;

		// Parse date
		SimpleDateFormat dateFormat = new SimpleDateFormat (format, locale);
		try {
			_default = dateFormat.parse (dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return _default;
	}


	/**
	 * Digits are collected until a separator appears, then stored into the current Calendar field.
	 * '-' may follow only the year or month, ':' only the hour or minute, and '.' only the second,
	 * while 'T' jumps to the hour. Any other character, such as 'Z' or an offset sign, returns
	 * null. Example: "2014-03-05T10:20" sets year 2014, month 2, day 5, hour 10 and minute 20,
	 * then zeroes the second and millisecond. Digits after '.' are stored as a whole number of
	 * milliseconds.
	 */
	static
	public
	Date parseIso8601 (String isoDate, TimeZone timeZone)
	{
		if ((isoDate == null) || (isoDate.length() == 0))
			return null;

		// The calendar starts at the current time, so every field after the last parsed one must
		// be reset below, or it would keep the current value.
		Calendar calendar = Calendar.getInstance (timeZone);
		StringBuilder sb = new StringBuilder();
		int unit = Calendar.YEAR;
		for (int i = 0; i < isoDate.length(); i++)
		{
			char ch = isoDate.charAt (i);
			if (Character.isDigit (ch) == true)
			{
				sb.append (ch);
			}
			else
			{
				if (sb.length() > 0)
				{
					int value = TypeUtil.toInt (sb.toString(), 0);
					// Calendar months are zero-based, so "03" becomes 2.
					if (unit == Calendar.MONTH) value--; // Month starts at 0
					calendar.set (unit, value);
				}
				sb.delete (0, sb.length());

				if (ch == 'T')
				{
					unit = Calendar.HOUR_OF_DAY;
				}
				else if (ch == '-')
				{
					if ((unit != Calendar.YEAR) && (unit != Calendar.MONTH))
						return null;

					unit = DateUtil.nextCalendarUnit (unit);
				}
				else if (ch == ':')
				{
					if ((unit != Calendar.HOUR_OF_DAY) && (unit != Calendar.MINUTE))
						return null;

					unit = DateUtil.nextCalendarUnit (unit);
				}
				else if (ch == '.')
				{
					if (unit != Calendar.SECOND)
						return null;

					unit = DateUtil.nextCalendarUnit (unit);
				}
				else
				{
					return null;
				}
			}
		}
		// The last digit run has no separator after it, so it is stored here, and the unit is
		// advanced so that the reset steps start at the next field.
		if (sb.length() > 0)
		{
			int value = TypeUtil.toInt (sb.toString(), 0);
			if (unit == Calendar.MONTH) value--; // Month starts at 0
			calendar.set (unit, value);
			unit = nextCalendarUnit (unit);
		}

		// All fields after YEAR will be reset to minimum value
		if (unit == Calendar.YEAR) // Only field YEAR in the ISO8601 string
			return null;
		// Each block resets one field and moves to the next, so entering at any unit falls through
		// and resets every later field; the month resets to 0 and the day to 1.
		if (unit == Calendar.MONTH)
		{
			calendar.set (unit, 0);
			unit = Calendar.DAY_OF_MONTH;
		}
		if (unit == Calendar.DAY_OF_MONTH)
		{
			calendar.set (unit, 1);
			unit = Calendar.HOUR_OF_DAY;
		}
		if (unit == Calendar.HOUR_OF_DAY)
		{
			calendar.set (unit, 0);
			unit = Calendar.MINUTE;
		}
		if (unit == Calendar.MINUTE)
		{
			calendar.set (unit, 0);
			unit = Calendar.SECOND;
		}
		if (unit == Calendar.SECOND)
		{
			calendar.set (unit, 0);
			unit = Calendar.MILLISECOND;
		}
		if (unit == Calendar.MILLISECOND)
		{
			calendar.set (unit, 0);
		}

		return calendar.getTime();
	}


	/**
	 * A colon anywhere in the string selects the timestamp pattern; otherwise the date-only
	 * pattern is used. An empty string reaches parseDate and yields _default.
	 */
	static
	public
	Date parseTimestamp (String timestamp, Date _default)
	{
		if (timestamp == null) return _default;

		// Detect format
		String dateFormat = StandardDateFormat;
		if (timestamp.indexOf (':') > -1)
		{
			dateFormat = StandardTimestampFormat;
		}

		// Parse date
		return DateUtil.parseDate (timestamp, dateFormat, Locale.US, _default);
	}


	/**
	 * Returns the next smaller field in the order parseIso8601 fills them, or -1 after MILLISECOND
	 * or for any other field. A value of -1 matches none of the reset blocks, so resetting stops
	 * there.
	 */
	static
	public
	int nextCalendarUnit (int last)
	{
		if (last == Calendar.YEAR)
			return Calendar.MONTH;

		if (last == Calendar.MONTH)
			return Calendar.DAY_OF_MONTH;

		if (last == Calendar.DAY_OF_MONTH)
			return Calendar.HOUR_OF_DAY;

		if (last == Calendar.HOUR_OF_DAY)
			return Calendar.MINUTE;

		if (last == Calendar.MINUTE)
			return Calendar.SECOND;

		if (last == Calendar.SECOND)
			return Calendar.MILLISECOND;

		return -1;
	}
}
