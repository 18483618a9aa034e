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
 * Helper service that loads, expands and saves Playlist instances off the UI thread.
 * Requests are sent as Intents through normal Service.startService() calls. When each task completes,
 * a Broadcast Intent is sent to any clients that need to be notified of the outcome.
 * The current status is persisted so that clients can check whether this manager is busy.
 */
public class Audio195442_PlaylistManager extends IntentService {
    private final static String PREFERENCES_KEY = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager";
    private final static String LAST_STATUS_KEY = "STATUS";
    // Intent actions
    private final static String ACTION_LOAD = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.action.CANCEL";


    /**
     * Loader and expander are volatile because onStartCommand runs on the main thread and cancels
     * them while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later load or expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static so the cached playlist outlives each service instance; IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; setStatus also persists it so that clients can read it through
     * getStatus without binding.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Expose the currently cached playlist to clients. If there is a new playlist in process of loading or
     * expanding, the old playlist will still exist (if there was one) and itis this earlier playlist that
     * this method will return in those circumstances
     * @return the currently cached playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads and parses the given playlist file if it is present. Updates manager status accordingly.
     * @param fileName name of file to be loaded
     * @param maxAgeMillis maximum age of file to be valid. If actual file age is greater than this, we won't
     *                     load it
     * @return successfully parsed playlist, or null if unsuccessful (identified by the STATUS update)
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read cannot push the computed age
                // past maxAgeMillis.
                final long now = System.currentTimeMillis();
                loader.readFromFile(this, fileName);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    final long ageMillis = now - loader.savedTimeMillis;
                    // A timestamp in the future (negative age) also counts as stale. A
                    // maxAgeMillis of zero or less disables the age check, so any file loads.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only when the age test passes; for a stale file
                        // result stays null and the caller broadcasts PLAYLIST_NOT_LOADED.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the last persisted manager status.
     * @param context context used to access the shared preferences
     * @return the persisted status, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences persisted = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if ((persisted != null) && persisted.contains(LAST_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if a stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(persisted.getString(LAST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the currently cached Playlist instance.
     * @param newValue new playlist instance. Can be null to indicate that no playlist is yet available.
     * Clients should check for this.
     */
    static void setCurrentPlaylist(final Playlist newValue) {
        currentPlaylist = newValue;
    }

    /**
     * Save the given playlist to the given file name (which must be non-null, non-empty).
     * Broadcasts notification or errors as required
     * @param playlist Playlist to be saved. If null, no file will be written out
     * @param fileName file name to store playlist in (no exception thrown if playlist is null
     * or file name is invalid)
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean savedOk = false;
        // A null playlist or an empty or null file name skips the write and falls through to the
        // ERROR_SAVING broadcast below.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeToFile(this, fileName);
                savedOk = true;
                // SAVED is set before the broadcast, so a receiver that calls getStatus sees the
                // finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Covers both rejected input and an IOException thrown by save.
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Update persisted status information and current Manager status (which is not persisted).
     * @param value new Manager status
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        final SharedPreferences persisted = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ((persisted != null) && (editor = persisted.edit()) != null) {
            editor.putString(LAST_STATUS_KEY, value.name());
            // commit() writes synchronously, so another process reading the preferences right
            // after sees the new status.
            editor.commit();
        }
    }

    /**
     * Send notification of a playlist load/expand error notification to interested clients
     * @param fileName file to which error pertains (or null if error is not file specific)
     * @param playlistId playlist id to which error pertains (or null if error is not playlist specific)
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field as it is at call time, so callers set the error status before
        // calling this.
        intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio195442_PlaylistManager() {
        super("Audio195442_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so that a partly written file is not abandoned;
        // only a load is cancelled here.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Resources resources;
        Intent broadcast;
        String[] nameList;
        String[] titleList;
        String[] descList;
        String[] trackTypeList;
        String fileName;
        String playlistId;
        String action;
        boolean saveAfterExpand;
        long maxFileAge;
        int fileResID;
        int titleResID;
        int descResID;
        int trackTypeResID;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before the file name is validated, so clients see LOADING
                // even for a request that then fails immediately.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
                // Default maximum age of a cached playlist file is one day
                maxFileAge = intent.getLongExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxFileAge);
                    // The expander check also catches an expand that was cancelled earlier in this
                    // instance's life.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                intent = new Intent();
                                intent.setAction("com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared cache is replaced only after a successful,
                                // uncancelled load, so readers keep the old playlist until then.
                                currentPlaylist = playlist;
                                intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(intent);
                            }
                        } else {
                            intent = new Intent();
                            intent.setAction("com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND, ERROR_LOADING or the loader's own
                            // outcome, letting receivers tell a stale file from a missing one.
                            intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS", status.name());
                            intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever load or expand last cached; with nothing cached it
                // fails with ERROR_EXPANDING and no playlist id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    resources = getResources();
                    // A missing id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    fileResID = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID", 0);
                    titleResID = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descResID = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypeResID = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string check here; savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING.
                    saveAfterExpand = (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ((playlist != null) && (resources != null)
                            && ((expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null)) {
                        nameList = resources.getStringArray(fileResID);
                        titleList = resources.getStringArray(titleResID);
                        descList = resources.getStringArray(descResID);
                        trackTypeList = resources.getStringArray(trackTypeResID);
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.ownerClassName = playlist.ownerClassName;
                        playlist = expander.addTracks(nameList, titleList, descList, trackTypeList).build();
                    } else {
                        playlist = null;
                    }
                    // A cancel that arrives during expand() is detected here, after the build, and
                    // wins over a non-null result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast, so clients get the expanded
                        // playlist first and the save outcome afterwards.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; this early set also covers the time spent
                // fetching the extras.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
                playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Noop, cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread before the intent is queued, so the cancel reaches work that
            // is already running instead of waiting behind it.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
