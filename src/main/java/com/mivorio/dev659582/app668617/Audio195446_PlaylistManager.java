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

/**
 * An {@link IntentService} subclass that handles asynchronous playlist tasks
 * (loading, expanding, saving and cancelling).
 */
public class Audio195446_PlaylistManager extends IntentService {
	
	/**
	 * The playlist that was last loaded or expanded by this service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
     * Returns the {@link PlaylistStatus status} of the playlist manager that was last stored
     * in the shared preferences, or {@link PlaylistStatus#UNKNOWN} if none was stored.
     * @param contextWrapper the {@link ContextWrapper} used to read the shared preferences.
     * @return the stored {@link PlaylistStatus status} of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preferences file name and the "STATUS" key must match setStatus, which is the only
		// writer; static readers on the UI side see only what the service last committed.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sharedPrefs && sharedPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name,
			// so this key must only ever hold a name written by setStatus.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
     * Returns whether the stored {@link PlaylistStatus status} of the playlist manager is
     * {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper the {@link ContextWrapper} used to read the shared preferences.
     * @return <i>true</i> if the stored {@link PlaylistStatus status} is
     * {@link PlaylistStatus#EXPANDING}, otherwise <i>false</i>.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns whether the stored {@link PlaylistStatus status} of the playlist manager is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper the {@link ContextWrapper} used to read the shared preferences.
     * @return <i>true</i> if the stored {@link PlaylistStatus status} is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING},
     * otherwise <i>false</i>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns whether the stored {@link PlaylistStatus status} of the playlist manager is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     * @param contextWrapper the {@link ContextWrapper} used to read the shared preferences.
     * @return <i>true</i> if the stored {@link PlaylistStatus status} is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING},
     * otherwise <i>false</i>.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
	 * @param currentPlaylist the playlist to use as the current one.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static and shared by every service instance and caller; whichever of a load or an
		// expansion finished last wins.
		Audio195446_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * @return the playlist that was loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Declared volatile because multiple threads (i.e. the UI thread and the
	 * "Audio195446_PlaylistManager" thread) access them. The {@link #status} is
	 * also stored in the shared preferences so that it survives between sessions.
	 */
	private volatile Playlist.PlaylistStore loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;     // set when a cancel action arrives.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor.
	 */
	public Audio195446_PlaylistManager() {
		super("Audio195446_PlaylistManager");
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels a running load (unless saving) or expansion before the service is destroyed.
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so that a partial file is not abandoned; only a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && null != loader) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // The expander is cancelled through its own method, while the loader only has its state
        // field set.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
	}
	
	/**
	 * Loads the playlist data from the given <code>filename</code> and returns the
	 * playlist if the file is still fresh, otherwise <i>null</i> with the
     * {@link #status} set to {@link PlaylistStatus#STALE} to signify that the playlist needs to be
     * refreshed.<br><i>See: </i>{@link PlaylistStatus}.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStore();
		
		if (null != loader) {
			try {
				// Taken before reading, so the time spent on the read does not count towards the
				// file's age.
				long currentTime = System.currentTimeMillis();
				
                loader.readFromFile(this, playlistFilename);
                
                // Cancelled or failed while reading: nothing to return.
                if (loader.isCancelled() || loader.isFailed()) {
                	// A failed read is an error; after a cancel the status is left as the caller
                	// set it, so onHandleIntent decides whether this counts as a cancellation.
                	if (loader.isFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return playlist;
                }
                
                long ageMillis = currentTime - loader.savedTimeMillis;
                
                // A max age of zero or less disables the freshness check. For example, with a max
                // age of 86400000 ms, a file saved 90000000 ms ago is STALE, and a negative age
                // means the saved time lies in the future.
                if (maxAgeMillis > 0L 
                			&& (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                	/*
                	 * The file is older than the max age allowed (or dated in the future),
                	 * so the playlist should be considered for refresh.
                	 */
                	setStatus(PlaylistStatus.STALE);
                }
                else {
                	playlist = loader.toPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                }
			} catch (FileNotFoundException e) {
                // This must come before the IOException handler because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		
		return playlist;
	}
	
	/**
	 * Saves the given <code>playlist</code> to the given <code>filename</code> and sets
	 * the {@link #status}.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null target is reported as a save error without touching the loader.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader lets onDestroy see the SAVING status and skip cancelling this
		// write.
		loader = new Playlist.PlaylistStore(playlist);
		if (null != loader) {
			try {
				loader.writeToFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the {@link #status} variable and stores it in the shared preferences.<br>
	 * <b>Call this method</b>, not directly change the value otherwise the
	 * state between UI and service threads may become inconsistent.
	 * @param playlistStatus the new status.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The volatile field is set first so that service-thread checks see the new value even if
		// the preferences cannot be written.
		status = playlistStatus;
		
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager", Context.MODE_PRIVATE);
		if (null == sharedPrefs) {
			return;
		}
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (null == editor) {
			return;
		}
		
		editor.putString("STATUS", status.name());
		// commit writes synchronously, so a UI thread calling getStatus right after a broadcast
		// reads the status that matches it.
		editor.commit();
	}
	
	/**
	 * Broadcasts the current {@link #status} after an error (i.e.
     * {@link PlaylistStatus#ERROR_LOADING}, {@link PlaylistStatus#ERROR_EXPANDING} or
     * {@link PlaylistStatus#ERROR_SAVING}) or a cancellation (i.e.
     * {@link PlaylistStatus#CANCELLED_LOADING} or {@link PlaylistStatus#CANCELLED_EXPANDING}).
	 * @param playlistFilename the name of the file extra (if available).
	 * @param playlistId the id of the playlist (if available).
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever status was set just before the call, so callers must call
        // setStatus first.
        intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS", status.name());
        if (null != playlistFilename) {
        	intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (null != playlistId) {
        	intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
	}
	
	/**
	 * Handles the load, expand and save actions for playlist files.
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (null == intent) {
			return;
		}
		
		final String action = intent.getAction();
		if ("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
			// The default max age is 86400000 ms, which is 24 hours.
			long maxAge = intent.getLongExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										              DateUtils.DAY_IN_MILLIS);
			
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAge);
				
				// Any cancellation during the read takes precedence over a FRESH or STALE result.
				if (cancelled || (null != loader && loader.isCancelled())
						|| (null != expander && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the status
					// extra tells receivers which one.
					if (null == playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS", status.name());
				        broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(broadcastIntent);
					}
					else {
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so receivers
							// that call getCurrentPlaylist see it.
							Audio195446_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
		}
		
		else if ("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist from the last load or expansion; without one it
			// fails immediately.
			Playlist origPlaylist = Audio195446_PlaylistManager.getCurrentPlaylist();
			if (null == origPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String origPlaylistId = origPlaylist.id;
			
			// A missing resource id defaults to 0, and getStringArray throws
			// Resources.NotFoundException for it.
			int filesRes = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesRes = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsRes = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesRes = intent.getIntExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFile = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
			
			// A null filename passes this test, so saving then depends only on the boolean extra,
			// and savePlaylist rejects the null name later.
			boolean saveAfterExpanding = (!"".equals(saveFile));
			saveAfterExpanding = saveAfterExpanding ? intent.getBooleanExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
			}
			else {
				playlist = null;
				
				if (null != origPlaylist) {
					Resources res = getResources();
					if (null != res) {
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
						
						if (null != expander) {
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);

							expander.source = origPlaylist.source;
				            expander.shuffleMode = origPlaylist.shuffleMode;
				            expander.repeatMode = origPlaylist.repeatMode;
				            expander.ownerClassName = origPlaylist.ownerClassName;
				            
				            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// This is checked after building because onStartCommand can cancel the expander while
			// it is still running.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylistId);
			}
			else {
				if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio195446_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}
					
					// Saving happens only after the EXPANDED broadcast, so the status moves on to
					// SAVING or SAVED afterwards.
					if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFile);
                    }
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			}
		}
		
		else if ("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

            Playlist origPlaylist = Audio195446_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME");
            savePlaylist(origPlaylist, filename);
		}
		
		else if ("com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to execute
		}
	}
	
	/**
	 * On a cancel action, marks the service as cancelled, cancels a running load or
	 * expansion and stops the service.
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the calling thread while onHandleIntent may still be working on an earlier
		// intent; this is why the flags are volatile.
		if (intent != null && "com.mivorio.dev659582.app668617.Audio195446.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            
            stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
