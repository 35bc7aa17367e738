package com.lorvovik.virtuino_hmi;

/** One channel field of a ThingSpeak uploader and the pin whose value it uploads. */
public class ClassComponentThingspeakUploaderItem implements Cloneable {
    public int fieldID = 1;             // channel field 1..8
    public String description = "";
    public int serverID = -1, pinMode = 1010, pin;
    public int decimal = 2;
    public int uploadIfChanged;         // 1: only a changed value is uploaded
    public double minValue, maxValue;   // 0 and 0: no range filter
    public transient boolean rangeFilter;
    public transient double lastValue = ActivityMain.noNumerialValue;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
