/*
 * Keeps a project in SQLite, with each object stored as Gson JSON text in a data column. Widgets
 * share one table and carry a numeric type code and a panel ID; servers, recipients and button
 * group items have tables of the same shape; image sets are PNG blobs grouped by setID and ordered
 * by state. Writes go through insertRow, updateRow, updateFields and deleteRow, and reads go
 * through readData, readAll and fromJson, which puts the row ID back into the object. A widget
 * with custom bitmaps has them stored first as an image set whose ID goes into its JSON, and
 * deleting it takes that ID to drop the set as well.
 */
package com.lorvovik.virtuino_hmi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The project's database: one row per widget (its type, panel and settings object as JSON), the
 * servers, and the custom image sets. The named methods the widgets call are short calls of the
 * shared helpers below.
 */
public class ClassDatabase extends SQLiteOpenHelper {
    /**
     * The default project file; insertWidgetWithImages also compares the open file's name with it
     * to tell the app's own project from another file.
     */
    static final String DATABASE_NAME = "hmi_panel.db";
    /**
     * One Gson instance serves every read and write; it skips transient fields, so bitmaps and
     * runtime values such as lastValue never reach the data column.
     */
    static final Gson gson = new Gson();
    /**
     * Used only to get the resources that getImageResized needs to build a drawable.
     */
    private final Context context;

    public ClassDatabase(Context context) {
        this(context, DATABASE_NAME);
    }

