/*
 * Android view for one uploader widget on a panel: it shows a two-state button image and, in run
 * mode, periodically reads configured pin values and sends them to a server. The constructor
 * stores the component settings and calls setSettings, which derives sizes, the disable state,
 * per-item range filters and the background image. The host calls lifePulse repeatedly; it
 * refreshes the disable state from the disable pin and, once the upload interval has passed,
 * sendCommand pushes each eligible item value. In edit mode, touches drag and configure the
 * widget; otherwise they show an info dialog listing its items. The clone, save, delete and
 * clear-server methods keep the database in step.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_ubidotsUploader extends CustomView_base implements View.OnClickListener{
    /**
     * Settings record for this widget; its position, sizes, item list and server IDs drive the
     * other methods, and dragging and view order write back into it.
     */
    public ClassComponentMqttUploader io; // object for input or output settings
    Resources res;  //resources
    private Context context_;
    ClassDatabase controller; // database controller

    // View variables
    Paint paintFrame; //for edit mode
    private Paint paint; // view painter
    /**
     * buttonValue is set to 1 on press and 0 on release or disconnect; the drawn image follows
     * isPushed, not this value.
     */
    private float buttonValue=0,buttonValueOld=-1; // current states of the button
    boolean isPushed=false; // true if the button is pushed at this moment
    long lastDownButtonTime=0;
    int downButtonDelay=500;
    boolean isDialogShown=false;
    boolean longClickEventExecuted=false;
    int servertype=0;
    int disableServerType=0;
    boolean isDisabled=false; // true when the disable pin has the disable value. Then uploading stops
    boolean isHidden=false; // true to not be displayed
    /**
     * Starts at -1, which differs from the initial disabledValue of 0, so the first lifePulse
     * applies the alpha and redraws even when no disable pin is set.
     */
    double disabledValueOld=-1;
    double disabledValue=0;
    double pinValueOld=0;
    int DX=0,DY=0; // View dimensions
    int imageState=0; // the image that is currently shown on screen (0 = Normal, 1 = Pushed)
    int imageState_old=-1;
    /**
     * Row index into ClassImages.buttons for built-in image sets; setWidgetBackground reads column
     * 1 as the normal image and column 2 as the pushed one.
     */
    int imgResourseID=0;
    ArrayList<String> infoCommandListDisable= new ArrayList<String>();

    /**
     * Looked up in setSettings and shown in the info dialog; sendCommand fetches its own server by
     * ID instead.
     */
    ClassServer currentServer=null;

    /**
     * Paints are created before setSettings, and setSettings repeats the position setup together
     * with the size and image setup.
     */
    public CustomView_ubidotsUploader(Context context, ClassComponentMqttUploader io) {
        super(context);
        super.setClickable(true);
        this.setOnClickListener(this);
        this.io = io;
        context_ = context;
        controller= ActivityMain.controller;
        res=getResources();
        setX(this.io.x);
        setY(this.io.y);
        initPaints();
        setSettings();
    }

    /**
     * Recomputes every derived value from io and can be called again after the settings change; it
     * ends by forcing the background to be reloaded.
     */
    public void setSettings()
    {
        setX(io.x);
        setY(io.y);
        // Sizes below 10 px are raised to 10, e.g. a sizeX of 4 gives a DX of 10; DX and DY are
        // also the size used for resized custom images.
        DX=io.sizeX; if (DX<10) DX=10;
        DY=io.sizeY;if (DY<10) DY=10;
        // The layout box is never smaller than the app-wide minimum, e.g. a DX of 10 with a
        // minimum of 40 gives a 40 px wide layout while DX stays 10.
        int layoutDX= DX<ActivityMain.minViewDX ? ActivityMain.minViewDX : DX;
        int layoutDY= DY<ActivityMain.minViewDY ? ActivityMain.minViewDY : DY;
        setLayoutParams(new RelativeLayout.LayoutParams(layoutDX, layoutDY));
        //==========
        disableServerType=controller.getServerType(io.disabledServerID);
        currentServer=controller.getOneServer(io.serverID);
        initInfoCommandList();
        //===========
        if (io.disabledPinMode>=0){
            if (io.disabledPinValue==0 ) {isDisabled=true;} else {isDisabled=false;}
        }else { isDisabled=false;}
        //===========
        for (int i=0;i<io.variableList.size();i++)
        {
            ClassComponentMqttUploaderItem ioItem= io.variableList.get(i);
            // Equal min and max, such as 0 and 0, means no range is set, so sendCommand skips the
            // min/max check for that item.
            if (ioItem.maxValue-ioItem.minValue==0){
                ioItem.rangeFilter=false;
            }else ioItem.rangeFilter=true;
        }
        //===========
        if (io.alwaysHide==1) {isHidden=true;}else {isHidden=false;}
        //===========
        invalidate();
        //===========
        if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON) imgResourseID= ClassImages.getImageSetIndexFromID(io.imagesDefaultID, ClassImages.buttons);
        // Resetting the old state makes setWidgetBackground reload the drawable even if the pushed
        // state has not changed.
        imageState_old=-1;
        setWidgetBackground();
    }

    //----------------------------------------------------------------------------------------------
    private float x0,y0,dX,dY;
    /**
     * A press shorter than this many ms counts as a click that opens the settings dialog in edit
     * mode.
     */
    private static final int MAX_CLICK_DURATION = 300;
    long startClickTime=0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode the touch is always consumed to select, drag or configure the widget, and
        // the run-mode handling below is skipped.
        if (ActivityMain.editMode)
        {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (! isPushed)
                    {
                        isPushed=true;
                    }
                    x0=event.getX();
                    y0=event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long timeDifference= Calendar.getInstance().getTimeInMillis()-startClickTime;
                    // Moving only starts after the press has lasted startMoveDelay, so a quick tap
                    // is not taken for a drag.
                    if (timeDifference> CustomView_base.startMoveDelay) { // long click move view
                        dX= getX()+event.getX()-x0;
                        dY= getY()+event.getY()-y0;
                        // align it to the grid
                        dX=((int)(dX/ActivityMain.gridSize))*ActivityMain.gridSize;
                        dY=((int)(dY/ActivityMain.gridSize))*ActivityMain.gridSize;
                        // Clamped at 0 on both axes, and on the right to the last grid step that
                        // still fits inside the parent; there is no bottom clamp, and the panel
                        // height is recalculated on release.
                        if (dX<0) dX=0; if (dX+ getWidth()>((View)getParent()).getWidth()) dX=(((View)getParent()).getWidth()- getWidth())/ActivityMain.gridSize*ActivityMain.gridSize;
                        if (dY<0) dY=0;
                        io.x=(int)dX;
                        io.y=(int)dY;
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    ActivityMain.reCalculatePanelHeight(-1);
                    // The final position is written to the database only on release, not on each
                    // move step.
                    controller.updateMqttUploaderViewerPosition(io.ID, getX(),getY());
                    long clickDuration = Calendar.getInstance().getTimeInMillis()-startClickTime;
                    isPushed =false;
                    // Measured from the press, so a drag longer than 300 ms ends without opening
                    // the dialog.
                    if(clickDuration < MAX_CLICK_DURATION) {
                        //click event has occurred
                        new Class_IO_settings(context_).showDialogUbidotsUploader(this);
                    }
                    break;
            }
            // Stops the panel scroll container from taking over the gesture while the widget is
            // handled.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Hidden widgets ignore touches outside edit mode; visible ones swap to the pushed image
        // while pressed.
        if (!isHidden )
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    isPushed=true;
                    buttonValue=1;
                    setWidgetBackground();
                    break;
                case MotionEvent.ACTION_UP:
                    double x= event.getX();
                    double y= event.getY();

                    // The dialog opens only if the finger is lifted inside the view bounds, so
                    // sliding off cancels it.
                    if (x>0 & x<getWidth() & y>0 & y<getHeight()) {
                        showInfoDialog();
                    }
                    isPushed=false;
                    buttonValue=0;
                    setWidgetBackground();
                    break;
            }
        }
        return super.onTouchEvent(event);
    }


    /**
     * Shows the target server's name, or an error text when setSettings found none, and lists the
     * items that have a pin configured; outside touches are ignored, so it closes through the back
     * image.
     */
    private void showInfoDialog()
    {
        final Dialog  dialog = new Dialog(context_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_string_list_selector);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        TextView TV_title= dialog.findViewById(R.id.TV_title);
        ListView listView= dialog.findViewById(R.id.LV_list);
        TextView TV_info= dialog.findViewById(R.id.TV_info);
        TV_title.setText(res.getString(R.string.thingspeal_uploader));
        TV_info.setVisibility(View.VISIBLE);
        if (currentServer != null) TV_info.setText(currentServer.name);
        else TV_info.setText(res.getString(R.string.public_server_error));
        ImageView IV_back=  dialog.findViewById(R.id.IV_back);
        IV_back.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_back.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {dialog.dismiss(); } });

        ArrayList<ClassComponentMqttUploaderItem> itemList=new ArrayList<>();
        for (int i=0;i< io.variableList.size();i++ ) {
            ClassComponentMqttUploaderItem item =  io.variableList.get(i);
            if (item.pinMode>=0) itemList.add(item);
             }
        // ArrayAdapter shows each item using its toString text.
        listView.setAdapter(new ArrayAdapter<>(context_, android.R.layout.simple_list_item_1, itemList));
        dialog.show();
    }


    /**
     * Uploads one round of values: items with a negative pinMode are skipped, and values that are
     * missing, unchanged while uploadIfChanged is 1, or outside the min/max range are not sent.
     */
    private void sendCommand()
    {
        ClassServer server =ActivityMain.getServerByID(io.serverID);
        if (server==null) return;
        // The server's wait flag is held true for the whole batch and then restored, so its
        // earlier value is kept rather than reset to false.
        boolean savedValue=server.wait;
        server.wait=true;

        for (int i=0;i<io.variableList.size();i++ )
        {

            ClassComponentMqttUploaderItem mItem=  io.variableList.get(i);
            if (mItem.pinMode>=0)
            {
                double sValue=ActivityMain.getPinValue(mItem.pinMode,mItem.pin,  mItem.serverID,-1,0);
                // A missing reading skips the item without touching lastValue, so it is tried
                // again on the next round.
                if (sValue==ActivityMain.noNumerialValue) continue; // if not connected avoid sending value
                // Rounding happens before the change and range checks, so a change below the
                // item's decimal places does not count as a change.
                sValue= PublicVoids.round(sValue, mItem.decimal);


                // if the value didnt change the last time resend it only if that option is not selected
                boolean send=true;
                // lastValue is only updated after a send, so the change check compares against the
                // last value actually uploaded, not one dropped by the range filter.
                if (mItem.uploadIfChanged==1)
                    if (mItem.lastValue==sValue) send=false;
                // if there is filter on min max values
                if (mItem.rangeFilter)
                    if (sValue>mItem.maxValue || sValue<mItem.minValue ) send=false;

                //====================
                if (send)
                {
                    // Command code 200 carries variablePin and the rounded value, and goes to
                    // io.serverID rather than the item's own serverID used for reading.
                    ClassCommandMini cm =new ClassCommandMini(io.serverID, 200, mItem.variablePin, sValue,0,0,0);
                    ActivityMain.sendCommandToServer(cm);
                    //====================
                    mItem.lastValue=sValue;
                }
            }
        }
        //====================
        server.wait=savedValue;
        // The interval restarts here even if no value was sent; the early return for a missing
        // server skips this, so lifePulse tries again on its next call.
        lastSendTime=System.currentTimeMillis();
    }
    /**
     * Starts at 0, so the first lifePulse after creation uploads at once.
     */
    long lastSendTime=0;
    //==========================
    //-------------------------------------------------------------------------------------
    public int getDatabaseID() {
        return io.ID;
    }
    public int getType() {
        return 34000;
    }

    /**
     * Swaps between the normal and pushed images only when the state changed since the last call,
     * then reapplies the disable alpha to the new drawable.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void setWidgetBackground()
    {
        Drawable drawable=null;
        imageState=0;
        if (isPushed ) imageState=1;

        if (imageState==imageState_old) return;
        if (imageState==1)
        {
            // Built-in images are mutated so that the alpha set later affects only this widget's
            // copy, not other users of the same resource.
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON) drawable=getResources().getDrawable(ClassImages.buttons[imgResourseID][2]).mutate();
            else drawable=controller.getButtonDrawableResized(io.imagesID,DX,DY,1);
            if (drawable!=null)
                    {setBackground(drawable); }
        }
        else
        {
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON) drawable=getResources().getDrawable(ClassImages.buttons[imgResourseID][1]).mutate();
            else drawable=controller.getButtonDrawableResized(io.imagesID,DX,DY,0);
            {setBackground(drawable);}
        }

        setWidgetBackgroundAlpha();
        imageState_old=imageState;
    }

    private void setWidgetBackgroundAlpha() {
        if (getBackground()!=null)
        {
            // Disabled widgets are drawn at about 60% opacity (155 of 255).
            if (isDisabled) getBackground().setAlpha(155);
            else getBackground().setAlpha(255);
        }
    }

    /**
     * Each call first refreshes isDisabled by comparing the live disable pin value with
     * disabledPinValue, then uploads only if the widget is enabled and more than upoloadTime ms
     * have passed since the last send.
     */
    public void lifePulse() {
        //==================
        if (io.disabledPinMode >=0){ disabledValue=ActivityMain.getPinValue(io.disabledPinMode,io.disabledPin,io.disabledServerID,-1,0);
            if (disabledValue==io.disabledPinValue) isDisabled=true;else isDisabled=false;
        } else isDisabled=false;
        // The alpha and redraw are refreshed only when the raw pin value changes, not on every
        // pulse.
        if (disabledValueOld !=disabledValue ) { disabledValueOld = disabledValue; setWidgetBackgroundAlpha(); invalidate();  }
        //==================
        if (isDisabled) return;
        // E.g. with an upoloadTime of 5000 and a last send at t=10000, the next upload happens on
        // the first pulse after t=15000.
        if (System.currentTimeMillis()- lastSendTime >io.upoloadTime ) sendCommand();
    }

    @Override
    public void onConnect() {
        initInfoCommandList();
    }

    /**
     * Falls back to the same disable rule as setSettings and releases the button value; the
     * background image is not reloaded here.
     */
    @Override
    public void onDisconnect(int serverID) {
        //====================
        if (io.disabledPinMode >=0)  if (io.disabledPinValue==0) {isDisabled=true;} else {isDisabled=false;}
        else isDisabled=false;
        //==================
        buttonValue=0;
        invalidate();
    }

    private void initInfoCommandList() {
        infoCommandListDisable.clear();

    }
    //--------
    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {return null;}

    public void  initPaints() {
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth) );
        paint = new Paint() ;
        paint.setAntiAlias(true);
    }

    /**
     * Copies this widget into another panel and database and returns a view for the copy, or null
     * if cloning fails or the insert returns no positive ID.
     */
    @Override
    public View cloneOfWidget(ClassDatabase database,int panelID, int newServerID, int oldServerID) {
        try {
            ClassComponentMqttUploader child= (ClassComponentMqttUploader) io.clone();
            child.panelID = panelID;
            // Server IDs are remapped only when both IDs are positive and differ; items reading
            // from other servers keep theirs, and child.serverID is left unchanged.
            if ((newServerID!=oldServerID) & (newServerID>0) & (oldServerID>0) )
            {
                if (child.disabledServerID==oldServerID) child.disabledServerID=newServerID;
                if (child.variableList!=null) for (int i=0;i<child.variableList.size();i++) {ClassComponentMqttUploaderItem item=child.variableList.get(i); if (item.serverID==oldServerID) item.serverID=newServerID; }
            }
            //-------
            if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON) child.bmpList = controller.getButtonImages(io.imagesID);
            // Custom button images are loaded into bmpList just before the insert so they are
            // stored with the copy, then recycled right after to free the bitmaps.
            long ID =database.insertMqttUploader(child,null);
            //----------
            if (child.bmpList != null) {
                for (int i = 0; i < child.bmpList.size(); i++) {
                    Bitmap bmp = child.bmpList.get(i);
                    if (bmp != null) if (!bmp.isRecycled()) bmp.recycle();
                }
                child.bmpList = null;
            }
            if (ID>0) {
                child.ID=(int)ID;
                return new CustomView_ubidotsUploader(context_, child);
            }
        } catch (CloneNotSupportedException e1) {  }
        return null;
    }


    public void onDelete() {
         controller.deleteMqttUploader(io.ID,io.imagesID);
        ((RelativeLayout) this.getParent()).removeView(this);
    }


    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Hidden widgets draw nothing outside edit mode, though lifePulse still uploads for them.
        if (isHidden & !ActivityMain.editMode) { return; }
        super.onDraw(canvas);
        // is edit mode selection
        if (ActivityMain.editMode)
        {
            // The selection is tracked by child index within the parent, so the frame is red for
            // the selected widget and white otherwise.
            int index=((RelativeLayout)getParent()).indexOfChild(this);

            if ( ActivityMain.selectedView==index ) paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            canvas.drawLine(getWidth()-1, 0, getWidth()-1,getHeight()-1, paintFrame);
            canvas.drawLine(0, getHeight()-1, getWidth()-1,getHeight()-1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
        }
    }

    //-------------------------------------------------------------------------------------

    public void showSettingsWindow() {

        new Class_IO_settings(context_).showDialogUbidotsUploader(this);
    }

    //-------------------------------------------------------------------------------------
    @Override
    public int getServerID()
    {
        // The disable server is reported as this widget's server, and it is also the only server
        // that clearServer reacts to.
        return io.disabledServerID;
    }
    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }
    /**
     * Updates the in-memory order and stores it through the given database.
     */
    public void setViewOrder(int viewOrder, ClassDatabase controller) {
        this.io.viewOrder = viewOrder;
        controller.updateMqttUploader_viewOrder(io.ID, io.viewOrder);
    }


    //-------------------------------------------------------------------------------------
    @Override
    public boolean clearServer(int serverID, int mode) {
        boolean reload = false;

        // Only the disable server is handled here. With mode 0 the widget stays and its server ID
        // is cleared. With any other mode the widget is deleted and true is returned so the panel
        // reloads.
        if (serverID == io.disabledServerID) //   disabled Server
        {
            io.disabledServerID = -1;
            controller.clearMqttUploaderServerID(io.ID);
            if (mode == 0) {
                controller.clearMqttUploaderServerID(io.ID);
            } else {
                controller.deleteMqttUploader(io.ID, io.imagesID);
                onDelete();
                reload = true;
            }
        }
        return reload;
    }

    @Override
    public void saveToPanel(ClassDatabase database) {
        // The same image handling as in cloneOfWidget: bitmaps are attached only for the insert
        // and recycled afterwards.
        if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON) io.bmpList = controller.getButtonImages(io.imagesID);
        //----------
        database.insertMqttUploader(io, null);
        if (io.bmpList != null) {
            for (int i = 0; i < io.bmpList.size(); i++) {
                Bitmap bmp = io.bmpList.get(i);
                if (bmp != null) if (!bmp.isRecycled()) bmp.recycle();
            }
            io.bmpList = null;
        }


    }

    @Override
    public void onClick(View v) {
    }
}
