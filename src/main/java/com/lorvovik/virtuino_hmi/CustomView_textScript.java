package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

//Virtuino app textScript widget
@SuppressLint("ClickableViewAccessibility")
public class CustomView_textScript extends CustomView_base implements View.OnClickListener {
    private final static int MAX_CLICK_DURATION = 300;
    public ClassComponentTextScript io;             // Stores the settings of a  widget object
    private Context context_;
    Resources res;
    Paint paintFrame;
    ClassDatabase controller = null;                // local Database controller to keep and load settings from the Android phone memory
    private float dX, dY;
    private float x0,y0;
    int textY;
    int viewDX,viewDY;                              // The dimensions of the widget

    boolean isPushed=false;                        // true when the user press this widget and the button is pushed
    boolean drawFrame=false;                        // if true it will draw a frame on the widget
    ArrayList<ClassCommandMini> infoCommandList= new ArrayList<>();
    long widgetRefreshTime=0;                       // stores the widget refresh time
    long nextRefreshTime=0;                         // stores the time of the next check of the widget.
    String lastScript="";

    boolean isDisabled=false;
    int DX,DY;    // the dimentions of the widget content

    long startClickTime = 0;


    public CustomView_textScript(Context context, ClassComponentTextScript io) { 			// constructor with input values the widget settings from the database
        super(context);
        super.setClickable(true);                       // set this widget clickable
        this.setOnClickListener(this);                  // set the listener of this widget
        this.io = io;                                   // store the input values
        this.context_=context;                          // store the current context
        res = getResources();
        controller = ActivityMain.controller;           // copy reference to controller
        setX(io.x);  setY(io.y);
        initPaints();
        paintFrame.setAntiAlias(true);
        // One paint draws both the label and the frame. Centered alignment makes the getWidth()/2
        // x-coordinate the label's center.
        paintFrame.setTextAlign(Paint.Align.CENTER);
        isHidden=true;
        setSettings();
    }

    private void initInfoCommandList()               // inits the ClassCommandMini object with the information to send to server to ask there the values
    {
        infoCommandList.clear();
        for (int i = 0;i<io.inputList.size();i++)
        {
            ClassInputTextScriptVariables input = io.inputList.get(i);                                                                  // get the next input item data
            // Inputs with pin mode 1010 or 1011 are not requested from a server.
            if (input.pinMode!=1010 && input.pinMode!=1011)
                infoCommandList.add(new ClassCommandMini(input.serverID,input.pinMode,input.pin ,1,input.unitID,input.registerFormat,input.functionID));     // create a command object for this output
        }
    }

