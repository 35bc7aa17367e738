package com.lorvovik.virtuino_hmi;

/** Settings of a digital output (switch or button) widget. */
public class ClassComponentDigitalOutput implements Cloneable {
    public int ID, panelID, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 100;
    public double valueON = 1, valueOFF = 0;
    public int type;            // 0 toggle, 1 push, 2 high, 3 low
    public int switchMode;      // 0: anything but valueOFF is ON, 1: only valueON is ON
    public double pushDelay;    // seconds
    public int refreshTime = 1000;
    public int colorSet;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
