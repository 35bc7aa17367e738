package com.lorvovik.virtuino_hmi;

/** Settings of a Modbus multi reader: one block read of registersCount registers from address pin. */
public class ClassComponentIModbusMultiReader implements Cloneable {
    public int ID, panelID, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID = 3, viewOrder;
    public float x, y;
    public int sizeX = 100;
    public int registersCount = 10;
    public int refreshTime = 1000;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
