/*
 * Implements a panel widget that works as a configurable timer: it turns a watched input pin into
 * an on/off state, times that state, and drives an output pin, a seconds-counter pin and a list of
 * scheduled commands. Each lifePulse call stamps timeNow, reads the two time limits and the pause
 * flag from their pins, and turns a changed input reading into inputEnable through isOn. checkTime
 * then hands control to one of eleven mode routines chosen by io.type. Those routines share
 * startTime1/2, runTime1/2, their Stored copies and inputEnableStored, and find rising and falling
 * edges by comparing inputEnable with inputEnableStored. In edit mode the view instead draws a
 * labelled frame, can be dragged on a grid, saves its position and opens its settings dialog on a
 * short tap; onConnect resets the counters so timing starts fresh on each connection.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The view holds no configuration of its own: position, size, pins, mode, limits and commands all
 * live in io. Database calls either take io.ID or the whole io record.
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomView_timerAdvanced extends CustomView_base implements View.OnClickListener {

    private Context context_;
    private Paint paintFrame;
    Bitmap bitmap_no_server;
    /**
     * Drag handling writes io.x and io.y directly, and cloneOfWidget copies this record, so io is
     * the state that the database stores.
     */
    public ClassComponentTimerAdvanced io;
    /**
     * x0 and y0 are the finger position inside the view at ACTION_DOWN. dX and dY are the
     * grid-snapped position the view is moved to.
     */
    private float x0, y0, dX, dY;
    float labelX, labelY;
    String label = "TIMER";
    long startClickTime = 0;
    long pauseTimeStateStored = 0;
    boolean dialogIsShown = false;
    /**
     * Drawing size in pixels. DY is always 30% of DX, and both are at least 5.
     */
    int DX, DY;
    int hiddenState = -44567230;
    /**
     * Read requests for the input pin, rebuilt by initInfoCommandList and handed out by
     * getInfoCommandList.
     */
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    /**
     * widgetRefreshTime starts as io.refreshTime but may be rewritten from -2000 to -1000.
     * nextRefreshTime is the earliest time, in milliseconds, at which the next read request may be
     * returned.
     */
    long widgetRefreshTime = 0, nextRefreshTime = 0;
    //timer
    long startTime1, startTime2, runTime1, runTime2, timeNow, timeOld, runTime1Stored, runTime2Stored, runTime1Limit, runTime2Limit;
    /**
     * Last whole second sent to the time-counter pin. Because it starts at -1 and a non-negative
     * time never gives -1 seconds, the first write always sends.
     */
    long lastDisplayedTime = -1;
    /**
     * True while the pause pin holds io.pauseStateValue. Running modes skip their elapsed-time
     * update while it is set.
     */
    boolean pauseTimeState = false;
    /**
     * Pause pin value from the last numeric reading, truncated to int. A pause change is acted on
     * only when the value differs from this.
     */
    int pausePinValueStored = 0;
    boolean time1IsRunning, time2IsRunning;
    /**
     * inputEnable is the current on/off result of isOn. inputEnableStored is the state the mode
     * routines last acted on, so a mismatch between the two is a pending edge.
     */
    boolean inputEnable = false, inputEnableStored = false;
    /**
     * Raw input value from the previous pulse. It is used only to skip isOn when the reading has
     * not changed.
     */
    private double inputPinvalueStored = 0;

    /**
     * An ACTION_UP less than this many milliseconds after ACTION_DOWN counts as a tap and opens
     * the settings dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;

    boolean isPushed = false;
    long startingTimePoint = 0;
    long runningTime = 0;
    float randomTime1 = 10;
    float randomTime2 = 10;
    int timerStatus = 0;
    int pulseStatus = 0;

    /**
     * Registers itself as click listener, but edit-mode taps are handled in onTouchEvent instead.
     */
    public CustomView_timerAdvanced(Context context, ClassComponentTimerAdvanced io) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);

        this.io = io;
        context_ = context;

        setX(io.x);
        setY(io.y);

        bitmap_no_server = ActivityMain.noServerBitmap;
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paintFrame.setAntiAlias(true);
        paintFrame.setTextAlign(Paint.Align.CENTER);//LEFT, RIGHT, CENTER


        // Must run after paintFrame is created, because setSettings sets its text size and
        // measures the label with it.
        setSettings();

        runningTime=0;

    }

    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);

        DX = io.sizeX;
        // Example: sizeX 10 gives DY 3, which the next line raises to 5.
        DY = (int) (DX * 0.3);
        if (DX < 5) DX = 5;
        if (DY < 5) DY = 5;

        paintFrame.setTextSize((int) (DY * 0.7));

        Rect bounds = new Rect();
        paintFrame.getTextBounds(label, 0, label.length(), bounds);
        // Integer division: a DX of 201 puts the label centre at 100.
        labelX = DX / 2;
        // exactCenterY is negative for text drawn above the baseline, so subtracting it moves the
        // baseline down until the text is centred vertically in DY.
        labelY = DY / 2 - bounds.exactCenterY();

        // The layout may be larger than DX/DY so the view stays big enough to touch, but the frame
        // is drawn to the real view size while the label stays placed by DX/DY.
        int DX1 = DX, DY1 = DY;
        if (DX1 < ActivityMain.minViewDX) DX1 = ActivityMain.minViewDX;
        if (DY1 < ActivityMain.minViewDY) DY1 = ActivityMain.minViewDY;
        setLayoutParams(new RelativeLayout.LayoutParams(DX1, DY1));
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        invalidate();
    }

    @Override
    public int getType() {
        return 24000;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            if (ActivityMain.editMode == true) {
                // The selection is stored as a child index, so the frame turns red only when this
                // view's position in its parent matches ActivityMain.selectedView.
                int i = ((RelativeLayout) getParent()).indexOfChild(this);
                if (ActivityMain.selectedView == i) paintFrame.setColor(Color.parseColor("#FF0000"));
                else paintFrame.setColor(Color.parseColor("#FFFFFF"));

                canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
                // getWidth() - 1 and getHeight() - 1 keep the right and bottom lines inside the
                // canvas.
                canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
                canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
                canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
                canvas.drawText(label, labelX, labelY, paintFrame);
                // A server ID below 1 means the input pin has no server; clearServer sets it to
                // -1.
                if (io.inputPinServerID < 1 && bitmap_no_server != null) canvas.drawBitmap(bitmap_no_server, 0, 0, paintFrame);
            }
        } catch (Exception ee) {
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Wall-clock milliseconds, compared on MOVE and UP to tell a tap from a drag.
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (isPushed == false) {
                        isPushed = true;
                    }
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);

                    break;
                case MotionEvent.ACTION_MOVE:

                    long stopClick = Calendar.getInstance().getTimeInMillis();
                    long clickDuration = stopClick - startClickTime;
                    if (clickDuration > CustomView_base.startMoveDelay) {

                        // New top-left position = current position plus how far the finger has
                        // moved from its down point.
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;

                        // Snaps down to the grid. Example: gridSize 10 and dX 47.8 gives 4 * 10 =
                        // 40.
                        dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;

                        if (dX < 0) dX = 0;
                        // Keeps the right edge inside the parent, snapped to the grid. Only
                        // negative values are clamped vertically; the panel height is recomputed
                        // on ACTION_UP.
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = ((((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;

                        io.x = dX;
                        io.y = dY;

                        // A zero-duration animation moves the view at once to the snapped
                        // position.
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    ClassDatabase database = new ClassDatabase(context_);
                    // The position is written on every ACTION_UP, so a tap also rewrites it.
                    database.updateTimerAdvancedPosition(io.ID, this.getX(),this.getY());
                    long stopClickTime = Calendar.getInstance().getTimeInMillis();
                    long clickDurationTime = stopClickTime - startClickTime;
                    isPushed = false;
                    // Example: DOWN at 1000 ms and UP at 1250 ms is 250 ms, below 300, so the
                    // dialog opens. A longer press or a drag does not open it.
                    if (clickDurationTime < MAX_CLICK_DURATION) {
                        Class_IO_settings class_io_settings = new Class_IO_settings(context_);
                        class_io_settings.showDialogTimerAdvanced_setting(this,io.type);
                    }
                    break;
            }
            // Asks SV_panels not to intercept this gesture, so dragging the widget does not scroll
            // the panel.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        } else return super.onTouchEvent(event);
    }

    @Override
    public int getServerID() {
        // Reports the input pin's server. The output, time, pause and counter pins may use other
        // servers.
        return io.inputPinServerID;
    }

    @Override
    public boolean clearServer(int serverID, int mode) {
        // Returns true only when the widget itself was deleted (mode not 0).
        if (serverID == io.inputPinServerID) {
            io.inputPinServerID = -1;
            ClassDatabase database = new ClassDatabase(context_);
            database.clearTimerAdvancedServerID(io.ID);
            if (mode == 0) {
                database.clearTimerAdvancedServerID(io.ID);
                return false;
            } else {
                database.deleteTimerAdvanced(io.ID);
                onDelete();
                return true;
            }


        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase database, int panelToCopy, int newServerID, int oldServerID) {
        try {
            ClassComponentTimerAdvanced io1 = (ClassComponentTimerAdvanced) io.clone();
            io1.panelID = panelToCopy;

            boolean changeServerID = true;
            // Server IDs are remapped only when both IDs are positive and differ. Example: old 3,
            // new 5 moves an input pin on server 3 to 5 but leaves a command on server 2
            // unchanged.
            if (newServerID == (oldServerID) || newServerID <= 0 || oldServerID <= 0)
                changeServerID = false;

            if (changeServerID) {
                if (io1.inputPinServerID == oldServerID) io1.inputPinServerID = newServerID;
                if (io1.outputPinServerID == oldServerID) io1.outputPinServerID = newServerID;
                if (io1.commandsList != null) {
                    for (int i = 0; i < io1.commandsList.size(); i++) {
                        ClassCommand info = io1.commandsList.get(i);
                        if (info.serverID == oldServerID) info.serverID = newServerID;
                    }
                }
            }

            // The new row ID becomes the copy's ID, so later database calls on the new view affect
            // only the copy.
            long id = database.insertTimerAdvanced(io1);
            if (id > 0) {
                io1.ID = (int) id;
                return new CustomView_timerAdvanced(context_, io1);
            } else return null;
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public void saveToPanel(ClassDatabase database) {
        // Inserts io as it stands, including its current ID and panelID.
        database.insertTimerAdvanced(io);
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    @Override
    public void setViewOrder(int order, ClassDatabase database) {
        // The new order is kept in memory and written to the database in the same call.
        io.viewOrder = order;
        database.updateTimerAdvanced_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings class_io_settings = new Class_IO_settings(context_);
        class_io_settings.showDialogTimerAdvanced_setting(this, io.type);
    }

    @Override
    public void onDelete() {
        ClassDatabase database = new ClassDatabase(context_);
        database.deleteTimerAdvanced(io.ID);
        ((RelativeLayout) getParent()).removeView(this);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Turns a raw pin value into on/off using io.inputPinOnState as the comparison against
     * inputPinValue1, and also inputPinValue2 for states 6 and 7. Example: state 6 with values 10
     * and 20 gives true for 20 and false for 20.5; state 7 gives the reverse. Any other state
     * gives false.
     */
    boolean isOn(double value) {
        boolean output = false;
        switch (io.inputPinOnState) {
            case 0://==
                if (value == io.inputPinValue1) output = true;
                break;
            case 1://!=
                if (value != io.inputPinValue1) output = true;
                break;
            case 2://>=
                if (value >= io.inputPinValue1) {
                    output = true;
                }
                break;
            case 3://>
                if (value > io.inputPinValue1) {
                    output = true;
                }
                break;
            case 4://<=
                if (value <= io.inputPinValue1) output = true;
                break;
            case 5://<;
                if (value < io.inputPinValue1) output = true;
                break;
            case 6://inRange
                if (value >= io.inputPinValue1 && value <= io.inputPinValue2) output = true;
                break;
            case 7://not Range
                if (value < io.inputPinValue1 || value > io.inputPinValue2) output = true;
                break;
        }

        return output;
    }

    @Override
    public void onDisconnect(int serverID) {
        if (serverID == 0 || serverID == io.outputPinServerID) {
            timerStatus = 0;
            startingTimePoint = 0;
            runningTime = 0;
            invalidate();
        }
    }

    /**
     * Sends elapsed time in whole seconds to the time-counter pin, but only when the second
     * changes. Example: 2999 ms sends 2, 2500 ms sends nothing more, and 3000 ms sends 3. A reset
     * to 0 sends 0 unless 0 was already the last value sent.
     */
    private void writeTimeToMemory(long time) {
        long timeInSeconds = time / 1000;
        if (lastDisplayedTime != timeInSeconds) ActivityMain.sendCommandToServer(new ClassCommandMini(io.timeCounterServerID, io.timeCounterPinMode, io.timeCounterPin, timeInSeconds, 0, 0, 0));
        lastDisplayedTime=timeInSeconds;
    }


    @Override
    public void lifePulse() {
        timeNow = System.currentTimeMillis();

        // 1.65656e-10 marks a pin without a numeric value
        double value = ActivityMain.getPinValue(io.time1PinMode, io.time1Pin, io.time1ServerID, -1, 0);
        if (value != ActivityMain.noNumerialValue) {
            // Limits are read in seconds and kept in milliseconds: 2.5 becomes 2500. A non-numeric
            // reading keeps the previous limit, and an unset long limit is 0, so a running timer
            // finishes on its first timed pass.
            runTime1Limit = (long) (value * 1000.0);
        }
        value = ActivityMain.getPinValue(io.time2PinMode, io.time2Pin, io.time2ServerID, -1, 0);
        if (value != ActivityMain.noNumerialValue) {
            runTime2Limit = (long) (value * 1000.0);
        }

        double pauseValue = ActivityMain.getPinValue(io.pausePinMode, io.pausePin, io.pauseServerID, -1, 0);
        // The pause value is truncated, so 1.7 is treated as 1 when compared with pauseStateValue.
        int intValue = (int) pauseValue;
        if (intValue != pausePinValueStored) {
            if (pauseValue != ActivityMain.noNumerialValue) {
                if (intValue == io.pauseStateValue) {
                    // The pause start is stored only on entering the pause, so repeated pause
                    // readings do not move it.
                    if (pauseTimeState == false)
                        pauseTimeStateStored = timeNow;//if pause is just pressed store the time again
                    pauseTimeState = true;
                } else if (pauseTimeState == true) {
                    // On release, the running timer's start is shifted forward by the time it had
                    // run before the pause. Example: startTime1 1000, paused at 4000, released at
                    // 9000 gives startTime1 = 9000 - 3000 = 6000, so it resumes at 3000 ms. Timer
                    // 2 is shifted if it is running; otherwise timer 1 is.
                    if (time2IsRunning) {
                        long pauseTimeTemp = pauseTimeStateStored - startTime2;
                        startTime2 = timeNow - pauseTimeTemp;
                    } else {
                        long pauseTimeTemp = pauseTimeStateStored - startTime1;
                        startTime1 = timeNow - pauseTimeTemp;
                    }
                    pauseTimeState = false;//if pause is just released
                }
                // Updated only for numeric readings, so a non-numeric reading between two equal
                // values does not count as a change.
                pausePinValueStored = intValue;
            }
        }

        value = ActivityMain.getPinValue(io.inputPinMode, io.inputPin, io.inputPinServerID, io.unitID_input, io.functionID_input);
        // isOn runs only when the raw value changes. A non-numeric reading leaves inputEnable as
        // it was but is still stored, so the next numeric reading is always re-evaluated.
        if (value != inputPinvalueStored) {
            Log.e("timer_debug","=====inputPinValue="+value+"    inputPinvalueStored="+inputPinvalueStored );
            if (value != ActivityMain.noNumerialValue) {
                Log.e("timer_debug","=====inputPinValue!=ActivityMain.noNumerialValue");
                if (isOn(value)) inputEnable = true;
                else inputEnable = false;
                Log.e("timer_debug","=====inputEnable="+inputEnable);
            }

            inputPinvalueStored = value;
        }

        //check time
        checkTime();

        timeOld = timeNow;
    }

    /**
     * Cleared first, so repeated calls from setSettings and onConnect never leave duplicate
     * requests.
     */
    private void initInfoCommandList() {
        infoCommandList.clear();
        // input pin modes 1010 and 1011 are not requested from the server
        if (!(io.inputPinMode == 1010 || io.inputPinMode == 1011))
            infoCommandList.add(new ClassCommandMini(io.inputPinServerID, io.inputPinMode, io.inputPin, 1, io.unitID_input, io.registerFormatInput, io.functionID_input));
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        if (serverID == io.inputPinServerID) {
            if (widgetRefreshTime == -1000) {
                return null;
            }
            if (currentTime > nextRefreshTime) {
                nextRefreshTime = currentTime + widgetRefreshTime;
                // The -2000 request has just gone out, so switching to -1000 stops any further
                // requests until onConnect or setSettings restores io.refreshTime.
                if (widgetRefreshTime == -2000) widgetRefreshTime = -1000;
                return infoCommandList;
            }
            return null;
        } else return null;
    }

    @Override
    public void onConnect() {
        runTime1 = 0;
        runTime2 = 0;
        // A timer still running counts its time again from now.
        startTime1 = System.currentTimeMillis();
        startTime2 = System.currentTimeMillis();
        // The stored input is set to a fixed value so that any different first reading counts as a
        // change and re-runs isOn. inputEnable and inputEnableStored keep their values.
        inputPinvalueStored=5.6774e-07;
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        nextRefreshTime = 0;
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds. Example: 3,725,000 ms is 3725 s,
     * which gives 1 h, 2 min and 5 s.
     */
    private class TimeHoursMinutesSeconds {
        int hours, minutes, seconds;

        TimeHoursMinutesSeconds(long time) {
            long timeTemp = time / 1000;
            hours = (int) (timeTemp / 3600);
            minutes = (int) (timeTemp - (hours * 3600));
            minutes = (int) (minutes / 60);
            seconds = (int) (timeTemp - (hours * 3600) - (minutes * 60));

        }
    }

    /**
     * A value of 1 sends io.outputValueON to the output pin. Any other value sends
     * io.outputValueOFF.
     */
    private void sendCommandToArduino(int value) {
        double finalValue = io.outputValueOFF;
        if (value == 1) finalValue = io.outputValueON;
        ActivityMain.sendCommandToServer(new ClassCommandMini(io.outputPinServerID, io.outputPinMode, io.outputPin, finalValue, io.unitID_output, io.registerFormatOutput, io.functionID_output));
    }

    /*************************
     * TIMERS
     *********************/
    private void checkTime() {


        // Each io.type from 0 to 10 picks one mode routine; any other type leaves the timers
        // untouched.
        switch (io.type) {

            case 0:
                checkTime_delayOn();
                break;
            case 1:
                checkTime_delayOff();
                break;
            case 2://delayOnOff
                checkTime_delayOnOff();
                break;
            case 3: //onPulse
                checkTime_onPulse();
                break;
            case 4: //onPulse_independent
                checkTime_onPulseIndependent();
                break;
            case 5://offPulse
                checkTime_offPulse();
                break;
            case 6://minDelay
                checkTime_onPulseMinDelay();
                break;
            case 7://on pulse ->off pulse -> on....repeat
                checkTime_onOffPulseDelay();
                break;
            case 8:
                checkTime_pulse1();
                break;
            case 9:
                checkTime_pulse2();
                break;
            case 10:
                checkTime_relay();
                break;

        }
    }

    /**
     * Fires the commands bound to timer timeIndex (0 or 1). compareState 1 fires when elapsed time
     * crosses compareValue1 seconds between the previous and the current pass. compareState 0
     * fires when the time drops from positive to 0. Example: compareValue1 5 is 5000 ms, so stored
     * 4980 with current 5010 fires once, and the next pass (stored 5010) does not. Callers must
     * update the Stored value after each call, or a crossing would fire again.
     */
    private void checkCommand(long runTime, long runTimeStored, int timeIndex) {
        // Requires io.commandsList to be non-null.
        if (io.commandsList.size() > 0) {
            for (int k = 0; k < io.commandsList.size(); k++) {
                ClassCommand c = io.commandsList.get(k);
                if (c.timeIndex == timeIndex) {
                    boolean send = false;
                    double compareValue = c.compareValue1;
                    compareValue = compareValue * 1000.0;

                    switch (c.compareState) {
                        case 1://=
                            if (runTimeStored < compareValue & runTime >= compareValue) send = true;
                            break;
                        case 0://start
                            if (runTimeStored > 0 & runTime == 0) send = true;
                            break;
                    }
                    if (send) {
                        sendCommand(c);
                    }
                }
            }
        }
    }

    /**
     * valueSetState 0 sends commandValue itself. State 1 adds it to the target pin's current value
     * and sends only if the result is at or below limitUp; state 2 subtracts it and sends only at
     * or above limitDown. Example: current 8, add 3 with limitUp 10 gives 11, so nothing is sent.
     * Negative or other states send nothing.
     */
    private void sendCommand(ClassCommand c) {
        double finalValue = c.commandValue;
        boolean send = false;
        if (c.valueSetState >= 0)
            switch (c.valueSetState) {
                case 0: //Value
                    finalValue = c.commandValue;
                    send = true;
                    break;
                case 1: //add
                    finalValue = ActivityMain.getPinValue(c.pinMode, c.pin, c.serverID, c.unitID, c.functionID);
                    if (finalValue != ActivityMain.noNumerialValue) {
                        finalValue = finalValue + c.commandValue;
                        if (finalValue <= c.limitUp) send = true;
                    }
                    break;
                case 2://subtract
                    finalValue = ActivityMain.getPinValue(c.pinMode, c.pin, c.serverID, c.unitID, c.functionID);
                    if (finalValue != ActivityMain.noNumerialValue) {
                        finalValue = finalValue - c.commandValue;
                        if (finalValue >= c.limitDown) send = true;
                    }
                    break;
                default:
                    return;
            }
        if (send == false) return;
        ActivityMain.sendCommandToServer(new ClassCommandMini(c.serverID, c.pinMode, c.pin, finalValue, c.unitID, c.registerFormat, c.functionID));
    }

    /**
     * On-delay: a rising edge starts timer 1, and the output turns ON only once the input has
     * stayed on for runTime1Limit. A falling edge always sends OFF and resets the timer. Example
     * with limit 3000: input on for 2 s then off sends only OFF; on for 4 s sends ON at about 3 s.
     */
    private void checkTime_delayOn() {
        if ((inputEnableStored == false) & (inputEnable == true)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            inputEnableStored = inputEnable;

            // Starting while paused moves the pause mark to the start, so on release the stored
            // offset is 0 and counting begins from the release time.
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            writeTimeToMemory(runTime1);
        } else if (inputEnable == true) {
            if ((time1IsRunning == true) & (pauseTimeState == false)) {
                runTime1 = timeNow - startTime1;//time1 is running
                if (runTime1 >= runTime1Limit) {
                    runTime1 = runTime1Limit;
                    time1IsRunning = false;
                    sendCommandToArduino(1);
                    inputEnableStored = inputEnable;
                }
                writeTimeToMemory(runTime1);
                // runTime1Stored is updated after checkCommand so each threshold crossing is seen
                // exactly once.
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
            }
        } else if ((inputEnable == false) & (inputEnableStored == true)) {//input falling event
            runTime1 = 0;
            sendCommandToArduino(0);
            inputEnableStored = inputEnable;
            writeTimeToMemory(runTime1);
            // runTime1 is 0 here, so if time had run, compareState 0 commands of timer 1 fire.
            checkCommand(runTime1, runTime1Stored, 0);
            runTime1Stored = runTime1;
            time1IsRunning = false;
        }
    }

    /**
     * Off-delay: a rising edge sends ON at once and cancels any timer. A falling edge starts timer
     * 1, and OFF is sent once the input has stayed off for runTime1Limit. Cancelling on a new
     * rising edge does not call checkCommand, so compareState 0 commands do not fire then.
     */
    private void checkTime_delayOff() {
        if ((inputEnableStored == false) & (inputEnable == true)) {//input raising event
            time1IsRunning = false;
            inputEnableStored = inputEnable;
            sendCommandToArduino(1);
            runTime1 = 0;
            runTime1Stored = 0;
            writeTimeToMemory(runTime1);

        } else if ((inputEnable == false) & (inputEnableStored == true)) {//input falling event
            startTime1 = timeNow;
            runTime1 = 0;
            runTime1Stored = 0;
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            time1IsRunning = true;
            inputEnableStored = inputEnable;
            writeTimeToMemory(runTime1);
        } else if ((inputEnable == false) & time1IsRunning == true & (pauseTimeState == false)) {
            runTime1 = timeNow - startTime1;
            if (runTime1 >= runTime1Limit) {
                runTime1 = runTime1Limit;
                time1IsRunning = false;
                sendCommandToArduino(0);
                inputEnableStored = inputEnable;
            }
            writeTimeToMemory(runTime1);
            checkCommand(runTime1, runTime1Stored, 0);
            runTime1Stored = runTime1;
        }
    }

    /**
     * On-pulse: a rising edge sends ON and starts timer 1, and OFF follows at runTime1Limit or at
     * an earlier falling edge, whichever comes first. A falling edge always sends OFF again, even
     * after the pulse has ended.
     */
    private void checkTime_onPulse() {
        if ((inputEnableStored == false) & (inputEnable == true)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            inputEnableStored = inputEnable;
            sendCommandToArduino(1);
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            writeTimeToMemory(runTime1);
        } else if (inputEnable == true) {
            if ((time1IsRunning == true) & (pauseTimeState == false)) {
                runTime1 = timeNow - startTime1;//time1 is running
                if (runTime1 >= runTime1Limit) {
                    runTime1 = runTime1Limit;
                    time1IsRunning = false;
                    sendCommandToArduino(0);
                    inputEnableStored = inputEnable;
                }
                writeTimeToMemory(runTime1);
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
            }
        } else if ((inputEnable == false) & (inputEnableStored == true)) {//input falling event
            runTime1 = 0;
            sendCommandToArduino(0);
            inputEnableStored = inputEnable;
            writeTimeToMemory(runTime1);
            // compareState 0 commands fire only if the pulse was cut short; after a full pulse
            // timer 1 has stopped.
            if (time1IsRunning) {
                checkCommand(runTime1, runTime1Stored, 0);
            }
            runTime1Stored = runTime1;
            time1IsRunning = false;
        }


    }

    /**
     * Independent pulse: a rising edge sends ON, and timer 1 then runs to runTime1Limit whatever
     * the input does before sending OFF. A new rising edge seen while the pulse runs restarts it
     * from zero. Input changes during a pause are not tracked until the pause ends.
     */
    private void checkTime_onPulseIndependent() {
        if ((inputEnableStored == false) & (inputEnable == true)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            inputEnableStored = inputEnable;
            sendCommandToArduino(1);
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            writeTimeToMemory(runTime1);
        } else if (time1IsRunning == true) {
            if (pauseTimeState == false) {
                runTime1 = timeNow - startTime1;//time1 is running
                if (runTime1 >= runTime1Limit) {
                    runTime1 = runTime1Limit;
                    time1IsRunning = false;
                    sendCommandToArduino(0);
                }
                writeTimeToMemory(runTime1);
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
                inputEnableStored = inputEnable;
            }
        } else {
            // While idle, the input is tracked on every pass so the next rising edge is detected.
            inputEnableStored = inputEnable;
        }
    }

    /**
     * Pulses on both edges: a rising edge sends ON for runTime1Limit using timer 1, and a falling
     * edge sends ON again for runTime2Limit using timer 2. A falling edge during timer 1 ends that
     * pulse and starts the second one straight away.
     */
    private void checkTime_onOffPulseDelay() {

        if ((inputEnable == true) & (inputEnableStored == false)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            runTime2 = 0L;
            runTime2Stored = 0L;
            time2IsRunning = false;
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            inputEnableStored = inputEnable;
            sendCommandToArduino(1);
            writeTimeToMemory(runTime1);

        } else if (inputEnable == true) {
            // After the rising-edge pulse has finished, nothing changes until the input falls.
            if (time1IsRunning == false) return;
            if (pauseTimeState == false) {
                runTime1 = timeNow - startTime1;//time1 is running
                if (runTime1 >= runTime1Limit) {
                    runTime1 = runTime1Limit;
                    time1IsRunning = false;
                    sendCommandToArduino(0);
                    inputEnableStored = inputEnable;
                }
                writeTimeToMemory(runTime1);
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
            }

        } else if ((inputEnable == false) & (inputEnableStored == true)) { //input falling event
            runTime1 = 0L;
            if (time1IsRunning) {
                checkCommand(runTime1, runTime1Stored, 0);
            }
            runTime1Stored = runTime1;
            time1IsRunning = false;

            startTime2 = timeNow;
            runTime2 = 0L;
            runTime2Stored = 0L;
            time2IsRunning = true;
            inputEnableStored = inputEnable;
            sendCommandToArduino(1);
            // Timer 1 has been reset, so this writes 0 to the counter at the start of the second
            // pulse.
            writeTimeToMemory(runTime1);
        } else if ((time2IsRunning == true) & (inputEnable == false)) {
            if (pauseTimeState == false) {
                runTime2 = timeNow - startTime2;//time2 is running
                if (runTime2 >= runTime2Limit) {
                    runTime2 = runTime2Limit;
                    time2IsRunning = false;
                    sendCommandToArduino(0);
                }

                writeTimeToMemory(runTime2);
                checkCommand(runTime2, runTime2Stored, 1);
                runTime2Stored = runTime2;
                inputEnableStored = inputEnable;
            }
        }
    }

    /**
     * Off-pulse: a falling edge sends ON and starts timer 1, which runs to runTime1Limit whatever
     * the input does and then sends OFF. A new falling edge during the pulse restarts it.
     */
    private void checkTime_offPulse() {
        if ((inputEnableStored == true) & (inputEnable == false)) {//input falling event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            inputEnableStored = inputEnable;
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            sendCommandToArduino(1);
            writeTimeToMemory(runTime1);
        } else {
            if ((time1IsRunning == true) & (pauseTimeState == false)) {
                runTime1 = timeNow - startTime1;//time1 is running
                if (runTime1 >= runTime1Limit) {
                    runTime1 = runTime1Limit;
                    time1IsRunning = false;
                    sendCommandToArduino(0);
                }
                writeTimeToMemory(runTime1);
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
            }
            inputEnableStored = inputEnable;
        }
    }

    /**
     * Minimum-on pulse: a rising edge sends ON, and the output stays ON for at least
     * runTime1Limit. Example with limit 5000: input on for 2 s gives OFF at 5 s; input on for 8 s
     * gives OFF at 8 s.
     */
    private void checkTime_onPulseMinDelay() {
        if ((inputEnableStored == false) & (inputEnable == true)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            inputEnableStored = inputEnable;
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            sendCommandToArduino(1);
            writeTimeToMemory(runTime1);
        } else if ((inputEnableStored == true) & (inputEnable == false)) {//input falling event
            // A falling edge before the minimum time sends nothing; the timer branch below sends
            // OFF at the limit because the input is then off.
            if (time1IsRunning == false) {
                runTime1 = 0L;
                sendCommandToArduino(0);
                writeTimeToMemory(runTime1);
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
            }
            inputEnableStored = inputEnable;
        } else if ((time1IsRunning == true) & (pauseTimeState == false)) {
            runTime1 = timeNow - startTime1;//time1 is running
            if (runTime1 >= runTime1Limit) {
                runTime1 = runTime1Limit;
                time1IsRunning = false;
                if (inputEnable == false) {
                    sendCommandToArduino(0);
                }
            }
            writeTimeToMemory(runTime1);
            checkCommand(runTime1, runTime1Stored, 0);
            runTime1Stored = runTime1;
            inputEnableStored = inputEnable;
        }
    }

    /**
     * Blinker that starts ON: while the input stays on, the output is ON for runTime1Limit (timer
     * 1) and OFF for runTime2Limit (timer 2), in turn. Example with 2000 and 3000: ON 0–2 s, OFF
     * 2–5 s, ON again at 5 s.
     */
    private void checkTime_pulse1() {
        if ((inputEnable == true) & (inputEnableStored == false)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            runTime2 = 0L;
            runTime2Stored = 0L;
            time2IsRunning = false;
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            inputEnableStored = inputEnable;
            sendCommandToArduino(1);
            writeTimeToMemory(runTime1);

        } else if ((inputEnable == true) & (inputEnableStored == true)) {
            if (pauseTimeState == false) {
                if (time1IsRunning) {//timer1
                    runTime1 = timeNow - startTime1;//time1 is running
                    if (runTime1 >= runTime1Limit) {//reset & switch to timer2
                        runTime1 = runTime1Limit;
                        time1IsRunning = false;
                        sendCommandToArduino(0);
                        // The first call catches threshold crossings up to the limit. After
                        // runTime1 is set to 0, the call below sees positive stored time and zero
                        // current time, so compareState 0 commands of timer 1 fire at the switch.
                        checkCommand(runTime1, runTime1Stored, 0);
                        inputEnableStored = inputEnable;
                        runTime1 = 0;
                        startTime2 = timeNow;
                        runTime2 = 0;
                        runTime2Stored = 0L;
                        time2IsRunning = true;
                    }
                    checkCommand(runTime1, runTime1Stored, 0);
                    runTime1Stored = runTime1;
                    writeTimeToMemory(runTime1);
                } else if (time2IsRunning) {//timer2
                    runTime2 = timeNow - startTime2;//time2 is running
                    if (runTime2 >= runTime2Limit) {//reset & switch to timer1
                        runTime2 = runTime2Limit;
                        time2IsRunning = false;
                        sendCommandToArduino(1);
                        // Same two-step check as for timer 1: the limit crossing first, then, with
                        // runTime2 at 0, compareState 0 commands of timer 2.
                        checkCommand(runTime2, runTime2Stored, 1);
                        inputEnableStored = inputEnable;
                        runTime2 = 0;
                        startTime1 = timeNow;
                        runTime1 = 0;
                        runTime1Stored = 0L;
                        time1IsRunning = true;
                    }
                    writeTimeToMemory(runTime2);
                    checkCommand(runTime2, runTime2Stored, 1);
                    runTime2Stored = runTime2;
                }
            }
        } else if ((inputEnable == false) & (inputEnableStored == true)) { //input falling event
            // A falling edge in the ON phase sends OFF. In the OFF phase (the else branch) the
            // output is already OFF, so only timer 2 is reset.
            if (time1IsRunning) {//if timer1 is running
                sendCommandToArduino(0);
                runTime1 = 0L;
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
                time1IsRunning = false;
                writeTimeToMemory(runTime1);
            } else {//if timer2 is running
                startTime2 = timeNow;
                runTime2 = 0L;
                checkCommand(runTime2, runTime2Stored, 1);
                runTime2Stored = runTime2;
                time2IsRunning = false;
                writeTimeToMemory(runTime2);
            }
            inputEnableStored = inputEnable;


        }
    }

    /**
     * Blinker that starts OFF: a rising edge sends OFF, then the output stays OFF for
     * runTime1Limit (timer 1) and ON for runTime2Limit (timer 2), in turn. Example with 1000 and
     * 4000: OFF 0–1 s, ON 1–5 s, OFF 5–6 s.
     */
    private void checkTime_pulse2() {
        if ((inputEnable == true) & (inputEnableStored == false)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            startTime2 = timeNow;
            runTime2 = 0L;
            runTime2Stored = 0L;
            time2IsRunning = false;
            inputEnableStored = inputEnable;
            sendCommandToArduino(0);
            writeTimeToMemory(runTime1);
        } else if ((inputEnable == true) & (inputEnableStored == true)) {
            if (pauseTimeState == false) {
                if (time1IsRunning) {
                    runTime1 = timeNow - startTime1;//time1 is running
                    if (runTime1 >= runTime1Limit) {
                        runTime1 = runTime1Limit;
                        time1IsRunning = false;
                        sendCommandToArduino(1);
                        checkCommand(runTime1, runTime1Stored, 0);
                        inputEnableStored = inputEnable;
                        runTime1 = 0;
                        startTime2 = timeNow;
                        runTime2 = 0;
                        runTime2Stored = 0L;
                        time2IsRunning = true;
                    }
                    checkCommand(runTime1, runTime1Stored, 0);
                    runTime1Stored = runTime1;
                    writeTimeToMemory(runTime1);
                } else if (time2IsRunning) {
                    runTime2 = timeNow - startTime2;//time2 is running
                    if (runTime2 >= runTime2Limit) {
                        runTime2 = runTime2Limit;
                        time2IsRunning = false;
                        sendCommandToArduino(0);
                        checkCommand(runTime2, runTime2Stored, 1);
                        inputEnableStored = inputEnable;
                        runTime2 = 0;
                        startTime1 = timeNow;
                        runTime1 = 0;
                        runTime1Stored = 0L;
                        time1IsRunning = true;
                    }
                    checkCommand(runTime2, runTime2Stored, 1);
                    runTime2Stored = runTime2;
                    inputEnableStored = inputEnable;
                    writeTimeToMemory(runTime2);
                }
            }
        } else if ((inputEnable == false) & (inputEnableStored == true)) { //input falling event
            // A falling edge during the ON phase (timer 2) sends OFF. In the OFF phase nothing is
            // sent and only timer 1 is reset.
            if (time2IsRunning) {
                sendCommandToArduino(0);
                runTime2 = 0L;
                checkCommand(runTime2, runTime2Stored, 1);
                runTime2Stored = runTime2;
                time2IsRunning = false;
                writeTimeToMemory(runTime2);
            } else {
                runTime1 = 0L;
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = 0L;
                time1IsRunning = false;
                writeTimeToMemory(runTime1);
            }
            inputEnableStored = inputEnable;

        }
    }

    /**
     * On- and off-delay: ON is sent once the input has stayed on for runTime1Limit, and OFF once
     * it has then stayed off for runTime2Limit. A rising edge during the off-delay stops timer 2
     * without sending, so the output stays ON while timer 1 runs again.
     */
    private void checkTime_delayOnOff() {
        if ((inputEnableStored == false) & (inputEnable == true)) {//input raising event
            startTime1 = timeNow;
            runTime1 = 0L;
            runTime1Stored = 0L;
            time1IsRunning = true;
            inputEnableStored = inputEnable;
            writeTimeToMemory(runTime1);

            if (pauseTimeState) pauseTimeStateStored = startTime1;
            time2IsRunning = false;
            runTime2 = 0L;
            runTime2Stored = 0L;

        } else if (inputEnable == true) {
            // After the on-delay has completed, runTime1 stays at the limit until the input falls,
            // and the falling branch checks that value.
            if (time1IsRunning == false) return;
            if (pauseTimeState == false) {
                runTime1 = timeNow - startTime1;//time1 is running
                if (runTime1 >= runTime1Limit) {
                    runTime1 = runTime1Limit;
                    time1IsRunning = false;
                    sendCommandToArduino(1);
                    inputEnableStored = inputEnable;
                }
                writeTimeToMemory(runTime1);
                checkCommand(runTime1, runTime1Stored, 0);
                runTime1Stored = runTime1;
            }

        } else if ((inputEnable == false) & (inputEnableStored == true)) { //input falling event
            startTime2 = timeNow;
            runTime2 = 0L;
            runTime2Stored = 0L;
            // The off-delay starts only if the on-delay had completed. Example with limit 3000:
            // input on for 2 s leaves runTime1 near 2000, so timer 2 never starts and nothing is
            // sent, because the output was never turned on.
            if (runTime1 >= runTime1Limit) time2IsRunning = true;
            if (pauseTimeState) pauseTimeStateStored = startTime2;
            runTime1 = 0L;
            runTime1Stored = 0L;
            inputEnableStored = inputEnable;
            writeTimeToMemory(runTime2);
        } else if ((time2IsRunning == true) & (inputEnable == false)) {
            if (pauseTimeState == false) {
                runTime2 = timeNow - startTime2;//time2 is running
                if (runTime2 >= runTime2Limit) {
                    runTime2 = runTime2Limit;
                    time2IsRunning = false;
                    sendCommandToArduino(0);
                    inputEnableStored = inputEnable;
                }
                writeTimeToMemory(runTime2);
                invalidate();
                checkCommand(runTime2, runTime2Stored, 1);
                runTime2Stored = runTime2;
            }
        }
    }

    /**
     * Relay: the output follows the input, ON at the rising edge and OFF at the falling edge.
     * While the input is on, timer 1 counts up with no limit and fires timer 1 commands as their
     * times pass. The falling edge resets it and fires compareState 0 commands.
     */
    private void checkTime_relay() {

        if ((inputEnable == true) & (inputEnableStored == false)) {//input raising event
            startTime1 = timeNow;
            if (pauseTimeState) pauseTimeStateStored = startTime1;
            runTime1 = 0L;
            runTime1Stored = 0L;
            inputEnableStored = inputEnable;
            time1IsRunning = true;
            sendCommandToArduino(1);
            writeTimeToMemory(runTime1);
        } else if ((inputEnable == true)) {
            if (pauseTimeState == false) {
                runTime1 = timeNow - startTime1;//time1 is running
                // Unlike the other modes, checkCommand runs before the counter write here; both
                // use the same runTime1, so the order does not change what is sent.
                checkCommand(runTime1, runTime1Stored, 0);
                writeTimeToMemory(runTime1);
                runTime1Stored = runTime1;
            }
        } else if ((inputEnable == false) & (inputEnableStored == true)) { //input falling event
            runTime1 = 0L;
            checkCommand(runTime1, runTime1Stored, 0);
            runTime1Stored = runTime1;
            time1IsRunning = false;
            inputEnableStored = inputEnable;
            sendCommandToArduino(0);
            writeTimeToMemory(runTime1);

        }
    }

}
