package standin;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stands in for WifiManager.WifiLock.toString, which the Robolectric host can't run (the lock it
 * makes has no binder); the rest is Robolectric's own WifiLock shadow. The app prints its Wi-Fi
 * lock while remote logging is active. Use with {@code @Config(shadows = WifiLockStandIn.class)}.
 */
@Implements(WifiManager.WifiLock.class)
public class WifiLockStandIn extends ShadowWifiManager.ShadowWifiLock {

    @Implementation
    @Override
    public String toString() {
        return "WifiLock{held=" + isHeld() + "}";
    }
}
