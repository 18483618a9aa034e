/*
 * Drives each of six playlist manager IntentServices, one per parameterized run, against a local
 * HTTP server that serves an M3U file, a PLS file and one endpoint that holds its reply until
 * released. Each manager is a test subclass whose resources answer getStringArray from the shared
 * ARRAYS map, so an EXPAND intent can name its four track arrays by small ids. The manager's
 * static playlist and status are reached by reflection on its superclass. A receiver registered
 * for five broadcast actions under the manager's own prefix records what the service reports.
 * setUp starts the server and registers the receiver; tearDown releases the held request, stops
 * the server, unregisters and clears the static playlist, so no test sees another's state.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The six playlist managers, driven by the intents and broadcasts the screens use. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share the single prefix X across all six managers, while actions and broadcasts
     * use the per-manager prefix built in the constructor.
     */
    static final String P = "com.mivorio.dev659582.app668617.";
    static final String X = P + "PlaylistManager.extra.";
    /** Stand-in resource ids for the four track arrays; the managers only hand them to getStringArray. */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    /** The manager with the test's track arrays behind its resources. */
    static Resources withArrays(Resources base) {
        // Builds a new Resources over the same assets, display metrics and configuration and
        // intercepts only getStringArray; any id not in ARRAYS falls through to the app's real
        // resources.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
            }
        };
    }
    /**
     * Each subclass overrides only getResources, so the manager code runs unchanged but reads the
     * test arrays; callStatic looks for static methods on the superclass, not on these subclasses.
     */
    public static class M36 extends Audio195436_PlaylistManager { @Override public Resources getResources() { return withArrays(super.getResources()); } }
    public static class M42 extends Audio195442_PlaylistManager { @Override public Resources getResources() { return withArrays(super.getResources()); } }
    public static class M46 extends Audio195446_PlaylistManager { @Override public Resources getResources() { return withArrays(super.getResources()); } }
    public static class M50 extends Audio195450_PlaylistManager { @Override public Resources getResources() { return withArrays(super.getResources()); } }
    public static class M55 extends Audio195455_PlaylistManager { @Override public Resources getResources() { return withArrays(super.getResources()); } }
    public static class M63 extends Audio195463_PlaylistManager { @Override public Resources getResources() { return withArrays(super.getResources()); } }

    /**
     * Each row is one run: the number becomes part of the action prefix and the run's name, and
     * the class is the service that is started.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {{"195436", M36.class}, {"195442", M42.class}, {"195446", M46.class},
                {"195450", M50.class}, {"195455", M55.class}, {"195463", M63.class}});
    }

    final String name;
    final Class<? extends IntentService> manager;
    /**
     * For "195436" this is "com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.", and
     * "action." or "broadcast." plus a name is appended to it.
     */
    final String prefix;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as the main looper delivers broadcasts, and cleared at the start of
     * each run.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * Counted down when the slow endpoint gets its request, so a test knows the expansion is
     * blocked on the network.
     */
    final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the slow endpoint's reply for up to 20 seconds; tearDown counts it down so the server
     * thread is not left waiting.
     */
    final CountDownLatch releaseSlow = new CountDownLatch(1);
    HttpServer server;
    String base;
    BroadcastReceiver receiver;

    public PlaylistManagerTest(String name, Class<? extends IntentService> manager) {
        this.name = name;
        this.manager = manager;
        this.prefix = P + "Audio" + name + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the port the server
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The second entry, "radio", has no scheme. The expand test expects it to resolve against
        // base to base + "radio" as a live stream, because its length is -1.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:61,First\n" + base + "a.mp3\n\n#EXTINF:-1,Radio\nradio\n");
        // A PLS with one entry of length -1, which the expand test expects to become a live stream
        // titled "Live".
        serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "live\nTitle1=Live\nLength1=-1\nVersion=2\n");
        server.createContext("/slow.m3u", exchange -> {
            slowRequested.countDown();
            try {
                releaseSlow.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            // Replies once released or after the 20 second wait, whichever comes first.
            reply(exchange, base + "late.mp3\n");
        });
        server.start();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // These are the five broadcasts the managers send; an action not listed here would never
        // reach received.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Adding the default category to the filter lets broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released before stopping, so a handler still waiting on the latch can return.
        releaseSlow.countDown();
        server.stop(0);
        app.unregisterReceiver(receiver);
        // The playlist is static on the manager, so it must be cleared or it would carry over into
        // the next test.
        setPlaylist(null);
    }

    void serve(String path, String body) {
        server.createContext(path, exchange -> reply(exchange, body));
    }

    /**
     * Content-Length is the UTF-8 byte count, not the character count. Closing the body stream
     * completes the exchange.
     */
    static void reply(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Calls the manager's static set/get playlist or getStatus, found by signature (names differ per manager). */
    Object callStatic(Class<?> returns, Object... args) {
        try {
            for (Method m : manager.getSuperclass().getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length && m.getReturnType() == returns) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
        throw new AssertionError("no static method in " + manager.getSuperclass());
    }

    void setPlaylist(Playlist playlist) {
        callStatic(void.class, playlist);
    }

    Playlist getPlaylist() {
        return (Playlist) callStatic(Playlist.class);
    }

    PlaylistStatus status() {
        // The status getter takes a Context; a ContextWrapper around the application is passed.
        return (PlaylistStatus) callStatic(PlaylistStatus.class, new ContextWrapper(app));
    }

    Intent intent(String action) {
        // An explicit intent: it carries the prefixed action and names the manager class as its
        // target.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    /** Runs one intent on the manager, then delivers its broadcasts; returns the last one. */
    Intent run(Intent intent) {
        received.clear();
        // handleIntent runs the intent on the test thread, so every broadcast has been sent by the
        // time destroy returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        // Broadcasts are delivered on the main looper; idling it moves them into received before
        // the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the manager sent nothing.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** The shell a screen registers before EXPAND, and the EXPAND intent with its four arrays. */
    Intent expandIntent(String... files) {
        // The shell is set as the current playlist with the manager's id, owner, shuffle and
        // repeat settings, so the expanded result should keep them.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "Audio" + name + "/playlist";
        shell.source = Playlist.PlaylistSource.AUTOMATIC;
        shell.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shell.ownerClassName = "Audio" + name;
        setPlaylist(shell.build());
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
            // The type is derived from the file name: ".m3u" and ".pls" give "playlist", other
            // "http" names give "file", and the rest give "asset". So "tone.wav" gives asset, base
            // + "list.m3u" gives playlist and base + "song.mp3" gives file.
            types[i] = files[i].endsWith(".m3u") || files[i].endsWith(".pls") ? "playlist" : files[i].startsWith("http") ? "file" : "asset";
        }
        // Ids 1 to 4 are overwritten on every call, and the getResources override returns these
        // arrays for them.
        ARRAYS.put(1, files);
        ARRAYS.put(2, titles);
        ARRAYS.put(3, descriptions);
        ARRAYS.put(4, types);
        // The FILENAME extra is the manager's number plus ".json", for example "195436.json", and
        // SAVE_AFTER_EXPANDING asks for a save once expansion ends.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "FILENAME", name + ".json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    Intent load(String file, long maxAge) {
        // The max age is in milliseconds; the stale test shows that 0 means no limit.
        return intent("LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // Each item is rendered as "TYPE title uri", so one list comparison checks types,
            // titles and URIs together.
            uris.add(playlist.getItem(i).type + " " + playlist.getItem(i).title + " " + playlist.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void expandsRemotePlaylistsSavesAndLoadsFresh() {
        // The five sources are an asset, an M3U, a PLS that the server has no handler for, a PLS
        // that exists, and a remote file.
        Intent saved = run(expandIntent("tone.wav", base + "list.m3u", base + "missing.pls", base + "radio.pls", base + "song.mp3"));
        // The first broadcast must be EXPANDED and the last must be SAVED, so expansion is
        // reported before the save.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("Audio" + name + "/playlist", received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = getPlaylist();
        // M3U tracks (one relative), the unfetchable PLS left out, the PLS stream, then the file
        assertEquals(Arrays.asList("ASSET T0 tone.wav", "FILE First " + base + "a.mp3", "LIVE_STREAM Radio " + base + "radio",
                "LIVE_STREAM Live " + base + "live", "FILE T4 " + base + "song.mp3"), uris(expanded));
        // "First" comes from source entry 1, so tracks expanded from a playlist keep that entry's
        // description, here "D1".
        assertEquals("D1", expanded.getItem(1).description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals("Audio" + name, expanded.ownerClassName);

        // Clearing the static playlist forces the load to read the saved file rather than reuse
        // the one in memory.
        setPlaylist(null);
        // 86400000 ms is 24 hours, and the file was just written, so its status should be FRESH.
        Intent loaded = run(load(name + ".json", 86400000L));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist back = getPlaylist();
        assertEquals(uris(expanded), uris(back));
        assertTrue(back.isSamePlaylist(expanded));
        assertTrue(back.hasSameOrder(expanded));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        // The current index is expected to survive the save and load round trip along with the
        // shuffled order.
        assertEquals(expanded.getCurrentIndex(), back.getCurrentIndex());
    }

    @Test
    public void loadTellsStaleMissingAndBrokenFiles() throws Exception {
        // A playlist with an id and a title but no tracks, enough to save.
        setPlaylist(new Playlist.PlaylistExpander("Audio" + name + "/playlist", "t").build());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(intent("SAVE").putExtra(X + "FILENAME", "s.json")).getAction());
        // Sleeping 5 ms makes the file older than the 1 ms limit used next, so the load must
        // report STALE.
        Thread.sleep(5);
        Intent stale = run(load("s.json", 1));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));
        // no age limit: any saved file is fresh
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", run(load("s.json", 0)).getAction());

        // No file was ever written under this name, so the status is NOT_FOUND.
        Intent missing = run(load("none.json", 0));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));

        // Truncated JSON in the app's files directory. The test expects the manager to find it and
        // fail to parse it (ERROR_LOADING), not to report it missing.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            out.write("{\"items\":".getBytes(StandardCharsets.UTF_8));
        }
        Intent broken = run(load("bad.json", 0));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", broken.getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnTheNetwork() throws Exception {
        // The middle source is the slow endpoint, so expansion blocks on it.
        Intent expand = expandIntent("tone.wav", base + "slow.m3u", base + "song.mp3");
        Playlist shell = getPlaylist();
        // Uses buildService rather than buildIntentService, so onStartCommand hands the intents to
        // the service's worker while the test thread stays free to send CANCEL.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager, expand).create();
        IntentService service = controller.get();
        long start = System.currentTimeMillis();
        service.onStartCommand(expand, 0, 1);
        // Waiting for the server to see the request ensures the expansion is already blocked when
        // CANCEL is sent.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        assertEquals(PlaylistStatus.EXPANDING, status());
        service.onStartCommand(intent("CANCEL"), 0, 2);
        // Polls for up to 10 s from start. The server holds its reply for 20 s, so leaving
        // EXPANDING within the window shows that cancel did not wait for the reply.
        while (status() == PlaylistStatus.EXPANDING && System.currentTimeMillis() - start < 10000) {
            Thread.sleep(10);
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertTrue("cancel must not wait for the server", System.currentTimeMillis() - start < 10000);
        // Same instance: a cancelled expansion leaves the shell in place instead of replacing it.
        assertSame(shell, getPlaylist());
        // The ERROR broadcast is posted from the worker, so the main looper is idled repeatedly
        // until it arrives or time runs out.
        while (received.isEmpty() && System.currentTimeMillis() - start < 10000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(prefix + "broadcast.ERROR", received.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
        controller.destroy();
    }

    @Test
    public void cancelBeforeAnExpansionStartsIsReportedOnce() {
        // The service is created with EXPAND as its intent, but handleIntent has not run yet.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, expandIntent("tone.wav")).create();
        received.clear();
        // CANCEL reaches the service before the EXPAND is handled. The test expects exactly one
        // CANCELLED_EXPANDING broadcast from the pair, not one per intent.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
        controller.destroy();
    }
}
