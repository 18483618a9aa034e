/*
 * Drives the Audio195436 screen of bundled tones, opened from launcher row 0 with every source
 * reported as 5000 ms long. The tests cover the list and Up, the playback controls with the time
 * labels and seek bar, shuffle and repeat kept across a restart, and the long-press dialog's track
 * info, set-as-sound and share entries. They also cover the options menu's share, stop and
 * go-to-current items, all reaching AudioService through the harness, which feeds started intents
 * to its bound instance.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio195436Test extends ScreenHarness<Audio195436> {
    public Audio195436Test() {
        // 5000 ms is the duration every media source reports, so the total time label reads 0:05.
        super(Audio195436.class, 0, 5000);
    }

    /** The row as the list shows it. */
    @Override
    View row(int index) {
        // getChildAt counts the list's laid-out children, so index matches the adapter position
        // only while the list sits at its top, and the view returned is the one attached to the
        // list.
        return rows().getChildAt(index);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs what falls due, which moves
        // the playback time and the blinking label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void longPress(int index, int entry) {
        // The long press opens an item list dialog; entry is the item's position in it, and each
        // idle lets the dialog show and then the chosen item's work run.
        row(index).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    public void listShowsTheBundledTonesAndUpReturnsToTheLauncher() {
        open();
        assertEquals("Audio 195436", screen.getTitle().toString());
        assertEquals("Low tone", texts(row(0), R.id.title));
        assertEquals("A short high tone.", texts(row(2), R.id.description));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheServiceWithTheTimeShown() {
        open();
        click(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Middle tone", texts(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // 2100 ms of playback is 2 whole seconds, shown as 0:02, against the 5000 ms total shown
        // as 0:05.
        idle(2100);
        assertEquals("0:02|0:05", texts(R.id.time_current, R.id.time_total));

        // A touch at the middle of the seek bar seeks the service there
        SeekBar bar = screen.findViewById(R.id.seekbar);
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        // A tap at half the bar's width maps to half of 5000 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        runServices();
        // The 100 ms tolerance allows for the mapping from pixels to progress; 2500 ms still reads
        // 0:02 because seconds are truncated.
        assertEquals(2500, service.getPosition(), 100);
        assertEquals("0:02", texts(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idle(500);
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        idle(500);
        // While paused, the current time label toggles its visibility, so two readings 500 ms
        // apart must differ.
        assertTrue("the paused time blinks", before != time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("High tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Middle tone", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Tearing the activity down and opening it again through the launcher shows that the modes
        // outlive the activity instance.
        controller.pause().stop().destroy();

        open();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull("a list of bundled tones has no refresh", menu.findItem(R.id.refresh));
    }

    @Test
    public void longPressTrackInfoShowsTheTagsInADialog() throws Exception {
        long offset;
        // The tone's start offset inside the packaged assets is the part of the key that stays the
        // same between this descriptor and the one the screen opens.
        try (AssetFileDescriptor fd = app.getAssets().openFd("tones/tone_low.wav")) {
            offset = fd.getStartOffset();
        }
        // The transform turns any descriptor into a string of its start offset, so the key built
        // on the next line equals the one the retriever sees when the screen sets the asset as its
        // data source.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tone = DataSource.toDataSource(null, offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Running AsyncTask work inline makes the track info task finish during the idles in
        // longPress, so the dialog is filled before it is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        longPress(0, 0);
        View info = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.scrollview);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView field = info.findViewById(id);
            shown.append(field.getVisibility() == View.VISIBLE ? field.getText() : "-").append('|');
        }
        // Title and description come from the list item and the rest from the tags above; the
        // shoutcast field is hidden and shows as '-'.
        assertEquals("Low tone|Tester|Tones|2024|-|A short low tone.|", shown.toString());

        // With no track picked, the progress dialog gives way to a toast
        screen.removeDialog(2);
        // Dialog 2 is the info dialog just read; showing dialog 3 after removing it, with no long
        // press before, leaves no track picked.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", toast());
    }

    @Test
    public void longPressSetsTheToneAsRingtoneNotificationOrAlarmThroughSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // Write-settings starts out denied, so the ringtone entry has to send the user to the
        // settings screen first.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        // A ringtone needs the write-settings screen first, then the storage permission
        longPress(1, 1);
        // Confirming the dialog that appears starts the system's write-settings screen for a
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op before the result arrives lets the screen find the grant when it checks
        // again, after which it asks for the storage permission.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        String extra = P + "SetRingtoneService.";
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Entries 1 to 3 map to ringtone, notification and alarm; entry 1's start is already
        // pending from the permission result, so only the later entries need a new long press.
        for (int entry = 1; entry <= 3; entry++) {
            if (entry > 1) {
                longPress(1, entry);
            }
            // runServices returns the last started intent that is not AudioService's, here the
            // SetRingtoneService request.
            Intent intent = runServices();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[entry - 1], intent.getIntExtra(extra + "RINGTONE_TYPE", -1));
            assertEquals("Middle tone", ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        }
    }

    @Test
    public void shareFromTheRowAndTheOptionsStopAndGoToCurrentTrack() {
        open();
        // A track with tags is shared as "title (artist, album)"
        AudioItem high = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        high.artist = "Tester";
        high.album = "Tones";
        longPress(2, 4);
        assertEquals("Listening to High tone (Tester, Tones)", sent());

        click(row(0));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Low tone has no artist or album, so its text has no bracketed part.
        assertEquals("Listening to Low tone", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        // Stop reaches the service as a started intent, so runServices must run before the state
        // is read.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }
}
