package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Settings of a value recorder: the server whose pins it stores, its file and interval, its control pins. */
public class ClassComponentValueRecorder implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 100;
    public int serverID = -1;
    public String description = "", filename = "values.db";
    public long storeInterval = 10000;      // ms
    public int recState;                    // 1 = recording
    public int allowUser = 1, allowSettings = 1;
    public int disabledPinMode = -1, disabledPin, disabledServerID = -1;
    public double disabledValue = 1;        // the rec-state pin's value that starts recording
    public int buttonDisabledPinMode = -1, buttonDisabledPin, buttonDisabledServerID = -1;
    public double buttonDisabledValue = 1;
    public int imagesDefaultID, imagesID;
    public transient ArrayList<Bitmap> bmpList;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
