package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;

import java.util.ArrayList;

/** Settings of a talkback button: the text command it queues on a TalkBack queue and the writes that follow it. */
public class ClassComponentTalkbackButton implements Cloneable {
    public int ID, panelID, serverID = -1, viewOrder;
    public float x, y;
    public int sizeX = 100, sizeY = 100;
    public int mode;                    // 0 fixed text, 1 typed in a dialog
    public String defaultText = "", dialogTitle = "", prefix = "";
    public int position;                // place in the queue, 0 = at the end
    public int selectPosition;          // 1: the dialog asks for the position
    public int valueType;               // 1..4: number inputs in the dialog
    public int disabledPinMode = -1, disabledPin, disabledServerID = -1;
    public double disabledState_disabled = 1, disabledState_hidden = 2;
    public int imagesDefaultID, imagesID;
    public transient ArrayList<Bitmap> bmpList;
    public ArrayList<ClassCommand> commandsList = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        ClassComponentTalkbackButton c = (ClassComponentTalkbackButton) super.clone();
        c.commandsList = new ArrayList<>();
        for (ClassCommand command : commandsList) c.commandsList.add((ClassCommand) command.clone());
        return c;
    }
}
