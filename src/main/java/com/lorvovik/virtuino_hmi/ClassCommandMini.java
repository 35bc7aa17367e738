package com.lorvovik.virtuino_hmi;

/** One read request (value 1 = count) or one write of a number or a text to a server pin or a memory pin. */
public class ClassCommandMini {
    public int serverID;
    public int pinMode;
    public int pin;
    public double value;
    public int unitID;
    public int registerFormat;
    public int functionID;
    public String commandText = null;
    public int commandType = 0;
    public int multipleRegisters = 1;

    public ClassCommandMini(int serverID, int pinMode, int pin, double value, int unitID, int registerFormat, int functionID) {
        this(serverID, pinMode, pin);
        this.value = value;
        this.unitID = unitID;
        this.registerFormat = registerFormat;
        this.functionID = functionID;
    }

    public ClassCommandMini(int serverID, int pinMode, int pin, String text) {
        this(serverID, pinMode, pin);
        this.commandText = text;
    }

    public ClassCommandMini(int serverID, int pinMode, int pin) {
        this.serverID = serverID;
        this.pinMode = pinMode;
        this.pin = pin;
    }
}
