/*
 * An Android activity that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a second bound AudioCacheService for downloads and cache state. The playlist
 * is built straight from resource arrays, or, when those arrays mark it expandable, loaded or
 * expanded by Audio195450_PlaylistManager through intents whose results come back as broadcasts to
 * PlaylistManagerReceiver, which installs the playlist, reconciles it with the service's playlist
 * and refreshes the adapter. Playback state arrives as broadcasts to AudioServiceReceiver, which
 * updates the seek bar, play/pause buttons, title text and blinking clock. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so service-driven UI
 * updates only happen between those two calls. Ringtone, notification and alarm actions pass a
 * two-stage permission flow (write settings, then storage) that carries its target in
 * pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev659582.app668617;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio195450
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text put in the track title view; setTrackTitle stores it even when the view is
	 * missing, it survives recreation through the "StatusText" key, and the Stopped and
	 * now-playing handlers compare it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;

    //----------------------------
    //--  BEGIN Service support --
    //----------------------------

    private static final String URI_CACHE_FILENAME = "Audio195450_cache.dat";
    /**
     * Set when serviceConnection connects and cleared in onDestroy; nearly every playback action
     * checks it for null and silently does nothing while the service is not bound.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection on connect and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the download and delete actions fall back to starting AudioCacheService
     * with an intent instead of calling it directly; cancel and progress reset need the bound
     * instance.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background cache sync; onStop cancels it and drops the reference so a finished or stale task
     * is not reused.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root of the track-info dialog, created in onCreateDialog(2), filled in onPrepareDialog(2)
     * and read in onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* values are filled by fillTrackInfo and written to the instance state, so
     * dialog 2 can be rebuilt with the same text and scroll offset after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the context-menu request until
     * showTrackInfo, a cancel or a failed asset open clears it, and onCreate uses a restored value
     * to pass a zero max age to startPlaylistLoad.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy request its
     * cancellation, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared by isNewHtml: when a live item's URI equals this value, dialog 3 shows
     * empty stream info immediately instead of fetching. volatile makes writes from other threads
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Decided from the track type and file arrays; when true the playlist goes through
     * Audio195450_PlaylistManager, onRestart reloads it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean autoRefreshPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    //----------------------------
    //--  BEGIN Track info UI   --
    //----------------------------

    private Playlist playlist;

    private int toolbarSwatchColor;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
     * share actions use it for fallback text.
     */
    int appLabelRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheAdapter trackInfoHolder;

    /**
     * Refresh action item kept by onCreateOptionsMenu; null before the menu exists or when the
     * item was removed, in which case startRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it, and the value survives recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; its OK button and cancel listener reset it, and onPrepareDialog
     * fills the view only when it is set.
     */
    boolean showingTrackInfo;

    //----------------------------
    //--  BEGIN Music controls  --
    //----------------------------
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily by their setters; onStop nulls trackTitleView and
     * seekBar so they are found again, and updateSeekBar writes the title only when trackTitleView
     * is null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Action waiting on a permission answer, -1 meaning none; codes 1, 2 and 3 mean ringtone,
     * notification and alarm, matching context menu groups 1 to 3, and the track index travels
     * alongside because permission callbacks only return the code.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the message in place instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Initial color values that applyThemeColors, called from onCreate, replaces; primaryColor
     * tints active controls and secondaryColor the inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarting becomes true as soon as a bind is requested and serviceBound only once the
     * connection arrives; onStart binds only when both are false and onStop unbinds both
     * connections whenever serviceStarting is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches: each of the first four gates one context menu entry and its handler, and
     * shareActionEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on every BlinkTimer tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; track
     * info results use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Row tap from PlaylistAdapter starts playing that row.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio195450_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Checks for file access permission and sets the ringtone if granted; otherwise requests it,
    // keeping the pending request so that the action resumes once permission is acquired
    private void checkStoragePermission (int requestCode, int trackIndex) {
        // Stored before any dialog is shown, because the dialog buttons and
        // onRequestPermissionsResult know only the request code and need these to resume.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean shouldAsk = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and only
            // its OK button issues the system request, using the stored code; cancel, the negative
            // button or a dismissal clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio195450.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(title, buttonListener, cancelListener);

                // Stops the direct request below, so the system prompt is not shown on top of the
                // rationale dialog.
                shouldAsk = false;
            }

            if (shouldAsk) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already held: request code 1 sets the ringtone, 2 the notification sound,
            // 3 the alarm sound, and any other code does nothing before the pending action is
            // cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the largest acceptable
     * age; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void startPlaylistLoad (long maxAgeInMS) {
        Intent intent = new Intent("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.action.LOAD", null, this, Audio195450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", "Audio195450_playlist.json");
        intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMS);
        startService(intent);
    }

    /**
     * Requests a fresh expansion from resource arrays: an empty playlist carrying the ID, the
     * current shuffle and repeat modes and this class name is handed to the manager, the intent
     * carries the four array IDs and file name with save-after-expanding set, and the refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist () {
		Intent intent = new Intent("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio195450_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio195450/playlist_668617_659582_195450";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// The playlist travels through the manager's static setter rather than the intent, which
		// carries only resource IDs and flags.
		Audio195450_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio195450_track_files);
		intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio195450_track_titles);
		intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio195450_track_descriptions);
		intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio195450_track_types);
		intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", "Audio195450_playlist.json");
		intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Builds the share sentence for one item: title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the URI when shareable. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String getListeningToText(AudioItem item) {
		String text = item != null ? item.title : "";
		if ((text != null) && (text.length() > 0)) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if ((hasArtist) || (hasAlbum) || (hasYear)) {
				text = text + " (";
				if (hasArtist) {
					text = text + artist;
					if (hasAlbum) {
						text = text + ", " + album;
					}
					if (hasYear) {
						text = text + ", " + year;
					}
				} else if (hasAlbum) {
					text = text + album;
					if (hasYear) {
						text = text + ", " + year;
					}
				} else if (hasYear) {
					text = text + year;
				}
				text = text + ")";
			}
			// A shareable URI follows after a single space, for example "Song (A, 1999) " plus the
			// item's uri.
			if (item.hasShareableUri()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.uri;
			}
		}
		else if ((item != null) && (item.uri != null)
				&& (item.uri.length() > 0)) {
			// Without a title the URI alone is used; with neither the text stays empty.
			text = item.uri;
		} else {
			text = "";
		}

		// An empty result is returned as "" instead of being formatted, so callers can substitute
		// the app-name fallback.
		return text.length() > 0 ? getString(R.string.listening_to, new Object[]{text}) : "";
	}

    /**
     * Each entry's group ID selects the action and its item ID carries the row position, which
     * onContextItemSelected decodes; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                              int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio; notification and alarm sounds do not.
			if ((ringtoneEnabled) && (hasPhoneRadio())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean initialized = true;

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * One helper shared by all instances of this activity, queried by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper parentReachability = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
		return parentReachability.isParentReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission; with the permission now granted the stored action continues
     * into the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both halves of the pending action must still be set; a cancel in either dialog
				// has already reset them to -1.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}

			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// A null view is ignored before its ID is read.
		if (view == null) {
			return;
		}
		int id = view.getId();

		// Play hands the local playlist to the service, clears the resume offset and starts the
		// service with the play action at the playlist's current index, or index 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if ((audioService != null)) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev659582.app668617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev659582.app668617.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			// Pause and stop forward the service's own action strings and do nothing while the
			// service is unbound.
			if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this playlist, previous is delegated to it; otherwise
			// only the local current index moves and the list redraws, without starting playback.
			if ((isPlayingPlaylist())) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else if (id == R.id.next) {
			// Same split as previous: the service advances during playback of this playlist,
			// otherwise the local playlist steps forward with reason MANUAL.
			if ((isPlayingPlaylist())) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode persists the choice and shows
			// the given toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item ID is the row position set in onCreateItemContextMenu and the group ID is the
	 * action; an ID of -1 goes straight to the superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		boolean handled;

		if (position != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 need WRITE_SETTINGS first: when it is granted the storage check
				// runs now, otherwise the settings screen is requested and onActivityResult(50)
				// later resumes the same action.
				case 1:
				    if (ringtoneEnabled) {
					    if (canWriteSettings())
					    {
						    checkStoragePermission(1, position);
					    }
					    else
					    {
						    requestWriteSettingsPermission(1, position);
					    }
				    }
				    break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

                case 3:
				    if (alarmEnabled) {
					    if (canWriteSettings())
					    {
						    checkStoragePermission(3, position);
					    }
					    else
					    {
						    requestWriteSettingsPermission(3, position);
					    }
				    }
				    break;

				// Group 4 shares the row's text with ACTION_SEND; an empty sentence falls back to
				// the app-name text, and a missing playlist or item shows an error toast instead.
				case 4:
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String listenTo = getListeningToText(item);
								if (listenTo.length() == 0) {
									listenTo = getString(R.string.listening_to, new Object[]{AppInfo.getFallbackText(this, appLabelRes)});
								}
                                intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listenTo);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Group 6 records the row's item and opens progress dialog 3; onPrepareDialog(3)
				// then starts the fetch that ends in the info dialog.
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							trackInfoItem = item;
							showDialog(3);
						}
					}
					break;

				// Group 11 downloads and then plays, group 12 only downloads; both apply only to
				// cacheable items that are not live streams, calling the bound cache service
				// directly or sending a DOWNLOAD intent with the matching AUTOPLAY flag.
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev659582.app668617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev659582.app668617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				// Groups 14 and 15 both play the row.
				case 14:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Groups 16 and 17 act only when the row is the current item of the playlist the
				// service is playing; they clear and disable resume so the track does not pick up
				// where it stopped.
				case 16:
					if ((audioService != null) && (playlist != null)) {
						boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
						if (isPlayingPlaylist) {
							audioService.resumePosition = 0;
							audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
						if (isPlayingPlaylist) {
							audioService.resumePosition = 0;
							audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Group 18 restarts a row: the playing row is sought to 0 and its cache progress
				// reset, any other row only has its cache progress reset, and the list redraws
				// only when something changed.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						boolean isPlayingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
						if (isPlayingPlaylist) {
							audioService.resumePosition = 0;
							audioService.setResumeEnabled(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Group 19 deletes the row's cached file directly or through a DELETE intent to
				// the cache service.
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(item.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev659582.app668617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				// Unknown groups return the superclass result directly, skipping the handled flag
				// below.
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

    /*
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The superclass runs first, since the views below are looked up from the content it sets.
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio195450_activity_title);

		// The music controls are inflated into the stub's place; with an inflated ID of -1
		// (View.NO_ID) the inflated root keeps the ID from its own layout, and the stub is hidden
		// if inflation yields nothing.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View musicControls = viewStub.inflate();
			if (musicControls == null)
				viewStub.setVisibility(View.GONE);
		}
		// Missing buttons are skipped, so layouts without some controls still work; this activity
		// is the click listener for all of them.
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}


		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, because it is used below without a null check.
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getAppNameRes(this);
		}

        // Keys mirror onSaveInstanceState; a restored status text is pushed back into the title
        // view at once.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoRefreshPending = false;
        // While the manager is idle the playlist is obtained here: an expandable one is loaded
        // from its saved file, otherwise it is built synchronously from the four resource arrays
        // and shown immediately.
        if (!Audio195450_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio195450_track_types, R.array.Audio195450_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAgeMS;
				// A track-info dialog that was showing or pending passes a max age of 0 instead of
				// 24 hours.
				if ((showingTrackInfo) || (trackInfoItem != null)) {
					maxAgeMS = 0;
				} else {
					// 86,400,000 ms is 24 × 60 × 60 × 1000.
					maxAgeMS = 86400000L; // 24 hours
				}
				startPlaylistLoad(maxAgeMS);
			}
			else
			{
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.id = "Audio195450/playlist_668617_659582_195450";
				playlistBuilder = playlistBuilder.loadFromResources(this, R.array.Audio195450_track_files, R.array.Audio195450_track_titles, R.array.Audio195450_track_descriptions, R.array.Audio195450_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				this.playlist = playlistBuilder.build();
				refreshAdapter();
			}
	    } else {
            // While the manager is busy its broadcast will deliver the playlist once onStart
            // registers the receiver; here only the flags are rebuilt on a fresh start, and the
            // refresh animation resumes during an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio195450_track_types, R.array.Audio195450_track_files);
		        needRefreshAction = playlistExpandable;
			}
			if (Audio195450_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Records the current display rotation when a display is available.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the control color from the toolbar theme.
        applyThemeColors(-1);
	}

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
     * fetched; other IDs go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = inflater
					.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));

			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog requests cancellation of the fetch, forgets
					// the item and drops the managed dialog; with no task running the cancel
					// changes nothing.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

    /**
     * Share is forced into the toolbar when enabled and removed otherwise; the refresh item is
     * kept only when needRefreshAction is set, and an animation requested earlier starts as soon
     * as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Stops blinking, cancels any info fetch and drops the service reference; unbinding itself is
     * done in onStop.
     */
    @Override
    protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

    /**
     * Share prefers the service's now-playing text when it is prepared, unless that text equals
     * the no_track placeholder, and appends a shareable URI; otherwise it describes the local
     * current item, and an empty sentence falls back to the app-name text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
		case R.id.share:
			String listenTo = "";
			if ((audioService != null) && (audioService.isPrepared())) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
					listenTo = getString(R.string.listening_to, new Object[] { title });
				}
				AudioItem item = audioService.getCurrentItem();
				if ((item != null) && (item.hasShareableUri())) {
					if (listenTo.length() > 0) {
						listenTo = listenTo + " ";
					}
					listenTo = listenTo + item.uri;
				}
			}
			else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
				listenTo = getListeningToText(this.playlist.getCurrentItem());
			}

			if (listenTo.length() == 0) {
				listenTo = getString(R.string.listening_to, new Object[] { AppInfo.getFallbackText(this, appLabelRes) });
			}
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", listenTo);
			startActivity(shareIntent);
			break;

		case R.id.stop:
			if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Saves the scroll position before expanding so refreshAdapter can return to it once the
		// new playlist arrives.
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Shuffle and repeat entries leave handled false when the superclass should also see the
		// item, through the final or-expression.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else {
				handled = false;
			}
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else {
				handled = false;
			}
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else {
				handled = false;
			}
			break;
		
		// Only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			handled = false;

			break;
		}
		// The superclass is consulted only when this switch did not handle the item.
		return handled || super.onOptionsItemSelected(menuItem);
	}

    /**
     * Scroll position and current track are written every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		this.retainingInstance = false;
	}

    /**
     * For dialog 2 each section (artist, album, year, stream status, description) shows its
     * heading, divider and text only when its value is non-empty and is set to GONE otherwise; a
     * missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if ((this.showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0)) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading =trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading =trackInfoView.findViewById(R.id.album_heading);
				View albumLine =trackInfoView.findViewById(R.id.album_line);
				TextView albumText =trackInfoView
						.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null)
						&& (this.trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading =trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText =trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null)
						&& (this.trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading =trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =	trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null)
						&& (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading =trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =trackInfoView
						.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null)
						&& (this.trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; trackInfoScrollY is 0 for
						// a fresh dialog and the saved offset after recreation.
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0,
											trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch for the recorded item, using a local copy that stays valid
			// for the callbacks; with no recorded item an error toast is posted through the
			// handler instead.
			final AudioItem trackInfoItemCopy = this.trackInfoItem;
			if (trackInfoItemCopy != null) {
				// Live streams fetch their status page with HtmlFetchTask, unless the URI equals
				// lastBadHtml, which shows empty stream info at once.
				if (trackInfoItemCopy.type.isLiveStream()) {
					if (isNewHtml(trackInfoItemCopy.uri)) {
						this.trackInfoItem = trackInfoItemCopy;
						HtmlFetchTask.LoadListener listener = new Audio195450ShoutcastInfoListener(this, trackInfoItemCopy);
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
						trackInfoTask = htmlFetchTask;
						htmlFetchTask
								.execute(new String[] { trackInfoItemCopy.uri });
					}

					else {
						showTrackInfo(trackInfoItemCopy,
								ShoutcastInfo.empty());
					}
				} else {
					// Other items read tags: asset items through AssetInfoTask on an asset file
					// descriptor, everything else through RemoteTrackInfoTask on the URI, both
					// reporting to the same listener.
					this.trackInfoItem = trackInfoItemCopy;
					TrackInfoListener listener = new Audio195450TrackInfoListener(this, trackInfoItemCopy);
					if (trackInfoItemCopy.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								listener);
						trackInfoTask = assetInfoTask;
						try {
							String uri = trackInfoItemCopy.uri;
							String folder = playlist != null ? playlist.folder : null;
							String fileUrl;
							// The asset path joins the playlist folder and URI, for example folder
							// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
							// uses the URI alone.
							if ((folder != null) && (!"".equals(folder)))
								fileUrl = folder + "/" + uri;
							else {
								fileUrl = uri;
							}

							AssetFileDescriptor fd = getAssets().openFd(fileUrl);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// When the asset cannot be opened the pending fetch is cleared and a
							// fallback runnable is posted instead of a task.
							e.printStackTrace();
							trackInfoTask = null;
                            trackInfoItem = null;
							if (handler != null)
								handler.post(new Audio195450TrackInfoFallback(this, trackInfoItemCopy));
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask
								.execute(new String[] { trackInfoItemCopy.uri });
					}
				}
			} else if (this.handler != null)
				this.handler.post(new Audio195450TrackInfoErrorToast(this));
		}
	}

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; an unrecognised repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        int id = -1;

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound for the stored track only when the first result is a
     * grant; an empty result array, as for an interrupted request, does nothing. The pending
     * action is cleared for every code, including ones passed to the superclass.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {

		case 1:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		
		case 2:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		
		case 3:
			if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    /**
     * For expandable playlists the ad is refreshed and the list re-synced from the manager's
     * status: EXPANDED triggers a new expansion, SAVED a load accepting a copy up to 24 hours old,
     * and other states do nothing.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio195450_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
		super.onResume();
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is stored only while the info dialog
     * is showing, so onCreate otherwise reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services once per start cycle, guarded by the two service
     * flags, and registers each receiver only if onStop has cleared it; updateSeekBar then
     * disables the seek bar until the service connects.
     */
    @Override
    protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if ((!this.serviceBound) && (!this.serviceStarting))
		{
			this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev659582.app668617.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev659582.app668617.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the results arrive in
			// serviceConnection and cacheServiceConnection.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.mivorio.dev659582.app668617.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter filter;
		if (this.audioServiceReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev659582.app668617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev659582.app668617.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev659582.app668617.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev659582.app668617.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev659582.app668617.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

        // Runs before either connection has usually arrived, so it normally just disables the seek
        // bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the three receivers, drops the cached
     * seek bar and title views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
		super.onStop();
		if ((playlistExpandable) && (!Audio195450_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bindings are undone once a bind was asked for, also before it has connected
		if (this.serviceStarting) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}
		if (this.serviceStarting) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// With trackTitleView null, the next updateSeekBar on a prepared service rewrites the
		// title from the service.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found; otherwise the controls bar takes the swatch as
     * background, and the muted color, where -1 means the theme default, becomes the control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int mutedColor) {
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

        applyThemeColors(mutedColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //----------------------------
    //--  BEGIN Music control support  --
    //----------------------------

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The binder carries a reference to the service instance; after connecting, the cache
        // service is given URI_CACHE_FILENAME.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.queueFile(Audio195450.URI_CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoHolder = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // After connecting, the seek bar is refreshed, a paused service makes the clock blink, and
        // the playlists are reconciled: a service with no or an empty playlist takes the local
        // one, and one holding the same playlist replaces the local instance so both sides share
        // current index and state.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceReference.get());
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    // The adapter is repointed to the service's instance, so row highlighting
                    // follows the service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                if (autoRefreshPending) {
                    playTrackAt(0);
                    autoRefreshPending = false;
                }
            }

            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, producing the paused
     * blink; stopBlinking stops the timer and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Polls the service position once a second and reschedules itself only while playing, so the
     * chain ends after pause or stop; a position of -1 means none and shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            } else if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The first fully visible row is saved, with -1 (no row fully visible) stored as 0, together
     * with the player state name and current track; refreshAdapter scrolls back to listIndex, and
     * commit writes synchronously.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central gate: controls, the seek bar and AudioServiceReceiver act on the service only
     * when its playlist is the same playlist as the one shown here.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * True for any non-null URI other than the last one marked bad; a null URI counts as not new.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null) && (!newHtml.equals(this.lastBadHtml));
    }

    /**
     * Needs the bound cache service and a non-empty URI before checking the cache path on disk.
     */
    private boolean isCachedFileExists(String fromUri) {
        return (audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)
                && (new File(audioCacheService.getPath(fromUri)).exists());
    }

    /**
     * The repeat mode lives in shared preferences, written by setRepeatMode and defaulting to OFF;
     * a stored name that is not a RepeatMode constant makes valueOf throw. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode= Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for shuffle: the stored PLAYLIST_MODE name, SEQUENTIAL by default,
     * with the same valueOf rule and fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Primary is the toolbar theme's control color when given -1, otherwise the given color;
     * secondary is the theme's inactive variant of that primary, or the primary itself when the
     * theme attribute does not resolve. Mode icons are recolored through their update methods, so
     * each picks primary or secondary by its mode.
     */
    private void applyThemeColors(int swatchSecondaryColor) {
        if (swatchSecondaryColor == -1) {
            int resid = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (resid != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, resid);
                primaryColor = ThemeUtils.getControlColor(themedContext);
            }
        } else {
            primaryColor = swatchSecondaryColor;
        }

        swatchSecondaryColor = primaryColor;
        int resid = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (resid != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, resid);
            swatchSecondaryColor = ThemeUtils.getInactiveControlColor(themedContext, primaryColor);
        }
        secondaryColor = swatchSecondaryColor;

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            updateShuffleIcon(getShuffleMode());
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            updateRepeatIcon(getRepeatMode());
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; in every
     * other case play shows, and exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = false;

        if (isPlaying && isPlayingPlaylist()) {
            visible = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is kept in statusText even without a view, so onSaveInstanceState still has it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The current playlist is published through the manager's static setter before the SAVE intent
     * goes out with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.action.SAVE", null, this, Audio195450_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME", "Audio195450_playlist.json");
        Audio195450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local index first, then plays only when the adapter has an item at that index and
     * the service reference exists; the intent carries the index, and when the connection was lost
     * the same intent is used to bind again.
     */
    private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
        }

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev659582.app668617.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached view makes updateSeekBar rewrite the title for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

			default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Requires mounted external storage; a live stream is refused, a ringtone needs a phone radio
     * while notification and alarm sounds do not, and a valid item is sent with its folder and
     * type to SetRingtoneService, which reports by broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					String playlistFolder;
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((hasPhoneRadio()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_ITEM", audioItem);
						playlistFolder = playlist.folder;
						intent.putExtra("com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
						intent.putExtra("com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Assumes a radio when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }

        return hasRadio;
    }

    /**
     * Re-finds the seek bar every call and disables it unless the service plays this playlist; for
     * a prepared service it sets max to the duration, fills position and total time, schedules the
     * poller while playing and installs the drag listener, then syncs the play/pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                return;
            } else {
                seekBar.setEnabled(true);
            }

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only during playback of this playlist; the time
                    // text follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Stores the pending action and explains the need; OK opens the system write-settings screen
     * for this package with request code 50, and any other answer or a cancel clears the pending
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev659582.app668617"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(title, buttonListener, cancelListener);
	}

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Switching to SHUFFLE reshuffles the local list, and the service's list is reshuffled too
     * unless it already has the same order as the local one; the mode is persisted under
     * PLAYLIST_MODE, and a toast appears only when a message is passed, which menu entries do not
     * do.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!serviceList.hasSameOrder(playlist)))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary color; SEQUENTIAL and any other
     * mode reset the shuffle icon with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and local playlist, updates the icon, persists it under
     * REPEAT_MODE and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
		}
	}

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the primary
     * color; OFF and anything else use the plain icon in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the shared toast on first use, then replaces its text and shows it; empty messages
     * are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void mergeServicePlaylist(Playlist target) {
        // Only a bound service that already holds a playlist is reconciled; without one the target
        // is simply handed over.
        if ((audioService != null) && (target != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepareMerge();

                // When the service already holds the local instance only its player state is
                // copied; otherwise a playlist of a different identity makes the method return
                // without handing over the target.
                if (!serviceList.isSameInstance(playlist))
                {
                    if (!serviceList.isSamePlaylist(target)) {
                        return;
                    }

                    int playlistIndex = serviceList.getCurrentIndex();
                    // If the service's current index does not match the item it is actually
                    // playing, for example index 3 while another track plays, the playing item is
                    // looked up in the target by item and then by URI, and -1 is used when nothing
                    // is playing.
                    if ((playlistIndex == -1) || (!AudioItem.isSameTrack(serviceList.getItem(playlistIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            playlistIndex = target.indexOfItem(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = target.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            playlistIndex = -1;
                        }
                    }

                    if (target.isValidIndex(playlistIndex)) {
                        target.setCurrentIndex(playlistIndex);
                    }
                }

                target.playerState = audioService.getState();
            }

            // The target replaces the service's playlist with a zero resume offset.
            audioService.setPlaylist(target);
            audioService.resumePosition = 0;
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local playlist is replaced, so it compares the service's list
                // with the old local one; the loaded list gets the stored modes, is merged, shown,
                // saved again and, when forwarded, handed to the service.
                boolean forwardToService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio195450_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (forwardToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, but not saved here because
                // expandPlaylist asked the manager to save after expanding; the refresh animation
                // stops even when no playlist came back.
                boolean forwardToService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio195450_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    if (forwardToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev659582.app668617.Audio195450.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            {
                "com.mivorio.dev659582.app668617.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Synchronizes the cache state of the playlist items in the background.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads playlist, service and cache
         * state through it.
         */
        Audio195450 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            // Becomes true when any cache entry was changed, which tells onPostExecute to redraw
            // the list.
            boolean result = false;

            // Without a playlist or a bound cache service nothing is synchronised and the result
            // stays false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                AudioCacheService cacheService;

                if (activity.playlist != null) {
                    cacheService = activity.audioCacheService;
                }
            } else {
                boolean autoDelete = CachePreferences.isAutoCacheEnabled();
                boolean cacheQueuedItems = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The playing item is taken from the service only when it plays this playlist;
                    // otherwise an empty item ensures no row matches it.
                    boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (inPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistAudioItem = activity.playlist.getItem(i);
                        if (playlistAudioItem != null) {
                            String fromUri = playlistAudioItem.uri;
                            boolean equivalent = playlistAudioItem.isSameTrack(audioItem);

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A finished entry has its finished flag cleared unless both the
                                // auto-cache preference is on and the cached file still exists.
                                if (cacheItem.finished && !(autoDelete && activity.isCachedFileExists(fromUri))) {
                                    activity.audioCacheService.setFinished(fromUri, false);
                                    result = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // Queued entries are downloaded when auto-download is on and the
                                // item is cacheable and not live; entries still marked playing or
                                // streaming that are not the current track are reset to STOPPED.
                                if (cacheQueuedItems && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistAudioItem.isCacheable() && !playlistAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistAudioItem.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!inPlaylist || !equivalent)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING from the service's mode,
                            // or PAUSED when paused.
                            if (inPlaylist && equivalent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the finished flags are checked, using the same
                    // rule as above.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem packageAudioItem = activity.playlist.getItem(i);
                        if (packageAudioItem != null) {
                            String fromUri = packageAudioItem.uri;
                            if (activity.audioCacheService.contains(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).finished
                                    && !(autoDelete && activity.isCachedFileExists(fromUri))) {
                                activity.audioCacheService.setFinished(fromUri, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled () {}

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean sync = (Boolean) result;
            if (!isCancelled() && sync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio195450));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoRefreshPending && playlist != null && audioService != null) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending auto-start plays track 0 only when the service is stopped, or paused
                // on another playlist; the flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
                    playTrackAt(0);
                }
                autoRefreshPending = false;
            }
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Non-empty stream info puts the current song title two line breaks below the item title
        // and builds a status block: online when streamStatus is non-zero, then listener counts,
        // peak, maximum and bitrate, one per line. Artist, album and year are always cleared.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property
                        + property + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = ((info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + property
                    + getString(R.string.metadata_current_listeners,
                            new Object[] {
                                    Integer.valueOf(info.currentListeners),
                                    Integer.valueOf(info.uniqueListeners) })
                    + property
                    + getString(R.string.metadata_peak_listeners,
                            new Object[] { Integer
                                    .valueOf(info.peakListeners) }) + property
                    + getString(R.string.metadata_max_listeners,
                            new Object[] { Integer
                                    .valueOf(info.maxListeners) }) + property
                    + getString(R.string.metadata_bitrate,
                            new Object[] { Integer
                                    .valueOf(info.bitrate) }));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task and item at once so saved state no longer records a fetch, then on
     * the UI thread replaces the progress dialog with a freshly filled info dialog scrolled to the
     * top.
     */
    private void showTrackInfo(final AudioItem trackInfoItemCopy, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillTrackInfo(trackInfoItemCopy, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

                    isNewHtml(trackInfoItemCopy.uri);
				}
			});
		}
    }

    // Accessors for the track info helpers Audio195450ShoutcastInfoListener, Audio195450TrackInfoListener
    // and Audio195450TrackInfoFallback: showTrackInfo, then the three state steps showTrackInfo takes
    // besides the fields (task, scroll offset, pending item).
    static void showTrackInfo(Audio195450 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Audio195450 audio) {
        audio.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio195450 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Audio195450 audio) {
        audio.trackInfoItem = null;
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                String state = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.STATE");
                intent.getIntExtra("com.mivorio.dev659582.app668617.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    default:
                        break;

                    // Preparing shows the pause button, stops blinking, resets the position to
                    // 0:00 and takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets the seek bar, shows play, stops blinking and blanks the title
                    // unless it already holds the no_track placeholder.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                               setTrackTitle("");
                            }
                        }

                        break;

                    // Playing re-runs updateSeekBar, which restarts the once-a-second position
                    // poller.
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

				// Rows redraw after every state change so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.mivorio.dev659582.app668617.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the seek bar and clock without querying the service.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev659582.app668617.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev659582.app668617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder; a non-empty text is blanked
                // instead when the service is stopped and the title is not already the
                // placeholder.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev659582.app668617.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev659582.app668617.broadcast.ERROR".equals(action))
            {
                // Service error messages replace the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
