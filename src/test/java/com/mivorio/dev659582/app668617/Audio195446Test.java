package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio195446Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private Audio195446 screen;

    /** Opens the screen as the launcher's third row does, with the services it binds. */
    @Before
    public void openFromTheLauncher() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        Intent start = new Intent(AudioService.ACTION_START);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
        Intent cache = new Intent("com.mivorio.dev659582.app668617.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        screen = Robolectric.buildActivity(Audio195446.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
    }

    /** Runs the main looper and hands the screen's AudioService intents to the service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                started.add(i);
            }
        }
    }

    private View row(int index) {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        return list.getAdapter().getView(index, null, list);
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() {
        assertEquals("Middle tone|Beep|Live stream", text(row(0), R.id.title) + "|"
                + text(row(1), R.id.title) + "|" + text(row(2), R.id.title));
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tones/beep.wav", service.getCurrentItem().uri);
        assertEquals("Beep", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(started.stream().anyMatch(i -> "Audio195446_cache.dat".equals(
                i.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME"))));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatusPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,9,50,2,128,Night &amp; Day</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            row(2).createContextMenu(menu);
            screen.onContextItemSelected(menu.getItem(0)); // Track info
            TrackInfoTask<?, ?> task = screen.trackInfoTask;
            assertTrue(task instanceof HtmlFetchTask);
            task.get(20, TimeUnit.SECONDS);
            idle();
        } finally {
            server.stop(0);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View v = info.findViewById(R.id.scrollview).getRootView();
        String nl = System.lineSeparator();
        assertEquals("Live stream" + nl + nl + "Night & Day|-|Status: online" + nl + "Listeners: 3 (2 unique)" + nl
                + "Peak listeners: 9" + nl + "Max listeners: 50" + nl + "Bitrate: 128 kbps|A live stream from the server",
                text(v, R.id.title_text) + "|" + text(v, R.id.artist_text) + "|" + text(v, R.id.shoutcast_text)
                + "|" + text(v, R.id.description_text));
    }
}
