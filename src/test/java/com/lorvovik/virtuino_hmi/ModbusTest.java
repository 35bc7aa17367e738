package com.lorvovik.virtuino_hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ModbusStandIn;

@RunWith(RobolectricTestRunner.class)
public class ModbusTest extends AppTest {
    ModbusStandIn device;
    ClassServer server;

    @Before
    public void setUp() throws Exception {
        // Built with 0 here and with a saved port later; getPort gives the port the server must
        // use.
        device = new ModbusStandIn(0);
        ClassServer settings = ActivityMain.addServer(2);
        settings.ipAddress = "127.0.0.1";
        settings.port = device.getPort();
        settings.refreshTime = 200;
        ActivityMain.updateServer(settings);
        // The server is looked up again by ID after updateServer, and the status asserts read from
        // that instance.
        server = ActivityMain.getServerByID(settings.ID);
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /** Runs the pulse until the condition holds, 10 s at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round is PULSE_TIME of looper time plus a 50 ms real sleep; the sleep gives the
        // socket work time to finish, and 200 rounds bound the wait.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(ActivityMain.PULSE_TIME, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What a widget on holding register pin of unit 1 reads. */
    double register(int pin) {
        // Same pin mode, server, unit and function as a display whose functionID is 3.
        return ActivityMain.getPinValue(0, pin, server.ID, 1, 3);
    }

    CustomView_modbusMultiReader reader(int pin, int count, int format) {
        CustomView_modbusMultiReader r = (CustomView_modbusMultiReader) activity.addWidget(60000);
        r.io.serverID = server.ID;
        r.io.pinMode = 0;
        r.io.pin = pin;
        r.io.registersCount = count;
        r.io.registerFormat = format;
        r.io.refreshTime = 200;
        r.setSettings();
        return r;
    }

    /** A text display on a holding register that never asks for it itself. */
    CustomView_textValueDisplay display(int pin) {
        CustomView_textValueDisplay v = (CustomView_textValueDisplay) activity.addWidget(42000);
        v.io.serverID = server.ID;
        v.io.pinMode = 0;
        v.io.pin = pin;
        v.io.functionID = 3;
        // A negative refresh time stops the display from polling on its own, so its values can
        // come only from a multi-reader.
        v.io.refreshTime = -1000;
        v.setSettings();
        return v;
    }

    @Test
    public void multiReaderFeedsTextDisplaysOnEveryRegisterOfTheBlock() throws Exception {
        device.holdingRegisters[10] = 111;
        device.holdingRegisters[13] = 444;
        device.holdingRegisters[14] = 999;
        CustomView_textValueDisplay d10 = display(10), d13 = display(13);
        // A block of 4 from register 10 covers 10 to 13, so the 999 in register 14 is never read
        // and register 14 compares equal to 1.65656e-10.
        reader(10, 4, 0);
        await(() -> IoWidgetsTest.drawnText(d10).equals("111") && IoWidgetsTest.drawnText(d13).equals("444"));
        assertEquals(1.65656e-10, register(14), 0);
        device.holdingRegisters[13] = 555;
        await(() -> IoWidgetsTest.drawnText(d13).equals("555"));
    }

    @Test
    public void registerFormatSignedUnsignedOrNoNumber() throws Exception {
        device.holdingRegisters[20] = 65535;
        CustomView_modbusMultiReader r = reader(20, 1, 0);
        // Format 0 turns 65535 into -1 and format 1 keeps 65535; format 2 gives the same
        // 1.65656e-10 as the unread register above.
        await(() -> register(20) == -1);
        r.io.registerFormat = 1;
        r.setSettings();
        await(() -> register(20) == 65535);
        r.io.registerFormat = 2;
        r.setSettings();
        await(() -> register(20) == 1.65656e-10);
    }

    @Test
    public void digitalOutputWritesHoldingRegisterOrCoilAsItsFunctionCodeSays() throws Exception {
        CustomView_digital_output register = output(30, 6);
        CustomView_digital_output coil = output(2, 5);
        for (CustomView_digital_output v : new CustomView_digital_output[]{register, coil}) {
            // Each output is pressed once: function 6 puts valueON 7 in holding register 30,
            // function 5 sets coil 2, and the asserts check that neither wrote to the other table.
            DigitalOutputTest.touch(v, MotionEvent.ACTION_DOWN);
            DigitalOutputTest.touch(v, MotionEvent.ACTION_UP);
        }
        await(() -> device.holdingRegisters[30] == 7 && device.coils[2]);
        assertFalse(device.coils[30]);
        assertEquals(0, device.holdingRegisters[2]);
    }

    CustomView_digital_output output(int pin, int functionID) {
        CustomView_digital_output v = (CustomView_digital_output) activity.addWidget(2000);
        v.io.serverID = server.ID;
        v.io.pinMode = 0;
        v.io.pin = pin;
        v.io.functionID = functionID;
        v.io.valueON = 7;
        v.setSettings();
        return v;
    }

    @Test
    public void stoppedDeviceGivesErrorStatusAndReadingResumesWhenItIsBack() throws Exception {
        device.holdingRegisters[10] = 111;
        reader(10, 1, 0);
        await(() -> register(10) == 111);
        int port = device.getPort();
        device.close();
        // With the device closed, the server reports status icon 1, error status 3 and an "Error"
        // line, and the activity keeps running.
        await(() -> server.statusIcon == 1 && server.errorStatus == 3 && server.errorsBuffer.contains("Error"));
        assertFalse(activity.isFinishing());
        device = new ModbusStandIn(port);
        device.holdingRegisters[10] = 222;
        await(() -> register(10) == 222);
    }
}
