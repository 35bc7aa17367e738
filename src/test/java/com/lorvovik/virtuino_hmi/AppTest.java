package com.lorvovik.virtuino_hmi;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as it starts on a device, in run mode with no pin values, before each test. */
public abstract class AppTest {
    ActivityController<ActivityMain> controller;
    ActivityMain activity;

    @Before
    public void startApp() {
        ActivityMain.editMode = false;
        ActivityMain.pinValues.clear();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
    }
}
