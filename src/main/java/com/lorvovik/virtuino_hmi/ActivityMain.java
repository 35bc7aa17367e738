/*
 * Runs a single-panel control screen: onCreate opens the databases, starts the stored servers and
 * builds the panel's widget views by reflection from the widgetTypes and serverTypes tables. While
 * the activity is resumed, a main-thread pulse every PULSE_TIME ms ticks each server, runs each
 * widget's lifePulse and lets recording value recorders store samples. Widgets and servers share
 * state through static fields, above all pinValues, keyed by pinKey, which setPinValue and
 * sendCommandToServer fill and getPinValueUnit reads. A widget's child index in the panel is both
 * its drawing order and the selection index, and edits from the options menu rewrite each widget's
 * stored viewOrder to match it.
 */
package com.lorvovik.virtuino_hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The program: one panel of widgets, read from the database at start, kept alive by a pulse that
 * runs every widget's lifePulse, and the pin values the widgets read and write.
 */
public class ActivityMain extends Activity {
    static ClassDatabase controller;
    static ClassDatabaseTwitter controllerTwitter;
    static Context appContext;
    /**
     * Toggled from the options menu; widgets read it in onEditModeChanged, and the widget menu
     * items are shown only while it is true.
     */
    static boolean editMode = false;
    static int gridSize = 10;
    static int minViewDX = 30, minViewDY = 30;
    static float widgetEditFrameWidth = 2;
    /**
     * Child index in panel of the selected widget, -1 for none; any index outside the panel's
     * children counts as no selection in getSelectedWidget.
     */
    static int selectedView = -1;
    static ScrollView SV_panels;
    static RelativeLayout panel;
    static Bitmap noServerBitmap;
    static DateFormat TheDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    static DateFormat TheTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    static DateFormat timeWithSecsFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Set to 1 in onResume and back to 0 in onPause, together with the widgets' onConnect and
     * onDisconnect calls.
     */
    static int connectionState = 0;     // 1 = connected
    static int disabledAlpha = 100;
    /**
     * Sentinel for a pin with no numeric value: unknown pins and texts that do not parse get it,
     * and recorders skip any value equal to it.
     */
    static final double noNumerialValue = 1.65656e-10;
    static final int PANEL_ID = 1;
    /**
     * Delay between pulse runs, counted from the end of one run to the start of the next.
     */
    static final int PULSE_TIME = 150;  // ms
    /**
     * Shared by all widgets and servers, keyed by pinKey; it holds only the latest sample of each
     * pin.
     */
    static final HashMap<String, ClassValueUnit> pinValues = new HashMap<>();
    static String charts_folder;        // the value recorders' files
    static int numberOfAnalogMemoryValues = 256;
    static final MoreSettings moreSettings = new MoreSettings();
    /**
     * Live server objects; their order is the order shown in the Servers dialog, and updateServer
     * keeps each one's place.
     */
    static final ArrayList<ClassServer> serversList = new ArrayList<>();

    static class MoreSettings {
        int communicationAttempts = 3;  // failed requests before a server drops them
        boolean showErrorsLog = true;
    }

    /** Every server type: type code, name, server class (with an (int id) constructor). */
    static final Object[][] serverTypes = {
            {6, "Ubidots", ClassServerUbidots.class},
            {4, "ThingSpeak", ClassServerThingSpeak.class},
            {2, "Modbus TCP", ClassServerModbusTCP.class},
    };

