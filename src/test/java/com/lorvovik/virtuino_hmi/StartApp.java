/*
 * Sets up and runs a full session instead of checking behaviour. standIn launches each stubs/ file
 * as a separate java process on a free loopback port and prints its first output line, and
 * addServer stores a server row pointing at that port. One widget of every entry in
 * ActivityMain.widgetTypes is stored in a column, and the app is then launched through its
 * launcher intent. The main looper and real time advance for about two seconds so the servers can
 * connect, and then each server's status and each widget's io are printed as JSON. The finally
 * block destroys every started process, even when a step throws.
 */
package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The start: starts the stand-ins of stubs/ on free loopback ports, stores a server for each and
 * a widget of each kind in a fresh project, launches the app through its launcher intent and
 * prints what the panel shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    final ArrayList<Process> standIns = new ArrayList<>();

    /** Starts java stubs/&lt;file&gt; port args... on a free port; returns the port. */
    int standIn(String file, String... args) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed before the child
        // process binds that port, so the port is only briefly held.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // The single source file is run directly with the current JDK's java launcher; the port is
        // its first argument and the extra args follow.
        ArrayList<String> command = new ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + file, "" + port));
        command.addAll(java.util.List.of(args));
        // Merging stderr into stdout means the line read below may also be an error message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        standIns.add(p);
        // readLine blocks until the child prints its first line, so the server rows are not stored
        // before the child has produced output.
        System.out.println(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
        return port;
    }

    static void addServer(ClassDatabase db, int type, String name, String address, int port, String channelID) {
        ClassServer s = new ClassServer();
        s.type = type;
        s.name = name;
        s.ipAddress = address;
        s.port = port;
        s.thingSpeakSettings.channelID = channelID;
        s.thingSpeakSettings.writeKey = "TSWRITE";
        s.thingSpeakSettings.readKey = "TSREAD";
        s.thingSpeakSettings.talkbackID = "2001";
        s.thingSpeakSettings.talkbackKey = "TBKEY";
        db.insertServer(s);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ClassDatabase db = new ClassDatabase(context);
        ActivityMain.appContext = context;  // the server settings read the app's resources
        try {
            addServer(db, 6, "Ubidots", "http://127.0.0.1:" + standIn("UbidotsStandIn.java", "start-token") + "/api/v1.6", 0, "start-token");
            addServer(db, 4, "ThingSpeak", "http://127.0.0.1:" + standIn("ThingSpeakStandIn.java"), 0, "1001");
            addServer(db, 2, "Modbus TCP", "127.0.0.1", standIn("ModbusStandIn.java"), "");
            for (Object[] type : ActivityMain.widgetTypes) {
                Object io = ((Class<?>) type[3]).getConstructor().newInstance();
                // Each io class is expected to expose a public panelID field; getField throws
                // otherwise.
                io.getClass().getField("panelID").setInt(io, ActivityMain.PANEL_ID);
                int count = db.getWidgetRows(ActivityMain.PANEL_ID).size();
                // count is taken before the insert, so widgets are stacked 110 units apart in y:
                // 0, 110, 220 and so on.
                db.updateWidgetPosition((int) db.insertWidget((int) type[0], ActivityMain.PANEL_ID, io), 0, 110 * count);
            }
            db.close();

            // The launcher intent from the manifest decides which Activity class is built.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Robolectric.buildActivity(main, launch).setup();
            // Twenty rounds of 100 ms of looper time plus a 100 ms sleep give the server threads
            // real time to answer.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }

            System.out.println("Servers:");
            for (ClassServer s : ActivityMain.serversList)
                System.out.println("  " + s.name + " " + s.ipAddress + (s.port > 0 ? ":" + s.port : "") + " status " + s.statusIcon);
            System.out.println("Panel of " + main.getSimpleName() + ":");
            for (WidgetInterface w : ActivityMain.getWidgets()) {
                Object io = w.getClass().getField("io").get(w);
                System.out.println("  " + w.getClass().getSimpleName() + " (type " + w.getType() + ")"
                        + (((View) w).getVisibility() == View.VISIBLE ? "" : " hidden") + " " + new Gson().toJson(io));
            }
            assertTrue(ActivityMain.getWidgets().size() > 0);
        } finally {
            for (Process p : standIns) p.destroy();
        }
    }
}
