/*
 * Process-wide static width and height; the private constructor means the class is never
 * instantiated.
 */
package com.telbevik.ellymangatsongs;

/**
 * Largest bitmap size a hardware-accelerated canvas can draw, recorded by
 * MaxTextureSizeLinearLayout; 0 until recorded.
 */
public final class MaxBitmapSize {

    public static int width;
    public static int height;

    private MaxBitmapSize() {
    }
}
