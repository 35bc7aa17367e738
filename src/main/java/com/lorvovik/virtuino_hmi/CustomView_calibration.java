/*
 * Turns a value read from one server pin into a scaled value written to another pin. Each
 * lifePulse reads the input, and when it changes, multiplies it by a stored coefficient, rounds it
 * and sends it to the output address. The widget draws either a fixed text or the current
 * coefficient. In edit mode a touch selects it, a drag moves it on a grid and a short tap opens
 * its settings. In run mode a long press opens a dialog that changes the coefficient, saves it and
 * resends the output at once. The constructor calls setSettings, which builds the paints, text
 * position, size and input request list; calling it again after io changes rebuilds them.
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
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_calibration extends CustomView_base implements View.OnClickListener {
    private Context context_;
    public ClassComponentCalibration io;
    Paint paintFrame;
    boolean drawFrame=false;

    Resources res;
    /**
     * Snapped drag position in parent coordinates, recomputed on every ACTION_MOVE.
     */
    private float dX, dY;
    private static final int MAX_CLICK_DURATION = 300;
    /**
     * Configured widget size, at least 10 by 4; the layout size may be larger because of the panel
     * minimums.
     */
    int DX, DY;

    Paint painttext;
    /**
     * Last input value seen by lifePulse. Because it starts at 0, an input that reads 0 from the
     * start sends no output until it changes.
     */
    double valueOld=0;
    float textX=0f, textY=0f;
    String displayText = "";

    Bitmap bitmap_no_server ;
    /**
     * Interval between input requests in ms, taken from io.refreshTime1. -1000 means never
     * request, and -2000 means request once and then switch to -1000.
     */
    long widgetRefreshTime=0;
    long nextRefreshTime = 0;

    double outputValue=0;

    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();

    long startClickTime=0;
    private float x0, y0;

    boolean clickDown = false;

    Handler longClickHandler = new Handler();
    /**
     * Runs on the handler after the long-click delay. The clickDown check skips the dialog if the
     * finger was lifted in the meantime, and clearing the flag lets it open only once per press.
     */
    public Runnable pushButtonDown = new Runnable() {
        @Override
        public void run() {
            if (clickDown) {
                showUserSettingsDialog();
                clickDown = false;
                longClickHandler.removeCallbacks(pushButtonDown);
            }
        }
    };

    public CustomView_calibration(Context context,  ClassComponentCalibration item) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        io = item;
        context_ = context;

        res = getResources();

        try {
            bitmap_no_server = BitmapFactory.decodeResource(res, R.drawable.icon_server_error);
        } catch (OutOfMemoryError e) {
            bitmap_no_server = null;
        }
        setSettings();
    }

    /**
     * Builds the read requests for the input pin only; the output pin is only written, never
     * polled. onConnect and setSettings both rebuild the list.
     */
    private void initInfoCommandList() {
        infoCommandList.clear();
        // variables (pin modes 1010 and 1011) are not requested from the server
        if (io.input1PinMode != 1011 && io.input1PinMode != 1010) {
            infoCommandList.add(new ClassCommandMini(io.input1ServerID, io.input1PinMode, io.input1Pin, 1,io.unitID_input,io.input1RegisterFormat,io.functionID_input));
        }

    }

    /**
     * Writes to the output address (serverID, pinMode, pin), which is separate from the input
     * address polled in initInfoCommandList.
     */
    private void sendCommand(double value) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(io.serverID, io.pinMode, io.pin, value,io.unitID_output,io.registerFormatOutput,io.functionID_output));
    }


    @Override
    public boolean clearServer(int serverID, int deletionMode) {

        // Only the output server is matched here; a widget whose input alone uses the removed
        // server is left unchanged.
        if (serverID != io.serverID) return false;
        io.serverID = -1;
        ClassDatabase db=new ClassDatabase(context_);
        db.clearCalibrationServerID(io.ID);
        if (deletionMode==0) db.clearCalibrationServerID(io.ID);
        else {
            db.deleteCalibration(io.ID);
            onDelete();
            return true;
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase db, int panelID, int newServerID, int oldServerID) {
        try { // clone to a new object
            ClassComponentCalibration clone = (ClassComponentCalibration) io.clone();
            clone.panelID=panelID;

            // Remaps only when both IDs are positive and differ, so a panel copied within the same
            // server keeps its addresses.
            if (newServerID != oldServerID && newServerID>0 && oldServerID>0) {
                if (clone.serverID==oldServerID) clone.serverID=newServerID;
                if (clone.input1ServerID==oldServerID) clone.input1ServerID=newServerID;
            }

            long widgetID=db.insertCalibration(clone);
            // A non-positive insert ID gives null, as does a failed clone.
            if (widgetID>0) {
                clone.ID = (int)widgetID;
                return new CustomView_calibration(context_, clone);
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
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        // Example: widgetRefreshTime 1000, nextRefreshTime 0, currentTime 5000 returns the list
        // and sets the next time to 6000. With -2000, the list is returned once and the switch to
        // -1000 blocks every later call.
        if (serverID != io.input1ServerID) return null;
        if (widgetRefreshTime == -1000) return null;
        if (currentTime > nextRefreshTime) {
            nextRefreshTime = currentTime + widgetRefreshTime;
            if (widgetRefreshTime == -2000) widgetRefreshTime = -1000;
            return infoCommandList;
        } else return null;
    }

    @Override
    public int getServerID() {
        return io.serverID;
    }

    @Override
    public int getType() {
        return 40000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    public void initPaint() {
        painttext = new Paint();
        painttext.setAntiAlias(true);
        painttext.setStyle(Paint.Style.FILL);
        // Text height scales with the configured widget height, e.g. fontSize 0.5 with DY 40 gives
        // 20 px.
        painttext.setTextSize((float) (io.fontSize * DY));
        painttext.setColor(io.colorText);

        int typeface = Typeface.NORMAL;
        switch (io.fontStyle) {
            case 1:
                typeface = Typeface.BOLD;
                break;
            case 2:
                typeface = Typeface.ITALIC;
                break;
            case 3:
                typeface = Typeface.BOLD_ITALIC;
                break;
        }
        Typeface tf = ClassSelectorFont.getFontByID(context_, io.fontID, typeface);
        painttext.setTypeface(tf);

        // The x anchor matches the alignment: 0 for left, DX for right, and DX / 2 for center,
        // which is integer division (DX 25 gives 12).
        switch (io.align) {
            case 1:
                painttext.setTextAlign(Paint.Align.LEFT);
                textX =0;
                break;
            case 2:
                painttext.setTextAlign(Paint.Align.RIGHT);
                textX = (float) DX;
                break;
            default:
                painttext.setTextAlign(Paint.Align.CENTER);
                textX  = DX / 2;
                break;
        }

        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
    }


    @Override
    public void lifePulse() {
        double value=ActivityMain.getPinValue(io.input1PinMode,io.input1Pin,io.input1ServerID,io.unitID_input,io.functionID_input);
        // Only a change triggers a send, so a steady input is not written again on every pulse.
        // valueOld is also updated for the no-value marker, so the next valid reading counts as a
        // change and is sent.
        if (value!=valueOld) {
            if (value!=ActivityMain.noNumerialValue) {
                // Example: input 12.5, coefficient 2 and decimal 1 send 25.0.
                outputValue = value*io.coefficient;
                outputValue= PublicVoids.round(outputValue,io.decimal);
                sendCommand(outputValue);
            }
            valueOld=value;
        }
    }

    @Override
    public void onConnect() {
        initInfoCommandList();
    }


    @Override
    public void onDelete() {
        ClassDatabase db = new ClassDatabase(context_);
        db.deleteCalibration(io.ID);
        super.onDestroy();
        ((RelativeLayout) getParent()).removeView(this);
    }

    @Override
    public void onDisconnect(int serverID) {
        // check if the specific client disconnected
        if (serverID==0 || serverID==io.serverID) {
            invalidate();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // textY is set in setSettings to 0.73 of the height, which puts the baseline low enough
        // for the glyphs to fit inside the box.
        canvas.drawText(displayText, textX, textY, painttext);

        if (ActivityMain.editMode) {
            // The server-error icon marks a widget whose output server is unset; it is drawn only
            // while editing.
            if (io.serverID < 1 && bitmap_no_server != null) canvas.drawBitmap(bitmap_no_server, 0, 0, null);
            // The frame turns red when this view's index in its parent equals the selected index,
            // and is white otherwise.
            if (ActivityMain.selectedView == ((RelativeLayout) getParent()).indexOfChild(this)) paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight()- 1, paintFrame);
            canvas.drawLine(0, getHeight()- 1, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (ActivityMain.editMode) { // edit mode-----------------------------------------------------------------------
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime=Calendar.getInstance().getTimeInMillis();
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement is ignored until startMoveDelay ms after the touch, so a short tap
                    // is not turned into a small drag.
                    if (Calendar.getInstance().getTimeInMillis()-startClickTime<=startMoveDelay) break;
                    dX = getX() + event.getX() - x0;
                    dY = getY() + event.getY() - y0;
                    // Casting to int truncates toward zero, e.g. gridSize 10 and 37.6 give 30.
                    // Negative results are then clamped to 0 below.
                    dX = ((int) (dX / ActivityMain.gridSize)) * ActivityMain.gridSize;
                    dY = ((int) (dY / ActivityMain.gridSize)) * ActivityMain.gridSize;

                    if (dX < 0) dX = 0;
                    // The right edge is kept inside the parent; there is no bottom limit, and the
                    // panel height is recalculated on ACTION_UP instead.
                    if (dX + getWidth() > ((View) getParent()).getWidth())
                        dX = ((((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize) * ActivityMain.gridSize;
                    if (dY < 0) dY = 0;
                    io.x=dX;
                    io.y=dY;
                    this.animate().x(dX).y(dY).setDuration(0).start();
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    new ClassDatabase(context_).updateCalibrationPosition(io.ID,getX(),getY());
                    // A press shorter than MAX_CLICK_DURATION counts as a tap and opens the
                    // settings dialog, even though the position was also saved.
                    if (Calendar.getInstance().getTimeInMillis() - startClickTime < MAX_CLICK_DURATION) {
                        new Class_IO_settings(context_).showDialogCalibrationSettings(this);
                    }
                    break;
            }
            // This stops the panel scroll view from taking over the gesture while the widget is
            // being dragged.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime=Calendar.getInstance().getTimeInMillis();
                    x0 = event.getX();
                    y0 = event.getY();
                    clickDown = true;
                    // If the finger is still down after longClickTime ms, pushButtonDown opens the
                    // coefficient dialog; ACTION_UP or ACTION_CANCEL cancels it.
                    longClickHandler.postDelayed(pushButtonDown, io.longClickTime);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    clickDown = false;
                    longClickHandler.removeCallbacks(pushButtonDown);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void saveToPanel(ClassDatabase db) {
        db.insertCalibration(io);
    }


    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);
        DX = io.sizeX;
        DY = io.sizeY;

        // A minimum width of 10 keeps the error icon, scaled to DX / 4, at least 2 px wide, since
        // a scaled bitmap cannot have zero width.
        if (DX < 10) DX = 10;
        if (DY < 4) DY = 4;

        initPaint();

        // viewType 1 shows the fixed text; any other type shows the coefficient.
        displayText=(io.viewType == 1) ? io.viewText : ActivityMain.doubleToString(io.coefficient) ;

        textY = (float) (DY * 0.73);

        int dx = DX;
        int dy = DY;
        if (dx < ActivityMain.minViewDX) dx = ActivityMain.minViewDX;
        if (dy < ActivityMain.minViewDY) dy = ActivityMain.minViewDY;
        setLayoutParams(new RelativeLayout.LayoutParams(dx, dy));

        // drawFrame is set when either layout dimension equals the panel minimum, e.g. when a
        // configured size smaller than the minimum was raised to it.
        if (dx == ActivityMain.minViewDX || dy == ActivityMain.minViewDY)
            drawFrame = true;
        else drawFrame = false;

        if (bitmap_no_server != null) {
            try {
                // The icon is scaled to a square a quarter of the widget width, e.g. DX 120 gives
                // 30 by 30. A memory failure leaves it null, and onDraw then skips it.
                bitmap_no_server = Bitmap.createScaledBitmap(bitmap_no_server, DX / 4, DX / 4, false);
            } catch (OutOfMemoryError e) {
                bitmap_no_server = null;
            }
        }

        widgetRefreshTime = io.refreshTime1;
        initInfoCommandList();

        if (io.alwaysHide == 1) isHidden = true;
        else isHidden = false;
        // Hidden widgets stay visible in edit mode so they can still be selected and edited.
        if (isHidden & !ActivityMain.editMode)
            setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);
        invalidate(); //force the view to redraw
    }

    @Override
    public void setViewOrder(int newOrder,ClassDatabase db) {
        io.viewOrder = newOrder;
        db.updateCalibration_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        new Class_IO_settings(context_).showDialogCalibrationSettings(this);
    }


    public void showUserSettingsDialog() {
        // The entry dialog starts at the current coefficient; onClose acts only when the entered
        // value differs from it.
        new ClassSelectorEnterValue(context_, io.coefficient, res.getString(R.string.public_calibration),"","", new ClassSelectorEnterValue.callbackInterface() {
            @Override
            public void onClose(double value) {
                if (value != io.coefficient) {
                    ClassDatabase db=new ClassDatabase(context_);
                    db.updateCalibrationValue(io.ID, value);
                    io.coefficient = value;
                    if(io.viewType==0) displayText=ActivityMain.doubleToString(io.coefficient);
                    // reset the last value so that lifePulse sends the recalculated output
                    valueOld=4.56e-05;
                    // Calling lifePulse here sends the recalculated output at once instead of
                    // waiting for the next pulse.
                    lifePulse();
                    invalidate(); //force the view to redraw
                }
            }
        });
    }


}
