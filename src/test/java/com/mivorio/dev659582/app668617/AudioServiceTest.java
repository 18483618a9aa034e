/*
 * Tests AudioService and SoundboardService under Robolectric with ShadowMediaPlayer, which gives
 * every source a fixed length and lets the main looper's clock drive playback. Helpers build a
 * playlist (http entries become files, the rest assets), start a service with it and send intents
 * while idling the looper. Other helpers read back the broadcasts carrying CATEGORY_DEFAULT and
 * the foreground notification's actions. Tests cover playing from a bound screen, pause, stop and
 * resume, the end of the list under each repeat mode, failing sources, switching to a cached copy
 * on a cache broadcast, and the soundboard's own actions.
 */
package com.mivorio.dev659582.app668617;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Three remote URLs; the http prefix makes each one a FILE track, which the service streams.
     */
    private static final String[] FILES = {"http://localhost:8080/one.mp3", "http://localhost:8080/two.mp3", "http://localhost:8080/three.mp3"};
    /**
     * Length in milliseconds that the media info provider gives every source.
     */
    private static final int DURATION = 10000;
    private static final String SOUNDBOARD = "com.mivorio.dev659582.app668617.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerSources() {
        // Every source gets DURATION and a preparation delay of 0, so prepare completes as soon as
        // the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    private static Playlist playlist(Playlist.RepeatMode repeat, String... files) {
        // Titles One, Two and Three are passed in order alongside the files, with an all-null
        // third array; the type is FILE for http URLs and ASSET otherwise.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio195436/test", "Test");
        expander.repeatMode = repeat;
        String[] titles = {"One", "Two", "Three"};
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            types[i] = files[i].startsWith("http") ? "FILE" : "ASSET";
        }
        return expander.addTracks(files, titles, new String[files.length], types).build();
    }

    private static <T extends AudioService> ServiceController<T> start(Class<T> type, Playlist playlist) {
        // The playlist is set on the created instance before any command is sent.
        ServiceController<T> controller = Robolectric.buildService(type, new Intent(AudioService.ACTION_START)).create();
        controller.get().setPlaylist(playlist);
        return controller;
    }

    private static void send(ServiceController<?> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Idling for zero time runs everything already posted to the main looper, such as the
        // broadcasts the command sends.
        idle(Duration.ZERO);
    }

    private static void play(ServiceController<?> controller, String action, int index) {
        send(controller, new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static ShadowMediaPlayer player(AudioService service) {
        return shadowOf(service.playerControls.mediaPlayer);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only intents of the action that also carry CATEGORY_DEFAULT count.
            if (action.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_DEFAULT)) {
                found.add(intent);
            }
        }
        return found;
    }

    private String lastState() {
        List<Intent> states = broadcasts(AudioService.BROADCAST_STATE_CHANGED);
        // The state name from the newest state-change broadcast.
        return states.get(states.size() - 1).getStringExtra(AudioService.EXTRA_STATE);
    }

    private static List<String> notificationActions(AudioService service) {
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            // Each action's pending intent is unwrapped to the action string of the intent it
            // would send.
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void boundScreenPlaysThePlaylistFromTheIndexItGives() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        // The binder gives access to the service through its serviceReference.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(AudioService.ACTION_START));
        AudioService service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF, FILES));

        play(controller, service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(player(service).isReallyPlaying());
        assertEquals(DataSource.toDataSource(FILES[1]), player(service).getDataSource());
        // The http source counts as streaming.
        assertTrue(service.isStreaming());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Playing", lastState());
        List<Intent> states = broadcasts(AudioService.BROADCAST_STATE_CHANGED);
        AudioItem item = states.get(states.size() - 1).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals(FILES[1], item.uri);
        // Expects exactly one track-change broadcast, and a now-playing text of Two.
        assertEquals(1, broadcasts(AudioService.BROADCAST_TRACK_CHANGED).size());
        assertEquals("Two", broadcasts(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).get(0)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the notification's actions are previous, pause, next and stop, in that
        // order.
        assertEquals(List.of(service.getPreviousAction(), service.getPauseAction(), service.getNextAction(),
                service.getStopAction()), notificationActions(service));

        service.seekTo(4000);
        // After the looper runs, the position reads 4000 and the first position broadcast carries
        // it.
        idle(Duration.ZERO);
        assertEquals(4000, service.getPosition());
        assertEquals(4000, broadcasts(AudioService.BROADCAST_POSITION_CHANGED).get(0)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
    }

    @Test
    public void pauseHoldsTheTrackAndPlayGoesOnFromThere() {
        ServiceController<AudioService> controller = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, FILES));
        AudioService service = controller.get();
        play(controller, service.getPlayAction(), 0);
        // Three seconds of looper time play three seconds of the track.
        idle(Duration.ofMillis(3000));

        send(controller, new Intent(service.getPauseAction()));
        assertEquals("Paused", lastState());
        assertFalse(player(service).isReallyPlaying());
        // Pause records 3000 ms as the resume position and swaps the second notification action to
        // play.
        assertEquals(3000, service.resumePosition);
        assertEquals(service.getPlayAction(), notificationActions(service).get(1));

        send(controller, new Intent(service.getPlayAction()));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(3000, service.getPosition());

        // A stopped track is loaded again and goes on where it stopped, unless a screen turned resume off
        send(controller, new Intent(service.getStopAction()));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stop also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        play(controller, service.getPlayAction(), 0);
        assertEquals(3000, service.getPosition());
        send(controller, new Intent(service.getStopAction()));
        // With resume turned off, the same track starts again from 0.
        service.setResumeEnabled(false);
        play(controller, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
    }

    @Test
    public void nextAtTheEndOfTheListFollowsTheRepeatMode() {
        // {next by the user, end of the track}: the track that plays then, -1 for stopped
        int[][] expected = {{-1, -1}, {0, 2}, {0, 0}};
        // Each repeat mode runs twice: once with a user's next and once letting the last track
        // finish, each on a fresh service playing track 2.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            for (int completed = 0; completed < 2; completed++) {
                ServiceController<AudioService> controller = start(AudioService.class, playlist(mode, FILES));
                AudioService service = controller.get();
                play(controller, service.getPlayAction(), 2);
                if (completed == 0) {
                    send(controller, new Intent(service.getNextAction()));
                } else {
                    // Idling for the full length lets the player reach the end of the track.
                    idle(Duration.ofMillis(DURATION));
                }
                // The rows of expected follow the enum's declaration order. The first stops either
                // way; the second moves to track 0 on next but plays track 2 again at its end; the
                // third goes to track 0 both times.
                int track = expected[mode.ordinal()][completed];
                String when = mode + (completed == 0 ? " next" : " completed");
                assertEquals(when, track == -1 ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing,
                        service.getState());
                if (track != -1) {
                    assertEquals(when, track, service.getPlaylist().getCurrentIndex());
                    assertEquals(when, DataSource.toDataSource(FILES[track]), player(service).getDataSource());
                }
            }
        }
    }

    @Test
    public void aSourceThatFailsGivesError() {
        // A bundled asset that is not there
        ServiceController<AudioService> controller = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, "missing.ogg"));
        play(controller, controller.get().getPlayAction(), 0);
        assertEquals("Stopped", lastState());
        List<Intent> errors = broadcasts(AudioService.BROADCAST_ERROR);
        // The error message is the app's unable-to-play string, formatted with the title.
        assertEquals(app.getString(R.string.audio_unable_to_play, "One"),
                errors.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // A remote file whose connection breaks while it plays keeps the position it reached
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            // Each source now raises an IO error 2000 ms into playback.
            info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        controller = start(AudioService.class, playlist(Playlist.RepeatMode.ALL_TRACKS, FILES));
        AudioService service = controller.get();
        play(controller, service.getPlayAction(), 0);
        // 2500 ms takes the player past the scheduled error.
        idle(Duration.ofMillis(2500));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Broadcasts pile up on the application, so two in all means the missing asset's error
        // plus this one; the 2000 ms reached is kept as the resume position.
        assertEquals(2, broadcasts(AudioService.BROADCAST_ERROR).size());
        assertEquals(2000, service.resumePosition);
    }

    @Test
    public void cachedCopyIsPlayedWhenTheCacheReportsIt() throws Exception {
        ServiceController<AudioService> controller = start(AudioService.class, playlist(Playlist.RepeatMode.OFF, FILES));
        AudioService service = controller.get();
        File copy = new File(app.getCacheDir(), "three.mp3");
        // The cached copy is created empty in the app's cache directory.
        assertTrue(copy.createNewFile());

        // "Download and play": the cache service reports the new copy with AUTOPLAY
        app.sendBroadcast(new Intent(AudioService.CACHE_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", FILES[2])
                .putExtra("com.mivorio.dev659582.app668617.extra.TO_PATH", copy.getPath())
                .putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", true));
        // Sent through the application, as the cache service would send it; idling delivers it to
        // the service.
        idle(Duration.ZERO);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // The service jumps to track 2 and plays the local path, so it no longer streams.
        assertEquals(DataSource.toDataSource(copy.getPath()), player(service).getDataSource());
        assertFalse(service.isStreaming());
    }

    @Test
    public void soundboardRestartsAPlayingSoundAndHandsItsOtherActionsToTheBase() {
        ServiceController<SoundboardService> controller = start(SoundboardService.class, playlist(Playlist.RepeatMode.OFF, FILES));
        SoundboardService service = controller.get();
        play(controller, SOUNDBOARD + "PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The soundboard notification title is the track title followed by the playing label in
        // parentheses.
        assertEquals("One (" + app.getString(R.string.audio_notification_playing) + ")",
                notification.extras.getString(Notification.EXTRA_TITLE));
        // Its third action is SKIP, where the base service has next.
        assertEquals(SOUNDBOARD + "SKIP", notificationActions(service).get(2));

        idle(Duration.ofMillis(2000));
        // PLAY on the sound that has been playing for 2000 ms restarts it from 0.
        play(controller, SOUNDBOARD + "PLAY", 0);
        assertEquals(0, service.getPosition());
        assertTrue(player(service).isReallyPlaying());

        send(controller, new Intent(SOUNDBOARD + "PAUSE"));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(controller, new Intent(SOUNDBOARD + "PLAY_IF_PAUSED"));
        assertEquals("a pause of the user stays", AudioService.PlaybackState.Paused, service.getState());
        send(controller, new Intent(SOUNDBOARD + "PLAY"));
        // A pause from PAUSE_IF_PLAYING is not kept as the user's pause, so PLAY_IF_PAUSED resumes
        // it.
        send(controller, new Intent(SOUNDBOARD + "PAUSE_IF_PLAYING"));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(controller, new Intent(SOUNDBOARD + "PLAY_IF_PAUSED"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // SKIP and REWIND move one track forward and one back.
        send(controller, new Intent(SOUNDBOARD + "SKIP"));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(controller, new Intent(SOUNDBOARD + "REWIND"));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // URL plays the given address as the data source.
        send(controller, new Intent(SOUNDBOARD + "URL").putExtra(AudioService.EXTRA_URL, FILES[2]));
        assertEquals(DataSource.toDataSource(FILES[2]), player(service).getDataSource());

        // A sound plays once: at its end the board does not move on
        idle(Duration.ofMillis(DURATION));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        send(controller, new Intent(SOUNDBOARD + "PLAY"));
        // STOP leaves the player unprepared as well as stopped.
        send(controller, new Intent(SOUNDBOARD + "STOP"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.isPrepared());
    }
}
