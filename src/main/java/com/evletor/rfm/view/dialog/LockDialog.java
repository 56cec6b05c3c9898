/*
 * Lets the user set or clear an app password. When a hash is already stored, the field shows a
 * fixed placeholder and a flag records that it has not been edited; focusing the field clears it,
 * typing clears the flag, and the lock icon shows whether the field is empty. The dialog itself
 * stores nothing: the caller must invoke savePassword. That method keeps the stored hash while the
 * placeholder is untouched, stores an empty value for an empty field, and otherwise stores an
 * iterated hash of the typed text.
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

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.LocaleManager;

import app.util.CryptoUtils;

public class LockDialog extends EventDialog {

    private final EditText passwordField;
    private final View layout;
    /**
     * True only while the field holds the placeholder for an existing password; savePassword skips
     * saving while it is set.
     */
    private boolean placeholderShown;

    public LockDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_lock);

        layout = this.findViewById(R.id.layout);

        ((TextView) this.findViewById(R.id.text)).setText(LocaleManager.getInstance().getString(R.string.set_password));

        final ImageView lockIcon = (ImageView) this.findViewById(R.id.image);

        // An empty stored hash means no password is set, and the open-lock icon shows that.
        String passwordHash = PreferenceStore.getInstance().getPasswordHash(context);
        if (passwordHash.isEmpty()) {
            lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
        } else {
            lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
        }
        
        this.passwordField = (EditText) this.findViewById(R.id.editText);
        if (!passwordHash.isEmpty()) {
            // Placeholder text only; it is never saved, because the flag makes savePassword return
            // early.
            passwordField.setText("12345678");
            placeholderShown = true;
        }
        
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Clearing the placeholder is no edit: closed untouched, the password stays.
                    boolean placeholder = placeholderShown;
                    passwordField.setText("");
                    // The setText call above fires onTextChanged, which resets the flag, so the
                    // earlier value is put back here.
                    placeholderShown = placeholder;
                }
            }
        });
        
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, deletions included, counts as an edit, so a later savePassword
                // stores whatever is typed.
                placeholderShown = false;
                if (s.length() < 1) {
                    lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
                } else {
                    lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // "Fertig/Done"-Button
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    LockDialog.this.dismiss();
                    // Returning true consumes the action, so the Done key is not handled a second
                    // time.
                    return true;
                }
                return false;
            }
        });

        refreshColor();
    }

    private void hideKeyboard() {
        InputMethodManager methodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // getCurrentFocus may be null when no view in the window has focus; then there is no
        // window token to hide the keyboard from.
        if (methodManager != null && view != null) {
            methodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void refreshColor() {
        layout.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }

    public void savePassword() {
        if (placeholderShown) {
            return;
        }
        String passwordHash = passwordField.getText().toString();
        // An empty field is stored as an empty string, which the constructor reads as no password;
        // only non-empty input is hashed, with 1000 iterations.
        if (!passwordHash.isEmpty()) {
            passwordHash = CryptoUtils.md5Iterated(passwordHash, 1000);
        }
        PreferenceStore.getInstance().setPasswordHash(getContext(), passwordHash);
    }

}
