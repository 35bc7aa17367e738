/*
 * Shows a panel widget that reads a time value from one input pin, converts it to another time
 * representation, and writes the result to an output pin. lifePulse pulls the latest value for the
 * input pin and, when its timestamp changes, passes the text to convertTime. convertTime parses
 * the text, adds the correction and sends it as formatted text or as raw milliseconds. setSettings
 * must run before any conversion, because it resolves the input and output format entries, builds
 * their SimpleDateFormat objects and rebuilds the polling command list that getInfoCommandList
 * hands out. In edit mode the view is visible, can be dragged on a grid and opens its settings on
 * a short tap; otherwise it is set to GONE.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_dateConverter extends CustomView_base implements
        View.OnClickListener {

    /**
     * Sentinel that onConnect puts into valueTextOld, marking that no text has been recorded since
     * connecting.
     */
    static String noTextValue = "....^&*";
    // main values
    public ClassComponentDateConverter io;
    Paint paintFrame;
    Paint paint;
    ClassDatabase controller;
    private Context context_;
    /**
     * Latest value read for the input pin; lifePulse replaces it on every pulse.
     */
    private ClassValueUnit displayedValueUnit = new ClassValueUnit(0, 0);
    /**
     * Timestamp of the last value that was converted; onConnect sets -1 so the first non-zero
     * timestamp after connecting always triggers a conversion.
     */
    private long valueDateOld = 0;
    private double valueOld = 0.0000001;
    private String valueTextOld = "";
    Bitmap bitmap_no_server = null;
    private float x0;
    private float y0;
    private float dX;
    private float dY;
    private int DX, DY;
    int viewDX, viewDY;
    boolean drawFrame = false;
    /**
     * Interval in ms between deliveries of infoCommandList; -1000 stops delivery and -2000
     * delivers once, then becomes -1000.
     */
    long widgetRefreshTime = 0;
    long nextRefreshTime = 0;
    /**
     * Set when the input pin mode is 1010 or 1011, which gets no polling command.
     */
    boolean isMemoryInput = false;
    ClassSelectorDateFormat.ClassDateFormat selectedInputdateFormat = null;
    ClassSelectorDateFormat.ClassDateFormat selectedOutputDateFormat = null;
    DateFormat inputDateFormat, outputDateFormat;
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    float textY;
    boolean clickDown = false;
    long startClickTime = 0;
    /**
     * In edit mode, a touch released within this many ms counts as a tap and opens the settings
     * dialog.
     */
    private final static int MAX_CLICK_DURATION = 300;


    /**
     * setSettings runs last because it needs the paints and io already assigned.
     */
    public CustomView_dateConverter(Context context, ClassComponentDateConverter io_) {
        super(context);
        super.setClickable(true);
        this.setOnClickListener(this);

        io = io_;
        context_ = context;
        controller = ActivityMain.controller;

        bitmap_no_server = ActivityMain.noServerBitmap;

        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paintFrame.setAntiAlias(true);
        paintFrame.setTextAlign(Paint.Align.CENTER);


        paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        setSettings();
        isHidden = true;
    }

    /**
     * Does nothing until setSettings has found an input format entry for io.inTimeType. A parse
     * failure yields 0, and only positive times are sent, so bad input sends nothing.
     */
    private void convertTime(String text) {
        if (selectedInputdateFormat == null) return;
        long dateCurrent = 0;
        // format code 1 means the value is already in milliseconds
        if (selectedInputdateFormat.code != 1 & inputDateFormat != null) {
            try {
                dateCurrent = inputDateFormat.parse(text).getTime();
            } catch (Exception e) {
                dateCurrent = 0;
            }
        } else {
            try {
                // Example: with code 1, text "1000" and inCorrection 500, the value 1500 is sent
                // through sendCommand.
                dateCurrent = Long.parseLong(text);
            } catch (NumberFormatException e) {
                dateCurrent = 0;
            }
        }
        if (dateCurrent > 0) {
            dateCurrent = dateCurrent + ((long) io.inCorrection);
            // The single & evaluates both operands; output code 1 or a missing formatter sends the
            // millisecond value as a number instead of text.
            if (selectedOutputDateFormat.code != 1 & outputDateFormat != null) {
                try {
                    sendTextCommand(outputDateFormat.format(dateCurrent));
                } catch (Exception e) {
                }
            } else {
                sendCommand(dateCurrent);
            }
        }
    }

    private void initInfoCommandList() {
        infoCommandList.clear();
        // For any other pin mode, one polling command is built from the input fields of io so the
        // server keeps reporting this pin.
        if (io.pinMode != 1010 && io.pinMode != 1011) {  // create the command to send to the server to autoUpdate the info
            infoCommandList.add(new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1, io.unitID, io.registerFormat, io.functionID));
        } else {
            isMemoryInput = true;
        }
    }

    /**
     * Uses the out* fields of io, so the result goes to the output pin rather than the one being
     * read.
     */
    private void sendCommand(long value) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(io.outServerID, io.outPinMode, io.outPin, value, io.outUnitID, io.outRegisterFormat, io.outFunctionID));
    }

    private void sendTextCommand(String value) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(io.outServerID, io.outPinMode, io.outPin, value));
    }


    /**
     * Returns false when the server does not match. For action 0 it detaches the server and clears
     * the stored server ID, also returning false. For any other action it deletes the whole widget
     * and returns true.
     */
    @Override
    public boolean clearServer(int serverID, int action) {
        if (serverID == io.serverID) {
            io.serverID = -1;
        } else return false;
        if (action == 0) {
            controller.clearDateConverterServerID(io.ID);
        } else {
            this.onDelete();
            return true;
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase controller, int panelID_, int newServerID, int oldServerID) {
        try {
            ClassComponentDateConverter cloneIo = (ClassComponentDateConverter) io.clone();
            cloneIo.panelID = panelID_;
            // The server is remapped only when both IDs are positive and differ; otherwise the
            // clone keeps the original server.
            if (newServerID > 0 & oldServerID > 0 & newServerID != oldServerID) {
                if (cloneIo.serverID == oldServerID) cloneIo.serverID = newServerID;
            }
            // The clone gets its own database row; null is returned if the insert or the clone
            // fails.
            long result = controller.insertDateConverter(cloneIo);
            if (result > 0) {
                cloneIo.ID = (int) result;
                CustomView_dateConverter newView = new CustomView_dateConverter(context_, cloneIo);
                return newView;
            }
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    /**
     * Example: refreshTime 1000, nextRefreshTime 0. A call at 5000 returns the list and sets next
     * to 6000, a call at 5500 returns null, and a call at 6001 returns it again. The same list
     * object is returned each time.
     */
    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        if (serverID != io.serverID) return null;
        if (widgetRefreshTime == -1000) return null;
        if (currentTime > nextRefreshTime) {
            nextRefreshTime = currentTime + widgetRefreshTime;
            if (widgetRefreshTime == -2000) widgetRefreshTime = -1000;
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
        return 46000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    @Override
    public void lifePulse() {
        // A date of 0 means no value has arrived yet. Each new timestamp triggers one conversion,
        // even if the text is unchanged.
        displayedValueUnit = ActivityMain.getPinValueUnit(io.pinMode, io.pin, io.serverID, io.unitID, io.functionID);
        if (displayedValueUnit.date != 0 && displayedValueUnit.date != valueDateOld) {
            Log.e("dev_user", "------------------------- date=" + displayedValueUnit.text);
            convertTime(displayedValueUnit.text);
            valueDateOld = displayedValueUnit.date;
            valueOld = displayedValueUnit.value;
            valueTextOld = displayedValueUnit.text;
        }
    }

    @Override
    public void onConnect() {
        // Resets the change markers and sets nextRefreshTime to 0, so the first value after
        // connecting is converted and the polling list is delivered on the first positive
        // currentTime.
        super.onConnect();
        valueDateOld = -1;
        valueOld = 0.0000001;
        valueTextOld = noTextValue;
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        nextRefreshTime = 0;
    }

    @Override
    public void onDelete() {
        // Removes the database row first, then detaches the view, which assumes the parent is a
        // RelativeLayout.
        controller.deleteDateConverter(io.ID);
        RelativeLayout layout = (RelativeLayout) this.getParent();
        layout.removeView(CustomView_dateConverter.this);
    }

    @Override
    public void onDisconnect(int serverID) {
        super.onDisconnect(serverID);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!clickDown) clickDown = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(CustomView_dateConverter.this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Movement starts only after startMoveDelay, so a short tap does not shift the
                    // widget.
                    if (Calendar.getInstance().getTimeInMillis() - startClickTime > startMoveDelay) {
                        dX = this.getX() + event.getX() - x0;
                        dY = this.getY() + event.getY() - y0;
                        // snap to grid
                        dX = ((int) (dX / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        dY = ((int) (dY / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        // check right margin
                        if (dX + this.getWidth() > ((View) this.getParent()).getWidth())
                            dX = (((View) this.getParent()).getWidth() - this.getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        io.x = dX;
                        io.y = dY;
                        animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    // The position is saved on every release, including a tap that did not move
                    // the widget.
                    controller.updateDateConverter_position(io.ID, this.getX(), this.getY());
                    if (ActivityMain.editMode) {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        clickDown = false;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            Class_IO_settings iOsSettings = new Class_IO_settings(context_);
                            iOsSettings.showDialogDateConverterSettings(CustomView_dateConverter.this);
                        }
                    }
                    break;
            }
        }
        // Runs in every mode, so the surrounding panel container never takes over this widget's
        // touches and the event is always consumed.
        ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void saveToPanel(ClassDatabase controller) {
        controller.insertDateConverter(io);
    }

    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);
        DX = io.sizeX;
        // Height follows width at a 6:1 ratio: sizeX 120 gives DY 20, while sizeX 30 gives 5,
        // which is raised to 8.
        DY = io.sizeX / 6;
        if (DX < 8) DX = 8;
        if (DY < 8) DY = 8;
        viewDX = DX;
        viewDY = DY;
        if (viewDX < ActivityMain.minViewDX) viewDX = ActivityMain.minViewDX;
        if (viewDY < ActivityMain.minViewDY) viewDY = ActivityMain.minViewDY;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewDX, viewDY);
        this.setLayoutParams(params);
        // The frame flag is set when either dimension was raised to the panel minimum.
        drawFrame = viewDX == ActivityMain.minViewDX | viewDY == ActivityMain.minViewDY;
        paint.setTextSize(DY / 2);
        textY = DY / 2;
        // Ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down to center the text vertically around DY / 2.
        float yoffset = (paint.descent() + paint.ascent()) / 2;
        int textH = (int) (yoffset);
        textY = textY - textH;
        if (ActivityMain.editMode) {
            widgetRefreshTime = io.refreshTime;
        } else {
            widgetRefreshTime = io.refreshTime;
        }
        if (ActivityMain.editMode) this.setVisibility(View.VISIBLE);
        else this.setVisibility(View.GONE);

        // Formats are matched by code; an unmatched code leaves the entry null, and convertTime
        // then returns early.
        selectedInputdateFormat = null;
        selectedOutputDateFormat = null;
        for (int i = 0; i < ClassSelectorDateFormat.inDateFormat.length; i++) {
            if (io.inTimeType == ClassSelectorDateFormat.inDateFormat[i].code) {
                selectedInputdateFormat = ClassSelectorDateFormat.inDateFormat[i];
                break;
            }
        }
        for (int i = 0; i < ClassSelectorDateFormat.outDateFormat.length; i++) {
            if (io.outTimeType == ClassSelectorDateFormat.outDateFormat[i].code) {
                selectedOutputDateFormat = ClassSelectorDateFormat.outDateFormat[i];
                break;
            }
        }
        inputDateFormat = null;
        // format code 100 is a user defined pattern
        if (selectedInputdateFormat != null && selectedInputdateFormat.code != 1) {
            try {
                if (selectedInputdateFormat.code == 100) {
                    inputDateFormat = new SimpleDateFormat(io.inTimeFormat, Locale.getDefault());
                } else {
                    inputDateFormat = new SimpleDateFormat(selectedInputdateFormat.format, Locale.getDefault());
                }
            } catch (Exception e) {
            }

            if (inputDateFormat != null) {
                if (selectedInputdateFormat.type == ClassSelectorDateFormat.DATE_TYPE_UTC)
                    inputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                else inputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        }
        outputDateFormat = null;
        if (selectedOutputDateFormat != null && selectedOutputDateFormat.code != 1) {
            try {
                if (selectedOutputDateFormat.code == 100) {
                    outputDateFormat = new SimpleDateFormat(io.outTimeFormat, Locale.getDefault());
                } else {
                    outputDateFormat = new SimpleDateFormat(selectedOutputDateFormat.format, Locale.getDefault());
                }
            } catch (Exception e) {
            }

            if (outputDateFormat != null) {
                if (selectedOutputDateFormat.type == ClassSelectorDateFormat.DATE_TYPE_UTC)
                    outputDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                else outputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        }
        this.invalidate();

        // Rebuilt here because the pin settings just applied may have changed.
        initInfoCommandList();
    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase controller) {
        io.viewOrder = viewOrder;
        // The new order is stored both in io and in the database row for this widget.
        controller.updateDateConverter_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings outputSettings = new Class_IO_settings(context_);
        outputSettings.showDialogDateConverterSettings(CustomView_dateConverter.this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("DATE CONVERTER", this.getWidth() / 2, textY, paint);
        // The no-server image is drawn over the label while no server is assigned.
        if (io.serverID < 1) canvas.drawBitmap(bitmap_no_server, 0, 0, paintFrame);

        if (ActivityMain.editMode) {
            RelativeLayout parentLayout = (RelativeLayout) this.getParent();
            int indexCurrentIO = parentLayout.indexOfChild(this);
            // selectedView is compared with this view's child index in its parent, so the
            // selection is tracked by position, not by reference.
            if (ActivityMain.selectedView == indexCurrentIO)
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            //draw a frame
            canvas.drawLine(0, 0, this.getWidth(), 0, paintFrame);
            canvas.drawLine(this.getWidth() - 1, 0, this.getWidth() - 1, this.getHeight() - 1, paintFrame);
            canvas.drawLine(0, this.getHeight() - 1, this.getWidth() - 1, this.getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, this.getHeight(), paintFrame);
        }
    }

}
