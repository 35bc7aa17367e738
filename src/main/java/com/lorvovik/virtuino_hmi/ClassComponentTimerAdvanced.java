/*
 * Holds the stored settings of a timer widget: one pin address each for the input condition, the
 * output, two time limits, pause and time counter, plus the ON/OFF output values and bound
 * commands. Each address is a server ID (default -1), pin mode and pin; input and output also
 * carry unit, register format and function.
 */
package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of a timer widget: input condition, output, limit, pause and time counter pins, bound commands. */
public class ClassComponentTimerAdvanced implements Cloneable {
    public int ID, panelID, viewOrder;
    public float x, y;
    public int sizeX = 100;
    public int type;                // timer mode 0-10
    public long refreshTime = 1000;
    public int inputPinServerID = -1, inputPinMode = 1010, inputPin, unitID_input = 1, registerFormatInput, functionID_input;
    public int inputPinOnState;     // 0 ==, 1 !=, 2 >=, 3 >, 4 <=, 5 <, 6 in range, 7 out of range
    public double inputPinValue1 = 1, inputPinValue2;
    public int outputPinServerID = -1, outputPinMode = 1010, outputPin = 1, unitID_output = 1, registerFormatOutput, functionID_output;
    public double outputValueON = 1, outputValueOFF;
    public int time1ServerID = -1, time1PinMode = 1010, time1Pin = 2;     // limits in seconds
    public int time2ServerID = -1, time2PinMode = 1010, time2Pin = 3;
    public int pauseServerID = -1, pausePinMode = 1010, pausePin = 4, pauseStateValue = 1;
    public int timeCounterServerID = -1, timeCounterPinMode = 1010, timeCounterPin = 5;
    public ArrayList<ClassCommand> commandsList = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so commandsList is rebuilt from command clones; every other
        // field is a primitive and is copied by value.
        ClassComponentTimerAdvanced c = (ClassComponentTimerAdvanced) super.clone();
        c.commandsList = new ArrayList<>();
        for (ClassCommand command : commandsList) c.commandsList.add((ClassCommand) command.clone());
        return c;
    }
}
