/*
 * Drives the three source tabs of the top menu (memory, server and client) and the storage gauge.
 * selected holds the current SourceType. A tap goes to onSourceClick, which either selects a new
 * type through select or, for an already selected group, opens a dialog, and in both cases then
 * reports the type to the activity. select redraws the icons and the gauge color, then refreshes
 * the storage and client labels. These labels read StorageManager and MainController's notifier
 * afresh each time.
 */
package com.evletor.rfm.menu;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.util.StringUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.server.StorageManager;
import com.evletor.rfm.server.LocalHostInfo.ClientInfo;
import com.evletor.rfm.view.dialog.StorageDialog;

import java.util.List;
import java.util.Locale;

/**
 * Selector of the memory, server and client sources in the top menu
 *
 */
public class SourceSelector {

    private final MainActivity activity;
    /**
     * True only while the StorageDialog opened from the memory tab is showing; the banner is
     * hidden for that time.
     */
    public boolean switching = false;

    public enum SourceType {
        MEMORY, SERVER, CLIENT
    }

    private SourceType selected = SourceType.MEMORY;
    private final View root;

    /**
     * The hex hash keeps the log lines of separate instances apart.
     */
    private final String tag = "TopMenu@" + Integer.toHexString(this.hashCode());

    /**
     * One tab. It finds its views under root, sends its clicks to onSourceClick with its fixed
     * type, and swaps between the two icon resources and text colors given at construction.
     */
    public class SourceItem {

        private final ImageView icon;
        private final TextView label;
        private final View itemView;

        private final int selectedIcon;
        private final int idleIcon;

