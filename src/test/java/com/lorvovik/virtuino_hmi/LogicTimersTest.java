/*
 * Checks the timer and hour meter widgets by writing input pins and stepping Robolectric's looper
 * clock by exact amounts, then reading the output and counter pins. after() and toMillisecond()
 * are the only things that move time, so each assert depends on the sum of the steps before it.
 * Number values are read through DigitalOutputTest.memory, and text pins through
 * LogicWidgetsTest's set, setText and text helpers.
 */
package com.lorvovik.virtuino_hmi;

import static com.lorvovik.virtuino_hmi.DigitalOutputTest.memory;
import static com.lorvovik.virtuino_hmi.LogicWidgetsTest.set;
import static com.lorvovik.virtuino_hmi.LogicWidgetsTest.setText;
import static com.lorvovik.virtuino_hmi.LogicWidgetsTest.text;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Timer and hour meter widgets on memory pins. They read System.currentTimeMillis; instrumenting
 * the app package makes that follow Robolectric's clock (SystemClock.uptimeMillis), which only
 * the looper moves, so the tests step time exactly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lorvovik.virtuino_hmi"})
public class LogicTimersTest extends AppTest {

    /** Clock moves on ms, then one more pulse period; the app's pulse runs on the way. */
    static void after(long ms) {
        // Adding PULSE_TIME makes a pulse run after the clock reaches ms, so after(0) just lets
        // the app react to the latest write.
        ShadowLooper.idleMainLooper(ms + ActivityMain.PULSE_TIME, TimeUnit.MILLISECONDS);
    }

    /** Clock moves on to that millisecond of a second: the hour meter counts whole clock seconds. */
    static void toMillisecond(int ms) {
        // Adding 1000 keeps the difference non-negative, and the last mod gives 0 when the clock
        // is already there. Example: at uptime 1300 with ms 200, (200 - 300 + 1000) % 1000 = 900,
        // so the clock lands at 2200.
        ShadowLooper.idleMainLooper((ms - SystemClock.uptimeMillis() % 1000 + 1000) % 1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void delayOnTimerSwitchesOnAfterLimitOffAtFallAndCountsSeconds() {
        activity.addWidget(24000);     // delay ON: input pin 0 == 1, output pin 1, limit pin 2 (s), counter pin 5
        set(2, 1);
        set(0, 1);
        after(0);
        // With a 1 s limit, 500 ms is too early: the output still has no number and the counter is
        // 0; past 1 s it is on and has counted one second.
        after(500);
        assertEquals(ActivityMain.noNumerialValue, memory(1), 0);
        assertEquals(0, memory(5), 0);
        after(700);
        assertEquals(1, memory(1), 0);
        assertEquals(1, memory(5), 0);
        set(0, 0);
        after(0);
        // The input falling to 0 switches the output off on the next pulse.
        assertEquals(0, memory(1), 0);
    }

    @Test
    public void runningTimerCountsItsDelayAgainAfterTheAppResumes() {
        activity.addWidget(24000);
        set(2, 1);
        set(0, 1);
        after(0);
        after(500);
        // Pausing and resuming mid-count starts the delay over: 500 ms after resuming, the output
        // is still off, and it turns on only after a further 700 ms.
        controller.pause().resume();
        after(500);
        assertEquals(ActivityMain.noNumerialValue, memory(1), 0);
        after(700);
        assertEquals(1, memory(1), 0);
    }

    @Test
    public void pulseTimerGivesOnePulseOfTheLimit() {
        CustomView_timerAdvanced v = (CustomView_timerAdvanced) activity.addWidget(24000);
        // Type 3 with a 0.3 s limit is on at once and off after 400 ms; a later write of 5 to the
        // output stays untouched.
        v.io.type = 3;
        set(2, 0.3);
        set(0, 1);
        after(0);
        assertEquals(1, memory(1), 0);
        after(400);
        assertEquals(0, memory(1), 0);
        set(1, 5);
        after(200);
        assertEquals(5, memory(1), 0);
    }

    @Test
    public void pausePinWithNoNumberDoesNotPause() {
        CustomView_timerAdvanced v = (CustomView_timerAdvanced) activity.addWidget(24000);
        // Pin 4 is the pause pin, read as text; the default type gives output 1 after 400 ms,
        // showing the 0.3 s delay ran through after the "no number" reading.
        v.io.pausePinMode = 1011;
        v.io.pauseStateValue = 0;
        setText(4, "5");
        set(2, 0.3);
        set(0, 1);
        after(0);
        setText(4, "no number");
        after(400);
        assertEquals(1, memory(1), 0);
    }

    @Test
    public void pausePinReleasedByZeroAfterAReadingWithNoNumber() {
        CustomView_timerAdvanced v = (CustomView_timerAdvanced) activity.addWidget(24000);
        v.io.pausePinMode = 1011;
        // With pauseStateValue 1, "1" pauses, "x" leaves the pause in place, and "0" releases it,
        // after which 600 ms completes the 0.3 s delay.
        v.io.pauseStateValue = 1;
        setText(4, "0");
        set(2, 0.3);
        set(0, 1);
        after(0);
        setText(4, "1");
        after(0);
        setText(4, "x");
        after(0);
        setText(4, "0");
        after(600);
        assertEquals(1, memory(1), 0);
    }

    @Test
    public void hourMeterTotalsTwoOnSpansIgnoresReadingsWithNoNumberAndRestartsFromValueWrittenToItsOutput() {
        CustomView_timerCounterAdvanced v = (CustomView_timerCounterAdvanced) activity.addWidget(25000);     // input pin 0 == 1, total seconds on output pin 1
        v.io.inputPinMode = 1011;
        v.io.outputPinMode = 1011;
        // Starting at millisecond 700 puts the next whole-second boundary 300 ms in, inside the
        // 500 ms wait, so the total reads 1.
        toMillisecond(700);
        setText(0, "1");
        after(0);
        after(500);
        assertEquals("1", text(1));
        setText(0, "0");
        after(0);
        setText(0, "1");
        after(0);
        // Readings with no number on both input and output are skipped, and the second on span
        // adds one second, giving 2.
        setText(0, "no number");
        setText(1, "no number");
        after(0);
        toMillisecond(200);
        after(0);
        assertEquals("2", text(1));
        // A value written to the output becomes the new base, and another second gives 101.
        setText(1, "100");
        after(0);
        toMillisecond(200);
        after(0);
        assertEquals("101", text(1));
        // With the input off, a further second passes without being counted.
        setText(0, "0");
        after(0);
        toMillisecond(200);
        after(0);
        assertEquals("101", text(1));
    }
}
