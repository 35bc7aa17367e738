package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Settings of a JSON converter widget: the source text pin and the values read from it. */
public class ClassComponentJsonConverter implements Cloneable {
    public int ID, panelID, viewOrder, serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID;
    public float x, y;
    public int sizeX = 100;
    public int refreshTime = 1000;
    public ArrayList<ClassMqttTopic_extraJsonVariables> jsonVariables = new ArrayList<>();

    public Object clone() throws CloneNotSupportedException {
        ClassComponentJsonConverter c = (ClassComponentJsonConverter) super.clone();
        c.jsonVariables = new ArrayList<>();
        for (ClassMqttTopic_extraJsonVariables item : jsonVariables) c.jsonVariables.add((ClassMqttTopic_extraJsonVariables) item.clone());
        return c;
    }
}
