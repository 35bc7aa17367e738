package com.lorvovik.virtuino_hmi;

/** A write that a widget fires on an event: the target pin, the value and how it is applied. */
public class ClassCommand implements Cloneable {
    public int serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID;
    public double commandValue;
    public int compareState;        // when it fires
    public double compareValue1;
    public int valueSetState;       // 0 set, 1 add up to limitUp, 2 subtract down to limitDown
    public double limitUp = 100, limitDown;
    public int timeIndex;           // timerAdvanced: 0 timer 1, 1 timer 2

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
