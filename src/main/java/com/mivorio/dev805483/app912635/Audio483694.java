/*
 * Activity that shows one fixed playlist of audio tracks, drives AudioService through a bound
 * connection and intents, and opens per-track info dialogs. The playlist is either built directly
 * from resource arrays or comes from Audio483694_PlaylistManager, which loads, expands and saves
 * it and answers with local broadcasts handled by PlaylistManagerReceiver. Playback state reaches
 * the screen through AudioServiceReceiver and a once-a-second progress poll. Track info is fetched
 * by a task started when dialog 3 is prepared, and the listener and runnable classes show it in
 * dialog 2. Context menu actions set sounds after permission checks, or hand downloads to
 * AudioCacheService.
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
 * One instance serves as click listener for the controls, item and context menu listener for
 * PlaylistAdapter, and ad listener, so all these callbacks run against the same fields.
 */
public class Audio483694 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        AdEvents.AdLoadListener, AdEvents.AdStateListener {

    private static boolean firstRun = true;

    /**
     * Shared by all instances. isParentReachable asks it whether the current theme is the material
     * one.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Last background color from onToolbarSwatchReady, which also paints it on the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF (223 of 255). It stays in use until a theme or swatch color
     * replaces it.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Used for the shuffle and repeat indicators in their off state. applyThemeColors recomputes
     * it from the toolbar theme, or copies primaryColor when there is no toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * saveListPosition and restoreListPosition read and scroll this manager, so onCreate must set
     * it before any refresh of the track list.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * These four flags are not changed in this class. They decide which context menu entries
     * appear and whether a selected entry is acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share entry stays in the options menu as an always-shown icon or is
     * removed from it.
     */
    private boolean showShareAction = true;
    /**
     * Set when a configuration-change instance is retained, and cleared again by the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the manager builds the playlist from the resource arrays instead of onCreate
     * building it directly. It is saved across recreation and controls the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu. It is saved in the instance state so a
     * recreated menu keeps or drops the entry the same way.
     */
    private boolean needRefreshAction;
    /**
     * True when a spinner is owed but the refresh menu item does not exist yet. It is saved, so a
     * spinner running before recreation starts again in onCreateOptionsMenu.
     */
    private boolean refreshInProgress;

    /**
     * Created lazily by showToast and reused for every short message.
     */
    private Toast toast = null;

    /**
     * The activity's own playlist. It can be replaced by the service's instance or the manager's,
     * so the code compares playlists with isSameAs rather than by reference.
     */
    private Playlist playlist;
    /**
     * Each receiver field is non-null only between onStart and onStop, while that receiver is
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate before onStart uses it, and all three receivers are registered with it, so
     * only broadcasts sent inside this app through the same manager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True from onServiceConnected until the unbind in onStop or a disconnect. bindRequested
     * covers the time between the bind call and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Null unless the cache connection has connected. Each cache action checks it and, when it is
     * null, starts AudioCacheService with an intent, or skips the action.
     */
    private AudioCacheService audioCacheService;
    private AdLoader cacheRequest;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Fields shown by dialog 2. They are filled by fillTrackInfo or by the listener and runnable
     * classes, read in onPrepareDialog, and saved in the instance state. infoGenre fills the
     * section headed genre, and infoComment holds the stream status lines.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is saved while dialog 2 shows and applied by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the next preparation of dialog 3 fetches. The context menu sets it before
     * showDialog(3), and it is cleared when a lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    // task that gets the track info for the track info dialog
    TrackInfoTask trackInfoTask;

    /**
     * Declared volatile, so a value written on any thread is visible to the next read. isNewHtml
     * skips a stream fetch when an item's uri equals it, and it is saved as LastBad7Html.
     */
    volatile String trackInfoError;

    /**
     * True while dialog 2 is meant to be showing. Its OK button or cancel clears it, and it is
     * saved as ShowingTrackInfo.
     */
    boolean infoRequested;

    /**
     * Passed to AppUtils.getAppLabel for the fallback share text. It keeps the value -1 in this
     * class.
     */
    int listeningSource = -1;

    /**
     * Both fields stay -1 while no sound request is pending. They are always set and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text set on the track title. Broadcasts compare it with the no-track string, and it is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Toggled by each blink tick. When true, the next tick makes the time view visible.
     */
    private boolean titleBlinkOn = false;
    /**
     * The views are looked up lazily. trackTitleView and seekBar are also cleared in onStop, and
     * playTrack clears trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed.
     * showRefreshSpinner then defers the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;

    // our handler runs on the UI thread
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate. It stays -1 if no display is found.
     */
    private int lastRotation = -1;

    // true to start playing the first track once the playlist is ready
    private boolean shouldAutoPlay;

    // -1 when no track is pending autoplay
    private int pendingAutoPlayTrack = -1;

    /**
     * Group ids of the context menu entries, matched by onContextItemSelected. The item id of each
     * entry carries the track position.
     */
    private static final int CONTEXTMENU_GROUPID_TRACKINFO = 6;

    private static final int CONTEXTMENU_GROUPID_RINGTONE = 1;

