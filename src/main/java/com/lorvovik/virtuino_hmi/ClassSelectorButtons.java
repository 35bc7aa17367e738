package com.lorvovik.virtuino_hmi;

/** Picks a button image set: a built-in one or custom images kept in the database. */
public class ClassSelectorButtons {
    public static final int CUSTOM_BUTTON = 999;
}
