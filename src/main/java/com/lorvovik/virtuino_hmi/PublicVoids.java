package com.lorvovik.virtuino_hmi;

import android.content.res.Resources;

/** Small static helpers shared by the widgets and screens. */
public class PublicVoids {

    /** dp to pixels on this device. */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