    /**
     * Lets the same schema be opened under another file name, for example a project written into a
     * separate file.
     */
    public ClassDatabase(Context context, String fileName) {
        // The version is 1 in both constructors, so SQLiteOpenHelper has no upgrade to run and the
        // schema comes only from onCreate on a new file.
        super(context, fileName, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the file is first created. Only the widgets table has a panelID column;
        // every object table stores its settings as JSON text in data.
        db.execSQL("CREATE TABLE widgets (ID INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, panelID INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE servers (ID INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE images (ID INTEGER PRIMARY KEY AUTOINCREMENT, setID INTEGER, state INTEGER, image BLOB)");
        db.execSQL("CREATE TABLE twitterUsers (ID INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE buttonGroupItems (ID INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    //====================================== shared helpers
    /** Stores a settings object as a new row of the table; returns the new row ID, or -1. */
    long insertRow(String table, int type, int panelID, Object io) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        // The other tables have no panelID column, so putting that value there would make the
        // insert fail and return -1.
        if (table.equals("widgets")) values.put("panelID", panelID);
        // io may already be a JsonObject or JsonElement (insertWidgetWithImages, insertServer,
        // insertButtonGroupItem); Gson writes such a tree out as it is.
        values.put("data", gson.toJson(io));
        // The new row's ID comes from AUTOINCREMENT and is the ID that fromJson later writes back
        // into the object.
        return getWritableDatabase().insert(table, null, values);
    }

    void updateRow(String table, int id, Object io) {
        // Replaces the whole JSON of the row; type and panelID stay as they were inserted. An ID
        // with no row updates nothing.
        ContentValues values = new ContentValues();
        values.put("data", gson.toJson(io));
        getWritableDatabase().update(table, values, "ID=?", new String[]{String.valueOf(id)});
    }

    /** Sets single fields of a stored settings object: name, value, name, value... */
    void updateFields(String table, int id, Object... nameValues) {
        // Read-modify-write of one row. A missing row leaves the table unchanged, and the fields
        // not named keep their stored values.
        String data = readData(table, id);
        if (data == null) return;
        JsonObject o = JsonParser.parseString(data).getAsJsonObject();
        // Arguments must come in name/value pairs, so their count must be even. For example, ("x",
        // 10f, "y", 20f) replaces x and y with 10.0 and 20.0; a name not yet in the JSON is added.
        for (int i = 0; i < nameValues.length; i += 2)
            o.add((String) nameValues[i], gson.toJsonTree(nameValues[i + 1]));
        ContentValues values = new ContentValues();
        values.put("data", o.toString());
        getWritableDatabase().update(table, values, "ID=?", new String[]{String.valueOf(id)});
    }

    void deleteRow(String table, int id) {
        getWritableDatabase().delete(table, "ID=?", new String[]{String.valueOf(id)});
    }

    String readData(String table, int id) {
        // The cursor is closed by try-with-resources. The result is null when no row has that ID,
        // and the callers test for it.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM " + table + " WHERE ID=?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Rebuilds a stored settings object and gives it its row ID. */
    static <T> T fromJson(String data, Class<T> type, int id) {
        // For classes with a no-argument constructor, such as the widget settings classes, fields
        // missing from the JSON keep their declared defaults.
        T io = gson.fromJson(data, type);
        try {
            // The row ID overrides whatever ID the JSON held. A class with no public ID field
            // keeps the JSON's value, because that exception is ignored.
            io.getClass().getField("ID").setInt(io, id);
        } catch (ReflectiveOperationException ignored) {}
        return io;
    }

    /** The widgets of a panel as {ID, type, data} rows. */
    ArrayList<String[]> getWidgetRows(int panelID) {
        ArrayList<String[]> list = new ArrayList<>();
        // There is no ORDER BY, and every column comes back as a string; a panel with no widgets
        // gives an empty list.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT ID, type, data FROM widgets WHERE panelID=?", new String[]{String.valueOf(panelID)})) {
            while (c.moveToNext()) list.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        return list;
    }

    /**
     * Each widget class below passes its own fixed number as type; it is stored in the type column
     * and returned by getWidgetRows.
     */
    long insertWidget(int type, int panelID, Object io) { return insertRow("widgets", type, panelID, io); }

    /**
     * Stores a widget whose custom images come in images (its bmpList): they become a new set of
     * this database, named in the stored row. A copy on the app's own project takes the new set's
     * ID; a copy saved into another project file leaves the live widget's settings as they are.
     */
    long insertWidgetWithImages(int type, Object io, ArrayList<Bitmap> images) {
        // The tree is taken before imagesID changes. For example, a widget holding set 3 whose
        // bitmaps become set 7 here is stored with 7; the live object becomes 7 only when this is
        // the app's own file and keeps 3 otherwise.
        JsonObject o = gson.toJsonTree(io).getAsJsonObject();
        // With no bitmaps, no set is created and the row keeps the object's own imagesID.
        if (images != null) {
            int setID = insertImageSet(images);
            o.addProperty("imagesID", setID);
            try {
                if (DATABASE_NAME.equals(getDatabaseName())) io.getClass().getField("imagesID").setInt(io, setID);
            } catch (ReflectiveOperationException ignored) {}
        }
        // The panel ID is read from the JSON tree because io's class is not known here, so every
        // class passed in needs a panelID field.
        return insertRow("widgets", type, o.get("panelID").getAsInt(), o);
    }
    void updateWidget(int id, Object io) { updateRow("widgets", id, io); }
    /**
     * Only x and y change in the stored JSON; the rest of the widget's settings stay as they were.
     */
    void updateWidgetPosition(int id, float x, float y) { updateFields("widgets", id, "x", x, "y", y); }
    void updateWidgetViewOrder(int id, int order) { updateFields("widgets", id, "viewOrder", order); }
    /**
     * Sets serverID to -1, the value that every settings class here starts with.
     */
    void clearWidgetServerID(int id) { updateFields("widgets", id, "serverID", -1); }
    void deleteWidget(int id) { deleteRow("widgets", id); }

    //====================================== servers
    int getServerType(int serverID) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT type FROM servers WHERE ID=?", new String[]{String.valueOf(serverID)})) {
            // Returns -1 when no server has that ID.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    // A server is stored as a ClassServer: only its settings, not the fields of its subclass.
    long insertServer(ClassServer s) { return insertRow("servers", s.type, 0, gson.toJsonTree(s, ClassServer.class)); }
    void updateServer(int id, ClassServer s) { updateRow("servers", id, gson.toJsonTree(s, ClassServer.class)); }
    void deleteServer(int id) { deleteRow("servers", id); }

    /** The stored settings of a server, or null. */
    ClassServer getOneServer(int serverID) {
        String data = readData("servers", serverID);
        // Rebuilt as a plain ClassServer with its row ID set, matching the way insertServer stored
        // it.
        return data == null ? null : fromJson(data, ClassServer.class, serverID);
    }

    /**
     * Every stored server, in ID order, through readAll.
     */
    ArrayList<ClassServer> getAllServers() { return readAll(getReadableDatabase(), "servers", ClassServer.class); }

    //====================================== custom image sets
    /** Stores the images of a custom set (index = state); returns the new set's ID. */
    int insertImageSet(ArrayList<Bitmap> images) {
        int setID;
        // The new set takes the next ID after the largest one stored; with sets 1 and 3 present,
        // the new set is 4.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MAX(setID) FROM images", null)) {
            setID = c.moveToFirst() ? c.getInt(0) + 1 : 1;
        }
        // The list index is stored as state, and getImageSet reads ORDER BY state, so the images
        // come back in the order given.
        for (int i = 0; i < images.size(); i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect and the bitmap is stored
            // unchanged.
            images.get(i).compress(Bitmap.CompressFormat.PNG, 100, out);
            ContentValues values = new ContentValues();
            values.put("setID", setID);
            values.put("state", i);
            values.put("image", out.toByteArray());
            getWritableDatabase().insert("images", null, values);
        }
        return setID;
    }

    ArrayList<Bitmap> getImageSet(int setID) {
        ArrayList<Bitmap> list = new ArrayList<>();
        // A set ID with no rows gives an empty list.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT image FROM images WHERE setID=? ORDER BY state", new String[]{String.valueOf(setID)})) {
            while (c.moveToNext()) {
                byte[] b = c.getBlob(0);
                // decodeByteArray gives null for bytes it cannot decode, so entries can be null;
                // getImageResized tests for this.
                list.add(BitmapFactory.decodeByteArray(b, 0, b.length));
            }
        }
        return list;
    }

    void deleteImageSet(int setID) {
        // Removes every state of the set; a set ID with no rows deletes nothing.
        getWritableDatabase().delete("images", "setID=?", new String[]{String.valueOf(setID)});
    }

    /** One image of a set scaled to w x h, or null when the set has no such image. */
    Drawable getImageResized(int setID, int state, int w, int h) {
        // The whole set is decoded to use a single image of it.
        ArrayList<Bitmap> list = getImageSet(setID);
        if (state < 0 || state >= list.size() || list.get(state) == null) return null;
        // createScaledBitmap rejects a width or height below 1, so a size of 0 is raised to 1: w=0
        // and h=40 give a 1 x 40 image.
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(list.get(state), Math.max(w, 1), Math.max(h, 1), true));
    }

