package com.lorvovik.virtuino_hmi;

/** One stored value of a pin: its row ID, the pin (sID), the value and its date. */
public class ClassStatUnit {
    public int ID;
    public long sID;
    public double value;
    public long date;

    /** first is both the ID and the sID: servers use it as the pin, the value store as the sID column. */
    public ClassStatUnit(long first, double value, long date) {
        this.ID = (int) first;
        this.sID = first;
        this.value = value;
        this.date = date;
    }
}
