/*
 * Runs a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and turns taps, menus and context actions into start intents for a bound audio service and a
 * bound cache service. A separate playlist manager service loads, expands and saves the list, and
 * the inner receivers turn its local broadcasts into a new playlist, an adapter refresh and a sync
 * with the player. onStart binds both services and registers four receivers, and onStop undoes
 * this, so most calls check the service fields for null. A background task matches cached download
 * states against files on disk and the player state.
 */
package com.mivorio.dev805483.app912635;

import android.app.Activity;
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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import android.content.pm.PackageManager;

public class Podcast_1626919721_0d8be25b6f extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Static, so it is shared by every instance of this screen. populateContextMenu adds the
     * download entries for remote, uncached tracks only while this is true.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One checker is shared by all instances. isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Passed to AppUtils.getTitle to build the fallback share text when no track text can be
     * composed. -1 is its starting value, and nothing in this class assigns another.
     */
    int titleResId = -1;
    /**
     * With pendingTrackIndex, holds a ringtone request across the rationale dialog, the
     * write-settings screen and the permission result. Codes 1, 2 and 3 map to ringtone types 1, 2
     * and 4. A value of -1 in either field means nothing is pending, and every exit path resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart. The intents and service calls in this class
     * set player type 2 directly rather than using this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The mode setters reuse this one toast and change its text, so quick repeated taps update a
     * single message. It is created lazily on the first message.
     */
    private Toast toast = null;
    private int unsetFlagsA = 0xdfffffff;
    private int unsetFlagsB = 0xdfffffff;
    /**
     * audioBound is set only in onServiceConnected. audioBindPending is set just before
     * bindService, so onStart and startPlayback do not bind a second time while a connection is on
     * its way. onStop clears both flags.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * cacheBound and cacheBindPending follow the same pattern for the cache service connection.
     * onStop also drops the cacheService reference when it unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Gate the ringtone, notification and alarm context groups (1, 2 and 3) in
     * onContextItemSelected. While a flag is false, a selection in its group is consumed and does
     * nothing.
     */
    private boolean ringtonePending = false;
    private boolean notificationPending = false;
    private boolean alarmPending = false;
    /**
     * Drives the blinking of the current-time label. The runnable it wraps flips the label's
     * visibility on each tick.
     */
    private BlinkTimer blinkTimer;
    /**
     * Refreshes the seek bar and the time label. It reposts itself every second only while the
     * service reports that it is playing.
     */
    private Runnable progressUpdater;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private TextView timeCurrentView;
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Dialog changes that must not run
     * inside dialog callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation only.
     * Whichever of onServiceConnected or setupAdapter first has both a playlist and a service uses
     * it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle. It is saved in instance state so a recreated screen shows
     * the same title line.
     */
    private String statusText;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it. It is saved and restored so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the sections of dialog 2. Each one is saved under its own key and restored in
     * onCreate. An empty or null section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info lookup is running. It is saved as "GettingTrackInfo", so a recreated
     * activity knows a lookup was in progress, and it is cleared when the result arrives or the
     * lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup (stream, asset or remote task). The progress dialog's cancel and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read from tasks as well as the main thread. isNewBadHtml compares a
     * uri with it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built locally. It decides whether onStop saves the list and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once both the playlist and the audio service are ready.
     * onCreate starts it as false, and the autoplay paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which marks a
     * configuration-change teardown.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until the menu is created, or when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was asked for before refreshItem existed. onCreateOptionsMenu
     * then starts the animation. The flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. When the audio service already holds a matching list, this field
     * is switched to the service's own instance, so index and state changes are seen by both.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AdLoader adLoader;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last toolbar swatch color that was not -1.
     */
    private int toolbarColor;

    /**
     * On connect, a non-empty service list that matches this one replaces the local instance. A
     * null or empty service list is replaced by this one. A non-empty list that does not match is
     * left with the service. A cache sync follows, and then any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to LocalBinder, so binding works only with a service in this
            // process. The service itself comes from the binder's serviceRef.
            Podcast_1626919721_0d8be25b6f.this.audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            Podcast_1626919721_0d8be25b6f.this.audioBound = true;
            if (Podcast_1626919721_0d8be25b6f.this.playlist != null && Podcast_1626919721_0d8be25b6f.this.audioService != null) {
                final Playlist servicePlaylist = Podcast_1626919721_0d8be25b6f.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // After this swap, the adapter must get the same instance. Otherwise the rows
                    // would keep showing the discarded local list.
                    if (Podcast_1626919721_0d8be25b6f.this.playlist.matches(servicePlaylist)) {
                        Podcast_1626919721_0d8be25b6f.this.playlist = servicePlaylist;
                        Podcast_1626919721_0d8be25b6f.this.audioService.playerType = 2;
                        Podcast_1626919721_0d8be25b6f.this.audioService.setCacheEnabled(true);
                        final PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919721_0d8be25b6f.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Podcast_1626919721_0d8be25b6f.this.audioService.setPlaylist(Podcast_1626919721_0d8be25b6f.this.playlist);
                    Podcast_1626919721_0d8be25b6f.this.audioService.playerType = 2;
                    Podcast_1626919721_0d8be25b6f.this.audioService.setCacheEnabled(true);
                }
                // A new sync runs on every connect, because which item is current, and its state,
                // depends on the service that just became available.
                Podcast_1626919721_0d8be25b6f.this.cacheSyncTask = Podcast_1626919721_0d8be25b6f.this.new CacheSyncTask();
                if (Podcast_1626919721_0d8be25b6f.this.cacheSyncTask != null) {
                    Podcast_1626919721_0d8be25b6f.this.cacheSyncTask.execute((Object[])new Void[0]);
                }
                // An explicit track from the launching intent wins over the start-from-zero
                // request. Both are cleared so autoplay happens once per launch, not again on
                // later reconnects.
                if (Podcast_1626919721_0d8be25b6f.this.autoPlayTrack >= 0) {
                    Podcast_1626919721_0d8be25b6f.this.startPlayback(Podcast_1626919721_0d8be25b6f.this.autoPlayTrack);
                    Podcast_1626919721_0d8be25b6f.this.autoPlayTrack = -1;
                    Podcast_1626919721_0d8be25b6f.this.autoPlayPending = false;
                }
                else if (Podcast_1626919721_0d8be25b6f.this.autoPlayPending) {
                    Podcast_1626919721_0d8be25b6f.this.startPlayback(0);
                    Podcast_1626919721_0d8be25b6f.this.autoPlayPending = false;
                }
            }
            // Rebuilds the menu so "go to current track" reflects the newly available service.
            Podcast_1626919721_0d8be25b6f.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared here. The audioService reference is left as it was.
            Podcast_1626919721_0d8be25b6f.this.audioBound = false;
        }
    };

    /**
     * On connect, loads the shared cache file and then this screen's own cache file into the
     * service, hands the service to the adapter, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            Podcast_1626919721_0d8be25b6f.this.cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            Podcast_1626919721_0d8be25b6f.this.cacheBound = true;
            // Each load ends in a LOADED broadcast for its file name. AudioCacheServiceReceiver
            // answers that broadcast with another sync and a redraw.
            Podcast_1626919721_0d8be25b6f.this.cacheService.loadSharedCache("audio_cache.dat");
            Podcast_1626919721_0d8be25b6f.this.cacheService.loadCache("Podcast_1626919721_0d8be25b6f_cache.dat");
            // Caching on the player is turned on only when the audio service is already bound and
            // plays a list matching this one.
            if (Podcast_1626919721_0d8be25b6f.this.audioService != null && Podcast_1626919721_0d8be25b6f.this.playlist != null
                    && Podcast_1626919721_0d8be25b6f.this.playlist.matches(Podcast_1626919721_0d8be25b6f.this.audioService.getPlaylist())) {
                Podcast_1626919721_0d8be25b6f.this.audioService.setCacheEnabled(true);
            }
            final PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919721_0d8be25b6f.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setLoader(Podcast_1626919721_0d8be25b6f.this.cacheService);
            }
            Podcast_1626919721_0d8be25b6f.this.cacheSyncTask = Podcast_1626919721_0d8be25b6f.this.new CacheSyncTask();
            if (Podcast_1626919721_0d8be25b6f.this.cacheSyncTask != null) {
                Podcast_1626919721_0d8be25b6f.this.cacheSyncTask.execute((Object[])new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Podcast_1626919721_0d8be25b6f.this.cacheBound = false;
            // Clears the ad loader and the adapter's loader, so the rows stop using a service that
            // is gone.
            Podcast_1626919721_0d8be25b6f.this.adLoader = null;
            final PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919721_0d8be25b6f.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setLoader((AdLoader)null);
            }
        }
    };

    /**
     * Builds the two runnables both timers use. They reach the activity's fields through the outer
     * instance, so they only touch views when those views are present.
     */
    public Podcast_1626919721_0d8be25b6f() {
        // Blinking toggles between VISIBLE and INVISIBLE, not GONE, so the time label
        // keeps its space and the row does not shift.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Starting with timeVisible false, the first tick makes the label INVISIBLE and
                // sets the flag to true. The next tick makes it VISIBLE and sets the flag to
                // false, and so on.
                if (Podcast_1626919721_0d8be25b6f.this.timeCurrentView != null) {
                    TextView v = Podcast_1626919721_0d8be25b6f.this.timeCurrentView;
                    int visibility = View.VISIBLE;
                    if (!Podcast_1626919721_0d8be25b6f.this.timeVisible) {
                        visibility = View.INVISIBLE;
                    }
                    v.setVisibility(visibility);
                    Podcast_1626919721_0d8be25b6f.this.timeVisible = !Podcast_1626919721_0d8be25b6f.this.timeVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Ends the loop quietly when the service or the seek bar has gone away, for
                // example after onStop drops the seek bar.
                if (Podcast_1626919721_0d8be25b6f.this.audioService == null) {
                    return;
                }
                if (Podcast_1626919721_0d8be25b6f.this.seekBar == null) {
                    return;
                }
                int pos = Podcast_1626919721_0d8be25b6f.this.audioService.getPosition();
                // A position of -1 from the service also goes to the seek bar, but the label shows
                // "0:00" instead of a formatted time.
                if (pos != -1) {
                    Podcast_1626919721_0d8be25b6f.this.seekBar.setProgress(pos);
                    String posTimeString = TimeFormatter.format(pos);
                    if (Podcast_1626919721_0d8be25b6f.this.timeCurrentView == null) {
                        // The label is looked up lazily, because the first tick can run before
                        // this field has been found.
                        Podcast_1626919721_0d8be25b6f.this.timeCurrentView = (TextView)Podcast_1626919721_0d8be25b6f.this.findViewById(R.id.time_current);
                    }
                    if (Podcast_1626919721_0d8be25b6f.this.timeCurrentView != null) {
                        Podcast_1626919721_0d8be25b6f.this.timeCurrentView.setText(posTimeString);
                    }
                } else {
                    Podcast_1626919721_0d8be25b6f.this.seekBar.setProgress(pos);
                    if (Podcast_1626919721_0d8be25b6f.this.timeCurrentView == null) {
                        Podcast_1626919721_0d8be25b6f.this.timeCurrentView = (TextView)Podcast_1626919721_0d8be25b6f.this.findViewById(R.id.time_current);
                    }
                    if (Podcast_1626919721_0d8be25b6f.this.timeCurrentView != null) {
                        Podcast_1626919721_0d8be25b6f.this.timeCurrentView.setText("0:00");
                    }
                }
                // Reposts only while playing. After a pause or stop the loop ends, and something
                // must post the runnable again to restart it.
                if (Podcast_1626919721_0d8be25b6f.this.audioService.isPlaying()) {
                    Podcast_1626919721_0d8be25b6f.this.seekBar.postDelayed(Podcast_1626919721_0d8be25b6f.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. The request code id is what
     * tells apart PendingIntents whose intents differ only in extras, so callers pass a fresh
     * IdGenerator id.
     */
    static PendingIntent createPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int id) {
        return PendingIntent.getService(context, id, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a list, the manager's action prefix, an optional title, and a
     * nested PendingIntent that asks the playlist manager to load this screen's saved JSON list.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent data = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", (Uri)null, context, (Class)AudioService.class);
        data.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        data.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            data.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        data.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919721_0d8be25b6f_PlaylistManager.actionPrefix());
        // A null or empty title adds no TITLE extra at all.
        if (title != null && !title.isEmpty()) {
            data.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        data.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), Podcast_1626919721_0d8be25b6f_PlaylistManager.buildLoadIntent(context, "Podcast_1626919721_0d8be25b6f_playlist.json"), 0));
        return data;
    }

    /**
     * Composes "title (album, artist, date) uri" from whatever fields are set. For example, title
     * "Ep 1", album "Show", no artist and a release date give "Ep 1 (Show, <formatted date>) "
     * followed by the uri. With no title, only the uri is used. The result is wrapped in the
     * listening_to string.
     */
    private String describeItem(final AudioItem audioItem) {
        String msg = "";
        boolean haveAlbum = false;
        boolean haveArtist = false;
        boolean haveDate = false;
        if (audioItem != null) {
            String currentTrackTitle = audioItem.title;
            // Without a title, the uri alone is used, and no parenthesis or date is added.
            if (currentTrackTitle == null || currentTrackTitle.length() <= 0) {
                final String s = audioItem.uri;
                if (s != null) {
                    if (s.length() > 0) {
                        msg = audioItem.uri;
                    }
                }
            }
            else {
                final String albumName = audioItem.album;
                final String artistName = audioItem.artist;
                final String releaseDate = audioItem.releaseDate;
                if (albumName != null && albumName.length() > 0) {
                    haveAlbum = true;
                }
                if (artistName != null && artistName.length() > 0) {
                    haveArtist = true;
                }
                if (releaseDate != null && releaseDate.length() > 0) {
                    haveDate = true;
                }
                // The parenthesis is added only when at least one of album, artist or date is
                // present. Items join with ", " in the fixed order album, artist, date, so the
                // artist alone gives "Ep 1 (Artist)".
                if (haveAlbum || haveArtist || haveDate) {
                    currentTrackTitle += " (";
                    if (haveAlbum) {
                        currentTrackTitle += albumName;
                        if (haveArtist) {
                            currentTrackTitle = currentTrackTitle + ", " + artistName;
                        }
                        if (haveDate) {
                            // DateParser's result is dereferenced directly. All three date
                            // branches format it with DateUtils and the same flags.
                            final Date releaseDt = DateParser.parse(releaseDate);
                            currentTrackTitle = currentTrackTitle + ", " + DateUtils.formatDateTime(this, releaseDt.getTime(), 524304);
                        }
                    }
                    else if (haveArtist) {
                        currentTrackTitle += artistName;
                        if (haveDate) {
                            final Date releaseDt2 = DateParser.parse(releaseDate);
                            currentTrackTitle = currentTrackTitle + ", " + DateUtils.formatDateTime(this, releaseDt2.getTime(), 524304);
                        }
                    }
                    else if (haveDate) {
                        final Date releaseDt3 = DateParser.parse(releaseDate);
                        currentTrackTitle += DateUtils.formatDateTime(this, releaseDt3.getTime(), 524304);
                    }
                    msg = currentTrackTitle + ")";
                }
                else {
                    msg = currentTrackTitle;
                }
                // The space separates the text from the uri. Here msg is never empty, because the
                // title is non-empty in this branch.
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, new Object[] { msg });
    }

    /**
     * Stores the pending code and index first, so the rationale dialog and
     * onRequestPermissionsResult know which track and type to use. With the storage permission
     * already granted, the ringtone is set at once and the pending values are cleared. Otherwise a
     * rationale is shown or the system request is made directly.
     */
    private void saveWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED goes through the rationale or the system
        // permission request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            final String rationale;
            // A rationale is shown only when the platform says one is due. Otherwise the request
            // goes out without one.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                rationale = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // Only the positive
                            // button goes on to the system request, using the stored code that
                            // onRequestPermissionsResult maps back to a ringtone type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions((Activity)Podcast_1626919721_0d8be25b6f.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast_1626919721_0d8be25b6f.this.pendingRequestCode);
                                break;
                            }
                            // Declining, or any other button, drops the pending request, so a
                            // later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast_1626919721_0d8be25b6f.this.pendingRequestCode = -1;
                                Podcast_1626919721_0d8be25b6f.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Podcast_1626919721_0d8be25b6f.this.pendingRequestCode = -1;
                                Podcast_1626919721_0d8be25b6f.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Podcast_1626919721_0d8be25b6f.this.pendingRequestCode = -1;
                        Podcast_1626919721_0d8be25b6f.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code passed here comes back unchanged in onRequestPermissionsResult,
                // which maps 1, 2 and 3 to ringtone types.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request code 3 becomes type 4, which getRingtoneTypeName names as the alarm sound.
            // Codes 1 and 2 pass through as the ringtone and the notification sound.
            switch (requestCode) {
                case 1: {
                    this.setAsRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, 4);
                    break;
                }
            }
            // Cleared after the direct path as well, so a stale index cannot be used by a later
            // permission callback.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list if it is no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * one makes the receiver expand the list instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent data = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.action.LOAD", (Uri)null, this, (Class)Podcast_1626919721_0d8be25b6f_PlaylistManager.class);
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919721_0d8be25b6f_playlist.json");
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(data);
    }

    /**
     * Clears the lookup fields at once, then posts the UI work. The posted part closes the
     * progress dialog, fills the dialog 2 fields from the item and the stream result, and shows
     * dialog 2. For a stream title "Live", the title becomes the item title, two line separators,
     * then "Live".
     */
    private void prepareTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.trackInfoTask = null;
        final String systemProperty = System.getProperty("line.separator");
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post((Runnable)new Runnable() {
                @Override
                public void run() {
                    Podcast_1626919721_0d8be25b6f.this.removeDialog(3);
                    String desc = null;
                    // With no result, or the shared empty result, only the title is set. The
                    // stream section text is empty, so onPrepareDialog hides it.
                    if (result == null || result == TrackInfo2.empty()) {
                        Podcast_1626919721_0d8be25b6f.this.trackInfoTitle = item.title;
                        desc = "";
                    }
                    else {
                        Podcast_1626919721_0d8be25b6f.this.trackInfoTitle = ((result.getStreamTitle().length() > 0) ? (item.title + systemProperty + systemProperty + result.getStreamTitle()) : item.title);
                        // A status other than 0 selects the online text. Each following statistic
                        // is added on its own line with the platform line separator.
                        desc = Podcast_1626919721_0d8be25b6f.this.getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        desc += systemProperty + Podcast_1626919721_0d8be25b6f.this.getString(R.string.metadata_current_listeners, new Object[] { result.currentListeners, result.uniqueListeners });
                        desc += systemProperty + Podcast_1626919721_0d8be25b6f.this.getString(R.string.metadata_peak_listeners, new Object[] { result.peakListeners });
                        desc += systemProperty + Podcast_1626919721_0d8be25b6f.this.getString(R.string.metadata_max_listeners, new Object[] { result.maxListeners });
                        desc += systemProperty + Podcast_1626919721_0d8be25b6f.this.getString(R.string.metadata_bitrate, new Object[] { result.bitrate });
                    }
                    Podcast_1626919721_0d8be25b6f.this.trackInfoShoutcast = desc;
                    // Artist, album and year are blanked so tags from a track shown earlier do not
                    // appear under a stream.
                    Podcast_1626919721_0d8be25b6f.this.trackInfoArtist = "";
                    Podcast_1626919721_0d8be25b6f.this.trackInfoAlbum = "";
                    Podcast_1626919721_0d8be25b6f.this.trackInfoYear = "";
                    Podcast_1626919721_0d8be25b6f.this.trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    Podcast_1626919721_0d8be25b6f.this.trackInfoScrollY = 0;
                    Podcast_1626919721_0d8be25b6f.this.showingTrackInfo = true;
                    Podcast_1626919721_0d8be25b6f.this.showDialog(2);
                    Podcast_1626919721_0d8be25b6f.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    // What the track-info files (TrackDownloadListener, TrackInfoUpdater) call, under their names.

    // The fields TrackInfoUpdater fills; refreshTrackInfoView hands them to the ones dialog 2 shows.
    String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;

    /**
     * Static entry point for the lookup listeners in other classes. It runs the same preparation
     * as the stream path in this class.
     */
    static void showTrackInfoDialog(final Podcast_1626919721_0d8be25b6f activity, final AudioItem item, final TrackInfo2 result) {
        activity.prepareTrackInfo(item, result);
    }

    /**
     * Clears the lookup whose callbacks are pending, so a later cancel of the progress dialog does
     * nothing and onSaveInstanceState stores no fetch in progress.
     */
    void removeHandlerCallbacks() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * The info dialog's posted scroll goes to its top rather than to the position kept for the
     * track shown before.
     */
    void removeTrackInfoCallback() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Hands the fields TrackInfoUpdater filled to the ones dialog 2 shows, and drops a dialog
     * built for earlier fields, so showDialog builds it from the new ones.
     */
    void refreshTrackInfoView() {
        this.trackInfoTitle = this.trackTitle;
        this.trackInfoArtist = this.trackArtist;
        this.trackInfoAlbum = this.trackAlbum;
        this.trackInfoYear = this.trackYear;
        this.trackInfoShoutcast = this.trackShoutcast;
        this.trackInfoDescription = this.trackDescription;
        this.removeDialog(2);
    }

    /**
     * Applies the mode to the service and this list, stores its enum name under "REPEAT_MODE", and
     * shows msg when it is non-empty. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // The preferences file is named after another activity. Any reader of "REPEAT_MODE" must
        // open this same name to see the value.
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu handlers pass null, so only the repeat indicator button produces a toast.
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText((CharSequence)msg);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty msg changes the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        // When the service already shares this instance, the shuffle above was enough. A separate
        // service list is shuffled on its own, so the two play orders can differ.
        if (servicePlaylist != null && servicePlaylist != this.playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by which. Dismissing the
     * dialog without a button reaches only the cancel listener.
     */
    private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. With lastBadHtml null
     * and uri "x", the result is true. A null uri gives false. Dialog 3 uses this to decide
     * whether a stream lookup is worth starting.
     */
    private boolean isNewBadHtml(final String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(this.lastBadHtml);
        }
        return isNew;
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50. onActivityResult checks again and, if allowed, continues with the stored code and
     * index through saveWithPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        final String msg = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent data = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package literal must equal the installed package name, or the
                        // settings screen will open for the wrong app or fail.
                        data.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        Podcast_1626919721_0d8be25b6f.this.startActivityForResult(data, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast_1626919721_0d8be25b6f.this.pendingRequestCode = -1;
                        Podcast_1626919721_0d8be25b6f.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Podcast_1626919721_0d8be25b6f.this.pendingRequestCode = -1;
                        Podcast_1626919721_0d8be25b6f.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Podcast_1626919721_0d8be25b6f.this.pendingRequestCode = -1;
                Podcast_1626919721_0d8be25b6f.this.pendingTrackIndex = -1;
            }
        });
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service already has a list,
        // the new list is checked against it, and the service's current track and state are copied
        // over before the new list is handed to the service.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist existingPlaylist = this.audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.checkConsistency();
                // If the service list differs from this.playlist and does not match the new list,
                // the service keeps what it is playing and the new list is not handed over.
                if (!existingPlaylist.isEqualTo((Object)this.playlist)) {
                    if (!existingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int savedTrack = existingPlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the item the
                    // service is playing. For example, old index 3 while the service plays a
                    // different item: that item is searched in the new list, first as an item and
                    // then by uri, giving perhaps 5.
                    if (savedTrack == -1 || !AudioItem.areSame(existingPlaylist.getItem(savedTrack), this.audioService.getCurrentItem())) {
                        final AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            savedTrack = newPlaylist.indexOf(serviceItem);
                            if (savedTrack == -1) {
                                savedTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            savedTrack = -1;
                        }
                    }
                    // An index that is not valid in the new list (including -1) leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(savedTrack)) {
                        newPlaylist.setCurrentIndex(savedTrack);
                    }
                }
                // The playback state is copied whenever the service had a list, even when its list
                // equals this.playlist and no index was copied.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for instance state even when the view is not there yet. The view is looked up
     * lazily.
     */
    private void setTrackTitle(final String msg) {
        this.statusText = msg;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)msg);
        }
    }

    /**
     * Sets the current index first, so the list handed to the service already points at the track.
     * The adapter's item for the index must exist, or nothing is started. A saved cache position
     * becomes the SEEK_TO extra, so a partly heard episode resumes.
     */
    private void startPlayback(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
            selected = adapter.getItem(trackIndex);
        }
        if (selected != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            final Intent data = new Intent(this.audioService.getPlayAction(), (Uri)null, this, (Class)this.audioService.getClass());
            data.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                final int progress = this.cacheService.getProgress(selected.uri);
                // A negative progress adds no SEEK_TO extra. A progress of 0 is still sent.
                if (progress >= 0) {
                    data.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
                }
            }
            this.startService(data);
            // Dropped so the title view is found again after the service updates the layout.
            this.trackTitleView = null;
            // Bound with BIND_AUTO_CREATE. audioBindPending keeps onStart from binding a
            // second time before onServiceConnected runs.
            if (!this.audioBound) {
                this.audioBindPending = true;
                this.bindService(data, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type. Each failure ends in a long toast. When every check passes,
     * SetRingtoneService gets the item, the playlist's audio folder and the type.
     */
    private void setAsRingtone(final int itemIndex, final int ringtoneType) {
        boolean ok = true;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // The live-stream message names the requested type, so getRingtoneTypeName
                    // must receive 1, 2 or 4 here.
                    if (item.type.isLiveStream()) {
                        ok = false;
                        final String msg = this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) });
                        Toast.makeText(this, (CharSequence)msg, Toast.LENGTH_LONG).show();
                    }
                    if (ok) {
                        if (!this.hasPhoneHardware()) {
                            // Only type 1 needs phone hardware. Notification and alarm sounds go
                            // through on devices without telephony.
                            if (ringtoneType == 1) {
                                ok = false;
                                final String msg2 = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                                Toast.makeText(this, (CharSequence)msg2, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (ok) {
                            final Intent data = new Intent(this, (Class)SetRingtoneService.class);
                            data.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
                            data.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            data.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(data);
                        }
                    }
                }
                else {
                    final String msg3 = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, (CharSequence)msg3, Toast.LENGTH_LONG).show();
                }
            }
            else {
                final String msg4 = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, (CharSequence)msg4, Toast.LENGTH_LONG).show();
            }
        }
        else {
            final String msg5 = this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) });
            Toast.makeText(this, (CharSequence)msg5, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException. The callers in this class pass only these three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    /**
     * Gives "podcast_event": "Podcast" in lower case followed by "_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to fill a track-less shell list from the four resource arrays and
     * save it afterwards. The shell becomes the manager's current list before the service starts,
     * because the manager picks the list up from there. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent data = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Podcast_1626919721_0d8be25b6f_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the list built locally in onCreate, so both ways of creating this screen's
        // list give the same id.
        builder.id = "Podcast_1626919721_0d8be25b6f/podcast_playlist_145";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.shuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f_Episode";
        final Playlist pl = builder.build();
        Podcast_1626919721_0d8be25b6f_PlaylistManager.setCurrentPlaylist(pl);
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919721_0d8be25b6f_track_files);
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919721_0d8be25b6f_track_titles);
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919721_0d8be25b6f_track_descriptions);
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919721_0d8be25b6f_track_types);
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919721_0d8be25b6f_playlist.json");
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(data);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as its click, menu and ad listeners. Later
     * calls only swap in the current list and cache service. After restoring the scroll position,
     * it runs a pending autoplay when both the list and the service exist.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // cacheService may still be null here. cacheConnection hands the service to the
            // adapter later, when it connects.
            this.recyclerView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter2(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1626919721_0d8be25b6f));
        }
        else {
            final PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setLoader(this.cacheService);
                }
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playlistIsPlaying = this.playlist.matches(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list. For
                // example, a paused episode of this same list is not restarted, but the request is
                // still consumed.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsPlaying)) {
                    this.startPlayback(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending start, the flag is left alone and nothing
                // else happens.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean playlistIsPlaying = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsPlaying)) {
                    this.startPlayback(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Starts from SEQUENTIAL. The fallbacks to this list's mode, then the service's mode, are
     * reached only when that starting value is null.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // "listIndex" lives in this activity's private preferences. A missing value
        // scrolls to the top.
        final SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
        if (sp != null) {
            final int index = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's state name and current index. It runs in onPause and before a refresh, so
     * restoreListPosition can return to the same row.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the list exist and the service's list matches this one.
     * The prev and next buttons and the audio receiver depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (this.audioService != null && this.playlist != null) {
            playingThis = this.playlist.matches(this.audioService.getPlaylist());
        }
        return playingThis;
    }

    /**
     * The write-settings check exists only from Android M. Earlier versions return true and go
     * straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A phone type other than 0 counts as phone hardware. When no TelephonyManager is available,
     * hardware is assumed to be present.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhoneHardware = true;
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        if (tm != null) {
            hasPhoneHardware = (tm.getPhoneType() != 0);
        }
        return hasPhoneHardware;
    }

    /**
     * True only for the "mounted" storage state. Read-only and other states fail the ringtone
     * checks.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, progressWhenReady is set instead, and
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not restart a finished refresh.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The list is put into the manager's static slot before the service starts, because the SAVE
     * action carries only the file name.
     */
    private void savePlaylist() {
        final Intent data = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.action.SAVE", (Uri)null, this, (Class)Podcast_1626919721_0d8be25b6f_PlaylistManager.class);
        data.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919721_0d8be25b6f_playlist.json");
        Podcast_1626919721_0d8be25b6f_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(data);
    }

    /**
     * Negative positions, such as a row that is not bound, are ignored. CLEAR_TOP reuses an
     * episode screen already in the task. The list goes through the manager's static slot, because
     * only the index travels in the intent.
     */
    @Override
    public void onItemClick(final int position) {
        if (position >= 0) {
            final Intent data = new Intent(this, (Class)Podcast_1626919721_0d8be25b6f_Episode.class);
            // If an episode screen already exists in the
            // task, the activities above it are closed instead of a new one being stacked.
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            data.putExtra("TRACK_INDEX", position);
            Podcast_1626919721_0d8be25b6f_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.launch(this, new IntentLauncher(this, data));
        }
    }

    /**
     * Each entry uses the row position as its item id and an action code as its group id, which
     * onContextItemSelected reads back. Tracks that can play now (local, not remote, or cached)
     * get player controls. Remote uncached tracks get download and stream controls.
     */
    @Override
    public void populateContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle((CharSequence)item.title);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.cacheService != null) {
                    // A null item takes this branch too, so the share entry below still appears
                    // for it. Any item that reaches the other branch is non-null.
                    if (item == null || !item.isRemote() || item.isLocalFile() || this.cacheService.hasCachedFile(item.uri)) {
                        final boolean playlistIsPlaying = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist());
                        final AudioService.PlaybackState state = this.playlist.state;
                        final boolean playingThis = playlistIsPlaying && this.playlist.isCurrentIndex(position);
                        // Play is offered unless this exact row is the current track of a playing
                        // list in the Playing state.
                        if (!playingThis || state != AudioService.PlaybackState.Playing) {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        if (playingThis) {
                            // Pause also appears while the track is Preparing. Stop appears for
                            // any state other than Stopped.
                            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (this.audioService != null && this.audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (this.cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                        if (item != null && this.cacheService.hasCachedFile(item.uri)) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                    else {
                        if (Podcast_1626919721_0d8be25b6f.showDownloadOptions) {
                            final CacheItem.CacheState downloadState = this.cacheService.getStatus(item.uri);
                            // Downloading is offered unless the file is queued, downloading,
                            // downloaded or playing. "Download and play" is also hidden while the
                            // file is streaming.
                            final boolean canDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
                                    && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
                            if (canDownload) {
                                if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                        if (this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        final CacheItem.CacheState streamState = this.cacheService.getStatus(item.uri);
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded or playing, so a queued track can still be streamed.
                        final boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                                && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                        if (canStream) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }
                        final boolean playlistIsPlaying = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist());
                        final boolean playingThis = playlistIsPlaying && this.playlist.isCurrentIndex(position);
                        if (playingThis && this.audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playingThis && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (this.audioService != null && this.audioService.getPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else if (this.cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                // Share is added for every valid row, even when no cache service is bound and no
                // other entry was added.
                if (this.showShareItem) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onDestroy() {
        // Cancels a lookup still running and drops the service reference before the base teardown.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the dialog 2 texts, the pending lookup item and the refresh flags. The scroll position
     * is read from the live dialog view only while the dialog is showing. Otherwise the last
     * stored value is kept.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (this.pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", (Parcelable)this.pendingItem);
        }
        // onCreate reads the same "LastBad7Html" spelling. Both keys must change together.
        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            final View view = this.infoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    protected boolean isParentReachable() {
        // Passes the shared checker this activity and the "material" key.
        return Podcast_1626919721_0d8be25b6f.parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1626919721_0d8be25b6f_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Restores the dialog and refresh state, then either waits for a playlist manager that is
     * already busy, asks it to load an expandable list, or builds the list from resources and sets
     * up the adapter at once. Finally it loads the banner and records the display rotation.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1626919721_0d8be25b6f_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        // True when track info was showing or a lookup was pending. Either way the playlist load
        // below uses a max age of 0.
        boolean savedState = false;
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = savedState;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                savedState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The autoplay extra is read only on first creation, so a rotation does not start playback
        // again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so none is requested or built here.
        if (!Podcast_1626919721_0d8be25b6f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919721_0d8be25b6f_track_types, R.array.Podcast_1626919721_0d8be25b6f_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A saved list within that age is reused. A max age of 0
                // is passed when restoring track info.
                this.loadPlaylist((!this.showingTrackInfo && !savedState) ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1626919721_0d8be25b6f/podcast_playlist_145";
                // Builds every track from four parallel resource arrays: files, titles,
                // descriptions and types.
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast_1626919721_0d8be25b6f_track_files, R.array.Podcast_1626919721_0d8be25b6f_track_titles, R.array.Podcast_1626919721_0d8be25b6f_track_descriptions, R.array.Podcast_1626919721_0d8be25b6f_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = this.shuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f_Episode";
                this.playlist = tracksBuilder.build();
                this.setupAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value, so the refresh item
                // appears exactly when the list is expandable.
                this.playlistExpandable = (needRefreshAction = Playlist.isExpandable(this, R.array.Podcast_1626919721_0d8be25b6f_track_types, R.array.Podcast_1626919721_0d8be25b6f_track_files));
            }
            // Resumes the spinner for an expansion started before this activity was recreated.
            if (Podcast_1626919721_0d8be25b6f_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation is stored once per creation.
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position on every pause and ends the retained-instance window opened by
     * onRetainCustomNonConfigurationInstance.
     */
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it cancels
     * the sync, unbinds the audio service, clears the adapter loader, saves the cache, unbinds the
     * cache service, and unregisters all four receivers, in that order.
     */
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1626919721_0d8be25b6f_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindPending = false;
        }
        final PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setLoader((AdLoader)null);
        }
        // The cache is saved while cacheService still holds the bound service. The unbind below
        // then sets the field to null.
        AudioCacheService.saveCache(this, this.cacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Only an expandable list is refreshed on return. An EXPANDED status re-expands from the
     * resources. A SAVED status loads the file with a 24-hour max age. Any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetSession();
            final PlaylistStatus status = Podcast_1626919721_0d8be25b6f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change. onPause clears the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int vibrantSwatchColor) {
        // -1 means no swatch was found, so the previous toolbar color is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    /**
     * Pins the share action when showShareAction is set, otherwise removes it. Keeps the refresh
     * item only when needRefreshAction is set, and starts a spinner that was asked for earlier.
     * Then hands over to the base overload.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // Stored so startRefreshAnimation and stopRefreshAnimation can expand and collapse its
            // action view.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        // "Go to current track" is shown only when the service plays this list and the list has a
        // current index.
        final MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean gotoCurrentValid = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean playlistIsPlaying = this.playlist.matches(this.audioService.getPlaylist());
                final int playlistTrackIndex = this.playlist.getCurrentIndex();
                gotoCurrentValid = (playlistIsPlaying && playlistTrackIndex != -1);
            }
            gotoCurrent.setVisible(gotoCurrentValid);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items not handled here, and cases that leave handled false, go to the base class.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean haveCurrent = false;
                int currentIndex = -1;
                // Uses the same test as onPrepareOptionsMenu. If the state changed after the menu
                // was shown, a toast explains that there is no current track.
                if (this.playlist != null && this.audioService != null) {
                    final boolean playlistIsPlaying = this.playlist.matches(this.audioService.getPlaylist());
                    currentIndex = this.playlist.getCurrentIndex();
                    haveCurrent = (playlistIsPlaying && currentIndex != -1);
                }
                if (haveCurrent) {
                    final Intent data = new Intent(this, (Class)Podcast_1626919721_0d8be25b6f_Episode.class);
                    data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    data.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1626919721_0d8be25b6f_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(data);
                    handled = true;
                    break;
                }
                final String msg = this.getString(R.string.no_current_track);
                Toast.makeText(this, (CharSequence)msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences: {
                final Intent data = new Intent(this, (Class)PodcastPreferences.class);
                this.startActivity(data);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop goes to the service's own stop action on its own class. Nothing happens
                    // without a bound service.
                    final Intent data = new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    this.startService(data);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a list, and pass a null message, so no toast appears.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // An active service gives its now-playing text, unless it is the no_track
                // placeholder, followed by the current item's uri. Otherwise the list's current
                // item is described. If both give nothing, the app title fills the listening_to
                // string.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getTitle(this, this.titleResId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The position is saved first, so the reloaded list can scroll back to the same
                // row.
                this.saveListState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919721_0d8be25b6f");
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The item id is the row position that populateContextMenu stored, and the group id picks the
     * action. An id of -1 is not handled here. Unknown groups set handled to false and go to the
     * base class.
     */
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final int index = item.getItemId();
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    // When the flag is set, a device that allows writing settings goes straight to
                    // the storage-permission step. Otherwise the settings screen is requested
                    // first, keeping the code and the row.
                    if (this.ringtonePending) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(1, index);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, index);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationPending) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(2, index);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, index);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmPending) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(3, index);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, index);
                        break;
                    }
                    break;
                }
                case 4: {
                    // Shares the description of this row, falling back to the app title. A missing
                    // list or item gives an error toast instead of a chooser.
                    if (this.showShareItem) {
                        Intent intent = null;
                        String shareText = "";
                        if (this.playlist != null) {
                            final AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                shareText = this.describeItem(item2);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getTitle(this, this.titleResId) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                final String msg = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, (CharSequence)msg, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            final String msg2 = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, (CharSequence)msg2, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Play and stream both go through startPlayback, which hands the list to the
                // service. Streaming versus playing a cached file is left to the service.
                case 15:
                case 14: {
                    this.startPlayback(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919721_0d8be25b6f");
                    break;
                }
                case 16: {
                    // Pause and stop act only on the row that is the current track of the
                    // service's list. Selections on other rows are consumed silently.
                    final boolean playlistIsPlaying = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (playlistIsPlaying) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        final Intent data = new Intent(this.audioService.getPauseAction(), (Uri)null, this, (Class)this.audioService.getClass());
                        this.startService(data);
                        break;
                    }
                    break;
                }
                case 17: {
                    final boolean playlistIsPlaying = this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    if (playlistIsPlaying) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        final Intent data = new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass());
                        this.startService(data);
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(index);
                        // Only remote, non-live items can be downloaded. Each request gets a fresh
                        // id, so its autoplay PendingIntent is not merged with an earlier one.
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            final int id = IdGenerator.nextId();
                            final PendingIntent autoplayIntent = createPendingIntent(this, this.playlist, index, item2.title, id);
                            if (autoplayIntent != null) {
                                // With a bound service the call is direct. Otherwise an explicit
                                // DOWNLOAD intent starts the cache service with the same uri and
                                // autoplay data.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadWithOptions(item2.uri, false, true, autoplayIntent);
                                }
                                else {
                                    final Intent data2 = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                    data2.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                                    data2.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    data2.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", (Parcelable)autoplayIntent);
                                    this.startService(data2);
                                }
                                eventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast_1626919721_0d8be25b6f");
                            }
                            else {
                                final String msg3 = this.getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, (CharSequence)msg3, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item2.uri, false);
                            }
                            else {
                                final Intent data3 = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                data3.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                                data3.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                this.startService(data3);
                            }
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound service. There is no intent fallback as there is
                    // for download and delete.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            this.cacheService.cancelDownload(item2.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item2.uri);
                            }
                            else {
                                final Intent data3 = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                data3.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                                this.startService(data3);
                            }
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    // For the playing track, the player seeks to 0 and the saved position is
                    // reset. For any other row, only the saved position is reset. The rows are
                    // redrawn only if something changed.
                    boolean rewind = false;
                    if (this.audioService != null && this.playlist != null) {
                        final boolean playlistIsPlaying2 = this.playlist.matches(this.audioService.getPlaylist());
                        final boolean playingThis = playlistIsPlaying2 && this.playlist.isCurrentIndex(index);
                        if (playingThis) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            rewind = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            rewind = true;
                        }
                    }
                    if (rewind) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            // Stores the item and opens dialog 3. onPrepareDialog for that dialog
                            // starts the actual lookup.
                            this.pendingItem = item2;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 comes from requestWriteSettingsPermission. If writing is now allowed, a complete
        // pending request goes on to the storage step. If not, the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service with a START intent, and both starts and binds the cache service,
     * unless a bind is already done or on its way. It then registers the four local receivers that
     * onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioBound && !this.audioBindPending) {
            this.audioBindPending = true;
            final Intent data = new Intent("com.mivorio.dev805483.app912635.audio.action.START", (Uri)null, this, (Class)AudioService.class);
            data.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            this.bindService(data, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        if (!this.cacheBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            final Intent data = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
            this.startService(data);
            this.bindService(data, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.loadSharedCache("audio_cache.dat");
            this.cacheService.loadCache("Podcast_1626919721_0d8be25b6f_cache.dat");
        }
        // Each receiver is created only when its field is null. onStop sets the field back to
        // null, so there is one registration per start.
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Dialog 2 is built once around infoView, and onPrepareDialog fills it before every show.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup. Other ids go to
     * the base class.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup)null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both mark the dialog as closed, so it is not restored
                        // after recreation.
                        Podcast_1626919721_0d8be25b6f.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Podcast_1626919721_0d8be25b6f.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        // Acts only while a lookup is running. A result that already arrived has
                        // cleared trackInfoTask, so cancel then does nothing.
                        if (Podcast_1626919721_0d8be25b6f.this.trackInfoTask != null) {
                            Podcast_1626919721_0d8be25b6f.this.trackInfoTask.cancel(true);
                            Podcast_1626919721_0d8be25b6f.this.trackInfoTask = null;
                            Podcast_1626919721_0d8be25b6f.this.pendingItem = null;
                            Podcast_1626919721_0d8be25b6f.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * For dialog 2, copies the stored texts into infoView. For dialog 3, starts the lookup that
     * suits the pending item, or closes the dialog with a toast when there is none.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section is shown (VISIBLE) only when its text is non-empty. Otherwise it
                // is hidden with GONE so it takes no space.
                if (this.showingTrackInfo && this.infoView != null) {
                    final TextView title = (TextView)this.infoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        title.setText((CharSequence)((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
                    }
                    final View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.infoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView)this.infoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText((CharSequence)this.trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View albumHeading = this.infoView.findViewById(R.id.album_heading);
                    final View albumLine = this.infoView.findViewById(R.id.album_line);
                    final TextView album = (TextView)this.infoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText((CharSequence)this.trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View yearHeading = this.infoView.findViewById(R.id.year_heading);
                    final View yearLine = this.infoView.findViewById(R.id.year_line);
                    final TextView year = (TextView)this.infoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText((CharSequence)this.trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText((CharSequence)this.trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.infoView.findViewById(R.id.description_line);
                    final TextView description = (TextView)this.infoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText((CharSequence)this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new text has been
                            // laid out. It happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post((Runnable)new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Podcast_1626919721_0d8be25b6f.this.trackInfoScrollY);
                                    }
                                });
                                break;
                            }
                            break;
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // For a live stream whose uri differs from lastBadHtml, a StreamInfoTask
                    // fetches status. Otherwise the dialog is filled at once with the empty
                    // result.
                    if (item.type.isLiveStream()) {
                        if (this.isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            final StreamInfoTask.DownloadListener2 listener = new TrackDownloadListener(this, item);
                            (this.trackInfoTask = new StreamInfoTask(listener)).execute(new String[] { item.uri });
                            break;
                        }
                        this.prepareTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    else {
                        // Files are read for tags. Assets are opened through the AssetManager, and
                        // everything else goes to a RemoteInfoTask with the uri.
                        this.pendingItem = item;
                        final TrackInfoListener listener2 = new TrackInfoListener() {
                            // The item's title with the file's tags (TrackInfoReceiver.3.java).
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                final Podcast_1626919721_0d8be25b6f outer = Podcast_1626919721_0d8be25b6f.this;
                                outer.removeDialog(3);
                                outer.removeHandlerCallbacks();
                                outer.trackTitle = item.title;
                                outer.trackArtist = trackInfo.artist;
                                outer.trackAlbum = trackInfo.album;
                                outer.trackYear = trackInfo.year;
                                outer.trackShoutcast = "";
                                outer.trackDescription = item.description;
                                outer.refreshTrackInfoView();
                                outer.showingTrackInfo = true;
                                outer.removeTrackInfoCallback();
                                outer.showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            this.trackInfoTask = new AssetInfoTask(listener2);
                            try {
                                final AssetInfoTask task = (AssetInfoTask)this.trackInfoTask;
                                String fileName = item.uri;
                                final String assetFolder = this.playlist.audioFolder;
                                // A non-empty audio folder is put in front of the asset name. With
                                // folder "audio" and uri "ep1.mp3", the asset opened is
                                // "audio/ep1.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileName) });
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // TrackInfoUpdater is posted for the item instead.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoUpdater(this, item));
                                }
                            }
                            break;
                        }
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener2);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                        break;
                    }
                }
                // With no pending item the progress dialog is dismissed with a toast. The dismissal
                // is posted because this runs while the dialog is being prepared.
                if (this.handler != null) {
                    this.handler.post((Runnable)new Runnable() {
                        @Override
                        public void run() {
                            Podcast_1626919721_0d8be25b6f.this.removeDialog(3);
                            Toast.makeText(Podcast_1626919721_0d8be25b6f.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                    break;
                }
                break;
            }
        }
    }

    /**
     * Dispatches the player buttons by view id. Play, pause and stop need a bound service. Prev
     * and next go to the service only when it plays this list. Otherwise they move this list's
     * index and redraw.
     */
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    final Intent data = new Intent(this.audioService.getPlayAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    // Without a list the index falls back to 0, while the list itself is still
                    // handed to the service as null.
                    final int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    data.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    data.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    this.startService(data);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919721_0d8be25b6f");
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    final Intent data = new Intent(this.audioService.getPauseAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    this.startService(data);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    final Intent data = new Intent(this.audioService.getStopAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    this.startService(data);
                }
            }
            else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    final Intent data = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    this.startService(data);
                }
                else {
                    if (this.playlist != null) {
                        // Moves only the local list's index. Nothing is played until the user
                        // starts playback.
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    final String msg = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, (CharSequence)msg, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    final Intent data = new Intent(this.audioService.getNextAction(), (Uri)null, this, (Class)this.audioService.getClass());
                    this.startService(data);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    final String msg = this.getString(R.string.error_no_playlist);
                    Toast.makeText(this, (CharSequence)msg, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled order and shows a toast naming the new
                // mode. Without a list, the current mode comes from shuffleMode().
                if (((this.playlist != null) ? this.playlist.shuffleMode : this.shuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    final String msg = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(mode, msg);
                }
                else {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    final String s = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(mode, s);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step. Without a list the cycle starts from OFF.
                final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Codes 1, 2 and 3 set ringtone types 1, 2 and 4 for the stored track when the first result is
     * 0, the granted value. An empty result array does nothing. The pending values are cleared
     * afterwards for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0) {
                    if (results[0] == 0) {
                        this.setAsRingtone(this.pendingTrackIndex, 1);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (results.length > 0) {
                    if (results[0] == 0) {
                        this.setAsRingtone(this.pendingTrackIndex, 2);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (results.length > 0) {
                    if (results[0] == 0) {
                        this.setAsRingtone(this.pendingTrackIndex, 4);
                    }
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    // Reconciles the cached download states with the playlist and the player in the background.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Walks the playlist, stopping early when cancelled. It checks cache entries against files
         * on disk and lines up the playing, streaming and paused states with the player. The
         * result is true when any cache entry changed, which makes onPostExecute redraw the rows.
         */
        protected final Object doInBackground(final Object[] args) {
            boolean pruneNow = false;
            final AudioCacheService cache = Podcast_1626919721_0d8be25b6f.this.cacheService;
            if (Podcast_1626919721_0d8be25b6f.this.playlist != null && cache != null) {
                final boolean haveWifi = NetworkState.isWifiConnected();
                if (Podcast_1626919721_0d8be25b6f.this.audioService != null) {
                    final boolean playlistIsPlaying = Podcast_1626919721_0d8be25b6f.this.playlist.matches(Podcast_1626919721_0d8be25b6f.this.audioService.getPlaylist());
                    // When this list is not playing, each item is compared with AudioItem.empty()
                    // instead of the service's current item.
                    final AudioItem currentAudioItem = playlistIsPlaying ? Podcast_1626919721_0d8be25b6f.this.audioService.getCurrentItem() : AudioItem.empty();
                    for (int itemCount = Podcast_1626919721_0d8be25b6f.this.playlist.getCount(), i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        final AudioItem item = Podcast_1626919721_0d8be25b6f.this.playlist.getItem(i);
                        if (item != null) {
                            final String audioUri = item.uri;
                            final boolean isCurrentItem = item.matches(currentAudioItem);
                            if (cache.isInCache(audioUri)) {
                                final CacheItem cacheItem = cache.getCacheItem(audioUri);
                                // A retained entry keeps its flag only while its cached file is
                                // found. haveFile is true only when the entry names a file and
                                // that file exists.
                                if (cacheItem.retained) {
                                    boolean haveFile = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath = cache.getFilePath(cacheItem.fileName);
                                        final File file = new File(cachedPath);
                                        haveFile = file.exists();
                                    }
                                    if (!haveFile) {
                                        cache.setRetained(audioUri, false);
                                        pruneNow = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath = cache.getFilePath(cacheItem.fileName);
                                        final File file = new File(cachedPath);
                                        haveFile = file.exists();
                                    }
                                    if (haveFile) {
                                        cache.setRetained(audioUri, true);
                                    }
                                    else {
                                        cache.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    pruneNow = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live items start downloading only while Wi-Fi
                                // is connected.
                                if (haveWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentItem)) {
                                    cache.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    pruneNow = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // item is skipped with continue.
                            if (playlistIsPlaying && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState targetState;
                                if (Podcast_1626919721_0d8be25b6f.this.audioService.isPlaying()) {
                                    if (Podcast_1626919721_0d8be25b6f.this.audioService.isStreaming()) {
                                        service = cache;
                                        targetState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = cache;
                                        targetState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!Podcast_1626919721_0d8be25b6f.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cache;
                                    targetState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(audioUri, targetState);
                                pruneNow = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run. A retained entry whose
                    // file still exists is skipped.
                    for (int itemCount = Podcast_1626919721_0d8be25b6f.this.playlist.getCount(), i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        final AudioItem item = Podcast_1626919721_0d8be25b6f.this.playlist.getItem(i);
                        if (item != null) {
                            final String audioUri = item.uri;
                            if (cache.isInCache(audioUri)) {
                                final CacheItem cacheItem = cache.getCacheItem(audioUri);
                                if (cacheItem.retained) {
                                    boolean haveFile = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath = cache.getFilePath(cacheItem.fileName);
                                        final File file = new File(cachedPath);
                                        haveFile = file.exists();
                                    }
                                    if (haveFile) {
                                        continue;
                                    }
                                    cache.setRetained(audioUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean haveFile = false;
                                    if (cache != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String cachedPath = cache.getFilePath(cacheItem.fileName);
                                        final File file = new File(cachedPath);
                                        haveFile = file.exists();
                                    }
                                    if (haveFile) {
                                        cache.setRetained(audioUri, true);
                                    }
                                    else {
                                        cache.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                pruneNow = true;
                            }
                        }
                    }
                }
            }
            else if (Podcast_1626919721_0d8be25b6f.this.playlist != null) {
                final AudioCacheService service = Podcast_1626919721_0d8be25b6f.this.cacheService;
            }
            // The Boolean is boxed into the Object result that onPostExecute reads back.
            return pruneNow;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object obj) {
            final Boolean result = (Boolean)obj;
            if (!this.isCancelled() && result && Podcast_1626919721_0d8be25b6f.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast_1626919721_0d8be25b6f.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into a new list, a sync with the service, an adapter
     * refresh, and spinner control.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // old list. A service with no list counts as playing this one.
                boolean playlistIsPlaying = Podcast_1626919721_0d8be25b6f.this.audioService != null && (Podcast_1626919721_0d8be25b6f.this.audioService.getPlaylist() == null || Podcast_1626919721_0d8be25b6f.this.audioService.getPlaylist().matches(Podcast_1626919721_0d8be25b6f.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast_1626919721_0d8be25b6f.this.shuffleMode();
                final Playlist pl = Podcast_1626919721_0d8be25b6f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Repeat is reset to OFF, and shuffle is taken from shuffleMode(), before the
                    // list is synced and shown.
                    Podcast_1626919721_0d8be25b6f.this.playlist = pl;
                    Podcast_1626919721_0d8be25b6f.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919721_0d8be25b6f.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1626919721_0d8be25b6f.this.syncPlaylistWithService(Podcast_1626919721_0d8be25b6f.this.playlist);
                    Podcast_1626919721_0d8be25b6f.this.setupAdapter();
                    // After a load, the list is saved again. After an expansion the save is left
                    // to the manager, which was asked to save after expanding.
                    Podcast_1626919721_0d8be25b6f.this.savePlaylist();
                    if (playlistIsPlaying) {
                        Podcast_1626919721_0d8be25b6f.this.audioService.setPlaylist(Podcast_1626919721_0d8be25b6f.this.playlist);
                        Podcast_1626919721_0d8be25b6f.this.audioService.playerType = 2;
                    }
                    Podcast_1626919721_0d8be25b6f.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be loaded is rebuilt from the resources.
                Podcast_1626919721_0d8be25b6f.this.expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = Podcast_1626919721_0d8be25b6f.this.audioService != null && (Podcast_1626919721_0d8be25b6f.this.audioService.getPlaylist() == null || Podcast_1626919721_0d8be25b6f.this.audioService.getPlaylist().matches(Podcast_1626919721_0d8be25b6f.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast_1626919721_0d8be25b6f.this.shuffleMode();
                final Playlist pl = Podcast_1626919721_0d8be25b6f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Podcast_1626919721_0d8be25b6f.this.playlist = pl;
                    Podcast_1626919721_0d8be25b6f.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919721_0d8be25b6f.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1626919721_0d8be25b6f.this.syncPlaylistWithService(Podcast_1626919721_0d8be25b6f.this.playlist);
                    Podcast_1626919721_0d8be25b6f.this.setupAdapter();
                    if (playlistIsPlaying) {
                        Podcast_1626919721_0d8be25b6f.this.audioService.setPlaylist(Podcast_1626919721_0d8be25b6f.this.playlist);
                        Podcast_1626919721_0d8be25b6f.this.audioService.playerType = 2;
                    }
                    Podcast_1626919721_0d8be25b6f.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager had no list to deliver.
                Podcast_1626919721_0d8be25b6f.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Podcast_1626919721_0d8be25b6f.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * STATUS_CHANGE redraws the rows. DELETED shows a toast only for a uri in this list.
         * LOADED for either cache file starts a sync and redraws. ERROR shows the service's
         * message.
         */
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast_1626919721_0d8be25b6f.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                    final String messageText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (messageText != null && messageText.length() > 0) {
                        if (Podcast_1626919721_0d8be25b6f.this.playlist != null && Podcast_1626919721_0d8be25b6f.this.playlist.indexOfUri(messageText) != -1) {
                            final String msg = Podcast_1626919721_0d8be25b6f.this.getString(R.string.downloaded_file_deleted);
                            Toast.makeText((Context)Podcast_1626919721_0d8be25b6f.this, (CharSequence)msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                    // Only the shared cache file and this screen's file lead to a sync. Loads for
                    // other screens' files are ignored.
                    if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626919721_0d8be25b6f_cache.dat"))) {
                        Podcast_1626919721_0d8be25b6f.this.cacheSyncTask = Podcast_1626919721_0d8be25b6f.this.new CacheSyncTask();
                        if (Podcast_1626919721_0d8be25b6f.this.cacheSyncTask != null) {
                            Podcast_1626919721_0d8be25b6f.this.cacheSyncTask.execute((Object[])new Void[0]);
                        }
                        final RecyclerView.Adapter adapter2 = Podcast_1626919721_0d8be25b6f.this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {}
                else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                    final String messageText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (messageText != null && messageText.length() > 0) {
                        Toast.makeText((Context)Podcast_1626919721_0d8be25b6f.this, (CharSequence)messageText, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                final String messageText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (messageText != null && messageText.length() > 0) {
                    if (Podcast_1626919721_0d8be25b6f.this.playlist != null) {
                        Podcast_1626919721_0d8be25b6f.this.playlist.indexOfUri(messageText);
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this list, so another screen's
            // playback does not move this seek bar or title.
            final boolean playlistIsPlaying = Podcast_1626919721_0d8be25b6f.this.isPlayingThisPlaylist();
            if (playlistIsPlaying) {
                if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    final RecyclerView.Adapter adapter = Podcast_1626919721_0d8be25b6f.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar. The time label is looked up lazily, as
                    // in progressUpdater.
                    if (Podcast_1626919721_0d8be25b6f.this.seekBar != null) {
                        final int pos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                        Podcast_1626919721_0d8be25b6f.this.seekBar.setProgress(pos);
                        final String posTimeString = TimeFormatter.format(pos);
                        if (Podcast_1626919721_0d8be25b6f.this.timeCurrentView == null) {
                            Podcast_1626919721_0d8be25b6f.this.timeCurrentView = (TextView)Podcast_1626919721_0d8be25b6f.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1626919721_0d8be25b6f.this.timeCurrentView != null) {
                            Podcast_1626919721_0d8be25b6f.this.timeCurrentView.setText(posTimeString);
                        }
                    }
                }
                else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {}
                else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                    final String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    // The error text replaces the track title and is kept in statusText, so it
                    // survives recreation.
                    if (msg != null) {
                        Podcast_1626919721_0d8be25b6f.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }
}
