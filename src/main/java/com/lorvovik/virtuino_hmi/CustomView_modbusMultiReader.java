/*
 * An Android view for a Modbus reader of several registers, placed on an HMI panel. setSettings
 * sizes the view from io.sizeX and builds a single read command. getInfoCommandList hands that
 * command to the polling code on the refresh schedule. In edit mode onDraw adds a frame and two
 * text lines, and touches drag the view on a grid or open the settings dialog. Position, view
 * order, server changes and deletion are written through ClassDatabase.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The widget handles its own touches in onTouchEvent, so the accessibility click warning is
 * suppressed for the whole class.
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomView_modbusMultiReader extends CustomView_base implements  View.OnClickListener {
    /**
     * x0 and y0 are the finger position at ACTION_DOWN, and dX and dY are the snapped target
     * position computed while moving.
     */
    private float x0, y0, dX, dY;
    private Context context_;
    /**
     * An ACTION_UP sooner than this many milliseconds after ACTION_DOWN counts as a tap and opens
     * the settings dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;
    public ClassComponentIModbusMultiReader io;
    Paint paintFrame, paint,paintBorder;
    Resources res;
    boolean isPushed = false;
    boolean drawFrame=false;
    ClassDatabase controller = null;
    int textY,textY2;
    /**
     * Holds at most one read command, and it is empty when pinMode is 1010.
     */
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    /**
     * widgetRefreshTime -1000 blocks polling and -2000 allows exactly one more read, while other
     * values are added to currentTime to get nextRefreshTime.
     */
    long widgetRefreshTime = 0, nextRefreshTime = 0, startClickTime = 0;
    /**
     * DX and DY are the content width and height before the panel minimums are applied; the text
     * layout uses them.
     */
    int DX,DY;
    public CustomView_modbusMultiReader(Context context,ClassComponentIModbusMultiReader io ) {
        super(context);

        super.setClickable(true);
        setOnClickListener(this);
        this.io = io;
        context_=context;
        controller = ActivityMain.controller;

       res = getResources();
        setX(io.x);
        setY(io.y);
        //------------------------------
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));

        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setColor(Color.LTGRAY);
        paintBorder.setStrokeWidth(-1);
        paintBorder.setStyle(Paint.Style.STROKE);

        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // This call must come after the paints are created, because initPaints sets the text size
        // on paint.
        setSettings();
    }
    private void initInfoCommandList(){
        infoCommandList.clear();
        if (io.pinMode==1010){
            return;
        }
            // The count argument is 1, and the real register count is put into multipleRegisters
            // on the next line.
            ClassCommandMini readCommand= new ClassCommandMini(io.serverID,io.pinMode, io.pin, 1, io.unitID,io.registerFormat,io.functionID);
            readCommand.multipleRegisters = io.registersCount;
            infoCommandList.add(readCommand);

    }



    /**
     * Mode 0 only detaches the widget by setting serverID to -1 and keeps it. Any other mode
     * deletes the database row and removes the view, and only that case returns true.
     */
    @Override
    public boolean clearServer(int serverID, int mode) { // Server info has changed (id deleted virtual or real)
        if (serverID == this.io.serverID){ // the info object used this serverID
            io.serverID=-1;
                controller.clearModdbusMultiReaderServerID(io.ID);// change serverID = -1

            if (mode==0) {
                controller.clearModdbusMultiReaderServerID(io.ID);// change serverID = -1
                return false;
            }
            controller.deleteModdbusMultiReader(io.ID);

            onDelete();
            return true;


        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase db, int newPanelID,int newServerID,int oldServerID) {
        try {
            ClassComponentIModbusMultiReader  cloneIO = (ClassComponentIModbusMultiReader) io.clone();
            cloneIO.panelID = newPanelID;
            // The server is remapped only if both IDs are positive and differ, and the clone used
            // the old one. For example, with new 5 and old 3, serverID 3 becomes 5 while serverID
            // 4 stays 4.
            if ((newServerID>0) & (oldServerID>0) & (newServerID!=oldServerID) && cloneIO.serverID  == oldServerID)
                cloneIO.serverID =newServerID;// set new serverID
            long newRowID =  db.insertModdbusMultiReader(cloneIO);
            // Returns null when the database insert fails, so no view is made for a row that does
            // not exist.
            if (newRowID <= 0) return null;
            cloneIO.ID = (int) newRowID;// the new database row ID
            CustomView_modbusMultiReader customView = new CustomView_modbusMultiReader(context_, cloneIO);
            return customView;
        } catch (CloneNotSupportedException ex) {
        }

        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    /**
     * Example with widgetRefreshTime 1000 and nextRefreshTime 0: at time 5000 the list is returned
     * and the next read is set to 6000, so a call at 5500 gets null.
     */
    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        if (serverID != io.serverID) return null;
        if (widgetRefreshTime==-1000) return null;
        if (currentTime>nextRefreshTime){
            nextRefreshTime=currentTime+widgetRefreshTime;
            // A one-shot value of -2000 changes to -1000 after its single read, so later calls
            // return null at the check above.
            if (widgetRefreshTime==-2000){
                widgetRefreshTime=-1000;
            }
            return infoCommandList;
        }
        return null;
    }
    @Override
    public int getServerID() {
        return io.serverID;
    }

    @Override
    public int getType() {
        return 60000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    public void initPaints() {

        // The text size is DY/3.5, so for DY 50 it is about 14.3. Subtracting half of descent plus
        // ascent, where ascent is negative, centres each line vertically on DY/3 and 3*DY/4.
        paint.setTextSize((float) (DY / 3.5));
        textY = DY / 3;
        textY = textY - (int) ((paint.descent() + paint.ascent()) / 2);
        textY2 = 3 * DY / 4;
        textY2 = textY2 - (int) ((paint.descent() + paint.ascent()) / 2);
    }

    @Override
    public void lifePulse() {

    }

    @Override
    public void onConnect() {
        // This rebuilds the command and resets the refresh time, which re-arms a one-shot -2000
        // that had turned into -1000.
        initInfoCommandList();
        widgetRefreshTime=io.refreshTime;

    }

    @Override
    public void onDelete() {
        controller.deleteModdbusMultiReader(io.ID);
        // The parent must be a RelativeLayout, or the cast throws.
        RelativeLayout vg = (RelativeLayout) getParent();
        vg.removeView(this);
    }

    @Override
    public void onDisconnect(int serverID) {
        // A serverID of 0 redraws the widget for every server.
        if ((serverID==0) || (serverID==io.serverID)) invalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ActivityMain.editMode){
            // The selection is matched by this view's child index in its parent.
            int thisWidgetViewIndex = ((RelativeLayout) getParent()).indexOfChild(this);

            if (ActivityMain.selectedView == thisWidgetViewIndex) {
                paintFrame.setColor(Color.parseColor("#FF0000"));
            } else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0,paintFrame );
            canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1,paintFrame );
            canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1,paintFrame );
            canvas.drawLine(0, 0, 0, getHeight(),paintFrame );
            canvas.drawText("Multiple Reader", getWidth() / 2, textY, paint);
            canvas.drawText("adr:"+this.io.pin+" c:"+this.io.registersCount+" FC:"+this.io.functionID, getWidth() / 2, textY2, paint);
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

                    // Dragging starts only after startMoveDelay, so a quick tap does not move the
                    // widget.
                    if ((Calendar.getInstance().getTimeInMillis() - startClickTime) > startMoveDelay) {// move after the start delay
                        // Example with gridSize 10, getX 40, touch x 27 and x0 10: the raw value
                        // 57 floors to 50. The left and top edges are clamped to 0 and the right
                        // edge to the parent width, but the bottom edge is not clamped.
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        dX = ((int) (dX / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        dY = ((int) (dY / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        if ((dX + getWidth()) > ((View) getParent()).getWidth())
                            dX = (((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        io.x =  dX;
                        io.y =  dY;
                        animate().x(dX).y(dY).setDuration(0).start();

                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // The panel height is recalculated because the view may have been dragged
                    // below the old bottom edge.
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateModdbusMultiReaderPosition(io.ID,this.getX(),this.getY());
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    isPushed = false;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        Class_IO_settings settings = new Class_IO_settings(context_);
                        settings.showDialogModbusMultiReaderSettings(this);
                    }
                    break;
            }
            // This stops the scrolling panel from taking the gesture while the widget is being
            // dragged.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        } else {
            return super.onTouchEvent(event);
        }

    }


    @Override
    public void saveToPanel(ClassDatabase db) {
        // This inserts io as a new row and does not update an existing one.
        db.insertModdbusMultiReader(io);
    }

    @Override
    public void setSettings() {

        setX(io.x);
        setY(io.y);
        DX = io.sizeX;
        if (DX < 10) DX = 10;
        // The height comes from the width, so sizeX 200 gives DX 200 and DY 50, and both values
        // have a floor of 10.
        DY = io.sizeX/4;
        if (DY < 10) DY = 10;
        int dx = DX;
        int dy = DY;
        if (dx < ActivityMain.minViewDX) dx = ActivityMain.minViewDX;
        if (dy < ActivityMain.minViewDY) dy = ActivityMain.minViewDY;
        setLayoutParams(new RelativeLayout.LayoutParams(dx, dy));
        // The frame flag is set when either side equals the panel minimum, which includes a size
        // that was raised to it.
        if (dx==ActivityMain.minViewDX || dy==ActivityMain.minViewDY) drawFrame=true;
        else drawFrame=false;
        // This runs after DY is set, because the font size and text baselines depend on it.
        initPaints();
        widgetRefreshTime=io.refreshTime;
        initInfoCommandList();
    }

    @Override
    public void setViewOrder(int orderID, ClassDatabase db ) {
        io.viewOrder = orderID;
        // The new order is stored both in io and in the database row, so both stay in step.
        db.updateModdbusMultiReader_viewOrder(io.ID, io.viewOrder);

    }

    @Override
    public void showSettingsWindow() {

        // Opens the same settings dialog that a short tap opens in edit mode.
        Class_IO_settings settings = new Class_IO_settings(context_);
        settings.showDialogModbusMultiReaderSettings(this);
    }


}
