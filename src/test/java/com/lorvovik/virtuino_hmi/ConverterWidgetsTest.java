/*
 * Robolectric tests that add converter widgets to a freshly started panel, set their io fields
 * directly or through the settings dialog, then write text to memory pins with sendCommandToServer
 * and read the resulting pins back. Each write idles the main looper for half a second so that
 * posted work runs before the assertions. Later tests check polling after a reconnect, label
 * centring, and that dragged, duplicated, deleted and reordered widgets come back identical after
 * the activity is recreated.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Text converter, text script, JSON converter, date converter and value table, on memory pins. */
@RunWith(RobolectricTestRunner.class)
public class ConverterWidgetsTest extends AppTest {
    /**
     * Type codes passed to addWidget, in order: text converter, text script, JSON converter, date
     * converter, value table.
     */
    static final int[] TYPES = {48000, 45000, 47000, 46000, 29000};

    static void write(int pinMode, int pin, String text) {
        // Server id -1 matches the id that pin() reads with.
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, pinMode, pin, text));
        // Advancing the looper half a second runs what the write posted, so results can be
        // asserted right after.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    static ClassValueUnit pin(int pinMode, int pin) {
        // Returns the stored unit whose value, text and date fields the tests compare.
        return ActivityMain.getPinValueUnit(pinMode, pin, -1, 0, 0);
    }

    @Test
    public void textConverterCutsEachPieceToItsPin() {
        activity.addWidget(48000);
        AlertDialog form = SettingsFormTest.dialog();
        SettingsFormTest.input(form, "pinMode").setText("1011");
        LinearLayout rows = SettingsFormTest.rows(form, "variables");
        for (String[] p : new String[][]{{"T=", " ", "1"}, {"H=", " hPa", "2"}}) {  // suffixes typed with their spaces
            // The last child of the rows list adds a row; the first child of the new row, now
            // second from last, opens its item dialog.
            rows.getChildAt(rows.getChildCount() - 1).performClick();
            ((LinearLayout) rows.getChildAt(rows.getChildCount() - 2)).getChildAt(0).performClick();
            AlertDialog item = SettingsFormTest.dialog();
            SettingsFormTest.input(item, "prefix").setText(p[0]);
            SettingsFormTest.input(item, "suffix").setText(p[1]);
            SettingsFormTest.input(item, "pin").setText(p[2]);
            item.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0, pin(1010, 1).date);     // nothing is written before the first reading
        // T= up to the space gives 21.5 on pin 1; H= up to " hPa" gives 1013 on pin 2.
        write(1011, 0, "T=21.5 H=1013 hPa");
        assertEquals(21.5, pin(1010, 1).value, 0);
        assertEquals(1013, pin(1010, 2).value, 0);
        // Pin 1 takes 19 from between T= and the following space, while pin 2 finds no H= at all.
        write(1011, 0, "T=19 hPa");
        assertEquals(19, pin(1010, 1).value, 0);
        assertEquals("", pin(1010, 2).text);    // its prefix is absent
    }

    @Test
    public void textScriptWritesOnChangeUnlessDisabled() {
        // The script's #value1 is replaced by the first input's value rounded to its decimals, and
        // the result is written as text to pin 6 of mode 1011.
        CustomView_textScript v = (CustomView_textScript) activity.addWidget(45000);
        v.io.script = "Temp #value1 C";
        v.io.pinMode = 1011;
        v.io.pin = 6;
        ClassInputTextScriptVariables input = new ClassInputTextScriptVariables();
        input.pin = 5;
        input.decimals = 1;
        v.io.inputList.add(input);
        v.io.disabledPinMode = 1010;
        v.io.disabledPin = 7;
        v.setSettings();
        // 21.456 with 1 decimal gives 21.5.
        write(1010, 5, "21.456");
        assertEquals("Temp 21.5 C", pin(1011, 6).text);
        long date = pin(1011, 6).date;
        // The same input again; the unchanged date shows nothing was rewritten.
        write(1010, 5, "21.456");
        assertEquals(date, pin(1011, 6).date);
        write(1010, 5, "22");
        // 22 with one decimal prints as 22.0.
        assertEquals("Temp 22.0 C", pin(1011, 6).text);
        // A 1 on the disabled pin stops updates, so 23 leaves the old text.
        write(1010, 7, "1");
        write(1010, 5, "23");
        assertEquals("Temp 22.0 C", pin(1011, 6).text);
    }

    /**
     * Adds a JSON converter on input mode 1011 with one variable read at valuePath and, when it is
     * not empty, at datePath; results are read from pin(1010, 1).
     */
    void jsonConverter(String valuePath, String datePath) {
        CustomView_jsonConverter v = (CustomView_jsonConverter) activity.addWidget(47000);
        v.io.pinMode = 1011;
        ClassMqttTopic_extraJsonVariables item = new ClassMqttTopic_extraJsonVariables();
        item.jsonValuePath = valuePath;
        item.jsonDatePath = datePath;
        v.io.jsonVariables.add(item);
        v.setSettings();
    }

    @Test
    public void jsonConverterWritesValueAtPathAndNothingForInvalidJson() {
        // The path a/b selects b inside a, so the string "7" becomes the value 7.
        jsonConverter("a/b", "");
        write(1011, 0, "{\"a\":{\"b\":\"7\"}}");
        assertEquals(7, pin(1010, 1).value, 0);
        long date = pin(1010, 1).date;
        // Truncated JSON leaves the output's date unchanged, so nothing was written.
        write(1011, 0, "{\"a\":");
        assertEquals(date, pin(1010, 1).date);
    }

    @Test
    public void jsonConverterWithDatePathSendsValueOnce() {
        jsonConverter("v", "t");
        // A date in the future makes each write add exactly 1 to it.
        long future = 1L << 50;
        ActivityMain.pinValues.put(ActivityMain.pinKey(1010, 1, -1, 0, 0), new ClassValueUnit(0, future));
        write(1011, 0, "{\"v\":\"3\",\"t\":\"2026-12-17T10:30:00\"}");
        assertEquals(3, pin(1010, 1).value, 0);
        // One write raised the date by exactly one, so the value was sent once.
        assertEquals(future + 1, pin(1010, 1).date);
    }

    @Test
    public void dateConverterWritesMillisecondsOrAnotherPattern() {
        CustomView_dateConverter v = (CustomView_dateConverter) activity.addWidget(46000);
        v.io.pinMode = 1011;
        // Input type 100 reads the text with inTimeFormat; output type 1 writes a millisecond
        // count.
        v.io.inTimeType = 100;
        v.io.inTimeFormat = "yyyy-MM-dd HH:mm:ss";
        v.io.outTimeType = 1;
        v.setSettings();
        write(1011, 0, "2026-12-17 10:30:00");
        assertEquals(1797503400000L, pin(1010, 1).value, 0);
        // Output type 100 formats the same moment with outTimeFormat and writes it as text.
        v.io.outTimeType = 100;
        v.io.outTimeFormat = "dd/MM/yyyy HH:mm";
        v.setSettings();
        write(1011, 0, "2026-12-17 10:30:00");
        assertEquals("17/12/2026 10:30", pin(1010, 1).text);
    }

    /**
     * Takes flat pairs of input and output and adds one table row per pair, so it needs an even
     * count.
     */
    CustomView_valueTable table(double... rows) {
        CustomView_valueTable v = (CustomView_valueTable) activity.addWidget(29000);
        for (int i = 0; i < rows.length; i += 2) {
            ClassValueTableItem item = new ClassValueTableItem();
            item.value1 = rows[i];
            item.value2 = rows[i + 1];
            v.io.valuesList.add(item);
        }
        v.setSettings();
        return v;
    }

    @Test
    public void valueTableInterpolatesAndExtrapolates() {
        // Rows (0,0) and (10,100): 5.5 lies between them and maps to 55; 15 lies past the last row
        // and the same slope carries it to 150.
        table(0, 0, 10, 100);
        write(1010, 0, "5.5");
        assertEquals(55, pin(1010, 1).value, 0);
        write(1010, 0, "15");
        assertEquals(150, pin(1010, 1).value, 0);
    }

    @Test
    public void valueTableWithOneRowGivesItsOutputAndEmptyGivesZero() {
        CustomView_valueTable v = table(3, 7);
        write(1010, 0, "2");
        assertEquals(7, pin(1010, 1).value, 0);
        // The list is cleared without calling setSettings, so the 0 below shows that the table is
        // read afresh on each write.
        v.io.valuesList.clear();
        write(1010, 0, "4");
        assertEquals(0, pin(1010, 1).value, 0);
    }

    @Test
    public void valueTableRescalesIconFromOriginal() {
        CustomView_valueTable v = table();
        // Shrinking and then enlarging checks that the icon is scaled again from the resource and
        // not from the small copy; at sizeX 400 it is expected at 100 by 100.
        v.io.sizeX = 40;
        v.setSettings();
        v.io.sizeX = 400;
        v.setSettings();
        Bitmap original = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_server_error);
        assertTrue(v.bitmap_no_server.sameAs(Bitmap.createScaledBitmap(original, 100, 100, false)));
    }

    @Test
    public void textScriptPollsOnceAgainAfterReconnect() {
        CustomView_textScript v = (CustomView_textScript) activity.addWidget(45000);
        v.io.serverID = 3;
        // With this negative refresh time and an input on server 3, the first poll returns
        // commands and a later one none, until onConnect allows one more.
        v.io.refreshTime = -2000;
        ClassInputTextScriptVariables input = new ClassInputTextScriptVariables();
        input.serverID = 3;
        input.pinMode = 100;
        v.io.inputList.add(input);
        v.setSettings();
        assertNotNull(v.getInfoCommandList(3, 0, 1000));
        assertNull(v.getInfoCommandList(3, 0, 5000));
        v.onConnect();
        assertNotNull(v.getInfoCommandList(3, 0, 6000));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void labelsAreCentredAtTheirOwnSize() {
        CustomView_textScript v = (CustomView_textScript) activity.addWidget(45000);
        v.io.sizeX = 240;
        v.setSettings();
        Paint p = new Paint();
        p.setTextSize(26);
        // The expected baseline centres the glyphs on y 40; ascent is negative, so the baseline
        // lies below 40.
        assertEquals(40 - (int) ((p.descent() + p.ascent()) / 2), v.textY);
        CustomView_ifThen ifThen = (CustomView_ifThen) activity.addWidget(44000);
        // The if-then widget uses text a third of its height, centred at half height.
        int dy = (int) ifThen.io.sizeY;
        p.setTextSize(dy / 3);
        assertEquals(dy / 2 - (int) ((p.descent() + p.ascent()) / 2), ifThen.textY);
    }

    static ArrayList<Integer> panelTypes() {
        // Lists widget types in panel order so the order can be compared across a restart.
        ArrayList<Integer> list = new ArrayList<>();
        for (WidgetInterface w : ActivityMain.getWidgets()) list.add(w.getType());
        return list;
    }

    @Test
    public void eachWidgetIsDraggedDuplicatedDeletedOrderedAndReloaded() throws InterruptedException {
        // In edit mode, touches move widgets instead of operating them.
        ActivityMain.editMode = true;
        for (int type : TYPES) {
            View v = activity.addWidget(type);
            long down = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // Waiting past the 300 ms startMoveDelay lets the move count as a drag.
            Thread.sleep(350);
            // (57,33) snaps to (50,30), where every widget is checked after the reload.
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 57, 33, 0));
            ShadowLooper.idleMainLooper();
            v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 57, 33, 0));
            // Each widget is duplicated right away, so five types give ten widgets.
            activity.duplicateSelected();
        }
        ActivityMain.selectedView = 0;
        // Deleting index 0 leaves nine; moving index 0 one place on puts the text script first.
        activity.deleteSelected();
        ActivityMain.selectedView = 0;
        activity.moveSelected(1);
        ArrayList<Integer> types = panelTypes();
        assertEquals(9, types.size());
        assertEquals(45000, (int) types.get(0));
        // The activity is destroyed and rebuilt so the panel is reloaded from the database.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(types, panelTypes());
        for (int i = 0; i < 9; i++) {
            View w = ActivityMain.panel.getChildAt(i);
            assertEquals(50, w.getX(), 0);
            assertEquals(30, w.getY(), 0);
        }
    }
}
