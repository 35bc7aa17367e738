package com.lorvovik.virtuino_hmi;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Base of every server. The non-transient fields below are the settings: ClassDatabase stores a
 * server as a ClassServer (fields a subclass declares are runtime state and never stored), and
 * ActivityMain creates the live server at start by type (ActivityMain.serverTypes) through the
 * subclass's (int id) constructor, then copies the stored settings in with setSettings.
 *
 * The runtime fields are transient. ActivityMain's pulse calls serverTick() about every
 * PULSE_TIME ms on the main thread; a server asks for its read requests with
 * ActivityMain.addInfoCommandsToServerBuffer(this, 0), which hands the widgets' requests to
 * addInfoCommands. ActivityMain.sendCommandToServer hands each write to addCommand.
 *
 * Pin values have one place: ActivityMain.pinValues. A server stores every value it reads with
 * ActivityMain.setPinValue(pinMode, pin, ID, unitID, functionID, value, text) on the main thread;
 * sendCommandToServer stores a written value there too, so it is readable at once, and
 * ActivityMain.getPinValueUnit reads only from there. The key holds what pinKey keeps: a server
 * whose pins have no unit or function overrides pinKey to leave them out.
 *
 * Status: setStatusIconImage(0 idle, 1 error, 2 request under way, 6 OK); errors: errorResponses
 * counts consecutive failures, after ActivityMain.moreSettings.communicationAttempts of them the
 * request is dropped and, when ActivityMain.showErrorsLog(), errorStatus is 3 and the text is added
 * to errorsBuffer.
 */
public class ClassServer {
    public int ID;
    public int type;
    public String name = "";
    public String ipAddress = "";
    public int port;                   // for servers whose address has no port in it
    public int refreshTime = 1000;     // ms between read cycles
    public ClassThingSpeakSettings thingSpeakSettings = new ClassThingSpeakSettings();
    public ArrayList<ClassMqttTopic> mqttTopicsList = new ArrayList<>();
    public int serverCheckDisconnectPin = -1;   // memory pin counting failed attempts, -1 = none

    transient ArrayList<String> commandsBufferList = new ArrayList<>();
    transient long lastConnectionTime = 0;
    public transient boolean wait = false;      // true: the buffer is being filled, do not send
    transient volatile boolean responseInActive = false;
    transient int errorResponses = 0;
    transient int errorStatus = 0;
    transient String errorsBuffer = "";
    transient String lastErrorMessage = "";
    transient int statusIcon = 0;
    transient Resources res = ActivityMain.appContext.getResources();
    transient Runnable clearServerOK = () -> setStatusIconImage(0);
    transient final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ClassServer() {}

    public ClassServer(int id) {
        ID = id;
    }

    /** Copies the stored settings (the non-transient fields of ClassServer) from s. */
    void setSettings(ClassServer s) {
        for (Field f : ClassServer.class.getDeclaredFields())
            if ((f.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) == 0)
                try {
                    f.set(this, f.get(s));
                } catch (IllegalAccessException ignored) {}
    }

    public void serverTick() {}

    public void send() {}

    /** The last value read of a pin, or null; servers that keep their own values override it. */
    public ClassStatUnit getLastValue(int pin) {
        return null;
    }

    /** Queues the widgets' read requests (ClassCommandMini, value 1). */
    public void addInfoCommands(ArrayList<ClassCommandMini> commands) {}

    /** Queues one write. */
    public void addCommand(ClassCommandMini cmd) {}

    /** The part of a pin's value key after the server ID: the pin mode (or what stands for it), the pin, then the rest. */
    String pinKey(int pinMode, int pin, int unitID, int functionID) {
        return pinMode + "/" + pin + "/" + unitID + "/" + functionID;
    }

    /** ipAddress with exactly one slash before the path. */
    String baseUrl() {
        return ipAddress.endsWith("/") ? ipAddress : ipAddress + "/";
    }

    /** True once refreshTime has passed since the last connection. */
    boolean isTimeToSend() {
        return System.currentTimeMillis() - lastConnectionTime >= refreshTime;
    }

    void setStatusIconImage(int state) {
        statusIcon = state;
    }

    /**
     * After a request, on the main thread: success clears the error count and shows OK; an error
     * is counted, and after communicationAttempts in a row drop runs and the error is logged.
     */
    void onRequestResult(String error, Runnable drop) {
        if (error == null) {
            errorResponses = 0;
            if (serverCheckDisconnectPin >= 0) informDisconnectPin(0);
            setStatusIconImage(6);
            mainHandler.postDelayed(clearServerOK, 400);
            return;
        }
        lastErrorMessage = error;
        errorResponses++;
        setStatusIconImage(1);
        if (serverCheckDisconnectPin >= 0) informDisconnectPin(errorResponses);
        if (errorResponses >= ActivityMain.moreSettings.communicationAttempts) {
            drop.run();
            errorResponses = 0;
            if (ActivityMain.showErrorsLog()) {
                long now = System.currentTimeMillis();
                errorStatus = 3;
                errorsBuffer += " \nError: " + error + "\nTime:" + ActivityMain.TheDateFormat.format(now) + " " + ActivityMain.timeWithSecsFormat.format(now) + "\n";
            }
        }
    }

    /** Writes the number of consecutive failed attempts into memory pin serverCheckDisconnectPin. */
    void informDisconnectPin(int attempts) {
        ActivityMain.setPinValue(1010, serverCheckDisconnectPin, -1, 0, 0, attempts, null);
    }
}
