package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of a button group widget; its items are rows of the buttonGroupItems table. */
public class ClassComponentButtonGroup implements Cloneable {
    public int ID, panelID, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID, viewOrder;
    public float x, y;
    public int sizeX = 100;         // button size
    public int type;                // 0 vertical, otherwise horizontal
    public double buttonSpace = 0.1;    // gap as a fraction of sizeX
    public int serverType;          // 0 one group pin, otherwise one pin per item
    public int refreshTime = 1000;
    public ArrayList<Integer> buttonsIDList = new ArrayList<>();
    public int disabledPinMode = -1, disabledPin, disableServerID = -1;
    public double disabledState_disabled, disabledState_hidden;

    public Object clone() throws CloneNotSupportedException {
        ClassComponentButtonGroup c = (ClassComponentButtonGroup) super.clone();
        c.buttonsIDList = new ArrayList<>(buttonsIDList);
        return c;
    }
}
