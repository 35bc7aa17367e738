/*
 * Shows a group of image buttons, stacked vertically or laid out in a row, and lets the user pick
 * one of them to drive server pins. setSettings loads the item records from ClassDatabase, builds
 * each item's bitmaps and pixel position, sizes the view and prepares the polling command list.
 * lifePulse reads pin values back to decide which button is lit and whether the widget is disabled
 * or hidden. onTouchEvent either drags and configures the widget in edit mode or hit-tests a press
 * and calls sendCommand. buttonsList, the two position lists, buttonsCount and selectedButton are
 * shared by all of these, so setSettings must run before drawing or touch handling.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_buttonGroup extends CustomView_base implements  View.OnClickListener {
    public ClassComponentButtonGroup io;
    private Context context_;

    /**
     * Target position while dragging in edit mode, already snapped to the grid.
     */
    private float dX, dY;
    /**
     * Touch-down point inside the view, subtracted on each move so the widget keeps the same
     * offset under the finger.
     */
    private float x0, y0;
    private Paint paint;

    Paint paintFrame;

    int buttonWidth,buttonHeight;
    /**
     * True while a finger is down; lifePulse skips its update then, so pin values read back from
     * the server cannot overwrite the button just pressed.
     */
    boolean isPushed = false;

    boolean drawFrame = false;
    int servertype = 0;

    // ********* disabled ****
    boolean isDisabled =false;
    /**
     * Last disabled-pin value seen, so lifePulse only changes visibility and alpha when that value
     * changes.
     */
    double disabledValueOld=0;
    double disabledValue=0;

    /**
     * Read commands handed to the poller by getInfoCommandList; rebuilt by initInfoCommandList.
     */
    ArrayList<ClassCommandMini> infoCommandList=new ArrayList<ClassCommandMini>();
    /**
     * Polling interval from io.refreshTime; -2000 makes the list go out once and then switch to
     * -1000, which stops polling.
     */
    long widgetRefreshTime=0;
    long nextRefreshTime=0;
    /**
     * Parallel lists holding the top-left pixel of each button, indexed like buttonsList and
     * filled by setSettings.
     */
    ArrayList<Float>buttonsPositionY=new ArrayList<>();
    ArrayList<Float>buttonsPositionX=new ArrayList<>();
    int buttonsCount=2;
    /**
     * Index of the lit button, or -1 when no pin value matches any button's ON value.
     */
    int selectedButton=0;
    ArrayList<ClassButtonGroupActionItem>buttonsList=new ArrayList<>();


    // **********************************************
    long startClickTime;
    private static final int MAX_CLICK_DURATION = 300;  // clicks shorter than this open the settings dialog in edit mode


    Resources res;
    Bitmap bitmap_no_server;
    ClassDatabase controller;

    public CustomView_buttonGroup(Context context, ClassComponentButtonGroup io) {
        super(context);
        this.setClickable(true);
        this.setOnClickListener(this);
        this.io = io;
        this.context_=context;
        controller=new ClassDatabase(context_);
        res = getResources();
        setX(io.x);
        setY(io.y);
        try {
            // If decoding fails here the icon stays null, and setSettings only rescales a non-null
            // icon, so the no-server symbol is never drawn for this view.
            bitmap_no_server               = BitmapFactory.decodeResource(res, R.drawable.icon_server_error);
        } catch (java.lang.OutOfMemoryError e) {
            bitmap_no_server=null;
        }
        setSettings();
    }

    /**
     * Returns the first button whose horizontal span holds x, using strict bounds, so a touch
     * exactly on an edge or in the gap between buttons gives -1 and sends nothing.
     */
    private int getHorizontalSelectedButtonByClick(float x) {
        for(int i=0;i<buttonsCount;i++) {
            if (x > buttonsPositionX.get(i) & x < buttonsPositionX.get(i) + buttonWidth) return i;

        }
        return -1;
    }

    /**
     * Vertical counterpart of the horizontal hit test: only y is compared, and each button spans
     * buttonHeight pixels from its stored top.
     */
    private int getSelectedButtonByClick(float y) {
        for(int i=0;i<buttonsCount;i++) {
            if (y > buttonsPositionY.get(i) & y < buttonsPositionY.get(i) + buttonHeight) return i;

        }
        return -1;
    }

    /**
     * Builds the read requests. For a group on one pin the group's own pin is read; otherwise one
     * request per item, but if any item uses a server other than the first item's the list is
     * emptied and nothing is polled. buttonsList.get(0) relies on setSettings keeping at least one
     * item.
     */
    private void initInfoCommandList() {
        infoCommandList.clear();
        if (io.serverType!=0){
            ClassButtonGroupActionItem item=buttonsList.get(0);
            infoCommandList.add(new ClassCommandMini(item.serverID, item.pinMode,item.pin, 1, item.unitID,item.registerFormat,item.functionID));
            int serverID=item.serverID;
            for (int i=1;i<buttonsCount;i++){
                if (buttonsList.get(i).serverID!=serverID) {
                    {
                        infoCommandList.clear();
                        break;
                    }
                }
                item=buttonsList.get(i);
                    // When the group's pin mode is 1010 or 1011, items after the first are not
                    // added.
                    if (io.pinMode==1011||io.pinMode==1010)continue;
                infoCommandList.add(new ClassCommandMini(item.serverID, item.pinMode,item.pin, 1, item.unitID,item.registerFormat,item.functionID));


            }
        }
        else {
            if (io.pinMode==1011||io.pinMode==1010)return;
            infoCommandList.add(new ClassCommandMini(io.serverID,io.pinMode, io.pin, 1, io.unitID, io.registerFormat,io.functionID));
        }


    }

    /**
     * With serverType 0 the selected button's valueON is written to the single group pin;
     * otherwise every item's own pin is written, valueON for the selected one and valueOFF for the
     * rest, so the other buttons read back as off.
     */
    private void sendCommand() {
        if (selectedButton>=0 & selectedButton<buttonsCount){
            double value  = buttonsList.get(selectedButton).valueON;
            if (io.serverType==0){
                ActivityMain.sendCommandToServer(new ClassCommandMini(io.serverID, io.pinMode,io.pin, value,  io.unitID, io.registerFormat,io.functionID));
            }
            else {
                for (int i=0;i<buttonsCount;i++){
                    ClassButtonGroupActionItem item=buttonsList.get(i);
                    if (i==selectedButton)//****** sent ON command to pins
                        ActivityMain.sendCommandToServer(new ClassCommandMini(item.serverID, item.pinMode,item.pin, item.valueON,  item.unitID, item.registerFormat,item.functionID));
                    else //***** sent off command to pins
                        ActivityMain.sendCommandToServer(new ClassCommandMini(item.serverID, item.pinMode,item.pin, item.valueOFF,  item.unitID, item.registerFormat,item.functionID));
                }
            }
        }
    }

    private void setWidgetBackgroundAlpha(){
        if (this.getBackground()!=null)  {
            if (isDisabled) this.getBackground().setAlpha(ActivityMain.disabledAlpha);
            else this.getBackground().setAlpha(255);
        }
    }


