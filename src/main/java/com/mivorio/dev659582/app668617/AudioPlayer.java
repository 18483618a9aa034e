package com.mivorio.dev659582.app668617;

import android.media.MediaPlayer;

/**
 * The controls of AudioService's MediaPlayer: it knows whether the loaded source is prepared and
 * what it allows, and hands the player's "prepared" event on to the service.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

    public enum Operation {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private final MediaPlayer.OnPreparedListener listener;
    private boolean prepared;
    private boolean seekable;

    AudioPlayer(final MediaPlayer mediaPlayer, final MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer = mediaPlayer;
        this.listener = listener;
        mediaPlayer.setOnPreparedListener(this);
    }

    /**
     * Called when a new source is loaded; a live stream cannot seek.
     */
    final void setSource(final boolean seekable) {
        this.prepared = false;
        this.seekable = seekable;
    }

    /**
     * Called when the player is reset or stopped and holds no playable source any more.
     */
    final void clear() {
        prepared = false;
    }

    final boolean isPrepared() {
        return prepared;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        listener.onPrepared(mediaPlayer);
    }

    public boolean canPerform(final Operation operation) {
        return prepared && (operation != Operation.SEEK_TO || seekable);
    }

    public void seekTo(final int position) {
        if (canPerform(Operation.SEEK_TO)) {
            mediaPlayer.seekTo(position);
        }
    }
}
