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
 * A helper that runs the playlist loading, expanding and saving in a background thread
 * so that the calling activity does not have to wait for it to finish.  This (of course) 
 * also prevents the activity from becoming non-responsive while these things are happening.
 * <p>
 * The {@link #onStartCommand(Intent, int, int) onStartCommand} method is overridden to catch
 * cancel requests and mark them, cancel any running work and stop the service.
 * {@link #onDestroy() onDestroy} and {@link #onHandleIntent(Intent) onHandleIntent} watch for this
 * and stop processing in a timely manner.
 * </p>
 */
public class Audio195450_PlaylistManager extends IntentService {
	/**
	 * Set from onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * so it must stay volatile for the worker to see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so a playlist loaded by one request is what later EXPAND and SAVE requests work on,
	 * even across new service instances in the same process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Kept in memory for broadcast extras; setStatus also writes it to shared preferences so other
	 * components can read it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load and save; onStartCommand and onDestroy reach into it from another
	 * thread to cancel, hence volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/** The name of the shared preferences holding the status. */
	public static final String SHARED_PREFS_NAME = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager"; //$NON-NLS-1$
	
	/** The actions that can be requested by the caller. */
	public static final String ACTION_CANCEL = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	public static final String ACTION_LOAD   = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.action.LOAD";   //$NON-NLS-1$
	public static final String ACTION_EXPAND = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE   = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.action.SAVE";   //$NON-NLS-1$
	
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = "com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a single playlist from the specified file and returns it.
	 * @return the {@link Playlist}, or <b>null</b> if it was not correctly loaded. 
	 * @param filename the name of the file to load the {@link Playlist} from
	 * @param maxAgeMillis the maximum age in milliseconds of the playlist file.  Files with a timestamp older than this are considered stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			try {
				boolean ageOK;
				// The clock is read before opening the file, so open time is not counted in the
				// age.
				long now = System.currentTimeMillis();
				long age;
				
				loader.readFromFile(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					age = now - loader.savedTimeMillis;
					ageOK = true;
					// A maxAgeMillis of zero or less turns off the age check. Example: 86400000
					// allows a file up to one day old, and a timestamp in the future (negative
					// age) counts as stale.
					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis)
							ageOK = false;
					}
					if (ageOK) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as a load error, so callers can
				// tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper base) {
		SharedPreferences prefs = base.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Without a stored value the status reads as UNKNOWN. valueOf throws if the stored string
		// is not a PlaylistStatus name.
		if (prefs != null && prefs.contains("STATUS")) //$NON-NLS-1$
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled here, so a playlist being written when the service is
		// destroyed is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Saves the given {@link Playlist} to the file system.  The {@link #status} is updated with
	 * either {@link PlaylistStatus#SAVED} or {@link PlaylistStatus#ERROR_SAVING} based on whether the 
	 * save succeeded or not.
	 * @param playlist the {@link Playlist} to be saved
	 * @param filename the file to save the {@link Playlist} to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input reports ERROR_SAVING without ever going to SAVING.
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.writeToFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the {@link #status} and saves it to shared preferences.
	 * @param newstatus the new {@link PlaylistStatus} to set
	 */
	private void setStatus(PlaylistStatus newstatus) {
		SharedPreferences prefs;
		
		status = newstatus;
		prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newstatus.name()); //$NON-NLS-1$
				// commit writes synchronously, so another component that reads the status right
				// after a broadcast sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries whatever status was set last, so set the status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper base) {
		return getStatus(base) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper base) {
		PlaylistStatus status = getStatus(base);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper base) {
		PlaylistStatus status = getStatus(base);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates a new {@link Audio195450_PlaylistManager} 
	 */
	public Audio195450_PlaylistManager() {
		super("Audio195450_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Does the actual work.  The intent should contain an action indicating what has been requested
	 * and an assortment of extras depending on the action.
	 * @param intent the {@link Intent} to be handled
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day (86400000 ms) is stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
				Playlist loaded;
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					loaded = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and is not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {	// check to see if invoker has cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored statically before the broadcast so receivers
							// can fetch it through getCurrentPlaylist.
							setCurrentPlaylist(loaded);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = getCurrentPlaylist();
				Playlist expanded = null;
				if (unexpanded != null) {
					String playlistId = unexpanded.id;
					// Each array resource id defaults to 0 when the extra is missing; every id
					// must be valid for getStringArray below.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving is then attempted and ends in
					// savePlaylist's ERROR_SAVING path.
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						unexpanded = null;
					} else if (unexpanded != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesID);
								String[] titles = res.getStringArray(titlesID);
								String[] descriptions = res.getStringArray(descriptionsID);
								String[] trackTypes = res.getStringArray(trackTypesID);
								
								expander.source = unexpanded.source;
								expander.shuffleMode = unexpanded.shuffleMode;
								expander.repeatMode = unexpanded.repeatMode;
								expander.ownerClassName = unexpanded.ownerClassName;
								
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// expander may still be the one from an earlier request if this one never
					// built a new one.
					if (expander != null && expander.isCancelled()) {	// check to see if invoker has cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told its id.
							setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}
						// The save is done only after the EXPANDED broadcast, so listeners see
						// that result first and a save error arrives separately.
						if (saveAfterExpanding)
							savePlaylist(expanded, saveFilename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {	// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Overridden to interpret calls from the invoker to cancel and then perform
	 * the requested cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {	// check to see if invoker has cancelled
			// Flags are set and running tasks cancelled on the main thread at once, because the
			// worker is busy and queued intents are handled one at a time.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistStore.StoreState.CANCELLED; 		// if we are currently loading
			if (expander != null) expander.cancel();							// if we are currently expanding
			stopSelf();
		}
		// The super call still queues the intent, so onHandleIntent also gets the CANCEL action.
		return super.onStartCommand(intent, flags, startId);
	}
}
