package com.lorvovik.virtuino_hmi;

/** Settings of a calibration widget: output = input x coefficient, the coefficient shown and changed by long press. */
public class ClassComponentCalibration implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 40;
    public int serverID = -1, pinMode = 1010, pin = 1, unitID_output = 1, registerFormatOutput, functionID_output;
    public int input1ServerID = -1, input1PinMode = 1010, input1Pin, unitID_input = 1, input1RegisterFormat, functionID_input;
    public long refreshTime1 = 1000;
    public double coefficient = 1;
    public int decimal = 2;
    public double fontSize = 0.5;   // part of the height
    public int fontStyle, fontID, align, colorText = 0xFFFFFFFF;
    public int viewType;            // 0 the coefficient, 1 viewText
    public String viewText = "";
    public int alwaysHide;          // 1 hidden outside edit mode
    public int longClickTime = 1000;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
