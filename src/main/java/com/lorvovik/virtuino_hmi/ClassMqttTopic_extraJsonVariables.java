package com.lorvovik.virtuino_hmi;

/** One value a JSON converter reads: its '/' path in the JSON text ("" unused) and the pin it is written to. */
public class ClassMqttTopic_extraJsonVariables implements Cloneable {
    public String jsonValuePath = "", jsonDatePath = "";
    public int serverID = -1, pinMode = 1010, pin = 1;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
