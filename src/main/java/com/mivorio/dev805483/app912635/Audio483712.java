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
import android.graphics.drawable.Drawable;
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
 * Displays track listing in a RecyclerView.
 */
public class Audio483712 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {

    /**
     * Registered with the LocalBroadcastManager in onStart for five playback actions and
     * unregistered in onStop. Every broadcast is dropped unless this activity's playlist is the
     * one the service holds, so playback of another list never moves this screen's seek bar, title
     * or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If not current playlist, ignore
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // The state extra carries a PlaybackState constant name; Enum.valueOf throws
                // IllegalArgumentException for a name that is not a constant and
                // NullPointerException when the extra is missing, so the sender must always
                // include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                // Preparing already shows the pause button and a zeroed seek bar before audio
                // starts; Paused starts the elapsed-time blinker; Playing refreshes the whole bar
                // through updatePlayerUi; Stopped zeroes the bar and blanks the title.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String titleText = audioService.getTitle();
                            setTrackTitle(titleText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText mirrors whatever setTrackTitle last showed, so comparing it
                        // with the no-track string keeps that placeholder in place instead of
                        // replacing it with an empty title when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears seekBar, and only updatePlayerUi or resetSeekBar look it up again,
                // so position broadcasts that arrive before that are ignored rather than failing.
                if (seekBar == null) {
                    return;
                }
                // The progress value and the bar's maximum (set from getDuration in
                // updatePlayerUi) both come from the service, so they share units; TimeFormatter
                // turns the same value into the elapsed text.
                int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                String position = TimeFormatter.format(seekPosition);
                setElapsedText(position);

            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // A missing or empty title falls back to the no-track string. A real title while
                // the service is stopped becomes empty instead, unless the placeholder is already
                // shown, which matches what the Stopped case above does.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);

            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                // An error broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Handles the answers to this activity's LOAD, EXPAND and SAVE requests. A loaded or expanded
     * list replaces this activity's playlist but keeps the shuffle and repeat modes read just
     * before the swap, so the manager's copy cannot change the modes the user picked.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update playlist for this activity
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager keeps its list in static state; null means it has nothing to offer,
                // and then this activity keeps its old list and the UI is not touched.
                Playlist playlistFromManager = Audio483712_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // inlineUpdatePlaylist may already pass the new list to the service, carrying
                    // over the service's current track and playback state; the samePlaylist branch
                    // below hands the same object over again.
                    inlineUpdatePlaylist(playlist);

                    // If list is displayed in UI, update it
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist for next time
                    savePlaylist();

                    // If samePlaylist, update service playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Each place in this class that hands a list to the service also sets
                        // startIndex to 0.
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // Swapping lists sends no state broadcast, so the Paused case of
                    // AudioServiceReceiver will not start the blinker; it is started here when the
                    // service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, the list is rebuilt from the resource
                // arrays instead, and the expanded result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update playlist for this activity
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist playlistFromManager = Audio483712_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    inlineUpdatePlaylist(playlist);

                    // If list is displayed in UI, update it
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If samePlaylist, update service playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the refresh spinner started by
                // expandPlaylist stops once expansion ends.
                hideRefreshAction();

            } else if ("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. It carries a PlaylistStatus constant
                // name; only ERROR_EXPANDING has an effect, stopping the refresh spinner, and
                // other statuses are ignored.
                String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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

    /**
     * Ids for the managed dialog API (showDialog, onCreateDialog, onPrepareDialog): DLG_TRACK_INFO
     * shows the collected fields, and DLG_GETTING_TRACK_INFO is a progress dialog whose
     * preparation starts the lookup.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request that was waiting for it.
     */
    private static final int REQ_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Maximum age passed when loading the saved playlist: 86,400,000 ms is 24 hours.
     */
    private static final long SAVE_AGE_MAX_MILLISECS = 86400000L;

