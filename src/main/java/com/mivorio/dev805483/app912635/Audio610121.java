/*
 * Shows a list of audio tracks, lets the user play them through a bound AudioService, and offers
 * per-track actions such as setting a ringtone, sharing, caching and a track-info dialog. onCreate
 * gets the playlist in one of two ways: it builds it at once from four parallel array resources,
 * or it asks Audio610121_PlaylistManager to load or expand it, and the answer comes back as a
 * local broadcast to PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop undoes both and saves the playlist. When the service connects, the
 * activity and the service settle on one shared Playlist, and any pending auto-play runs then.
 * From that point AudioServiceReceiver and the once-a-second progressRunnable keep the seek bar,
 * times, title and play/pause buttons in step. currentPlaylist, audioService and cacheService are
 * the shared state that nearly every handler reads, and each handler checks them for null first
 * because they arrive at different times.
 */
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
 * The activity is its own listener for three sources. Button clicks arrive at onClick. The adapter
 * delivers row taps to onTrackClick and builds row context menus through onCreateTrackContextMenu.
 * The chosen menu entries come back through onContextItemSelected.
 */
public class Audio610121 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, TrackViewHolder.ClickListener, TrackViewHolder.ContextMenuListener
{
    /**
     * These keys are written by onSaveInstanceState and read back by onCreate. Each key string
     * must match on both sides, or the value is silently lost when the activity is recreated.
     */
    private static final String BUNDLE_STATE_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Both playlist paths stamp this id on their playlist: the list built directly in onCreate and
     * the expansion template in expandPlaylist. Either way the result carries the same id.
     */
    private static final String PLAYLIST_ID = "Audio610121/playlist_41";
    /**
     * This is a named preferences file that holds only the repeat and shuffle modes. It is
     * separate from getPreferences(), which restoreScrollPosition and saveScrollState use for the
     * list position.
     */
    private static final String MODE_PREF_NAME = "com.mivorio.dev805483.app912635.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The same file name goes to the manager for loading, expanding with save, and saving. All
     * three therefore act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio610121_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86400000. onCreate passes this as the load age limit on a normal start
     * and onRestart passes it on a restart; onCreate passes 0 instead while track info is being
     * restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;    // One day
    /**
     * A single checker is shared by every instance of this activity, and isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * onCreateOptionsMenu sets this only when the refresh action is kept. While it is null,
     * showRefreshAction cannot expand the item and records startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * This flag remembers a request to show refresh progress that arrived before the options menu
     * existed. onCreateOptionsMenu replays it once the menu is built, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * This decides whether the options menu keeps the refresh item. It is set when the playlist
     * can be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * This is true when the track resources describe a playlist that must be expanded through the
     * manager service. It is saved in the bundle, and onStop and onRestart check it before saving
     * or reloading.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * This is the list the screen shows. It may be replaced by the service's own Playlist object
     * in onServiceConnected, or by the manager's list in PlaylistManagerReceiver. After either
     * swap, the activity and the service may hold the same instance.
     */
    private Playlist currentPlaylist;
    /**
     * This mirrors the last text passed to setTrackTitle. Receivers compare it with the no_track
     * string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    private int toolbarColor;
    private View trackInfoView;
    private CacheObserver cacheObserver;


    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A toolbar value of -1 means no swatch color was found, so the controls keep their
     * background. The accent is always passed on, and applyThemeColors treats -1 as "derive the
     * color from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int accent)
    {
        if (toolbar != -1)
        {
            this.toolbarColor = toolbar;
            LinearLayout defaultControls = (LinearLayout) findViewById(R.id.music_controls);
            if (defaultControls != null)
            {
                defaultControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accent);
    }

    /**
     * The parent class names come from a string-array resource rather than being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio610121_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * This lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String analyticsEvent()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * From API 23 (M), WRITE_SETTINGS is a special permission the user grants on a system screen,
     * so it is queried through Settings.System.canWrite. On earlier versions it is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    private static boolean isExternalStorageWritable()
    {
        // Returns whether the external storage is read-write
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This maps a RingtoneManager type to a user-facing label for toasts. Any other value throws
     * IllegalArgumentException, and setAsRingtone passes only the three TYPE_ constants.
     */
    private String getTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * These are context-menu group ids. onContextItemSelected dispatches on the group, while the
     * item id carries the track position. The ringtone, notification and alarm groups also serve
     * as permission request codes in setTypeWithPermission, so onRequestPermissionsResult must
     * switch on the same values.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACKINFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_MENU_GROUP = 11;
    private static final int DOWNLOAD_QUEUED_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_STREAMING_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESTART_GROUP = 18;
    private static final int CLEAR_FROM_CACHE_GROUP = 19;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // The broadcast manager is obtained first because onStart, which always follows onCreate,
        // registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610121_activity_title);

