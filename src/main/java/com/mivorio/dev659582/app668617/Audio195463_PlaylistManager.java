/*
 * Loads, expands and saves a playlist in the background, one request at a time on the
 * IntentService worker thread, and reports each outcome by broadcast. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE; the playlist from a successful load or expansion is kept in a static
 * field, so a later EXPAND or SAVE works on whatever that field holds. Progress is recorded as a
 * PlaylistStatus both in an instance field and in private shared preferences, which lets static
 * helpers answer status queries from any context. CANCEL is caught in onStartCommand on the main
 * thread, which sets a flag and signals the current store or expander; onHandleIntent checks those
 * signals once the work returns.
 */
package com.mivorio.dev659582.app668617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The four instance fields further down are volatile because onStartCommand and onDestroy run on
 * the main thread and read or change them while onHandleIntent is working on the worker thread.
 */
public class Audio195463_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance within the process; a successful LOAD, a
     * successful EXPAND and setLoadedPlaylist replace it, and EXPAND and SAVE read it.
     */
    private static com.mivorio.dev659582.app668617.Playlist loadedPlaylist;
    /**
     * Name of the preferences file; its "STATUS" key holds the name of a PlaylistStatus constant,
     * written by setStatus and read by getStatus.
     */
    private static final String PREFERENCES = "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager";
    // ----------------------------------------------------------------------------------
    // Interface
    // ----------------------------------------------------------------------------------
    // Intent actions
    public static final String ACTION_LOAD =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.action.CANCEL";
    // Intent extras
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; if the extra is absent, LOAD uses one day, and 0 turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Intent broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev659582.app668617.Audio195463.PlaylistManager.broadcast.ERROR";
    // ----------------------------------------------------------------------------------
    // Implementation
    // ----------------------------------------------------------------------------------
    // Constructor
    public Audio195463_PlaylistManager() {
        // The string names the worker thread that IntentService creates for onHandleIntent.
        super("Audio195463_PlaylistManager");
    }
    static com.mivorio.dev659582.app668617.Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * Load a serialized playlist file and convert it into a Playlist.
     *
     * @param fileName Name of the file to load playlist from.
     * @param maxAgeIfStale If greater than 0 then a playlist
     *                         that is older than this number of millisecs (or saved
     *                         in the future) is treated as stale.
     *                         0 means do not check the playlist age.
     * @return The Playlist or null if it was not found, is stale,
     *                  was cancelled or an error occurred.
     */
    private com.mivorio.dev659582.app668617.Playlist loadPlaylist(String fileName, long maxAgeIfStale) {
        com.mivorio.dev659582.app668617.Playlist ret = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // store CANCELLED while the read is still running.
        playlistFile = new com.mivorio.dev659582.app668617.Playlist.PlaylistStore();
        if (playlistFile != null) {
            try {
                // The clock is read before the file, so the time spent reading does not count
                // toward the playlist's age.
                long nowinMilliseconds = System.currentTimeMillis();
                playlistFile.readFromFile(this, fileName);
                // A cancelled or failed read returns null; only a failed one sets ERROR_LOADING,
                // and onHandleIntent reports a cancel.
                if ( playlistFile.isCancelled()  || playlistFile.isFailed() ) {
                    // playlist not loaded, must be error path
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    if ( maxAgeIfStale > 0) {
                        boolean isStale = false;
                        // Age is measured from the time stored with the playlist.
                        long ageInMilliseconds = nowinMilliseconds - playlistFile.savedTimeMillis;
                        if (ageInMilliseconds < 0) {
                            isStale = true;
                        } else if (ageInMilliseconds > maxAgeIfStale) {
                            isStale = true;
                        }
                        if (isStale) {
                            ret = null;
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            ret = playlistFile.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        // Without an age limit, every read that is neither cancelled nor failed
                        // gives a playlist and the FRESH status.
                        ret = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    /** Get the status of the Playlist */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been saved yet; a stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }
    static void setLoadedPlaylist(com.mivorio.dev659582.app668617.Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
     * them for the broadcast to carry the right status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save; the save path's status check in onDestroy decides whether
     * this store may be cancelled.
     */
    private volatile com.mivorio.dev659582.app668617.Playlist.PlaylistStore playlistFile;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so every later LOAD or
     * EXPAND handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Created for each expansion and kept after it ends, so a later cancellation check can still
     * see an old expander's state.
     */
    private volatile com.mivorio.dev659582.app668617.Playlist.PlaylistExpander expander;
    /**
     * Save a playlist to a file.
     * @param fileName Name of the file to save the playlist to.
     */
    private void savePlaylist(com.mivorio.dev659582.app668617.Playlist playlist, String fileName) {
        // Any path that does not finish write, including a null playlist, an empty file name or an
        // IOException, ends as ERROR_SAVING with an error broadcast.
        boolean saved = false;
        if (playlist!=null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The store is built from the playlist and kept in the field, where onDestroy
                // leaves it alone while the status is SAVING.
                playlistFile = new com.mivorio.dev659582.app668617.Playlist.PlaylistStore(playlist);
                if (playlistFile != null) {
                    try {
                        playlistFile.writeToFile(this, fileName);
                        saved = true;
                        // SAVED is written before the broadcast, so a receiver that calls
                        // getStatus on arrival already sees it.
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null or empty file name still reaches broadcastError; a null one adds no file-name
            // extra.
            broadcastError(fileName, null);
        }
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Set persistent shared preference as well as instance variable
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }
    /** Broadcast an error with the current status */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the instance field's current value, so callers set the status first
        // and the receiver learns why the request failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    /** Is the Audio195463_PlaylistManager expanding a playlist? */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Based on the persisted status, so it reports the last recorded state even when no
        // request is running.
        return status == PlaylistStatus.EXPANDING;
    }
    /** Is the Audio195463_PlaylistManager loading or expanding a playlist? */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True during LOAD and EXPAND, which both set their status first, before any file or
        // resource work.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    /** Is the Audio195463_PlaylistManager saving or expanding a playlist? */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // SAVING is set both by the SAVE action and by a save chained after an expansion.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    // ----------------------------------------------------------------------------------
    // Overrides
    // ----------------------------------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // Signal the playlist store to stop, unless we're currently saving.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = com.mivorio.dev659582.app668617.Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // Signal playlist expander to stop.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Only a pending or running expander is cancelled; a finished one is left as it is.
            expander.cancel();
        }
        super.onDestroy();
    }
    // Default unbound service process - this is where the work is done.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default, so a LOAD with no age extra rejects a playlist saved
                // more than a day before.
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    com.mivorio.dev659582.app668617.Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked after the load returns: the flag comes from
                    // onStartCommand, and the store may have been marked CANCELLED directly, even
                    // if the read had already finished.
                    if (!cancelled &&
                        (playlistFile == null || !playlistFile.isCancelled()) &&
                        (expander==null || !expander.isCancelled()) ) {
                        // loadPlaylist returns null for NOT_FOUND, STALE and ERROR_LOADING alike;
                        // the status extra tells receivers which one it was.
                        if (playlist == null) {
                            // There wasn't a current file or it was too old/stale.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // Playlist was read from file; broadcast message.
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so a receiver that
                                // calls getLoadedPlaylist gets this playlist; the status stays
                                // FRESH from loadPlaylist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    // A missing or empty file name fails at once without touching the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Builds the tracks of the loaded playlist from string-array resources.
                com.mivorio.dev659582.app668617.Playlist expanded = null;
                // This local shadows the static field and takes one snapshot, so a concurrent
                // setLoadedPlaylist cannot change the playlist during the expansion.
                com.mivorio.dev659582.app668617.Playlist loadedPlaylist = Audio195463_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // are then read through getStringArray with those ids.
                    int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a missing file name still lets the save flag be
                    // read; savePlaylist then ends as ERROR_SAVING.
                    if ( !"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                    }
                    // A cancel received earlier stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a CANCEL or onDestroy can call cancel on it
                            // while addTracks or build is running.
                            expander = new com.mivorio.dev659582.app668617.Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] fileUris = res.getStringArray(fileListResId);
                                String[] titles = res.getStringArray(titleListResId);
                                String[] descriptions = res.getStringArray(descriptionListResId);
                                String[] trackTypes = res.getStringArray(trackTypeListResId);
                                // Copy the details of the loaded playlist
                                com.mivorio.dev659582.app668617.Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.source = loadedPlaylist.source;
                                currentExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                currentExpander.repeatMode = loadedPlaylist.repeatMode;
                                currentExpander.ownerClassName = loadedPlaylist.ownerClassName;
                                // The expander keeps the id and title of the loaded playlist along
                                // with its source, modes and owner, and takes its
                                // tracks from the four arrays.
                                expanded = currentExpander.addTracks(fileUris, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during expansion drops the
                    // result even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded == null) {
                        // A cancel seen before the expansion was reported above
                        if (!cancelled) {
                            // Reached when no resources were available or build returned null
                            // without a cancel.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                             Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so later EXPAND and SAVE requests work on it.
                            Audio195463_PlaylistManager.loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save reuses the request's file name and sets SAVING and then
                            // SAVED or ERROR_SAVING, overwriting EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    // No playlist has been loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action) ) {
                // SAVING is set here and again inside savePlaylist; if no playlist has been
                // loaded, savePlaylist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent is delivered, so a cancel takes effect
        // while the worker is still busy with an earlier request.
        if ( intent !=null && ACTION_CANCEL.equals(intent.getAction() ) ) {
            cancelled = true;

            // Signal the playlist store to stop.
            if (playlistFile != null) {
                // The store's state is set directly, the same way onDestroy does it, but here even
                // during a save.
                playlistFile.state = com.mivorio.dev659582.app668617.Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            // Signal playlist expander to stop.
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks for the service to stop, which leads to onDestroy and its own cancel
            // signals.
            this.stopSelf();
        }
        // Every intent, CANCEL included, is passed on and queued for onHandleIntent, where a
        // CANCEL does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
