/*
 * A panel widget that sends a URL-encoded text command to a server when released outside edit
 * mode, then sends any extra commands configured on it. The text is either a fixed default or a
 * value typed into a dialog. In edit mode the same touches drag the view on a grid, save its
 * position and open its settings dialog on a short tap. Its configuration lives in the io
 * component, which setSettings reads to size the view and choose pushed or released background
 * images. lifePulse polls a pin to disable or hide the widget. Database work goes through the
 * shared controller taken from ActivityMain.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_talkbackButton extends CustomView_base implements View.OnClickListener {

    Paint paintFrame;
    private float dX;
    private float dY;
    private Paint paint;
    public ClassComponentTalkbackButton io;
    boolean isPushed = false;
    boolean drawFrame = false;
    /**
     * Sentinel reading: lifePulse leaves the disabled and hidden flags unchanged when the pin
     * returns exactly this value.
     */
    double disablePinValue = -0.686543;
    /**
     * Stops a second text dialog from opening while one is up; it is reset when a value is sent or
     * the dialog is cancelled.
     */
    boolean isDialogShown = false;
    int servertype = 0;
    boolean isDisabled = false;
    ArrayList<String> infoCommandList = new ArrayList<>();
    private float x0;
    private float y0;
    /**
     * Configured size clamped to at least 10, and the target size for resized custom images; the
     * layout size in setSettings can be larger.
     */
    int DX = 0;
    int DY = 0;
    private Context context_;
    /**
     * 0 means released and 1 pushed; imageState_old starts at -1 so the first setWidgetBackground
     * call always loads an image.
     */
    int imageState = 0;
    int imageState_old = -1;
    int imgResourseID = 0;
    ArrayList<Bitmap> bmpList = null;
    ClassDatabase controller;
    Resources res;

    /**
     * setSettings runs here and calls controller.getServerType, so ActivityMain.controller must
     * already be set before a view is built.
     */
    public CustomView_talkbackButton(Context context, ClassComponentTalkbackButton io) {
        super(context);

        setClickable(true);
        setOnClickListener(this);
        this.io = io;
        context_ = context;
        controller = ActivityMain.controller;
        res = getResources();

        setX(this.io.x);
        setY(this.io.y);
        setSettings();
    }

    /**
     * Sends each configured extra command in list order, copying its fields into a
     * ClassCommandMini; an empty list sends nothing.
     */
    private void checkCommands() {
        if (io.commandsList.size() > 0) {
            for (int i = 0; i < io.commandsList.size(); i++) {
                ClassCommand c = io.commandsList.get(i);
                ClassCommandMini command = new ClassCommandMini(c.serverID, c.pinMode, c.pin, c.commandValue, c.unitID, c.registerFormat, c.functionID);
                ActivityMain.sendCommandToServer(command);
            }
        }
    }

    /**
     * The frame colour set here is overwritten on every edit-mode draw; only the stroke width,
     * converted from dp, lasts.
     */
    public void initPaints() {
        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void initInfoCommandList() { //Initialize command info list
        infoCommandList.clear();
    }

    /**
     * Runs only when a disable pin is configured (disabledPinMode >= 0). Example: with
     * disabledState_disabled = 1, a reading of 1 sets isDisabled and the background drops to alpha
     * 155. If both states share one value, a single reading sets both flags.
     */
    @Override
    public void lifePulse() {
        if (io.disabledPinMode >= 0) {
            double value = ActivityMain.getPinValue(io.disabledPinMode, io.disabledPin, io.disabledServerID, -1, 0);
            if (value == disablePinValue) return;
            if (value == ActivityMain.noNumerialValue) return;
            if (value == io.disabledState_disabled) {
                isDisabled = true;
            } else isDisabled = false;
            if (value == io.disabledState_hidden) {
                isHidden = true;
            } else isHidden = false;

            // A hidden widget stays visible in edit mode so it can still be selected and moved.
            if (isHidden & !ActivityMain.editMode) setVisibility(INVISIBLE);
            else setVisibility(VISIBLE);
            setWidgetBackgroundAlpha();
        }
    }

    /**
     * If UTF-8 encoding fails, nothing is sent, including the extra commands. Example: "a b" is
     * sent as "a+b". The encoded text travels in commandText with commandType 3, and the extra
     * commands follow it.
     */
    private void sendCommand(String text, int position) {
        //Send command to server
        String encodedText = null;
        try {
            encodedText = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (encodedText == null) return;
        ClassCommandMini command = new ClassCommandMini(io.serverID, 101, position);
        command.commandText = encodedText;
        command.commandType = 3;
        ActivityMain.sendCommandToServer(command);
        checkCommands();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A server ID below 1 means no server is assigned, so a marker bitmap is drawn over the
        // button.
        if (io.serverID < 1) {
            canvas.drawBitmap(ActivityMain.noServerBitmap, 0, 0, paint);
        }

        if (ActivityMain.editMode) {
            // The view's index in its RelativeLayout parent is compared with the selected index to
            // choose a red or white frame.
            int viewID = ((RelativeLayout) getParent()).indexOfChild(this);
            if (ActivityMain.selectedView == viewID) paintFrame.setColor(Color.parseColor("#FF0000"));
            else paintFrame.setColor(Color.parseColor("#FFFFFF"));
            //Draw border frame
            canvas.drawLine(0, 0, getWidth(), 0, paintFrame);
            // The right and bottom lines sit at width-1 and height-1 so they fall inside the
            // view's bounds.
            canvas.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, paintFrame);
            canvas.drawLine(0, 0, 0, getHeight(), paintFrame);
        }
    }

    /**
     * Every event is consumed (returns true), in both edit and normal mode, including while
     * disabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // startClickTime is shared by the up and move branches to tell a tap from a
                    // drag.
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!isPushed) isPushed = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_UP:
                    // The position is written to the database only on release; during a move only
                    // io.x and io.y change.
                    ActivityMain.reCalculatePanelHeight(-1);
                    controller.updateTalkBackButtonPosition(io.ID, getX(), getY());
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    isPushed = false;
                    // A press shorter than MAX_CLICK_DURATION (300 ms) counts as a tap and opens
                    // settings instead of only ending a drag.
                    if (clickDuration < MAX_CLICK_DURATION) {
                        Class_IO_settings ioSettings = new Class_IO_settings(context_);
                        ioSettings.showDialogTalkbackButtonSetting(this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    long clickDuration2 = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    // Movement starts only after startMoveDelay, so a quick tap does not shift the
                    // view.
                    if (clickDuration2 > CustomView_base.startMoveDelay) {
                        // New position is the current position plus the finger's offset from the
                        // touch-down point. Example: gridSize 10, getX 40, event.getX 27, x0 5
                        // gives 62, which is truncated down to 60.
                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;
                        dX = ((int) (dX / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        dY = ((int) (dY / ActivityMain.gridSize)) * ActivityMain.gridSize;
                        if (dX < 0) dX = 0;
                        // Pulls the view back so its right edge stays inside the parent, snapped
                        // with the same grid formula; the top is clamped at 0 and the panel height
                        // is recalculated on release.
                        if ((dX + getWidth()) > ((View) (getParent())).getWidth()) {
                            dX = (((((View) (getParent())).getWidth()) - getWidth()) / ActivityMain.gridSize) * ActivityMain.gridSize;
                        }
                        if (dY < 0) dY = 0;
                        io.x = (int) dX;
                        io.y = (int) dY;
                        // A zero-duration animation moves the view at once to the snapped spot.
                        this.animate().x(dX).y(dY).setDuration(0).start();
                    }
                    break;
                default:
                    break;
            }
            // Keeps the panel scroll container from intercepting the gesture while the widget
            // handles it.
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return true;
        }

        // Down and up swap the pushed and released images. On release, mode 1 opens the text
        // dialog; otherwise defaultText is sent with io.position if it is not empty.
        if (!isDisabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isPushed = true;
                    setWidgetBackground();
                    break;
                case MotionEvent.ACTION_UP:
                    isPushed = false;
                    setWidgetBackground();
                    if (io.mode == 1) //Manual
                        showSetValueDialog();
                    else if (io.defaultText.length() > 0) {
                        sendCommand(io.defaultText, io.position);
                    }
                    break;
                default:
                    break;
            }
        }
        ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns early when the state has not changed since the last call, so repeated touches do not
     * reload images. Built-in sets use column 2 for pushed and column 1 for released. Custom
     * images are fetched resized to DX by DY with the state as the last argument.
     */
    private void setWidgetBackground() {
        Drawable d;
        imageState = 0;
        if (isPushed) imageState = 1;
        if (imageState == imageState_old) return;
        if (imageState == 1) {
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON) {
                d = getResources().getDrawable(ClassImages.buttons[imgResourseID][2]).mutate();
            } else {
                d = controller.getButtonDrawableResized(io.imagesID, DX, DY, 1);
            }
            if (d != null) setBackground(d);
        } else {
            if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON) {
                d = getResources().getDrawable(ClassImages.buttons[imgResourseID][1]).mutate();
            } else {
                d = controller.getButtonDrawableResized(io.imagesID, DX, DY, 0);
            }
            setBackground(d);
        }
        // Disabled buttons are drawn at alpha 155, enabled ones at 255; lifePulse reapplies this
        // through setWidgetBackgroundAlpha.
        if (getBackground() != null) {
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
     * Example: sizeX 5 and minViewDX 40 give DX 10 for images but a layout width of 40, and
     * drawFrame becomes true because the width equals the minimum.
     */
    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);
        DX = io.sizeX;
        if (DX < 10) DX = 10;
        DY = io.sizeY;
        if (DY < 10) DY = 10;
        int sx = DX;
        int sy = DY;
        if (sx < ActivityMain.minViewDX) sx = ActivityMain.minViewDX;
        if (sy < ActivityMain.minViewDY) sy = ActivityMain.minViewDY;

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(sx, sy);
        setLayoutParams(relativeParams);
        drawFrame = false;
        if ((sx == ActivityMain.minViewDX) || sy == ActivityMain.minViewDY) drawFrame = true;
        servertype = controller.getServerType(io.serverID);
        initPaints();
        initInfoCommandList();
        if (isHidden & !ActivityMain.editMode) setVisibility(INVISIBLE);
        else setVisibility(VISIBLE);
        // imgResourseID is recomputed only for built-in image sets; custom images are loaded by
        // imagesID instead.
        if (io.imagesDefaultID != ClassSelectorButtons.CUSTOM_BUTTON) {
            imgResourseID = ClassImages.getImageSetIndexFromID(io.imagesDefaultID, ClassImages.buttons);
        }
        // Resetting the last state forces setWidgetBackground to reload images after a settings
        // change.
        imageState_old = -1;
        setWidgetBackground();
    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase controller) {
        io.viewOrder = viewOrder;
        controller.updateTalkBackButton_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    @Override
    public void showSettingsWindow() {
        Class_IO_settings ioSettings = new Class_IO_settings(context_);
        ioSettings.showDialogTalkbackButtonSetting(this);
    }

    /**
     * For custom images, the bitmaps are loaded into io so the insert into the given database
     * carries them along.
     */
    @Override
    public void saveToPanel(ClassDatabase database) {
        if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON) {
            io.bmpList = controller.getButtonImages(io.imagesID);
        }
        database.insertTalkBackButton(io, null);
    }

    @Override
    public View cloneOfWidget(ClassDatabase database, int copyPanelID, int newServerID, int oldServerID) {

        ClassComponentTalkbackButton pio = null;
        try {
            pio = (ClassComponentTalkbackButton) io.clone();
            pio.panelID = copyPanelID;
            boolean replaceServer = false;
            if ((newServerID != oldServerID) & (newServerID > 0) & (oldServerID > 0)) {
                replaceServer = true;
            }
            if (replaceServer) {
                if (pio.serverID == oldServerID) pio.serverID = newServerID;
                if (pio.disabledServerID == oldServerID) {
                    pio.disabledServerID = newServerID;
                }
            }
            if (io.imagesDefaultID == ClassSelectorButtons.CUSTOM_BUTTON) {
                pio.bmpList = controller.getButtonImages(io.imagesID);
            }
            long id = database.insertTalkBackButton(pio, null);
            if (id > 0) {
                pio.ID = (int) id;
                return new CustomView_talkbackButton(context_, pio);
            }
        } catch (CloneNotSupportedException e) {
        }

        return null;

    }

    @Override
    public boolean clearServer(int serverID, int mode) {
        if (serverID != io.serverID) return false;
        io.serverID = -1;

        if (mode == 0) {
            controller.clearTalkBackButtonServerID(io.ID);
            return false;
        } else {
            controller.deleteTalkBackButton(io.ID, io.imagesID);
            onDelete();
        }
        return true;
    }


    @Override
    public void onDelete() { //Delete the widget from panel and database
        controller.deleteTalkBackButton(this.io.ID, this.io.imagesID);
        ((RelativeLayout) this.getParent()).removeView(this);
    }

    @Override
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long currentTime) {
        return null;
    }

    @Override
    public void onConnect() {
        initInfoCommandList();
    }

    @Override
    public void onDisconnect(int serverID) {
        if ((serverID != 0) && (serverID != io.serverID)) return;
        invalidate();
    }

    @Override
    public int getType() {
        return 19000;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public int getServerID() {
        return io.serverID;
    }

    /**
     * Input type follows valueType 1 to 4; other values keep the layout's default. Without the
     * position row, position 0 is sent, not io.position. Empty text leaves the dialog open.
     * Example: prefix "T:" and input "25" give "T:25", sent as "T%3A25".
     */
    public void showSetValueDialog() {
        if (isDialogShown) return;
        isDialogShown = true;
        final Dialog dialog = new Dialog(context_);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_set_text_value);
        // Outside taps do not close the dialog, so the back key is the only way to cancel.
        dialog.setCanceledOnTouchOutside(false);

        final EditText ET_textValue = (EditText) dialog.findViewById(R.id.ET_textValue);
        TextView setButton = (TextView) dialog.findViewById(R.id.TV_set);
        TextView TV_title = (TextView) dialog.findViewById(R.id.TV_title);
        RelativeLayout RL_position = (RelativeLayout) dialog.findViewById(R.id.RL_position);
        final EditText ET_position = (EditText) dialog.findViewById(R.id.ET_position);

        switch (io.valueType) {
            case 1:
                ET_textValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                ET_textValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 3:
                ET_textValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case 4:
                ET_textValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }

        if (io.dialogTitle.length() > 0) {
            TV_title.setText(io.dialogTitle);
            TV_title.setVisibility(VISIBLE);
        } else TV_title.setVisibility(View.GONE);
        if (io.selectPosition == 1) {
            RL_position.setVisibility(View.VISIBLE);
        } else RL_position.setVisibility(View.GONE);
        ET_textValue.setText(io.defaultText);
        setButton.setOnTouchListener(PublicVoids.textViewTouchListener);
        ET_position.setText("" + io.position);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = ET_textValue.getText().toString();
                if (txt.length() > 0) {
                    int position = 0;
                    if (io.selectPosition == 1) {
                        position = PublicVoids.getIntFromEditText(ET_position, 0);
                    }
                    if (io.prefix.length() > 0) {
                        txt = io.prefix + txt;
                    }

                    sendCommand(txt, position);
                    invalidate();
                    isDialogShown = false;
                    dialog.dismiss();
                }
            }
        });
        // Cancelling must clear isDialogShown, or the dialog could never open again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                isDialogShown = false;
                d.dismiss();
            }
        });
        dialog.show();

    }

    long startClickTime = 0;
    /**
     * Taps shorter than this many milliseconds in edit mode open the settings dialog.
     */
    private static final int MAX_CLICK_DURATION = 300;
}
