package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/** Asks for a text; shows itself and answers the typed text on OK. */
public class ClassSelectorTextEditor {

    public interface CallbackInterface {
        void onSelect(String text);
    }

    /** inputType -1: plain text. */
    public ClassSelectorTextEditor(Context context, String text, String intro, int inputType, CallbackInterface callback) {
        EditText edit = new EditText(context);
        edit.setText(text);
        new AlertDialog.Builder(context).setMessage(intro).setView(edit)
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.onSelect(edit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
