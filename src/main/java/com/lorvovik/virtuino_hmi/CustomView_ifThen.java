/*
 * Watches one input value and sends configured commands when that value crosses a condition,
 * acting as an edge-triggered IF/THEN rule on a panel. Each lifePulse reads the current value unit
 * and, only when its date has changed, runs checkIfThenCommands, which compares the new value
 * against the stored previous value and then overwrites it. onConnect resets the previous value to
 * sentinels so the first reading can trigger rules. getInfoCommandList hands out the read request
 * built by initInfoCommandList at the configured refresh pace. The widget is visible only in edit
 * mode, where it draws a labeled box, snaps to a grid when dragged, and opens its settings on a
 * short tap.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_ifThen extends CustomView_base implements View.OnClickListener{
    private Context context_;

    /**
     * viewDX/viewDY are the layout size after applying the activity minimums, while DX/DY are the
     * configured size raised to at least 8.
     */
    int viewDX, viewDY;
    private int DX, DY;
    Bitmap bitmap_no_server = null;

    ClassDatabase controller;
    private ClassValueUnit displayedValueUnit = new ClassValueUnit(0, 0);

    private long valueDateOld = 0;
    /**
     * 1e-07 is the "no previous reading" sentinel; comparison cases 1–7 treat it as satisfying the
     * old-value side, so the first reading after onConnect can fire.
     */
    private double valueOld = 1e-07;
    private String valueTextOld = "";
    /**
     * Text counterpart of the 1e-07 sentinel, assigned to valueTextOld in onConnect.
     */
    static String noTextValue = "....^&*";
    Paint paintFrame;
    boolean drawFrame = false;
    int textY;
    /**
     * x0/y0 are the touch-down point inside the view; dX/dY are the grid-snapped target position
     * while dragging.
     */
    private float x0, y0, dX, dY;

    /**
     * Interval added to currentTime in getInfoCommandList, in the same units as that time; copied
     * from io.refreshTime in setSettings and onConnect.
     */
    long widgetRefreshTime = 0;
    long nextRefreshTime = 0;
    boolean isMemoryInput = false;
    public ClassComponentIfThen io;
    /**
     * Holds at most one read request, and none for memory inputs.
     */
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    boolean clickDown = false;
    long startClickTime = 0;
    private static final int MAX_CLICK_DURATION = 300;//millis


    public CustomView_ifThen(Context context, ClassComponentIfThen io) {
        super(context);
        super.setClickable(true);
        this.setOnClickListener(this);
        this.io = io;
        this.context_ = context;
        controller = ActivityMain.controller;
        bitmap_no_server = ActivityMain.noServerBitmap;
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paintFrame.setAntiAlias(true);
        paintFrame.setTextAlign(Paint.Align.CENTER);
        // setSettings sets the text size on paintFrame, so the paint must be created first.
        setSettings();
        isHidden = true;
    }

    @Override
    public boolean clearServer(int serverID, int mode) {
        if (serverID == io.serverID) {
            io.serverID = -1;
            if (mode == 0) {
                controller.clearIfThenServerID(io.ID);
            } else {
                onDelete();
                return true;
            }
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase controller, int newPanelID, int newServerID, int oldServerID) {
        try {
            ClassComponentIfThen io_ = (ClassComponentIfThen) io.clone();
            io_.panelID = newPanelID;
            if ((newServerID != oldServerID) & (newServerID > 0) & (oldServerID > 0)) {
                if (io_.serverID == oldServerID) {
                    io_.serverID = newServerID;
                }
            }
            long newIfThenID = controller.insertIfThen(io_);
            if (newIfThenID > 0) {
                io_.ID = (int) newIfThenID;
                return new CustomView_ifThen(context_, io_);
            }
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID,long currentTime) {
        if (serverID != io.serverID) return null;
        // -1000: never refresh, -2000: refresh once
        if (widgetRefreshTime == -1000L) return null;
        if (currentTime > nextRefreshTime) {
            nextRefreshTime = currentTime + widgetRefreshTime;
            if (widgetRefreshTime == -2000L) widgetRefreshTime = -1000L;
            return infoCommandList;
        }
        else
            return null;
    }

    @Override
    public int getServerID() {
        return io.serverID;
    }

    @Override
    public int getType() {
        return 44000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }
    boolean isInRange(double number,double min,double max){
        // Both bounds are inclusive; if min exceeds max the result is always false.
        return (number <= max) & (number >= min);
    }
    /**
     * Each rule fires on a transition, not while a condition holds. Example, case 2 with
     * compareValue1 10: old 8 and new 12 fires; the next reading 15 with old 12 does not. Rules
     * are checked in list order, and several can fire on one pulse.
     */
    private void checkIfThenCommands(){
        if (io.commandsList.size() > 0){
            for (int i=0;i<io.commandsList.size();i++){
                ClassCommandIfThen command = io.commandsList.get(i);
                boolean doTheCommand = false;
                if(command.inputType == 0) {
                    switch (command.compareState) {
                        case 0:
                            doTheCommand = (displayedValueUnit.value == command.compareValue1) & (valueOld != command.compareValue1);
                            break;
                        case 1:
                            // The sentinel check lets "not equal" fire on the first reading even
                            // when no earlier value existed.
                            doTheCommand = (displayedValueUnit.value != command.compareValue1) & ((valueOld == command.compareValue1) || (valueOld == 1e-07));
                            break;
                        case 2:
                            doTheCommand = (displayedValueUnit.value > command.compareValue1) & ((valueOld <= command.compareValue1) || (valueOld == 1e-07));
                            break;
                        case 3:
                            doTheCommand = (displayedValueUnit.value < command.compareValue1) & ((valueOld >= command.compareValue1) || (valueOld == 1e-07));
                            break;
                        case 4:
                            doTheCommand = (displayedValueUnit.value >= command.compareValue1) & ((valueOld < command.compareValue1) || (valueOld == 1e-07));
                            break;
                        case 5:
                            doTheCommand = (displayedValueUnit.value <= command.compareValue1) & ((valueOld > command.compareValue1) || (valueOld == 1e-07));
                            break;
                        case 6:
                            // Case 6 fires on entering the inclusive range, and case 7 fires on
                            // leaving it.
                            doTheCommand = isInRange(displayedValueUnit.value,command.compareValue1,command.compareValue2) & (!isInRange(valueOld,command.compareValue1,command.compareValue2) || (valueOld == 1e-07));
                            break;
                        case 7:
                            doTheCommand = !isInRange(displayedValueUnit.value,command.compareValue1,command.compareValue2) & (isInRange(valueOld,command.compareValue1,command.compareValue2) || (valueOld == 1e-07));
                            break;
                        case 8:
                            // Fires on any change; after onConnect the first reading counts as a
                            // change unless it equals 1e-07.
                            doTheCommand = (displayedValueUnit.value != valueOld);
                            break;
                    }
                    if(doTheCommand)sendCommand(command);
                }
                else{
                    // Text inputs handle only states 0, 1 and 8; any other state leaves
                    // doTheCommand false.
                    switch (command.compareState) {
                        case 0:
                            doTheCommand = (displayedValueUnit.text.equals(command.compareText))&(!valueTextOld.equals(command.compareText));
                            break;
                        case 1:
                            doTheCommand = (!displayedValueUnit.text.equals(command.compareText))&(valueTextOld.equals(command.compareText) || valueTextOld.equals(noTextValue));
                            break;
                        case 8:
                            doTheCommand = !displayedValueUnit.text.equals(valueTextOld);
                            break;
                    }
                    if(doTheCommand)sendCommand(command);
                }
            }
        }
    }
    private  void initInfoCommandList(){
        infoCommandList.clear();
        isMemoryInput = false;
        // pin modes 1010 and 1011 are memory inputs
        if((io.pinMode != 1010)&(io.pinMode != 1011)) infoCommandList.add(new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1,io.unitID ,io.registerFormat,io.functionID));
        else {
            isMemoryInput = true;
        }
    }


    @Override
    public void lifePulse() {
        displayedValueUnit = ActivityMain.getPinValueUnit(io.pinMode, io.pin, io.serverID, io.unitID,io.functionID);
       // The date works as a change stamp: an unchanged date skips the check. Because onConnect
       // sets valueDateOld to -1, a memory input's first date of 0 still counts as new.
       if( ((displayedValueUnit.date != 0) || isMemoryInput) && (displayedValueUnit.date != valueDateOld)){
           checkIfThenCommands();
           // Previous values are stored only after the check, so the comparisons see the value
           // from the prior pulse.
           valueDateOld = displayedValueUnit.date;
           valueOld = displayedValueUnit.value;
           valueTextOld = displayedValueUnit.text;
      }
    }

    @Override
    public void onConnect() {
        super.onConnect();
        valueDateOld = -1;
        valueOld = 1e-07;
        valueTextOld = noTextValue;
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        nextRefreshTime = 0;
    }

    @Override
    public void onDelete() {
        controller.deleteIfThen(io.ID);
        ((RelativeLayout) this.getParent()).removeView(this);
    }

    @Override
    public void onDisconnect(int serverID) {
        super.onDisconnect(serverID);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // Horizontally centered by the paint's CENTER alignment; textY is the baseline computed in
        // setSettings.
        canvas.drawText("IF THEN", (getWidth() / 2), textY, paintFrame);

        // A serverID below 1 means no server is attached, which clearServer produces by setting
        // -1.
        if (io.serverID < 1) {
            canvas.drawBitmap(bitmap_no_server, 0, 0, paintFrame);
        }
        if (ActivityMain.editMode) {
            // The selection is tracked by child index in the parent layout.
            int viewIndex = ((RelativeLayout) getParent()).indexOfChild(this);
            if (ActivityMain.selectedView == viewIndex) paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight()-1, paintFrame);
            canvas.drawLine(0, getHeight()-1, getWidth() - 1, getHeight()-1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only edit mode consumes touches here; otherwise default handling runs, including the
        // click listener.
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:    // touch down code
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!clickDown)clickDown = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;

                case MotionEvent.ACTION_MOVE:   // touch drag
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    // A drag starts only after the hold time startMoveDelay, so a quick tap does
                    // not move the widget.
                    if (clickDuration > startMoveDelay) {
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        // Truncation snaps toward zero onto the grid: with gridSize 10, 47 becomes
                        // 40.
                        dX = ((int) (dX / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        dY = ((int) (dY / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        // Horizontal position is kept inside the parent's width, rounded down to
                        // the grid; vertical position is only kept at zero or above.
                        if (dX + getWidth() > ((View) getParent()).getWidth()) {
                            dX = (((View) this.getParent()).getWidth() - getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize ;
                        }
                        if (dY < 0) dY = 0;
                        io.x = dX;
                        io.y = dY;
                        // A zero duration moves the view at once while following the finger.
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    // The position is saved on every release; a release less than
                    // MAX_CLICK_DURATION after touch-down also opens the settings dialog.
                    controller.updateIfThen_position(io.ID, getX(), getY());
                    if (ActivityMain.editMode) {
                        long clickDuration2 = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        clickDown = false;
                        if (clickDuration2 < MAX_CLICK_DURATION) {
                            Class_IO_settings ioSettings = new Class_IO_settings(context_);
                            ioSettings.showDialogIfThenSettings(this);
                        }
                    }
                    break;
            }
            // Keeps the scrolling panel container from taking over the gesture as a scroll.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void saveToPanel(ClassDatabase controller) {
        controller.insertIfThen(io);
    }

    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);
        DX = io.sizeX;
        DY = io.sizeY;
        // Sizes below 8 are raised to 8 before the minimum view size is applied.
        if (DX < 8) DX = 8;
        if (DY < 8) DY = 8;
        viewDX = DX;
        viewDY = DY;
        if (viewDX < ActivityMain.minViewDX) viewDX = ActivityMain.minViewDX;
        if (viewDY < ActivityMain.minViewDY) viewDY = ActivityMain.minViewDY;
        RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(viewDX, viewDY);
        this.setLayoutParams(relativeParam);
        // drawFrame marks that at least one dimension was raised to the activity minimum.
        if((viewDX == ActivityMain.minViewDX)||(viewDY == ActivityMain.minViewDY)) drawFrame = true;
        else drawFrame = false;
        // Text is a third of the height, and the baseline is centered vertically: ascent is
        // negative, so subtracting half of (descent + ascent) moves the baseline down. With DY 60
        // the size is 20, and textY starts at 30 before that shift.
        int textSize = DY / 3;
        paintFrame.setTextSize(textSize);
        textY = DY/2;
        float descent = paintFrame.descent();
        float ascent = paintFrame.ascent();
        textY -=  (int)((descent + ascent) / 2.0f);
        widgetRefreshTime = io.refreshTime;
        // Shown only in edit mode, because the rule has no run-time appearance.
        if (ActivityMain.editMode) this.setVisibility(VISIBLE);
        else this.setVisibility(GONE);
        invalidate();
        // The read request is rebuilt because pin, server or mode settings may have changed.
        initInfoCommandList();
    }

    @Override
    public void setViewOrder(int newViewOrder, ClassDatabase controller) {
        io.viewOrder = newViewOrder;
        // The in-memory order is updated first, then saved to the database under this widget's ID.
        controller.updateIfThen_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings ioSettings = new Class_IO_settings(context_);
        ioSettings.showDialogIfThenSettings(this);
    }
    /**
     * sendValueType 0 sends the fixed number, 1 sends the fixed text, and 2 forwards the current
     * reading, numeric or text depending on inputType. Any other type sends nothing.
     */
    private void sendCommand(ClassCommandIfThen mCommand){
        if (mCommand.sendValueType == 0) {
            ActivityMain.sendCommandToServer( new ClassCommandMini(mCommand.serverID, mCommand.pinMode, mCommand.pin, mCommand.sendValue,mCommand.unitID,mCommand.registerFormat,mCommand.functionID));
        } else if (mCommand.sendValueType == 1) {
            ActivityMain.sendCommandToServer( new ClassCommandMini(mCommand.serverID, mCommand.pinMode, mCommand.pin, mCommand.sendValueText));
        } else if (mCommand.sendValueType == 2) {

            if (mCommand.inputType == 0) ActivityMain.sendCommandToServer( new ClassCommandMini(mCommand.serverID, mCommand.pinMode, mCommand.pin, displayedValueUnit.value,mCommand.unitID,mCommand.registerFormat,mCommand.functionID));
            else ActivityMain.sendCommandToServer( new ClassCommandMini(mCommand.serverID, mCommand.pinMode, mCommand.pin, displayedValueUnit.text));
        }
    }

}
