/*
 * Shows a guide with the device's Wi-Fi name, a wired-network label and the address (IP plus port)
 * to connect to, and makes that address blink in one text view. Three tasks hand control to one
 * another through the shared main handler: the first shows only the IP, the second adds the colon
 * and port, and the third blanks the view. Each step posts the next, so the cycle repeats until
 * dismissal removes all three. Opening the dialog also reports an event that carries the address
 * and the Wi-Fi name.
 */
package com.evletor.rfm.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.MainController;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.server.LocalHost;

import app.task.BackgroundTask;

public class GuideDialog extends Dialog {

    private final String title;
    private final String value;
    private final TextView statusView;
    /**
     * Runs 500 ms after construction and 500 ms after each blank phase; it shows only the IP
     * address and schedules the second step one second later.
     */
    private final BackgroundTask firstStep = new BackgroundTask() {
        @Override
        protected void execute() {
            setFormattedText(statusView, "%s", title);
            AppLauncher.getInstance().mainHandler.postDelayed(secondStep, 1000);
        }
    };
    private final BackgroundTask secondStep = new BackgroundTask() {
        @Override
        protected void execute() {
            // The full address stays visible for 2.5 s, then the third step blanks it.
            setFormattedText(statusView, "%s", title + value);
            AppLauncher.getInstance().mainHandler.postDelayed(thirdStep, 2500);
        }
    };
    private final BackgroundTask thirdStep = new BackgroundTask() {
        @Override
        protected void execute() {
            setFormattedText(statusView, "%s", "");
            // Restarts the loop; one full cycle lasts 1000 + 2500 + 500 = 4000 ms.
            AppLauncher.getInstance().mainHandler.postDelayed(firstStep, 500);
        }
    };

    public GuideDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_guide);

        LocalHost notifier = MainController.getInstance().getNotifier();
        LocaleManager localeManager = LocaleManager.getInstance();

        // title and value are kept as fields because the blinking tasks read them again on every
        // cycle.
        title = notifier.getIpAddress(context);
        value = localeManager.getString(R.string.colon) + notifier.getPortText(context);

        statusView = (TextView) this.findViewById(R.id.text3);

        String ssid = notifier.getWifiSsid(context);
        String wiredNetwork = localeManager.getString(R.string.wired_network);
        // The guide1 format takes its two string arguments in this order: Wi-Fi name, then the
        // wired-network label.
        setFormattedTextWithArgs(this.findViewById(R.id.text4), localeManager.getString(R.string.guide1), ssid, wiredNetwork);
        setFormattedText(this.findViewById(R.id.text1), "%s", ssid);
        setFormattedText(this.findViewById(R.id.text5), localeManager.getString(R.string.guide2), title + value);
        setFormattedText(this.findViewById(R.id.text2), "%s", wiredNetwork);

        AppLauncher.getInstance().mainHandler.postDelayed(firstStep, 500);

        // Without removing the callbacks, the steps would keep reposting each other on the handler
        // after the dialog is gone.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppLauncher.getInstance().mainHandler.removeCallbacks(firstStep);
                AppLauncher.getInstance().mainHandler.removeCallbacks(secondStep);
                AppLauncher.getInstance().mainHandler.removeCallbacks(thirdStep);
            }
        });
    
        PromptManager.getInstance().trackEvent("dialog", "guide", "guide=" + title + value + "/" + notifier.getWifiSsid(context), 0L);
    }

    private void setFormattedText(View target, String format, String argument) {
        ((TextView) target).setText(String.format(format, argument));
    }

    private void setFormattedTextWithArgs(View target, String format, String argument1, String argument2) {
        ((TextView) target).setText(String.format(format, argument1, argument2));
    }

}
