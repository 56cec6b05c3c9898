/*
 * Edits a file's name and extension in two fields and keeps the result once the user presses Done
 * in either one. setFile must be called first: it fills the fields from the file and hides the
 * extension field for a directory. Done copies the fields into name and extension and dismisses
 * the dialog. Afterwards the caller reads getFullName, uses hasChanges to decide whether a rename
 * is due, and uses getFile for the original.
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

import app.util.FileUtils;

import java.io.File;

public class RenameDialog extends EventDialog {
    
    private final View rootView;
    private final EditText nameField;
    private final EditText extensionField;
    /**
     * Null until setFile runs, and getFullName and hasChanges depend on it being set.
     */
    private File file;
    /**
     * Holds the value from setFile until Done is pressed, so a dialog closed any other way reports
     * the original parts.
     */
    private String name;
    private String extension;
    
    public RenameDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename);
        
        rootView = this.findViewById(R.id.layout);
        
        nameField = (EditText) this.findViewById(R.id.editText1);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    name = v.getText().toString();
                    // For a directory the extension field is hidden, so the extension from setFile
                    // is kept.
                    if (extensionField.getVisibility() == View.VISIBLE) extension = extensionField.getText().toString();
                    hideKeyboard();
                    RenameDialog.this.dismiss();
                    return true;
                }
                return false;
            }
        });
        
        extensionField = (EditText) this.findViewById(R.id.editText2);
        extensionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The name field is read here too, so an edited name counts even when Done is
                    // pressed in the extension field.
                    extension = v.getText().toString();
                    name = nameField.getText().toString();
                    hideKeyboard();
                    RenameDialog.this.dismiss();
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
        if (view != null) {
            methodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    public String getFullName() {
        // The dot is added only for a non-empty extension: "notes" and "txt" give "notes.txt",
        // while "notes" and "" give "notes".
        return name + (extension.isEmpty() ? "" : "." + extension);
    }
    
    public boolean hasChanges() {
        // An empty name never counts as a change, and neither does a full name that equals the
        // file's current name.
        return (!this.name.isEmpty() && !this.file.getName().equals(getFullName()));
    }
    
    public File getFile() {
        return file;
    }
    
    @Override
    public void refreshColor() {
        rootView.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor(getContext()));
    }
    
    public void setFile(File file) {
        this.file = file;
        this.name = FileUtils.getDisplayName(this.file);
        this.extension = FileUtils.getExtension(this.file);
        
        nameField.setText(name);
        
        // A directory keeps the extension field hidden and unfilled, but the extension that
        // FileUtils returned still feeds getFullName.
        if (this.file.isDirectory()) {
            extensionField.setVisibility(View.GONE);
        } else {
            extensionField.setText(extension);
        }
    }
    
}
