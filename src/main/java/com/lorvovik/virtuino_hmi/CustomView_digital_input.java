/*
 * Shows one digital input as an LED-style image whose background changes with a server pin value,
 * and fires configured commands when that state changes. lifePulse reads the current value from
 * ActivityMain, sorts it into on, off, hidden or undefined with the three ClassLedState rules,
 * then swaps the background through setWidgetBackground and may start the animation runnable.
 * getInfoCommandList hands the caller a read request at the widget's refresh interval, and
 * onConnect resets the cached values so the next pulse redraws. setSettings, called by the
 * constructor, must have filled stateON, stateOFF and stateHidden before lifePulse runs. In edit
 * mode, touches drag the widget on a grid, and a short tap opens its settings dialog.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_digital_input extends CustomView_base implements View.OnClickListener{
    private Context context_;
    public ClassComponentDigitalInput io;
    String contentDescription;
    private int ledValue = -1;                     // 0-Off, 1-On, -1 Undefined, -2 hide
    /**
     * Last state handled by lifePulse; a state change is detected by comparing ledValue with this
     * field.
     */
    private int ledValueOld = -1;
    private double noValue = -1.e-7;
    /**
     * Last numeric reading; only a reading that differs from it is classified again.
     */
    private double pinValueOld = 0;
    /**
     * Starts as a placeholder, so the first text reading that differs from it counts as a change.
     */
    private String displayedTextValueOld = "..... ...  .. ";
    int animationPosition = 0;
    boolean drawFrame=false;
    long dateOfLastSendSMS_1 = 0;
    long dateOfLastSendSMS_2 = 0;
    long dateOfLastSendEmail_1 = 0;
    long dateOfLastSendEmail_2 = 0;
    ClassLedState stateON=null;
    ClassLedState stateOFF=null;
    ClassLedState stateHidden=null;
    int servertype=0;
    int animationStatus = 0;
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    long widgetRefreshTime=0; //equal to io.refreshTime
    /**
     * Earliest time, in milliseconds, at which getInfoCommandList returns its list again; 0 lets
     * the next call through.
     */
    long nextRefreshTime=0;
    ArrayList<Bitmap> bmpList=null;
    int DX=0;                                                       // Layout horizontal Size
    int DY=0;                                                       // Layout vertical Size
    /**
     * Image index chosen by setWidgetBackground: 0 for off, undefined or hidden, 1 for on, and 3
     * plus animationPosition for an animation frame.
     */
    int imageState=0;
    int imageState_old = -1;
    int  imgResourseID=0;//image selection index in ClassImages.leds


    /**
     * controller is assigned before setSettings runs, because setSettings reads the server type
     * and may load custom images through it.
     */
    public CustomView_digital_input(Context context,ClassComponentDigitalInput componentDigitalInput) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        io = componentDigitalInput;
        context_ =  context;
        controller = ActivityMain.controller;
        res = getResources();
        setX(io.x);
        setY(io.y);
        initPaints();
        setSettings();
    }
    ClassDatabase controller;
    Resources res   ;

    /**
     * Returns true only when the widget and its database row are deleted. mode 0 only detaches the
     * widget from the server and keeps it.
     */
    public boolean clearServer(int serverID,int mode){
        if (serverID==io.serverID) {
            io.serverID = -1;
            if (mode == 0) { controller.clearDigitalInputServerID(io.ID); return false;}
            controller.deleteDigIo(io.ID,io.imagesID);
            onDelete();
            return true;
        }
        return false;
    }

    public View cloneOfWidget(ClassDatabase database, int newPanelID, int newServerID, int oldServerID){
        // Commands are remapped only when both IDs are positive and differ; for example, old 3 and
        // new 5 remap, while old 3 and new 0 keep every ID.
        boolean differentServer=newServerID!=oldServerID & newServerID>0 & oldServerID>0;
        try {
            ClassComponentDigitalInput io2= (ClassComponentDigitalInput) io.clone();
            io2.panelID=newPanelID;
            if (differentServer) {
                if (io2.serverID == oldServerID) io2.serverID = newServerID;
                if (io2.commandsList!=null) {
                    for (int i = 0; i < io2.commandsList.size(); i++) {
                        ClassCommand cmd = io2.commandsList.get(i);
                        if (cmd.serverID == oldServerID) cmd.serverID = newServerID;
                    }
                }
            }
            // Custom images are loaded into the copy only so that insertDigIO can store them with
            // the new row; afterwards they are recycled and dropped.
            if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON) io2.bmpList= controller.getLedImages(io.imagesID);
            long newID = database.insertDigIO(io2);
            if (io2.bmpList !=null){
                for (int i=0 ; i < io2.bmpList.size() ; i++) {
                    Bitmap bmp = io2.bmpList.get(i);
                    if (bmp != null) {
                        if (!bmp.isRecycled()) bmp.recycle();
                    }
                }
                io2.bmpList=null;
            }
            // Only a positive row ID gives a new view; a failed insert or a failed clone returns
            // null.
            if (newID>0) {
                io2.ID=(int)newID;
                return new CustomView_digital_input(context_, io2);
            }
        } catch (CloneNotSupportedException e) {}
        return null;
    }
    @Override
    public int getDatabaseID() { return io.ID; }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID,long timeInMillisec) {
        // Example with widgetRefreshTime 500: a call at 10000 with nextRefreshTime 0 returns the
        // list and sets nextRefreshTime to 10500, and a call at 10200 returns null. The value
        // -2000 asks for one read: the first call returns the list and switches to -1000, which
        // then returns null until onConnect restores io.refreshTime.
        if  ((serverID== io.serverID && infoCommandList.size()!=0) ) {
            if(widgetRefreshTime==-1000) return null;
            if(timeInMillisec > nextRefreshTime) {
                nextRefreshTime = timeInMillisec + widgetRefreshTime;
                if(widgetRefreshTime==-2000) widgetRefreshTime=-1000;
                return infoCommandList;
            }else {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getServerID() { return io.serverID; }

    @Override
    public int getType() {  return 1000; }

    @Override
    public int getViewOrder() { return io.viewOrder; }

    Paint paintFrame;
    private Paint paint;
    public void initPaints() {
        // Border drawn around the widget in edit mode; onDraw switches its color between red when
        // selected and white.
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth) );
        paint = new Paint(); // initialize Paint paint
        paint.setAntiAlias(true);
    }
    /**
     * isLedHidden, isOff and isOn apply the same eight comparisons to their own state; case 6 is
     * an inclusive range, and any other compareType returns false.
     */
    boolean isLedHidden ( double value ){
        switch (stateHidden.compareType){
            case 0: if (value==stateHidden.compareValue1) return true;  // == a
                break;
            case 1: if (value!=stateHidden.compareValue1) return true;  // != a
                break;
            case 2: if (value>=stateHidden.compareValue1) return true;  // >= a
                break;
            case 3: if (value>stateHidden.compareValue1) return true;  // > a
                break;
            case 4:if (value<=stateHidden.compareValue1) return true;  // <= a
                break;
            case 5: if (value<stateHidden.compareValue1) return true;  // < a
                break;
            case 6: if (value>= stateHidden.compareValue1 & value <= stateHidden.compareValue2) return true;  // a >= and <= b
                break;
            case 7: if (value < stateHidden.compareValue1 || value > stateHidden.compareValue2) return true;  // a < or > b
                break;
        }
        return false;
    }
    boolean isOff(double value){
        switch (stateOFF.compareType){
            case 0: if (value==stateOFF.compareValue1) return true;  // == a
                break;
            case 1: if (value!=stateOFF.compareValue1) return true;  // != a
                break;
            case 2: if (value>=stateOFF.compareValue1) return true;  // >= a
                break;
            case 3: if (value>stateOFF.compareValue1) return true;  // > a
                break;
            case 4:if (value<=stateOFF.compareValue1) return true;  // <= a
                break;
            case 5: if (value<stateOFF.compareValue1) return true;  // < a
                break;
            case 6: if (value>= stateOFF.compareValue1 & value <= stateOFF.compareValue2) return true;  // a >= and <= b
                break;
            case 7: if (value < stateOFF.compareValue1 || value > stateOFF.compareValue2) return true;  // a < or > b
                break;
        }
        return false;
    }
    boolean isOn(double value){
        switch (stateON.compareType){
            case 0: if (value==stateON.compareValue1) return true;  // == a
                break;
            case 1: if (value!=stateON.compareValue1) return true;  // != a
                break;
            case 2: if (value>=stateON.compareValue1) return true;  // >= a
                break;
            case 3: if (value>stateON.compareValue1) return true;  // > a
                break;
            case 4:if (value<=stateON.compareValue1) return true;  // <= a
                break;
            case 5: if (value<stateON.compareValue1) return true;  // < a
                break;
            case 6: if (value>= stateON.compareValue1 & value <= stateON.compareValue2) return true;  // a >= and <= b
                break;
            case 7: if (value < stateON.compareValue1 || value > stateON.compareValue2) return true;  // a < or > b
                break;
        }
        return false;
    }
    @Override
    public void lifePulse() {
        ClassValueUnit vu = ActivityMain.getPinValueUnit(io.pinMode,io.pin,io.serverID,io.unitID,io.functionID);
        boolean onRefresh=false;
        // valueType 0 uses the numeric value; any other type compares the text reading with textON
        // and textOFF.
        if (io.valueType==0){
            double value = vu.value;
            if(value!=pinValueOld){
                // A missing reading leaves ledValue as it was, but pinValueOld still takes it, so
                // the next real reading is classified again.
                if (value!=ActivityMain.noNumerialValue){
                    // On is tested first, so a value that matches both the on and the off rules
                    // shows as on.
                    if(isOn (value)) ledValue = 1;
                    else if(isOff (value)) ledValue = 0;
                    else if (isLedHidden (value)) ledValue = -2; // hide
                    else ledValue=-1;
                }
                pinValueOld=value;
            }
            // Visibility and background change only when the state differs from the last pulse.
            if (ledValue==ledValueOld) {
            }else {
                onRefresh=true;
                if (ledValue == -2) isHidden = true;   //internal status
                else isHidden = false;
                // In edit mode a hidden widget stays visible so it can still be selected and
                // moved.
                if (isHidden && !ActivityMain.editMode) setVisibility(View.INVISIBLE);
                else setVisibility(View.VISIBLE);
                setWidgetBackground();
            }
        }else{
            String text = vu.text;
            if(text.equals(displayedTextValueOld)) {
            }else {
                // The text path never sets -2, so a text widget is hidden only through the hide
                // pin below.
                if(text.equals(io.textON))  { ledValue =  1; }
                else if(text.equals(io.textOFF)) { ledValue = 0 ; }
                else ledValue=-1;
                displayedTextValueOld=text;
                if(ledValue ==ledValueOld) {
                }else {
                    onRefresh=true;
                    setWidgetBackground();
                }
            }
        }

        // Commands fire only on a state change: compareState 0 when the new state is on, 1 when it
        // is off. Undefined or hidden states fire none.
        if (onRefresh && io.commandsList.size()>0){
            for (int i=0;i<io.commandsList.size();i++) {
                ClassCommand cmd = io.commandsList.get(i);
                switch (cmd.compareState){
                    case 0://on
                        if (ledValue==1) { sendCommand(cmd);
                        }
                        break;
                    case 1://off
                        if (ledValue==0) {
                            sendCommand(cmd); }
                        break;
                }
            }
        }

        // A separate hide pin, enabled when hidePinMode is 0 or more, hides the widget whenever
        // its value equals hideValue, whatever the LED state.
        if(io.hidePinMode>=0){
            double pinValue=ActivityMain.getPinValue(io.hidePinMode,io.hidePin,io.hideServerID,-1,0);
            if (pinValue!=ActivityMain.noNumerialValue){
                if (pinValue==io.hideValue){
                    if(isHidden==false) {
                        isHidden = true;
                        if(ActivityMain.editMode==false) setVisibility(View.INVISIBLE);
                    }
                    // Returning here skips the animation start; the state change is still stored, so
                    // it is not seen again on the next pulse.
                    ledValueOld=ledValue;
                    return;
                 }else if(isHidden) {isHidden=false;setWidgetBackground();  setVisibility(View.VISIBLE);}
            }
        }
        // The animation starts only on a transition into on; after that the runnable re-posts
        // itself.
        if (onRefresh && ledValue ==1){
            new Handler().postDelayed(animationRunnable,100);
        }
        ledValueOld=ledValue;
    }

    private void sendCommand(ClassCommand cmd) {
        double commandValue = cmd.commandValue;
        // valueSetState 1 adds commandValue to the pin's current value, capped at limitUp, and 2
        // subtracts it, floored at limitDown; for example, a current value of 8, a step of 3 and
        // limitUp 10 give 11, which is capped to 10. Other values send commandValue unchanged.
        if (cmd.valueSetState > 0) {
            double oldVal = ActivityMain.getPinValue (cmd.pinMode, cmd.pin, cmd.serverID, cmd.unitID, cmd.functionID);
            commandValue=oldVal;
            if (oldVal!= ActivityMain.noNumerialValue) {
                double newValue = oldVal + ((cmd.valueSetState == 2) ? (-1d * cmd.commandValue) : cmd.commandValue);
                if(cmd.valueSetState == 1 & newValue>cmd.limitUp){
                    newValue=cmd.limitUp;
                }else if(cmd.valueSetState == 2 & newValue<cmd.limitDown){
                    newValue=cmd.limitDown;
                }
                commandValue=newValue;
            }
        }
        ActivityMain.sendCommandToServer(new ClassCommandMini(cmd.serverID, cmd.pinMode, cmd.pin, commandValue,cmd.unitID,cmd.registerFormat,cmd.functionID));
    }

    public void onClick(View p1)
    {
    }

    @Override
    public void onConnect() {
        ledValue = -1;
        ledValueOld=-1;
        // A nonzero value, so a first reading of 0 still differs from it and is classified.
        pinValueOld = 0.0005737232;
        displayedTextValueOld = "..... ...  .. ";
        dateOfLastSendSMS_1 = 0;
        dateOfLastSendSMS_2 = 0;
        nextRefreshTime=0;
        initInfoCommandList();
       // Restoring io.refreshTime undoes the switch from -2000 to -1000, so a one-time read
       // happens again after each connect.
       widgetRefreshTime = io.refreshTime;

    }

    @Override
    public void onDelete() {
        // Errors are swallowed, so the row can be deleted even when the view has no RelativeLayout
        // parent.
        try {
            controller.deleteDigIo(io.ID,io.imagesID);
            RelativeLayout vg = (RelativeLayout) this.getParent();
            vg.removeView(this);
            animationRunnable=null;
        }catch (Exception e){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        animationRunnable=null;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The no-server bitmap is drawn over the background when serverID is below 1, which
        // includes the -1 set by clearServer.
        if (io.serverID < 1)     canvas.drawBitmap(ActivityMain.noServerBitmap, 0, 0, paint);
        if ( ActivityMain.editMode) {
            RelativeLayout vg = (RelativeLayout)this.getParent();
            if (ActivityMain.selectedView == vg.indexOfChild(this))
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else
                paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0,0,getWidth(),0, paintFrame);
            // The right and bottom lines sit one pixel in, so they fall inside the view's bounds.
            canvas.drawLine(getWidth()-1,0,getWidth()-1,getHeight()-1, paintFrame);
            canvas.drawLine(0,getHeight()-1,getWidth()-1,getHeight()-1, paintFrame);
            canvas.drawLine(0,0,0,getHeight(), paintFrame);

        }
    }

    @Override
    public void onDisconnect(int serverID) {
        // serverID 0 marks every widget as undefined regardless of its server.
        if (serverID ==0 || serverID == io.serverID) {
            // Only ledValue changes here; the next lifePulse sees it differ from ledValueOld and
            // redraws the background as undefined at reduced alpha.
            ledValue = -1;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode, touches go to the normal click handling.
        if ( ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!clickDown) clickDown = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long currentClickTime = Calendar.getInstance().getTimeInMillis();
                    long clickDuration=currentClickTime -startClickTime;
                    // Dragging starts only after startMoveDelay, so a short tap does not move the
                    // widget. Example with gridSize 20: getX 100, event x 37 and x0 10 give 127,
                    // which snaps to 120.
                    if (clickDuration > startMoveDelay ) {
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        dX = (int)(dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int)(dY / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        // The right edge is clamped to the parent width, also on the grid; the
                        // bottom is not clamped, and the panel height is recalculated on release.
                        if (dX + getWidth() > ((View) this.getParent()).getWidth() ) {   dX = (((View) this.getParent()).getWidth() - getWidth()) / ActivityMain.gridSize *ActivityMain.gridSize;}
                        if (dY < 0) {dY = 0;
                        }
                        io.x = dX;
                        io.y = dY;
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    // store the new position in the database
                    controller.updateDigIOPosition(io.ID,getX(),getY());
                    currentClickTime = Calendar.getInstance().getTimeInMillis();
                    clickDuration=currentClickTime -startClickTime;
                    clickDown = false;
                    // A press shorter than MAX_CLICK_DURATION milliseconds opens the settings
                    // dialog.
                    if (clickDuration < MAX_CLICK_DURATION ) {
                        new Class_IO_settings(context_).showDialogDigitalInput_setting(this);
                    }
                    break;
            }
            // Stops the panel's scroll container from taking over the drag.
            ActivityMain. SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }else return super.onTouchEvent(event);
    }

    private float dX;
    private float dY;
    private float x0;
    private float y0;
    private static final int MAX_CLICK_DURATION = 300;
    long startClickTime = 0;
    boolean clickDown = false;
    /**
     * Stores this widget's own settings in the given database; custom images are loaded for the
     * insert and then recycled, as in cloneOfWidget.
     */
    public void saveToPanel(ClassDatabase database) {
        if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON) io.bmpList= controller.getLedImages(io.imagesID);
        database.insertDigIO(io);
        if (io.bmpList !=null){
            for (int i=0 ; i < io.bmpList.size() ; i++) {
                Bitmap bmp = io.bmpList.get(i);
                if (bmp != null) {
                    if (!bmp.isRecycled()) bmp.recycle();
                }
            }
            io.bmpList=null;
        }
    }

    private void setWidgetBackground() {
        imageState=0;
        if (ledValue==1){
            // Example with three animation images: positions 0, 1 and 2 give imageState 3, 4 and
            // 5.
            if(io.animation==1 && animationPosition <io.animationImagesCount  ){ //use alternative image instead because this widget have animation active
                imageState=3+animationPosition;
            }else imageState=1;
        }
        Drawable d=null;
        // Built-in sets are read at column imageState+1 of the chosen row; custom sets come from
        // the database, resized to DX by DY.
        if (io.imagesDefaultID!=ClassSelectorLed.CUSTOM_LED) d = context_.getResources().getDrawable(ClassImages.leds[imgResourseID][imageState+1]).mutate();
        else d =  controller.getOneLedImageResized(io.imagesID,imageState, DX, DY);
         if(d!=null) setBackground(d);
          if (this.getBackground()!=null) {
              // Undefined and hidden states are drawn partly transparent (alpha 155); on and off
              // are drawn opaque.
              if(ledValue!=0 && ledValue!=1) this.getBackground().setAlpha(155); else this.getBackground().setAlpha(255);
          }
        imageState_old=imageState;
    }

    @Override
    public void setSettings(){
        setX(io.x);
        setY(io.y);
        DX=io.sizeX;
        // Stored sizes below 10 are raised to 10.
        if(DX<10) DX=10;
        DY=io.sizeY;
        if(DY<10) DY=10;
        // ledStatesList must hold at least three entries: on at index 0, off at 1 and hidden at 2.
        stateON=io.ledStatesList.get(0);
        stateOFF=io.ledStatesList.get(1);
        stateHidden=io.ledStatesList.get(2);
        servertype = controller.getServerType(io.serverID);
        widgetRefreshTime= io.refreshTime;

        int width=DX;
        int height=DY;
        if(width<ActivityMain.minViewDX) width=ActivityMain.minViewDX;
        if(height<ActivityMain.minViewDY) height=ActivityMain.minViewDY;
        this.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // drawFrame is set when either side had to be raised to the minimum view size.
        if(width==ActivityMain.minViewDX | height==ActivityMain.minViewDY) drawFrame=true; else drawFrame=false;
        initInfoCommandList();
        if (ledValue==-2) isHidden = true;     else isHidden = false;
        // The row index into ClassImages.leds is looked up only for built-in sets; custom sets are
        // read by imagesID instead.
        if (io.imagesDefaultID!=ClassSelectorButtons.CUSTOM_BUTTON) imgResourseID=ClassImages.getImageSetIndexFromID(io.imagesDefaultID, ClassImages.leds);
        // Setting imageState_old to -1 ensures that no earlier image state matches the new one.
        imageState_old=-1;
        setWidgetBackground();
    }

    private void initInfoCommandList() {
        infoCommandList.clear();
        // For pin modes 1010 and 1011 the list stays empty, so getInfoCommandList returns null for
        // this widget.
        if (io.pinMode!=1010 && io.pinMode!=1011)
            infoCommandList.add(new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1,io.unitID,io.registerFormat,io.functionID));
    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase controller) {
        // Both the view and its database row take the new order.
        io.viewOrder=viewOrder;
        controller.updateDigIO_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        new Class_IO_settings(context_).showDialogDigitalInput_setting(this);
    }
    /**
     * Runs while animation is on and the LED is on: it advances animationPosition, wraps it to 0
     * at animationImagesCount, redraws, and re-posts itself after animationDelay milliseconds.
     * Once the LED leaves on, it stops posting, and the position is kept, so the next animation
     * resumes from that frame.
     */
    public Runnable animationRunnable   = new Runnable() {
        public void run() {
            if (io.animation==1 & ledValue ==1) {
                animationPosition+=1;
                if(animationPosition>=io.animationImagesCount) animationPosition=0;
                setWidgetBackground();
                new Handler().postDelayed(animationRunnable, io.animationDelay);
            }
        }
    };

}
