/*
 * Tests the app's Ubidots server class, the digital output, the text display, the uploader widget
 * and the Servers menu against a separate Java process running stubs/UbidotsStandIn.java on a
 * loopback port. That process is started once before the tests and destroyed after them; the test
 * reaches it directly through request, history and post, while the app reaches it over real HTTP
 * from its own threads. waitFor and runFor therefore alternate short real sleeps with advancing
 * the Robolectric main looper, so both the network replies and the app's pulse get to run. Every
 * test asks newVariable for a fresh variable name, so values left in the shared process by other
 * tests are not counted.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The Ubidots server and uploader against the stand-in (stubs/UbidotsStandIn.java) on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class UbidotsTest extends AppTest {
    /**
     * Given to the process as its accepted token; the same value goes into each server's
     * thingSpeakSettings.channelID, and the wrong-token test swaps in "wrong".
     */
    static final String TOKEN = "test-token";
    static Process standIn;
    static String address;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 makes the system pick a free loopback port; the socket is closed before the child
        // starts so the child can bind it.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Runs the single source file with the JVM running these tests, passing port and token;
        // redirectErrorStream merges error output so one reader sees everything.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UbidotsStandIn.java", "" + port, TOKEN)
                .redirectErrorStream(true).start();
        // Blocks until the child prints its first line, so no test sends a request before the
        // child has started.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        address = "http://127.0.0.1:" + port + "/api/v1.6";
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    /** A request of the service's API to the stand-in. */
    static String request(String method, String path, String body) throws Exception {
        // The token is appended as a query parameter, after "&" if the path already has a query:
        // "/variables/x/values/?start=0" becomes "…/values/?start=0&token=" plus TOKEN.
        HttpURLConnection c = (HttpURLConnection) new URL(address + path + (path.contains("?") ? "&" : "?") + "token=" + TOKEN).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on an error status when the body is read, so a refused request
        // fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JSONArray history(String variable) throws Exception {
        // The results array of a variable's stored values; the tests read index 0 as the newest
        // (after 6 then 7, index 0 holds 7).
        return new JSONObject(request("GET", "/variables/" + variable + "/values/?start=0", null)).getJSONArray("results");
    }

    static void post(String variable, double value) throws Exception {
        // A one-item collection body, e.g. [{"variable":"v123","value":23.5}].
        request("POST", "/collections/values/", "[{\"variable\":\"" + variable + "\",\"value\":" + value + "}]");
    }

    /** Runs the app (pulse, replies) until done, at most 10 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is in real time: 10 s of wall clock, checked before each 20 ms slice.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            runFor(20);
        }
    }

    static void runFor(long ms) throws InterruptedException {
        // Each slice sleeps 10 ms of real time for the app's network threads, then advances the
        // simulated main-looper clock by PULSE_TIME so one pulse runs, independent of the real
        // time passed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(ActivityMain.PULSE_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /** A Ubidots server made as the Servers menu makes it, with one variable per ID (pin = place). */
    static ClassServerUbidots server(String token, String ipAddress, int refreshTime, String... variableIDs) {
        // The record added with addServer(6) is read back, changed and applied with updateServer;
        // the live object from getServerByID is what the tests use.
        ClassServer settings = ActivityMain.controller.getOneServer(ActivityMain.addServer(6).ID);
        settings.ipAddress = ipAddress;
        settings.refreshTime = refreshTime;
        settings.thingSpeakSettings.channelID = token;
        // Each ID becomes a topic with label "label", the variable in topic2 and its position as
        // pin, so IDs ("other", v) give v pin 1.
        for (String id : variableIDs) {
            ClassMqttTopic t = new ClassMqttTopic();
            t.topic = "label";
            t.topic2 = id;
            t.pin = settings.mqttTopicsList.size();
            settings.mqttTopicsList.add(t);
        }
        ActivityMain.updateServer(settings);
        return (ClassServerUbidots) ActivityMain.getServerByID(settings.ID);
    }

    static String newVariable() {
        // nanoTime keeps names distinct between calls in the shared process.
        return "v" + System.nanoTime();
    }

    CustomView_digital_output output(int serverID, int pin) {
        // The widget is bound to the server's pin, applied with setSettings and then saved with
        // updateWidget.
        CustomView_digital_output v = (CustomView_digital_output) activity.addWidget(2000);
        v.io.serverID = serverID;
        v.io.pinMode = 200;
        v.io.pin = pin;
        v.setSettings();
        ActivityMain.controller.updateWidget(v.io.ID, v.io);
        return v;
    }

    static void tap(View v) {
        // A down and an up at the same time and spot make one tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void digitalOutputOnPinMode200WritesItsVariable() throws Exception {
        String variable = newVariable();
        tap(output(server(TOKEN, address.substring("http://".length()), 1000, variable).ID, 0));   // an address without its scheme
        waitFor(() -> history(variable).length() == 1);
        assertEquals(1, history(variable).getJSONObject(0).getDouble("value"), 0);
    }

    @Test
    public void valueSetInTheStandInShowsInATextDisplayAfterTheRefreshAndTheReadIsDropped() throws Exception {
        String variable = newVariable();
        post(variable, 23.5);
        // A trailing "/" on the address is accepted; the variable sits on pin 1 behind "other" on
        // pin 0.
        ClassServerUbidots server = server(TOKEN, address + "/", 60000, "other", variable);
        CustomView_textValueDisplay v = (CustomView_textValueDisplay) activity.addWidget(42000);
        v.io.serverID = server.ID;
        v.io.pinMode = 200;
        v.io.pin = 1;
        v.setSettings();
        // Waits until the pin value the server fills from its read equals the posted 23.5.
        waitFor(() -> ActivityMain.getPinValue(200, 1, server.ID, 1, 0) == 23.5);
        runFor(100);
        // After some more pulses the display has drawn the value and the answered read is no
        // longer in the command buffer.
        assertEquals("23.5", IoWidgetsTest.drawnText(v));
        assertTrue(server.commandsBufferList.isEmpty());
    }

    @Test
    public void uploaderUploadsBothPinsThenOnlyTheChangedOneAndListsThem() throws Exception {
        String first = newVariable(), second = newVariable();
        ClassServerUbidots server = server(TOKEN, address, 60000, first, second);
        CustomView_ubidotsUploader u = (CustomView_ubidotsUploader) activity.addWidget(34000);
        u.io.serverID = server.ID;
        // Items map app pins 20 and 21 to variable pins 0 and 1 (first and second), each set to
        // upload only when changed.
        u.io.upoloadTime = 200;
        for (int i = 0; i < 2; i++) {
            ClassComponentMqttUploaderItem item = new ClassComponentMqttUploaderItem();
            item.pin = 20 + i;
            item.variablePin = i;
            item.uploadIfChanged = 1;
            u.io.variableList.add(item);
        }
        u.setSettings();
        // Server ID -1 with mode 1010 sets memory pins (the mode the recorder test marks as a
        // memory pin): pin 20 to 5, pin 21 to 6.
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, 20, 5, 0, 0, 0));
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, 21, 6, 0, 0, 0));
        waitFor(() -> history(first).length() == 1 && history(second).length() == 1);
        // Only pin 21 changes (6 to 7), so after another second first still has one value and
        // second two, the newest being 7.
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, 21, 7, 0, 0, 0));
        waitFor(() -> history(second).length() == 2);
        runFor(1000);
        assertEquals(1, history(first).length());
        assertEquals(2, history(second).length());
        assertEquals(7, history(second).getJSONObject(0).getDouble("value"), 0);
        // A tap outside edit mode opens a dialog listing both uploaded items.
        tap(u);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.LV_list);
        assertEquals(2, list.getAdapter().getCount());
        // Memory pin 9 set to 1 matches disabledPinValue, so the widget is drawn at alpha 155 and
        // the change of pin 21 to 8 is not uploaded.
        u.io.disabledPinMode = 1010;            // disabled: dimmed, no more uploads
        u.io.disabledPin = 9;
        u.io.disabledPinValue = 1;
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, 9, 1, 0, 0, 0));
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, 21, 8, 0, 0, 0));
        runFor(1000);
        assertEquals(155, u.getBackground().getAlpha());
        assertEquals(2, history(second).length());
    }

    @Test
    public void uploaderEditTapOpensItsSettings() {
        CustomView_ubidotsUploader u = (CustomView_ubidotsUploader) activity.addWidget(34000);
        // addWidget opens the settings dialog; dismissing it lets the next latest dialog be the
        // one the tap opens.
        ShadowDialog.getLatestDialog().dismiss();
        ActivityMain.editMode = true;
        tap(u);
        // In edit mode a tap opens the settings form, found by its "form" tag.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.content).findViewWithTag("form"));
    }

    @Test
    public void wrongTokenGivesErrorStatusAndLogDropsTheWritesAndTheAppRuns() throws Exception {
        // A refresh of 200 with a token the process rejects.
        ClassServerUbidots server = server("wrong", address, 200, newVariable());
        output(server.ID, 0);
        ActivityMain.sendCommandToServer(new ClassCommandMini(server.ID, 200, 0, 1, 0, 0, 0));
        // After the rejection the server reports error status 3 and no write is left waiting, so
        // refused writes are dropped rather than resent.
        waitFor(() -> server.errorStatus == 3 && !server.isVariableToSendInBuffer());
        assertEquals(1, server.statusIcon);
        activity.showServerActions(server);
        // Action 1 shows the server's log, which carries the rejection text returned by the
        // process.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Authentication credentials"));
        runFor(500);
        // The activity is still running half a second later.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bufferComparesWholePinsAndDropsWhatCannotBeServed() throws Exception {
        ClassServerUbidots server = server(TOKEN, address, 60000, "a", "b");
        // The topic for pin 0 gets an empty label, so pin 0 is treated as having no variable.
        server.mqttTopicsList.get(0).topic = "";
        // Read requests for pins 10, 100 and 10 again: the duplicate 10 is merged, leaving two.
        for (int pin : new int[]{10, 100, 10}) server.addInfoCommands(new java.util.ArrayList<>(java.util.List.of(new ClassCommandMini(server.ID, 200, pin))));
        assertEquals(2, server.commandsBufferList.size());
        // Clearing pin 10 leaves "!V100=?", so pins are compared whole; a prefix match on "10"
        // would also have removed pin 100.
        server.clearInfoCommandFromBuffer(10);
        assertEquals("!V100=?", server.commandsBufferList.get(0));
        // Pin 100 has no topic, so it is dropped from the buffer instead of being returned.
        assertNull(server.getFirstInfoVariableFromBuffer());
        assertTrue(server.commandsBufferList.isEmpty());
        // Writes to pins 0, 1 and 5; only pin 1 has a labelled topic ("b"), so it alone is posted.
        for (int pin : new int[]{0, 1, 5}) ActivityMain.sendCommandToServer(new ClassCommandMini(server.ID, 200, pin, 2.5, 0, 0, 0));
        JSONArray posted = server.getSendVariablesAsJsonArray();
        assertEquals(1, posted.length());
        assertEquals("b", posted.getJSONObject(0).getString("variable"));
        assertEquals("[!V01=2.5]", server.commandsBufferList.toString());
    }

    static void clickLatest(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void okLatest() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serversMenuAddsEditsAndDeletesWithConfirmation() {
        // Opens the Servers menu, confirms, picks item 0 and confirms again, which adds a server.
        shadowOf(activity).clickMenuItem(R.id.menu_servers);
        okLatest();
        clickLatest(0);
        okLatest();
        // A new ActivityMain is built before checking, so the server has to come back from the
        // app's state rather than from the old activity.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(1, ActivityMain.serversList.size());
        ClassServer server = ActivityMain.serversList.get(0);
        assertTrue(server instanceof ClassServerUbidots);

        ClassMqttTopic topic = new ClassMqttTopic();
        topic.pin = 5;
        server.mqttTopicsList.add(topic);
        // A topic on pin 5 is written straight to the database, bypassing the menu.
        ActivityMain.controller.updateServer(server.ID, server);
        shadowOf(activity).clickMenuItem(R.id.menu_servers);
        // Server 0, then action 0, then OK edits and saves the server; the only topic comes back
        // on pin 0, so saving renumbers topic pins to their positions.
        clickLatest(0);
        clickLatest(0);
        okLatest();
        assertEquals(0, ActivityMain.getServerByID(server.ID).mqttTopicsList.get(0).pin);

        // A widget bound to the server, so the delete below must unbind it.
        CustomView_digital_output v = output(server.ID, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_servers);
        clickLatest(0);
        // Action 2 deletes, after confirmation.
        clickLatest(2);
        okLatest();
        assertTrue(ActivityMain.serversList.isEmpty());
        assertNull(ActivityMain.controller.getOneServer(server.ID));
        // The bound widget falls back to server ID -1, in memory and in its stored JSON.
        assertEquals(-1, v.io.serverID);
        assertTrue(ActivityMain.controller.readData("widgets", v.io.ID).contains("\"serverID\":-1"));
    }
}
