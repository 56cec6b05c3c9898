/*
 * Lets the user choose between a random and a fixed server port and, for a fixed port, dial it
 * digit by digit on five pickers. On opening, the stored port is split into five digits. Each
 * picker change narrows the later pickers' ranges so the number stays within 1024..65535,
 * recomputes the port and redraws the digit labels with leading zeros hidden. The mode radios
 * write the random-port preference at once, and updateModeUi redraws from it, dimming one row of
 * digits and disabling the pickers in random mode. The fixed port is only exposed through getPort;
 * the dialog does not store it.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.LocaleManager;

import app.logging.RemoteLogger;

import java.util.Locale;

public class PortDialog extends EventDialog implements NumberPicker.OnValueChangeListener {

    /**
     * Candidates for randomizePort; one of them is picked on each call.
     */
    private static final int[] presetPorts = {
        11111, 22222, 33333, 55555,
        12345, 54321
    };

    /**
     * The hash suffix tells apart log lines from different instances.
     */
    private final String logTag = "DialogPort@" + Integer.toHexString(this.hashCode());
    /**
     * In each of these arrays, index 0 is the ten-thousands digit and index 4 the units digit.
     */
    private final TextView[] randomDigitViews = new TextView[5];
    private final TextView[] fixedDigitViews = new TextView[5];
    private final NumberPicker[] digitPickers = new NumberPicker[5];
    private final View rootView;
    private final RadioButton randomRadio;
    private final RadioButton fixedRadio;
    private final View pickerLayout;
    /**
     * Starts as the stored port and is recomputed only when a picker value changes.
     */
    private int port;

    PortDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_port);

        rootView = this.findViewById(R.id.layout);

        final View randomLayout = this.findViewById(R.id.layout1);
        randomDigitViews[0] = (TextView) randomLayout.findViewById(R.id.text0);
        randomDigitViews[1] = (TextView) randomLayout.findViewById(R.id.text1);
        randomDigitViews[2] = (TextView) randomLayout.findViewById(R.id.text2);
        randomDigitViews[3] = (TextView) randomLayout.findViewById(R.id.text3);
        randomDigitViews[4] = (TextView) randomLayout.findViewById(R.id.text4);

        randomRadio = (RadioButton) this.findViewById(R.id.radio1);
        randomRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the newly checked button acts here; when updateModeUi unchecks the other
                // one, that listener gets false and does nothing, so the two never loop.
                if (isChecked) {
                    PreferenceStore.getInstance().setRandomPortEnabled(context, true);
                    updateModeUi();
                }
            }
        });
        randomRadio.setText(LocaleManager.getInstance().getString(R.string.random));

        final View fixedLayout = this.findViewById(R.id.layout2);
        fixedDigitViews[0] = (TextView) fixedLayout.findViewById(R.id.text0);
        fixedDigitViews[1] = (TextView) fixedLayout.findViewById(R.id.text1);
        fixedDigitViews[2] = (TextView) fixedLayout.findViewById(R.id.text2);
        fixedDigitViews[3] = (TextView) fixedLayout.findViewById(R.id.text3);
        fixedDigitViews[4] = (TextView) fixedLayout.findViewById(R.id.text4);

        fixedRadio = (RadioButton) this.findViewById(R.id.radio2);
        fixedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    PreferenceStore.getInstance().setRandomPortEnabled(context, false);
                    updateModeUi();
                }
            }
        });
        fixedRadio.setText(LocaleManager.getInstance().getString(R.string.fixed));

        pickerLayout = this.findViewById(R.id.layout3);

        // The first digit allows 0..6 because no port exceeds 65535; the exact limits are applied
        // later in updatePortFromPickers.
        digitPickers[0] = configurePicker((NumberPicker) this.findViewById(R.id.picker0), 6);
        digitPickers[1] = configurePicker((NumberPicker) this.findViewById(R.id.picker1), 9);
        digitPickers[2] = configurePicker((NumberPicker) this.findViewById(R.id.picker2), 9);
        digitPickers[3] = configurePicker((NumberPicker) this.findViewById(R.id.picker3), 9);
        digitPickers[4] = configurePicker((NumberPicker) this.findViewById(R.id.picker4), 9);

        port = PreferenceStore.getInstance().getPortNumber(context);
        // Must come after configurePicker, because setValue is bounded by the ranges set there.
        setPortDigits(port);

        refreshDigitLabels();
        updateModeUi();
        refreshColor();
    }

    /**
     * Walks the digits from the left, and a digit is restricted only while every digit before it
     * sits on a limit: the prefix of 01024 at the bottom or of 65535 at the top. For example, 6,
     * 5, 5 limits the fourth digit to 0..3, and 6553 then limits the units to 0..5. Any first
     * digit from 1 to 5 frees all the others.
     */
    private void updatePortFromPickers() {
        if (digitPickers[0].getValue() == 0) {
            // With a leading 0 the second digit cannot also be 0, so values start at 1000, and the
            // checks below raise that floor to 1024.
            setPickerRange(1, 1, 9);//1..9
            if (digitPickers[1].getValue() == 1) {
                setPickerRange(2, 0, 9);//0..9
                if (digitPickers[2].getValue() == 0) {
                    setPickerRange(3, 2, 9);//2..9
                    if (digitPickers[3].getValue() == 2) {
                        setPickerRange(4, 4, 9);//4..9
                    } else {
                        setPickerRange(4, 0, 9);//0..9
                    }
                } else {
                    setPickerRange(3, 0, 9);//0..9
                    setPickerRange(4, 0, 9);//0..9
                }
            } else {
                setPickerRange(2, 0, 9);//0..9
                setPickerRange(3, 0, 9);//0..9
                setPickerRange(4, 0, 9);//0..9
            }
        } else if (digitPickers[0].getValue() == 6) {
            setPickerRange(1, 0, 5);//0..5
            if (digitPickers[1].getValue() == 5) {
                setPickerRange(2, 0, 5);//0..5
                if (digitPickers[2].getValue() == 5) {
                    setPickerRange(3, 0, 3);//0..3
                    if (digitPickers[3].getValue() == 3) {
                        setPickerRange(4, 0, 5);//0..5
                    } else {
                        setPickerRange(4, 0, 9);//0..9
                    }
                } else {
                    setPickerRange(3, 0, 9);//0..9
                    setPickerRange(4, 0, 9);//0..9
                }
            } else {
                setPickerRange(2, 0, 9);//0..9
                setPickerRange(3, 0, 9);//0..9
                setPickerRange(4, 0, 9);//0..9
            }
        } else {
            setPickerRange(1, 0, 9);//0..9
            setPickerRange(2, 0, 9);//0..9
            setPickerRange(3, 0, 9);//0..9
            setPickerRange(4, 0, 9);//0..9
        }

        // Read after the ranges are reset, so the port uses the pickers' values as they now stand;
        // for example, 0, 8, 0, 8, 0 gives 8080.
        port = digitPickers[0].getValue() * 10000 + digitPickers[1].getValue() * 1000 + digitPickers[2].getValue() * 100 + digitPickers[3].getValue() * 10 + digitPickers[4].getValue();
    }

    private void updateModeUi() {
        // The preference is the single source of truth; the radios and pickers are set to match
        // it, not the other way round.
        boolean showCover = PreferenceStore.getInstance().isRandomPortEnabled(getContext());
        if (showCover) {
            randomRadio.setChecked(true);
            fixedRadio.setChecked(false);
            pickerLayout.setEnabled(false);

            int white = ThemeColors.getInstance().backgroundWhite;
            for (TextView textView : randomDigitViews) {
                textView.setTextColor(white);
            }

            int alpha = ThemeColors.getInstance().whiteAlphaMedium;
            for (TextView textView : fixedDigitViews) {
                textView.setTextColor(alpha);
            }

            for (NumberPicker picker : digitPickers) {
                picker.setEnabled(false);
            }
        } else {
            randomRadio.setChecked(false);
            fixedRadio.setChecked(true);
            pickerLayout.setEnabled(true);

            int alpha = ThemeColors.getInstance().whiteAlphaMedium;
            for (TextView textView : randomDigitViews) {
                textView.setTextColor(alpha);
            }

            int white = ThemeColors.getInstance().backgroundWhite;
            for (TextView textView : fixedDigitViews) {
                textView.setTextColor(white);
            }

            for (NumberPicker picker : digitPickers) {
                picker.setEnabled(true);
            }
        }
    }

    private void refreshDigitLabels() {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "port " + port);
        }

        // Leading zero digits stay hidden
        boolean prevZero = true;
        // prevZero stays true until the first non-zero digit, and any zero after that is shown.
        // For example, 8080 is read as 0, 8, 0, 8, 0, so only the first label is hidden and the
        // inner zeros stay visible.
        for (int i = 0; i < digitPickers.length; i++) {
            fixedDigitViews[i].setText(String.format(Locale.ENGLISH, "%d", digitPickers[i].getValue()));
            if (prevZero && digitPickers[i].getValue() <= 0) {
                // INVISIBLE rather than GONE keeps every digit in its own column.
                fixedDigitViews[i].setVisibility(View.INVISIBLE);
            } else {
                fixedDigitViews[i].setVisibility(View.VISIBLE);
                prevZero = false;
            }
        }
    }

    /**
     * Meaningful only in fixed mode; the caller decides whether to store it.
     */
    public int getPort() {
        return port;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        updatePortFromPickers();
        refreshDigitLabels();
    }

    public static void randomizePort(Context context) {
        // The clock in milliseconds, modulo the list size, picks the index: a time divisible by 6
        // gives index 0, which is 11111, and a remainder of 4 gives 12345. The value is written
        // straight to preferences.
        PreferenceStore.getInstance().setPortNumber(context, presetPorts[(int) (System.currentTimeMillis() % presetPorts.length)]);
    }

    @Override
    public void refreshColor() {
        rootView.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }

    private NumberPicker configurePicker(NumberPicker picker, int maxValue) {
        // The wheel wraps, so scrolling past the maximum returns to 0 until updatePortFromPickers
        // applies narrower ranges.
        picker.setMaxValue(maxValue);
        picker.setMinValue(0);
        picker.setWrapSelectorWheel(true);
        picker.setOnValueChangedListener(this);
        return picker;
    }

    private void setPortDigits(int port) {
        // Zero-padding to five characters lines up each position with one picker; for example,
        // 8080 becomes "08080".
        String formattedPort = String.format(Locale.ENGLISH, "%05d", port);
        for (int index = 0; index < digitPickers.length; index++) {
            digitPickers[index].setValue(Integer.parseInt(formattedPort.substring(index, index + 1)));
        }
    }

    private void setPickerRange(int index, int minimum, int maximum) {
        digitPickers[index].setMinValue(minimum);
        digitPickers[index].setMaxValue(maximum);
    }

}
