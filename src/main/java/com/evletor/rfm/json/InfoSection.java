/*
 * Collects device and connection status into the "info" part of the JSON report. Instances are
 * built through create, which reads storage sizes, the server address, connected clients, Wi-Fi
 * details and battery state from the app's singletons. writeTo then emits them under an "info"
 * key. Reading skips the whole object, and clearLists empties only the client and network lists.
 */
package com.evletor.rfm.json;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.util.JsonReader;
import android.util.JsonWriter;

import app.util.DeviceInfo;
import com.evletor.android.rfm.R;
import com.evletor.rfm.MainController;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.LocaleStrings;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.server.LocalHostInfo;
import com.evletor.rfm.server.RequestInfo;
import com.evletor.rfm.server.StorageManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class InfoSection {
    public long time;
    /**
     * True when the request comes from the device itself. In that case the client name is the
     * remote address, and the client list is neither filled nor written.
     */
    public boolean sameHost;
    /**
     * The ads and logo blocks are written only when these flags are set; create leaves both false.
     */
    public boolean hasAds;
    public boolean hasLogo;
    public final StorageInfo storage = new StorageInfo();
    public final ServerInfo server = new ServerInfo();
    public final ClientInfo client = new ClientInfo();
    public final NetworkInfo2 network = new NetworkInfo2();
    public final NotificationInfo notification = new NotificationInfo();
    private final AdsInfo ads = new AdsInfo();
    public final LogoInfo logo = new LogoInfo();

    private InfoSection() {
    }

    /**
     * Only the two lists are emptied; scalar fields and the other nested objects keep their
     * values.
     */
    public void clearLists() {
        client.clear();
        network.clear();
    }

    /**
     * Consumes the object without keeping anything: the single default branch skips every value,
     * so only the reader position changes.
     */
    public void readFrom(final JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }

    public void writeTo(final JsonWriter writer) throws IOException {
        writer.name("info");
        writer.beginObject();
        writer.name("time").value(time);
        writer.name("storage");
        writer.beginObject();
        writer.name("total").value(storage.total);
        writer.name("free").value(storage.free);
        writer.name("files").value(storage.files);
        writer.name("video").value(storage.video);
        writer.name("audio").value(storage.audio);
        writer.name("image").value(storage.image);
        writer.endObject();
        writer.name("server");
        writer.beginObject();
        writer.name("name").value(server.name);
        writer.endObject();
        writer.name("client");
        writer.beginObject();
        writer.name("name").value(client.name);
        // Each client is written as a six-element array in constructor order rather than as an
        // object, so the values are identified by position, not by name.
        if (!sameHost) {
            writer.name("list");
            writer.beginArray();
            for (ClientInfo.ClientEntry entry : client.list) {
                writer.beginArray();
                writer.value(entry.enabled);
                writer.value(entry.level);
                writer.value(entry.address);
                writer.value(entry.mask);
                writer.value(entry.gateway);
                writer.value(entry.dhcp);
                writer.endArray();
            }
            writer.endArray();
        }
        writer.endObject();
        writer.name("network");
        writer.beginObject();
        writer.name("list");
        writer.beginArray();
        // Network entries are [label, value] pairs. The list is written even when it is empty,
        // which happens when no Wi-Fi info was available.
        for (NetworkInfo2.NetworkEntry entry : network.entries) {
            writer.beginArray();
            writer.value(entry.name);
            writer.value(entry.value);
            writer.endArray();
        }
        writer.endArray();
        writer.endObject();
        writer.name("notification");
        writer.beginObject();
        writer.name("time").value(notification.time);
        writer.name("status").value(notification.status);
        writer.name("level").value(notification.level);
        writer.name("scale").value(notification.scale);
        writer.name("plug").value(notification.plug);
        // The wifi field holds a signal level derived from the RSSI and stays 0 when no Wi-Fi info
        // was available.
        writer.name("wifi").value(notification.wifi);
        writer.endObject();
        if (hasAds) {
            writer.name("ads");
            writer.beginObject();
            writer.name("href").value(ads.href);
            writer.name("text").value(ads.text);
            writer.endObject();
        }
        if (hasLogo) {
            writer.name("logo");
            writer.beginObject();
            writer.name("href").value(logo.href);
            writer.endObject();
        }
        writer.endObject();
    }

    /**
     * The local flag decides how the client is described. Labels come from the locale strings
     * matched to the request, so the network rows are shown in the client's language.
     */
    public static InfoSection create(final Context context, final RequestInfo request, final boolean local) {
        final LocaleStrings strings = LocaleManager.getInstance().forRequest(request);
        final MainController mainController = MainController.getInstance();
        final InfoSection data = new InfoSection();
        data.time = mainController.getLastUpdateTime();
        data.sameHost = local;

        StorageManager mm = StorageManager.getInstance();
        data.storage.total = mm.getTotalSpace();
        data.storage.free = mm.getFreeSpace();
        data.storage.files = mm.getDocumentSize();
        data.storage.video = mm.getVideoSize();
        data.storage.audio = mm.getAudioSize();
        data.storage.image = mm.getImageSize();

        LocalHost hm = mainController.getNotifier();
        data.server.name = hm.getIpAddress(context);

        final InetAddress remote = request.getRemoteAddress();
        if (data.sameHost) {
            data.client.name = remote.getHostAddress();
        } else {
            // ClientEntry fields are filled by position from the host's client records: guest into
            // enabled, secure as 1 or 0 into level, ip into address, host into mask, port into
            // gateway, and the negation of closed into dhcp.
            for (LocalHostInfo.ClientInfo client : hm.getInfo().getClients())
                data.client.list.add(new ClientInfo.ClientEntry(client.guest, client.secure ? 1 : 0,
                    client.ip, client.host, client.port, !client.closed));
            // With two or more clients, the name becomes the active count in brackets; for
            // example, three clients with two active give "[2]". With zero or one client it falls
            // back to the remote address.
            if (1 < data.client.list.size())
                data.client.name = "[" + hm.getInfo().countActive() + "]";
            else
                data.client.name = remote.getHostAddress();
        }

        // All network rows and the Wi-Fi level depend on this value. When it is null, the network
        // list stays empty.
        final WifiInfo wi = hm.getWifiInfo(context);
        if (wi != null) {
            data.network.entries.add(new NetworkInfo2.NetworkEntry(strings.getString(R.string.SSID), LocalHost.getSsid(wi)));
            data.network.entries.add(new NetworkInfo2.NetworkEntry(strings.getString(R.string.BSSID), LocalHost.getBssid(wi)));
            data.network.entries.add(new NetworkInfo2.NetworkEntry(strings.getString(R.string.MAC_address), LocalHost.getEmptyBssid(wi)));
            data.network.entries.add(new NetworkInfo2.NetworkEntry(strings.getString(R.string.IP_address), DeviceInfo.getWifiIpAddress(wi)));
            // The frequency row is added only on API 21 or later, so there are seven rows there
            // and six on earlier versions.
            if (DeviceInfo.isApi21OrLater())
                data.network.entries.add(new NetworkInfo2.NetworkEntry(strings.getString(R.string.Frequency), wi.getFrequency() + "MHz"));
            data.network.entries.add(new NetworkInfo2.NetworkEntry(strings.getString(R.string.Link_speed), wi.getLinkSpeed() + "Mbps"));
            // RSSI uses a localized dBm unit, while frequency and link speed use fixed MHz and
            // Mbps suffixes.
            data.network.entries.add(new NetworkInfo2.NetworkEntry(strings.getString(R.string.RSSI), wi.getRssi() + strings.getString(R.string.dBm)));
            data.notification.wifi = DeviceInfo.getSignalStrengthLevel(wi.getRssi());
        }

        data.notification.time = mainController.getLastTimeText();
        data.notification.status = mainController.getBatteryStatus();
        data.notification.level = mainController.getBatteryLevel();
        data.notification.scale = mainController.getBatteryScale();
        data.notification.plug = mainController.getBatteryPlugged();

        return data;
    }

    /**
     * Status-bar data. Every field except wifi is copied from MainController in create.
     */
    public static class NotificationInfo {
        public String time;
        public int status;
        int level;
        public int scale;
        int plug;
        int wifi;
    }

    /**
     * Rows of label and value strings shown as the network table.
     */
    private static class NetworkInfo2 {
        public final List<NetworkEntry> entries = new ArrayList<NetworkEntry>();

        public void clear() {
            entries.clear();
        }

        static class NetworkEntry {
            public String name;
            public String value;

            public NetworkEntry(final String name, final String value) {
                this.name = name;
                this.value = value;
            }
        }
    }

    private static class ServerInfo {
        public String name;
    }

    private static class AdsInfo {
        String href;
        public String text;
    }

    private static class StorageInfo {
        long total;
        public long free;
        public long files;
        public long video;
        public long audio;
        public long image;
    }

    private static class LogoInfo {
        String href;
    }

    /**
     * Client display name plus one entry per connected client. The list is written only when
     * sameHost is false.
     */
    private static class ClientInfo {
        public String name;
        public final List<ClientEntry> list = new ArrayList<ClientEntry>();

        public void clear() {
            list.clear();
        }

        static class ClientEntry {
            public boolean enabled;
            public int level;
            public String address;
            public String mask;
            public String gateway;
            public boolean dhcp;

            public ClientEntry(final boolean enabled, final int level,
                               final String address, final String mask, final String gateway, final boolean dhcp) {
                this.enabled = enabled;
                this.level = level;
                this.address = address;
                this.mask = mask;
                this.gateway = gateway;
                this.dhcp = dhcp;
            }
        }
    }
}
