package com.evletor.rfm.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.view.dialog.NetworkDialog;

/**
 * Wi-Fi item of the top menu. It shows the SSID and opens NetworkDialog on tap.
 */
public class NetworkMenu {

  private final Context context;

  private final ImageView icon;
  private final TextView label;

    NetworkMenu(MainActivity activity, View view)
    {
        this.context = activity ;

        icon = (ImageView)view.findViewById(R.id.imageMenuNetwork);
        label = (TextView)view.findViewById(R.id.textMenuNetwork);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final NetworkDialog dialog = new NetworkDialog(context);
                // Nothing refreshes on dismiss; the status updates on the next show or resume.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
            }
        });

        this.updateStatus() ;
    }

    public void onResume()
    {
        this.updateStatus() ;
    }

    /**
     * Refreshes only on show; hiding leaves the last status in place.
     */
    public void refreshIfChanged(boolean visible)
    {
        if (visible) {
            updateStatus() ;
        }
    }

    /**
     * A null SSID switches both the icon and the label to the unavailable state.
     */
    public void updateStatus()
    {
        LocalHost notifier = MainController.getInstance().getNotifier() ;

        String ssid = notifier.getWifiSsid(context) ;
        if (ssid == null) {
            this.icon.setImageResource(R.drawable.ic_icon_wifi_wi);
            this.label.setText(R.string.not_available);
        }
        else {
            this.icon.setImageResource(R.drawable.ic_icon_wifi_w);
            this.label.setText(ssid);
        }
    }

}
