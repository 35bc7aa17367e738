/*
 * Shows a panel widget whose background image reflects a recorder's on/off state, all held in the
 * ClassComponentValueRecorder `io` and persisted through ClassDatabase. The constructor positions
 * the view and calls setSettings, which sizes it and draws the background through
 * setWidgetBackground. lifePulse polls two optional pins: one switches recording on or off, the
 * other dims and blocks the button. In edit mode a touch drags the view on the grid and saves its
 * position, and a short tap opens the settings window. Otherwise, a release inside the view opens
 * a dialog where recording and the store interval can be changed, as allowUser and allowSettings
 * permit.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_valueRecorder extends CustomView_base implements View.OnClickListener
{
    /**
     * Shared state for every method here; changes to it are written to the database through
     * `controller` by the method that makes them.
     */
    public ClassComponentValueRecorder io;

    boolean isPushed = false;
    /**
     * The shown code only sets recState to 0 or 1, so -2 never matches and forces the next
     * setWidgetBackground call to redraw.
     */
    int buttonStateOld = -2;
    boolean isButtonDisabled = false;
    /**
     * These are the last valid readings of the two pins; the first valid reading that differs from
     * them is handled as a change in lifePulse.
     */
    double disabledRecValueOld = -1.45634;
    double disabledButtonValueOld = -1.23435;
    /**
     * Row of ClassImages.valueRecorderButtons used for built-in images; column 1 is drawn when not
     * recording and column 2 when recording.
     */
    int imgResourseID = 0;

    /**
     * x0 and y0 hold the touch point inside the view at ACTION_DOWN; dX and dY hold the snapped
     * target position while dragging.
     */
    private float dX, dY,x0,y0;
    /**
     * In edit mode, a press released within this many milliseconds counts as a tap and opens the
     * settings dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;
    long startClickTime=0;

    private Context context_;
    ClassDatabase controller;
    Resources res;
    /**
     * Widget size after clamping to at least 10 px; custom button images are resized to these
     * values, not to the layout size.
     */
    int DX,DY;

    public CustomView_valueRecorder(Context context, ClassComponentValueRecorder argIO) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);

        io=argIO;
        context_ = context;
        controller = new ClassDatabase(context_);
        res=this.getResources();
        setX(io.x);
        setY(io.y);
        // paintFrame must exist before onDraw runs in edit mode.
        initPaints();
        setSettings();
    }

    /**
     * Alpha priority: disabled (155) wins over pushed (180), and both win over normal (255).
     */
    private void setWidgetAlpha() {
        if(this.getBackground()==null) return;
        if(isButtonDisabled)  this.getBackground().setAlpha(155);
        else {
            if (isPushed) this.getBackground().setAlpha(180);
            else this.getBackground().setAlpha(255);
        }
    }

    private void setWidgetBackground() {
        // Skips reloading the drawable when the state has not changed, so repeated calls are
        // cheap; setSettings resets buttonStateOld to force a redraw.
        if (io.recState == buttonStateOld) {return;}

        Drawable buttonDrawable;
        // A built-in image is mutated so that changing its alpha does not change other drawables
        // sharing the same resource state. Custom images use index 1 for recording and 0 for idle.
        if (io.recState==1) {
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON) buttonDrawable=getResources().getDrawable(ClassImages.valueRecorderButtons[imgResourseID][2]).mutate();
            else buttonDrawable=controller.getButtonDrawableResized (io.imagesID,DX,DY,1);
            // If the custom image cannot be loaded, the old background stays in place.
            if(buttonDrawable!=null) this.setBackground(buttonDrawable);
        } else {
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON)  buttonDrawable=getResources().getDrawable(ClassImages.valueRecorderButtons[imgResourseID][1]).mutate();
            else buttonDrawable=controller.getButtonDrawableResized (io.imagesID,DX,DY,0);
            this.setBackground(buttonDrawable);
        }if(this.getBackground()!=null) {
            if(isButtonDisabled)  this.getBackground().setAlpha(155);
            else {
                if (isPushed) this.getBackground().setAlpha(180);
                else this.getBackground().setAlpha(255);
            }
        }
        buttonStateOld = io.recState;
    }

    /**
     * Builds the user dialog. The description, file name and folder are read-only. The record
     * checkbox is editable only when allowUser is set, and the interval field only when
     * allowSettings is set.
     */
    private void showInfoDialog() {
        final Dialog dialog = new Dialog(context_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings_recorder_user);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView TV_chartDescription =dialog.findViewById(R.id.TV_chartDescription);
        TextView TV_filename =dialog.findViewById(R.id.TV_filename);
        TextView TV_folder =dialog.findViewById(R.id.TV_folder);

        final CheckBox CB_rec = dialog.findViewById(R.id.CB_rec);
        final EditText ET_stored_time =dialog.findViewById(R.id.ET_stored_time1);

        ImageView IV_ok = dialog.findViewById(R.id.IV_OK);

        TV_chartDescription.setText(io.description);
        TV_filename.setText(io.filename);
        TV_folder.setText(ActivityMain.charts_folder);

        if(io.recState==1)CB_rec.setChecked(true);else CB_rec.setChecked(false);
        // storeInterval is kept in milliseconds and shown in seconds, e.g. 2500 is shown as 2.5.
        ET_stored_time.setText(ActivityMain.doubleToString(io.storeInterval/1000.0));

        if(io.allowUser==0)CB_rec.setEnabled(false);
        if(io.allowSettings==0) {
            ET_stored_time.setEnabled(false);
        }
        // With nothing editable, the OK button is hidden and only the back button dismisses the
        // dialog.
        if(io.allowUser == 0 && io.allowSettings==0) IV_ok.setVisibility(View.INVISIBLE);

        IV_ok.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(io.allowUser == 1) {
                    int rec_state=0;
                    if(CB_rec.isChecked()) rec_state=1;
                    // The database and background are touched only when the checkbox differs from
                    // the current state.
                    if(rec_state!=io.recState) {
                        io.recState= rec_state;
                        controller.updateValueRecorderRecState(io.ID, io.recState);
                        setWidgetBackground();
                    }
                }
                if(io.allowSettings == 1) {
                    // Seconds are converted back to milliseconds, and the cast truncates: 1.5
                    // gives 1500, and 0.0015 gives 1.
                    double d = PublicVoids.getDoubleFromEditText(ET_stored_time,0);
                    long t=(long) (d * 1000.0);
                    io.storeInterval=t;
                    controller.updateValueRecorderSettings(io.ID, io.storeInterval);
                }
                dialog.dismiss();
            }
        });
        ImageView IV_cancel = dialog.findViewById(R.id.IV_back);
        IV_cancel.setOnTouchListener(PublicVoids.imageViewTouchListener);
        IV_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    @Override
    public boolean clearServer(int serverIDlocal, int deleteIO) {// if deleteIO is set the component will be erased from panel
        if(serverIDlocal==io.disabledServerID) {
            io.disabledServerID=-1;
            controller = new ClassDatabase(context_);
            controller.clearValueRecorderServerID(io.ID);
            if (deleteIO == 0) {
                controller.clearValueRecorderServerID(io.ID);
            } else {
                controller.deleteValueRecorder(io.ID);
                onDelete();
                return true;
            }
        }
        return false;
    }

    @Override
    public View cloneOfWidget(ClassDatabase controller2,int panelID,int newServerID,int oldServerID) {
        try {
            ClassComponentValueRecorder cloneObject= (ClassComponentValueRecorder) this.io.clone();
            cloneObject.panelID=panelID;
            boolean replaceServerID=(newServerID>0)&(oldServerID>0)&(newServerID!=oldServerID);
            if(replaceServerID) {
                if(cloneObject.serverID==oldServerID)cloneObject.serverID=newServerID;
                if(cloneObject.disabledServerID==oldServerID) cloneObject.disabledServerID=newServerID;
                if(cloneObject.buttonDisabledServerID==oldServerID) cloneObject.buttonDisabledServerID = newServerID;
            }
            if(io.imagesDefaultID==ClassSelectorButtons.CUSTOM_BUTTON){
                cloneObject.bmpList = controller.getButtonImages(io.imagesID);
            }
            long newID= controller2.insertValueRecorder(cloneObject);
            if(newID>0){
                cloneObject.ID=(int)newID;
                return new CustomView_valueRecorder(context_, cloneObject);
            }
        } catch (CloneNotSupportedException e) {return null;}
        return null;
    }
    public int getDatabaseID() {return io.ID;}
    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {return null;}
    public int getRecorderServerID() {return io.serverID;}
    public int getServerID() {return io.serverID;}
    public int getType() {return 41000;}
    public int getViewOrder() {return io.viewOrder;}
    Paint paintFrame;
    private Paint paint;
    public void initPaints() {
        paintFrame=new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        // The frame width is given in dp and converted to pixels for the stroke.
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
        paint=new Paint();
        paint.setAntiAlias(true);
    }
    @Override
    public void lifePulse() {
            if(io.disabledPinMode>=0) {
                double value = ActivityMain.getPinValue(io.disabledPinMode, io.disabledPin, io.disabledServerID, -1, 0);
                if (value != disabledRecValueOld) {
                    // 1.65656e-10 marks an invalid pin value
                    if(value!=ActivityMain.noNumerialValue) {
                        if (value == io.disabledValue) {
                            io.recState = 1;
                            controller.updateValueRecorderRecState(io.ID, io.recState);
                            setWidgetBackground();
                        } else if (disabledRecValueOld == io.disabledValue) {
                            io.recState = 0;
                            controller.updateValueRecorderRecState(io.ID, io.recState);

                            setWidgetBackground();
                        }
                        // Only a valid reading is stored, so leaving the value through an invalid
                        // reading still stops the recording.
                        disabledRecValueOld = value;
                    }
                }
            }if(io.buttonDisabledPinMode>=0) {
                // Same edge detection on the button pin, but it only toggles the dimmed,
                // untouchable state and never the recording.
                double value = ActivityMain.getPinValue(io.buttonDisabledPinMode, io.buttonDisabledPin, io.buttonDisabledServerID, -1, 0);
                if (value != disabledButtonValueOld) {
                    if(value!=ActivityMain.noNumerialValue) {
                        if (value == io.buttonDisabledValue) {
                            isButtonDisabled = true;
                            setWidgetAlpha();
                        } else if (disabledButtonValueOld == io.buttonDisabledValue) {
                            isButtonDisabled = false;
                            setWidgetAlpha();
                        }
                        disabledButtonValueOld = value;
                    }
                }
            }
    }
    @Override
    public void onClick(View view) {
    }
    public void onDelete() {
        controller=new ClassDatabase(context_);
        controller.deleteValueRecorder(io.ID);
        // The parent is cast to RelativeLayout, the layout type this widget's layout params are
        // built for.
        RelativeLayout viewParent= (RelativeLayout) getParent();
        viewParent.removeView(this);
    }
    @Override
    public void onDisconnect(int serverID) {
        invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The edit frame is red when this view's index in the parent equals the selected index,
        // and white otherwise. The right and bottom lines sit at width-1 and height-1 so they stay
        // inside the view.
        if (ActivityMain.editMode) {
            RelativeLayout viewGroup= (RelativeLayout) getParent();
            int viewIndex=viewGroup.indexOfChild(this);
            if(ActivityMain.selectedView==viewIndex)paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if(!isPushed) isPushed=true;
                    x0=event.getX();
                    y0=event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    // Moves within startMoveDelay of the press are ignored, so a tap does not
                    // nudge the widget.
                    if(clickDuration<=startMoveDelay)break;
                    dX = getX() + event.getX() - x0;
                    dY = getY() + event.getY() - y0;
                    // Snaps down to the grid: with gridSize 20, a target x of 47 gives 2.35,
                    // truncated to 2, so x becomes 40.
                    dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                    dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;
                    if(dX<0) dX=0;
                    // Clamps the widget so its right edge stays inside the parent, then snaps to
                    // the grid. The bottom is not clamped; the panel height is recalculated on
                    // release instead.
                    if((dX +getWidth())>((View)getParent()).getWidth())dX=((((View)getParent()).getWidth()-getWidth())/ActivityMain.gridSize)*ActivityMain.gridSize;
                    if(dY<0) dY=0;
                    io.x=(int) dX;
                    io.y=(int) dY;
                    this.animate().x(dX).y(dY).setDuration(0).start();
                    break;
                case MotionEvent.ACTION_UP:
                    // Height is recalculated for the final position before the position is saved.
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateValueRecorderPosition(io.ID, getX(), getY());
                    clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    isPushed=false;
                    if (clickDuration < MAX_CLICK_DURATION) {
                        new Class_IO_settings(context_).showDialogValueRecorder (this);
                    }
                    break;
                default:break;
            }
            // Stops the scrolling container from taking over the gesture while the widget handles
            // it.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }
        else {
            // While disabled, touches are still consumed but do nothing.
            if(!isButtonDisabled) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isPushed=true;
                        setWidgetAlpha();
                        break;
                    case MotionEvent.ACTION_UP:
                        double x=event.getX();
                        double y=event.getY();
                        // Releasing outside the bounds cancels the tap, so dragging off the button
                        // does not open the dialog.
                        if(x>0&x<getWidth()&y>0&y<getHeight()){
                            showInfoDialog();
                        }
                        isPushed=false;
                        setWidgetAlpha();
                        break;
                }
            }
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }
    }
    /**
     * Custom images are loaded from the current database first, so the copy written to
     * newController includes them.
     */
    public void saveToPanel(ClassDatabase newController) {
        if(io.imagesDefaultID==ClassSelectorButtons.CUSTOM_BUTTON){
            io.bmpList = controller.getButtonImages(io.imagesID);
        }
        newController.insertValueRecorder(io);
    }
    public void setSettings() {
        this.setX(io.x);
        this.setY(io.y);
        // For example, a sizeX of 5 becomes DX 10, and the layout width is then the larger of 10
        // and ActivityMain.minViewDX.
        DX=io.sizeX;
        if(DX<10) DX=10;
        DY=io.sizeY;
        if(DY<10) DY=10;
        int w= DX < ActivityMain.minViewDX ? ActivityMain.minViewDX : DX;
        int h=DY < ActivityMain.minViewDY  ? ActivityMain.minViewDY : DY;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        setLayoutParams(layoutParams);
        // A negative pin mode clears any disabled state left from earlier settings.
        if(io.buttonDisabledPinMode<0) isButtonDisabled=false;
        if(io.imagesDefaultID!=ClassSelectorButtons.CUSTOM_BUTTON) {
            imgResourseID = ClassImages.getImageSetIndexFromID(io.imagesDefaultID, ClassImages.valueRecorderButtons);
        }
        // Forces setWidgetBackground to redraw even if recState is unchanged, for example after a
        // change of image set or size.
        buttonStateOld=-2;
        setWidgetBackground();
    }

    /**
     * Updates the order in memory and persists it through the given controller rather than the
     * view's own.
     */
    public void setViewOrder(int order, ClassDatabase controller) {
        io.viewOrder=order;
        controller.updateValueRecorder_viewOrder(io.ID,io.viewOrder);
    }
    public void showSettingsWindow() {
        new Class_IO_settings(context_).showDialogValueRecorder (this);
    }

}
