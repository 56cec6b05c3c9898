/*
 * Manages one banner AdView: creating it in a container, loading an ad, forwarding pause and
 * resume, and removing it. It also supplies the unit ids and request builder that
 * ConnectionManager uses for interstitials, and switches to test ids when remote logging or
 * developer mode is on. loadBanner must come before loadAd, since loadAd does nothing without a
 * view. The banner listener turns a load result into one callback posted on the main handler, plus
 * report and usage counts. The loading flag lets only the first result through for the life of the
 * instance.
 */
package com.evletor.rfm.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Locale;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.usage.UsageRecord;
import app.usage.UsageTracker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.RemoteConfig;
import com.evletor.rfm.prompts.PromptManager;
import com.evletor.rfm.prompts.Reporter;

public class InterstitialLoader
{
    /**
     * Same values as ConnectionManager.AdStatus, but a separate type.
     */
    public enum AdStatus {
        LOADED, INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, NO_FILL, UNKNOWN
    }

    public interface AdListener {
        void onResult(AdStatus status);
    }

    private AdView adView;
    private AdListener listener;
    /**
     * Set by the first notifyStatus call and never cleared in this class, so every later result is
     * dropped.
     */
    private boolean loading;

    /**
     * Test banner ID in debug or test mode, release banner ID otherwise
     */
    private String getBannerUnitId(Context context) {
        if (useTestAds(context))
            return "ca-app-pub-3940256099942544/6300978111";
        else
            return "YOUR_BANNER_AD_UNIT_ID";
    }

    /**
     * Package-private so ConnectionManager applies the same test-mode switch to its interstitial
     * unit.
     */
    static String getInterstitialUnitId(Context context) {
        if (useTestAds(context))
            return "ca-app-pub-3940256099942544/1033173712";
        else
            return "YOUR_INTERSTITIAL_AD_UNIT_ID";
    }

    public static void initialize(Context context) {
        MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
    }// initialize

    private static boolean useTestAds(Context context) {
        // Either active remote logging or the isDeveloperMode preference enables test ads.
        return RemoteLogger.isActive()|| PreferenceStore.getInstance().isDeveloperMode(context);
    }

    public void pause() {
        if (null != adView) adView.pause();
    }// pause

    private AdView createAdView(Context context) {
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        String unitId = getBannerUnitId(context);
        adView.setAdUnitId(unitId);
        return adView;
    }

    /**
     * Test device ids are added only in test mode; otherwise the request has no extras.
     */
    static AdRequest buildAdRequest(Context context) {
        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if (useTestAds(context)) {
            adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            adRequestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
        }
        return adRequestBuilder.build();
    }//buildAdRequest

    public void loadBanner(Context context, ViewGroup bannerContainer) {
        // Only one banner at a time: an existing view or a missing container turns this call into
        // a no-op.
        if (null != adView || null == bannerContainer) return;
        adView = createAdView(context);

        // asynchronously
        attachListener(context, adView);
        // The banner keeps its own size and is centred by a RelativeLayout rule.
        final RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // No ad is requested here; loadAd has to follow.
        bannerContainer.addView(adView, params);
    }

    public void removeBanner(ViewGroup bannerContainer) {
        if (null != adView) {
            if (null != bannerContainer) {
                bannerContainer.removeView(adView);
            }
            // destroy releases the view, and clearing the field lets loadBanner create a new one.
            adView.destroy();
            adView = null;
        }
    }

    public void resume() {
        if (null != adView) adView.resume();
    }

    public void loadAd(Context context, AdListener listener) {
        // Without a banner from loadBanner the call is ignored and the listener is not stored.
        if (null == adView) return;

        // load ad
        Reporter.getInstance().logMessage("ad");
        this.listener = listener;
        adView.loadAd(buildAdRequest(context));
    }

    private void notifyStatus(final Context context, final AdStatus status) {
        if (loading) return;
        // The listener call is posted to the main handler and runs later on its thread, while the
        // reporting below runs right away on the caller's thread.
        loading = true;

        // UI
        AppLauncher.getInstance().mainHandler.post(new BackgroundTask()
        {
            @Override
            protected void execute() {
                // notify only once
                if (null != listener) {
                    listener.onResult(status);
                    listener = null;
                }// if
            }// execute
        });// post

        // log events
        Reporter.getInstance().logPair("ad", status.name().toLowerCase(Locale.ROOT));
        // A LOADED result counts as a banner show in "v0D001", the base of the click ratio in
        // onAdLeftApplication.
        if (status == AdStatus.LOADED) {
            PromptManager.getInstance().trackEvent("ad", "banner_show", "ad_banner_show", RemoteConfig.isDebugOverride() ? 1l : 0l);
            UsageTracker.getInstance().incrementCount(context, "v0D001", null);
        } else {
            // The name is lowercased with Locale.ROOT, so NO_FILL gives "banner_no_fill" whatever
            // the device locale.
            PromptManager.getInstance().trackEvent("ad", "banner_" + status.name().toLowerCase(Locale.ROOT), null, null);
        }// if
    }// notifyStatus

    private void attachListener(final Context context, AdView adView) {
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Every code, known or not, goes through notifyStatus, so only the first result of
                // the instance is reported.
                switch (errorCode) {
                    case 0:
                        notifyStatus(context, AdStatus.INTERNAL_ERROR);
                        break;
                    case 1:
                        notifyStatus(context, AdStatus.INVALID_REQUEST);
                        break;
                    case 2:
                        notifyStatus(context, AdStatus.NETWORK_ERROR);
                        break;
                    case 3:
                        notifyStatus(context, AdStatus.NO_FILL);
                        break;
                    default:
                        notifyStatus(context, AdStatus.UNKNOWN);
                }// switch
            }// onAdFailedToLoad

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Each click increments "v0D000" and reports it with formatPercent of the
                // "v0D001" count, e.g. "ad_banner_click=3_" followed by that label.
                final UsageRecord record =
                        UsageTracker.getInstance().incrementCount(context, "v0D000", null);
                final long showCount = UsageTracker.getInstance().getCount(context, "v0D001");
                String valueLabel = PromptManager.getInstance().formatPercent(
                        showCount, record.item.count);
                PromptManager.getInstance().trackEvent("ad", "banner_click", "ad_banner_click=" + record.item.count + "_" + valueLabel, RemoteConfig.isDebugOverride() ? 1l : 0l);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // onAdLoaded() is the only path that reports LOADED.
                notifyStatus(context, AdStatus.LOADED);
            }

            // No handling beyond the base class for opening or closing.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });// setAdListener
    }// attachListener


}
