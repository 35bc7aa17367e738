package com.lorvovik.virtuino_hmi;

/** One variable of a cloud server: topic = label, topic2 = the service's variable ID, pin = its index in the server's list. */
public class ClassMqttTopic {
    public String topic = "";
    public String topic2 = "";
    public int pin;
}
