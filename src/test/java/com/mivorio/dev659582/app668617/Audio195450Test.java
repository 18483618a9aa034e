/*
 * Exercises the Audio195450 screen end to end with ScreenHarness: the track list and transport
 * buttons, shuffle and repeat across a reopened screen, and track info for the live stream and the
 * bundled tones. It also covers the set-as flow, which needs the write-settings app-op and storage
 * permission, and the share, stop, go-to-current and up menu items. Each test opens the screen in
 * the @Before method and checks its views together with the service's state.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195450Test extends ScreenHarness<Audio195450> {
    public Audio195450Test() {
        super(Audio195450.class, 3, 10000);
    }

    @Before
    public void openFromTheLauncher() {
        open();
    }

    @Test
    public void listsTheTracksATapPlaysAndTheControlsWork() {
        // Row 1 is left out here because it is the track tapped below.
        assertEquals("Low tone|Live stream", texts(row(0), R.id.title) + "|" + texts(row(2), R.id.title));
        // The cache connection is bound and loads the screen's cache file
        assertEquals("Audio195450_cache.dat", started.get(started.size() - 1).getStringExtra(P + "extra.FILENAME"));

        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The total time is the track length as m:ss, so ten seconds reads 0:10.
        assertEquals("High tone|0:10", texts(R.id.track_title, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // From row 1, next moves on to the live stream in row 2, and prev comes back to the high
        // tone.
        click(R.id.next);
        assertEquals("Live stream", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("tones/tone_high.wav", service.getCurrentItem().uri);

        // A seek to 4000 ms shows in the current-time view as 0:04.
        seek(4000);
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", texts(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // After the screen is destroyed and reopened, the shuffle click turns shuffle off and the
        // repeat click steps from ALL_TRACKS to off, which shows that both choices survived.
        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void liveStreamTrackInfoShowsTheStationStatus() throws Exception {
        // Held in a one-element array so the served lambda returns whatever page the test swaps in
        // later.
        String[] page = {"<html><body>3,1,9,50,7,128,Band - Song</body></html>"};
        serve("/7.html", () -> page[0]);
        assertEquals("Live stream\n\nBand - Song|Status: online\nListeners: 3 (7 unique)\nPeak listeners: 9\n"
                + "Max listeners: 50\nBitrate: 128 kbps", texts(trackInfo(2), R.id.title_text, R.id.shoutcast_text));

        // After a page that is no status page the stream is not asked again
        page[0] = "<html><body>Not found</body></html>";
        // The request is repeated to show the bare title each time, and no fetch task is kept
        // afterwards.
        for (int i = 0; i < 2; i++) {
            assertEquals("Live stream|null", texts(trackInfo(2), R.id.title_text, R.id.shoutcast_text));
        }
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void toneTrackInfoShowsItsTagsOrItsOwnTexts() throws Exception {
        // Every opened file descriptor maps to the key "tone", so the artist registered next is
        // returned for whichever bundled tone is read.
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

    /**
     * Sets the WRITE_SETTINGS app-op for this app's own uid and package, which decides whether the
     * screen may write system settings.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsAsksForThePermissions() {
        // With the app-op refused, context item 2 on the first row shows a dialog whose positive
        // button opens the system's write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState("mounted");
        contextItem(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the settings screen's result comes back, so the screen goes
        // on to ask for storage permission with request code 2.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED. After the grant, the next service intent carries
        // ringtone type 2 and the first row's tone.
        screen.onRequestPermissionsResult(2, new String[0], new int[] {0});
        Intent set = runServices();
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("tones/tone_low.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        // Context item 3 on the live-stream row is refused with a toast instead.
        contextItem(2, 3);
        assertEquals("A live stream cannot be set as alarm sound.", toast());
    }

    @Test
    public void shareStopGoToAndUp() {
        // Sharing the live stream adds its URL to the text, while sharing the playing tone sends
        // its title alone.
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

        // Up opens Activity000 and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
