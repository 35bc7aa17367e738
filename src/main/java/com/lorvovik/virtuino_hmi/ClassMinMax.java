/*
 * Holds a pair of double bounds as public fields, both 0 until set.
 */
package com.lorvovik.virtuino_hmi;

public class ClassMinMax {
    public double min, max;
}