        public SourceItem(final SourceType type,
                          View root,
                          int layoutId,
                          int iconId,
                          int labelId,
                          int selectedIcon, int unselectedIcon)
        {
            itemView = root.findViewById(layoutId);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSourceClick(type) ;
                }
            });

            icon = (ImageView) root.findViewById(iconId);
            label = (TextView) root.findViewById(labelId);

            this.selectedIcon = selectedIcon;
            idleIcon = unselectedIcon;
        }

        public void setLabel(final String text) {
            label.setText(text);
        }

        public void showSelected() {
            label.setTextColor(ThemeColors.getInstance().backgroundWhite);
            icon.setImageResource(selectedIcon);
        }

        public void showUnselected() {
            label.setTextColor(ThemeColors.getInstance().whiteAlphaMedium);
            icon.setImageResource(idleIcon);
        }
    }

    private final SourceItem memoryItem, serverItem, clientItem;
    private final View gauge;

    public SourceSelector(MainActivity activity, View root) {
        this.activity = activity;
        this.root = root ;

        memoryItem = new SourceItem(SourceType.MEMORY, root, R.id.layout1, R.id.image1, R.id.text1,
                R.drawable.ic_icon_storage_w,
                R.drawable.ic_icon_storage_wi);
        serverItem = new SourceItem(SourceType.SERVER, root,R.id.layout2, R.id.image2, R.id.text2,
                R.drawable.ic_icon_phone_w,
                R.drawable.ic_icon_phone_wi);
        clientItem = new SourceItem(SourceType.CLIENT, root, R.id.layout3, R.id.image3, R.id.text3,
                R.drawable.ic_icon_desktop_w,
                R.drawable.ic_icon_desktop_wi);

        gauge = root.findViewById(R.id.layoutGauge);

        // set default colors for 3 icons
        memoryItem.showUnselected();
        serverItem.showUnselected();
        clientItem.showUnselected();

        // At startup every tab is drawn unselected even though selected starts as MEMORY; only
        // select draws a selection.
        updateServerLabel();
        updateBackground() ;
    }

    public void select(SourceType type) {

        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "select: " + selected + " " + type);
        }
        selected = type;

        // SERVER and CLIENT draw the same state: the phone and desktop tabs are both highlighted
        // and the gauge is dimmed. Only MEMORY highlights the storage tab alone.
        switch(type)
        {
            case SERVER: {
                gauge.setBackgroundColor(ThemeColors.getInstance().whiteAlphaMedium);

                // update icons
                memoryItem.showUnselected();
                serverItem.showSelected();
                clientItem.showSelected();
                break;
            }

            case CLIENT: {
                gauge.setBackgroundColor(ThemeColors.getInstance().whiteAlphaMedium);

                memoryItem.showUnselected();
                serverItem.showSelected();
                clientItem.showSelected();
                break;
            }
            case MEMORY: {
                gauge.setBackgroundColor(ThemeColors.getInstance().backgroundWhite);

                memoryItem.showSelected();
                serverItem.showUnselected();
                clientItem.showUnselected();
                break;
            }
        }

        // Both labels are refreshed on every select, whichever type was chosen.
        updateStorageBar();
        updateClientLabel();
    }

    public void updateServerLabel()
    {
        // render ip address in the panel
        LocalHost notifier = MainController.getInstance().getNotifier() ;
        // The IP is shown only while the server is open; otherwise the label is empty.
        serverItem.setLabel(notifier.isOpen() ? notifier.getIpAddress(activity) : "");
    }

    /**
     * get storage info and update text & gauge
     */
    public void updateStorageBar() {

        StorageManager storageManager = StorageManager.getInstance();

        long total = storageManager.getTotalSpace();
        long free = storageManager.getFreeSpace();

        // rate stays 0 when total is not positive, which avoids a division by zero. Example: total
        // 64,000 and free 16,000 give use 48,000 and rate 0.75.
        float rate = 0.0f;
        if (0 < total) {
            long use = total - free;
            rate = use / (float) total;
        }

        String label = StringUtils.formatPercent(rate, 1.0, 0, true);
        memoryItem.setLabel(label);

        // rate becomes the gauge's layout weight with a zero base width, so the gauge's width
        // follows the used share among the weights of the parent.
        gauge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, rate));

        RemoteLogger.verbose(tag, "storage: total=" + total + " free=" + free + " rate=" + rate);
    }

    public void updateBackground() {

        int primary = ThemeColors.getInstance().getPrimaryColor(activity) ;
        root.setBackgroundColor(primary);
    }

    public SourceType getSelected() {
        return selected;
    }

    public void onSourceClick(SourceType type) {

        switch (type) {
            case MEMORY: {

                // A tap on the memory tab while it is already selected opens the StorageDialog
                // instead of selecting again. switching and the banner are restored in onDismiss.
                if (selected == SourceType.MEMORY) {
                    final StorageDialog dialog = new StorageDialog(activity);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            switching = false;
                            activity.showBanner();
                        }
                    });
                    dialog.show();
                    switching = true;
                    activity.hideBanner();
                }
                else {
                    select(type);
                }
                break;
            }

            case SERVER: {

                // SERVER and CLIENT count as one group: while either is selected, a tap on either
                // opens a dialog through the activity's info window instead of switching.
                if (selected == SourceType.SERVER || selected == SourceType.CLIENT) {
                    activity.getInfoWindow().getStorageMenu().showDialog();
                }
                else {
                    select(type);
                }
                break;
            }

            case CLIENT: {
                if (selected == SourceType.SERVER || selected == SourceType.CLIENT) {
                    activity.getInfoWindow().getClientMenu().showClientDialog();
                }
                else {
                    select(type);
                }
                break;
            }
        }

        // Runs after every branch, dialog or not, so the activity hears of each tap.
        activity.onNavigationDrawerItemSelected(type);
    }

    /// update CLIENT badge label
    public void updateClientLabel()
    {
        LocalHost notifier = MainController.getInstance().getNotifier() ;
        if (notifier.isOpen()) {
            List<ClientInfo> info = notifier.getInfo().getClients();

            // Same rule as ClientMenu.refresh: 0 active gives an empty label, 1 gives that
            // client's IP, and more give the count, such as "[3]".
            int activeCount = notifier.getInfo().countActive() ;
            if (activeCount < 1) {
                clientItem.setLabel("");
            }
            else if (activeCount < 2) {
                // The one active client, wherever it stands among the closed ones.
                for (ClientInfo client : info) {
                    if (!client.closed) {
                        clientItem.setLabel(client.ip);
                    }
                }
            }
            else {
                String text = String.format(Locale.ENGLISH, "[%d]", activeCount);
                clientItem.setLabel(text);
            }
        }
        else {
            clientItem.setLabel("");
        }
    }
}
