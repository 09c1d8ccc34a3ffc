package com.telbevik.ellymangatsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that sets its width or height (or both) to maintain the aspect ratio of the image.
 * Can optionally limit the width and/or height to a fraction of an ancestor's width/height.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;   /// If true, the height is calculated from the available width.
    private final boolean matchHeight;  /// If true, the width is calculated from the available height.
    private final double heightRatio;   /// Factor to apply to the ancestor's height to get this view's max height.
    private final double widthRatio;    /// Factor to apply to the ancestor's width to get this view's max width.
    private final int parentId;         /// Id of the ancestor view whose size limits this view.
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    
        final TypedArray array = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    
        // fitMode is a bit set. Bit 1 fits the height to the width, and bit 2 fits the width
        // to the height, so the value 3 turns on both.
        matchWidth = (array.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        matchHeight = (array.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // View.NO_ID means no ancestor limits the size, and onMeasure then skips the ancestor search.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_limitParent, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }
    
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
    
        // Spec sizes less padding. In UNSPECIFIED mode the spec size can be 0, so these can start
        // at zero or below.
        double mw = specWidthSize - paddingWidth;     /// Maximum width available to the image.
        double mh = specHeightSize - paddingHeight;   /// Maximum height available to the image.
        
        // Both ratios default to 1.0, so the ancestor is looked up only when a ratio changes its
        // size.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = getParent() instanceof View ? (View)getParent() : null;

            // Stops at the nearest ancestor with the id. If none matches, mw and mh keep the spec
            // limits.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    double tmpWidth;
                    double tmpHeight;
        
                    if (lp != null) {
                        // A fixed layout size wins over the measured size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the last measured size.
                        // Example: width 1000, ratio 0.5 and padding 20 give 480.
                        if (lp.width > 0) {
                            tmpWidth = lp.width * widthRatio - paddingWidth;
                        } else {
                            tmpWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                        }
            
                        if (lp.height > 0) {
                            tmpHeight = lp.height * heightRatio - paddingHeight;
                        } else {
                            tmpHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        }
                
                        // Ancestor limits can only shrink mw and mh, and a non-positive limit is
                        // ignored.
                        if (tmpHeight > 0 && mh > tmpHeight) {
                            mh = tmpHeight;
                        }
            
                        if (tmpWidth > 0 && mw > tmpWidth) {
                            mw = tmpWidth;
                        }
                    }
                
                    break;
                } else {
                    // The root's parent is no View, which ends the search.
                    parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
                }
            }
        }
        
        /// Get the image to scale.
        Drawable myDrawable = getDrawable();
        
        if (myDrawable == null) {
            /// No drawable set. Use the given measure specs.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (matchWidth && matchHeight) {
                /// Fit the image into the available width and height.
                double intrinsicWidth = myDrawable.getIntrinsicWidth(); /// Original image width.
                double intrinsicHeight = myDrawable.getIntrinsicHeight();   /// Original image height.
            
                // Drawables with no intrinsic size report -1 and keep the given specs.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Both sides scale by the smaller factor so the image fits both limits.
                    // Example: a 200x100 image with mw 300 and mh 300 gives dw 1.5 and dh 3, so
                    // the result is 300x150 plus padding.
                    double dw = Math.abs(mw / intrinsicWidth);
                    double dh = Math.abs(mh / intrinsicHeight);
                    double minDimension = Math.min(dw, dh);
                    int newWidth = (int)(intrinsicWidth * minDimension + 0.5) + paddingWidth;
                    int newHeight = (int)(intrinsicHeight * minDimension + 0.5) + paddingHeight;
                    int widthSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                    
                    super.onMeasure(widthSpec, heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                /// The height follows from the available width.
                double intrinsicWidth = myDrawable.getIntrinsicWidth(); /// Original image width.
                
                if (intrinsicWidth > 0) {
                    // Only the height is forced and the width spec passes through. Example: mw 400
                    // and a 200x100 image give a height of 200 plus padding.
                    int newHeight = (int)(mw * myDrawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingHeight;
                    int heightSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                    
                    super.onMeasure(widthMeasureSpec, heightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                /// The width follows from the available height.
                double intrinsicHeight = myDrawable.getIntrinsicHeight();   /// Original image height.
                
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: mh 300 and a 200x100 image give a width of 600
                    // plus padding.
                    int newWidth = (int)(myDrawable.getIntrinsicWidth() * mh / intrinsicHeight + 0.5) + paddingWidth;
                    int widthSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                
                    super.onMeasure(widthSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                /// Keep the given measure specs.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
