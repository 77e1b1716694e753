/*
 * Formats times for display and compares them by day or by minute. Times are shifted by a user
 * offset in milliseconds, which is stored in Settings under TIMEZONE_OFFSET and loaded when the
 * class initialises. The formatters share one Calendar and one Date, so each one that uses them is
 * synchronized and reloads them through syncCalendar first. timeAgo gives a relative phrase for
 * recent times and falls back to formatDefault.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtils
{
    private static Calendar calendar;
    private static Date date;		
	/**
	 * Extra milliseconds added to every time before it is read; a missing or unparsable setting
	 * leaves it at 0.
	 */
	public static int timeZoneOffset;
	public static int rawOffset;
	
	static
	{
		String value;
		
		if (!StringUtil.isEmpty(value = Settings.get("TIMEZONE_OFFSET")))
		{
			try
			{
				timeZoneOffset = Integer.parseInt(value);
			}
			catch (Exception ignore) {}
		} 

		TimeUtils.calendar = Calendar.getInstance();
		TimeUtils.date = new Date();
		// The device zone's raw offset is read once here, so later changes to the zone are not
		// seen.
		TimeUtils.rawOffset = TimeZone.getDefault().getRawOffset();
	}

	public static void setTimeZoneOffset(int offset)
	{
        TimeUtils.timeZoneOffset = offset;
        
        Settings.put("TIMEZONE_OFFSET", String.valueOf(offset));
	}

	public static int getTimeZoneOffset()
	{
		return TimeUtils.timeZoneOffset;
	}

    private static void syncCalendar(final long time)
    {
        // The Calendar still applies the device zone on top, so the user offset is added to that
        // zone rather than replacing it.
        TimeUtils.date.setTime(time + TimeUtils.timeZoneOffset);
        TimeUtils.calendar.setTime(TimeUtils.date);
    }
    
    private static String twoDigits(final int value)
    {
    	// Pads one-digit values: 7 becomes "07".
    	if (value < 10)
    	{
    		return "0" + value;
    	}
    	
    	return String.valueOf(value);
    }

    public static synchronized String formatHourMinute(final long time)
    {
        final Calendar cal = TimeUtils.calendar;
        
        syncCalendar(time);

        final StringBuffer sb = new StringBuffer();

        sb.append(twoDigits(cal.get(Calendar.HOUR_OF_DAY)));

        sb.append(":");
        
        sb.append(twoDigits(cal.get(Calendar.MINUTE)));

        return sb.toString();
    }

    public static boolean isSameDay(final long time1, final long time2)
    {
        if (startOfDay(time1) == startOfDay(time2)) 
        {
            return true;
        }
        return false;
    }

    public static synchronized String formatDate(final long time, final boolean yearIncluded)
    {
        final Calendar cal = TimeUtils.calendar;
        
        syncCalendar(time);

        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DATE);

        // Builds year, delimiter, month name, delimiter, day, leaving the year part out unless
        // asked. Calendar.MONTH counts from 0 and is used directly as the monthNames index.
        return new StringBuffer()
            .append(yearIncluded ? (new StringBuffer().append(year).append(
            Localizer.getString("DATE_DELIMITER")).toString()) : "").append(
            Localizer.monthNames[month]).append(Localizer.getString("DATE_DELIMITER")).append(
            day).toString();
    }

    public static synchronized String formatTime(final long time, final boolean showSeconds)
    {
        final Calendar cal = TimeUtils.calendar;
        
        syncCalendar(time);

        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        final int second = cal.get(Calendar.SECOND);

        return new StringBuffer()
            .append(twoDigits(hour)).append(
            ":").append(twoDigits(minute)).append(
            showSeconds ? new StringBuffer().append(":").append(twoDigits(second)).toString() : "").toString();
    }
    
    private static synchronized String dayOfWeekName(final long time) 
    {
        final Calendar calendar = TimeUtils.calendar;
        syncCalendar(time);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so dayNames is indexed 0 to 6 starting from
        // Sunday.
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return Localizer.dayNames[dayOfWeek];
    }

    public static String formatDateTime(final long time, final boolean showDayName, final boolean showYear)
    {
        return new StringBuffer().append(
            formatDate(time, showYear)).append(" ").append(
            showDayName ? (new StringBuffer().append(dayOfWeekName(time)).append(" ").toString()): "").append(
            formatTime(time, false)).toString();
    }

    public static String formatDefault(final long time)
    {
    	return formatDateTime(time, false, false);
    }
    
    private static long startOfDay(final long time)
    {
        // Shifts to local time, floors to a whole day of 86 400 000 ms and shifts back. Example:
        // with a raw offset of one hour and no user offset, 23:30 UTC becomes 00:30 local and
        // floors to that local midnight, so it counts as the next day.
        final long lt = time + (TimeUtils.rawOffset + TimeUtils.timeZoneOffset);
        return lt - lt % (24 * 3600 * 1000) - TimeUtils.rawOffset - TimeUtils.timeZoneOffset;
    }

	public static boolean isSameMinute(final long time, final long time2)
	{
		// Compares whole minutes since the epoch, with no offset applied.
		if (time / 60000 != time2 / 60000)
		{
			return false;
		}
		return true;
	}

	public static String timeAgo(final long date)
	{
		final long now = System.currentTimeMillis();
		
		final long diff = now - date;
		
		// Times less than 2 minutes ago, and times in the future, read as a moment ago.
		if (diff < 120000)
		{
			return Localizer.getString("a moment ago");
		}
		
		if (diff < 60 * 60000)
		{
			return StringUtil.replaceAll(Localizer.getString("%d minutes ago"), "%d", String.valueOf(diff / 60000)); 
		}

		// From 60 to just under 90 minutes reads as an hour ago. From 90 minutes on, the hour
		// count is floored, so 100 minutes gives 1.
		if (diff < 60 * 60000 + 30 * 60000)
		{
			return Localizer.getString("an hour ago");
		}

		if (diff < 24 * 60 * 60000)
		{
			return StringUtil.replaceAll(Localizer.getString("%d hours ago"), "%d", String.valueOf(diff / (60 * 60000))); 
		}

		// A day or more back shows the full date and time.
		return formatDefault(date);
	}
}
