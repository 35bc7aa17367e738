package com.lorvovik.virtuino_hmi;

/** One uploaded value: the pin read, its rounding and filters, and the server variable (variablePin) it goes to. */
public class ClassComponentMqttUploaderItem implements Cloneable {
    public int pinMode = 1010, pin, serverID = -1;
    public int decimal = 2;
    public int uploadIfChanged;                 // 1: only a changed value is uploaded
    public double minValue, maxValue;           // min = max: no range filter
    public int variablePin;
    transient boolean rangeFilter;
    transient double lastValue = ActivityMain.noNumerialValue;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** A row of the uploader's info list. */
    public String toString() {
        String sent = lastValue == ActivityMain.noNumerialValue ? "-" : ActivityMain.doubleToString(lastValue);
        return "V" + variablePin + " \u2190 " + pinMode + "/" + pin + ": " + sent;
    }
}