    ArrayList<Bitmap> getButtonImages(int imagesID) { return getImageSet(imagesID); }
    /**
     * The argument order differs from getImageResized: state comes last here and first there.
     */
    Drawable getButtonDrawableResized(int imagesID, int w, int h, int state) { return getImageResized(imagesID, state, w, h); }

    //====================================== digital output
    long insertDigitalOutputComponent(ClassComponentDigitalOutput io) { return insertWidget(2000, io.panelID, io); }
    /**
     * The digital output has no image set, so only its row is deleted.
     */
    void deleteDigitalOutput(int id) { deleteWidget(id); }
    void updateDigitalOutputPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateDigitalOutputComponent_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void clearDigitalOutputServerID(int id) { clearWidgetServerID(id); }

    //====================================== twitter users
    /** Every row of a table as objects, in ID order. */
    static <T> ArrayList<T> readAll(SQLiteDatabase db, String table, Class<T> type) {
        ArrayList<T> list = new ArrayList<>();
        // A static helper, so it works with any open database passed in, not only this helper's;
        // rows come back in ID order.
        try (Cursor c = db.rawQuery("SELECT ID, data FROM " + table + " ORDER BY ID", null)) {
            while (c.moveToNext()) list.add(fromJson(c.getString(1), type, c.getInt(0)));
        }
        return list;
    }

