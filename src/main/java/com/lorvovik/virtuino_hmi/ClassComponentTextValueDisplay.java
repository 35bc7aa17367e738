package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of a text value display widget. */
public class ClassComponentTextValueDisplay implements Cloneable {
    public int ID, panelID, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 40;
    public int refreshTime = 1000;
    public int type;                // 0 pin text, 1 defaultText
    public String defaultText = "";
    public double textHeight = 0.5, textX = 0.5, textY = 0.5;   // fractions of the size
    public int textColor = 0xFFFFFFFF, textType, fontID, align, widgetType;
    public double borderSize, borderCorner;
    public int borderColor, backgroundColor;
    public int action, clickType, passwordLevel;    // action > 0: the user writes a value; clickType n > 0: hold n s
    public String userValueDialogIntro = "";
    public int hidePinMode = -1, hidePin, hideServerID = -1;
    public double hideValue;
    public ArrayList<ClassCommand> commandsList = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        ClassComponentTextValueDisplay c = (ClassComponentTextValueDisplay) super.clone();
        c.commandsList = new ArrayList<>();
        for (ClassCommand cmd : commandsList) c.commandsList.add((ClassCommand) cmd.clone());
        return c;
    }
}
