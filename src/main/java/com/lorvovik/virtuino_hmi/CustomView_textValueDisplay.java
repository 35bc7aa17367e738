/*
 * Shows a text value on a panel, either the live text of one server pin or a fixed default text,
 * and in run mode lets the user send a new text to that pin, with an optional password prompt
 * first. setSettings turns the io record into position, size, paints and a one-command polling
 * list. Each lifePulse then fetches the pin's current text, redraws only on change and updates
 * visibility from a second hide pin. getInfoCommandList decides when the polling command is handed
 * out, and onConnect resets the cached state so the next pulse and cycle start fresh. In edit
 * mode, touches drag the view on a grid and save its position, and a short tap opens its settings
 * dialog.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_textValueDisplay extends CustomView_base implements View.OnClickListener{
    private Context context_;
    ClassDatabase controller;
    private Bitmap bitmap_no_server;
    Paint paint,paintBorder,paintBackground,paintFrame;
    public ClassComponentTextValueDisplay io;
    /**
     * Replaced on every lifePulse by the unit from ActivityMain.getPinValueUnit; its text is drawn
     * when io.type is 0 and prefills the send dialog.
     */
    private ClassValueUnit displayedValueUnit=new ClassValueUnit(0,0);//displayed with text
    /**
     * lifePulse compares the new text with this and calls invalidate only when they differ, so any
     * text other than this placeholder causes the first redraw.
     */
    private String displayedTextValueOld=".........";//for avoid the redraw of same values

    int servertype=0;//0:virtuino,
    private SimpleDateFormat instrumentDateFormat;
    boolean drawFrame=false;

    boolean sendCommandPerSeconds=false;
    String symbolText="";//attached to displayed text


    ArrayList<ClassCommandMini> infoCommandList=new ArrayList<>();
    int textX,textY;
    int viewDX,viewDY;
    /**
     * Copied from io.refreshTime; -2000 means hand out the command once and then switch to -1000,
     * and -1000 stops getInfoCommandList from returning commands.
     */
    long widgetRefreshTime=0;
    long nextRefreshTime=0;
    RectF rectF_Border;

    private float dX ;
    private float dY ;
    private int DX,DY;


    private int longClickDuration=3000;

    /**
     * Visibility is recomputed only when the hide-pin reading differs from this stored reading.
     */
    double hiddenValueOld=0.0000001;

    boolean clickDown=false;
    long startClickTime=0;

    public CustomView_textValueDisplay(Context context, ClassComponentTextValueDisplay io){
        super(context);

        // Needed so super.onTouchEvent in run mode turns a tap into an onClick call.
        super.setClickable(true); // This is important
        setOnClickListener(this);
        this.io=io;

        this.context_=context;
        controller=new ClassDatabase(context_);
        bitmap_no_server=ActivityMain.noServerBitmap;
        paintFrame=new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        setSettings();
    }


    private void initInfoCommandList() {
        infoCommandList.clear();
        // Pin modes 1010 and 1011 get an empty list, so no polling command is built for them.
        if (io.pinMode==1010 || io.pinMode==1011) return;
        infoCommandList.add(new ClassCommandMini(io.serverID,io.pinMode, io.pin, 1,io.unitID,io.registerFormat,io.functionID));
    }


    /**
     * Acts only when serverID matches, and then sets io.serverID to -1 in both branches;
     * deleteWidget 0 clears the stored server, and any other value deletes the record and removes
     * the view. Returns true only in the delete case.
     */
    public boolean clearServer(int serverID,int  deleteWidget) {
        if (serverID==io.serverID){
            io.serverID=-1;
            if (deleteWidget==0) {//clear server
                controller.clearTextValueDisplayServerID(io.ID);
                return false;
            } else { //delete widget
                controller.deleteTextValueDisplay(io.ID);
                onDelete();
                return true;
            }
        }else{
            return false;
        }
    }




    private static final int MAX_CLICK_DURATION = 300;
    private float x0;private float y0;
    public void clickEvent(){
        // Ignored in edit mode and unless connectionState is 1; with a password level the dialog
        // opens only from the password callback.
        if (ActivityMain.editMode)return;

        if (ActivityMain.connectionState!=1) return;

        if (io.passwordLevel>0){

            showKeyboard();
            return;
        }else{
            showTextValueDialog();
        }

    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode every event is consumed, and the parent scroll view is told not to
        // intercept, so a drag moves the widget rather than scrolling the panel.
        if (ActivityMain.editMode) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!clickDown) {
                        clickDown=true;
                    }
                    x0 = event.getX();y0 = event.getY();//old position

                    ActivityMain.setSelectedView (this);
                    break;
                case MotionEvent.ACTION_UP:
                    // On every release, including a plain tap, the panel height is recomputed and
                    // the current position is saved.
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateTextValueDisplay_position(io.ID,getX(),getY());

                    if (ActivityMain.editMode) {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        clickDown = false;
                        // A release within 300 ms of the press counts as a tap and opens the
                        // settings dialog.
                        if (clickDuration < MAX_CLICK_DURATION) {
                            Class_IO_settings IO_s=new Class_IO_settings(context_);
                            IO_s.showDialogTextValueDisplaySetting(this);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    long moveTime = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    // Movement is ignored until startMoveDelay has passed since the press, so a
                    // tap does not shift the widget.
                    if (moveTime > startMoveDelay) {
                        // New left edge = finger position in parent coordinates minus the grab
                        // offset x0, then snapped down to the grid; with gridSize 10, a raw 37
                        // becomes 30.
                        dX = event.getX() + getX() - x0;
                        dY = event.getY() + getY() - y0;
                        dX = (((int) (dX / ActivityMain.gridSize))) * ActivityMain.gridSize;
                        dY = (((int) (dY / ActivityMain.gridSize))) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        // Keeps the right edge inside the parent; left and top are clamped to 0
                        // above and below.
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = (((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        io.x = dX;
                        io.y = dY;
                        // A zero-duration animation moves the view at once; io.x and io.y hold the
                        // new position until ACTION_UP stores it.
                        animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
            }

            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A long press is armed only when an action is set and clickType is above 0;
                // longClickDuration is clickType seconds, so clickType 2 waits 2000 ms.
                if (longClickDuration>0 && io.action>0 && io.clickType>0) {
                    handler.postDelayed(mLongPressed, longClickDuration);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing or cancelling before the delay removes the pending long press, so
                // clickEvent does not run.
                handler.removeCallbacks(mLongPressed);
                break;
        }
        return super.onTouchEvent(event);
    }

    final Handler handler = new Handler();
    Runnable mLongPressed = new Runnable() {
        public void run() {
            clickEvent();
        }
    };

    private void showKeyboard() {
        // The password prompt's success callback opens the same send dialog as the path without a
        // password.
        ClassEnterPassword enterPassword = new ClassEnterPassword(context_, controller,io.passwordLevel, true, new ClassEnterPassword.PasswordCallbackInterface() {
            @Override
            public void onCorrectCode(String code) {
                showTextValueDialog();
                return;
            }

        });
        enterPassword.show();
    }

    private void showTextValueDialog() {

        // The editor starts with the currently displayed text, and the chosen text is sent to the
        // widget's server, pin mode and pin.
        new ClassSelectorTextEditor( context_, displayedValueUnit.text, io.userValueDialogIntro, -1, new ClassSelectorTextEditor.CallbackInterface(){
            @Override
            public void onSelect(String text) {
                ActivityMain.sendCommandToServer(new ClassCommandMini( io.serverID,io.pinMode,io.pin,text));
            }
        });

    }





    @Override
    public int getType() {
        return 42000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    @Override
    public void setViewOrder(int order,ClassDatabase dataBase) {
        io.viewOrder=order;
        // Both the in-memory order and the stored record are updated, so the order survives a
        // reload.
        dataBase.updateTextValueDiasplay_viewOrder(io.ID,io.viewOrder);
    }

    @Override
    public void lifePulse() {
        displayedValueUnit=ActivityMain.getPinValueUnit(io.pinMode,io.pin,io.serverID,io.unitID,io.functionID);
        // Only type 0 follows the pin text; type 1 always draws io.defaultText, so it needs no
        // redraw here.
        if (io.type==0) {//Virtuino value
            if (!displayedValueUnit.text.equals(displayedTextValueOld)) {
                invalidate();
                displayedTextValueOld=displayedValueUnit.text;
            }
        }

        // A negative hidePinMode turns hiding off; the widget is hidden when the hide pin equals
        // io.hideValue.
        if (io.hidePinMode>=0){//hide on pin
            double hiddenValue=ActivityMain.getPinValue(io.hidePinMode,io.hidePin,io.hideServerID,-1,0);
            if (hiddenValue!=hiddenValueOld) {
                // A reading equal to noNumerialValue leaves visibility unchanged but is still
                // stored below, so it is not acted on until the reading changes again.
                if (hiddenValue != ActivityMain.noNumerialValue) {//communication ID ok
                    if (hiddenValue==io.hideValue) { //hide the widget
                        isHidden = true;
                    } else { //show the widget
                        isHidden = false;
                    }
                    // In edit mode the widget stays visible even when isHidden is true, so it can
                    // still be selected.
                    if (isHidden & !ActivityMain.editMode) {
                        setVisibility(View.INVISIBLE);
                    }
                    else {
                        setVisibility(View.VISIBLE);
                    }
                }
                hiddenValueOld=hiddenValue;
            }
        }





    }



    public void saveToPanel(ClassDatabase controller) {
        controller.insertTextValueDisplay(io);
    }

    @Override
    public int getServerID() {
        return io.serverID;
    }

    @Override
    public void setSettings() {

        this.setX(io.x);
        this.setY(io.y);



        widgetRefreshTime=io.refreshTime;

        DX=io.sizeX;
        DY=io.sizeY;
        // Drawing size DX/DY is at least 8 px, and the layout size is raised further to
        // minViewDX/minViewDY; with sizeX 5 and minViewDX 40, DX is 8 and viewDX is 40.
        if (DX<8)DX=8;
        if (DY<8)DY=8;
        viewDX=DX;
        viewDY=DY;
        if (viewDX<ActivityMain.minViewDX)viewDX=ActivityMain.minViewDX;
        if (viewDY<ActivityMain.minViewDY)viewDY=ActivityMain.minViewDY;
        android.widget.RelativeLayout.LayoutParams layoutParams = new   android.widget.RelativeLayout.LayoutParams(viewDX,viewDY);
        setLayoutParams(layoutParams);


        // drawFrame is set when either layout dimension is at the minimum.
        if (viewDX==ActivityMain.minViewDX || viewDY==ActivityMain.minViewDY)drawFrame=true;
        else drawFrame=false;
        initPaints();

        setVisibility(VISIBLE);
        invalidate();

        // clickType 0 gives 0 here, which leaves taps to onClick instead of the long-press timer.
        longClickDuration=io.clickType*1000;

        initInfoCommandList();
    }


    private void initPaints() {
        paint=new Paint();
        paint. setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // textHeight is a fraction of DY; 0.5 with DY 60 gives a 30 px text size.
        paint.setTextSize((int)(io.textHeight*DY));
        paint. setColor(io.textColor);
        int fontStyle=0;
        if (io.textType==1)fontStyle=Typeface.BOLD;
        else if (io.textType==2)fontStyle=Typeface.ITALIC;
        else if (io.textType==3)fontStyle=Typeface.BOLD_ITALIC;

        Typeface font=ClassSelectorFont.getFontByID(context_,io.fontID,fontStyle);
        paint. setTypeface(font);

        textX=(int)(io.textX*DX);
        textY=(int)(io.textY*DY);
        // ascent is negative, so with ascent -28 and descent 8 the offset is -10 and textY moves
        // down by 10, centring the text vertically on the chosen point.
        float yOffset=(paint.descent() + paint.ascent()) / 2 ;
        textY-=(int)yOffset;



        if (io.align==1) {//left
            paint.setTextAlign(Paint.Align.LEFT);
            // For widgetType 3000, left-aligned text starts at x 0 and right-aligned text ends at
            // DX, whatever io.textX is.
            if (io.widgetType==3000)textX=0;
        }
        else if (io.align==2) {//right
            paint.setTextAlign(Paint.Align.RIGHT);
            if (io.widgetType==3000)textX=DX;
        }
        else {//center
            paint.setTextAlign(Paint.Align.CENTER);
        }




        paintBorder=null;

        // The rectangle is inset by half the stroke so the border stays inside the view;
        // borderSize 4 with DX 100 gives x from 2 to 98.
        float  f=(float)io.borderSize/2;
        rectF_Border = new RectF( f, f, DX-f, DY-f);
        if (io.borderSize>0){
            paintBorder = new Paint();
            paintBorder.setAntiAlias(true);
            paintBorder.setStyle(Paint.Style.STROKE);
            paintBorder.setStrokeWidth(Math.round(io.borderSize));
            paintBorder.setColor(io.borderColor);
        }

        paintBackground=null;
        if (io.backgroundColor!=0) {

            paintBackground = new Paint();
            paintBackground.setAntiAlias(true);
            paintBackground.setStyle(Paint.Style.FILL);
            paintBackground.setColor(io.backgroundColor);
        }

        // Background and border are rendered once into a bitmap set as the view background, so
        // onDraw only draws the text and the edit frame.
        if (paintBorder!=null || paintBackground!=null) {
            Bitmap bitmap = Bitmap.createBitmap(viewDX, viewDY,  Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(bitmap);
            int corner=(int)Math.round(io.borderCorner);
            if (paintBackground!=null)canvas.drawRoundRect( rectF_Border,corner,corner,paintBackground);
            if (io.borderSize>0)canvas.drawRoundRect( rectF_Border,corner,corner,paintBorder);
            this.setBackground(new BitmapDrawable(context_.getResources(), bitmap));
        }else{
            this.setBackground(null);
        }



    }



    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID,int panelID, long refreshCycle) {
        // Returns null for another server or when sending is off (-1000). Otherwise it returns the
        // list once refreshCycle passes nextRefreshTime and schedules the next send; with
        // widgetRefreshTime 500, a cycle of 1200 sends and sets 1700, 1600 returns null, and 1800
        // sends again.
        if (serverID != io.serverID)
            return null;
         if (widgetRefreshTime==-1000) return null;

        if (refreshCycle>nextRefreshTime) {
            nextRefreshTime = refreshCycle + widgetRefreshTime;
            if (widgetRefreshTime==-2000)widgetRefreshTime=-1000;//used to send the value only once
            return infoCommandList;
        }

        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (io.type==0) canvas.drawText(displayedValueUnit.text,textX,textY,paint);
        else if (io.type==1) canvas.drawText(io.defaultText,textX,textY,paint);

        // A server ID below 1 overlays the no-server bitmap.
        if (io.serverID<1)canvas.drawBitmap(bitmap_no_server, 0, 0, paint);

        if (ActivityMain.editMode){
            // The selected view is matched by its child index in the parent, and its frame is
            // drawn red instead of white.
            int viewIndex=((android.widget.RelativeLayout) getParent()).indexOfChild(this);
            if (ActivityMain.selectedView==viewIndex)paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0,0,getWidth(),0,paintFrame);
            canvas.drawLine(getWidth()-1,0,getWidth()-1,getHeight()-1,paintFrame);
            canvas.drawLine(0,getHeight()-1,getWidth()-1,getHeight()-1,paintFrame);
            canvas.drawLine(0,0,0,getHeight(),paintFrame);
        }

    }

    @Override
    public void onDisconnect(int serverID){
        super.onDisconnect( serverID);

    }

    public void onConnect(){
        super.onConnect();
        // The placeholder differs from the one above and hiddenValueOld is reset, so the next text
        // and hide readings are acted on again.
        displayedValueUnit.date=0;
        displayedTextValueOld="......";
        hiddenValueOld=-19244;
        isHidden=false;

        initInfoCommandList();
        // Restores the refresh time, so a one-shot -2000 setting is armed again, and
        // nextRefreshTime 0 lets the next cycle above 0 send at once.
        widgetRefreshTime=io.refreshTime;
        nextRefreshTime=0;

    }




    @Override
    public void onDelete() {
        // Removes the stored record and then detaches the view from its RelativeLayout parent.
        controller.deleteTextValueDisplay(io.ID);
        ((android.widget.RelativeLayout) getParent()).removeView(this);
    }



    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public View cloneOfWidget(ClassDatabase controller, int panelID, int newServerID, int oldServerID) {
        try {
            // The copy goes onto panelID; when both server IDs are positive and differ, the widget
            // and its commands move from the old server to the new one.
            ClassComponentTextValueDisplay newIO=(ClassComponentTextValueDisplay) this.io.clone();
            newIO.panelID=panelID;
            if (newServerID !=oldServerID && newServerID>0 && oldServerID>0){
                if (newIO.serverID==oldServerID)newIO.serverID=newServerID;
                if (newIO.commandsList!=null){
                    for (int i=0;i<newIO.commandsList.size();i++){
                        ClassCommand command=newIO.commandsList.get(i);
                        if (command.serverID==oldServerID)command.serverID=newServerID;
                    }
                }
            }
            long newID=controller.insertTextValueDisplay(newIO);
            // A new view is built only if the insert returned a positive ID; a failed insert or a
            // failed clone returns null.
            if (newID>0){
                newIO.ID=(int)newID;
                CustomView_textValueDisplay  newView=new CustomView_textValueDisplay(context_,newIO);
                return newView;
            }
        } catch (CloneNotSupportedException e) {}

        return null;
    }

    public void showSettingsWindow() {
        Class_IO_settings IO_s=new Class_IO_settings(context_);
        IO_s.showDialogTextValueDisplaySetting(this);
    }


    @Override
    public void onClick(View view) {
        // Only plain-click widgets (clickType 0) with an action react here; other click types go
        // through the long-press timer.
        if (io.action > 0 && io.clickType == 0) {
            clickEvent();
        }
    }
}
