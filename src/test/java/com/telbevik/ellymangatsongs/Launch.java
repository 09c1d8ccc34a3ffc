/*
 * Opens the app's launcher screens as a launcher would and prints what each one shows: the action
 * bar title, the list rows, which music controls are visible, and a PNG when native graphics can
 * draw. The system property launch.activity limits the run to one screen, and without it every
 * launcher entry is opened. The test fails if the manifest does not have exactly three launcher
 * entries, or if any opened screen lists no rows. show() is static and takes any activity, so
 * other tests can call it as well.
 */
package com.telbevik.ellymangatsongs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts a screen as the launcher does and prints what it shows:
 * mvn -q test -Dtest=Launch -Dlaunch.activity=Audio306903
 * Without launch.activity it opens every launcher screen of the manifest and checks its rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launcherScreensOpenAndListTheirTracks() throws Exception {
        // An empty value means no filter, so every launcher screen is opened.
        String wanted = System.getProperty("launch.activity", "");
        ServiceHost host = new ServiceHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
        // The manifest must declare exactly three launcher activities for this package.
        assertEquals(3, entries.size());
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            // Matches on the simple class name after a dot, so "Audio306903" selects
            // com.telbevik.ellymangatsongs.Audio306903.
            if (wanted.length() > 0 && !name.endsWith("." + wanted)) {
                continue;
            }
            // Copies the launcher action and category, so the activity starts with the same intent
            // the launcher would send.
            Intent intent = new Intent(main).setClassName(host.app, name);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            host.run();
            List<String> rows = show(activity);
            assertTrue(name + " lists no track", rows.size() > 0);
        }
    }

    /** Prints the title, the rows and the visible controls, and writes a PNG where it can. */
    static List<String> show(Activity activity) {
        // A fixed 480×800 layout makes the RecyclerView create rows, and it also sets the size of
        // the bitmap drawn later.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        // Only rows that were laid out exist as children, so a long playlist lists only those that
        // fit in 800 pixels.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.description)).getText();
            rows.add(text);
            System.out.println("  row " + i + ": " + text);
        }
        StringBuilder controls = new StringBuilder("  visible controls:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total};
        for (int id : ids) {
            View v = activity.findViewById(id);
            // isShown() requires the view and all its parents to be visible, so controls inside a
            // hidden container are left out.
            if (v != null && v.isShown()) {
                controls.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(controls);
        // Drawing needs native graphics; if it is unavailable any Throwable is caught, the reason
        // is printed, and the rows are still returned.
        try {
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Written into target under the screen's simple name, relative to the working
            // directory.
            File png = new File("target", activity.getClass().getSimpleName() + ".png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("  screenshot: " + png);
        } catch (Throwable noNativeGraphics) {
            System.out.println("  no screenshot: " + noNativeGraphics);
        }
        return rows;
    }
}
