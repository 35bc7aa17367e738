package com.lorvovik.virtuino_hmi;

/** A pin's value: the number (1.65656e-10 when it is not one), its text and when it came (0 = never). */
public class ClassValueUnit {
    public double value;
    public String text = "";
    public long date;

    public ClassValueUnit(double value, long date) {
        this.value = value;
        this.date = date;
    }
}