    /** All recipients; the callers pass -1. */
    ArrayList<ClassTwitterUser> getAllTwitterUsers(int filter) { return readAll(getReadableDatabase(), "twitterUsers", ClassTwitterUser.class); }
    ClassTwitterUser getOneTwitterUser(int id) { return fromJson(readData("twitterUsers", id), ClassTwitterUser.class, id); }
    /**
     * Recipients have no type, so 0 is stored; the panel ID is dropped because the table has no
     * panelID column.
     */
    long insertTwitterUser(ClassTwitterUser user) { return insertRow("twitterUsers", 0, 0, user); }
    /**
     * The row is found by user.ID, so the object must carry the ID given at insert or set by
     * fromJson.
     */
    void updateTwitteruser(ClassTwitterUser user) { updateRow("twitterUsers", user.ID, user); }
    void deleteTwitterUser(int id) { deleteRow("twitterUsers", id); }

    //====================================== digital input
    long insertDigIO(ClassComponentDigitalInput io) { return insertWidgetWithImages(1000, io, io.bmpList); }
    /**
     * The row is deleted first and then the image set whose ID the caller passes.
     */
    void deleteDigIo(int id, int imagesID) { deleteWidget(id); deleteImageSet(imagesID); }
    ArrayList<Bitmap> getLedImages(int imagesID) { return getImageSet(imagesID); }
    Drawable getOneLedImageResized(int imagesID, int imageState, int w, int h) { return getImageResized(imagesID, imageState, w, h); }
    void updateDigIOPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateDigIO_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void clearDigitalInputServerID(int id) { clearWidgetServerID(id); }

