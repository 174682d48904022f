/*
 * Shows the screen's list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the local Playlist and the service's copy in step. onCreate either builds
 * the playlist straight from resource arrays or asks Audio483633_PlaylistManager to load or expand
 * it. The manager answers through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so the two methods must stay paired. Service broadcasts and a one-second poller keep the seek
 * bar, times, title and play/pause buttons current. Context-menu actions open a track-info dialog
 * whose data is fetched by tasks, set a track as a ringtone, notification or alarm sound after
 * permission checks, share text, or change the cache. Shuffle and repeat modes are stored in
 * SharedPreferences and win over the modes of any loaded playlist.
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
 * The screen is its own click listener for the control buttons and the listener for the adapters'
 * row clicks, row context menus and the two adapter action callbacks, so those events all arrive
 * at methods of this class.
 */
public class Audio483633 extends MivorioActivity
        implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.TrackMenuListener
        , PlaylistAdapter2.ActionCallbackOne
        , PlaylistAdapter2.ActionCallbackTwo
{
    /**
     * Intent actions sent to Audio483633_PlaylistManager: loadPlaylist sends LOAD, savePlaylist
     * sends SAVE and expandPlaylist sends EXPAND. The manager's replies come back as local
     * broadcasts handled by PlaylistManagerReceiver.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.action.EXPAND";

    /**
     * Launch-intent extras. onCreate reads the auto-play index into autoPlayTrack only on a fresh
     * start, so a recreated screen does not start the same track again.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in the activity's own getPreferences store, written together by saveListPosition.
     * restoreListScroll reads listIndex back. These are a different store from getPrefs, which
     * holds the repeat and shuffle modes.
     */
    private static final String LIST_INDEX_PREF_NAME = "listIndex";
    private static final String PLAY_STATE_PREF_NAME = "playerState";
    private static final String ORDER_PREF_NAME = "currentTrack";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Passed as the maximum age when loading the
     * saved playlist file from onCreate and onRestart. onCreate passes 0 instead while track info
     * is showing or pending.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L; // milliseconds in one day

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it to resume the pending sound request. Runtime permission
     * requests use the context-menu group ids as their codes instead.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Managed-dialog ids for showDialog. The progress dialog's onPrepareDialog starts the info
     * fetch, and showTrackInfo swaps it for the info dialog when the fetch completes.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context-menu group ids. Each menu entry's item id is the playlist index of its row, so
     * onContextItemSelected switches on the group and reads the index from the item id. Groups 1
     * to 3 double as runtime-permission request codes, which onRequestPermissionsResult switches
     * on.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    /**
     * Playback group ids, handled in onContextItemSelected whenever a selected menu item carries
     * them. onCreateContextMenu in this class adds only the track-info, sound and share groups.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY_MP3 = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_LIVE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REPLAY = 18;

    /**
     * Cache group ids. Each is handled in onContextItemSelected, using audioCacheService when it
     * is set and otherwise starting AudioCacheService with an intent.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_ADD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_CACHE_REMOVE = 19;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance because it is static. isParentReachable passes it this screen and
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and it is saved across recreation. onPrepareDialog refills the dialog only while it is
     * set. onCreate uses it to pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    private String statusText;
    private Playlist playlist;
    private TextView trackTitleView;
    private boolean retainingInstance;
    /**
     * Whether the resource arrays describe a playlist that must go through the playlist manager.
     * It decides saving in onStop and reloading in onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu. onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the menu item existed. onCreateOptionsMenu
     * starts the animation when it sees this set, and both start and stop paths clear it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Passed to AppUtils.getStationName to build fallback share text when no track text is
     * available. It stays at -1 in this class.
     */
    int lastShownIndex = -1;

    /**
     * True only for a non-null URL that differs from lastBadUrl. For example, a null URL gives
     * false, and any non-null URL gives true while lastBadUrl is still null. onPrepareDialog uses
     * it to decide whether to fetch live-stream metadata at all.
     */
    private boolean differsFromLastUrl(String url)
    {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * Set when the service connects. onServiceDisconnected keeps it, and onDestroy clears it, so
     * callers check for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bind in flight, so onStart does not issue a second bindService before
     * the connection callback. onStop clears both flags only when a bind had completed.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Gates which entries onCreateContextMenu adds and whether onContextItemSelected acts on them.
     * The ringtone entry also needs telephony.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Together these hold the requested context-menu group and playlist index across permission
     * dialogs and the settings screen, with -1 meaning nothing is pending.
     * onRequestPermissionsResult and onActivityResult read them to resume, and every finishing
     * path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as translucent white (alpha 0xDF). applyThemeColors replaces them. The shuffle
     * and repeat indicators use inactiveColor when off and activeColor when on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean titleBlinkVisible = false;
    private int toolbarColor;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * looper. Runnables posted from track-info callbacks therefore touch dialogs and views on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and elapsed time once per second. It re-posts itself only while the
     * service reports playing, so pausing or stopping ends the loop without explicit removal.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (null != seekBar) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the player has no position. The bar still receives -1,
                // but the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The next tick is posted on the seek bar, so it runs on the UI thread. Clearing
                // seekBar in onStop makes the next tick stop at the null check.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item. A non-empty title gets any of artist, album and year in
     * parentheses, joined by ", ", and a remote item then gets a space and its URL. For example,
     * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". An item without a
     * title uses its URL alone. The result is wrapped in the listening_to string, so a null item
     * still yields the format with empty text.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";
        if (null != item)
        {
            String title = item.title;
            if ((null != title) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (null != artist) && (artist.length() > 0);
                boolean haveAlbum = (null != album) && (album.length() > 0);
                boolean haveYear = (null != year) && (year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty. A title-only item stays unchanged, e.g. "Song".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " ";
                    title += "(";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            title += album;
                            if (haveYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                listeningText = title;
                // Only remote items append their URL after the title text, separated by one space.
                if (item.isRemote())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText += " ";
                    }
                    listeningText += item.url;
                }
            }
            else
            {
                // Without a title, any non-empty URL is used on its own, whether or not the item
                // is remote.
                String url = item.url;
                if ((null != url) && (url.length() > 0))
                {
                    listeningText += item.url;
                }
            }
        }

        // Callers compare the returned length with 0, but the format text is always present here.
        // Only the share menu's own text-building path can reach that empty check.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Second step of setting a sound, after canWriteSettings has passed. The request and index are
     * stored first so the async callbacks can resume them. Without WRITE_EXTERNAL_STORAGE, the
     * request goes out either after a rationale dialog or directly, with the group id as request
     * code, and onRequestPermissionsResult then calls setAsSound. With the permission granted,
     * setAsSound runs at once and the pending values are cleared.
     */
    private void applySoundWithPermission(int requestType, int position)
    {
        pendingPermissionRequest = requestType;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(Audio483633.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true when the user has already denied the permission once, so
            // an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio483633.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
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
                            {
                                // The dialog callback runs later, so the request code comes from
                                // the stored field, which still equals requestType unless another
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audio483633.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Cancel and any other button drop the pending request, so a later
                                // onActivityResult cannot replay it.
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio483633.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Maps the context-menu group to the RingtoneManager type that setAsSound forwards to
            // SetRingtoneService. Other codes do nothing but still clear the pending state below.
            switch (requestType)
            {
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Reconciles the two playlists when the service connects. If the service holds a non-empty
     * playlist that isSame as the local one, the service's instance replaces the local field and
     * the adapter, keeping the service's current index and state. If the service has no playlist
     * or an empty one, the local playlist is pushed to it. Then a pending auto-play or reload
     * starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference. A null result leaves
            // audioService null, and the checks below and in refreshPlaybackUi skip the service
            // work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist newPlaylist = audioService.getPlaylist(); // may be null
                if ((newPlaylist != null) && (newPlaylist.size() != 0))
                {
                    // When the service holds a different non-empty playlist, neither side is
                    // replaced. The screen shows its own list while the service keeps playing the
                    // other one.
                    if (playlist.isSame(newPlaylist))
                    {
                        // Audio service playlist is the same as the local one, so use the service's state
                        playlist = newPlaylist;
                        audioService.retryCount = 0;
                        audioService.setResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    // Audio service has no playlist, so copy the local playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResume(false);
                }

                // Auto-play from the launch intent fires only if the service is stopped, or paused
                // on another playlist, so opening the screen never interrupts playback already
                // running here. The index is then reset to -1 so it fires at most once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistReload = false;
                }
                else if (needsPlaylistReload)
                {
                    // Without an auto-play index, a requested reload restarts from the first
                    // track.
                    playTrack(0);
                    needsPlaylistReload = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service first selects its shared cache file and then merges this
     * screen's own cache file into it. loadAndMerge follows selectFile in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The file names are the shared cache and this screen's own cache file. Changing
            // either name changes which stored entries the cache service sees.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483633_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingAd = null;
        }
    };

    /**
     * Asks the playlist manager to read the saved playlist file. The max age is passed through
     * unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio483633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483633_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The default is OFF's name, so a missing key never produces null here. Null comes back only
     * when getPrefs returns null. valueOf throws IllegalArgumentException for a stored string that
     * is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return shuffleMode;
    }

    /**
     * Fallback order: stored preference, then the local playlist's mode, then the service's mode,
     * then OFF. Because the preference read supplies a default, the later steps apply only when no
     * SharedPreferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (null == repeatMode)
        {
            if (null != playlist)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (null != audioService)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (null == shuffleMode)
        {
            if (null != playlist)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (null != audioService)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * One fixed, private preferences file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * the per-activity getPreferences file that stores the list scroll and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Restores the scroll position based on saved item index.
     */
    private void restoreListScroll()
    {
        // getPreferences uses a file named after this activity class, the same one
        // saveListPosition writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
            int scrollIndex = prefs.getInt(LIST_INDEX_PREF_NAME, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
    }

    /**
     * Saves the current scroll position based on the top item index.
     * Also saves the state of the player.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or one row taller than the screen. Such cases store 0, so
            // the list reopens at the top.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1)
                scrollIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor)
                {
                    editor.putInt(LIST_INDEX_PREF_NAME, scrollIndex);
                    if (playlist != null)
                    {
                        editor.putString(PLAY_STATE_PREF_NAME, playlist.playerState.name());
                        editor.putInt(ORDER_PREF_NAME, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its playlist isSame as the local one. Buttons, the
     * seek bar and AudioServiceReceiver use it so that another playlist's playback does not change
     * this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (null != audioService) && (null != playlist) && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when the argument is true and the
     * service is on this playlist. The buttons are looked up lazily because the views may not be
     * cached yet.
     */
    private void updatePlayPauseButtons(boolean bPlaying)
    {
        boolean isPlaying = (bPlaying && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a missing cache service or a null or empty name. Otherwise the cache service
     * resolves the name to a path and the file's existence on disk decides.
     */
    private boolean isCachedFileFound(String fileName)
    {
        return (null != audioCacheService) && (null != fileName) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First step of setting a sound when the app cannot write system settings. OK opens the
     * platform's manage-write-settings screen for this package, and the user's choice returns
     * through onActivityResult with request code 50. onActivityResult then continues with
     * applySoundWithPermission using the stored request and index.
     */
    private void requestWriteSettingsPermission(int requestType, int position)
    {
        pendingPermissionRequest = requestType;
        pendingSoundType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The action string is the value of
                            // Settings.ACTION_MANAGE_WRITE_SETTINGS. The data URI limits the
                            // settings screen to this package.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingSoundType = -1;
                        }
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
            });
    }

    /**
     * Gives a freshly loaded playlist the service's position and state, then hands it to the
     * service. The parameter shadows the field, but both callers set the field to the same object
     * first. If the service's playlist is not the same list, the method returns early and the
     * service keeps it. If the service has no playlist, only the hand-over runs.
     */
    private void restoreTracksFromService(Playlist playlist)
    {
        if ((null != audioService) && (null != playlist))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                Playlist.prepare();

                // When the service already holds the very object in the field, the index is
                // already right, so only the state is copied.
                if (!servicePlaylist.isIdenticalTo((Object) this.playlist))
                {
                    if (!servicePlaylist.isSame(playlist))
                    {
                        // A different playlist in the service is left alone, and nothing is pushed
                        // to it.
                        return;
                    }

                    // The service's index is trusted only if the item at that index is still the
                    // item being played. Otherwise the current item is searched in the new list by
                    // item, then by URL. For example, a track at index 3 in the service but at
                    // index 5 in the new list gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Try to find the current track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (null != item)
                        {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index not found in the new list (-1) leaves the new playlist's own
                    // current index unchanged.
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The local copy takes the player state from the service, so list rows can show
                // it.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or one identical to or the same as the
            // given list, so the service always ends up holding the loaded copy here.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast instance is reused, so rapid shuffle or repeat toggles replace the visible text
     * instead of queueing several toasts. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((null != message) && (message.length() > 0))
        {
            // The toast is created with empty text and filled just below, so later calls only
            // change its text.
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reorders on SHUFFLE,
     * refreshes the indicator, persists the mode and shows the optional toast. Switching to
     * SEQUENTIAL calls no reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled on its own only when there is no local list or
                // the two are not equivalent. A list equivalent to the local one is not shuffled
                // here.
                if ((null == playlist) || (!servicePlaylist.isEquivalentTo(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads first. It therefore
        // overrides the mode of any playlist loaded later.
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != toastMessage) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through its setter, and the local playlist's field is set
     * directly. The indicator, the stored REPEAT_MODE and the optional toast follow, in the same
     * order as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((null != toastMessage) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener receives both buttons, so callers switch on which: BUTTON_POSITIVE for OK
     * and BUTTON_NEGATIVE for cancel. Back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Final step of setting a sound, reached after both permission checks. External storage must
     * be mounted and the index must name an item in the playlist. A live stream, or a ringtone
     * request on a device without telephony, is refused with a toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if (Audio483633.isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(Audio483633.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // hasTelephony is false only when the phone type is NONE. Notification and
                        // alarm sounds are still allowed on such devices.
                        Toast.makeText(Audio483633.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service needs the folder as well as the item, since asset item URLs
                        // are relative to playlist.folder, as onPrepareDialog's path building
                        // shows.
                        Intent intent = new Intent(Audio483633.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio483633.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio483633.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio483633.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent carries only the file name. The playlist object reaches the manager through its
     * static current-playlist slot, which is why it is set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio483633_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483633_playlist.json");
        // setCurrentPlaylist must run before startService, so the save never sees a previous
        // playlist.
        Audio483633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio483633_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores saved state, and then gets a playlist in one of
     * three ways: starting a load through the manager, building one directly from resource arrays,
     * or, when a load is already running, waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers all the local receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio483633_activity_title);

        // The music controls are inflated from a stub into the layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own id, which onToolbarSwatchReady looks
            // up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate())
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or an info fetch was running before recreation.
        // Either case makes the playlist load below pass a max age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was in progress. Showing the progress dialog again for it
            // runs onPrepareDialog, which starts a new fetch.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }

            // The refresh-animation and expandable flags survive rotation, so the menu rebuilt
            // after recreation keeps the refresh item and its spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh start reads auto-play. After recreation, getIntent returns the original
        // intent and would otherwise start the same track again.
        if (null != intent && null == savedInstanceState)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Only onCreate, refreshList and onServiceConnected touch needsPlaylistReload in this
        // class, and onCreate sets it to false here, so the reload branches there act only if
        // another path sets it.
        needsPlaylistReload = false;

        // If the manager is already loading, for example after a rotation during a load, no second
        // request is sent and the pending broadcast delivers the playlist. Otherwise an expandable
        // playlist goes through the manager asynchronously, and a fixed one is built and shown at
        // once.
        if (!Audio483633_PlaylistManager.isLoading(this))
        {
            // The track-type and track-file arrays decide whether the manager is needed, and
            // onCreate and onRestart use the same check.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483633_track_types, R.array.Audio483633_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Don't auto expand if showing track info
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? PLAYLIST_MAX_AGE : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The key and id match those set in expandPlaylist, so both builders describe the
                // same playlist. The stored shuffle and repeat modes are applied before build.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio483633/playlist_95";
                Playlist.Builder expander = builder.withResources(this, R.array.Audio483633_track_files, R.array.Audio483633_track_titles, R.array.Audio483633_track_descriptions, R.array.Audio483633_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On recreation these flags were restored from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483633_track_types, R.array.Audio483633_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running gets its spinner back, or the request is recorded until
            // the menu exists.
            if (Audio483633_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1, the active color becomes the contrast color of the toolbar theme's colors.
     * Otherwise the argument is used directly. The inactive color blends the toolbar colors with
     * the active one. Play, pause, prev, next, title and times get the active color, and the
     * shuffle and repeat indicators start with the inactive one.
     */
    private void applyThemeColors(int _toolbarColor)
    {
        // Color the controls based on the toolbar theme
        if (_toolbarColor == -1)
        {
            // -1 is also opaque white (0xFFFFFFFF), so a white argument takes this theme path too.
            // If no toolbar theme resolves, activeColor keeps its earlier value.
            int toolbarStyleResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (0 != toolbarStyleResId)
            {
                _toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.loadThemeColors(this, toolbarStyleResId));
                activeColor = _toolbarColor;
            }
        }
        else
        {
            activeColor = _toolbarColor;
        }

        // Without a toolbar theme, the inactive color equals the active one, so on and off
        // indicators look the same.
        inactiveColor = activeColor;

        int toolbarStyleResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (0 != toolbarStyleResId)
        {
            // The blend result is used for every off state drawn by updateShuffleIndicator and
            // updateRepeatIndicator.
            inactiveColor = ThemeUtils.blend(ThemeUtils.loadThemeColors(this, toolbarStyleResId), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (null != playButton)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (null != pauseButton)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (null != trackTitle)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (null != currentTime)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevColor = (ImageView)findViewById(R.id.prev);
        if (null != prevColor)
        {
            prevColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextColor = (ImageView)findViewById(R.id.next);
        if (null != nextColor)
        {
            nextColor.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start inactive here. updateModeIndicators later applies the active color
        // to modes that are on.
        ImageView shuffleColor = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != shuffleColor)
        {
            shuffleColor.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatColor = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatColor)
        {
            repeatColor.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (null != totalTime)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A toolbar color other than -1 also becomes the background of the music controls. The text
     * color then recolors the controls, and a text color of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported phone type of NONE,
     * as on a Wi-Fi-only tablet, makes this false, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The check goes through the shared static checker with the "material" key, and the base
     * activity decides what a reachable parent means.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.check(this, "material");
    }

    /**
     * Returns "audio_event". Callers compute it next to the analytics calls.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's entries for every playlist track with files on disk and the
     * player's state, on a background thread. doInBackground returns a Boolean that tells
     * onPostExecute whether rows must be redrawn. The loops stop early once the task is cancelled,
     * which onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        /**
         * The screen whose playlist, services and adapter the task reads. doInBackground reaches
         * these fields from the background thread.
         */
        Audio483633 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean needsNotify = false;

            Playlist currentPlaylist = activity.playlist;
            if ((null != currentPlaylist) && (null != activity.audioCacheService))
            {
                final boolean bStorageReady = StorageUtils.isReady();
                final boolean allowDownloads = StorageUtils.allowsDownloads();

                if (null != activity.audioService)
                {
                    boolean isPlayable = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track, so no row matches as current.
                    AudioItem audioItem = isPlayable ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem urlItem = activity.playlist.getItem(i);
                        if (null != urlItem)
                        {
                            String mp3Url = urlItem.url;
                            boolean isTrack = urlItem.isSameTrack(audioItem);
                            if (activity.audioCacheService.isInCache(mp3Url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mp3Url);

                                // A retained entry must still have its file on ready storage.
                                // Otherwise retained is cleared and rows are redrawn.
                                if (cacheItem.retained)
                                {
                                    if (!(bStorageReady && activity.isCachedFileFound(cacheItem.fileName)))
                                    {
                                        // retained and not found => no longer retained
                                        activity.audioCacheService.setRetained(mp3Url, false);
                                        needsNotify = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry whose file exists becomes retained.
                                    // Without the file it goes back to NONE. Both outcomes need a
                                    // redraw.
                                    if (bStorageReady && activity.isCachedFileFound(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setRetained(mp3Url, true);
                                    }
                                    else
                                    {
                                        // No retained flag and no file => reset status
                                        activity.audioCacheService.setStatus(mp3Url, CacheItem.CacheState.NONE);
                                    }
                                    needsNotify = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for cacheable, non-live items.
                                if (allowDownloads && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // A live stream cannot be downloaded
                                    if (urlItem.isCacheable() && !urlItem.type.isLive())
                                    {
                                        activity.audioCacheService.download(urlItem.url, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track of this playlist is set to STOPPED.
                                    if (!isPlayable || !isTrack)
                                    {
                                        activity.audioCacheService.setStatus(mp3Url, CacheItem.CacheState.STOPPED);
                                        needsNotify = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. It is written even for a URL not
                            // yet in the cache.
                            if (isPlayable && isTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(mp3Url, state);
                                    needsNotify = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(mp3Url, CacheItem.CacheState.PAUSED);
                                    needsNotify = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run. The continue statements
                    // skip the redraw flag when nothing changed, that is, for a retained entry
                    // whose file is present and for any state other than retained or DOWNLOADED.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem urlItem = activity.playlist.getItem(i);
                        if (null != urlItem)
                        {
                            String mp3Url = urlItem.url;
                            if (activity.audioCacheService.isInCache(mp3Url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mp3Url);

                                if (cacheItem.retained)
                                {
                                    if (bStorageReady && activity.isCachedFileFound(cacheItem.fileName))
                                    {
                                        // A retained file that is still present needs no change,
                                        // so this entry does not set needsNotify.
                                        continue;
                                    }
                                    // retained and not found => no longer retained
                                    activity.audioCacheService.setRetained(mp3Url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (bStorageReady && activity.isCachedFileFound(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setRetained(mp3Url, true);
                                    }
                                    else
                                    {
                                        // No retained flag and no file => reset status
                                        activity.audioCacheService.setStatus(mp3Url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                    continue;

                                // Reached after any retained or downloaded entry was changed.
                                needsNotify = true;
                            }
                        }
                    }
                }
            }

            return needsNotify;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            // doInBackground returns a Boolean in every path, so this unboxing gets a value.
            boolean needsNotify = (Boolean)obj;
            // A cancelled task or an unchanged cache leaves the list alone. Otherwise the whole
            // adapter is redrawn, since several rows may have changed.
            if (!isCancelled() && needsNotify && (null != activity.recyclerView))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running sync task, if any. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Counterpart of onStop. It binds the audio service unless a bind is done or pending,
     * registers each receiver only if the field is null (onStop unregisters and nulls them), and
     * refreshes the playback controls. The controls are refreshed again once the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop. A second onStart before the connection arrives
        // therefore does not issue another bindService.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only once per start. onStop unregisters and nulls
        // each one, which allows registering again on the next start.
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // The service may not be connected yet, so this usually shows the idle state.
        // onServiceConnected calls it again with the service.
        refreshPlaybackUi();
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * playlist. The state changes set buttons, blinking, progress and title. Position, now-playing
     * text and error broadcasts update the seek bar and title. TRACK_CHANGED does nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are dropped before any parsing.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state text that is not an
                // AudioService.PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // restarts progress at 0:00 before the new track's length is known.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    break;

                    // The title is blanked only when it holds something other than the no-track
                    // placeholder, so the placeholder stays on screen.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // statusText is the last text passed to setTrackTitle, so the check
                        // compares against what is on screen.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // refreshPlaybackUi sets the seek bar maximum and total time and starts the
                    // one-second poller.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break;

                    // Paused keeps the position and blinks the elapsed time instead.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                    }
                    break;

                    default:
                    break;
                }

                // Every state change redraws all rows so they can show the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    // A missing position extra counts as 0.
                    int time = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no-track placeholder. A stopped player
                // otherwise shows an empty title unless the placeholder is already displayed.
                String track = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (track == null || track.length() == 0)
                {
                    // Display "[No Track]" in place of the track title
                    track = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    // Clear the title unless it already shows "[No Track]"
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        track = "";
                    }
                }
                setTrackTitle(track);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title only when the broadcast carries one.
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist under the stored repeat and shuffle modes, sync it with the service and redraw.
     * NOT_LOADED starts an expansion. An ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service has no playlist or the same one
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));

                // The stored modes are read before the field is replaced and then written onto the
                // loaded playlist, so modes in the file never override the user's choices.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // isPlaying was taken from the previous local playlist, so it tells whether the
                // service was idle or on this same list. It decides the hand-over below.
                Playlist currentPlaylist = Audio483633_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // The field already points at the new list, so restoreTracksFromService
                    // compares the service's playlist with the new one.
                    restoreTracksFromService(playlist);

                    refreshList();
                    updateModeIndicators();

                    // Saving right after loading rewrites the file with the applied modes and the
                    // index taken from the service.
                    savePlaylist();

                    // The hand-over happens even if restoreTracksFromService returned early, as
                    // long as the service was idle or on this list before the load.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startTimeBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays. The
                // EXPANDED broadcast finishes the job.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The service has no playlist or the same one
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio483633_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    restoreTracksFromService(playlist);

                    refreshList();
                    updateModeIndicators();

                    // No save follows here, because expandPlaylist asked the manager to save after
                    // expanding.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even if the manager supplied no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.Audio483633.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local variable shadows the statusText field. It holds a PlaylistStatus
                // name, not the title.
                String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Don't clear the current playlist
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions, and unregistered
     * in onStop.
     */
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
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the service and unregisters all three receivers. audioService keeps its reference
     * after unbinding.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A fixed, non-expandable playlist is rebuilt from resources on every create, so only
        // manager-backed playlists are saved.
        if (playlistExpandable && !Audio483633_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (null != cacheSyncTask)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset only here, after a completed bind, so a bind still pending at
        // stop leaves the flag set.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next use looks them up again. A progress tick already
        // queued then finds seekBar null and stops.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The text is recorded in statusText even when the view is missing. Receivers compare
     * statusText with the no-track placeholder, and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (null == trackTitleView)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setText(title);
    }

    /**
     * The view is looked up on first use, since a call can come before the controls are cached.
     */
    private void setCurrentTime(String time)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (null == totalTimeView)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (null != totalTimeView)
            totalTimeView.setText(time);
    }

    /**
     * Resets both the bar and the elapsed label to zero, finding the seek bar first if onStop
     * cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. setAsSound passes only those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * Share is pinned as an always-visible action or removed, depending on showShareAction. The
     * refresh item is kept only for manager-backed playlists. When it is kept, a spinner requested
     * before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is the handle start and stop use for the spinner. A removed item leaves
        // it null, so those calls then only update startProgressWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's overload receives the inflater and true, and its result is returned.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The request codes are the sound group ids that applySoundWithPermission passed to
     * requestPermissions. A grant resumes setAsSound with the stored index. An empty result array
     * means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared on every result, granted or not, including codes handled
        // by the base class.
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A fresh empty playlist
     * with this screen's key, id and stored modes goes into the manager's static slot, and the
     * intent names the resource arrays and the file to save to. The spinner runs until the
     * EXPANDED broadcast or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio483633_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio483633/playlist_95";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // As in savePlaylist, the playlist object reaches the manager through its static slot, so
        // this precedes startService.
        Audio483633_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483633_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483633_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483633_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483633_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483633_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is recorded in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu built after an expansion finished shows no
     * spinner.
     */
    private void stopRefreshAnimation()
    {
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startTimeBlink()
    {
        if (null != blinkTimer)
        {
            blinkTimer.start();
        }
    }

    /**
     * Nothing happens until the elapsed-time view has been cached. Otherwise the timer stops and
     * the view is made visible, because a blink tick may have left it invisible.
     */
    private void stopTimeBlink()
    {
        if ((null != blinkTimer) && (null != currentTimeView))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the controls from the service. While the service plays this playlist, it enables the
     * bar, sets the maximum, position and total time, fills a missing title, starts the poller
     * when playing and wires seeking. Otherwise it disables the bar, zeroes the times, shows the
     * no-track placeholder and redraws the rows.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // the placeholder shows. A status or error text already on screen therefore
                    // stays. playTrack clears trackTitleView to force the new track's title.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    setTotalTime((length != -1) ? TimeFormatter.format(length) : "0:00");

                    // The poller starts only while playing, and it stops itself once playback
                    // ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek. Programmatic setProgress calls arrive with
                        // fromUser false, so poller updates never seek. The label follows the drag
                        // even when the service plays another playlist.
                        if (fromUser && null != audioService)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // With a service on this playlist, the buttons follow its playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so none still shows a playing or paused state from before.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this screen as all three listeners, or gives the
     * existing adapter the current playlist. It then restores the scroll position and runs a
     * pending auto-play or reload under the same rule as onServiceConnected.
     */
    private void refreshList()
    {
        if (null == recyclerView)
        {
            return;
        }

        if (null == recyclerView.getAdapter())
        {
            // The adapter is built once with the row layout for this screen. Later calls only swap
            // the playlist, keeping the RecyclerView's adapter instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483633));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is reapplied after each playlist change.
        restoreListScroll();

        if ((null != playlist) && (null != audioService))
        {
            // Auto-play starts only if the service is stopped or paused on another playlist, and
            // the index is cleared so it fires at most once.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With nothing to auto-play and no reload requested, the method ends here.
                if (!needsPlaylistReload)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            needsPlaylistReload = false;
        }
    }

    /**
     * Selects a track in the local playlist, hands the playlist to the service and sends the play
     * action with the index. Nothing is sent without a service or an adapter item at that index.
     * If the service is not bound, the same intent is used to bind, and the connection callback
     * refreshes the controls.
     */
    private void playTrack(int index)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so an index the adapter
        // does not know stops here.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((null != item) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view lets refreshPlaybackUi replace the old title with the
            // new track's now-playing text.
            trackTitleView = null;

            // Reached when the service object is known but unbound, for example after onStop.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The scroll position and player state are saved on every pause, so restoreListScroll can
     * reapply them.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Set by cacheServiceConnection. The cache actions fall back to starting AudioCacheService
     * with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PendingPlayRequest pendingAd;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no pending auto-play. onCreate fills it from the launch intent, and refreshList or
     * onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, refreshList and onServiceConnected start the first track and clear it.
     */
    private boolean needsPlaylistReload;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, so a paused player
     * blinks its position. stopTimeBlink restores visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Cancels a running info fetch and forgets the pending item before the base class tears down,
     * so a late completion finds no task. The service reference is dropped and the blink timer
     * stopped.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The text shown by the info dialog. fillTrackInfo fills it, onPrepareDialog reads it, and
     * onSaveInstanceState and onCreate carry it across recreation along with the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or null. Non-null values are saved across recreation,
     * and the info fetch starts from this field.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Read by differsFromLastUrl. Being volatile, a value written on one thread is seen by the
     * others.
     */
    volatile String lastBadUrl;

    /**
     * Turns a fetch result into dialog text. A real result, not the shared empty one, appends the
     * stream title below the item title after a blank line and builds the server status lines. For
     * example, "Radio" with stream title "Song" becomes "Radio", a blank line and "Song". Artist,
     * album and year are always emptied, so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;
        // The empty result is recognised by identity, so only the shared empty object counts as no
        // data.
        if ((null != result) && (result != DownloadResult.empty()))
        {
            String newLine = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + result.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // max listeners and bitrate, each filled from the result's fields.
            shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Cleared on every fill, so values from an earlier item never reach the new dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The steps the track-info helpers (Audio483633$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(final Audio483633 screen, final AudioItem item, final DownloadResult trackInfo)
    {
        // Static entry point for the track-info helper classes. It forwards to the private
        // instance method.
        screen.showTrackInfo(item, trackInfo);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(final Audio483633 screen)
    {
        screen.trackInfoTask = null;
        screen.pendingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(final Audio483633 screen)
    {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(final Audio483633 screen)
    {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared at once, so
     * onSaveInstanceState no longer records a fetch. The dialog work is posted to the main thread:
     * the progress dialog goes away, the fields are filled, the scroll resets and the info dialog
     * opens.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (null != handler)
        {
            // Posting moves the dialog work onto the main thread, because fetch callbacks can run
            // elsewhere.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastUrl(item.url);
                }
            });
        }
    }

    /**
     * Builds each managed dialog once. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can refill it on every show. The progress dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is stored before the dialog exists, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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
            }
            break;

            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task, forgets the item and removes the dialog. The next
                // showDialog therefore builds a fresh progress dialog, and its onPrepareDialog
                // starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Runs before each show. For the info dialog it fills every section from the trackInfo fields,
     * hiding the heading, line and text of empty ones. For the progress dialog it starts the fetch
     * that suits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // While showingTrackInfo is false, the dialog keeps its previous contents.
                if (showingTrackInfo && (null != trackInfoView)) {
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != titleText) {
                        String title = trackInfoTitle;
                        titleText.setText(((title != null) && (title.length() > 0)) ?
                                title : getString(R.string.track_has_no_title));
                    }

                    // The artist, album, year, shoutcast and description sections follow the same
                    // pattern: a non-empty value shows the heading, the divider line and the text,
                    // and an empty or null value hides all three.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String trackInfoArtistText = trackInfoArtist;
                    if ((null != trackInfoArtistText) && (trackInfoArtistText.length() > 0)) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artistText) {
                            artistText.setText(trackInfoArtistText);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != artistHeading)
                            artistHeading.setVisibility(View.GONE);
                        if (null != artistLine)
                            artistLine.setVisibility(View.GONE);
                        if (null != artistText)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String trackInfoAlbumText = trackInfoAlbum;
                    if ((null != trackInfoAlbumText) && (trackInfoAlbumText.length() > 0)) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != albumText) {
                            albumText.setText(trackInfoAlbumText);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != albumHeading)
                            albumHeading.setVisibility(View.GONE);
                        if (null != albumLine)
                            albumLine.setVisibility(View.GONE);
                        if (null != albumText)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String trackInfoYearText = trackInfoYear;
                    if ((null != trackInfoYearText) && (trackInfoYearText.length() > 0)) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != yearText) {
                            yearText.setText(trackInfoYearText);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != yearHeading)
                            yearHeading.setVisibility(View.GONE);
                        if (null != yearLine)
                            yearLine.setVisibility(View.GONE);
                        if (null != yearText)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    String trackInfoShoutcastText = trackInfoShoutcast;
                    if ((null != trackInfoShoutcastText) && (trackInfoShoutcastText.length() > 0))
                    {
                        if (null != shoutcastHeading)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcastText);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != shoutcastHeading)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (null != shoutcastLine)
                            shoutcastLine.setVisibility(View.GONE);
                        if (null != shoutcastText)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    String trackInfoDescriptionText = trackInfoDescription;
                    if ((null != trackInfoDescriptionText) && (trackInfoDescriptionText.length() > 0)) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setText(trackInfoDescriptionText);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout. Otherwise scrollTo
                            // would act on a view with no height yet, and the offset restored from
                            // the bundle would be lost.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading)
                            descriptionHeading.setVisibility(View.GONE);
                        if (null != descriptionLine)
                            descriptionLine.setVisibility(View.GONE);
                        if (null != descriptionText)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses how to fetch info for the pending item: live streams by metadata request,
            // assets from a file descriptor, and other items by URL. Each path stores its task so
            // cancel and onDestroy can stop it.
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem item = pendingTrackItem;
                if (null != item)
                {
                    // Live streams get server metadata instead of file tags.
                    if (item.type.isLive()) {
                        // A URL equal to lastBadUrl skips the network and shows the item's own
                        // info with the empty result.
                        if (differsFromLastUrl(item.url)) {
                            pendingTrackItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Audio483633$TrackInfoDownloadListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.url);
                            return;
                        }
                        // The empty result makes fillTrackInfo show only the item's title and
                        // description.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    TrackInfoListener completionHandler = new Audio483633$TrackInfoLoadedListener(this, item);
                    // Asset items are read from the APK through a file descriptor, and other items
                    // are fetched by URL.
                    if (item.isAsset()) {
                        AssetFetchTask assetFetchTask = new AssetFetchTask(completionHandler);
                        trackInfoTask = assetFetchTask;
                        try {
                            String path = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path. For example,
                            // folder "audio" and URL "a.mp3" give "audio/a.mp3". A null or empty
                            // folder uses the URL unchanged.
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                path = folder + "/" + item.url;
                            }
                            // openFd throws for an asset stored compressed, among other causes.
                            // The catch below then falls back to the item's own info.
                            assetFetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are dropped and the
                            // item's own info is shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (null != handler) {
                                handler.post(new Audio483633$TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // The fetch task receives the same completion listener as the asset path.
                    FetchTask fetchTask = new FetchTask(completionHandler);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(item.url);
                    return;
                }

                // No pending item means nothing to fetch, so the dialog closes with a toast.
                if (null != handler) {
                    // A progress dialog shown without a pending item, for example after the item
                    // was cleared, ends through the error runnable.
                    handler.post(new Audio483633$TrackInfoErrorRunnable(this));
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Dispatches the control buttons. Play, pause and stop send service actions. Prev and next go
     * through the service when it plays this playlist, and otherwise only move the local
     * selection. Shuffle toggles, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (null == v)
        {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (null != audioService)
            {
                // The play button hands the local playlist to the service first, so the service
                // plays this list at its current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483633");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (null != audioService)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (null != audioService)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Prev and next go through the service only while it plays this playlist. Otherwise
            // they change the highlighted row without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (null != playlist)
                {
                    // Only the local selection moves, and the adapter redraws to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio483633.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (null != playlist)
                {
                    // MANUAL tells the playlist the advance came from the user, not from a track
                    // ending.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio483633.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The toggle uses the stored mode, so it follows preferences rather than a playlist's
            // own field.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Each press moves one step through OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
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
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE tints the current icon
     * with the active color. Any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shf = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shf)
        {
            int colorID;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorID = inactiveColor;
                    break;

                // No drawable is set for SHUFFLE, so the icon set last stays and only its tint
                // changes.
                case SHUFFLE:
                    colorID = activeColor;
                    break;

                default:
                    shf.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shf.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shf.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active. Any other value falls back to the inactive repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView rpt = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != rpt)
        {
            int colorID;
            switch (repeatMode)
            {
                case OFF:
                    rpt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorID = inactiveColor;
                    break;

                case ONE_TRACK:
                    rpt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorID = activeColor;
                    break;

                case ALL_TRACKS:
                    rpt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rpt.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorID = activeColor;
                    break;

                default:
                    rpt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rpt.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            rpt.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A negative index, such as -1 for a row no longer in the adapter, is ignored. Otherwise the
     * row plays and an analytics event is logged.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483633");
    }

    /**
     * Builds a row's context menu, with the row index as every item id so onContextItemSelected
     * can find the track. Track info is offered only when the item exists. The sound and share
     * entries depend on the allow flags, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without telephony, no ringtone entry is offered, matching the refusal in setAsSound.
            if (allowRingtone && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the options menu: a toast for going to the current track, refresh by expansion,
     * explicit repeat and shuffle modes, share and stop. Items not marked handled go on to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio483633.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // The scroll position is saved first, so the list can return to it after the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483633");
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            // Share text comes from the service's now-playing text, plus the URL for a remote
            // item. Without a service track, the current playlist item is used. The station-name
            // text is the last fallback.
            case R.id.share:
            {
                final String kItemSeparator = " ";
                String listeningText = "";
                // The no-track placeholder never ends up in the share text.
                if (null != audioService && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if ((null != trackName) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
                    {
                        listeningText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((null != item2) && item2.isRemote())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText += kItemSeparator;
                        }
                        listeningText += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // Empty text only arises when neither the service nor the playlist gave anything,
                // so the station name fills in.
                if (0 == listeningText.length())
                {
                    listeningText = getString(R.string.listening_to, AppUtils.getStationName(this, lastShownIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            // Stop counts as handled even without a service, so the base class never sees it.
            case R.id.stop:
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles row context-menu picks. The group selects the action and the item id is the playlist
     * index. An id of -1 and unknown groups go to the base class, and every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        // Items built by onCreateContextMenu always carry the row index, so -1 marks an item this
        // screen did not add.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // The item becomes pending and the progress dialog opens. Its onPrepareDialog
                // starts the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (null != audioItem)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                break;

                // The ringtone, notification and alarm entries share one flow: write-settings
                // permission first, then the storage permission in applySoundWithPermission, then
                // setAsSound.
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                {
                    if (allowRingtone)
                    {
                        // Before API 23, canWriteSettings is always true, so only the storage
                        // permission can block.
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                {
                    if (allowNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                {
                    if (allowAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            applySoundWithPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, itemId);
                        }
                    }
                }
                break;

                // Shares the chosen row's own text, which may differ from what is playing. A
                // missing playlist or item gives a toast, and no chooser opens.
                case CONTEXT_MENU_GROUP_SHARE:
                {
                    Intent shareIntent = null;
                    if (allowShare)
                    {
                        if (null != playlist)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (null != audioItem)
                            {
                                String listeningText = buildListeningText(audioItem);
                                if (0 == listeningText.length())
                                {
                                    listeningText = getString(R.string.listening_to, AppUtils.getStationName(this, lastShownIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else
                            {
                                Toast.makeText(Audio483633.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio483633.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent)
                        {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                // Downloads a cacheable, non-live track and plays it when the download finishes. A
                // play intent for AudioService, carrying the index, playlist id, manager prefix,
                // title and a pending intent to reload the playlist file, is wrapped in a
                // PendingIntent and passed to the download request.
                case CONTEXT_MENU_GROUP_CACHE_PLAY:
                {
                    if (null != playlist)
                    {
                        AudioItem model = playlist.getItem(itemId);
                        if ((null != model) && model.isCacheable() && !model.type.isLive())
                        {
                            // A separate generated request code for each PendingIntent keeps them
                            // from being matched to and overwritten by an existing PendingIntent
                            // with equal intent contents.
                            int intentCode = IdGenerator.next();
                            String title = model.title;
                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (null != playlist)
                            {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483633_PlaylistManager.getPrefix());
                            if ((null != title) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            // The reload intent lets the service load this screen's playlist file
                            // before playing, in case the screen is gone by then.
                            Intent loadIntent = Audio483633_PlaylistManager.createLoadIntent(this, "Audio483633_playlist.json");
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                            // A null PendingIntent leaves nothing to fire after the download, so a
                            // toast reports it and no download starts.
                            if (null != pendingIntent)
                            {
                                // Download first, then play through the pending intent
                                if (null != audioCacheService)
                                {
                                    audioCacheService.downloadWithOptions(model.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Without a bound cache service, the download and auto-play
                                    // request goes to AudioCacheService by intent instead.
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", model.url);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio483633");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Downloads a cacheable, non-live track without auto-play, through the bound cache
                // service or by intent when none is bound.
                case CONTEXT_MENU_GROUP_CACHE_ADD:
                {
                    if (null != playlist)
                    {
                        AudioItem model = playlist.getItem(itemId);
                        if ((null != model) && model.isCacheable() && !model.type.isLive())
                        {
                            if (null == audioCacheService)
                            {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", model.url);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(model.url, false);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service. Without it the pick does nothing,
                // though it still counts as handled.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                {
                    if ((null != playlist) && (null != audioCacheService))
                    {
                        AudioItem model = playlist.getItem(itemId);
                        if (null != model)
                        {
                            audioCacheService.cancelDownload(model.url);
                        }
                    }
                }
                break;

                // Both play groups start the row through playTrack, which also binds the service
                // if needed.
                case CONTEXT_MENU_GROUP_PLAY_MP3:
                case CONTEXT_MENU_GROUP_PLAY_LIVE:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483633");
                }
                break;

                // Pause, and stop below, act only when the service plays this playlist and the row
                // is playable. The retry count and resume flag reset first.
                case CONTEXT_MENU_GROUP_PAUSE:
                {
                    if ((null != audioService) && (null != playlist) && playlist.isSame(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_STOP:
                {
                    if ((null != audioService) && (null != playlist) && playlist.isSame(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // Replay on the playing list seeks to 0 and resets the cached progress. On another
                // list, only the cached progress is reset, which needs the cache service. Rows
                // redraw only when something was reset.
                case CONTEXT_MENU_GROUP_REPLAY:
                {
                    if ((null != audioService) && (null != playlist))
                    {
                        boolean positionReset = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
                        {
                            audioService.retryCount = 0;
                            audioService.setResume(false);

                            audioService.seekTo(0);

                            if (null != audioCacheService)
                            {
                                audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                            }
                            positionReset = true;
                        }
                        else if (null != audioCacheService)
                        {
                            // The position is reset only in the cache, so the track starts from 0
                            // next time it plays.
                            audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                            positionReset = true;
                        }

                        // Without the cache service and on another playlist, nothing changed, so
                        // no redraw happens.
                        if (positionReset)
                        {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (null != recyclerViewAdapter)
                            {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the row's cached file through the bound cache service, or by intent when
                // none is bound.
                case CONTEXT_MENU_GROUP_CACHE_REMOVE:
                {
                    if (null != playlist)
                    {
                        AudioItem model = playlist.getItem(itemId);
                        if (null != model)
                        {
                            if (null == audioCacheService)
                            {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", model.url);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(model.url);
                            }
                        }
                    }
                }
                break;

                // Groups this screen does not handle go to the base class, which decides the
                // return value.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Checks the submenu items for the current modes each time the menu opens, so they match
     * changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenuItem)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (null != submenu)
            {
                final MenuItem shuffleModeItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != shuffleModeItem)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenuItem)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (null != submenu)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK selects repeat_mode_single, ALL_TRACKS selects repeat_mode_all, and
                // OFF or any other mode selects repeat_mode_off.
                final MenuItem repeatModeItem = submenu.findItem((repeatMode == Playlist.RepeatMode.ONE_TRACK) ? R.id.repeat_mode_single :
                        (repeatMode == Playlist.RepeatMode.ALL_TRACKS) ? R.id.repeat_mode_all :
                                R.id.repeat_mode_off);
                if (null != repeatModeItem)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called before the activity is destroyed during configuration changes.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance marks that the activity is being recreated for a configuration change.
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves activity state so it can be restored after destruction during configuration changes.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Records the info dialog and fetch state, the refresh flags and the title text. onCreate
        // reads each key back under the same name.
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when a fetch is running, so its presence alone tells
        // onCreate to treat track info as pending.
        if (null != pendingTrackItem)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog's scroll view, and the field is updated
        // as well, so onPrepareDialog restores the same offset.
        if (showingTrackInfo && (null != trackInfoView))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These let onCreate restore the refresh action and its spinner without rechecking the
        // manager.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Shows the banner again once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * On returning to a stopped screen, a manager-backed playlist is refreshed from the manager's
     * last status. After EXPANDED the playlist is expanded again, and after SAVED the file is
     * reloaded with the one-day limit. Any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Fixed playlists built from resources need nothing here.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio483633_PlaylistManager.getStatus(this);
            // An EXPANDED status expands again instead of loading, and the method ends there.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // A saved file is reloaded. Its age check is the same one-day limit used in onCreate.
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * The default display's rotation, recorded in onCreate. -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the check passes. From
     * M on, Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returning from the write-settings screen: if the app can now write settings and a request is
     * pending, it continues to the storage-permission step. Otherwise the pending request is
     * dropped. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both stored values must be set. A request already cleared by a dialog cancel is
                // not resumed.
                if ((pendingPermissionRequest != -1) && (pendingSoundType != -1))
                {
                    applySoundWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }

        // Called for every request code, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
