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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195455Test {
    private static final String P = "com.mivorio.dev659582.app668617.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] m3u = {"#EXTM3U\n#EXTINF:3,Remote tone\nremote.wav\n#EXTINF:-1,Radio\nhttp://localhost:8765/stream\n"};
    private HttpServer server;
    private AudioService service;
    private Audio195455 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // The playlist, and the status page of the stream it lists
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/playlist.m3u") ? m3u[0]
                    : "<html><body>3,1,9,50,7,128,Band - Song</body></html>").getBytes("UTF-8");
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
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
        screen = Robolectric.buildActivity(Audio195455.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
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

    /** Runs the started AudioService and manager intents, and those their broadcasts start. */
    private void runServices() {
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(Audio195455_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio195455_PlaylistManager.class, i).create().handleIntent().destroy();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView rows() {
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int index) {
        return rows().getAdapter().getView(index, null, rows());
    }

    private String titles() {
        String titles = "";
        for (int i = 0; i < rows().getAdapter().getCount(); i++) {
            titles += (i > 0 ? "|" : "") + texts(row(i), R.id.title);
        }
        return titles;
    }

    /** The texts of the views, "null" for a hidden one. */
    private static String texts(View parent, int... ids) {
        String texts = "";
        for (int id : ids) {
            TextView view = parent.findViewById(id);
            texts += (texts.isEmpty() ? "" : "|") + (view.getVisibility() == View.VISIBLE ? view.getText() : null);
        }
        return texts;
    }

    @Test
    public void listsTheExpandedPlaylistPlaysATrackAndRefreshes() {
        assertEquals("Middle tone|Remote tone|Radio", titles());
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8765/remote.wav", service.getCurrentItem().uri);

        m3u[0] = "#EXTINF:-1,Other radio\nhttp://localhost:8765/other\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals("Middle tone|Other radio", titles());
    }

    private View trackInfo(int index) throws Exception {
        screen.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        idle();
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
            idle();
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void trackInfoGoesThroughItsOwnHelpers() throws Exception {
        // The M3U's live stream: HtmlFetchTask and AudioActivityTrackLoadListener
        assertEquals("Radio\n\nBand - Song", texts(trackInfo(2), R.id.title_text));

        // The bundled tone: AssetInfoTask and AudioActivityTrackInfoListener, which leaves no track pending
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.description_text};
        assertEquals("Middle tone|Tone Maker|A short middle tone.", texts(trackInfo(0), ids));
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // A tone that cannot be opened: AudioActivityTrackResetRunnable shows its own texts
        service.getPlaylist().getItem(0).uri = "none.wav";
        assertEquals("Middle tone|null|A short middle tone.", texts(trackInfo(0), ids));
    }
}
