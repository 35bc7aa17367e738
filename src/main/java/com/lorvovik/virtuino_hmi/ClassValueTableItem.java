package com.lorvovik.virtuino_hmi;

/** One row of a value table: input value1 gives output value2. */
public class ClassValueTableItem implements Cloneable {
    public double value1, value2;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
