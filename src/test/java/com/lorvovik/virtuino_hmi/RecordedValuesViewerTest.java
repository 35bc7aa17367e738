package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** ClassDatabaseStat on a real file, the viewer button and ActivityValueViewer. */
@RunWith(RobolectricTestRunner.class)
public class RecordedValuesViewerTest extends AppTest {
    /**
     * Rounds the current time down to a multiple of 600000 ms and steps ten such buckets back, so
     * every stored time lies in the past.
     */
    static final long T = (System.currentTimeMillis() / 600000 - 10) * 600000;   // a past 10-minute bucket

    ClassDatabaseStat file(String name, double... values) {
        ClassDatabaseStat db = new ClassDatabaseStat(activity, new File(ActivityMain.charts_folder, name).getAbsolutePath());
        // Value i is stamped T + i*240000 ms, so the last value given is the newest.
        for (int i = 0; i < values.length; i++) db.insertStatUnit(new ClassStatUnit(3, values[i], T + i * 240000L), false);
        return db;
    }

    CustomView_recordedValuesViewerFile addViewer(String filename, int enableLoadFile) {
        CustomView_recordedValuesViewerFile v = (CustomView_recordedValuesViewerFile) activity.addWidget(31000);
        // Dismisses the latest dialog right after the widget is added, so later getLatestDialog
        // calls see only the viewer's dialogs.
        ShadowDialog.getLatestDialog().dismiss();
        v.io.filename = filename;
        v.io.enableLoadFile = enableLoadFile;
        // Number pin 4 is the disable pin that the last test writes.
        v.io.disabledPinMode = 1010;
        v.io.disabledPin = 4;
        v.setSettings();
        ShadowLooper.idleMainLooper();   // lays the widget out
        return v;
    }

    static void tap(View v) {
        // Down and up at 5,5 with event times of 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static String[] row(ActivityValueViewer viewer, int i) {
        ListView list = viewer.findViewById(R.id.LV_values);
        // Builds the row straight from the adapter, with no layout pass, and returns its date-time
        // text and value text.
        View row = list.getAdapter().getView(i, null, list);
        return new String[]{((TextView) row.findViewById(R.id.TV_value1)).getText().toString(),
                ((TextView) row.findViewById(R.id.TV_value2)).getText().toString()};
    }

    @Test
    public void buttonOpensViewerListingTheFileNewestFirstAndAnotherFileCanBeLoaded() {
        file("a.db", 1.5, 2.25).close();
        file("b.db", 7).close();
        // The tap starts ActivityValueViewer, and the started intent is taken from the shadow.
        tap(addViewer("a.db", 1));
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("a.db", intent.getStringExtra("FILENAME"));
        ActivityValueViewer viewer = Robolectric.buildActivity(ActivityValueViewer.class, intent).setup().get();

        ListView list = viewer.findViewById(R.id.LV_values);
        assertEquals(2, list.getAdapter().getCount());
        // The newest value is the second one, at T + 240000, shown first with date and time joined
        // by two spaces.
        long newest = T + 240000;
        assertEquals(ActivityMain.TheDateFormat.format(newest) + "  " + ActivityMain.timeWithSecsFormat.format(newest), row(viewer, 0)[0]);
        assertEquals("2.25", row(viewer, 0)[1]);
        assertEquals("1.5", row(viewer, 1)[1]);

        // The load button opens a file list; b.db is found by name rather than assumed to be at a
        // given index.
        viewer.findViewById(R.id.BT_load).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView files = pick.getListView();
        int b = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) if (files.getAdapter().getItem(i).equals("b.db")) b = i;
        Shadows.shadowOf(pick).clickOnItem(b);
        assertEquals("b.db", ((TextView) viewer.findViewById(R.id.TV_filename)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("7", row(viewer, 0)[1]);
    }

    @Test
    public void downloadFromTheUbidotsStandInReplacesTheShownFilesValues() throws Exception {
        UbidotsTest.startStandIn();
        try {
            String variable = UbidotsTest.newVariable();
            UbidotsTest.post(variable, 3);
            UbidotsTest.post(variable, 4);
            // Posts 3 and then 4 to a new variable and sets up a server for it; u.db holds only
            // 99, so the replacement is visible.
            UbidotsTest.server(UbidotsTest.TOKEN, UbidotsTest.address, 60000, variable);
            file("u.db", 99).close();
            Intent intent = new Intent(activity, ActivityValueViewer.class).putExtra("FILENAME", "u.db").putExtra("ENABLE_LOAD_FILE", 1);
            ActivityValueViewer viewer = Robolectric.buildActivity(ActivityValueViewer.class, intent).setup().get();
            viewer.findViewById(R.id.BT_download).performClick();
            Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            ListView list = viewer.findViewById(R.id.LV_values);
            // Picks the first entry of the download dialog, then waits until the two downloaded
            // values have replaced the single 99.
            UbidotsTest.waitFor(() -> list.getAdapter().getCount() == 2);
            assertEquals("4", row(viewer, 0)[1]);
            assertEquals("3", row(viewer, 1)[1]);
        } finally {
            UbidotsTest.stopStandIn();
        }
    }

    @Test
    public void withoutLoadPermissionLoadAndDownloadAreHidden() {
        tap(addViewer("a.db", 0));
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // With load permission 0 the intent carries no ENABLE_LOAD_FILE extra, so the default -1
        // comes back, and the viewer hides both buttons.
        assertEquals(-1, intent.getIntExtra("ENABLE_LOAD_FILE", -1));
        ActivityValueViewer viewer = Robolectric.buildActivity(ActivityValueViewer.class, intent).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.BT_load).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.BT_download).getVisibility());
    }

    @Test
    public void disablePinDimsTheButtonAndBlocksTheViewer() {
        CustomView_recordedValuesViewerFile v = addViewer("a.db", 1);
        // Writes 1 to the disable pin directly through setPinValue; 300 ms later the background
        // alpha is 155 and a tap starts nothing, while writing 0 restores 255.
        ActivityMain.setPinValue(1010, 4, -1, 0, 0, 1, null);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(155, v.getBackground().getAlpha());
        tap(v);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        ActivityMain.setPinValue(1010, 4, -1, 0, 0, 0, null);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(255, v.getBackground().getAlpha());
    }
}
