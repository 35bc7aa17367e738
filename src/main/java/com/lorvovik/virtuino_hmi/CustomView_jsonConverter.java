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

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_jsonConverter extends CustomView_base implements View.OnClickListener {
    private Context context_;
    public ClassComponentJsonConverter io;
    private float dX, dY;
    ClassDatabase controller;
    Paint paintFrame, paint;
    private ClassValueUnit displayedValueUnit = new ClassValueUnit(0, 0);  // get value from server
    private long valueDateOld = 0;  // new value from server (timeStamp)
    private double valueOld = 1e-07;     // new value from server ( numeric)
    private String valueTextOld = "";   //new value from server ( text)
    static String noTextValue = "....^&*";
    int viewDX, viewDY;
    Bitmap bitmap_no_server = null;  // shown when the server is not selected
    private int DX, DY;// bitmap size and width;
    boolean drawFrame = false;   // frame when size is smaller than defined
    int textY;
    long widgetRefreshTime = 0; // milliseconds between command sending to server
    long nextRefreshTime = 0; //milliseconds to server sending next command
    boolean isMemoryInput = false; // It shows if the widget has source value from memory
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>(); // contain the server commands needed for this widget
    private static final int MAX_CLICK_DURATION = 300;  // maximum time between ACTION_DOWN and ACTION_UP used to detect a click
    boolean clickDown = false; //it is true when ti was a click down. it is used to detect clicks or touches
    long startClickTime = 0;

    public CustomView_jsonConverter(Context context, ClassComponentJsonConverter io) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        this.io = io;
        context_ = context;
        controller = ActivityMain.controller;
        bitmap_no_server = ActivityMain.noServerBitmap;
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paintFrame.setAntiAlias(true);
        paintFrame.setTextAlign(Paint.Align.CENTER);
        // The text paint copies the frame paint, so the label is white, anti-aliased and centred
        // on its x coordinate.
        paint = new Paint(paintFrame);
        setSettings();
        // Set after setSettings, so any value assigned there is overridden.
        isHidden=true;
    }

    /**
     * Forwards each configured JSON path's value as a server command. Paths that are empty or that
     * extract nothing send nothing.
     */
    private void checkJson(String json) {
        for (int i = 0; i < io.jsonVariables.size(); i++) {
            ClassMqttTopic_extraJsonVariables item = io.jsonVariables.get(i);
            if (item.jsonValuePath.length() > 0) {
                String value = getJsonValue(json, item.jsonValuePath);
                if (value.length() > 0) {
                    sendCommand(item, value);
                }
            }
            if (item.jsonDatePath.length() > 0) {    //if has date variable
                String dateJson = getJsonValue(json, item.jsonDatePath);
                ClassServerMqtt.getUTCtoLocalDate(dateJson);
            }
        }

    }

    /**
     * Splits the path on '/' and walks nested objects. For example, path "a/b" on {"a":{"b":5}}
     * descends into "a" and reads "b" as a string. A missing key, a non-object step or invalid
     * JSON throws inside the try, and the method returns "", which callers treat as "nothing to
     * send".
     */
    private String getJsonValue(String json, String path) {
        if (path.length() == 0) return "";
        String result = "";
        //split  the given path
        ArrayList<String> list = new ArrayList<>();
        // A trailing '/' is appended so the last label is also flushed into the list by the loop
        // below.
        if (!path.endsWith("/")) path += "/";
        String label = "";
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (ch == '/' & label.length() > 0) {
                list.add(label);
                label = "";
            } else label += ch;
        }
        for (int i = 0; i < list.size(); i++)
            Log.e("error", "================labels " + i + " =" + list.get(i));
        if (PublicVoids.isJSONValid(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.size() - 1)
                        result = obj.getString(list.get(i));
                    else obj = obj.getJSONObject(list.get(i));
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }


    // ******************************************************************************************************************************
    // initiate the lista ClassCommandMini list at each start of APP  or after change server settings in Dialog
    // ******************************************************************************************************************************
    private void initInfoCommandList() {
        infoCommandList.clear();
        // Memory sources (pinMode 1010/1011) need no server request, so the list stays empty for
        // them.
        if (io.pinMode != 1010 && io.pinMode != 1011)   //if is not Memory input /output put the command
            infoCommandList.add(new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1, io.unitID, io.registerFormat, io.functionID));
        else isMemoryInput = true;
    }


    // ******************************************************************************************************************************
    // send command to Virtuino Cloud Server based on the setting of the json variable
    // ******************************************************************************************************************************
    private void sendCommand(ClassMqttTopic_extraJsonVariables item, String value) {
        ActivityMain.sendCommandToServer(new ClassCommandMini(item.serverID, item.pinMode, item.pin, value));

    }

    // ******************************************************************************************************************************
    // clear server ID from components and child widgets
    // ******************************************************************************************************************************
    @Override
    public boolean clearServer(int serverID, int mode) {
        // Only a widget bound to the cleared server reacts. With mode 0, the widget
        // is kept and only its stored server ID is reset. Otherwise the row and the view are
        // removed. The return value tells the caller whether the view was deleted.
        if (serverID == io.serverID) {
            io.serverID = -1;
            if (mode == 0) {
                controller.clearJsonConverterServerID(io.ID);
                return false;
            } else {
                onDelete();   //delete  custom view
                return true;
            }
        } else return false;
    }

    // ******************************************************************************************************************************
    // clone of component during copy around panels
    // ******************************************************************************************************************************
    @Override
    public View cloneOfWidget(ClassDatabase dbc, int panelID, int newServerID, int oldServerID) {
        try {
            ClassComponentJsonConverter newJson = (ClassComponentJsonConverter) io.clone();
            newJson.panelID = panelID;
            //change server ID to new
            if ((oldServerID > 0 & newServerID > 0) & (oldServerID != newServerID)) {
                if (newJson.serverID == oldServerID) newJson.serverID = newServerID;

            }

            long newID = dbc.insertJsonConverter(newJson);     // insert value to DB
            // Returns null if the clone fails or the insert yields no positive ID. No view is
            // created for a row that was not saved.
            if (newID > 0) {   // if the dublicate is inserted to database return the view
                newJson.ID = (int) newID;
                return new CustomView_jsonConverter(context_, newJson);
            }
        } catch (CloneNotSupportedException ignored) {
        }
        return null;
    }

    // ******************************************************************************************************************************
    // get database ID
    // ******************************************************************************************************************************
    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    // ******************************************************************************************************************************
    // get the list of the server commands that the object needs
    // ******************************************************************************************************************************
    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long timeNow) {
        if (serverID != io.serverID) return null;
        if (widgetRefreshTime == -1000) return null;   // -1000 means never send command to server

        // The comparison is strict. With refreshTime 1000 and timeNow 5000, nextRefreshTime
        // becomes 6000, so a call at 6000 returns null and a call at 6001 returns the list. After
        // onConnect, nextRefreshTime is 0, so the first call with a positive time sends at once.
        if (timeNow > nextRefreshTime) {
            nextRefreshTime = timeNow + widgetRefreshTime;
            // The -2000 mode sends exactly once. It then switches to -1000, so the check above
            // blocks every later call until onConnect or setSettings reloads io.refreshTime.
            if (widgetRefreshTime == -2000) widgetRefreshTime = -1000;  //-2000 means  send  command once to server
            // Returns the same list instance on every call, not a copy.
            return infoCommandList;
        } else return null;
    }

    // ******************************************************************************************************************************
    // get server ID
    // ******************************************************************************************************************************
    @Override
    public int getServerID() {
        return io.serverID;
    }

    // ******************************************************************************************************************************
    //  get  this view type
    // ******************************************************************************************************************************
    @Override
    public int getType() {
        return 47000;
    }

    // ******************************************************************************************************************************
    // get  view order
    // ******************************************************************************************************************************
    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }


    // ******************************************************************************************************************************
    //   update();    only update the values such as position, displayed value, text. It does not clear listeners
    // ******************************************************************************************************************************
    @Override
    public void lifePulse() {
        displayedValueUnit = ActivityMain.getPinValueUnit(io.pinMode, io.pin, io.serverID, io.unitID, io.functionID);
        // A date of 0 means no value has arrived yet. The JSON is parsed only when the timestamp
        // changes, so an unchanged message is never forwarded twice.
        if (displayedValueUnit.date != 0 && displayedValueUnit.date != valueDateOld)     //if value have changed
        {
            checkJson(displayedValueUnit.text);
            valueDateOld = displayedValueUnit.date;
            valueOld = displayedValueUnit.value;
            valueTextOld = displayedValueUnit.text;

        }
    }

    // ******************************************************************************************************************************
    //  it is called from Activity Main  after (re)connect to Virtuino Pro/Cloud Server
    // ******************************************************************************************************************************
    @Override
    public void onConnect() {
        super.onConnect();
        // Setting -1 guarantees that the next non-zero server date differs, which forces the
        // current JSON to be processed again after a reconnect.
        valueDateOld = -1;      //to be sure that a new display will pe occurred
        valueOld = 1e-07;
        valueTextOld = noTextValue;//to be sure that a new display will pe occurred
        initInfoCommandList();    //regenerate info list
        widgetRefreshTime =  io.refreshTime;
        nextRefreshTime = 0;
    }

    // ******************************************************************************************************************************
    // delete custom view from database and screen
    // ******************************************************************************************************************************
    @Override
    public void onDelete() {
        // The database row is deleted first. The parent must be a RelativeLayout for the cast to
        // succeed.
        controller.deleteJsonConverter(io.ID);
        ((RelativeLayout) getParent()).removeView(this);
    }


    // ******************************************************************************************************************************
    // on disconnect from Server or Bluetooth
    // ******************************************************************************************************************************
    @Override
    public void onDisconnect(int serverID) {
        super.onDisconnect(serverID);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("JSON CONVERTER",  getWidth() / 2,  textY, paint);
        //show no server ID sign
        if (io.serverID < 1)
            canvas.drawBitmap(bitmap_no_server, 0, 0, paintFrame);


        // view frame
        if (ActivityMain.editMode) {
            // The view is matched to the selection by its index in the parent, so reordering
            // children changes which view is highlighted.
            int viewIndex = ((RelativeLayout) getParent()).indexOfChild(this);
            if (ActivityMain.selectedView == viewIndex)
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));


            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);//top
            // The right and bottom lines sit at width-1 and height-1 so they fall inside the view
            // bounds.
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame); //right
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);//bottom
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);//left
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // The position is saved on every release, even after a plain click.
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateJsonConverter_position(io.ID, getX(), getY());  //update  component x,y to database
                    if (ActivityMain.editMode) {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        clickDown = false;
                        // A release within 300 ms of ACTION_DOWN counts as a click and opens the
                        // settings instead of ending a drag.
                        if (clickDuration < MAX_CLICK_DURATION)     //at edit mode a click will open the widget settings
                        {
                            Class_IO_settings oC = new Class_IO_settings(context_);
                            oC.showDialogJsonConverterSettings(this);
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();   //set click down state
                    if (!clickDown) clickDown = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored until startMoveDelay has passed since ACTION_DOWN, so a
                    // short tap does not shift the widget.
                    if (Calendar.getInstance().getTimeInMillis() - startClickTime > startMoveDelay) {// allow some time to avoid moving when you just want to click
                        dX = this.getX() + event.getX() - x0;
                        dY = this.getY() + event.getY() - y0;
                        // Snaps to the grid by truncation. With gridSize 10, a position of 37
                        // becomes 30.
                        dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        // Keeps the right edge inside the parent. The limit is the parent width
                        // minus the view width, rounded down to the grid.
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = ((((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        // The model is updated on every move, but the database is written only on
                        // ACTION_UP.
                        io.x=dX;//update values
                        io.y=dY;
                        animate().x(dX).y(dY).setDuration(0).start();    // apply new location to component

                    }
                    break;
            }
            // Stops the panel scroll container from taking over the gesture while a widget is
            // dragged.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);

            // In edit mode every touch is consumed, so the normal click handling never runs.
            return true;
        } else return super.onTouchEvent(event);

    }

    // ******************************************************************************************************************************
    //  save properties to database during create of each widget at panel
    // ******************************************************************************************************************************
    @Override
    public void saveToPanel(ClassDatabase dbc) {
        dbc.insertJsonConverter(io);   // save component to database
    }

    // ******************************************************************************************************************************
    // update properties from  database
    // ******************************************************************************************************************************
    @Override
    public void setSettings() {
        setX(io.x);   // set position before layoutparams
        setY(io.y);
        DX = io.sizeX;
        // The height is one sixth of the width. For example, sizeX 120 gives DX 120 and DY 20.
        // Each side is then raised to at least 8 px, and the view to the panel minimum.
        DY = DX / 6; //calculate y size;
        if (DX < 8) DX = 8;//bitmap size ;
        if (DY < 8) DY = 8;
        viewDX = DX;   // calculate view dx
        viewDY = DY;
        if (viewDX < ActivityMain.minViewDX) viewDX = ActivityMain.minViewDX;
        if (viewDY < ActivityMain.minViewDY) viewDY = ActivityMain.minViewDY;
        setLayoutParams(new RelativeLayout.LayoutParams(viewDX, viewDY));
        //  see if view is smaller than minimum pixels
        if (viewDX == ActivityMain.minViewDX || viewDY == ActivityMain.minViewDY)
            drawFrame = true;
        else drawFrame = false;
        // With DY 20, the text size is 10. Because ascent is negative, subtracting the mean of
        // descent and ascent moves the baseline down so the text is centred around DY/2.
        paint.setTextSize(DY / 2);    //text size
        textY = DY / 2;
        float d=(paint.descent() + paint.ascent()) / 2f;
        textY -= (int) d;
         widgetRefreshTime =  io.refreshTime;


        // The converter has no runtime appearance. It is shown only while editing and takes no
        // layout space otherwise.
        if (ActivityMain.editMode) setVisibility(View.VISIBLE);
        else setVisibility(View.GONE);
        invalidate();
        // Rebuilt here because the server, pin or mode may have changed in the settings dialog.
        initInfoCommandList();     //regenerate the serverRequestInfo list
    }

    // ******************************************************************************************************************************
    // set component viewOrder
    // ******************************************************************************************************************************
    @Override
    public void setViewOrder(int viewOrder, ClassDatabase dbc) {
        io.viewOrder = viewOrder;
        dbc.updateJsonConverter_viewOrder(io.ID, io.viewOrder);

    }


    // ******************************************************************************************************************************
    //  these data are required for move and resize the views
    // ******************************************************************************************************************************

    private float x0, y0;

    @Override
    public void onClick(View view) {

    }

    // ******************************************************************************************************************************
    // show component settings window
    // ******************************************************************************************************************************
    @Override
    public void showSettingsWindow() {
        Class_IO_settings oC = new Class_IO_settings(context_);
        oC.showDialogJsonConverterSettings(this);
    }

}
