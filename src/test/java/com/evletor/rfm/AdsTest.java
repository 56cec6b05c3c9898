/*
 * Starts the app from IntroActivity with chosen remote config values, waits for MainActivity, then
 * checks the bottom banner, the commands sent over the local broadcast manager, and premium
 * granted and taken away through billing. Each test builds a fresh AppHost after setUp has stopped
 * the launcher and reset the LocalBroadcastManager singleton. tearDown undoes what a test may have
 * changed: the remote config keys, the launcher's worker tasks, recorded purchases and SKU flags.
 * start must run before command, purchasesUpdated or banner, since all three use main.
 */
package com.evletor.rfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.logging.AppInfo;
import app.usage.UsageTracker;
import app.util.CryptoUtils;
import com.evletor.android.rfm.R;
import com.evletor.rfm.ads.ConnectionManager;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.iab.BillingClient;
import com.evletor.rfm.iab.SkuStateTracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import standin.MediaScannerConnectionStandIn;

/** House and AdMob ads, the commands the banner controller handles, and premium through billing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AdsTest {
    private static final String[] KEYS = {"houses", "license", "iab"};
    private AppHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppLauncher.getInstance().stop();
        // A new process: screens of earlier tests no longer hear the app's commands.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // Every key in KEYS is reset to null under its "rfm3_" prefix, so a value set by one test
        // cannot reach the next; a key set by start but missing from KEYS would stay.
        for (String key : KEYS) FirebaseRemoteConfig.getInstance().setValue("rfm3_" + key, null);
        // Drops queued worker tasks and waits, up to 60 seconds in all, for running ones to
        // finish, so no work from this test runs into the next test's start.
        AppHost.stopLauncher();
        BillingClient.clearPurchases();
        SkuStateTracker.getInstance().clearFlags();
    }

    /**
     * Takes alternating key and value pairs: start("license", k, "iab", "k") sets rfm3_license and
     * rfm3_iab. An odd count throws ArrayIndexOutOfBoundsException at keysAndValues[i + 1]. The
     * values must be set before IntroActivity launches so the app reads them on start.
     */
    private void start(String... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            FirebaseRemoteConfig.getInstance().setValue("rfm3_" + keysAndValues[i], keysAndValues[i + 1]);
        }
        host.launch(IntroActivity.class, null);
        // main stays null if MainActivity does not appear within 20 seconds; the 3 seconds of
        // looper time after it let delayed work such as the banner setup run.
        main = host.waitFor(MainActivity.class, 20000);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
    }

    private void command(IntentActions.UiEvent event) {
        // Sent through the local broadcast manager, so only receivers registered with it hear the
        // command; the "sku" extra is always "premium", whatever the event. Idling afterwards runs
        // the receiver before the caller asserts.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.evletor.android.rfm.COMMAND")
                .putExtra(IntentActions.UiEvent.getExtraName(), event).putExtra("sku", "premium"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void purchasesUpdated() {
        // A global broadcast with the billing action, not a local one, so the app reads again the
        // purchases recorded in BillingClient.
        main.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup banner() {
        return main.findViewById(R.id.layoutBannerBottom);
    }

    @Test
    public void houseBannerFromListOpensStore() throws Exception {
        // Installs a store app through StartupChecksTest's helper with the house ad's package id
        // before the launch.
        StartupChecksTest.installStore(host.app, "com.evletor.jpb");
        // Nine launches so far: with the default period the tenth shows a house ad.
        AppInfo.init(host.app, AppInfo.getLogTag(), false, false);
        // The counter is reset and then raised one step at a time to 9, so the launch inside start
        // is the tenth.
        UsageTracker.getInstance().resetCount(host.app, "v0launch");
        while (UsageTracker.getInstance().getCount(host.app, "v0launch") < 9) {
            UsageTracker.getInstance().incrementCount(host.app, "v0launch", null);
        }
        // One house ad; its id must match the market URL and the stored shown-ad id checked below.
        start("houses", "[{id:'com.evletor.jpb',title:'Jumping Box',text:'Play',icon:'ic_jpb',"
                + "background:'#FF000000',titleColor:'#FFFFFFFF',textColor:'#FFCCCCCC'}]");
        assertEquals(View.VISIBLE, banner().getVisibility());
        TextView title = banner().findViewById(R.id.textTitle);
        assertEquals("Jumping Box", title.getText());
        // Read before the click so the assertion checks exactly one increment.
        long clicks = UsageTracker.getInstance().getCount(main, "v0D002");
        ((View) title.getParent().getParent()).performClick();
        assertEquals("market://details?id=com.evletor.jpb", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(clicks + 1, UsageTracker.getInstance().getCount(main, "v0D002"));
        assertEquals("com.evletor.jpb", PreferenceStore.getInstance().getShownHouseAdIds(main));
    }

    @Test
    public void adMobFindsNoFillAndAppGoesOn() throws Exception {
        // With no remote values set, the banner holds an AdMob AdView.
        start();
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertTrue(banner().getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        final ConnectionManager.AdStatus[] result = new ConnectionManager.AdStatus[1];
        // The status comes back through the callback, so a one-element array lets the lambda store
        // it; with no ad served here, load reports NO_FILL and showIfReady returns false.
        ConnectionManager.getInstance().load(main, status -> result[0] = status, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionManager.AdStatus.NO_FILL, result[0]);
        assertFalse(ConnectionManager.getInstance().showIfReady(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void commandsShowProgressAndPowerOff() throws Exception {
        start();
        command(IntentActions.UiEvent.PROGRESS_SHOW);
        // PROGRESS_HIDE is checked on this same dialog instance, which must be dismissed, not
        // replaced.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        command(IntentActions.UiEvent.PROGRESS_HIDE);
        assertFalse(progress.isShowing());
        command(IntentActions.UiEvent.POWER_OFF);
        assertTrue(main.isFinishing());
    }

    @Test
    public void purchaseEndsUnpaidRecordedOneRemovesAdsRefundBringsThemBack() throws Exception {
        // The public key, Base64 without line breaks, becomes rfm3_license, so only purchases
        // signed with this pair's private key pass; "iab" is "k", the first word of the developer
        // payload.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        start("license", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "iab", "k");
        // Starting a purchase alone grants nothing: premium stays off and the banner stays shown
        // until a signed purchase is recorded.
        command(IntentActions.UiEvent.BILLING_PURCHASE);
        assertFalse(PreferenceStore.getInstance().isSpeakerOn(main));
        assertEquals(View.VISIBLE, banner().getVisibility());

        // The payload is the Base64 of "k", a space and the package name; the signature covers the
        // JSON's UTF-8 bytes with SHA1withRSA.
        String json = "{\"productId\":\"premium\",\"developerPayload\":\""
                + CryptoUtils.encodeBase64("k com.evletor.android.rfm") + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        BillingClient.recordPurchase("inapp", json, signature);
        purchasesUpdated();
        assertTrue(PreferenceStore.getInstance().isSpeakerOn(main));
        assertEquals(View.GONE, banner().getVisibility());

        // Consumed from the test dialog's command, premium ends.
        command(IntentActions.UiEvent.BILLING_CONSUME);
        assertFalse(PreferenceStore.getInstance().isSpeakerOn(main));
        assertFalse(SkuStateTracker.getInstance().isFlagSet("premium"));

        // Recording the same signed purchase again restores premium, and clearing all purchases
        // takes it away on the next update broadcast.
        BillingClient.recordPurchase("inapp", json, signature);
        purchasesUpdated();
        assertTrue(PreferenceStore.getInstance().isSpeakerOn(main));
        BillingClient.clearPurchases();
        purchasesUpdated();
        assertFalse(PreferenceStore.getInstance().isSpeakerOn(main));
        // Back on the screen, the ads are shown again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, banner().getVisibility());
    }
}
