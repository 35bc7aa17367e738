/*
 * Gives every panel widget the calls ActivityMain makes through WidgetInterface, each with an
 * empty default, so a subclass overrides only the ones it needs. The defaults report no server and
 * no type (-1), order and database row 0, and no read requests (null). The one method with a body
 * shows or hides the view when edit mode changes.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Base widget with no-op defaults. The widgets draw themselves, frame included, in onDraw.
 */
public class CustomView_base extends View implements View.OnClickListener, WidgetInterface {
    static int startMoveDelay = 300;
    /**
     * When true, the widget is hidden outside edit mode only.
     */
    boolean isHidden = false;

    public CustomView_base(Context context)
    {
        super(context);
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
    public int getServerID()
    {
        return -1;
    }
    /**
     * Null here means the widget adds no read requests.
     */
    public ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long nowMillis) {return null;}
    public boolean clearServer(int serverID,int mode){return false;}
    public View cloneOfWidget(ClassDatabase db,int panelID, int newServerID,int oldServerID){return null;}
    public void onConnect(){}
    public void onDisconnect(int serverID){}
    public void onDelete(){}
    public void onDestroy(){}
    public void showSettingsWindow(){}
    public void lifePulse() {}
    public int getType(){return -1;}
    public void onClick(View view) {}

    public void onEditModeChanged()
    {
        // Invisible only when hidden and not editing: with isHidden true and editMode true the
        // widget still shows; with isHidden false it always shows.
        if (isHidden&!ActivityMain.editMode) setVisibility(View.INVISIBLE);
        else setVisibility(View.VISIBLE);
        invalidate();
    }
}
