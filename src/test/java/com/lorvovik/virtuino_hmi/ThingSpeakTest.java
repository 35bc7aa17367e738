/*
 * Runs the ThingSpeak server, uploader and talkback button against a ThingSpeakStandIn HTTP server
 * on a free loopback port. setUp creates a type 4 server through ActivityMain, points it at that
 * port with a short refresh time and fixed keys, and keeps the live ClassServer instance that
 * ActivityMain polls. Each test adds a widget through the activity, dismisses its opening dialog,
 * sets fields and calls setSettings. until alternates real sleeps with main-looper time, because
 * HTTP traffic runs off the main thread while the pulse runs on it. feeds and queue take snapshots
 * of the server's lists under its lock.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ThingSpeakStandIn;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The ThingSpeak server, uploader and talkback button against the stand-in in stubs/, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ThingSpeakTest extends AppTest {
    ThingSpeakStandIn standIn;
    ClassServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes it bind a free port, which is read back from server.getAddress().
        standIn = new ThingSpeakStandIn(0);
        ClassServer settings = ActivityMain.controller.getOneServer(ActivityMain.addServer(4).ID);
        settings.ipAddress = "http://127.0.0.1:" + standIn.server.getAddress().getPort();
        settings.refreshTime = 200;
        settings.thingSpeakSettings.channelID = "1001";
        settings.thingSpeakSettings.writeKey = "TSWRITE";
        settings.thingSpeakSettings.readKey = "TSREAD";
        settings.thingSpeakSettings.talkbackID = "2001";
        settings.thingSpeakSettings.talkbackKey = "TBKEY";
        // A copy read from the database is edited and saved through updateServer, and then the
        // live instance is fetched by ID.
        ActivityMain.updateServer(settings);
        server = ActivityMain.getServerByID(settings.ID);
    }

    static void press(View v) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    static void memory(int pin, double value) {
        // Writes the value with server ID -1 and pin mode 1010; the uploader fields and the
        // disable pin read these pins.
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, pin, value, 0, 0, 0));
    }

    static ClassComponentThingspeakUploaderItem field(int fieldID, int pin) {
        ClassComponentThingspeakUploaderItem item = new ClassComponentThingspeakUploaderItem();
        item.fieldID = fieldID;
        item.pin = pin;
        return item;
    }

    /** An uploader of these fields on the server, every 300 ms. */
    CustomView_thingspeakUploader uploader(ClassComponentThingspeakUploaderItem... fields) {
        CustomView_thingspeakUploader v = (CustomView_thingspeakUploader) activity.addWidget(33000);
        ShadowDialog.getLatestDialog().dismiss();
        v.io.serverID = server.ID;
        // Uploads every 300 ms, well inside the 5 s that until() waits.
        v.io.upoloadTime = 300;
        for (ClassComponentThingspeakUploaderItem f : fields) v.io.fieldsList.add(f);
        v.setSettings();
        return v;
    }

    CustomView_talkbackButton talkback(String text) {
        CustomView_talkbackButton v = (CustomView_talkbackButton) activity.addWidget(19000);
        ShadowDialog.getLatestDialog().dismiss();
        v.io.serverID = server.ID;
        v.io.defaultText = text;
        v.setSettings();
        return v;
    }

    @Test
    public void uploaderCreatesOneEntryThenUploadsOnlyWhatTheRulesAllow() throws Exception {
        memory(1, 1.5);
        memory(2, 2.25);
        // Field 1 is sent only when its value changed, so the second entry has a null field1 while
        // field2 repeats.
        ClassComponentThingspeakUploaderItem onlyIfChanged = field(1, 1);
        onlyIfChanged.uploadIfChanged = 1;
        ClassComponentThingspeakUploaderItem rounded = field(2, 2);
        // With decimal 1, the value 2.25 is sent as "2.3".
        rounded.decimal = 1;
        uploader(onlyIfChanged, rounded);
        until(() -> feeds().length() == 1);
        JSONObject first = feeds().getJSONObject(0);
        assertEquals("1.5", first.getString("field1"));
        assertEquals("2.3", first.getString("field2"));
        until(() -> feeds().length() == 2);
        JSONObject second = feeds().getJSONObject(1);
        assertTrue(second.isNull("field1"));
        assertEquals("2.3", second.getString("field2"));
    }

    @Test
    public void valueOutsideItsRangeIsNotUploaded() throws Exception {
        memory(1, 20);
        memory(2, 5);
        ClassComponentThingspeakUploaderItem ranged = field(1, 1);
        // 20 exceeds maxValue 10, so field1 is left out while the same entry still carries field2
        // as "5".
        ranged.maxValue = 10;
        uploader(ranged, field(2, 2));
        until(() -> feeds().length() == 1);
        assertTrue(feeds().getJSONObject(0).isNull("field1"));
        assertEquals("5", feeds().getJSONObject(0).getString("field2"));
    }

    @Test
    public void duplicateKeepsTheFieldsOfItsOriginal() {
        ClassComponentThingspeakUploaderItem ranged = field(3, 1);
        ranged.maxValue = 10;
        uploader(ranged);
        // The widget just added is copied, and the copy at panel index 1 must carry the same field
        // settings.
        activity.duplicateSelected();
        ClassComponentThingspeakUploaderItem copy = ((CustomView_thingspeakUploader) ActivityMain.panel.getChildAt(1)).io.fieldsList.get(0);
        assertEquals(3, copy.fieldID);
        assertEquals(1, copy.pin);
        assertEquals(10, copy.maxValue, 0);
    }

    @Test
    public void disablePinStopsUploadsAndDimsTheWidget() throws Exception {
        memory(1, 3);
        memory(9, 1);
        CustomView_thingspeakUploader v = uploader(field(1, 1));
        // Pin 9 in mode 1010 holds 1, so the uploader is disabled: after 300 ms no entry exists
        // and the background alpha is 155. Setting the pin to 0 re-enables uploads and restores
        // alpha 255.
        v.io.disabledPinMode = 1010;
        v.io.disabledPin = 9;
        v.setSettings();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        assertEquals(0, feeds().length());
        assertEquals(155, v.getBackground().getAlpha());
        memory(9, 0);
        until(() -> feeds().length() == 1);
        assertEquals(255, v.getBackground().getAlpha());
    }

    @Test
    public void talkbackWithFixedTextQueuesItEachPress() throws Exception {
        // In the default mode, each press queues defaultText once, so two presses give two
        // entries.
        CustomView_talkbackButton v = talkback("LED ON");
        press(v);
        press(v);
        until(() -> queue().size() == 2);
        assertEquals("LED ON", queue().get(0));
        assertEquals("LED ON", queue().get(1));
    }

    @Test
    public void talkbackDialogQueuesPrefixedTextAtTypedPositionAndKeepsAnEmptyTextOpen() throws Exception {
        press(talkback("FIRST"));
        until(() -> queue().size() == 1);
        CustomView_talkbackButton v = talkback("");
        // In mode 1 a press opens a dialog instead; an empty text keeps it open, and position 1
        // puts "SET 50%" ahead of the queued "FIRST", so the queue reads SET 50%, FIRST.
        v.io.mode = 1;
        v.io.prefix = "SET ";
        v.io.selectPosition = 1;
        press(v);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ET_textValue)).setText("");
        dialog.findViewById(R.id.TV_set).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.ET_textValue)).setText("50%");
        ((EditText) dialog.findViewById(R.id.ET_position)).setText("1");
        dialog.findViewById(R.id.TV_set).performClick();
        assertFalse(dialog.isShowing());
        until(() -> queue().size() == 2);
        assertEquals("SET 50%", queue().get(0));
        assertEquals("FIRST", queue().get(1));
    }

    @Test
    public void widgetsReadTheLastEntrysFields() throws Exception {
        synchronized (standIn) {
            // Seeds the channel with one entry before the widget reads; pin 3 in mode 100 is
            // expected to pick up field3's "7".
            standIn.entries.add("{\"entry_id\":1,\"field3\":\"7\"}");
        }
        CustomView_digital_output v = (CustomView_digital_output) activity.addWidget(2000);
        ShadowDialog.getLatestDialog().dismiss();
        v.io.serverID = server.ID;
        v.io.pinMode = 100;
        v.io.pin = 3;
        v.io.refreshTime = 200;
        v.setSettings();
        v.onConnect();
        until(() -> ActivityMain.getPinValue(100, 3, server.ID, v.io.unitID, v.io.functionID) == 7);
    }

    @Test
    public void wrongKeyIsRetriedThenDroppedWithTheErrorInTheLog() throws Exception {
        // Changing the key on the live server makes the upload fail with 401; the test expects
        // errorStatus 3, the command dropped from commandsBufferList, the code in errorsBuffer and
        // no entry stored.
        server.thingSpeakSettings.writeKey = "WRONG";
        ActivityMain.sendCommandToServer(new ClassCommandMini(server.ID, 100, 1, 4, 0, 0, 0));
        until(() -> server.errorStatus == 3);
        assertTrue(server.commandsBufferList.isEmpty());
        assertTrue(server.errorsBuffer.contains("401"));
        assertEquals(0, feeds().length());
    }

    @After
    public void tearDown() {
        standIn.server.stop(0);
    }

    /** Runs the pulse until the condition holds, for 5 s at the most. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of a 50 ms sleep plus 50 ms of looper time; the final assert fails when
        // the condition never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    /** The channel's entries in the stand-in. */
    JSONArray feeds() throws Exception {
        synchronized (standIn) {
            // Each entry is a JSON object string, so the list's bracketed, comma-joined toString
            // parses as a JSON array.
            return new JSONArray(standIn.entries.toString());
        }
    }

    /** The texts of the TalkBack queue in the stand-in, in order. */
    ArrayList<String> queue() {
        synchronized (standIn) {
            ArrayList<String> texts = new ArrayList<>();
            // Each queued command is a String array whose index 1 holds the text.
            for (String[] c : standIn.commands) texts.add(c[1]);
            return texts;
        }
    }
}
