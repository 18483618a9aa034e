/*
 * Shows a playlist of audio tracks in a RecyclerView with a bar of transport controls, and drives
 * playback by sending intents to a bound AudioService, while AudioCacheService keeps download
 * records and SetRingtoneService assigns a track as a system sound. The playlist is either built
 * at once from four parallel string-array resources or, when it is expandable, loaded, expanded
 * and saved in the background by Audio195442_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist field plus a resync with the service. onStart
 * binds the playback service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so service-dependent code must cope with audioService being null. Shuffle and
 * repeat modes are stored in a private preferences file and pushed to both the activity's playlist
 * and the service. Setting a sound goes through a write-settings grant and a storage permission,
 * and two fields hold the pending request across those round trips.
 */
package com.mivorio.dev659582.app668617;

import android.Manifest;
import android.app.Activity;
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

/**
 * Implements the adapter's row-tap and context-menu callbacks, so every row reports its track
 * index back here; the same index then travels through menus as the item id and through intents as
 * the track extra.
 */
public class Audio195442 
extends MivorioActivity 
implements 
  View.OnClickListener,
  PlaylistAdapter.ItemClickListener, 
  PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int RINGTONE = 1;
    /**
     * RINGTONE, NOTIFICATION and ALARM also serve as runtime-permission request codes in
     * setSoundWithPermission, which is how onRequestPermissionsResult knows which kind of sound to
     * finish setting; changing their values changes those codes too.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * The CACHE_*, PLAY_* and RESET_POSITION groups are handled in onContextItemSelected but are
     * not added by onCreateItemContextMenu; any menu that offers them must put the track index in the
     * item id, because that is what the handler reads.
     */
    private static final int CACHE_PLAY = 11;
    private static final int CACHE_DOWNLOAD = 12;
    private static final int CACHE_CANCEL = 13;
    private static final int PLAY_NOW = 14;
    private static final int PLAY_RESUME = 15;
    private static final int PLAY_PAUSE = 16;
    private static final int PLAY_STOP = 17;
    private static final int RESET_POSITION = 18;
    private static final int CACHE_DELETE = 19;

    // Dialogs and request codes
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog; they share numeric values with NOTIFICATION and ALARM, which is
     * harmless because dialog ids and menu groups are looked up in separate places.
     */
    private static final int AUDIO_GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the permission request codes 1 to 3 so the two kinds of result never collide.
     */
    private static final int AUDIO_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Preferences
    private static final String STATE_PREFS = "com.mivorio.dev659582.app668617.AudioActivity";
    /**
     * Key under which the shuffle mode's enum name is stored in the STATE_PREFS file; REPEAT_MODE
     * holds the repeat mode's name the same way. Both are read back with valueOf, so renaming an
     * enum constant makes an already stored value throw IllegalArgumentException on the next read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in the activity's own getPreferences file, not in STATE_PREFS:
     * savePosition writes all three, while refreshList reads back only the list index to restore
     * the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Playlist manager
    private static final String PLAYLIST_FILENAME = "Audio195442_playlist.json";
    /**
     * File name handed to the cache service through queueFile as soon as cacheConnection
     * connects.
     */
    private static final String CACHE_FILENAME = "Audio195442_cache.dat";
    /**
     * Action strings for the playlist-manager service; the LOAD, SAVE and EXPAND actions are sent
     * by loadPlaylist, savePlaylist and expandPlaylist, and the broadcast actions below are what
     * PlaylistManagerReceiver is registered for in onStart.
     */
    private static final String PLAYLIST_LOAD = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_EXPAND = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev659582.app668617.Audio195442.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age, in milliseconds, of a saved playlist that a load request will accept; onCreate
     * passes zero when track info is on screen or being fetched, and onRestart uses the same
     * larger limit as onCreate.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras carry resource ids of parallel string arrays, one entry per track
     * at the same position in each, from which the manager builds the expanded playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When true the manager is asked to write the expanded playlist to EXTRA_FILENAME after
     * building it; expandPlaylist always sets it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name on error broadcasts; PlaylistManagerReceiver converts it back
     * with valueOf, so the names on both sides must match the enum.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS";

    // Audio service
    private static final String ACTION_START = "com.mivorio.dev659582.app668617.audio.action.START";
    /**
     * Broadcasts sent by the audio service; AudioServiceReceiver acts on them only while the
     * service is playing this screen's playlist, and ignores them otherwise.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev659582.app668617.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev659582.app668617.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev659582.app668617.broadcast.TRACK_CHANGED";
    private static final String ACTION_PLAYBACK_ERROR = "com.mivorio.dev659582.app668617.broadcast.ERROR";
    /**
     * Track index extra for play requests; playTrack writes the same key as a literal string
     * rather than through this constant, so the two must stay identical or the service will miss
     * the index.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev659582.app668617.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev659582.app668617.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev659582.app668617.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev659582.app668617.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev659582.app668617.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE";

    // Ringtone service
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_SET_ERROR = "com.mivorio.dev659582.app668617.SetRingtoneService.ERROR";
    /**
     * Extras for SetRingtoneService: the AudioItem itself, the playlist's folder and one of the
     * RingtoneManager TYPE_* constants, as assembled in setRingtone.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_TYPE";

    // Audio cache service
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev659582.app668617.AudioCache.action.DOWNLOAD";
    /**
     * Used only when cacheService is not bound: the request goes to AudioCacheService as a
     * started-service intent carrying the track URI in EXTRA_FROM_URI.
     */
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev659582.app668617.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev659582.app668617.extra.FROM_URI";
    /**
     * Autoplay is true for the CACHE_PLAY menu choice and false for a plain download, in both the
     * direct service call and the intent fallback.
     */
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev659582.app668617.extra.AUTOPLAY";

    // Parent navigation
    private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
    private static boolean firstRun = true;
    /**
     * -1 means it is not looked up yet; onCreate replaces it with AppInfo.getAppNameRes, and
     * the share actions fall back to that resource's text when they have no track text.
     */
    int appLabelRes = -1;
    /**
     * Last swatch colour reported through onToolbarSwatchReady, painted onto the music controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Pending sound request kept across the permission and settings round trips:
     * pendingRequestCode holds the menu group (RINGTONE, NOTIFICATION or ALARM) and
     * pendingTrackIndex holds the track index. -1 in either means nothing is pending, and every
     * path that finishes or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Control/state cache
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Text last put in the title view; it is saved and restored across recreation and compared
     * with the no-track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Set by playbackConnection when the service connects and cleared in onDestroy; it is null
     * until the first bind completes, so code that touches it checks for null or goes through
     * isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned only by cacheConnection; while it is null, the download and delete actions fall
     * back to starting AudioCacheService with intents, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position while the dialog is up.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description area, restored by posting a scrollTo
     * and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Field texts shown by the track info dialog; showTrackInfo sets them and onSaveInstanceState
     * stores them so a recreated dialog shows the same text without fetching again.
     */
    String trackInfoTitle,
      trackInfoAlbum,
      trackInfoArtist,
      trackInfoYear,
      trackInfoShoutcast,
      trackInfoDescription;
    /**
     * Track whose info is being fetched; while it is non-null the progress dialog is meant to be
     * up, and it is parcelled into saved state so onPrepareDialog can start the fetch again after
     * recreation.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch for the track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last path recorded by the live-stream info callback; hasNewErrorHtml compares a stream's URI
     * with it to decide whether a fetch is started or only the basic details are shown.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resources describe a playlist that must be expanded through the manager; it
     * decides between asynchronous loading and direct building in onCreate, saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh, retainingInstance;
    
    // Playlist and display
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll to the saved list index in refreshList and to find the first fully
     * visible row in savePosition.
     */
    protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the refresh action exists in the options menu; when it is null,
	 * startRefreshAnimation records the request in refreshAnimating instead.
	 */
	private MenuItem refreshMenuItem;
    /**
     * refreshAnimating remembers a refresh animation requested before the menu item existed;
     * refreshAvailable decides whether the refresh action stays in the menu. Both survive
     * recreation through saved state.
     */
    private boolean refreshAnimating, refreshAvailable;
    /**
     * True while the info dialog is meant to be visible; cleared by that dialog's click and cancel
     * listeners, and it gates filling the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; the service connection may replace it with the service's own object
     * when both describe the same playlist, after which mode changes and index moves reach the
     * service directly.
     */
    private Playlist playlist;
    private CacheAdapter cacheAdapter;
    /**
     * Looked up again by updateSeekBar and resetProgress, and cleared in onStop.
     */
    private SeekBar seekBar;
    /**
     * View caches filled lazily by the setter helpers; a null titleView also tells updateSeekBar
     * to reload the title from the service, which is why playTrack and onStop clear it.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Exactly one of the two is visible at a time, chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Created once and reused, so quickly repeated messages replace one another instead of
     * queueing up.
     */
    private Toast toast = null;

    /**
     * Tint colours for the control bar; applyToolbarTheme, called at the end of onCreate and from
     * onToolbarSwatchReady, sets both of them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    
    // Status flags
    private boolean serviceBound = false;
    /**
     * Together with serviceBound, keeps onStart and playTrack from binding a second time while a
     * bind is bound or still pending; onStop resets both after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu; each one is checked both when the menu is built and
     * again when a choice is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; flipped on every blinkTask tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts onto the activity's thread; fetch callbacks use it to
     * run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    // Callbacks
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Uses the audio_main layout, which contains the controls stub, the recycler and the ad
     * container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override 
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio195442_activity_title); }

    private static String getEventAction() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Fills the long-press menu for one row. Every entry uses its group as the action and the
     * track index as the item id, which onContextItemSelected reads back. A null track still gets
     * a generic header and the sound and share entries, but no info entry; a missing playlist or
     * an invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                final AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    contextMenu.setHeaderTitle(track.title);
                    contextMenu.add(TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, so devices without a phone never see
                // it, matching the check in setRingtone.
                if (ringtoneAllowed && hasTelephony()) {
                    contextMenu.add(RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the share sentence for a track. With a title it is the title, then a parenthesised,
     * comma-joined list of the non-empty artist, album and year, then the URI for remote tracks;
     * without a title it is the URI alone. For example title T, no artist, album B and year Y
     * gives T (B, Y). A null track formats the template with an empty string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean emptyArtist = artist == null || artist.length() == 0;
                boolean emptyAlbum = album == null || album.length() == 0;
                boolean emptyYear = year == null || year.length() == 0;
                // The parentheses appear only when at least one of the three fields is non-empty,
                // and the branches below put commas only between fields that are present.
                if (!emptyArtist || !emptyAlbum || !emptyYear) {
                    description += " (";
                    if (!emptyArtist) {
                        description += artist;
                        if (!emptyAlbum) {
                            description += ", " + album;
                        }
                        if (!emptyYear) {
                            description += ", " + year;
                        }
                    }
                    else if (!emptyAlbum) {
                        description += album;
                        if (!emptyYear) {
                            description += ", " + year;
                        }
                    }
                    else if (!emptyYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Remote tracks get their URI appended after a space so the shared text points at
                // the stream.
                if (track.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Dispatches on the menu group; the item id is the track index, and -1 sends the item straight
     * to the base class. Every recognised group reports handled even when its feature flag,
     * playlist or service is missing, so the base class sees only unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case RINGTONE:
                if (ringtoneAllowed) {
                    // Sound groups need the system write-settings grant first; without it the
                    // request is parked and the settings screen offered, and onActivityResult
                    // resumes it after the user returns.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, trackIndex);
                    }
                }
                handled = true;
                break;
            case NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION, trackIndex);
                    }
                }
                handled = true;
                break;
            case ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM, trackIndex);
                    }
                }
                handled = true;
                break;
            case SHARE:
                if (shareAllowed) {
                    // A missing track or playlist shows a toast and starts nothing; otherwise the
                    // describeTrack text is sent as plain text, falling back to the app label
                    // when that text is empty.
                    Intent intent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            shareText = describeTrack(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getFallbackText(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            case TRACK_INFO:
                // Only stores the track and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog, which reads pendingTrack.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.pendingTrack = track;
                        showDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                handled = true;
                break;
            case CACHE_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Live streams and tracks that are not cacheable are never downloaded; the
                        // bound service is called directly, and otherwise an intent carries the
                        // URI and the autoplay flag.
                        if (track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                handled = true;
                break;
            case CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound service; unlike download and delete there is no intent
            // fallback.
            case CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                handled = true;
                break;
            case PLAY_NOW:
                playTrack(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case PLAY_RESUME:
                playTrack(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause and stop act only when the service plays this same playlist and this row is
            // its current track; the pending seek and the resume flag are cleared before the
            // intent is sent.
            case PLAY_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case PLAY_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Rewinds one row. For the service's current track it seeks the player to 0 and, if
            // the cache service is bound, zeroes the stored position; for any other row only the
            // stored position can be zeroed, which needs the cache service. The list redraws only
            // when something changed.
            case RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case CACHE_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        // Unknown groups and a -1 item id fall through to the base class.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
        
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Pins the share item to the toolbar with its icon, or removes it. The refresh item is kept
     * only when refreshAvailable and is remembered so a refresh animation requested earlier can
     * start now. The inflater goes on to the base class's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
   		if (shareMenuVisible) {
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
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs every time the menu opens, checking the submenu entries that match the stored shuffle
     * and repeat modes; any repeat mode other than the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = 
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 
                        subMenu.findItem(R.id.shuffle_mode_off) : 
                        subMenu.findItem(R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The scroll position is stored before re-expanding so refreshList returns to the same row
        // when the new playlist arrives.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.share:
        {
            // Prefers the service's now-playing text, skipping the no-track string, plus the URI
            // of a remote current item; otherwise describes the playlist's current track; if both
            // give nothing, uses the app label.
            String description = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeTrack(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getFallbackText(this, appLabelRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // Shuffle choices leave handled false, so the base class also receives them; repeat
        // choices count as handled only when a playlist exists.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // This action always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when nothing is stored. valueOf never
     * returns null, so whenever the preferences object exists the stored value wins and the
     * playlist and service fallbacks below run only if getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, Activity.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Applies a mode to the activity's playlist and to the service's playlist, then updates the
     * indicator, stores the mode name and shows an optional toast. The service copy is reshuffled
     * only when there is no local playlist or servicePlaylist.hasSameOrder(playlist) is false; if both
     * references are the same object, the first shuffle has already reordered it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences settings = getSharedPreferences(STATE_PREFS, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast and
                // any later getShuffleMode call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active colour; SEQUENTIAL and any other
     * mode reset the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
            
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour; OFF and anything else show the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Same precedence as getShuffleMode: the stored name, defaulting to OFF, wins whenever the
     * preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, Activity.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Unlike shuffle, the service receives the mode through its own setter rather than through a
     * field of its playlist; the local playlist field is set directly, then the indicator, stored
     * name and toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(STATE_PREFS, Activity.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Shows pause only when playing is true and the service is on this screen's playlist;
	 * otherwise play is shown. Playback of some other playlist therefore still shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Brings the bar, the time labels and the buttons in line with the service. The bar is enabled
     * only when the service plays this playlist; its maximum is the track duration, and -1 from
     * getPosition or getDuration shows as 0:00. While playing it schedules progressUpdater one
     * second ahead, which then keeps rescheduling itself.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null titleView marks the title as stale, for example right after
                    // playTrack, so it is reloaded from the service's now-playing text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist, but the
                // current-time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager service to read the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(PLAYLIST_LOAD, null, this, Audio195442_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(loadIntent);
    }
    
    /**
     * The intent carries only the file name, so the playlist object itself is handed to the
     * manager through its static setter before the save is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_SAVE, null, this, Audio195442_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio195442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist carrying this screen's id, source, stored modes and owner class, parks it
     * in the manager and asks the manager to fill it from the four resource arrays and save it
     * afterwards. The refresh spinner starts here and stops when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(PLAYLIST_EXPAND, null, getApplicationContext(), Audio195442_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio195442/playlist_668617_659582_195442";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio195442_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio195442_track_files);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio195442_track_titles);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio195442_track_descriptions);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio195442_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the index
     * stored by savePosition, or 0 when none is stored. With needsRefresh set, track 0 starts if
     * the service is stopped, or paused on a different playlist; the flag clears only once both
     * playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio195442);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh) {
                if (playlist != null && audioService != null) {
                       boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                       if (audioService.isStopped() ||
                               (audioService.isPaused() && !playingPlaylist)) {
                           playTrack(0);
                       }
                       needsRefresh = false;
                }
            }
        }
    }
    
    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index when there is a playlist.
     */
    private void savePosition() {
        if (layoutManager != null) {
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (completelyVisiblePosition == -1) {
                    completelyVisiblePosition = 0;
                }
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(Audio195442.LIST_INDEX_KEY, completelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Second gate for setting a sound: external-storage write permission. Without it the request
     * is parked and either a rationale dialog or the system prompt follows, using the menu group
     * as request code so onRequestPermissionsResult can finish the job. With it the group is
     * mapped to a RingtoneManager type and the pending fields are cleared.
     */
    private void setSoundWithPermission(int soundGroup, int trackIndex) {
        
        pendingRequestCode = soundGroup;
        pendingTrackIndex = trackIndex;
        
        int hasWriteExternalStorageRights = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStorageRights != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads pendingRequestCode, which holds the same group as
                            // soundGroup, because this listener runs after the method has
                            // returned.
                            ActivityCompat.requestPermissions(Audio195442.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundGroup);
            }
        } else {
            // Groups other than the three sound groups do nothing here, but the pending request is
            // still cleared.
            switch (soundGroup) {
            case RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Final checks before starting SetRingtoneService: storage must be mounted, the index valid,
     * the track not a live stream, and a ringtone additionally needs telephony. Each failure shows
     * a toast, and the storage and live-stream toasts name the sound type; success sends the
     * track, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex); 
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone on devices without a phone app
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra(EXTRA_AUDIO_ITEM, track);
                        setIntent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        setIntent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true; from API
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);    
        }
        return canWriteSettings;
    }

    /**
     * Records the text in statusText even when the title view is missing, so it can still be saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * True when the service is connected and its playlist is the same as this screen's by
     * isSamePlaylist, whatever the playback state; most UI updates and control routing depend on
     * it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              playing = true;
            }
        }
        return playing;
    }

    /**
     * Marks the index current, hands the playlist to the service, clears any pending seek and
     * resume, and sends a play intent for that index. The track comes from the adapter, so nothing
     * is sent without an adapter, for an index with no item, or while the service is not
     * connected. The same intent binds the service if it is not bound yet; otherwise the seek bar
     * is synced at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev659582.app668617.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes the control bar. Play sends the playlist's current index, or 0 without a playlist,
     * and unlike playTrack it does not clear the resume flag; pause and stop just send the
     * service's own actions.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                       startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Next and previous go through the service when it plays this playlist; otherwise
                // only the local playlist cursor moves and the list redraws, without starting
                // playback.
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The shuffle button toggles between its two modes; the repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each step announced with a toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the controls stub, wires the buttons and the list, restores dialog and refresh
     * state, then obtains the playlist. If the manager is idle, an expandable playlist is loaded
     * asynchronously and any other is built from resources and shown at once. If the manager is
     * busy, its broadcast will deliver the playlist, so only the refresh flags and spinner are
     * restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Audio195442_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of assigning one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means nothing set it before creation, so the app label is taken.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppNameRes(this);
        }
        
        // Restore status and state
        boolean gettingTrackInfo = false;
        // Restores the state written by onSaveInstanceState; a parcelled pendingTrack marks an
        // info fetch that was in progress when the activity was torn down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Ad hoc playlist handling
        this.needsRefresh = false;
        // New work is started only when the manager is idle, so a recreated screen does not issue
        // a second request while the broadcast for the first is still due.
        if (Audio195442_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio195442_track_types, R.array.Audio195442_track_files);
            if (playlistExpandable) {
                this.refreshAvailable = true;
                // A cached playlist up to one day old is accepted unless track info is being shown or fetched
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four parallel
                // resource arrays, so the list appears without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio195442/playlist_668617_659582_195442";
                Playlist.PlaylistExpander resourceExpander = expander.loadFromResources(this,
                R.array.Audio195442_track_files, 
                R.array.Audio195442_track_titles, 
                R.array.Audio195442_track_descriptions, 
                R.array.Audio195442_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // value is already in place.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio195442_track_types, R.array.Audio195442_track_files);
                this.refreshAvailable = playlistExpandable;
            }
            if (Audio195442_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation(); 
        }

        // -1 tells applyToolbarTheme to take its text colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates its view once and keeps it in
     * trackInfoView for onPrepareDialog, and both its listeners clear showingTrackInfo. The
     * progress dialog's cancel listener, when a fetch is running, cancels it, clears the pending
     * track and removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
        case AUDIO_TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this))
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case AUDIO_GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework shows it again after
     * recreation. For the info dialog each section's heading, line and text appear only when its
     * field is non-empty, and the title falls back to a fixed string. For the progress dialog it
     * starts the fetch for pendingTrack, or posts the dialog's removal when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == AUDIO_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View splitter = trackInfoView.findViewById(R.id.artist_heading);
                View splitterLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (splitter != null) {
                        splitter.setVisibility(View.VISIBLE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (splitter != null) {
                        splitter.setVisibility(View.GONE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
    
                splitter = trackInfoView.findViewById(R.id.album_heading);
                splitterLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (splitter != null) {
                        splitter.setVisibility(View.VISIBLE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (splitter != null) {
                        splitter.setVisibility(View.GONE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
    
                splitter = trackInfoView.findViewById(R.id.year_heading);
                splitterLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (splitter != null) {
                        splitter.setVisibility(View.VISIBLE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (splitter != null) {
                        splitter.setVisibility(View.GONE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
                splitter = trackInfoView.findViewById(R.id.shoutcast_heading);
                splitterLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (splitter != null) {
                        splitter.setVisibility(View.VISIBLE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (splitter != null) {
                        splitter.setVisibility(View.GONE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
    
                splitter = trackInfoView.findViewById(R.id.description_heading);
                splitterLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (splitter != null) {
                        splitter.setVisibility(View.VISIBLE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved offset is applied through a posted runnable so it runs after
                        // the dialog has laid out the description text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                } 
                            });
                        }
                    }
                } else {
                    if (splitter != null) {
                        splitter.setVisibility(View.GONE);
                    }
                    if (splitterLine != null) {
                        splitterLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == AUDIO_GETTING_TRACK_INFO_DIALOG) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                boolean liveStream = track.type.isLiveStream();
                if (liveStream) {
                    // hasNewErrorHtml is true for a non-null URI that differs from lastErrorHtml;
                    // a URI equal to it skips the fetch and shows only the basic details.
                    if (hasNewErrorHtml(track.uri)) {
                        pendingTrack = track;
                        HtmlFetchTask.LoadListener checker = new DownloadCallback(this, track);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(checker);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                    }
                    else {
                        // Source already failed: show the basic information only
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    // One callback serves asset and remote tracks: it shows the tags it gets, or
                    // blank ones when the track could not be read.
                    pendingTrack = track;
                    TrackInfoListener checker = new TrackInfoCallback(this, track);
                    // Asset paths are prefixed with the playlist folder when it is non-empty, then
                    // opened as a file descriptor that the task reads.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(checker);
                        trackInfoTask = assetTask;
                        try {
                            String path = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(checker);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With nothing pending, the removal is posted so it runs after this preparation
                // call has finished.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * A plain comparison with no side effects: true when pathName is non-null and differs from
     * lastErrorHtml, so a null path never counts as new.
     */
    private boolean hasNewErrorHtml(String pathName) {
        boolean newErrorHtml = false;

        if (pathName != null && !pathName.equals(lastErrorHtml)) {
            newErrorHtml = true;
        }
        return newErrorHtml;
    }

    /**
     * The request code is the menu group sent by setSoundWithPermission; a grant finishes the set
     * for the parked track index, and a denial or an empty result drops it. The pending fields are
     * cleared in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);            
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen: if the grant now holds, the parked request re-enters
     * setSoundWithPermission for the storage check; otherwise it is dropped. Every result is also
     * passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AUDIO_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                // Complete pending ringtone set operation
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request and asks for confirmation; accepting opens the system write-settings
     * screen for this package with the write-settings request code, while declining or cancelling
     * clears the parked request.
     */
    private void requestWriteSettingsPermission(int soundGroup, int trackIndex) {
        
        pendingRequestCode = soundGroup;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), 
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev659582.app668617"));
                    startActivityForResult(settingsIntent, AUDIO_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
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
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Passes the one click listener to two builder calls and the cancel listener to a third; both
     * callers branch on the which argument to tell their outcomes apart.
     */
    private void showConfirmDialog(String prompt,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundTypeName;
    }

    /**
     * Stops the blink timer, cancels a running info fetch and drops the references to the pending
     * track and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTask.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves everything onCreate restores. The info dialog's scroll position is read live and
     * written only while the dialog is up and its view exists; otherwise no scroll value goes into
     * the bundle and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrack != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedState.putString("LastBad7Html", lastErrorHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
            	savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
        // onRestoreInstanceState() comes AFTER onCreate() and onPostCreate() in the lifecycle, so
        // there's no need to restore state here.
    }

    /**
     * Stores the list position every time the screen leaves the foreground, so refreshList can
     * scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * When returning from the background an expandable playlist is refreshed according to the
     * manager's last status: re-expanded after EXPANDED, reloaded with the same age limit as
     * onCreate after SAVED, and left alone otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio195442_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
    /**
     * Binds the playback service with an ACTION_START intent unless a bind is bound or pending,
     * registers the playback, ringtone and playlist receivers once each, then syncs the seek bar;
     * if the service is not connected yet, that leaves the bar disabled until the connection calls
     * updateSeekBar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this); 
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                ACTION_START,
                null,
                this,
                AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev659582.app668617.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter(ACTION_STATE_CHANGED);
            playbackFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            playbackFilter.addAction(ACTION_POSITION_CHANGED);
            playbackFilter.addAction(ACTION_TRACK_CHANGED);
            playbackFilter.addAction(ACTION_PLAYBACK_ERROR);
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter(ACTION_RINGTONE_SET);
            playbackFilter.addAction(ACTION_RINGTONE_SET_ERROR);
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, playbackFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_EXPANDED);
            playlistFilter.addAction(ACTION_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters all three receivers and stops the spinner. Clearing the
     * cached views forces fresh lookups on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio195442_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both bindings are undone once a bind was asked for, also before it has connected
        if (bindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            }
            else if (ACTION_RINGTONE_SET_ERROR.equals(action)) { }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. State changes
     * update the title, buttons, progress and blinking and then redraw the list; position changes
     * move the bar and time label; now-playing text becomes the title, with empty text shown as
     * the no-track string.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if (ACTION_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // Preparing resets progress to 0:00 and already shows pause; Stopped clears
                    // the progress and the title unless it already reads no-track; Playing resyncs
                    // the bar; Paused starts the time label blinking.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // Non-empty text is blanked when the service is stopped and the title is not
                    // already the no-track string, so a stopped player does not keep showing a
                    // track name.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_PLAYBACK_ERROR.equals(action)) {
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the field, takes the
     * stored modes, is synced with the service and shown, and a loaded one is saved back. If the
     * service had no playlist or the same one before the swap, it receives the new object. A
     * failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, because the comparison must be
                // made against the old playlist.
                boolean synchronizeWithService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio195442_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (synchronizeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean synchronizeWithService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio195442_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (synchronizeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (PLAYLIST_SAVED.equals(action)) {
                
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING needs UI work, stopping the refresh spinner started by
                // expandPlaylist.
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        // Nothing else requires UI action
                        break;
                    }
                }
            }
        }
    }
    
    // Keeps the service's current track when handing it the new playlist
    private void syncPlaylist() {
        // Finds the service's current track in the new playlist before handing it over. Example:
        // the service is at index 3 of its copy and that item equals its current item, so the new
        // playlist is set to 3; if they differ, the item is searched in the new playlist, then its
        // URI. A different, unrelated playlist on the service aborts without handing over, and the
        // player state is copied before the handover.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            // Try to find the same item in the new playlist
                            index = playlist.indexOfItem(track);
                            if (index == -1) {
                                // Try to find the same URI in the new playlist
                                index = playlist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * False without a bound cache service or without a URI; otherwise checks for a file at the
     * path the service maps the URI to.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Also forces the time label visible, since blinking may have stopped on its invisible phase.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up again when onStop has cleared it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reconciles cache records with the playlist and player off the main thread and redraws the
     * list if any record changed. owner must be set before execute, because doInBackground reads
     * the activity's fields only through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio195442 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // A record marked cached is cleared unless autoCache (isAutoCacheEnabled) is true and its
            // file exists. With autoDownload, queued tracks that are cacheable and not live are
            // downloaded; playing or streaming records for anything but the service's current
            // track become STOPPED.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean autoCache = CachePreferences.isAutoCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared against
                    // AudioItem.empty() and no row takes the current-track branch below.
                    AudioItem currentTrack = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            boolean currentTrackSelected = track.isSameTrack(currentTrack);
                            if (owner.cacheService.contains(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.finished && !(autoCache && owner.cacheFileExists(key))) {
                                    owner.cacheService.setFinished(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        owner.cacheService.download(track.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!currentPlaylist || !currentTrackSelected) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current track the record becomes STREAMING or
                            // PLAYING while playing, or PAUSED while paused; a stopped player
                            // leaves it unchanged.
                            if (currentPlaylist) {
                                if (currentTrackSelected) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            owner.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the stale cached flags are cleared, using the same
                    // rule as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            if (owner.cacheService.contains(key)
                                    && owner.cacheService.getItem(key).finished
                                    && !(autoCache && owner.cacheFileExists(key))) {
                                owner.cacheService.setFinished(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the redraw is skipped when the task was cancelled or nothing
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                   RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                   if (adapter != null) {
                       adapter.notifyDataSetChanged();
                   }
                }
            }
        }
    }

    /**
     * On connect it captures the service, syncs the bar and starts blinking if paused, then
     * reconciles playlists: a missing or empty service playlist receives this one, while the same
     * playlist on the service replaces this screen's object and the adapter's so both share one
     * instance. A different non-empty playlist on the service is left playing.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist is undefined or empty
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Captures the cache service and tells it which cache file to use before anything else calls
     * it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueFile(CACHE_FILENAME);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheAdapter = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; ticks are ignored until the
     * label has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Posted on the seek bar; updates the position once per second and reposts itself only while
     * the service reports playing, so a pause or stop ends the loop. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition(); 
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ignores null or empty messages; reuses one short toast so quick toggles replace the previous
     * text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

	/**
	 * When the menu item does not exist yet, the request is remembered in refreshAnimating, and
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	/**
	 * Clears the remembered request even when there is no menu item to act on.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
    
    /**
     * Clears the fetch state, then on the handler's thread closes the progress dialog, fills the
     * info fields and shows the info dialog. With stream info the title gets the song title after
     * a blank line and a status block lists state, listeners and bitrate; otherwise only the
     * track's title and description appear. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    // ShoutcastInfo.empty() is compared by reference, so only the exact object it
                    // returns counts as having no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast =
                                (info.streamStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    hasNewErrorHtml(track.uri);
                }
            });
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the text colour is still
     * applied, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
            	controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Picks the active colour from textColor or, for -1, from the toolbar theme's text colour,
     * then derives the inactive colour from it; without a toolbar theme attribute the previous
     * active colour stays. Transport buttons and times use the active colour, while the shuffle
     * and repeat indicators start inactive until their update methods retint them.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
        	    this.activeColor = 
        	    ThemeUtils.getControlColor(
        	    ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        }
        else {
            this.activeColor = textColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = 
            ThemeUtils.getInactiveControlColor(
            ThemeUtils.createThemedContext(this, toolbarThemeId),
            this.activeColor);
        }
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            updateShuffleIndicator(getShuffleMode());
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            updateRepeatIndicator(getRepeatMode());
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
/**
 * Fills the owner's track info fields for one item and shows dialog 2, closing dialog 3 first.
 */
static final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio195442 owner;

    TrackInfoCallback(Audio195442 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Without info the artist, album and year are blanked so values from a previous track do
        // not show.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, since this path has no Shoutcast data.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrack = null;
        this.owner.showDialog(AUDIO_TRACK_INFO_DIALOG);
    }
}
}
