/*
 * Runs a soundboard on top of AudioService and drives it through intents. onStartCommand compares
 * each intent's action with fixed strings and calls the matching playback method. The get*Action
 * methods return those same strings. When the media player finishes preparing, the state is set to
 * Playing and a notification shows the track name. Requesting a track that is already playing
 * seeks back to zero before the base class handles it, and the playback hooks are left empty.
 */
package com.mivorio.dev659582.app668617;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action runs no method, and the return value is still
        // START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();
            // Calling equals on the literal means a null action just fails every comparison
            // instead of throwing.
            if ("com.mivorio.dev659582.app668617.soundboard.action.PLAY".equals(action)) {
                playTrack(intent);
            } else if ("com.mivorio.dev659582.app668617.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev659582.app668617.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev659582.app668617.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev659582.app668617.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev659582.app668617.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev659582.app668617.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev659582.app668617.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after its process is
        // killed, until a new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * The media player calls this when preparation finishes; the notification text is the track
     * name followed by the playing label in parentheses.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    // A sound that is already playing is restarted from the beginning
    @Override
    final void playTrack(final Intent intent) {
        // All three conditions must hold for the seek. If the state is not Playing, the controls
        // are null, or SEEK_TO is not supported, only super.playTrack runs.
        if (playbackState == PlaybackState.Playing && playerControls != null && playerControls.canPerform(AudioPlayer.Operation.SEEK_TO)) {
            playerControls.seekTo(0);
        }

        super.playTrack(intent);
    }

    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /**
     * These hooks are final and empty, so a subclass cannot attach behaviour to playback events.
     */
    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackError() {

    }

    @Override
    protected final void onPlaybackReset() {

    }

    @Override
    protected final void onSeekUpdate(final String uri, final long time) {
    }

    @Override
    protected final void onSourceChanged(final String uri) {
    }

    @Override
    final void requestAudioFocus() {
        // Switches to ACTIVE only once, and only when the controls grant request(STREAM_MUSIC);
        // otherwise audioFocus is left unchanged.
        if (audioFocus != RepeatMode.ACTIVE && audioControls != null && audioControls.request(AudioManager.STREAM_MUSIC)) {
            audioFocus = RepeatMode.ACTIVE;
        }
    }

    /**
     * These strings must stay equal to the ones onStartCommand matches: next maps to SKIP and
     * previous maps to REWIND.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev659582.app668617.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev659582.app668617.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev659582.app668617.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev659582.app668617.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev659582.app668617.soundboard.action.REWIND";
    }
}
