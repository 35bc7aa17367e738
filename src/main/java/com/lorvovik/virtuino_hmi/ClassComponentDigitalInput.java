/*
 * Holds the stored settings of an LED widget: the pin it reads, its ON/OFF texts and states, the
 * pin and value that hide it, its images and animation, and its bound commands;
 * ClassDatabase.insertDigIO stores it as JSON.
 */
package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;

/** Settings of an LED (digital input) widget. */
public class ClassComponentDigitalInput implements Cloneable {
    public int ID, panelID, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 100;
    public int refreshTime = 1000;
    public int valueType;           // 0 number, otherwise text
    public String textON = "", textOFF = "";
    /** ON, OFF, hidden. */
    public ArrayList<ClassLedState> ledStatesList = new ArrayList<>(Arrays.asList(new ClassLedState(0, 1), new ClassLedState(0, 0), new ClassLedState(0, -1)));
    public ArrayList<ClassCommand> commandsList = new ArrayList<>();
    public int hidePinMode = -1, hidePin, hideServerID = -1;
    public double hideValue;
    public int imagesDefaultID = ClassImages.leds[0][0];
    public int imagesID;            // custom image set
    /**
     * Gson skips transient fields, so these bitmaps are kept only through the image set that
     * imagesID names.
     */
    public transient ArrayList<Bitmap> bmpList;
    public int animation, animationImagesCount = 2, animationDelay = 500;

    public Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so both lists are rebuilt from element clones and the copy's
        // states or commands can change without touching the original; bmpList stays shared.
        ClassComponentDigitalInput c = (ClassComponentDigitalInput) super.clone();
        c.ledStatesList = new ArrayList<>();
        for (ClassLedState s : ledStatesList) c.ledStatesList.add((ClassLedState) s.clone());
        c.commandsList = new ArrayList<>();
        for (ClassCommand cmd : commandsList) c.commandsList.add((ClassCommand) cmd.clone());
        return c;
    }
}
