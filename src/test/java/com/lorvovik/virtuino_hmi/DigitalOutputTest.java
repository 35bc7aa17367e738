/*
 * Robolectric tests of the digital output widget, type 2000, which writes valueON 7 or valueOFF 2
 * to memory pin 3 and shows images from ClassImages.buttons. Touches are dispatched straight to
 * the view, and the resource id of its background tells which image is shown. Further tests cover
 * following a pin's value, dragging with grid snap in edit mode, duplicate and delete across a
 * restart, and saving the project to a second database file.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DigitalOutputTest extends AppTest {

    /**
     * The io is written back to the database so reloads and copies see pin 3, the given type and
     * these two values.
     */
    CustomView_digital_output add(int type) {
        CustomView_digital_output v = (CustomView_digital_output) activity.addWidget(2000);
        v.io.pin = 3;
        v.io.type = type;
        v.io.valueON = 7;
        v.io.valueOFF = 2;
        v.setSettings();
        ActivityMain.controller.updateWidget(v.io.ID, v.io);
        return v;
    }

    static void touch(View v, int action) {
        // Both timestamps are now, and the point (10,10) lies inside the view.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    static double memory(int pin) {
        // Reads mode 1010 on server -1, the memory pin the widget writes.
        return ActivityMain.getPinValue(1010, pin, -1, 0, 0);
    }

    int backgroundResource(View v) {
        // The shadow records which drawable resource built the background, which identifies the
        // image shown.
        return Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void toggleWritesOnThenOffAndShowsPushedImageWhileOn() {
        CustomView_digital_output v = add(0);
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
        assertEquals(7, memory(3), 0);
        assertEquals(ClassImages.buttons[0][2].intValue(), backgroundResource(v));
        // buttons[0][2] is still shown after the looper runs, so the pushed image lasts while the
        // toggle is on.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(ClassImages.buttons[0][2].intValue(), backgroundResource(v));
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
        assertEquals(2, memory(3), 0);
        assertEquals(ClassImages.buttons[0][1].intValue(), backgroundResource(v));
    }

    @Test
    public void pushSendsOnWhilePressedAndOffOnRelease() {
        CustomView_digital_output v = add(1);
        touch(v, MotionEvent.ACTION_DOWN);
        assertEquals(7, memory(3), 0);
        touch(v, MotionEvent.ACTION_UP);
        assertEquals(2, memory(3), 0);
    }

    @Test
    public void followsPinAndKeepsStateWhenPinHasNoNumber() {
        CustomView_digital_output v = add(0);
        // The widget now follows mode 1011 pin 3: 7 shows pushed, text with no number keeps the
        // state, and 0, now valueOFF, shows released.
        v.io.pinMode = 1011;
        v.io.valueOFF = 0;
        v.setSettings();
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1011, 3, "7"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(ClassImages.buttons[0][2].intValue(), backgroundResource(v));
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1011, 3, "no number"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(ClassImages.buttons[0][2].intValue(), backgroundResource(v));
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1011, 3, "0"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(ClassImages.buttons[0][1].intValue(), backgroundResource(v));
    }

    @Test
    public void dragInEditModeSnapsToGridAndIsStored() throws InterruptedException {
        CustomView_digital_output v = add(0);
        ActivityMain.editMode = true;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 400 ms is past the 300 ms move delay.
        Thread.sleep(400);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 57, 33, 0));
        ShadowLooper.idleMainLooper();
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 57, 33, 0));
        assertEquals(50, v.getX(), 0);
        assertEquals(30, v.getY(), 0);
        // Reads the widget's row from the widgets table by id to confirm the snapped position was
        // stored.
        ClassComponentDigitalOutput stored = ClassDatabase.fromJson(ActivityMain.controller.readData("widgets", v.io.ID), ClassComponentDigitalOutput.class, v.io.ID);
        assertEquals(50, stored.x, 0);
        assertEquals(30, stored.y, 0);
    }

    @Test
    public void duplicateAndDeleteSurviveRestart() {
        add(1);
        ActivityMain.editMode = true;
        activity.duplicateSelected();
        assertEquals(2, ActivityMain.panel.getChildCount());
        // Deleting index 0 leaves one widget, whose type and valueON must match what add stored
        // after the restart.
        ActivityMain.selectedView = 0;
        activity.deleteSelected();
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(1, ActivityMain.panel.getChildCount());
        CustomView_digital_output copy = (CustomView_digital_output) ActivityMain.panel.getChildAt(0);
        assertEquals(1, copy.io.type);
        assertEquals(7, copy.io.valueON, 0);
    }

    @Test
    public void saveProjectAsWritesEveryWidget() {
        add(3);
        activity.saveProjectAs("copy.db");
        activity.saveProjectAs("copy.db");     // saved again under the same name: not appended
        ClassDatabase copy = new ClassDatabase(activity, "copy.db");
        // getWidgetRows returns string arrays whose third entry holds the widget JSON, checked
        // here for type 3.
        assertEquals(1, copy.getWidgetRows(ActivityMain.PANEL_ID).size());
        assertTrue(copy.getWidgetRows(ActivityMain.PANEL_ID).get(0)[2].contains("\"type\":3"));
    }
}
