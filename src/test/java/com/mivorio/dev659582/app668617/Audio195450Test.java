package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195450Test {
    private static final String P = "com.mivorio.dev659582.app668617.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio195450> controller;
    private Audio195450 screen;

    @Before
    public void openFromTheLauncher() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        bind("audio.action.START", service);
        bind("AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
        open();
    }

    private void bind(String action, Service s) {
        Intent i = new Intent(P + action, null, app, s.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), s.onBind(i));
    }

    private void open() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio195450.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started AudioService intents; returns the last other one. */
    private Intent runServices() {
        Intent other = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else {
                other = i;
            }
        }
        idle();
        return other;
    }

    private View row(int index) {
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        return rows.getAdapter().getView(index, null, rows);
    }

    private void click(View view) {
        view.performClick();
        runServices();
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    /** Long-presses a row and picks the entry of the group. */
    private void contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        idle();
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

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsTheTracksATapPlaysAndTheControlsWork() {
        assertEquals("Low tone|Live stream", texts(row(0), R.id.title) + "|" + texts(row(2), R.id.title));
        // The cache connection is bound and loads the screen's cache file
        assertEquals("Audio195450_cache.dat", runServices().getStringExtra(P + "extra.FILENAME"));

        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("High tone|0:10", texts(screen.findViewById(R.id.music_controls), R.id.track_title, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("Live stream", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("tones/tone_high.wav", service.getCurrentItem().uri);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        idle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", texts(screen.findViewById(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    private View trackInfo(int index) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        contextItem(index, 6);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get(20, TimeUnit.SECONDS);
            idle();
        }
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void liveStreamTrackInfoShowsTheStationStatus() throws Exception {
        String[] page = {"<html><body>3,1,9,50,7,128,Band - Song</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("Live stream\n\nBand - Song|Status: online\nListeners: 3 (7 unique)\nPeak listeners: 9\n"
                    + "Max listeners: 50\nBitrate: 128 kbps", texts(trackInfo(2), R.id.title_text, R.id.shoutcast_text));

            // After a page that is no status page the stream is not asked again
            page[0] = "<html><body>Not found</body></html>";
            for (int i = 0; i < 2; i++) {
                assertEquals("Live stream|null", texts(trackInfo(2), R.id.title_text, R.id.shoutcast_text));
            }
            assertNull(screen.trackInfoTask);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void toneTrackInfoShowsItsTagsOrItsOwnTexts() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.description_text};
        assertEquals("Low tone|Tone Maker|null|A short low tone.", texts(trackInfo(0), ids));

        // A bundled track that cannot be opened shows its own texts
        service.getPlaylist().getItem(1).uri = "none.wav";
        assertEquals("High tone|null|null|A short high tone.", texts(trackInfo(1), ids));

        // No pending track: the progress dialog goes and a toast tells
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", toast());
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsAsksForThePermissions() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState("mounted");
        contextItem(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[0], new int[] {0});
        Intent set = runServices();
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("tones/tone_low.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        contextItem(2, 3);
        assertEquals("A live stream cannot be set as alarm sound.", toast());
    }

    private String sent() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareStopGoToAndUp() {
        contextItem(2, 4);
        assertEquals("Listening to Live stream http://localhost:8765/stream", sent());
        click(row(1));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to High tone", sent());
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", toast());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