    /**
     * Request codes for the storage permission request. They also identify the pending request
     * kind, which setRingtoneWithPermission and onRequestPermissionsResult map to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Context menu group ids tell onContextItemSelected which action was chosen; the item id
     * itself carries the row's position in the playlist.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int AUDIO_INFO_MENU_GROUP_ID = 6;
    private static final int PLAY_DOWNLOADED_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_ACTION_GROUP_ID = 12;
    private static final int DOWNLOAD_CANCEL_ACTION_GROUP_ID = 13;
    private static final int PLAY_STREAM_MENU_GROUP_ID = 14;
    private static final int PLAY_MENU_GROUP_ID = 15;
    private static final int PAUSE_ACTION_GROUP_ID = 16;
    private static final int STOP_ACTION_GROUP_ID = 17;
    private static final int FROM_START_ACTION_GROUP_ID = 18;
    private static final int DOWNLOAD_DELETE_ACTION_GROUP_ID = 19;

    /**
     * Keys in the named preferences file from getPrefs, holding the shuffle and repeat mode names
     * that getShuffleMode and getRepeatMode read before any other source.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * These three go to the activity's own getPreferences file instead: the first fully visible
     * row, the list's playback state name and its current index.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track info dialog,
     * the title and the refresh flags survive recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_REFRESHING = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Passed to AppUtils.getAppTitle when a share message would otherwise be empty.
     */
    int fallbackTitleRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's list. onServiceConnected may replace it with the service's own object when
     * both are the same playlist, and the manager's receivers replace it with the manager's list.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. The receivers compare it with the no-track placeholder,
     * and it is saved in the Bundle so the title comes back after recreation.
     */
    private String statusText;
    private AdLoader adHolder;

    // Settings
    private static boolean pendingFlag = true;
    /**
     * Remembered while a permission dialog or the write-settings screen is open; -1 in both means
     * nothing is pending, and each outcome (granted, refused, cancelled) resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int swatchColor;

    // Audio services
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;

    // State
    private Toast toast = null;
    /**
     * Starting colors until applyToolbarColors runs at the end of onCreate. accentColor tints the
     * control buttons, title and times; tintColor tints the shuffle and repeat icons in their off
     * state.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBindPending keeps onStart and playTrack from binding a second time while a bind is
     * outstanding; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheBound;

    /**
     * Feature switches checked both when the context menu and options menu are built and again
     * when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Set while the instance is retained across a configuration change and cleared in onPause.
     */
    private boolean retaining;
    /**
     * refreshing means the expansion spinner should show once the refresh menu item exists.
     * refreshPending, when set, asks refreshList or onServiceConnected to start track 0.
     * needsRefresh keeps the refresh item in the menu, and playlistExpandable marks a list that
     * comes from the manager.
     */
    private boolean refreshing;
    private boolean refreshPending;
    private boolean needsRefresh;
    private boolean playlistExpandable;

