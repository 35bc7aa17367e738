package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ValueRecorderTest {
    ActivityMain activity;

    @Before
    public void setUp() {
        ActivityMain.editMode = false;
        ActivityMain.pinValues.clear();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    CustomView_valueRecorder add() {
        CustomView_valueRecorder v = (CustomView_valueRecorder) activity.addWidget(41000);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();   // lays the widget out
        return v;
    }

    ClassComponentValueRecorder stored(CustomView_valueRecorder v) {
        return ClassDatabase.fromJson(ActivityMain.controller.readData("widgets", v.io.ID), ClassComponentValueRecorder.class, v.io.ID);
    }

    static Dialog tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void userDialogSwitchesRecordingOnAndKeepsAFractionalInterval() {
        CustomView_valueRecorder v = add();
        v.io.storeInterval = 2500;
        Dialog d = tap(v);
        EditText interval = d.findViewById(R.id.ET_stored_time1);
        assertEquals("2.5", interval.getText().toString());
        ((CheckBox) d.findViewById(R.id.CB_rec)).setChecked(true);
        d.findViewById(R.id.IV_OK).performClick();
        assertEquals(1, stored(v).recState);
        assertEquals(2500, stored(v).storeInterval);
    }

    @Test
    public void recStatePinStartsAndStopsRecording() {
        CustomView_valueRecorder v = add();
        v.io.disabledPinMode = 1010;
        v.io.disabledPin = 6;
        ActivityMain.setPinValue(1010, 6, -1, 0, 0, 1, null);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, stored(v).recState);
        ActivityMain.setPinValue(1010, 6, -1, 0, 0, 0, null);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0, stored(v).recState);
    }
}