////*************** Initialization *******************************///////////////////////////////

    @Override
    public boolean clearServer(int serverID, int deleteObject) {
        // Returns true only when the widget itself was deleted, so the caller knows the view is
        // gone from its parent.
        if(serverID==io.serverID){
            io.serverID=-1;
            if (deleteObject==0){
               //remove server id from object only
                controller.clearButtonGroupServerID(io.ID);
                return false;
            }
            else {//delete object
                controller.deleteButtonGroup(io.ID,buttonsList);
                onDelete();
                return true;
            }
        }
        else return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase controller, int panelID, int newServerID, int oldServerID) {
        try {
            ClassComponentButtonGroup newObject=(ClassComponentButtonGroup) io.clone();
            newObject.panelID=panelID;
            //****** replace the old server with the new one
            if (newServerID!=oldServerID & newServerID>0 & oldServerID>0){
                if (newObject.serverID==oldServerID) newObject.serverID=newServerID;
                if (newObject.disableServerID==oldServerID) newObject.disableServerID=newServerID;
            }
            ArrayList<Integer>newListID=new ArrayList<>();
            for (int i=0;i<buttonsList.size();i++){
                int itemID=(int) controller.insertButtonGroupItem(buttonsList.get(i));
                // Items whose insert returns a non-positive ID are dropped from the new group's
                // list.
                if (itemID>0)newListID.add(itemID);
            }
            newObject.buttonsIDList=newListID;
            long groupID=controller.insertButtonGroup(newObject);
            if (groupID>0){
                newObject.ID=(int) groupID;
                return new CustomView_buttonGroup(context_,newObject);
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
        if(serverID!=io.serverID)return null;
        if (widgetRefreshTime==-1000) return null;
        if ( currentTime>nextRefreshTime) {
            nextRefreshTime=currentTime+widgetRefreshTime;
            if (widgetRefreshTime==-2000) widgetRefreshTime=-1000;
            return infoCommandList;
        }

        else return null;
    }

    @Override
    public int getServerID() {

            return io.serverID;


    }

    @Override
    public int getType() {
            return 38000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    @Override
    public void lifePulse() {
        // While a press is in progress the touched selection is kept as is.
        if ( isPushed ) return;
        int lastSelectedButton=selectedButton;
        selectedButton=-1;

        // The lit button is derived from pin values; if several buttons share the matching ON
        // value the highest index wins.
        if (io.serverType==0) {
            double virtuinoButtonValue = ActivityMain.getPinValue(io.pinMode, io.pin, io.serverID, io.unitID, io.functionID);
            //******* Recognize selected button from value
            for (int i=0;i<buttonsCount;i++){
                if (virtuinoButtonValue==buttonsList.get(i).valueON) selectedButton=i;
            }
        }
        else { //*** other server type
            for (int i=0;i<buttonsCount;i++){
               ClassButtonGroupActionItem item=buttonsList.get(i);
               double value= ActivityMain.getPinValue(item.pinMode, item.pin, item.serverID, item.unitID, item.functionID);
                if (value==item.valueON) selectedButton=i;
           }
        }

        // Repaints only when the lit button actually changed, keeping the periodic pulse cheap.
        if (lastSelectedButton!=selectedButton) invalidate();
        //*********** disabled
        if (io.disabledPinMode>=0) {
            disabledValue = ActivityMain.getPinValue(io.disabledPinMode, io.disabledPin, io.disableServerID, -1, 0);
            if (disabledValue == io.disabledState_disabled) isDisabled = true;
            else isDisabled = false;

            if (disabledValue == io.disabledState_hidden) isHidden = true;
            else isHidden = false;
        }
        else{
            isDisabled=false;
            isHidden=false;
        }
        //*** repaint widget if disabled value was changed

        if (disabledValueOld!=disabledValue) {
            disabledValueOld=disabledValue;

            // Hidden widgets stay visible in edit mode so they can still be selected and moved.
            if (isHidden &!ActivityMain.editMode) setVisibility(View.INVISIBLE);
            else setVisibility(View.VISIBLE);
            setWidgetBackgroundAlpha();
            invalidate();
        }

    }



 @Override
    public void onClick(View view) {

    }


    @Override
    public void onConnect() {
        initInfoCommandList();
        nextRefreshTime=0;
    }

    @Override
    public void onDelete() {
        controller.deleteButtonGroup(io.ID,buttonsList);
        ((RelativeLayout) getParent()).removeView(this);

    }

    @Override
    public void onDisconnect(int serverID) {
        // serverID 0 stands for every server, so a global disconnect also marks this widget
        // disabled.
        if (serverID==0||serverID==io.serverID){
            isHidden=false;
            isDisabled=true;

            invalidate();
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The disabled flag is cleared on every draw, so after a repaint touch input is handled
        // again.
        isDisabled=false;//******FOR BUTTON GROUP ONLY
        boolean visible=(selectedButton>=0 & selectedButton<buttonsCount );
        // Each button draws its On bitmap when selected and its normal bitmap otherwise; a missing
        // bitmap is simply skipped.
        for (int i=0;i< buttonsCount;i++){
            ClassButtonGroupActionItem item=buttonsList.get(i);

            //*********** draw button ***********
            if (i==selectedButton ) {
                if (item.imageNormalOn!=null) canvas.drawBitmap(item.imageNormalOn, buttonsPositionX.get(i),  buttonsPositionY.get(i) , paint);
            }
            else {if (item.imageNormal!=null) canvas.drawBitmap(item.imageNormal, buttonsPositionX.get(i), buttonsPositionY.get(i) , paint); }
        }

        //  Show the no server symbol
        if (io.serverID < 1) {
                // The server-error icon is drawn at the top-left corner when no server is
                // assigned.
                if (bitmap_no_server != null) canvas.drawBitmap(bitmap_no_server, 0, 0, paint);
        }

        if (ActivityMain.editMode) {
           // The frame turns red when this view's index in its parent matches
           // ActivityMain.selectedView.
           int selectedView = ((RelativeLayout) getParent()).indexOfChild(this);
            if (ActivityMain.selectedView == selectedView) paintFrame.setColor(Color.parseColor("#FF0000")); //0xFF0000
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);//top
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);//right
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);//bottom
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);//left

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //******* Edit mode: move widget or open settings
        if (ActivityMain.editMode) {
            // In edit mode the widget is moved or configured instead of sending commands.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime= Calendar.getInstance().getTimeInMillis();
                    if (!isPushed) isPushed=true;
                    x0 = event.getX();
                   y0 = event.getY();

                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long moveDuration= Calendar.getInstance().getTimeInMillis()-startClickTime;
                    // Moves are ignored until startMoveDelay has passed since touch-down, so a
                    // quick tap does not shift the widget.
                    if (moveDuration<=CustomView_base.startMoveDelay)break;

                    int gridSize=ActivityMain.gridSize;
                    dX = (getX() + event.getX() - x0);
                    dY = (getY() + event.getY() -y0);

                         // Truncation snaps toward the origin. Example: gridSize 10, getX 37,
                         // touch at 15 after a down at 5 gives dX 47, snapped to 40.
                         dX = ((int) (dX/gridSize))*gridSize; //***** Snap to grid
                         dY = ((int) (dY/gridSize))*gridSize;

                    if (dX < 0) dX = 0;
                    // Clamped so the right edge stays inside the parent, rounded down to the grid;
                    // only the top and left sides are clamped for y and x.
                    if (dX + getWidth() > ((View) getParent()).getWidth()) dX =((((View) getParent()).getWidth()-getWidth())/gridSize)*gridSize;

                    if (dY < 0) dY = 0;

                    io.x =(int) dX;
                    io.y=(int) dY;
                    this.animate()
                            .x(dX)
                            .y(dY)
                            .setDuration(0)
                            .start();
                    break;
                case MotionEvent.ACTION_UP:

                    // The panel height is recalculated first so a widget dropped lower enlarges
                    // the scrollable panel.
                    ActivityMain.reCalculatePanelHeight(-1); //*********** re-calc panel height

                    //save position to database
                    controller.updateButtonGroupPosition(io.ID, getX(), getY());
                    //******** Check short click
                    long clickDuration = Calendar.getInstance().getTimeInMillis()-startClickTime;
                    isPushed=false;

                    // A release within MAX_CLICK_DURATION of touch-down opens the settings dialog
                    // instead of only finishing a move.
                    if(clickDuration < MAX_CLICK_DURATION) {
                       Class_IO_settings s=new Class_IO_settings(context_);
                        s.showDialogButtonGroup(this);
                    }
                    break;

            }
            // Stops the panel scroll view from taking over the gesture while the widget is
            // dragged.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }

        if (!isDisabled) {
           switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPushed = true;
                    int buttonSelected;
                    // io.type 0 is the vertical layout, so only y picks the button; other types
                    // hit-test on x.
                    if (io.type==0)buttonSelected=getSelectedButtonByClick(event.getY());
                    else buttonSelected=getHorizontalSelectedButtonByClick(event.getX());
                    if (buttonSelected!=-1){
                        // The selection is shown at once, before any value is read back from the
                        // server.
                        selectedButton=buttonSelected;
                        invalidate();
                        sendCommand();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing lets lifePulse resume, which then shows whatever the server
                    // reports.
                    isPushed = false;
                    invalidate();
                    break;
            }
        }


        return super.onTouchEvent(event);
    }

    @Override
    public void saveToPanel(ClassDatabase controller  ) {
        try {
            ClassComponentButtonGroup newObject=(ClassComponentButtonGroup) io.clone();
            ArrayList<Integer>newListID=new ArrayList<>();
            ArrayList<ClassButtonGroupActionItem>list=this.controller.getAllButtonGroupItems(io.buttonsIDList);
            for (int i=0;i<list.size();i++){
               int itemID=(int) controller.insertButtonGroupItem(list.get(i));
               if (itemID>0)newListID.add(itemID);
            }
            newObject.buttonsIDList=newListID;
            controller.insertButtonGroup(newObject);

        } catch (CloneNotSupportedException e) {
        }    }


    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);
        // io.sizeX is the button width in pixels, raised to at least 5.
        int imageDimensions=io.sizeX;
      if (imageDimensions<5) imageDimensions=5;
        buttonsList=controller.getAllButtonGroupItems(io.buttonsIDList);
        // An empty group gets one default item so the rest of the code can rely on index 0.
        if (buttonsList.size()==0){
            buttonsList.add(new ClassButtonGroupActionItem());
        }
        buttonsCount=buttonsList.size();
        //****** read images
        buttonWidth=imageDimensions;
        buttonHeight=imageDimensions;
        ClassButtonGroupActionItem First=null;
        for (int i=0;i<buttonsList.size();i++) {
            ClassButtonGroupActionItem item = buttonsList.get(i);
            if (i==0) First=item;

            // For the first item this assigns its own bitmaps back; later items with 0 reuse the
            // first item's bitmaps.
            if (item.useDifferentImageSet==0){//inherits image set from First item
                item.imageNormal=First.imageNormal;
                item.imageNormalOn=First.imageNormalOn;
            }
            else {
                if (item.imagesDefaultID==ClassSelectorButtons.CUSTOM_BUTTON){
                    item.imageNormal=ClassImages.getResizedBitmap(item.imageNormal,imageDimensions,0,true);
                    item.imageNormalOn=ClassImages.getResizedBitmap(item.imageNormalOn,imageDimensions,0,true);
                }
                else {
                    // For a preset set, entries 1 and 2 are the normal and On images, resized to
                    // the button width.
                    Integer[] images=ClassImages.getImageSetFromID(item.imagesDefaultID,ClassImages.buttons);
                    item.imageNormal     = ClassImages.getResizedBitmapFromResource(res,images[1],imageDimensions,0);
                    item.imageNormalOn   = ClassImages.getResizedBitmapFromResource(res,images[2],imageDimensions,0);
                }
            }
        }
        // The first item's image height sets the row height for all buttons.
        if (First.imageNormal!=null)buttonHeight=First.imageNormal.getHeight();
        // After items were removed the old selection may be out of range, so it is cleared.
        if (selectedButton>=buttonsCount)selectedButton=-1;

        int sizey=buttonHeight;
        int sizex=imageDimensions;

        // buttonSpace is a fraction of the button width. Example: width 100, buttonSpace 0.1 and
        // button height 100 give a gap of 10, so two vertical buttons sit at y 0 and 110 and the
        // view is 210 high.
        double innerSpace= io.buttonSpace*(imageDimensions);

        if (io.type==0) { //  vertical
            sizey=(int) (buttonHeight*buttonsList.size()+(buttonsCount-1)*innerSpace);
            buttonsPositionY.clear();
            buttonsPositionX.clear();

            for (int i=0;i<buttonsCount;i++){
                buttonsPositionY.add( (float) (i*(buttonHeight+innerSpace)));
                buttonsPositionX.add((float)(0));
            }
        }
        else {
            // Horizontal layout: same arithmetic on x, so two 100-pixel buttons with a 10-pixel
            // gap give a 210-wide view with buttons at x 0 and 110.
            sizex= (int) (buttonsList.size()*imageDimensions+(buttonsCount-1)*innerSpace);
            buttonsPositionY.clear();
            buttonsPositionX.clear();
            for (int i=0;i<buttonsCount;i++){
                buttonsPositionY.add((float)0);
                buttonsPositionX.add((float) (i*(imageDimensions+innerSpace)));
            }
        }

        // The view is never smaller than the minimum widget size; drawFrame records when a side
        // ended up at that minimum.
        if (sizex<ActivityMain.minViewDX) sizex=ActivityMain.minViewDX;
        if (sizey<ActivityMain.minViewDY) sizey=ActivityMain.minViewDY;
        this.setLayoutParams(new RelativeLayout.LayoutParams(sizex,sizey));
        if (sizex==ActivityMain.minViewDX||sizey==ActivityMain.minViewDY) drawFrame=true;
        else drawFrame=false;

        try {
            // The icon is a quarter of the button size plus 1, so 100 px gives 26x26, scaled from
            // the original each time.
            if (bitmap_no_server!=null) bitmap_no_server = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_server_error), imageDimensions/4 + 1, imageDimensions/4 +1, false);
        } catch (java.lang.OutOfMemoryError | Exception e) {
            bitmap_no_server=null;
        }
        // The command list is rebuilt here too, so edits made in the settings dialog take effect
        // without reconnecting.
        servertype=controller.getServerType(io.serverID);
        initPaints();
        initInfoCommandList();
        widgetRefreshTime=io.refreshTime;
        //*******Visible
        if (isHidden &!ActivityMain.editMode) setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);
        setWidgetBackgroundAlpha();
    }

    @Override
    public void setViewOrder(int newViewOrder, ClassDatabase controller) {

        io.viewOrder=newViewOrder;
        // The new order is stored in the database right away so it survives reloading the panel.
        controller.updateButtonGroup_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings s=new Class_IO_settings(context_);
        s.showDialogButtonGroup(this);
    }

    public void initPaints(){
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        // The frame width is given in dp and converted to pixels for the current screen.
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));

        paint = new Paint();
        paint.setAntiAlias(true);
    }

}
