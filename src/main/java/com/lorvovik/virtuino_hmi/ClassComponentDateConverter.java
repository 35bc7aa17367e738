package com.lorvovik.virtuino_hmi;

/**
 * Settings of a date converter widget: the input pin and its format, the output pin and its
 * format. inTimeType/outTimeType are ClassSelectorDateFormat codes (1 milliseconds, 100 the
 * pattern in inTimeFormat/outTimeFormat); inCorrection is added in milliseconds.
 */
public class ClassComponentDateConverter implements Cloneable {
    public int ID, panelID, viewOrder, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID;
    public int outServerID = -1, outPinMode = 1010, outPin = 1, outUnitID = 1, outRegisterFormat, outFunctionID;
    public float x, y;
    public int sizeX = 100;
    public int refreshTime = 1000;
    public int inTimeType = 100, outTimeType = 1;
    public String inTimeFormat = "yyyy-MM-dd HH:mm:ss", outTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public double inCorrection;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
