/*
 * Drives a music-player screen. It shows a playlist in a RecyclerView, binds to AudioService to
 * play tracks, and mirrors the service's state in a seek bar, time labels, play and pause buttons,
 * and shuffle and repeat indicators. The playlist is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio609969_PlaylistManager, whose results
 * arrive as local broadcasts handled by PlaylistManagerReceiver. The service connection and the
 * playlist can arrive in either order, so both paths compare the screen's list with the service's
 * and consume a pending auto-play once. Context-menu actions set ringtones through a chain of
 * permission checks, share track text, show a track-info dialog filled by background tasks, and
 * drive AudioCacheService downloads.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.AdapterView;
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
 * Implements View.OnClickListener for the player bar buttons and PlaylistAdapter's item-click and
 * context-menu listeners, so the adapter created in refreshPlaylistView reports taps and
 * long-presses straight back to this activity.
 */
public class Audio609969 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        AdCallbacks.AdLoadListener,
        AdCallbacks.AdStateListener {

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_WAIT is the progress dialog shown while track info loads, and DIALOG_TRACK_INFO shows
     * the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume an
     * interrupted ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. onCreateItemMenu adds each entry with one of these as its group and
     * the row index as its item id, and onContextItemSelected switches on the group to pick the
     * action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY = 14;
    private static final int MENU_GROUP_TRACK_QUEUE = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_RESTART = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;

    /**
     * SharedPreferences keys for the persisted shuffle and repeat modes. The modes are stored as
     * enum constant names in the file returned by getPrefs.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Playlist max age in milliseconds: 24 h × 60 min × 60 s × 1000 ms = 86,400,000. onCreate and
     * onRestart pass it as the MAX_AGE_MILLISECS extra of a playlist load.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    private static boolean firstRun = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker activityInfo = new MivorioActivity.ParentChecker();

    /**
     * Text last put in the title view by setTrackTitle. It is saved and restored with the instance
     * state, and compared with the no_track string to decide whether the service's title may
     * replace it.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Playback paths check it
     * for null because binding completes asynchronously, after onStart has returned.
     */
    private AudioService audioService;

    /**
     * Obtained in onCreate, before onStart registers the three receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Resource id passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int appNameResId = -1;

    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and row index, held across the
     * asynchronous permission and settings dialogs. A value of -1 in both means no request is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Colors used until applyThemeColors runs. accentColor tints the playback controls and labels;
     * tintColor is the off-state color of the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * Player bar background, taken from onToolbarSwatchReady when it supplies a color other than
     * -1.
     */
    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until unbinding. bindRequested stops onStart
     * and playTrack from calling bindService again while a bind is in flight. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context-menu entries and for pinning the toolbar share action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blink that flashes the current-time label while paused; the blink timer
     * flips it on every tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the UI thread, so runnables posted here from
     * lookup callbacks run on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * and reset by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is meant to be open. Its OK button and cancel clear it. It
     * is saved across recreation so that onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog and searched in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied once the description is set.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track-info dialog. A null or empty one hides its heading, divider line
     * and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Background lookup feeding the info dialog. It is cancelled when the wait dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. A non-null value means a lookup is running, which
     * onSaveInstanceState records so that onCreate can tell after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Compared with a track path by isNewBadHtml before a stream lookup starts, and restored from
     * saved state. Being volatile, a write on one thread is visible to reads on any other.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable means the list comes from the playlist manager rather than directly from
     * resources. playFirstOnConnect asks for row 0 to start once a playlist and the service are
     * both present.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnConnect;

    /**
     * Set when the activity hands out a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate. layoutManager also provides the scroll position that saveListIndex
     * stores and restoreListIndex reapplies.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, kept only when needRefreshAction is true. It stays null until the menu
     * is built, which is why a requested animation can be left pending.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending records a refresh animation asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item appears. needRefreshAction decides whether the
     * refresh item is kept at all.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's list it can be the
     * very same object the service plays, so changes through either reference are seen by both.
     */
    private Playlist playlist;
    /**
     * Set from the cache service binder. Context actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Reconciles cache entries with files and playback state; cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AdLoader loadTask;
    /**
     * View references looked up lazily and cached. onStop clears seekBar and titleView so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receives the AudioService binder. Besides storing the service, it reconciles playlists: a
     * service without a playlist is given this screen's list, and a service already holding a list
     * with the same content makes this screen adopt the service's instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's reference; the result is checked for null
            // before any playlist work below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist checks, so the bar first reflects whatever the service is
            // already playing.
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service playing this screen's list starts the time label blinking right
                // away, as a Paused broadcast would.
                if (isCurrentPlaylistActive()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                    }
                }
            }
            // Reconciliation needs both a playlist and a service. If the playlist arrives later,
            // PlaylistManagerReceiver and refreshPlaylistView do the equivalent work.
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getCurrentPlaylist();
                // A missing or empty service playlist is replaced by this one with auto-play off,
                // so binding alone does not start sound.
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same content: switch to the service's instance and point the adapter at it,
                    // so the service's current index and playback state drive the rows.
                    if (playlist.isSameContent(existing)) {
                        playlist = existing;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                }
                // && binds tighter than ||. Playback starts when the service is still loading, or
                // when it is paused and its list differs from this one; a service already on this
                // list is left alone. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isLoading() || audioService.isPaused() && !playlist.isSameContent(audioService.getCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Indicators are refreshed even when the service reference came back null.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. Once bound, it calls selectFile and loadAndMerge with the
     * two cache file names. Losing the service also drops loadTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio609969_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. stopTitleBlink halts
     * the timer and leaves the label visible. Ticks do nothing while currentTimeView has not yet
     * been looked up.
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }

    });

    /**
     * Progress loop: it updates the seek bar and the current time, then reposts itself 1000 ms
     * later, but only while the service reports playing. The loop therefore ends on pause or stop,
     * and once onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is known, and the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds share text as title (artist, album, year), dropping absent parts, plus the path when
     * the item shows it. Example: title Song, no artist, album Best, year 1999 gives Song (Best,
     * 1999). Title Song with none of the three gives just Song. Without a title the path alone is
     * used. The result is wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (item.showsPath()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle = trackTitle + item.path;
                }
                nowPlayingText = trackTitle;
            } else {
                String path = item.path;
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.path;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * First storage step of a ringtone request. Request code and row are stored so the
     * asynchronous routes can finish: a rationale dialog, the system prompt answered in
     * onRequestPermissionsResult, or an immediate setRingtone when the permission is already held.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's explanation is shown first, and
            // the system prompt is raised only on OK. Cancel, back or an outside tap clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read at click time; it still holds
                                        // the value stored when this dialog opened.
                                        ActivityCompat.requestPermissions(Audio609969.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly; the answer
                // arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted, so act now. Codes other than 1, 2 or 3 do nothing, and the pending
            // values are cleared either way.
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
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old it may
     * be. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.action.LOAD", null,
                this, Audio609969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609969_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // The steps the track-info helpers (ShowItemRunnable...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void resetTrackInfo(Audio609969 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
    }

    /** The info dialog opens at its top. */
    static void prepareTrackInfoDialog(Audio609969 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void applyTrackInfoFields(Audio609969 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Receives a lookup result. It clears the in-flight markers at once and defers the UI work to
     * the main-thread handler, where the wait dialog is removed, the info fields are filled and
     * the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the next info request builds a fresh wait
                    // dialog.
                    removeDialog(DIALOG_WAIT);

                    String shoutcastText = "";

                    // A reference comparison: the listener status block is built only for a
                    // non-null info that is not the very object StreamInfo.empty() returns.
                    // Otherwise only the item title is used.
                    if (info != null && info != StreamInfo.empty()) {
                        String commentsText = "";
                        String lineSeparator = System.getProperty("line.separator");
                        // With a description, the title block becomes title, a blank line, then
                        // the description. Example: Radio and Jazz give Radio, two line
                        // separators, Jazz.
                        if (info.getDescription().length() > 0) {
                            commentsText = item.title + lineSeparator + lineSeparator + info.getDescription();
                        } else {
                            commentsText = item.title;
                        }
                        trackInfoTitle = commentsText;
                        // A local that shadows the statusText field, so the player title is
                        // untouched. It stacks online or offline status, current and unique
                        // listeners, peak listeners, max listeners and bitrate, one per line.
                        String statusText = getString(info.onlineStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                        shoutcastText = statusText;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // a stream result.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the dialog
                    // view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.path);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, updates the
     * indicator, persists the mode and optionally shows a toast. Only a switch to SHUFFLE reorders
     * anything; SEQUENTIAL only sets the mode field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist existing = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (existing != null) {
            existing.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled unless hasSameTracks matches it with this screen's
                // list, which was already shuffled above.
                boolean shuffled = true;
                if (playlist != null) {
                    shuffled = !existing.hasSameTracks(playlist);
                }
                if (shuffled) {
                    existing.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new mode back from
                // preferences right away.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the accent color. SEQUENTIAL and any other
     * value get the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * accentColor. OFF shows the plain icon in tintColor, so only the color tells OFF from
     * ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = tintColor;
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service, the playlist and preferences, then refreshes the
     * indicator. The service is updated even when no playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button argument. Back and outside
     * taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service plays this
     * screen's list; otherwise the play button shows. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean activePlaylist = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null path that differs from lastBadHtml. onPrepareDialog starts a stream
     * lookup only in that case; otherwise it opens the dialog with empty stream info.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reuses the single toast. Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Ringtone step used when the app may not write system settings. After the user agrees, the
     * system write-settings screen opens, and onActivityResult resumes with
     * ensureStoragePermission using the stored code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI selects this app's entry on the settings
                                // screen, and the result returns under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getCurrentPlaylist();
            // A service without a playlist simply receives the new one below; carrying over the
            // index and state needs an existing list.
            if (current != null) {
                Playlist.checkConsistency();
                // When the service's list is not this screen's playlist object, the new list is
                // handed over only if its content matches. Otherwise the method returns and the
                // service keeps its own list.
                if (!current.isSameInstance(playlist)) {
                    if (!current.isSameContent(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's current index. If that index is -1 or points
                    // at a different item, the service's current item is looked up in the new list
                    // instead. Example: index 3 holds another track while the current item's path
                    // sits at 5 in the new list; indexOf misses, indexOfPath finds 5, and 5
                    // becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(currentItem.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // hasIndex rejects -1, so the new list keeps its own index when no match was
                    // found.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state onto the new list so the rows can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Like every setPlaylist call in this class, this one is followed by resetting
            // trackIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Finds the total-time label on first use and caches it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no explicit accent: the accent is then taken from the toolbar theme, and it keeps
     * its previous value if no theme resolves. tintColor starts as the accent and is derived from
     * the same theme when there is one. The accent goes to play, pause, prev, next, the title and
     * the time labels; the tint goes to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int contentAccentColor) {
        if (contentAccentColor == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                contentAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, themeRes));
                accentColor = contentAccentColor;
            }
        } else {
            accentColor = contentAccentColor;
        }

        tintColor = accentColor;
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeFor(this, themeRes), accentColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order: mounted external storage, a loaded playlist, a valid item, a non-stream
     * source and, for the ringtone type only, telephony. Each failure shows a long toast naming
     * the problem. On success it starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index outside the playlist gives null and the could-not-get-item toast.
                AudioItem item = playlist.hasIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Ringtones are refused on devices without telephony; notification and
                        // alarm sounds are still allowed there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Caches the current-time label on first lookup. The pause blink toggles the same view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, hands the whole playlist to the service and sends the PLAY action
     * with the row index. The item is read through the adapter, so nothing happens before the
     * adapter exists, for a row it does not hold, or without a service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes updatePlaybackUi take the service's title, because its
            // check treats a null titleView as a title to replace.
            titleView = null;
            // With no live binding, the play intent is also used to bind; with one, the bar is
            // refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Every caller in this class
     * passes one of the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringRes);
    }

    /**
     * Also records the text in statusText, which other code compares with no_track and which is
     * saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. A playlist built
     * without track resources, carrying the current modes, is registered as the manager's current
     * one. The intent names the four arrays and the file and asks for a save afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609969_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio609969/playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist playlist = builder.build();
        Audio609969_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609969_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609969_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609969_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609969_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609969_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call, and
     * restores the saved scroll position. If the service is present, it then consumes a pending
     * auto-play, starting the row only when the service is loading or paused on another list, so a
     * list already playing is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and as both adapter listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio609969));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the adapter update keeps the scroll position when the list is replaced.
        restoreListIndex();

        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean active = playlist.isSameContent(audioService.getCurrentPlaylist());
            if (audioService.isLoading() || audioService.isPaused() && !active) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstOnConnect = false;
        } else if (playFirstOnConnect) {
            boolean active = playlist.isSameContent(audioService.getCurrentPlaylist());
            if (audioService.isLoading() || audioService.isPaused() && !active) {
                playTrack(0);
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat settings. They are separate from the
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: the saved mode, then the playlist, then the service, then OFF. readSavedRepeatMode
     * defaults to OFF whenever the preferences object exists, so the fallbacks run only when it is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = readSavedRepeatMode();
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
     * Same order as getRepeatMode, ending at SEQUENTIAL. The stored default makes the fallbacks
     * run only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = readSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListIndex, or to row 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * state name and current index, in this activity's private preferences. Called from onPause
     * and before a refresh.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both exist and the service's list has this screen's content. It gates the
     * play/pause display, the seek bar and every service broadcast.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameContent(audioService.getCurrentPlaylist());
    }

    /**
     * Writing system settings needs no grant below API 23 (M); from M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * absent. The result hides the ringtone entry and refuses ringtones on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only and every other state fail.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Marks the animation as pending and clears the mark only when the menu item exists to expand.
     * A call made before the menu is built is therefore replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        progressPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Clears the pending mark even when there is no menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Resyncs the player bar with the service. When the service plays this list, the seek bar is
     * enabled with the duration as maximum, position and total time are shown, the progress loop
     * starts if playing, and user drags are forwarded as seeks. Otherwise the bar is disabled and
     * reset to no_track and 0:00. The seek bar is looked up afresh on every call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when no title view is cached,
                    // no text was set, or the text is no_track. Error messages set by the receiver
                    // therefore stay.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic updates, such as those from the progress loop, report
                        // fromUser false and are ignored, so they never seek the service.
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        // The label follows a drag even when the service plays another list, but
                        // only a matching list is sought.
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // The rows are redrawn so they reflect the inactive service.
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the current playlist with the manager, then asks it to write the playlist file;
     * completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.action.SAVE", null,
                this, Audio609969_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609969_playlist.json");
        Audio609969_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the label visible whatever
     * phase the blink was in.
     */
    private void stopTitleBlink() {
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609969_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A barColor of -1 means no swatch color, so the player bar keeps its background. titleColor
     * is passed on even when it is -1, which applyThemeColors treats as a request for the theme
     * accent.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int titleColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected boolean isParentReachable() {
        return activityInfo.isReachable(this, "material");
    }

    /**
     * Sets the base layout. The player controls are inflated into it afterwards from a ViewStub in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the write-settings screen. With the permission now granted, the stored ringtone
     * request continues to the storage check; without it the request is dropped. The superclass
     * still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Completes a storage request raised by ensureStoragePermission: on a grant it sets the sound
     * for pendingTrackIndex, with the type chosen by the request code. Other codes go to the
     * superclass, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int grantResults[]) {
        switch (requestCode) {
            case 1:
                // An empty results array means the request was interrupted, which counts as a
                // refusal here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar buttons. Play, pause and stop send the service's own action strings through
     * startService. Prev and next move this screen's list locally when the service is not playing
     * it.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this screen's list to the service first, so it plays this list
                    // from its current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio609969");
                }
            }
            break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }
            }
            break;
            case R.id.prev:
                // Prev and next reach the service only when it plays this list. Otherwise only
                // this list's cursor moves and the rows redraw, with no audio started.
                if (isCurrentPlaylistActive()) {
                    Intent playIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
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
            case R.id.next: {
                if (isCurrentPlaylistActive()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE, persisting the new mode and showing a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting each step and
                // showing a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
        }
    }

    /**
     * Negative indexes are ignored. Any other tap plays that row and records a Play analytics
     * event.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio609969");
        }
    }

    /**
     * Each entry carries the row index as its item id. Track info is offered only when the item
     * exists, and the ringtone entry also needs telephony. Nothing is added for an index outside
     * the playlist.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.hasIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The row index is read back from the item id. INVALID_POSITION and groups not listed below go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent share = null;
        switch (item.getGroupId()) {
            // Track info begins by showing the wait dialog; onPrepareDialog picks up
            // pendingTrackItem and launches the lookup.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_WAIT);
                    }
                }
            }
            return true;
            // Each sound type needs write-settings permission first and storage permission second.
            // The numbers 1, 2 and 3 travel through both dialogs and choose the RingtoneManager
            // type at the end.
            case MENU_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemIndex);
                    } else {
                        // Show user explanation then request when accepted
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemIndex);
                    } else {
                        // Show user explanation then request when accepted
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            case MENU_GROUP_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemIndex);
                    } else {
                        // Show user explanation then request when accepted
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            // Shares the row's formatted text through ACTION_SEND, falling back to the app name
            // when the text comes out empty.
            case MENU_GROUP_SHARE:
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            // Play and queue both simply play the row.
            case MENU_GROUP_TRACK_PLAY:
            case MENU_GROUP_TRACK_QUEUE: {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio609969");
            }
            return true;
            // Downloads only remote, non-stream items, without auto-play. The bound cache service
            // is called directly; otherwise a DOWNLOAD intent starts the service.
            case MENU_GROUP_TRACK_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.source.isStream()) {
                            if (audioCacheService == null) {
                                Intent download = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.path);
                                download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(download);
                            } else {
                                audioCacheService.download(audioItem.path, false);
                            }
                        }
                    }
                }
            }
            return true;
            // Download-then-play. A PLAY intent for this row, carrying the playlist id, the
            // manager prefix, the title and a second PendingIntent that reloads the playlist file,
            // is wrapped in a PendingIntent. That PendingIntent goes to the cache service as the
            // auto-play intent. Each PendingIntent gets a fresh IdGenerator request code so
            // neither replaces an existing one.
            case MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.source.isStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist1 = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (playlist1 != null) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                        playlist1.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio609969_PlaylistManager.getPreferencesPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio609969_PlaylistManager.createLoadIntent(this,
                                    "Audio609969_playlist.json");
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent is reported as being unable to start the audio
                            // service.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent download = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.path);
                                    download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(download);
                                } else {
                                    audioCacheService.downloadWithOptions(audioItem.path, false, true,
                                            playPendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio609969");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_TRACK_STOP_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.path);
                    }
                }
            }
            return true;
            // Pause and stop act only when the service plays this list and the index is allowed.
            // They then act on the whole service, not only on that row.
            case MENU_GROUP_TRACK_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameContent(audioService.getCurrentPlaylist())
                        && playlist.isAllowedIndex(itemIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            case MENU_GROUP_TRACK_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameContent(audioService.getCurrentPlaylist())
                        && playlist.isAllowedIndex(itemIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            // Restart rewinds the service to 0 when it plays this list, and clears the saved
            // progress for the row's key when the cache service is bound. Either action counts as
            // a restart and redraws the rows.
            case MENU_GROUP_TRACK_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    if (playlist.isSameContent(audioService.getCurrentPlaylist())
                            && playlist.isAllowedIndex(itemIndex)) {
                        restart = true;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        restart = true;
                        audioCacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            // Deletes the row's cached file, either directly through the bound cache service or
            // through a DELETE intent.
            case MENU_GROUP_TRACK_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.path);
                            startService(delete);
                        } else {
                            audioCacheService.deleteFile(audioItem.path);
                        }
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu, pins or drops the share action, and keeps the refresh item only
     * when needRefreshAction is set. A refresh animation requested earlier is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem defaultMenuItem = menu.findItem(R.id.share);
            if (defaultMenuItem != null) {
                defaultMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (defaultMenuItem != null) {
                defaultMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                defaultMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * handled stays false for the shuffle entries, and for the repeat entries when there is no
     * playlist, so the superclass also receives those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so restoreListIndex
                // returns to it when the expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio609969");
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Share text prefers the service's track title, skipping the no_track placeholder,
            // plus the path when the item shows one. Without a service track it formats the
            // playlist's current item. An empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && title.equals(getString(R.string.no_track)) == false) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsPath()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + item2.path;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        shareText = getNowPlayingText(item2);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, and clears the
     * retained-instance flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    /**
     * Runs on every show of a managed dialog. For DIALOG_WAIT it starts the lookup that will fill
     * the info dialog; for DIALOG_TRACK_INFO it copies the stored fields into the inflated view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        switch (id) {
            case DIALOG_WAIT: {
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null) {
                    String path = trackItem.path;
                    // Streams go to StreamInfoTask unless isNewBadHtml rejects the path, in which
                    // case the dialog opens with empty stream info. Asset items are opened through
                    // AssetManager relative to the playlist folder. Everything else goes to
                    // RemoteInfoTask.
                    if (trackItem.source.isStream()) {
                        if (isNewBadHtml(path)) {
                            pendingTrackItem = trackItem;
                            ItemLoadCallback callback = new ItemLoadCallback(this, trackItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(path);
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        // Non-stream items always start a lookup, asset or remote, and
                        // Audio609969TrackInfoCallback receives its result.
                        TrackInfoCallback callback = new Audio609969TrackInfoCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = path;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder audio and path a.mp3 open audio/a.mp3; a null or
                                // empty folder leaves the path as it is.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new ShowItemRunnable(this, trackItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(path);
                        }
                    }
                } else {
                    // With no pending item, NoTrackInfoRunnable is posted instead.
                    if (handler != null) {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists. Each of the five
                // sections shows its heading, divider and text when the text is non-empty, and
                // hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row.
                        String trackTitle = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        }
                        textView.setText(trackTitle);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            // Without the description view the switch is left here, so the scroll
                            // position is not reapplied.
                            break;
                        }
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, once the new text has a
                            // height. trackInfoScrollY is 0 for a fresh dialog, or the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int checkedItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(checkedItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(checkedItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the stopped state refreshes an expandable playlist. An EXPANDED status
     * triggers another expansion, and SAVED triggers a load with the one-day limit; any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio609969_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DEFAULT_PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change handover; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state so the dialog can be rebuilt, plus the refresh-animation flags,
     * the expandable flag and the player title. A lookup in progress is saved as the pending item,
     * which makes onCreate skip the one-day limit. The dialog's scroll offset is read from the
     * live view at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding, so repeated starts do not stack
        // bindings.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // This intent is used only to bind; bindService creates the service if needed but does
            // not deliver the intent to onStartCommand.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, matching onStop, which unregisters it and
        // nulls it.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the binding completes; with no service it shows the reset state.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and drops cached views
     * so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio609969_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is unbound. Both flags are reset so onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Builds the screen in order: inflate the player controls from their ViewStub, wire the
     * buttons, set up the list, restore saved state, read a launch auto-play request, then obtain
     * the playlist. A non-expandable playlist comes straight from resources; an expandable one
     * arrives later from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609969_activity_title);

        ViewStub playerLayout = (ViewStub) findViewById(R.id.music_controls);
        if (playerLayout != null) {
            playerLayout.setLayoutResource(R.layout.music_controls);
            playerLayout.setInflatedId(View.NO_ID);
            // NO_ID leaves the inflated root with its own id from the layout. A failed inflate
            // hides the stub.
            if (playerLayout.inflate() == null) {
                playerLayout.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that content changes do not resize the view itself,
        // so row updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a lookup in progress was saved. It later keeps the playlist load from applying
        // the one-day limit.
        boolean startingTrackInfoAction = false;
        if (savedInstanceState != null) {
            boolean showingPrevious = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingPrevious;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = parcelable;
            if (parcelable != null) {
                startingTrackInfoAction = true;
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

            // The locals only carry the saved flags into the matching fields.
            boolean progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.progressPending = progressPending;
            boolean needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.needRefreshAction = needRefreshAction;
            boolean playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.playlistExpandable = playlistExpandable;

        }
        Intent intent = getIntent();
        // The launch auto-play request is read only on a fresh start, so a recreation does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is idle, decide here how the playlist is obtained. Expandable lists are
        // loaded asynchronously; other lists are built at once from the four resource arrays and
        // shown.
        if (!Audio609969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609969_track_types,
                    R.array.Audio609969_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: restoring with the info dialog open gives loadIfStale false and a max
                // age of 0, while a plain start gives 86,400,000.
                boolean loadIfStale = !startingTrackInfoAction ? !showingTrackInfo : false;
                long maxAgeMillis = loadIfStale ? DEFAULT_PLAYLIST_MAX_AGE : 0;
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio609969/playlist_16";
                builder = builder.withResources(this,
                        R.array.Audio609969_track_files,
                        R.array.Audio609969_track_titles,
                        R.array.Audio609969_track_descriptions,
                        R.array.Audio609969_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. Only the flags are set on a fresh start, and the refresh animation is
            // shown while it expands.
            if (savedInstanceState == null) {
                boolean playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio609969_track_types,
                        R.array.Audio609969_track_files);
                this.needRefreshAction = playlistExpandable;
                this.playlistExpandable = playlistExpandable;
            }
            if (Audio609969_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are placed into contentAdLayout now, and again on each delayed-load callback.
        AdManager.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once. onPrepareDialog fills it on every show, and removeDialog
     * forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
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
            }
            break;
            case DIALOG_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the lookup and removes the dialog, so the next
                // request builds a fresh one. With no task in flight, cancelling does nothing
                // extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Loads ads into the content layout again when a delayed load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info lookup, drops the service reference and stops the blink before
     * the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        titleBlinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with this screen's modes, sync it to the service, redraw the rows and refresh the
     * indicators. LOADED also saves the list back and resumes the pause blink. NOT_LOADED falls
     * back to expanding from resources, and an ERROR_EXPANDING status ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service counts as being on this list
                // when it holds none, or holds one with the old list's content. The flag can be
                // true only when audioService is non-null, so the later setPlaylist call has a
                // service.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getCurrentPlaylist();
                    isCurrentPlaylist = serviceList == null ||
                            serviceList.isSameContent(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded list as its current playlist. A null one leaves the
                // screen unchanged.
                Playlist loadedPlaylist = Audio609969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes come from preferences rather than the loaded file, so toggles made on
                    // this screen win.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes back the list with the modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from resources, which
                // also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getCurrentPlaylist();
                    isCurrentPlaylist = serviceList == null ||
                            serviceList.isSameContent(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609969_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio609969.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Background pass that reconciles AudioCacheService entries for this playlist with files on
     * storage and, when the audio service is known, with playback. It returns whether any entry
     * changed, and onPostExecute redraws the rows in that case unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Activity whose playlist and services the pass reads.
         */
        Audio609969 activity;

        @Override
        protected Boolean doInBackground(Void... VOID) {
            boolean changed = false;
            // Needs both the playlist and the bound cache service; otherwise the pass reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean isOnline = DeviceState.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameContent(activity.audioService.getCurrentPlaylist());
                    // When the service plays another list, currentItem is AudioItem.placeholder(),
                    // and isCurrentPlaylist being false keeps the current-item branches below from
                    // acting.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.placeholder();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each row, so onStop's cancel(true) ends the loop
                    // at the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.path;
                            boolean isCurrentItem = item.matches(currentItem);
                            boolean isInCache = activity.audioCacheService.isInCache(path);
                            if (isInCache) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // Retained entries lose the flag when their file is gone. With
                                // storage unavailable or no file key, the file counts as missing
                                // too.
                                if (cacheItem.retained) {
                                    boolean fileExists = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            String fileKey = cacheItem.fileKey;
                                            if (fileKey != null && fileKey.length() > 0) {
                                                String filepath = activity.audioCacheService.getFilePath(fileKey);
                                                File file = new File(filepath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setRetained(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // A non-retained DOWNLOADED entry becomes retained if its file
                                    // exists; otherwise its status is reset to NONE. Either way it
                                    // counts as a change.
                                    CacheItem.CacheState status = cacheItem.status;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                String fileKey = cacheItem.fileKey;
                                                if (fileKey != null && fileKey.length() > 0) {
                                                    String filepath = activity.audioCacheService.getFilePath(fileKey);
                                                    File file = new File(filepath);
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setRetained(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // A queued remote, non-stream item is downloaded again once the
                                // device is online. A PLAYING or STREAMING entry that is not the
                                // service's current item becomes STOPPED.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isStream()) {
                                        activity.audioCacheService.download(item.path, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and this counts as a change on every pass.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(path, status);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.path;
                            boolean isInCache = activity.audioCacheService.isInCache(path);
                            if (isInCache) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.retained) {
                                    boolean fileExists = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            String fileKey = cacheItem.fileKey;
                                            if (fileKey != null && fileKey.length() > 0) {
                                                String filepath = activity.audioCacheService.getFilePath(fileKey);
                                                File file = new File(filepath);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setRetained(path, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.status;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageAvailable) {
                                            if (activity.audioCacheService != null) {
                                                String fileKey = cacheItem.fileKey;
                                                if (fileKey != null && fileKey.length() > 0) {
                                                    String filepath = activity.audioCacheService.getFilePath(fileKey);
                                                    File file = new File(filepath);
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setRetained(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass. A cancelled task, or a pass with no change,
         * leaves the rows alone.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from AudioService and updates the player bar, which shows only
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events for another playlist are ignored
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the new title with the pause button and a zeroed time. Playing
                // resyncs the whole bar. Paused shows play and starts the blink. Stopped zeroes
                // the bar and blanks a real title. The rows are redrawn after any state.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                    }
                    break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A no_track text stays; any other title is blanked on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, a non-empty text is
                // blanked if a real title is already shown, keeping the bar as the Stopped case
                // left it.
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the two SetRingtoneService outcomes registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
}
