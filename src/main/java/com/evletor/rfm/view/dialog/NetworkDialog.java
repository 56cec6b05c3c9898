/*
 * Lists the current Wi-Fi connection as label and value rows: network name, BSSID, MAC address, IP
 * address, frequency, link speed and signal strength. Each row layout holds a label view and a
 * value view that setRowLabels fills, and the background follows the theme's primary color.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.server.LocalHost;

import app.util.DeviceInfo;

public class NetworkDialog extends EventDialog {

    private final View rootView;

    public NetworkDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_network);

        rootView = this.findViewById(R.id.layout);

        // info may be null; the rows below that read it directly then show an empty value instead
        // of a number with a unit.
        WifiInfo info = MainController.getInstance().getNotifier().getWifiInfo(context);

        setRowLabels(this.findViewById(R.id.layout1), LocaleManager.getInstance().getString(R.string.SSID), LocalHost.getSsid(info));
        setRowLabels(this.findViewById(R.id.layout2), LocaleManager.getInstance().getString(R.string.BSSID), LocalHost.getBssid(info));
        setRowLabels(this.findViewById(R.id.layout3), LocaleManager.getInstance().getString(R.string.MAC_address), LocalHost.getEmptyBssid(info));
        setRowLabels(this.findViewById(R.id.layout4), LocaleManager.getInstance().getString(R.string.IP_address), DeviceInfo.getWifiIpAddress(info));

        // WifiInfo.getFrequency exists only from API 21, so on older systems the frequency row is
        // removed from the layout instead of being left blank.
        if (DeviceInfo.isApi21OrLater()) {
            setRowLabels(this.findViewById(R.id.layout5), LocaleManager.getInstance().getString(R.string.Frequency), (info != null ? info.getFrequency() + "MHz" : ""));
        } else {
            this.findViewById(R.id.layout5).setVisibility(View.GONE);
        }
        setRowLabels(this.findViewById(R.id.layout6), LocaleManager.getInstance().getString(R.string.Link_speed), (info != null ? info.getLinkSpeed() + "Mbps" : ""));
        // The RSSI is in dBm; for example, -60 is shown as "-60" followed by the localized unit
        // string.
        setRowLabels(this.findViewById(R.id.layout7), LocaleManager.getInstance().getString(R.string.RSSI), (info != null ? info.getRssi() + LocaleManager.getInstance().getString(R.string.dBm) : ""));

        refreshColor();
    }

    @Override
    public void refreshColor() {
        rootView.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }

    /**
     * row must contain text1 for the label and text2 for the value.
     */
    private void setRowLabels(View row, String label, String text) {
        ((TextView) row.findViewById(R.id.text1)).setText(label);
        ((TextView) row.findViewById(R.id.text2)).setText(text);
    }

}
