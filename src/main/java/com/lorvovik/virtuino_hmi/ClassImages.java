package com.lorvovik.virtuino_hmi;

/**
 * The built-in image sets. A row is one set: [0] its ID (also its preview icon), [1] normal or off,
 * [2] pushed or on.
 */
public class ClassImages {
    static Integer[][] buttons = {
            {R.drawable.button_green_icon, R.drawable.button_green_off, R.drawable.button_green_on},
            {R.drawable.button_red_icon, R.drawable.button_red_off, R.drawable.button_red_on},
    };

    /** The row of the set with that ID; the first row when there is none. */
    static int getImageSetIndexFromID(int id, Integer[][] sets) {
        for (int i = 0; i < sets.length; i++)
            if (sets[i][0] == id) return i;
        return 0;
    }
}
