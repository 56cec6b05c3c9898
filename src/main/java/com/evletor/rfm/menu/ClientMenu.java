/*
 * Keeps the client badge of the top menu in step with the local host: the icon shows whether the
 * server is open and the label shows the active clients. Construction wires the icon tap to
 * ClientDialog and runs refresh once. Callers then use refresh, onStateChanged or refreshIfChanged
 * when the state may have moved. refresh reads everything from MainController's notifier each
 * time, so the widget keeps no copy of that state.
 */
package com.evletor.rfm.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainController;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.server.LocalHostInfo.ClientInfo;
import com.evletor.rfm.view.dialog.ClientDialog;

import java.util.List;
import java.util.Locale;

/**
 * Treats ImageView Badge in MainActivity top menu
 *
 */
public class ClientMenu {

    private final Context context;

    private final ImageView icon;
    private final TextView label;

    ClientMenu(Context context, View view)
    {
        this.context = context;

        View layout = view.findViewById(R.id.layoutMenuClient);
        // The empty listener makes the layout clickable, so taps on it are consumed there and do
        // not fall through to the panel root, whose click acts as Back.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        icon = (ImageView) view.findViewById(R.id.imageMenuClient);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showClientDialog();
            }
        });

        label = (TextView)view.findViewById(R.id.textMenuClient);

        refresh() ;
    }

    /**
     * Does nothing when show is false, so a hidden menu is not refreshed.
     */
    public void refreshIfChanged(boolean show)
    {
        if (show) {
            refresh();
        }
    }

    public void refresh()
    {
        LocalHost notifier = MainController.getInstance().getNotifier() ;
        if (notifier.isOpen()) {
            icon.setImageResource(R.drawable.ic_icon_desktop_w);

            List<ClientInfo> info = notifier.getInfo().getClients();

            // A count of 0 leaves the label empty, 1 shows that client's IP, and 2 or more show
            // the count, e.g. 3 gives "[3]". Locale.ENGLISH keeps the digits ASCII.
            int activeCount = notifier.getInfo().countActive() ;
            if (activeCount < 1) {
                label.setText("");
            }
            else if (activeCount < 2) {
                // The one active client, wherever it stands among the closed ones.
                for (ClientInfo client : info) {
                    if (!client.closed) {
                        label.setText(client.ip);
                    }
                }
            }
            else {
                String text = String.format(Locale.ENGLISH, "[%d]", activeCount);
                label.setText(text);
            }
        }
        else {
            // While the server is closed, the label is emptied whatever the client list holds.
            icon.setImageResource(R.drawable.ic_icon_desktop_wi);
            label.setText("");
        }
    }

    public void onStateChanged() {

        refresh() ;
    }

    void showClientDialog()
    {
        final ClientDialog dialog = new ClientDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show() ;
    }

}
