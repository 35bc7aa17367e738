package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of a text converter widget: the source text pin and the pieces cut from it. */
public class ClassComponentTextConverter implements Cloneable {
    public int ID, panelID, viewOrder, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID;
    public float x, y;
    public int sizeX = 100;
    public int refreshTime = 1000;
    public ArrayList<ClassTextConverterItem> variables = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        ClassComponentTextConverter c = (ClassComponentTextConverter) super.clone();
        c.variables = new ArrayList<>();
        for (ClassTextConverterItem item : variables) c.variables.add((ClassTextConverterItem) item.clone());
        return c;
    }
}
