/*
 * Runs an audio playlist screen: it builds or loads a list of tracks from resource arrays, shows
 * it in a RecyclerView and drives playback through a bound AudioService while a control bar
 * mirrors play, pause, seek, shuffle and repeat. When Playlist.isExpandable reports so,
 * Audio610135_PlaylistManager loads, expands and saves the list as JSON in a service, announces
 * the result by local broadcast, and the receiver here collects it with takePlaylist. Service
 * state also arrives as local broadcasts, and these update the UI only while the service holds
 * this same list. onStart binds the service and registers the three receivers, and onStop undoes
 * both. A long press on a track offers ringtone, share, cache and track-info actions, and track
 * info runs from a wait dialog (id 3) to an info dialog (id 2).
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is itself the click, context-menu and ad listener for the adapters, so refreshList
 * passes this three times when it builds a PlaylistAdapter. Its state comes from three places:
 * fields restored from the saved bundle in onCreate, views and receivers rebuilt on each onStart,
 * and the playlist object, which after onServiceConnected can be the very instance the service
 * holds, so changes to one show in the other.
 */
public class Audio610135 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity and lives on across
     * rotations and relaunches in the same process.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu reads it
     * and starts the refresh animation once refreshMenuItem is available. It is saved and restored
     * with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * True when the track resources describe a list that Audio610135_PlaylistManager must expand;
     * it decides whether onRestart reloads and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; false leaves
     * refreshMenuItem null, so showRefreshAction only records progressWhenReady.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; onSaveInstanceState
     * uses it to decide whether to store the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * The last text passed to setTrackTitle, kept apart from the view so it survives onStop
     * nulling trackTitleView and can be saved in the bundle.
     */
    private String statusText;

    /**
     * May be replaced by the service's own instance in onServiceConnected, or by a list taken from
     * the playlist manager in PlaylistManagerReceiver, so other code reads it fresh and does not
     * cache it.
     */
    private Playlist playlist;
    /**
     * Stays -1 in the code shown and is only passed to AppUtils.getTitle when the share text would
     * otherwise be empty.
     */
    int initialIndex = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track index held while the permission
     * dialogs or the system settings screen are open; -1 in both means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, saved on rotation and applied by
     * onPrepareDialog after the description text is laid out.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is non-null only while a lookup is running, so
     * onSaveInstanceState stores it and onCreate takes a non-null value as a lookup to resume.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /* Playback UI */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint for the control-bar icons and time texts; applyToolbarColors overwrites both colors,
     * and inactiveColor becomes a blend of activeColor when the toolbar theme resolves.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound is set only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStart checks both so a bind still in progress is not requested a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Which visibility the blink runnable applies next to the current-time view; it flips on every
     * run.
     */
    private boolean progressVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; the track-info
     * code uses it to move dialog changes out of the callback that is running.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AdLoader cacheItemInfo;

    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once, by
     * whichever of onServiceConnected or refreshList first has both a playlist and a service, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * URI compared by isNewStatus; a live stream whose URI equals it skips the network lookup and
     * shows empty stream info. It is carried across rotations under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * ARRAY RES IDS:
     * 	track_types       @array/Audio610135_track_types
     * 	track_files       @array/Audio610135_track_files
     * 	track_titles      @array/Audio610135_track_titles
     * 	track_descriptions  @array/Audio610135_track_descriptions
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is called first, and it presumably sets the layout through the
        // setContentView() override, because every findViewById below relies on audio_main already
        // being present.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio610135_activity_title);

        // The control bar is a ViewStub filled with music_controls; setting the inflated id to
        // View.NO_ID keeps the id from that layout's own root, and a null result hides the stub so
        // no empty space is left.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons are looked up only when not already cached, and every view is null-checked
        // because layout variants can leave a control out.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full relayout
        // on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog, status text and refresh-action state after a rotation.
        // The keys must match onSaveInstanceState exactly, and a restored pendingTrackItem means a
        // lookup was in progress.
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
                // Puts the last status back into the control bar at once, before the service
                // reconnects and sends fresh text.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not start the same auto-play track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three cases: with no saved playlist file, an expandable list is loaded asynchronously
        // and an ordinary one is built from the resources right here; with a saved file, only the
        // expandable flags are set up.
        if (!Audio610135_PlaylistManager.hasPlaylistFile(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio610135_track_types,
                    R.array.Audio610135_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // With no info dialog open or restored, a saved copy up to 86,400,000 ms old
                // (86400 s × 1000) is accepted; otherwise 0 is passed as the maximum age.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    /* Load the existing playlist and accept a saved copy up to a day old. */
                    loadPlaylist(86400 * 1000L);
                } else {
                    loadPlaylist(0);
                }
            }
            else {
                // A plain list is built synchronously from the four resource arrays under the
                // fixed key, taking shuffle and repeat from the saved preferences, and shown at
                // once through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio610135/playlist_55";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Audio610135_track_files,
                        R.array.Audio610135_track_titles,
                        R.array.Audio610135_track_descriptions,
                        R.array.Audio610135_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are computed again; after a rotation they already came
            // from the bundle and are left as restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio610135_track_types,
                        R.array.Audio610135_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is still working, the refresh animation is resumed, or it is deferred
            // to onCreateOptionsMenu when the menu item is not ready yet.
            if (Audio610135_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen change the music stream even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show a banner ad on this screen if enabled
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);

        // The rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the foreground color from the toolbar theme, because
        // no palette swatch exists yet.
        applyToolbarColors(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is keeping state; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onContext(android.view.ContextMenu menu, int item) {
        // Builds the long-press menu for one row. The track index is the item id of every entry,
        // which is how onContextItemSelected gets it back from getItemId; the group id picks the
        // action. Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(item)) {
            AudioItem track = playlist.itemAt(item);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isPhoneIdle is true when no TelephonyManager exists or the device reports a phone
            // type other than none, so the ringtone entry depends on that check as well as the
            // flag.
            if (ringtoneEnabled && isPhoneIdle())
                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, item, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: onCreateDialog builds each id once and onPrepareDialog fills it on
        // every showDialog. Id 2 is the track-info view and id 3 the indeterminate wait shown
        // while info loads.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view later.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a rotation after closing
                                // does not save a scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
            }
            break;

            case 3: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the lookup and forgets the pending item, and
                        // removeDialog discards the dialog so the next request builds a fresh one.
                        // Nothing happens if no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = waitDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending track is stored only while a lookup runs; onCreate uses its presence to pass
        // 0 as the playlist maximum age.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the field value restored earlier is left as it is.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * PAUSE
     */
    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are written on each pause, so they are on disk
        // before the activity can be killed.
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable list: if the manager reports EXPANDED the list is expanded
        // again, and if SAVED it is reloaded from the file with the same one-day maximum age as
        // onCreate.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio610135_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86400000L is 1 day, in msecs
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean stopped = false;

        // The item id holds the track index given by onContext; -1 marks entries that are not
        // track actions and are passed to the base class.
        int offset = item.getItemId();
        if (offset == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one flow: on Android M and later the app first needs the
            // write-settings grant (requestSettingsPermission), then storage permission
            // (requestRingtonePermission), and the group number travels through as the ringtone
            // type.
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(item.getGroupId(), offset);
                    }
                    else {
                        requestSettingsPermission(item.getGroupId(), offset);
                    }
                }
                break;

            case 2:
                // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(item.getGroupId(), offset);
                    }
                    else {
                        requestSettingsPermission(item.getGroupId(), offset);
                    }
                }
                break;

            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(item.getGroupId(), offset);
                    }
                    else {
                        requestSettingsPermission(item.getGroupId(), offset);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(offset);
                        if (track != null) {
                            // The share text comes from the track's metadata; the length check
                            // falls back to the app title wrapped in the listening_to string.
                            String status = buildNowPlayingText(track);
                            if (status.length() == 0) {
                                String title = AppUtils.getTitle(this, initialIndex);
                                status = getString(R.string.listening_to, title);
                            }

                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, status);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Group 6 only records the track and shows the wait dialog; onPrepareDialog(3) then
            // starts the lookup matching the track's source.
            case 6: // Track Info
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(offset);
                    if (item2 != null) {
                        pendingTrackItem = item2;
                        showDialog(3); // 3: get metadata wait
                    }
                }
            }
            break;

            case 11: {
                final int trackIndex = offset;

                if (playlist != null) {
                    final AudioItem track = playlist.itemAt(trackIndex);
                    // Group 11 downloads the track and then plays it. Live sources and tracks that
                    // are not cacheable are ignored.
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // Each PendingIntent gets a fresh request code. With flags 0, an existing
                        // PendingIntent whose Intent matches and has the same code would be handed
                        // back with its old extras, so unique codes keep each track index and
                        // title.
                        int requestCode = IdGenerator.next();
                        final Playlist list = playlist;
                        final String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio610135_PlaylistManager.prefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }

                        // The PendingIntent carries a load request for the saved playlist file, so
                        // whoever fires it later can have the list loaded.
                        Intent loadIntent = Audio610135_PlaylistManager.loadIntent(this, "Audio610135_playlist.json");
                        PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same download starts as a service command carrying the
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(track.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            // Marks that playback was started, which sends the Play analytics
                            // event after the switch.
                            stopped = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                final int trackIndex = offset;

                if (playlist != null) {
                    final AudioItem track = playlist.itemAt(trackIndex);
                    if (track!=null && track.isCacheable() && !track.source.isLive()) {
                        Intent intent;

                        // Group 12 only downloads: AUTOPLAY is false and no play intent is
                        // attached.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(track.uri, false);
                        }
                    }
                }
            }
            break;

            case 13: {
                final int trackIndex = offset;

                // Cancel and delete act on the track URI. Cancel needs the bound cache service,
                // while delete falls back to a DELETE service command.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.itemAt(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            }
            break;

            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.itemAt(offset);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the long-pressed track through playTrackAt.
                playTrackAt(offset);
                stopped = true;
            }
            break;

            case 16: // pause
            {
                // Pause, stop and clear act on the service only when it holds this same list and
                // the playlist says the index can be played, so a long press here cannot control
                // another screen's playback.
                if (audioService != null && playlist!=null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.canPlay(offset)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.pauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
            }
            break;

            case 17: // stop
            {
                if (audioService!=null && playlist!=null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.canPlay(offset)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.stopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
            }
            break;

            case 18: // clear
            {
                boolean handled = false;
                // Clear resets the saved progress for the track URI to 0. If the service holds
                // this list it is also sought to 0; otherwise only the cache service is changed,
                // and only when it is bound. Rows are redrawn when anything changed.
                if (audioService!=null && playlist!=null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.canPlay(offset)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(offset), 0);
                        }
                        handled = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(offset), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapterObject = recyclerView.getAdapter();
                        if (adapterObject != null) {
                            adapterObject.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only actions that started playback are counted as Play events.
        if (stopped) {
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Audio", "Play", "Audio610135");
        }

        return true;
    }

    /**
     * CREATE OPTIONS MENU
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is forced into the action bar with its own icon;
        // otherwise it is removed from the inflated menu.
        if (optionsShareEnabled) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a refresh requested before the
        // menu existed is started now.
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
     * PREPARE OPTIONS MENU
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                // The shuffle submenu acts as a radio group: SEQUENTIAL checks Off and any other
                // mode checks On.
                int radioId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                        ;

                MenuItem shuffleOption = shuffleMenu.findItem(radioId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int radioId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat maps ONE_TRACK to single and ALL_TRACKS to all; OFF and any other value
                // keep the Off radio selected.
                switch (repeatMode) {
                    case ONE_TRACK:
                        radioId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        radioId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatOption = repeatMenu.findItem(radioId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * OPTIONS MENU CLICK
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean stopped = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, because the new list reaches
                // refreshList, which restores that position.
                saveListIndex();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio610135");
                stopped = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_all: {
                // The repeat items do nothing without a playlist, and then return false to the
                // base class, whereas the shuffle items always store the mode.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopped = true;
                }

            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopped = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopped = true;
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.stopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                stopped = true;
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stopped = true;
            }
            break;

            case R.id.share: {
                String status = "";

                // Prefers live service data: the title is used unless it equals the no_track text,
                // and a remote track's URI is appended after a space. Without a prepared service
                // the local list's current item is used; with neither, the app title is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + track.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentTrack = playlist.currentItem();
                    status = buildNowPlayingText(currentTrack);
                }
                if (status.length() == 0) {
                    String title = AppUtils.getTitle(this, initialIndex);
                    status = getString(R.string.listening_to, title);
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(share);

                stopped = true;
            }
            break;
        }

        // stopped marks the item as handled here; anything unhandled goes to the base class.
        return stopped || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog on each show. Each field row (heading, line, text) is shown only
        // when its value is non-empty, so a stream with only a title shows just the title.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title.setText(trackInfoTitle);
                } else {
                    title.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream-info and description rows all follow this pattern: a
            // non-empty value shows the three views and sets the text, and an empty one hides them
            // with GONE so no gap is left.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);

                    description.setVisibility(View.VISIBLE);

                    // The scroll is posted because the ScrollView has not measured its new text
                    // yet; a direct scrollTo would be clamped to the old content height.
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrackItem;

            if (track != null) {
                if (track.source.isLive()) {
                    // Live streams go through StreamInfoTask only when isNewStatus reports the URI
                    // differs from lastBadHtml; otherwise the dialog is filled from empty stream
                    // info without a request.
                    boolean trackInfoNeeded = isNewStatus(track.uri);

                    if (trackInfoNeeded) {
                        pendingTrackItem = track;

                        StreamInfoTask.DownloadListener2 listener = new Audio610135$TrackInfoDownloadListener(this, track);
                        StreamInfoTask task = new StreamInfoTask(listener, track);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = track;

                    TrackInfoListener listener = new Audio610135$TrackInfoLoadedListener(this, track);

                    // Assets are opened through the AssetManager, so the task gets a file
                    // descriptor instead of a URI.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener, track);
                        trackInfoTask = task;

                        try {
                            String uri = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset path:
                            // folder music and uri a.mp3 open music/a.mp3.
                            if (folder!=null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(uri);
                            task.execute(assetDescriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // On a failed open the lookup state is cleared at once and the
                            // fallback is posted, so the wait dialog is not changed from inside
                            // onPrepareDialog.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio610135$TrackInfoFallbackRunnable(this, track));
                            }
                        }
                    } else {
                        // Other tracks are read by RemoteInfoTask from their URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener, track);
                        trackInfoTask = task;
                        task.execute(track.uri);
                    }
                }
            } else if (handler != null) {
                // Restored without a pending item, so the wait dialog has nothing to wait for and
                // is removed, and a toast says no info could be had.
                handler.post(new Audio610135$TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewStatus(String uri) {
        boolean result = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * RESUME
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancelling the task stops its listener from calling back into an activity that is going
        // away; progressHider.stop ends the blinking of the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        progressHider.stop();
        super.onDestroy();
    }

    /**
     * START
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read on each start, so a preference change made elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to the service */
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so an onStart that comes before
            // onServiceConnected does not bind twice; onStop clears it together with serviceBound.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired over repeated start and stop cycles.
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
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
               broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }

        // The seek bar and buttons are refreshed at once, from a still-bound service if there is
        // one or to the no-track state if not.
        updatePlayerUi();
    }

    /**
     * STOP
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is busy, so a save does not
        // overlap a load or expansion still running.
        if (playlistExpandable && !Audio610135_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding is dropped and both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // Views are dropped so the helpers look them up again after restart; updatePlayerUi finds
        // the seek bar again in onStart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The current list goes to the manager through register before the SAVE command is started
     * with the file name it is written to.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.action.SAVE",
                null, this, Audio610135_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610135_playlist.json");
        Audio610135_PlaylistManager.register(playlist);
        startService(saveIntent);
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListIndex; with no saved value the
     * list starts at row 0.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int value = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. commit writes synchronously, so the values are on disk when onPause returns.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int value = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (value==-1) {
                value = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", value);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor)
    {
        // -1 means the swatch has no background, and then the control bar keeps its color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout modalBar = (LinearLayout) findViewById(R.id.music_controls);
            if (modalBar != null) {
                modalBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * A foregroundColor of -1 means the color comes from the toolbar theme; if that theme
     * attribute resolves to 0, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and becomes a blend of it when the theme resolves.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            // take the foreground color from the toolbar theme
            int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                foregroundColor = ThemeUtils.foregroundColor(ThemeUtils.themedContext(this, style));
                activeColor = foregroundColor;
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;

        {
            int style = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (style != 0) {
                Context themedContext = ThemeUtils.themedContext(this, style);
                inactiveColor = ThemeUtils.blendColor(themedContext, activeColor);
            }
        }

        // Transport buttons and time texts use activeColor, while the shuffle and repeat
        // indicators start with inactiveColor until their update methods choose per mode.
        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        final TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        final ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /** CLICK */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch(v.getId()) {
                case R.id.play:
                    // Play hands the local list to the service and starts at the list's current
                    // index, or 0 without a list; it needs a connected service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.playAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist!=null) ? playlist.currentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Audio", "Play", "Audio610135");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.pauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.stopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // Prev and next go to the service only while it plays this list; otherwise
                    // they just move the local current index and redraw the rows, without starting
                    // audio.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.prevAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapterObject = recyclerView.getAdapter();
                            if (adapterObject != null) {
                                adapterObject.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.nextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapterObject = recyclerView.getAdapter();
                            if (adapterObject != null) {
                                adapterObject.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                    // for the new state.
                    Playlist.ShuffleMode sm = getShuffleMode();
                    if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode rm = getRepeatMode();

                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch(rm) {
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
    }

    /** SERVICE CONNECTION */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; the UI is refreshed before the list is
            // reconciled so the controls reflect whatever the service was already doing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressHider != null) {
                        progressHider.stop();
                    }
                }
            }

            /* Is the audio service already active? */
            if (playlist != null && audioService != null) {
                // A service with no list, or an empty one, is given the local list. If it already
                // holds the same list, the service's instance replaces the local one and is given
                // to the adapter, so both sides then share one object and one current index.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // The service has no playlist yet, so populate it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter support = (PlaylistAdapter) recyclerView.getAdapter();
                    if (support != null) {
                        support.setPlaylist(p);
                    }
                }

                // A launch request for a track is served here when the service connects after the
                // playlist is ready; the pending flags are cleared so refreshList does not play it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn because the modes may have come from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service selects its shared data file and merges this screen's
            // own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio610135_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheItemInfo = null;
        }
    };

    /** AUDIO SERVICE RECEIVER */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's list, so another
            // list's playback does not change this control bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a null or unknown name, so the STATE extra must be a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and resets the seek bar and time to 0:00
                    // before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        hideProgress();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Stopped resets the seek bar (looking it up again if onStop cleared it) and
                    // shows play; a real title is blanked, while the no_track text is left in
                    // place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        hideProgress();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Playing rebuilds the whole player UI, which also reschedules
                    // progressUpdater, then switches the button to pause.
                    case Playing: {
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        hideProgress();
                    }
                    break;

                    // Paused stops the blink timer, leaving the time view with the visibility it
                    // had at that moment.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressHider != null) {
                            progressHider.stop();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Every state change redraws the rows, since rows can show the playing state.
                RecyclerView.Adapter adapterObject = recyclerView.getAdapter();
                if (adapterObject != null) {
                    adapterObject.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is applied only while the seek bar is in place, using the same
                // value for the bar and the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

                // A missing or empty title shows no_track. When the service has stopped and a real
                // title is already shown, an empty string is shown instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // blank the title once playback has stopped
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** PLAYLIST MANAGER RECEIVER */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Before the list is replaced, this records whether the service has no list or the
                // same one; a service busy with another list is not given the new one.
                boolean audioPlaylist = true;
                if (audioService == null) {
                    audioPlaylist = false;
                } else {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSameList(playlist)) {
                        audioPlaylist = false;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager's list takes the repeat and shuffle modes already in effect here, so
                // a reload does not reset the user's choices.
                Playlist loadedPlaylist = Audio610135_PlaylistManager.takePlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back at once, so the file gets the current modes
                    // and the sync index.
                    savePlaylist();

                    if (audioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressHider != null) {
                                progressHider.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the resources are expanded instead, and the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaylist = true;
                if (audioService == null) {
                    audioPlaylist = false;
                } else {
                    Playlist current = audioService.getPlaylist();
                    if (current != null && !current.isSameList(playlist)) {
                        audioPlaylist = false;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // Expansion follows the same adoption steps as loading but does not save here,
                // because expandPlaylist already asked the manager to save after expanding.
                Playlist loadedPlaylist = Audio610135_PlaylistManager.takePlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a list was taken.
                hideRefreshAction();
            } else if ("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for an unknown STATUS name; only ERROR_EXPANDING is
                    // acted on, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Moves the service's position into a newly loaded list and hands that list to the service. A
     * service list that differs from the local field and is a different list from loaded causes an
     * early return, and the service keeps its list.
     */
    private void syncWithService(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginSync();
                if (!current.sameAs((Object) playlist)) {
                    if (!current.isSameList(loaded)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in loaded, first with indexOf
                    // and then by URI, and -1 leaves loaded's index as it was.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.areSame(current.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loaded.indexOf(track);
                            if (index == -1) {
                                index = loaded.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows drawn from the new list show the right
                // playing or paused mark.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only with a service, a local list and isSameList matching the two; most UI updates
        // and receivers depend on this check.
        return (audioService != null
                && playlist != null
                && playlist.isSameList(audioService.getPlaylist())
        );
    }

    /** CACHE SERVICE RECEIVER */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * RINGTONE RECEIVER
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A cached file counts only if the cache service is bound, the name is non-empty and the file
     * exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings cache records in line with the file system, the network and playback, and then
     * redraws the rows when anything changed. It reads the owning activity's fields through
     * activity and stops early once cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio610135 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isWifiAvailable();
                boolean mobileAllowed = NetworkState.isCellularAllowed();

                // With a service, each cached track has its retained flag checked against wifi and
                // the file on disk, queued downloads are started when cellular use is allowed, and
                // PLAYING or STREAMING marks are set to STOPPED on tracks that are no longer
                // playing.
                if (activity.audioService != null) {
                    boolean serviceHasThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = serviceHasThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.itemAt(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean trackPlaying = track.matches(serviceTrack);

                            // is the track in the cache?
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                // A retained entry whose file is missing, or with no wifi, loses
                                // the flag. A DOWNLOADED entry becomes retained when wifi and the
                                // file are both present, and is reset to NONE otherwise.
                                if (cacheInfo.retained) {
                                    if (!(wifiAvailable && activity.hasCachedFile(cacheInfo.fileName))) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.hasCachedFile(cacheInfo.fileName)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheInfo.state;
                                if (mobileAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasThisPlaylist || !trackPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while audio
                            // runs and PAUSED while paused; any other service state leaves the
                            // record as it is.
                            if (serviceHasThisPlaylist && trackPlaying) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the retained and downloaded checks run; entries that
                    // are already correct are skipped so changed stays false for them.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.itemAt(i);
                        if (track != null) {
                            String uri = track.uri;
                            // is the track in the cache?
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                if (cacheInfo.retained) {
                                    if (wifiAvailable && activity.hasCachedFile(cacheInfo.fileName)) {
                                        // already in correct state
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.hasCachedFile(cacheInfo.fileName)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapterObject = activity.recyclerView.getAdapter();
                if (adapterObject != null) {
                    adapterObject.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Below Android M no write-settings grant exists, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. A cancelled request gives empty arrays, which are treated as a
        // denial.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs storage permission before setting the sound. If it is held, the sound is set at once.
     * If not, the rationale dialog or the system request is shown, using type as request code so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The OK button requests permission with the stored type; Cancel, other buttons
                // and dismissal clear the pending request.
                String dialogMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio610135.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(dialogMessage, okListener, cancelListener);

                return;
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                return;
            }
        } else {
            // We already have the required permission
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package; onActivityResult(50) continues the request from the stored values.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(dialogMessage, okListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // Back from the settings screen, the storage step continues only if the grant was
            // given and a request is still pending; otherwise the pending values are cleared.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a quick second message replaces the shown text instead of
            // queueing after it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Named preferences for shuffle and repeat modes, apart from the activity's own
        // preferences that hold the scroll position.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffles the local list when SHUFFLE is chosen. The service's list is shuffled separately
     * only when matchesList reports it does not match the local one, so a matching list is not
     * shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist list = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!list.matchesList(playlist)) {
                        list.shuffle();
                    }
                }
                else {
                    list.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        {
            // The mode is stored by enum name; getSavedShuffleMode reads it back with valueOf.
            SharedPreferences preferences = getPlayerPreferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor!=null) {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    editor.commit();
                }
            }
        }

        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    /**
     * With preferences present this never returns null: a missing key reads as SEQUENTIAL, while a
     * stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        return mode;
    }

    /**
     * The saved preference wins; the local list, the service and finally SEQUENTIAL are used only
     * when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Repeat changes go to the service, the local list, the indicator and the preferences, in that
     * order, whatever the current playback state.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        {
            SharedPreferences preferences = getPlayerPreferences();
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor!=null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            }
        }

        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }

        return mode;
    }

    /**
     * Like getShuffleMode: the saved value (OFF if missing) comes first, and the fallbacks are
     * reached only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in inactiveColor and SHUFFLE tints it with
     * activeColor; any other value resets to the plain icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorId = inactiveColor;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    colorId = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor,
     * ALL_TRACKS the plain icon in activeColor; the final tint applied after the switch decides
     * the color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorId = inactiveColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service holds this list;
     * in every other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean play = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                play = true;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is always updated, even when the view cannot be found yet, so the text can be
     * applied later and saved.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. Without a service playing
     * this list, the controls are disabled and reset to no track.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the duration in the same units as getPosition, so
                    // progress can be set straight from the service position.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // A position of -1 means none is known yet, shown as 0 and 0:00; the duration
                    // uses the same -1 rule for the total-time text.
                    int pos = audioService.getPosition();
                    String timeString = "";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // progressUpdater is posted only while audio runs, and it reschedules itself
                    // each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it holds this list; progress
                // set by code also fires this callback and must not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int current, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(current);
                                }
                                setCurrentTimeText(TimeFormatter.format(current));
                            }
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
            } else {
                // No playlist or paused on different list
                seekBar.setEnabled(false);
                // Rows are redrawn as well, so none keeps a playing mark from a list the service
                // no longer holds.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideProgress();

                RecyclerView.Adapter adapterObject = recyclerView.getAdapter();
                if (adapterObject != null) {
                    adapterObject.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time once a second and reposts itself while the service reports
     * playing; it ends once playback stops or the seek bar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The timer starts only when the current-time view is already cached, and the view is made
     * visible at once so a blink cycle does not hide the new value.
     */
    private void hideProgress() {
        if (progressHider != null) {
            if (currentTimeView != null) {
                // Make sure the time view is visible, so that the user
                // can see the correct change
                progressHider.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run toggles the current-time view between visible and invisible; progressVisible holds
     * the state to apply next.
     */
    private BlinkTimer progressHider = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * The adapter is created once and later receives each new list through setPlaylist. The saved
     * scroll position is then restored, and a pending auto-play is served if the service is
     * already connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio610135
                    )
            );
        }
        else {
            PlaylistAdapter support = (PlaylistAdapter) recyclerView.getAdapter();
            if (support != null) {
                support.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // running audio or a paused copy of this list is not taken over; the request is
                // cleared either way.
                if (autoPlayTrack >= 0) {

                    boolean autoPlaylist = playlist.isSameList(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !autoPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean autoPlaylist = playlist.isSameList(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !autoPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private static String analyticsEventName() {
        // Always yields "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    // Audio Playlist
    @Override
    public void onItemClick(int index) {

        // Negative indexes are ignored; valid ones play at once and count as a Play event.
        if (index < 0) return;
        playTrackAt(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio610135");
    }

    /**
     * Builds the share text. With artist A, album B and year Y, title T becomes "T (A, B, Y)";
     * with only B and Y it becomes "T (B, Y)". Remote tracks add a space and the URI. With no
     * title the URI alone is used, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Precondition: only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String typeName = getString(id);

        return typeName;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a source that is not
     * live, and for the ringtone type the isPhoneIdle check. Each failure shows a toast; a pass
     * starts SetRingtoneService with the item, the folder and the type.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackPosition)
                        ? playlist.itemAt(trackPosition)
                        : null;

                if (track != null) {
                    if (track.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No usable file system. Not possible to save the ringtone.
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A list built without resources is registered with the manager under the fixed key and the
     * current modes, and the resource ids travel in the intent for the manager to expand, with
     * SAVE_AFTER_EXPANDING set to true.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio610135_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio610135/playlist_55";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio610135_PlaylistManager.register(builder.build());

        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610135_track_files);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610135_track_titles);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610135_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610135_track_types);

        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610135_playlist.json");
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The refresh animation runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
        showRefreshAction();
    }

    /**
     * offset is the maximum age in milliseconds of a saved file the manager may accept; the reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long offset) {
        Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio610135.PlaylistManager.action.LOAD",
                null, this, Audio610135_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610135_playlist.json");
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", offset);

        startService(loadIntent);
    }

    /**
     * If the menu item exists it is expanded now. If not, progressWhenReady records the request
     * and onCreateOptionsMenu starts the animation later.
     */
    private void showRefreshAction() {
        boolean progress;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        else {
            // the menu is not ready yet, so show it once it is
            progress = true;
        }

        progressWhenReady = progress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The local current index is set first so the row highlight follows even without a service.
     * Playback needs a row from the adapter and a connected service, and the service gets the
     * whole list with the index in the intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapterObject = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem targetTrack = (adapterObject != null) ? adapterObject.getItem(index) : null;
        if (targetTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.playAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(playIntent);
            // The title view is dropped so setTrackTitle looks it up again when the new track's
            // text arrives.
            trackTitleView = null; // force teardown so it can be refreshed

            // If the connection was lost, the play intent is reused to bind again; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The lookup state is cleared first so onSaveInstanceState no longer records a lookup; the
     * dialog work is posted to the handler so it runs after the calling callback returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // progress dialog

                    // Comparison is by reference: only the shared empty instance skips the
                    // stream-info lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String status = "";

                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty stream description is added to the title after a blank line.
                        String title = (info.getDescription().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + info.getDescription()
                                : item.title;

                        trackInfoTitle = title;

                        // The stream text has five lines: online or offline status, current and
                        // total listeners, peak, maximum, then bitrate.
                        String line = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status = status + line + lineSeparator;

                        line = getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        status = status + line + lineSeparator;

                        line = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status = status + line + lineSeparator;

                        line = getString(R.string.metadata_max_listeners, info.maxListeners);
                        status = status + line + lineSeparator;

                        line = getString(R.string.metadata_bitrate, info.bitrate);
                        status = status + line;

                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups fill only title, stream info and description; the other rows
                    // are cleared so onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The flag is set before showDialog so onPrepareDialog(2) fills the views, and
                    // the scroll offset was reset so the dialog opens at its top.
                    showDialog(2); // 2: the label and text layout

                    isNewStatus(item.uri);
                }
            });
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // When an ad arrives late, the banner is shown in the same layout onCreate used.
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);
    }

    // The steps the track-info callback files (Audio610135$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows the info found for the item (see showTrackInfo). */
    static void showTrackInfo(Audio610135 owner, AudioItem item, TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio610135 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio610135 owner) {
        // showDialog builds a managed dialog only the first time its id is shown; removing id 2
        // makes the next show build a new one.
        owner.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio610135 owner) {
        owner.trackInfoScrollY = 0;
    }
}
