package com.lorvovik.virtuino_hmi;

/** The keys of a cloud server. Ubidots keeps its token in channelID. */
public class ClassThingSpeakSettings {
    public String channelID = "";
}
