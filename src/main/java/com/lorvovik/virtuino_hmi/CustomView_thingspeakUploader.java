/*
 * Shows a panel widget that, on each lifePulse call, reads the pin values of its field items and
 * sends them to the server given by io.serverID once more than io.upoloadTime milliseconds have
 * passed since the last send. A separate disable pin, read from io.disabledServerID, can halt
 * uploading and dims the background. In edit mode the view is dragged on a grid and a short tap
 * opens its settings. In view mode a tap inside the view opens a read-only list of the active
 * fields. setSettings derives all runtime state from io and must run again after io changes.
 * Position, order and images are persisted through ClassDatabase.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_thingspeakUploader extends CustomView_base implements View.OnClickListener {
    /**
     * Milliseconds between an edit-mode touch down and up below which the release counts as a tap
     * that opens settings rather than the end of a drag.
     */
    private static final int MAX_CLICK_DURATION = 300;
    /**
     * x0 and y0 hold the touch point inside the view at ACTION_DOWN; dX and dY hold the
     * grid-snapped position computed while dragging.
     */
    private float dX, dY, x0, y0;
    Paint paintFrame;
    private Paint paint;
    public ClassComponentThingspeakUploader io;
    /**
     * Chooses the pushed image in setWidgetBackground while a finger is down.
     */
    boolean isPushed = false;
    private Context context_;

    long lastDownButtonTime = 0;
    int servertype = 0;

    int disableServerType = 0;
    boolean isDisabled = false;
    boolean isHidden = false;
    /**
     * disabledValueOld starts at -1 so the first lifePulse sees a change from disabledValue 0 and
     * sets the background alpha once.
     */
    double disabledValueOld = -1, disabledValue = 0;
    /**
     * Widget size, at least 10 px each way, used to scale custom button images.
     */
    int DX = 0, DY = 0;
    ClassDatabase controller;
    /**
     * imageState is 1 while pushed and 0 otherwise; imageState_old lets setWidgetBackground skip
     * work when nothing changed, and -1 forces a redraw.
     */
    int imageState = 0, imageState_old = -1;
    int imgResourseID = 0;
    ArrayList<ClassCommandMini> infoCommandListDisable = new ArrayList<>();
    Resources res;
    /**
     * Looked up in setSettings only to show its name in the info dialog.
     */
    ClassServer currentServer = null;
    /**
     * Time of the last upload pass in milliseconds; 0 makes the first lifePulse upload at once.
     */
    long lastSendTime = 0;
    //  *************************
    //  GENERAL METHODS
    //  *************************
    public CustomView_thingspeakUploader(final Context context, final ClassComponentThingspeakUploader button) {
        // Paints and controller are set up before setSettings, because setSettings reads the
        // database and builds the background.
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        io = button;
        context_ = context;
        controller = ActivityMain.controller;
        res = getResources();
        this.setX(io.x);
        this.setY(io.y);
        initPaints();
        setSettings();
    }

    private void initInfoCommandList()
    {
        infoCommandListDisable.clear();
    }
    private void sendCommand()
    {
       // A missing server ends the call before lastSendTime is updated.
       ClassServer myServer = ActivityMain.getServerByID(io.serverID);

        if(myServer==null)return;
        // The server's wait flag is raised for the whole loop and put back to its earlier value
        // afterwards, not simply cleared.
        boolean wait=myServer.wait;
        myServer.wait=true;
        for (int j = 0; j < io.fieldsList.size(); j++) {

            ClassComponentThingspeakUploaderItem myItem = io.fieldsList.get(j);
            // Items with a negative pinMode are unused slots and are neither sent nor shown in the
            // dialog.
            if(myItem.pinMode<0)continue;
            Log.e("error","===================item"+myItem.description);
            double pinValue = ActivityMain.getPinValue(myItem.pinMode, myItem.pin, myItem.serverID, -1, 0);

            // 1.65656e-10 marks a pin without a value
            if(pinValue == ActivityMain.noNumerialValue)continue;
            // Rounding happens before the change test, so with decimal 1 readings 21.54 and 21.46
            // both become 21.5 and count as unchanged.
            pinValue=PublicVoids.round(pinValue,myItem.decimal);
            Log.e("error","===================pinValue"+pinValue);
            //   noSend when value of the pin is the same OR value is out of range
            boolean noSend=(myItem.uploadIfChanged==1 & myItem.lastValue==pinValue) | (myItem.rangeFilter && (myItem.maxValue!=0 || myItem.minValue!=0) && (pinValue>myItem.maxValue || pinValue<myItem.minValue));
            if(!noSend)
            {
                int item_pinMode=-1;
                // The command's pin mode depends on the server type: 4, 3, 0 and 9 map to 100,
                // 1010, 1001 and 300; any other type leaves -1 and nothing is sent.
                switch (myServer.type){
                    case 4: item_pinMode=100; break;
                    case 3:item_pinMode=1010;
                    break;
                    case 0:item_pinMode=1001;
                        break;
                    case 9:
                        item_pinMode=300;
                }
                Log.e("error","===================io.serverID="+io.serverID);
                Log.e("error","===================myServer.type="+myServer.type);
                Log.e("error","===================serverPinMode="+item_pinMode);
                Log.e("error","===================item.fieldID="+myItem.fieldID);
                // One command per item, carrying the item's fieldID and rounded value to the
                // widget's server.
                if(item_pinMode!=-1) ActivityMain.sendCommandToServer(new ClassCommandMini(io.serverID,item_pinMode,myItem.fieldID,pinValue,0,0,0));
                // lastValue is updated even when the server type produced no command, so the
                // change filter still advances.
                myItem.lastValue=pinValue;
            }
        }
            myServer.wait=wait;
            lastSendTime=System.currentTimeMillis();

    }

    private void setWidgetBackground() {

        // Picks the pushed image while isPushed is set, else the normal image; the early return
        // avoids reloading a drawable on every touch event.
        imageState = 0;
        if (isPushed) {
            imageState = 1;
        }
        if (imageState == imageState_old) return;
        Drawable drawable = null;
        if (imageState == 1) {
            // Built-in sets use column 2 of the image table for pushed and column 1 for released;
            // custom images come from the database scaled to DX by DY with state 1 or 0.
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON)
                drawable = getResources().getDrawable(ClassImages.thingspeakUploaderButtons[imgResourseID][2]).mutate();
            else drawable = controller.getButtonDrawableResized(io.imagesID, DX, DY, 1);
            if (drawable != null) this.setBackground(drawable);
        } else {
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON)
                drawable = getResources().getDrawable(ClassImages.thingspeakUploaderButtons[imgResourseID][1]).mutate();
            else drawable = controller.getButtonDrawableResized(io.imagesID, DX, DY, 0);
            this.setBackground(drawable);
        }
        // Alpha 155 dims the image while the widget is disabled, 255 restores it.
        if (this.getBackground() != null) {
            if (isDisabled) this.getBackground().setAlpha(155);
            else this.getBackground().setAlpha(255);
        }
        imageState_old = imageState;
    }

    private void setWidgetBackgroundAlpha() {

        if (this.getBackground() != null) {
            if (isDisabled) this.getBackground().setAlpha(155);
            else this.getBackground().setAlpha(255);
        }
    }

    private void showInfoDialog() {
        // The dialog only shows data: the back icon closes it and a tap on a row does nothing.
        final Dialog dialog = new Dialog(context_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_string_list_selector);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        TextView TV_title = (TextView) dialog.findViewById(R.id.TV_title);
        ListView LV_list = (ListView) dialog.findViewById(R.id.LV_list);
        TextView TV_info = (TextView) dialog.findViewById(R.id.TV_info);
        TV_title.setText(res.getString(R.string.thingspeal_uploader));

        TV_info.setVisibility(VISIBLE);
        // Shows the upload server's name, or an error text when setSettings found no server for
        // io.serverID.
        if(currentServer!=null)
        {
            TV_info.setText(currentServer.name);
        }else TV_info.setText(res.getString(R.string.public_server_error) );
        ImageView IV_back = (ImageView) dialog.findViewById(R.id.IV_back);
        IV_back.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Lists only the items with pinMode of 0 or more, the same ones sendCommand considers.
        ArrayList<ClassComponentThingspeakUploaderItem> list = new ArrayList<>();
        for (int i = 0; i < io.fieldsList.size(); i++) {
            ClassComponentThingspeakUploaderItem item = io.fieldsList.get(i);
            if(item.pinMode>=0)list.add(item);
        }
        ListAdapterThingspeakField adapter = new ListAdapterThingspeakField(context_, controller, list);
        adapter.userMode=true;
        LV_list.setAdapter(adapter);
        LV_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

            }
        });
        dialog.show();
    }
    //  *************************
    //  CONTROLLER METHODS
    //  *************************
    @Override
    public boolean clearServer(int serverID, int mode) {
        // Only a match on the disable server counts. Mode 0 keeps the widget with that server
        // cleared and returns false. Any other mode deletes the widget and returns true.
        if (serverID == io.disabledServerID) {
            // Only the disable server is cleared here; io.serverID and the field items' servers
            // are left as they are.
            io.disabledServerID = -1;
            controller.clearThingspeakUploaderServerID(io.ID);  //update database
            if (mode == 0) {
                controller.clearThingspeakUploaderServerID(io.ID);  //update database
                return false;
            } else
            {
                controller.deleteThingspeakUploader(io.ID, io.imagesID);
                // onDelete deletes the database row again and removes this view from its parent
                // layout.
                onDelete();
                return true;
            }
        }

        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase dbController, int panelID, int newServerID, int oldServerID) {
        CustomView_thingspeakUploader newCustomView = null;
        try {
            // The widget copy is placed on panelID and saved as a new row; a
            // CloneNotSupportedException makes the method return null.
            ClassComponentThingspeakUploader newWidget = (ClassComponentThingspeakUploader) io.clone();
            newWidget.panelID = panelID;
            // The clone gets a copy of each original field item, with its settings. The server remap
            // below works on these copies.
            newWidget.fieldsList=new ArrayList<>();
            for (int j = 0; j < io.fieldsList.size(); j++) {
                newWidget.fieldsList.add((ClassComponentThingspeakUploaderItem) io.fieldsList.get(j).clone());
            }
            // Server IDs are remapped only when both are positive and differ, on the disable
            // server and on every field item that used the old server.
            if (newServerID > 0 && oldServerID > 0 & newServerID != oldServerID) {
                if (newWidget.disabledServerID == oldServerID) newWidget.disabledServerID = newServerID;
                if (newWidget.fieldsList != null) {
                    for (int j = 0; j < newWidget.fieldsList.size(); j++) {

                        ClassComponentThingspeakUploaderItem myItem = newWidget.fieldsList.get(j);
                        if (myItem.serverID == oldServerID)
                            myItem.serverID = newServerID;
                    }
                }
            }
            // Custom images are loaded into bmpList so the insert can store them, then recycled
            // and dropped to free bitmap memory.
            if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON)
                newWidget.bmpList = controller.getButtonImages(io.imagesID);   //get bitmaps
            long newWidgetID = dbController.insertThingspeakUploader(newWidget);
            /* release bitmap -Memory*/
            if (newWidget.bmpList != null) {
                for (int i = 0; i < newWidget.bmpList.size(); i++) {
                    Bitmap currentBmp = newWidget.bmpList.get(i);
                    if (currentBmp != null) {
                        if (!currentBmp.isRecycled()) currentBmp.recycle();
                    }
                }
                newWidget.bmpList = null;
            }
            /* release bitmap -Memory*/
            if (newWidgetID > 0) {
                // A new view is built only when the insert returned a positive row ID; otherwise
                // null is returned.
                newWidget.ID = (int) newWidgetID;
                newCustomView = new CustomView_thingspeakUploader(context_, newWidget);
            }
        } catch (CloneNotSupportedException ignored) {
        }
        return newCustomView;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        // Returns null, so the widget asks the server for nothing; its pin values are read in
        // lifePulse and sendCommand.
        return null;
    }

    @Override
    public int getServerID() {
        // Reports the disable server as the widget's server, the same ID clearServer matches.
        return io.disabledServerID;
    }

    @Override
    public int getType() {
        return 33000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    public void initPaints() {
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        // The frame paint is white by default; onDraw makes it red for the selected view in edit
        // mode.
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));

        paint = new Paint();
        paint.setAntiAlias(true);

    }



    @Override
    public void lifePulse() {
        // The widget is disabled only while the disable pin reads exactly io.disabledPinValue; a
        // negative disabledPinMode never disables it.
        if (io.disabledPinMode >= 0) {
            disabledValue = ActivityMain.getPinValue(io.disabledPinMode, io.disabledPin, io.disabledServerID, -1, 0);
            if (disabledValue == io.disabledPinValue) {
                isDisabled = true;
            } else {
                isDisabled = false;
            }
        } else {
            isDisabled = false;
        }
        // Alpha is updated only when the disable pin value changes, not on every pulse.
        if (disabledValueOld != disabledValue) {
            disabledValueOld = disabledValue;
            setWidgetBackgroundAlpha();
        }

        // Example: with upoloadTime 15000 and the last send 16000 ms ago, the difference exceeds
        // 15000 and sendCommand runs.
        if(!isDisabled && (System.currentTimeMillis()-lastSendTime)>io.upoloadTime)
        {
            Log.e("error","=======================upload");
            sendCommand();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConnect() {
        initInfoCommandList();

    }

    @Override
    public void onDelete() {
        controller.deleteThingspeakUploader(io.ID, io.imagesID);
        ((RelativeLayout) getParent()).removeView(this);   //delete Button from designer
    }

    @Override
    public void onDisconnect(int serverID) {
        // While disconnected the disable pin is taken as reading 0, so the widget is disabled
        // exactly when the disabling value is 0.
        if (io.disabledPinMode >= 0) {
            if (io.disabledPinValue == 0) {
                isDisabled = true;
            } else {
                isDisabled = false;
            }
        } else {
            isDisabled = false;
        }
        invalidate();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Outside edit mode a hidden widget skips super.onDraw and all overlays.
        if (isHidden & !ActivityMain.editMode) {
            return;
        }

        super.onDraw(canvas);
        //   Draw the no-server bitmap on the button if it has no server
        if (io.serverID < 1) {
            // Drawn when io.serverID is below 1, marking a widget with no upload server.
            canvas.drawBitmap(ActivityMain.noServerBitmap, 0, 0, paint);
        }

        //  Draw Frame around Widget  , the frame show only on ActivityMain.edit_mode
        if (ActivityMain.editMode) {
            // The selected view is compared by its index in the parent layout.
            int currentViewIndex = ((RelativeLayout) getParent()).indexOfChild(this);
            if (ActivityMain.selectedView == currentViewIndex)
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            // Right and bottom edges are drawn at width-1 and height-1 so the frame stays inside
            // the view.
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
        }
    }


    //   TOUCH EVENTS
    long startClickTime=0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //  MOVE BUTTON ON EDIT MODE
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down time starts both the tap test on ACTION_UP and the move delay on
                    // ACTION_MOVE.
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!isPushed) isPushed = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the panel height is recalculated and the new position is saved,
                    // even after a plain tap.
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateThingspeakUploaderViewerPosition(io.ID, getX(), getY());
                    long clickDuration = Calendar.getInstance().getTimeInMillis()- startClickTime;
                    isPushed = false;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        // OPEN THE BUTTON SETTINGS WINDOW
                        Class_IO_settings settings = new Class_IO_settings(context_);
                        settings.showDialogThingspeakUploader(this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    long diff=Calendar.getInstance().getTimeInMillis()- startClickTime;
                    if(diff>startMoveDelay) {
                        // New position is the view's current position plus the finger's offset
                        // from the down point.
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        // Snaps down to the grid: with gridSize 10, getX 40, event x 27 and x0 5,
                        // dX is 62 and becomes 60.
                        dX = ((int) (dX / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        dY = ((int) (dY / ActivityMain.gridSize)) * ActivityMain.gridSize;

                        if (dX < 0) dX = 0;
                        // Keeps the right edge inside the parent; left and top clamp at 0, and the
                        // bottom is left unbounded.
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = (((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        io.x=(int) dX;
                        io.y=(int) dY;
                        // io.x and io.y change during the drag, and a zero-duration animation
                        // moves the view at once.
                        animate().x(dX).y(dY).setDuration(0).start();
                        }
                    break;
            }
            // Stops the panel scroll view from taking over the gesture, so drags move the widget
            // instead of scrolling.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }

        //VIEW ONLY:
        //  CHANGE COLOR ON BUTTON PRESSED   :   ActionDOWN & ActionUP
        if (!isHidden) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPushed = true;

                    setWidgetBackground();//change the color if pressed

                    break;

                case MotionEvent.ACTION_UP:
                    double x = event.getX();
                    double y = event.getY();
                    // Counts only a release strictly inside the view, so moving the finger off
                    // before lifting opens no dialog.
                    boolean isInside = (x > 0 & x < getWidth()) & (y > 0 & y < getHeight());
                    if (isInside) {
                        showInfoDialog();
                    }
                    isPushed = false;
                    setWidgetBackground();//change the color if released
                    break;
            }
        }
        ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);

        return true;
    }

    @Override
    public void saveToPanel(ClassDatabase dbController) {
        // Same bitmap load, insert and recycle as cloneOfWidget, but io itself is inserted with
        // its current panel and servers.
        if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON)
            io.bmpList = controller.getButtonImages(io.imagesID);   //get bitmaps
        dbController.insertThingspeakUploader(io);
        /* release bitmap -Memory*/
        if (io.bmpList != null) {
            for (int i = 0; i < io.bmpList.size(); i++) {
                Bitmap currentBmp = io.bmpList.get(i);
                if (currentBmp != null) {
                    if (!currentBmp.isRecycled()) currentBmp.recycle();
                }
            }
            io.bmpList = null;
        }
        /* release bitmap -Memory END*/
    }

    @Override
    public void setSettings() {
        this.setX(io.x);
        this.setY(io.y);
        // DX and DY keep the 10 px minimum for image scaling, while the layout uses the larger of
        // these and the app minimum view size.
        DX = io.sizeX;
        if (DX < 10) DX = 10;
        DY = io.sizeY;
        if (DY < 10) DY = 10;
        int dx = DX, dy = DY;
        if (dx < ActivityMain.minViewDX) dx = ActivityMain.minViewDX;
        if (dy < ActivityMain.minViewDY) dy = ActivityMain.minViewDY;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dx, dy);
        this.setLayoutParams(lp);
        disableServerType=controller.getServerType(io.disabledServerID);
        currentServer= controller.getOneServer(io.serverID);
        initInfoCommandList();

        // Starts in the disconnected state, disabled exactly when the disabling value is 0, until
        // lifePulse reads the pin.
        if (io.disabledPinMode >= 0) {
            if (io.disabledPinValue == 0) {
                isDisabled = true;
            } else {
                isDisabled = false;
            }
        } else {
            isDisabled = false;
        }
        for (int j = 0; j < io.fieldsList.size(); j++) {
            ClassComponentThingspeakUploaderItem myItem = io.fieldsList.get(j);
            // A range filter applies only when maxValue differs from minValue; minValue 0 and
            // maxValue 0 turn it off.
            if((myItem.maxValue-myItem.minValue)==0)myItem.rangeFilter=false;
            else myItem.rangeFilter=true;
        }

        // A hidden widget draws nothing and ignores taps outside edit mode.
        if (io.alwaysHide == 1) isHidden = true;
        else isHidden = false;
        if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON)
            imgResourseID = ClassImages.getImageSetIndexFromID(io.imagesDefaultID,ClassImages.thingspeakUploaderButtons);
        // Resetting imageState_old forces setWidgetBackground to reload the image after settings
        // change.
        imageState_old = -1;
        setWidgetBackground();
    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase dbController) {
        io.viewOrder = viewOrder;
        dbController.updateThingspeakUploader_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings settings = new Class_IO_settings(context_);
        settings.showDialogThingspeakUploader(this);
    }



}
