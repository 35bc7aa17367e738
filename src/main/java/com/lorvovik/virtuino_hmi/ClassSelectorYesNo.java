/*
 * Shows a yes/no dialog the moment it is built; onSelect gets ID_OK from yes and ID_CANCEL from
 * no.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;

/** Asks a yes/no question; shows itself and answers ID_OK on yes. */
public class ClassSelectorYesNo {
    public static final int ID_OK = 1;
    public static final int ID_CANCEL = 0;

    public interface YesNoSelectorCallbackInterface {
        void onSelect(int result);
    }

    /**
     * Back or a tap outside closes the dialog without either button, and then onSelect is not
     * called at all.
     */
    public ClassSelectorYesNo(Context context, String title, YesNoSelectorCallbackInterface callback) {
        new AlertDialog.Builder(context).setMessage(title)
                .setPositiveButton(android.R.string.yes, (d, w) -> callback.onSelect(ID_OK))
                .setNegativeButton(android.R.string.no, (d, w) -> callback.onSelect(ID_CANCEL))
                .show();
    }
}