    private static final int CONTEXTMENU_GROUPID_NOTIFICATIONSOUND = 2;

    private static final int CONTEXTMENU_GROUPID_ALARMSOUND = 3;

    private static final int CONTEXTMENU_GROUPID_SHARE = 4;

    /**
     * Connection used both by the bind in onStart and by playTrack. On connect it adopts or
     * supplies the playlist and may start a pending auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the ServiceBinder of this app's service, or the cast throws
            // ClassCastException.
            ServiceBinder b = (ServiceBinder) binder;
            // audioService can still be null after this line. Every use below checks it.
            audioService = (AudioService) b.serviceReference.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service was doing when the connection came up.
            updateSeekBar();

            // if there is already a track playing and we're still paused,
            // start the timer
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciliation needs both a playlist and a service. Without them, only the mode
            // icons are refreshed below.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                // When the service holds a non-empty list that is a different playlist, neither
                // side is changed and the service keeps its list.
                if (currentList != null && currentList.size() != 0) {
                    // Same playlist: the activity adopts the service's instance so both refer to
                    // one object. The adapter is switched to that instance too.
                    if (playlist.isSameAs(currentList)) {
                        // it's the same playlist, so use the service's
                        playlist = currentList;
                        // Retries and auto-resume are reset whenever the activity hands the
                        // service a playlist or a command, as in playTrack and the receivers.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        // update the adapter with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // the service has no playlist, so use ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent takes precedence over plain auto-play.
                // Both flags are cleared so a later reconnect does not start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    // perform auto-play only if it has been requested
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // Runs even without a playlist, because getShuffleMode and getRepeatMode fall back to
            // the stored settings or the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at one file and then asked to load and merge a
     * second file named after this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483694_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick toggles the current time view between visible and invisible while playback is
     * paused. startTitleBlink starts it, and stopTitleBlink and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // toggle the visibility of the current time text
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Posted on the seek bar. Each run reads the position from the service and reposts itself
     * after one second, only while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is available. The bar gets -1 and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost sits inside both null checks, so a missing service or seek bar
                    // ends the polling loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio483694.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A single Toast is reused, so quick messages replace its text instead of queuing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through setCurrentPlaylist before the SAVE intent starts the
        // service.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.action.SAVE", null,
                this, Audio483694_PlaylistManager.class);
        // The same file name is used by loadPlaylist, expandPlaylist and the load intent built by
        // the download-and-play action.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483694_playlist.json");
        Audio483694_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, and then
     * consumes any pending auto-play request.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            // Without the list view nothing happens, and both auto-play fields stay set for a
            // later call.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once. Later calls only give it the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio483694));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restored after the adapter change, so the saved row applies to the list that was just
        // bound.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean currentListIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !currentListIsPlaying). A paused service only gets restarted when it is paused
                // on some other list.
                if (audioService.isStopped() || audioService.isPaused() && !currentListIsPlaying) {
                    playTrack(pendingAutoPlayTrack);
                }
                // The pending track is consumed even when it was not played, so a later refresh
                // does not try it again.
                pendingAutoPlayTrack = -1;
            } else {
                // With no pending track and no auto-play request, the method ends here.
                if (!shouldAutoPlay) {
                    return;
                }
                // perform auto-play only if this playlist is not already playing
                // (otherwise it will start again at 0 when the orientation changes)
                boolean currentListIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentListIsPlaying) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so one request plays at most once. When the playlist or
            // the service is missing, both auto-play fields stay set for onServiceConnected.
            shouldAutoPlay = false;
        }
    }

    /**
     * A preferences file shared by name, where the shuffle and repeat modes are stored. The list
     * position uses the activity's own preferences instead.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored setting comes first, then the playlist's mode, then the service's mode, and
     * SEQUENTIAL when none of them exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the icon,
     * stores the mode under PLAYLIST_MODE, and shows the toast text when one is given.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsMatch = false;
                if (playlist != null) {
                    // When both references are one instance, it was already shuffled above, so it
                    // is not shuffled a second time.
                    playlistsMatch = audioServicePlaylist.isSameInstance(playlist);
                }
                if (!playlistsMatch) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, so the stored mode is in place
                // for the next getShuffleMode call.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable and the secondary color. SHUFFLE keeps the current
     * drawable and uses the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = secondaryColor;
                    break;

                case SHUFFLE:
                    filterColor = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns null only when getSettings() returns null. Otherwise a missing key falls back to
     * SEQUENTIAL, so the fallback chain in getShuffleMode is reached only in that case.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String storedMode = settings.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode
                // constant.
                mode = Playlist.ShuffleMode.valueOf(storedMode);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Unlike the shuffle mode, the repeat mode reaches the service through setRepeatMode rather
     * than through the service's playlist.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * ONE_TRACK gets its own drawable. OFF and ALL_TRACKS share one drawable and differ only by
     * color, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int filterColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns null only when getSettings() returns null. A missing key gives OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String storedMode = settings.getString("REPEAT_MODE", null);
            if (storedMode != null) {
                // valueOf throws IllegalArgumentException if the stored text names no RepeatMode
                // constant.
                mode = Playlist.RepeatMode.valueOf(storedMode);
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Called after connection and playlist changes, so both indicators match the effective modes
     * from getShuffleMode and getRepeatMode.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The current index is updated even when there is no item or no service. The list selection
     * therefore moves even if nothing plays.
     */
    private void playTrack(int index) {
        // always update the current track index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // recyclerView must already exist, because the item is read through its adapter rather
        // than from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // bail if there's no item or no service
        if (null == item || audioService == null) {
            return;
        }

        // update the service with the current list since it might have changed
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // The play action name comes from the service itself, and the index travels as
        // TRACK_INDEX.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        // startService is used even when not bound, so the play command reaches the service
        // whether or not the connection exists yet.
        startService(intent);

        // reset trackTitleView so updateSeekBar will get the name of the new track
        trackTitleView = null;

        // When not bound yet, the same play intent is used to bind. updateSeekBar then runs from
        // onServiceConnected instead of here.
        if (!serviceBound) {
            // start the initialization if it hasn't started already
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // Already bound: the controls are refreshed now for the new track.
        updateSeekBar();
    }

    /**
     * Fills the dialog 2 fields for a live stream item. Artist, album and genre are always
     * blanked, and the comment section gets the stream status lines, or is empty without info.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String trackShoutcast;
        // TrackInfo2.empty() is compared by reference, so only that exact instance, or null,
        // selects the title-only branch.
        if (info != null && info != TrackInfo2.empty()) {
            String crlf = System.getProperty("line.separator");
            // getStreamTitle must not return null here, since its length is read. Example: item
            // title "Radio" with stream title "News" gives "Radio", two line separators, then
            // "News".
            if (info.getStreamTitle().length() > 0) {
                infoTitle = item.title + crlf + crlf + info.getStreamTitle();
            } else {
                infoTitle = item.title;
            }
            // A non-zero status selects the online text. Zero selects offline.
            String status = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            // Builds five lines joined by the platform line separator: status, current/unique
            // listeners, peak, max and bitrate.
            trackShoutcast = status + crlf
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            trackShoutcast = "";
        }
        infoComment = trackShoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoDescription = item.description;
    }

    /**
     * Clears the task and pending item first. The dialogs are then swapped on the handler, so the
     * progress dialog is removed before the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    infoRequested = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stream listener (Audio483694$TrackInfoDownloadListener) hands its result, or the empty info after a failure, to
     * showTrackInfo.
     */
    static void showTrackInfo(Audio483694 activity, AudioItem item, TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * The listeners clear the finished fetch at once, so onDestroy does not cancel a finished
     * task.
     */
    static void endTrackInfoLookup(Audio483694 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Once the fields are filled, the dialog opens at the top for the new track.
     */
    static void resetTrackInfoScroll(Audio483694 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * No item is waiting any more, so a later save does not store the fetch as pending.
     */
    static void clearPendingTrackInfoItem(Audio483694 activity) {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * True when the uri is non-null and differs from trackInfoError. A null trackInfoError counts
     * as different, so every stream is fetched until an error is stored.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(trackInfoError);
    }

    /**
     * Worked example: title "Intro" with album "Live" and no artist or year gives "Intro (Live)".
     * Artist, album and year are joined with ", " in that order. A web item then gets " " plus its
     * uri appended. With an empty title, the uri alone is used.
     */
    private String getListeningToText(AudioItem item) {
        String currentTrack = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);
                // Example with artist "Ann", no album and year "1999": title "Song" becomes "Song
                // (Ann, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    String details = trackTitle + " (";
                    if (haveArtist) {
                        details += trackArtist;
                        if (haveAlbum) {
                            details += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            details += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        details += trackAlbum;
                        if (haveYear) {
                            details += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        details += trackYear;
                    }
                    trackTitle = details + ")";
                }

                if (item.isWebUrl()) {
                    currentTrack = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    currentTrack = trackTitle;
                }
            } else {
                // With no title and no uri, currentTrack stays "", so listening_to is formatted
                // with an empty value.
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    currentTrack = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * False without the cache service or a file name. Otherwise it checks for a file at the path
     * the cache service reports for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The value is in milliseconds, like the positions and durations that come from the service.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Called after the manager supplies a new playlist, so the service and the new list agree on
     * the current track and the player state.
     */
    private void syncServicePlaylist(Playlist managedPlaylist) {
        if (audioService != null && managedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkConsistency();

                // isEqualTo compares with the activity's own field. A match skips the index
                // carry-over but still copies the player state below.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // When the service holds some other list, nothing is changed, including the
                    // setPlaylist call at the end.
                    if (!audioServicePlaylist.isSameAs(managedPlaylist)) {
                        return;
                    }
                    // Carries the playing position over to the managed playlist. It first trusts
                    // the service's own index, then looks the current item up by item, then by
                    // uri. The managed index is only moved when the result is a valid index, so -1
                    // leaves it unchanged.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: the service index is 4, but item 4 of its list is not the current
                    // item, so the current item is looked up in the managed list instead.
                    if (trackIndex == -1
                            || !AudioItem.isSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // try to find the current track either by item or by uri
                            trackIndex = managedPlaylist.indexOf(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = managedPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (managedPlaylist.isValidIndex(trackIndex)) {
                        managedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's state is copied onto the managed list, so the list shows what the
                // service is doing.
                managedPlaylist.playerState = audioService.getState();
            }
            // The service adopts the managed list. This also runs when the service had no playlist
            // at all.
            audioService.setPlaylist(managedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The request code and track index are kept in fields because the choice comes back later,
     * through onActivityResult with code 50. Every refusal or cancel clears both fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        // Only the positive button opens settings. Any other button value counts as a refusal.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data makes the settings screen open for this app's own
                        // write-settings entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The same number is used
     * as the permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the system says one should be shown. Its OK
            // button then makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the value set at the top
                                        // of the method, so the result arrives with the same code.
                                        ActivityCompat.requestPermissions(Audio483694.this,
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
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system prompt appears directly, and its answer comes
                // back to onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending fields are
            // cleared.
            switch (requestCode) {
                case 1: // ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. Cancelling the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code is the one passed in requestStoragePermission, and pendingTrackIndex supplies
        // the track that was chosen then.
        switch (requestCode) {
            case 1: // ringtone
                // Only the first result is checked, since exactly one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 (API 23) there is no runtime write-settings grant, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
        // device without phone support.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports a different state and fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The checks run in this order: storage, playlist, item, live stream, telephony. Each failure
     * shows a toast and returns before the service is started.
     */
    private void setAsSound(int index, int type) {
        // make sure we can access external storage
        if (!isExternalStorageMounted()) {
            // The toast names the sound type, so type must be one of the three values that
            // getSoundTypeName accepts.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // make sure we have a current playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // and make sure we can get the selected item
        AudioItem selectedItem = null;
        // An out-of-range index leaves selectedItem null, which leads to the item error below.
        if (playlist.isValidIndex(index)) {
            selectedItem = playlist.getItem(index);
        }
        if (null == selectedItem) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // make sure the selected item is not a live stream
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony. Notification and alarm sounds are still allowed without
        // it.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // have the SetRingtoneService set the ringtone/notification/alarm
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service does the file work. It receives the item, the playlist's audio folder and
        // the sound type.
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiving broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the five service actions registered in onStart, updating the title, the buttons,
         * the seek bar and the blink state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while this activity's playlist is not the one the service
            // holds, including errors and position updates.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if it names no PlaybackState. Senders must always
                // include a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing already shows the pause button and a zero position, before the
                        // Playing broadcast arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // hide play, show pause
                        updatePlayPauseVisibility(true);

                        // make sure the timer is not running
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // no track is loaded, so reset seekbar and time
                        resetSeekBar();

                        // hide pause, show play
                        updatePlayPauseVisibility(false);

                        // make sure the timer is not running
                        stopTitleBlink();

                        // only show a blank track title if we were already showing a track name;
                        // if it's "No track", leave it at that
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // adjust the seekbar and times
                        updateSeekBar();

                        // hide play, show pause
                        updatePlayPauseVisibility(true);

                        // make sure the timer is not running
                        stopTitleBlink();
                        break;
                    case Paused:
                        // hide pause, show play
                        updatePlayPauseVisibility(false);
                        // show the blinking time
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // update the list so the check mark is placed next to the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts set the bar and the time text directly. The progress poll
                // does the same while playing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "No track". A real title that arrives while the service is
                // stopped is blanked, unless the title currently shown is already "No track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // if we're stopped and the string isn't just "No track",
                    // then leave the title blank
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // The error text replaces the title, so statusText then holds it as well.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receiving broadcasts from SetRingtoneService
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

    /**
     * Receiving messages from broadcasts sent by Audio483694_PlaylistManager service
     * */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old playlist. It is true when the service
                // exists and either holds no playlist or already holds this one.
                boolean serviceCanPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceCanPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static getter. The broadcast
                // itself carries no playlist.
                Playlist managedPlaylist = Audio483694_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    // The repeat and shuffle modes read before the swap override whatever modes
                    // the loaded playlist carried.
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the list of tracks
                    refreshTrackList();

                    // update the shuffle and repeat icons
                    updateModeIcons();

                    // save the playlist back to a file
                    savePlaylist();

                    // audioService is non-null here because serviceCanPlay is false whenever the
                    // service is null.
                    if (serviceCanPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // update the seekbar, time(s), and play/pause visibility
                    updateSeekBar();
                    // A paused service on this list gets the blinking time again after the swap.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here and the seek bar
                // is not refreshed.
                boolean serviceCanPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceCanPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio483694_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the list of tracks
                    refreshTrackList();

                    // update the shuffle and repeat icons
                    updateModeIcons();

                    if (serviceCanPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hidden even when the manager returned no playlist, so the spinner cannot stay on
                // after an expansion.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                    // A missing extra is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // An expansion failure is the only error that stops the spinner. Other
                            // statuses leave it running.
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and the list, restores the saved track info and title state, then either
     * starts a playlist load or builds the playlist at once, and last applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483694_activity_title);

        // The controls come from a ViewStub, so they exist only after inflate. Every later lookup
        // of the play, pause and time views depends on this step.
        ViewStub audioControlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlViewStub != null) {
            // set the layout and ensure findViewById will work on the included view
            audioControlViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, so later lookups by
            // that id find the inflated controls.
            audioControlViewStub.setInflatedId(View.NO_ID);

            // inflate the view stub from code
            if (audioControlViewStub.inflate() == null) {
                // With no inflated view, the stub is hidden and the control lookups below return
                // null.
                audioControlViewStub.setVisibility(View.GONE);
            }
        }

        // The play, pause, prev, next and both indicator buttons all route to onClick, which
        // switches on the view id.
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
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the list that changes in its items do not change the list's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true if the track info dialog is showing or its info is being fetched
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the dialog was showing or an item was still waiting
            // for its info. It selects a max age of 0 for the playlist load.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // infoRequested takes the saved flag before a waiting item can widen trackInfoPending,
            // so only trackInfoPending counts a waiting item.
            infoRequested = trackInfoPending;
            // The key must match the one written in onSaveInstanceState.
            trackInfoError = savedInstanceState.getString("LastBad7Html");
            // The item is read back as a Parcelable under GettingTrackInfo, the key
            // onSaveInstanceState writes.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            // Restored so onPrepareDialog has the values if dialog 2 is prepared again.
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored so broadcasts can tell a blank or no-track title from a real one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation does not repeat the auto-play request.
        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play track was requested.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // shouldAutoPlay starts false, so the pending track index is what can trigger auto-play.
        shouldAutoPlay = false;

        // If the manager is already loading or expanding, no new request is made. The expandable
        // flags are recomputed only on a fresh start, because a saved state already restored them.
        if (!Audio483694_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager, and the result arrives later as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio483694_track_types, R.array.Audio483694_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000). While the track info dialog is
                // showing or being fetched, a max age of 0 is passed instead.
                loadPlaylist(!infoRequested && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built here from the resource arrays with the
                // stored modes, and the list is shown at once without a manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Must stay identical to the name used in expandPlaylist.
                builder.name = "Audio483694/playlist_116";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio483694_track_files,
                        R.array.Audio483694_track_titles, R.array.Audio483694_track_descriptions,
                        R.array.Audio483694_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            if (null == savedInstanceState) {
                // On a fresh start while the manager is busy, both flags are computed from the
                // resource arrays. The manager's later broadcast supplies the playlist.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483694_track_types, R.array.Audio483694_track_files);
            }
            // An expansion in progress shows the spinner now, or defers it until the menu item
            // exists.
            if (Audio483694_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout, and onDelayedAdLoad repeats this load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Derives the primary and secondary colors, then paints play, pause, prev, next, the title and
     * both times in the primary color, and the two indicators in the secondary color.
     */
    private void applyThemeColors(int rawMusicColor) {
        // -1 means no swatch color. Opaque white is also -1 as an int (0xFFFFFFFF), so a white
        // swatch takes the theme path as well.
        if (rawMusicColor == -1) {
            // if there is no swatch color, use the toolbar theme's primary color
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, primaryColor keeps its previous value.
            if (toolbarThemeId != 0) {
                rawMusicColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = rawMusicColor;
            }
        } else {
            primaryColor = rawMusicColor;
        }

        // Without a toolbar theme, the secondary color stays equal to the primary color.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The secondary color is derived from the themed toolbar context and the primary
            // color.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Binds the service once, registers the three receivers and refreshes the seek bar. onStop
     * undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending. onStop
        // clears both flags after unbinding.
        if (!serviceBound && !bindRequested) {
            // Calling bindService will start the service if it's not already started.
            bindRequested = true;
            // This intent is used only to bind, so its action and extra reach the service's bind
            // path rather than onStartCommand.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            // The same PLAYER_TYPE value 0 is sent by onClick and by the download-and-play action.
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a repeated onStart never
        // registers it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The controls are refreshed here and again from onServiceConnected once the service is
        // bound.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here are read back in onCreate, so each pair must use the same string.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            // Only written while an item is waiting, so onCreate reads null otherwise.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", trackInfoError);
        // Read back in onCreate into both infoRequested and trackInfoPending.
        outState.putBoolean("ShowingTrackInfo", infoRequested);
        // The scroll offset is written only while the dialog is showing with its view. Otherwise
        // the key is absent, and onCreate restores 0.
        if (infoRequested && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);

        // Saved so that onCreateOptionsMenu restarts a spinner that was owed before recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service and unregisters
     * the receivers. onStart redoes the binding and the registration.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable playlists, and only when the playlist manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio483694_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling stops the background loop at its next isCancelled() check, and
            // onPostExecute will not refresh the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The receivers and cached views are dropped here, and onStart recreates and re-registers
        // them. The null checks in onStart rely on these fields being reset.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, and updateSeekBar and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Only expandable playlists are refreshed on restart, and statuses other than EXPANDED and
     * SAVED leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio483694_PlaylistManager.getStatus(this);
            // An EXPANDED playlist is expanded again. A SAVED one is reloaded with a one-day max
            // age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Same one-day max age (86400000 ms) as the first load in onCreate.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Set when an instance is retained for a configuration change. The next onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the permission is now granted, the stored
        // request continues with the storage check. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. A refusal or cancel in between has already
                // cleared them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color. The control bar keeps its color, but the text color is
        // still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The text color becomes the primary color, unless it is -1, in which case the toolbar
        // theme's color is used.
        applyThemeColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without the share action the item is removed from the menu, not just hidden.
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here so that showRefreshSpinner and hideRefreshSpinner can
        // reach it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // start the refresh spinner if it was running when we saved
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, the submenu entries are checked to match the effective shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem shuffleCurrentMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleCurrentMenuItem != null) {
                    shuffleCurrentMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode not listed keep the default "off" entry.
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatCurrentMenuItem = repeatSubMenu.findItem(menuItemId);
                if (repeatCurrentMenuItem != null) {
                    repeatCurrentMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshTrackList can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483694");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries report unhandled without a playlist, so the superclass sees
                // them then.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Prefers the service's now-playing text and web uri, then the playlist's current
                // item, and last a generic text with the app label.
                String shareText = "";
                // hasTrack decides the service branch. With no track loaded, the playlist's
                // current item is used when its index is not -1.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Reached when nothing above produced text, for example when there is no
                    // service track and the playlist index is -1.
                    shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, listeningSource));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries are applied but reported unhandled, so the superclass also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Only the stop action is sent. The controls change when the Stopped broadcast
                // arrives.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483694_activity_title);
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
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483694");
    }

    @Override
    public final void onContextMenuCreate(ContextMenu menu, int position) {
        // Nothing is added for an invalid position, so the menu then has no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The menu item id carries the track position and the group id carries the action.
                // onContextItemSelected reads getItemId() back as the playlist index, so group ids
                // must stay distinct from each other and from the literal cases 11 to 19.
                menu.add(CONTEXTMENU_GROUPID_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, under a generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXTMENU_GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXTMENU_GROUPID_NOTIFICATIONSOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXTMENU_GROUPID_ALARMSOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXTMENU_GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 means no track position was attached, so the item goes to the
        // superclass.
        if (index != -1) {
            // set when a track was started, so the play event gets logged
            boolean logPlayEvent = false;
            switch (item.getGroupId()) {
                case CONTEXTMENU_GROUPID_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first. The storage step follows at
                        // once, or after the settings screen returns with code 50.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case CONTEXTMENU_GROUPID_NOTIFICATIONSOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case CONTEXTMENU_GROUPID_ALARMSOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case CONTEXTMENU_GROUPID_TRACKINFO:
                    if (playlist != null) {
                        // getItem is called without isValidIndex here. The position comes from
                        // onContextMenuCreate, which did check it.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                            // pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case CONTEXTMENU_GROUPID_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem sharingItem = playlist.getItem(index);
                            if (sharingItem != null) {
                                // get the "listening to" text
                                String shareText = getListeningToText(sharingItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppLabel(this, listeningSource));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. PendingIntents whose
                            // intents differ only in extras would otherwise resolve to the same
                            // one, and a later request would reuse an earlier one's extras.
                            int playRequestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio483694_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
                            }
                            // A second PendingIntent carries a load request for the saved playlist
                            // file, with its own request code, inside the play intent.
                            Intent loadPlaylistIntent = Audio483694_PlaylistManager.createLoadIntent(this,
                                    "Audio483694_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    playRequestCode, serviceIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    // When the cache service is bound, the download is started
                                    // directly. Otherwise an intent carries the uri and the play
                                    // PendingIntent, with AUTOPLAY set to true.
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                // The play event is logged once the download, or the intent that
                                // asks for it, has been handed off.
                                logPlayEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without autoplay, through the bound cache service, or through a
                // DOWNLOAD intent when it is not bound.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service. Without it nothing happens.
                    if (null != playlist && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Ids 14 and 15 both play the chosen track.
                case 14:
                case 15: // play
                    playTrack(index);
                    logPlayEvent = true;
                    break;

                case 16: // pause
                    // Pause and stop act only on the track the service is playing from this list.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // rewind to the start
                    if (null != audioService && null != playlist) {
                        boolean listChanged = false;
                        // For the track that is playing, the service seeks to 0 and the cached
                        // position is reset. For any other track, only the cached position is
                        // reset, and only if the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                // The cached playback position is keyed by the track's uri.
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete
                    // Deleting uses the bound cache service, or falls back to a DELETE intent when
                    // it is not bound.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            if (null == audioCacheService) {
                                Intent deleteAudioCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteAudioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                startService(deleteAudioCacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, without logging.
                    return super.onContextItemSelected(item);
            }
            if (logPlayEvent) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483694");
            }
            // Every known group reports the item as handled, even when a guard skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The activity field must be set before execute(). doInBackground reads the activity's
     * playlist and services off the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio483694 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // The task reads the activity's fields directly and keeps no copies of them.
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The network state is read once, so every item in one run is judged by the same
                // values.
                boolean haveWifi = NetworkState.isWifiAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentPlaylistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is compared instead, and
                    // isCurrentItem only counts together with currentPlaylistIsPlaying.
                    AudioItem currentItem = currentPlaylistIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop stops early once cancelled, and onStop cancels the task.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSame(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                // getCacheItem must return an item for any uri that isInCache
                                // reports, since its fields are read without a check.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    // release the item unless it is available on wifi and its file exists
                                    if (!(haveWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // retain it if its file exists, otherwise reset it
                                    if (haveWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // make sure QUEUED requests are only downloaded if allowed,
                                // and items not currently playing are marked stopped
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloading is allowed,
                                // and never for live streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistIsPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // update the current item's play state
                            if (currentPlaylistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming chooses between STREAMING and PLAYING for the
                                    // item that is playing.
                                    activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the retained and downloaded states are
                    // reconciled. Play states are left as they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (haveWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a change above, because the continue
                                // statements skip the items left as they were.
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            // true tells onPostExecute to redraw the list.
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // Skips the list refresh when the task was cancelled or nothing changed.
            if (!isCancelled() && listChanged && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Cancels a running info fetch and clears the pending item before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Cleared so that late callbacks find no service.
        audioService = null;
        // The blink timer is stopped, so it no longer toggles this activity's time view.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            switch (v.getId()) {
                case R.id.play:
                    if (null != audioService) {
                        // Play hands the activity's playlist to the service first and then plays
                        // its current index, or index 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Example: a playlist whose current index is 3 plays track 3.
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio483694");
                    }
                    break;

                case R.id.pause:
                    if (null != audioService) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (null != audioService) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // While our list plays, the service moves the track. Otherwise only the local
                    // current index moves, and nothing starts playing.
                    if (isCurrentPlaylistPlaying()) {
                        // isCurrentPlaylistPlaying guarantees that audioService is non-null here.
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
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

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, and the playlist's player state and current index, in
     * the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts, so a row that is only partly on screen is skipped.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is fully visible, so the position is stored as 0.
            if (index == -1) {
                index = 0;
            }

            // getPreferences gives a file private to this activity class, unlike getSettings,
            // which is shared by name.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name, with the current index, in the
                        // activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        // The current index may be -1 and is stored as it is.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads listIndex, with row 0 when it was never saved, and jumps there without animation.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxCacheAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.action.LOAD", null,
                this, Audio483694_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483694_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillisecs);
        startService(intent);
    }

    /**
     * The spinner started at the end stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
     * onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483694.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483694_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must stay identical to the name used in onCreate for the non-expandable playlist.
        builder.name = "Audio483694/playlist_116";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's current playlist is replaced before EXPAND starts. The new one has no
        // tracks added here, and carries the same name, modes and owner as the playlist built in
        // onCreate.
        Audio483694_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource array ids let the manager read the files, titles, descriptions and
        // types itself.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483694_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483694_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483694_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483694_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483694_playlist.json");
        // The manager is asked to save after expanding, and the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start the refresh spinner
        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // When the menu item does not exist yet, refreshInProgress records that the spinner is
        // owed. onCreateOptionsMenu starts it once the item is found.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            // Expanding the item's action view shows the spinner, and hideRefreshSpinner collapses
            // it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // the menu item doesn't exist yet, so start it when it does
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the menu item exists, so a later onCreateOptionsMenu does not
        // restart the spinner.
        refreshInProgress = false;
    }

    /**
     * True when both exist and the service holds this playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the name used in the storage and live-stream toasts of setAsSound.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * The pause button shows only while the player runs and the service holds this playlist.
     * Otherwise the play button shows.
     */
    private void updatePlayPauseVisibility(boolean playerIsRunning) {
        // hide play, show pause
        // OR: hide pause, show play
        boolean showPause = (playerIsRunning && isCurrentPlaylistPlaying());
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so it holds the last requested text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar, the times, the title and the buttons in line with the service, or sets
     * them idle when this playlist is not the service's.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration and the positions are in milliseconds, as formatTime expects.
                    seekBar.setMax(audioService.getDuration());

                    // if the title text is blank, show the now playing text
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // show the current position and total time
                    String text;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int length = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTimeText(length != -1 ? formatTime(length) : "0:00");

                    // keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        // Polls once a second. progressUpdater reposts itself only while playing,
                        // so a pause ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no track loaded, the bar stays enabled but is reset to zero.
                    seekBar.setProgress(0);
                }
                // Each call replaces any earlier listener on the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the player. The programmatic setProgress calls
                        // elsewhere must not feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Not our playlist or no service: every control goes back to its idle state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // update the list so the check mark is placed next to the current track
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // The timer is stopped only when the time view exists. It is then left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Dialog id 2 is the track info dialog and id 3 is the progress dialog. Both ids are also used
     * by showDialog and removeDialog elsewhere.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track Info dialog
            case 2:
                // trackInfoView is replaced each time dialog 2 is created. onPrepareDialog and
                // onSaveInstanceState read this view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The third section of this screen's dialog holds the genre.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing with OK clears infoRequested, so onPrepareDialog fills
                                // nothing and no scroll offset is saved.
                                infoRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                infoRequested = false;
                            }
                        })
                        .create();
                break;

            // "Getting track info" progress dialog
            case 3: {
                // An indeterminate ProgressDialog. Cancelling it, for example with back, runs the
                // listener below.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog also drops the running fetch and its
                        // pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog also drops the cached dialog, so the next showDialog(3)
                            // creates and prepares a new one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the view from the info fields, and for id 3 it
     * starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Track Info dialog
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!infoRequested || null == trackInfoView) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the no-title text.
                    titleView.setText(infoTitle == null || infoTitle.length() == 0 ? getString(R.string.track_has_no_title) : infoTitle);
                }
                View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                View artistView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistLabelView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together when its field has
                // text, and hidden together otherwise.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (null != artistTitleView) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (null != artistView) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistLabelView != null) {
                        artistLabelView.setText(infoArtist);
                        artistLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistTitleView) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (null != artistView) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.GONE);
                    }
                }
                View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                View albumView = trackInfoView.findViewById(R.id.album_line);
                TextView albumLabelView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (null != albumTitleView) {
                        albumTitleView.setVisibility(View.VISIBLE);
                    }
                    if (null != albumView) {
                        albumView.setVisibility(View.VISIBLE);
                    }
                    if (albumLabelView != null) {
                        albumLabelView.setText(infoAlbum);
                        albumLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumTitleView) {
                        albumTitleView.setVisibility(View.GONE);
                    }
                    if (null != albumView) {
                        albumView.setVisibility(View.GONE);
                    }
                    if (albumLabelView != null) {
                        albumLabelView.setVisibility(View.GONE);
                    }
                }
                View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                View yearView = trackInfoView.findViewById(R.id.year_line);
                TextView yearLabelView = (TextView) trackInfoView.findViewById(R.id.year_text);
                // The year views show infoGenre here, under the heading set in onCreateDialog.
                if (infoGenre != null && infoGenre.length() > 0) {
                    if (null != yearTitleView) {
                        yearTitleView.setVisibility(View.VISIBLE);
                    }
                    if (null != yearView) {
                        yearView.setVisibility(View.VISIBLE);
                    }
                    if (yearLabelView != null) {
                        yearLabelView.setText(infoGenre);
                        yearLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearTitleView) {
                        yearTitleView.setVisibility(View.GONE);
                    }
                    if (null != yearView) {
                        yearView.setVisibility(View.GONE);
                    }
                    if (yearLabelView != null) {
                        yearLabelView.setVisibility(View.GONE);
                    }
                }
                View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastLabelView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section shows infoComment, which fillTrackInfo sets to the stream status
                // lines.
                if (infoComment != null && infoComment.length() > 0) {
                    if (null != shoutcastTitleView) {
                        shoutcastTitleView.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastView) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setText(infoComment);
                        shoutcastLabelView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastTitleView) {
                        shoutcastTitleView.setVisibility(View.GONE);
                    }
                    if (null != shoutcastView) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (shoutcastLabelView != null) {
                        shoutcastLabelView.setVisibility(View.GONE);
                    }
                }
                View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionLabelView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (null != descriptionTitleView) {
                        descriptionTitleView.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionView) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setText(infoDescription);
                        descriptionLabelView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied only in this branch, so it is restored only
                        // when the description has text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted so the scroll runs after the dialog's layout, when
                            // trackInfoScrollY can still be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionTitleView) {
                        descriptionTitleView.setVisibility(View.GONE);
                    }
                    if (null != descriptionView) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.GONE);
                    }
                }
                break;

            // "Getting track info" dialog: start fetching the info for the pending item
            case 3: {
                // A null item ends the progress dialog through the error runnable below.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Stream info is fetched only for a uri that differs from
                        // trackInfoError. For that uri, empty info is shown at once.
                        if (isNewHtml(item.uri)) {
                            // pendingTrackInfoItem stays set until the result reaches
                            // showTrackInfo.
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio483694$TrackInfoDownloadListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A uri equal to trackInfoError gets the empty info, so fillTrackInfo
                        // shows only the title and the description.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    // Non-stream items use a TrackInfoLoadedListener, which fills artist, album
                    // and genre from the result.
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Audio483694$TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        // local file: extract the metadata from the asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFilename = item.uri;
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            // Joins the audio folder and the file name. Folder "music" with
                            // "a.mp3" gives "music/a.mp3". A null or empty folder uses the file
                            // name alone.
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + assetFilename : assetFilename;
                            // openFd throws IOException when the asset cannot be opened, and that
                            // path falls back to the title-only dialog.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Posted, so the fallback runs after this onPrepareDialog call has
                                // returned.
                                handler.post(new Audio483694$TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // remote file
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    // Any item that is neither a stream nor an asset is fetched by its uri.
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                    return;
                }
                // no pending track info item; dismiss the dialog and say no info could be had
                if (handler != null) {
                    handler.post(new Audio483694$TrackInfoErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reloads the ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