    /** Every widget the panel can hold: type code, name, view class, settings class. */
    static final Object[][] widgetTypes = {
            {2000, "Switch / button", CustomView_digital_output.class, ClassComponentDigitalOutput.class},
            {1000, "LED", CustomView_digital_input.class, ClassComponentDigitalInput.class},
            {42000, "Text value display", CustomView_textValueDisplay.class, ClassComponentTextValueDisplay.class},
            {38000, "Button group", CustomView_buttonGroup.class, ClassComponentButtonGroup.class},
            {34000, "Ubidots uploader", CustomView_ubidotsUploader.class, ClassComponentMqttUploader.class},
            {48000, "Text converter", CustomView_textConverter.class, ClassComponentTextConverter.class},
            {45000, "Text script", CustomView_textScript.class, ClassComponentTextScript.class},
            {47000, "JSON converter", CustomView_jsonConverter.class, ClassComponentJsonConverter.class},
            {46000, "Date converter", CustomView_dateConverter.class, ClassComponentDateConverter.class},
            {29000, "Value table", CustomView_valueTable.class, ClassComponentValuesTable.class},
            {24000, "Timer", CustomView_timerAdvanced.class, ClassComponentTimerAdvanced.class},
            {25000, "Hour meter", CustomView_timerCounterAdvanced.class, ClassComponentTimerCounterAdvanced.class},
            {28000, "Formula F(x)", CustomView_function.class, ClassComponentFunction.class},
            {44000, "If then", CustomView_ifThen.class, ClassComponentIfThen.class},
            {40000, "Calibration", CustomView_calibration.class, ClassComponentCalibration.class},
            {19000, "Talkback button", CustomView_talkbackButton.class, ClassComponentTalkbackButton.class},
            {33000, "ThingSpeak uploader", CustomView_thingspeakUploader.class, ClassComponentThingspeakUploader.class},
            {31000, "Recorded values viewer", CustomView_recordedValuesViewerFile.class, ClassComponentRecordedValuesViewerFile.class},
            {41000, "Value recorder", CustomView_valueRecorder.class, ClassComponentValueRecorder.class},
            {43000, "Web view", CustomView_webView.class, ClassComponentWebView.class},
            {60000, "Modbus multi reader", CustomView_modbusMultiReader.class, ClassComponentIModbusMultiReader.class},
    };

