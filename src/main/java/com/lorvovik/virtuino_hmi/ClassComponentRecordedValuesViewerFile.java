package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Settings of a button that opens the values of a recorded file. */
public class ClassComponentRecordedValuesViewerFile implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 100;
    public String filename = "";
    public int enableLoadFile;              // 1: the viewer may open other files
    public int disabledPinMode = -1, disabledPin, disabledServerID = -1;
    public double disabledState_disabled = 1, disabledState_hidden = 2;
    public int imagesDefaultID, imagesID;
    public transient ArrayList<Bitmap> bmpList;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
