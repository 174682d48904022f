/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads for it through
 * two bound services. AudioService handles playback and AudioCacheService handles downloads. When
 * the track resource arrays hold expandable track types, the list comes from the playlist manager
 * service, which loads, expands and saves it and reports back through local broadcasts. Otherwise
 * the list is built straight from the resource arrays. onStart binds both services and registers
 * four local receivers, and onStop undoes all of it, saving the playlist first if no save or
 * expansion is already running. The playlist field is shared with the playback service: when both
 * lists are the same the activity adopts the service's instance. Context menu items carry the
 * action in the group id and the track position in the item id. Track details use dialog 3
 * (progress while a fetch task runs) and then dialog 2 (the filled-in fields).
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Besides being the list screen, the activity serves as the view click listener, as the adapter's
 * item-click and context-menu callback target, and as its ad listener. It passes itself in these
 * roles to PlaylistAdapter2 when refreshList first creates the adapter.
 */
@SuppressWarnings("Convert2Lambda")
public class Podcast_1626919725_8c934a2a4f extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Used as the label of every Analytics.logEvent call here, for both "Play" and "Refresh"
     * events.
     */
    private static final String PLAYER_ID = "Podcast_1626919725_8c934a2a4f";
    /**
     * Stored in each playlist built here as its detailActivity, both for the resource-built list
     * and for the list handed to the manager before an expansion.
     */
    private static final String DETAIL_ACTIVITY = "com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f_Episode";
    /**
     * Passed to themeHelper.isReachable to decide whether the parent screen is reachable from this
     * one.
     */
    private static final String TECHNOLOGY = "material";
    /**
     * Name of the file the playlist manager is told to load, save and expand into. It is also used
     * by the load PendingIntent embedded in play intents.
     */
    private static final String PLAYLIST_FILE = "Podcast_1626919725_8c934a2a4f_playlist.json";
    /**
     * Given as the name of every playlist this activity builds.
     */
    private static final String TAB_ID = "Podcast_1626919725_8c934a2a4f/podcast_playlist_146";
    /**
     * Second cache file merged into the cache service after "audio_cache.dat" is selected. A
     * LOADED broadcast naming either file triggers a cache resync.
     */
    private static final String CACHE_FILENAME = "Podcast_1626919725_8c934a2a4f_cache.dat";
    private static final String ACTIVITY_TYPE = "Podcast";
    /**
     * SharedPreferences file where setRepeatMode persists the chosen mode under the key
     * "REPEAT_MODE".
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.SoundBoardActivity";

    /**
     * Wraps the play intent as a service PendingIntent. With flags 0, Android hands back an
     * existing PendingIntent whose request code and intent match, and extras are not part of that
     * match. That is why the download-and-play caller passes a fresh IdGenerator value, so each
     * track keeps its own index and title.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int item, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, item, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY action for AudioService with the track index and player type 2. The playlist
     * id is added only when a playlist is given, and the title only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int item, String title) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", item);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);

        // The manager's action prefix travels with the intent so the receiving service can address
        // this playlist manager's actions.
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919725_8c934a2a4f_PlaylistManager.getActionPrefix());

        if ((title != null) && !title.isEmpty())
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);

        // Embeds a second PendingIntent which, when sent, starts the manager's load of
        // PLAYLIST_FILE. It gets its own IdGenerator request code so separate play intents do not
        // collapse onto one load PendingIntent.
        Intent loadPlaylistIntent = Podcast_1626919725_8c934a2a4f_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * True only in the read-write MEDIA_MOUNTED state. setAsRingtone refuses to continue and shows
     * a toast for any other state, including read-only mounts.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //region Properties
    private static String formatTime(int seekPosition) {
        // Used for both the periodic progress updater and POSITION_CHANGED broadcasts, so the seek
        // bar label stays in one format.
        return TimeFormatter.format(seekPosition);
    }

    private static String analyticsEventName() {
        // With ACTIVITY_TYPE "Podcast" this yields "podcast_event".
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919725_8c934a2a4f_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource rather than
        // being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker shared by every instance, keyed by TECHNOLOGY.
        return themeHelper.isReachable(this, TECHNOLOGY);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    //endregion

    //region Event handlers
    @Override
    protected void setContentView() {
        // Inflates the shared audio_main layout, which must contain the recycler, contentAdLayout,
        // track_title and time_current views looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so it applies to every instance. When false, populateContextMenu leaves out the
     * Download and Download-and-play entries but still offers the others.
     */
    private static boolean downloadMenuEnabled = true;
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
        /**
         * True when the track arrays contain expandable track types. It selects the manager-backed
         * path in onCreate, onRestart and onStop and is kept across recreation under
         * "PlaylistIsExpandable".
         */
        private boolean playlistExpandable;
        /**
         * Asks for track 0 to be played once the service is connected and the list is ready.
         * onCreate clears it, and playTrackAt paths reset it after use.
         */
        private boolean autoPlayPending;
        /**
         * Set in onRetainCustomNonConfigurationInstance and cleared at the next onPause.
         */
        private boolean configChanging;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        private MenuItem refreshItem;
        /**
         * Records that a refresh spinner was wanted while no refresh menu item existed yet.
         * onCreateOptionsMenu starts the spinner once the item is found, and the flag survives
         * recreation.
         */
        private boolean refreshSpinning;
        /**
         * Whether the options menu keeps its refresh item. Only lists with expandable tracks need
         * one.
         */
        private boolean needRefreshAction;
    boolean showingTrackInfo;
        /**
         * Set before bindService and cleared in onStop, so a second onStart before the connection
         * arrives does not bind twice.
         */
        private boolean audioServiceBinding;
        private boolean audioServiceBound;
        /**
         * Null until audioServiceConnection reports the service and cleared in onDestroy. Every
         * use checks it first.
         */
        private AudioService audioService;
        /**
         * The list the adapter shows. It may be replaced by the service's own instance when both
         * describe the same list, or by the manager's list after a load or expansion.
         */
        private Playlist playlist;
        private AdLoader cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
        /**
         * Index passed to ShareTitles.get when no share text could be built from the current
         * track.
         */
        int pendingShareIndex = -1;
        /**
         * Ringtone group (1 ringtone, 2 notification, 3 alarm) waiting on a permission. Together
         * with pendingPermissionIndex it is reset to -1 once the request finishes or is declined.
         */
        private int pendingPermissionGroup = -1;
        private int pendingPermissionIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int defaultFlagsX = -536870913;
    private int defaultFlagsY = -536870913;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private LocalBroadcastManager localBroadcastManager;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation at creation, or -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once, either on service connection or in refreshList, whichever finds both the playlist and
     * the service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list view, restores saved fields, then picks how the playlist is obtained.
        // An expandable list is requested from the manager service, a plain list is built from
        // resources at once, and if the manager is already busy its result broadcast is awaited.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919725_8c934a2a4f_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Adapter changes do not resize the RecyclerView itself, so layout is not redone for
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needsRefresh = false;

        // Restore saved instance state, if any
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A track-info fetch that was running when the activity was torn down forces the
            // playlist load below to use a max age of 0.
            needsRefresh = (pendingItem != null);

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the last error text again in the title view; statusText is saved on every
            // onSaveInstanceState.
            if (statusText != null)
                showStatus(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on first creation, so recreating the activity after
        // rotation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the
        // PlaylistManagerReceiver registered in onStart picks up its result.
        boolean defaultPlaylist = !Podcast_1626919725_8c934a2a4f_PlaylistManager.isLoadingOrExpanding(this);

        if (defaultPlaylist) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast_1626919725_8c934a2a4f_track_types, R.array.Podcast_1626919725_8c934a2a4f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS.
                // It is replaced by 0 when track info was showing or being fetched.
                long maxAge = 1000 * 60 * 60 * 24;  // 1 day in milliseconds
                if (showingTrackInfo || needsRefresh)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built directly from four parallel resource arrays
                // (files, titles, descriptions, types). refreshList then installs the adapter
                // immediately, without any manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = TAB_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Podcast_1626919725_8c934a2a4f_track_files,
                                R.array.Podcast_1626919725_8c934a2a4f_track_titles,
                                R.array.Podcast_1626919725_8c934a2a4f_track_descriptions,
                                R.array.Podcast_1626919725_8c934a2a4f_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                // Shuffle, repeat and detail settings match those set in requestPlaylistExpand and
                // in the manager receiver, so a list looks the same however it was built.
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivity = DETAIL_ACTIVITY;
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only on first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast_1626919725_8c934a2a4f_track_types, R.array.Podcast_1626919725_8c934a2a4f_track_files);
                needRefreshAction = playlistExpandable;
            }
            // At this point no refresh menu item exists yet, so showRefreshSpinner only sets
            // refreshSpinning to true. onCreateOptionsMenu then expands the item when the menu is
            // built.
            if (Podcast_1626919725_8c934a2a4f_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Save initial rotation, to use to determine whether rotation actually occurred.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    public void onStart() {
        // Binds the playback service and the cache service and registers the four local receivers.
        // Each connect method does nothing when its receiver is already registered, and onStop
        // undoes all of them.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 2 is used for the bind intent. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // On the first start this binds the cache service; on later starts with the cache still
        // bound it reselects and reloads the cache files.
        checkCacheService();
        connectCacheReceiver();
        connectAudioReceiver();
        connectSetRingtoneReceiver();
        connectPlaylistManagerReceiver();
    }

    @Override
    public void onPause() {
        // The first fully visible row is stored so refreshList can scroll back to it after the
        // list is rebuilt.
        super.onPause();

        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // When returning from the stopped state, an expandable list is brought up to date
        // according to the manager's stored status. EXPANDED triggers a fresh expansion, SAVED a
        // load that accepts a copy up to one day old, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            // The ad refresh happens only for manager-backed lists, before the status is read.
            AdManager.refresh();
            PlaylistStatus status = Podcast_1626919725_8c934a2a4f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                requestPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);    // 1 day in milliseconds
        }
    }

    @Override
    public void onStop() {
        // Releases everything onStart acquired, in roughly reverse order. The playlist is saved
        // first so the manager has it before the services are unbound.
        super.onStop();

        // Saving is skipped when the list is not manager-backed or when the manager is already
        // saving or expanding. In the expanding case, requestPlaylistExpand asks for the expansion
        // to be saved.
        boolean playlistSaved = !playlistExpandable || Podcast_1626919725_8c934a2a4f_PlaylistManager.isSavingOrExpanding(this);

        if (!playlistSaved)
            savePlaylist();

        // Cancelling interrupts the cache sync loop, whose isCancelled checks stop it early, and
        // prevents onPostExecute from touching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again. audioService itself is
        // kept until onDestroy.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Detaches the adapter's ad loader while the screen is not visible.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setAdLoader(null);

        // Released before unbinding so the cache service still has this activity's reference
        // available when it is told to let go.
        AudioCacheService.release(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        disconnectCacheReceiver();
        disconnectAudioReceiver();
        disconnectSetRingtoneReceiver();
        disconnectPlaylistManagerReceiver();

        // Nulling these views makes showStatus and the progress updater look them up afresh.
        // progressUpdater stops rescheduling itself once seekBar is null.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // An in-flight track info task is cancelled so its listener does not post results to a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar or removed from the menu. The refresh item is
        // kept only for lists that can be expanded, and refreshItem is set so the spinner helpers
        // can reach it.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed, such as one during an
            // expansion that began in onCreate.
            if (refreshSpinning)
                showRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the base class, with true as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The "go to current track" entry is shown only when the service is playing from this same
        // list and the list has a current index. supportInvalidateOptionsMenu is called after
        // service connection and playlist changes so this is re-evaluated.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean hasItem = false;

            if ((playlist != null) && (audioService != null)) {
                boolean ours = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                hasItem = ours && (currentIndex != -1);
            }

            item.setVisible(hasItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions that open a screen only set intent, which is started once after the switch.
        // handled turns false for unknown ids and for repeat choices with no playlist, so the base
        // class gets those.
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // Scroll position is stored before expanding so refreshList can return to the same
                // row when the expanded list arrives.
                saveScrollPosition();
                requestPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE, "Refresh", PLAYER_ID);
                break;
            case R.id.share: {
                String message = "";

                // The share text prefers the service's now-playing text (unless it is the no_track
                // placeholder) followed by the current item's URL. If the service has nothing
                // playing, it uses describeTrack on this list's current item. For example, the
                // title "Ep 5" with URL u gives listening_to("Ep 5") + " " + u.
                if ((audioService != null) && audioService.hasNowPlaying()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0)
                            message = message + " ";
                        message += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }

                // Falls back to a generic title from ShareTitles when neither source produced
                // text.
                if (message.length() == 0) {
                    int index = pendingShareIndex;
                    String title = ShareTitles.get(this, index);
                    message = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track: {
                if ((playlist != null) && (audioService != null)) {
                    // Check to see whether we're the playlist that's playing.
                    boolean ours = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (ours && (index != -1)) {
                        // Start DetailActivity for the playing track
                        intent = new Intent(this, Podcast_1626919725_8c934a2a4f_Episode.class);
                        // CLEAR_TOP reuses an existing episode screen in the back stack instead of
                        // stacking another on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The playlist is published through the manager's static setter before the
                        // episode screen starts.
                        Podcast_1626919725_8c934a2a4f_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent == null)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Repeat choices need a playlist to set the mode on; with none, the item is passed on
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            // Shuffle can be changed without a playlist; setShuffleMode then updates only the
            // service's list.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }

        if (intent != null)
            startActivity(intent);

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back, so both must change together. The "LastBad7Html"
        // key name is used as it stands in both places.
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is running. On restore, its presence
        // makes onCreate ask for a fresh playlist load (max age 0).
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is going away for a configuration change. The flag stays set
        // until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If settings can be written and a ringtone request is pending, the flow continues to the
        // storage permission check; otherwise the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionIndex != -1))
                        checkStoragePermissionAndSet(pendingPermissionGroup, pendingPermissionIndex);
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from checkStoragePermissionAndSet, which uses the context
        // menu group as the code, and map to ringtone, notification and alarm. A grant sets the
        // track recorded in pendingPermissionIndex; a denial does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingPermissionGroup = -1;
        pendingPermissionIndex = -1;
    }


    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same layout onCreate used, once the base class signals the
        // delayed load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    //endregion

    //region Context menu events
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action, both set by
        // populateContextMenu. Groups 1–3 set sounds, 4 shares, 6 fetches info, 11–13 download,
        // start-and-play or cancel, 14–19 control playback and the cache. An item id of -1 or an
        // unknown group goes to the base class.
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            handled = true;
            boolean logPlay = false;
            int position = itemId;
            AudioItem audioItem;
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    // Setting a sound first needs write-settings access, then storage permission.
                    // Each step records the group and position so the permission callbacks can
                    // resume with the same track.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Builds share text from the selected row rather than the playing one. A toast
                    // reports a missing item or playlist.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    String name = ShareTitles.get(this, pendingShareIndex);
                                    message = getString(R.string.listening_to, name);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Dialog 3's onPrepareDialog reads pendingItem to start the info
                            // fetch, so it must be set before showDialog.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        // Download and play the selected track
                        AudioItem selectedItem = playlist.getItem(position);

                        // Only remote, non-live tracks can be downloaded; other selections are
                        // ignored.
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps this track's play PendingIntent from
                            // matching an earlier one (see buildPlayPendingIntent).
                            int requestCode = IdGenerator.next();
                            PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent carrying the URL and autoplay extras starts
                                // it.
                                if (audioCacheService != null)
                                    audioCacheService.downloadWithOptions(selectedItem.url, false, true, autoPlayIntent);
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(downloadIntent);
                                }
                                logPlay = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        // Download the selected track
                        AudioItem selectedItem = playlist.getItem(position);

                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.url, false);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancel the download
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.url);
                    }
                    break;
                // Both "Stream" (14) and "Play" (15) go through playTrackAt, which resumes from
                // the cache service's saved position when there is one.
                case 14:
                case 15:
                    playTrackAt(position);
                    logPlay = true;
                    break;
                // Pause acts only when the service is on this list and the chosen row is its
                // current track. The service is marked active with player type 2 before the pause
                // intent is sent.
                case 16: {
                    boolean isOurList = false;
                    if (audioService != null && playlist != null) {
                        isOurList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    }
                    if (isOurList) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    boolean isOurList = false;
                    if (audioService != null && playlist != null) {
                        isOurList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    }
                    if (isOurList) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the current track, rewinding seeks the service to 0 and zeroes the cached
                // position. For any other track only the cached position is zeroed, so the next
                // playTrackAt passes SEEK_TO 0. The list is redrawn only when something changed.
                case 18: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        boolean isOurList = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isOurList) {
                            // rewind
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setPosition(playlist.getUrl(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or by starting the cache
                // service with a DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        // Delete the cached file, if any
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Download-and-play and the play items log a "Play" event. The other actions are not
            // logged.
            if (logPlay) {
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TYPE, "Play", PLAYER_ID);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Builds the menu whose group ids onContextItemSelected decodes. Apart from Share, entries
        // appear only while the cache service is bound. The first branch covers remote,
        // downloadable tracks without a cached file; the else branch covers local, stream-only or
        // already cached tracks.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (audioItem != null && audioItem.isRemote() && !audioItem.isStreamOnly() && !audioCacheService.hasCachedFile(audioItem.url)) {
                    if (downloadMenuEnabled) {
                        String audioUrl = audioItem.url;
                        boolean doAdd = false;
                        if (audioCacheService != null) {
                            // Download is offered only when the track is not QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. Download-and-play is additionally left out
                            // while STREAMING; for example a STREAMING track shows only
                            // "Download".
                            CacheItem.CacheState status = audioCacheService.getStatus(audioUrl);
                            doAdd = (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
                        }
                        if (doAdd) {
                            if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    String audioUrl = audioItem.url;
                    // Cancel appears only while the download is running.
                    boolean doAdd = audioCacheService != null && audioCacheService.getStatus(audioUrl) == CacheItem.CacheState.DOWNLOADING;
                    if (doAdd) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    doAdd = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(audioUrl);
                        // Stream is offered when the track is not already streaming, playing,
                        // downloading or downloaded.
                        doAdd = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                    }
                    if (doAdd) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind act on the service, so they apply only to the
                    // service's current track in this list. Rewind there requires a service
                    // position above 0.
                    boolean isOurList = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isOurList && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isOurList && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(audioItem.url) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isOurList = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the player state stored on the playlist, which
                    // setSharedPlaylist copies from the service. Play is hidden only while this
                    // exact track is Playing; Pause shows for Playing or Preparing; Stop shows
                    // unless Stopped.
                    AudioService.PlaybackState playbackState = playlist.playerState;
                    if (!isOurList || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isOurList) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(audioItem.url) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached file exists for the URL.
                    if (audioItem != null && audioCacheService.hasCachedFile(audioItem.url)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row whenever sharing is enabled, even without the cache
            // service.
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info. Its view is kept in infoView because onPrepareDialog
        // fills it and onSaveInstanceState reads its scroll offset. Dialog 3 is an indeterminate
        // progress dialog shown while the info task runs.
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened or saved as showing after recreation.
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
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and runs onPrepareDialog
                        // again. When no task is running, the cancel leaves it alone.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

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

        // For dialog 2, each of the title, artist, album, year, stream and description sections is
        // shown with its heading and divider only when its text is non-empty, and hidden (GONE)
        // otherwise. setTrackInfo sets artist, album and year to "", so those sections stay hidden
        // for info coming from it.
        if (id == 2) {
            if (showingTrackInfo && (infoView != null)) {
                TextView title = (TextView)infoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText(((infoTitle != null) && (infoTitle.length() > 0)) ? infoTitle : getString(R.string.track_has_no_title));

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView value = (TextView)infoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(infoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                value = (TextView)infoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(infoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                value = (TextView)infoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(infoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                value = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(infoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                value = (TextView)infoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(infoDescription);
                        value.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its content. Only the description section
                        // triggers it.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For dialog 3, the pending item decides the kind of fetch. A live stream is queried
            // only when its URL differs from lastBadHtml; otherwise empty info is shown at once.
            // An asset is read through an AssetFileDescriptor, and any other track through a
            // remote info task.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;

                        // The listener classes receive the activity and the item and report back
                        // through the package-level helpers further down.
                        final StreamInfoTask.Listener listener = new Podcast_1626919725_8c934a2a4f$TrackInfoDownloadListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    final TrackInfoListener listener = new Podcast_1626919725_8c934a2a4f$TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            // Assets live under the playlist's folder when it has one; for example
                            // folder "audio" and URL "ep1.mp3" open "audio/ep1.mp3".
                            String filename = item.url;
                            String playlistFolder = playlist.folder;
                            if ((playlistFolder != null) && !"".equals(playlistFolder))
                                filename = playlistFolder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // fallback runnable is posted, so the progress dialog is not left
                            // waiting on a task that never ran.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Podcast_1626919725_8c934a2a4f$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is closed on the next loop pass and a
                // toast says so.
                if (handler != null) {
                    handler.post(new Podcast_1626919725_8c934a2a4f$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the `which` argument.
        // Dismissing with back calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    //endregion

    //region Private methods
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Settings.System.canWrite exists only from API 23 (M), so the call is behind the SDK
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return true;
    }

    // The shuffle mode is fixed to sequential; the fallbacks are never reached.
    private Playlist.ShuffleMode currentShuffleMode() {
        // Returns SEQUENTIAL; every playlist built or adopted here takes its shuffle mode from
        // this.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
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

    private void loadPlaylist(final long maxAge) {
        // Sends a LOAD request for PLAYLIST_FILE with the given max age. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
        // NOT_LOADED leads to an expansion request.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.action.LOAD", null, this, Podcast_1626919725_8c934a2a4f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Set by cacheServiceConnection and cleared in onStop. Every caller checks it for null and
     * falls back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Last error text shown in the title view; saved and restored with the instance state.
     */
    private String statusText;
    private View infoView;
    /**
     * Scroll offset of the info dialog, applied in onPrepareDialog and reset to 0 for each newly
     * shown track.
     */
    int infoScrollY;
    /**
     * The info fields are package-private; setTrackInfo writes them, and onPrepareDialog and
     * onSaveInstanceState read them.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, date) url" from the fields that are present, with each
        // part separated by ", " and the parentheses left out when none is present. For example,
        // title "Ep 1", artist "Ann", album "Show" and no date give "Ep 1 (Ann, Show) " followed
        // by the URL. Without a title only the URL is used; a null item gives an empty body. The
        // result is always wrapped in the listening_to string.
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasDate)
                            details = details + ", " + formatTrackDate(date);
                    } else if (!hasAlbum) {
                        if (hasDate)
                            details = details + formatTrackDate(date);
                    } else {
                        details = details + album;
                        if (hasDate)
                            details = details + ", " + formatTrackDate(date);
                    }
                    title = details + ")";
                }
                message = ((title.length() > 0) ? title + " " : title) + item.url;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                    message = item.url;
            }
        }
        return getString(R.string.listening_to, message);
    }

    private String formatTrackDate(String date) {
        // Parses the item's date text with DateParser and formats it as an abbreviated date
        // without time. The parse result is used directly.
        Date parsed = DateParser.parse(date);
        return DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    private void checkStoragePermissionAndSet(int group, int index) {
        // Records the request first, because the permission callbacks resume from these fields. If
        // storage access is missing, either a rationale dialog or a direct request follows, and
        // onRequestPermissionsResult continues. If it is granted, the sound is set immediately and
        // the pending fields are cleared.
        pendingPermissionGroup = group;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1626919725_8c934a2a4f.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionGroup);
                                        break;
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }

        switch (group) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionIndex = -1;
    }

    private void requestWriteSettingsPermission(int group, int index) {
        // Records the request, then offers to open the system write-settings screen for this app's
        // package with request code 50. onActivityResult resumes from there. Declining or
        // cancelling clears the pending request.
        pendingPermissionGroup = group;
        pendingPermissionIndex = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch state is cleared right away so a late cancel of the progress dialog finds no
        // task. The UI work is posted to the main looper because this can be called from task
        // callbacks.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info fields are filled and dialog
                    // 2 is shown, so the two dialogs never overlap.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    void showTrackInfo(AudioItem item, StreamTrackInfo info) {
        // Passes stream results to the private overload; the cast requires each StreamTrackInfo
        // passed here to also be a TrackInfo2.
        showTrackInfo(item, (TrackInfo2) info);
    }

    // Clears the fetch state, so a later cancel of the progress dialog does nothing.
    static void resetTrackInfo(Podcast_1626919725_8c934a2a4f activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    static void refreshTrackInfoViews(Podcast_1626919725_8c934a2a4f activity) {
        activity.removeDialog(2);
    }

    // New info starts at the top of the info dialog.
    static void notifyTrackInfoChanged(Podcast_1626919725_8c934a2a4f activity) {
        activity.infoScrollY = 0;
    }

    private boolean isFileCached(AudioCacheService audioCacheService, String path) {
        // True only when the cache service is bound, the path is non-empty, and a file exists at
        // the location the cache service maps that path to.
        boolean result = false;
        if (audioCacheService != null) {
            if ((path != null) && (path.length() > 0)) {
                File file = new File(audioCacheService.getFilePath(path));
                result = file.exists();
            }
        }
        return result;
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL other than lastBadHtml; a null URL counts as not new.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String modeMessage) {
        // Applies the mode to the service and to this list, then persists its enum name. commit
        // writes synchronously, so the preference is stored before the toast appears.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((modeMessage != null) && (modeMessage.length() > 0)) {
            if ((modeMessage != null) && (modeMessage.length() > 0)) {
                // A single Toast is reused, so quick repeated taps replace the message instead of
                // queuing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(modeMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty modeMessage changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeMessage) {
        // For example, switching to SHUFFLE with a service playing a different list object
        // shuffles both; the service list is skipped when it is the same instance as this one, so
        // it is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (modeMessage != null && modeMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(modeMessage);
                toast.show();
            }
        }
    }

    private void showStatus(String text) {
        // statusText is stored even when the view cannot be found, so the text can still be
        // restored after recreation.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void disconnectSetRingtoneReceiver() {
        // Must mirror connectSetRingtoneReceiver; the null check makes a second call harmless.
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
    }

    private void connectSetRingtoneReceiver() {
        // Listens in-process for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
    }

    private void setSharedPlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service. If the service's list differs from the current
        // field and is not the same list as the new one, the method returns without replacing it.
        // Otherwise the new list adopts the service's current track and player state before being
        // set on the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.verify();

                // Callers here pass the playlist field itself, so in practice this compares the
                // service's list with the new list.
                if (!sharedPlaylist.matches((Object)playlist)) {
                    if (!sharedPlaylist.isSameAs(newPlaylist))
                        return;

                    // Make sure the track the service is on is selected; fall back to matching by URL.
                    int selected = sharedPlaylist.getCurrentIndex();
                    // If the service's index no longer points at the item it is playing, the item
                    // is looked up in the new list, first as an item and then by URL. For example,
                    // an episode playing at index 3 that now sits at 4 yields 4. An index not
                    // valid in the new list leaves the new list's selection unchanged.
                    if ((selected == -1) || !AudioItem.areSame(sharedPlaylist.getItem(selected), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selected = newPlaylist.indexOf(item);
                            if (selected == -1) {
                                selected = newPlaylist.indexOf(item.url);
                            }
                        } else
                            selected = -1;
                    }
                    if (newPlaylist.isValidIndex(selected))
                        newPlaylist.setCurrentIndex(selected);
                }
                // The new list carries the service's player state, which populateContextMenu reads
                // for Play, Pause and Stop.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrackAt(int index) {
        // Marks the row current, then plays it only when the adapter has that row and the service
        // is bound; otherwise only the index changes.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

            // A saved position of 0 or more is passed as SEEK_TO, so playback resumes there; after
            // a rewind it is 0. When the cache has no position (a negative value) the extra is
            // left out.
            if (audioCacheService != null) {
                int position = audioCacheService.getPosition(audioItem.url);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Forces the title view to be looked up again on the next status update.
            titleView = null;

            // If the service is not bound yet, the play intent doubles as the bind intent, and the
            // connection then adopts or pushes the playlist.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastInfo;
        // For real stream info the title becomes the track title, a blank line, then the stream's
        // title, and a five-line block of status, listeners, peak, maximum and bitrate is built. A
        // non-zero status is reported as online. Empty or null info keeps the plain title and no
        // block.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            infoTitle = (info.getTitle().length() > 0) ? (item.title + newline + newline + info.getTitle()) : item.title;
            shoutcastInfo =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            shoutcastInfo = "";
        }
        infoShoutcast = shoutcastInfo;

        // Artist, album and year are always cleared, so onPrepareDialog hides those sections; the
        // description comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Checks in order that storage is mounted, that a playlist and a valid item exist, and
        // that the item is not a live stream. Each failure shows its own toast. It then starts
        // SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int typeId;
        // Accepts only the three RingtoneManager types and throws for anything else. Every caller
        // here passes one of them, mapped from groups 1–3.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }

        return getString(typeId);
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's list is the same as this one, whether or not it is actually
        // playing.
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void showRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists. Otherwise it records the
        // wish in refreshSpinning: with refreshItem null, canStart is false and refreshSpinning
        // becomes true, and onCreateOptionsMenu starts the spinner later.
        boolean canStart;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            canStart = true;
        } else
            canStart = false;
        refreshSpinning = !canStart;
    }

    private void hideRefreshSpinner() {
        // Also clears refreshSpinning, so a menu created after this will not start a spinner.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection: if the service already holds a non-empty list that is the same as this
        // one, the activity adopts the service's instance so both work on one object. If the
        // service's list is empty or missing, the service receives this list. A different
        // non-empty list is left alone. A cache sync and any pending autoplay follow.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.service.get();

            audioServiceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                if ((sharedPlaylist != null) && (sharedPlaylist.size() != 0)) {
                    if (playlist.isSameAs(sharedPlaylist)) {
                        playlist = sharedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sharedPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheSync();

                // The launch extra takes priority over autoPlayPending; both are consumed here so
                // refreshList does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Re-evaluates the "go to current track" item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    //endregion

    //region Runnables
    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache entries for every track in this list with what the network and file system
     * allow and with what the service is doing. It runs in the background and returns whether any
     * entry changed, so onPostExecute knows whether to redraw. The loop checks isCancelled on each
     * step, so onStop can stop it early.
     */
    final class CacheSyncTask extends AsyncTask {

        CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            final AudioCacheService audioCacheService = Podcast_1626919725_8c934a2a4f.this.audioCacheService;
            boolean itemChanged = false;   // assume no item changed

            if ((playlist != null) && (audioCacheService != null)) {
                boolean mayCache = NetworkState.isCachingAllowed();
                boolean mayDownload = NetworkState.isDownloadingAllowed();

                if (audioService != null) {
                    boolean isPlaylistShared = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, an empty item stands in as the current
                    // one, so no track here counts as current.
                    AudioItem currentItem = isPlaylistShared ? audioService.getCurrentItem() : AudioItem.empty();
                    int items = playlist.size();
                    AudioItem audioItem;
                    String filename;
                    boolean isCurrentItem;

                    for (int item = 0; (item < items) && !isCancelled(); ++item) {
                        audioItem = playlist.getItem(item);
                        if (audioItem != null) {
                            filename = audioItem.url;
                            isCurrentItem = audioItem.isSameAs(currentItem);

                            if (audioCacheService.isInCache(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                // A retained entry loses retention when caching is no longer
                                // allowed or its file is gone. A downloaded, unretained entry
                                // becomes retained if caching is allowed and the file exists, and
                                // is reset to NONE otherwise.
                                if (cacheItem.retained) {
                                    if (!(mayCache && isFileCached(audioCacheService, cacheItem.path))) {
                                        audioCacheService.setRetained(filename, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (mayCache && isFileCached(audioCacheService, cacheItem.path))
                                        audioCacheService.setRetained(filename, true);
                                    else
                                        audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    itemChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.status;

                                // Queued downloads are restarted when downloading is allowed.
                                // Entries still marked PLAYING or STREAMING for a track that is no
                                // longer current are set to STOPPED.
                                if (mayDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        audioCacheService.download(audioItem.url, false);
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistShared || !isCurrentItem)) {
                                    // This track was playing or streaming before, but is not playing or streaming now.
                                    audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. If the service is neither, the
                            // entry is left as is.
                            if (isPlaylistShared && isCurrentItem) {
                                // Keep currently playing track updated with playing,
                                // streaming, or paused status.
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused())
                                        continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(filename, state);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the retention rules above are applied;
                    // playback states are not touched.
                    int items = playlist.size();
                    AudioItem audioItem;
                    String filename;

                    for (int item = 0; (item < items) && !isCancelled(); ++item) {
                        audioItem = playlist.getItem(item);
                        if (audioItem != null) {
                            filename = audioItem.url;
                            if (audioCacheService.isInCache(filename)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(filename);
                                if (cacheItem.retained) {
                                    if (mayCache && isFileCached(audioCacheService, cacheItem.path))
                                        continue;
                                    audioCacheService.setRetained(filename, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (mayCache && isFileCached(audioCacheService, cacheItem.path))
                                        audioCacheService.setRetained(filename, true);
                                    else
                                        audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return itemChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a completed run that changed something, while the view
            // still exists.
            Boolean itemChanged = (Boolean)result;

            if (!isCancelled() && itemChanged && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    private void startCacheSync() {
        // Each call starts a new task and stores it in cacheTask, which onStop cancels.
        cacheTask = new CacheSyncTask();
        if (cacheTask != null)
            cacheTask.execute(new Void[0]);
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection, "audio_cache.dat" is selected and CACHE_FILENAME is merged into it. The
        // playback service is marked active if it is on this list, the adapter receives the cache
        // service, and a sync runs so row states match.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) serviceBinder.service.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);

            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setActive(true);

            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setAudioCacheService(audioCacheService);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnection the adapter's ad loader is detached and the cached AdLoader
            // dropped; audioCacheService itself is not cleared here.
            cacheBound = false;

            cacheSnapshot = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setAdLoader(null);
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; nothing happens until
     * that view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (timeBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void setCurrentTimeText(String message) {
        // Finds the time label lazily and caches it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time label from the service, then posts itself again one second
        // later through the seek bar while playback continues. A position of -1 shows "0:00". It
        // stops when the service stops playing or the seek bar is gone.
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                boolean enableProgress = audioService.isPlaying();
                if (enableProgress) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    //endregion

    //region Broadcast receivers
    private void disconnectCacheReceiver() {
        // Must mirror connectCacheReceiver; safe to call when nothing is registered.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
    }

    private void connectCacheReceiver() {
        // Listens in-process to the cache service's download, status, delete, load, cancel and
        // error broadcasts.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
    }

    private void disconnectAudioReceiver() {
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    }

    /**
     * Registered in onStart and removed in onStop; null whenever it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private void connectAudioReceiver() {
        // Listens in-process for the playback service's state, now-playing, position, track and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }

    private void disconnectPlaylistManagerReceiver() {
        // Must mirror connectPlaylistManagerReceiver.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void connectPlaylistManagerReceiver() {
        // Listens for the results of load, save and expand requests sent to the playlist manager,
        // and for its errors.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this list. A state change redraws the
     * rows, a position change moves the seek bar and time label, and an error message replaces the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nop
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Nop
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * A status change redraws the rows. A delete of a track in this list shows a toast. A LOADED
     * broadcast for either cache file resyncs and redraws. An error with a message is shown as a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (playlist != null)) {
                    playlist.indexOf(filename);
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0) && (playlist != null)) {
                    int index = playlist.indexOf(filename);
                    if (index != -1) {
                        Toast.makeText(Podcast_1626919725_8c934a2a4f.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen uses trigger a resync; loads of other
                    // cache files are ignored.
                    boolean needsRefresh = filename.equals("audio_cache.dat") ||
                            filename.equals(CACHE_FILENAME);
                    if (needsRefresh) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast_1626919725_8c934a2a4f.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A loaded or expanded list replaces the playlist field with repeat OFF and the current
     * shuffle mode, is handed to the service, and is shown in the adapter. Only a loaded list is
     * saved back here. NOT_LOADED asks for an expansion instead, and an expansion or its error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service with the
                // previous list; a service holding no list also counts.
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast_1626919725_8c934a2a4f_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setSharedPlaylist(playlist);

                    refreshList();

                    // The loaded list is sent back to the manager for saving; the expanded list is
                    // not, because the expand request sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast_1626919725_8c934a2a4f_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setSharedPlaylist(playlist);

                    refreshList();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (code != null) {
                    // The status extra must be the name of a PlaylistStatus constant, because
                    // valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus reason = PlaylistStatus.valueOf(code);
                    switch (reason) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //endregion

    //region UI Event listeners

    @Override
    public void onClick(View v) {
        // Play hands this list to the service and plays its current index, or 0 with no list. Prev
        // and Next go to the service when it is on this list; otherwise they move this list's own
        // index and redraw. The shuffle and repeat indicators toggle or cycle the mode with a
        // toast.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_TYPE, "Play", PLAYER_ID);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (((playlist != null) ? playlist.shuffleMode : currentShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle
                // starts from OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    //endregion

    //region Theming
    @Override
    protected void onToolbarSwatchReady(int vibrantDarkColor, int dominantColor) {
        // A value of -1 leaves the previous toolbar color in place.
        if (vibrantDarkColor != -1) {
            toolbarColor = vibrantDarkColor;
        }
    }

    //endregion

    @Override
    public void openEpisodeAt(int item) {
        // Negative indexes are ignored. The list is published through the manager before the
        // episode screen starts, and the launch waits for any interstitial via AdManager.
        if (item >= 0) {
            Intent intent = new Intent(this, Podcast_1626919725_8c934a2a4f_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", item);
            Podcast_1626919725_8c934a2a4f_PlaylistManager.setCurrentPlaylist(playlist);

            AdManager.runAfterInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    private void requestPlaylistExpand() {
        // Publishes an empty list carrying this screen's name and modes as the manager's current
        // playlist. It then asks the manager to expand the four track resource arrays into
        // PLAYLIST_FILE and save the result. The spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919725_8c934a2a4f_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = TAB_ID;
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailActivity = DETAIL_ACTIVITY;
        Podcast_1626919725_8c934a2a4f_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919725_8c934a2a4f_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919725_8c934a2a4f_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919725_8c934a2a4f_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919725_8c934a2a4f_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap in the new list and the cache service, if bound. The saved scroll row is
        // restored either way.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919725_8c934a2a4f));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setAudioCacheService(audioCacheService);
            }
        }

        restoreScrollPosition();

        // Autoplay starts only when the service is stopped, or paused on another list. For
        // example, with autoPlayTrack 2 and the service paused on this list, nothing plays, but
        // autoPlayTrack is still reset to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean ours = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ours)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean ours = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ours)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, along with the
        // list's player state and current index. It uses the activity's own preferences file.
        if (layoutManager != null) {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == RecyclerView.NO_POSITION)
                visible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Uses the same activity preferences as saveScrollPosition, defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int visible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(visible);
        }
    }

    private void savePlaylist() {
        // The list is published through the manager's static setter before the SAVE request, so
        // the service saves this instance.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f.PlaylistManager.action.SAVE", null, this, Podcast_1626919725_8c934a2a4f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast_1626919725_8c934a2a4f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void checkCacheService() {
        // On first use the cache service is started as well as bound, so it keeps running after
        // onStop unbinds. BIND_IMPORTANT raises its priority while bound. Later calls with the
        // service bound reselect and reload the cache files.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }
    }

    /**
     * The running info task, or null. It is cancelled by a cancel of the progress dialog or by
     * onDestroy, and cleared when results are shown.
     */
    private TrackInfoTask infoTask;
    /**
     * The track whose info is being fetched. It is parcelled into the saved state so a restart
     * forces a fresh playlist load.
     */
    private AudioItem pendingItem;
    /**
     * The last URL treated as having no stream info; live streams matching it skip the fetch. It
     * is kept across recreation.
     */
    volatile String lastBadHtml;
}
