/*
 * Reflects the local server's state in a menu row: an icon, an optional error badge and a status
 * line, chosen from the host's IP address, the stored password hash and whether the host is open
 * or failed. Tapping the icon opens a ServerDialog. When that dialog is dismissed, its timer is
 * stopped, the ConnectMenu listener updates its icon and the row is redrawn. Activity results
 * reach the dialog only while it is showing.
 */
package com.evletor.rfm.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.view.dialog.ServerDialog;

public class ServerMenu {
    private final Context context;
    private final ImageView serverImage;
    private final ImageView errorImage;
    private final TextView statusText;
    private final ConnectMenu listener;
    private ServerDialog dialog;

    ServerMenu(Context context, View parent, ConnectMenu listener) {
        this.context = context;
        this.listener = listener;
        // A listener, even an empty one, makes the row clickable, so taps on the row are consumed
        // there instead of reaching views behind it.
        parent.findViewById(R.id.layoutMenuServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intentionally does nothing.
            }
        });
        this.errorImage = parent.findViewById(R.id.imageMenuServerError);
        this.serverImage = parent.findViewById(R.id.imageMenuServer);
        this.serverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        this.statusText = parent.findViewById(R.id.textMenuServer);
        updateView();
    }

    public void refresh() {
        updateView();
    }

    public void refreshIf(boolean sameSession) {
        if (sameSession) {
            updateView();
        }
    }

    public void updateView() {
        LocalHost host = MainController.getInstance().getNotifier();
        String ipAddress = host.getIpAddress(context);
        // Branch order sets priority: no IP address wins over an empty password, which wins
        // over the open/failed state of the host.
        if (ipAddress == null) {
            errorImage.setVisibility(View.GONE);
            serverImage.setImageResource(R.drawable.ic_icon_phone_wi);
            statusText.setText("");
        } else if (PreferenceStore.getInstance().getPasswordHash(context).isEmpty()) {
            errorImage.setVisibility(View.GONE);
            serverImage.setImageResource(R.drawable.ic_icon_phone_w);
            statusText.setText("");
        } else if (host.isOpen()) {
            errorImage.setVisibility(View.GONE);
            serverImage.setImageResource(R.drawable.ic_icon_phone_w);
            statusText.setText(ipAddress);
        } else if (host.isFailed()) {
            // Only the failed state shows the error badge and the port error text; every other
            // branch hides the badge.
            errorImage.setVisibility(View.VISIBLE);
            serverImage.setImageResource(R.drawable.ic_icon_phone_w);
            statusText.setText(R.string.port_error);
        } else {
            errorImage.setVisibility(View.GONE);
            serverImage.setImageResource(R.drawable.ic_icon_phone_w);
            statusText.setText("");
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive with no dialog, or with a dismissed one, are dropped.
        if (dialog != null && dialog.isShowing()) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    void showDialog() {
        // Each call builds a fresh dialog and replaces the field; the dismiss listener below reads
        // the field, not its own argument.
        dialog = new ServerDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServerMenu.this.dialog.stopTimer();
                ServerMenu.this.listener.updateIcon();
                updateView();
            }
        });
        dialog.show();
    }
}
