/*
 * Converts between millisecond timestamps, packed integer dates (yyyymmdd) and times (hhmm),
 * display strings and the "/Date(...)/" JSON form, always through a Calendar or format in the
 * default time zone and locale. getDateAsInt and getTimeAsInt produce the packed integers that
 * getStamp unpacks; the string overload of getStamp parses them first and delegates down to the
 * five-field overload. The formatting methods either apply an explicit SimpleDateFormat pattern or
 * fall back to locale defaults. The duration and arrival texts are localized through I18n, and
 * now() corrects the system clock by a value read from GlobalDataManager.
 */
package com.ixvatro.common.util;

import com.ixvatro.common.i18n.I18n;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @brief Common helper class for datetime operations.
 */

public class DateTimeHelper
{
    public static final int MS_PER_MIN = 1000 * 60;
    /**
     * The 60L operand makes the multiplication long, giving 3,600,000; MS_PER_DAY is 86,400,000.
     */
    public static final long MS_PER_HOUR = MS_PER_MIN * 60L;
    public static final long MS_PER_DAY = MS_PER_HOUR * 24;

    public static String language = "en";

    public static int getDateAsInt(long timestamp)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        // Calendar months are zero-based, hence the +1; for 5 March 2024 this gives 2024*10000 +
        // 3*100 + 5 = 20240305.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Month and day are zero-padded to two digits but the year is not, so (2024, 3, 5) gives
     * "05.03.2024".
     */
    public static String getDateString(int yyyy, int mm, int dd)
    {
        String year = "" + yyyy;
        String month = "" + mm;
        if (month.length() < 2) month = "0" + month;
        String day = "" + dd;
        if (day.length() < 2) day = "0" + day;

        return day + "." + month + "." + year;
    }
    
    public static Date getDateFromISO8601String(final String date) throws ParseException {
    	Date parsedDate = null;
    	// Null input or input shorter than 10 characters yields null rather than an exception.
    	if (date != null && date.length() >= 10) {
    		String dateCopy = date;
	    	// The character five from the end is the sign of a "+hhmm" or "-hhmm" offset; if it is
	    	// absent, "+0000" is appended so "2024-03-05T10:00:00" is read as UTC.
	    	if ((date.charAt(date.length() - 5) == '+') || (date.charAt(date.length() - 5) == '-')) {
		    	// ok
	    	} else {
	    		dateCopy = date + "+0000";
	    	}
    		
    		// The pattern requires seconds, so input without them throws ParseException to the
    		// caller.
    		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			parsedDate = sdf.parse(dateCopy);
    	}
    	return parsedDate;
    }

    /**
     * @brief Format a timestamp to a date string
     *
     * @param time The stamp that should be formatted.
     * @param specialFormat An optional format string
     *
     * @return A datestring in the requested format.
     */
    public static String getDateString(long time, String specialFormat, boolean showWeekDayName)
    {
        String s = "";

        // A null or empty pattern falls back to the default-locale medium date format instead of
        // the dd.MM.yyyy form used by the two-argument overload.
        if (specialFormat != null && specialFormat.length() != 0)
        {
            s = getDateString(time, specialFormat);
        }
        else
        {
            s = DateFormat.getDateInstance().format(new Date(time));
        }

        return s;
    }

