package com.lorvovik.virtuino_hmi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The built-in image sets. A row is one set: [0] its ID (also its preview icon), [1] normal or off,
 * [2] pushed or on.
 */
public class ClassImages {
    static Integer[][] buttons = {
            {R.drawable.button_green_icon, R.drawable.button_green_off, R.drawable.button_green_on},
            {R.drawable.button_red_icon, R.drawable.button_red_off, R.drawable.button_red_on},
    };

    /** LED sets: [0] ID/preview, [1] off, [2] on, [3] unused, [4..] animation frames. */
    static Integer[][] leds = {
            {R.drawable.led_green_icon, R.drawable.led_green_off, R.drawable.led_green_on, R.drawable.led_green_on, R.drawable.led_green_frame1, R.drawable.led_green_frame2},
            {R.drawable.led_red_icon, R.drawable.led_red_off, R.drawable.led_red_on, R.drawable.led_red_on, R.drawable.led_red_frame1, R.drawable.led_red_frame2},
            {R.drawable.led_yellow_icon, R.drawable.led_yellow_off, R.drawable.led_yellow_on, R.drawable.led_yellow_on, R.drawable.led_yellow_frame1, R.drawable.led_yellow_frame2},
    };

    /** The row of the set with that ID; the first row when there is none. */
    static int getImageSetIndexFromID(int id, Integer[][] sets) {
        for (int i = 0; i < sets.length; i++)
            if (sets[i][0] == id) return i;
        return 0;
    }

    static Integer[] getImageSetFromID(int id, Integer[][] sets) {
        return sets[getImageSetIndexFromID(id, sets)];
    }

    /** A drawable resource scaled to width x height; a height of 0 keeps the aspect. */
    static Bitmap getResizedBitmapFromResource(Resources res, int resID, int width, int height) {
        return getResizedBitmap(BitmapFactory.decodeResource(res, resID), width, height, true);
    }

    /** The bitmap scaled to width x height (0 keeps the aspect); null stays null. */
    static Bitmap getResizedBitmap(Bitmap source, int width, int height, boolean filter) {
        if (source == null) return null;
        if (width <= 0) width = 1;
        if (height <= 0) height = Math.max(1, source.getHeight() * width / Math.max(1, source.getWidth()));
        return Bitmap.createScaledBitmap(source, width, height, filter);
    }
}
