package com.telbevik.ellymangatsongs;

import android.content.Context;

/**
 * The app's colour and the name that goes with it.
 */
public final class AppColors {

    private AppColors() {
    }

    /**
     * Returns the theme's colour (colorPrimary).
     */
    public static int getThemeColor(Context context) {
        return ThemeAttributes.getColor(context, R.attr.colorPrimary);
    }

    /**
     * Returns the name of the app, whose colour is the given one. The screens share it as the
     * "listening to" text when no track is known.
     */
    public static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
