package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The date formats a date converter reads and writes, and a picker of them: it shows itself and
 * answers the chosen code. Code 1 is epoch milliseconds, code 100 the user's own pattern; type
 * DATE_TYPE_UTC reads and writes in UTC, type 0 in GMT.
 */
public class ClassSelectorDateFormat {
    static final int DATE_TYPE_UTC = 1;

    public static class ClassDateFormat {
        public int code;
        public String format;
        public int type;

        ClassDateFormat(int code, String format, int type) {
            this.code = code;
            this.format = format;
            this.type = type;
        }
    }

    static final ClassDateFormat[] inDateFormat = {
            new ClassDateFormat(1, "", 0),
            new ClassDateFormat(2, "yyyy-MM-dd HH:mm:ss", 0),
            new ClassDateFormat(3, "yyyy-MM-dd'T'HH:mm:ss'Z'", DATE_TYPE_UTC),
            new ClassDateFormat(4, "dd/MM/yyyy HH:mm:ss", 0),
            new ClassDateFormat(5, "MM/dd/yyyy HH:mm:ss", 0),
            new ClassDateFormat(6, "HH:mm:ss", 0),
            new ClassDateFormat(100, "", 0),
    };
    static final ClassDateFormat[] outDateFormat = inDateFormat;

    public interface DateFormatSelectorCallbackInterface {
        void onSelect(int code);
    }

    public ClassSelectorDateFormat(Context context, int selectedCode, DateFormatSelectorCallbackInterface callback) {
        String[] names = new String[inDateFormat.length];
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            ClassDateFormat f = inDateFormat[i];
            names[i] = f.code == 1 ? context.getString(R.string.date_format_millis) : f.code == 100 ? context.getString(R.string.date_format_user) : f.format;
            if (f.code == selectedCode) checked = i;
        }
        new AlertDialog.Builder(context).setTitle(R.string.date_format_title)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    d.dismiss();
                    callback.onSelect(inDateFormat[which].code);
                }).show();
    }
}
