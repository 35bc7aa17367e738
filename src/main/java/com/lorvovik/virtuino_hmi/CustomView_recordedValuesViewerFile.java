/*
 * A dashboard widget shows a file-viewer button and, when tapped in normal mode, opens
 * ActivityValueViewer with the configured file name and load option. In edit mode, touches instead
 * select the widget, drag it on the grid and save its position, and a short tap opens the settings
 * dialog. An optional disable/hide pin, polled in lifePulse, sets isDisabled and isHidden, which
 * drive visibility and background alpha. setSettings applies size, state and background and runs
 * from the constructor. cloneOfWidget and saveToPanel write the component record into another
 * database.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_recordedValuesViewerFile extends CustomView_base implements View.OnClickListener {
    private final static int MAX_CLICK_DURATION = 300;
    public ClassComponentRecordedValuesViewerFile io;

    ClassDatabase controller;
    Resources res;
    private Context context_;
    private Paint paint;
    boolean isPushed = false;
    boolean isDialogShown = false;
    int servertype = 0;
    int disableServerType = 0;
    boolean isDisabled = false;
    /**
     * Sentinel reading: lifePulse ignores a pin value equal to this and leaves the current state
     * unchanged.
     */
    double disablePinValue = -1.8384389698E08;
    double pinValueOld = 0;
    ArrayList<String> infoCommandListDisable = new ArrayList<>();
    //Size
    int DX = 0;
    int DY = 0;
    int imageState = 0;
    /**
     * The value -1 never equals a real imageState, so the next setWidgetBackground call always
     * redraws.
     */
    int imageState_old = -1;
    int imgResourseID = 0;
    long startClickTime = 0;
    //Drag
    private float x0, y0;
    private float dX, dY;


    public CustomView_recordedValuesViewerFile(Context context, ClassComponentRecordedValuesViewerFile io) {
        super(context);
        super.setClickable(true);
        this.setOnClickListener(this);
        this.io = io;
        context_ = context;
        // Uses the shared database held by ActivityMain rather than one passed in.
        controller = ActivityMain.controller;
        res = getResources();
        this.setX(this.io.x);
        this.setY(this.io.y);
        initPaints();
        // Size, enable state and background are all applied here, so the view is ready to draw
        // once constructed.
        setSettings();
    }

    @Override
    public void onConnect() {
        initInfoCommandList();
    }

    private void initInfoCommandList() {
        infoCommandListDisable.clear();
    }

    /**
     * Picks the pushed image (state 1) or released image (state 0) and returns early if the state
     * is unchanged. Built-in sets use column 2 or 1 of the selected fileViewerButtons row. Custom
     * buttons ask the controller for image 1 or 0 resized to DX by DY. Because of the early
     * return, alpha changes alone must go through setWidgetBackgroundAlpha.
     */
    private void setWidgetBackground() {
        imageState = 0;
        if (isPushed) imageState = 1;
        if (imageState == imageState_old) return;
        if (imageState == 1) {
            Drawable d;
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON)
                d = getResources().getDrawable(ClassImages.fileViewerButtons[imgResourseID][2]).mutate();
            else d = controller.getButtonDrawableResized(io.imagesID, DX, DY, 1);
            if (d != null) setBackground(d);
        } else {//CLEAR
            Drawable d;
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON)
                d = getResources().getDrawable(ClassImages.fileViewerButtons[imgResourseID][1]).mutate();
            else d = controller.getButtonDrawableResized(io.imagesID, DX, DY, 0);
            setBackground(d);
        }
        if (getBackground() != null) {
            // A disabled widget is drawn partly transparent (155 of 255) but keeps its image.
            if (isDisabled) getBackground().setAlpha(155);
            else getBackground().setAlpha(255);
        }
        imageState_old = imageState;
    }

    private void setWidgetBackgroundAlpha() {
        if (getBackground() != null) {
            if (isDisabled) getBackground().setAlpha(155);
            else getBackground().setAlpha(255);
        }
    }

    /**
     * Extras are added only when set: a non-empty filename and enableLoadFile equal to 1.
     * Otherwise the viewer starts without them.
     */
    private void showFileViewer(){
        Intent intent = new Intent(context_,ActivityValueViewer.class);
        if(io.filename.length()>0){
            intent.putExtra("FILENAME",io.filename);
        }
        if(io.enableLoadFile==1){
            intent.putExtra("ENABLE_LOAD_FILE",1);
        }
        context_.startActivity(intent);
    }
    @Override
    public boolean clearServer(int serverID, int action) {
        // Only reacts when the removed server is the one feeding the disable pin. The link is
        // reset to -1 in memory and in the database.
        if (serverID == io.disabledServerID) {
            io.disabledServerID = -1;
            controller.clearRecordedValuesFileViewerServerID(io.ID);
            // Action 0 keeps the widget and reports false. Any other action deletes its record,
            // removes the view and reports true.
            if (action == 0) {
                controller.clearRecordedValuesFileViewerServerID(io.ID);
                return false;
            } else {
                controller.deleteRecordedValuesFileViewer(io.ID, io.imagesID);
                onDelete();
                return true;
            }
        }
        return false;
    }


    @Override
    public View cloneOfWidget(ClassDatabase database, int panelID, int newServerID, int oldServerID) {
        try {
            ClassComponentRecordedValuesViewerFile io_new = (ClassComponentRecordedValuesViewerFile) io.clone();
            io_new.panelID = panelID;// change panel ID
            // Server links are remapped only when both IDs are positive and differ. For example,
            // old 3 and new 5 turn a disabledServerID of 3 into 5. An old or new ID of 0 leaves it
            // as is.
            if (newServerID != oldServerID & newServerID > 0 & oldServerID > 0) {// change servers if different server id
                if (io_new.disabledServerID == oldServerID) io_new.disabledServerID = newServerID;
            }

            // Custom button bitmaps are attached so the insert can store them with the copy.
            if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON)
                io_new.bmpList = controller.getButtonImages(io.imagesID);
            long insertedID = database.insertRecordedValuesFileViewer(io_new);
            // clear values and recycle
            if (io_new.bmpList != null) {
                for (int i = 0; i < io_new.bmpList.size(); i++) {
                    { Bitmap b = io_new.bmpList.get(i);
                        if (b != null && !b.isRecycled()) b.recycle();
                    }
                }
                io_new.bmpList = null;
            }
            // A new view is built only when the insert returned a positive row ID. A failed insert
            // or a failed clone yields null.
            if (insertedID > 0) {
                io_new.ID = (int) insertedID;
                CustomView_recordedValuesViewerFile view = new CustomView_recordedValuesViewerFile(context_, io_new);
                return view;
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
        return null;
    }

    @Override
    public int getServerID() {
        return io.disabledServerID;
    }

    @Override
    public int getType() {
        return 31000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    public void initPaints() {

        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        // Frame stroke width comes from a dp setting converted to pixels, so the edit outline
        // scales with screen density.
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));

        paint = new Paint();
        paint.setAntiAlias(true);

    }


    Paint paintFrame;

    @Override
    public void lifePulse() {
        // A negative disabledPinMode means no disable pin is configured, so polling is skipped.
        if (io.disabledPinMode >= 0) {//disabled

            double readD = ActivityMain.getPinValue(io.disabledPinMode, io.disabledPin, io.disabledServerID, -1, 0);
            if (readD == disablePinValue) return;
            if (readD == ActivityMain.noNumerialValue) return;
            // The reading is compared exactly with the configured disabled and hidden values. Any
            // other value enables and shows the widget.
            if (readD == io.disabledState_disabled) isDisabled = true;
            else isDisabled = false;

            if (readD == io.disabledState_hidden) isHidden = true;
            else isHidden = false;
            // Hidden widgets stay visible in edit mode so they can still be selected and moved.
            if (isHidden & !ActivityMain.editMode) setVisibility(View.INVISIBLE);
            else setVisibility(View.VISIBLE);
            setWidgetBackgroundAlpha();
            invalidate();
        }
    }

    @Override
    public void onClick(View view) {

    }


    @Override
    public void onDelete() {
        // This removes the record and then detaches the view, which assumes the parent is a
        // RelativeLayout.
        controller.deleteRecordedValuesFileViewer(io.ID, io.imagesID);
        ((RelativeLayout) getParent()).removeView(this);
    }

    @Override
    public void onDisconnect(int serverID) {
        // With a pin configured, the state is set as if the pin read 0, matching the initial state
        // that setSettings applies. Without a pin, the widget is simply enabled and shown.
        if (io.disabledPinMode >= 0) {
            if (io.disabledState_disabled == 0) isDisabled = true;
            else isDisabled = false;
            if (io.disabledState_hidden == 0) isHidden = true;
            else isHidden = false;
        } else {
            isDisabled = false;
            isHidden = false;
        }
        if (isHidden & !ActivityMain.editMode) setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);
        setWidgetBackgroundAlpha();
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ActivityMain.editMode) {
            RelativeLayout layout = (RelativeLayout) getParent();
            int viewIndex = (layout.indexOfChild(this));
            // The outline is red when this view's index in its parent matches the selected index,
            // otherwise white. The four lines trace the view's edges.
            if (ActivityMain.selectedView == viewIndex)
                paintFrame.setColor(Color.parseColor("#FF0000"));
            else
                paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // In edit mode every touch is consumed, and the panel scroll view is told not to intercept
        // it, so dragging moves the widget instead of scrolling.
        if (ActivityMain.editMode) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!isPushed) {
                        isPushed = true;
                    }
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Moving starts only after startMoveDelay ms since the press. New coordinates
                    // are the current position plus the finger's travel, truncated down to a grid
                    // multiple. For example, gridSize 10, getX 40, event X 27 and x0 5 give 62,
                    // which snaps to 60.
                    if ((currentTime - startClickTime) > startMoveDelay) {
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;


                        dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;

                        // The position is clamped at the left and top edges. Past the right edge,
                        // it is set to the parent width minus the view width, snapped to the grid.
                        if (dX < 0) dX = 0;
                        if (dX + getWidth() > ((View) getParent()).getWidth())
                            dX = ((((View) getParent()).getWidth() - getWidth()) / ActivityMain.gridSize) * ActivityMain.gridSize;
                        if (dY < 0) dY = 0;
                        io.x = (int) dX;
                        io.y = (int) dY;
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The panel height is recalculated and the final position saved on every
                    // release, whether or not the widget moved.
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateRecordedValuesFileViewerPosition(io.ID, getX(), getY());
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    isPushed = false;
                    // A press shorter than 300 ms counts as a tap and opens the settings dialog.
                    if (clickDuration < MAX_CLICK_DURATION) {
                        Class_IO_settings settings = new Class_IO_settings(context_);
                        settings.showDialogRecordedValuesViewer(this);
                    }
                    break;
            }
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;

        } else {
            // Disabled or hidden widgets skip the push image and viewer launch, and get only the
            // default View handling.
            if (isDisabled || isHidden) {
                return super.onTouchEvent(event);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    isPushed = true;
                    setWidgetBackground();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    double dx = event.getX();
                    double dy = event.getY();
                    // The viewer opens only if the finger lifts strictly inside the view. For
                    // example, on a 100 by 50 view, a release at (100, 20) is outside and does
                    // nothing.
                    if (dx > 0 & dx < getWidth() & dy > 0 & dy < getHeight()) {
                        showFileViewer();
                    }
                    isPushed = false;
                    setWidgetBackground();

                    break;
                }
            }

            return super.onTouchEvent(event);
        }
    }

    @Override
    public void saveToPanel(ClassDatabase database) {
        // Same bitmap attach, insert and recycle sequence as cloneOfWidget, but this method stores
        // the existing record and ignores the returned ID.
        if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON)
            io.bmpList = controller.getButtonImages(io.imagesID);
        database.insertRecordedValuesFileViewer(io);// add to database
        // clear values and recycle
        if (io.bmpList != null) {
            for (int i = 0; i < io.bmpList.size(); i++) {
                { Bitmap b = io.bmpList.get(i);
                    if (b != null && !b.isRecycled()) b.recycle();
                }
            }
            io.bmpList = null;
        }
    }


    @Override
    public void setSettings() {

        this.setX(io.x);
        this.setY(io.y);
        // The stored size is raised to at least 10 px; DX and DY keep this value for custom image
        // sizing. The layout itself is further raised to ActivityMain.minViewDX and minViewDY. For
        // example, sizeX 5 gives DX 10, but a width of 40 when minViewDX is 40.
        DX = io.sizeX;
        if (DX < 10) DX = 10;
        DY = io.sizeY;
        if (DY < 10) DY = 10;
        float DX_ = DX;
        float DY_ = DY;

        if (DX_ < ActivityMain.minViewDX)
            DX_ = ActivityMain.minViewDX;
        if (DY_ < ActivityMain.minViewDY)
            DY_ = ActivityMain.minViewDY;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) DX_, (int) DY_);
        setLayoutParams(params);//parent layout
        initInfoCommandList();
        // This method can run again after a settings change, so the server type is looked up again
        // here.
        disableServerType = controller.getServerType(io.disabledServerID);
        // get values
        if (io.disabledPinMode >= 0) {
            if (io.disabledState_disabled == 0) isDisabled = true;
            else isDisabled = false;
            if (io.disabledState_hidden == 0) isHidden = true;
            else isHidden = false;
        } else {
            isHidden = false;
            isDisabled = false;
        }
        if (isHidden & !ActivityMain.editMode) setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);
        // Built-in image sets are mapped from their ID to a row of fileViewerButtons. Custom
        // buttons leave imgResourseID unchanged.
        if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON)
            imgResourseID = ClassImages.getImageSetIndexFromID(io.imagesDefaultID, ClassImages.fileViewerButtons);
        // The reset forces setWidgetBackground to redraw even if the push state has not changed,
        // so new images take effect.
        imageState_old = -1;
        setWidgetBackground();

    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase database) {
        io.viewOrder = viewOrder;
        // The in-memory and stored view order are updated together.
        database.updateRecordedValuesFileViewer_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings settings = new Class_IO_settings(context_);
        settings.showDialogRecordedValuesViewer(this);
    }


}
