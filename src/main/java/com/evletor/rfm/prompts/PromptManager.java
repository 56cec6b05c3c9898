/*
 * Runs the app's start-of-session gatekeeping and its user-facing prompts, driven by remote config
 * values and usage counters. runStartupChecks walks a fixed sequence: emulator and package checks,
 * consent, update, goodbye, license limit, then purchase limit. It stops at the first check that
 * finishes the activity or schedules a dialog, and returns true only when none fired. Store,
 * invite and rate prompts use ConfirmSheet, while the rate banner is gated by a launch number kept
 * in PreferenceStore. Every outcome is reported through trackEvent, which forwards to the
 * Analytics singleton, so init must run before events are actually recorded.
 */
package com.evletor.rfm.prompts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.logging.AppInfo;
import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.task.ClipCallback;
import app.usage.UsageRecord;
import app.usage.UsageTracker;
import app.util.DeviceInfo;
import app.util.PackageUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.RemoteConfig;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.ui.sheet.ConfirmSheet;

public class PromptManager {
    private static PromptManager instance = new PromptManager();

    /**
     * Set only after init finishes its setup, which turns later init calls into no-ops.
     */
    private boolean initialized;

    private PromptManager() {
    }

    /**
     * Applies only on an emulator while RemoteLogger is inactive. Each such check increments the
     * "v0D008" counter and reports an event. It then blocks once emulator_limit is positive and
     * the recorded count has reached it: with limit 3, a count of 2 passes and a count of 3
     * blocks. A limit of zero or less never blocks, but the counter still grows.
     */
    private boolean isEmulatorBlocked(Context context) {
        final boolean emulator = DeviceInfo.isEmulator();
        if (emulator && !RemoteLogger.isActive()) {
            UsageRecord usage = UsageTracker.getInstance().incrementCount(context, "v0D008", null);
            long limit = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.emulator_limit);
            PromptManager.getInstance().trackEvent("invalid", "emulator", null, null);
            return limit > 0 &&
                    limit <= usage.item.count;
        }
        return false;
    }

    private boolean isPackageBlocked(Context context) {
        // A mismatch between the package name IntentActions holds and the one AppInfo reports
        // triggers the same count-then-limit rule, using the "v0D009" counter and package_limit.
        boolean invalid = !IntentActions.getPackageName().equals(AppInfo.getPackageName());
        if (invalid) {
            UsageRecord usage = UsageTracker.getInstance().incrementCount(context, "v0D009", null);
            long limit = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.package_limit);
            PromptManager.getInstance().trackEvent("invalid", "package", null, null);
            return limit > 0 &&
                    limit <= usage.item.count;
        }
        return false;
    }

    public static PromptManager getInstance() {

        return instance;
    }

    /**
     * Hands the application context, not the given one, to Analytics. Developer mode from
     * PreferenceStore becomes the opt-out flag, so developer sessions do not collect data.
     */
    public void init(Context context) {
        if (initialized) {
            return;
        }
        Context ctx = context.getApplicationContext();
        Analytics.getInstance().init(ctx, R.xml.tracker_app, PreferenceStore.getInstance().isDeveloperMode(ctx));
        // Only WARNING and ERROR reach Analytics. Each is sent as one string of level, tag and
        // message, plus the stack trace when an error is attached. The boolean argument is true
        // only for ERROR.
        RemoteLogger.setListener(new RemoteLogger.LogListener() {
            @Override
            public void onLog(RemoteLogger.LogLevel level, String tag, String message, Throwable error) {
                switch (level) {
                    // Listed first but still only matches levels not named below; WARNING falls
                    // through into the ERROR handling.
                    default:
                        break;
                    case WARNING:
                    case ERROR:
                        String info = level + " " + tag + " " + message;
                        if (error != null) {
                            info += " " + Log.getStackTraceString(error);
                        }
                        Analytics.getInstance().setLoggingEnabled(info, level == RemoteLogger.LogLevel.ERROR);
                }
            }
        });
        initialized = true;
    }

    /**
     * Fires only when the remote user_consent text is non-empty and consent is not yet stored.
     * Returns true as soon as the dialog is scheduled, even though it appears later on the UI
     * thread. Declining finishes the activity. Accepting stores consent and runs callback, which
     * is how startup resumes, since runStartupChecks has already returned false.
     */
    private boolean showConsentPrompt(final Activity activity, final ClipCallback callback) {
        final String message = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.user_consent);
        if (!message.isEmpty() && !PreferenceStore.getInstance().isConsentAccepted(activity)) {
            activity.runOnUiThread(new BackgroundTask() {
                @Override
                protected void execute() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle(R.string.app_name);
                    // The dialog cannot be cancelled, so it closes only through one of its
                    // buttons.
                    builder.setCancelable(false);
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            PromptManager.getInstance().trackEvent("consent", "no", null, null);
                        }
                    });
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceStore.getInstance().setConsentAccepted(activity, true);
                            callback.call();
                            PromptManager.getInstance().trackEvent("consent", "yes", null, null);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    PromptManager.getInstance().trackEvent("consent", "show", null, null);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Acts only when RemoteConfig reports an update is required and update_message is non-empty.
     * When update_forced is set, the negative button reads close-app and finishes the activity.
     * Otherwise it runs callback so startup continues. The positive button opens the store page
     * but neither finishes the activity nor calls back.
     */
    private boolean showUpdatePrompt(final Activity activity, final ClipCallback callback) {
        if (RemoteConfig.isUpdateRequired()) {
            final String message = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.update_message);
            if (!message.isEmpty()) {
                final boolean forced = RemoteConfig.getRemoteBoolean(RemoteConfig.RemoteKey.update_forced);
                activity.runOnUiThread(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(R.string.app_name);
                        builder.setCancelable(false);
                        builder.setMessage(message);
                        builder.setNegativeButton(forced ? R.string.aerr_close_app : R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (forced) {
                                    activity.finish();
                                } else {
                                    callback.call();
                                }
                                PromptManager.getInstance().trackEvent("update", "no", null, null);
                            }
                        });
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PackageUtils.openMarketPage(activity, activity.getPackageName());
                                PromptManager.getInstance().trackEvent("update", "yes", null, null);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        PromptManager.getInstance().trackEvent("update", "show", null, null);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Purchase-limit gate: it fires when iab_limit is positive and the "v0D007" count has reached
     * it. With limit 1, a count of 0 passes and a count of 1 blocks. iab_finish chooses between
     * finishing at once and showing an OK-only dialog that finishes on tap. Both paths return
     * true, so runStartupChecks stops.
     */
    private boolean checkIabLimit(Activity activity) {
        long limit = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.iab_limit);
        if (limit > 0) {
            long count = UsageTracker.getInstance().getCount(activity, "v0D007");
            if (limit <= count) {
                boolean finish = RemoteConfig.getRemoteBoolean(RemoteConfig.RemoteKey.iab_finish);
                if (finish) {
                    activity.finish();
                } else {
                    activity.runOnUiThread(new BackgroundTask() {
                        @Override
                        protected void execute() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setTitle(R.string.app_name);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.invalid_purchase);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            PromptManager.getInstance().trackEvent("invalid", "iab_show", null, null);
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same structure as checkIabLimit. It reads license_limit, license_finish and the "v0D006"
     * counter, and its dialog shows the not-licensed message.
     */
    private boolean checkLicenseLimit(Activity activity) {
        long limit = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.license_limit);
        if (limit > 0) {
            long count = UsageTracker.getInstance().getCount(activity, "v0D006");
            if (limit <= count) {
                boolean finish = RemoteConfig.getRemoteBoolean(RemoteConfig.RemoteKey.license_finish);
                if (finish) {
                    activity.finish();
                } else {
                    activity.runOnUiThread(new BackgroundTask() {
                        @Override
                        protected void execute() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setTitle(R.string.app_name);
                            builder.setCancelable(false);
                            builder.setMessage(R.string.not_licensed);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            PromptManager.getInstance().trackEvent("invalid", "license_show", null, null);
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a debug line first when RemoteLogger is active. The isFull argument is always passed
     * as false.
     */
    public void trackScreen(Activity activity, String screen) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.debug("Analytics", "Screen: " + screen);
        }
        Analytics.getInstance().trackScreen(activity, screen, false);
    }

    /**
     * Shared path for every event this class reports. The debug line prints null parts literally,
     * for example "Event: rate ask null null".
     */
    public void trackEvent(String category, String action, String label, Long value) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.debug("Analytics", "Event: " + category + " " + action + " " + label + " " + value);
        }
        Analytics.getInstance().trackEvent(category, action, label, value);
    }

    /**
     * Rounds value as a share of max to a whole percent. For example, max 8 and value 3 give 37.5,
     * which rounds to "38", and value 12 gives "150". Returns "_" when either argument is zero or
     * negative.
     */
    public String formatPercent(float max, float value) {
        if (max > 0 && value > 0) {
            int per = Math.round(value * 100 / max);
            return String.valueOf(per);
        }
        return "_";
    }

    /**
     * Shows a sheet in a random accent colour and records "ask" right after showing it. Yes runs
     * the optional callback, then opens this app's own store page; no only records the answer.
     */
    public void showStorePrompt(final Context context, final ClipCallback callback) {
        final ConfirmSheet sheet = new ConfirmSheet(context);
        sheet.setPanelColor(ThemeColors.getInstance().pickRandomAccent());
        sheet.setIconAndTint(R.drawable.ic_google_play, -1);
        sheet.showMessage(R.string.app_name,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.call();
                        }
                        PromptManager.getInstance().trackEvent("store", "yes", null, null);
                        PackageUtils.openMarketPage(context, context.getPackageName());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PromptManager.getInstance().trackEvent("store", "no", null, null);
                    }
                });
        sheet.show();
        PromptManager.getInstance().trackEvent("store", "ask", null, null);
    }

    /**
     * Works like showStorePrompt, but shows the caller's title and opens the store page of
     * packageName instead of this app's.
     */
    public void showInvitePrompt(final Context context, String title, final String packageName, final ClipCallback callback) {
        final ConfirmSheet sheet = new ConfirmSheet(context);
        sheet.setPanelColor(ThemeColors.getInstance().pickRandomAccent());
        sheet.setIconAndTint(R.drawable.ic_google_play, -1);
        sheet.showMessage(title,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.call();
                        }
                        PromptManager.getInstance().trackEvent("invite", "yes", null, null);
                        PackageUtils.openMarketPage(context, packageName);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PromptManager.getInstance().trackEvent("invite", "no", null, null);
                    }
                });
        sheet.show();
        PromptManager.getInstance().trackEvent("invite", "ask", null, null);
    }

    /**
     * Yes stores Long.MAX_VALUE as the next rate launch, so reachedLaunchThreshold can no longer
     * pass. No schedules the next prompt at launch count + rate_space + 15 + rate_margin: with 20
     * launches, space 5 and margin 0 that is launch 40.
     */
    private void showRatePrompt(final Context context, final ClipCallback callback, final int color) {
        final ConfirmSheet sheet = new ConfirmSheet(context);
        sheet.setPanelColor(color);
        sheet.setIconAndTint(R.drawable.ic_google_play, -1);
        sheet.showMessage(R.string.rate_this_app,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.call();
                        }
                        PreferenceStore.getInstance().setNextRatePromptLaunch(context, Long.MAX_VALUE);
                        PromptManager.getInstance().trackEvent("rate", "yes", null, null);
                        PackageUtils.openMarketPage(context, context.getPackageName());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long launchCount = UsageTracker.getInstance().getCount(context, "v0launch");
                        long rateSpace = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.rate_space);
                        long rateMargin = 15 + RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.rate_margin);
                        PreferenceStore.getInstance().setNextRatePromptLaunch(context, launchCount + rateSpace + rateMargin);
                        PromptManager.getInstance().trackEvent("rate", "no", null, null);
                    }
                });
        sheet.show();
        PromptManager.getInstance().trackEvent("rate", "ask", null, null);
    }

    /**
     * Acts only when rate_space is positive and the launch threshold has been reached; the banner
     * is built on the UI thread. Nothing here moves the threshold, so each call shows the banner
     * again until the sheet's yes or no stores a new launch number.
     */
    public void promptRateBanner(final Activity activity, final View rootView, final View bottomBanner, final View ourBanner, final ClipCallback callback) {
        long rateSpace = RemoteConfig.getRemoteLong(RemoteConfig.RemoteKey.rate_space);
        if (rateSpace > 0 && reachedLaunchThreshold(activity, rateSpace)) {
            activity.runOnUiThread(new BackgroundTask() {
                @Override
                protected void execute() {
                    PromptManager.getInstance().showRateBanner(activity, rootView, bottomBanner, ourBanner, callback, ThemeColors.getInstance().pickRandomAccent());
                    PromptManager.getInstance().trackEvent("rate", "prompt", null, null);
                }
            });
        }
    }

    /**
     * Passes once the stored launch threshold is no greater than the current launch count.
     * rateSpace is passed to getNextRatePromptLaunch together with the key.
     */
    private boolean reachedLaunchThreshold(Context context, long rateSpace) {
        // Despite its name, this holds the launch number from which prompting is allowed, as
        // written by showRatePrompt.
        long lastSeen = PreferenceStore.getInstance().getNextRatePromptLaunch(context, rateSpace);
        long launchCount = UsageTracker.getInstance().getCount(context, "v0launch");
        return lastSeen <= launchCount;
    }

    /**
     * Uses the custom banner only when ourBanner exists and bottomBanner is the layoutBannerBottom
     * view; otherwise it uses a Snackbar. Because of short-circuiting, bottomBanner is read only
     * when ourBanner is non-null. Both paths open showRatePrompt with the same colour.
     */
    private void showRateBanner(final Context context, final View rootView, final View bottomBanner, final View ourBanner, final ClipCallback callback, int color) {
        if (ourBanner == null || bottomBanner.getId() != R.id.layoutBannerBottom) {
            // LENGTH_INDEFINITE keeps the snackbar up until OK is tapped or it is dismissed some
            // other way.
            final Snackbar snackbar = Snackbar.make(rootView, R.string.rate_this_app_please, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                    PromptManager.getInstance().showRatePrompt(context, callback, color);
                }
            });
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            TextView tv = (TextView)layout.findViewById(R.id.snackbar_text);
            // The colours are applied only when the text view is found; otherwise the snackbar
            // keeps its default styling.
            if (tv != null) {
                tv.setTextColor(Color.WHITE);
                snackbar.setActionTextColor(Color.WHITE);
                layout.setBackgroundColor(color);
            }
            snackbar.show();
        } else {
            // The custom banner stays visible until tapped. A tap hides it with GONE and then
            // opens the rate sheet.
            ourBanner.setVisibility(View.VISIBLE);
            ourBanner.setBackgroundColor(color);
            ourBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ourBanner.setVisibility(View.GONE);
                    PromptManager.getInstance().showRatePrompt(context, callback, color);
                }
            });
            TextView text = (TextView) ourBanner.findViewById(R.id.textSnackbar);
            text.setText(R.string.rate_this_app_please);
            TextView ok = (TextView) ourBanner.findViewById(R.id.textSnackbarOk);
            ok.setText(R.string.ok);
        }
    }

    /**
     * Blocking checks run first, so a blocked start never sees a prompt. A false return means the
     * caller must not continue. After consent or a non-forced update, startup continues only
     * through callback. The goodbye, license and purchase gates never invoke callback.
     */
    public boolean runStartupChecks(Activity activity, ClipCallback callback) {
        // Short-circuiting means the package check and its "v0D009" counter run only when the
        // emulator check passes.
        if (isEmulatorBlocked(activity) || isPackageBlocked(activity)) {
            activity.finish();
            return false;
        }
        if (showConsentPrompt(activity, callback)) {
            return false;
        }
        if (showUpdatePrompt(activity, callback)) {
            return false;
        }
        if (showGoodbyePrompt(activity)) {
            return false;
        }
        if (checkLicenseLimit(activity)) {
            return false;
        }
        if (checkIabLimit(activity)) {
            return false;
        }
        return true;
    }

    /**
     * Picks one of two dialogs by goodbye_package. If it is empty, the dialog shows
     * goodbye_message with an OK button that finishes the activity. If it is set, the dialog shows
     * goodbye_message_new with a no button that finishes and a yes button that opens that
     * package's store page.
     */
    private boolean showGoodbyePrompt(final Activity activity) {
        if (RemoteConfig.isGoodbyeRequired()) {
            final String goodbyePackage = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.goodbye_package);
            final String goodbyeMessage = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.goodbye_message);
            final String goodbyeMessageNew = RemoteConfig.getRemoteString(RemoteConfig.RemoteKey.goodbye_message_new);
            // The message required depends on the chosen variant. For example, an empty package
            // with an empty goodbye_message skips the prompt even when goodbye_message_new is set.
            if (!(goodbyePackage.isEmpty() ? goodbyeMessage.isEmpty() : goodbyeMessageNew.isEmpty())) {
                activity.runOnUiThread(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle(R.string.app_name);
                        builder.setCancelable(false);
                        if (goodbyePackage.isEmpty()) {
                            builder.setMessage(goodbyeMessage);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                            PromptManager.getInstance().trackEvent("goodbye", "finish", null, null);
                                        }
                                    });
                        } else {
                            builder.setMessage(goodbyeMessageNew);
                            builder.setNegativeButton(R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                            PromptManager.getInstance().trackEvent("goodbye", "no", null, null);
                                        }
                                    });
                            builder.setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PackageUtils.openMarketPage(activity, goodbyePackage);
                                            PromptManager.getInstance().trackEvent("goodbye", "yes", null, null);
                                        }
                                    });
                        }
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        PromptManager.getInstance().trackEvent("goodbye", "show", null, null);
                    }
                });
                return true;
            }
        }
        return false;
    }
}
