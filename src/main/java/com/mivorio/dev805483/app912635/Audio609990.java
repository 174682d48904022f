package com.mivorio.dev805483.app912635;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio609990 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {

    /**
     * Builds the share line for one item, such as "Song (Artist, Album, 1999) uri", and wraps it
     * in the listening_to string. Worked example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with uri "u" it becomes "Song (A, 1999) u". A null item or one with
     * neither title nor uri still passes an empty string to getString, so the result is never
     * empty.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is opened only when at least one of artist, album or year has
                // text, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String sep;
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        // A comma follows the artist only when an album comes next; the year adds
                        // its own separator below so "A, 1999" and "Album, 1999" both come out
                        // right.
                        if (hasAlbum) {
                            title = title + ", ";
                        }
                    }
                    if (hasAlbum) {
                        title = title + album;
                    }
                    if (hasYear) {
                        // The year gets a leading ", " only if something precedes it inside the
                        // parenthesis; with only a year the result is "Song (1999)".
                        if (hasArtist || hasAlbum) {
                            sep = ", ";
                        } else {
                            sep = "";
                        }
                        title = title + sep + year;
                    }
                    title = title + ")";
                }
                if (item.hasUri()) {
                    // Title is non-empty at this point, so a space always separates it from the
                    // uri.
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else {
                // Without a title only the uri is used; an empty or null uri leaves the result as
                // the empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Palette color from onToolbarSwatchReady, painted on the music_controls background; zero
     * until a palette color arrives.
     */
    private int themeColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int toolbarColor) {
        // -1 means no palette color was found, so the controls background and themeColor stay as
        // they were; applyThemeColors still runs and resolves its own default for a -1 toolbar
        // color.
        if (paletteColor != -1) {
            themeColor = paletteColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onCreate can restore them after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is running; it is saved as "GettingTrackInfo" and read by
     * onPrepareDialog(PROGRESS_DIALOG) to choose which lookup to start.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Background pass that reconciles each playlist row's cache entry with what is on disk and
     * what the service is playing, returning a Boolean that says whether any entry changed. The
     * activity field must be set before execute, as every step reads it without a null check.
     * onPostExecute refreshes the list only on a change; onStop cancels the task through
     * cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio609990 activity;

        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean changed = false;

            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result is then false.
            if (activity.playlist != null && activity.cacheService != null) {
                // The network flags are read once per run, so a change in connectivity mid-loop is
                // not seen until the next run.
                boolean isOfflineAllowed = NetworkState.isOfflineAllowed();
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.service != null) {
                    // isNowPlaying below is only acted on together with matchingTrackSelected, so
                    // rows of a playlist the service is not using are never marked as playing.
                    boolean matchingTrackSelected = activity.playlist.isSameAs(activity.service.getPlaylist());
                    AudioItem nowPlaying = matchingTrackSelected ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isNowPlaying = item.matchesTrack(nowPlaying);
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A retained entry loses its retained flag when its file can't be
                            // used: offline use not allowed, no file name, or the file missing
                            // from the cache path.
                            if (cacheItem.retained) {
                                boolean isCachedFileAvailable = isOfflineAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!isCachedFileAvailable) {
                                    activity.cacheService.setRetained(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedFileAvailable = isOfflineAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (isCachedFileAvailable) {
                                    activity.cacheService.setRetained(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is cacheable and not a live stream; the state read here is
                            // the one captured before the updates above.
                            if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isStream()) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED, clearing marks left
                                // from an earlier track.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchingTrackSelected || !isNowPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Check for the one that is currently playing
                        if (matchingTrackSelected && isNowPlaying) {
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state skips
                            // the change flag through continue.
                            if (activity.service.isPlaying()) {
                                if (activity.service.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.service.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the retained and downloaded checks run;
                    // no status is set from playback.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.retained) {
                                boolean isCachedFileAvailable = isOfflineAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!isCachedFileAvailable) {
                                    activity.cacheService.setRetained(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCachedFileAvailable = isOfflineAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                if (isCachedFileAvailable) {
                                    activity.cacheService.setRetained(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean travels back to onPostExecute on the UI thread through the untyped
            // AsyncTask result.
            return (Boolean)changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The adapter is refreshed only when the pass was not cancelled, something changed and
            // the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
     * Ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Passed to AppUtils.getAppName in the share fallbacks; playTrack and onContextItemSelected
     * use their own parameters or locals named trackIndex, which shadow it.
     */
    int trackIndex = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is set here because onStart registers the receivers with it and
        // onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609990_activity_title);

        // The controls layout is inflated from a ViewStub that shares the music_controls id;
        // onToolbarSwatchReady later finds the inflated root by that same id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id set in the music_controls layout
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gives no view the stub is hidden so it takes no space.
            if (inflated==null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; updatePlayPauseButtons looks them up again whenever the
        // field is still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in many
        // handlers below.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when the info dialog was open or a lookup was in progress before the restart;
            // used below to skip the one-day cache age when loading the playlist.
            wasShowingTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title line is put back so the screen does not flash "no track" until the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on first creation, so a rotation does not restart the
        // requested track; -1 means no autoplay.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restoreSelection = false;
        // With a persisted playlist nothing is loaded from here; only the expandable flag is
        // recomputed on first creation, and if the manager is still working the refresh spinner is
        // shown, or deferred through progressWhenReady until the menu exists.
        if (Audio609990_PlaylistManager.hasPersistedPlaylist(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.loadFromResources(this,
                        R.array.Audio609990_track_types, R.array.Audio609990_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio609990_PlaylistManager.isRunning(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.loadFromResources(this,
                    R.array.Audio609990_track_types, R.array.Audio609990_track_files);
            // An expandable playlist is loaded from the saved JSON file if no older than one day:
            // 24 * 60 * 60 * 1000 = 86,400,000 ms. When dialog state is being restored the age
            // limit is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || wasShowingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);

            } else {
                // Just use the static list of files.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id, source, modes and owner as the empty playlist registered in
                // expandPlaylist, so both ways of building the list describe the same playlist.
                builder.id = "Audio609990/playlist_27";
                builder = builder.withResources(this,
                        R.array.Audio609990_track_files, R.array.Audio609990_track_titles,
                        R.array.Audio609990_track_descriptions, R.array.Audio609990_track_types);
                builder.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built synchronously, so the list appears at once; refreshList then creates the
                // adapter and may autoplay if the service is already bound.
                playlist = builder.build();
                refreshList();
            }
        }


        // Volume keys adjust music volume while this screen is in front, even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme until a palette color
        // arrives through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Keys in the preferences returned by getPrefs; the stored values are enum constant names read
     * back with valueOf.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private String statusText;

    private boolean playlistExpandable;
    /**
     * Index to play once the service is bound; reset to -1 after use by onServiceConnected or
     * refreshList.
     */
    private int autoPlayTrack = -1;
    private boolean restoreSelection;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it and
     * stopRefreshSpinner clears it.
     */
    private boolean progressWhenReady;

    private static boolean sFirstLaunch = true;

    /**
     * Shared with refreshList, onPostExecute and the receivers, which all call
     * notifyDataSetChanged on its adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows; replaced by PlaylistManagerReceiver and, in
     * onServiceConnected, by the service's own instance when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Cached views; onStop nulls seekBar and trackTitleView so they are looked up again after a
     * restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AdLoader adLoader;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode wins; because getSavedShuffleMode falls back to SEQUENTIAL whenever
        // preferences exist, the playlist and service fallbacks are only reached when getPrefs
        // returns null.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (service != null) {
                result = service.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (service != null) {
                result = service.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from getPreferences used for the list position.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // valueOf throws if the stored text is not a ShuffleMode constant name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws if the stored text is not a RepeatMode constant name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences, default 0, and scrolls there;
        // called from refreshList after the adapter is set.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list; that is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            saveListPosition(firstVisibleIndex);
        }
    }

    private void saveListPosition(int firstVisibleIndex) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);

                if (playlist != null) {
                    // Playback state name and current index are written next to the scroll
                    // position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; most handlers check it for null first.
     */
    private AudioService service;
    /**
     * True from a bindService call until onStop, so onStart and playTrack do not bind twice before
     * the connection arrives.
     */
    private boolean bindingService = false;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    /**
     * A set-as request waiting on a permission: the menu type (1 ringtone, 2 notification, 3
     * alarm) and the row index; both go back to -1 after every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Applies results from Audio609990_PlaylistManager: a loaded or expanded playlist replaces the
     * field and is pushed to the service, a missing saved file triggers an expand, and an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // False when there is no service or the service holds a different playlist; a
                // service with no playlist at all counts as playing this one.
                boolean wasPlayingPlaylist = true;
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)) {
                    wasPlayingPlaylist = false;
                }

                // Modes are read before the field is replaced, so the user's shuffle and repeat
                // settings carry into the new playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // takeResult hands over the manager's result; with null nothing on screen changes.
                Playlist p = Audio609990_PlaylistManager.takeResult();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service is synced before the adapter is refreshed so the list shows the
                    // carried-over current track.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again here; the expanded branch below does not
                    // save.
                    savePlaylist();
                    // wasPlayingPlaylist implies service is non-null, so this dereference is
                    // reached only with a bound service.
                    if (wasPlayingPlaylist) {
                        service.setPlaylist(playlist);
                        service.trackIndex = 0;
                    }

                    updatePlaybackUi();

                    // A paused track of this playlist makes the current time blink, as in the
                    // Paused broadcast case.
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = true;
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)) {
                    wasPlayingPlaylist = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist p = Audio609990_PlaylistManager.takeResult();
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingPlaylist) {
                        service.setPlaylist(playlist);
                        service.trackIndex = 0;
                    }
                }

                // The spinner stops after an expand result whether or not a playlist came back.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; valueOf needs the STATUS extra to name a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another screen's playback never changes this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        // Paused shows the play button and starts the blinking current time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the pause button at once and resets position, before the
                        // track is loaded.
                        if (service != null) {
                            setTrackTitle(service.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, that is until
                // updatePlaybackUi has run after a restart.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and a real title is
                // showing, the title is blanked instead of replaced.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; its message replaces the title line.
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog alert = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        alert.show();
    }

    private boolean canWriteSettings() {
        // From API 23 changing system settings needs a separate user grant; below that the
        // install-time permission is enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as ours.
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    private void updatePlaybackUi() {
        // The seek bar is fetched again on every call, which also restores it after onStop nulled
        // it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service or when another playlist is playing, every control resets to an
            // idle state with no_track as the title.
            if (service == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                // Duration becomes the seek bar maximum, so positions and seekTo values share the
                // service's units.
                if (service.isLoaded()) {
                    seekBar.setMax(service.getDuration());

                    // The service title replaces the line only when there is no view yet, no text,
                    // or the no-track text, so a newer broadcast title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getTitle());
                    }

                    int position = service.getPosition();
                    String currentTime = "0:00";
                    // -1 from getPosition means no position; the bar then sits at 0 and the label
                    // at "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    int duration = service.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    if (service.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop; it runs on the UI thread
                        // because it is posted through the view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only user drags seek, and only while
                // this playlist is playing, though the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only when playing this playlist, play
        // otherwise.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The intent carries only the action and file name; the playlist itself is handed over
        // through register before the service is started.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.action.SAVE", null,
                this, Audio609990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609990_playlist.json");

        Audio609990_PlaylistManager.register(playlist);
        startService(intent);
    }

    private boolean hasChangedHtml(String html) {
        // A null value never counts as changed; otherwise true when it differs from lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult then retries setAsWithPermission with the stored type and index.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsAndSetAs(final int type, final int itemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before a set-as. Without it, either a rationale dialog or a
     * direct request is shown using the menu type (1, 2 or 3) as request code, and
     * onRequestPermissionsResult finishes the job; the pending fields stay set meanwhile. With it,
     * the job runs now and the pending request is cleared.
     */
    private void setAsWithPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;

        int status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode equals type here, so the result
                                        // arrives under the same code as the direct request below.
                                        ActivityCompat.requestPermissions(Audio609990.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Menu types map to setTrackAs codes: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm); getSetAsLabel only accepts 1, 2 and 4. Any other type does nothing but still
        // clears the pending request.
        switch (type) {
            case 1:
                setTrackAs(itemIndex, 1);
                break;
            case 2:
                setTrackAs(itemIndex, 2);
                break;
            case 3:
                setTrackAs(itemIndex, 4);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
        // device without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Toast toast = null;

    /**
     * Reuses one Toast so repeated shuffle and repeat messages update a single toast; null or
     * empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int toolbarColor) {

        // -1 means no toolbar color was given; if the toolbar_theme attribute does not resolve,
        // accentColor keeps its previous value.
        if (toolbarColor == -1) {
            // No color given, so take the accent color from the toolbar theme.
            int themeAttributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttributeId != 0) {
                toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeAttributeId));
                this.accentColor = toolbarColor;
            }
        } else {
            this.accentColor = toolbarColor;
        }

        // Get accent and icon colors for icons
        this.iconColor = accentColor;
        // iconColor starts as the accent and is replaced by the theme's icon color when the
        // attribute resolves.
        int themeAttributeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttributeId != 0) {
            this.iconColor = ThemeUtils.getIconColor(ThemeUtils.getTheme(this, themeAttributeId), accentColor);
        }

        // Playback buttons, title and time labels take the accent; the shuffle and repeat
        // indicators take iconColor so updateShuffleIndicator and updateRepeatIndicator can switch
        // them to the accent when active.
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(accentColor);
        }

        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(accentColor);
        }

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator;
        indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(accentColor);
        }

    }

    /**
     * Gate which context menu entries onCreateItemContextMenu adds and which choices
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Controls whether onCreateOptionsMenu keeps the share item.
     */
    private boolean sharePresent = true;

    /**
     * Flipped on every blink tick; its value before the flip decides whether the label is shown.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the UI thread; used to move dialog work from lookup callbacks
     * onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Each tick toggles the current time label. Worked example: with blinkVisible false the label
     * goes INVISIBLE and the flag turns true, so the next tick shows it again. stopBlink leaves it
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.VISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    }) ;

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // onStop nulls seekBar, so the loop ends when the screen stops.
            if (service == null || seekBar == null) {
                return;
            }

            int position = service.getPosition();
            String currentTime = "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
            }

            setCurrentTime(currentTime);

            // Re-posts itself one second later only while the service is playing; a pause or stop
            // ends the loop until updatePlaybackUi starts it again.
            if (service.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private void stopRefreshSpinner() {
        // Collapsing the action view hides the spinner; the pending flag is cleared so a menu
        // created later does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startRefreshSpinner() {
        // If the menu item does not exist yet, progressWhenReady is set and onCreateOptionsMenu
        // starts the spinner.
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: external storage,
     * playlist, valid item, not a live stream, telephony for ringtones. type must be 1, 2 or 4,
     * since getSetAsLabel throws for others on the storage and stream paths.
     */
    private void setTrackAs(final int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range index leaves item null and the could-not-get-item toast is shown.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.get(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as ringtones
        if (item.source.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Type 1 is the ringtone; devices without telephony get a message instead.
        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's asset folder and the type travel in the intent;
        // SetRingtoneService reports back with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are stored each time the screen leaves the front.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called by the framework during a configuration change, after onPause has cleared the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            // SEQUENTIAL restores the shuffle icon in iconColor; SHUFFLE keeps the current icon
            // and tints it with the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both in the accent color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the newly loaded playlist to the service, carrying over the current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist just
        // receives the new one.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.resetStatics();

                // When the service is not on the old list but is on the same playlist as the new
                // one, its position is mapped over; a service on an unrelated playlist keeps it
                // and returns here.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's own index is trusted only if it still points at its current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by uri, and a miss gives -1, which the validity check below ignores.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.get(index), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                newPlaylist.playbackState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.trackIndex = 0;
        }
    }

    /**
     * Binding result for AudioService. On connect the UI is refreshed, playlists are reconciled
     * and any pending autoplay runs; on disconnect only serviceBound is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service instance comes from serviceRef held by the binder; get() may return
            // null, which later checks allow.
            service = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && service != null) {

                Playlist servicePlaylist = service.getPlaylist();
                // A service with no playlist, or an empty one, takes ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.trackIndex = 0;
                    service.setPreparing(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.trackIndex = 0;
                    service.setPreparing(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack from the starting intent is played once and cleared;
                // restoreSelection is cleared with it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    restoreSelection = false;
                } else if (restoreSelection) {
                    playTrack(0);
                    restoreSelection = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The cache file must be selected before loadAndMerge merges this screen's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio609990_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is kept after a disconnect; only the bound flag and adLoader are
            // cleared.
            cacheBound = false;
            adLoader = null;
        }
    } ;

    /**
     * Starting colors used until applyThemeColors runs.
     */
    private int accentColor = Color.WHITE & 0xdfffffff;
    private int iconColor = Color.WHITE & 0xdfffffff;
    private boolean serviceBound = false;
    private boolean cacheBound;

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Only a switch to SHUFFLE reorders the activity's list; SEQUENTIAL just records the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when it is not already in the same order as
            // ours, so a list whose order already matches ours is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted, so getSavedShuffleMode, and through it getShuffleMode,
                // returns it from now on.
                editor.putString(SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter while the activity's list gets the field
        // directly; the preference below makes it survive a restart.
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog alertDialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position. OK and cancel both clear
            // showingTrackInfo.
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(Audio609990.this);
                final int dialogLayout = R.layout.audio_track_info;
                trackInfoView = factory.inflate(dialogLayout, null);

                alertDialog = new AlertDialog.Builder(Audio609990.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                dialog = alertDialog;
                break;
            case PROGRESS_DIALOG:
                // Indeterminate spinner shown during a lookup; onPrepareDialog(PROGRESS_DIALOG)
                // starts the lookup itself.
                ProgressDialog progressDialog = new ProgressDialog(Audio609990.this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running lookup and removes the dialog, so the next
                        // showDialog builds and prepares it afresh; without a task nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (service != null) {
                        // The service always gets this playlist before playing, replacing whatever
                        // it held.
                        service.setPlaylist(playlist);
                        service.trackIndex = 0;
                        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            // The current index of our playlist is sent; a playlist with no
                            // current track sends its currentIndex value as is.
                            trackIndex = playlist.currentIndex();
                        }
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Analytics.logEvent("Audio", "Play", "Audio609990");
                    }
                    break;
                case R.id.pause:
                    if (service != null) {
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (service != null) {
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While this playlist is playing, prev and next go to the service; otherwise
                    // they only move the selection in the activity's list and redraw the rows.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(service.getPrevAction(), null, Audio609990.this, service.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(service.getNextAction(), null, Audio609990.this, service.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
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
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a confirming
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
     * Selects the row, hands the playlist to the service and starts the play action for that
     * index. The item is read from the adapter, so without an adapter or a service nothing plays.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.trackIndex = 0;
            service.setPreparing(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again, and
            // makes updatePlaybackUi accept the service's title.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected updates the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindingService = true;
                this.bindService(intent, serviceConnection , Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a position that no longer maps to a row, are ignored.
        if (position < 0) return;

        playTrack(position);

        Analytics.logEvent("Audio", "Play", "Audio609990");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.get(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position; -1 means the entry belongs to no row, so the base class
        // handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        // Groups 1, 2 and 3 set the track as ringtone, notification or alarm, asking for
        // write-settings first where needed; 4 shares; 6 shows track info; 11 to 19 run cache and
        // playback actions on the row's track.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSetAs(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSetAs(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSetAs(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.get(trackIndex);
                        if (item2 != null) {
                            // describeTrack always returns a formatted string, so the app-name
                            // fallback applies only if that format gives empty text.
                            String text = describeTrack(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, this.trackIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.get(trackIndex);
                    if (item2 != null) {
                        // The item is stored first; showDialog(PROGRESS_DIALOG) then makes
                        // onPrepareDialog start the lookup for it.
                        pendingTrackInfoItem = item2;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                // Download the track and start playing it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {

                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play intent and the playlist load intent are kept apart instead of one
                        // matching the other.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent names the track, the playlist owner and the manager
                        // prefix, plus a PendingIntent that reloads this playlist file, and is
                        // sent once the download finishes.
                        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.ownerClassName);
                        }
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609990_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio609990_PlaylistManager.createLoadIntent(this, "Audio609990_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                        PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pending != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with autoplay is started.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio609990");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                        // Download without autoplay, through the bound cache service or by intent
                        // if unbound.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                Analytics.logEvent("Audio", "Play", "Audio609990");
                break;
            case 16:
                if (service != null && playlist != null) {
                    // Pause and stop act only when the service is on our playlist and the row is
                    // selectable.
                    boolean isPlaying = playlist.isSameAs(service.getPlaylist()) && playlist.isSelectable(trackIndex);
                    if (isPlaying) {
                        service.trackIndex = 0;
                        service.setPreparing(false);
                        intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (service != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(service.getPlaylist()) && playlist.isSelectable(trackIndex);
                    if (isPlaying) {
                        service.trackIndex = 0;
                        service.setPreparing(false);
                        intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (service != null && playlist != null) {
                    boolean changed = false;
                    // On the playing playlist the track is sought to 0 and its stored cache
                    // progress reset; otherwise only the stored progress is reset, which needs the
                    // cache service.
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isSelectable(trackIndex)) {
                        service.trackIndex = 0;
                        service.setPreparing(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Clears the lookup fields at once, so a save from now on records no lookup in progress, then
     * on the UI thread replaces the progress dialog with the info dialog. Artist, album and year
     * are cleared, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(PROGRESS_DIALOG);

                    String newline = System.getProperty("line.separator");

                    // "No info" is null or the very object TrackInfo2.empty() returns; then only
                    // the title shows and the stream section is empty and hidden.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        trackInfoTitle = item.title;
                        if (info.getStreamName().length() > 0) {
                            // A stream name is added under the title after a blank line.
                            trackInfoTitle = trackInfoTitle + newline + newline + info.getStreamName();
                        }

                        String shoutcast = "";
                        // online != 0 picks the online text; listener counts and bitrate each
                        // follow on their own line.
                        shoutcast = shoutcast + getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast = shoutcast + newline + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;

                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; onPrepareDialog posts a scroll to this value.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    // Dialog management
    boolean showingTrackInfo;
    /**
     * Compared against an item's uri in hasChangedHtml; restored from and saved to the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup; cancelled from the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;
                    View heading;
                    View rule;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty title shows the track_has_no_title text instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are hidden together when its field is
                    // empty and shown when it has text; the same pattern repeats for album, year,
                    // stream info and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling at once could be cut short by an unmeasured
                                // view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isStream()) {
                        // A stream whose uri passes hasChangedHtml gets a ShoutcastStreamTask
                        // lookup; otherwise its info shows at once with no stream details.
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.DownloadListener2 trackInfoListener = new Audio609990$TrackInfoDownloadListener(this, item);
                            ShoutcastStreamTask task = new ShoutcastStreamTask(trackInfoListener, item);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener fileInfoListener = new Audio609990$TrackInfoLoadedListener(this, item);
                        // Assets are opened from the playlist's folder. Worked example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
                        // opens "a.mp3".
                        if (item.isAsset()) {
                            AssetFileInfoTask task = new AssetFileInfoTask(fileInfoListener, item);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio609990$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Tracks that are neither streams nor assets are read from their uri
                            // by RemoteFileInfoTask.
                            RemoteFileInfoTask task = new RemoteFileInfoTask(fileInfoListener, item);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the dialog is removed and the user is told that the
                    // track info could not be had.
                    if (handler != null) {
                        handler.post(new Audio609990$TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String text = "";
                // A loaded service supplies the title and current uri; otherwise the playlist's
                // current track is described; if both give nothing the app name is used.
                if (service != null && service.isLoaded()) {
                    String title = service.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = service.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item2.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = describeTrack(playlist.getCurrent());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, this.trackIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before rebuilding so refreshList can restore it
                // afterwards.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio609990");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so super.onOptionsItemSelected also
                // receives them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are taken only when a playlist exists; otherwise the base class
                // handles them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action happens once; bindingService blocks a second bind until
        // onStop resets it.
        if (!serviceBound) {
            if (!bindingService) {
                bindingService = true;
                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio609990.this, AudioService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only if absent, and onStop unregisters and nulls
        // it, so registration follows the visible lifetime.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the binding completes, so it usually shows the idle state first and
        // onServiceConnected updates it.
        updatePlaybackUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem setItem = menu.findItem(R.id.shuffle_mode);
        if (setItem != null) {
            SubMenu subItems = setItem.getSubMenu();
            if (subItems != null) {
                boolean shuffleEnabled = false;
                // Checks the radio entry that matches the current shuffle mode; SEQUENTIAL checks
                // shuffle_mode_off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                } else {
                    shuffleEnabled = true;
                }
                MenuItem shuffleItem = subItems.findItem(shuffleEnabled ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        setItem = menu.findItem(R.id.repeat_mode);
        if (setItem != null) {
            SubMenu subItems = setItem.getSubMenu();
            if (subItems != null) {
                int includeRepeatItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Checks the matching repeat entry; a mode not listed here checks repeat_mode_off.
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    includeRepeatItem = R.id.repeat_mode_off;
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    includeRepeatItem = R.id.repeat_mode_single;
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    includeRepeatItem = R.id.repeat_mode_all;
                } else {
                    includeRepeatItem = R.id.repeat_mode_off;
                }
                setItem = subItems.findItem(includeRepeatItem);
                if (setItem != null) {
                    setItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        final int shareId = R.id.share;
        final int refreshId = R.id.refresh;
        // Share is forced into the toolbar with its icon; with sharePresent false it is removed.
        if (sharePresent) {
            MenuItem shareItem = menu.findItem(shareId);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(shareId);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested earlier
        // through progressWhenReady starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(refreshId);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(refreshId);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showIn(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Registers a fresh, empty playlist with the same id and modes, then asks the manager to fill
     * it from the four resource arrays and save it; the result comes back as PLAYLIST_EXPANDED,
     * whose handler stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609990_PlaylistManager.class);

        {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio609990/playlist_27";
            builder.playlistSource = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            Playlist newPlaylist = builder.build();
            Audio609990_PlaylistManager.register(newPlaylist);
        }

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609990_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609990_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609990_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609990_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609990_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the view is missing; it is saved, restored and compared
        // with the no-track text elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private String getSetAsLabel(int type) {
        String label = null;
        // Codes 1, 2 and 4 map to labels; anything else, including the alarm menu's own type 3,
        // throws, which is why the alarm choice is passed on as 4.
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void stopBlink() {
        // Runs only once the label has been cached, and leaves the label visible.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its listeners; later calls swap
            // its playlist, which keeps the same adapter and its rows.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this, playlist, R.layout.audio_list_row_audio609990));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Autoplay needs both a playlist and a service; without them the request waits for
        // onServiceConnected.
        if (playlist == null || service == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean wasPlayingPlaylist = playlist.isSameAs(service.getPlaylist());
            // Autoplay happens only while the service is starting, or when it is paused on some
            // other playlist; autoPlayTrack is cleared either way.
            if (service.isStarting() || ((service.isPaused() && !wasPlayingPlaylist))) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (restoreSelection) {
            boolean wasPlayingPlaylist = playlist.isSameAs(service.getPlaylist());
            if (service.isStarting() || ((service.isPaused() && !wasPlayingPlaylist))) {
                playTrack(0);
            }
        } else {
            return;
        }
        restoreSelection = false;
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a file older than
        // maxAge milliseconds is not used.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609990.PlaylistManager.action.LOAD", null,
                this, Audio609990_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609990_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; the set-as is
        // retried only if the grant happened and a request is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setAsWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes are the menu types passed from setAsWithPermission; type 3 maps to setTrackAs
        // code 4. The pending request is cleared after any result, including a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked; an EXPANDED status rebuilds the list and SAVED
        // reloads the file if under one day old.
        if (playlistExpandable) {
            AdManager.onResume();

            PlaylistStatus status = Audio609990_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped so callbacks after destruction
        // find nothing to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        service = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The lookup item is stored only while one is running; onCreate uses its presence to know
        // a lookup was interrupted.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is captured only while it is shown; otherwise the last
        // stored value is written as the scroll key is omitted.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio609990_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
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

        // Cached views are dropped so they are found again, and the progress loop stops because it
        // checks seekBar.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and the control ids looked
        // up in onCreate.
        setContentView(R.layout.audio_main);
    }

    // The steps the track-info callback files (Audio609990$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows the info found for the item (see showTrackInfo). */
    static void showTrackInfo(Audio609990 owner, AudioItem item, TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio609990 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio609990 owner) {
        owner.removeDialog(TRACK_INFO_DIALOG);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio609990 owner) {
        // onPrepareDialog posts a scroll to this value once the dialog is laid out.
        owner.trackInfoScrollY = 0;
    }
}
