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
 * The activity passes itself to PlaylistAdapter2 as the item click listener, the context menu
 * listener and the ad listener (see refreshList), so row taps arrive in onItemClick and long
 * presses build their menu in onTrackContextMenu.
 */
public class Podcast_1626919790_0f376aebbf extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {

    /**
     * Holds a ringtone request that is waiting on a permission: 1 for ringtone, 2 for
     * notification, 3 for alarm, or -1 when nothing is pending. The same number is used as the
     * request code for the storage permission, which is how onRequestPermissionsResult knows which
     * sound type to apply. Every outcome (grant, denial, cancel) resets it and pendingIndex to -1.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the item the pending ringtone request applies to, or -1; it is read back
     * after the permission result or after the settings screen returns.
     */
    private int pendingIndex = -1;

    /** The player type */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Given to AppUtils.getAppTitle to build the share text when no item text is available;
     * nothing in this class changes it from -1.
     */
    int appTitleRes = -1;

    /** Adapter view, layout manager and data object */
    protected RecyclerView recyclerView;
    /**
     * Used both to scroll to the saved "listIndex" on refresh and to read the first fully visible
     * row when the list state is saved.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It may be replaced by the audio service's own instance when
     * that service already holds the same playlist, so both then share one object, or by the
     * playlist manager's playlist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. It stays
     * null until onCreate builds it or one of those broadcasts delivers it, so most methods check
     * it first.
     */
    private Playlist playlist;

    /** Task that validates the cache state of the playlist items */
    private CacheRefreshTask cacheRefreshTask;

    /** The most recent toast shown - reused to reduce object allocations */
    private Toast toast = null;

    private int tintColor = 0xDFFFFFFF;

    private int toolbarColor = 0xDFFFFFFF;

    /** The service binder for audio playback */
    private AudioService audioService;

    /** Is the audio service bound? */
    private boolean audioBound = false;

    /** Is audio service binding pending */
    private boolean audioBindPending = false;

    /** Receiver for audio service events */
    private AudioServiceReceiver audioReceiver;

    /** Receiver for ringtone service events */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Can a track be set as a ringtone? */
    private boolean canSetRingtone = false;

    /** Can a track be set as a notification sound? */
    private boolean canSetNotification = false;

    /** Can a track be set as an alarm sound? */
    private boolean canSetAlarm = false;

    /** Track Info values */
    boolean showingTrackInfo;
    /**
     * The info* strings are what dialog 2 displays. setTrackInfo or registerBroadcastReceiver fill
     * them, and onSaveInstanceState/onCreate carry them across recreation under the TrackInfo*
     * bundle keys so a reopened dialog shows the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of dialog 2's description. It is read from the scroll view while the
     * dialog shows when state is saved, and applied by a posted scrollTo in onPrepareDialog;
     * showTrackInfo and updatePlayerStateToIdle reset it to the top.
     */
    int infoScrollY;
    /**
     * The running info lookup. It is cancelled when the user cancels progress dialog 3 or when the
     * activity is destroyed, and cleared when the result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being looked up. onPrepareDialog(3) reads it to choose the lookup
     * kind, and it is saved as GettingTrackInfo while set, so a recreated activity treats the info
     * as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * URI of a stream whose info is not queried again; isNewBadHtml compares against it and dialog
     * 3 shows empty info for that URI instead of starting a lookup. It is volatile, so a write
     * from one thread is seen by the others, and it survives recreation under LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it,
     * and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration change retains this instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts the animation once refreshItem is found, and stopRefreshAnimation
     * clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * The menu's refresh item, or null before the menu is built or when refresh is removed; the
     * refresh animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Gates both adding Share (group 4) to the context menu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;

    /** Display the Share menu item? */
    private boolean showShareItem = true;

    /** The handler used to post dialog updates */
    private final Handler handler = new Handler();

    /** The progress bar seek bar */
    private SeekBar seekBar;
    /**
     * The blink runnable uses this value to pick visibility and then flips it, so each run
     * alternates the time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeText;
    private TextView trackTitleText;
    /**
     * The last footer text set; it is saved as StatusText and put back through setStatusText after
     * recreation.
     */
    private String statusText;

    /** The broadcast receiver that receives broadcasts from the audio cache service */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /** The broadcast receiver that receives broadcasts from the playlist manager service */
    private PlaylistManagerReceiver playlistReceiver;

    /** The local broadcast manager that receives local notifications of events */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Asks for playback from track 0 once both the playlist and the audio service exist. onCreate
     * sets it false, and the audio connection and refreshList clear it after acting on it.
     */
    private boolean startFromFirstTrack;
    private int toolbarSwatch;

    /**
     * cacheBound and cacheBindPending guard binding to the cache service: onStart binds only when
     * neither is set, and onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * Static, so it is shared by every instance of this screen; when false, the Download and
     * Download-and-Play items are left out of the context menu.
     */
    private static boolean downloadsAllowed = true;
    /**
     * Display rotation recorded at the end of onCreate, -1 until then.
     */
    private int rotation = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. It is used once, by
     * whichever of the audio connection callback or refreshList runs first with both a playlist
     * and a service present, and is then reset to -1 so it does not replay.
     */
    private int autoPlayTrack = -1;

