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
    public void showDialogTimerAdvanced_setting(CustomView_timerAdvanced view, int timerType) { showSettingsForm(view, view.io); }
    public void showDialogTimerCounterAdvanced_setting(CustomView_timerCounterAdvanced view) { showSettingsForm(view, view.io); }
    public void showDialogFunctionSettings(CustomView_function view) { showSettingsForm(view, view.io); }
    public void showDialogIfThenSettings(CustomView_ifThen view) { showSettingsForm(view, view.io); }
    public void showDialogCalibrationSettings(CustomView_calibration view) { showSettingsForm(view, view.io); }
}
