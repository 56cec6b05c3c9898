/*
 * Builds an Android settings dialog with four collapsible sections: info, home, etc and colors.
 * Each control takes its first value from PreferenceStore and writes every change straight back.
 * Home-screen and theme changes are announced through LocalBroadcastManager intents, and
 * idle-timeout changes restart a timer through MainController. The info section shows a device
 * row, a version-or-rate row, an optional promo banner picked from remotely configured codes, and
 * a hidden tap sequence that toggles developer mode. A SettingsSnapshot records preference values
 * when the dialog is built, and reportSnapshot later sends one tracking event for each value that
 * has changed since then.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.MainController;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.RemoteConfig;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.core.IntentActions.ColorUpdateAction;
import com.evletor.rfm.core.IntentActions.UiEvent;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.prompts.PromptManager;
import app.logging.AppInfo;
import app.usage.UsageTracker;
import app.util.DeviceInfo;
import android.support.v4.content.LocalBroadcastManager;
import app.task.ClipCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SettingsDialog extends EventDialog {
    /**
     * Holds one header per section, in the order info, home, etc, colors. refreshColor walks all
     * four slots, so every slot must be filled before it runs.
     */
    private final SettingBar[] settingBars = new SettingBar[4];
    /**
     * Backs the colors grid. The grid's click handler calls notifyDataSetChanged on it after a new
     * theme index is saved, so the grid redraws with the new selection.
     */
    private final ColorAdapter colorAdapter;
    /**
     * The field initializer runs before the constructor body, so the snapshot already exists when
     * captureSettings is called below.
     */
    private final SettingsSnapshot snapshot = new SettingsSnapshot();

    /**
     * Receives the position (0 to 3) of the radio button that became checked. The caller maps that
     * position to a stored index.
     */
    interface OnValueSelected {
        void onSelected(int value);
    }

    public SettingsDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_setting);

        // Values are captured before any control is bound, so the snapshot holds the state from
        // before the user touched anything in this dialog.
        snapshot.captureSettings();

        LocaleManager localeManager = LocaleManager.getInstance();
        // The info section passes hasTab false, so its header icon is not forced visible. Clicking
        // the header still toggles the section.
        settingBars[0] = new SettingBar(findViewById(R.id.settingBar_0), findViewById(R.id.settingTab_info), localeManager.getString(R.string.setting_info), false);
        // Taps on the device row only advance clickCount. They are the filler taps in the hidden
        // sequence handled by the next row.
        addRowOption(R.id.option_info_0, DeviceInfo.getDeviceModel(), new View.OnClickListener() {@Override public void onClick(View v) {clickCount++;}});

        // Tapping the info rows in a fixed pattern toggles a hidden flag.
        final int START_SELECT = 5;
        final int FIRST_SELECT = 10;
        final int SECOND_SELECT = 15;
        final int END_SELECT = 20;
        addRowOption(R.id.option_info_1, DeviceInfo.getSystemInfo(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickCount counts taps on both info rows, while secretClickCount counts taps on
                // this row only. The checks below compare the two at fixed totals.
                clickCount++;
                secretClickCount++;
                // The checks run only when the tap that reaches a checkpoint lands on this row.
                // Worked case: 4 device-row taps, then 1 here, gives clickCount 5 and secret 1,
                // which becomes 10. Then 3 device taps and 2 here, ending here, gives 10 and 12,
                // which becomes 20. Then 2 and 3 gives 15 and 23, which becomes 30. Then 1 and 4
                // gives 20 and 34, which toggles developer mode. The counters never reset inside
                // one dialog, so a missed checkpoint spoils the sequence until a new dialog is
                // built.
                switch (clickCount) {
                case START_SELECT:
                    if (secretClickCount == 1) {
                        secretClickCount = 10;
                    }
                    break;

                case FIRST_SELECT:
                    if (secretClickCount == 12) {
                        secretClickCount = 20;
                    }
                    break;

                case SECOND_SELECT:
                    if (secretClickCount == 23) {
                        secretClickCount = 30;
                    }
                    break;

                // Reaching this point flips the stored developer-mode flag both ways, so repeating
                // the full sequence in a new dialog undoes it.
                case END_SELECT:
                    if (secretClickCount == 34) {
                        boolean enabled = !PreferenceStore.getInstance().isDeveloperMode(context);
                        PreferenceStore.getInstance().setDeveloperMode(context, enabled);
                    }
                    break;
                }
            }
        });

        // In developer mode a "t" is appended to the version shown in the title row. The flag is
        // read once here, so a toggle made in this dialog shows only the next time it is built.
        String branch = "";
        if (PreferenceStore.getInstance().isDeveloperMode(context)) {
            branch = "t";
        }
        String title = context.getString(R.string.app_name) + " " + AppInfo.getVersionName() + branch;
        // The launch count decides the rate prompt here, and it decides the promo choice in
        // isPromoVisible. Example: if the remote "stars" value is 5, the rate title appears from
        // the 8th counted launch onward, as long as "@@@" has not yet been stored.
        long count = UsageTracker.getInstance().getCount(context, "v0launch");
        boolean showRate;
        // "@@@" in the stored list marks that the rate prompt was already used.
        if (2 + RemoteConfig.getRemoteLong("stars") < count && !PreferenceStore.getInstance().getUsedPromptCodes(context).contains("@@@")) {
            title = context.getString(R.string.rate_this_app_please);
            showRate = true;
        } else {
            showRate = false;
        }
        // The same row opens the store prompt whether it shows the rate title or the version
        // title. Only the callback's bookkeeping depends on showRate.
        View view = addRowOption(R.id.option_info_2, title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptManager.getInstance().showStorePrompt(context, new ClipCallback() {
                    @Override
                    public boolean call(Object... objects) {
                        // Before recording anything, the callback asks the main screen to show
                        // progress via a COMMAND broadcast.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.COMMAND")
                                .putExtra(UiEvent.getExtraName(), UiEvent.PROGRESS_SHOW));

                        // "@@@" is added only when the row was showing the rate title. It is
                        // appended comma-separated to any stored codes, so promo codes already
                        // recorded are kept.
                        if (showRate) {
                            String lastFolder = PreferenceStore.getInstance().getUsedPromptCodes(context);
                            if (lastFolder.isEmpty()) {
                                lastFolder = "@@@";
                            } else {
                                lastFolder += ",@@@";
                            }
                            PreferenceStore.getInstance().setUsedPromptCodes(context, lastFolder);
                        }
                        return false;
                    }
                });
            }
        });
        // The row view returned by addRowOption is reused to reach its icon, which shows whether a
        // remote update is required.
        ImageView logoImage = view.findViewById(R.id.image);
        if (RemoteConfig.isUpdateRequired()) {
            logoImage.setImageResource(R.drawable.ic_new_box);
            logoImage.setColorFilter(ThemeColors.getInstance().googleRed);
        } else {
            // A transparent filter color leaves the launcher icon untouched, which clears any tint
            // left by the update branch.
            logoImage.setImageResource(R.mipmap.ic_launcher);
            logoImage.setColorFilter(Color.TRANSPARENT);
        }

        // isPromoVisible both decides visibility and, when it returns true, fills and binds the
        // banner row. The row is hidden only when it returns false.
        if (!isPromoVisible(context)) {
            findViewById(R.id.option_info_4).setVisibility(View.GONE);
        }

        settingBars[1] = new SettingBar(findViewById(R.id.settingBar_home), findViewById(R.id.settingTab_home), localeManager.getString(R.string.setting_home), true);
        // Favorites visibility is saved at once and the home screen is told to refresh through
        // UPDATE_HOME_FAVORITES.
        addCheckOption(R.id.option_home_0, localeManager.getString(R.string.favorites), PreferenceStore.getInstance().isHomeFavoritesShown(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setHomeFavoritesShown(context, isChecked);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.UPDATE_HOME_FAVORITES"));
            }
        });
        // The four labels match stored indexes 0 to 3. The reporting code treats them as 10 times
        // (index + 1), so index 2 means 30 files.
        final View option1_1 = addRadioOption(R.id.option_home_1_1, localeManager.getString(R.string.option_max_number), new String[]{"10", "20", "30", "40"}, PreferenceStore.getInstance().getRecentFilesCountIndex(context), new OnValueSelected() {
            @Override
            public void onSelected(int value) {
                PreferenceStore.getInstance().setRecentFilesCountIndex(context, value);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.UPDATE_HOME_RECENT_FILES"));
            }
        });
        final View option1_2 = addRadioOption(R.id.option_home_1_2, localeManager.getString(R.string.option_weeks), new String[]{"1", "2", "3", "4"}, PreferenceStore.getInstance().getRecentFilesWeeksIndex(context), new OnValueSelected() {
            @Override
            public void onSelected(int value) {
                PreferenceStore.getInstance().setRecentFilesWeeksIndex(context, value);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.UPDATE_HOME_RECENT_FILES"));
            }
        });
        // Initial visibility of the two sub-options mirrors the stored flag. The check box
        // listener below keeps them in step afterwards.
        if (PreferenceStore.getInstance().isHomeRecentFilesShown(context)) {
            option1_1.setVisibility(View.VISIBLE);
            option1_2.setVisibility(View.VISIBLE);
        } else {
            option1_1.setVisibility(View.GONE);
            option1_2.setVisibility(View.GONE);
        }
        // The sub-option rows are created first so this listener can capture them as final locals
        // and show or hide them with the check box.
        addCheckOption(R.id.option_home_1, localeManager.getString(R.string.recent_file_update), PreferenceStore.getInstance().isHomeRecentFilesShown(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setHomeRecentFilesShown(context, isChecked);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.UPDATE_HOME_RECENT_FILES"));
                if (isChecked) {
                    option1_1.setVisibility(View.VISIBLE);
                    option1_2.setVisibility(View.VISIBLE);
                } else {
                    option1_1.setVisibility(View.GONE);
                    option1_2.setVisibility(View.GONE);
                }
            }
        });

        // Recent-apps options follow the same pattern as recent files, but write their own indexes
        // and broadcast UPDATE_HOME_RECENT_APPS.
        final View option2_1 = addRadioOption(R.id.option_home_2_1, localeManager.getString(R.string.option_max_number), new String[]{"10", "20", "30", "40"}, PreferenceStore.getInstance().getRecentAppsCountIndex(context), new OnValueSelected() {
            @Override
            public void onSelected(int value) {
                PreferenceStore.getInstance().setRecentAppsCountIndex(context, value);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.UPDATE_HOME_RECENT_APPS"));
            }
        });
        final View option2_2 = addRadioOption(R.id.option_home_2_2, localeManager.getString(R.string.option_weeks), new String[]{"1", "2", "3", "4"}, PreferenceStore.getInstance().getRecentAppsWeeksIndex(context), new OnValueSelected() {
            @Override
            public void onSelected(int value) {
                PreferenceStore.getInstance().setRecentAppsWeeksIndex(context, value);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.UPDATE_HOME_RECENT_APPS"));
            }
        });
        if (PreferenceStore.getInstance().isHomeRecentAppsShown(context)) {
            option2_1.setVisibility(View.VISIBLE);
            option2_2.setVisibility(View.VISIBLE);
        } else {
            option2_1.setVisibility(View.GONE);
            option2_2.setVisibility(View.GONE);
        }
        // Toggling recent apps saves the flag, notifies the home screen, then shows or hides the
        // count and weeks rows to match.
        addCheckOption(R.id.option_home_2, localeManager.getString(R.string.recent_app_update), PreferenceStore.getInstance().isHomeRecentAppsShown(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setHomeRecentAppsShown(context, isChecked);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.UPDATE_HOME_RECENT_APPS"));
                if (isChecked) {
                    option2_1.setVisibility(View.VISIBLE);
                    option2_2.setVisibility(View.VISIBLE);
                } else {
                    option2_1.setVisibility(View.GONE);
                    option2_2.setVisibility(View.GONE);
                }
            }
        });

        // The etc section's three plain toggles only write preferences. No broadcast is sent for
        // them.
        settingBars[2] = new SettingBar(findViewById(R.id.settingBar_etc), findViewById(R.id.settingTab_etc), localeManager.getString(R.string.setting_etc), true);
        addCheckOption(R.id.option_etc_1, localeManager.getString(R.string.option_etc_1), PreferenceStore.getInstance().isRestoreLastPathEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setRestoreLastPathEnabled(context, isChecked);
            }
        });

        addCheckOption(R.id.option_etc_2, localeManager.getString(R.string.option_etc_2), PreferenceStore.getInstance().isResumeVideoEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setResumeVideoEnabled(context, isChecked);
            }
        });

        addCheckOption(R.id.option_etc_3, localeManager.getString(R.string.option_etc_3), PreferenceStore.getInstance().isResumeAudioEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setResumeAudioEnabled(context, isChecked);
            }
        });

        // Labels 1, 2, 5 and 10 match indexToMinutes for indexes 0 to 3. After saving, the idle
        // timeout is restarted so the new length applies right away.
        final View option5_1 = addRadioOption(R.id.option_etc_5_1, localeManager.getString(R.string.option_minutes), new String[]{"1", "2", "5", "10"}, PreferenceStore.getInstance().getIdleTimeoutIndex(context), new OnValueSelected() {
            @Override
            public void onSelected(int value) {
                PreferenceStore.getInstance().setIdleTimeoutIndex(context, value);
                MainController.getInstance().getNotifier().getInfo().startTimeout(context);
            }
        });
        // The minutes row is shown only while stop-when-idle is enabled, both at open and after
        // each toggle below.
        if (PreferenceStore.getInstance().isStopWhenIdleEnabled(context)) {
            option5_1.setVisibility(View.VISIBLE);
            option5_1.setVisibility(View.VISIBLE);
        } else {
            option5_1.setVisibility(View.GONE);
            option5_1.setVisibility(View.GONE);
        }
        // Changing the flag also restarts the timeout, so switching it on or off takes effect
        // without waiting for the old timer.
        addCheckOption(R.id.option_etc_5, localeManager.getString(R.string.option_etc_5), PreferenceStore.getInstance().isStopWhenIdleEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setStopWhenIdleEnabled(context, isChecked);
                if (isChecked) {
                    option5_1.setVisibility(View.VISIBLE);
                    option5_1.setVisibility(View.VISIBLE);
                } else {
                    option5_1.setVisibility(View.GONE);
                    option5_1.setVisibility(View.GONE);
                }
                MainController.getInstance().getNotifier().getInfo().startTimeout(context);
            }
        });

        // The ads check box is still bound to its preference, but it is hidden right after
        // creation, so users never see it.
        CheckBox checkBox = addCheckOption(R.id.option_etc_10, localeManager.getString(R.string.option_etc_10), PreferenceStore.getInstance().isAdsEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.getInstance().setAdsEnabled(context, isChecked);
            }
        });
        checkBox.setVisibility(View.GONE);

        // The colors section header uses LocaleManager directly rather than the local reference.
        // The result is the same singleton.
        settingBars[3] = new SettingBar(findViewById(R.id.colorsBar), findViewById(R.id.colorsTab), LocaleManager.getInstance().getString(R.string.setting_colors), true);
        colorAdapter = new ColorAdapter(getContext());
        GridView gridView = findViewById(R.id.colorsGrid);
        gridView.setAdapter(colorAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid position is stored as the theme index, so grid order must match the
                // theme list order used by ThemeColors.
                ThemeColors.getInstance().saveThemeIndex(getContext(), i);
                colorAdapter.notifyDataSetChanged();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.COLOR_EVENT").putExtra(ColorUpdateAction.getExtraName(), ColorUpdateAction.UPDATE_COLOR));
            }
        });

        // Runs last so all four section headers exist before their colors are set.
        refreshColor();
    }

    /**
     * Compares the values captured at construction with the current stored ones and sends one
     * tracking event for each difference.
     */
    public void reportSnapshot() {
        snapshot.reportChanges();
    }

    /**
     * Paints every section header with the current primary theme color. It is called once when the
     * dialog is built.
     */
    @Override
    public void refreshColor() {
        int color = ThemeColors.getInstance().getPrimaryColor(getContext());
        for (SettingBar bar : settingBars) {
            bar.setBarColor(color);
        }
    }

    /**
     * Expects the layout row to hold exactly four radio buttons. select must be 0 to 3, or
     * indexing radios throws.
     */
    private View addRadioOption(int resId, String text, String[] values, int select, OnValueSelected listener) {
        View view = findViewById(resId);
        ((TextView)view.findViewById(R.id.option_radio_text)).setText(text);
        RadioButton[] radios = new RadioButton[4];
        radios[0] = view.findViewById(R.id.option_radio_1);
        radios[1] = view.findViewById(R.id.option_radio_2);
        radios[2] = view.findViewById(R.id.option_radio_3);
        radios[3] = view.findViewById(R.id.option_radio_4);
        // The initial check is set before any listener is attached, so opening the dialog does not
        // write preferences or send broadcasts.
        radios[select].setChecked(true);

        // Each button gets its label and a listener that reports its own position.
        for (int i = 0; i < radios.length; i++) {
            bindRadioButton(radios, values, i, listener);
        }
        return view;
    }

    /**
     * Sets text and the stored state, then attaches the listener. In this order, the initial
     * setChecked does not trigger a save.
     */
    private CheckBox addCheckOption(int resId, String text, boolean isChecked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = findViewById(resId);
        checkBox.setText(text);
        // Must stay before setOnCheckedChangeListener. Swapping them would fire the listener on
        // open and rewrite the preference.
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(listener);
        return checkBox;
    }

    /**
     * A null listener leaves the row unclickable, and null text keeps the layout's text. The row
     * is returned so callers can reach its child views.
     */
    private View addRowOption(int resId, String text, View.OnClickListener listener) {
        View row = findViewById(resId);
        if (listener != null) {
            row.setOnClickListener(listener);
        }
        if (text != null) {
            TextView textView = row.findViewById(R.id.text);
            textView.setText(text);
        }
        return row;
    }

    /**
     * Fills the single promo row. The background color is applied only together with a click
     * listener, and a zero drawable keeps the layout's image.
     */
    private void addPromoBanner(int colorValue, int drawable, String text, View.OnClickListener listener) {
        View row = findViewById(R.id.option_info_4);
        if (listener != null) {
            row.setOnClickListener(listener);
            row.setBackgroundColor(colorValue);
        }
        if (drawable != 0) {
            ImageView imageView = row.findViewById(R.id.image);
            imageView.setImageResource(drawable);
        }
        if (text != null) {
            TextView textView = row.findViewById(R.id.text);
            textView.setText(text);
        }
    }

    /**
     * Returns false to hide the banner when the launch count is outside the remote bounds, no code
     * is configured or left unused, or the chosen code is unknown. Otherwise it fills the banner
     * and returns true.
     */
    private boolean isPromoVisible(Context context) {
        long count = UsageTracker.getInstance().getCount(context, "v0launch");
        // Example: a remote "lower" of 0 gives a bound of 3, so launches 0 to 2 hide the banner. A
        // bound of zero or less disables this check.
        long lower = 3 + RemoteConfig.getRemoteLong("lower");
        if (lower > 0 && count < lower) {
            return false;
        }
        // A remote "upper" of zero or less disables the upper bound. Otherwise counts above it
        // hide the banner, for example upper 50 with count 51.
        long upper = RemoteConfig.getRemoteLong("upper");
        if (upper > 0 && upper < count) {
            return false;
        }

        // The remote value is a comma-separated list of codes. An empty value hides the banner
        // before any splitting is done.
        String text = RemoteConfig.getRemoteText("pkg");
        if (text.isEmpty()) {
            return false;
        }

        String folders = PreferenceStore.getInstance().getUsedPromptCodes(context);
        List<String> list = new ArrayList<>();
        // Codes already recorded are skipped. The test is a substring search in the whole stored
        // string, not an exact match against each entry.
        for (String code : text.split(",")) {
            if (!folders.contains(code)) {
                list.add(code);
            }
        }
        // If every code is already used, the list is empty and the banner stays hidden.
        final String[] candidates = list.toArray(new String[0]);
        if (candidates.length < 1) {
            return false;
        }
        // The pick rotates with the launch count. Example: 3 candidates and count 7 gives 7 % 3 =
        // 1, the second candidate.
        String chosen = candidates[(int)(count % candidates.length)];

        // A code with no case below leaves result at -1. It then falls to the default branch with
        // resource 0, which hides the banner.
        int result = -1;
        switch(chosen) {
        case "msc": result = 0; break;
        case "exr": result = 1; break;
        case "jpb": result = 2; break;
        case "chw": result = 3; break;
        }

        String txt = "";
        String pkg = "";
        final int resource;
        final int color;

        switch(result) {
        case 0:
            color = Color.parseColor("#FF1976D2");
            resource = R.drawable.ic_msc;
            txt = "Morse Code Translator";
            pkg = "com.evletor.morse";
            break;

        case 1:
            color = Color.parseColor("#FF1976D2");
            resource = R.drawable.ic_exr;
            txt = "Travel Exchange Rate";
            pkg = "com.evletor.android.exchangerate";
            break;

        case 2:
            color = Color.BLACK;
            resource = R.drawable.ic_jpb;
            txt = "Jumping Box Free";
            pkg = "com.evletor.jpb";
            break;

        case 3:
            color = Color.parseColor("#FF0097A7");
            resource = R.drawable.ic_chw;
            txt = "Cannon Hit Wall";
            pkg = "com.evletor.chw";
            break;

        default:
            color = Color.BLACK;
            resource = 0;
            break;
        }

        // A zero resource marks an unrecognized code. No banner is filled, and the caller hides
        // the row.
        if (resource == 0) {
            return false;
        }

        final String title = txt;
        final String packageName = pkg;
        // title and packageName are final copies because the anonymous listener captures them.
        // chosen is captured directly, since it is assigned once.
        addPromoBanner(color, resource, txt, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invite prompt gets the banner title and package. Its callback shows
                // progress, then records the code so later builds skip it.
                PromptManager.getInstance().showInvitePrompt(context, title, packageName, new ClipCallback() {
                    @Override
                    public boolean call(Object... objects) {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.android.rfm.COMMAND")
                                .putExtra(UiEvent.getExtraName(), UiEvent.PROGRESS_SHOW));

                        // Recording the chosen code excludes it from later candidate lists. The
                        // new value is built from the list as currently stored.
                        String updated;
                        String current = PreferenceStore.getInstance().getUsedPromptCodes(context);
                        if (current.isEmpty()) {
                            updated = chosen;
                        } else {
                            updated = current + "," + chosen;
                        }
                        PreferenceStore.getInstance().setUsedPromptCodes(context, updated);
                        return false;
                    }
                });
            }
        });
        return true;
    }

    /**
     * Attaches a listener that reports select, the button's own position, rather than reading
     * state from the group.
     */
    private void bindRadioButton(RadioButton[] radios, String[] values, final int select, final OnValueSelected listener) {
        radios[select].setText(values[select]);
        radios[select].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the button becoming checked reports. A button being unchecked while another
                // is picked sends nothing.
                if (isChecked) {
                    listener.onSelected(select);
                }
            }
        });
    }

    /**
     * Counters for the hidden tap sequence. They live per dialog instance and start at zero each
     * time it is built.
     */
    private int clickCount = 0;
    private int secretClickCount = 0;

    /**
     * Maps a stored idle-timeout index to minutes for reporting: 0→1, 1→2, 2→5, 3→10. Any other
     * index gives 0.
     */
    public static int indexToMinutes(int index) {
        switch(index) {
        case 3: return 10;
        case 2: return 5;
        case 1: return 2;
        case 0: return 1;
        default: return 0;
        }
    }

    /**
     * Binds one collapsible section: its header shows a label and expand icon, and a click toggles
     * the section body.
     */
    static class SettingBar {
        final View bar;

        /**
         * header becomes the colored bar, and tab is the body shown or hidden on each click.
         */
        SettingBar(View header, View tab, String label, boolean hasTab) {
            bar = header;

            final ImageView icon = header.findViewById(R.id.image1);
            if (hasTab) {
                icon.setVisibility(View.VISIBLE);
            }
            TextView tagView = header.findViewById(R.id.textSettingBar);
            tagView.setText(label);

            // Visibility is read from the tab itself each time, so the header stays correct even
            // if the tab's visibility was set elsewhere. The icon switches between expand-more and
            // expand-less to match.
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tab.getVisibility() == View.VISIBLE) {
                        tab.setVisibility(View.GONE);
                        icon.setImageResource(R.drawable.ic_button_expand_more);
                    } else {
                        tab.setVisibility(View.VISIBLE);
                        icon.setImageResource(R.drawable.ic_button_expand_less);
                    }
                }
            });
        }

        /**
         * Only the header background changes, so the section body keeps its own colors.
         */
        void setBarColor(int color) {
            bar.setBackgroundColor(color);
        }
    }

    /**
     * An inner class, so it reaches the dialog's context through getContext. It holds one field
     * per tracked preference, filled by captureSettings and read by reportChanges.
     */
    private class SettingsSnapshot {
        boolean homeFavorites;
        boolean homeRecentFiles;
        int recentFileNumberIndex;
        int recentFileWeeksIndex;
        boolean homeRecentApps;
        int recentAppNumberIndex;
        int recentAppWeeksIndex;
        boolean saveLastPath;
        boolean useVideoBookmark;
        boolean useAudioBookmark;
        boolean retainNotification;
        boolean waitConnection;
        int waitingTimeIndex;

        /**
         * Sends nothing when the values are equal. Otherwise the action holds the label and the
         * new value only, for example "settings=RecentFileWeeks_3".
         */
        void reportLongChange(String label, long from, long to) {
            if (from != to) {
                Long dic = null;
                String action = String.format("settings=%s_%s", label, to);
                PromptManager.getInstance().trackEvent("settings", "updated", action, dic);
            }
        }
        void reportBoolChange(String label, boolean from, boolean to) {
            if (from != to) {
                Long dic = null;
                String action = String.format("settings=%s_%s", label, to);
                PromptManager.getInstance().trackEvent("settings", "updated", action, dic);
            }
        }

        /**
         * Each stored index is turned into the value it stands for before comparing. For example,
         * count index 1 becomes 20 and 3 becomes 40, so that change sends
         * "settings=RecentFileNumber_40".
         */
        void reportChanges() {
            Context context = getContext();
            PreferenceStore store = PreferenceStore.getInstance();
            reportBoolChange("homeFavorites", homeFavorites, store.isHomeFavoritesShown(context));
            reportBoolChange("homeRecentFiles", homeRecentFiles, store.isHomeRecentFilesShown(context));
            // Counts are reported as 10, 20, 30 or 40, matching the radio labels for indexes 0 to
            // 3.
            reportLongChange("RecentFileNumber", 10 * (recentFileNumberIndex + 1), 10 * (store.getRecentFilesCountIndex(context) + 1));
            reportLongChange("RecentFileWeeks", recentFileWeeksIndex + 1, store.getRecentFilesWeeksIndex(context) + 1);
            reportBoolChange("homeRecentApps", homeRecentApps, store.isHomeRecentAppsShown(context));
            reportLongChange("RecentAppNumber", 10 * (recentAppNumberIndex + 1), 10 * (store.getRecentAppsCountIndex(context) + 1));
            reportLongChange("RecentAppWeeks", recentAppWeeksIndex + 1, store.getRecentAppsWeeksIndex(context) + 1);
            reportBoolChange("SaveLastPath", saveLastPath, store.isRestoreLastPathEnabled(context));
            reportBoolChange("UseVideoBookmark", useVideoBookmark, store.isResumeVideoEnabled(context));
            reportBoolChange("UseAudioBookmark", useAudioBookmark, store.isResumeAudioEnabled(context));
            reportBoolChange("RetainNotification", retainNotification, store.isKeepNotificationEnabled(context));
            reportBoolChange("WaitConnection", waitConnection, store.isStopWhenIdleEnabled(context));
            // The idle timeout is reported in minutes through indexToMinutes, so a change from
            // index 0 to 2 is logged as 5.
            reportLongChange("waitingTime", indexToMinutes(waitingTimeIndex), indexToMinutes(store.getIdleTimeoutIndex(context)));
        }

        /**
         * Reads every tracked preference once. reportChanges must see these values from before any
         * edits, which is why the constructor calls this first.
         */
        void captureSettings() {
            Context context = getContext();
            PreferenceStore store = PreferenceStore.getInstance();
            homeFavorites = store.isHomeFavoritesShown(context);
            homeRecentFiles = store.isHomeRecentFilesShown(context);
            recentFileNumberIndex = store.getRecentFilesCountIndex(context);
            recentFileWeeksIndex = store.getRecentFilesWeeksIndex(context);
            homeRecentApps = store.isHomeRecentAppsShown(context);
            recentAppNumberIndex = store.getRecentAppsCountIndex(context);
            recentAppWeeksIndex = store.getRecentAppsWeeksIndex(context);
            saveLastPath = store.isRestoreLastPathEnabled(context);
            useVideoBookmark = store.isResumeVideoEnabled(context);
            useAudioBookmark = store.isResumeAudioEnabled(context);
            retainNotification = store.isKeepNotificationEnabled(context);
            waitConnection = store.isStopWhenIdleEnabled(context);
            waitingTimeIndex = store.getIdleTimeoutIndex(context);
            store.isAdsEnabled(context);
        }
    }
}