    /** The audio cache service */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader adLoader;

    /**
     * Layout of dialog 2, inflated in onCreateDialog and searched in onPrepareDialog and
     * onSaveInstanceState; null until dialog 2 has been created.
     */
    private View infoView;

    /** The service connection for audio playback */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder's reference; it can still come out null, so the
            // playlist steps below run only when both the service and a playlist exist, while
            // audioBound is set regardless.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist may already be playing. Only when it is the same
                // playlist does the activity take over the service's object, so the current index
                // and play state come from the player and the adapter shows that same instance; a
                // different playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's instance if it holds this playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist, or an empty one, so this screen's playlist is
                    // handed to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Now that the audio service connection is made, check the cache state
                // of all items in the playlist and validate it.
                startCacheRefresh();

                // A launch-requested track takes precedence over startFromFirstTrack. Both are
                // cleared afterwards, so a reconnect after onStart does not restart playback.
                // Example: launched with AutoPlayTrack 3, the connection plays index 3 and sets
                // autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else if (startFromFirstTrack) {
                    playTrack(0);
                    startFromFirstTrack = false;
                }
            }
            // Rebuilds the options menu so goto_current_track becomes visible once the service
            // holds this playlist with a current index.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only audioBound is cleared here; audioBindPending keeps its value until onStop
            // resets it.
            audioBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // From here until onStop the field points to the bound cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // Select the current list of files and merge
            audioCacheService.selectFile("audio_cache.dat");
            // Loads this screen's own cache file and merges it into the shared one selected above;
            // onStart repeats the same pair when the service is already bound.
            audioCacheService.loadAndMerge("Podcast_1626919790_0f376aebbf_cache.dat");
            // The service is reactivated only when it is already playing this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter is missing if no playlist has reached refreshList yet; in that case
            // refreshList passes the cache service in when it creates the adapter.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // The cache check also runs here because CacheRefreshTask does nothing without a cache
            // service, so the connection that completes second gives a full pass over both
            // services.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter drops its cache reference so rows stop querying a service that has
            // disconnected.
            cacheBound = false;
            adLoader = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AdLoader) null);
            }
        }
    };

    /** Toggles the visibility of the current time text */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // Nothing happens until setCurrentTimeText has looked up the time view.
                if (currentTimeText != null) {
                    if (blinkVisible) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Updates the seek bar and current time from the audio service and repeats
     * every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Needs both a bound service and a seek bar; when either is missing the loop ends
            // without reposting.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the player has none; the bar is set to that value and
                    // the text shows 0:00. Otherwise the text is the position formatted by
                    // TimeFormatter.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // It reposts itself every second only while playing, so a pause or stop ends
                    // the loop; each run reads the position fresh rather than adding time.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Get a PendingIntent that starts the audio service playing the
     * specified track of the playlist.
     * @param context The context
     * @param playlist The playlist if any
     * @param index The index to play
     * @param title The title to show, if any
     * @param requestCode The request code of the PendingIntent
     * @return A PendingIntent that will start playing the track
     */
    static PendingIntent getPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // With flags 0, Android returns an existing PendingIntent when one with the same request
        // code and an equal intent exists, so callers pass a fresh IdGenerator id (as group 11
        // does) to get one per request.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Get an intent for playing the specified playlist and track.
     * @param context The context
     * @param playlist The playlist if any
     * @param index The index to play
     * @param title The title to show, if any
     * @return The intent that will start playing the track
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        // Builds an explicit PLAY intent for AudioService with the track index, player type,
        // playlist id and manager prefix, plus a PendingIntent that asks the playlist manager to
        // load the saved playlist JSON.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        // Without a playlist the id extra is left out; the index and the other extras are still
        // sent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1626919790_0f376aebbf_PlaylistManager.getActionPrefix());

        // Title is added only when non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1626919790_0f376aebbf_PlaylistManager.createLoadIntent(context,
                "Podcast_1626919790_0f376aebbf_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the text used to share an item.
     * @param audioItem The item to describe
     * @return The "listening to" text for the item
     */
    private String buildShareText(AudioItem audioItem) {
        // Stays empty for a null item or an item with neither title nor uri; the listening_to
        // format then wraps the empty text.
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.dateString;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // A non-empty title gets a bracket with whichever of album, artist and date exist,
                // comma separated, followed by a space and the uri. Example: title "Ep1", no
                // album, artist "Jo", no date gives "Ep1 (Jo) " + uri; with none of the three the
                // result is "Ep1 " + uri.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // Each date branch calls getTime on DateParser's result, so a
                            // non-empty dateString must parse to a non-null Date; the date is
                            // shown with abbreviated month and the year.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + audioItem.uri;
            } else {
                // Without a title only the uri is shared; when that is null or empty the
                // description stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The description is inserted into the listening_to format string, which gives the
        // returned text.
        return getString(R.string.listening_to, description);
    }

    /**
     * Check file save permission and call setAudioAs if granted. Request
     * permission if not already granted.
     * @param type The request type: 1 ringtone, 2 notification, 3 alarm
     * @param index The index in the playlist
     */
    private void setRingtoneWithPermission(int type, int index) {
        // The pair is stored first so the dialog buttons and the permission callbacks know which
        // type and item to apply later.
        pendingType = type;
        pendingIndex = index;
        // Storage permission is checked before setAudioAs starts SetRingtoneService; when it is
        // missing, the request goes through the system dialog and setAudioAs runs later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog comes first; its positive button
            // requests the permission, while the negative button, any other button and cancel
            // clear the pending pair so no later callback acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType (1 to 3) becomes the request code, matching the
                                    // cases of onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Podcast_1626919790_0f376aebbf.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            } else {
                // First request - just ask.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already held: types 1, 2 and 3 map to RingtoneManager's ringtone,
            // notification and alarm types; any other value does nothing. The pending pair is
            // cleared in every case afterwards.
            switch (type) {
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing stays pending once the request has been handled directly.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request that the playlist be loaded.
     * @param maxFileAgeMillis The maximum age of a saved playlist file
     */
    private void requestPlaylistLoad(long maxFileAgeMillis) {
        // Asks the playlist manager service to load the saved playlist JSON; the result arrives at
        // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expand instead.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.action.LOAD",
                null, this, Podcast_1626919790_0f376aebbf_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919790_0f376aebbf_playlist.json");
        // onCreate passes 86400000 ms (24 hours) in the usual case and 0 while track info is
        // showing or pending; onRestart passes 24 hours.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(intent);
    }

    /**
     * Display the track info dialog for the item using the information
     * returned for it.
     * @param item The item the info is for
     * @param trackInfo The track info obtained, if any
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Run on UI thread to show dialog
        trackInfoTask = null;
        // Clearing the task and item ends the pending-lookup state, so onSaveInstanceState stops
        // saving GettingTrackInfo.
        trackInfoItem = null;
        // The handler was created with the activity on its main thread, so posting moves the
        // dialog work there and lets this method be called from a lookup callback.
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // Removes progress dialog 3, fills the info fields, resets the scroll to
                        // the top, marks the info as showing and then shows dialog 2;
                        // onPrepareDialog(2) reads the fields just set, so this order matters.
                        removeDialog(3);
                        setTrackInfo(item, trackInfo);
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    // The steps the track-info files ($TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    /**
     * Ends the lookup: both are cleared, so onSaveInstanceState stops saving GettingTrackInfo and
     * a recreated screen does not fetch again.
     */
    void unregisterBroadcastReceiver() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The fields the track-info files fill; registerBroadcastReceiver hands them to dialog 2's. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Hands the fields the track-info files filled to the ones dialog 2 shows, and drops a dialog
     * built for earlier fields, so showDialog builds it from the new ones.
     */
    void registerBroadcastReceiver() {
        infoTitle = trackInfoTitle;
        infoAlbum = trackInfoAlbum;
        infoArtist = trackInfoArtist;
        infoYear = trackInfoYear;
        infoShoutcast = trackInfoShoutcast;
        infoDescription = trackInfoDescription;
        removeDialog(2);
    }

    /** The info dialog opens at its top. */
    void updatePlayerStateToIdle() {
        infoScrollY = 0;
    }

    /** Handle repeat button press */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Both the service and the local playlist are set because they can be separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
        // Saved under REPEAT_MODE as the enum's name; commit writes synchronously on the calling
        // thread.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast
        if ((toastText != null) && (toastText.length() > 0)) {
            if ((toastText != null) && (toastText.length() > 0)) {
                // The toast is created once with empty text and then only its text changes, so a
                // new message replaces one still on screen.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty toastText changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            // Turning shuffle on reshuffles the order every time, even when shuffle was already
            // on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The identity check keeps a playlist shared with the service from being shuffled twice;
        // when the service holds a different object, that object is updated and shuffled on its
        // own.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /** Fill the track info values from the item and the track info */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference with !=, so only that exact object counts as
        // no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty summary is placed under the title after a blank line, using the platform
            // line separator.
            if (trackInfo.getSummary().length() > 0) {
                infoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSummary();
            } else {
                infoTitle = item.title;
            }
            // Builds five lines of stream figures: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from a formatted
            // string resource.
            shoutcast =
                    getString(trackInfo.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always set empty here, so onPrepareDialog hides those
        // sections; the description comes straight from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Shows a permission dialog
     * @param message The permission request rationale
     * @param onAction The action to take when a button is selected
     * @param onCancel The action to take when the dialog is cancelled
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onAction, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onAction, which tells them apart by its which argument; back or an
        // outside touch goes to onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onAction).setNegativeButton(android.R.string.cancel, onAction).setOnCancelListener(onCancel).create().show();
    }

    /** Does the cached file with this name exist? */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // The name is resolved through the cache service's file path; a null service or a null or
        // empty name counts as missing without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Is the URL different from the last one without track info?
     * @param url The current track URL
     * @return If the URL is not the last bad one
     */
    private boolean isNewBadHtml(String url) {
        // A null url is never new; any other url is new unless it equals lastBad7Html, and a null
        // lastBad7Html matches nothing.
        return ((url != null) && !url.equals(lastBad7Html));
    }

    /**
     * Check system settings write permission and call setRingtoneWithPermission if granted.
     * Request permission if not already granted.
     */
    private void requestSettingsPermission(int type, int audioItemIndex) {
        // The pair is stored before the dialog appears so onActivityResult can resume with it.
        pendingType = type;
        pendingIndex = audioItemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user allows this package to modify
                            // system settings; request code 50 is what onActivityResult checks,
                            // and the negative button, other buttons and cancel clear the pair.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Hand the playlist to the audio service, keeping the current track of
     * the service's playlist when it is the same playlist.
     */
    private void setPlaylistFromService(Playlist intentPlaylist) {
        // Does nothing without a bound service or a playlist to hand over.
        if (audioService != null && intentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new playlist is given to the service as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds the activity's current object, only the playback
                // state is copied. Otherwise the service's playlist must be the same playlist by
                // isSameAs, or the method returns without changing the service.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(intentPlaylist)) {
                        return;
                    }
                    // Finds the playing track in the new playlist: the service's current index
                    // when its item is the current track, otherwise the current item by identity
                    // and then by uri. Example: a reload moves the current episode from 4 to 6;
                    // index 4 fails isSameTrack, indexOf finds 6, and 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = intentPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = intentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (intentPlaylist.isValidIndex(index)) {
                        intentPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list marks the right row.
                intentPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(intentPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Set the status text displayed in the footer */
    private void setStatusText(String text) {
        statusText = text;
        // The view is looked up lazily and kept; playTrack and onStop clear the cached reference
        // so the next call looks it up again.
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /** Start playback of the specified item */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index moves before the adapter check, so it changes even when nothing can play
            // yet.
            playlist.setCurrentIndex(index);
        }
        AudioItem currentItem = null;
        // The item comes from the adapter, so before the adapter exists or with an unbound service
        // no playback starts.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(index);
        }
        if ((currentItem != null) && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // The play action name comes from the service itself, and the intent is explicit to
            // its class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

            // Resume from the last cached position
            if (audioCacheService != null) {
                // Playback resumes at the cache service's stored progress for this uri; a negative
                // value means none, so no SEEK_TO extra is sent and play starts from the
                // beginning.
                int cachePosition = audioCacheService.getProgress(currentItem.uri);
                if (cachePosition >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", cachePosition);
                }
            }

            // startService keeps the service running after an unbind; the binding is added only
            // when not already bound, and is flagged as pending.
            startService(intent);
            trackTitleText = null;
            // The view reference is dropped so setStatusText finds it again after playback starts.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the selected item as a ringtone, notification or alarm.
     * @param index The index in the playlist
     * @param type The ringtone type: RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setAudioAs(int index, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid index, an item
        // that is not a live stream, and telephony when the type is ringtone. Each failure shows a
        // long toast, most naming the sound type; otherwise SetRingtoneService receives the item,
        // the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set as any sound.
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service to copy the file
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Get the name of the type of ringtone to use for text
     * @param type The ringtone type: RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     * @return The translated name of the specified ringtone type
     */
    private String getTypeLabel(int type) {
        int resId;
        // Alarm is tested first and the two other types in the switch; any other value throws
        // IllegalArgumentException. RingtoneManager.TYPE_ALARM is 4, so the request codes 1 to 3
        // used in this class must not be passed here directly.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getEventPrefix() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to expand the playlist from the resources.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1626919790_0f376aebbf_PlaylistManager.class);
        // The playlist built here is stored with the manager as its current playlist before the
        // expand intent is sent, giving the id, modes and episode class; the intent itself only
        // carries the ids of the four resource arrays and the file name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1626919790_0f376aebbf/podcast_playlist_161";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClass = "com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf_Episode";
        Podcast_1626919790_0f376aebbf_PlaylistManager.setCurrentPlaylist(builder.build());
        // Files, titles, descriptions and track types are four parallel resource arrays that
        // together make up the tracks.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919790_0f376aebbf_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919790_0f376aebbf_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919790_0f376aebbf_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919790_0f376aebbf_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919790_0f376aebbf_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
        startRefreshAnimation();
    }

    /** Refresh the list and start a pending playback */
    private void refreshList() {
        // Before setContentView has provided the list there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its three listeners; later
        // calls give the existing adapter the current playlist and, when bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter2(
                    this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919790_0f376aebbf));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        // Restore the last list position
        restoreListPosition();

        // Pending playback starts only when the service is preparing, or paused on a different
        // playlist; either way the request is used up. Example: autoPlayTrack 2 with the service
        // paused on another playlist plays index 2; if the service is playing something, nothing
        // starts and the 2 is still dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing requested the method returns without clearing any flag.
                if (!startFromFirstTrack) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            startFromFirstTrack = false;
        }
    }

    /**
     * Get the shuffle mode, set here or taken from the playlist or
     * the audio service.
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Restore adapter list position */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Reads the row saved by saveListState from this activity's own preferences; with none
            // saved it scrolls to row 0.
            int listPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /** Set the current playback time text */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Save the current list position, player state and playing track
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
            // then the playlist's playback state name and current index, all in one synchronous
            // commit.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Store the player state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a service, a playlist, and the service holding the same playlist by
        // isSameAs; prev and next and the audio receiver depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /** May the app write system settings? */
    private boolean canWriteSettings() {
        // Before Android 6.0 (M) modifying system settings needs no runtime grant, so true is
        // returned there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Start the task that validates the cache state of the playlist items */
    void startCacheRefresh() {
        // Each call starts a new task and replaces the reference, so onStop cancels only the most
        // recent one; earlier tasks run to completion.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /** Does this device have telephony? */
    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio; a null manager counts as having
        // telephony.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Intentionally permissive if we can't get the info
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Is the external storage mounted? If so, it's possible to
     * copy files to the external storage for ringtones.
     * @return If the external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Expanding the refresh action view shows the progress; without the menu item yet, the
        // request is stored in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Clearing the stored request as well keeps a later menu build from restarting the
        // animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.action.SAVE",
                null, this, Podcast_1626919790_0f376aebbf_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919790_0f376aebbf_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, set before
        // startService; the intent only names the file.
        Podcast_1626919790_0f376aebbf_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Show the episode screen for the selected track */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP brings back an existing episode screen instead of stacking a new one; the
        // screen reads the playlist from the manager's static slot and the index from TRACK_INDEX.
        Intent intent = new Intent(this, Podcast_1626919790_0f376aebbf_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1626919790_0f376aebbf_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdManager.start with an ActivityStarter that wraps the intent.
        AdManager.start(this, new ActivityStarter(this, intent));
    }

    /** Customize the context menu */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // Items get the action as group id and the playlist index as item id, which
        // onContextItemSelected reads back. Invalid indexes or a missing playlist leave the menu
        // empty, and without a bound cache service only Share can be added.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean activeItem = true;
                // Remote downloadable items not yet cached get download, cancel, stream and
                // transport items from their cache state; every other row (null item, local, not
                // downloadable, or already cached) gets the play, pause and stop set and Delete.
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.hasCachedFile(item.uri)) {
                    if (downloadsAllowed) {
                        String uri = item.uri;
                        CacheItem.CacheState status;
                        // The download items appear only when the item is not queued, downloading,
                        // downloaded or playing, and Download and Play is also hidden while
                        // streaming. Example: a STREAMING item shows only Download (12); an item
                        // in state NONE shows both 11 and 12.
                        boolean enabled = audioCacheService != null
                                && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (enabled) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uriDownloading = item.uri;
                    // Cancel (13) is offered only while the cache service reports DOWNLOADING.
                    boolean downloading = audioCacheService != null
                            && audioCacheService.getStatus(uriDownloading) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uriStream = item.uri;
                    CacheItem.CacheState streamStatus;
                    // Stream (14) is hidden while streaming, downloading, downloaded or playing,
                    // so a queued item can still be streamed.
                    boolean streamable = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(uriStream)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is active only when the service holds this playlist and the row is
                    // its current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        activeItem = false;
                    }
                    // In this branch Pause and Stop follow the service's live state, while the
                    // other branch uses the playlist's stored playbackState.
                    if (activeItem && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (activeItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        // Rewind (18) is offered for the active row only once its position is past
                        // 0; an inactive row gets it when saved progress is above 0.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same active-row test as in the download branch.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        activeItem = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play (15) is offered unless this row is the active one and its playlist
                    // state is Playing.
                    if (!activeItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (activeItem) {
                        // Pause shows for Playing or Preparing and Stop for any state other than
                        // Stopped; an inactive row with saved progress above 0 can still be
                        // rewound.
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete (19) appears only when a cached file exists for the item.
                    if ((item != null) && audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share (4) is added for every valid index while shareEnabled is set, whatever the
            // cache state.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919790_0f376aebbf_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities' class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen; the permission is read
        // again instead of trusting resultCode, and a pending pair resumes in
        // setRingtoneWithPermission, which then checks storage.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Without a stored pair there is nothing to resume, and the pair is left as it is.
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handle the player buttons */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the playlist to the service and starts its current index, or 0
                    // with no playlist; without a bound service the button does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast_1626919790_0f376aebbf");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // While this playlist is playing, the service moves to the previous track;
                    // otherwise only the local current index moves and the list redraws, and with
                    // no playlist a toast shows.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Same as prev: the service advances when playing this playlist, otherwise
                        // the playlist advances locally with the MANUAL reason.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the playlist's mode, or
                    // getShuffleMode without a playlist, and confirms with a toast.
                    if (((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, a null mode counting
                    // as OFF; the new mode and its toast text go to setRepeatMode.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String text = "";
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            text = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            text = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            text = getString(R.string.repeat_is_off);
                            break;
                        default:
                            break;
                    }
                    setRepeatMode(repeatMode, text);
                }
                break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onTrackContextMenu; an id of -1 and
        // unknown groups go to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need their can-set flag. With write-settings access they
                    // continue to the storage check; otherwise the settings request runs first and
                    // resumes through onActivityResult.
                    if (this.canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (this.canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (this.canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // Group 4 shares buildShareText of the item as plain text through ACTION_SEND,
                    // with toasts when the playlist or item is missing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Create the shareable text
                                String title = buildShareText(audioItem);
                                // An empty share text is replaced by the listening_to text with
                                // the app title.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleRes));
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
                    }
                    break;

                case 6:
                    // Group 6 stores the item and opens progress dialog 3; onPrepareDialog(3) then
                    // starts the lookup for that item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download and Play (11) needs a downloadable item that is not a stream.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                            // A fresh request code gives this download its own play PendingIntent.
                            int id = IdGenerator.next();
                            PendingIntent intent = getPlayIntent(this, playlist, index, audioItem.title, id);
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    // The bound service gets the PendingIntent together with its
                                    // autoplay flag; when unbound, the same request goes as a
                                    // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                                    // AUTOPLAY_INTENT.
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, intent);
                                } else {
                                    Intent serviceIntent =
                                        new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", intent);
                                    startService(serviceIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast_1626919790_0f376aebbf");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Plain download (12): through the bound service, or a DOWNLOAD intent
                        // with AUTOPLAY false when unbound, under the same downloadable,
                        // non-stream rule as group 11.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel needs the bound cache service; without it this choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Stream (14) and Play (15) both go through playTrack, which resumes from the
                    // cached progress.
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919790_0f376aebbf");
                    break;

                case 16:
                    // Pause (16) and Stop (17) act only on the row the service is currently
                    // playing from this playlist; for any other row they do nothing.
                    if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind (18) needs both a service and a playlist.
                    if ((audioService != null) && (playlist != null)) {
                        boolean requestUpdate = false;
                        // For the active row the player seeks to 0 and the stored progress is
                        // cleared; for any other row only the stored progress is cleared, which
                        // needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            requestUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            requestUpdate = true;
                        }

                        // The list redraws only when one of the two paths ran, so progress shown
                        // in the rows updates.
                        if (requestUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete (19) goes through the bound service, or as a DELETE intent when
                    // unbound; the DELETED broadcast that follows shows a toast.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true even when its checks failed, so the event is
            // consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919790_0f376aebbf_activity_title);

        // The list layout was set by setContentView, which the superclass calls before this point.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean infoPending;

        // Get saved settings
        if (savedInstanceState != null) {
            // Restores dialog and refresh state; infoPending starts as whether dialog 2 was
            // showing.
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item also counts as pending info, which changes the maximum
            // file age passed to the load request below.
            if (trackInfoItem != null) {
                infoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // startProgressWhenReady, needRefreshAction and playlistExpandable are restored so the
            // menu and refresh animation match the state before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoPending = false;
        }

        // Play the specified track if requested by the starting intent
        Intent startIntent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not replay the track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Playback from track 0 is not requested on start.
        startFromFirstTrack = false;

        // When the manager is not already loading or expanding, the playlist is either requested
        // from it (expandable) or built at once from the four resource arrays.
        if (!Podcast_1626919790_0f376aebbf_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether expansion is needed is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1626919790_0f376aebbf_track_types,
                    R.array.Podcast_1626919790_0f376aebbf_track_files);
            if (playlistExpandable) {
                // Add refresh button to the action bar since this list supports a refresh
                needRefreshAction = true;
                // Uses a 24-hour maximum age normally, 0 when dialog 2 was showing or info was
                // pending.
                requestPlaylistLoad(!showingTrackInfo && !infoPending ? 86400000L : 0L);
            } else {
                // Build playlist from entries in resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable: the playlist exists at once and refreshList shows it, with the
                // id, modes and episode class also used by startPlaylistExpand.
                builder.id = "Podcast_1626919790_0f376aebbf/podcast_playlist_161";
                builder = builder.withResources(this,
                    R.array.Podcast_1626919790_0f376aebbf_track_files,
                    R.array.Podcast_1626919790_0f376aebbf_track_titles,
                    R.array.Podcast_1626919790_0f376aebbf_track_descriptions,
                    R.array.Podcast_1626919790_0f376aebbf_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClass = "com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are computed on a fresh start only (restored
            // ones are kept), and the spinner resumes if it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1626919790_0f376aebbf_track_types,
                    R.array.Podcast_1626919790_0f376aebbf_track_files);
            }
            if (Podcast_1626919790_0f376aebbf_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it into the same layout
        // again.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; its OK button and cancel clear showingTrackInfo, so it is
            // not shown again after recreation.
            case 2:
                // Inflate the layout for the track info dialog
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                     .setTitle(R.string.audio_context_menu_track_info)
                     .setView(infoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public final void onClick(DialogInterface dialogInterface, int which) {
                             // Only this flag changes; the info strings keep their values.
                             showingTrackInfo = false;
                         }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public final void onCancel(DialogInterface dialogInterface) {
                             showingTrackInfo = false;
                         }
                     })
                     .create();
                break;

            // Dialog 3 is an indeterminate progress spinner shown while a lookup runs.
            case 3:
            {
                // Wait for track info task to return
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only with a running task is it cancelled and the dialog removed, so
                        // onPrepareDialog gets a new dialog the next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Remove dialog now that the user canceled it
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item, when kept, is always shown as an action with the share icon.
        if (showShareItem) {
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
        // With the refresh item kept, an animation requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the refresh action the reference is cleared so the animation code does
            // nothing.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout as onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) keeps the task's result from reaching a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped on destroy.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track only when the service
                // holds this playlist with a current index; otherwise shows no_current_track.
                if (playlist != null && audioService != null) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (activePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1626919790_0f376aebbf_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1626919790_0f376aebbf_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.refresh:
                // Scroll and play state are saved before the playlist is rebuilt.
                saveListState();
                // Starts the expand and the refresh animation.
                startPlaylistExpand();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919790_0f376aebbf");
                return true;

            case R.id.repeat_mode_all:
                // The menu repeat choices pass null text, so no toast appears, and they fall
                // through to the superclass when there is no playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.share:
            {
                String text = "";
                // Prefers the service's now-playing text, unless it is the no_track text, followed
                // by the current item's uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current track in the service, the playlist's current item is used;
                    // if all yields nothing, the app title is shared.
                    text = buildShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleRes)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            }

            case R.id.shuffle_mode_off:
                // The shuffle choices break to the superclass instead of returning true, and show
                // no toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop returns true even with no service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Save the current list location.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can use it on the next
        // refresh.
        saveListState();
        // A retained instance is marked again only by the next retain call.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // This runs on every show of dialog 2. Each of the five sections shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are GONE.
                if (showingTrackInfo && (infoView != null)) {
                    // Update the track info screen
                    TextView titleTextView =
                        (TextView) infoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        String title = ((infoTitle != null) && (infoTitle.length() > 0)) ?
                                infoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeadingView =
                            infoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            infoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) infoView.findViewById(R.id.artist_text);
                    // The album, year, stream and description sections below use the same
                    // visible-or-GONE pattern as this one.
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView =
                            infoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            infoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView =
                            infoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            infoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView =
                            infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView =
                            infoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            infoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the description scroll position
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; ScrollView clamps scrollTo to the content size, so an earlier
                            // call would be cut to the old height.
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
            {
                // Dialog 3 starts a lookup matching the kind of item: stream status for streams,
                // the asset file descriptor for assets, a network fetch otherwise; each task gets
                // a listener built around this activity and the item.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Streams query their status unless the uri is lastBad7Html.
                    if (item.source.isStream()) {
                        // Query the stream only if it did not fail before
                        if (isNewBadHtml(item.uri)) {
                            // The task is stored before execute so a cancel of the dialog can
                            // reach it.
                            trackInfoItem = item;
                            TrackInfoDownloader.DownloadListener2 callback = new Podcast_1626919790_0f376aebbf$TrackInfoDownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        // A stream that failed before skips the query and shows the dialog at once
                        // with empty info.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    // The item is set again, so the pending lookup is saved if the activity is
                    // recreated.
                    trackInfoItem = item;
                    TrackInfoListener callback = new Podcast_1626919790_0f376aebbf$TrackInfoLoadedListener(this, item);
                    // Assets are opened here on the UI thread and the descriptor is passed to the
                    // task.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            String filesPath = playlist.folder;
                            if ((filesPath != null) && !("".equals(filesPath))) {
                                filePath = filesPath + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(afd);
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // fallback runnable is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast_1626919790_0f376aebbf$TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Any other item is looked up by uri through the network task.
                    RemoteInfoTask networkTask = new RemoteInfoTask(callback);
                    trackInfoTask = networkTask;
                    networkTask.execute(item.uri);
                    return;
                }
                // With no item the progress dialog is removed again and a toast says so. The removal
                // is posted so it runs after this show completes.
                if (handler != null) {
                    handler.post(new Podcast_1626919790_0f376aebbf$TrackInfoErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same test as the goto_current_track handler, so the item is visible only when
        // selecting it would open a track.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int itemIndex = playlist.getCurrentIndex();
                if (activePlaylist && itemIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission; a grant applies the matching
        // RingtoneManager type to pendingIndex, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is reset whatever the result, including for other request codes.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Expand or reload an expandable playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart.
        if (playlistExpandable) {
            AdManager.onRestart();
            // The manager's stored status picks the action: EXPANDED expands again from the
            // resources, SAVED reloads with a 24-hour limit, and any other status does nothing.
            PlaylistStatus status = Podcast_1626919790_0f376aebbf_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Lets onPause tell a retained instance apart by clearing this flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a lookup is pending; onCreate then treats the
        // info as pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while dialog 2 shows; otherwise onCreate's
        // default of 0 applies.
        if (showingTrackInfo && (infoView != null)) {
            View scrollViewView =
                    infoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                infoScrollY = scrollViewView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // The info strings are saved even when the dialog is closed.
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioBound && !audioBindPending) {
            // The bound and pending flags keep a start that follows an earlier bind from binding
            // twice.
            audioBindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT, so it keeps running after an
        // unbind; when already bound, the two cache files are selected and merged again.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // Same selection and merge as in the connection callback.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919790_0f376aebbf_cache.dat");
        }

        // Set up broadcast receivers
        if (audioCacheReceiver == null) {
            // Receivers are created once per start; onStop unregisters and clears them, so the
            // next onStart registers new ones. All use LocalBroadcastManager, so they receive only
            // broadcasts sent within this app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                // The cache, audio, ringtone and playlist receivers below follow the same
                // register-once pattern.
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /** Save the playlist, unbind the services and unregister the receivers */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast_1626919790_0f376aebbf_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        // The refresh task is cancelled; it keeps its own copy of the cache service, which stays
        // usable while the field below is cleared.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // The audio service is unbound, but audioService itself is cleared only in onDestroy.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        // The adapter drops the cache service before the service is unbound and the field cleared.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AdLoader) null);
        }
        // Cache state is saved before unbinding, and this call also runs when the cache service
        // never connected, when audioCacheService is null.
        AudioCacheService.saveCache(this, audioCacheService);
        // The reference is cleared together with the binding flags.
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        // Every registered receiver is removed and its field cleared so onStart registers it
        // again.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so setStatusText and setCurrentTimeText look them up again.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the last valid color is kept.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Broadcast receiver for the ringtone service */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one shown so far.
                boolean repeated = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Podcast_1626919790_0f376aebbf_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist comes from the manager's static slot, not from the
                // broadcast.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Always override the playlist settings here
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order: match the current track with the service, rebuild the list (which may
                    // start pending playback), then save the loaded playlist.
                    setPlaylistFromService(playlist);
                    refreshList();
                    savePlaylistState();

                    // Restore playlist to the audio service if the same playlist was playing
                    if (repeated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist. Expand now
                startPlaylistExpand();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without saving, since the expand request
                // already asked the manager to save.
                boolean repeated = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                        Podcast_1626919790_0f376aebbf_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Always override the playlist settings here
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    refreshList();

                    // Restore playlist to the audio service if the same playlist was playing
                    if (repeated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A playlist operation error has occurred
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING needs handling, to stop the spinner; valueOf throws
                // IllegalArgumentException for a name that PlaylistStatus lacks.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change redraws every row, since the broadcast is not mapped to a single
                // row here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((filePath != null) && (filePath.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(filePath);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String filePath = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((filePath != null) && (filePath.length() > 0) && (playlist != null)
                        && playlist.indexOfUri(filePath) != -1) {
                    // Notify the user that the file was deleted.
                    Toast.makeText(Podcast_1626919790_0f376aebbf.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Reacts only to loads of the two cache files this screen uses, checking the cache
                // again and redrawing.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1626919790_0f376aebbf_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors show a toast only when a message comes with them.
                String toastText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (toastText != null && toastText.length() > 0) {
                    Toast.makeText(Podcast_1626919790_0f376aebbf.this, toastText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle events for the playlist that is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws every row so the playing marker moves.
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text only while a seek bar is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The error message is displayed as status text
                String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // Only non-null error text replaces the footer.
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /** Task that validates the cache status of each item of the playlist. */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Object... unused) {
            // Returns true when any cache entry changed, so onPostExecute redraws the list.
            boolean modified = false;
            // A local copy keeps the service reference stable while onStop clears the field.
            final AudioCacheService audioCacheService = Podcast_1626919790_0f376aebbf.this.audioCacheService;
            // playlist and audioService are read from the activity on each access, while the cache
            // service is fixed in the local copy.
            if ((playlist != null) && (audioCacheService != null)) {
                // Online state is read once per pass.
                boolean online = NetworkState.isOnline();
                if (audioService != null) {
                    // The service branch also marks play states; the else branch below checks only
                    // retained and downloaded files.
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is not playing this playlist, the current item is
                    // AudioItem.empty().
                    AudioItem currentItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop stops early once cancelled; each item is checked on its own.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Found once here and used both for the STOPPED rule and for setting
                            // the live play state.
                            boolean foundCurrent = item.isSameItem(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A retained entry stays retained only with its file present;
                                // otherwise it is released.
                                if (cacheItem.retained) {
                                    // Release a retained item whose file is gone
                                    if (!cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Retain a downloaded file, or reset the status if it is gone
                                    if (cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        // A downloaded entry whose file exists becomes retained;
                                        // one whose file is gone is reset to NONE; both count as
                                        // changes.
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // The state comes from the CacheItem fetched above, before any
                                // setStatus call in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when online and only for
                                // downloadable non-stream items; a PLAYING or STREAMING mark on
                                // anything other than the service's current item becomes STOPPED.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    // Restart queued downloads
                                    if (item.isDownloadable() && !item.source.isStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!activePlaylist || !foundCurrent)) {
                                    // Items marked as playing that aren't playing are stopped
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's state comes from the live player: STREAMING or
                            // PLAYING while playing, PAUSED when paused; when neither, continue
                            // skips it without counting a change.
                            if (activePlaylist && foundCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; continue skips entries
                    // needing no change, so modified is set only after a change. Example: retained
                    // with its file present is skipped, retained with its file gone is released
                    // and counts.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // False also when the playlist or the cache service was missing.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updateList) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && updateList && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
