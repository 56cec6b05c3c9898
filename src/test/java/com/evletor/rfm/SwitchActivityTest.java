package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.evletor.android.rfm.R;
import com.evletor.rfm.download.Download;
import standin.MediaScannerConnectionStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchActivityTest {

    @Test
    public void httpLinkOffersDownload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = new byte[1000];
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("gone.mp4") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) null;
        host.launch(IntroActivity.class, null);
        main = host.waitFor(MainActivity.class, 60000);
        main.findViewById(R.id.imageMenuSetting).performClick();
        host.idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        for (char c : "00001000110011101111".toCharArray()) {
            settings.findViewById(c == '0' ? R.id.option_info_0 : R.id.option_info_1).performClick();
        }
        settings.dismiss();
        host.idle();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Activity sw = host.launch(SwitchActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(base + "clip.mp4"), "video/mp4"));
        host.idleFor(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + dialog + " " + dialog.isShowing());
        System.out.println("NAME " + ((EditText) dialog.findViewById(R.id.editText)).getText());
        shot(dialog, "sw-dialog1");
        dialog.findViewById(R.id.imageSelectDownload).performClick();
        dialog.findViewById(R.id.imageCell).performClick();
        shot(dialog, "sw-dialog2");
        dialog.findViewById(R.id.buttonOk).performClick();
        Intent started = shadowOf(host.app).peekNextStartedService();
        System.out.println("SERVICE " + started);
        Download.DownloadInfo info = (Download.DownloadInfo) started.getSerializableExtra("download");
        System.out.println("INFO " + info + " cell " + info.cell + " wifi " + info.wifi);
        System.out.println("SW finishing " + sw.isFinishing());

        Activity sw2 = host.launch(SwitchActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(base + "gone.mp4"), "video/mp4"));
        host.idleFor(1000);
        Dialog alert = ShadowDialog.getLatestDialog();
        System.out.println("ALERT " + alert + " " + alert.isShowing());
        shot(alert, "sw-alert");
        ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        System.out.println("SW2 finishing " + sw2.isFinishing());
        } finally { server.stop(0); }
    }

    static void shot(Dialog d, String name) throws Exception {
        android.view.View root = d.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.AT_MOST), android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("target/" + name + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }
}
