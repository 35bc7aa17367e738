package com.lorvovik.virtuino_hmi;

/** Picks an LED image set: a built-in one or custom images kept in the database. */
public class ClassSelectorLed {
    public static final int CUSTOM_LED = ClassSelectorButtons.CUSTOM_BUTTON;
}
