package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/** Asks for a number; shows itself and answers the entered value, or the old one when the entry is no number. */
public class ClassSelectorEnterValue {

    public interface callbackInterface {
        void onClose(double value);
    }

    public ClassSelectorEnterValue(Context context, double value, String title, String message, String hint, callbackInterface callback) {
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setText(ActivityMain.doubleToString(value));
        editText.setHint(hint);
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(editText)
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.onClose(PublicVoids.getDoubleFromEditText(editText, value)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
