/*
 * Shows password dialogs backed by the default SharedPreferences. show() compares the typed text
 * with the code stored under the key "password" plus the level and calls back only on a match,
 * while showPasswordsDialog lets the user set the code of each level. The levels listed as 1 to
 * LEVELS map straight onto those keys.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

/** Asks for the code of a password level; the codes are kept in the app's settings. */
public class ClassEnterPassword {
    static final int LEVELS = 3;

    public interface PasswordCallbackInterface {
        void onCorrectCode(String code);
    }

    private final Context context;
    private final int level;
    private final boolean cancelable;
    private final PasswordCallbackInterface callback;

    public ClassEnterPassword(Context context, ClassDatabase controller, int level, boolean cancelable, PasswordCallbackInterface callback) {
        this.context = context;
        this.level = level;
        this.cancelable = cancelable;
        this.callback = callback;
    }

    public void show() {
        EditText edit = codeField(context);
        new AlertDialog.Builder(context).setTitle(R.string.password_enter).setView(edit).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String code = edit.getText().toString();
                    // A level with no stored code reads as "", so an empty entry matches it; a
                    // wrong code only shows a toast and never reaches the callback.
                    if (code.equals(getCode(context, level))) callback.onCorrectCode(code);
                    else PublicVoids.showToast(context, context.getString(R.string.password_wrong));
                }).show();
    }

    static String getCode(Context context, int level) {
        // A missing key yields the empty string; for example, level 2 reads the key "password2".
        return PreferenceManager.getDefaultSharedPreferences(context).getString("password" + level, "");
    }

    static EditText codeField(Context context) {
        EditText edit = new EditText(context);
        // The password variation masks the typed characters; both the check in show() and the
        // settings dialog use this field.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return edit;
    }

    /** The options menu's Passwords: pick a level, type its new code. */
    static void showPasswordsDialog(Context context) {
        String[] levels = new String[LEVELS];
        for (int i = 0; i < LEVELS; i++) levels[i] = context.getString(R.string.password_level, i + 1);
        new AlertDialog.Builder(context).setTitle(R.string.menu_passwords).setItems(levels, (d, which) -> {
            EditText edit = codeField(context);
            // which is 0-based, so the first item (level 1) is saved under "password1", the same
            // key getCode(context, 1) reads.
            new AlertDialog.Builder(context).setTitle(levels[which]).setView(edit)
                    .setPositiveButton(android.R.string.ok, (d2, w) -> PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("password" + (which + 1), edit.getText().toString()).apply())
                    .setNegativeButton(android.R.string.cancel, null).show();
        }).show();
    }
}
