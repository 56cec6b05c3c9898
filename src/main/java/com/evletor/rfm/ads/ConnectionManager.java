/*
 * Loads and shows one interstitial ad at a time through an eagerly created singleton. load creates
 * the interstitial with the unit id and request built by InterstitialLoader, and stores the
 * listener and callback it is given. The listener hears only the first load result and is then
 * cleared. showIfReady shows a loaded ad unless the premium flag is set, drops the interstitial so
 * a new load can start, and runs the stored callback. Shows and clicks are counted in usage
 * records and sent as tracking events.
 */
package com.evletor.rfm.ads;

import android.content.Context;

import app.task.ClipCallback;
import app.usage.UsageRecord;
import app.usage.UsageTracker;

import com.google.android.gms.ads.InterstitialAd;
import com.evletor.rfm.iab.SkuStateTracker;
import com.evletor.rfm.prompts.PromptManager;

public class ConnectionManager
{
    /**
     * Load outcomes: error codes 0 to 3 map to the four middle values, and any other code maps to
     * UNKNOWN.
     */
    public enum AdStatus {
        LOADED, INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, NO_FILL, UNKNOWN
    }

    public interface AdListener {
        void onResult(AdStatus status);
    }

    private static ConnectionManager instance = new ConnectionManager();
    /**
     * Set from load until the ad fails to load or is shown; while it is set, further load calls
     * are ignored.
     */
    private InterstitialAd interstitial;
    private AdListener listener;
    /**
     * Runs once, after the next successful show.
     */
    private ClipCallback callback;

    private ConnectionManager() {}// constructor

    public static ConnectionManager getInstance() {
        return instance;
    }

    private InterstitialAd createInterstitial(Context context) {
        final InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(InterstitialLoader.getInterstitialUnitId(context));
        return interstitial;
    }

    public boolean isReady() {
        // no ads for premium users
        return null != interstitial && interstitial.isLoaded()
                && !SkuStateTracker.getInstance().isFlagSet("premium");
    }

    public void load(Context context, AdListener listener, ClipCallback callback) {
        // A pending or loaded interstitial blocks a new load, and in that case the new listener
        // and callback are not stored either.
        if(null != interstitial) return;

        // save parameters
        this.listener = listener;
        this.callback = callback;

        interstitial = createInterstitial(context);
        // The listener is attached before loadAd, so no early result is missed.
        attachListener(context, interstitial);
        interstitial.loadAd(InterstitialLoader.buildAdRequest(context));
    }

    public boolean showIfReady(Context context) {
        if (!isReady()) return false;

        // "v0D005" counts shows and is the base for the click ratio in onAdLeftApplication().
        UsageTracker.getInstance().incrementCount(context, "v0D005", null);
        PromptManager.getInstance().trackEvent("ad", "full_show", null, null);
        interstitial.show();
        // Cleared after show, so isReady turns false and the next load creates a new interstitial.
        interstitial = null;
        // The callback runs once, right after show(), and is cleared so it does not repeat.
        if (null != callback) {
            callback.call();
            callback = null;
        }// if
        return true;
    }// showIfReady

    private void notifyResult(AdStatus status) {
        if (null != listener) {
            // avoid multiple events
            listener.onResult(status);
            // Cleared after the first result, so any later result for the same load reaches no
            // one.
            listener = null;
        }// if
    }// notifyResult

    private void attachListener(final Context context, InterstitialAd interstitial) {
        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // A failed interstitial is dropped, so the next load starts a fresh one.
                ConnectionManager.this.interstitial = null;
                switch (errorCode) {
                    case 0:
                        notifyResult(AdStatus.INTERNAL_ERROR);
                        PromptManager.getInstance().trackEvent("ad", "full_internal_error", null, null);
                        break;
                    case 1:
                        notifyResult(AdStatus.INVALID_REQUEST);
                        PromptManager.getInstance().trackEvent("ad", "full_invalid_request", null, null);
                        break;
                    case 2:
                        notifyResult(AdStatus.NETWORK_ERROR);
                        PromptManager.getInstance().trackEvent("ad", "full_network_error", null, null);
                        break;
                    case 3:
                        notifyResult(AdStatus.NO_FILL);
                        PromptManager.getInstance().trackEvent("ad", "full_no_fill", null, null);
                        break;
                    default:
                        notifyResult(AdStatus.UNKNOWN);
                        PromptManager.getInstance().trackEvent("ad", "full_undefined", null, null);
                }// switch
            }// onAdFailedToLoad

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Each click increments "v0D004" and is reported against the "v0D005" show count,
                // e.g. "ad_full_click=2_" followed by the formatPercent label for 2 clicks.
                final UsageRecord clickRecord =
                        UsageTracker.getInstance().incrementCount(context, "v0D004", null);
                final long showCount = UsageTracker.getInstance().getCount(context, "v0D005");
                String valueLabel = PromptManager.getInstance().formatPercent(
                        showCount, clickRecord.item.count);
                PromptManager.getInstance().trackEvent("ad", "full_click", "ad_full_click=" + clickRecord.item.count + "_" + valueLabel, null);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // onAdLoaded() is the only path that reports LOADED.
                notifyResult(AdStatus.LOADED);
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


}// ConnectionManager
