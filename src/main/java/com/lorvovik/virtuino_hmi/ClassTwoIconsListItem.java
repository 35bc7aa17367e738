package com.lorvovik.virtuino_hmi;

/** A list row of two images (drawable resource IDs). */
public class ClassTwoIconsListItem {
    public int icon1, icon2;

    public ClassTwoIconsListItem(int icon1, int icon2) {
        this.icon1 = icon1;
        this.icon2 = icon2;
    }
}
