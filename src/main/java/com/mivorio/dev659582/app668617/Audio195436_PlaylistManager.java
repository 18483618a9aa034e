/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Each step's status is kept
 * both in an instance field and in private SharedPreferences, so the static helpers can read it
 * from any context without holding the service. A playlist that is loaded or expanded is kept in a
 * static field that other classes read and write through getLoadedPlaylist and setLoadedPlaylist.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running store or
 * expander so the worker can report a cancelled status once its current call returns.
 */
package com.mivorio.dev659582.app668617;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio195436_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance; the expand and save actions read it
     * as their input.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The expander, store and cancel flag are volatile because the worker thread writes them while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander   playlistExpander   = null;
    private volatile Playlist.PlaylistStore      playlistStore      = null;
    private volatile boolean                     cancelled          = false;
    /**
     * Holds the last value given to setStatus; the not-loaded and error broadcasts send its name.
     */
    private volatile PlaylistStatus              status             = PlaylistStatus.UNKNOWN;

    public Audio195436_PlaylistManager() {
        super("Audio195436_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until setStatus has run at least once. The stored string must be a
     * PlaylistStatus constant name, which is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here and not in onHandleIntent because the worker only takes queued
        // intents after the current one finishes, and by then the work to cancel would be done.
        if ((intent != null) && "com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and it does nothing when it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, a saved playlist counts as fresh for one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked after the load returns, so a cancel wins even if a
                    // playlist was read.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                                     ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast is sent, so receivers
                            // can fetch the playlist with getLoadedPlaylist. The status stays
                            // FRESH from loadPlaylist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A null result without a cancel carries the status loadPlaylist set:
                        // STALE, NOT_FOUND or ERROR_LOADING. A store that was cancelled is caught
                        // by the check above instead.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so later changes to it don't affect
                // this expansion.
                Playlist current = loadedPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test, because only the empty string is
                    // excluded; savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // If cancel arrived before expansion began, the playlist stays null and the
                    // expander is never created. The final branch tests !cancelled, so no second
                    // error is sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before addTracks runs, so onStartCommand or
                            // onDestroy can cancel it during the build.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null) {
                                String[] files  = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies source, shuffle, repeat and owner settings, so the
                                // expanded playlist keeps the current one's playback settings.
                                expander.source = current.source;
                                expander.shuffleMode = current.shuffleMode;
                                expander.repeatMode = current.repeatMode;
                                expander.ownerClassName = current.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This test comes before the null-playlist test, so a cancel during expansion
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that first
                        // and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist is loaded, so the error broadcast has neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist checks its inputs; a null loaded playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A pending or running store is cancelled unless the service is in SAVING. An expander
        // that is pending or running is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before the file, so age is the time the read started minus
                // savedTimeMillis. For example, with maxAge 86,400,000 (one day) and a file saved
                // 90,000,000 ms earlier, age exceeds maxAge and the status becomes STALE. A maxAge
                // of zero or less turns the check off.
                long age = System.currentTimeMillis();
                playlistStore.readFromFile(this, filename);
                // A cancelled read returns null and leaves the status as LOADING; onHandleIntent
                // then reports CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                age -= playlistStore.savedTimeMillis;
                // Stale when older than maxAge or dated in the future
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // A stale file is never turned into a Playlist, so the caller gets null with
                    // the status STALE.
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING path at the end.
        if (playlist != null && fileName != null && !fileName.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces any load store in the field, so a later onDestroy or cancel
            // acts on this write.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.writeToFile(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                // Returning here skips the error status and error broadcast below; only an
                // IOException or invalid input reaches them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcasts sent later on this thread use the new status.
        // commit writes synchronously, so getStatus sees the value as soon as this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is always included; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
