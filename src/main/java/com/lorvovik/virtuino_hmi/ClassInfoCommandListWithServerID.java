package com.lorvovik.virtuino_hmi;

import java.util.ArrayList;

/** Read requests of one server. */
public class ClassInfoCommandListWithServerID {
    public int serverID;
    public ArrayList<ClassCommandMini> infoCommandList = new ArrayList<>();
}
