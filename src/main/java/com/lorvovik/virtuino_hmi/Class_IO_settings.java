/*
 * Builds widget settings dialogs by reflection. showForm deep-copies the settings object through
 * gson, adds an input for each field that editableFields picks, then attaches the pickers that
 * need those inputs. Its OK button runs every reader into the copy and only then copies the fields
 * back into the object, so Cancel or a bad number leaves it untouched. Child lists and nested
 * objects are edited inside the copy through further showForm calls. showSettingsForm adds saving
 * the widget on OK, and showDialogButtonGroup appends its separately stored items to the form once
 * the dialog is shown.
 */
package com.lorvovik.virtuino_hmi;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The widgets' settings dialogs: one shared form that lists the editable fields of a settings
 * object with an input each, child lists with add and remove, and pickers for image sets. OK
 * checks the numbers, stores the object and calls the widget's setSettings(); Cancel changes
 * nothing.
 */
public class Class_IO_settings {
    private final Context context;
    /**
     * Names editableFields skips: they get no input and OK never copies them, so the object keeps
     * its own values for them.
     */
    static final List<String> hiddenFields = Arrays.asList("ID", "panelID", "x", "y", "viewOrder");
    /** Item classes of child lists that an adapter of the app shows: {item class, adapter class}. */
    static final Object[][] listAdapters = {
            {ClassValueTableItem.class, ListAdapterValueTable.class},
            {ClassComponentThingspeakUploaderItem.class, ListAdapterThingspeakField.class},
            {ClassMqttTopic.class, ListAdapterVariable.class},
    };
    /** Fields that hold a date format code of ClassSelectorDateFormat. */
    static final List<String> dateFormatFields = Arrays.asList("inTimeType", "outTimeType");
    /** Child lists with a fixed number of rows: the rows are edited, never added or removed. */
    static final List<String> fixedListFields = Arrays.asList("ledStatesList");

    public Class_IO_settings(Context context) {
        this.context = context;
    }

    /** The shared form: every editable field of io; OK stores io in the widget's row and calls view.setSettings(). */
    public void showSettingsForm(WidgetInterface view, Object io) {
        // onOK runs only after every field was parsed and copied into io, so updateWidget stores
        // the new values and setSettings runs after they are stored.
        showForm(io, () -> {
            ActivityMain.controller.updateWidget(view.getDatabaseID(), io);
            view.setSettings();
        });
    }

