/*
 * Turns readings of one input pin into writes to an output pin by passing each changed reading
 * through a lookup table of value1→value2 pairs. The panel's refresh loop asks getInfoCommandList
 * for the polling command built by initInfoCommandList. lifePulse reads the current pin value and
 * calls sendCommand with the interpolated result only when the reading changes. The constructor
 * runs initPaints before setSettings, because setSettings sizes the text paint used by
 * getbackground; setSettings and onConnect both reset the refresh period, and setSettings also
 * resets change tracking. In edit mode the view draws a framed "VCT" placeholder, can be dragged
 * on a grid, and opens its settings dialog on a short tap.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_valueTable extends CustomView_base implements View.OnClickListener {
    Paint paintFrame, painttext;
    Bitmap bitmapBackground, bitmap_no_server;
    boolean isPushed = false, drawFrame;
    Resources res;
    /**
     * DX and DY are the drawing size computed in setSettings; centerY_correction is the vertical
     * offset that centers the label on the placeholder bitmap.
     */
    int DX, DY, centerY_correction = 0, linesCountMax = 10;
    int lineY[] = new int[linesCountMax], linesCount = 1;
    /**
     * Last input reading seen by lifePulse; a new output is sent only when the reading differs
     * from this.
     */
    double inputValueOld = 0;
    ArrayList<ClassInfoCommandListWithServerID> infoCommandListWithServerID = new ArrayList<ClassInfoCommandListWithServerID>();
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<ClassCommandMini>();
    /**
     * widgetRefreshTime holds the polling period, where -2000 means poll once and -1000 means no
     * more polling; nextRefreshTime is the refresh-loop time after which the next poll is due.
     */
    long widgetRefreshTime = 0, nextRefreshTime = 0, startClickTime = 0;
    public ClassComponentValuesTable io; //settings
    private Context context_;
    /**
     * A release sooner than this many milliseconds after ACTION_DOWN counts as a tap and opens the
     * settings dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;

    /**
     * The error icon is decoded before setSettings, because setSettings rescales bitmap_no_server
     * only while it is non-null.
     */
    public CustomView_valueTable(Context context, ClassComponentValuesTable io) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        this.io = io;
        this.context_ = context;
        res = getResources();
        setX(this.io.x);
        setY(this.io.y);
        bitmap_no_server = BitmapFactory.decodeResource(res, R.drawable.icon_server_error);
        initPaints();
        setSettings();
    }

    // Linear interpolation (and extrapolation at both ends) over the value table
    private double getTableValue(double value) {
        // An empty table yields 0, and a one-row table yields its value2 for every input, so the
        // code below always has two rows to interpolate between.
        int listSize = io.valuesList.size();
        if (listSize == 0) return 0;
        else if (listSize == 1) return io.valuesList.get(0).value2;

        // The segment defaults to the first two rows, which also extends that first segment to
        // inputs below the second key. For example, rows (0,0),(10,100),(20,150) map 5 to 50 and
        // -5 to -50.
        int index0 = 0;
        int index1 = 1;
        if (value >= io.valuesList.get(1).value1) {
            // Inputs above the second-to-last key use the last segment: with the same rows, 25
            // gives (25-10)*(150-100)/(20-10)+100 = 175.
            if (value > io.valuesList.get(listSize - 2).value1) {
                index0 = listSize - 2;
                index1 = listSize - 1;
            } else {
                // The scan treats value1 as ascending. An exact key returns its value2 directly
                // and unrounded. Otherwise, from the third row on, the first key above the input
                // closes the segment, so 15 falls between rows 1 and 2 and gives 125.
                for (int i = 0; i < listSize; i++) {
                    ClassValueTableItem obj = io.valuesList.get(i);
                    if (obj.value1 == value) return obj.value2;
                    if (i >= 2 & obj.value1 > value) {
                        index0 = i - 1;
                        index1 = i;
                        break;
                    }
                }
            }
        }

        ClassValueTableItem obj0 = io.valuesList.get(index0);
        ClassValueTableItem obj1 = io.valuesList.get(index1);
        // Straight line through the two chosen rows; only this interpolated result is rounded to
        // io.decimal places.
        double value_out = (value - obj0.value1) * (obj1.value2 - obj0.value2) / (obj1.value1 - obj0.value1) + obj0.value2;
        return PublicVoids.round(value_out, io.decimal);
    }

    private void initInfoCommandList() {
        infoCommandList.clear();
        // Pin modes 1010 and 1011 leave the list empty, so no read command is polled for those
        // inputs.
        if (io.inputPinMode != 1011 & io.inputPinMode != 1010)
            infoCommandList.add(new ClassCommandMini(io.inputServerID, io.inputPinMode, io.inputPin, 1, io.unitID_input, io.inputRegisterFormat, io.functionID_input));
    }

    private void sendCommand(double valueIn) {
        // The output command carries the interpolated value, not the raw reading, and is addressed
        // with the output-side server, pin, unit, register format and function settings.
        double valueOut = getTableValue(valueIn);
        ActivityMain.sendCommandToServer(new ClassCommandMini(io.outputServerID, io.outputPinMode, io.outputPin, valueOut, io.unitID_output, io.outputRegisterFormat, io.functionID_output));
    }

    @Override
    public boolean clearServer(int serverID, int mode) {
        // Only the input server is matched. The in-memory ID becomes -1 and the database reference
        // is cleared before the mode is checked.
        if (serverID == io.inputServerID) {
            io.inputServerID = -1;
            ClassDatabase db = new ClassDatabase(context_);
            db.clearValueTableServerID(io.ID);
            // Mode 0 keeps the widget with no input server and reports false. Any other
            // value deletes the row, removes the view and reports true.
            if (mode == 0) {
                db.clearValueTableServerID(io.ID);
                return false;
            } else {
                db.deleteValueTable(io.ID);
                onDelete();
                return true;
            }
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase db, int panelID, int newServerID, int oldServerID) {

        try {
            // The value table is rebuilt from cloned items so that the copy and the original share
            // no row objects.
            ClassComponentValuesTable objectNew = (ClassComponentValuesTable) io.clone();
            objectNew.panelID = panelID;
            objectNew.valuesList = new ArrayList<>();
            for (int i = 0; i < io.valuesList.size(); i++) {
                ClassValueTableItem item = (ClassValueTableItem) io.valuesList.get(i).clone();
                objectNew.valuesList.add(item);
            }

            // IDs are remapped only when both are positive and differ; the input and output
            // references are each replaced only if they pointed at the old server.
            boolean replaceServerID = newServerID != oldServerID & newServerID > 0 & oldServerID > 0;
            if (replaceServerID) {
                if (objectNew.inputServerID == oldServerID) {
                    objectNew.inputServerID = newServerID;
                }
                if (objectNew.outputServerID == oldServerID) {
                    objectNew.outputServerID = newServerID;
                }
            }

            // A new view is returned only when the insert yields a positive row ID; a failed
            // insert or a clone failure returns null.
            long index = db.insertValueTable(objectNew);
            if (index > 0) {
                objectNew.ID = (int) index;
                return new CustomView_valueTable(context_, objectNew);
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
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentRefreshTime) {
        // Example with a refreshTime of 500 after onConnect: a call at 1000 returns the list and
        // moves the due time to 1500, a call at 1400 returns null, and a call at 1501 returns the
        // list again. A period of -2000 returns the list once, then switches to -1000, which
        // returns null until onConnect or setSettings restores the period.
        if (serverID != io.inputServerID) return null;

        if (widgetRefreshTime == -1000) return null;
        else if (currentRefreshTime > nextRefreshTime) {
            nextRefreshTime = currentRefreshTime + widgetRefreshTime;
            if (widgetRefreshTime == -2000) widgetRefreshTime = -1000;
            return infoCommandList;
        }
        return null;
    }

    @Override
    public int getServerID() {
        return io.inputServerID;
    }

    @Override
    public int getType() {
        return 29000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    /**
     * Needs DX and DY from setSettings. The frame is inset 4 px, and the label baseline is shifted
     * by centerY_correction so the text sits on the vertical center.
     */
    public Bitmap getbackground() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(DX, DY, conf);

        Canvas canvas1 = new Canvas(bmp);
        RectF rectF = new RectF(4, 4, DX - 4, DY - 4);
        canvas1.drawRect(rectF, paintFrame);
        canvas1.drawText("VCT", DX / 2, DY / 2 - centerY_correction, painttext);

        return bmp;
    }

    public void initPaints() {
        // paintFrame is also used by onDraw, which recolors it on every draw to show the selection
        // state.
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paintFrame.setTextAlign(Paint.Align.CENTER);
        paintFrame.setStyle(Paint.Style.STROKE);

        painttext = new Paint();
        painttext.setColor(Color.parseColor("#FB0101"));
        painttext.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        painttext.setTextAlign(Paint.Align.CENTER);
        painttext.setStyle(Paint.Style.FILL);
    }

    @Override
    public void lifePulse() {
        double valueIn = ActivityMain.getPinValue(io.inputPinMode, io.inputPin, io.inputServerID, io.unitID_input, io.functionID_input);
        // The reading is stored even when it is noNumerialValue, so a pin that loses its value and
        // then returns to the old one sends again; because the tracker starts at 0, an initial
        // reading of 0 is not sent.
        if (valueIn != inputValueOld) {
            if (valueIn != ActivityMain.noNumerialValue) {
                sendCommand(valueIn);
            }
            inputValueOld = valueIn;
        }
    }

    @Override
    public void onConnect() {
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        // A due time of 0 makes the first getInfoCommandList call after connecting poll at once.
        nextRefreshTime = 0;
    }

    @Override
    public void onDelete() {
        ClassDatabase db = new ClassDatabase(context_);
        db.deleteValueTable(io.ID);
        ((RelativeLayout) getParent()).removeView(this);
    }

    @Override
    public void onDisconnect(int serverID) {

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Outside edit mode this view draws nothing of its own.
        if (ActivityMain.editMode) {
            if (bitmapBackground != null)
                canvas.drawBitmap(bitmapBackground, 0, 0, null);
            // The error icon marks a widget with no input server assigned.
            if (io.inputServerID < 1) {
                if (bitmap_no_server != null)
                    canvas.drawBitmap(bitmap_no_server, 0, 0, null);
            }

            int index = ((RelativeLayout) getParent()).indexOfChild(this);
            // Selection is stored as a child index in the parent layout, so the frame turns red
            // when this view's index matches.
            if (ActivityMain.selectedView == index) paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));

            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);

        }
    }

    float dX, dY, x0, y0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The press time separates a tap from a drag and delays dragging by
                    // startMoveDelay.
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!isPushed) isPushed = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    if (currentTime - startClickTime > startMoveDelay) {
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;

                        // The position is truncated to the grid, so with a grid of 10 a raw x of
                        // 37 becomes 30. It is then kept inside the parent's left, right and top
                        // edges, with no bottom limit.
                        dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;

                        if (dX < 0) dX = 0;
                        if ((dX + getWidth()) > ((View) getParent()).getWidth()) dX = ((((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;

                        io.x = dX;
                        io.y = dY;

                        animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // On release the panel height is recalculated and the position is stored, even
                    // for a tap. A press shorter than MAX_CLICK_DURATION then opens the settings
                    // dialog.
                    ActivityMain.reCalculatePanelHeight(-1);
                    isPushed = false;

                    ClassDatabase db = new ClassDatabase(context_);
                    db.updateValueTablePosition(io.ID, getX(), getY());

                    long endClickTime = Calendar.getInstance().getTimeInMillis();
                    long clickDuration = endClickTime - startClickTime;
                    if (clickDuration < MAX_CLICK_DURATION)
                        new Class_IO_settings(context_).showDialogValueTableSettings(this);
                    break;
            }
            // Keeps the panel scroller from taking over the gesture while the widget is handled in
            // edit mode.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void saveToPanel(ClassDatabase db) {
        // Inserts the current settings as a row; io.ID is not updated from the result.
        db.insertValueTable(io);
    }

    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);

        DX = io.sizeX;
        // Height is about two thirds of the width, truncated, so a sizeX of 90 gives a DY of 59.
        // The minimums of 10 and 4 keep the bitmaps from being empty.
        DY = (int) (DX * 0.666);
        if (DX < 10) DX = 10;
        if (DY < 4) DY = 4;
        painttext.setTextSize(DY / 2);
        Rect bounds = new Rect();
        // The bounds of "0" give the baseline shift used by getbackground.
        painttext.getTextBounds("0", 0, 1, bounds);
        centerY_correction = (int) (bounds.exactCenterY());

        int dx_tmp, dy_tmp;
        dx_tmp = DX;
        dy_tmp = DY;
        // The layout may be enlarged to the app's minimum view size while drawing keeps DX and DY;
        // drawFrame records when a minimum was reached.
        if (dx_tmp < ActivityMain.minViewDX) dx_tmp = ActivityMain.minViewDX;
        if (dy_tmp < ActivityMain.minViewDY) dy_tmp = ActivityMain.minViewDY;

        setLayoutParams(new RelativeLayout.LayoutParams(dx_tmp, dy_tmp));

        if (dx_tmp == ActivityMain.minViewDX || dy_tmp == ActivityMain.minViewDY) drawFrame = true;
        else drawFrame = false;

        // The icon is rescaled to a quarter of the width, which is 22 px for a DX of 90. Once an
        // out-of-memory failure leaves it null, it is not rebuilt on later calls.
        if (bitmap_no_server != null) try {
            bitmap_no_server = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_server_error), DX / 4, DX / 4, false);
        } catch (OutOfMemoryError e) {
            bitmap_no_server = null;
        }
        try {
            bitmapBackground = getbackground();
        } catch (OutOfMemoryError e) {
            bitmapBackground = null;
        }

        // Resetting the tracker makes the next lifePulse send a value unless the input reads 0.
        inputValueOld = 0;
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase db) {
        // Keeps the in-memory order and the database row in step.
        io.viewOrder = viewOrder;
        db.updateValueTable_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        new Class_IO_settings(context_).showDialogValueTableSettings(this);
    }

}
