/*
 * Exercises the timer, hour meter, formula, if-then and calibration widgets by writing number pins
 * (mode 1010) and text pins (mode 1011) through ActivityMain. The tests idle the looper 200 ms so
 * the widgets react, then read the outputs. set, setText and text are static so that
 * LogicTimersTest can reuse them. Duplication, server poll lists, long-press dialogs and edit-mode
 * drawing are checked through the views' fields and a recording Canvas.
 */
package com.lorvovik.virtuino_hmi;

import static com.lorvovik.virtuino_hmi.DigitalOutputTest.memory;
import static com.lorvovik.virtuino_hmi.DigitalOutputTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Timer, hour meter, formula, if-then and calibration widgets on memory pins. The tests that step
 * the timers' clock are in LogicTimersTest.
 */
@RunWith(RobolectricTestRunner.class)
public class LogicWidgetsTest extends AppTest {

    static void set(int pin, double value) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, pin, value, 0, 0, 0));
    }

    static void setText(int pin, String text) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1011, pin, text));
    }

    /**
     * Reads the text form of a mode-1011 pin from the unit that getPinValueUnit returns.
     */
    static String text(int pin) {
        return ActivityMain.getPinValueUnit(1011, pin, -1, 0, 0).text;
    }

    static void pulse() {
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    <T extends View> T add(int type) {
        // Unchecked cast to whatever view type the caller assigns to; a wrong target type fails
        // with ClassCastException at that assignment.
        @SuppressWarnings("unchecked") T v = (T) activity.addWidget(type);
        return v;
    }

    @Test
    public void everyWidgetIsDuplicated() {
        // Each widget is duplicated right after it is added, relying on the new widget being the
        // selection, so the expected list pairs every type.
        for (int type : new int[]{24000, 25000, 28000, 44000, 40000}) {
            add(type);
            activity.duplicateSelected();
        }
        ArrayList<Integer> types = new ArrayList<>();
        for (WidgetInterface w : ActivityMain.getWidgets()) types.add(w.getType());
        assertEquals(Arrays.asList(24000, 24000, 25000, 25000, 28000, 28000, 44000, 44000, 40000, 40000), types);
    }

    @Test
    public void formulaWritesResultFollowsInputsAndKeepsLastGoodFormula() {
        CustomView_function v = add(28000);     // inputs x, y, z on pins 1, 2, 3, result on pin 0
        // With x = 2 and y = 3, x*2+y gives 7; setting y to 4 gives 8.
        v.io.functionText = "x*2+y";
        v.setSettings();
        set(1, 2);
        set(2, 3);
        pulse();
        assertEquals(7, memory(0), 0);
        set(2, 4);
        pulse();
        assertEquals(8, memory(0), 0);
        // An unbalanced parenthesis: the widget keeps "x*2+y", so y = 5 gives 2*2+5 = 9.
        v.io.functionText = "x*2+(y";
        v.setSettings();
        set(2, 5);
        pulse();
        assertEquals(9, memory(0), 0);
    }

    @Test
    public void formulaPollsEachUsedServerInputEvenWhenXIsAMemoryPin() {
        CustomView_function v = add(28000);
        v.io.functionText = "x+y";
        // Only y is moved to server 1 with pin mode 1 while x stays on a memory pin and z is
        // unused, so exactly one poll command, for pin 2, is expected.
        v.io.input2ServerID = 1;
        v.io.input2PinMode = 1;
        v.setSettings();
        ArrayList<ClassCommandMini> list = v.getInfoCommandList(1, ActivityMain.PANEL_ID, System.currentTimeMillis());
        assertEquals(1, list.size());
        assertEquals(2, list.get(0).pin);
    }

    @Test
    public void ifThenFiresOnceWhenNumberCrossesAndOnEqualText() {
        CustomView_ifThen v = add(44000);
        v.io.pinMode = 1011;
        ClassCommandIfThen above = new ClassCommandIfThen();
        above.compareState = 2;     // > 10: write 1 to memory pin 1
        above.compareValue1 = 10;
        above.sendValue = 1;
        ClassCommandIfThen text = new ClassCommandIfThen();
        text.inputType = 1;         // == "open": write the text "yes" to text pin 2
        text.compareText = "open";
        text.sendValueType = 1;
        text.sendValueText = "yes";
        text.pinMode = 1011;
        text.pin = 2;
        v.io.commandsList.addAll(Arrays.asList(above, text));
        v.setSettings();
        // 5 is not above 10, so pin 1 keeps no number; 12 crosses and writes 1.
        setText(0, "5");
        pulse();
        assertEquals(ActivityMain.noNumerialValue, memory(1), 0);
        setText(0, "12");
        pulse();
        assertEquals(1, memory(1), 0);
        set(1, 0);
        setText(0, "13");
        pulse();
        assertEquals(0, memory(1), 0);
        // The text rule compares the whole reading, so "open" writes "yes".
        setText(0, "open");
        pulse();
        assertEquals("yes", text(2));
    }

    @Test
    public void ifThenIgnoresAServerInputWithNothingReceivedAfterLeavingMemoryPins() {
        CustomView_ifThen v = add(44000);
        ClassCommandIfThen anyChange = new ClassCommandIfThen();
        // Any change on the input fires the rule: 3 on pin 0 writes 1 to pin 1.
        anyChange.compareState = 8;
        anyChange.sendValue = 1;
        v.io.commandsList.add(anyChange);
        set(0, 3);
        pulse();
        assertEquals(1, memory(1), 0);
        set(1, 0);
        // Moving the input to server 1, where nothing has been received, must not count as a
        // change, so pin 1 stays 0.
        v.io.pinMode = 1;
        v.io.serverID = 1;
        v.setSettings();
        pulse();
        assertEquals(0, memory(1), 0);
    }

    @Test
    public void calibrationScalesInputAndLongPressChangesCoefficient() {
        CustomView_calibration v = add(40000);  // input pin 0, output pin 1
        // Coefficient 2 doubles input 5 to 10.
        v.io.coefficient = 2;
        v.setSettings();
        set(0, 5);
        pulse();
        assertEquals(10, memory(1), 0);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A touch that ends in cancel must not open the coefficient dialog, even after
        // longClickTime has passed.
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_CANCEL);        // the scroll view took the gesture
        ShadowLooper.idleMainLooper(v.io.longClickTime + 100, TimeUnit.MILLISECONDS);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // A down held past longClickTime opens the dialog; entering 3 gives 5*3 = 15 and saves the
        // coefficient in the widget's stored JSON.
        touch(v, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(v.io.longClickTime + 100, TimeUnit.MILLISECONDS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(15, memory(1), 0);
        assertTrue(ActivityMain.controller.readData("widgets", v.io.ID).contains("\"coefficient\":3.0"));
    }

    @Test
    public void calibrationInEditModeDrawsNoServerIconAndRedFrameWhenSelected() {
        CustomView_calibration v = add(40000);
        ActivityMain.editMode = true;
        ArrayList<Object> drawn = new ArrayList<>();
        // Records the drawn bitmaps and line colors: in edit mode the no-server bitmap comes
        // first, then the four red lines of the selection frame.
        v.onDraw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }

            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                drawn.add(paint.getColor());
            }
        });
        assertEquals(Arrays.asList(v.bitmap_no_server, Color.RED, Color.RED, Color.RED, Color.RED), drawn);
    }
}
