package com.mivorio.dev659582.app668617;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a screen's playlist on the framework MediaPlayer. A screen binds it (action START) to
 * hand over its playlist and read the player, and starts it with the actions returned by the
 * get...Action() methods. It reports by broadcasts (category DEFAULT) and shows a notification
 * with the track name and the play/pause, next, previous and stop buttons.
 * SoundboardService extends it and overrides its hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Whether the service holds the audio focus: ACTIVE once granted, INACTIVE when not asked
     * for yet, given up or taken by another app.
     */
    public enum RepeatMode {
        INACTIVE, ACTIVE
    }

    public static final String ACTION_START = "com.mivorio.dev659582.app668617.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev659582.app668617.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev659582.app668617.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev659582.app668617.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev659582.app668617.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev659582.app668617.audio.action.PREVIOUS";
    public static final String ACTION_SEEK = "com.mivorio.dev659582.app668617.audio.action.SEEK";
    public static final String ACTION_URL = "com.mivorio.dev659582.app668617.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev659582.app668617.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev659582.app668617.audio.action.PLAY_IF_PAUSED";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev659582.app668617.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev659582.app668617.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev659582.app668617.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev659582.app668617.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev659582.app668617.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev659582.app668617.extra.PLAYER_TYPE";
    public static final String EXTRA_URL = "com.mivorio.dev659582.app668617.extra.URL";
    public static final String EXTRA_STATE = "com.mivorio.dev659582.app668617.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev659582.app668617.extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev659582.app668617.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev659582.app668617.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE";

    // What the cache service reports about the copies it holds (AudioCacheService)
    static final String CACHE_ALREADY_IN_CACHE = "com.mivorio.dev659582.app668617.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String CACHE_DOWNLOADED = "com.mivorio.dev659582.app668617.AudioCache.broadcast.DOWNLOADED";
    static final String CACHE_DELETED = "com.mivorio.dev659582.app668617.AudioCache.broadcast.DELETED";

    static final int NOTIFICATION_ID = 1;
    static final String NOTIFICATION_CHANNEL = "com.mivorio.dev659582.app668617.audio";

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer playerControls;
    RepeatMode audioFocus = RepeatMode.INACTIVE;
    AudioFocusControls audioControls;

    /**
     * Where the current track continues when it is loaded again while resume is enabled (ms).
     */
    public int resumePosition;
    private boolean resumeEnabled = true;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean pausedByUser;
    private int playerType;
    private String notificationText = "";
    private boolean notificationShown;

    /** url -> file of the copies the cache service holds */
    private final Map<String, String> cachedFiles = new HashMap<>();

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String url = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.FROM_URI");
            if (url == null) {
                return;
            }
            if (CACHE_DELETED.equals(intent.getAction())) {
                cachedFiles.remove(url);
                return;
            }
            cachedFiles.put(url, intent.getStringExtra("com.mivorio.dev659582.app668617.extra.TO_PATH"));
            // "Download and play": the track plays from its new copy
            if (intent.getBooleanExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", false) && playlist != null) {
                playAt(playlist.indexOfUri(url));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        playerControls = new AudioPlayer(mediaPlayer, this);
        audioControls = new AudioFocusControls(this, this);

        final IntentFilter filter = new IntentFilter(CACHE_ALREADY_IN_CACHE);
        filter.addAction(CACHE_DOWNLOADED);
        filter.addAction(CACHE_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        audioControls.abandon();
        mediaPlayer.release();
        playerControls.clear();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                playTrack(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip();
            } else if (ACTION_PREVIOUS.equals(action)) {
                rewind();
            } else if (ACTION_SEEK.equals(action)) {
                seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
            // ACTION_START only starts the service
        }
        return START_NOT_STICKY;
    }

    /**
     * The player has loaded the current track: it continues at the resume position when resume
     * is enabled, and plays.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (resumeEnabled && resumePosition > 0) {
            playerControls.seekTo(resumePosition);
        }
        resumeEnabled = true;
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTrackName());
        showNotification();
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        resumePosition = 0;
        onPlaybackCompleted();
        // Nothing else was started: the player stays at the end of the track
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (playerControls.isPrepared()) {
            onSeekUpdate(currentItem.uri, mediaPlayer.getCurrentPosition());
        }
        fail();
        return true;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // AUDIOFOCUS_LOSS, _LOSS_TRANSIENT and _LOSS_TRANSIENT_CAN_DUCK are negative
        if (focusChange < 0) {
            audioFocus = RepeatMode.INACTIVE;
            pauseIfPlaying();
        }
    }

    /**
     * The PLAY action: plays the track at TRACK_INDEX (without it, the playlist's current track).
     * The track already loaded continues from where it is; another track is loaded first.
     */
    void playTrack(final Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        final AudioItem item = playlist.getItem(index);
        if (item != null && playerControls.isPrepared() && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState != PlaybackState.Playing) {
                setPlaybackState(PlaybackState.Playing);
            }
        } else {
            playAt(index);
        }
    }

    /**
     * The URL action: plays the extra URL, as its playlist track when the playlist has it.
     */
    void playUrl(final Intent intent) {
        final String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            return;
        }
        final int index = (playlist != null) ? playlist.indexOfUri(url) : -1;
        if (index != -1) {
            playAt(index);
        } else {
            play(new AudioItem(url, "", "", AudioItem.Type.FILE));
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    /**
     * Resumes only a pause the user did not ask for (pauseIfPlaying, loss of audio focus).
     */
    void playIfPaused(final Intent intent) {
        if (playbackState == PlaybackState.Paused && !pausedByUser) {
            playTrack(intent);
        }
    }

    /**
     * @param byUser true for the user's pause, which playIfPaused leaves alone.
     */
    void pause(final boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            pausedByUser = byUser;
            onSeekUpdate(currentItem.uri, mediaPlayer.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void stop() {
        if (playerControls.isPrepared()) {
            onSeekUpdate(currentItem.uri, mediaPlayer.getCurrentPosition());
        }
        mediaPlayer.reset();
        playerControls.clear();
        notificationShown = false;
        stopForeground(true);
        audioControls.abandon();
        audioFocus = RepeatMode.INACTIVE;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackReset();
        stopSelf();
    }

    /**
     * Next track of the playlist's play order; past the last one with repeat OFF it stops.
     */
    void skip() {
        if (playlist == null) {
            return;
        }
        if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playAt(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Previous track of the playlist's play order; before the first one with repeat OFF the
     * track starts again.
     */
    void rewind() {
        if (playlist == null) {
            return;
        }
        if (playlist.previous()) {
            playAt(playlist.getCurrentIndex());
        } else {
            seekTo(0);
        }
    }

    public void seekTo(final int position) {
        if (playerControls.canPerform(AudioPlayer.Operation.SEEK_TO)) {
            playerControls.seekTo(position);
            onSeekUpdate(currentItem.uri, position);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    private void playAt(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            playlist.setCurrentIndex(index);
            play(item);
        }
    }

    /**
     * Loads the item into the player and prepares it; onPrepared plays it. A bundled asset is
     * opened from the assets, a remote track from the cache service's copy when there is one,
     * else by its URL.
     */
    private void play(final AudioItem item) {
        final boolean changed = !AudioItem.isSameTrack(item, currentItem);
        currentItem = item;
        mediaPlayer.reset();
        playerControls.setSource(!item.type.isLiveStream());
        if (changed) {
            onSourceChanged(item.uri);
            final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_CURRENT_ITEM, item);
            broadcast(intent);
        }
        nowPlayingText = getCurrentTrackName();
        final Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);
        try {
            final String cachedFile = cachedFiles.get(item.uri);
            streaming = false;
            if (item.isAsset()) {
                final String folder = (playlist != null) ? playlist.folder : null;
                final AssetFileDescriptor afd = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedFile != null && new File(cachedFile).exists()) {
                mediaPlayer.setDataSource(cachedFile);
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(getAudioUsage())
                    .setContentType(getAudioContentType())
                    .build());
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The current track cannot be played: the player stops and ERROR tells why.
     */
    private void fail() {
        mediaPlayer.reset();
        playerControls.clear();
        setPlaybackState(PlaybackState.Stopped);
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, getCurrentTrackName()));
        broadcast(intent);
        onPlaybackError();
        onPlaybackReset();
    }

    /**
     * Sets the state and broadcasts STATE_CHANGED. Playing starts the player (after asking for
     * the audio focus) and Paused pauses it; Preparing and Stopped are set by the callers that
     * load and reset the player.
     */
    void setPlaybackState(final PlaybackState state) {
        if (state == PlaybackState.Playing) {
            requestAudioFocus();
            mediaPlayer.start();
        } else if (state == PlaybackState.Paused && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playbackState = state;
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
        if (notificationShown) {
            showNotification();
        }
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        }
    }

    /**
     * Asks for the audio focus on the music stream before playing.
     */
    void requestAudioFocus() {
        if (audioControls.request(AudioManager.STREAM_MUSIC)) {
            audioFocus = RepeatMode.ACTIVE;
        }
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Sets the text the notification shows from the next showNotification().
     */
    void setNotificationText(final String text) {
        notificationText = text;
    }

    /**
     * Shows (or refreshes) the notification and keeps the service in the foreground.
     */
    void showNotification() {
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        final boolean playing = playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
        builder.setSmallIcon(R.drawable.audio_notification_icon)
                .setContentTitle(notificationText)
                .setOngoing(playing)
                .addAction(notificationAction(android.R.drawable.ic_media_previous, R.string.audio_action_previous, getPreviousAction()))
                .addAction(playing
                        ? notificationAction(android.R.drawable.ic_media_pause, R.string.audio_action_pause, getPauseAction())
                        : notificationAction(android.R.drawable.ic_media_play, R.string.audio_action_play, getPlayAction()))
                .addAction(notificationAction(android.R.drawable.ic_media_next, R.string.audio_action_next, getNextAction()))
                .addAction(notificationAction(android.R.drawable.ic_menu_close_clear_cancel, R.string.audio_action_stop, getStopAction()));
        startForeground(NOTIFICATION_ID, builder.build());
        notificationShown = true;
    }

    private Notification.Action notificationAction(final int icon, final int title, final String action) {
        final PendingIntent intent = PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), getString(title), intent).build();
    }

    /**
     * The current track's title, or its uri when it has none; "" without a track.
     */
    String getCurrentTrackName() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    /** AudioAttributes usage of the player. */
    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** AudioAttributes content type of the player. */
    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    // Hooks, called after the service has done its part

    protected void onPlaybackStarted() {
    }

    /**
     * A track played to its end: the playlist moves on by its shuffle and repeat modes.
     */
    protected void onPlaybackCompleted() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playAt(playlist.getCurrentIndex());
        }
    }

    protected void onPlaybackError() {
    }

    protected void onPlaybackReset() {
    }

    /**
     * The player's position was set or left at time (ms): the track resumes there.
     */
    protected void onSeekUpdate(final String uri, final long time) {
        resumePosition = (int) time;
    }

    /**
     * Another track was loaded: it starts at its beginning.
     */
    protected void onSourceChanged(final String uri) {
        resumePosition = 0;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the next load of the current track continues at resumePosition.
     */
    public void setResumeEnabled(final boolean enabled) {
        resumeEnabled = enabled;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getPosition() {
        return playerControls.isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded. */
    public int getDuration() {
        return playerControls.isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when a track is loaded and ready to play. */
    public boolean isPrepared() {
        return playerControls.isPrepared();
    }

    /** True when the current track plays from the network (no bundled or cached copy). */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
