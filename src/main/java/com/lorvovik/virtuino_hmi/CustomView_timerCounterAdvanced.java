/*
 * Measures how long, in whole seconds, an input pin meets a set condition, keeps a running total
 * across on/off periods, writes that total to an output pin, and sends configured commands when
 * the total crosses set points. Each lifePulse reads the input pin and decides through isOn
 * whether counting is enabled. It then calls checkTime_relay, which detects the enable edges,
 * updates the total and, when it changes, calls checkCommand and sends the new total to the
 * server. Server polling for the input pin goes through getInfoCommandList, which is throttled by
 * the refresh fields that setSettings and onConnect reset. In edit mode the view draws only a
 * frame with two labels and can be selected and dragged.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_timerCounterAdvanced extends CustomView_base implements View.OnClickListener {
    /**
     * A press released within this many milliseconds counts as a click and opens the settings
     * dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;
    int DX, DY;
    private float dX, dY;
    private float x0, y0;
    float labelY1, labelY2, labelX;
    private Paint paint;
    public ClassComponentTimerCounterAdvanced io;
    boolean pushIsActive = false;
    boolean pauseTimeState = false;
    /**
     * Last truncated input value that was evaluated; lifePulse re-evaluates the condition only
     * when the reading differs from it.
     */
    private double inputPinvalueStored = 0;
    boolean isPushed = false;
    long lastDownButtonTime = 0;
    boolean showUserDialogByLoangClick = false;
    boolean showUserDialogByPin = false;
    long  startingTimePoint = 0;
    long runningTime = 0;
    float randomTime1 = 10;
    float randomTime2 = 10;
    int timerStatus = 0;
    int pulseStatus = 0;
    /**
     * Count state, all in seconds: memTime is the total built up before the current run, and
     * lastStartTime is when the current run began. allRunTime is the current total, and
     * allRunTimeStored is the last total that was sent and checked.
     */
    long timeNow;
    long allRunTime = 0;
    long memTime = 0;
    long lastStartTime = 0;
    long allRunTimeStored = 0;
    /**
     * inputEnableStored holds the previous pulse's enable state, so checkTime_relay can see rising
     * and falling edges.
     */
    boolean inputEnable = false;
    boolean inputEnableStored = false;
    boolean time1IsRunning = false;
    boolean time2IsRunning = false;
    int showUserDialogPinValueStored = 0;
    int hiddenState = -867348836;
    int resetState = 0;
    int pausePinValueStored = 0;
    String label1 = "TIME";
    String label2 = "COUNTER";
    float hoursX,minutesX,secondsX, minColonX,secColonX,textX,textY;
    int hours_, minutes_, seconds_;
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    /**
     * Working copy of io.refreshTime. The value -2000 is turned into -1000 after one poll.
     */
    long widgetRefreshTime = 0;
    long nextRefreshTime = 0;
    long startClickTime = 0;
    private Context context_;
    Resources res;
    Bitmap modifyIcon;
    boolean dialogIsShown = false;
    Bitmap bitmap_no_server;
    private Paint paintFrame;
    /**
     * paintFrame must exist before setSettings runs, because setSettings sets its text size and
     * measures the label with it.
     */
    public CustomView_timerCounterAdvanced(Context context, ClassComponentTimerCounterAdvanced io) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        this.io = io;
        this.context_ = context;
        res = getResources();
        setX(this.io.x);
        setY(this.io.y);
        bitmap_no_server = ActivityMain.noServerBitmap;
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paintFrame.setAntiAlias(true);
        paintFrame.setTextAlign(Paint.Align.CENTER);
        setSettings();
        runningTime = 0;
    }


    /**
     * Runs every configured command whose trigger is crossed between oldValue and newValue.
     * Trigger 0 fires when the total drops from a positive value to 0. Trigger 1 fires on an
     * upward crossing of compareValue, so with compareValue 60, 59→60 fires but 60→61 does not.
     * Other trigger states never fire.
     */
    private void checkCommand(long newValue, long oldValue, int  id) {
        boolean isValueChanged = false;
        if (io.commandsList.size() > 0) {
            for (int x = 0; x < io.commandsList.size(); x++) {
                ClassCommand command = io.commandsList.get(x);
                double compareValue = command.compareValue1;
                isValueChanged = false;
                switch (command.compareState) {
                    case 0: // reset to zero
                        isValueChanged =(oldValue>0 & newValue==0);
                        break;
                    case 1: // up
                        isValueChanged =(oldValue<compareValue & newValue>=compareValue);
                        break;
                }
                if (isValueChanged) {
                    sendCommand(command);
                }
            }
        }
    }
    /**
     * Updates the running total from wall-clock seconds. For example, memTime 100, lastStartTime
     * 1000 and now 1005 give allRunTime 105. On a falling edge, the total is kept in memTime so
     * the next run resumes from it. inputEnableStored is updated last so that the next call sees
     * the edge correctly.
     */
    private void checkTime_relay (){

        if (inputEnable & !inputEnableStored) lastStartTime = System.currentTimeMillis() / 1000;

        if(inputEnable) { //time1
            if(io.outputPinMode!=-1){
                double outputValue = ActivityMain.getPinValue(io.outputPinMode,io.outputPin,io.outputPinServerID,-1,0);
                long outputPinValue= (long) outputValue;
                // The reading is compared with the last value this widget sent, so an unchanged
                // echo of its own write does nothing. Any other readable value, for example 0
                // written by another client, becomes the new base and restarts the elapsed time.
                if(outputPinValue!=allRunTimeStored && outputValue !=ActivityMain.noNumerialValue){// the user change the Output pin value from server or virtuino app
                    memTime=outputPinValue;
                    lastStartTime = System.currentTimeMillis() / 1000; // reset running time count
                }

            }
            allRunTime =memTime + (System.currentTimeMillis() / 1000 - lastStartTime);

            if(allRunTimeStored!= allRunTime){
                // checkCommand gets the previous total before allRunTimeStored is overwritten;
                // otherwise no crossing could ever be seen.
                checkCommand(allRunTime, allRunTimeStored, 0);
                ActivityMain.sendCommandToServer(new ClassCommandMini(io.outputPinServerID,io.outputPinMode,io.outputPin,allRunTime,0,0,0));
                allRunTimeStored=  allRunTime;
            }
        }else{
            if(!inputEnable & inputEnableStored){
                memTime = allRunTime;
            }
        }

        inputEnableStored = inputEnable;
    }
    private void initInfoCommandList() {
        infoCommandList.clear();
        // Input pin modes 1010 and 1011 get no poll request.
        if(io.inputPinMode!=1010 && io.inputPinMode!=1011) infoCommandList.add(new ClassCommandMini(io.inputPinServerID, io.inputPinMode, io.inputPin,1, io.unitID, io.inputRegisterFormat,io.functionID));
    }

    /**
     * Works out the value to send for a command. State 1 reads the pin's current value and adds
     * the step, sending only if the result is within limitUp: current 8, step 5, limitUp 10 gives
     * 13, which is not sent. State 2 subtracts the step and checks limitDown. An unreadable pin, a
     * negative state or an unknown state sends nothing.
     */
    private void sendCommand(ClassCommand command) {
        double commandValue = command.commandValue;
        if (command.valueSetState < 0) return;
        boolean sendValue = false;
        switch (command.valueSetState) {
            case 0: // fixed value
                commandValue = command.commandValue;
                sendValue = true;
                break;
            case 1: // increase up to the upper limit
                commandValue = ActivityMain.getPinValue(command.pinMode, command.pin, command.serverID, command.unitID, command.functionID);
                if (commandValue != ActivityMain.noNumerialValue) {
                    commandValue += command.commandValue;
                    if (commandValue <= command.limitUp) sendValue = true;
                }
                break;
            case 2: // decrease down to the lower limit
                commandValue = ActivityMain.getPinValue(command.pinMode, command.pin, command.serverID, command.unitID, command.functionID);
                if (commandValue != ActivityMain.noNumerialValue) {
                    commandValue -= command.commandValue;
                    if (commandValue >= command.limitDown) sendValue = true;
                }
                break;
        }
        if (sendValue)
            ActivityMain.sendCommandToServer(new ClassCommandMini(command.serverID, command.pinMode, command.pin, commandValue, command.unitID, command.registerFormat, command.functionID));
    }

    @Override
    public boolean clearServer(int serverID, int mode) {
        // Returns true only when the widget itself was deleted. Mode 0 keeps the widget
        // with its server cleared.
        if(serverID ==io.inputPinServerID){
            io.inputPinServerID = -1;
            ClassDatabase classDatabase = new ClassDatabase(context_);
            classDatabase.clearTimerCounterAdvancedServerID(io.ID);

            if (mode == 0) {
                classDatabase.clearTimerCounterAdvancedServerID(io.ID);
                return false;
            }else{
                classDatabase.deleteTimerCounterAdvanced(io.ID);
                onDelete();
                return true;
            }
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase classDatabase, int newMainPanelID, int newServerID, int oldServerID) {
        try {
            ClassComponentTimerCounterAdvanced myClone = (ClassComponentTimerCounterAdvanced) io.clone();
            myClone.panelID = newMainPanelID;
            boolean isServerIDChange = (newServerID != oldServerID) & (newServerID > 0) & (oldServerID > 0);
            if (isServerIDChange) {
                if(myClone.inputPinServerID ==oldServerID) myClone.inputPinServerID = newServerID;
                if (myClone.commandsList != null)
                    for (int x = 0; x < myClone.commandsList.size(); x++) {
                        ClassCommand command = myClone.commandsList.get(x);
                        if (command.serverID == oldServerID) command.serverID = newServerID;
                    }
            }
            long id = classDatabase.insertTimerCounterAdvanced(myClone);
            if (id > 0) {
                myClone.ID = (int) id;
                return new CustomView_timerCounterAdvanced(context_, myClone);
            }
        }catch (CloneNotSupportedException ex) {
        }
        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        if (serverID == io.inputPinServerID) {
            if (widgetRefreshTime != -1000) {  // -1000 mean the refreshTime time is disabled
                if (currentTime > nextRefreshTime) {
                    nextRefreshTime = currentTime + widgetRefreshTime;
                    if (widgetRefreshTime == -2000) widgetRefreshTime = -1000;  // refresh only once
                    return infoCommandList;
                }

            }
        }
        return null;
    }

    @Override
    public int getServerID() {
        return io.inputPinServerID;
    }

    @Override
    public int getType() {
        return 25000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    public void onClick(View v) {
    }

    /**
     * Tests a reading against the configured condition. With value1 10 and value2 20, a reading of
     * 20 is inside for state 6 (both ends included), while state 7 needs a reading strictly below
     * 10 or above 20. Unknown states give false.
     */
    boolean isOn(double pinValue) {
        switch (io.inputPinOnState) {
            case 0: // equal
                if (pinValue == io.inputPinValue1) {
                    return true;
                }
                break;

            case 1: // not equal
                if (pinValue != io.inputPinValue1) {
                    return true;
                }
                break;
            case 2: // higher or equal
                if (pinValue >= io.inputPinValue1) {
                    return true;
                }
                break;
            case 3: // higher
                if (pinValue > io.inputPinValue1) {
                    return true;
                }
                break;
            case 4: // lower or equal
                if (pinValue <= io.inputPinValue1) {
                    return true;
                }
                break;
            case 5: // lower
                if (pinValue < io.inputPinValue1) {
                    return true;
                }
                break;
            case 6: // between, include values
                if (pinValue >= io.inputPinValue1 & pinValue <= io.inputPinValue2)
                    return true;
                break;
            case 7: // out of bounds
                if (pinValue < io.inputPinValue1 || pinValue > io.inputPinValue2)
                    return true;
                break;
        }
        return false;
    }

    @Override
    public void lifePulse() {
        double pinValue = ActivityMain.getPinValue(io.inputPinMode, io.inputPin, io.inputPinServerID, io.unitID, io.functionID);
        int intValue = (int) pinValue;
        double value = (float) (intValue);
        if (value != inputPinvalueStored) {
            if(pinValue != ActivityMain.noNumerialValue){
                if (isOn(value)) {
                    inputEnable=true;
                }else {
                    inputEnable=false;
                }
                inputPinvalueStored = value;
            }

        }
        checkTime_relay();

    }

    @Override
    public void onConnect() {
        allRunTime =0;
        memTime=0;
        allRunTimeStored = 0;
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        nextRefreshTime = 0;
    }

    @Override
    public void onDelete() {
        ClassDatabase classDatabase = new ClassDatabase(context_);
        classDatabase.deleteTimerCounterAdvanced(io.ID);
        RelativeLayout panel;
        panel = (RelativeLayout) getParent();
        panel.removeView(this);
    }

    @Override
    public void onDisconnect(int serverID) {
        timerStatus=0;
        startingTimePoint=0;
        runningTime=0;
        invalidate();

    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (ActivityMain.editMode) {
                int viewIndex = ((RelativeLayout) getParent()).indexOfChild(this);
                if (ActivityMain.selectedView == viewIndex)
                    paintFrame.setColor(Color.parseColor("#FF0000"));
                else
                    paintFrame.setColor(Color.parseColor("#FFFFFF"));

                canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
                canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
                canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
                canvas.drawLine(0, 0, 0, getHeight(), paintFrame);

                canvas.drawText(label1, labelX, labelY1,paintFrame);
                canvas.drawText(label2, labelX, labelY2,paintFrame);
                if (io.inputPinServerID < 1 && bitmap_no_server != null)
                    canvas.drawBitmap(bitmap_no_server, 0, 0, paintFrame);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!isPushed) {
                        isPushed = true;
                    }
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long deltaClickTime = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    if (deltaClickTime > startMoveDelay) {
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = ((((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        io.x = dX;
                        io.y = dY;
                        animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);

                    // The position is saved on every release, even when the view did not move.
                    new ClassDatabase(context_).updateTimerCounterAdvancedPosition(io.ID, getX(), getY());

                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    isPushed = false;
                    if (clickDuration < MAX_CLICK_DURATION)
                        new Class_IO_settings(context_).showDialogTimerCounterAdvanced_setting(this);
                    break;
            }
            // Stops the scrolling panel from taking over the gesture, so dragging moves the widget
            // instead of scrolling.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        } else
            return super.onTouchEvent(event);
    }


    @Override
    public void saveToPanel(ClassDatabase cdb) {
        cdb.insertTimerCounterAdvanced(io);
    }

    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);
        DX = io.sizeX;
        // The height is half the width, with 5 pixels as the minimum for either side. A sizeX of
        // 200 gives DX 200, DY 100 and a text size of 25.
        DY = (int) (DX * 0.5);
        if (DX < 5)
            DX = 5;
        if (DY < 5)
            DY = 5;
        paintFrame.setTextSize((int) (DY * 0.25));

        Rect bounds = new Rect();
        paintFrame.getTextBounds(label1, 0, label1.length(), bounds);
        labelX = DX /2;
        // exactCenterY is negative for text above the baseline. With a center of -9 and DY 100,
        // labelY1 = 59 + (int)(-11.7) = 48 and labelY2 = 59 + 11 = 70, which puts label1 above
        // label2.
        labelY1 =(float)( (DY/2)-(bounds.exactCenterY()) + (double) ((int) (bounds.exactCenterY() * 1.3)));
        labelY2  = (float) (((DY/2)-(bounds.exactCenterY()) - (double) ((int) (bounds.exactCenterY() * 1.3))));

        int sx = DX;
        int sy = DY;
        // The layout can be larger than DX×DY because of the panel minimums, but drawing still
        // uses DX and DY.
        if (sx < ActivityMain.minViewDX)
            sx = ActivityMain.minViewDX;
        if (sy < ActivityMain.minViewDY)
            sy = ActivityMain.minViewDY;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sx, sy);
        setLayoutParams(lp);
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        // Hidden widgets stay visible in edit mode so they can still be selected and moved.
        if (isHidden & !ActivityMain.editMode) setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);
        invalidate();
    }


    @Override
    public void setViewOrder(int viewOrder, ClassDatabase classDatabase) {
        io.viewOrder = viewOrder;
        classDatabase.updateTimerCounterAdvanced_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        new Class_IO_settings(context_).showDialogTimerCounterAdvanced_setting(this);
    }

}