        // The stub and the inflated controls are both looked up as R.id.music_controls. An
        // inflated id of NO_ID leaves the inflated root with whatever id its own layout file gives
        // it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Inflate the stub with the default music controls
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                // Unable to inflate music controls
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons later
        // switches their visibility. The remaining controls only need a click listener, so they
        // stay local.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This is true when the info dialog was showing or a lookup was in progress before
        // recreation. It changes the load age limit below. For example, a restored
        // pendingTrackItem with showingInfo false still makes it true, so the age passed is 0.
        boolean restoringTrackInfo;
		if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACKINFO);
            showingInfo = restoringTrackInfo;
            lastErrorMessage = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);

            // Managed dialogs shown with showDialog are recreated by the framework after a
            // restart. Because the item is restored here, onPrepareDialog for dialog 3 can start
            // the lookup again for the same track.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACKINFO);
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString(BUNDLE_TRACKINFO_TITLE);
            infoAlbum = savedInstanceState.getString(BUNDLE_TRACKINFO_ALBUM);
            infoArtist = savedInstanceState.getString(BUNDLE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACKINFO_YEAR);
            infoComment = savedInstanceState.getString(BUNDLE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACKINFO_DESCRIPTION);
            infoSource = (AudioItem.TrackType) savedInstanceState.getSerializable(BUNDLE_TRACKINFO_SOURCE);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLL_Y, 0);

            // The title is restored immediately, before any service connection, so the bar does
            // not show an empty or stale text in the meantime.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_STATE_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start. A rotation therefore does not replay the
        // auto-play request, and -1 means no track was requested.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Without the active manager, the activity obtains the playlist itself: an expandable list
        // is requested from the saved file, and any other list is built synchronously from the
        // resources. With the manager active, it only decides whether the refresh action is needed
        // and shows progress while an expansion runs. In that case the list arrives later by
        // broadcast.
        boolean usePlaylistManager = Audio610121_PlaylistManager.isActive(this);
        if (!usePlaylistManager)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio610121_track_types, R.array.Audio610121_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: on a normal start the age limit is one day (86400000). If the info
                // dialog was showing or being restored, it is 0. The manager answers with
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                long maxAgeMillisecs = !showingInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // Build the playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                // addTracks reads the files, titles, descriptions and types arrays in parallel,
                // and the builder it returns receives the remaining settings. The modes come from
                // getShuffleMode and getRepeatMode, which prefer the saved preferences.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio610121_track_files, R.array.Audio610121_track_titles, R.array.Audio610121_track_descriptions, R.array.Audio610121_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();

                this.currentPlaylist = tracksBuilder.build();

                // audioService is still null here, because binding starts in onStart. So
                // refreshList only installs the adapter and the scroll position, and any auto-play
                // is handled later by onServiceConnected.
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Just created
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio610121_track_types, R.array.Audio610121_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio610121_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                showRefreshAction();
            }
        }

        // With this stream set, the hardware volume keys adjust the music volume while this screen
        // is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply the colors here to initialize for the beginning. If an image is loaded
        // for the toolbar this will get called again to apply the toolbar color.
        applyThemeColors(-1);
    }

    /**
     * The Handler is created with the activity, on the main thread. Runnables posted to it from
     * track-info callbacks therefore touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * This sends the LOAD action with the file name and age limit to the manager service. The
     * reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.action.LOAD", null, this, Audio610121_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(serviceIntent);
    }

    /**
     * This asks the manager service to build the playlist from the four track resources and save
     * it afterwards. It also shows refresh progress. The reply comes back as PLAYLIST_EXPANDED,
     * which hides the progress, or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // Start the playlist manager service to expand the playlist
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610121_PlaylistManager.class);

        // Save the template in the playlist manager so the service can find it
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(this);
        template.id = PLAYLIST_ID;
        template.source = Playlist.PlaylistSource.AUTOMATIC;
        template.shuffleMode = getShuffleMode();
        template.repeatMode = getRepeatMode();
        template.className = getClass().getName();
        // The template is stored in the manager before the service is started, so it is already in
        // place when the EXPAND intent is handled. It carries the id, source, modes and class name
        // the expanded list should inherit.
        Audio610121_PlaylistManager.setPlaylist(template.build());

        // Only resource ids travel in the extras. The service reads the arrays itself, so these
        // must stay the same four arrays that onCreate uses.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610121_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610121_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610121_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610121_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * This installs an adapter the first time and afterwards only swaps its playlist, then
     * restores the saved scroll position. When both the playlist and the service are present, it
     * also carries out a one-shot auto-play request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // Set up a new adapter
            int layoutId = R.layout.audio_list_row_audio610121;

            // The activity is passed as the click and context-menu listener, so row taps reach
            // onTrackClick and long-presses reach onCreateTrackContextMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.currentPlaylist, layoutId);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Just update the playlist in the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }

        // The position is restored after every playlist update, so a reloaded or expanded list
        // reopens at the index that saveScrollState stored.
        restoreScrollPosition();

        if (this.currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // A requested track starts only if the service is stopped, or paused on a
                // different playlist, so playback of this list is never interrupted. Example:
                // AutoPlayTrack 2 while the service is paused on this same list makes
                // isCurrentPlaylist true, nothing plays, and the request is dropped.
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is cleared whether or not it played, so it runs at most once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                {
                    return;
                }

                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * This builds the share text for one item. Example: title "Rain", artist "Ann", no album, year
     * "1999" gives "Rain (Ann, 1999)". With a stream link, a space and the uri are appended. With
     * no title, the uri alone is used. The result always passes through the listening_to format,
     * with an empty message when the item is null or has neither title nor uri.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String msg = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistName = item.artist;
                String albumTitle = item.album;
                String year = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                msg = trackTitle;

                if (hasArtist || hasAlbum || hasYear)
                {
                    msg += " (";

                    // The parts inside the parentheses are joined with ", " in the order artist,
                    // album, year, and any empty part is left out. Example: only an album "Blue"
                    // gives "(Blue)".
                    if (hasArtist)
                    {
                        msg += artistName;
                        if (hasAlbum)
                        {
                            msg += ", " + albumTitle;
                        }
                        if (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        msg += albumTitle;
                        if (hasYear)
                        {
                            msg += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        msg += year;
                    }

                    msg += ")";
                }

                // Check if current track has an associated stream - if so, append it
                if (item.hasStreamLink())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }

                    msg += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * This is true while info dialog 2 is open. Its OK and cancel listeners set it false. It is
     * saved so that a recreated activity can restore the dialog's contents and scroll position.
     */
    boolean showingInfo;
    /**
     * This holds the vertical scroll of the info dialog. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog applies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These fields are the rows of the info dialog. applyTrackInfo or the callback helpers fill
     * them, and onPrepareDialog shows each row only when its text is non-empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String trackInfoYear;
    /**
     * This holds the multi-line status text that applyTrackInfo builds for live streams, and it is
     * shown in the shoutcast row.
     */
    String infoComment;
    String trackInfoDescription;
    // The tag genre and the item's kind, which the callback files set along with the fields;
    // applyTrackInfoFields hands them to the year and description lines.
    String infoGenre;
    /**
     * When this is non-null, the description row is headed with the source label rather than the
     * description label.
     */
    AudioItem.TrackType infoSource;
    /**
     * This is the item whose info is being fetched. It is set before showDialog(3) and cleared
     * when the lookup ends or is cancelled. It is saved in the bundle so that a recreated dialog 3
     * restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * This is the running lookup task. Dialog 3's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackTask;
    /**
     * differsFromLastHtml compares item uris with this value, and it is saved under
     * BUNDLE_LAST_BAD_HTML. Being volatile, a write on one thread is visible to reads on another.
     */
    volatile String lastErrorMessage;
    /**
     * These keys are for the track-info state. Each one must match between onSaveInstanceState and
     * onCreate.
     */
    private static final String BUNDLE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String BUNDLE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACKINFO_SOURCE = "TrackInfoSource";
    private static final String BUNDLE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateTrackContextMenu adds every entry with the track position as its item id, so the
        // id is read back here as the index. An id of -1 is left to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // The three sound types share one route. If WRITE_SETTINGS is already held, they go
            // straight to setTypeWithPermission. Otherwise requestWriteSettingsPermission
            // remembers the type and index, and onActivityResult resumes once the user returns
            // from the system screen.
            case RINGTONE_MENU_GROUP:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(RINGTONE_MENU_GROUP, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(NOTIFICATION_MENU_GROUP, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, trackIndex);
                    }
                }
                break;
            case ALARM_MENU_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setTypeWithPermission(ALARM_MENU_GROUP, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_MENU_GROUP, trackIndex);
                    }
                }
                break;
            // Sharing sends a plain-text ACTION_SEND with the item's now-playing text. If that
            // text is empty, the activity title for selectedIndex is used. A missing playlist or
            // item produces a toast and no share.
            case SHARE_MENU_GROUP:
                if (shareEnabled)
                {
                    String messageText;
                    Intent shareIntent = null;

                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            messageText = getNowPlayingText(audioItem);
                            if (messageText.length() == 0)
                            {
                                messageText = getString(R.string.listening_to, ActivityTitles.getTitle(this, selectedIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // pendingTrackItem must be set before showDialog(3), because onPrepareDialog for
            // dialog 3 reads it in the same call to pick and start the lookup.
            case TRACKINFO_MENU_GROUP:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Only downloadable items that are not live streams are queued. Analytics are logged
            // only when queueForPlayWhenDownloaded accepts the request.
            case DOWNLOAD_MENU_GROUP:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (queueForPlayWhenDownloaded(audioItem, trackIndex))
                        {
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio610121");
                        }
                    }
                }
                break;
            // This downloads without auto-play. A bound cache service is called directly.
            // Otherwise the cache service is started with a DOWNLOAD intent that carries the uri
            // and AUTOPLAY false. Clearing from the cache uses the same two routes.
            case DOWNLOAD_QUEUED_GROUP:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it, nothing happens and the item
            // still counts as handled.
            case CANCEL_DOWNLOAD_GROUP:
                if (currentPlaylist != null && cacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_MENU_GROUP:
            case PLAY_STREAMING_GROUP:
                playTrack(trackIndex);
                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio610121");
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track. startPosition is zeroed and auto-resume turned off before the
            // action intent is sent.
            case PAUSE_GROUP:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case STOP_GROUP:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // If the chosen row is the service's current track, playback seeks to 0 and the stored
            // position is cleared. For any other row, only the stored position in the cache is
            // cleared. Rows are redrawn only when one of these happened.
            case RESTART_GROUP:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean restarted = false;

                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(currentPlaylist.getTrackKey(trackIndex), 0);
                        }
                        restarted = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(currentPlaylist.getTrackKey(trackIndex), 0);
                        restarted = true;
                    }

                    if (restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CLEAR_FROM_CACHE_GROUP:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class. Every known group returns true, even when
                // its feature flag or a null check made it do nothing.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onTrackClick(int position)
    {
        // A negative position, such as a row with no adapter position, is ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        analyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio610121");
    }

    /**
     * This moves the playlist's current index first, then sends the play action only when the
     * adapter has an item at that index and the service is connected. titleView is dropped so that
     * setTrackTitle looks the view up again. If the connection is not marked bound, the same
     * intent is used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int index)
    {
        if (this.currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * This queues a download that starts playback once it finishes, by handing the cache a
     * PendingIntent for AudioService's PLAY action with index, player type 0, playlist id, manager
     * prefix and title. It returns true once the request is handed to the cache. It returns false,
     * with a toast, only when no PendingIntent is obtained.
     */
    private boolean queueForPlayWhenDownloaded(AudioItem item, int trackIndex)
    {
        // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents that
        // differ only in extras would otherwise be matched and reused, and two queued tracks would
        // share one play request.
        int requestCode = IdGenerator.nextId();
        Playlist p = currentPlaylist;
        String activityTitle = item.title;

        // Get the service starter intent
        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);

        // Start player at this item's position
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);

        // Tell service to use android player
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

        // Set the playlist ID to play
        if (p != null)
        {
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", p.id);
        }

        // Set the playlist manager prefix
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610121_PlaylistManager.getPrefix());

        if (activityTitle != null && !activityTitle.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", activityTitle);
        }

        Intent loadIntent = Audio610121_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
        // A second PendingIntent, wrapping the manager's load intent for PLAYLIST_FILENAME,
        // travels inside the play intent.
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

        if (pendingPlayIntent != null)
        {
            // A bound cache service takes the request directly. Otherwise the cache service is
            // started with a DOWNLOAD intent that has AUTOPLAY true and the pending play intent
            // attached.
            if (cacheService != null)
            {
                cacheService.download(item.uri, false, true, pendingPlayIntent);
                return true;
            }

            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingPlayIntent);
            startService(serviceIntent);
            return true;
        }

        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * This reads "listIndex" from this activity's private preferences, defaulting to 0, which is
     * the top of the list. The layout manager only scrolls when it exists.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * This stores the first fully visible row. -1, which means no row is fully visible, for
     * example an empty list, is stored as 0. It also stores the playlist's player state name and
     * current index. commit writes synchronously, and this runs from onPause and before a refresh.
     */
    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            int sel = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (sel == -1)
            {
                sel = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", sel);
                    if (currentPlaylist != null)
                    {
                        edit.putString("playerState", currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Applies colors based on the toolbar's theme or a given color
     * @param foreground Color of the controls and texts (play/pause, etc), or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int foreground)
    {
        // With -1 and no toolbar_theme attribute (theme id 0), activeColor keeps its previous
        // value. An explicit color is used as it is.
        if (foreground == -1)
        {
            // Figure out what color to use for the text elements
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                foreground = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = foreground;
            }
        }
        else
        {
            activeColor = foreground;
        }

        // The inactive color starts equal to the active one and is only derived from it when a
        // toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        // The transport buttons and the time and title texts use the active color. The shuffle and
        // repeat indicators start inactive until updateShuffleIndicator and updateRepeatIndicator
        // recolor them.
        ImageView ctl = (ImageView) findViewById(R.id.play);
        if (ctl != null)
        {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView) findViewById(R.id.pause);
        if (ctl != null)
        {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
        ctl = (ImageView) findViewById(R.id.prev);
        if (ctl != null)
        {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView) findViewById(R.id.next);
        if (ctl != null)
        {
            ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ctl != null)
        {
            ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView) findViewById(R.id.indicator_repeat);
        if (ctl != null)
        {
            ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE keeps the current
     * drawable in the active color. Any other value falls back to the inactive look and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int shuffleColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This applies a shuffle mode everywhere it lives: the activity's list (shuffled now when the
     * mode is SHUFFLE), the service's list, the indicator and the saved preference. A toast is
     * shown when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String userMessage)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when hasSameOrder(currentPlaylist) is false.
                // When the activity has no list, it is always shuffled.
                boolean shuffleNeeded = true;
                if (currentPlaylist != null)
                {
                    shuffleNeeded = !serviceList.hasSameOrder(currentPlaylist);
                }

                if (shuffleNeeded)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is saved by enum name, and getSavedShuffleMode turns it back with
                // valueOf.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0)
        {
            showToast(userMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon as inactive, ONE_TRACK shows the repeat-one icon as active,
     * and ALL_TRACKS shows the plain icon as active. Any other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * This sets the repeat mode on the service, the activity's list, the indicator and the
     * preferences, in that order, and shows the toast last.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0)
        {
            showToast(userMessage);
        }
    }

    /**
     * The saved preference comes first. getSavedShuffleMode already turns a missing key into
     * SEQUENTIAL, so the playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * This follows the same order as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(MODE_PREF_NAME, MODE_PRIVATE);
    }

    /**
     * A stored name that matches no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String m = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(m);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String m = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(m);
        }

        return mode;
    }

    /**
     * This checks the sub-menu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode besides single and all checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sm = item.getSubMenu();
            if (sm != null)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem m = sm.findItem(id);
                if (m != null)
                {
                    m.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sm = item.getSubMenu();
            if (sm != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem m = sm.findItem(id);
                if (m != null)
                {
                    m.setChecked(true);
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

        // When sharing is allowed, the share item always sits in the action bar with its icon.
        // Otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and refreshMenuItem is
        // captured for showRefreshAction. Progress requested before the menu existed is shown now.
        // When the item is removed, the field is nulled so later calls only record the flag.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * This receives the manager service's answers. LOADED and EXPANDED install the new list and
     * sync it with the service. NOT_LOADED starts an expansion. ERROR with ERROR_EXPANDING hides
     * the progress. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrentList = true;

            if ("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isCurrentList is false when there is no service, or when the service holds a
                // different non-null playlist. Example: a service with a null playlist leaves it
                // true. This test is also what keeps the later audioService calls from running
                // with a null service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                {
                    isCurrentList = false;
                }

                // The modes are read before currentPlaylist is replaced, so the new list takes the
                // saved preferences rather than whatever the loaded data held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio610121_PlaylistManager.getPlaylist();
                if (p != null)
                {
                    // Update current list with the actual one
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The order is: sync with the service, redraw and maybe auto-play, update
                    // indicators, then write the list back through the manager.
                    applyLoadedPlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();

                    // Save the new playlist
                    savePlaylistFile();

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on this list, the time starts blinking again, just
                    // as it does after a fresh connection.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that yields no playlist falls back to building it from the track
                // resources.
                expandPlaylist();
                return;
            }

            // This matches the LOADED branch, except that nothing is saved here, because the
            // EXPAND request already asked the service to save. The refresh progress is hidden
            // whether or not a list arrived.
            if ("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                {
                    isCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio610121_PlaylistManager.getPlaylist();
                if (p != null)
                {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // Only the ERROR action passes this pair of tests. The STATUS extra is turned into a
            // PlaylistStatus with valueOf, and only ERROR_EXPANDING needs action.
            if (!"com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This receives playback broadcasts from the audio service. Anything that arrives while the
     * service is not playing this activity's playlist is ignored, so another screen's playback
     * cannot change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // Received broadcast for some other playlist
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws on
                // null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // While preparing, the service's title is shown, the pause button appears, and
                    // the progress starts at 0:00 without blinking.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // On stop, the progress is reset and the title cleared, unless the title
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which restarts the once-a-second
                        // progressRunnable that stops itself on pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so that the highlighted track and its
                // state follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra defaults to 0, which resets the bar and time when it
                    // is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // replaced by "" when the service is stopped and the title is not no_track.
                // Example: a late "Song A" after a stop clears the title instead of showing Song
                // A.
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }

                setTrackTitle(trackTitle);
                return;
            }

            // Only ERROR shows its message as the title, and TRACK_CHANGED has no effect.
            if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * This expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu replays.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady  = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * This collapses the action view and clears the deferred flag, so a menu built later does not
     * show stale progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // Remember where we are in the list
                saveScrollState();

                // Expand the playlist
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio610121");
                processed = true;
                break;

            // The repeat entries only count as handled when a playlist exists. Without one, they
            // fall through to the base class.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;

            case R.id.share:
                String text = "";
                String channelText;

                // This prefers the service's now-playing text when it holds a track, skipping the
                // no_track text, and appends the stream uri for stream items. Without a service
                // track, it uses the playlist's current item. If the text is still empty, it falls
                // back to the activity title.
                if (audioService != null && audioService.hasTrack()) {
                    channelText = audioService.getNowPlayingText();
                    if (channelText != null && channelText.length() > 0 && !channelText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, channelText);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.hasStreamLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playing.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, selectedIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                processed = true;
                break;

            // The shuffle entries set the mode but report false, so the base class also receives
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position builds an empty menu. Every entry is added with the position as its
        // item id, which onContextItemSelected reads back as the track index.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
        {
            return;
        }

        AudioItem track = currentPlaylist.getItem(position);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);

            // Add "Track info" menu item
            menu.add(TRACKINFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that hasPhone treats as phones.
        // Notification and alarm depend only on their own flags.
        if (ringtoneEnabled && hasPhone())
        {
            // Add "Ringtone" menu item
            menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            // Add "Notification" menu item
            menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            // Add "Alarm" menu item
            menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This is looked up in refreshPlaybackUi and dropped in onStop, so a stale view from before a
     * stop is never updated.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * This is nulled in playTrack and onStop so that setTrackTitle finds the view again.
     * refreshPlaybackUi treats null as "title may be replaced".
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This is the index passed to ActivityTitles.getTitle for fallback share text. It is -1 unless
     * set elsewhere.
     */
    int selectedIndex = -1;
    /**
     * These hold the sound type and track waiting on a permission grant, with -1 meaning none.
     * Every completion or refusal path resets both.
     */
    private int permissionType = -1;
    private int permissionIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set on connection and cleared on disconnection or unbind. bindPending stops
     * onStart from binding a second time before the first connection arrives, and onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * This is set only by audioConnection and cleared only in onDestroy. Every use checks it for
     * null.
     */
    private AudioService audioService;
    /**
     * This is set only by cacheConnection. When it is null, the activity reaches the cache by
     * starting AudioCacheService with intents instead.
     */
    private AudioCacheService cacheService;
    private boolean blinkVisible = false;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * This is the track requested through the launch extra, with -1 meaning none. refreshList or
     * onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The binder exposes the service through its reference field. A null result leaves
            // audioService null, and every step below checks for that.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).reference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // The two sides settle on one playlist. If the service holds a non-empty list that is
            // the same playlist, the activity adopts the service's object, so index and state are
            // shared. If the service list is null or empty, it receives the activity's list. A
            // different non-empty list in the service is left alone.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0)
                {
                    if (currentPlaylist.isSamePlaylist(p))
                    {
                        currentPlaylist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A launch request plays its track now that the service exists, and the request is
                // cleared so it runs once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // Once connected, the cache service is pointed at its cache file and loads the
            // playlist cache file named after this activity.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).reference.get();
            cacheBound = true;

            cacheService.setCacheFile("audio_cache.dat");
            cacheService.loadPlaylistCache("Audio610121_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This updates the seek bar and current time from the service, and reposts itself every 1000
     * ms only while the service is playing, so it ends on its own at pause or stop. A position of
     * -1 shows 0:00, and SeekBar clamps the negative progress to 0.
     */
    private Runnable progressRunnable = new Runnable()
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
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * This is false whenever the service or the activity's playlist is null.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * This redraws all playback controls from the service. It does nothing when the layout has no
     * seek bar. If the service plays this playlist, it enables seeking, sets the maximum, position
     * and times, and starts the progress loop. Otherwise it shows an idle state: disabled bar,
     * 0:00 times, the no_track title and no blinking.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no cached view, no status yet, or
                    // the no_track text. This keeps a broadcast title or an error message from
                    // being overwritten on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 from the service shows as 0:00.
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing. The time
                        // label follows the finger in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is handed to the manager through its static setter before the SAVE intent starts.
     * The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylistFile()
    {
        // Start the playlist manager service to save the playlist
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.action.SAVE", null, this, Audio610121_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio610121_PlaylistManager.setPlaylist(currentPlaylist);

        startService(intent);
    }

    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity, so only that exact object counts as "no
        // info". Example: item title "Radio" with song title "Tune" gives "Radio", two line
        // separators, then "Tune". The status text is five lines: online or offline, current
        // listeners with the limit, peak listeners, maximum listeners and bitrate.
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");

            infoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
            shoutcastText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, trackInfo.listeners, trackInfo.listenerLimit) + separator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            infoTitle = item.title;
            shoutcastText = "";
        }
        // For streams, artist, album and year are cleared and the source is set to null, so the
        // dialog hides those rows and heads the last row as the description.
        infoComment = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        infoSource = null;
    }

    /**
     * This clears the task and pending item at once, so a state save during the gap restarts no
     * lookup. The UI work is posted to the handler: it removes the progress dialog, fills the
     * fields, resets the scroll, marks the info as showing and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, trackInfo);

                    trackInfoScrollY = 0;
                    showingInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * This is false without a cache service or with a null or empty name. Otherwise it checks that
     * a file exists at the cache's path for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * This hands a freshly loaded list to the service while keeping the playing track selected. If
     * the service's list does not match and is a different playlist, it returns without touching
     * the service. Otherwise the index is carried over, the service's state is copied, and the
     * list goes to the service with startPosition 0.
     */
    private void applyLoadedPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches((Object) currentPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // Keep the track that the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by its uri. Example: index -1 with a playing item at uri "x" tries
                    // indexOf(item), then indexOf("x").
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null)
                        {
                            index = playlist.indexOf(playing);
                            if (index == -1)
                            {
                                index = playlist.indexOf(playing.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void resetProgress()
    {
        // After onStop, seekBar is null, so it is looked up again before resetting.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlink()
    {
        // Blinking stops, and the time is forced visible, only once setCurrentTime has cached
        // currentTimeView.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * This is true for any non-null value that differs from lastErrorMessage. While that field is
     * null, every non-null uri differs.
     */
    private boolean differsFromLastHtml(String html)
    {
        return html != null && !html.equals(lastErrorMessage);
    }

    /**
     * These are managed dialogs: id 2 shows track info and id 3 is the indeterminate lookup
     * progress. Each is created once and then reused until removeDialog discards it, which is how
     * applyTrackInfoFields forces a fresh inflation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
                // The info view is kept in a field because onPrepareDialog fills its rows and
                // onSaveInstanceState reads its scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // This screen's line of the year holds the genre.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item. It
                // does so only when a task exists, so a lookup that has already ended is not
                // touched.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional row, made of a heading, a divider line and a text, is shown only when
            // its text is non-empty. An empty title falls back to track_has_no_title.
            case 2:
                // The rows are filled only while showingInfo is true. It is reset by the
                // dialog's button and cancel listeners.
                if (showingInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(infoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(infoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(infoComment);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    // The callback files put the track's source on this line, a stream its description.
                    ((TextView) v).setText(infoSource != null ? R.string.track_info_source : R.string.track_info_description);
                    line = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the text has been laid
                            // out. Otherwise scrolling an unmeasured view would not reach the
                            // saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // This chooses how to fetch info for the pending item. A live stream whose uri differs
            // from lastErrorMessage is queried over the network, and any other stream shows empty
            // info. An asset is read from the APK, and anything else is fetched by uri.
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its uri differs from lastErrorMessage.
                        // Otherwise empty info is shown at once without a network call.
                        if (differsFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio610121$TrackInfoDownloadListener(this, item));
                            trackTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    // Is an asset or a URL
                    pendingTrackItem = item;
                    TrackInfoListener listener = new Audio610121$TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        // A local asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackTask = task;

                        try {
                            String path = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Worked example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            // A null or empty folder uses the uri alone, as does a playlist that
                            // has not arrived yet.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            // openFd throws IOException when the path names no readable asset. The
                            // state is then cleared and a fallback runnable is posted instead.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio610121$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        return;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackTask = task;
                    task.execute(new String[] {item.uri});
                    return;
                }

                // With no pending item, for example when a recreated dialog 3 is prepared after
                // its lookup ended, the error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio610121$TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * statusText is recorded even when no title view exists, so later comparisons and the saved
     * state still see the latest text.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(final String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(final String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A single Toast is reused, so quick repeated messages replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the system write-settings screen, the grant is read from canWriteSettings
        // rather than from resultCode. The stored type and track are then resumed or discarded.
        if (requestCode == REQUEST_SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionType != -1 && permissionIndex != -1)
                {
                    setTypeWithPermission(permissionType, permissionIndex);
                }
            }
            else
            {
                // Cancel the attempt to set the ringtone
                permissionType = -1;
                permissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This remembers the sound type and track, then explains the need in a confirm dialog. OK
     * opens the system write-settings screen for this package with REQUEST_SETTINGS_CODE, and the
     * other button or a cancel clears the pair.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        permissionType = type;
        permissionIndex = trackIndex;

        String permissionMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionMessage,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, REQUEST_SETTINGS_CODE);
                                break;
                            default:
                                // Stop it
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so callers must switch on which to tell OK from
     * cancel.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * This code is kept apart from the menu group values 1 to 3, which serve as runtime-permission
     * request codes.
     */
    private static final int REQUEST_SETTINGS_CODE = 50;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing only counts when the service is on this playlist. Exactly one of play and pause
        // is visible at any time.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        // Play button is hidden while playing and visible otherwise
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Pause button is visible while playing and hidden otherwise
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Load the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is started at most once until onStop resets the flags. It uses the START action
        // with player type 0, and the result arrives in audioConnection.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so they hear only broadcasts sent
        // inside this app's process. Each is registered once and unregistered in onStop.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio610121.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually the service has not connected yet, so this shows the idle state until
        // onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio610121 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = owner.currentPlaylist;
            boolean updated = false;

            if (playlist != null && owner.cacheService != null)
            {
                // These two network checks are taken once, before the loop, and used for every
                // item.
                boolean networkAvailable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.canDownload();

                if (owner.audioService != null)
                {
                    boolean isCurrentPlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlaying = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // For an item other than the service's current one, nowPlaying is
                            // AudioItem.empty(), so isSameAs is expected to be false for every
                            // row.
                            boolean isPlaying = item.isSameAs(nowPlaying);
                            if (owner.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A cached entry stays cached only with the network up and its
                                    // file present. Example: network down leads to setCached false
                                    // and updated true. A DOWNLOADED entry that is not cached
                                    // becomes cached under the same test, and otherwise its state
                                    // falls back to NONE.
                                    if (!(networkAvailable && owner.cachedFileExists(cacheItem.fileName)))
                                    {
                                        owner.cacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (networkAvailable && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when downloads are allowed. A
                                // PLAYING or STREAMING entry that is no longer the service's
                                // current item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlaying))
                                {
                                    // This item is no longer playing
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The playing item takes STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. In any other service state, its entry
                            // is left unchanged.
                            if (isCurrentPlaylist && isPlaying)
                            {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setState(uri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached and downloaded reconciliation runs.
                    // Entries that need no change skip the updated flag.
                    int size = owner.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (networkAvailable && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    owner.cacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (networkAvailable && owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.currentPlaylist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio610121_PlaylistManager.isBusy(this))
        {
            savePlaylistFile();
        }

        // The cache task is cancelled, the service unbound and every receiver unregistered, so no
        // callback reaches this activity while it is stopped. The cached views are dropped so they
        // are looked up again on return.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. The manager's status EXPANDED
        // expands again, SAVED reloads the file with the one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio610121_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground, which is what
        // restoreScrollPosition reads back.
        saveScrollState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup runs. Its presence makes onCreate treat
        // the restart as restoring track info.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(BUNDLE_GETTING_TRACKINFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastErrorMessage);
        outState.putBoolean(BUNDLE_SHOWING_TRACKINFO, showingInfo);

        // The scroll offset is taken from the live dialog view only while the info is showing.
        // Otherwise the last known value is saved.
        if (showingInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(BUNDLE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACKINFO_TITLE, infoTitle);
        outState.putString(BUNDLE_TRACKINFO_ALBUM, infoAlbum);
        outState.putString(BUNDLE_TRACKINFO_ARTIST, infoArtist);
        outState.putString(BUNDLE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACKINFO_SHOUTCAST, infoComment);
        outState.putString(BUNDLE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putSerializable(BUNDLE_TRACKINFO_SOURCE, infoSource);

        outState.putBoolean(BUNDLE_STATE_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type's menu group, and a grant applies the stored track
        // with the matching RingtoneManager type. The pending pair is cleared afterwards on every
        // path, the base-class path included.
        switch (requestCode)
        {
            case RINGTONE_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionType = -1;
        permissionIndex = -1;
    }

    // The permission request code is the context menu group of the chosen sound type
    private void setTypeWithPermission(int requestCode, int trackIndex)
    {
        permissionType = requestCode;
        permissionIndex = trackIndex;

        // Without the storage permission, the code either explains the need first or requests the
        // permission directly, then returns. onRequestPermissionsResult finishes the job under the
        // same request code.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Get external storage permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio610121.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                        break;
                                    default:
                                        // Stop it
                                        permissionType = -1;
                                        permissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionType = -1;
                                permissionIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // With the permission already held, the sound is set at once and the pending pair is
        // cleared.
        switch (requestCode)
        {
            case RINGTONE_MENU_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_MENU_GROUP:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clear it
        permissionType = -1;
        permissionIndex = -1;
    }

    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a phone is present when the type is a ringtone.
     * Each failure shows its own toast. Passing all of them starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageWritable())
        {
            if (currentPlaylist != null)
            {
                AudioItem track = null;
                if (currentPlaylist.isValidIndex(trackIndex))
                {
                    track = currentPlaylist.getItem(trackIndex);
                }

                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // Can't set a ringtone to be a live stream
                        CharSequence warning = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean hasPhone = hasPhone();
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // Can't set a ringtone on a device that doesn't have a phone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(serviceIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE
        // counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Any running lookup is cancelled and its item forgotten. The service reference is dropped
        // and blinking stopped before the base class tears the activity down.
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Play gives the service this playlist and starts it at the playlist's current
                // index, or at 0 when there is no playlist. It does nothing until the service is
                // connected.
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(i);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio610121");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next are sent to the service when it plays this list. Otherwise
                // they only move the local selection and redraw the rows, and with no playlist
                // they show a toast.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step shows its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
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
    }

    // The steps the track-info callback files (Audio610121$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows the info found for the item (see showTrackInfo). */
    static void showTrackInfo(Audio610121 owner, AudioItem item, TrackInfo2 info)
    {
        // This routes through the instance method, so the fields are filled and the dialog shown
        // on the handler's thread rather than the caller's.
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio610121 owner)
    {
        // The task is only forgotten, not cancelled, so dialog 3's cancel listener afterwards
        // finds nothing to cancel.
        owner.trackTask = null;
        owner.pendingTrackItem = null;
    }

    /**
     * Hands the genre and the item's kind to the year and description lines and drops an info
     * dialog built for earlier fields, so showDialog builds it from the new ones.
     */
    static void applyTrackInfoFields(Audio610121 owner)
    {
        // infoSource must be set before this call, because a null source throws
        // NullPointerException on its token. Removing dialog 2 makes onCreateDialog inflate a
        // fresh view, including the genre heading on the year line.
        owner.trackInfoYear = owner.infoGenre;
        owner.trackInfoDescription = owner.infoSource.token;
        owner.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio610121 owner)
    {
        owner.trackInfoScrollY = 0;
    }
}
