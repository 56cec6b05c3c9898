/*
 * Dialog listing the server's clients through ClientAdapter, bound once at construction to the
 * list from the controller's notifier. Server events only ask the adapter to redraw, so changes
 * are seen only if that same list object is updated in place.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.ThemeColors;

public class ClientDialog extends EventDialog {
    private ClientAdapter adapter;

    public ClientDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_client);
        MainController controller = MainController.getInstance();
        adapter = new ClientAdapter(context, R.layout.dialog_client_item, controller.getNotifier().getInfo().getClients());
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        refreshColor();
    }

    @Override
    public void refreshColor() {
        findViewById(R.id.layout).setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }

    @Override
    public void onServerEvent(Intent intent) {
        adapter.notifyDataSetChanged();
    }
}