    /**
     * Class.getFields gives only public fields, inherited ones included, and Java fixes no order
     * for them; the form shows them in that order, without static or transient ones.
     */
    static ArrayList<Field> editableFields(Class<?> type) {
        ArrayList<Field> list = new ArrayList<>();
        for (Field f : type.getFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !hiddenFields.contains(f.getName())) list.add(f);
        }
        return list;
    }

    /**
     * Edits a copy of the object's fields. OK checks every number; a wrong one keeps the dialog
     * open with a message. Then the copy's values go into the object and onOK runs.
     */
    public AlertDialog showForm(Object io, Runnable onOK) {
        // Edits go to a deep copy made by a gson round trip, so a list or nested object changed in
        // the form stays separate from io's until OK copies the field across.
        Object copy = ClassDatabase.gson.fromJson(ClassDatabase.gson.toJson(io), io.getClass());
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // showDialogButtonGroup finds this layout by the tag after the dialog is shown.
        form.setTag("form");
        ArrayList<Runnable> readers = new ArrayList<>();
        TextView error = new TextView(context);
        error.setTextColor(0xFFD50000);
        error.setVisibility(View.GONE);
        error.setTag("error");
        form.addView(error);
        // addInput tags each text input with its field name; the pickers below look inputs up by
        // that tag, including imagesID, which may come after colorSet in field order.
        for (Field f : editableFields(io.getClass())) addInput(form, f, copy, readers);
        // The pickers come last, when every input they fill in is there.
        for (Field f : editableFields(io.getClass()))
            if (isImageSetField(f)) addImageSetPicker(form, f, copy, form.findViewWithTag(f.getName()));
            else if (dateFormatFields.contains(f.getName())) addDateFormatPicker(form.findViewWithTag(f.getName()));
            else if (f.getType() == int.class && f.getName().toLowerCase().endsWith("serverid")) addServerPicker(form.findViewWithTag(f.getName()));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(form);
        // The title is the class's simple name without ClassComponent, e.g.
        // ClassComponentDigitalInput gives DigitalInput.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(io.getClass().getSimpleName().replace("ClassComponent", ""))
                .setView(scroll).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).show();
        // A listener set on the shown button replaces the builder's, which would close the dialog
        // on any tap; here the dialog stays open until the check passes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            try {
                // Readers run in field order and stop at the first throw; copy fields set before
                // it stay set, and every reader runs again on the next OK.
                for (Runnable r : readers) r.run();
                // Fields are moved into io only after every reader succeeded; for a list or nested
                // object, io now holds the copy's object.
                for (Field f : editableFields(io.getClass())) f.set(io, f.get(copy));
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // From parse this reads as "<field name>: a number is needed"; a wrapped
                // IllegalAccessException shows its cause instead.
                error.setText(e.getMessage());
                error.setVisibility(View.VISIBLE);
                return;
            }
            dialog.dismiss();
            onOK.run();
        });
        return dialog;
    }

    /**
     * Picks the input by field type: boolean gets a check box, String and other primitives a text
     * field tagged with the field name, a parameterized List the child-list editor, and any other
     * non-null object a button that opens its own form. A null object field gets only its label.
     */
    @SuppressWarnings("unchecked")
    private void addInput(LinearLayout form, Field f, Object copy, ArrayList<Runnable> readers) {
        TextView label = new TextView(context);
        label.setText(f.getName());
        form.addView(label);
        Class<?> t = f.getType();
        Object value = get(f, copy);
        if (t == boolean.class) {
            CheckBox box = new CheckBox(context);
            box.setChecked((boolean) value);
            form.addView(box);
            readers.add(() -> set(f, copy, box.isChecked()));
        } else if (t == String.class || t.isPrimitive()) {
            EditText input = new EditText(context);
            // Floating values are shown through doubleToString; a null String shows as empty text.
            input.setText(value == null ? "" : t == double.class || t == float.class ? ActivityMain.doubleToString(((Number) value).doubleValue()) : value.toString());
            // Number fields get a signed numeric keyboard, with a decimal point only for double
            // and float.
            if (t != String.class)
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | (t == double.class || t == float.class ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
            input.setTag(f.getName());
            form.addView(input);
            // imagesID stays in the form, hidden, so the image-set picker can write into it and
            // its reader still stores it on OK.
            if (f.getName().equals("imagesID")) {
                label.setVisibility(View.GONE);
                input.setVisibility(View.GONE);
            }
            // The text is parsed only at OK, so a wrong number is reported then, not while typing.
            readers.add(() -> set(f, copy, parse(f, input.getText().toString())));
        } else if (List.class.isAssignableFrom(t) && f.getGenericType() instanceof ParameterizedType) {
            // The item class comes from the field's generic type; a raw List has none and gets no
            // input.
            addListInput(form, (List<Object>) value, (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0], fixedListFields.contains(f.getName()));
        } else if (value != null) {
            Button edit = new Button(context);
            edit.setText("…");
            // The nested form edits the copy's own object, so its changes reach io only if this
            // form's OK follows.
            edit.setOnClickListener(b -> showForm(value, () -> {}));
            form.addView(edit);
        }
    }

    /** A text field's text as typed; a number field's text as its type, or an IllegalArgumentException that names the field. */
    static Object parse(Field f, String text) {
        // Strings are returned untrimmed. Numbers are trimmed first, so " 12 " gives 12 for an int
        // field, while empty text fails like any other non-number. Types other than int, long and
        // float are parsed as double.
        Class<?> t = f.getType();
        if (t == String.class) return text;
        text = text.trim();
        try {
            if (t == int.class) return Integer.parseInt(text);
            if (t == long.class) return Long.parseLong(text);
            if (t == float.class) return Float.parseFloat(text);
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(f.getName() + ": a number is needed");
        }
    }

    /**
     * Wraps the checked IllegalAccessException as IllegalArgumentException, the type the OK
     * handler catches.
     */
    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Same wrapping as get; f.set itself throws IllegalArgumentException when the value's type
     * does not fit the field.
     */
    static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    //====================================== child lists
    /** The items of a list, shown through the app's adapter for them where there is one, with edit, and remove and add unless the list is fixed. */
    private void addListInput(LinearLayout form, List<Object> list, Class<?> itemType, boolean fixed) {
        // A null list is skipped, and so is a list whose items are not classes of this app's
        // package, such as a list of Integer.
        if (list == null || !itemType.getName().startsWith(getClass().getPackage().getName())) return;
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        form.addView(rows);
        // A one-element array lets the lambda refer to itself: each row's click, each remove and
        // the add button call it again to rebuild every row from the list.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            rows.removeAllViews();
            // A fresh adapter over the current list is made on every rebuild, so the rows follow
            // the list's size and order.
            BaseAdapter adapter = adapterFor(itemType, list);
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                LinearLayout row = new LinearLayout(context);
                View itemView = adapter != null ? adapter.getView(i, null, row) : summary(item);
                // Tapping an item opens its own form; OK there rebuilds the rows so they show the
                // new values.
                itemView.setOnClickListener(v -> showForm(item, refresh[0]));
                // Width 0 with weight 1 lets the item take the room the remove button leaves.
                row.addView(itemView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                rows.addView(row);
                if (fixed) continue;
                Button remove = new Button(context);
                remove.setText("−");
                remove.setOnClickListener(v -> {
                    // List.remove(Object) takes out the first element equal to the row's item.
                    list.remove(item);
                    refresh[0].run();
                });
                row.addView(remove);
            }
            if (fixed) return;
            Button add = new Button(context);
            add.setText("+");
            add.setOnClickListener(v -> {
                try {
                    // New items need a public no-argument constructor; without one the tap throws
                    // a RuntimeException.
                    list.add(itemType.getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                refresh[0].run();
            });
            rows.addView(add);
        };
        refresh[0].run();
    }

    private TextView summary(Object item) {
        TextView text = new TextView(context);
        // Without an adapter, a row shows the item as its gson JSON.
        text.setText(ClassDatabase.gson.toJson(item));
        return text;
    }

    private BaseAdapter adapterFor(Class<?> itemType, List<Object> list) {
        for (Object[] a : listAdapters)
            if (a[0] == itemType) {
                try {
                    // The adapter class must have a public (Context, ArrayList) constructor, and
                    // it gets the live list.
                    return (BaseAdapter) ((Class<?>) a[1]).getConstructor(Context.class, ArrayList.class).newInstance(context, list);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        // No listed adapter for this item class: the rows fall back to summary.
        return null;
    }

    //====================================== image sets
    /** Settings classes whose image sets are not ClassImages.buttons: {settings class, sets}. */
    static final Object[][] imageSets = {
            {ClassComponentDigitalInput.class, ClassImages.leds},
            {ClassComponentThingspeakUploader.class, ClassImages.thingspeakUploaderButtons},
            {ClassComponentValueRecorder.class, ClassImages.valueRecorderButtons},
            {ClassComponentRecordedValuesViewerFile.class, ClassImages.fileViewerButtons},
    };

    /**
     * Only fields named colorSet or imagesDefaultID get the image-set picker in place of their
     * number input.
     */
    static boolean isImageSetField(Field f) {
        return f.getName().equals("colorSet") || f.getName().equals("imagesDefaultID");
    }

    /**
     * A preview of the chosen set; a tap opens the picker, which writes the set's ID into the
     * field, and the custom set's ID into imagesID where the settings keep custom images.
     */
    private void addImageSetPicker(LinearLayout form, Field f, Object copy, EditText input) {
        // The number input is hidden and the preview is inserted at its position; the input still
        // holds the set's ID for its reader.
        input.setVisibility(View.GONE);
        ImageView preview = new ImageView(context);
        form.addView(preview, form.indexOfChild(input));
        Integer[][] sets = ClassImages.buttons;
        // The class must match exactly, so a subclass of a listed settings class gets
        // ClassImages.buttons.
        for (Object[] s : imageSets) if (s[0] == copy.getClass()) sets = (Integer[][]) s[1];
        Integer[][] chosenSets = sets;
        // Null when the settings have no imagesID field; whether it exists is passed on to the
        // selector.
        EditText imagesID = form.findViewWithTag("imagesID");
        ClassSelectorButtons.SelectorCallbackInterface callback = (id, customID) -> {
            input.setText(String.valueOf(id));
            // Only for the custom set is imagesID written, and the preview is drawn from the
            // custom image, not from a set resource.
            if (id == ClassSelectorButtons.CUSTOM_BUTTON) {
                imagesID.setText(String.valueOf(customID));
                preview.setImageDrawable(ActivityMain.controller.getImageResized(customID, 0, 96, 96));
            } else preview.setImageResource(ClassImages.getImageSetFromID(id, chosenSets)[1]);
        };
        // Calling the callback once with the stored values draws the first preview; without an
        // imagesID field the custom ID is 0.
        callback.onSelect(((Number) get(f, copy)).intValue(), imagesID == null ? 0 : Integer.parseInt(imagesID.getText().toString()));
        preview.setOnClickListener(v -> {
            // The default button sets open ClassSelectorButtons; a set from imageSets opens
            // ClassSelectorLed with that set.
            if (chosenSets == ClassImages.buttons) new ClassSelectorButtons(context, imagesID != null, callback);
            else new ClassSelectorLed(context, chosenSets, imagesID != null, callback);
        });
    }

    /** The code field opens the date format picker instead of the keyboard. */
    private void addDateFormatPicker(EditText input) {
        // Not focusable, so a tap opens the picker instead of a keyboard; the text comes from the
        // int field or the picker, so parseInt gets a number.
        input.setFocusable(false);
        input.setOnClickListener(v -> new ClassSelectorDateFormat(context, Integer.parseInt(input.getText().toString()),
                code -> input.setText(String.valueOf(code))));
    }

    /** The server field opens a list of the servers (and none, -1) instead of the keyboard. */
    private void addServerPicker(EditText input) {
        input.setFocusable(false);
        input.setOnClickListener(v -> {
            // One more row than there are servers: row 0 stands for no server.
            String[] names = new String[ActivityMain.serversList.size() + 1];
            names[0] = context.getString(R.string.no_server);
            for (int i = 1; i < names.length; i++) names[i] = ActivityMain.serversList.get(i - 1).ID + ": " + ActivityMain.serversList.get(i - 1).name;
            // Row k maps back to server k-1 and row 0 to -1; with servers of IDs 3 and 7, picking
            // row 2 writes 7.
            new AlertDialog.Builder(context).setItems(names, (d, which) ->
                    input.setText(String.valueOf(which == 0 ? -1 : ActivityMain.serversList.get(which - 1).ID))).show();
        });
    }

    //====================================== the widgets' dialogs
    public void showDialogDigitalOutput_setting(CustomView_digital_output view, int type) { showSettingsForm(view, view.io); }
    /**
     * Like the line above, each of these opens the shared form on the widget's own io object.
     */
    public void showDialogDigitalInput_setting(CustomView_digital_input view) { showSettingsForm(view, view.io); }
    public void showDialogTextValueDisplaySetting(CustomView_textValueDisplay view) { showSettingsForm(view, view.io); }
    /** The group's form with its items, which are rows of their own: OK stores the items anew and their IDs in the group. */
    @SuppressWarnings("unchecked")
    public void showDialogButtonGroup(CustomView_buttonGroup view) {
        // The items are read by the IDs in buttonsIDList before the form opens; the form edits
        // these item objects directly, and they are written only on OK.
        ClassDatabase db = ActivityMain.controller;
        ArrayList<ClassButtonGroupActionItem> items = db.getAllButtonGroupItems(view.io.buttonsIDList);
        AlertDialog dialog = showForm(view.io, () -> {
            // The old rows are read before buttonsIDList is replaced, since they are found through
            // its IDs.
            ArrayList<ClassButtonGroupActionItem> old = db.getAllButtonGroupItems(view.io.buttonsIDList);
            view.io.buttonsIDList = new ArrayList<>();
            // Every item is inserted as a new row, changed or not, and the new IDs are collected
            // in list order.
            for (ClassButtonGroupActionItem item : items) {
                // The images of the item's set now, which the form may have changed.
                ArrayList<Bitmap> images = db.getImageSet(item.imagesID);
                // Images 0 and 1 are taken, so a set of fewer than two leaves the item's earlier
                // bitmaps.
                if (images.size() > 1) {
                    item.imageNormal = images.get(0);
                    item.imageNormalOn = images.get(1);
                }
                view.io.buttonsIDList.add((int) db.insertButtonGroupItem(item));
            }
            // The old rows are deleted only after the new ones are in, then the group is stored
            // with its new IDs.
            db.deleteButtonGroupItems(old);
            db.updateWidget(view.getDatabaseID(), view.io);
            view.setSettings();
        });
        // showForm returns the dialog already shown, so the form is found by its tag in the
        // window's views, and the items list goes below the fields.
        LinearLayout form = dialog.getWindow().getDecorView().findViewWithTag("form");
        TextView label = new TextView(context);
        label.setText(R.string.button_group_items);
        form.addView(label);
        addListInput(form, (List<Object>) (List<?>) items, ClassButtonGroupActionItem.class, false);
    }

    public void showDialogUbidotsUploader(CustomView_ubidotsUploader view) { showSettingsForm(view, view.io); }
    public void showDialogTextConverterSettings(CustomView_textConverter view) { showSettingsForm(view, view.io); }
    public void showDialogTextScriptSettings(CustomView_textScript view) { showSettingsForm(view, view.io); }
    public void showDialogJsonConverterSettings(CustomView_jsonConverter view) { showSettingsForm(view, view.io); }
    public void showDialogDateConverterSettings(CustomView_dateConverter view) { showSettingsForm(view, view.io); }
    public void showDialogValueTableSettings(CustomView_valueTable view) { showSettingsForm(view, view.io); }
    public void showDialogTimerAdvanced_setting(CustomView_timerAdvanced view, int timerType) { showSettingsForm(view, view.io); }
    public void showDialogTimerCounterAdvanced_setting(CustomView_timerCounterAdvanced view) { showSettingsForm(view, view.io); }
    public void showDialogFunctionSettings(CustomView_function view) { showSettingsForm(view, view.io); }
    public void showDialogIfThenSettings(CustomView_ifThen view) { showSettingsForm(view, view.io); }
    public void showDialogCalibrationSettings(CustomView_calibration view) { showSettingsForm(view, view.io); }
    public void showDialogTalkbackButtonSetting(CustomView_talkbackButton view) { showSettingsForm(view, view.io); }
    public void showDialogThingspeakUploader(CustomView_thingspeakUploader view) { showSettingsForm(view, view.io); }
    public void showDialogValueRecorder(CustomView_valueRecorder view) { showSettingsForm(view, view.io); }
    public void showDialogRecordedValuesViewer(CustomView_recordedValuesViewerFile view) { showSettingsForm(view, view.io); }
    public void showDialogWebViewSettings(CustomView_webView view) { showSettingsForm(view, view.io); }
    public void showDialogModbusMultiReaderSettings(CustomView_modbusMultiReader view) { showSettingsForm(view, view.io); }
}
