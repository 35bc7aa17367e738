package com.lorvovik.virtuino_hmi;

/** One rule of an if-then widget: the condition on the input and what it writes to the target pin. */
public class ClassCommandIfThen implements Cloneable {
    public int inputType;           // 0 number, otherwise text
    public int compareState;        // number: 0 ==, 1 !=, 2 >, 3 <, 4 >=, 5 <=, 6 in range, 7 out of range, 8 any change; text: 0, 1, 8
    public double compareValue1, compareValue2;
    public String compareText = "";
    public int sendValueType;       // 0 the number, 1 the text, 2 the input
    public double sendValue;
    public String sendValueText = "";
    public int serverID = -1, pinMode = 1010, pin = 1, unitID = 1, registerFormat, functionID;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
