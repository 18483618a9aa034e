/*
 * Drives the Audio195442 screen, which the @Before method opens from launcher row 1 before each
 * test, with every source reported as 100000 ms long. Its list holds two bundled tones and one
 * track on a local HTTP URL. The tests cover playback and its controls, shuffle and repeat kept
 * for a new instance, the remote track's tags, set-as-sound, share, and the options menu.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio195442Test extends ScreenHarness<Audio195442> {
    /**
     * The remote track's URI; the metadata shadow keys its tags by this exact string.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote.wav";

    public Audio195442Test() {
        // 100000 ms reads as 1:40 in the total time label.
        super(Audio195442.class, 1, 100000);
    }

    @Before
    public void openFromTheLauncher() {
        open();
    }

    @Test
    public void listsItsTracksAndATapPlaysOne() {
        assertEquals("Low tone|High tone|Remote tone", texts(row(0), R.id.title) + "|"
                + texts(row(1), R.id.title) + "|" + texts(row(2), R.id.title));
        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A bundled track's uri is its path inside the assets.
        assertEquals("tones/tone_high.wav", service.getCurrentItem().uri);
        assertEquals("High tone", texts(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The bound cache service was told the screen's cache file.
        assertTrue(started.stream().anyMatch(i -> "Audio195442_cache.dat".equals(
                i.getStringExtra(P + "extra.FILENAME"))));
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() {
        click(row(0));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.next);
        assertEquals("High tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low tone", service.getCurrentItem().title);

        // seek calls the bar's listener as a user change; 61000 ms is 61 s, shown as 1:01 against
        // 100 s, shown as 1:40.
        seek(61000);
        assertEquals(61000, service.getPosition());
        assertEquals("1:01|1:40", texts(R.id.time_current, R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndAreKept() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A second instance built directly, not through the launcher, still shows both modes
        // checked, and its menu drives the same bound service.
        Audio195442 reopened = Robolectric.buildActivity(Audio195442.class).setup().get();
        Menu menu = optionsMenu(reopened);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(reopened).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheRemoteFilesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Group 6 is the track info entry of the row's context menu; for the remote row it starts
        // a RemoteTrackInfoTask.
        contextItem(2, 6);
        TrackInfoTask<?, ?> task = screen.trackInfoTask;
        assertTrue(task instanceof RemoteTrackInfoTask);
        // get blocks up to 20 s for the background read; runServices then idles so the result
        // reaches the main thread and the dialog is shown.
        task.get(20, TimeUnit.SECONDS);
        runServices();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // No album tag was given, so that field is hidden and reads null, as does the shoutcast
        // field.
        assertEquals("Remote tone|Artist|null|2001|null|A short tone from the server", texts(info.findViewById(R.id.scrollview)
                .getRootView(), R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text));
    }

    @Test
    public void setAsSoundAsksForTheSettingsGrantAndShareSendsTheTrack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and the permission already granted, the set-as entry is expected to
        // end in a SetRingtoneService start.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on the second row asks for the high tone as notification sound.
        contextItem(1, 2);
        runServices();
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("tones/tone_high.wav", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        contextItem(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A remote track's share text ends with its URL.
        assertEquals("Listening to Remote tone " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsStopGotoShareAndUp() {
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
        click(row(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low tone", sent());
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", toast());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts the launcher Activity000 and finishes this screen.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
