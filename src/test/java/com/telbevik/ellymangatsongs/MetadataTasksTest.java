/*
 * Runs the three track-info tasks against a local HTTP server and Robolectric's shadow
 * MediaMetadataRetriever, and collects every callback into one list so each test can check the
 * order and count. The HTML task is driven through the served page, whose body each test sets in
 * page before executing. The asset and stream tasks read only what the test has registered on the
 * shadow retriever. finish() must be called after each execute, so the callbacks have run before
 * the assertions read the calls list.
 */
package com.telbevik.ellymangatsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    /**
     * Created fresh for each test on a free port and stopped after it.
     */
    private HttpServer server;
    /**
     * Read by the handler at request time, so a test must set it before running the task; left
     * null, the handler throws on getBytes.
     */
    private String page;
    /**
     * Only /7.html is served, so the parsed result in statusPageIsParsed shows the task fetches
     * that page from this stream URL's host and port.
     */
    private String stream;
    /**
     * Shared by both callbacks in arrival order; it holds MetadataResult objects, "uri status"
     * strings, TrackInfo objects or null.
     */
    private final List<Object> calls = new ArrayList<Object>();

    /**
     * Errors become one "uri status" string so a test can compare each with a single equals, such
     * as stream + " -1".
     */
    private final HtmlTrackInfoTask.StatusPageCallback statusPage = new HtmlTrackInfoTask.StatusPageCallback() {
        @Override
        public void onResult(MetadataResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String uri, int status) {
            calls.add(uri + " " + status);
        }
    };

    /**
     * Records the info as delivered, null included, which streamTagsAreReadOrNull relies on.
     */
    private final MetadataCallback trackInfo = new MetadataCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which stream then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // The length sent is the UTF-8 byte count, not the character count, so the client
                // reads exactly the body.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the background part, then runs the callbacks posted to the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends and rethrows its failure; the looper is
        // idled only afterwards because the result callback is posted there when that work
        // finishes.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        // The six leading numbers map, in order, to current listeners, status, peak, max, unique
        // and bitrate; the title is everything after the sixth comma, so its own comma survives.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>";
        finish(new HtmlTrackInfoTask(statusPage).execute(new String[]{stream}));

        assertEquals(1, calls.size());
        MetadataResult result = (MetadataResult) calls.get(0);
        assertEquals("Artist - Song, live", result.getTitle());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void failuresReportStatusThenEmptyResult() throws Exception {
        // A page without the number fields yields onError with -1 and then an empty result.
        page = "<html><body>Welcome, this is no status page</body></html>";
        finish(new HtmlTrackInfoTask(statusPage).execute(new String[]{stream}));
        // With the server stopped nothing answers, which yields -3 and then an empty result.
        server.stop(0);
        finish(new HtmlTrackInfoTask(statusPage).execute(new String[]{stream}));

        // Each failure gives two callbacks, error first, so two runs give four entries.
        assertEquals(4, calls.size());
        assertEquals(stream + " -1", calls.get(0));
        assertEquals(MetadataResult.empty(), calls.get(1));
        assertEquals(stream + " -3", calls.get(2));
        assertEquals(MetadataResult.empty(), calls.get(3));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio306903/tone_c.wav");
        // Built from the same descriptor, offset and length the task receives, so the shadow
        // retriever matches this source to the registered tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Elly Mangat");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Songs");
        finish(new AssetTrackInfoTask(trackInfo).execute(new AssetFileDescriptor[]{afd}));

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Elly Mangat", info.artist);
        assertEquals("Songs", info.album);
        // No year was registered, and the task reports an empty string rather than null.
        assertEquals("", info.year);
    }

    @Test
    public void streamTagsAreReadOrNull() throws Exception {
        // Neither URL is ever fetched; the shadow retriever answers from what is registered for
        // each string.
        String url = stream.replace(";stream", "song");
        String bad = stream.replace(";stream", "bad");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2017");
        // Registering an exception makes setting this source throw, and the task then reports
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        finish(new StreamTrackInfoTask(trackInfo).execute(new String[]{url}));
        finish(new StreamTrackInfoTask(trackInfo).execute(new String[]{bad}));

        assertEquals("2017", ((TrackInfo) calls.get(0)).year);
        assertNull(calls.get(1));
    }
}