    //====================================== text value display
    long insertTextValueDisplay(ClassComponentTextValueDisplay io) { return insertWidget(42000, io.panelID, io); }
    void deleteTextValueDisplay(int id) { deleteWidget(id); }
    void updateTextValueDisplay_position(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateTextValueDiasplay_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void clearTextValueDisplayServerID(int id) { clearWidgetServerID(id); }

    //====================================== button group
    long insertButtonGroup(ClassComponentButtonGroup io) { return insertWidget(38000, io.panelID, io); }
    void updateButtonGroupPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateButtonGroup_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void clearButtonGroupServerID(int id) { clearWidgetServerID(id); }

    /** Stores an item as a new row; a custom item's images go into a new set of their own. */
    long insertButtonGroupItem(ClassButtonGroupActionItem item) {
        JsonObject o = gson.toJsonTree(item).getAsJsonObject();
        // Only a custom item with both bitmaps gets a new set, holding imageNormal as state 0 and
        // imageNormalOn as state 1. The set ID goes only into the stored JSON; the item object
        // keeps its old imagesID.
        if (item.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON && item.imageNormal != null && item.imageNormalOn != null)
            o.addProperty("imagesID", insertImageSet(new ArrayList<>(Arrays.asList(item.imageNormal, item.imageNormalOn))));
        return insertRow("buttonGroupItems", 0, 0, o);
    }

    /** The stored items of those IDs, custom items with their images. */
    ArrayList<ClassButtonGroupActionItem> getAllButtonGroupItems(ArrayList<Integer> ids) {
        ArrayList<ClassButtonGroupActionItem> list = new ArrayList<>();
        for (int id : ids) {
            String data = readData("buttonGroupItems", id);
            // IDs with no row are skipped, so the list can be shorter than ids.
            if (data == null) continue;
            ClassButtonGroupActionItem item = fromJson(data, ClassButtonGroupActionItem.class, id);
            ArrayList<Bitmap> images = item.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON ? getImageSet(item.imagesID) : new ArrayList<>();
            // The two bitmaps are set only when the set has at least two images; otherwise the
            // item keeps the bitmaps it was built with.
            if (images.size() > 1) {
                item.imageNormal = images.get(0);
                item.imageNormalOn = images.get(1);
            }
            list.add(item);
        }
        return list;
    }

    void deleteButtonGroup(int id, ArrayList<ClassButtonGroupActionItem> items) {
        // Items and their image sets are deleted before the group's own widget row.
        deleteButtonGroupItems(items);
        deleteWidget(id);
    }
    void deleteButtonGroupItems(ArrayList<ClassButtonGroupActionItem> items) {
        for (ClassButtonGroupActionItem item : items) {
            deleteRow("buttonGroupItems", item.ID);
            // Each item's set is deleted by its imagesID, whatever the item's imagesDefaultID is.
            deleteImageSet(item.imagesID);
        }
    }

    //====================================== ubidots uploader
    long insertMqttUploader(ClassComponentMqttUploader io, Object unused) { return insertWidgetWithImages(34000, io, io.bmpList); }
    void deleteMqttUploader(int id, int imagesID) { deleteWidget(id); deleteImageSet(imagesID); }
    void updateMqttUploaderViewerPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateMqttUploader_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    /**
     * For this widget the reset goes to disabledServerID; serverID stays as stored.
     */
    void clearMqttUploaderServerID(int id) { updateFields("widgets", id, "disabledServerID", -1); }

    //====================================== text converter
    long insertTextConverter(ClassComponentTextConverter io) { return insertWidget(48000, io.panelID, io); }
    void updateTextConverter_position(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateTextConverter_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void deleteTextConverter(int id) { deleteWidget(id); }
    void clearTextConverterServerID(int id) { clearWidgetServerID(id); }

    //====================================== text script
    long insertTextScript(ClassComponentTextScript io) { return insertWidget(45000, io.panelID, io); }
    void updateTextScriptPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateTextScript_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void deleteTextScript(int id) { deleteWidget(id); }
    void clearTextScriptServerID(int id) { clearWidgetServerID(id); }

    //====================================== json converter
    long insertJsonConverter(ClassComponentJsonConverter io) { return insertWidget(47000, io.panelID, io); }
    void updateJsonConverter_position(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateJsonConverter_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void deleteJsonConverter(int id) { deleteWidget(id); }
    void clearJsonConverterServerID(int id) { clearWidgetServerID(id); }

    //====================================== date converter
    long insertDateConverter(ClassComponentDateConverter io) { return insertWidget(46000, io.panelID, io); }
    void updateDateConverter_position(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateDateConverter_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void deleteDateConverter(int id) { deleteWidget(id); }
    void clearDateConverterServerID(int id) { clearWidgetServerID(id); }

    //====================================== value table
    long insertValueTable(ClassComponentValuesTable io) { return insertWidget(29000, io.panelID, io); }
    void updateValueTablePosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateValueTable_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void deleteValueTable(int id) { deleteWidget(id); }
    /**
     * The value table resets inputServerID, because it has no field named serverID.
     */
    void clearValueTableServerID(int id) { updateFields("widgets", id, "inputServerID", -1); }

    //====================================== timer, hour meter, formula, if-then, calibration
    long insertTimerAdvanced(ClassComponentTimerAdvanced io) { return insertWidget(24000, io.panelID, io); }
    void updateTimerAdvancedPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    /**
     * The timer's server reset goes to inputPinServerID; the other pin addresses keep their server
     * IDs.
     */
    void clearTimerAdvancedServerID(int id) { updateFields("widgets", id, "inputPinServerID", -1); }
    void deleteTimerAdvanced(int id) { deleteWidget(id); }
    void updateTimerAdvanced_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }

    long insertTimerCounterAdvanced(ClassComponentTimerCounterAdvanced io) { return insertWidget(25000, io.panelID, io); }
    void updateTimerCounterAdvancedPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    /**
     * The hour meter also resets only inputPinServerID; outputPinServerID stays as stored.
     */
    void clearTimerCounterAdvancedServerID(int id) { updateFields("widgets", id, "inputPinServerID", -1); }
    void deleteTimerCounterAdvanced(int id) { deleteWidget(id); }
    void updateTimerCounterAdvanced_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }

    long insertFunction(ClassComponentFunction io) { return insertWidget(28000, io.panelID, io); }
    void updateFunctionPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void clearFunctionServerID(int id) { clearWidgetServerID(id); }
    void deleteFunction(int id) { deleteWidget(id); }
    void updateFunction_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }

    long insertIfThen(ClassComponentIfThen io) { return insertWidget(44000, io.panelID, io); }
    void updateIfThen_position(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void clearIfThenServerID(int id) { clearWidgetServerID(id); }
    void deleteIfThen(int id) { deleteWidget(id); }
    void updateIfThen_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }

    long insertCalibration(ClassComponentCalibration io) { return insertWidget(40000, io.panelID, io); }
    void updateCalibrationPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void clearCalibrationServerID(int id) { clearWidgetServerID(id); }
    void deleteCalibration(int id) { deleteWidget(id); }
    void updateCalibration_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    /**
     * Writes only the coefficient into the stored JSON, so a change made by long press is kept
     * without rewriting the rest of the widget's settings.
     */
    void updateCalibrationValue(int id, double coefficient) { updateFields("widgets", id, "coefficient", coefficient); }

    //====================================== talkback button
    /** images is unused: custom images come in io.bmpList and become a new set of this database. */
    long insertTalkBackButton(ClassComponentTalkbackButton io, ArrayList<Bitmap> images) { return insertWidgetWithImages(19000, io, io.bmpList); }
    void deleteTalkBackButton(int id, int imagesID) { deleteWidget(id); deleteImageSet(imagesID); }
    void updateTalkBackButtonPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateTalkBackButton_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void clearTalkBackButtonServerID(int id) { clearWidgetServerID(id); }

    //====================================== thingspeak uploader
    long insertThingspeakUploader(ClassComponentThingspeakUploader io) { return insertWidgetWithImages(33000, io, io.bmpList); }
    void deleteThingspeakUploader(int id, int imagesID) { deleteWidget(id); deleteImageSet(imagesID); }
    void updateThingspeakUploaderViewerPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateThingspeakUploader_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    /**
     * As with the other disable-pin widgets, the reset goes to disabledServerID and serverID stays
     * as stored.
     */
    void clearThingspeakUploaderServerID(int id) { updateFields("widgets", id, "disabledServerID", -1); }

    //====================================== recorded values viewer
    long insertRecordedValuesFileViewer(ClassComponentRecordedValuesViewerFile io) { return insertWidgetWithImages(31000, io, io.bmpList); }
    void deleteRecordedValuesFileViewer(int id, int imagesID) { deleteWidget(id); deleteImageSet(imagesID); }
    void updateRecordedValuesFileViewerPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateRecordedValuesFileViewer_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    /**
     * The viewer has no serverID field, so its reset goes to disabledServerID.
     */
    void clearRecordedValuesFileViewerServerID(int id) { updateFields("widgets", id, "disabledServerID", -1); }

    //====================================== value recorder
    long insertValueRecorder(ClassComponentValueRecorder io) { return insertWidgetWithImages(41000, io, io.bmpList); }
    /**
     * Unlike the other widgets with images, only the row is deleted here; its image set stays in
     * the images table.
     */
    void deleteValueRecorder(int id) { deleteWidget(id); }
    void updateValueRecorderPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateValueRecorder_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void clearValueRecorderServerID(int id) { updateFields("widgets", id, "disabledServerID", -1); }
    /**
     * Stores the recording state on its own, so it stays the same across a reload of the widget's
     * settings.
     */
    void updateValueRecorderRecState(int id, int recState) { updateFields("widgets", id, "recState", recState); }
    /**
     * Writes only storeInterval, in milliseconds; the recorder's other settings stay as stored.
     */
    void updateValueRecorderSettings(int id, long storeInterval) { updateFields("widgets", id, "storeInterval", storeInterval); }

    //====================================== web view
    long insertWebView(ClassComponentWebView io) { return insertWidget(43000, io.panelID, io); }
    void deleteWebView(int id) { deleteWidget(id); }
    void updateWebViewPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateWebView_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }

    //====================================== modbus multi reader
    long insertModdbusMultiReader(ClassComponentIModbusMultiReader io) { return insertWidget(60000, io.panelID, io); }
    void updateModdbusMultiReaderPosition(int id, float x, float y) { updateWidgetPosition(id, x, y); }
    void updateModdbusMultiReader_viewOrder(int id, int order) { updateWidgetViewOrder(id, order); }
    void deleteModdbusMultiReader(int id) { deleteWidget(id); }
    /**
     * Resets serverID to -1, as clearWidgetServerID does for the other widgets.
     */
    void clearModdbusMultiReaderServerID(int id) { clearWidgetServerID(id); }
}
