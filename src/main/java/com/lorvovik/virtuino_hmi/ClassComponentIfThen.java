/*
 * Holds the stored settings of an if-then widget: position and size, refresh time, the input pin
 * address and its rule list.
 */
package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of an if-then widget: the input pin and its rules. */
public class ClassComponentIfThen implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 60;
    public long refreshTime = 1000;
    public int serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID;
    public ArrayList<ClassCommandIfThen> commandsList = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        // The rule list is rebuilt from element clones, so the copy's rules can change without
        // touching the original's.
        ClassComponentIfThen c = (ClassComponentIfThen) super.clone();
        c.commandsList = new ArrayList<>();
        for (ClassCommandIfThen command : commandsList) c.commandsList.add((ClassCommandIfThen) command.clone());
        return c;
    }
}
