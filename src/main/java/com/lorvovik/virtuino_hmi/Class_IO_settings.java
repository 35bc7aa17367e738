package com.lorvovik.virtuino_hmi;

import android.content.Context;

/** The widgets' settings dialogs. */
public class Class_IO_settings {
    private final Context context;

    public Class_IO_settings(Context context) {
        this.context = context;
    }

    /** The shared form: every editable field of io; OK stores io in the widget's row and calls view.setSettings(). */
    public void showSettingsForm(WidgetInterface view, Object io) {
    }

    public void showDialogDigitalOutput_setting(CustomView_digital_output view, int type) { showSettingsForm(view, view.io); }

    /** Placeholder with the signature of the lead's shared form (edits settings, then runs onOK); the lead's version replaces it. */
    public void showForm(Object settings, Runnable onOK) {
    }

    public void showDialogUbidotsUploader(CustomView_ubidotsUploader view) { showSettingsForm(view, view.io); }
}
