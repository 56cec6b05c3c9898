package com.evletor.rfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.util.CryptoUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import standin.MediaScannerConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelShotsScratch {
    static void shot(Dialog d, String name) throws Exception {
        View root = d.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test
    public void shots() throws Exception {
        AppLauncher.getInstance().stop();
        TopMenuTest.forgetBroadcasts();
        AppHost host = new AppHost();
        host.launch(IntroActivity.class, null);
        MainActivity main = host.waitFor(MainActivity.class, 60000);
        PreferenceStore.getInstance().setPortNumber(main, 47001);
        main.getSupportActionBar().getCustomView().findViewById(R.id.layout2).performClick();
        host.idle();
        main.findViewById(R.id.imageMenuServer).performClick(); host.idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        shot(panel, "p-panel");
        panel.findViewById(R.id.text2).performClick(); host.idle();
        shot(ShadowDialog.getLatestDialog(), "p-port");
        ShadowDialog.getLatestDialog().dismiss(); host.idle();
        panel.dismiss(); host.idle();
        main.findViewById(R.id.imageMenuSetting).performClick(); host.idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((GridView) settings.findViewById(R.id.colorsGrid)).performItemClick(null, 5, 5);
        host.idle();
        settings.findViewById(R.id.colorsBar).performClick();
        shot(settings, "p-settings-color");
        settings.dismiss(); host.idle();
        AppHost.screenshot(main, "p-recoloured");
        PreferenceStore.getInstance().setLibraryPath(main, CryptoUtils.md5Iterated("pw", 1000));
        main.findViewById(R.id.layoutMenuConnect).performClick();
        host.idleFor(3000);
        ShadowDialog.getLatestDialog().dismiss();
        try (java.net.Socket browser = new java.net.Socket("127.0.0.1", 47001)) {
            browser.getOutputStream().write(("GET /?q=s&t=" + com.evletor.rfm.server.AuthManager.getInstance().getCookie() + " HTTP/1.1\r\nHost: x\r\nUser-Agent: Mozilla/5.0 (Windows NT 10.0) Chrome/120\r\nConnection: close\r\n\r\n").getBytes());
            new java.io.BufferedReader(new java.io.InputStreamReader(browser.getInputStream())).readLine();
            host.idleFor(1000);
            main.findViewById(R.id.imageMenuClient).performClick(); host.idle();
            shot(ShadowDialog.getLatestDialog(), "p-clients");
            AppHost.screenshot(main, "p-with-client");
        }
        MainController.getInstance().getNotifier().close(main, "x");
        host.idleFor(300);
    }
}
