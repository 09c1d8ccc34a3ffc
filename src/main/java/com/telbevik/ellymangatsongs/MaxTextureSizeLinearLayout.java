/*
 * Records the maximum bitmap width and height of a hardware-accelerated canvas into MaxBitmapSize
 * on this layout's first draw, then stops its own drawing.
 */
package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; enabling it makes the size read happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (canvas.isHardwareAccelerated()) {
                MaxBitmapSize.width = canvas.getMaximumBitmapWidth();
                MaxBitmapSize.height = canvas.getMaximumBitmapHeight();
            }
        }
        // Later frames skip onDraw, so the size is read once.
        setWillNotDraw(true);
    }
}
