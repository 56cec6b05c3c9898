/*
 * Holds one Wi-Fi lock and one partial CPU wake lock for the whole process, created from the
 * application context the first time getInstance runs. Callers pair each acquire method with its
 * release. A release is skipped when the lock is not held, and each change is logged when remote
 * logging is active.
 */
package app.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import app.logging.AppInfo;
import app.logging.RemoteLogger;

public class WakeLockHolder {

  private static WakeLockHolder instance;

  public static synchronized WakeLockHolder getInstance(Context context) {
    if (instance == null) {
      // Keeping only the application context stops the singleton from holding on to an Activity.
      instance = new WakeLockHolder(context.getApplicationContext());
    }
    return instance;
  }

  private final WifiManager.WifiLock wifiLock;
  private final PowerManager.WakeLock wakeLock;

  private WakeLockHolder(Context context) {
    WifiManager wifiManager
        = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, AppInfo.getLogTag());
    PowerManager powerManager
        = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppInfo.getLogTag());
  }

  public void acquireWifi() {
    wifiLock.acquire();
    if (RemoteLogger.isActive()) {
      RemoteLogger.verbose("JSWakeLock", "acquire: " + wifiLock);
    }
  }

  public void releaseWifi() {
    // Android throws when a lock that is not held is released, so this check lets release run
    // without a matching acquire.
    if (wifiLock.isHeld()) {
      wifiLock.release();
    }
    if (RemoteLogger.isActive()) {
      RemoteLogger.verbose("JSWakeLock", "release: " + wifiLock);
    }
  }

  public void acquireWakeLock() {
    wakeLock.acquire();
    if (RemoteLogger.isActive()) {
      RemoteLogger.verbose("JSWakeLock", "acquire: " + wakeLock);
    }
  }

  public void releaseWakeLock() {
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }
    if (RemoteLogger.isActive()) {
      RemoteLogger.verbose("JSWakeLock", "release: " + wakeLock);
    }
  }
}