    public static String getDateString(long time, String format)
    {
    	String s = "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        
        // Only null selects the dd.MM.yyyy fallback; an empty pattern is passed to
        // SimpleDateFormat as is.
        if (format != null) {
        	SimpleDateFormat form = new SimpleDateFormat(format);
        	s = form.format(cal.getTime());
        } else {
        	s = getDateString(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        }

        return s;
    }

    /**
     * Fills the <hh> and <mm> placeholders of the localized "Duration.Format" template; for a
     * 125-minute span, hours is 2 and mins is 5, so mm becomes "05" plus the minute suffix and hh
     * "2" plus the hour suffix.
     */
    public static String getDurationString(long fromTime, long toTime, boolean withLeadingZero)
    {
        String retVal = null;

        String template = I18n.get("Duration.Format");

        long diff = toTime - fromTime;
        // Integer division drops leftover seconds, so 119,999 ms counts as one minute.
        long mins = diff / MS_PER_MIN;
        long hours = mins / 60;
        mins = mins - 60 * hours;
        String mm = "" + mins;
        // Minutes are zero-padded only when hours will be shown, so 5 minutes alone stays "5".
        if (mm.length() < 2 && (hours > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours)) mm = "0" + mm;
        String hh = "" + hours + I18n.get("Duration.Hours");
        mm = mm + I18n.get("Duration.Minutes");

        retVal = template.replaceAll("<mm>", mm);

        if (withLeadingZero)
        {
            // Pads the numeric part of hh to two digits; the hour suffix length is added so the
            // suffix is not counted.
            while (hh.length() < 2 + I18n.get("Duration.Hours").length())
            {
                hh = "0" + hh;
            }

            retVal = retVal.replaceAll("<hh>", hh);
        }

        // Without leading zeros, hours appear only when non-zero or when AppConfig forces them;
        // otherwise the placeholder is blanked below.
        if (hours > 0 || AppConfig.getInstance().DateTime_AlwaysShowHours)
        {
            retVal = retVal.replaceAll("<hh>", hh);
        }

        // Removes any placeholder still unfilled, then collapses the double space this can leave
        // and trims the ends.
        retVal = retVal.replaceAll("<hh>", "").replaceAll("<mm>", "");

        retVal = retVal.replaceAll("  ", " ");
        retVal = retVal.trim();

        return retVal;
    }

    /**
     * For 125 minutes with the prefix this yields "in 2 h" + localized "and" + " 5 min"; without
     * it, the text starts with a space, as in " 2 h 5 min".
     */
    public static String getDurationStringLong(long fromTime, long toTime, boolean withPrefix)
    {
        String retVal = "";
        if (withPrefix) retVal = "in";
        
        long diff = toTime - fromTime;
        long mins = diff / MS_PER_MIN;
        long hours = mins / 60;
        if (hours > 0) {
            retVal += " " + hours + " h";
            if (withPrefix) { retVal += " " + I18n.get("and"); }
	        mins = mins % 60;
        }
        retVal += " " + mins + " min";

        // A zero or negative span replaces everything with the localized "Now" text.
        if (hours <= 0 && mins <= 0) retVal = I18n.get("Now");

        return retVal;
    }

    public static long getStamp(int date, int time)
    {
        long stamp = -1;

        try
        {
            // Unpacks 20240305 into 2024, 3 and 5, and 1430 into 14 and 30.
            int year = date / 10000;
            int month = (date % 10000) / 100;
            int day = date % 100;

            int hour = time / 100;
            int minute = time % 100;

            stamp = getStamp(year, month, day, hour, minute);
        }
        catch (Exception ex)
        {
            System.out.println("Error calculating dateTime: date=" + date + ", time=" + time);
            ex.printStackTrace();
        }

        return stamp;
    }

    public static long getStamp(int year, int month, int day, int hour, int minute)
    {
        // getInstance starts at the current moment, so every field down to milliseconds is
        // overwritten; the month is shifted to Calendar's zero-based form.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public static long getStamp(String date, String time)
    {
        long stamp = -1;

        try
        {
            // Non-numeric input throws NumberFormatException, which is caught and turns the result
            // into -1.
            int dat = Integer.parseInt(date);
            int tim = Integer.parseInt(time);

            stamp = getStamp(dat, tim);
        }
        catch (Exception e)
        {
            System.out.println("Error parsing dateTime: date='" + date + "', time='" + time + "'");
        }

        return stamp;
    }

    public static String getTimeAndOptionalDateString(long timestamp)
    {
        String retVal = "";

        boolean showDate = true;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();

        // Same year and day of year means today, so only the short time is shown; any other day
        // gets the default date plus time.
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
        {
            showDate = false;
        }

        if (!showDate)
        {
            retVal = getTimeString(timestamp, null);
        }
        else
        {
            retVal = getDateString(timestamp, null, false) + " " + getTimeString(timestamp, null);
        }

        return retVal;
    }

    public static int getTimeAsInt(long timestamp)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        // 14:30 becomes 1430, matching the time format unpacked by getStamp(int, int).
        return cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
    }

    public static String getTimeString(long time, String timeFormat)
    {
        String s = "";

        if (timeFormat != null && timeFormat.length() > 0)
        {
            SimpleDateFormat form = new SimpleDateFormat(timeFormat);

            s = form.format(new Date(time));
        }
        else
        {
            // An empty or null pattern uses the locale's short time style.
            s = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
        }

        return s;
    }

    public static String getTimeString(long time, boolean leadingZero, String timeFormat)
    {
        String s = getTimeString(time, timeFormat);

        // Adds one zero when the text is shorter than five characters, so "9:05" becomes "09:05".
        if (leadingZero == true && s.length() < 5)
        {
            s = "0" + s;
        }

        return s;
    }

    public static String getTimeStringHHMMSS(long time)
    {
        String s = "";

        String mm = "";
        String ss = "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        mm = String.valueOf(cal.get(Calendar.MINUTE));
        if (mm.length() < 2) mm = "0" + mm;

        ss = String.valueOf(cal.get(Calendar.SECOND));
        if (ss.length() < 2) ss = "0" + ss;

        // The hour is not padded, giving for example "9:05:07".
        s = cal.get(Calendar.HOUR_OF_DAY) + ":" + mm + ":" + ss;

        return s;
    }

    public static String getTimeStringLong(long time)
    {
        String s = "";

        String mm = "";
        String ss = "";
        String sss = "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        mm = String.valueOf(cal.get(Calendar.MINUTE));
        if (mm.length() < 2) mm = "0" + mm;

        ss = String.valueOf(cal.get(Calendar.SECOND));
        if (ss.length() < 2) ss = "0" + ss;

        // Milliseconds are not padded, so 5 ms appears as ".5".
        sss = String.valueOf(cal.get(Calendar.MILLISECOND));

        s = cal.get(Calendar.HOUR_OF_DAY) + ":" + mm + ":" + ss + "." + sss;

        return s;
    }

    public static String jsonDate(long timeStamp, boolean sec)
    {
        String json;

        // Appending "000" to the text turns a seconds value into milliseconds, so 1700000000
        // becomes "/Date(1700000000000)/".
        if (sec)
            json = "/Date(" + timeStamp + "000)/";
        else
            json = "/Date(" + timeStamp + ")/";

        return json;
    }

    public static long ms2min(long time)
    {
        return time / MS_PER_MIN;
    }

    public static long now()
    {
        long diff = 0;

        try
        {
            // A missing or non-Long value throws, is swallowed, and leaves the correction at zero.
            diff = (Long)GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
        }
        catch (Exception ex)
        {

        }

        return System.currentTimeMillis() - diff;
    }

    /**
     * @brief Parse a string to a timestamp.
     * @param dateStr A datestring (e.g. 20120101)
     * @return -1 if an error occured, otherwise a milliseconds timestamp.
     */
    public static long parseDate(String dateStr, String format)
    {
        // Returns -1 when parsing fails.
        long time = -1;
        SimpleDateFormat form = new SimpleDateFormat(format);

        try
        {
            Date date = form.parse(dateStr);
            time = date.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return time;
    }

    public static long parseDate(String dateStr)
    {
        // Expects input such as "20240305-1430".
        return parseDate(dateStr, "yyyyMMdd-HHmm");
    }

    public static long parseJSONDate(String jsonDate)
    {
        long result;

        // Input without parentheses gives begin 0 and end -1, so substring throws.
        int begin = jsonDate.indexOf("(") + 1;
        int end = jsonDate.indexOf(")");

        String timestamp = jsonDate.substring(begin, end);

        int posPlus = timestamp.indexOf("+");
        // The minus search starts at index 1 so that the sign of a negative timestamp is not taken
        // for an offset.
        int posMinus = timestamp.indexOf("-", 1);

        if (posPlus > -1 || posMinus > -1)
        {
            // For "1700000000000+0100" the last four characters "0100" give 1 hour, added as
            // 3,600,000 ms; the minutes of the offset are lost in the division by 100.
            String timezone = timestamp.substring(timestamp.length() - 4, timestamp.length());
            // Strips the sign and the four offset digits before parsing the number.
            timestamp = timestamp.substring(0, timestamp.length() - 5);
            long timeZoneOffset = (Integer.parseInt(timezone) / 100) * MS_PER_HOUR;

            result = Long.parseLong(timestamp);

            if (posPlus > -1)
                result += timeZoneOffset;
            else
                result -= timeZoneOffset;
        }
        else
        {
            result = Long.parseLong(timestamp);
        }

        return result;
    }

    public static String getLocalizedDateTime(Date date, String locale, boolean showDate){
    	String retVal = "";
    	String dateFormat = "";
    	
    	if(showDate){
    		if("DE".equalsIgnoreCase(locale)){
    			dateFormat = "%d. %M. %y um %H:%m Uhr";  			
    			
    		}else{
    			dateFormat = "%d %M. %y at %H:%m";  		
    		}
    	}else{
    		if("DE".equalsIgnoreCase(locale)){
    			dateFormat = "%H:%m Uhr";
    			
    		}else{  			
    			dateFormat = "%H:%m";  		
    		}
    	}

    	// Month names come from DateFormatSymbols of the default locale whatever the locale
    	// argument is, and the hour is not padded; 5 March 2024 at 14:07 in English gives "5 Mar.
    	// 2024 at 14:07".
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	String minutes = String.valueOf(cal.get(Calendar.MINUTE));
    	if (minutes.length() < 2) minutes = "0" + minutes;
    	
    	dateFormat = dateFormat.replaceAll("%d", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
    	dateFormat = dateFormat.replaceAll("%M", new DateFormatSymbols().getShortMonths()[cal.get(Calendar.MONTH)]);
    	dateFormat = dateFormat.replaceAll("%y", String.valueOf(cal.get(Calendar.YEAR)));
    	dateFormat = dateFormat.replaceAll("%H", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
    	dateFormat = dateFormat.replaceAll("%m", minutes);
    	
    	retVal = dateFormat;
    	
    	return retVal;
    }
    
    public static String getDepartureArrivalDateTime(Date date, boolean arrival)
    {
        String retVal = "";

        boolean showDate = true;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date.getTime());
        Calendar now = Calendar.getInstance();

        // Same year and day of year counts as today, giving the title, the localized "Today" and
        // the short time; any other day shows the short date and time.
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
        {
            showDate = false;
        }

        if(arrival){
        	retVal += I18n.get("ArrivalTitle") + ":";
        }else{
        	retVal += I18n.get("DepartureTitle") + ":";
        }
        
        if (!showDate)
        {
        	retVal += " " + I18n.get("Today");
            retVal +=  ", " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        }
        else
        {
            retVal = retVal + " " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
        }

        return retVal;
    }
}
