/*
 * Runs a panel widget that evaluates a user-written exp4j formula over up to three inputs x, y and
 * z, read from server pins, and writes the result to one output pin. setSettings derives
 * everything from the settings object io: position, size, which inputs are active, the drawn
 * background, the polling schedule and the compiled expression, so initPaints must run before it.
 * The host calls getInfoCommandList to collect read requests for each server, and lifePulse to
 * pull current pin values, feed changed ones into the expression and send a new result. In edit
 * mode the view draws a framed "F(x)" tile, drags on a grid, saves its position and opens its
 * settings dialog on a short tap.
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

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_function extends CustomView_base implements View.OnClickListener {
    /**
     * A press released within 300 ms of going down counts as a tap and opens the settings dialog
     * in onTouchEvent.
     */
    private static final int MAX_CLICK_DURATION = 300;
    public ClassComponentFunction io;
    int DX;//View width in pixels
    int DY;//View height in pixels
    boolean isPushed = false;//true while the finger is down in edit mode
    int centerY_correction = 0;//Corrections for centering the text in the middle of the view
    boolean drawFrame = false;//true when the view is enlarged to the minimum view size
    /**
     * Last formula result; sendCommand writes this value to the output pin.
     */
    double outputValue = 0.0;
    Bitmap bitmap_no_server, bitmapBackground;
    int outY = 0;
    Resources res;
    int linesCountMax = 3;
    int[] lineY = new int[linesCountMax];
    int linesCount = 1;
    Paint paintFrame, painttext;
    /**
     * Starts as the constant 0 with x, y and z declared, so setVariable in lifePulse has a valid
     * target even when setSettings cannot build the user formula and keeps the previous
     * expression.
     */
    Expression function = new ExpressionBuilder("0").variables("x", "y", "z").build();
    ArrayList<ClassInfoCommandListWithServerID> infoCommandListWithServerID = new ArrayList<>();
    /**
     * Set in setSettings: true only when the formula text contains the letter and that input's pin
     * mode is not 0; they gate reading in lifePulse and polling in getInfoCommandList.
     */
    boolean xOK = false, yOK = false, zOK = false;
    /**
     * Last raw value read per input, used by lifePulse to detect a change; setSettings resets them
     * to 0.
     */
    double xOld = 0.0, yOld = 0.0, zOld = 0.0, x, y, z;
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    long widgetRefreshTime_x = 0, widgetRefreshTime_y = 0, widgetRefreshTime_z = 0, nextRefreshTime_x = 0, nextRefreshTime_y = 0, nextRefreshTime_z = 0; // refresh periods and next refresh times
    String infoCommand_x = "", infoCommand_y = "", infoCommand_z = ""; // info commands of the x, y, z inputs
    private Context context_;
    long startClickTime = 0;
    private float x0; // x of the touch point inside the view when the finger first touches it
    private float y0; // y of the touch point inside the view when the finger first touches it
    private float dX; // new x position of the view while it is dragged
    private float dY; // new y position of the view while it is dragged

    public CustomView_function(Context c, ClassComponentFunction io) {
        super(c);
        super.setClickable(true);
        setOnClickListener(this);
        this.io = io;
        context_ = c;
        res = getResources();
        bitmap_no_server = null;
        try {
            bitmap_no_server = BitmapFactory.decodeResource(getResources(), R.drawable.icon_server_error);
        } catch (OutOfMemoryError e) {
            bitmap_no_server = null;
        }

        initPaints();
        setSettings();
    }

    /**
     * Evaluates with the variables last set; any exception during evaluation yields 0.0.
     */
    private double getResult() {
        double d = 0.0;
        try {
            d = function.evaluate();
        } catch (Exception ignored) {
        }
        return d;
    }

    /**
     * Resetting the next refresh times to 0 makes the next getInfoCommandList call poll every
     * active input at once, and copying the periods from io re-arms a -2000 one-shot input that
     * was switched to -1000.
     */
    private void initInfoCommandList() {
        infoCommandList.clear();
        // A non-empty marker lets getInfoCommandList poll an input the formula uses, unless it is a memory pin.
        infoCommand_x = (xOK && io.input1PinMode != 1010 && io.input1PinMode != 1011) ? "x" : "";
        infoCommand_y = (yOK && io.input2PinMode != 1010 && io.input2PinMode != 1011) ? "y" : "";
        infoCommand_z = (zOK && io.input3PinMode != 1010 && io.input3PinMode != 1011) ? "z" : "";
        widgetRefreshTime_x = io.refreshTime1;
        widgetRefreshTime_y = io.refreshTime2;
        widgetRefreshTime_z = io.refreshTime3;
        nextRefreshTime_x = 0;
        nextRefreshTime_y = 0;
        nextRefreshTime_z = 0;
    }

    private void sendCommand() {
        // Builds a write command for the output pin carrying outputValue.
        ActivityMain.sendCommandToServer(new ClassCommandMini(io.serverID, io.pinMode, io.pin, outputValue, io.unitID_out, io.registerFormatOutput, io.functionID_out));
    }

    /**
     * Acts only when the removed server is this widget's output server; deleteMode 0 keeps the
     * widget unbound and returns false, any other mode deletes the record and the view and returns
     * true.
     */
    @Override
    public boolean clearServer(int serverID, int deleteMode) {
        if (serverID == io.serverID) {
            // -1 marks no server; onDraw shows the error icon whenever serverID is below 1.
            io.serverID = -1;
            ClassDatabase db = new ClassDatabase(context_);
            db.clearFunctionServerID(io.ID);
            if (deleteMode == 0) {
                db.clearFunctionServerID(io.ID);
                return false;
            } else {
                db.deleteFunction(io.ID);
                this.onDelete();
                return true;
            }
        }
        return false;
    }

    /**
     * Server IDs are remapped only when both IDs are positive and differ: with old 2 and new 5,
     * every server field equal to 2 becomes 5 and others stay. Returns the new view only when the
     * insert yields a positive ID, otherwise null.
     */
    @Override
    public View cloneOfWidget(ClassDatabase db, int pageID, int newServerID, int oldServerID) {
        try {
            ClassComponentFunction clone = (ClassComponentFunction) io.clone();
            clone.panelID = pageID;
            if ((newServerID != oldServerID) & (newServerID > 0) & (oldServerID > 0)) {
                if (clone.serverID == oldServerID)
                    clone.serverID = newServerID;
                if (clone.input1ServerID == oldServerID)
                    clone.input1ServerID = newServerID;
                if (clone.input2ServerID == oldServerID)
                    clone.input2ServerID = newServerID;
                if (clone.input3ServerID == oldServerID)
                    clone.input3ServerID = newServerID;
            }
            long id = db.insertFunction(clone);
            if (id > 0) {
                clone.ID = (int) id;
                return new CustomView_function(context_, clone);
            }
        } catch (CloneNotSupportedException ignored) {
        }

        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        // The same list object is cleared and refilled on every call, so the caller must use it
        // before calling again.
        infoCommandList.clear();
        boolean pollX, pollY, pollZ;

        // pin modes 1010 and 1011 are excluded; refresh time -1000 disables refreshing, -2000 refreshes once
        pollX = xOK & (serverID == io.input1ServerID) & (io.input1PinMode != 1010) & (io.input1PinMode != 1011);
        // Only inputs that are used by the formula, belong to this server and are not in pin mode
        // 1010 or 1011 are polled. Because nextRefreshTime starts at 0, the first call with a
        // positive currentTime fires. Example: period 500 and currentTime 1000 set the next time
        // to 1500. A period of -2000 fires once and is then switched to -1000, so later calls skip
        // this input.
        if (pollX && widgetRefreshTime_x != -1000 && currentTime > nextRefreshTime_x) { //infoCommand is ready to send
            nextRefreshTime_x = currentTime + widgetRefreshTime_x;
            if (widgetRefreshTime_x == -2000) widgetRefreshTime_x = -1000;
            // The schedule advances even when infoCommand_x is empty and nothing is added.
            if (infoCommand_x.length() > 0) {
                infoCommandList.add(new ClassCommandMini(io.input1ServerID, io.input1PinMode, io.input1Pin, 1, io.unitID_1, io.input1RegisterFormat, io.functionID_1));
            }
        }
        // Same scheduling as for x, applied to input 2 with its own period and next time.
        pollY = yOK & (serverID == io.input2ServerID) & (io.input2PinMode != 1011) & (io.input2PinMode != 1010);
        if (pollY && widgetRefreshTime_y != -1000 && currentTime > nextRefreshTime_y) { //infoCommand is ready to send
            nextRefreshTime_y = currentTime + widgetRefreshTime_y;
            if (widgetRefreshTime_y == -2000) widgetRefreshTime_y = -1000;
            if (infoCommand_y.length() > 0) {
                infoCommandList.add(new ClassCommandMini(io.input2ServerID, io.input2PinMode, io.input2Pin, 1, io.unitID_2, io.input2RegisterFormat, io.functionID_2));
            }
        }
        // Same scheduling again for input 3.
        pollZ = zOK & (serverID == io.input3ServerID) & (io.input3PinMode != 1011) & (io.input3PinMode != 1010);
        if (pollZ && widgetRefreshTime_z != -1000 && currentTime > nextRefreshTime_z) { //infoCommand is ready to send
            nextRefreshTime_z = currentTime + widgetRefreshTime_z;
            if (widgetRefreshTime_z == -2000) widgetRefreshTime_z = -1000;
            if (infoCommand_z.length() > 0) {
                infoCommandList.add(new ClassCommandMini(io.input3ServerID, io.input3PinMode, io.input3Pin, 1, io.unitID_3, io.input3RegisterFormat, io.functionID_3));
            }
        }

        return infoCommandList;
    }

    @Override
    public int getServerID() {
        return io.serverID;
    }

    @Override
    public int getType() {
        return 28000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    //====Background==============================================================================
    public Bitmap getbackground() {
        // Needs DX, DY, centerY_correction and the paints from setSettings and initPaints; returns
        // null when the bitmap cannot be allocated.
        Bitmap bitmap;

        try {
            bitmap = Bitmap.createBitmap(DX, DY, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (bitmap == null) return null;
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(new RectF(4, 4, DX - 4, DY - 4), paintFrame);
        // exactCenterY of the glyph bounds is negative, so subtracting it lowers the baseline:
        // bounds from -20 to 0 give -10, and the baseline lands at DY/2 + 10, centering the text.
        canvas.drawText("F(x)", DX / 2, DY / 2 - centerY_correction, painttext);

        return bitmap;
    }

    /**
     * Must run before setSettings, which sizes painttext and measures text with it.
     */
    public void initPaints() {
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));//dpToPx
        paintFrame.setTextAlign(Paint.Align.CENTER);
        paintFrame.setStyle(Paint.Style.STROKE);
        painttext = new Paint();
        painttext.setColor(Color.parseColor("#FB0101"));
        painttext.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));//dpToPx
        painttext.setTextAlign(Paint.Align.CENTER);
        painttext.setStyle(Paint.Style.FILL);
    }

    /**
     * A new value reaches the expression only when it differs from the last read and is not
     * ActivityMain.noNumerialValue. However many inputs change, the formula is evaluated and sent
     * once, even when the result equals the previous one. Example: x goes from 3 to 4, y
     * unchanged: x is set to 4, then the result is recomputed and sent.
     */
    @Override
    public void lifePulse() {
        boolean changed = false;
        // 1.65656e-10 marks a value that is not available
        if (xOK) {
            x = ActivityMain.getPinValue(io.input1PinMode, io.input1Pin, io.input1ServerID, io.unitID_1, io.functionID_1);
            if (x != xOld) {
                if (x != ActivityMain.noNumerialValue) {
                    function.setVariable("x", x);
                    changed = true;
                }
                // The old value is stored even when it is the marker, so 5, then the marker, then
                // 5 again makes the second 5 count as a change and resend.
                xOld = x;
            }
        }
        if (yOK) {
            y = ActivityMain.getPinValue(io.input2PinMode, io.input2Pin, io.input2ServerID, io.unitID_2, io.functionID_2);
            if (y != yOld) {
                if (y != ActivityMain.noNumerialValue) {
                    function.setVariable("y", y);
                    changed = true;
                }
                yOld = y;
            }
        }
        if (zOK) {
            z = ActivityMain.getPinValue(io.input3PinMode, io.input3Pin, io.input3ServerID, io.unitID_3, io.functionID_3);
            if (z != zOld) {
                if (z != ActivityMain.noNumerialValue) {
                    function.setVariable("z", z);
                    changed = true;
                }
                zOld = z;
            }
        }
        if (changed) {//value changed
            outputValue = getResult();

            sendCommand();
        }
    }

    @Override
    public void onConnect() {
        // Restarts the polling schedule so inputs are read right after connecting.
        initInfoCommandList();
    }

    @Override
    public void onDelete() {
        // Assumes the parent is a RelativeLayout.
        ClassDatabase db = new ClassDatabase(context_);
        db.deleteFunction(io.ID);
        ((RelativeLayout) this.getParent()).removeView(this);
    }

    @Override
    public void onDisconnect(int serverID) {
        if (serverID == 0 || serverID == io.serverID) {//disconnect all
            this.invalidate();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Outside edit mode nothing is drawn beyond the base view.
        if (ActivityMain.editMode) {
            if (bitmapBackground != null) canvas.drawBitmap(bitmapBackground, 0, 0, null);
            if (io.serverID < 1) {
                if (bitmap_no_server != null) canvas.drawBitmap(bitmap_no_server, 0, 0, null);
            }
            // Selection is compared by this view's child index in its parent, so the frame turns
            // red only when ActivityMain.selectedView equals that index.
            int ID = ((RelativeLayout) this.getParent()).indexOfChild(this);
            if (ActivityMain.selectedView == ID)
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else
                paintFrame.setColor(Color.parseColor("#FFFFFF"));
            // Right and bottom lines use width - 1 and height - 1 so the border stays inside the
            // view.
            canvas.drawLine(0, 0, this.getWidth(), 0, paintFrame);
            canvas.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1, this.getHeight() - 1, paintFrame);
            canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, this.getHeight(), paintFrame);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode every event is consumed: down records the time and touch offset and selects
        // the view, move drags only after startMoveDelay, and up saves the position and opens the
        // dialog on a short press.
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
                    if (Calendar.getInstance().getTimeInMillis() - startClickTime > startMoveDelay) {
                        dX = getX() + event.getX() - x0; // updates the value of x to the current position of the view on the screen.
                        dY = getY() + event.getY() - y0; // updates the value of y to the current position of the view on the screen.
                        // Truncation snaps toward zero onto the grid: with gridSize 10, 57.8
                        // becomes 50.
                        dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;
                        // Only the left, right and top edges are clamped; the bottom is not
                        // limited.
                        if (dX < 0) dX = 0;
                        if (dX + this.getWidth() > ((View) this.getParent()).getWidth())
                            dX = (((View) this.getParent()).getWidth() - this.getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        // Storing the position in io keeps a later setSettings call from moving
                        // the view back.
                        io.x = dX;
                        io.y = dY;
                        // A zero-length animation moves the view immediately.
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The panel height is recalculated and the position saved on every release,
                    // taps included.
                    ActivityMain.reCalculatePanelHeight(-1);
                    ClassDatabase db = new ClassDatabase(context_);
                    db.updateFunctionPosition(io.ID, this.getX(), this.getY());

                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    isPushed = false;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        Class_IO_settings s = new Class_IO_settings(context_);
                        s.showDialogFunctionSettings(this);
                    }

                    break;
            }
            // Keeps the panel scroll container from taking over the gesture while editing.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        } else return super.onTouchEvent(event);
    }

    @Override
    public void saveToPanel(ClassDatabase db) {
        // Inserts the current settings as a record.
        db.insertFunction(io);
    }

    /**
     * Recomputes all derived state from io in this order: position, active inputs, size and text
     * metrics, layout, bitmaps, polling schedule, then the expression.
     */
    @Override
    public void setSettings() {
        this.setX(io.x);
        this.setY(io.y);

        linesCount = 0;
        // contains matches the letter anywhere, so a function name such as exp also activates x.
        if (io.functionText.contains("x") & io.input1PinMode != 0) xOK = true;
        else xOK = false;
        if (io.functionText.contains("y") & io.input2PinMode != 0) yOK = true;
        else yOK = false;
        if (io.functionText.contains("z") & io.input3PinMode != 0) zOK = true;
        else zOK = false;
        if (xOK) linesCount++;
        if (yOK) linesCount++;
        if (zOK) linesCount++;
        // At least one line is kept even when no input is active.
        if (linesCount == 0) linesCount = 1;
        DX = io.sizeX;
        // Height is about two thirds of the width: sizeX 150 gives DY 99. Minimums apply
        // afterwards, so sizeX 5 gives DY 3 and then DX 10, DY 4.
        DY = (int) (((double) DX) * 0.666);// image height based on 3:2 ratio
        if (DX < 10) DX = 10;
        if (DY < 4) DY = 4;

        painttext.setTextSize(DY / 2);
        Rect textRect = new Rect();
        painttext.getTextBounds("0", 0, 1, textRect);
        centerY_correction = (int) textRect.exactCenterY();
        int DX_corrected = DX, DY_corrected = DY;
        // Only the layout is enlarged to the minimum view size; the bitmaps are still drawn at DX
        // by DY.
        if (DX_corrected < ActivityMain.minViewDX)
            DX_corrected = ActivityMain.minViewDX;
        if (DY_corrected < ActivityMain.minViewDY)
            DY_corrected = ActivityMain.minViewDY;
        this.setLayoutParams(new RelativeLayout.LayoutParams(DX_corrected, DY_corrected));
        if (DX_corrected == ActivityMain.minViewDX || DY_corrected == ActivityMain.minViewDY)
            drawFrame = true;
        else drawFrame = false;

        if (bitmap_no_server != null)
            try {
                // The icon becomes a square a quarter of the width wide, for example 150 gives 37
                // by 37.
                bitmap_no_server = Bitmap.createScaledBitmap(bitmap_no_server, DX / 4, DX / 4, false);
            } catch (OutOfMemoryError e) {
                bitmap_no_server = null;
            }

        try {
            bitmapBackground = getbackground();
        } catch (OutOfMemoryError e) {
            bitmapBackground = null;
        }

        initInfoCommandList();

        try {
            // All three variables are declared and set to 0 so the test evaluate succeeds for any
            // formula using them. If building throws, the previous expression stays; if only
            // evaluate throws, the new expression is kept.
            function = new ExpressionBuilder(io.functionText).variables("x", "y", "z").build().setVariable("x", 0).setVariable("y", 0).setVariable("z", 0);
            function.evaluate();
        } catch (Exception ignored) {
        }
        // With old values at 0, the next lifePulse treats any non-zero input as a change, while an
        // input reading 0 leaves the expression at its initial 0.
        xOld = 0;
        yOld = 0;
        zOld = 0;
    }

    @Override
    public void setViewOrder(int newViewOrder, ClassDatabase db) {
        io.viewOrder = newViewOrder;
        db.updateFunction_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings s = new Class_IO_settings(context_);
        s.showDialogFunctionSettings(this);
    }

}
