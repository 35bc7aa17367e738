/*
 * Tests the value recorder widget: its settings dialog, where the store interval is kept in
 * milliseconds but shown in seconds, and its recording into a file database under
 * ActivityMain.charts_folder, paced by the simulated main-looper clock. add dismisses the settings
 * dialog that addWidget opens and lets the widget be laid out so touches reach it; tap then
 * returns whichever dialog a tap opened. stored reads the widget's saved JSON back, so asserts see
 * what was persisted rather than the live fields. switchByDialog switches recording on or off by
 * ticking CB_rec and pressing OK.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ValueRecorderTest extends AppTest {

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
    public void userDialogShowsAndKeepsAFractionalInterval() {
        CustomView_valueRecorder v = add();
        // 2500 ms is shown as "2.5" and saved back as 2500, so the fraction of a second survives
        // the dialog.
        v.io.storeInterval = 2500;
        Dialog d = tap(v);
        EditText interval = d.findViewById(R.id.ET_stored_time1);
        assertEquals("2.5", interval.getText().toString());
        d.findViewById(R.id.IV_OK).performClick();
        assertEquals(2500, stored(v).storeInterval);
    }

    static void switchByDialog(CustomView_valueRecorder v, boolean on) {
        Dialog d = tap(v);
        ((CheckBox) d.findViewById(R.id.CB_rec)).setChecked(on);
        d.findViewById(R.id.IV_OK).performClick();
    }

    @Test
    public void recordsBothPinsOfItsServerEveryIntervalUntilSwitchedOffOrItsPinLeavesTheStartValue() {
        ClassServer server = ActivityMain.addServer(2);     // Modbus: its pins are register addresses
        // Pins 1 and 2 of the server hold 21.5 and 40; the memory pin 1 value must not be
        // recorded.
        ActivityMain.setPinValue(0, 1, server.ID, 1, 3, 21.5, null);
        ActivityMain.setPinValue(0, 2, server.ID, 1, 3, 40, null);
        ActivityMain.setPinValue(1010, 1, -1, 0, 0, 99, null);     // a memory pin: not the server's
        CustomView_valueRecorder v = add();
        v.io.serverID = server.ID;
        v.io.storeInterval = 1000;
        v.io.filename = "rec.db";
        // Memory pin 6 later starts recording again by moving to 1.
        v.io.disabledPinMode = 1010;
        v.io.disabledPin = 6;
        // Opens the file the recorder writes, so the test counts rows as they are stored.
        ClassDatabaseStat file = new ClassDatabaseStat(activity, new File(ActivityMain.charts_folder, "rec.db").getAbsolutePath());

        switchByDialog(v, true);
        // Switching on through the dialog is saved as recState 1.
        assertEquals(1, stored(v).recState);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ArrayList<ClassStatUnit> rows = file.getAllStat();
        // 200 ms in, one sample has been taken: one row for each of the server's two pins, with
        // the pin in sID.
        assertEquals(2, rows.size());
        double[][] pinValue = {{rows.get(0).sID, rows.get(0).value}, {rows.get(1).sID, rows.get(1).value}};
        // Rows come back in no set order, so they are sorted by pin before comparing.
        Arrays.sort(pinValue, (a, b) -> Double.compare(a[0], b[0]));
        assertTrue(Arrays.deepEquals(new double[][]{{1, 21.5}, {2, 40}}, pinValue));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // One interval later a second sample adds two rows: 4.
        assertEquals(4, file.getValuesCount());

        switchByDialog(v, false);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // Switched off, no rows are added in 2 s.
        assertEquals(4, file.getValuesCount());

        ActivityMain.setPinValue(1010, 6, -1, 0, 0, 1, null);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Pin 6 moving to 1 restarts recording: a sample at once and one after the 1000 ms
        // interval, 4 more rows.
        assertEquals(8, file.getValuesCount());
        ActivityMain.setPinValue(1010, 6, -1, 0, 0, ActivityMain.noNumerialValue, null);   // then a reading with no number
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ActivityMain.setPinValue(1010, 6, -1, 0, 0, 0, null);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // After pin 6 goes to 0, recState is 0 and no sample is added in the next 2 s.
        assertEquals(0, stored(v).recState);
        assertEquals(8, file.getValuesCount());
    }
}
