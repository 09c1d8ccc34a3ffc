/*
 * Static helpers that resolve attributes from a context's theme. Each lookup builds a one-element
 * TypedArray for the attribute, reads slot 0 with a fallback, and recycles the array before
 * returning, so callers never hold a TypedArray. getThemedContext is separate; its result can be
 * passed back in to read a different theme's values.
 */
package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the theme of a context.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * Returns the resource id the theme gives the attribute, or 0 if it gives none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // Slot 0 is the only slot because one attribute was requested; 0 also stands for no
        // resource.
        int resId = array.getResourceId(0, 0);
        // The value is read before recycling because a recycled TypedArray must not be used again.
        array.recycle();
        return resId;
    }

    /**
     * Returns a context with the theme applied over the context's own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        // Each call builds a new wrapper; attributes read through it see this theme layered over
        // the base context's.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Returns the theme's primary text colour.
     */
    public static int getPrimaryTextColor(Context context) {
        // With no fallback given, a theme lacking the attribute yields 0, which as an ARGB colour
        // is fully transparent.
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Returns the theme's secondary text colour, or the fallback if the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Returns the colour the theme gives the attribute (the default colour of a colour list), or 0.
     */
    public static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // The fallback is returned when the attribute is unset, so getColor(ctx, attr) returns 0
        // and getSecondaryTextColor returns the caller's colour.
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
