/*
 * Drives the LED, text value display and button group widgets through the activity that AppTest
 * sets up. The helpers write and read pins through ActivityMain's command and pin-value calls.
 * They move Robolectric's main looper so the app's pulse reacts, and they feed touches and dialog
 * answers as a user would. Results are read from what the views expose: background resource and
 * alpha, visibility, text drawn onto a recording canvas, the selected item, and rows stored
 * through ActivityMain.controller. ActivityMain.editMode is static, so the LED test sets it back
 * to false after using it.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The LED, text value display and button group widgets in run mode on memory pins. */
@RunWith(RobolectricTestRunner.class)
public class IoWidgetsTest extends AppTest {

    /**
     * Sends a command with server ID -1 and pin mode 1010, the same pair read() passes to
     * getPinValue, so a value written here is the one read back.
     */
    static void write(int pin, double value) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1010, pin, value, 0, 0, 0));
    }

    static double read(int pin) {
        return ActivityMain.getPinValue(1010, pin, -1, 0, 0);
    }

    /**
     * Moves the looper clock on 300 ms so that delayed posts due within that time, such as the
     * app's pulse, run before the next assert.
     */
    static void pulse() {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds an event at x=10 with the given y, dispatches it and then idles the looper, so
     * handlers posted by the touch run before this returns.
     */
    static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Down and up at the same point, with no looper time passing between them.
     */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10);
        touch(v, MotionEvent.ACTION_UP, 10);
    }

    /** Types into the latest dialog's field and presses OK. */
    static void answer(String text) {
        // Takes the most recent dialog, so it must be called after the dialog to answer is
        // showing; the cast fails with ClassCastException if that dialog's view is not an
        // EditText.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets anything the OK handler posts, such as a follow-up value dialog, appear
        // before the next answer call.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The Canvas subclass records every string the view draws into a 100x40 bitmap and returns the
     * first; it throws IndexOutOfBoundsException if the view drew no text.
     */
    static String drawnText(View v) {
        ArrayList<String> texts = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts.get(0);
    }

    /**
     * The resource ID the shadow noted when the background drawable was built, compared against
     * ClassImages.leds entries.
     */
    static int backgroundResource(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * Adds a type 38000 widget with three items whose valueON is 10, 20 and 30, each stored
     * through the controller and referenced by the returned ID, on pin 6; setSettings runs only
     * after the items and pin are in place.
     */
    CustomView_buttonGroup addGroup() {
        CustomView_buttonGroup v = (CustomView_buttonGroup) activity.addWidget(38000);
        for (int i = 1; i <= 3; i++) {
            ClassButtonGroupActionItem item = new ClassButtonGroupActionItem();
            item.valueON = i * 10;
            v.io.buttonsIDList.add((int) ActivityMain.controller.insertButtonGroupItem(item));
        }
        v.io.pin = 6;
        v.setSettings();
        return v;
    }

    @Test
    public void ledShowsOnOffAndHiddenAndFiresItsCommands() {
        CustomView_digital_input v = (CustomView_digital_input) activity.addWidget(1000);
        v.io.pin = 1;
        ClassLedState off = v.io.ledStatesList.get(1);
        off.compareType = 6;            // in [10, 20]
        off.compareValue1 = 10;
        off.compareValue2 = 20;
        v.io.ledStatesList.get(2).compareValue1 = 5;
        // onSet writes 77 to pin 9 once value 1 gives the ON image; offAdd has compareState 1 and
        // valueSetState 1 and, at the OFF state, raises pin 8 by 5 with limitUp 10.
        ClassCommand onSet = new ClassCommand();
        onSet.pin = 9;
        onSet.commandValue = 77;
        ClassCommand offAdd = new ClassCommand();
        offAdd.compareState = 1;
        offAdd.valueSetState = 1;
        offAdd.pin = 8;
        offAdd.commandValue = 5;
        offAdd.limitUp = 10;
        v.io.commandsList.addAll(Arrays.asList(onSet, offAdd));
        v.setSettings();
        // Pin 8 is seeded before any state change; value 1 must leave it at 8, so only the OFF
        // command changes it.
        write(8, 8);

        write(1, 1);
        pulse();
        // Value 1 shows leds[0][2] and fires only onSet.
        assertEquals(ClassImages.leds[0][2].intValue(), backgroundResource(v));
        assertEquals(77, read(9), 0);
        assertEquals(8, read(8), 0);
        write(1, 15);
        pulse();
        assertEquals(ClassImages.leds[0][1].intValue(), backgroundResource(v));
        assertEquals(10, read(8), 0);   // 8 + 5, capped at limitUp
        write(1, 5);
        pulse();
        // Value 5 matches the state whose compareValue1 was set to 5, and that state hides the
        // LED.
        assertEquals(View.INVISIBLE, v.getVisibility());
        ActivityMain.editMode = true;           // hidden by its state, yet shown in edit mode
        // Going to 1 and back to 5 makes the state change again while edit mode is on.
        write(1, 1);
        pulse();
        write(1, 5);
        pulse();
        assertEquals(View.VISIBLE, v.getVisibility());
        ActivityMain.editMode = false;

        // A second LED with nothing configured; only its background alpha is checked, at the end.
        CustomView_digital_input undefined = (CustomView_digital_input) activity.addWidget(1000);
        pulse();
        v.io.hidePinMode = 1010;                // hidden by its hide pin, a change fires the commands once
        v.io.hidePin = 7;
        v.io.hideValue = 1;
        // Hide pin 7 gets the hideValue 1 and pin 8 is reset to 0 as the value moves to the OFF
        // state; after two pulses pin 8 is 0 + 5 = 5, not 10, so the commands ran once.
        write(7, 1);
        write(8, 0);
        write(1, 15);
        pulse();
        pulse();
        assertEquals(5, read(8), 0);
        assertEquals(155, undefined.getBackground().getAlpha());   // v's OFF image at 255 is its own
    }

    @Test
    public void textDisplayShowsNumberAndTextPinsAndRedrawsOnChange() {
        CustomView_textValueDisplay v = (CustomView_textValueDisplay) activity.addWidget(42000);
        v.io.pin = 2;
        v.setSettings();
        write(2, 3.5);
        pulse();
        assertEquals("3.5", drawnText(v));
        // Clearing the flag means the next assert sees only the redraw caused by the pin change.
        shadowOf(v).clearWasInvalidated();
        write(2, 4);
        pulse();
        assertTrue(shadowOf(v).wasInvalidated());
        assertEquals("4", drawnText(v));
        // With pin mode 1011 the widget reads pin 2 from the text pins, which the string command
        // below fills.
        v.io.pinMode = 1011;
        v.setSettings();
        ActivityMain.sendCommandToServer(new ClassCommandMini(-1, 1011, 2, "pump on"));
        pulse();
        assertEquals("pump on", drawnText(v));
    }

    @Test
    public void tapWritesTheTypedValueOnlyAfterTheRightCode() {
        CustomView_textValueDisplay v = (CustomView_textValueDisplay) activity.addWidget(42000);
        v.io.pin = 4;
        v.io.action = 1;
        v.setSettings();
        // With action 1, a tap opens a value dialog, and the typed 12 lands on pin 4.
        tap(v);
        answer("12");
        assertEquals(12, read(4), 0);

        // Opens the password menu, picks its second entry and enters 1234; the widget then asks
        // for level 2.
        shadowOf(activity).clickMenuItem(R.id.menu_passwords);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer("1234");
        v.io.passwordLevel = 2;
        tap(v);
        // A wrong code shows a toast and closes the dialog without asking for a value.
        answer("0000");
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tap(v);
        // The right code is followed by the value dialog, hence two answers in a row.
        answer("1234");
        answer("42");
        assertEquals(42, read(4), 0);
    }

    @Test
    public void holdOpensTheValueDialogUnlessTheScrollViewCancelsTheTouch() {
        CustomView_textValueDisplay v = (CustomView_textValueDisplay) activity.addWidget(42000);
        v.io.pin = 4;
        v.io.action = 1;
        v.io.clickType = 1;         // a hold of 1 s
        v.setSettings();
        // Kept to prove that the cancelled hold opens no new dialog.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        touch(v, MotionEvent.ACTION_DOWN, 10);
        // The cancel stands for a parent scroll view taking the gesture; even 2 s later, past the
        // 1 s hold, the latest dialog is unchanged.
        touch(v, MotionEvent.ACTION_CANCEL, 10);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertSame(settings, ShadowAlertDialog.getLatestAlertDialog());
        // A down held for 2 s with no up opens the value dialog.
        touch(v, MotionEvent.ACTION_DOWN, 10);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        answer("12");
        assertEquals(12, read(4), 0);
    }

    @Test
    public void buttonGroupSelectsThePressedItemAndFollowsThePin() {
        CustomView_buttonGroup v = addGroup();
        // Touching 5 px past the second item's position selects index 1 and writes its valueON of
        // 20 to pin 6.
        touch(v, MotionEvent.ACTION_DOWN, v.buttonsPositionY.get(1) + 5);
        touch(v, MotionEvent.ACTION_UP, v.buttonsPositionY.get(1) + 5);
        assertEquals(1, v.selectedButton);
        assertEquals(20, read(6), 0);
        // Writing 30, the third item's valueON, moves the selection to index 2 on the next pulse.
        write(6, 30);
        pulse();
        assertEquals(2, v.selectedButton);
        touch(v, MotionEvent.ACTION_DOWN, v.buttonsPositionY.get(0) + 5);
        touch(v, MotionEvent.ACTION_CANCEL, v.buttonsPositionY.get(0) + 5);     // the scroll view took the gesture
        // After the cancelled touch the pin still drives the selection: 20 selects index 1, not
        // the touched index 0.
        write(6, 20);
        pulse();
        assertEquals(1, v.selectedButton);
    }

    @Test
    public void copiesKeepTheirOwnImagesAndItemsAndLoadAtStart() {
        CustomView_digital_input led = (CustomView_digital_input) activity.addWidget(1000);
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The LED uses a custom set of two bitmaps stored through the controller, so its copy
        // needs a set of its own.
        led.io.imagesDefaultID = ClassSelectorLed.CUSTOM_LED;
        led.io.imagesID = ActivityMain.controller.insertImageSet(new ArrayList<>(Arrays.asList(b, b)));
        CustomView_textValueDisplay text = (CustomView_textValueDisplay) activity.addWidget(42000);
        text.io.defaultText = "x";
        ArrayList<Integer> itemIDs = new ArrayList<>(addGroup().io.buttonsIDList);
        int imagesID = led.io.imagesID;
        // Saving under a new name must keep the LED's image set ID.
        activity.saveProjectAs("copy.db");
        assertEquals(imagesID, led.io.imagesID);
        ActivityMain.editMode = true;
        for (int i = 0; i < 3; i++) {   // each original is copied to the end, then deleted
            // Index 0 each round: the original at the front is duplicated to the end and then
            // deleted, so after three rounds the panel holds only the copies, in the original
            // order.
            ActivityMain.selectedView = 0;
            activity.duplicateSelected();
            ActivityMain.selectedView = 0;
            activity.deleteSelected();
        }
        // Destroys the activity and builds a new one, so the copies are read back from storage.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(ActivityMain.class).setup();

        CustomView_digital_input ledCopy = (CustomView_digital_input) ActivityMain.panel.getChildAt(0);
        // The copy has its own image set holding both bitmaps, and the deleted LED's set is empty.
        assertNotEquals(led.io.imagesID, ledCopy.io.imagesID);
        assertEquals(2, ActivityMain.controller.getLedImages(ledCopy.io.imagesID).size());
        assertEquals(0, ActivityMain.controller.getLedImages(led.io.imagesID).size());
        assertEquals("x", ((CustomView_textValueDisplay) ActivityMain.panel.getChildAt(1)).io.defaultText);
        CustomView_buttonGroup groupCopy = (CustomView_buttonGroup) ActivityMain.panel.getChildAt(2);
        // The group copy keeps the third item's valueON of 30, while the original's first item row
        // is gone.
        assertEquals(30, groupCopy.buttonsList.get(2).valueON, 0);
        assertNull(ActivityMain.controller.readData("buttonGroupItems", itemIDs.get(0)));
    }
}
