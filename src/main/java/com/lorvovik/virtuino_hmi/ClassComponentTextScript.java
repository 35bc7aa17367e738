package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of a text script widget: the script, its input pins, the output pin and the disable pin (mode -1: none). */
public class ClassComponentTextScript implements Cloneable {
    public int ID, panelID, viewOrder, serverID = -1, pinMode = 1010, pin;
    public float x, y;
    public int sizeX = 100;
    public int refreshTime = 1000;
    public String script = "";
    public ArrayList<ClassInputTextScriptVariables> inputList = new ArrayList<>();
    public int disabledServerID = -1, disabledPinMode = -1, disabledPin;
    public double disabledPinValue = 1;

    public Object clone() throws CloneNotSupportedException {
        ClassComponentTextScript c = (ClassComponentTextScript) super.clone();
        c.inputList = new ArrayList<>();
        for (ClassInputTextScriptVariables input : inputList) c.inputList.add((ClassInputTextScriptVariables) input.clone());
        return c;
    }
}
