package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Settings of a Ubidots uploader: the pins whose values it uploads to the variables of its server. */
public class ClassComponentMqttUploader implements Cloneable {
    public int ID, panelID, x, y, viewOrder;
    public int sizeX = 100, sizeY = 100;
    public int serverID = -1;                   // the server uploaded to
    public int disabledServerID = -1, disabledPinMode = -1, disabledPin;
    public double disabledPinValue;
    public long upoloadTime = 10000;            // ms between uploads
    public int alwaysHide, imagesDefaultID, imagesID;
    public transient ArrayList<Bitmap> bmpList;
    public ArrayList<ClassComponentMqttUploaderItem> variableList = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        ClassComponentMqttUploader c = (ClassComponentMqttUploader) super.clone();
        c.variableList = new ArrayList<>();
        for (ClassComponentMqttUploaderItem item : variableList) c.variableList.add((ClassComponentMqttUploaderItem) item.clone());
        return c;
    }
}
