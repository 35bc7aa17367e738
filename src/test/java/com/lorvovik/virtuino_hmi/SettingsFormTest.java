/*
 * Drives the widget settings dialog the way a user would, through Robolectric. setUp adds a
 * digital output widget, dismisses the dialog that opens on creation and stores pin 3, so each
 * test starts from a known row. The helpers locate parts of the form: input finds an EditText by
 * its field-name tag, before takes the sibling just ahead of it, rows takes the view after a
 * list's label, and find searches a view tree depth-first. The tests check that OK writes both the
 * live widget and its database row, that Cancel and validation errors leave both untouched, and
 * that child lists are edited through nested dialogs.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFormTest extends AppTest {
    CustomView_digital_output view;

    @Before
    public void setUp() {
        view = (CustomView_digital_output) activity.addWidget(2000);
        // Adding a widget opens its settings dialog at once; it is dismissed so that later
        // dialog() calls return the dialog a test opens itself.
        dialog().dismiss();
        view.io.pin = 3;
        // Persisting pin 3 gives both stored() and the tap-opened form a known starting value.
        ActivityMain.controller.updateWidget(view.io.ID, view.io);
    }

    static AlertDialog dialog() {
        // This is always the most recently shown dialog, so once a nested dialog opens it no
        // longer returns the outer one; tests therefore keep the outer dialog in a local.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static EditText input(AlertDialog d, String field) {
        // Form inputs carry their field name as a tag and are searched for within the dialog
        // content.
        return d.findViewById(android.R.id.content).findViewWithTag(field);
    }

    /** The view just before a field's input: the preview of an image-set field. */
    static View before(AlertDialog d, String field) {
        View input = input(d, field);
        LinearLayout form = (LinearLayout) input.getParent();
        // This relies on the input and its preview being siblings in one LinearLayout, with the
        // preview directly before the input.
        return form.getChildAt(form.indexOfChild(input) - 1);
    }

    /** The rows of a child list: the view after the list's label. */
    static LinearLayout rows(AlertDialog d, String field) {
        // A list's label is a TextView whose text is the field name, and the container of its rows
        // is the next child of the form.
        LinearLayout form = d.getWindow().getDecorView().findViewWithTag("form");
        for (int i = 0; ; i++)
            if (form.getChildAt(i) instanceof TextView && ((TextView) form.getChildAt(i)).getText().toString().equals(field))
                return (LinearLayout) form.getChildAt(i + 1);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The search is pre-order: the root is tested first, then each child in index order, so
        // the first match in that order wins; it returns null when there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    AlertDialog openByTap() {
        // Edit mode is on only for the tap, so the touch opens settings; it is reset afterwards so
        // that later touches press the output, as the touches further down rely on.
        ActivityMain.editMode = true;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and at point (5,5) make a tap inside the widget.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        ActivityMain.editMode = false;
        return dialog();
    }

    ClassComponentDigitalOutput stored() {
        // Parses the widget's JSON row from the "widgets" table, so assertions see what was saved
        // rather than the in-memory io.
        return ClassDatabase.fromJson(ActivityMain.controller.readData("widgets", view.io.ID), ClassComponentDigitalOutput.class, view.io.ID);
    }

    @Test
    public void tapInEditModeShowsCurrentValuesAndOkChangesWidgetAndRow() {
        AlertDialog d = openByTap();
        assertEquals("3", input(d, "pin").getText().toString());
        input(d, "pinMode").setText("1011");
        input(d, "pin").setText("8");
        input(d, "valueON").setText("4.5");
        input(d, "type").setText("1");
        // Clicking the colorSet preview opens a list with one entry per row of
        // ClassImages.buttons.
        before(d, "colorSet").performClick();
        ListView sets = find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals(ClassImages.buttons.length, sets.getAdapter().getCount());
        // Picking entry 1 is expected to store buttons[1][0] as colorSet and to show drawable
        // buttons[1][1] as the background.
        Shadows.shadowOf(sets).performItemClick(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertFalse(d.isShowing());
        assertEquals(1, stored().type);
        assertEquals(ClassImages.buttons[1][0].intValue(), stored().colorSet);
        assertEquals(ClassImages.buttons[1][1].intValue(), Shadows.shadowOf(view.getBackground()).getCreatedFromResId());
        // Outside edit mode, touch down writes valueON 4.5 to pin 8 in pin mode 1011 with server
        // -1, and touch up writes 0 back.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(4.5, ActivityMain.getPinValue(1011, 8, -1, 0, 0), 0);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(0, ActivityMain.getPinValue(1011, 8, -1, 0, 0), 0);

        // Rebuilding the activity loads the panel from the database, which shows that the chosen
        // set and valueON survive a restart.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        CustomView_digital_output loaded = (CustomView_digital_output) ActivityMain.panel.getChildAt(0);
        assertEquals(ClassImages.buttons[1][1].intValue(), Shadows.shadowOf(loaded.getBackground()).getCreatedFromResId());
        loaded.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(4.5, ActivityMain.getPinValue(1011, 8, -1, 0, 0), 0);
    }

    @Test
    public void emptyNumberIsRefusedAndCancelChangesNothing() {
        AlertDialog d = openByTap();
        // An empty pin cannot be parsed, so OK keeps the dialog open and shows the error line; the
        // valueON typed alongside is not applied either, since after Cancel both io and the row
        // still hold 1.
        input(d, "pin").setText("");
        input(d, "valueON").setText("9");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        TextView error = d.getWindow().getDecorView().findViewWithTag("error");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("pin: a number is needed", error.getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, view.io.pin);
        assertEquals(1, view.io.valueON, 0);
        assertEquals(1, stored().valueON, 0);
    }

    @Test
    public void ledStateRowsAreEditedButNeitherAddedNorRemoved() {
        // The settings of this widget open at once, and their LED state list has three rows.
        CustomView_digital_input led = (CustomView_digital_input) activity.addWidget(1000);
        AlertDialog d = dialog();
        LinearLayout rows = rows(d, "ledStatesList");
        assertEquals(3, rows.getChildCount());                              // no add button
        assertEquals(1, ((LinearLayout) rows.getChildAt(2)).getChildCount()); // no remove button
        ((LinearLayout) rows.getChildAt(2)).getChildAt(0).performClick();
        // Clicking a row's first child opens that row's own dialog; the inner OK applies
        // compareValue1 to the row and the outer OK then commits the widget.
        input(dialog(), "compareValue1").setText("5");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(5, led.io.ledStatesList.get(2).compareValue1, 0);
    }

    @Test
    public void buttonGroupItemsAreStoredAsTheirOwnRows() {
        CustomView_buttonGroup group = (CustomView_buttonGroup) activity.addWidget(38000);
        // The item list is the last child of the form; after the two clicks below the later
        // assertion expects two items, and the first child of the second row opens that item's
        // dialog.
        LinearLayout rows = (LinearLayout) ((LinearLayout) dialog().getWindow().getDecorView().findViewWithTag("form")).getChildAt(((LinearLayout) dialog().getWindow().getDecorView().findViewWithTag("form")).getChildCount() - 1);
        AlertDialog d = dialog();
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        ((LinearLayout) rows.getChildAt(1)).getChildAt(0).performClick();
        input(dialog(), "valueON").setText("6");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Items are kept in their own buttonGroupItems rows and are fetched by the IDs in
        // group.io.buttonsIDList.
        ArrayList<ClassButtonGroupActionItem> items = ActivityMain.controller.getAllButtonGroupItems(group.io.buttonsIDList);
        assertEquals(2, items.size());
        assertEquals(6, items.get(1).valueON, 0);

        group.showSettingsWindow();
        rows = (LinearLayout) ((LinearLayout) dialog().getWindow().getDecorView().findViewWithTag("form")).getChildAt(((LinearLayout) dialog().getWindow().getDecorView().findViewWithTag("form")).getChildCount() - 1);
        ((LinearLayout) rows.getChildAt(0)).getChildAt(1).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, ClassDatabase.readAll(ActivityMain.controller.getReadableDatabase(), "buttonGroupItems", ClassButtonGroupActionItem.class).size());
        assertEquals(6, ActivityMain.controller.getAllButtonGroupItems(group.io.buttonsIDList).get(0).valueON, 0);

        // a custom set from image files for the item, then another one in its place
        for (String image : new String[]{"icon_server_error", "button_green_on"}) {
            group.showSettingsWindow();
            d = dialog();
            LinearLayout form = d.getWindow().getDecorView().findViewWithTag("form");
            ((LinearLayout) ((LinearLayout) form.getChildAt(form.getChildCount() - 1)).getChildAt(0)).getChildAt(0).performClick();
            AlertDialog item = dialog();
            before(item, "imagesDefaultID").performClick();
            // The neutral button of the image-set list leads to the file form; idling the looper
            // lets that form show before its EditTexts are searched.
            dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowLooper.idleMainLooper();
            LinearLayout files = (LinearLayout) find(dialog().getWindow().getDecorView(), EditText.class).getParent();
            // Both file fields get the same PNG path from the project's drawable folder.
            for (int i = 0; i < 2; i++) ((EditText) files.getChildAt(i)).setText("src/main/res/drawable/" + image + ".png");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            item.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ClassButtonGroupActionItem stored = ActivityMain.controller.getAllButtonGroupItems(group.io.buttonsIDList).get(0);
            assertEquals(ClassSelectorButtons.CUSTOM_BUTTON, stored.imagesDefaultID);
            // The width tells which file was loaded, 24 for the icon and 96 for the button image,
            // so the second pass shows that the new set replaced the first.
            assertEquals(image.startsWith("icon") ? 24 : 96, stored.imageNormal.getWidth());
        }
    }

    @Test
    public void valueTableRowsShowThroughTheirAdapterAndDateFormatsThroughThePicker() {
        CustomView_valueTable table = (CustomView_valueTable) activity.addWidget(29000);
        dialog().dismiss();
        ClassValueTableItem row = new ClassValueTableItem();
        row.value1 = 10;
        row.value2 = 100;
        table.io.valuesList.add(row);
        // Reopening settings after a row was added in memory shows it through the table's row
        // adapter, with value2 in TV_value2.
        table.showSettingsWindow();
        assertEquals("100", ((TextView) dialog().getWindow().getDecorView().findViewById(R.id.TV_value2)).getText().toString());

        // This widget's inTimeType field opens a picker when clicked; picking item 1 writes the
        // code of inDateFormat[1] into the field.
        activity.addWidget(46000);
        EditText inType = input(dialog(), "inTimeType");
        inType.performClick();
        Shadows.shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals(String.valueOf(ClassSelectorDateFormat.inDateFormat[1].code), inType.getText().toString());
    }

    @Test
    public void serverFieldIsPickedFromTheServers() {
        // Item 1 of the server picker is expected to be the server added here.
        ClassServer server = ActivityMain.addServer((int) ActivityMain.serverTypes[0][0]);
        AlertDialog d = openByTap();
        input(d, "serverID").performClick();
        Shadows.shadowOf(dialog().getListView()).performItemClick(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(server.ID, stored().serverID);
    }
}
