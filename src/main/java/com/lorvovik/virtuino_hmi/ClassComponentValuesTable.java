/*
 * Holds the stored settings of a value table widget: where the input value is read, where the
 * result is written, the decimals, the refresh time and the table rows.
 */
package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of a value table widget: input pin, output pin, decimals and the rows, value1 ascending. */
public class ClassComponentValuesTable implements Cloneable {
    public int ID, panelID, viewOrder;
    public int inputServerID = -1, inputPinMode = 1010, inputPin, unitID_input = 1, inputRegisterFormat, functionID_input;
    public int outputServerID = -1, outputPinMode = 1010, outputPin = 1, unitID_output = 1, outputRegisterFormat, functionID_output;
    public float x, y;
    public int sizeX = 100;
    public int refreshTime = 1000;
    public int decimal = 2;
    public ArrayList<ClassValueTableItem> valuesList = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        // The rows are cloned one by one into a new list, so sorting or editing the copy's rows
        // leaves the original's order and values as they were.
        ClassComponentValuesTable c = (ClassComponentValuesTable) super.clone();
        c.valuesList = new ArrayList<>();
        for (ClassValueTableItem item : valuesList) c.valuesList.add((ClassValueTableItem) item.clone());
        return c;
    }
}
