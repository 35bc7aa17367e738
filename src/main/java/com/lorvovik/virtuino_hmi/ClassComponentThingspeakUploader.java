package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Settings of a ThingSpeak uploader: the pins it uploads as channel fields, how often, and its disable pin. */
public class ClassComponentThingspeakUploader implements Cloneable {
    public int ID, panelID, serverID = -1, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 100;
    public long upoloadTime = 15000;    // ms between uploads
    public ArrayList<ClassComponentThingspeakUploaderItem> fieldsList = new ArrayList<>();
    public int disabledPinMode = -1, disabledPin, disabledServerID = -1;
    public double disabledPinValue = 1;
    public int alwaysHide;              // 1: nothing is drawn outside edit mode
    public int imagesDefaultID, imagesID;
    public transient ArrayList<Bitmap> bmpList;

    public Object clone() throws CloneNotSupportedException {
        ClassComponentThingspeakUploader c = (ClassComponentThingspeakUploader) super.clone();
        c.fieldsList = new ArrayList<>();
        for (ClassComponentThingspeakUploaderItem item : fieldsList) c.fieldsList.add((ClassComponentThingspeakUploaderItem) item.clone());
        return c;
    }
}
