package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195463Test {
    private static final String P = "com.mivorio.dev659582.app668617.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService service;
    private Audio195463 screen;

    /** Serves the remote playlist and opens the screen from the launcher's sixth row. */
    @Before
    public void openFromTheLauncher() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/playlist.pls", exchange -> {
            byte[] body = "[playlist]\nFile1=/radio.mp3\nTitle1=Radio song\nLength1=60\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        bind("audio.action.START", service);
        bind("AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 5, 5);
        screen = Robolectric.buildActivity(Audio195463.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        runServices();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void bind(String action, Service s) {
        Intent i = new Intent(P + action, null, app, s.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s.onBind(i));
    }

    /** Runs the started AudioService and playlist manager intents until none is left. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio195463_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio195463_PlaylistManager.class, i).create().handleIntent().destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int index) {
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getAdapter().getView(index, null, rows);
    }

    /** The texts of the views, "null" for a hidden one. */
    private static String texts(View parent, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            TextView view = parent.findViewById(id);
            texts.append(texts.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : null);
        }
        return texts.toString();
    }

    @Test
    public void listsItsTracksFromTheExpandedPlaylistAndATapPlaysOne() {
        assertEquals("Beep|Radio song", texts(row(0), R.id.title) + "|" + texts(row(1), R.id.title));
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8765/radio.mp3", service.getCurrentItem().uri);
        assertEquals("Radio song", texts(screen.findViewById(R.id.music_controls), R.id.track_title));
    }

    private View trackInfo(int index) throws Exception {
        screen.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // Track info
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void toneTrackInfoShowsGenreAndUrl() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "beep");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("beep"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("beep"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Chiptune");
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.year_heading, R.id.year_text, R.id.shoutcast_text,
                R.id.description_heading, R.id.description_text};
        assertEquals("Beep|Tone Maker|Genre|Chiptune|null|URL|tones/beep.wav", texts(trackInfo(0), ids));

        // A bundled track that cannot be opened shows its title and URL alone
        service.getPlaylist().getItem(0).uri = "none.wav";
        assertEquals("Beep|null|null|null|null|URL|none.wav", texts(trackInfo(0), ids));
    }
}
