package com.lorvovik.virtuino_hmi;

import android.view.View;

import java.util.ArrayList;

/**
 * What ActivityMain calls on every panel widget; CustomView_base and CustomView_baseRelative both
 * implement it, so the panel can hold either.
 */
public interface WidgetInterface {
    void saveToPanel(ClassDatabase db);
    void setViewOrder(int order, ClassDatabase db);
    int getViewOrder();
    int getDatabaseID();
    void setSettings();
    int getServerID();
    ArrayList<ClassCommandMini> getInfoCommandList(int serverID, int panelID, long nowMillis);
    boolean clearServer(int serverID, int mode);
    View cloneOfWidget(ClassDatabase db, int panelID, int newServerID, int oldServerID);
    void onConnect();
    void onDisconnect(int serverID);
    void onDelete();
    void onDestroy();
    void showSettingsWindow();
    void lifePulse();
    int getType();
    void onEditModeChanged();
}
