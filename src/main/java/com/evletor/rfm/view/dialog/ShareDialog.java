/*
 * Lets the user pick share options for an item through five toggle buttons, and enter a line of
 * text. updateForItem chooses, by item kind, which buttons are shown. Each shown button flips its
 * entry in selected and swaps between its active and inactive drawables. getSelectedFlags encodes
 * those flags as a five-character string. Pressing Done in the text field stores the text, hides
 * the keyboard and dismisses the dialog. getText returns null until that happens.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.RemoteLogger;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.Item;

/**
 * ShareDialog class represents share dialog window
 */
public class ShareDialog extends EventDialog {
    /**
     * Log tag that carries this instance's identity hash, so log lines from different dialogs can
     * be told apart.
     */
    private final String tag;
    /**
     * Set only by the Done editor action. It stays null if the dialog closes any other way.
     */
    private String text;
    /**
     * One slot per toggle button, indexed 0 to 4 and filled by setupButton.
     */
    private final ImageView[] imageViews;
    /**
     * Parallel to imageViews. Every flag starts as false, meaning not selected.
     */
    private boolean[] selected;
    private final View layout;

    /**
     * Create share dialog instance
     *
     * @param context app context
     */
    public ShareDialog(Context context) {
        super(context);
        tag = "DialogShare" + '@' + Integer.toHexString(hashCode());
        imageViews = new ImageView[5];
        selected = new boolean[imageViews.length];

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);
        layout = findViewById(R.id.layout);
        final ImageView imageView = (ImageView) findViewById(R.id.image);
        final EditText editText = (EditText) findViewById(R.id.editText);
        // Swaps the lock icon as the text changes between empty and non-empty.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Empty text shows the open lock; any other text shows the closed lock.
                if (arg0.length() < 1) {
                    imageView.setImageResource(R.drawable.ic_icon_lock_open_w);
                } else {
                    imageView.setImageResource(R.drawable.ic_icon_lock_w);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int action, KeyEvent event) {
                // Only the Done action is consumed. Returning false for other actions leaves them
                // to the default handling.
                if (action == EditorInfo.IME_ACTION_DONE) {
                    text = v.getText().toString();
                    hideKeyboard();
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Checks both the service and the focused view for null, because with no focused view there is
     * no window token to pass.
     */
    private void hideKeyboard() {
        InputMethodManager i = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if ((null != i) && (null != focus)) {
            i.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Call this before showing the dialog. Until it runs, no button has a click listener, so all
     * toggles stay false.
     */
    public void updateForItem(Item entry) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "set " + entry);
        }

        // A directory shows all five buttons. Files and albums show buttons 2 to 4. APK and menu
        // items show only button 4. Any other kind changes no button and skips refreshColor.
        switch (entry.kind) {
            case FILE:
                if (entry.isDirectory()) {
                    setupButton(0, true);
                    setupButton(1, true);
                    setupButton(2, true);
                    setupButton(3, true);
                    setupButton(4, true);
                    refreshColor();
                    break;
                }
                // A plain file is set up like an album
            case ALBUM:
                setupButton(0, false);
                setupButton(1, false);
                setupButton(2, true);
                setupButton(3, true);
                setupButton(4, true);
                refreshColor();
                break;
            case APK:
            case MENU:
                setupButton(0, false);
                setupButton(1, false);
                setupButton(2, false);
                setupButton(3, false);
                setupButton(4, true);
                refreshColor();
                break;
            default:
                break;
        }
    }

    /**
     * Index i maps to the i-th letter of "uarnd" when selected and to 'x' otherwise. For example,
     * flags {false, true, false, false, true} give "xaxxd".
     */
    public String getSelectedFlags() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            sb.append(selected[i] ? "uarnd".charAt(i) : 'x');
        }
        return sb.toString();
    }

    private void setupButton(final int n, boolean show) {
        int resId = 0;
        // An index outside 0 to 4 returns before any view is looked up.
        switch (n) {
            case 0:
                resId = R.id.image1;
                break;
            case 1:
                resId = R.id.image2;
                break;
            case 2:
                resId = R.id.image3;
                break;
            case 3:
                resId = R.id.image4;
                break;
            case 4:
                resId = R.id.image5;
                break;
            default:
                return;
        }
        imageViews[n] = (ImageView) findViewById(resId);
        if (show) {
            // A shown button is given a listener but is not made visible here, so it keeps the
            // layout's visibility.
            imageViews[n].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the flag first, so the drawable chosen below matches the new state.
                    selected[n] = !selected[n];
                    int resId = 0;
                    switch (n) {
                        case 0:
                            resId = selected[n] ? R.drawable.ic_icon_upload_a : R.drawable.ic_icon_upload_i;
                            break;
                        case 1:
                            resId = selected[n] ? R.drawable.ic_option_new_folder_a : R.drawable.ic_option_new_folder_i;
                            break;
                        case 2:
                            resId = selected[n] ? R.drawable.ic_option_delete_a : R.drawable.ic_option_delete_i;
                            break;
                        case 3:
                            resId = selected[n] ? R.drawable.ic_option_edit_a : R.drawable.ic_option_edit_i;
                            break;
                        case 4:
                            resId = selected[n] ? R.drawable.ic_icon_download_a : R.drawable.ic_icon_download_i;
                            break;
                        default:
                            return;
                    }
                    imageViews[n].setImageResource(resId);
                }
            });
        } else {
            // A hidden button gets no listener, so its flag can never become true.
            imageViews[n].setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshColor() {
        // Only the root background follows the theme color.
        layout.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }

    /**
     * Returns null unless the user confirmed with Done.
     */
    public String getText() {
        return text;
    }

}