    @Override
    public boolean clearServer(int serverID,int mode) {         // when user deletes a server, this voind clears the associations
        if (serverID==io.serverID)      // if server id is the same
        {
            io.serverID=-1;                 // resets the server id of this object
            controller.clearTextScriptServerID(io.ID);
            // Mode 0 keeps the widget but unbound and returns false. Any other mode removes the
            // row and the view and returns true.
            if (mode==0) {  controller.clearTextScriptServerID(io.ID); return false;}             // clear database
            else {  controller.deleteTextScript(io.ID);  onDelete();  return true;}
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase controller, int newPanelID,int newServerID,int oldServerID) {         // used to create a clone of this widget when is copied to another panel
        ClassComponentTextScript item;
        try {
            item =  (ClassComponentTextScript) io.clone();
            item.panelID=newPanelID;

            long insertedID = controller.insertTextScript(item);
            // The clone's ID comes from the database insert. A failed insert or a failed clone
            // returns null.
            if (insertedID>0)
            {
                item.ID=(int)insertedID;
                CustomView_textScript newComponent = new CustomView_textScript(context_, item);
                return newComponent;
            }
        } catch (CloneNotSupportedException e) {
        }

        return null;
    }

    @Override
    public int getDatabaseID() {        // returns this widget id used on the local database
        return io.ID;
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {                         // returns the array list of the required information for this widget
        // Requests for all inputs are returned only when asked for the widget's own server ID,
        // even though each input carries its own serverID.
        if (serverID != this.io.serverID) return null;
        else if (widgetRefreshTime == -1000) return null;                                                                                          // refresh is off
        else if (currentTime > nextRefreshTime)                                                                                                     // check if is the time to refresh the widget details
        {
            nextRefreshTime = currentTime + widgetRefreshTime;                                                                                              // change the nextWidgetStatusCheckTime
            // The refresh rule is the same as the converter's. -1000 is off, and -2000 returns the
            // list once and then becomes -1000. Otherwise requests repeat on the first pulse above
            // nextRefreshTime.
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
        return 45000;
    }

    @Override
    public int getViewOrder() {             // returns the order of this widget
        return io.viewOrder;
    }

    public void initPaints() {
        // the frame for selection in EditMode
        this.paintFrame = new Paint();
        this.paintFrame.setColor(Color.parseColor("#FFFFFF"));
        this.paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
    }

    @Override
    public void lifePulse() {           // this is called from handler - here we can add functionality that runs repeatedly
        // When a disable pin is set and reads exactly disabledPinValue, nothing is built or sent
        // on this pulse.
        if (io.disabledPinMode>0 && ActivityMain.getPinValue(io.disabledPinMode,io.disabledPin,io.disabledServerID,-1,0) == io.disabledPinValue) return;

        String text = io.script;
        // Inputs are replaced from last to first so that "#value12" is substituted before
        // "#value1", which would otherwise match its first characters.
        for (int i = io.inputList.size()-1; i>=0 ;i--)
        {
            String variableName= "#value"+(i+1);
            ClassInputTextScriptVariables input = io.inputList.get(i);
            ClassValueUnit valueUnit  =  ActivityMain.getPinValueUnit(input.pinMode,input.pin,input.serverID,input.unitID,input.functionID);
            String value;
            if (valueUnit.value==ActivityMain.noNumerialValue) value = valueUnit.text;                  // the pin holds text instead of a number
            else
            {
                // Fewer than 20 decimals gives a fixed number of decimals. 20 or more uses the
                // full double string.
                if (input.decimals<20) value = PublicVoids.getNumberFormat(valueUnit.value,input.decimals) ;
                else  value = ActivityMain.doubleToString(valueUnit.value) ;           //get the value as String
            }
            text=text.replace(variableName,value);
        }
        // The resolved script is sent only when it differs from the last one sent, so steady
        // inputs send it once.
        if (text.equals(lastScript)==false)
        {
            lastScript=text;
            ActivityMain.sendCommandToServer(new ClassCommandMini(io.serverID, io.pinMode,io.pin,text));
        }


    }

    @Override
    public void onConnect() {               // this is called when the app is connected to server
        initInfoCommandList();
        widgetRefreshTime = io.refreshTime;
        nextRefreshTime = 0;
        // Clearing lastScript makes the next pulse send the script again after a reconnect, unless
        // it resolves to empty text.
        lastScript="";
    }

    @Override
    public void onDelete() {                // called when the widget is deleted from the panel
        controller.deleteTextScript(io.ID);         // delete from database the settings of this widget by getting the id of this widget
        ((RelativeLayout)getParent()).removeView(this); // remove this view from canvas
    }

    @Override
    public void onDisconnect(int serverID) {          // Called when the app is disconnected from server

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {          // draw the widget label and the edit mode frame
        super.onDraw(canvas);
        canvas.drawText("TEXT SCRIPT", getWidth()/2,textY, paintFrame);
        // A server ID below 1 draws the no-server image over the label.
        if (io.serverID<1) canvas.drawBitmap(ActivityMain.noServerBitmap, 0, 0, paintFrame);
        if (ActivityMain.editMode)
        {
            int index = ((RelativeLayout)getParent()).indexOfChild(this);
            // The color is set after the label is drawn, so the label on the next draw uses
            // whichever frame color was set last.
            if (ActivityMain.selectedView==index) paintFrame.setColor(Color.parseColor("#FF0000")); else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0,paintFrame);
            canvas.drawLine(getWidth()-1, 0, getWidth()-1, getHeight()-1,paintFrame);
            canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1,paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(),paintFrame);
        }
    }

    @Override                                       // by calling this voind the io parameters are saved on the database
    public void saveToPanel(ClassDatabase controller) { //inserts item to panel
        controller.insertTextScript(io);
    }

    @Override
    public void setSettings() {                     // called when the settings are loaded from database
        this.setX(io.x); this.setY(io.y);
        DX=io.sizeX;
        // Height is a third of the width and the font a third of that. Example: sizeX 240 gives
        // 240 by 80 with a font of 26; sizeX 20 gives DY 6, which is raised to 8.
        DY=DX/3;
        if (DX<8) DX=8;
        if (DY<8) DY=8;
        viewDX = DX;
        viewDY = DY;
        if (viewDX<ActivityMain.minViewDX) viewDX = ActivityMain.minViewDX;             //The min dimension of the widget must be > sizeOF(navigator)
        if (viewDY<ActivityMain.minViewDY) viewDY = ActivityMain.minViewDY;             //The min dimension of the widget must be > sizeOF(navigator)
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewDX,viewDY);
        setLayoutParams(layoutParams);
        if (viewDX==ActivityMain.minViewDX || viewDY==ActivityMain.minViewDY) drawFrame=true;
        else drawFrame=false;


        // fix the text position

        int textFontSize = DY / 3 ;
        paintFrame.setTextSize(textFontSize);
        textY = DY / 2;
        // ascent is negative, so the offset normally moves the baseline down, centering the text
        // on DY/2.
        float descent = paintFrame.descent() + paintFrame.ascent();
        float offset = descent / 2;
        textY -= (int) offset;


        widgetRefreshTime = io.refreshTime;                                                                 // Refresh the widget
        // Outside edit mode the widget is hidden. Its work happens in lifePulse.
        if (ActivityMain.editMode) setVisibility(View.VISIBLE);
        else setVisibility(View.GONE);
        invalidate();
        initInfoCommandList();
    }

    @Override                                               // called to adjust the order of this widget in the panel canvas
    public void setViewOrder(int viewOrder, ClassDatabase controller) {                 // called to set the order of this widget view in the panel canvas
        io.viewOrder = viewOrder;
        controller.updateTextScript_viewOrder(io.ID,io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {                                                  // called when the user press this widget in EditMode to view and change the settings of this widget
        new Class_IO_settings(context_).showDialogTextScriptSettings(this);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {                                    // Called when the user touch this screen with finger
        if (ActivityMain.editMode)
        {
            switch (event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (isPushed== false) isPushed = true;
                    x0 = event.getX(); y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long timeNow=Calendar.getInstance().getTimeInMillis();
                    // Dragging begins only after startMoveDelay ms from the press.
                    if (timeNow-startClickTime>startMoveDelay)
                    {
                        dX = (getX() + event.getX()) - x0;
                        dY = (getY() + event.getY()) - y0;
                        // Snapping truncates to the grid, so with gridSize 10 a value of 47
                        // becomes 40. X stays inside the parent's width, and both axes stay at or
                        // above 0.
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
                    controller.updateTextScriptPosition(io.ID,getX(),getY());   // update the database with the new position
                    long clickTime = Calendar.getInstance().getTimeInMillis()-startClickTime;
                    isPushed = false;
                    // A press released within 300 ms opens the settings dialog after the position
                    // has been saved.
                    if (clickTime<MAX_CLICK_DURATION) { new Class_IO_settings(context_).showDialogTextScriptSettings(this); }         // on button click show settings
                    break;
            }
            // Keeps the panel's scroll view from intercepting the drag.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        } else  return super.onTouchEvent(event);
    }

}
