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

//Virtuino app textConverter widget
@SuppressLint("ClickableViewAccessibility")
public class CustomView_textConverter extends CustomView_base implements View.OnClickListener  {
    private final static int MAX_CLICK_DURATION = 300;
    public ClassComponentTextConverter io;          // Stores the settings of a  widget object
    private Context context_;
    ClassDatabase controller;                       // local Database controller to keep and load settings from the Android phone memory
    private ClassValueUnit displayedValueUnit = new ClassValueUnit(0D, 0L); // stores the value,text,date of the Virtuino IO pin
    private long  valueDateOld=0;                  // stores the last date of the value - used for speed optimization
    private double  valueOld=0.0000001;            // stores the old value of the selected pin
    private String valueTextOld="";                // stores the old text of the selected pin
    Bitmap bitmap_no_server=null;                   // stores a screen that informs the user that there is no active server
    Paint paintFrame;                               // stores the valuess about the frame of the widget
    Paint paint;
    private float dX, dY;
    private float x0,y0;
    boolean drawFrame=false;                        // if true it will draw a frame on the widget
    static String noTextValue = "....^&*";
    long widgetRefreshTime=0;                       // stores the widget refresh time
    long nextRefreshTime=0;                         // stores the time of the next check of the widget.
    int textY;
    int viewDX,viewDY;                              // The dimentions of the widget
    boolean isMemoryInput=false;
    ArrayList<ClassCommandMini> infoCommandList= new ArrayList<>();

    private int DX,DY;              // the dimentions of the widget content
    boolean clickDown=false;
    long startClickTime = 0;

