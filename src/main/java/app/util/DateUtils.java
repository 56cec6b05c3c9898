/*
 * Static helpers turn millisecond timestamps into text: pattern-based dates with English names,
 * HTTP and cookie style dates in GMT, elapsed time as h:mm:ss or m:ss, and locale-styled date-time
 * strings. One helper also computes a timestamp a number of days back. formatDateTime and
 * formatNow both go through formatDate, and each call builds its own formatter.
 */
package app.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({"SimpleDateFormat", "DefaultLocale",})
public final class DateUtils {

  public static synchronized String formatDate(long date, String format) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
    return dateFormat.format(new Date(date));
  }

  public static String formatHttpDate(long date) {
    SimpleDateFormat format =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(date));
  }

  public static String formatDateTime(long date) {
    return formatDate(date, "yyyy-MM-dd HH:mm:ss");
  }

  // Worked example: 3725000 ms gives 3725 s, so seconds 5, remainder 125 so minutes 2, and hours
  // 1, giving "1:02:05"; 65000 ms gives "1:05". Milliseconds below a whole second are dropped.
  public static String formatDuration(long durationMilli) {
    long durationSec = durationMilli / 1000;
    long duration = durationSec;
    long seconds = duration % 60;
    duration = duration % 3600;
    long minutes = duration / 60;
    long hours = durationSec / 3600;
    String showDuration = "";
    if (0 < hours) {
      showDuration += hours + (minutes < 10 ? ":0" : ":") + minutes
          + (seconds < 10 ? ":0" : ":") + seconds;
    } else {
      showDuration += minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
    return showDuration;
  }

  public static String formatNow(String format) {
    return formatDate(System.currentTimeMillis(), format);
  }

  public static String formatCookieDate(long date) {
    SimpleDateFormat format =
        new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(date));
  }

  public static long daysAgoMillis(int days) {
    // The long literal makes the product long, so large day counts do not overflow int.
    return System.currentTimeMillis() - (days * 86400000L);
  }

  public static String formatDateTimeStyle(Date date, int dateStyle, int timeStyle,
      Locale locale) {
    return DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale).format(date);
  }
}
