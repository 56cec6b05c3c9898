/*
 * Static text helpers for byte sizes and percentages with a fixed number of decimals, thousands
 * grouping, hex encoding, digit checks and splitting file paths into name and extension.
 * Formatting uses the English locale, so the decimal mark is a dot whatever the device setting.
 * getNameWithoutExtension and getExtension both build on getFileName and treat a leading dot as
 * part of the name.
 */
package app.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtils {

  public static String formatBytes(double value, double base, int afterDot,
      boolean setUnit) {
    boolean isAdded = false;
    String rt;
    String unit = "";
    // The first threshold the value reaches picks the unit, so 1536 with base 1024 and one decimal
    // gives "1.5KB"; values below base get "B". The unit is pasted into the format pattern, so it
    // must not contain a percent sign.
    if (base * base * base <= value) {
      unit = "GB";
      value = value / (base * base * base);
      isAdded = true;
    } else if (base * base <= value) {
      unit = "MB";
      value = value / (base * base);
      isAdded = true;
    } else if (base <= value) {
      unit = "KB";
      value = value / base;
      isAdded = true;
    }
    if (!isAdded) {
      unit = "B";
    }
    if (!setUnit) {
      unit = "";
    }
    rt = String.format(Locale.ENGLISH, "%." + afterDot + "f" + unit, value);
    return rt;
  }

  public static String formatPercent(double value, double whole, int afterDot,
      boolean isAppendPrecisionPercent) {
    // A doubled percent sign in the pattern prints one literal percent. When whole is zero or
    // negative the ratio becomes -1, so the output reads -100.
    String percent = isAppendPrecisionPercent ? "%%" : "";
    value = 0 < whole ? value / whole : -1;
    String rt = String.format(Locale.ENGLISH, "%." + afterDot + "f" + percent, value * 100);
    return rt;
  }

  public static boolean isDigits(String text) {
    if (text != null) {
      for (int i = 0, end = text.length(); i < end; i++) {
        if (!isDigit(text.charAt(i))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Every "/../" is removed and the result is then cut just after its last slash; paths without
   * "/../" come back unchanged.
   */
  public static String normalizePath(String path) {
    String key = "/../";
    if (path.contains(key)) {
      path = path.replace(key, "");
      int end = path.lastIndexOf('/');
      path = 0 < end ? path.substring(0, end + 1) : path;
    }
    return path;
  }

  public static String formatBytesWithUnit(double value, double base, int afterDot,
      boolean setUnit, String unit) {
    String rt;
    if (base * base * base <= value) {
      unit = "G" + unit;
      value = value / (base * base * base);
    } else if (base * base <= value) {
      unit = "M" + unit;
      value = value / (base * base);
    } else if (base <= value) {
      unit = "K" + unit;
      value = value / base;
    }
    if (!setUnit) {
      unit = "";
    }
    rt = String.format(Locale.ENGLISH, "%." + afterDot + "f" + unit,
        value);
    return rt;
  }

  public static String getNameWithoutExtension(String path) {
    String fileName = getFileName(path);
    // A leading dot is kept and the rest is processed again, so ".nomedia" stays ".nomedia" while
    // "a.tar.gz" gives "a.tar".
    if (0 < fileName.length() && fileName.charAt(0) == '.') { // .nomedia
      return "." + getNameWithoutExtension(fileName.substring(1));
    }
    int end = fileName.lastIndexOf('.');
    return 0 < end ? fileName.substring(0, end) : fileName;
  }

  public static String formatNumber(long count) {
    DecimalFormat formatter
        = new DecimalFormat("#,###", new DecimalFormatSymbols(Locale.ENGLISH));
    return formatter.format(count);
  }

  public static String stripPrefix(String path, String prefix, String root) {
    // Only the lengths are compared: the first prefix.length() characters are dropped whatever
    // they are, and root comes back when path is shorter.
    return prefix.length() <= path.length() ? path.substring(prefix.length()) : root;
  }

  public static String getFileName(String path) {
    int begin = path.lastIndexOf('/');
    return -1 < begin ? path.substring(begin + 1) : path;
  }

  public static String getExtension(String path, String blank) {
    String fileName = getFileName(path);
    if (0 < fileName.length() && fileName.charAt(0) == '.') { // .nomedia
      // After a leading dot is skipped, a name with no further dot, such as ".nomedia", returns
      // blank, while "x.txt" returns "txt".
      return getExtension(fileName.substring(1), blank);
    }
    int end = fileName.lastIndexOf('.');
    return 0 < end ? fileName.substring(end + 1) : blank;
  }

  protected final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  public static String toHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xff;
      // The high nibble comes first, so byte 0xA5 becomes "a5".
      hexChars[j * 2] = HEX_DIGITS[v >>> 4];
      hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0f];
    }
    return new String(hexChars);
  }

  public static int toUnsigned(byte value) {
    return 0 <= value ? value : 256 + value;
  }

  public static boolean isDigit(final char c) {
    return '0' <= c && c <= '9';
  }
}
