/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can read it through the static
 * helpers. A load reads a PlaylistStore from a file and rejects it as stale when its saved time
 * falls outside the max age. An expand builds a new playlist from the static current playlist plus
 * four resource string arrays, replaces the current playlist and can chain into a save. Cancel
 * intents are handled in onStartCommand on the main thread, which marks the active store or
 * expander shared through the volatile fields.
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
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread and reports the results through broadcasts.
 */
public class Audio195455_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev659582.app668617.Audio195455.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service and is shared with the static accessors; load and expand
	 * replace it, while expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the store most recently created by loadPlaylist or savePlaylist; volatile because
	 * onStartCommand and onDestroy mark it cancelled from the main thread while the worker thread
	 * uses it.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never reset in this class, so any later load or expand in the
	 * same service instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus and is read when building broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio195455_PlaylistManager() {
		super("Audio195455_PlaylistManager");
	}

	public void onCreate() {
		super.onCreate();
	}

	public void onDestroy() {

		// if we're loading or expanding a Playlist, with Playlist created from resources
		// cancel it
		// Note that saving to a file is not cancellable nor is creating
		// a static Playlist from an expanded Playlist
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			// The SAVING check above leaves a write in progress untouched, while a pending or
			// running read is marked cancelled.
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				// loadPlaylist checks isCancelled after readFromFile returns, so a marked store
				// yields no playlist and onHandleIntent reports CANCELLED_LOADING.
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions. Cancelling is handled in
	 * {@link #onStartCommand(Intent, int, int)}.
	 *
	 * @see IntentService
	 */
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			Resources resources;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; a value of zero or less turns off
				// the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING through
				// BROADCAST_ERROR.
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// if we've been cancelled, or if we are now loading or expanding something else
					// we don't want to do anything here
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {

							// send broadcast to registered receivers
							if (playlist != null) {
								final Intent bIntent = new Intent();

								bIntent.setAction(Audio195455_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								bIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Store in the class
								setCurrentPlaylist(playlist);

								// Store in the intent
								bIntent.putExtra(EXTRA_FILENAME, filename);
								// The static playlist is set before this broadcast, so a receiver
								// that calls getCurrentPlaylist gets the playlist just loaded.
								sendBroadcast(bIntent);
							}

						} else {
							final Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// if the playlist couldn't be loaded, send the status
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						}
					} else {
						// A cancelled load goes out as BROADCAST_ERROR with CANCELLED_LOADING
						// rather than as PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Expansion works on whatever a previous load or expand left in the static field;
				// with none it ends in ERROR_EXPANDING with a null playlist id.
				final Playlist unexpanded = getCurrentPlaylist();

				String playlistId = ((unexpanded != null) ? unexpanded.id : null);

				if (unexpanded != null) {

					// Each of the four array ids falls back to 0 when its extra is missing, and
					// getStringArray throws Resources.NotFoundException for 0, so callers must
					// pass all four.
					final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag plus a filename that is not empty; a null filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveExpanded = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					// if we've been cancelled we don't want to do anything here
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					} else if ((unexpanded != null) && ((resources = getResources()) != null)) {
						// The new expander goes into the field before the build so a cancel from
						// onStartCommand can reach it during addTracks and build.
						playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
						if (playlistExpander != null) {
							final String[] filesArray = resources.getStringArray(filesArrayResId);
							final String[] titlesArray = resources.getStringArray(titlesArrayResId);
							final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
							// The new playlist keeps the id and title given to the constructor,
							// and the source, shuffle mode, repeat mode and owner class name
							// copied here.
							playlistExpander.source = unexpanded.source;
							playlistExpander.shuffleMode = unexpanded.shuffleMode;
							playlistExpander.repeatMode = unexpanded.repeatMode;
							playlistExpander.ownerClassName = unexpanded.ownerClassName;
							playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}

					// if playlist expansion was cancelled
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent bIntent = new Intent();

							bIntent.setAction(Audio195455_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store in the class
							setCurrentPlaylist(playlist);

							// Store id in the intent
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(bIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before the SAVED broadcast or the error broadcast.
						if (saveExpanded) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING here makes onDestroy leave the store alone while the write runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it reaches a
				// request the worker is still handling; the queued cancel intent itself does
				// nothing in onHandleIntent.
				cancelled = true;

				// if we're loading or expanding a Playlist, with Playlist created from resources
				// cancel it
				// Note that saving to a file is not cancellable nor is creating
				// a static Playlist from an expanded Playlist
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service even if other requests are still
				// queued.
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * commit writes synchronously, so getStatus called from elsewhere sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always included; filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, String playlistId) {
		final Intent bIntent = new Intent();

		bIntent.setAction(Audio195455_PlaylistManager.BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// include the current status
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bIntent);
	}

	/**
	 * The time is read before the file so read time doesn't count toward age; with maxAge
	 * 86,400,000 and a save 25 hours ago, age is 90,000,000, which exceeds maxAge, so the status
	 * is STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		// load a playlist from the given file
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {

				// check age
				long now = System.currentTimeMillis();
				playlistStore.readFromFile(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

					// age of the file in milliseconds
					long age = now - playlistStore.savedTimeMillis;

					// if age is beyond the max
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	/**
	 * Only a successful write returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {

		// save the playlist to the given file
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.writeToFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent bIntent = new Intent();

				bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// filename
				bIntent.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(bIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Static methods
	 */

	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when the service has never written a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status comes from preferences, so these helpers report the last status written even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
