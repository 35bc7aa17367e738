package com.lorvovik.virtuino_hmi;

import android.content.Context;

/** The widgets' settings dialogs. */
public class Class_IO_settings {
    private final Context context;

    public Class_IO_settings(Context context) {
        this.context = context;
    }

    public void showDialogDigitalOutput_setting(CustomView_digital_output view, int type) {
    }
}
