/*
 * Reads device and platform facts from android.os.Build and turns them into text or yes/no checks:
 * model and system strings, API level tests, an emulator test, a codename table, a Wi-Fi IP in
 * dotted form and a signal strength bucket. getSystemInfo combines the release, the API level and
 * getCodename. getWifiIpAddress goes through intToBytes, ipBytesToString and
 * StringUtils.toUnsigned. getColorCompat picks the Resources.getColor overload that the running
 * API level offers.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.os.Build;

import java.util.Locale;

public final class DeviceInfo {

  public static String getVersionName() {
    return getCodename(Build.VERSION.SDK_INT);
  }

  public static String getDeviceModel() {
    return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH) + " " + Build.MODEL;
  }

  public static String getSystemInfo() {
    final int apiLevel = Build.VERSION.SDK_INT;
    return "Android " + Build.VERSION.RELEASE + ", API " + apiLevel
        + ", " + getVersionName();
  }

  public static boolean isApi8OrLater() {
    return Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi9OrLater() {
    return Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi11OrLater() {
    return Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi12OrLater() {
    return Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi16OrLater() {
    return 16 <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi17OrLater() {
    return Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi19OrLater() {
    return Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi21OrLater() {
    return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
  }

  public static boolean isApi23OrLater() {
    return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT;
  }

  public static boolean isEmulator() {
    return Build.PRODUCT.contains("sdk");
  }

  public static String getWifiIpAddress(WifiInfo wifiInfo) {
    // A null WifiInfo yields an empty string rather than null.
    return wifiInfo != null ? intToIpString(wifiInfo.getIpAddress()) : "";
  }

  public static byte[] intToBytes(int value) {
    return new byte[] {
        (byte) (value & 0x000000FF),
        (byte) Integer.rotateRight(value & 0x0000FF00, 8),
        (byte) Integer.rotateRight(value & 0x00FF0000, 8 * 2),
        (byte) Integer.rotateRight(value & 0xFF000000, 8 * 3)
    };
  }

  public static String ipBytesToString(byte[] ipBytes) {
    // A null array gives null and an empty one gives an empty string. Each byte is widened to
    // 0..255 so none print as negative.
    String rt = ipBytes != null ? "" : null;
    if (rt != null) {
      for (int i = 0; i < ipBytes.length; i++) {
        rt += StringUtils.toUnsigned(ipBytes[i]);
        if (i < ipBytes.length - 1) {
          rt += '.';
        }
      }
    }
    return rt;
  }

  public static String intToIpString(int value) {
    return ipBytesToString(intToBytes(value));
  }

  public static int getColorCompat(Resources resources, int id) {
    // On API 23 and later the overload taking a theme is called with no theme; older levels only
    // offer the single-argument form.
    return isApi23OrLater() ? resources.getColor(id, null) : resources.getColor(id);
  }

  public static int getColorFromContext(Context context, int resId) {
    return getColorCompat(context.getResources(), resId);
  }

  public static String getCodename(int apiLevel) {
    // Levels missing from the table, such as 6, 7 or anything above 23, return the empty string.
    String codename = "";
    switch (apiLevel) {
      case 1:
      case 2:
        codename = "Base";
        break;
      case 3:
        codename = "Cupcake";
        break;
      case 4:
        codename = "Donut";
        break;
      case 5:
        codename = "Eclair";
        break;
      case 8:
        codename = "Froyo";
        break;
      case 9:
      case 10:
        codename = "Gingerbread";
        break;
      case 11:
      case 12:
      case 13:
        codename = "Honeycomb";
        break;
      case 14:
      case 15:
        codename = "Ice cream sandwich";
        break;
      case 16:
      case 17:
      case 18:
        codename = "Jelly beans";
        break;
      case 19:
      case 20:
        codename = "KitKat";
        break;
      case 21:
      case 22:
        codename = "Lollipop";
        break;
      case 23:
        codename = "M";
        break;
      default:
    }
    return codename;
  }

  public static int getSignalStrengthLevel(int strength) {
    // A value closer to zero maps to a lower level: -50 gives 0, -60 gives 1, -70 gives 2, -80
    // gives 3, and -95 or lower gives 4. The bounds are exclusive, so exactly -55 falls into level
    // 1.
    int rt = 4;
    if (-55 < strength) {
      rt = 0;
    } else if (-65 < strength) {
      rt = 1;
    } else if (-75 < strength) {
      rt = 2;
    } else if (-95 < strength) {
      rt = 3;
    }
    return rt;
  }
}
