package com.lorvovik.virtuino_hmi;

/** When an LED shows a state: compareType 0 ==, 1 !=, 2 >=, 3 >, 4 <=, 5 <, 6 in [a,b], 7 out of [a,b]. */
public class ClassLedState implements Cloneable {
    public int compareType;
    public double compareValue1, compareValue2;

    public ClassLedState() {}

    public ClassLedState(int compareType, double compareValue1) {
        this.compareType = compareType;
        this.compareValue1 = compareValue1;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
