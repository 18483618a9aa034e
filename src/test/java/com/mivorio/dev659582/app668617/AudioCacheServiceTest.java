/*
 * Starts AudioCacheService directly and drives it with intents and method calls. A local
 * HttpServer answers three paths: a small audio file, an HTML page, and an audio answer held open
 * until the test ends. The await helper finds broadcasts by polling: it runs any services the
 * cache has started, idles the main looper and scans the recorded broadcasts. Tests cover a
 * download and a repeat request for it, refusing an HTML answer, cancelling a download mid-stream,
 * deleting a cached file, and saving and reloading the cache index when the cache file is
 * switched.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.mivorio.dev659582.app668617.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * AudioCacheService with FileDownloader, AudioCacheLoader and AudioCacheSaver, against a local
 * HTTP server. The services that one service starts are run by the test, one instance per class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, broadcast and extra names used below.
     */
    private static final String P = "com.mivorio.dev659582.app668617.";
    /**
     * The eight bytes each audio answer sends; a download must reproduce them exactly.
     */
    private static final byte[] TONE = {1, 2, 3, 4, 5, 6, 7, 8};

    private HttpServer server;
    private String base;
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Holds the slow.mp3 answer open after its first bytes until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One started service instance per class name, created on first use and reused after that.
     */
    private final Map<String, Service> services = new HashMap<>();
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            answer(ex, "audio/mpeg", TONE);
        });
        server.createContext("/page.mp3", ex -> answer(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the answer chunked, so the client cannot tell where it ends and
            // keeps waiting for more data.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(TONE);
            ex.getResponseBody().flush();
            try {
                release.await();
            } catch(InterruptedException e) {
                // ends the answer
            }
            ex.close();
        });
        // A thread pool keeps the blocked slow.mp3 handler from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The latch is released first so the slow handler's thread finishes instead of staying
        // blocked.
        release.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try(OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void send(String action, String url) {
        // Calls onStartCommand directly with start id 1 instead of going through startService.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
    }

    /** Starts each service asked for with a parcelled copy of its intent, as the platform does. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while((intent = shadowOf(app).getNextStartedService()) != null) {
            // The parcel round trip hands the service a separate copy of the intent, with its
            // extras serialized.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Parcelable extras are read back with the test's class loader, which can load the
            // app's classes.
            copy.setExtrasClassLoader(getClass().getClassLoader());
            String name = copy.getComponent().getClassName();
            if(!services.containsKey(name))
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), copy).create().get());
            // The start id passed is the current number of distinct service classes.
            services.get(name).onStartCommand(copy, 0, services.size());
        }
    }

    /** Runs the services and the main looper until a broadcast of the action is sent. */
    private Intent await(String action) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while(true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            // Every broadcast recorded since the last clear is scanned, so tests clear them before
            // waiting for a name already sent.
            for(Intent intent : shadowOf(app).getBroadcastIntents())
                if((P + action).equals(intent.getAction()))
                    return intent;
            // Fails with "no" and the action name once ten seconds have passed.
            assertTrue("no " + action, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadPutsFileInCacheThenAnswersAlreadyInCache() throws Exception {
        String url = base + "tone.mp3";
        send("DOWNLOAD", url);
        String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));

        shadowOf(app).clearBroadcastIntents();
        send("DOWNLOAD", url);
        Intent again = await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheStatus.READY, cache.getStatus(url));
        // The repeat request also sends a status change of READY, and starts no other service.
        assertEquals("READY", await("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        String url = base + "page.mp3";
        send("DOWNLOAD", url);
        Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        // The error names the rejected content type, and no file is left at the cache path.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadAtOnce() throws Exception {
        String url = base + "slow.mp3";
        send("DOWNLOAD", url);
        await("AudioCache.broadcast.DOWNLOADING");
        File part = new File(cache.getPath(url) + ".part");
        long end = System.currentTimeMillis() + 5000;
        // Waits until all eight bytes are in the .part file, so the cancel comes while the
        // download is blocked on a read.
        while(part.length() < TONE.length) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // the download now waits for more data, which the server holds back
        cache.cancelDownload(url);
        // Keeps running services and the looper until the status becomes CANCELLED, under the same
        // five-second deadline.
        while(cache.getStatus(url) != CacheStatus.CANCELLED) {
            assertTrue(System.currentTimeMillis() < end);
            runStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "tone.mp3";
        // A finished download is set up by hand: the file at the generated path, plus the path,
        // status and finished flag.
        File file = new File(cache.generatePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TONE);
        cache.setPath(url, file.getPath());
        cache.setStatus(url, CacheStatus.DOWNLOADED);
        cache.setFinished(url, true);

        send("DELETE", url);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After the delete, the entry reads READY again.
        assertEquals(CacheStatus.READY, cache.getStatus(url));
    }

    @Test
    public void indexSavedOnSwitchingFilesIsLoadedBack() throws Exception {
        String url = base + "tone.mp3";
        // The load of the first index file is awaited before entries are added to it.
        cache.queueFile("first_cache.dat");
        await("AudioCache.broadcast.LOADED");
        cache.setPath(url, "/cache/tone.mp3");
        cache.setStatus(url, CacheStatus.DOWNLOADED);
        cache.setFinished(url, true);

        shadowOf(app).clearBroadcastIntents();
        cache.queueFile("second_cache.dat");
        // Switching files saves the old index before loading the new one, which does not hold the
        // url.
        assertEquals("first_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("second_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertFalse(cache.contains(url));

        shadowOf(app).clearBroadcastIntents();
        cache.queueFile("first_cache.dat");
        await("AudioCache.broadcast.LOADED");
        // Going back to the first file restores its path and DOWNLOADED status.
        assertTrue(cache.isCached(url));
        assertEquals("/cache/tone.mp3", cache.getPath(url));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));
    }
}
