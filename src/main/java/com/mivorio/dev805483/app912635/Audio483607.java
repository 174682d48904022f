/*
 * Shows a track list and a playback bar that control a bound AudioService, while the service's
 * local broadcasts and a one-second poller keep the seek bar, times, title and buttons current.
 * The list is built from string-array resources or from a saved file that
 * Audio483607_PlaylistManager loads, expands and saves; its PLAYLIST_* broadcasts replace the
 * playlist and hand it to the service. Saved shuffle and repeat modes override those of loaded
 * playlists. A per-track context menu sets ringtones after permission steps, shares, handles cache
 * downloads and shows track details. onStart binds and registers receivers; onStop reverses both.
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
 * The activity is its own listener. onClick serves the playbar buttons, and refreshPlaylistView
 * passes this activity as the item-click and context-menu listener of the PlaylistAdapter it
 * creates. Playback state lives in the bound AudioService. This class mirrors that state in its
 * views and keeps a local Playlist, which isPlayingCurrentPlaylist compares with the service's
 * playlist.
 */
public class Audio483607 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        AdCallbacks.AdLoadListener,
        AdCallbacks.AdStateListener {

    /**
     * Static, so one checker instance serves every instance of this screen; isParentReachable
     * passes it the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Resource id passed to AppUtils.getAppName whenever share text falls back to the app name.
     */
    int appNameRes = -1;

    private int toolbarColor;
    /**
     * Type code of a ringtone request that waits on a permission dialog, the Settings screen or a
     * permission result: 1 is ringtone, 2 notification sound and 3 alarm, as the switches in
     * onRequestPermissionsResult and requestRingtonePermission map them; -1 means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track whose sound is being set, carried with permissionRequestCode
     * across the asynchronous permission steps; both are reset to -1 together once a request is
     * granted, refused or cancelled, and onActivityResult resumes only when both are set.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * onSaveInstanceState and compared with the no_track string to decide whether the title may be
     * replaced or blanked.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so each new message retexts and reshows the same
     * instance.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, prev and next, the time and title texts, and active shuffle or repeat
     * indicators; applyThemeColors replaces this starting value from the toolbar theme or the
     * swatch color.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to primaryColor or
     * to the theme's secondary color.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop calls
     * unbindService only while it is set.
     */
    private boolean serviceConnected = false;
    private AudioService audioService;
    /**
     * Set before each bindService so onStart does not bind a second time while a connection is
     * pending; onStop clears it when it unbinds.
     */
    private boolean bindRequested = false;

    /**
     * Filled by cacheConnection; while audioCacheService is null the context-menu cache actions
     * start AudioCacheService with intents instead of calling it.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    /**
     * Background cache-state walk; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The three receivers are registered with this manager, so they receive only broadcasts sent
     * through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the PlaylistAdapter; many handlers call notifyDataSetChanged on its adapter so rows
     * redraw their playing or cache state.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // Custom context menu items
    private boolean ringtoneEnabled = true;
    /**
     * Each flag is checked twice: buildContextMenu adds the entry only when it is set, and
     * onContextItemSelected ignores that group when it is cleared.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with its icon; otherwise
     * the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * True when Playlist.hasSavedCopy finds a saved playlist for the track arrays. It chooses
     * loading over building from resources in onCreate, and gates the reload in onRestart and the
     * save in onStop. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Refresh item of the current options menu, or null before the menu exists or when
     * needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before refreshMenuItem existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set in onCreate when a saved playlist
     * exists and restored from saved state.
     */
    private boolean needRefreshAction;

    private boolean blinkVisible = false;
    /**
     * Each run of the timer flips the current-time view between visible and invisible, so the
     * elapsed time blinks. resetTimeBlink calls start and forces the view visible; the Paused
     * branches and onDestroy call stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Local playlist shown in the list. It is built from resources or replaced by a loaded or
     * expanded playlist, and onServiceConnected swaps in the service's own instance when isSameAs
     * matches.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AdLoader adLoader;

    /**
     * View references are looked up lazily by the setters; onStop nulls seekBar and titleView so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created during field initialization on the main thread, so runnables posted from the
     * track-info code run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Polls the service position once a second. It updates the seek bar and elapsed time, then
     * reposts itself on the seek bar only while the service reports playing, so the loop ends by
     * itself after a pause or stop. A position of -1 shows 0:00. updatePlaybackUi starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is this screen's title string resource.
        return getString(R.string.Audio483607_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Maps a RingtoneManager type to the label used in setRingtone's error toasts. This class only
     * passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM to setRingtone; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * setRingtone refuses with a toast unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE returns false. That result hides the ringtone menu entry and blocks
     * TYPE_RINGTONE in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Settings.System.canWrite exists from API 23; before that, WRITE_SETTINGS is granted at
     * install time, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Looks the view up on first use; if the layout has no such view, the text is dropped.
     */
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
     * Records the title in statusText even when no title view exists, so the saved state and the
     * no_track comparisons still see it.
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
     * The pause button shows only while playback runs and the service is playing this screen's
     * playlist, and exactly one of the two buttons is visible. For example, isPlaying true while
     * the service plays another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restarts the blink cycle from a shown state; it does nothing until the time view has been
     * found.
     */
    private void resetTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects index in the local playlist, then starts playback through the service. While
     * audioService is null or the adapter has no item at index, only the cursor moves and nothing
     * plays. The TRACK_INDEX extra names the track, and startPosition 0 with auto-play off resets
     * the service's resume state.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null) {
            // Notification UI needs the correct track item, so update the current audio service playlist
            // before starting the service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                String action = audioService.getPlayAction();
                Intent serviceIntent = new Intent(action, null, Audio483607.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

                startService(serviceIntent);
                // Clearing titleView makes the title check in updatePlaybackUi fire, so the
                // service's current title replaces the old one.
                titleView = null;
                // startService alone gives no audioService reference to this activity, so it binds
                // here and lets onServiceConnected refresh the UI.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so this cast requires
            // AudioService to run in the same process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            updatePlaybackUi();

            // A service paused on this playlist stops the blink timer, the same as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Reconciles playlists. A service with no playlist or an empty one receives the local
            // playlist. A service already holding the same playlist becomes the source of truth:
            // its instance replaces the local one, so the current index and playback state shown
            // match what plays.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Update the playing track indicator in the list
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
                // A pending auto-play runs here only when both playlist and service exist;
                // otherwise refreshPlaylistView consumes it when the playlist arrives. The
                // intent's index wins over playFirstTrack, and both are cleared after use so a
                // reconnect does not replay.
                if (autoPlayIndex >= 0){
                    // Auto-play the requested track
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Indicators are redrawn from the effective modes, which prefer the saved preferences.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection drops; the cleared flag makes onStop skip
            // unbindService.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the cache service and loads its state: selectFile chooses audio_cache.dat,
            // then loadAndMerge merges in Audio483607_cache.dat.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483607_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the connection flag and adLoader when the cache service goes away.
            cacheConnected = false;
            adLoader = null;
        }
    };

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE. They are separate from
     * getPreferences, whose file is named after the activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's playback state name and current
     * index. findFirstCompletelyVisibleItemPosition returns -1 when no row fits whole, such as in
     * an empty list, and that is stored as 0. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False for a null link or one equal to lastBadHtml; onPrepareDialog uses it to skip a new
     * fetch for a stream whose info already failed.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share line. It takes the title, then album, artist and year in parentheses,
     * joined by ", " with empty ones skipped, then a space and the link when the item has one.
     * Title "T" with artist "B" and year "Y" gives "T (B, Y)". With no title the link alone is
     * used, and with neither the text is empty. The result is wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                StringBuilder sb = new StringBuilder();
                sb.append(itemTitle);
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(')');
                }

                if (item.hasLink()) {
                    // Add a space between the title + optional extra stuff
                    // and the link (if we have something before the link)
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(item.link);
                }
                title = sb.toString();
            }
            else {
                String link = item.link;
                if (link != null && link.length() > 0) {
                    title = item.link;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped
     * track plays and a Play event is logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483607");
    }

    /**
     * Null and empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio483607.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Redraws the playbar from the service. When the service is absent or plays another playlist,
     * the bar is disabled and reset to 0:00 with the no_track title. Otherwise max becomes the
     * track duration, the title is refreshed only if none is shown, position and total are set,
     * and the progress poller starts while playing. The seek listener is reattached on each call.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears seekBar; POSITION_CHANGED broadcasts
        // update the bar only while this reference is set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title set by NOW_PLAYING_TEXT broadcasts. The service title is used
                    // only when no view is cached, nothing has been shown yet, or the placeholder
                    // is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act, so the poller's own setProgress calls are not sent
                        // back as seeks. The service seeks only if it still plays this playlist,
                        // while the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sets up the views and restores the track-info and refresh state, reading the auto-play extra
     * on a fresh start only. It then obtains the playlist. With the playlist manager idle, it
     * either asks the manager to load a saved copy, whose result arrives later as a broadcast, or
     * builds one at once from the track resource arrays. With the manager busy, it only shows the
     * refresh spinner while an expansion runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483607_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id of the inflated layout's root instead of overriding it.
            musicControls.setInflatedId(View.NO_ID);
            View playbar = musicControls.inflate();
            if (playbar == null) {
                // We couldn't setup the playbar, so we'll just have to live without it.
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are wired once here; updatePlayPauseButtons later toggles their visibility.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize declares that adapter changes never change the RecyclerView's own size,
        // so updates need no relayout of the list itself.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restores the fields written by onSaveInstanceState under the same keys. A restored
        // pendingItem lets the track-info progress dialog restart its lookup when it is prepared
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a recreated activity does not replay the
        // requested track; -1 means no request.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // Loads or builds only while the manager is idle; when it is busy, its later broadcast
        // supplies the playlist.
        if (!Audio483607_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedCopy(this, R.array.Audio483607_track_types, R.array.Audio483607_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track-info dialog or lookup asks for a max age of 0; otherwise the
                // saved copy may be up to 86,400,000 ms, that is 24 hours, old. The manager
                // answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist.
                boolean useOldPlaylist = showingTrackInfo
                    || pendingItem != null; // or we're interested in fetching the current track's info
                loadPlaylist(useOldPlaylist ? 0 : 86400000L);
            } else {
                // Without a saved copy, the playlist is built synchronously from the four parallel
                // string arrays. It uses the same id, source and owner as expandPlaylist, and the
                // effective shuffle and repeat modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio483607/playlist_82";
                builder = builder.withResources(this, R.array.Audio483607_track_files, R.array.Audio483607_track_titles, R.array.Audio483607_track_descriptions, R.array.Audio483607_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();   // Expects this.playlist to be valid
            }
        } else {
            // On recreation these flags come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedCopy(this, R.array.Audio483607_track_types, R.array.Audio483607_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio483607_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showInline(this, adLayout);

        // The display rotation at creation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve colors from the toolbar theme; onToolbarSwatchReady
        // reapplies them later with the swatch's title color.
        applyThemeColors(-1);
    }

    /**
     * Hands the playlist to the manager through its static setCurrentPlaylist, then starts the
     * SAVE action with the file name. The playlist itself is not in the intent, so the setter must
     * run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.action.SAVE", null, this, Audio483607_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483607_playlist.json");
        Audio483607_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Dispatches playbar taps by view id. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * the local cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Notification UI needs the correct mix item, so update the current audio service playlist
                // before starting the service.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                // Resumes at the local playlist's current index, or at track 0 without a playlist;
                // PLAYER_TYPE is sent as 0.
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483607");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays elsewhere, these buttons only move which row is marked
            // current; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getPrevAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getNextAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            switch (getEffectiveRepeatMode()) {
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
     * Gate used by most UI paths. It is true only when the service and the local playlist exist
     * and the service's playlist isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Applies mode to the local playlist and to the service's playlist, shuffling each when mode
     * is SHUFFLE. The service copy is shuffled only when there is no local playlist or
     * hasSameItems reports different items. The mode is then shown, saved as PLAYLIST_MODE and
     * announced by toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleSerivce = playlist != null ? !playingPlaylist.hasSameItems(playlist) : true;
                if (shuffleSerivce) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * SEQUENTIAL restores the shuffle icon with the secondary tint, and SHUFFLE keeps the icon and
     * tints it primary. Any other mode shows the icon in the secondary tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the indicator, saves
     * REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Picks the icon for each mode, with the repeat-one icon for ONE_TRACK, and tints active modes
     * primary and OFF secondary; the last setColorFilter call decides the tint shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a copy no older than
     * maxAgeInMilliSecs; the outcome reaches PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.action.LOAD", null, this, Audio483607_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483607_playlist.json");
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(loadIntent);
    }

    /**
     * Has the manager rebuild the playlist. A playlist built without the track arrays, carrying
     * the id, source, owner and effective modes, is published through setCurrentPlaylist. The
     * intent passes the resource ids of the four track arrays and asks for a save afterwards. The
     * refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio483607_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio483607/playlist_82";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio483607_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483607_track_files);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483607_track_titles);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483607_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483607_track_types);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483607_playlist.json");
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists, the
     * request is parked in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if one exists and drops any parked request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Checks the sub-menu entries that match the effective modes each time the menu is prepared; a
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                int modeResourceId = getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeSubMenu.findItem(modeResourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int modeResourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(modeResourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when nothing was saved, so getEffectiveRepeatMode
     * falls back to the playlist or the service only when getPrefs yields null. A stored string
     * that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL, with the same fallback and valueOf rules as
     * loadSavedRepeatMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    // Repeat mode is shared between PlaylistManager and AudioService as a saved preference
    // and as a setting in the playlist.
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Order of precedence: the saved preference, then the local playlist, then the service,
        // then OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Same precedence as getEffectiveRepeatMode, ending with SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Track requested by the start intent's AutoPlayTrack extra, or -1 when none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * the request and resets it.
     */
    private int autoPlayIndex = -1;
    /**
     * Requests track 0 when no autoPlayIndex is set; it is consumed the same way.
     */
    private boolean playFirstTrack = false;
    /**
     * Attaches the playlist to the list. The first call creates the PlaylistAdapter with this
     * activity as all three listeners, and later calls swap the playlist; the saved scroll row is
     * then restored. A pending auto-play starts only when the service isActive, or is paused on a
     * different playlist. The request is cleared either way, so a service paused on this same
     * playlist keeps its paused track.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483607));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; with either missing nothing changes. Apart from
        // the early return below, the service ends up holding newPlaylist with startPosition 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                // An equivalent service playlist skips the index search; only the playback state
                // is copied.
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing a different playlist, so it is left untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when that slot holds the service's current
                    // item. Otherwise the item is searched in newPlaylist by item, then by link,
                    // and a -1 result is not applied. Example: index 2 holding something other
                    // than the playing item, which sits at 5 in the new list, sets index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfLink(currentItem.link);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Each item's id is the adapter position, so onContextItemSelected reads the track index back
     * with getItemId and the action from the group id. Track info needs a non-null item, and the
     * ringtone entry also needs telephony. An invalid position produces an empty menu.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index taken from the item id. An id of -1 and
     * unknown groups go to the superclass; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // Sound entries with codes 1, 2 and 3 go straight to the storage permission
                    // step when settings are writable; otherwise the WRITE_SETTINGS step comes
                    // first.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        // The app must ask for WRITE_SETTINGS first; onActivityResult() continues
                        // with the request once the Settings screen returns.
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (!shareEnabled) {
                    return true;
                }
                // Shares the describeItem line as plain text through ACTION_SEND, or shows a toast
                // when the playlist or the item is missing.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String title = describeItem(item);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            }
            case MENU_GROUP_TRACK_INFO: {
                AudioItem item = playlist != null ? playlist.getItem(index) : null;
                if (item != null) {
                    // The item is parked in pendingItem, and preparing the progress dialog starts
                    // the lookup for it.
                    pendingItem = item;
                    showDialog(DIALOG_ASK_GET_TRACK_INFO);
                }
                break;
            }
            // Download-then-play for downloadable, non-live items. A PLAY intent for AudioService,
            // carrying the track index, playlist id, manager prefix and title plus a PendingIntent
            // that reloads the saved playlist, is wrapped in a PendingIntent. The cache service
            // receives it to fire once the download completes.
            case MENU_GROUP_CACHE_PLAY: {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(index);
                if (item == null ||
                        !(item.isDownloadable() && !item.type.isLiveStream())) {
                    break;
                }

                // PendingIntents that differ only in extras count as the same, so a fresh request
                // code for each call keeps one track's autoplay intent from replacing another's.
                final int downloadRequestCode = IdGenerator.next();
                final Playlist currentPlaylist = playlist;
                final String fromUri = item.link;
                final String title = item.title;
                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483607_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                }
                Intent loadIntent = Audio483607_PlaylistManager.createLoadIntent(this, "Audio483607_playlist.json");
                PendingIntent servicePendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", servicePendingIntent);

                PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);

                if (pendingIntent != null) {
                    // The bound cache service is called directly; otherwise the DOWNLOAD action
                    // starts it with the same URI and autoplay intent.
                    if (audioCacheService != null) {
                        audioCacheService.downloadWithAutoplay(fromUri, false, true, pendingIntent);
                    } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(serviceIntent);
                    }

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483607");
                } else {
                    Toast.makeText(Audio483607.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Downloads without autoplay, through the bound service or a DOWNLOAD intent.
            case MENU_GROUP_CACHE: {
                if (playlist == null) {
                    break;
                }

                AudioItem item = playlist.getItem(index);
                if (item == null ||
                        !(item.isDownloadable() && !item.type.isLiveStream())) {
                    break;
                }

                if (audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.link);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.download(item.link, false);
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.link);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY_ASSET:
            case MENU_GROUP_PLAY_STREAM: {
                playTrack(index);

                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483607");
                break;
            }
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track, so a menu opened on another row does nothing.
            case MENU_GROUP_PAUSE: {
                boolean assetIsPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                if (assetIsPlaying && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getPauseAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case MENU_GROUP_STOP: {
                boolean assetIsPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                if (assetIsPlaying && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    String action = audioService.getStopAction();
                    Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            // Restart resets the saved position to 0. For the current track of this playlist, the
            // service also seeks to 0. For any other track, only the cache service's stored
            // position is reset, which needs the cache service. Rows are redrawn when anything
            // changed.
            case MENU_GROUP_RESTART_PLAY: {
                if (audioService != null && playlist != null) {
                    boolean songChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getLink(index), 0);
                        }
                        songChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getLink(index), 0);
                        songChanged = true;
                    }
                    if (songChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or a DELETE intent.
            case MENU_GROUP_DELETE: {
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(index);
                if (item == null) {
                    break;
                }

                if (audioCacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.link);
                    startService(intent);
                } else {
                    audioCacheService.deleteCachedFile(item.link);
                }
                break;
            }
            default: return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Final step of a sound request. It checks, in order, that external storage is mounted, a
     * playlist exists, the item is valid, the item is not a live stream, and telephony is present
     * for TYPE_RINGTONE; each failure shows a toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Codes 1 to 3 are the sound types stored in permissionRequestCode. An empty grantResults, as
     * when the request is interrupted, counts as refused. The pending fields are cleared for every
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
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
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request. With WRITE_EXTERNAL_STORAGE already granted, it sets the sound at once
     * and clears the fields. Without it, it first explains when the system asks for a rationale,
     * or else requests directly; the answer arrives in onRequestPermissionsResult with type as the
     * request code.
     */
    private void requestRingtonePermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain the request first if the user has already denied it once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than type because the dialog
                                        // answers after this method has returned.
                                        ActivityCompat.requestPermissions(Audio483607.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user chose not to enable the permission, so we won't do the thing we wanted.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and offers to open the system page that grants WRITE_SETTINGS to this
     * package; request code 50 marks its return.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        // The request is finished in onActivityResult() once the Settings screen returns.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the page for this app rather than the
                                // general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user chose not to enable the permission, so we won't do the thing we wanted.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by which; back presses and
     * outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * For code 50 the result code is not read; canWriteSettings is queried again. If the
     * permission is granted and a request is pending, the storage permission step follows; if not,
     * the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu and pins or removes share. The refresh item is kept only when
     * needRefreshAction is set, and it is expanded at once if a spinner request was parked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Places the inline ad again once the delayed ad load happens.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showInline(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles toolbar items; processed decides whether the superclass also receives the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent serviceIntent = new Intent(action, null, this, audioService.getClass());
                startService(serviceIntent);
            }
            processed = true;
        }
        else if (id == R.id.refresh) {
            // Saves the scroll row first, because the expanded playlist replaces the adapter's
            // data and refreshPlaylistView restores that row.
            saveListPosition();
            expandPlaylist();
            processed = true;

            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio483607");
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        }
        else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            shuffleMode = id == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }
        else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_all || id == R.id.repeat_mode_single) {
            // Repeat entries act only when a local playlist exists; without one nothing changes
            // and the superclass receives the item.
            if (playlist != null) {
                switch (id) {
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_off:
                    default:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                }
                setRepeatMode(repeatMode, null);
                processed = true;
            }
        }
        else if (id == R.id.share) {
            // Share text prefers the service: listening_to with its current title, unless that is
            // the placeholder, followed by a space and the link. Without a service track, it
            // describes the local current item, and with nothing at all it names the app.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getCurrentTitle();
                if (currentTitle != null && currentTitle.length() > 0 &&
                    !currentTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.link;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem current = playlist.getCurrentItem();
                text = describeItem(current);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            processed = true;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * A color of -1 resolves the primary color from the toolbar theme and leaves primaryColor
     * unchanged when the theme attribute is missing; any other value is used directly.
     * secondaryColor starts as primaryColor and is replaced by the theme's secondary color when
     * the theme resolves. Primary goes to the transport buttons and texts, secondary to the
     * indicators.
     */
    private void applyThemeColors(int newToolbarColor) {
        if (newToolbarColor == -1) {
            int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0) {
                newToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, resId));
                primaryColor = newToolbarColor;
            }
        }
        else {
            primaryColor = newToolbarColor;
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleColor) {
        // A swatch of -1 leaves the playbar background as it is. The title color goes to
        // applyThemeColors, where -1 again means resolving from the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Track-info dialog state. The showing flag, the scroll offset and the field texts are saved
     * in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched and the running task. Both are cleared when the result
     * is shown, when the dialog is cancelled or when the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    // Link of the last stream whose info could not be fetched.
    volatile String lastBadHtml;

    /**
     * Creates the two managed dialogs. The activity caches each one until removeDialog, and
     * onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflated once for each created dialog and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case DIALOG_ASK_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task with interruption, forgets the item and removes the
                // dialog, so the next request creates a fresh one; these steps run only while a
                // task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ASK_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills a dialog or starts work each time a managed dialog is shown, including when a
     * recreated activity restores one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Only a dialog opened by showTrackInfo is filled.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional field shows its heading, separator line and text together only
                // when its value is non-empty, and hides all three otherwise, so empty fields
                // leave no gap.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after layout, when the content height is known
                        // and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_ASK_GET_TRACK_INFO: {
                // Without an item, the error runnable is posted and no task starts.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio483607$TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // Live streams fetch stream info unless this link already failed, in which case
                // the dialog opens at once with empty stream info.
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(pendingItem.link)) {
                        pendingItem = pendingItem;
                        Audio483607$TrackInfoDownloadListener callback = new Audio483607$TrackInfoDownloadListener(this, pendingItem);

                        StreamInfoTask streamTask = new StreamInfoTask(callback, pendingItem);
                        infoTask = streamTask;
                        streamTask.execute(pendingItem.link);
                        return;
                    }

                    showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }
                // It must be an asset or a file
                final AudioItem item = pendingItem;
                TrackInfoListener callback = new Audio483607$TrackInfoLoadedListener(this, item);

                // Assets open a file descriptor under the playlist folder, so folder "music" and
                // link "a.mp3" open "music/a.mp3"; other items are fetched by link.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback, item);
                    infoTask = assetTask;

                    try {
                        String path = item.link;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        assetTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // A missing asset ends the lookup and posts the fallback runnable for the
                        // item.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio483607$TrackInfoFallbackRunnable(this, item));
                        }
                    }
                } else {
                    FetchTask fetchTask = new FetchTask(callback, item);
                    infoTask = fetchTask;
                    fetchTask.execute(item.link);
                }

                break;
            }
        }
    }

    /**
     * Clears the lookup, then on the main thread replaces the progress dialog with the info
     * dialog. Real stream info appends its description to the title after a blank line and builds
     * a status block of online state, current and unique listeners, peak, maximum and bitrate, one
     * per line; otherwise only the title is used. Artist, album and year are blanked, and the
     * description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ASK_GET_TRACK_INFO);

                    // Some fields need advanced processing, so do it once here.
                    String localShoutcast = "";
                    String localTitle;
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        localTitle = trackInfo.getDescription().length() > 0 ?
                                item.title + eol + eol + trackInfo.getDescription() : item.title;
                        localShoutcast = new StringBuilder()
                                .append(getString(trackInfo.onlineStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)).append(eol)
                                .append(getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners)).append(eol)
                                .append(getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners)).append(eol)
                                .append(getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners)).append(eol)
                                .append(getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate)).toString();
                    } else {
                        localTitle = item.title;
                    }
                    trackInfoTitle = localTitle;
                    trackInfoShoutcast = localShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The info dialog opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.link);
                }
            });
        }
    }

    // The steps the track-info helpers (Audio483607$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(final Audio483607 screen, final AudioItem item, final TrackInfo2 trackInfo) {
        // Entry point for the track-info helper classes; the instance method clears the lookup and
        // posts the dialog change.
        screen.showTrackInfo(item, trackInfo);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(final Audio483607 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(final Audio483607 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(final Audio483607 screen) {
        screen.trackInfoScrollY = 0;
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup with interruption and stops the blink timer before the
        // superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and the playback index on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen with an expandable playlist, an EXPANDED manager status
        // triggers a fresh expansion, and a SAVED one a reload that accepts a copy up to 24 hours
        // old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio483607_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads. The scroll offset is taken live from the dialog's
        // scroll view when the dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollChild = trackInfoView.findViewById(R.id.scrollview);
            if (scrollChild != null) {
                trackInfoScrollY = scrollChild.getScrollY();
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

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action. BIND_AUTO_CREATE creates the service if it
        // is not running, and onServiceConnected finishes the setup.
        if ((!serviceConnected && !bindRequested)) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so each
        // registration pairs with the unregistration there.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the playbar from whatever service state is known before the connection completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio483607_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }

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
        // Clears the view references so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Reconciles cache entries with the playlist in the background. Retained entries lose
     * retention when their file is not found, and DOWNLOADED entries become retained when the file
     * exists, or drop to NONE. With a service, queued downloads start when mobile data is
     * connected, PLAYING or STREAMING marks on other tracks become STOPPED, and the current track
     * takes its state from the service. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483607 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wasWifi = NetworkState.isWifiConnected();
                boolean hasMobile = NetworkState.isMobileConnected();

                // With an audio service, the state of the track it is playing is checked too.
                if (activity.audioService != null) {
                    boolean audioServicePlaylistIsSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is used in place
                    // of the current item, and isCurrentTrack compares items against it.
                    AudioItem currentItem = audioServicePlaylistIsSame ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();

                    for (int index = 0; index < count; index++) {
                        // Checked on each item, so cancel(true) from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.link;

                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.retained) {
                                // Make sure the downloaded file still exists
                                boolean fileExists = wasWifi && (activity.audioCacheService != null &&
                                        cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileKey))).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setRetained(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean fileExists = wasWifi && (activity.audioCacheService != null &&
                                        cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileKey))).exists());

                                if (fileExists) {
                                    activity.audioCacheService.setRetained(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.State.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.State status = cacheItem.state;
                            if (hasMobile && status == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.link, false);
                                }
                            } else if (status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) {
                                // A track that is not the service's current one is no longer playing
                                if (!audioServicePlaylistIsSame || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        if (audioServicePlaylistIsSame && isCurrentTrack) {
                            CacheItem.State state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.State.PAUSED;
                            } else {
                                // A service that is neither playing nor paused leaves the track's
                                // cache state as it is.
                                continue;
                            }

                            activity.audioCacheService.setStatus(fromUri, state);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.link;

                        if (activity.audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.retained) {
                                // Make sure the downloaded file still exists
                                boolean fileExists = wasWifi && (activity.audioCacheService != null &&
                                        cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileKey))).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setRetained(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean fileExists = wasWifi && (activity.audioCacheService != null &&
                                        cacheItem.fileKey != null && cacheItem.fileKey.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileKey))).exists());

                                if (fileExists) {
                                    activity.audioCacheService.setRetained(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.State.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the walk changed something and the task was not
            // cancelled.
            boolean update = ((Boolean) result).booleanValue();
            if (!isCancelled() && update) {
                if (activity.trackList == null) {
                    return;
                }
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Listens for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; registered in onStart
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results to the list, the service and the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's playlist
                // with the old local one: true when the service has none or holds the same
                // playlist.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The saved repeat and shuffle modes override those of the loaded playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio483607_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the effective modes, is synced with the service,
                    // shown in the list and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    savePlaylist();

                    // Hands the loaded instance to the service when the service was empty or on
                    // the same playlist, after syncWithServicePlaylist has carried over its
                    // position.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the track arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The saved repeat and shuffle modes override those of the expanded playlist.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Same steps as for a loaded playlist, without the save, which the expand request
                // already asked for, and ending with the refresh spinner hidden.
                Playlist expandedPlaylist = Audio483607_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.Audio483607.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                // action, which ends the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Mirrors service broadcasts into the playbar; every broadcast is ignored unless the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // stateName must be an AudioService.PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // Stopped blanks a real title but leaves the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // Preparing already shows the pause button and a zeroed position before
                        // playback begins.
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing redraws everything from the service, which starts the progress
                        // poller while the service reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing indicator follows.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies the position only while seekBar is cached; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // A non-empty text that arrives while the service is stopped blanks the title
                    // unless the placeholder is showing; empty text shows the placeholder.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors are shown in the title line.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_ASK_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each must be distinct.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Group ids for the cache, download and playback actions handled in onContextItemSelected.
     */
    private static final int MENU_GROUP_CACHE_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_ASSET = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART_PLAY = 18;
    private static final int MENU_GROUP_DELETE = 19;
}
