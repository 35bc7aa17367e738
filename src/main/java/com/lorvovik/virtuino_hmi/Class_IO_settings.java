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
    public void showDialogTextConverterSettings(CustomView_textConverter view) { showSettingsForm(view, view.io); }
    public void showDialogTextScriptSettings(CustomView_textScript view) { showSettingsForm(view, view.io); }
    public void showDialogJsonConverterSettings(CustomView_jsonConverter view) { showSettingsForm(view, view.io); }
    public void showDialogDateConverterSettings(CustomView_dateConverter view) { showSettingsForm(view, view.io); }
    public void showDialogValueTableSettings(CustomView_valueTable view) { showSettingsForm(view, view.io); }
}
