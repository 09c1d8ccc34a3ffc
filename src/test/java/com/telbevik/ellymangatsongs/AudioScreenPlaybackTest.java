package com.telbevik.ellymangatsongs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tapping a track row of a screen plays it through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenPlaybackTest {

    @Test
    public void tappingARowPlaysTheTrack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ServiceHost host = new ServiceHost();
        Audio306903 screen = Robolectric.buildActivity(Audio306903.class).setup().get();
        host.run();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(0).performClick();
        host.run();

        assertTrue(host.audio.isPlaying());
        assertEquals("Tone C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }
}
