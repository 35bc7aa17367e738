package com.lorvovik.virtuino_hmi;

import android.graphics.Bitmap;

/** One button of a button group: its pin, values and images. */
public class ClassButtonGroupActionItem {
    public int ID;                  // row in buttonGroupItems
    public int serverID = -1, pinMode = 1010, pin, unitID = 1, registerFormat, functionID;
    public double valueON = 1, valueOFF;
    public int useDifferentImageSet = 1;    // 0: the images of the first item
    public int imagesDefaultID = ClassImages.buttons[0][0];
    public int imagesID;            // custom image set: [0] normal, [1] on
    public transient Bitmap imageNormal, imageNormalOn;
}
