package com.lorvovik.virtuino_hmi;

/** A text and number pair; type 1 = text to number, 2 = both ways, anything else = number to text. */
public class ClassValueConvertedItem {
    public int type;
    public String textValue = "";
    public double numberValue;
}
