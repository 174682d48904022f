/*
 * An activity that lists audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle, repeat and a seek bar. The tracks
 * come either straight from resource arrays or from Audio483676_PlaylistManager. Load, expand and
 * save requests are sent to that manager as started-service intents, and its results come back as
 * local broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver picks up playback
 * broadcasts. onStart binds the service and registers the receivers, and onStop undoes both. Most
 * UI updates first ask isPlayingPlaylist, so playback of some other list leaves this screen alone.
 * Shuffle and repeat modes are stored in SharedPreferences and read back each time they are
 * queried.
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
import android.content.res.AssetManager;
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
 * The activity registers itself as the click listener for the control buttons and as the
 * item-click and context-menu listener passed to PlaylistAdapter in updateAdapter.
 */
public class Audio483676
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        AdListeners.AdLoadListener, AdListeners.AdStateListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean sDefaultEnabled = true;

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name; -1 is the value
     * left here when no title resource is set.
     */
    int appTitleRes = -1;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index remembered while a
     * permission prompt or settings screen is open; -1 in both means nothing is pending, and every
     * exit of the permission flow resets them to -1.
     */
    private int pendingGroup = -1, pendingItemId = -1;

    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so quick repeated mode changes replace
     * its text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Placeholder tint until applyThemeColors, called at the end of onCreate, replaces it from the
     * toolbar theme; accent marks active controls, and iconColor is the tint for inactive shuffle
     * and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;

    /**
     * Last text handed to setTrackTitle. It is saved with the instance state, and several handlers
     * compare it with R.string.no_track to decide whether the title may be overwritten.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; serviceBound and
     * bindRequested together keep onStart and playTrack from issuing a second bindService while
     * one is outstanding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private Playlist playlist;

    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;

    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted here from background
     * info tasks run where the dialogs and views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;


    /**
     * Compared with a live stream's uri by isNewHtml to decide whether a fresh stream-info lookup
     * is started; volatile because it is read around background tasks, and it survives recreation
     * through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; only then does
     * onStop save the list to file and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * The track-info dialog's contents live on the activity rather than in the dialog, so
     * onPrepareDialog can rebuild the dialog after recreation from values restored in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshing means the refresh spinner should be running but the menu item did not exist yet;
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshing;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Display rotation captured at onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService's local broadcasts on the main thread and mirrors playback state,
     * position, now-playing text and errors into the control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All broadcasts are dropped while the service holds a different playlist, so playback
            // started from another screen does not repaint this one.
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when its name is not a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While a track buffers, the title switches to the service's now-playing text,
                    // the pause button shows because this playlist is the one playing, and the
                    // position resets to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // A paused track shows the play button and starts the current-time label
                    // blinking until a Preparing, Playing or Stopped broadcast stops it.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    // seekBar may have been cleared by onStop, so it is looked up again before
                    // being reset. The title is blanked only when it is not already the no-track
                    // text, which keeps that text visible after a stop.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state
                // of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. Non-empty text that arrives while the
                // service is stopped, and while the title is not already no-track, clears the
                // title instead of showing the text.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (status != null)
                    setTrackTitle(status);
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop together with the other receivers; neither
     * of its branches acts on the broadcast.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
     * list, a failed load triggers expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service has no
                // list or holds this screen's current list, so the service is moved onto the new
                // list only when it wasn't playing another screen's list. After the assignment
                // below, isSameAs would compare against the new list instead.
                boolean restartPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from the preferences first, so the loaded list carries the modes
                // the user last chose through setShuffleMode and setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio483676_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistBothPlayers(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load, the list is written straight back through the manager; the
                    // expanded branch skips this because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylistToFile();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The paused state has no broadcast to trigger blinking when the list is
                    // swapped, so blinking restarts here if the service is paused on this
                    // playlist.
                    updatePlaybackUi();
                    if (audioService != null)
                        if (isPlayingPlaylist())
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                startBlinking();
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays, and the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without saving, because the expand
                // request carried SAVE_AFTER_EXPANDING.
                boolean restartPlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio483676_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistBothPlayers(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no list, so it cannot keep
                // spinning after a finished expansion.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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
     * Connection for AudioService. On connect it takes the service object from the binder, syncs
     * the UI, reconciles the two playlists and runs any pending autoplay; on disconnect only the
     * bound flag is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef, and the null checks below cover the
            // case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null)
                if (isPlayingPlaylist())
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();

            // Reconciling lists: a service with no tracks gets this list, starting at position 0
            // with no restore. A service holding an equivalent list lends its own instance, so the
            // activity, the adapter and the service share the object whose index and state the
            // service updates. A service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay requests are used once: the track index from the launching intent wins
                // over autoPlayFirst, and both are cleared so a later reconnect in onStart does
                // not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are retinted from the stored modes, because applyThemeColors gave
            // both indicators the inactive tint regardless of mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // cache service members
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHelper cacheHelper;

    /**
     * Connection for AudioCacheService. On connect it selects the shared cache file first and then
     * merges this screen's own cache file into it; the order matters because the merge goes into
     * whichever file was selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483676_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Hands the list to the service, keeping the service's current track selected in it
    private void setPlaylistBothPlayers(Playlist list) {
        // Nothing is handed over when the service is not bound or the list is null.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                // When the service list differs from the activity's current list, the new list is
                // handed over only if it is equivalent to the service's list. Otherwise the
                // service is playing something else and the method returns without touching it.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(list))
                        return;
                    // The service list's own index is kept only when it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by uri. For example, if the service is on item X
                    // and X sits at position 5 of the new list, index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1)
                                index = list.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the list's own
                    // current index unchanged.
                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }
                // Copying the service state onto the list lets saveListPosition store it as
                // "playerState".
                list.playerState = audioService.getState();
            }
            // Reached both after reconciling and when the service had no list; startPosition 0
            // makes the next play start at the beginning.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    /**
     * Each BlinkTimer tick flips the current-time label between visible and invisible.
     * startBlinking and stopBlinking control the timer, and stopBlinking leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service while it plays: each run copies the position to the bar and label, then
     * reposts itself after 1000 ms only if the service is still playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Builds share text as the title followed by the non-empty parts of album, artist and year in
     * brackets. Remote items also get their uri appended, and untitled items use the bare uri. For
     * example, title "Song", no album, artist "A" and year "1999" give "Song (A, 1999)". The
     * result always passes through R.string.listening_to, even when the status is empty.
     */
    private String buildListeningText(AudioItem item) {
        String status = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum =  album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear =  year != null && year.length() > 0;
                boolean hasMetaData = hasAlbum || hasArtist || hasYear;

                if (hasMetaData) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                status = title;

                if (item.isRemote()) {
                    if (status.length() > 0)
                        status = status + " ";
                    status += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    status = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Handles the control-bar buttons. Transport actions reach the service as started-service
     * intents built from the action names the service itself provides.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case R.id.play:
                    // Play first hands the activity's list to the service, so play always starts
                    // this screen's list from its current index (0 when there is no list).
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio483676");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go through the service only while it plays this list;
                    // otherwise they move the list's local selection and redraw the rows without
                    // starting playback.
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and both the change
                // and the toast go through setShuffleMode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF on each
                // press.
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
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
            }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483676");
    }

    /**
     * Builds a track's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the track index that
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry needs a phone radio, as reported by hasTelephony.
        if (showRingtoneItem && hasTelephony() )
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (showNotificationItem)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarmItem)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (showShareItem)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the track
     * index. Groups 1 to 4 and 6 match the entries added above, and groups 11 to 19 drive the
     * cache service and playback of a single track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no track index, so the base class handles it.
        if (index == -1)
            return super.onContextItemSelected(item);

        boolean trackEvent = false;

        switch (item.getGroupId()) {
            // Setting a system sound first needs the write-settings permission, which
            // canWriteSettings always grants below API 23. Without it, promptWriteSettings sends
            // the user to the system screen and resumes in onActivityResult.
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        promptWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        promptWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        promptWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (showShareItem) {
                    // An errorId of 0 means no error; otherwise a toast explains why no share
                    // chooser opens.
                    int errorId = 0;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String status = buildListeningText(trackItem);
                            if (status.length() == 0)
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != 0)
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Download then play. A play intent for this track and playlist is wrapped in a
            // PendingIntent, together with a second PendingIntent that reloads the saved playlist
            // file, and handed to the cache service to fire after the download. A bound cache
            // service gets it directly; otherwise it travels in a DOWNLOAD intent with AUTOPLAY
            // set.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that aren't downloadable cannot be cached, so the
                    // action does nothing for them.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Intents that differ only
                        // in extras count as equal, so with a shared code and flags 0 a later
                        // track would reuse an earlier PendingIntent and its old extras.
                        int requestId = IdGenerator.nextId();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483676_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio483676_PlaylistManager.createLoadIntent(this, "Audio483676_playlist.json");
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAndPlay(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Queues a download with no autoplay, directly when the cache service is bound and
                // otherwise through a DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (cacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the selected track.
            case 14:
            case 15:
                playTrack(index);
                trackEvent = true;
                break;

            // Pause acts only when the service holds this list and the chosen track is its current
            // one, so pausing a row does not pause a different track.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    Intent serviceIntent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent2);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    Intent serviceIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent2);
                }
                break;
            // Rewind to zero. For the track now playing in the service the player seeks to 0 and
            // the cached position is reset. For any other track only the cached position is reset,
            // which needs the cache service. Rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlayPosition(playlist.getUri(index), 0);
                        }
                        notify = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlayPosition(playlist.getUri(index), 0);
                            notify = true;
                        }
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, directly when the cache service is bound and otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        Intent cacheIntent;
                        if (cacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Stores the item and opens the progress dialog 3; its onPrepareDialog starts the
            // actual lookup through createThreadedProgressDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the actions that start playback count as a play event.
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio483676");
        }

        // All listed groups report the selection as handled, even when their show flag or a
        // missing playlist meant nothing happened.
        return true;
    }

    /**
     * If the refresh item exists, its action view is expanded at once and refreshing ends false.
     * Before onCreateOptionsMenu has run, only refreshing=true is recorded, and
     * onCreateOptionsMenu calls back here once it has found the item.
     */
    private void startRefreshSpinner() {
        boolean wasPending = false;
        if (refreshMenuItem != null) {
            wasPending = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshing = (wasPending == false);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * The manager reads the list from its static slot, so setPlaylist must come before
     * startService or the SAVE request could write an older list.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.action.SAVE", null,
                this, Audio483676_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483676_playlist.json");
        Audio483676_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Autoplay of track 0; it is reset to false in onCreate and cleared after each autoplay
     * attempt.
     */
    private boolean autoPlayFirst;

    /**
     * Asks the manager to load the saved playlist file; maxAge is passed in milliseconds and the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.action.LOAD", null,
                this, Audio483676_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483676_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves the list's selection to index even when playback cannot start. Playback needs the
     * adapter to return an item at that index and the service to exist. The same play intent is
     * also used to bind when the service isn't bound, and the UI then updates from
     * onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem  = adapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again, and
            // updatePlaybackUi treats a null view as a reason to reload the now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when enabled is true and the
     * service is playing this list, so enabled=true alone shows play if another list is playing.
     */
    private void updatePlayPauseVisibility(boolean enabled) {
        int visibilityPlay, visibilityPause;
        boolean playing = enabled && isPlayingPlaylist();
        visibilityPlay = playing ? View.GONE : View.VISIBLE;
        visibilityPause = playing ? View.VISIBLE : View.GONE;

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(visibilityPlay);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(visibilityPause);
    }

    /**
     * Re-finds the seek bar on each call, because onStop clears it. With this list active and the
     * service prepared, it sets the bar's range to the duration, shows position and total time,
     * and starts the progress loop if playing. With no service or another list active, the
     * controls reset to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);


        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached or
                    // the title is empty or no-track, so a message set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. User drags seek the service only while this
                // list plays, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play or pause is chosen from isPlaying, so a prepared but paused track shows the
                // play button.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing until the time view has been found; afterwards it stops the timer and forces
     * the label visible so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL restores the normal shuffle drawable with the inactive tint, and SHUFFLE keeps
     * the current drawable with the accent tint. Any other mode falls to the default branch, which
     * tints and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the activity's list, then the service's list, the icon and the stored preference.
     * SHUFFLE reorders the activity's list. The service's list is reordered only when there is no
     * activity list or hasSameOrder reports a different order, so a list object shared by both is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isNewList = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (isNewList)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the next getShuffleMode, which always reads the
                // preferences first, already sees the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and ONE_TRACK uses the repeat-one
     * drawable; the two repeating modes get the accent tint and OFF gets the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Service, activity list, icon and preference are all updated, so both copies of the list and
     * the persisted value agree after every change.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * True only when both the service and a list exist and the service's list is equivalent to
     * this screen's. Receivers, buttons and the seek bar use it to tell whether the running
     * playback belongs to this list.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null)
            if (playlist.isSameAs(audioService.getPlaylist()))
                isPlaying = true;

        return isPlaying;
    }

    /**
     * Empty or null messages are ignored. This is how the menu's mode items change modes silently,
     * passing null.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Resolves the stored path through the cache service and checks the file on disk; it is false
     * whenever the cache service is unbound or the path is empty.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the live playback state, and reports through its Boolean result whether anything changed. It
     * reaches all state through activity, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483676 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasUpdate = false;

            if (activity.playlist == null || activity.cacheService == null)
                return hasUpdate;

            String trackUri;
            CacheItem item;

            // Network and cache permission are read once per run, so the whole pass judges every
            // track by the same conditions.
            boolean canCache = NetworkState.canUseCache();
            boolean isConnected = NetworkState.isConnected();

            if (activity.audioService != null) {
                boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service is playing another list, AudioItem.empty() is used as the
                // current item for the isSameTrack checks.
                if (playlistIsCurrent) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                AudioItem trackItem;

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    trackItem = activity.playlist.getItem(i);
                    if (trackItem == null)
                        continue;
                    trackUri = trackItem.uri;
                    boolean isCurrent = trackItem.isSameTrack(currentItem);
                    if (activity.cacheService.contains(trackUri)) {
                        item = activity.cacheService.getCacheItem(trackUri);
                        // A downloaded record whose file is gone, or which cannot be used under
                        // current network rules, loses its flag. A record in the DOWNLOADED state
                        // without the flag either gains the flag when its file exists or falls
                        // back to NONE.
                        if (item.downloaded) {
                            if (!(canCache && activity.cacheFileExists(item.filePath))) {
                                activity.cacheService.setDownloaded(trackUri, false);
                                hasUpdate = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (canCache && activity.cacheFileExists(item.filePath)) {
                                activity.cacheService.setDownloaded(trackUri, true);
                            } else {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                            }
                            hasUpdate = true;
                        }
                        CacheItem.CacheState state = item.state;
                        // When online, QUEUED downloadable, non-live tracks are queued again.
                        // PLAYING or STREAMING records for any track other than this list's
                        // current one become STOPPED, which clears marks left by earlier playback.
                        if (isConnected && state == CacheItem.CacheState.QUEUED) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                activity.cacheService.queueDownload(trackItem.uri, false);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                                && (!playlistIsCurrent || !isCurrent)) {
                            activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                            hasUpdate = true;
                        }
                    }
                    // The current track of this list takes its state from the service: STREAMING
                    // or PLAYING while playing, PAUSED when paused. Any other service state skips
                    // it without marking a change.
                    if (playlistIsCurrent && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        hasUpdate = true;
                    }
                }
            } else {
                AudioItem trackItem;
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    trackItem = activity.playlist.getItem(i);
                    if (trackItem == null)
                        continue;
                    trackUri = trackItem.uri;
                    if (activity.cacheService.contains(trackUri)) {
                        item = activity.cacheService.getCacheItem(trackUri);
                        if (item.downloaded) {
                            if (canCache && activity.cacheFileExists(item.filePath))
                                continue;
                            activity.cacheService.setDownloaded(trackUri, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (canCache && activity.cacheFileExists(item.filePath)) {
                                activity.cacheService.setDownloaded(trackUri, true);
                            } else {
                                activity.cacheService.setState(trackUri, CacheItem.CacheState.NONE);
                            }
                        }
                        hasUpdate = true;
                    }
                }
            }

            return hasUpdate;

        }

        /**
         * Rows are redrawn only when the pass changed something and the task was not cancelled;
         * onStop cancels it.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            boolean hasUpdate = (Boolean) arg;
            if (isCancelled())
                return;
            if (!hasUpdate)
                return;
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The lookup in progress and the item it is for; the item is saved with the instance state, so
     * a recreated activity can restart the lookup when dialog 3 is prepared again.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * Creates the adapter on first use, otherwise swaps its list, then restores the saved scroll
     * position. A pending autoplay runs only when the service is stopped, or is paused while
     * holding another list, so playback this list already has is not restarted. With no service
     * yet, the flags wait for onServiceConnected.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio483676));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isNew = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && isNew)) {
                        playTrack(autoPlayTrack);
                    }
                    // The track request is used once, whether or not it played. For example,
                    // AutoPlayTrack 2 while the service plays this list leaves playback alone and
                    // still resets the index to -1.
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean isNew = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && isNew)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay pending, the method returns before autoPlayFirst is reset.
                    return;
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String bad7Html) {
        return (bad7Html != null) && (!bad7Html.equals(lastBadHtml));
    }

    /**
     * Called when a lookup finishes. It clears the in-progress markers at once, then on the
     * handler's thread removes the progress dialog and fills the fields from the result. Finally
     * it shows dialog 2, whose onPrepareDialog turns the fields into views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String info_html;
                    // A null result or the shared empty instance, compared by reference, gives
                    // just the item's title with no stream details.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        info_html = "";
                    } else {
                        // A non-empty song title is appended to the item title after a blank line.
                        // The details are then built line by line: online status, current/limit
                        // listeners, peak, maximum and bitrate.
                        String line_separator = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();

                        trackInfoTitle = songTitle.length() > 0
                                ? item.title + line_separator + line_separator + info.getSongTitle() : item.title;

                        info_html = "";

                        info_html += getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + line_separator;

                        info_html += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.listenerLimit)) + line_separator;

                        info_html += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + line_separator;

                        info_html += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + line_separator;

                        info_html += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackInfoShoutcast = info_html;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Finds the view lazily once and caches it, so calls before the controls are inflated do
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private int swatchColor;

    /**
     * A swatch of -1 means no palette colour was found, so the control bar keeps its background,
     * while the text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls =  findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * A textColor of -1 asks for the toolbar theme's text colour, and accent stays unchanged when
     * the theme attribute doesn't resolve. iconColor is then derived from the accent through the
     * same theme. Transport controls and labels get the accent and the shuffle and repeat
     * indicators get iconColor, so their per-mode tint must be reapplied afterwards.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int attr = R.attr.toolbar_theme;
            int resource = ThemeUtils.getAttrResourceId(this, attr);
            if (resource != 0) {
                Context context = ThemeUtils.getThemedContext(this, resource);
                textColor = ThemeUtils.getTextColor(context);
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        iconColor = accentColor;
        int attr = R.attr.toolbar_theme;
        int resource = ThemeUtils.getAttrResourceId(this, attr);
        if (resource != 0) {
            Context context = ThemeUtils.getThemedContext(this, resource);
            iconColor = ThemeUtils.getIconColor(context, accentColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle =  findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Plain cast of findViewById; it throws ClassCastException if the id names a view that is not
     * a TextView.
     */
    private TextView getTextView(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return  getString(R.string.Audio483676_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks in order that external storage is mounted, that there is a list, that the index gives
     * an item, that the item isn't a live stream, and, for TYPE_RINGTONE only, that there is
     * telephony. Each failure shows its own toast. On success SetRingtoneService gets the item,
     * the list's folder and the type.
     */
    private void setItemAsRingtone(int index, int ringtoneType) {
        AudioItem item = null;
        if (isStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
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

    private String getRingtoneTypeName(int type) {
        return getString(getRingtoneTypeNameId(type));
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other type.
     */
    private int getRingtoneTypeNameId(int type) {
        int id = 0;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return id;
    }

    private boolean canWriteSettings() {
        // Write access to system settings needs an explicit grant only from API 23 (M) on.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Remembers the request, then asks before opening the system write-settings screen for this
     * package. The positive button launches that screen for MANAGE_WRITE_SETTINGS, where
     * onActivityResult resumes. The negative button or a cancel clears the pending request.
     */
    private void promptWriteSettings(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                    }
                    break;
                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                }
            };
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Request code that onActivityResult matches to resume a ringtone request after the settings
     * screen.
     */
    private static final int MANAGE_WRITE_SETTINGS = 50;

    /**
     * Second gate: storage permission. The group number (1 to 3) doubles as the permission request
     * code, so onRequestPermissionsResult can map it back to a ringtone type while pendingItemId
     * carries the index. When a rationale is due, a dialog is shown before asking. Once granted,
     * the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;
        int int_perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (int_perm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio483676.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            switch (group) {
                case 1:
                    setItemAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen, the grant is checked again. If it was given and a
        // request is pending, the flow continues to the storage-permission step; otherwise the
        // pending request is dropped.
        boolean isPendingWrite = requestCode == MANAGE_WRITE_SETTINGS;
        if (isPendingWrite) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItemId != -1)
                    setRingtoneWithPermission(pendingGroup, pendingItemId);
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the groups from setRingtoneWithPermission. An empty
        // grantResults, as when the request was interrupted, sets nothing, and pending values are
        // cleared for every code, including those passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create();
        alert.show();
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // When no TelephonyManager is available, the device is treated as having telephony.
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the per-activity
     * preferences used for the list scroll position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Falls back to SEQUENTIAL when nothing is stored; valueOf throws if the stored string is not
     * a ShuffleMode constant, and null comes back only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same as loadShuffleMode with OFF as the fallback.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Stored preferences take priority. The list's mode, then the service's mode, then SEQUENTIAL
     * are consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: the control bar is inflated and wired, the RecyclerView is prepared, saved
        // state is restored, the autoplay request is read, the playlist is built or requested, and
        // the ad and theme are applied last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483676_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated control bar keep the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton control = findViewById(R.id.prev);
        if (control != null)
            control.setOnClickListener(this);
        control = findViewById(R.id.next);
        if (control != null)
            control.setOnClickListener(this);

        control = findViewById(R.id.indicator_shuffle);
        if (control != null)
            control.setOnClickListener(this);
        control = findViewById(R.id.indicator_repeat);
        if (control != null)
            control.setOnClickListener(this);

        // The layout must contain R.id.recycler; recyclerView is used without null checks in many
        // places from here on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info dialog fields, the title and the refresh flags under the same
        // keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launching intent's autoplay request is read only on a fresh start, so recreation
        // such as rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // On first use, an expandable playlist is requested from the saved file, accepting a copy
        // up to 24 hours old (24×60×60×1000 = 86,400,000 ms). When a track-info lookup or dialog
        // is being restored, the maximum age is 0 instead. A fixed playlist is built straight from
        // the resource arrays and shown at once.
        if (!Audio483676_PlaylistManager.isInitialized(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483676_track_types, R.array.Audio483676_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(((!showingTrackInfo && (trackInfoItem == null))) ?
                        (24 * 60 * 60 * 1000L) : 0L);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio483676" + "/" + "playlist_110";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio483676_track_files,
                        R.array.Audio483676_track_titles,
                        R.array.Audio483676_track_descriptions,
                        R.array.Audio483676_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // When the manager already holds state, the expandable flags are recomputed only on a
            // fresh start, and the spinner resumes if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483676_track_types, R.array.Audio483676_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio483676_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout adSlot = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adSlot);



        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();


        // -1 derives all control colours from the toolbar theme until onToolbarSwatchReady
        // supplies a palette colour.
        applyThemeColors(-1);


    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view,
     * and only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position, the player state and the current track are stored on every
        // pause.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adSlot = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adSlot);
    }

    /**
     * Binds the service unless a bind is already done or requested. Each of the three receivers is
     * registered only if its field is null, since onStop nulls them on unregistering. The UI is
     * then drawn in the no-track state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);


        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null)
                broadcastManager.registerReceiver(audioStateReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter catalogFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            catalogFilter.addAction("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            catalogFilter.addAction("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            catalogFilter.addAction("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            catalogFilter.addAction("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.broadcast.ERROR");
            catalogFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, catalogFilter);
        }

        updatePlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is busy, the cache sync is cancelled, the
     * service is unbound, and all three receivers are unregistered. Cached views are dropped so
     * the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio483676_PlaylistManager.isBusy(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();

    }

    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // The blinker is stopped so its timer doesn't keep toggling a view after the activity is
        // gone.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * The share action is either forced into the toolbar or removed. The refresh item is kept only
     * when needRefreshAction is set, and a spinner request recorded earlier by startRefreshSpinner
     * is started now that the item exists.
     */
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
            menu.removeItem(R.id.share);
        }


        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Access single menu items
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                MenuItem activeItem = modeMenu.findItem(id);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Access single menu items
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem activeItem = modeMenu.findItem(id);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave handled false, so the base class also sees them; the repeat
     * entries count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483676");
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Share text comes from the service's now-playing text when a track is prepared, with
            // the uri of a remote item appended. Otherwise it is built from this list's current
            // item, and it falls back to the app name when nothing yields text.
            case R.id.share:
                handled = true;
                String status = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        status = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0)
                            status += " ";
                        status += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    status = buildListeningText(trackItem);
                }
                if (status.length() == 0)
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, status);
                    startActivity(intent);
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Only expandable lists react: ads are refreshed, an EXPANDED status triggers a new expansion,
     * and a SAVED status reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable)
            return;

        AdManager.refresh();

        PlaylistStatus status = Audio483676_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(24 * 60 * 60 * 1000L);
        }
    }

    /**
     * statusText is updated even when the view isn't found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private final static String PREFS_NAME = "com.mivorio.dev805483.app912635.AudioActivity";

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings == null)
            return;

        int index = settings.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(index);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, along with the list's
     * player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Seeds the manager with a playlist built without adding tracks, carrying path, source, modes
     * and owner, then passes the resource array ids to expand from. It also asks the manager to
     * save afterwards, which is why the PLAYLIST_EXPANDED branch does not save again. The spinner
     * starts only after the request is sent.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.Audio483676.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483676_PlaylistManager.class);

        Playlist.PlaylistBuilder btas = new Playlist.PlaylistBuilder(this);
        btas.path = "Audio483676" + "/" + "playlist_110";
        btas.source = Playlist.PlaylistSource.AUTOMATIC;
        btas.shuffleMode = getShuffleMode();
        btas.repeatMode = getRepeatMode();
        btas.ownerClassName = getClass().getName();
        Audio483676_PlaylistManager.setPlaylist(btas.build());

        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483676_track_files);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483676_track_titles);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483676_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483676_track_types);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483676_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. Dialog 2 shows the
     * track info and clears showingTrackInfo when closed; dialog 3 is the lookup spinner, and
     * cancelling it also cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio483676.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio483676.this.showingTrackInfo = false;

                        }
                    }).create();
                break;
            case 3: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (Audio483676.this.trackInfoTask != null) {
                                Audio483676.this.trackInfoTask.cancel(true);
                                Audio483676.this.trackInfoTask = null;
                                Audio483676.this.trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);


        }
        return dialog;
    }


    /**
     * Runs on every showDialog. Each info section's heading, divider line and text are shown only
     * when its field is non-empty and hidden together otherwise. The description restores the
     * saved scroll offset after layout. For dialog 3 it starts the lookup for trackInfoItem, which
     * may have come from saved state.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String message = null;
        TextView view;
        View view_2, view_4;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                view = getTextView(trackInfoView, R.id.title_text);
                if (view != null) {
                    message = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    view.setText(message);
                }
                view_2 = trackInfoView.findViewById(R.id.artist_heading);
                view_4 = trackInfoView.findViewById(R.id.artist_line);
                view = getTextView(trackInfoView, R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view_2 != null)
                        view_2.setVisibility(View.VISIBLE);
                    if (view_4 != null)
                        view_4.setVisibility(View.VISIBLE);
                    if (view != null) {
                        message = trackInfoArtist;
                        view.setText(message);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_2 != null)
                        view_2.setVisibility(View.GONE);
                    if (view_4 != null)
                        view_4.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                view_2 = trackInfoView.findViewById(R.id.album_heading);
                view_4 = trackInfoView.findViewById(R.id.album_line);
                view = getTextView(trackInfoView, R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view_2 != null)
                        view_2.setVisibility(View.VISIBLE);
                    if (view_4 != null)
                        view_4.setVisibility(View.VISIBLE);
                    if (view != null) {
                        message = trackInfoAlbum;
                        view.setText(message);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_2 != null)
                        view_2.setVisibility(View.GONE);
                    if (view_4 != null)
                        view_4.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                view_2 = trackInfoView.findViewById(R.id.year_heading);
                view_4 = trackInfoView.findViewById(R.id.year_line);
                view = getTextView(trackInfoView, R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view_2 != null)
                        view_2.setVisibility(View.VISIBLE);
                    if (view_4 != null)
                        view_4.setVisibility(View.VISIBLE);
                    if (view != null) {
                        message = trackInfoYear;
                        view.setText(message);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_2 != null)
                        view_2.setVisibility(View.GONE);
                    if (view_4 != null)
                        view_4.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                view_2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view_4 = trackInfoView.findViewById(R.id.shoutcast_line);
                view = getTextView(trackInfoView, R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view_2 != null)
                        view_2.setVisibility(View.VISIBLE);
                    if (view_4 != null)
                        view_4.setVisibility(View.VISIBLE);
                    if (view != null) {
                        message = trackInfoShoutcast;
                        view.setText(message);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_2 != null)
                        view_2.setVisibility(View.GONE);
                    if (view_4 != null)
                        view_4.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                view_2 = trackInfoView.findViewById(R.id.description_heading);
                view_4 = trackInfoView.findViewById(R.id.description_line);
                view = getTextView(trackInfoView, R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view_2 != null)
                        view_2.setVisibility(View.VISIBLE);
                    if (view_4 != null)
                        view_4.setVisibility(View.VISIBLE);
                    if (view != null) {
                        message = trackInfoDescription;
                        view.setText(message);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // Posting defers the scroll until the new text has been laid out;
                            // scrolling immediately would use the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view_2 != null)
                        view_2.setVisibility(View.GONE);
                    if (view_4 != null)
                        view_4.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            createThreadedProgressDialog(trackInfoItem);
        }
    }

    /**
     * Chooses the lookup by item kind. Live streams get a stream-info download when their uri is
     * new to isNewHtml, and otherwise an empty result at once. Assets open a file descriptor for
     * an asset-info task, and anything else gets a remote-info task. Every path ends in
     * showTrackInfo or a runnable posted to the handler, so the spinner is always dismissed.
     */
    private void createThreadedProgressDialog(final AudioItem item) {
        if (item != null) {
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    final MetadataTask.DownloadListener cb = new Audio483676$TrackInfoDownloadListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(cb);
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                }
            } else {
                trackInfoItem = item;
                final TrackInfoListener cb = new Audio483676$TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(cb);
                    trackInfoTask = task;
                    AssetManager assets = this.getAssets();
                    AssetFileDescriptor assetfd = null;
                    try {
                        String item_uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the list's folder when one is set; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            item_uri = folder + "/" + item_uri;
                        }
                        assetfd = assets.openFd(item_uri);
                        task.execute(assetfd);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio483676$TrackInfoFallbackRunnable(this, item));
                        }
                    }
                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        } else  {
            // remove the spinner or else it could be stuck
            if (handler != null) {
                handler.post(new Audio483676$TrackInfoErrorRunnable(this));
            }
        }
    }

    void showTrackInfo(AudioItem item, DownloadResult result) {
        // Casts the download result to TrackInfo2; any other result type throws
        // ClassCastException.
        showTrackInfo(item, (TrackInfo2) result);
    }

    // The steps the track-info classes (Audio483676$TrackInfoLoadedListener...) take around
    // filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoViews() {
        removeDialog(2);
    }
}
