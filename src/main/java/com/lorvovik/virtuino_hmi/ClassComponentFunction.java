package com.lorvovik.virtuino_hmi;

/** Settings of a formula widget: F(x, y, z) of three input pins, written to the output pin. */
public class ClassComponentFunction implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int sizeX = 100;
    public String functionText = "";
    public int serverID = -1, pinMode = 1010, pin, unitID_out = 1, registerFormatOutput, functionID_out;
    public int input1ServerID = -1, input1PinMode = 1010, input1Pin = 1, unitID_1 = 1, input1RegisterFormat, functionID_1;   // pin mode 0: unused
    public int input2ServerID = -1, input2PinMode = 1010, input2Pin = 2, unitID_2 = 1, input2RegisterFormat, functionID_2;
    public int input3ServerID = -1, input3PinMode = 1010, input3Pin = 3, unitID_3 = 1, input3RegisterFormat, functionID_3;
    public long refreshTime1 = 1000, refreshTime2 = 1000, refreshTime3 = 1000;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
