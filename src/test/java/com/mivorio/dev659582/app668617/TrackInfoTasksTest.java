/*
 * Tests three AsyncTasks that report to listeners. AssetInfoTask and RemoteTrackInfoTask read tags
 * through MediaMetadataRetriever, which Robolectric's ShadowMediaMetadataRetriever answers from
 * metadata or exceptions registered per data source. HtmlFetchTask fetches a stream server's
 * status page from a local HttpServer and parses it into ShoutcastInfo. Each test runs a task,
 * waits in finish until its result has been posted, and checks the Recorder's calls in order.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records every listener call in order. */
    static final class Recorder implements HtmlFetchTask.LoadListener, TrackInfoListener {
        /**
         * Holds each delivered TrackInfo, ShoutcastInfo or null as it came, and each error as the
         * string "message code".
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String message, int errorCode) {
            calls.add(message + " " + errorCode);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    /** Waits for the background part, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until doInBackground returns, or throws after 20 seconds; onPostExecute is
        // posted to the main looper, so the idle is what makes the listener calls happen.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AssetFileDescriptor assetFd() throws Exception {
        // A temp file of 16 zero bytes gives a real descriptor whose closing can be checked
        // afterwards.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // Offset 0 and length 16 cover the whole file.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
    }

    private static DataSource source(AssetFileDescriptor fd) {
        // Built from the same descriptor, offset and length as the asset, so metadata registered
        // under it is what the shadow returns for the task's read.
        return DataSource.toDataSource(fd.getFileDescriptor(), 0, 16);
    }

    @Test
    public void assetTaskReadsTheTagsAndClosesTheAsset() throws Exception {
        AssetFileDescriptor fd = assetFd();
        ShadowMediaMetadataRetriever.addMetadata(source(fd), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source(fd), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source(fd), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Recorder recorder = new Recorder();
        finish(new AssetInfoTask(recorder).execute(fd));
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        assertEquals("Artist|Album|1999", info.artist + "|" + info.album + "|" + info.year);
        // The task closes the asset after reading, which leaves its descriptor invalid.
        assertFalse(fd.getFileDescriptor().valid());
    }

    @Test
    public void missingTagsAreBlankAndAnUnreadableTrackGivesNull() throws Exception {
        Recorder recorder = new Recorder();
        finish(new AssetInfoTask(recorder).execute(assetFd()));
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        // Nothing is registered for this fresh file, so each tag comes back as an empty string
        // rather than null.
        assertEquals("||", info.artist + "|" + info.album + "|" + info.year);

        String url = "http://localhost:8000/broken.mp3";
        // Registering an exception makes reading this URL throw; the task then delivers a single
        // null instead of an error call.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("unreadable"));
        recorder = new Recorder();
        finish(new RemoteTrackInfoTask(recorder).execute(url));
        assertEquals(1, recorder.calls.size());
        assertNull(recorder.calls.get(0));
    }

    @Test
    public void remoteTaskReadsTheTagsOfTheUrl() throws Exception {
        String url = "http://localhost:8000/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        Recorder recorder = new Recorder();
        finish(new RemoteTrackInfoTask(recorder).execute(url));
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        // Only the artist is registered, so album and year come back blank.
        assertEquals("Remote||", info.artist + "|" + info.album + "|" + info.year);
    }

    private static HttpServer serve(String body, List<String> requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the path and User-Agent of every request so a test can check what the task
            // asked for.
            requests.add(exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void htmlTaskParsesTheStreamServersStatusPage() throws Exception {
        // The handler runs on the server's thread while the test thread reads, hence the
        // synchronized list.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band &amp; Co - Song, Part 2</body></html>", requests);
        try {
            Recorder recorder = new Recorder();
            finish(new HtmlFetchTask(recorder).execute(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3"));
            // For the URL path "/live;stream.mp3" the task asks for "/7.html" on the same host and
            // port, sending the user agent "Mozilla/5.0".
            assertEquals("[/7.html Mozilla/5.0]", requests.toString());
            assertEquals(1, recorder.calls.size());
            ShoutcastInfo info = (ShoutcastInfo) recorder.calls.get(0);
            // The body fields 12,1,30,100,9,128 map to current listeners 12, status 1, peak 30,
            // max 100, unique 9 and bitrate 128; the title keeps its own comma and &amp; is
            // decoded to &.
            assertEquals("1 12 9 30 100 128 Band & Co - Song, Part 2", info.streamStatus + " "
                    + info.currentListeners + " " + info.uniqueListeners + " " + info.peakListeners
                    + " " + info.maxListeners + " " + info.bitrate + " " + info.getSongTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void htmlTaskReportsTheStreamUrlAndStillDeliversEmptyInfo() throws Exception {
        HttpServer server = serve("<html><body>Not a status page</body></html>", new ArrayList<>());
        String badPage = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Recorder recorder = new Recorder();
        try {
            finish(new HtmlFetchTask(recorder).execute(badPage));
        } finally {
            server.stop(0);
        }
        // A page without the status fields gives onError with the requested URL and code -3, then
        // onResult with the shared ShoutcastInfo.empty() instance.
        assertEquals(badPage + " -3", recorder.calls.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.calls.get(1));

        // The server is gone now, so the page is unreachable.
        recorder = new Recorder();
        finish(new HtmlFetchTask(recorder).execute(badPage));
        // An unreachable server gives code -1, again followed by the empty result and nothing
        // else.
        assertEquals(badPage + " -1", recorder.calls.get(0));
        assertSame(ShoutcastInfo.empty(), recorder.calls.get(1));
        assertEquals(2, recorder.calls.size());
    }
}
