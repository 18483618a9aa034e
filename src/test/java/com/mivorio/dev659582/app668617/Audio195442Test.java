package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio195442Test {
    private static final String REMOTE = "http://localhost:8765/audio/remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();
    private AudioService service;
    private Audio195442 screen;

    /** Opens the screen as the launcher's second row does, with the services it binds. */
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
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        screen = Robolectric.buildActivity(Audio195442.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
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

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private void longPress(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no group " + group);
    }

    private MenuBuilder optionsMenu(Audio195442 activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() {
        assertEquals("Low tone|High tone|Remote tone", text(row(0), R.id.title) + "|"
                + text(row(1), R.id.title) + "|" + text(row(2), R.id.title));
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("tones/tone_high.wav", service.getCurrentItem().uri);
        assertEquals("High tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The bound cache service was told the screen's cache file.
        assertTrue(started.stream().anyMatch(i -> "Audio195442_cache.dat".equals(
                i.getStringExtra("com.mivorio.dev659582.app668617.extra.FILENAME"))));
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() {
        row(0).performClick();
        idle();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("High tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low tone", service.getCurrentItem().title);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        idle();
        assertEquals(61000, service.getPosition());
        View decor = screen.getWindow().getDecorView();
        assertEquals("1:01 / 1:40", text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreKept() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        Audio195442 reopened = Robolectric.buildActivity(Audio195442.class).setup().get();
        MenuBuilder menu = optionsMenu(reopened);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(reopened).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheRemoteFilesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        longPress(2, 6);
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        assertTrue(task instanceof RemoteTrackInfoTask);
        task.get(20, TimeUnit.SECONDS);
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View v = info.findViewById(R.id.scrollview).getRootView();
        assertEquals("Remote tone|Artist|-|2001|-|A short tone from the server", text(v, R.id.title_text) + "|"
                + text(v, R.id.artist_text) + "|" + text(v, R.id.album_text) + "|" + text(v, R.id.year_text)
                + "|" + text(v, R.id.shoutcast_text) + "|" + text(v, R.id.description_text));
    }

    @Test
    public void setAsSoundAsksForTheSettingsGrantAndShareSendsTheTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(1, 2);
        idle();
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("tones/tone_high.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        longPress(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsStopGotoShareAndUp() {
        MenuBuilder menu = optionsMenu(screen);
        assertNull(menu.findItem(R.id.refresh));
        row(0).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
