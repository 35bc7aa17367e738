package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of an hour meter widget: the input condition, the output pin that holds the total seconds, bound commands. */
public class ClassComponentTimerCounterAdvanced implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int sizeX = 100;
    public long refreshTime = 1000;
    public int inputPinServerID = -1, inputPinMode = 1010, inputPin, unitID = 1, inputRegisterFormat, functionID;
    public int inputPinOnState;     // as the timer's
    public double inputPinValue1 = 1, inputPinValue2;
    public int outputPinServerID = -1, outputPinMode = 1010, outputPin = 1;    // outputPinMode -1: none
    public ArrayList<ClassCommand> commandsList = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        ClassComponentTimerCounterAdvanced c = (ClassComponentTimerCounterAdvanced) super.clone();
        c.commandsList = new ArrayList<>();
        for (ClassCommand command : commandsList) c.commandsList.add((ClassCommand) command.clone());
        return c;
    }
}