    /**
     * Views looked up lazily by the setters below; onStop clears titleText and seekBar so the next
     * start looks them up in the current layout.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView elapsedText;
    private TextView totalTimeText;

    /**
     * On each tick the blinker's Runnable shows or hides elapsedText and flips this flag, so a
     * paused track's time flashes; stopBlinking stops the timer and forces the text visible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. refreshList or
     * onServiceConnected uses it and resets it to -1, so it starts playback at most once.
     */
    private int autoPlayTrack = -1;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (elapsedText != null) {
                elapsedText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Text for the track info dialog: filled by showTrackInfo, written to the Bundle in
     * onSaveInstanceState and read back in onCreate, so an open dialog shows the same content
     * after recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being looked up, non-null only while a lookup runs. It is saved in the
     * Bundle, and a restored value makes onCreate load the saved playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live item whose URI equals this value gets the info dialog with
     * empty data instead of a new StreamInfoTask.
     */
    volatile String lastBadHtml;

    /**
     * True from showTrackInfo until the dialog's OK or cancel, and saved so onSaveInstanceState
     * knows to record the dialog's scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * One instance shared by every Audio483712; isParentReachable asks it about the "material"
     * value.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds share text for an item: the title, then album, artist and year joined by ", " inside
     * parentheses (each only if non-empty), then the URI when the item is shareable; without a
     * title, just the URI. Example: title "Song", no album, artist "Band", year "1999", not
     * shareable gives "Song (Band, 1999)", which is then passed through the listening_to format
     * string.
     */
    private String describeItem(AudioItem item) {
        String listening = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listening = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    listening += " (";

                    if (hasAlbum) {
                        listening += album;

                        if (hasArtist) {
                            listening += ", " + artist;
                        }

                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasArtist) {
                        listening += artist;

                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }

                    listening += ")";
                }

                // A space separates the URI from the description when both are present.
                if (item.isShareable()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }

                    listening += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listening = item.uri;
                }
            }
        }

        // Each path, including a null item, goes through the listening_to format string.
        listening = getString(R.string.listening_to, listening);

        return listening;
    }

    /**
     * Receives the AudioService object through ServiceBinder's reference. On connection it
     * refreshes the controls, then reconciles the playlists: a service with no list, or an empty
     * one, gets this list, while a service holding the same playlist makes this screen adopt the
     * service's object, so both share one current index and order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is null-checked below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // If current and waiting, fire up the blinker...
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If have a playlist, and not playing it, update it
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // An absent or empty service list is replaced by this one; a matching one is
                // adopted instead, and the adapter is pointed at it so rows show the service's
                // live state.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnPrepare(false);
                } else if (playlist.isSamePlaylist(sp)) {
                    playlist = sp;
                    audioService.startIndex = 0;
                    audioService.setPlayOnPrepare(false);

                    // Update list through adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }

                // A pending auto-play index takes precedence over refreshPending; both are
                // cleared, so a single connection starts at most one track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn after the list may have been replaced above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * As soon as the cache service connects, it selects its cache file and then merges in this
     * activity's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483712_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adHolder = null;
        }
    };

    /**
     * Shows the service's position once and re-posts itself on the seek bar every 1000 ms while
     * the service reports playing, so the chain ends on its own after a pause or stop. A position
     * of -1 shows 0:00, and ProgressBar clamps the -1 progress to the bottom of its range.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String sp = TimeFormatter.format(position);
                setElapsedText(sp);
            } else {
                seekBar.setProgress(position);
                setElapsedText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    /**
     * Stores the request first so the dialog callbacks and onRequestPermissionsResult can finish
     * it later. Without WRITE_EXTERNAL_STORAGE it shows an explanation and then asks, or asks
     * directly, and returns; the ringtone is then set from onRequestPermissionsResult. With the
     * permission it maps the request code to a RingtoneManager type right away, for example
     * REQUEST_ALARM (3) becomes TYPE_ALARM.
     */
    private void setRingtoneWithPermission(int requestCode, int whichTrack) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = whichTrack;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button asks for the permission; Cancel and backing out of
                        // the dialog both clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio483712.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Any request code other than the three ringtone codes does nothing here.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtone(whichTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtone(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtone(whichTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reached only when the permission was already held and the ringtone has been handled, so
        // nothing remains pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON list. onCreate passes 0 while a
     * track info dialog is shown or being fetched and SAVE_AGE_MAX_MILLISECS otherwise; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loader = new Intent("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.action.LOAD", null,
                this, Audio483712_PlaylistManager.class);
        String filename = "Audio483712_playlist.json";

        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loader);
    }

    /**
     * Receives lookup results. The in-progress markers are cleared at once, and the dialog work is
     * posted to the handler, which belongs to the thread that constructed the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    //noinspection deprecation
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    String nl = System.getProperty("line.separator");

                    // TrackInfo2.empty() is compared by identity, so only that shared instance
                    // counts as no data. With data, the description goes under the title after a
                    // blank line, and the stream statistics are built one per line: online status,
                    // current and unique listeners, peak, maximum and bitrate.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always set empty here, so onPrepareDialog hides
                    // those rows; the scroll position goes back to the top for each new result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    //noinspection deprecation
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value draw the plain shuffle icon in tintColor; SHUFFLE keeps the
     * current drawable and tints it with accentColor, so the accent color marks shuffle as on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b == null) {
            return;
        }

        switch (playlistMode) {
            case SEQUENTIAL:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which may be separate objects. The
     * service's list is only reshuffled when its order differs from this list's, so when both are
     * the same object it is shuffled once, not twice. The mode is then saved under
     * PLAYLIST_MODE_KEY, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !sp.isSameOrder(playlist)) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes to disk before returning.
                spe.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF draws the plain repeat icon in tintColor; ONE_TRACK draws the single-track icon and
     * ALL_TRACKS the plain icon, both tinted with accentColor to show repeat is on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView viewRepeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (viewRepeatMode == null) {
            return;
        }

        Drawable img;
        switch (mode) {
            case OFF:
                img = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                viewRepeatMode.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                img = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                viewRepeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                img = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                viewRepeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                viewRepeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                img = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                viewRepeatMode.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }

        viewRepeatMode.setImageDrawable(img);
    }

    /**
     * Repeat goes to the service through its setter and into this list's field, then is saved
     * under REPEAT_MODE_KEY, which getRepeatMode reads before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString(REPEAT_MODE_KEY, repeatMode.name());
                spe.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers leaving the dialog with back or an outside touch.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state only counts for this screen's playlist, so when the service plays
        // another list the play button stays visible. One of the two buttons is shown and the
        // other set to GONE.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks whether a file exists at the
     * path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false: after OK it opens the system write-settings screen for
     * this package, and onActivityResult resumes the remembered request if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int whichTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = whichTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, REQ_MANAGE_WRITE_SETTINGS);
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
     * Hands the new playlist to the audio service, carrying over the current track
     * and playback state when the service is playing an equivalent list.
     */
    private void inlineUpdatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.verifyState();
                // When the service's list does not match this screen's list but is the same
                // playlist as the new one, the new list takes over the service's current track:
                // the service's own index if it still points at the current item, otherwise the
                // current item's position in the new list, or failing that the position of its
                // URI.
                if (!sp.matches(playlist)) {
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist is left alone: the method returns
                        // without handing anything over.
                        return;
                    }
                    int index = sp.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a list and was
                // not left alone above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the one on screen.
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

    private void applyToolbarColors(int newTintColor) {
        // -1 means no color was given: the accent then comes from the toolbar theme's style when
        // one resolves, otherwise it keeps its previous value. tintColor starts as the accent and
        // is replaced by the style's color, with the accent as fallback, when a toolbar theme
        // exists.
        if (newTintColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getStyleColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
            }
        } else {
            accentColor = newTintColor;
        }
        tintColor = accentColor;
        int backgroundStyleRes = ThemeUtils.resolveStyleRes(this, R.attr.toolbar_theme);
        if (backgroundStyleRes != 0) {
            tintColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeStyle(this, backgroundStyleRes), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for TYPE_RINGTONE a phone radio; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its result
     * actions are the ones SetRingtoneReceiver is registered for.
     */
    private void setRingtone(int whichTrack, int ringtoneType) {
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(whichTrack) ? playlist.getItem(whichTrack) : null;

                if (selected != null) {
                    if (selected.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Moves the list's current index, then looks the item up through the adapter; when the adapter
     * returns null the method stops there, with the list index already moved. With a service it
     * hands over the list and starts the service's start action with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnPrepare(false);

            Intent startIntent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

            startService(startIntent);

            // Dropping the cached title view makes updatePlayerUi's title check pass, so it looks
            // the view up again and shows the new track's title.
            titleText = null;

            // When not bound yet, it binds with the same intent and onServiceConnected updates the
            // UI; otherwise the UI is updated right away.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setElapsedText(String text) {
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getAnalyticsEvent() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types, as setRingtone does.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resid);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view can't be found, so the receivers' placeholder
        // checks and the saved state see the latest title.
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Builds a list without resources but with the current modes, the same storage key as onCreate
     * and this class's name as its id, publishes it as the manager's current list, and asks the
     * manager to fill it from the four resource arrays and save the result. PLAYLIST_EXPANDED or
     * ERROR follows, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent loader = new Intent("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483712_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.storageKey = "Audio483712/playlist_122";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Playlist playlist = builder.build();

        Audio483712_PlaylistManager.setCurrentPlaylist(playlist);

        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483712_track_files);
        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483712_track_titles);
        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483712_track_descriptions);

        int tt_rid = R.array.Audio483712_track_types;
        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", tt_rid);

        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483712_playlist.json");
        loader.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loader);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps in the current list afterwards, then scrolls to
     * the saved row. With a service it may then start a track: the auto-play index if one is set,
     * or track 0 when refreshPending is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create an adapter the first time the list is refreshed
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio483712));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is active, or paused on a different
                // playlist, so a pause on this same list is kept; the auto-play request is dropped
                // in either case.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playback of the specified track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    // Start playback from the beginning.
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * A named file shared by every activity that uses this name, unlike the per-activity
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode comes first, defaulting to OFF when nothing is stored, so the list's mode
        // and the service default are consulted only if getPrefs returns null.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getDefaultShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by saveListPosition, 0 if none has been saved.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION (no row fully visible, for example an empty list) is stored as row 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, listIndex);
                if (playlist != null) {
                    // The list's playback state name and current index are saved with the row, in
                    // the same per-activity file.
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedText("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // Central guard for playback UI: true only with a service and a list that isSamePlaylist
        // as the service's list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 (Marshmallow) there is no runtime write-settings check, so access is
        // assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a
        // device without a cellular radio, counts as no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Before the menu item exists, refreshing records the request and onCreateOptionsMenu
        // expands the item later; once the item exists, refreshing is false.
        refreshing = (refreshMenuItem == null);
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Always looks the seek bar up again. For this screen's playlist it enables the bar, sets its
     * maximum to the duration, shows title, elapsed and total time (-1 shows 0:00), starts
     * progressUpdater while playing and installs the seek listener; otherwise it resets the bar,
     * buttons, times and title to the no-track state and stops the blinker.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown text only when the title view was dropped
                // (by playTrack or onStop) or the title is unset or the placeholder, so an error
                // message stays until one of those happens.
                if (titleText == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    String titleText = audioService.getTitle();
                    setTrackTitle(titleText);
                }
                int position = audioService.getPosition();
                String sp;
                if (position != -1) {
                    seekBar.setProgress(position);
                    sp = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    sp = "0:00";
                }
                setElapsedText(sp);
                int dur = audioService.getDuration();
                sp = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
                setTotalTimeText(sp);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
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
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek: the receivers' setProgress calls arrive with fromUser
                    // false. The elapsed text follows the drag even when the service plays another
                    // list, but the service only seeks for this list.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String sp = TimeFormatter.format(progress);
                        setElapsedText(sp);
                    }
                }
            });

            // Passed through updatePlayPauseButtons, which also requires this list to be the
            // current one.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setElapsedText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so this list is published as the manager's current
     * one before SAVE starts.
     */
    private void savePlaylist() {
        Intent saver = new Intent("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.action.SAVE", null,
                this, Audio483712_PlaylistManager.class);
        saver.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483712_playlist.json");

        Audio483712_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saver);
    }

    private void stopBlinking() {
        // Does nothing before elapsedText has been looked up; otherwise it stops the timer and
        // leaves the text visible whichever phase the blink was in.
        if (blinker == null || elapsedText == null) {
            return;
        }
        blinker.stop();
        elapsedText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483712");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the row position, which onContextItemSelected reads back as the
        // track index, and the group id picks the action. The ringtone entry appears only on
        // devices with telephony, matching setRingtone's own check.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_INFO_MENU_GROUP_ID, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU_GROUP_ID, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP_ID, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_MENU_GROUP_ID, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483712_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access was granted, the remembered request
        // resumes and may still need storage permission; otherwise it is dropped.
        if (requestCode == REQ_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop go to the service as start-service intents; previous and next only
        // go to the service when it plays this list.
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this list and starts at its current index, 0 with no list, even
                // if the service was playing another list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getStartAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                startService(startIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483712");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // When the service plays this list, previous goes to the service; otherwise only the
            // list's current index moves and rows redraw, with no playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);

            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; INVALID_POSITION, like an
        // unknown group, is passed to the superclass so items from other menus are handled there.
        int index = item.getItemId();

        if (index != AdapterView.INVALID_POSITION) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; if it is missing, the request is
                        // remembered and the system screen opened, and onActivityResult continues
                        // with setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, index);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        AudioItem selected = null;

                        if (playlist != null) {
                            selected = playlist.getItem(index);
                            if (selected != null) {
                                String subject;
                                String msgBody = describeItem(selected);

                                // If describeItem produced an empty string, the message mentions
                                // the app title instead.
                                if (msgBody.length() == 0) {
                                    subject = getString(R.string.listening_to,
                                            AppUtils.getAppTitle(this, fallbackTitleRes));
                                    msgBody = subject;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msgBody);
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
                    break;
                case AUDIO_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Only marks the item and shows the progress dialog; onPrepareDialog
                            // starts the actual lookup for it.
                            gettingTrackInfo = selected;
                            //noinspection deprecation
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case PLAY_STREAM_MENU_GROUP_ID:
                case PLAY_MENU_GROUP_ID:
                    playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483712");
                    break;
                case PLAY_DOWNLOADED_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        // Downloads a non-live item and plays it afterwards. A PendingIntent to
                        // AudioService's PLAY action, carrying the index, playlist id, manager
                        // prefix, title and a second PendingIntent that reloads the saved
                        // playlist, goes to the cache service as the action to run when done:
                        // directly when bound, otherwise inside a DOWNLOAD intent.
                        if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                            // Fresh request codes from IdGenerator keep the PendingIntents apart:
                            // with flags 0, an existing PendingIntent with an equal intent and
                            // request code would be returned with its old extras, because extras
                            // are not part of that comparison.
                            int playRequestCode = IdGenerator.nextId();
                            Playlist pl = playlist;
                            String title = selected.title;

                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", pl.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio483712_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio483712_PlaylistManager.createLoadIntent(
                                    this, "Audio483712_playlist.json");
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, playRequestCode,
                                    playIntent, 0);

                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(selected.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio483712");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_ACTION_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable()) {
                            // Live streams are never queued for download.
                            if (!selected.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(selected.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_CANCEL_ACTION_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case DOWNLOAD_DELETE_ACTION_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // The bound cache service deletes directly; otherwise a DELETE intent
                            // starts it.
                            if (cacheService != null) {
                                cacheService.deleteFile(selected.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case PAUSE_ACTION_GROUP_ID: {
                    boolean pause = false;

                    // Pause and stop act only when the chosen row is the one the service is
                    // playing from this list; for any other row nothing is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isPlayingIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setPlayOnPrepare(false);

                                pause = true;
                            }
                        }
                    }

                    if (pause) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case STOP_ACTION_GROUP_ID: {
                    boolean stop = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isPlayingIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setPlayOnPrepare(false);

                                stop = true;
                            }
                        }
                    }

                    if (stop) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case FROM_START_ACTION_GROUP_ID: {
                    boolean rewind = false;

                    // The playing row seeks to 0 and resets its stored progress; any other row
                    // only resets stored progress, which needs the cache service. Rows redraw when
                    // something was reset.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnPrepare(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String uri = playlist.getUri(index);
                                cacheService.setProgress2(uri, 0);
                            }

                            rewind = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress2(uri, 0);
                            rewind = true;
                        }

                        if (rewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            } // switch groupID
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483712_activity_title);

        // The controls stub is inflated with NO_ID, so the inflated view keeps the id from its own
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View music = stub.inflate();
            if (music == null) {    // View didn't inflate, so shouldn't be visible
                stub.setVisibility(View.GONE);
            }
        }

        // Onclick listeners are set in code instead of in layout XML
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        boolean trackInfoReloading = false;

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Handle saved state
        if (savedState != null) {
            boolean bval = savedState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = bval;

            lastBadHtml = savedState.getString(KEY_LAST_BAD_HTML);

            gettingTrackInfo = (AudioItem) savedState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                trackInfoReloading = true;
            }

            trackInfoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedState.getBoolean(KEY_REFRESHING);
            needsRefresh = savedState.getBoolean(KEY_NEEDS_REFRESH);
            playlistExpandable = savedState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on first creation, so a recreated activity does not start the
        // track again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // only the flags are set here. Otherwise an expandable list is loaded from the saved file,
        // and a fixed list is built directly from the resource arrays and shown.
        if (!Audio483712_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483712_track_types, R.array.Audio483712_track_files);

            if (playlistExpandable) {
                // If list needs refresh, no list menu item is shown until after
                // expanding is complete.
                needsRefresh = true;

                // Passes 0 instead of the 24-hour limit while a track info dialog is showing or
                // being fetched.
                boolean checkSaveAge = !showingTrackInfo && !trackInfoReloading;
                loadPlaylist(checkSaveAge ? SAVE_AGE_MAX_MILLISECS : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.storageKey = "Audio483712/playlist_122";

                builder = builder.withResources(this, R.array.Audio483712_track_files,
                        R.array.Audio483712_track_titles, R.array.Audio483712_track_descriptions,
                        R.array.Audio483712_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedState == null) {
                needsRefresh = Playlist.isExpandable(this, R.array.Audio483712_track_types, R.array.Audio483712_track_files);
                playlistExpandable = needsRefresh;
            }

            // Show refresh icon if expanding
            if (Audio483712_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog builds it again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // noinspection deprecation
                            removeDialog(DLG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. Keeping a reference lets
        // showRefreshAction expand it, and a refresh started before the menu existed is shown now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // result false passes the item on to the superclass; the two shuffle entries set the mode
        // and still return false.
        boolean result = true;
        switch (id) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, because refreshList scrolls back
                // to it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483712");
                break;
            case R.id.share: {
                String listening = "";

                // Prefers the service's track: its title unless it is the placeholder, plus its
                // URI when shareable. Without a track it describes the list's current item, and
                // with nothing at all it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isShareable()) {
                            if (listening.length() > 0) {
                                listening += " ";
                            }
                            listening += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getItem();
                    listening = describeItem(item2);
                }

                if (listening.length() == 0) {
                    String subject = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, fallbackTitleRes));
                    listening = subject;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                sendIntent.setType("text/plain");

                startActivity(sendIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false; // ... to fall through to the superclass
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row, playback state and index each time the activity leaves the
        // foreground.
        saveListPosition();

        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. Track info fills each section and hides its
        // heading, line and text when the field is empty. The progress dialog starts the lookup:
        // StreamInfoTask for live items (unless the URI equals lastBadHtml), AssetInfoTask for
        // assets, RemoteInfoTask otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after the new text is laid out;
                                // scrolling before layout would be clamped to the old content
                                // height.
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
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DLG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackInfo = item;
                            StreamInfoTask.DownloadListener2 listener = new Audio483712$TrackInfoDownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    gettingTrackInfo = item;
                    TrackInfoListener listener = new Audio483712$TrackInfoLoadListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example folder "audio" and uri "a.mp3" open "audio/a.mp3" from
                            // the assets.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor info = getAssets().openFd(filename);
                            assetTask.execute(info);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio483712$TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                } else if (handler != null) {
                    // With no item to look up, Audio483712$UnableToGetInfoToast is posted to the
                    // handler.
                    handler.post(new Audio483712$UnableToGetInfoToast(this));
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries follow changes made with
        // the shuffle and repeat icons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub = null;

        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                MenuItem sm = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sm != null) {
                    sm.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem sm = sub.findItem(itemToCheck);
                if (sm != null) {
                    sm.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // A ringtone request completes only when the first result is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's last status is read on return from the background:
        // EXPANDED runs the expansion again, SAVED reloads the file with the 24-hour limit, and
        // other states leave the list as it is.
        if (playlistExpandable) {
            AdManager.resumeAds();

            PlaylistStatus loadStatus = Audio483712_PlaylistManager.readStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(SAVE_AGE_MAX_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The dialog state saved here is read back in onCreate; the scroll offset is taken from
        // the live scroll view only while the dialog is showing.
        if (gettingTrackInfo != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(KEY_REFRESHING, refreshing);
        state.putBoolean(KEY_NEEDS_REFRESH, needsRefresh);
        state.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService with a START intent unless already bound or binding;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so repeated starts never
        // register a receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from the current service state; with no service yet they show the
        // no-track state.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Make sure to save playlist when stopping, unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio483712_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bound, and clears both bind flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Receivers are unregistered and cleared in step with their registration in onStart.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks these views up again.
        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // color -1 means no swatch, and the controls' background stays as it is; the text color
        // still goes to applyToolbarColors, where -1 means to use theme colors.
        if (color != -1) {
            swatchColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache status of every playlist item in line with the files on storage
     * and with the audio service's current playback.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio483712 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread and reads the activity's fields directly. With a service,
            // each cached item's downloaded flag is cleared when its file is gone or storage is
            // unavailable, a DOWNLOADED status becomes the flag or is reset to NONE, and queued
            // items download when allowed. PLAYING or STREAMING on a non-current item becomes
            // STOPPED, and the current item gets STREAMING, PLAYING or PAUSED from the service.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageAvailable = CacheConditions.isStorageAvailable();
                boolean downloadAllowed = CacheConditions.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(), and
                    // isCurrent is never used because each check below also requires samePlaylist.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cached.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cached.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.Status.STREAMING;
                                    } else {
                                        playState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run: a downloaded flag whose file is
                    // missing is cleared, and a DOWNLOADED status becomes the flag or NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cached.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The steps the track-info classes (Audio483712$TrackInfoLoadListener...) take around filling
    // the fields.

    static void showTrackInfo(Audio483712 owner, AudioItem item, TrackInfo2 info) {
        // Entry point for the track info listener classes; the instance method clears the lookup
        // markers and posts the dialog to the handler.
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void dismissLoadingDialog(Audio483712 owner) {
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void refreshTrackInfoFields(Audio483712 owner) {
        owner.removeDialog(DLG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void clearTrackInfoFields(Audio483712 owner) {
        owner.trackInfoScrollY = 0;
    }
}
