/*
 * A tap on the connect item either shows the ready ad or goes through the IP check, password setup
 * and a startService request to the server service. updateIcon redraws the icon from the
 * notifier's state. refreshLabel counts down the idle time left once a second through refreshTask
 * while the menu is visible. The connecting flag links startConnectService to the next updateIcon,
 * which opens a GuideDialog if the server is open by then, and dismissDialog later closes that
 * dialog. The visible flag, set by setActive, gates the countdown.
 */
package com.evletor.rfm.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.task.BackgroundTask;
import app.util.DateUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.Navigator;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.server.LocalHost;
import com.evletor.rfm.ads.ConnectionManager;
import com.evletor.rfm.view.dialog.GuideDialog;
import com.evletor.rfm.view.dialog.LockDialog;

/**
 * Connect item of the top menu. It starts the local server and shows the remaining time. It shows
 * the shopping icon instead while ConnectionManager has an ad ready.
 */
class ConnectMenu {

    private final MainActivity activity;

    private final ImageView icon;
    private final ImageView shoppingIcon;
    private final TextView label;

    ConnectMenu(MainActivity activity, View view)
    {
        this.activity = activity;

        View layout = view.findViewById(R.id.layoutMenuConnect);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View ignored) {
                // While the shopping icon shows, a tap shows the ready ad and restores the
                // connect icon instead of connecting.
                if (shoppingIcon.getVisibility() == View.VISIBLE) {
                    ConnectionManager.getInstance().showIfReady(ConnectMenu.this.activity);
                    icon.setVisibility(View.VISIBLE);
                    shoppingIcon.setVisibility(View.GONE);
                }
                else {
                    onConnectClick();
                }
            }
        });

        icon = (ImageView)view.findViewById(R.id.imageMenuConnect);
        shoppingIcon = (ImageView)view.findViewById(R.id.imageMenuShopping);
        label = (TextView) view.findViewById(R.id.textMenuConnect);

        updateIcon();
    }

    /**
     * Set by startConnectService when the server was not yet open, and cleared at the end of every
     * updateIcon. Only the first updateIcon after a start can therefore open the guide.
     */
    private boolean connecting ;
    /**
     * The guide dialog opened by updateIcon; dismissDialog closes it.
     */
    private GuideDialog progressDialog ;
    /**
     * Mirrors the shown state passed to setActive; refreshLabel counts down only while this is
     * true.
     */
    private boolean visible;

    /// called when the user clicks for 'connection'

    private void onConnectClick() {

        LocalHost notifier = MainController.getInstance().getNotifier() ;

        // A null IP address ends the click with the no_wifi toast, and nothing starts.
        if (notifier.getIpAddress(activity) == null) {

            // launch modeless alert
            Toast toast = Toast.makeText(activity, R.string.no_wifi, Toast.LENGTH_SHORT) ;
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show() ;
            return ;
        }

        // branches depending on the password
        String password = PreferenceStore.getInstance().getPasswordHash(activity);
        // An empty value from getPasswordHash opens LockDialog first. The service starts only if a
        // value was saved when the dialog is dismissed.
        if (password.isEmpty()) {

            final LockDialog dialog = new LockDialog(activity);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    // save password here
                    dialog.savePassword();

                    if (!PreferenceStore.getInstance().getPasswordHash(activity).isEmpty()) {
                        startConnectService() ;
                    }
                }
            });
            dialog.show();
        }
        else if (!notifier.isListening()) {

            // Reached only with a password set. When the notifier is already listening, the tap
            // does nothing.
            startConnectService();
        }
    }

    private void startConnectService() {

        // do connect
        String action = "com.evletor.android.rfm.CONNECT_EVENT";

        // True only if the server was closed before this request, so a tap while it is open never
        // opens the guide.
        connecting = ! MainController.getInstance().getNotifier().isOpen() ;

        // The progress drawable stays until the next updateIcon redraws the icon.
        icon.setImageResource(R.drawable.js_progress);

        // The request carries IntentActions.WidgetToggleAction's extra with the value
        // TOGGLE_LOCALHOST.
        this.activity.startService(new Intent(this.activity, Navigator.getServerServiceClass())
            .setAction(action).putExtra(IntentActions.WidgetToggleAction.getExtraName(),
                    IntentActions.WidgetToggleAction.TOGGLE_LOCALHOST));
    }

    /**
     * Runs on the main handler. Each run calls refreshLabel, which may post it again after 1000
     * ms, forming a one-second loop.
     */
    private final BackgroundTask refreshTask = new BackgroundTask() {
        @Override
        protected void execute() {

            refreshLabel() ;
        }
    };

    private void refreshLabel()
    {
        // Pending runs are dropped first, so at most one countdown chain is queued whichever path
        // called in.
        AppLauncher.getInstance().mainHandler.removeCallbacks(refreshTask);

        if (visible && PreferenceStore.getInstance().isStopWhenIdleEnabled(activity)) {

            LocalHost notifier = MainController.getInstance().getNotifier() ;

            // shows remaining time
            if (notifier.isOpen()) {
                long now = System.currentTimeMillis();
                long timeOut = notifier.getInfo().getTimeoutAt();
                // Example: a timeout 65,000 ms after now shows DateUtils.formatDuration(65000) and
                // checks again in 1000 ms. Once now reaches the timeout, the label empties and the
                // loop ends because nothing is posted.
                if (now < timeOut) {
                    long remain = (timeOut - now);
                    this.label.setText(DateUtils.formatDuration(remain));
                    AppLauncher.getInstance().mainHandler.postDelayed(refreshTask, 1000L);
                }
                else {
                    this.label.setText("") ;
                }
            }
            else {
                this.label.setText(LocaleManager.getInstance().getString(R.string.start));
            }
        }
        else {
            // When hidden or with stop-when-idle off, the label shows the start text and nothing
            // is posted again, which stops the loop.
            this.label.setText(LocaleManager.getInstance().getString(R.string.start));
        }
    }

    public void setActive(boolean visible)
    {
        this.visible = visible ;
        // visible is set first so that the refreshLabel reached through updateIcon and
        // dismissDialog starts the countdown.
        if (this.visible) {
            this.updateIcon();

            if (ConnectionManager.getInstance().isReady()) {
                icon.setVisibility(View.GONE);
                shoppingIcon.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Hiding cancels the pending tick and resets the label to the start text.
            this.refreshLabel();
        }
    }

    void dismissDialog() {

        // dispose GuideDialog if it is open
        refreshLabel();

        // The guide stays open while the server is open with no clients. It is dismissed once the
        // client list is non-empty or the server is not open.
        if (progressDialog != null && progressDialog.isShowing()) {
            // keep it on screen when nobody connects
            LocalHost notifier = MainController.getInstance().getNotifier() ;
            if (notifier.isOpen()) {
                if (0 < notifier.getInfo().getClients().size()) {
                    progressDialog.dismiss();
                }
            }
            else {
                progressDialog.dismiss();
            }
        }
    }

    public void updateIcon() {

        // update icon of connect menu
        dismissDialog();

        LocalHost notifier = MainController.getInstance().getNotifier() ;

        // Checks run in the order no IP, no password, open, failed, listening, then idle; the
        // first one that matches picks the icon.
        if (notifier.getIpAddress(activity) == null) {

            icon.setImageResource(R.drawable.ic_icon_connect_wi);
        }
        else {

            String password = PreferenceStore.getInstance().getPasswordHash(activity) ;
            if (password.isEmpty()) {
                icon.setImageResource(R.drawable.ic_icon_connect_w);
            }
            else if (notifier.isOpen()) {
                if (connecting) {
                    progressDialog = new GuideDialog(this.activity);
                    progressDialog.show();
                }
                icon.setImageResource(R.drawable.ic_icon_connected_w) ;
            }
            else if (notifier.isFailed()) {
                icon.setImageResource(R.drawable.ic_icon_connect_w) ;
            }
            else if (notifier.isListening()) {
                icon.setImageResource(R.drawable.js_progress);
            }
            else {
                icon.setImageResource(R.drawable.ic_icon_connect_w);
            }
        }

        // Cleared on every path, so a later updateIcon never opens a second guide for the same
        // start.
        this.connecting = false ;
    }

    void updateVisibility() {

        // While an ad is ready, the connect icon is swapped for the shopping icon. Nothing changes
        // while the menu is hidden.
        if (this.visible) {
            if (ConnectionManager.getInstance().isReady()) {
                icon.setVisibility(View.GONE);
                shoppingIcon.setVisibility(View.VISIBLE);
            }
            else {
                icon.setVisibility(View.VISIBLE);
                shoppingIcon.setVisibility(View.GONE);
            }
        }
    }
}
