package com.lorvovik.virtuino_hmi;

/** One input of a text script: the pin whose value replaces #valueN, with that many decimals (20 or more: all). */
public class ClassInputTextScriptVariables implements Cloneable {
    public int serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID;
    public int decimals = 2;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