    public CustomView_textConverter(Context context, ClassComponentTextConverter io) {            // constructor with input values the widget settings from the database
        super(context);
        super.setClickable(true);                       // set this widget clickable
        this.setOnClickListener(this);                  // set the listener of this widget
        this.io = io;                                   // store the input values
        context_=context;                               // store the current context
        controller = ActivityMain.controller;           // copy reference to controller
        bitmap_no_server=ActivityMain.noServerBitmap;
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));      //here you set the width of the frame
        paintFrame.setAntiAlias(true);
        // The label paint is a copy, so recoloring paintFrame for the selection frame does not
        // change the label color.
        paint = new Paint(paintFrame);
        paint.setTextAlign(Paint.Align.CENTER);
        setSettings();
        isHidden=true;
    }


    /**
     * Splits the pin text into one value per configured variable and sends each value to that
     * variable's own server and pin. A command is sent for every variable, even when its extracted
     * value is empty.
     */
    private void checkText( String text)
    {
        for (int i=0;i<io.variables.size();i++)
        {
            ClassTextConverterItem item = io.variables.get(i);
            String textValue = getTextValue(text,item.prefix,item.suffix);
            ActivityMain.sendCommandToServer(new ClassCommandMini(item.serverID, item.pinMode,item.pin,textValue));
        }
    }

    private String getTextValue(String text,String prefix,String posfix)
    {
        String value="";
        // When the prefix is absent the value is empty. An empty prefix starts at 0. Example: text
        // "T=23.5C" with prefix "T=" and suffix "C" gives index1 2, index2 6 and the value "23.5".
        int index1 = text.indexOf(prefix);
        if (index1<0) return value;
        index1+=prefix.length();
        try
        {
            if (posfix.length()>0)
            {
                // The suffix is searched from one past the value start. If it is not found, index2
                // is -1, substring throws, and the caught exception leaves the value empty.
                int index2 = text.indexOf(posfix,index1+1);
                value = text.substring(index1,index2);
            }
            else value = text.substring(index1);
        }
        catch(Exception e){}
        return value;
    }

    private void initInfoCommandList()               // inits the ClassCommandMini object with the information to send to server to ask there the values
    {
        infoCommandList.clear();
        // Pin modes 1010 and 1011 get no server request, so the list stays empty for them.
        if (io.pinMode==1010 || io.pinMode==1011) isMemoryInput = true;
        else  infoCommandList.add(new ClassCommandMini(io.serverID,io.pinMode,io.pin,1,io.unitID,io.registerFormat,io.functionID));  // create a command object for this output
    }

    @Override
    public boolean clearServer(int serverID,int mode) {         // when user deletes a server, this voind clears the associations
        if (serverID==io.serverID)      // if server id is the same
        {
            io.serverID=-1;                 // resets the server id of this object
            // Mode 0 keeps the widget but unbound and returns false. Any other mode deletes the
            // row and the view and returns true.
            if (mode==0) {  controller.clearTextConverterServerID(io.ID); return false;}             // clear database
            else { onDelete();  return true;}
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase controller,int newPanelID, int newServerID, int oldServerID) {         // used to create a clone of this widget when is copied to another panel
        ClassComponentTextConverter item;
        try {
            item =  (ClassComponentTextConverter) io.clone();
            item.panelID=newPanelID;
            boolean isOtherServer = newServerID != oldServerID;
            // Only when both IDs are positive and differ is a clone bound to oldServerID rebound
            // to newServerID.
            if (newServerID>0 & oldServerID>0 & isOtherServer)
                if (item.serverID==oldServerID) item.serverID=newServerID;
            // The clone's ID comes from the database insert. A failed insert or a failed clone
            // returns null.
            long insertedID = controller.insertTextConverter(item);
            if (insertedID>0)
            {
                item.ID=(int)insertedID;
                CustomView_textConverter newComponent = new CustomView_textConverter(context_, item);
                return newComponent;
            }
        } catch (CloneNotSupportedException e)
        {
        }
        return null;
    }

    @Override
    public int getDatabaseID() {        // returns this widget id used on the local database
        return io.ID;
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {                         // returns the array list of the required information for this widget
        // Requests are returned only when asked for the widget's own server.
        if (serverID != io.serverID) return null;
        else if (widgetRefreshTime == -1000) return null;                                                                                          // refresh is off
        else if (currentTime > nextRefreshTime)                                                                                                     // check if is the time to refresh the widget details
        {
            // Example: refreshTime 500 and currentTime 1000 mean the next request is returned on
            // the first pulse above 1500. A refreshTime of -2000 returns the list once and then
            // becomes -1000, which stops all later requests.
            nextRefreshTime = currentTime + widgetRefreshTime;                                                                                              // change the nextWidgetStatusCheckTime
            if (widgetRefreshTime == -2000)  widgetRefreshTime = -1000;                                                                              // refresh once, then off
            return infoCommandList;
        }
        else return null;
    }

    @Override
    public int getServerID() {              // returns the server ID thath this widget have asociated
        return io.serverID;
    }


    @Override
    public int getType() {                  // returns the type of this widget
        return 48000;
    }

    @Override
    public int getViewOrder() {             // returns the order of this widget
        return io.viewOrder;
    }


    @Override
    public void lifePulse() {               // this is called from handler - here we can add functionality that runs repeatedly
        displayedValueUnit = ActivityMain.getPinValueUnit(io.pinMode,io.pin,io.serverID,io.unitID,io.functionID);
        // A date of 0 means no value has arrived yet. Text is parsed and sent only when the pin
        // value carries a new date, so an unchanged reading sends nothing on later pulses.
        if (displayedValueUnit.date!=0 && displayedValueUnit.date!=valueDateOld)
        {
            checkText(displayedValueUnit.text);
            valueDateOld = displayedValueUnit.date;
            valueOld = displayedValueUnit.value;
            valueTextOld = displayedValueUnit.text;
        }
    }

    @Override
    public void onConnect() {               // this is called when the app is connected to server
        super.onConnect();
        // A date of -1 makes the next lifePulse treat the first reading after connecting as new,
        // so it is parsed and sent again unless its date is also -1.
        valueDateOld = -1;
        valueOld = 0.0000001;
        valueTextOld = CustomView_textConverter.noTextValue;
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;                                                                 // Refresh the widget
        // Zero lets the first getInfoCommandList call with a positive currentTime return the
        // requests at once.
        nextRefreshTime=0;
    }

    @Override
    public void onDelete() {                // called when the widget is deleted from the panel
        controller.deleteTextConverter(io.ID);         // delete from database the settings of this widget by getting the id of this widget
        ((RelativeLayout)getParent()).removeView(this); // remove this view from canvas
    }

    @Override
    public void onDisconnect(int serverID) {
        super.onDisconnect(serverID);
    }

    @Override
    protected void onDraw(Canvas canvas) {          // draw the widget label and the edit mode frame
        super.onDraw(canvas);
        canvas.drawText("TEXT CONVERTER", getWidth()/2,textY, paint);
        // Any server ID below 1, including -1 after clearServer, draws the no-server image over
        // the label.
        if (io.serverID<1) canvas.drawBitmap(bitmap_no_server, 0, 0, paintFrame);
        if (ActivityMain.editMode)
        {
            int index = ((RelativeLayout)getParent()).indexOfChild(this);
            if (ActivityMain.selectedView==index) paintFrame.setColor(Color.parseColor("#FF0000")); else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0,paintFrame);
            canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1,paintFrame);
            canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1,paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(),paintFrame);
        }
    }

    @Override
    public void saveToPanel(ClassDatabase controller) { //inserts item to panel
        controller.insertTextConverter(io);
    }

    @Override
    public void setSettings() {                     // called when the settings are loaded from database
        this.setX(io.x); this.setY(io.y);
        DX=io.sizeX;

        // Height is a sixth of the width, and both are raised to at least 8 only after that.
        // Example: sizeX 300 gives 300 by 50 with a font of 25; sizeX 30 gives DY 5, which is
        // raised to 8.
        DY=DX/6;
        if (DX<8) DX=8;
        if (DY<8) DY=8;
        viewDX = DX;
        viewDY = DY;
        if (viewDX<ActivityMain.minViewDX) viewDX = ActivityMain.minViewDX;             //The min dimension of the widget must be > sizeOF(navigator)
        if (viewDY<ActivityMain.minViewDY) viewDY = ActivityMain.minViewDY;             //The min dimension of the widget must be > sizeOF(navigator)
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewDX,viewDY);
        setLayoutParams(layoutParams);
        // The frame flag is set when either side had to be raised to the panel minimum.
        if (viewDX==ActivityMain.minViewDX || viewDY==ActivityMain.minViewDY) drawFrame=true;
        else drawFrame=false;

        int _textFontSize = DY/2;
        paint.setTextSize(_textFontSize);
        textY = DY/2;
        float descent = paint.descent() + paint.ascent();
        float offset = descent / 2;
        // ascent is negative, so with usual font metrics the offset is negative and moves the
        // baseline down, centering the text on DY/2.
        textY -= (int) offset;

        widgetRefreshTime = io.refreshTime;                                                                 // Refresh the widget
        // Outside edit mode the widget is not shown. Its work is done in lifePulse.
        if (ActivityMain.editMode) setVisibility(View.VISIBLE);  else setVisibility(View.GONE);
        invalidate();
        initInfoCommandList();
    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase controller) {                 // called to set the order of this widget view in the panel canvas
        io.viewOrder = viewOrder;
        controller.updateTextConverter_viewOrder(io.ID,io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {                                                  // called when the user press this widget in EditMode to view and change the settings of this widget
        new Class_IO_settings(context_).showDialogTextConverterSettings(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {                                    // Called when the user touch this screen with finger
        if (ActivityMain.editMode)
        {
            switch (event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (clickDown == false) clickDown = true;
                    x0 = event.getX(); y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long timeNow=Calendar.getInstance().getTimeInMillis();
                    // Dragging starts only after startMoveDelay ms from the press, so a short tap
                    // does not move the widget.
                    if (timeNow-startClickTime >startMoveDelay)
                    {
                        dX = (getX() + event.getX()) - x0;
                        dY = (getY() + event.getY()) - y0;
                        // Positions snap to the grid by truncation, so with gridSize 10 a value of
                        // 47 becomes 40. X is kept within the parent's width, and both axes are
                        // kept at or above 0.
                        dX= ((int)(dX/ActivityMain.gridSize))*ActivityMain.gridSize;
                        dY= ((int)(dY/ActivityMain.gridSize))*ActivityMain.gridSize;
                        if (dX<0) dX=0;
                        if ((dX+getWidth())>(((View)getParent()).getWidth()))
                            dX = ((((View)getParent()).getWidth()-getWidth())/ActivityMain.gridSize)*ActivityMain.gridSize;
                        if (dY<0) dY=0;
                        io.x=dX; io.y=dY;
                        animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateTextConverter_position(io.ID,getX(),getY());   // update the database with the new position
                    if (ActivityMain.editMode)
                    {
                        long clickTime = Calendar.getInstance().getTimeInMillis()-startClickTime;
                        clickDown = false;
                        // A press released within 300 ms opens the settings dialog. The position
                        // is saved before this either way.
                        if (clickTime<MAX_CLICK_DURATION) { new Class_IO_settings(context_).showDialogTextConverterSettings(this); }         // on button click show settings
                    }
                    break;
            }
            // Keeps the panel's scroll view from taking over the gesture while the widget is
            // dragged.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        } else return super.onTouchEvent(event);
    }



}
