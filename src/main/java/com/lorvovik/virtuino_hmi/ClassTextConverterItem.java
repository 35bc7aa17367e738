package com.lorvovik.virtuino_hmi;

/** One piece a text converter cuts out: the text between prefix and suffix, written to its target pin. */
public class ClassTextConverterItem implements Cloneable {
    public String prefix = "", suffix = "";
    public int serverID = -1, pinMode = 1010, pin = 1;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