    /**
     * Bound to the main looper, so the pulse runs on the UI thread and may touch widget views
     * directly.
     */
    final Handler pulseHandler = new Handler(Looper.getMainLooper());
    final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            // Servers tick before widgets pulse, so values a server stored during its tick are
            // visible to the widgets in the same run.
            for (ClassServer s : serversList) s.serverTick();
            for (WidgetInterface w : getWidgets()) w.lifePulse();
            storeRecordedValues();
            // Reschedules itself; onPause removes it, otherwise a second onResume would start a
            // second chain running in parallel.
            pulseHandler.postDelayed(this, PULSE_TIME);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static context and databases are shared with widgets and servers through the static
        // fields, so they are set before anything that may read them.
        appContext = this;
        controller = new ClassDatabase(this);
        controllerTwitter = new ClassDatabaseTwitter(this);
        reloadUsersTwitter();
        noServerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_server_error);
        // Recorder files live under the app's private files directory; mkdirs creates the folder
        // on first run and does nothing when it exists.
        charts_folder = new File(getFilesDir(), "charts").getAbsolutePath();
        new File(charts_folder).mkdirs();
        setContentView(R.layout.activity_main);
        SV_panels = findViewById(R.id.SV_panels);
        panel = findViewById(R.id.RL_panel);
        // Servers are loaded before the panel so widgets created next can already find their
        // servers through getServerByID.
        loadServers();
        loadPanel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the state as connected before the widgets' onConnect calls, then starts the pulse
        // at once with post rather than after a delay.
        connectionState = 1;
        for (WidgetInterface w : getWidgets()) w.onConnect();
        pulseHandler.post(pulse);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the pulse before the widgets disconnect, so no lifePulse runs on a disconnected
        // widget.
        pulseHandler.removeCallbacks(pulse);
        connectionState = 0;
        for (WidgetInterface w : getWidgets()) w.onDisconnect(0);
    }

    @Override
    protected void onDestroy() {
        // Each widget gets onDestroy while the panel still holds it, before the activity itself is
        // torn down.
        for (WidgetInterface w : getWidgets()) w.onDestroy();
        super.onDestroy();
    }

    //====================================== panel
    /** Creates the stored widgets of the panel, in their view order. */
    void loadPanel() {
        // Clears the panel first, so calling this again rebuilds the widgets rather than adding a
        // second copy.
        panel.removeAllViews();
        ArrayList<View> views = new ArrayList<>();
        // Each row is read as ID, type code and settings JSON; rows whose type code is not in
        // widgetTypes are skipped.
        for (String[] row : controller.getWidgetRows(PANEL_ID)) {
            Object[] t = getWidgetType(Integer.parseInt(row[1]));
            if (t == null) continue;
            views.add(createWidget(t, ClassDatabase.fromJson(row[2], (Class<?>) t[3], Integer.parseInt(row[0]))));
        }
        // Sorting by stored viewOrder makes the child index equal the drawing order; for example
        // orders 3, 0, 1 are added as 0, 1, 3.
        Collections.sort(views, (a, b) -> ((WidgetInterface) a).getViewOrder() - ((WidgetInterface) b).getViewOrder());
        for (View v : views) panel.addView(v);
        reCalculatePanelHeight(-1);
    }

    /**
     * Linear search over widgetTypes; returns null for an unknown type code.
     */
    static Object[] getWidgetType(int type) {
        for (Object[] t : widgetTypes) if ((int) t[0] == type) return t;
        return null;
    }

    /**
     * The view class must have a public constructor taking a Context and the settings class; any
     * reflection failure is rethrown unchecked.
     */
    View createWidget(Object[] type, Object io) {
        try {
            return (View) ((Class<?>) type[2]).getConstructor(Context.class, (Class<?>) type[3]).newInstance(this, io);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a fresh snapshot, empty before onCreate sets panel; every panel child is cast to
     * WidgetInterface, so the panel must hold widget views only.
     */
    static ArrayList<WidgetInterface> getWidgets() {
        ArrayList<WidgetInterface> list = new ArrayList<>();
        if (panel != null)
            for (int i = 0; i < panel.getChildCount(); i++) list.add((WidgetInterface) panel.getChildAt(i));
        return list;
    }

    /** Adds a widget of that type with default settings and opens its settings dialog. */
    View addWidget(int type) {
        // Builds the default settings object by reflection, which needs a public no-argument
        // constructor and public int fields panelID, viewOrder and ID.
        Object[] t = getWidgetType(type);
        try {
            Object io = ((Class<?>) t[3]).getConstructor().newInstance();
            io.getClass().getField("panelID").setInt(io, PANEL_ID);
            // Using the current child count as viewOrder puts the new widget last, on top of the
            // others.
            io.getClass().getField("viewOrder").setInt(io, panel.getChildCount());
            // The database row ID becomes the widget's ID; panelID and viewOrder are set before
            // the insert so the stored settings include them.
            io.getClass().getField("ID").setInt(io, (int) controller.insertWidget(type, PANEL_ID, io));
            View v = createWidget(t, io);
            panel.addView(v);
            ((WidgetInterface) v).onConnect();
            // The widget is selected and its settings window opened straight away, so a new widget
            // is configured before first use.
            setSelectedView(v);
            ((WidgetInterface) v).showSettingsWindow();
            return v;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when there is no panel or the stored index does not match a child, so callers
     * need no separate range check.
     */
    static WidgetInterface getSelectedWidget() {
        if (panel == null || selectedView < 0 || selectedView >= panel.getChildCount()) return null;
        return (WidgetInterface) panel.getChildAt(selectedView);
    }

    /** Copies the selected widget into the panel. */
    void duplicateSelected() {
        WidgetInterface w = getSelectedWidget();
        if (w == null) return;
        // The clone keeps the same server ID, passed as both the source and the target server.
        View v = w.cloneOfWidget(controller, PANEL_ID, w.getServerID(), w.getServerID());
        if (v == null) return;
        panel.addView(v);
        ((WidgetInterface) v).setViewOrder(panel.getChildCount() - 1, controller);
        ((WidgetInterface) v).onConnect();
        setSelectedView(v);
    }

    /**
     * Calls onDestroy before onDelete, clears the selection and renumbers the remaining widgets so
     * the stored orders stay consecutive from 0.
     */
    void deleteSelected() {
        WidgetInterface w = getSelectedWidget();
        if (w == null) return;
        w.onDestroy();
        w.onDelete();
        selectedView = -1;
        renumberViewOrder();
    }

    /** Moves the selected widget one place up (1) or down (-1) in the drawing order. */
    void moveSelected(int step) {
        WidgetInterface w = getSelectedWidget();
        // Example: selected index 2 with step 1 gives 3; when 3 is not below the child count
        // nothing moves.
        int to = selectedView + step;
        if (w == null || to < 0 || to >= panel.getChildCount()) return;
        View v = (View) w;
        panel.removeView(v);
        // Re-inserting at the target index changes the drawing order; selectedView then follows
        // the widget to its new place.
        panel.addView(v, to);
        selectedView = to;
        renumberViewOrder();
    }

    /**
     * Writes each child's index as its stored viewOrder, then refreshes every widget through
     * onEditModeChanged.
     */
    void renumberViewOrder() {
        ArrayList<WidgetInterface> list = getWidgets();
        for (int i = 0; i < list.size(); i++) list.get(i).setViewOrder(i, controller);
        invalidateWidgets();
    }

    /** Writes every widget of the panel into another project file, which starts empty. */
    void saveProjectAs(String fileName) {
        // Deleting the database first makes the new file start empty rather than merging into an
        // existing project of the same name.
        deleteDatabase(fileName);
        ClassDatabase db = new ClassDatabase(this, fileName);
        // Each widget writes its own settings into the new database; the file is closed once all
        // are written.
        for (WidgetInterface w : getWidgets()) w.saveToPanel(db);
        db.close();
    }

    /**
     * Used as a general refresh: every widget redraws for the current edit mode and selection.
     */
    static void invalidateWidgets() {
        for (WidgetInterface w : getWidgets()) w.onEditModeChanged();
    }

    /**
     * The view must already be a child of the panel, because the index is taken from its parent.
     */
    static void setSelectedView(View v) {
        selectedView = ((RelativeLayout) v.getParent()).indexOfChild(v);
        invalidateWidgets();
    }

    /** Grows the panel so that the lowest widget fits, and at least to the screen. */
    static void reCalculatePanelHeight(int x) {
        // Takes the lowest bottom edge of all widgets; layout params height is used when set,
        // otherwise the measured height.
        int bottom = 0;
        for (int i = 0; i < panel.getChildCount(); i++) {
            View v = panel.getChildAt(i);
            int h = v.getLayoutParams() != null ? v.getLayoutParams().height : v.getHeight();
            bottom = Math.max(bottom, (int) v.getY() + h);
        }
        // Example: a widget at y 500 with height 120 gives 620 plus gridSize 10, so 630, but a 800
        // px tall scroll view keeps the minimum at 800.
        panel.setMinimumHeight(Math.max(bottom + gridSize, SV_panels.getHeight()));
    }

    static String doubleToString(double value) {
        // Uses US symbols so the decimal separator is always a dot, with at most ten decimals and
        // no trailing zeros: 2.50 gives "2.5", 3.0 gives "3".
        return new DecimalFormat("0.##########", new java.text.DecimalFormatSymbols(Locale.US)).format(value);
    }

    //====================================== pins
    static boolean isMemoryPin(int pinMode) {
        // Modes 1010 and 1011 are the memory pins, which never go through a server.
        return pinMode == 1010 || pinMode == 1011;
    }

    static String pinKey(int pinMode, int pin, int serverID, int unitID, int functionID) {
        // Memory keys have two parts and no server ID, for example mode 1010 pin 5 gives "1010/5",
        // so all servers share the same memory pins.
        if (isMemoryPin(pinMode)) return pinMode + "/" + pin;
        ClassServer server = getServerByID(serverID);
        // A known server builds the rest of the key itself; unknown servers get the full five-part
        // form, for example "7/2/3/1/0".
        if (server != null) return serverID + "/" + server.pinKey(pinMode, pin, unitID, functionID);
        return serverID + "/" + pinMode + "/" + pin + "/" + unitID + "/" + functionID;
    }

    static double getPinValue(int pinMode, int pin, int serverID, int unitID, int functionID) {
        return getPinValueUnit(pinMode, pin, serverID, unitID, functionID).value;
    }

    /** The last value of a pin; value 1.65656e-10 and date 0 when none came yet. */
    static ClassValueUnit getPinValueUnit(int pinMode, int pin, int serverID, int unitID, int functionID) {
        // A missing pin gets a new unit with date 0 that is not stored, so reading never adds
        // entries to pinValues.
        ClassValueUnit unit = pinValues.get(pinKey(pinMode, pin, serverID, unitID, functionID));
        return unit != null ? unit : new ClassValueUnit(noNumerialValue, 0);
    }

    /** Stores a pin's new value; a text that is no number has the value 1.65656e-10. */
    static void setPinValue(int pinMode, int pin, int serverID, int unitID, int functionID, double value, String text) {
        String key = pinKey(pinMode, pin, serverID, unitID, functionID);
        ClassValueUnit old = pinValues.get(key);
        long now = System.currentTimeMillis();
        // Every new sample gets a new date, even within the same millisecond.
        ClassValueUnit unit = new ClassValueUnit(value, old != null && old.date >= now ? old.date + 1 : now);
        // With no text, the text is derived from the number; with a text, the value passed in is
        // replaced by the parsed text.
        if (text == null) unit.text = doubleToString(value);
        else {
            unit.text = text;
            try {
                // Surrounding spaces are trimmed before parsing, so " 12.5 " stores 12.5 while
                // "ON" stores the sentinel.
                unit.value = Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                unit.value = noNumerialValue;
            }
        }
        pinValues.put(key, unit);
    }

    /**
     * Writes a value: a memory pin at once, any other pin through its server (dropped when the
     * server does not exist). Either way the value is readable at once.
     */
    static void sendCommandToServer(ClassCommandMini cmd) {
        // A negative pin mode marks an unset pin, so such commands are ignored entirely.
        if (cmd.pinMode < 0) return;
        if (!isMemoryPin(cmd.pinMode)) {
            ClassServer server = getServerByID(cmd.serverID);
            // Returning here also skips the local store, so a write to a missing server leaves the
            // pin's value unchanged.
            if (server == null) return;
            server.addCommand(cmd);
        }
        // The local store happens after the server queued the command, so widgets read the written
        // value before the server reports back.
        setPinValue(cmd.pinMode, cmd.pin, cmd.serverID, cmd.unitID, cmd.functionID, cmd.value, cmd.commandText);
    }

    //====================================== servers
    /** Starts the stored servers. */
    void loadServers() {
        // Clearing first keeps a reload from duplicating servers; stored servers of an unknown
        // type are left out.
        serversList.clear();
        for (ClassServer s : controller.getAllServers()) {
            ClassServer server = createServer(s);
            if (server != null) serversList.add(server);
        }
    }

    static Object[] getServerType(int type) {
        for (Object[] t : serverTypes) if ((int) t[0] == type) return t;
        return null;
    }

    /** The live server of that type with these settings, or null for an unknown type. */
    static ClassServer createServer(ClassServer settings) {
        // Unknown type codes give null; the server class needs a public constructor taking the int
        // ID.
        Object[] t = getServerType(settings.type);
        if (t == null) return null;
        try {
            ClassServer server = (ClassServer) ((Class<?>) t[2]).getConstructor(int.class).newInstance(settings.ID);
            server.setSettings(settings);
            return server;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Linear search by ID; returns null when no live server has it.
     */
    static ClassServer getServerByID(int serverID) {
        for (ClassServer s : serversList) if (s.ID == serverID) return s;
        return null;
    }

    /** Stores a server of that type with default settings and starts it. */
    static ClassServer addServer(int type) {
        ClassServer s = new ClassServer();
        s.type = type;
        // The new server is named after its type; the type code must be one of serverTypes.
        s.name = (String) getServerType(type)[1];
        // The database insert returns the row ID, which becomes the server's ID before the live
        // object is built.
        s.ID = (int) controller.insertServer(s);
        ClassServer server = createServer(s);
        serversList.add(server);
        return server;
    }

    /** Stores changed settings and restarts the server with them. */
    static void updateServer(ClassServer settings) {
        controller.updateServer(settings.ID, settings);
        // The restarted server replaces the old object at the same list position, so list order
        // and dialog indexes stay the same.
        serversList.set(serversList.indexOf(getServerByID(settings.ID)), createServer(settings));
    }

    /** Deletes a server; its widgets stay, without a server. */
    static void deleteServer(int serverID) {
        controller.deleteServer(serverID);
        serversList.remove(getServerByID(serverID));
        // Each widget is asked to drop references to the deleted server ID before the refresh.
        for (WidgetInterface w : getWidgets()) w.clearServer(serverID, 0);
        invalidateWidgets();
    }

    /** Hands the server the read requests every widget has for it now (x is not used). */
    static void addInfoCommandsToServerBuffer(ClassServer server, int x) {
        ArrayList<ClassCommandMini> list = new ArrayList<>();
        // One timestamp is taken for all widgets, so they judge their due read requests against
        // the same time.
        long now = System.currentTimeMillis();
        for (WidgetInterface w : getWidgets()) {
            ArrayList<ClassCommandMini> commands = w.getInfoCommandList(server.ID, PANEL_ID, now);
            // Widgets returning null have nothing to read for this server and are skipped.
            if (commands != null) list.addAll(commands);
        }
        server.addInfoCommands(list);
    }

    static boolean showErrorsLog() {
        return moreSettings.showErrorsLog;
    }

    /** The Servers menu: the servers with their status; one is edited, shows its error log or is deleted, or one is added. */
    void showServersDialog() {
        String[] rows = new String[serversList.size()];
        for (int i = 0; i < rows.length; i++) {
            ClassServer s = serversList.get(i);
            // Row i describes serversList entry i, so the click index maps straight to a server;
            // statusIcon 1 adds the error label.
            rows[i] = s.name + " (" + getServerType(s.type)[1] + ")" + (s.statusIcon == 1 ? " - " + getString(R.string.server_status_error) : "");
        }
        String[] types = new String[serverTypes.length];
        for (int i = 0; i < types.length; i++) types[i] = (String) serverTypes[i][1];
        new AlertDialog.Builder(this).setTitle(R.string.menu_servers)
                .setItems(rows, (d, which) -> showServerActions(serversList.get(which)))
                .setPositiveButton(R.string.servers_add, (d, w) -> new AlertDialog.Builder(this).setTitle(R.string.servers_add)
                        .setItems(types, (d2, which) -> editServer(addServer((int) serverTypes[which][0]))).show())
                .show();
    }

    void showServerActions(ClassServer server) {
        String[] actions = {getString(R.string.server_edit), getString(R.string.server_errors), getString(R.string.server_delete)};
        new AlertDialog.Builder(this).setTitle(server.name).setItems(actions, (d, which) -> {
            if (which == 0) editServer(server);
            else if (which == 1) PublicVoids.showInfoDialog(this, server.errorsBuffer);
            else new ClassSelectorYesNo(this, getString(R.string.server_delete_question), result -> {
                    if (result == ClassSelectorYesNo.ID_OK) deleteServer(server.ID);
                });
        }).show();
    }

    /** The shared form on the stored settings; OK numbers the variables by their place, stores and restarts the server. */
    void editServer(ClassServer server) {
        // Works on a fresh copy of the stored settings, not on the live server object, so
        // cancelling the form changes nothing.
        ClassServer settings = controller.getOneServer(server.ID);
        new Class_IO_settings(this).showForm(settings, () -> {
            settings.type = server.type;
            // Each variable's pin is set to its list index, for example three topics get pins 0, 1
            // and 2.
            for (int i = 0; i < settings.mqttTopicsList.size(); i++) settings.mqttTopicsList.get(i).pin = i;
            updateServer(settings);
        });
    }

    //====================================== value recorders
    /** When (elapsedRealtime) each recording recorder, by its ID, last stored its values. */
    final HashMap<Integer, Long> recorderStoreTimes = new HashMap<>();

    /**
     * At start and then every storeInterval, a recording recorder stores the values of its
     * server's pins (the server's entries in pinValues) into its file in charts_folder: one row
     * per pin, sID = pin. A pin with no number is left out.
     */
    void storeRecordedValues() {
        // elapsedRealtime keeps running through wall-clock changes, so store intervals are
        // measured with it, while stored rows get the wall-clock date.
        long now = SystemClock.elapsedRealtime();
        for (WidgetInterface w : getWidgets()) {
            if (!(w instanceof CustomView_valueRecorder)) continue;
            CustomView_valueRecorder recorder = (CustomView_valueRecorder) w;
            ClassComponentValueRecorder io = recorder.io;
            Long last = recorderStoreTimes.get(io.ID);
            // Forgetting a stopped recorder's time makes it store at once when recording starts
            // again.
            if (io.recState != 1) recorderStoreTimes.remove(io.ID);
            // Example: storeInterval 60000, last store at 10000; at 50000 the gap is 40000, so it
            // waits, and at 70000 it stores.
            if (io.recState != 1 || (last != null && now - last < io.storeInterval)) continue;
            recorderStoreTimes.put(io.ID, now);
            // Each recorder opens its own file, named by io.filename, under charts_folder and
            // closes it after the rows are written.
            ClassDatabaseStat db = new ClassDatabaseStat(this, new File(charts_folder, io.filename).getAbsolutePath());
            long date = System.currentTimeMillis();
            for (Map.Entry<String, ClassValueUnit> e : pinValues.entrySet()) {
                String[] key = e.getKey().split("/");   // serverID/pinMode/pin/...
                // Memory pin keys have only two parts and are left out by the length check; the
                // first part must equal the recorder's server ID.
                if (key.length > 2 && key[0].equals(String.valueOf(recorder.getRecorderServerID())) && e.getValue().value != noNumerialValue)
                    db.insertStatUnit(new ClassStatUnit(Integer.parseInt(key[2]), e.getValue().value, date), false);
            }
            db.close();
        }
    }

    //====================================== menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_edit_mode).setTitle(editMode ? R.string.menu_edit_mode_off : R.string.menu_edit_mode_on);
        // The widget actions need a selected widget, so they are hidden unless edit mode is on and
        // one is selected.
        for (int id : new int[]{R.id.menu_settings, R.id.menu_duplicate, R.id.menu_delete, R.id.menu_move_up, R.id.menu_move_down})
            menu.findItem(id).setVisible(editMode && getSelectedWidget() != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_edit_mode) {
            editMode = !editMode;
            invalidateWidgets();
        } else if (id == R.id.menu_add_widget) {
            String[] names = new String[widgetTypes.length];
            for (int i = 0; i < names.length; i++) names[i] = (String) widgetTypes[i][1];
            new AlertDialog.Builder(this).setTitle(R.string.menu_add_widget)
                    .setItems(names, (d, which) -> addWidget((int) widgetTypes[which][0])).show();
        } else if (id == R.id.menu_settings) {
            // Relies on the menu hiding this item when no widget is selected.
            getSelectedWidget().showSettingsWindow();
        } else if (id == R.id.menu_duplicate) {
            duplicateSelected();
        } else if (id == R.id.menu_delete) {
            deleteSelected();
        } else if (id == R.id.menu_move_up) {
            // Step 1 moves the widget to a higher child index, which draws it later and so above
            // the others.
            moveSelected(1);
        } else if (id == R.id.menu_move_down) {
            moveSelected(-1);
        } else if (id == R.id.menu_servers) {
            showServersDialog();
        } else if (id == R.id.menu_save_as) {
            EditText name = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.menu_save_as).setView(name)
                    .setPositiveButton(android.R.string.ok, (d, w) -> saveProjectAs(name.getText().toString().trim() + ".db")).show();
        } else if (id == R.id.menu_twitter_users) {
            startActivity(new Intent(this, ActivityTwitterlUsers.class));
        } else if (id == R.id.menu_twitter_history) {
            startActivity(new Intent(this, ActivityTwitterlHistory.class));
        } else if (id == R.id.menu_service_start) {
            // The service receives the app name and an info text as extras.
            startService(new Intent(this, BackgroundService.class).putExtra("APP_NAME", getString(R.string.app_name)).putExtra("INFO", getString(R.string.service_info)));
        } else if (id == R.id.menu_service_stop) {
            stopService(new Intent(this, BackgroundService.class));
        } else if (id == R.id.menu_tutorials) {
            showTutorials();
        } else if (id == R.id.menu_passwords) {
            ClassEnterPassword.showPasswordsDialog(this);
        } else return super.onOptionsItemSelected(item);
        return true;
    }

    //====================================== twitter recipients, tutorials
    /** The Twitter recipients, read again after the recipients screen changed them. */
    ArrayList<ClassTwitterUser> usersTwitter = new ArrayList<>();

    void reloadUsersTwitter() {
        // Replaces the whole list with a fresh read from the database.
        usersTwitter = controller.getAllTwitterUsers(-1);
    }

    /** Lists the tutorials; a tap opens the tutorial's address. */
    void showTutorials() {
        ArrayList<ClassTutorial> list = new ArrayList<>();
        // Each string of the tutorials array is parsed into one entry; list order is the adapter
        // order, so the click index picks the right address.
        for (String row : getResources().getStringArray(R.array.tutorials)) list.add(new ClassTutorial(row));
        new AlertDialog.Builder(this).setTitle(R.string.menu_tutorials).setAdapter(new ListAdapterTutorial(this, list),
                (d, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(list.get(which).address)))).show();
    }
}
