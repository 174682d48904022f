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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter rows, so the adapter calls back into onItemClick and
 * onCreateTrackMenu.
 */
public class Audio483705 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
    // Request codes for the storage permission, one per sound type
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;
    /**
     * The grant codes have the same values as the sound types (1, 2, 3), so setSoundWithPermission
     * can pass the sound type straight to requestPermissions as the request code, and
     * onRequestPermissionsResult can map the code back to a RingtoneManager type.
     */
    private static final int GRANT_RINGTONE_PERMISSION_CODE = 1;
    private static final int GRANT_NOTIFICATION_PERMISSION_CODE = 2;
    private static final int GRANT_ALARM_PERMISSION_CODE = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from the values 1 to 3 so it cannot be mistaken for a storage-permission result.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the progress dialog starts
     * the track-info lookup, and the track-info dialog shows what the lookup found.
     */
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 2;
    private static final int AUDIO_CONTEXT_MENU_PROGRESS = 3;

    // Context menu groups
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * In every context-menu item the group id names the action and the item id carries the
     * playlist index of the row, which onContextItemSelected reads back with getItemId.
     */
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_PLAY_OFFLINE = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY2 = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET = 18;
    private static final int GROUP_ID_DELETE = 19;

    // Saved instance state keys
    private static final String TRACK_INFO_ONSCREEN = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, the title text and the refresh-spinner flags survive recreation of the activity.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Set when the spinner was asked for before the options menu existed, so that
     * onCreateOptionsMenu can start it later.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    /**
     * Records whether the refresh action belongs in the options menu; onCreateOptionsMenu removes
     * the refresh item when this flag is false.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Intent extras
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extras read in onCreate only when there is no saved state, so a recreated activity
     * does not start the autoplay track a second time.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Receives the audio service's local broadcasts (state, position, now-playing text, track
     * change, error) and updates the player controls. It is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about a playlist other than the one shown here are dropped, so playback
            // started from another screen cannot change these controls.
            if (! isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not the name of a
                // PlaybackState constant, so the sender must always include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter = null;
                switch (state)
                {
                    // While a track is preparing, the title comes from the service, the pause
                    // button shows, any blinking stops, and the seek bar and current time return
                    // to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On pause the current-time label starts to blink; resetBlink stops the
                    // blinking again once the state goes to Playing, Preparing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast that arrives after
                    // onStart looks the view up again before resetting it to zero.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track text, so the no-track message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state broadcast redraws the rows, so each row's playing or paused
                // indicator follows the service; recyclerView is set in onCreate and is never null
                // here.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts are ignored while seekBar is null, as it is after onStop
                // until updateNowPlaying looks it up again.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. When the service is stopped and
                // the title still shows something else, the new text is replaced by an empty
                // string. For example, "Song A" arriving while stopped, with the title showing
                // "Song B", blanks the title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces
     * currentPlaylist and is pushed to the service. A missing saved playlist starts an expansion
     * from resources. An expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist yet or is using the old currentPlaylist. Only then is the service
                // switched to the newly loaded copy, so playback of another screen's playlist is
                // left alone.
                boolean isPlaying = (audioService == null ? false :
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(currentPlaylist) ? true : false));

                // The modes are read before currentPlaylist changes, because the getters fall back
                // to currentPlaylist's own modes; the new playlist then takes the modes the user
                // last chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static getter instead of the
                // broadcast extras; a null result leaves the current playlist and the list
                // unchanged.
                Playlist playlist = Audio483705_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Called before refreshList, so the index of the track the service is playing
                    // is copied into the new playlist before the rows are drawn.
                    syncPlaylistWithService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, which also
                    // stores the modes just applied to it.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    updateNowPlaying();
                    // After a reload the paused state has no new broadcast to start the blink, so
                    // it is started here when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so one is built by expanding the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, without the save call, since expandPlaylist asks
                // the manager to save after expanding; it also ends the refresh spinner.
                boolean isPlaying = (audioService == null ? false :
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(currentPlaylist) ? true : false));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio483705_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to give, so a failed or
                // empty expansion does not leave it turning.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner. valueOf throws if the
                // status name is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Contents of the track-info dialog, set by showTrackInfo, shown by onPrepareDialog and saved
     * across recreation; fields with null or empty values hide their section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoDescription, trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * Not null while a track-info lookup is in progress. It is saved under GETTING_TRACK_INFO, so
     * a recreated activity can see that a lookup was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isDifferentFromLastBad: a live stream whose URL equals it skips the stream
     * lookup and shows empty info at once. volatile so a write from another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * Mirror of the title text kept apart from the view, so it can be saved and compared with the
     * no-track string even while titleView is null.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * bindPending stops onStart from calling bindService again while a bind is still in flight,
     * and onStop clears it together with serviceBound. playFirstPending asks for track 0 once the
     * service connects or the list refreshes.
     */
    private boolean serviceBound = false, bindPending = false, playFirstPending, playlistExpandable, needRefreshAction;
    /**
     * retainingInstance is set while a non-configuration instance is retained and cleared again in
     * onPause.
     */
    private boolean startProgressWhenReady, retainingInstance;

    /**
     * Switches read by onCreateTrackMenu and onContextItemSelected; an action whose switch is
     * false is neither added to the menu nor run.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    private boolean shareEnabled = true, shareActionEnabled = true;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private AdLoader adLoader;
    private CacheSyncTask cacheSyncTask;
    private Playlist currentPlaylist;
    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private int toolbarColor;
    /**
     * autoPlayTrack holds the track index from the launching intent, with -1 meaning no track; it
     * is cleared once the service connects or the list refreshes with a bound service.
     */
    private int activeColor = -536870913, inactiveColor = -536870913, autoPlayTrack = -1;

    int fallbackTitleId = -1;
    /**
     * The sound type and track index waiting on a permission dialog or on the write-settings
     * screen; -1 means nothing is pending, and every decline, cancel or result path resets both
     * fields.
     */
    private int displayRotation = -1, pendingRequestType = -1, pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Created on the thread that builds the activity, so runnables posted from background lookups
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private static boolean sEnabled = true;

    /**
     * Connection to AudioService. On connect it either adopts the service's copy of this playlist
     * or hands this playlist to the service, then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the controls straight away, since broadcasts sent before the bind
            // completed were not received.
            updateNowPlaying();

            // A paused service sends no new state broadcast on bind, so the blink that shows the
            // pause is started here.
            if (blinkTimer != null && audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist is given this screen's playlist; a
                // service with a non-empty one keeps it unless it is the same playlist.
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    // If the current playlist is the same as the one playing, use the
                    // service's copy so the track status matches
                    if (currentPlaylist.isSame(audioPlaylist))
                    {
                        // Sharing the service's object means index changes made by the service
                        // during playback show up in the rows without another copy step.
                        currentPlaylist = audioPlaylist;
                        audioService.errorCount = 0;
                        audioService.setContinuous(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    // Hand the playlist to the service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setContinuous(false);
                }

                // A track index from the launching intent takes precedence over playFirstPending,
                // and both are cleared so a reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It records the service and selects its storage file before
     * merging this screen's cache file, so loadAndMerge runs after the file is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // This will set storage file
            cacheService.selectFile("audio_cache.dat");

            // This will load the cache file for this activity
            cacheService.loadAndMerge("Audio483705_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The ad loader is dropped together with the cache binding.
            adLoader = null;
        }
    };

    /**
     * Polls the playback position once a second. It reposts itself only while the service reports
     * playing, so pausing, stopping or a null seekBar (after onStop) ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();

                // getPosition returns -1 when no position is known; the label then shows 0:00,
                // while -1 is passed to setProgress as is.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only when the service exists and is playing the same playlist as this screen; playback
     * controls, broadcasts and seeking are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSame(audioService.getPlaylist()));
    }

    // Hands the given playlist to the audio service, carrying over the playing track
    private void syncPlaylistWithService(Playlist playlist)
    {
        // Without a service or a playlist there is nothing to sync; the playlist reaches the
        // service later through onServiceConnected.
        if (audioService == null || playlist == null)
        {
            return;
        }
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            Playlist.prepareSync();
            // When the service's playlist differs in content from this one but has the same
            // identity, the track the service is on is found in the new list. A playlist with a
            // different identity is left untouched and is not handed to the service.
            if (! audioPlaylist.matches(currentPlaylist))
            {
                if (! audioPlaylist.isSame(playlist))
                {
                    return;
                }
                int currentIndex = audioPlaylist.getCurrentIndex();
                // If the service playlist's own index no longer points at the item being played,
                // the item is looked up in the new list, first as an item and then by URL. For
                // example, a track at index 3 in the old list that now sits at index 4 is found at
                // 4; if both lookups fail the index stays -1 and is not applied.
                if (currentIndex == -1 || ! AudioItem.matches(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (currentItem != null)
                    {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1)
                        {
                            currentIndex = playlist.indexOfUrl(currentItem.url);
                        }
                    }
                }
                if (playlist.isValidIndex(currentIndex))
                {
                    playlist.setCurrentIndex(currentIndex);
                }
            }
            // Copies the service's playback state into the playlist so rows can show playing or
            // paused for the current track.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
    }

    private void updateNowPlaying()
    {
        // Looked up every time, because onStop sets seekBar to null; a layout without a seek bar
        // skips the whole update.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // When nothing from this playlist is playing, the controls return to an idle state:
        // disabled seek bar, 0:00 times, the no-track title, no blinking, and the rows redrawn.
        if (audioService == null || ! isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack())
        {
            // The maximum is set before the progress so the position is not clamped to an older,
            // shorter duration.
            seekBar.setMax(audioService.getDuration());

            // The service's text is used only when no other title is shown, so an error message or
            // broadcast text already on screen is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            // A duration of -1 means unknown and is shown as 0:00.
            setTotalTime(totalTime != -1 ? TimeFormatter.formatTime(totalTime) : "0:00");

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // Dragging seeks only when this playlist is the one playing, but the time label follows
        // the thumb either way; programmatic setProgress calls have fromUser false and do not
        // seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows only when the caller says playing and the service is on this
     * playlist; in every other case the play button shows. The two buttons are never visible
     * together.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time label is looked up once and cached; a layout without it makes the call do nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still saves
     * the last title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Returns before stopping the timer when the label has not been looked up yet, so
     * setCurrentTime must have run for a reset to take effect.
     */
    private void resetBlink()
    {
        if (blinkTimer == null) { return; }
        if (currentTimeView == null) { return; }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the share text for a track. With title "Show", song "Tune", no artist and year "1999"
     * it gives "Show (Tune, 1999)", with the URL appended when the track has a shareable URL. A
     * track without a title uses its URL. The result always passes through the listening_to
     * format, even when empty.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String text = "";

        if (track != null)
        {
            String currentShow = track.title;
            if (currentShow != null && currentShow.length() > 0)
            {
                String trackTitle = track.songTitle;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean haveTitle = (trackTitle != null && trackTitle.length() > 0);
                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);

                if (haveTitle || haveArtist || haveYear)
                {
                    text = currentShow + " (";
                    if (haveTitle)
                    {
                        text = text + trackTitle;
                        if (haveArtist)
                        {
                            text = text + ", " + trackArtist;
                        }
                        if (haveYear)
                        {
                            text = text + ", " + trackYear;
                        }
                    }
                    else if (haveArtist)
                    {
                        text = text + trackArtist;
                        if (haveYear)
                        {
                            text = text + ", " + trackYear;
                        }
                    }
                    else if (haveYear)
                    {
                        text = text + trackYear;
                    }
                    text = text + ")";
                }
                else
                {
                    text = currentShow;
                }
                if (track.hasShareableUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + track.url;
                }
            }
            else
            {
                String currentTitle = track.url;
                if (currentTitle != null && currentTitle.length() > 0)
                {
                    text = track.url;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Starts playback of one row. It sets the index, asks the adapter for the item, hands the
     * playlist to the service and sends a play intent with the index. A missing adapter, item or
     * service makes it return before starting anything.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter == null ? null : adapter.getItem(index));

        if (track == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(currentPlaylist);
        audioService.errorCount = 0;
        audioService.setContinuous(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio483705.this,
                audioService.getClass());
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Cleared so the next setTrackTitle looks the view up again.
        titleView = null;
        // If the service is not bound yet, the same intent that started it is used to bind, and
        // bindPending keeps onStart from binding a second time.
        if (! serviceBound)
        {
            // Start the service and bind to it
            bindPending = true;
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateNowPlaying();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age to use.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.action.LOAD", null,
                Audio483705.this, Audio483705_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483705_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published through the manager's static setter before the save intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.action.SAVE", null,
                Audio483705.this, Audio483705_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483705_playlist.json");
        Audio483705_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps in currentPlaylist, then restores the
     * saved scroll position. With a bound service it also starts any pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(Audio483705.this, Audio483705.this,
                    Audio483705.this, currentPlaylist, R.layout.audio_list_row_audio483705));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListScroll();

        if (currentPlaylist == null)
        {
            return;
        }
        if (audioService == null)
        {
            return;
        }

        // The requested track starts only when the service is stopped, or paused on a different
        // playlist; a service already playing keeps going. The request is cleared in every case.
        if (autoPlayTrack >= 0)
        {
            boolean isSamePlaylist = currentPlaylist.isSame(audioService.getPlaylist());

            // Start the requested track if the service is stopped, or paused
            // on another playlist
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstPending = false;
        }
        else if (playFirstPending)
        {
            boolean isSamePlaylist = currentPlaylist.isSame(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(0);
            }
            playFirstPending = false;
        }
    }

    // Code to handle shuffle and repeat modes
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // The shuffle icon is optional in the layout; without it the mode is still stored, just
        // not shown.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }
        switch (shuffleMode)
        {
            // SEQUENTIAL and unknown modes set the plain icon with the inactive tint; SHUFFLE
            // keeps the drawable and only applies the active tint.
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
     * saves the mode in preferences, and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when its order differs from this playlist's.
            // When both are the same object after onServiceConnected, the first shuffle already
            // matches, so the list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null ||
                    ! audioPlaylist.hasSameOrder(currentPlaylist)))
            {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
        {
            return;
        }
        // Each mode picks a drawable and a tint: OFF uses the inactive tint, ONE_TRACK uses the
        // repeat-one icon with the active tint, ALL_TRACKS uses the plain icon with the active
        // tint.
        switch (repeatMode)
        {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getColorFromAttribute(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The repeat mode goes to the service first, then to this playlist and the icon, and is saved
     * under REPEAT_MODE_PREF so that getRepeatMode returns it afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the control tints. A color of -1 takes the foreground color of the toolbar theme, and
     * activeColor stays as it was when the theme attribute is missing. inactiveColor is derived
     * from activeColor when a toolbar theme exists and equals it otherwise.
     */
    private void updateColors(int color)
    {
        // -1 means the color is taken from the toolbar theme
        if (color == -1)
        {
            int themeId = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon switch them to the active tint for their modes.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Stores the pending request and asks before opening the system write-settings screen. Its
     * result comes back to onActivityResult under WRITE_SETTINGS_PERMISSION_CODE, which resumes
     * with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both dialog buttons share this listener; any button other than the
                        // positive one, and cancelling, drop the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The write-settings permission exists from API 23 on; on earlier versions this always returns
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * With storage permission granted, the sound is set at once and the pending fields are
     * cleared. Otherwise a rationale dialog or a direct request is shown with the sound type as
     * request code, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // Determine if we need to ask for permission to write to storage
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // If we don't need permission,...
        if (permissionStatus == PackageManager.PERMISSION_GRANTED)
        {
            switch (type)
            {
                case SOUND_TYPE_RINGTONE: setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case SOUND_TYPE_NOTIFICATION: setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case SOUND_TYPE_ALARM: setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }

        // ...otherwise ask for the permission
        else
        {
            // ...check to determine if we need to show the reason we need the
            // permissions first...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType holds the same value as type here, so
                                        // the request code still maps to the right GRANT constant.
                                        ActivityCompat.requestPermissions(Audio483705.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }

            // ...or start the process of asking for permissions
            else
            {
                // No explanation was needed, just request
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and phone service for ringtones. The first check that fails shows a toast
     * and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int menuIndex, int type)
    {
        // Cannot set ringtone if storage is not available
        if (! isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Cannot set if playlist isn't present
        if (currentPlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Cannot set if item cannot be determined
        AudioItem track = null;
        if (currentPlaylist.isValidIndex(menuIndex))
        {
            track = currentPlaylist.getItem(menuIndex);
        }
        if (track == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Cannot set live streams
        if (track.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Cannot set ringtone on devices without phone service
        if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws
     * IllegalArgumentException, and every caller shown passes one of these three.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Treated as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;

        TelephonyManager pm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (pm != null)
        {
            int phoneType = pm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Asks the manager to build the playlist from the resource arrays and save it afterwards. An
     * empty placeholder playlist with this screen's name, modes and id is set first, so
     * PLAYLIST_EXPANDED can read the finished playlist from the manager.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483705_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio483705/playlist_120";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Set the current playlist to trigger display when loading is complete
        Audio483705_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483705_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483705_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483705_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483705_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483705_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefreshSpinner.
        startRefreshSpinner();
    }

    /**
     * Expands the refresh action view when the menu item already exists; otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the spinner once the item is found.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Code to save and restore state
    private void saveListState()
    {
        // Saves the first fully visible row, with the playing state and current index, into the
        // activity's own preferences, kept apart from the shuffle and repeat preferences in
        // getPrefs.
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example in an empty list, so 0 is saved instead.
        if (listIndex == -1) { listIndex = 0; }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) { return; }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }

        editor.putInt("listIndex", listIndex);
        if (currentPlaylist != null)
        {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved; it runs on every refreshList.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) { return; }

        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * These keys store enum names; a stored string that is not a constant name makes valueOf throw
     * in the loaders.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * loadShuffleModePref returns null only when getPrefs returns null, since a missing key
     * already defaults to SEQUENTIAL, so the playlist and service fallbacks apply only in that
     * case.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode: the saved preference wins, with a missing key read as OFF,
     * and the playlist, service and OFF fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * One named preferences file holds the shuffle and repeat modes; the list scroll state lives
     * in getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound, the name is not empty, and the file at the cache
     * service's path exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's entries for every playlist item with the
     * files on storage and with the player's state. It returns a Boolean that says whether
     * anything changed, and onPostExecute redraws the rows only then.
     */
    class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = currentPlaylist;
            boolean result = false;
            if (playlist != null && cacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoDownloadAllowed = NetworkState.isAutoDownloadAllowed();
                if (audioService != null)
                {
                    // When the service is playing another playlist, an empty item stands in for
                    // the current track, so no item here counts as the one playing.
                    boolean isSamePlaylist = currentPlaylist.isSame(audioService.getPlaylist());
                    AudioItem currentTrack = (isSamePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty());

                    int len = currentPlaylist.size();
                    for (int i = 0; i < len && ! isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.url;
                        boolean itemIsCurrentTrack = item.isSameTrack(currentTrack);
                        if (cacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            // A retained entry whose file is missing, or whose storage is
                            // unavailable, stops being retained. A downloaded entry that is not
                            // retained becomes retained when its file exists and is reset to NONE
                            // when it does not.
                            if (cacheItem.retained)
                            {
                                if (! (storageAvailable && cachedFileExists(cacheItem.fileName)))
                                {
                                    cacheService.setRetained(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                {
                                    cacheService.setRetained(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // Start queued downloads when auto-downloading is allowed
                            CacheItem.CacheState status = cacheItem.status;
                            // Queued downloads start only when auto-download is allowed and the
                            // item is a downloadable non-live track.
                            if (autoDownloadAllowed && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && ! item.trackType.isLiveStream())
                                {
                                    cacheService.download(item.url, false);
                                }
                            }

                            // A track that isn't playing any more is set to STOPPED
                            else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (! isSamePlaylist || ! itemIsCurrentTrack))
                            {
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Mirror the player state on the current track
                        if (isSamePlaylist && itemIsCurrentTrack)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Check and drop items whose cached files are gone
                    int len = currentPlaylist.size();
                    // Without a bound audio service only the file checks run. Entries that are
                    // already consistent are skipped with continue, so result becomes true only
                    // when an entry was changed.
                    for (int i = 0; i < len && ! isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) { continue; }
                        String uri = item.url;

                        if (cacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.retained)
                            {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                cacheService.setRetained(uri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                {
                                    cacheService.setRetained(uri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task does
            // not touch the list.
            Boolean cacheChanged = (Boolean)result;
            if (! isCancelled() && cacheChanged && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Ends the lookup by clearing the task and item, then posts the dialog work to the UI thread,
     * because listeners may call this from the lookup's thread. The posted step removes the
     * progress dialog, fills the info fields from the item and info, and shows the track-info
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(AUDIO_CONTEXT_MENU_PROGRESS);
                // TrackInfo2.empty() is compared by reference, so only that exact instance counts
                // as "no info" here.
                if (info != null && info != TrackInfo2.empty())
                {
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = "";
                    if (info.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // The stream statistics become one line each: online or offline from a
                    // non-zero status, then listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString((info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)) +
                            separator + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) +
                            separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            separator + getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blanked here, so their sections stay hidden in
                // onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(AUDIO_CONTEXT_MENU_TRACK_INFO);

                isDifferentFromLastBad(item.url);
            }
        });
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml; true otherwise.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * The OK and Cancel buttons share one click listener, which tells them apart by the which
     * argument; dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(Audio483705.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName()
    {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // An invalid index, or no playlist, leaves the menu empty.
        if (currentPlaylist == null || ! currentPlaylist.isValidIndex(index))
        {
            return;
        }
        AudioItem item = currentPlaylist.getItem(index);

        if (item != null)
        {
            // The item id of each added entry is the row index, which onContextItemSelected reads
            // back; a null item gets the generic header and no track-info entry.
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report phone service.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(GROUP_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(GROUP_ID_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(GROUP_ID_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Items with id -1 do not carry a row index and are passed to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup for trackInfoItem.
            case GROUP_ID_TRACK_INFO:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(AUDIO_CONTEXT_MENU_PROGRESS);
                    }
                }
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case GROUP_ID_PAUSE:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isPlaying = currentPlaylist.isSame(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index);
                    if (isPlaying)
                    {
                        audioService.errorCount = 0;
                        audioService.setContinuous(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio483705.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case GROUP_ID_STOP:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isPlaying = currentPlaylist.isSame(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index);
                    if (isPlaying)
                    {
                        audioService.errorCount = 0;
                        audioService.setContinuous(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio483705.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // For the playing track the service seeks to 0 and the cached progress is cleared; for
            // any other row only the cached progress is cleared, when the cache service is bound.
            case GROUP_ID_RESET:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isPlaying = currentPlaylist.isSame(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(index);
                    boolean changed = false;
                    if (isPlaying)
                    {
                        audioService.errorCount = 0;
                        audioService.setContinuous(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(currentPlaylist.getUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(currentPlaylist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Live streams and non-downloadable items are skipped. Without a bound cache service,
            // the download goes through an intent to AudioCacheService instead of a direct call.
            case GROUP_ID_DOWNLOAD:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(audioItem.url, false);
                        }
                    }
                }
                return true;

            case GROUP_ID_DOWNLOAD_CANCEL:
                if (currentPlaylist != null && cacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;

            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY2:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483705");
                return true;

            case GROUP_ID_DELETE:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                return true;

            // Downloads the track and starts it afterwards. The play intent is wrapped in a
            // PendingIntent and handed to the download as its autoplay intent, together with a
            // PendingIntent that reloads the saved playlist.
            case GROUP_ID_PLAY_OFFLINE:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // system matches PendingIntents by request code and intent but ignores
                        // extras, so a shared code could return an older PendingIntent with
                        // another track's extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = currentPlaylist;
                        String audioTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483705_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && ! audioTitle.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio483705_PlaylistManager.createLoadIntent(this,
                                "Audio483705_playlist.json");
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pending != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadWithOptions(audioItem.url, false, true, pending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio483705");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Setting a sound needs two grants in turn: first write-settings, handled by
            // requestWriteSettingsPermission and onActivityResult, then storage, handled by
            // setSoundWithPermission.
            case GROUP_ID_SET_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SOUND_TYPE_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, index);
                    }
                }
                return true;

            case GROUP_ID_SET_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SOUND_TYPE_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, index);
                    }
                }
                return true;

            case GROUP_ID_SET_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(SOUND_TYPE_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SOUND_TYPE_ALARM, index);
                    }
                }
                return true;

            case GROUP_ID_SHARE:
                if (shareEnabled)
                {
                    Intent returnIntent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            // Falls back to the app title when the built text is empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppTitle(this, fallbackTitleId));
                            }
                            returnIntent = new Intent(Intent.ACTION_SEND);
                            returnIntent.setType("text/plain");
                            returnIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (returnIntent != null)
                    {
                        startActivity(returnIntent);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio483705_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions are ignored; any other row click plays that row and logs a play event.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483705");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(Audio483705.this, "material");
    }
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The dialog's scroll position is read from the live view only while the info dialog is
     * showing; otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(TRACK_INFO_ONSCREEN, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being retained; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // showingInfo becomes true when a lookup was in progress before recreation, which makes
        // the playlist load below use a maximum age of 0.
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483705_activity_title);

        // Inflate the player controls early so the rest of the initialization
        // can find their views.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control stub is inflated before any button lookup, because findViewById cannot find
        // the controls until the stub is replaced.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();

            if (controlsView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;
        b = (ImageButton)findViewById(R.id.prev);
        if (b != null) { b.setOnClickListener(this); }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) { b.setOnClickListener(this); }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) { b.setOnClickListener(this); }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) { b.setOnClickListener(this); }

        // recyclerView and layoutManager are set here before any refreshList or broadcast can use
        // them; the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_ONSCREEN);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            showingInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Putting the saved title back into the view also rewrites statusText with the same
            // value.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent triggerIntent = getIntent();
        // Intent extras are read only on a fresh start, so after recreation autoPlayTrack keeps
        // its initial -1.
        if (triggerIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = triggerIntent.getIntExtra(AUTOPLAY_TRACK, -1);
            triggerIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        playFirstPending = false;

        // While the manager is already loading or expanding, no new request is sent; the running
        // one reports through the broadcast receiver registered in onStart, and the spinner
        // resumes if it is expanding.
        if (Audio483705_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Computed only on a fresh start; a recreated activity keeps the flags restored
                // from the Bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483705_track_types, R.array.Audio483705_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio483705_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio483705_track_types, R.array.Audio483705_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Uses a maximum age of 0 instead of the 24-hour age when a track-info dialog was
                // showing or being fetched before recreation.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000);   // 24 hours
            }
            else
            {
                // A playlist that needs no expansion is built straight from the resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio483705/playlist_120";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio483705_track_files,
                        R.array.Audio483705_track_titles, R.array.Audio483705_track_descriptions,
                        R.array.Audio483705_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.id = getClass().getName();
                currentPlaylist = filledBuilder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Starts with white; onToolbarSwatchReady applies the theme-derived color later.
        updateColors(Color.WHITE);
    }

    @Override
    protected void onToolbarSwatchReady(int localColor, int globalColor)
    {
        // White from the swatch counts as no local color, so the controls background is left
        // alone; the global color is applied either way.
        if (localColor != Color.WHITE)
        {
            toolbarColor = localColor;

            LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
            if (l != null)
            {
                l.setBackgroundColor(toolbarColor);
            }
        }
        updateColors(globalColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null)
        {
            Menu subMenu = m.getSubMenu();
            if (subMenu != null)
            {
                int subMenuId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    subMenuId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(subMenuId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        m = menu.findItem(R.id.repeat_mode);
        if (m != null)
        {
            Menu subMenu = m.getSubMenu();
            if (subMenu != null)
            {
                int subMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK: subMenuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: subMenuId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem subItem = subMenu.findItem(subMenuId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled the share item always shows as an icon in the toolbar; otherwise
        // the item is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner request made before the
        // menu existed is run now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * For expandable playlists, on returning to the activity an expanded playlist is expanded
     * again, and a saved one is reloaded if older than the given age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio483705_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000); // 24 hours
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on each start, so a player-type change made in preferences applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START action even if nothing plays yet; onServiceConnected
        // then syncs the playlist and controls.
        if (! serviceBound && ! bindPending)
        {
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio483705.this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field back to null, so each start registers one instance.
        if (audioServiceReceiver == null)
        {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Audio483705.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls for the current service state before any new broadcast arrives.
        updateNowPlaying();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the scroll position on every pause, so refreshList restores it later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, since an expansion
        // saves its own result.
        if (playlistExpandable && ! Audio483705_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindPending as well, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so later updates look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running lookup and drops the service reference; blinkTimer is stopped so its
        // runnable no longer touches the view.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // The indeterminate progress dialog is shown while a lookup runs; cancelling it
            // cancels the task and removes the dialog so it is built fresh next time.
            case AUDIO_CONTEXT_MENU_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_CONTEXT_MENU_PROGRESS);
                        }
                    }
                });
                break;
            case AUDIO_CONTEXT_MENU_TRACK_INFO:
                // The info view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the fields; for the
     * progress dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case AUDIO_CONTEXT_MENU_TRACK_INFO:
                // Skips filling when the info is not marked as showing or the view was not
                // inflated.
                if (! showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the no-title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading, line;
                TextView text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section, made of heading, divider and text, is shown only when its field
                // has text and is hidden with GONE otherwise; the album, year, stream and
                // description sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no height to scroll in.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (text != null) { text.setVisibility(View.GONE); }
                }

                break;

            case AUDIO_CONTEXT_MENU_PROGRESS:
                // With no item to look up, the error step is posted rather than run while the
                // dialog is being prepared.
                final AudioItem item = trackInfoItem;
                if (item == null)
                {
                    // The dialog is removed, with a toast, through a posted runnable instead of
                    // during prepare.
                    if (handler != null)
                    {
                        handler.post(new Audio483705$TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                // Live streams are queried with StreamInfoTask unless their URL equals
                // lastBadHtml, in which case empty info is shown at once.
                if (item.trackType.isLiveStream())
                {
                    if (isDifferentFromLastBad(item.url))
                    {
                        trackInfoItem = item;
                        TrackInfoFetcher.DownloadListener2 streamListener = new Audio483705$TrackInfoDownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoListener infoListener = new Audio483705$TrackInfoLoadedListener(this, item);
                    // Asset tracks are read with AssetInfoTask from the playlist folder. Folder
                    // "sounds" and URL "a.mp3" give "sounds/a.mp3"; a null or empty folder uses
                    // the URL alone.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.url;
                            String folder = (currentPlaylist != null ? currentPlaylist.folder : null);
                            String filename = (folder == null || "".equals(folder) ? uri :
                                    folder + "/" + uri);
                            // openFd throws IOException for a missing asset; the catch ends the
                            // lookup and posts the fallback step instead.
                            task.execute(getAssets().openFd(filename));
                        }
                        catch (IOException err)
                        {
                            err.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                final AudioItem tmpItem = item;
                                handler.post(new Audio483705$TrackInfoFallbackRunnable(this, tmpItem));
                            }
                        }
                    }
                    else
                    {
                        // Any other track is looked up with RemoteInfoTask from its URL.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers with the no-current-track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio483705.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // With a current track in the service, the share text is its now-playing text (unless
            // that is the no-track text) plus a shareable URL. Otherwise it is built from the
            // playlist's current item, and the app title is the last fallback.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUrl())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentTrack.url;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, fallbackTitleId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio483705.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes count as handled only when a playlist exists; otherwise the item goes
            // on to the base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so the reloaded list returns to the
                // same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483705");
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        switch (v.getId())
        {
            // Starts the service at the playlist's current index, or at 0 without a playlist,
            // after handing it the playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio483705.this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483705");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // When the service is on this playlist, the service moves to the previous track.
            // Otherwise only the local index moves and the rows are redrawn, without starting
            // playback.
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio483705.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Same rule as previous: the service advances when it plays this playlist; otherwise
            // the local index moves with the MANUAL reason.
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio483705.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between sequential and shuffle, reading the current mode from preferences.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (currentRepeatMode)
                {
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
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the permission is now granted, the pending
        // request continues with the storage check; if not, it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1)
                {
                    if (pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Each request code maps back to its RingtoneManager type; the sound is set only when the
        // first result is granted.
        switch (requestCode)
        {
            case GRANT_RINGTONE_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GRANT_NOTIFICATION_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GRANT_ALARM_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // The steps the track-info classes (Audio483705$TrackInfoDownloadListener...) take around filling the fields.

    void onTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // Track-info listeners report their result here, and it is shown through showTrackInfo.
        showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void internetFail()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void setTrackInfoUi()
    {
        removeDialog(AUDIO_CONTEXT_MENU_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    void initTrackInfoListeners()
    {
        trackInfoScrollY = 0;
    }
}
