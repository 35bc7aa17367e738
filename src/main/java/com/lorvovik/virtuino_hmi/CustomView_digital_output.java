/*
 * A panel widget that writes a configured ON or OFF value to a server pin when touched, and shows
 * the pin's read-back state through its background image. The constructor calls setSettings, which
 * sizes the view, builds the paints and the single poll command, and picks the image set. After
 * onConnect, a caller polls getInfoCommandList with the current time and calls lifePulse, which
 * turns the read value into ON_OFF and redraws. In edit mode, touches drag the view and snap it to
 * the grid, and a short tap opens settings. Otherwise io.type decides what each press and release
 * sends through sendCommand, and ON_OFF, isPushed and pushIsActive together drive
 * setWidgetBackground.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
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
public class CustomView_digital_output extends CustomView_base implements  View.OnClickListener {

    private Context context_;
    public  ClassComponentDigitalOutput io;
    Resources res;
    Paint paintFrame;
    private Paint paint;
    int DX=0;
    int DY=0;
    /**
     * 1 means on and 0 means off; sendCommand maps it to io.valueON or io.valueOFF.
     */
    private int ON_OFF = 0;
    /**
     * Last integer pin state handled by lifePulse. onConnect sets it to a fraction that no int can
     * equal, so the first valid read always counts as a change.
     */
    private double digitalIO_state_old = 0;
    /**
     * True while a finger is down; lifePulse skips reads then, so a poll cannot overwrite the
     * pressed state.
     */
    boolean isPushed = false;
    long lastDownButtonTime = 0;
    /**
     * True while a timed push (type 1 with pushDelay) is running; it blocks new presses and the
     * send on release.
     */
    boolean pushIsActive=false;
    boolean drawFrame=false;
    int servertype=0;
    ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
    /**
     * Copied from io.refreshTime. getInfoCommandList stops polling at -1000 and polls once at
     * -2000 before switching to -1000.
     */
    long  widgetRefreshTime=0;
    long  nextRefreshTime=0;
    int imageState = 0;// 0=normal, 1=pushed
    /**
     * -1 matches no image state, so the next setWidgetBackground call always applies a drawable.
     */
    int imageState_old = -1;// 0=normal, 1=pushed
    int imgResourseID = 0;


    long startClickTime=0;
    /**
     * In edit mode, a press shorter than 300 ms counts as a tap and opens the settings dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;
    private float dX;
    private float dY;
    private float x0;
    private float y0;

    ClassDatabase controller ;

    public CustomView_digital_output(Context context, ClassComponentDigitalOutput digitalOutput) {
        super(context);
        super.setClickable(true);
        this.setOnClickListener(this);
        io=digitalOutput;
        context_ =context;
        res = this.getResources();
        controller = ActivityMain.controller;
        setX(io.x);
        setY(io.y);

        setSettings();

    }



    /**
     * Holds at most one read command for polling; pinModes 1010 and 1011 get none, so
     * getInfoCommandList returns null for them.
     */
    private void initInfoCommandList(){
        infoCommandList.clear();
        if(io.pinMode !=1010  && io.pinMode !=1011)
            infoCommandList.add(new ClassCommandMini(io.serverID, io.pinMode, io.pin, 1 , io.unitID,io.registerFormat,io.functionID));
    }
    private void sendCommand(){
        double setValue=io.valueOFF;
        if (ON_OFF==1) setValue=io.valueON;
        ActivityMain.sendCommandToServer(new ClassCommandMini(io.serverID, io.pinMode, io.pin, setValue , io.unitID,io.registerFormat,io.functionID));

    }
    /**
     * Uses state 1 (column 2 of the image set) while pressed, during a timed push, or for a toggle
     * that is on; otherwise column 1. It returns early when the state is unchanged, so repeated
     * calls skip the drawable lookup.
     */
    private void setWidgetBackground(){
        imageState=0;
        if (isPushed || pushIsActive)
            imageState=1;
        else
            imageState=(io.type==0 & ON_OFF==1)?1:0;


        if (imageState==imageState_old) return;
        if (imageState==1) {
            Drawable drawable = getResources().getDrawable(ClassImages.buttons[imgResourseID][2]);
            if (drawable != null)
                this.setBackground(drawable);
        }else{
            Drawable drawable = getResources().getDrawable(ClassImages.buttons[imgResourseID][1]);
            this.setBackground(drawable);
        }
        imageState_old=imageState;
    }


    /**
     * Posted by a type 1 press after pushDelay seconds. If the finger is already up it sends OFF
     * here; if it is still down, ACTION_UP sends OFF later because pushIsActive is false by then.
     */
    public Runnable pushButtonUP = new Runnable() {
        @Override
        public void run() {
            pushIsActive=false;
            if (isPushed) return;
            ON_OFF=0;
            setWidgetBackground();
            sendCommand();
            invalidate();
        }
    };

    /**
     * Only acts when serverID matches. Mode 0 detaches the widget from its server and keeps it,
     * returning false; any other mode deletes the row and removes the view, returning true.
     */
    @Override
    public boolean clearServer(int serverID, int mode) {
        if (serverID  == io.serverID ){
            io.serverID =-1;
            controller.clearDigitalOutputServerID(io.ID);
            if (mode==0) {
                controller.clearDigitalOutputServerID(io.ID);
                return false;
            }else {
                controller.deleteDigitalOutput(io.ID);
                onDelete();
                return true;
            }
        }
        else return false;
    }


    /**
     * The copy goes to panelID. Its server is remapped only when both ids are positive and differ:
     * with new 5 and old 3, serverID 3 becomes 5 and serverID 7 stays. Returns null if cloning
     * fails or the insert gives no positive id.
     */
    @Override
    public View cloneOfWidget(ClassDatabase controller, int panelID, int newServerID, int oldServerID) {
        try {
            ClassComponentDigitalOutput newIO = (ClassComponentDigitalOutput) io.clone();
            newIO.panelID=panelID;

            boolean changeServer = newServerID!=oldServerID & newServerID>0 & oldServerID>0;
            if (changeServer){
                if (newIO.serverID ==oldServerID)
                    newIO.serverID =newServerID;
            }

            long cloneID= controller.insertDigitalOutputComponent(newIO);
            if (cloneID>0){
                newIO.ID=(int)cloneID;
                return new CustomView_digital_output(context_,newIO);
            }
        } catch (CloneNotSupportedException ignored) {}
        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    /**
     * Returns null for another server, an empty command list or stopped polling. With refreshTime
     * -2000 the first call polls, and every later call returns null.
     */
    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        if (serverID != io.serverID || infoCommandList.size()==0 || widgetRefreshTime==-1000)return null;
        if (currentTime > nextRefreshTime) {
            // Polls when currentTime passes nextRefreshTime. With refreshTime 5 and currentTime
            // 100, the next poll comes at 106, the first ms past 105.
            nextRefreshTime = currentTime + widgetRefreshTime;
            if(widgetRefreshTime==-2000) widgetRefreshTime=-1000;
        }else return null;

        return infoCommandList;
    }



    @Override
    public int getServerID() {
        return io.serverID;
    }

    @Override
    public int getType() {
        return 2000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }



    /**
     * The frame stroke width comes from a dp setting, so it scales with screen density.
     */
    public void initPaints(){
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));


        paint = new Paint();
        paint.setAntiAlias(true);

    }

    /**
     * Only a valid read whose int value differs from the last one changes ON_OFF. In switchMode 0
     * any value but valueOFF means on; in switchMode 1 only valueON does. With valueOFF 0, valueON
     * 1 and a read of 5, mode 0 shows on and mode 1 shows off.
     */
    @Override
    public void lifePulse() {
        if (isPushed) return;
        double D_io_state = ActivityMain.getPinValue(io.pinMode, io.pin, io.serverID,io.unitID,io.functionID);

        int newState =  (int)D_io_state;
        if (newState != digitalIO_state_old) {
            if (D_io_state != ActivityMain.noNumerialValue) {// error value of register formatting
                if (io.switchMode == 0) {
                        if (newState != io.valueOFF)
                            ON_OFF = 1;
                        else ON_OFF = 0;
                }else if (io.switchMode == 1) {
                        if (newState != io.valueON)
                            ON_OFF = 0;
                        else ON_OFF = 1;
                }
                setWidgetBackground();
                invalidate();
                digitalIO_state_old = newState;
            }
        }
    }

    /**
     * Resets polling so the first getInfoCommandList call polls at once (nextRefreshTime 0), and
     * forces lifePulse to treat the next read as new.
     */
    @Override
    public void onConnect() {
        digitalIO_state_old =3.4343e-6;
        initInfoCommandList();
        widgetRefreshTime =io.refreshTime;
        nextRefreshTime=0;
    }

    /**
     * Casts the parent to RelativeLayout, so the view must sit in one when this runs.
     */
    @Override
    public void onDelete() {
        controller.deleteDigitalOutput(io.ID);
        RelativeLayout panel=(RelativeLayout)getParent();
        panel.removeView(this);
    }

    /**
     * serverID 0 applies to every widget. The view only shows off; no command is sent.
     */
    @Override
    public void onDisconnect(int serverID) {
        if(serverID==0 || serverID ==io.serverID){
            ON_OFF=0;
            setWidgetBackground();
        }
    }

    /**
     * A server id below 1 marks an unassigned widget and draws the no-server bitmap at the
     * top-left.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (io.serverID <1)c.drawBitmap (ActivityMain.noServerBitmap,0,0, paint);

        if (ActivityMain.editMode){
            // The selection is compared by child index, so a view's selection follows its position
            // among the parent's children.
            int id=((RelativeLayout) this.getParent()).indexOfChild(this);
            if (ActivityMain.selectedView==id)
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else
                paintFrame.setColor(Color.parseColor("#FFFFFF"));
            c.drawLine(0,0,this.getWidth(),0, paintFrame);
            c.drawLine(this.getWidth()-1,0,this.getWidth()-1,this.getHeight()-1, paintFrame);
            c.drawLine(0,this.getHeight()-1,this.getWidth()-1,this.getHeight()-1, paintFrame);
            c.drawLine(0,0,0,this.getHeight(), paintFrame);
        }

    }

    /**
     * Both modes consume every event and stop the scroll container from intercepting, so drags and
     * presses are not taken over as scrolls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!isPushed)
                        isPushed = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateDigitalOutputPosition(io.ID, this.getX(), this.getY());

                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    isPushed = false;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        Class_IO_settings io_settings = new Class_IO_settings(context_);
                        io_settings.showDialogDigitalOutput_setting(this,io.type);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    long clickDuration2 = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    // Moves start only after startMoveDelay ms, so a quick tap does not nudge the
                    // view.
                    if (clickDuration2 > startMoveDelay) {

                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;

                        // Snaps down to the grid: with gridSize 20, a dX of 47 gives 2 cells,
                        // which is 40.
                        dX = ((int) (dX / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        dY = ((int) (dY / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;// IMPOSSIBILE TO MOVE TO NEGATIVE
                        // Clamps the right edge to the parent's width, snapped down to the grid;
                        // only the top and left are clamped against negatives.
                        if (dX + this.getWidth() > ((View) this.getParent()).getWidth()) {//IMPOSSIBILE TO MOVE OUTSIDE OF PANEL
                            dX = (((View) this.getParent()).getWidth() - this.getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize;
                        }
                        if (dY < 0) dY = 0;// IMPOSSIBILE TO MOVE TO NEGATIVE
                        // The new position is stored only in io here; ACTION_UP writes it to the
                        // database.
                        io.x = dX;
                        io.y = dY;
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }

                    break;
            }
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }else {// NORMAL MODE

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // While a timed push runs, a press is ignored entirely and sends nothing.
                    if (pushIsActive) break;
                    isPushed=true;

                    switch (io.type) {
                        // A toggle flips on each press and clears isPushed at once, so the image
                        // follows ON_OFF rather than the finger.
                        case 0://toggle
                            if (ON_OFF == 0) ON_OFF = 1;
                            else ON_OFF = 0;
                            isPushed=false;
                            break;
                        case 1://2position
                            ON_OFF = 1;
                            // pushDelay is in seconds: 1.5 gives a 1500 ms push. With no delay,
                            // the button stays on until release.
                            if (io.pushDelay > 0) {
                                pushIsActive = true;
                                new Handler().postDelayed(pushButtonUP, (int) (io.pushDelay * 1000));
                                break;
                            }
                            break;
                        // High and low send their fixed value on press only; release sends nothing
                        // for these types.
                        case 2://high
                            ON_OFF = 1;
                            break;
                        case 3://Low
                            ON_OFF = 0;
                            break;
                    }
                    setWidgetBackground();
                    sendCommand();
                    invalidate();
                }
                break;
                case MotionEvent.ACTION_UP: {
                    isPushed=false;
                    setWidgetBackground();

                    // Only an untimed type 1 button sends OFF on release.
                    if (io.type == 1 & !pushIsActive) {// release of the push button
                        ON_OFF = 0;
                        sendCommand();
                    }
                    invalidate();
                }break;
                case MotionEvent.ACTION_MOVE: if (isPushed){}break;
            }
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }
    }

    /**
     * Stores a copy of the component with its current panel and server ids unchanged.
     */
    @Override
    public void saveToPanel(ClassDatabase controller) {
        try {
            ClassComponentDigitalOutput newIO = (ClassComponentDigitalOutput) io.clone();
            controller.insertDigitalOutputComponent(newIO);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setSettings(){
        this.setX(io.x);
        this.setY(io.y);
        servertype=controller.getServerType(io.serverID);

        DX=io.sizeX;
        if (DX<10)DX=10;
        DY=io.sizeY;
        if (DY<10)DY=10;

        int dx = DX;
        int dy = DY;
        if (dx < ActivityMain.minViewDX) dx=ActivityMain.minViewDX;
        if (dy < ActivityMain.minViewDY) dy=ActivityMain.minViewDY;

        this.setLayoutParams(new RelativeLayout.LayoutParams(dx, dy));

        if (dx ==  ActivityMain.minViewDX || dy == ActivityMain.minViewDY) drawFrame=true;
        else  drawFrame=false;
        initPaints();
        initInfoCommandList();

        widgetRefreshTime =io.refreshTime;

        imgResourseID = ClassImages.getImageSetIndexFromID(io.colorSet,ClassImages.buttons);
        // Resetting to -1 makes setWidgetBackground apply the newly chosen image set even if the
        // state is unchanged.
        imageState_old = -1;
        setWidgetBackground();

    }



    @Override
    public void setViewOrder(int order, ClassDatabase controller) {
        io.viewOrder=order;
        controller.updateDigitalOutputComponent_viewOrder(io.ID, io.viewOrder);
    }
    @Override
    public void showSettingsWindow() {
        Class_IO_settings io_settings = new Class_IO_settings(context_);
        io_settings.showDialogDigitalOutput_setting(this ,io.type);
    }

}
