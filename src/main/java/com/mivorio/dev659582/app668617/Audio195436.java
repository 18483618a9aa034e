/*
 * An Android screen that lists a fixed set of audio tracks and drives their playback through a
 * bound AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar
 * and a now-playing title. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Audio195436_PlaylistManager
 * service, whose broadcasts swap the new list into the activity and the AudioService. onCreate
 * builds the views and starts the playlist load, onStart binds the audio and cache services and
 * registers three broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Row context menus can set a track as ringtone, notification or alarm sound (after storage
 * and system-settings permission steps), share it, show a track info dialog, or drive the cache
 * service. Shuffle and repeat modes are stored in shared preferences, and those stored values win
 * over the playlist's own fields whenever the modes are read.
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

import com.mivorio.dev659582.app668617.AudioService.PlaybackState;
import com.mivorio.dev659582.app668617.CacheItem.CacheStatus;
import com.mivorio.dev659582.app668617.Playlist.AdvanceReason;
import com.mivorio.dev659582.app668617.Playlist.RepeatMode;
import com.mivorio.dev659582.app668617.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener for PlaylistAdapter; refreshList passes this instance to the adapter in each of
 * those roles.
 */
public class Audio195436 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // list data
    private boolean needsRefresh;
    /**
     * The activity's track list. After onServiceConnected or syncServicePlaylist it can be the
     * very object the AudioService plays, so index, order and state changes made through either
     * side then show in both.
     */
    private Playlist playlist;
    /**
     * Last text handed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Sections of the track info dialog (id 2). showTrackInfo or the restored bundle fills them,
     * and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Compared with a stream uri by isNewBadHtml before fetching live-stream info; restored and
     * saved under the key "LastBad7Html". Declared volatile so a value written on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's scroll view, read in onSaveInstanceState and reapplied by
     * a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 so a new dialog opens at
     * the top.
     */
    int trackInfoScrollY;
    // service stuff
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop unbinds, also before the connection
     * arrives; it stops onStart from binding twice and tells onStop that both connections need
     * unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Connection to AudioService. On connect it keeps the service instance, refreshes the seek bar
     * and reconciles the activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // audioService must be set before this call; updateSeekBar reads position and duration
            // from it and disables the bar unless this screen's tracks are the ones the service
            // has.
            updateSeekBar();

            // Reconnecting to a paused service starts the blinking time display, the same effect a
            // Paused state broadcast has in AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes this playlist; resume is cleared so a
                // later play starts the track from its beginning.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist or the playlist is empty
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    // The service has a playlist but does it have the same tracks?
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending refresh is acted on only now that the service exists, starting the
                // first track; clearing the flag makes it happen once.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Indicators read the modes from preferences, so they show the stored choice even when
            // the service's playlist was adopted above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; serviceBinding stays true, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's track type and file arrays. True sends
     * loading through the playlist manager service, makes onStop save the playlist file and makes
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered: onStart registers when null and
     * onStop unregisters and clears it, which keeps registration and unregistration paired.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // saved stuff
    private boolean progressWhenReady;
    /**
     * The options menu's refresh item, or null before the menu exists or when no refresh action is
     * wanted. Expanding its action view is how progress is shown while a playlist expands.
     */
    private MenuItem refreshItem;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is saved under
     * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be visible; the dialog's OK button and cancel clear it,
     * and onSaveInstanceState uses it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    // Cache Service stuff
    private CacheAdapter cacheAdapter;
    /**
     * Connection to AudioCacheService; cacheAdapter is dropped on disconnect and audioCacheService
     * stays null until the first connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // As soon as the cache service is bound it is handed this screen's cache data file
            // name.
            audioCacheService.queueFile("Audio195436_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheAdapter = null;
        }
    };
    /**
     * String resource of the app name, looked up once in onCreate; share actions pass it to
     * AppInfo.getFallbackText when a track gives no text.
     */
    int appLabelRes = -1;
    /**
     * Set-as request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. It also serves as
     * the permission request code, so onRequestPermissionsResult switches on the same values. Each
     * path that finishes or abandons the request resets both pending fields to -1.
     */
    private int pendingType = -1;
    /**
     * Playlist index the pending set-as request applies to; -1 when none is pending.
     */
    private int pendingTrackIndex = -1;
    private boolean cacheBound;
    /**
     * Overwritten in onStart from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until audioConnection connects and again after onDestroy; most methods test it before
     * use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is created lazily and reused, so each message from showToast replaces the text of
     * the same toast instead of creating another one.
     */
    private Toast toast = null;
    // Color stuff
    private int swatchColor;
    /**
     * Tint for the control icons and time and title text; applyThemeColors replaces it from the
     * toolbar theme or from the swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators when their mode is off; applyThemeColors derives it
     * from activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected (and shareVisible
     * by onCreateOptionsMenu); nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Views are cached on first lookup. titleView and seekBar are set to null in onStop, and
     * titleView also in playTrack, so that the next lookup finds them again; a null titleView also
     * makes updateSeekBar rewrite the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, making it blink. It is
     * started when playback pauses and stopped, with the view made visible, on Playing, Preparing
     * and Stopped broadcasts and in onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so with the initial false the first
                // tick hides the time and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private View trackInfoView;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and onPrepareDialog post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the service position on the seek bar and as text, then reschedules itself one second
     * later for as long as the service reports playing; the chain ends by itself once playback
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for one item as "title (artist, album, year)", leaving out empty parts.
     * Example: title "Song", album "A", year "1999", no artist gives "Song (A, 1999)"; a shareable
     * URL is then appended after a space. With no title the path alone is used, and with neither
     * the result is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Artist comes first, then album, then year, each after ", ": artist "B" and
                    // album "A" on title "Song" gives "Song (B, A)".
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;
            }
            else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }

        }

        // Empty when there is nothing to tell, so callers fall back to a text naming the app.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Remembers the request, then checks storage permission. If granted it calls setAs at once,
     * mapping 1, 2 and 3 to the RingtoneManager types; if not, it either explains first through a
     * dialog or asks directly, using the type as the request code.
     */
    private void requestSetAs(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog only asks again on OK; cancel, back or any other button
                // abandons the request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio195436.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Values other than 1, 2 and 3 do nothing here, but the pending fields are still
            // cleared below.
            switch (type) {
                case 1:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, accepting it
     * only if younger than maxAgeMillis. onCreate and onRestart pass 86400000 ms, that is 24
     * hours, and onCreate passes 0 when track info was showing or being fetched.
     * PlaylistManagerReceiver handles the broadcasts that follow, and a PLAYLIST_NOT_LOADED reply
     * leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.LOAD", null, this,
                Audio195436_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME",
                "Audio195436_playlist.json");
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when an info fetch finishes. It clears the task and item at once, then posts the UI
     * work to the main thread: close the progress dialog (id 3), fill the dialog fields and open
     * the info dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with ShoutcastInfo.empty(); either case keeps the
                    // plain title and no stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A song title from the stream is placed under the track title after a
                        // blank line: item "Radio" with song "Tune" gives "Radio", empty line,
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = ""
                                + (info.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + eol
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // These fields are emptied so values from an earlier dialog do not reappear;
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use the inactive tint; SHUFFLE only changes
     * the tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
     * stores the mode and optionally shows a toast. Choosing SHUFFLE reorders the local list at
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local one, so a list both sides share, or one already in the
                // same order, is not shuffled a second time.
                boolean performShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if(performShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored under "PLAYLIST_MODE"; getShuffleMode reads this value first, so the stored
        // choice outlives the playlist object.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets a repeat mode on the service and on the local list, updates the indicator, stores the
     * mode under "REPEAT_MODE" for getRepeatMode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
        	playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the service's list holds the same tracks as this screen's list. It does not look
     * at playback state; it decides whether controls, seek bar and broadcasts act on the service
     * or only on the local list.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this screen's tracks; otherwise play
        // shows, so exactly one of the two is visible when both exist.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * False for a null path or one equal to lastBadHtml, so only a stream that differs from that
     * remembered uri gets a fresh fetch.
     */
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes the set-as flow from there; any
     * other choice clears the pending request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev659582.app668617"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service already holds a list
        // the new list gets the right current track and player state before being handed over;
        // otherwise it is just handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service's list is the very object this screen shows, the index mapping
                // is skipped. Otherwise a service list with different tracks makes the method
                // return without touching the service.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item being played.
                    // Otherwise the played item is searched in the new list, first as an item and
                    // then by uri; for example, an item at index 4 in the new list gives 4, and
                    // one not found gives -1.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOfItem(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that does not fit the new list leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resume is reset so that a later play starts at the track's beginning.
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio195436.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active tint (the swatch, or with -1 the toolbar theme's control color) and an
     * inactive tint derived from it, then paints the controls. If no toolbar theme resource is
     * found both tints stay equal.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // set default highlight color
            int theme = ThemeUtils.getResourceIdFromAttr(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this,
                        theme);
                activeColor = ThemeUtils.getControlColor(themedContext);
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, theme);
            inactiveColor = ThemeUtils.getInactiveControlColor(themedContext, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton
                    .setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton
                    .setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are redrawn through their update methods because their tint depends on
        // the current mode as well as the new colors.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            updateShuffleIndicator(getShuffleMode());
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            updateRepeatIndicator(getRepeatMode());
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Guards in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone service when the type is ringtone; each failure shows its own long toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAs(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.mivorio.dev659582.app668617.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view on first use; with no such view in the layout the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the local list, reads the item from the adapter and, if both the item
     * and the service exist, gives the service this list with resume cleared and starts it playing
     * that index. Nothing plays while the service is not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev659582.app668617.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar set the title from the service
            // again.
            titleView = null;
            // Binding here covers a play request made before the connection exists; otherwise the
            // seek bar is refreshed straight away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
        }
        if (typeLabel != null) {
            return typeLabel;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // WARNING:  MUTATES THE STATUS TEXT FIELD
    private void setTrackTitle(String title) {
        statusText = title;
        // Lazily looked up; statusText is still updated when the title view is missing.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the playlist manager an empty playlist carrying this screen's id, modes and owner
     * class through the static setLoadedPlaylist, then asks it to fill that list from the track
     * resource arrays and save it afterwards. The refresh progress is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio195436_PlaylistManager.class);
        // Create an empty playlist to hold the expanded playlist and send it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio195436/playlist_668617_659582_195436";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio195436.this.getClass().getName();
        Playlist expandable = expander.build();
        Audio195436_PlaylistManager.setLoadedPlaylist(expandable);
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio195436_track_files);
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio195436_track_titles);
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio195436_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio195436_track_types);
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME",
                "Audio195436_playlist.json");
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
     * row saved by savePosition.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio195436.this,
                        Audio195436.this, Audio195436.this, playlist, R.layout.audio_list_row_audio195436));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int visibleItem = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(visibleItem);
                }
            }

            // Pending refresh: a stopped service starts track 0, a paused one restarts only if its
            // tracks differ from this list, and a playing one is left alone; the flag is then
            // cleared.
            if (needsRefresh && playlist != null && audioService != null) {
                boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if(audioService.isPaused()) {
                    if(!sameTracks) {
                        playTrack(0);
                    }
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default, so whenever preferences are available a mode
     * is returned from them. valueOf throws if the stored string is not a RepeatMode name. The
     * playlist, service and OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev659582.app668617.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) for refreshList, plus the
     * playlist's player state and current index. Nothing is written when there is no layout
     * manager.
     */
    private void savePosition() {
        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Before API level 23 no special permission is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as having phone service; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return systemService == null
                || systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu is not built yet the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu starts the progress once the refresh item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call. The bar is enabled only when the service plays
     * this screen's tracks; then, once prepared, it gets duration, position, total time and the
     * title if none is shown, and starts the one-second progress updates while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Not yet prepared: the bar is enabled but stays at 0 until a later call.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags move playback, and only when the service plays this
                        // list; the time text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shares the current list with the manager through the static setLoadedPlaylist before asking
     * it to write the list to the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.action.SAVE", null, this,
                Audio195436_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev659582.app668617.PlaylistManager.extra.FILENAME",
                "Audio195436_playlist.json");
        Audio195436_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Context menu entries use the group id for the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id for the track index, which onContextItemSelected decodes.
     * The ringtone entry needs phone service as well as its switch.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio195436_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * With permission now granted the stored request restarts through requestSetAs, which may
     * still need storage permission; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestSetAs(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause go to the service; previous and next go to the
     * service only when it plays this list, otherwise they move the local selection and redraw
     * rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this list first, so pressing play switches
                    // playback to this screen's tracks at the local current index (0 with no
                    // list).
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(
                            audioService
                                    .getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if(playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev659582.app668617.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev659582.app668617.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService
                            .getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService
                            .getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService
                            .getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    // Not the service's playlist: move the local selection only
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService
                            .getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    // Not the service's playlist: move the local selection only
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action; an item id of -1 goes to
     * the superclass. Groups: 6 info, 1/2/3 set-as, 11 download and play, 12 download only, 13
     * cancel download, 19 delete cached file, 14 and 15 play, 17 stop, 16 pause, 18 restart from
     * 0, 4 share; any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int index = item.getItemId();
        boolean consumed;
        if (index != -1) {
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // The progress dialog (id 3) starts the actual fetch for this item in
                        // onPrepareDialog.
                        trackInfoItem = selected;
                        showDialog(3);
                    }
                }
            } else if (groupId == 1) {
                if (ringtoneEnabled) {
                    // Without permission to change system settings the user is sent to that
                    // settings screen first; with it, the storage permission step follows in
                    // requestSetAs.
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetAs(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
            }
            else if(groupId == 11) {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the uri and AUTOPLAY true starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev659582.app668617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            else if(groupId == 12) {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev659582.app668617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev659582.app668617.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            else if(groupId == 14 || groupId == 15) {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            else if(groupId == 13) {
                if(playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if(selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
            }
            else if(groupId == 19) {
                if(playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if(selected != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteFile(selected.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev659582.app668617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev659582.app668617.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            else if (groupId == 2) {
                if (notificationEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetAs(2, index);
                    } else {
                        requestWriteSettings(2,
                                index);
                    }
                }
            } else if (groupId == 3) {
                if (alarmEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetAs(3, index);
                    } else {
                        requestWriteSettings(3,
                                index);
                    }
                }
            } else if (groupId == 17) {
                // Stop and pause act only when the chosen row is the current track of the list the
                // service plays, so other rows are ignored.
                if(audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (groupId == 16) {
                if(audioService != null && playlist != null && isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (groupId == 18) {
                if (audioService != null && playlist != null) {
                    boolean shouldUpdateCache = false;
                    // For the playing track the service seeks to 0 and the cached progress is
                    // reset; for any other track only the cached progress is reset, which needs
                    // the cache service. Rows are redrawn only if something changed.
                    if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        shouldUpdateCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        shouldUpdateCache = true;
                    }
                    if (shouldUpdateCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (groupId == 4) {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String nowPlaying = getNowPlayingText(selected);
                            // When the item gives no text, a "listening to" line naming the app is
                            // shared instead.
                            if(nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getFallbackText(this,
                                        appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            else {
                return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Inflates the controls stub, wires buttons and the list, restores dialog and title state,
     * then picks how the playlist arrives, either loading it through the manager, building it from
     * resources or waiting on a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio195436_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check here and in
        // several methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppNameRes(this);
        }

        // A restored pending info fetch or open info dialog asks for a fresh playlist load by
        // passing a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        needsRefresh = false;
        // When the manager is idle, an expandable list is loaded (accepting a saved copy up to 24
        // hours old) and a fixed one is built from resources and shown at once. When the manager
        // is busy, nothing new is requested; on a fresh start the expandable flag is computed, and
        // an expansion in progress shows its progress.
        if (!Audio195436_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio195436_track_types,
                    R.array.Audio195436_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio195436/playlist_668617_659582_195436";
                expander = expander.loadFromResources(this, R.array.Audio195436_track_files, R.array.Audio195436_track_titles, R.array.Audio195436_track_descriptions, R.array.Audio195436_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = Audio195436.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio195436_track_types,
                        R.array.Audio195436_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio195436_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default colors come from the theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, whose content onPrepareDialog fills, and dialog 3 is the
     * indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog, so the next showDialog(3) builds it again.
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
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when visible and removed otherwise. The refresh item is
     * kept only when a refresh action is needed, and a progress request made before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a three-argument overload supplied by MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer and any info fetch so neither outlives the activity.
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share text prefers the service's prepared track, skipping the no_track text and adding a
     * shareable uri, then the local current item, then a line naming the app. The shuffle cases
     * leave consumed false, so the superclass sees those items too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";

                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0
                            && !track
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getFallbackText(this,
                            appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                consumed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService
                            .getStopAction(), null,
                            this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, not only when the screen
        // stops.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each section (heading, indent line, text) is shown when its string has content
     * and hidden otherwise. For dialog 3 the fetch is started here, chosen by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistIndent = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistIndent != null) {
                        artistIndent.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistIndent != null) {
                        artistIndent.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumIndent = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumIndent != null) {
                        albumIndent.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumIndent != null) {
                        albumIndent.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearIndent = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearIndent != null) {
                        yearIndent.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearIndent != null) {
                        yearIndent.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastIndent = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastIndent != null) {
                        shoutcastIndent.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastIndent != null) {
                        shoutcastIndent.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionIndent = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionIndent != null) {
                        descriptionIndent.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so that it runs after the new description text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionIndent != null) {
                        descriptionIndent.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is fetched as HTML unless its uri equals lastBadHtml, in which
                // case the dialog shows with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackDownloadCallback listener = new TrackDownloadCallback(Audio195436.this, item);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo
                                .empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(Audio195436.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            // Asset names are prefixed with the playlist folder when one is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if(audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            assetInfoTask.execute(getAssets()
                                    .openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(Audio195436.this,
                                        item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, an UnableToGetTrackInfoRunnable is posted.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoRunnable(Audio195436.this));
                }
            }
        }
    }

    /**
     * Ticks the submenu entry matching the stored shuffle mode and the stored repeat mode before
     * the menu shows; unknown repeat modes tick "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem group = menu.findItem(R.id.shuffle_mode);
        if (group != null) {
            SubMenu shuffle = group.getSubMenu();
            if (shuffle != null) {
                ShuffleMode mode = getShuffleMode();
                int selectedModeID = -1;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    selectedModeID = R.id.shuffle_mode_off;
                } else {
                    selectedModeID = R.id.shuffle_mode_on;
                }
                MenuItem selectedMode = shuffle.findItem(selectedModeID);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }
        group = menu.findItem(R.id.repeat_mode);
        if (group != null) {
            SubMenu repeat = group.getSubMenu();
            if (repeat != null) {
                RepeatMode mode = getRepeatMode();
                int selectedModeID = -1;
                switch (mode) {
                    case OFF:
                        selectedModeID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedModeID = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedModeID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedMode = repeat.findItem(selectedModeID);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestSetAs and call setAs for the remembered track when the
     * first result is granted. Other codes go to the superclass. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        boolean handled = true;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed on return to the screen: an EXPANDED status triggers a
     * fresh expansion and a SAVED one reloads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio195436_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the dialog text, stores the info item, the dialog's open flag and scroll offset, the
     * refresh flags and the title so that onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services together, guarded only by the audio flags, then registers
     * the three receivers (each once) and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the current player type.
        playerType = PodcastPreferences.getPlayerType(Audio195436.this);
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev659582.app668617.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev659582.app668617.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.mivorio.dev659582.app668617.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev659582.app668617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev659582.app668617.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev659582.app668617.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev659582.app668617.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev659582.app668617.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is saved on stop unless the manager is already saving or expanding.
        if(playlistExpandable) {
            if(!Audio195436_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from both services once a bind was asked for, also before it has connected
        if (serviceBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again and updateSeekBar
        // rewrites the title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    // WARNING:  MUTATES THE SWATCH COLOR FIELD
    protected void onToolbarSwatchReady(int themeColor, int swatchColor) {
        // A theme color of -1 leaves the controls' background as it is.
        if(themeColor != -1) {
            this.swatchColor = themeColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        // The swatch argument, not the theme color, chooses the control tints.
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to AudioService broadcasts only while the service plays this screen's tracks,
     * updating seek bar, time, title, play/pause buttons and the blinking time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlaylistPlaying()) {
                if("com.mivorio.dev659582.app668617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev659582.app668617.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null) {
                                if(currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // After a stop the title is blanked unless it already shows the
                            // no_track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev659582.app668617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev659582.app668617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev659582.app668617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, a title that already shows
                    // something other than no_track is blanked instead.
                    if(nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if(!"com.mivorio.dev659582.app668617.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev659582.app668617.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev659582.app668617.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev659582.app668617.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev659582.app668617.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * takes the stored modes, is reconciled with the service and drawn; a failed load starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the list this screen showed until now.
                boolean synchronizeWithService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist activityPlaylist = Audio195436_PlaylistManager.getLoadedPlaylist();
                if(activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back to the file straight after it is adopted.
                    savePlaylistFile();

                    if (synchronizeWithService) {
                        // send this playlist to the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on these tracks, the time display starts blinking.
                    if(audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synchronizeWithService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist activityPlaylist = Audio195436_PlaylistManager.getLoadedPlaylist();
                if (activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (synchronizeWithService) {
                        // send this playlist to the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh progress is hidden even when no expanded list could be read.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev659582.app668617.Audio195436.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev659582.app668617.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                        // Only an expansion error hides the progress; other error statuses are
                        // ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with what the player is doing. It returns whether anything changed, and onPostExecute
     * redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio195436 activity;

        @Override
        protected void onCancelled() {
        }
        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CachePreferences.isAutoCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // With a service, every cached track is checked: finished entries whose file
                    // is gone are marked unfinished, queued ones start downloading when
                    // auto-download is on, and PLAYING or STREAMING entries that are not the
                    // current track become STOPPED.
                    int trackCount = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                // With auto-cache off the file is not looked at, so any finished
                                // entry is marked unfinished.
                                if (cacheItem.finished) {
                                    boolean exists = false;
                                    if (autoCache && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File f = new File(activity.audioCacheService.getPath(uri));
                                        if (f.exists())
                                            exists = true;
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setFinished(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheStatus cacheState = cacheItem.status;
                                if (autoDownload && cacheState == CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheStatus.PLAYING || cacheState == CacheStatus.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheStatus.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The track playing in this list gets STREAMING, PLAYING or PAUSED
                            // from the service, whether or not it was in the cache before.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheStatus.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheStatus.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheStatus.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check for finished entries runs.
                    int trackCount = activity.playlist.size();
                    for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    boolean exists = false;
                                    if (autoCache && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                        File f = new File(activity.audioCacheService.getPath(uri));
                                        if (f.exists())
                                            exists = true;
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setFinished(uri, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }
        @Override
        protected void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean)result;
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if(!isCancelled() && hasChanges) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
