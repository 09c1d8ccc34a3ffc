/*
 * Robolectric tests for three custom views. AspectRatioImageView scales a 200x100 image to the
 * measure specs, or to a ratio of a named ancestor's size. DetachingRecyclerView drops its adapter
 * when it is removed, and MaxTextureSizeLinearLayout writes a hardware canvas's bitmap limits into
 * the static MaxBitmapSize fields. The measure helper builds a fresh window and hierarchy for each
 * case, so the cases do not affect one another.
 */
package com.telbevik.ellymangatsongs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The application context is enough for views that are built before they join an activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 200x100 image in a view built from the attributes, measured with the specs. */
    private View measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // The ancestor that limits the size has a fixed 400x1000 layout size.
        FrameLayout ancestor = new FrameLayout(context);
        // This id is what limitParent "@id/recycler" names in the ratio case, so that search finds
        // this view.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // The intermediate parent makes the search go past the direct parent.
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        parent.addView(view);
        // In a window, so that the search for an ancestor that is not there ends at its root.
        Robolectric.setupActivity(Activity.class).setContentView(ancestor, ancestor.getLayoutParams());
        // The view is measured but never laid out, so any ancestor size it uses can only come from
        // the layout params set above.
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewFitsTheImageToItsLimits() {
        // Height from width: 400 wide gives 200 high.
        View view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width").build(),
                exactly(400), atMost(1000));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // Width from height: 300 high gives 600 wide.
        view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "height").build(),
                atMost(1000), exactly(300));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());

        // Both: the smaller factor wins, 300x300 gives 300x150.
        view = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width|height").build(),
                atMost(300), atMost(300));
        // The factors are 300/200 = 1.5 and 300/100 = 3, so 1.5 applies and the image becomes
        // 300x150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // The ancestor limits the size to 0.5 of its width (200) and 0.08 of its height (80): 160x80.
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.limitParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.08").build(),
                atMost(1000), atMost(1000));
        // The limit is 400×0.5 = 200 by 1000×0.08 = 80. The factors 200/200 = 1 and 80/100 = 0.8
        // leave 0.8, which gives 160x80.
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());

        // An id that is no ancestor's leaves the specs as the limits: 300x150.
        view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.limitParent, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build(),
                atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        root.addView(recycler);
        // The adapter only needs to be non-null, so the nulls and the row layout just let it be
        // built.
        recycler.setAdapter(new AudioListAdapter(activity, null, null, null, R.layout.audio_list_row_audio306889));

        // The root is in the activity's window, so removing the recycler detaches it.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsLimitsOnlyFromHardwareCanvas() {
        // The static fields are reset so that the zero checks below depend on this test alone.
        MaxBitmapSize.width = 0;
        MaxBitmapSize.height = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // A new layout still draws, because its first onDraw has not run yet.
        assertFalse(layout.willNotDraw());

        // A software canvas records nothing, but drawing is turned off all the same.
        layout.onDraw(new Canvas());
        assertEquals(0, MaxBitmapSize.width);
        assertTrue(layout.willNotDraw());

        // A fresh layout, since the first one has already turned drawing off.
        layout = new MaxTextureSizeLinearLayout(context, null);
        // The overrides make this canvas report hardware acceleration and fixed limits, so the
        // recorded values can be checked.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxBitmapSize.width);
        assertEquals(2048, MaxBitmapSize.height);
        assertTrue(layout.willNotDraw());
    }
}
