/*
 * Dialog that creates a folder under the side menu's current directory when the user presses the
 * keyboard's Done action in its text field. The typed name goes to StorageManager.createFolder,
 * and the boolean result is kept for callers to read with isAdded after the dialog closes. The
 * background follows the theme's primary color.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.server.StorageManager;

import java.io.File;

public class AddFolderDialog extends EventDialog {
    /**
     * Stays false until Done is pressed, then holds the createFolder result, so a false result
     * from creation also reads as not added.
     */
    private boolean added;
    private final View layout;

    public AddFolderDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_folder);

        layout = findViewById(R.id.layout);
        EditText editText = (EditText) findViewById(R.id.editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    // Only Done is handled; any other action returns false, so the editor keeps
                    // its default behavior.
                    case EditorInfo.IME_ACTION_DONE:
                        File parentDir = SideMenu.getInstance().getCurrentFile();
                        String dirName = v.getText().toString();
                        added = StorageManager.getInstance().createFolder(context, parentDir, dirName, true);
                        // The keyboard is hidden before dismiss because hideKeyboard looks up this
                        // dialog's currently focused view to get the window token.
                        hideKeyboard();
                        dismiss();
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        refreshColor();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        // With no focused view there is no token to pass, so nothing is hidden.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isAdded() {
        return added;
    }

    @Override
    public void refreshColor() {
        layout.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }
}
