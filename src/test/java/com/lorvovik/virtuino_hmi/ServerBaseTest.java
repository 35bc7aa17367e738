package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerBaseTest {
    ActivityMain activity;

    /** A server that keeps what ActivityMain hands it. */
    static class RecordingServer extends ClassServer {
        final ArrayList<ClassCommandMini> writes = new ArrayList<>(), reads = new ArrayList<>();

        RecordingServer(int id) {
            super(id);
        }

        @Override
        public void serverTick() {
            ActivityMain.addInfoCommandsToServerBuffer(this, 0);
        }

        @Override
        public void addInfoCommands(ArrayList<ClassCommandMini> commands) {
            reads.addAll(commands);
        }

        @Override
        public void addCommand(ClassCommandMini cmd) {
            writes.add(cmd);
        }
    }

    @Before
    public void setUp() {
        ActivityMain.editMode = false;
        ActivityMain.pinValues.clear();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    RecordingServer startServer() {
        ClassServer settings = new ClassServer();
        settings.ID = (int) ActivityMain.controller.insertServer(settings);
        RecordingServer server = new RecordingServer(settings.ID);
        ActivityMain.serversList.add(server);
        return server;
    }

    CustomView_digital_output outputOn(int serverID) {
        CustomView_digital_output v = (CustomView_digital_output) activity.addWidget(2000);
        v.io.serverID = serverID;
        v.io.pinMode = 200;
        v.io.pin = 4;
        v.setSettings();
        ActivityMain.controller.updateWidget(v.io.ID, v.io);
        return v;
    }

    @Test
    public void writesGoToTheirServerAndAreReadableAtOnceOthersAreDropped() {
        RecordingServer server = startServer();
        ActivityMain.sendCommandToServer(new ClassCommandMini(server.ID, 200, 3, 1.5, 1, 0, 0));
        assertEquals(1, server.writes.size());
        assertEquals(1.5, ActivityMain.getPinValue(200, 3, server.ID, 1, 0), 0);
        ActivityMain.sendCommandToServer(new ClassCommandMini(server.ID + 1, 200, 3, 2.5, 1, 0, 0));
        ActivityMain.sendCommandToServer(new ClassCommandMini(server.ID, -1, 3, 2.5, 1, 0, 0));
        assertEquals(1, server.writes.size());
        ClassValueUnit none = ActivityMain.getPinValueUnit(200, 3, server.ID + 1, 1, 0);
        assertEquals(1.65656e-10, none.value, 0);
        assertEquals(0, none.date);
        assertEquals("", none.text);
    }

    @Test
    public void pulseHandsTheWidgetsReadsToTheirServer() {
        RecordingServer server = startServer();
        outputOn(server.ID);
        outputOn(server.ID + 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, server.reads.size());
        assertEquals(4, server.reads.get(0).pin);
    }
}
