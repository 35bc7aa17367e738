/*
 * Provides a RelativeLayout widget base whose WidgetInterface and click methods do nothing or
 * return fixed defaults (0, -1, false, null) until a subclass overrides them. It also builds a
 * full-size transparent TouchView overlay that draws a frame around the widget while
 * ActivityMain.editMode is set. The static editMode flag is shared by onEditModeChanged, which
 * shows or hides the widget, and by the overlay's drawing. Callers use invalidateAll or
 * onEditModeChanged to redraw the widget and its overlay together.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class CustomView_baseRelative extends RelativeLayout implements View.OnClickListener, WidgetInterface {
    private Context context_;
    TouchView touchView;
    /**
     * Shared by every instance because it is static.
     */
    static int startMoveDelay = 300;
    /**
     * Only takes effect outside edit mode, so the widget can still be seen and edited while
     * editing.
     */
    boolean isHidden = false;

    public CustomView_baseRelative(Context context)
    {
        super(context);
        this.context_ = context;
        touchView = new TouchView(context_);
        // MATCH_PARENT on both axes makes the overlay cover the whole widget.
        touchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    public void saveToPanel(ClassDatabase db) {}
    public void setViewOrder(int order,ClassDatabase db){}
    public int getViewOrder()
    {
        return 0;
    }
    public int getDatabaseID()
    {
        return 0;
    }
    public void setSettings(){}
    public int getPin()
    {
        return -1;
    }
    public int getServerID()
    {
        return -1;
    }
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long nowMillis) {return null;}
    public boolean clearServer(int serverID,int mode){return false;}
    public View cloneOfWidget(ClassDatabase db,int panelID, int newServerID,int oldServerID){return null;}
    public void onConnect(){}
    public void onDisconnect(int serverID){}
    public void reloadData(){}
    public void onDelete(){}
    public void onDestroy(){};
    public boolean hasModifiedParameters(){return false;}
    public void onDeleteExtra(){}
    public void showSettingsWindow(){}
    public void lifePulse() {}
    public void reloadPinSettings(){};
    public int getType(){return -1;}
    public void onClick(View view) {}


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

    }
    public void invalidateAll()// invalidate main view and touchView
    {
        invalidate();
        touchView.invalidate();
    }
    public void onEditModeChanged()
    {
        // Both flags must hold: isHidden true and editMode false gives INVISIBLE, and any other
        // pair gives VISIBLE.
        if (isHidden&!ActivityMain.editMode) setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);

        // Both views are invalidated because the frame on the overlay depends on editMode.
        invalidate();
        touchView.invalidate();
    }




    private class TouchView extends View
    {
        Paint myFrame;
        public int value;
        public TouchView(Context context)
        {
            super(context);
            super.setClickable(true);
            setWillNotDraw(true);
            myFrame = new Paint();
            myFrame.setColor(Color.parseColor("#FFFFFF"));
            // The stroke width comes from ActivityMain.widgetEditFrameWidth, converted from dp to
            // pixels.
            myFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));
            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            setBackgroundColor(Color.TRANSPARENT);
            invalidate();
        }
        @Override
        @SuppressLint("DrawAllocation")
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            //**********  draw frames in edit mode ********************
            if (ActivityMain.editMode == true)
            {
                // The parent is cast to CustomView_webView, so the frame is red while that parent
                // reports itself selected and white otherwise.
                if (((CustomView_webView)getParent()).isViewSelected() ) myFrame.setColor(Color.parseColor("#FF0000"));
                else myFrame.setColor(Color.parseColor("#FFFFFF"));
                canvas.drawLine(0,0,getWidth(),0,myFrame);//top line
                // The right and bottom lines use width-1 and height-1 so that they fall on the
                // last pixel inside the view.
                canvas.drawLine(getWidth()-1,0,getWidth()-1,getHeight()-1,myFrame);//right line
                canvas.drawLine(0,getHeight()-1,getWidth()-1,getHeight()-1,myFrame);//bottom line
                canvas.drawLine(0,0,0,getHeight(),myFrame);//left line
            }
        }
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            super.onTouchEvent(event);
            // Returning false leaves the event unconsumed, so it can still reach the parent after
            // super updates the click state.
            return false;
        }

    }
}
