/*
 * Shows a podcast's episode list in a RecyclerView and runs playback, downloads and playlist
 * loading through three services. onCreate either builds the playlist from resource arrays or asks
 * the playlist manager service to load its saved JSON file. If that load fails, the list is
 * expanded instead, and PlaylistManagerReceiver swaps the result in and passes it to the audio
 * service. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers; onStop saves the list, unbinds and unregisters them, so this wiring lives only
 * between those two calls. Context menu, toolbar buttons and options items become service intents
 * or direct service calls, while CacheSyncTask matches cache records against files on disk. Track
 * details use two managed dialogs: preparing the progress dialog starts a lookup, and its result
 * fills fields that the info dialog then shows.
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
 * Implements the adapter's row and ad callbacks so that row taps (openEpisode) and long presses
 * (populateContextMenu) arrive here, and View.OnClickListener for the transport and mode buttons
 * in the layout.
 */
public class Podcast_1626919813_adab08f165 extends MivorioActivity implements View.OnClickListener, ListItemListeners.ItemClickListener, ListItemListeners.ContextMenuListener, PlaylistAdapter.AdLoadListener, PlaylistAdapter.AdStateListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch read by populateContextMenu; while true, remote tracks that are not yet
     * downloaded get the Download and Download-and-play entries when their cache state allows.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Also set by the audio service's ERROR broadcast through setStatusText, and saved under
     * "StatusText" so a recreated activity shows the same text again.
     */
    private String statusText;                  // Text displayed in title area
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Obtained in onCreate. onStart registers every receiver through it, so onStart must not run
     * before onCreate has set it.
     */
    private LocalBroadcastManager localBroadcasts;
    /**
     * Holds only the most recent sync task, which onStop cancels; cacheSyncTaskStart replaces it
     * without cancelling a run that is still going.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills its child views and
     * onSaveInstanceState reads the scroll offset from it, so both depend on the dialog having
     * been created at least once.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, restored in onCreate and applied by a posted scrollTo when the dialog
     * is prepared.
     */
    int infoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text for the info dialog. showTrackInfo
     * writes them, onPrepareDialog reads them, and they survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Resource id passed to AppUtils.getResourceString when sharing produces no description; it
     * starts at -1 and is not reassigned here.
     */
    int listeningTitle = -1;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a detail lookup for this item is pending. It is saved as the
     * "GettingTrackInfo" parcelable, and on recreation its presence makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. Cancelling the progress dialog or destroying the activity cancels
     * it and drops the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI that differsFromLastBad compares against; when a live stream's URI equals it,
     * case 3 of onPrepareDialog skips the web lookup and shows the basic info at once. Saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a list that the manager must expand. It decides
     * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; nothing else here
     * reads it.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows progress. It is null before the menu exists
     * and whenever needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Deferred progress request: set when progress is wanted before refreshItem exists, applied
     * and cleared once onCreateOptionsMenu provides the item, and saved as
     * "StartProgressWhenActionReady".
     */
    private boolean showProgress;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private int pendingPermissionGroup = -1;    // Group id of pending context menu action awaiting permission grant result
    private int pendingPermissionItem = -1;     // Index of pending context menu action awaiting permission grant result
    /**
     * Asks for track 0 to be played once both a playlist and the audio service are present;
     * onServiceConnected and refreshList consume it and clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * True while the info dialog should be on screen. Its OK and cancel handlers clear it, so a
     * recreation after the dialog closes does not show it again.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. It is replaced as a whole by PlaylistManagerReceiver or by the
     * service's own instance when onServiceConnected finds the same list, and after that activity
     * and service share one object.
     */
    private Playlist playlist;
    private AdLoader cacheSource;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so repeated mode changes replace the text on screen instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;
    private int unsetPositionA = -536870913;
    private int unsetPositionB = -536870913;
    private int toolbarColor;
    /**
     * Set before bindService so a second onStart, or playTrackAt, does not bind again while the
     * first connection is still pending. onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Adopts the service's playlist or gives it ours, then starts any autoplay that the launching
     * intent asked for.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
            // The binder carries a reference to the service; get() can give null, and the null
            // check below then skips all playlist work while audioBound is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no tracks takes this activity's list. If the service
                // already holds the same list, the activity switches to the service's instance so
                // both see one current index and one playback state. A different list is left
                // alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter must be given the service's instance as well, or the rows would
                    // keep drawing the object that was just dropped.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Both connections start a sync. Whichever service connects second sees the other
                // one too, so the last run can fix cache states against live playback.
                cacheSyncTaskStart();
                // An index from the launching intent wins over pendingAutoPlay. Both are reset
                // after use so a later reconnect does not start playback again; for example,
                // AutoPlayTrack 3 plays index 3 once, then autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can re-check goto_current_track now that
            // the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the bound flag changes; audioService keeps its last value and is cleared only
            // in onDestroy.
            audioBound = false;
        }
    };

    private boolean cacheBound = false;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads the shared cache file and this podcast's cache-source file on each connection. The
        // LOADED broadcast that follows starts another sync and redraw in
        // AudioCacheServiceReceiver.
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCachedItems("audio_cache.dat");
            audioCacheService.loadCacheSources("Podcast_1626919813_adab08f165_cache.dat");
            // If the service already plays this playlist, marking it active again lets it resume
            // reporting to this screen.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // playlistView was set in onCreate, before onStart binds, so it is non-null by the
            // time this callback runs.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTaskStart();
        }

        // Rows stop reading cache state once the service is gone. audioCacheService itself is kept
        // here and is cleared only by onStop.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((AdLoader) null);
            }
        }
    };
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * update views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips blinkOn and sets the current-time label visible or invisible, so the label
     * blinks at the timer's rate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Uses the value from before the flip: a tick that starts with blinkOn true shows
                // the label, and the next tick hides it.
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service for the playback position, updates the seek bar and time label, and
     * reschedules itself one second later only while the service is playing, so it stops by itself
     * after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String time;
                    // -1 means the service has no position; the label shows 0:00, and the -1 still
                    // goes to the seek bar.
                    if (position == -1) {
                        time = "0:00";
                        seekBar.setProgress(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatPosition(position);
                    }
                    // The time view is looked up lazily and cached on first use.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so a recreation never replays it; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps buildPlayIntent as a service PendingIntent. PendingIntent matching ignores extras, so
     * with flags 0 a repeated request code would return the earlier intent with its old extras;
     * callers pass a new id from IdGenerator.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // Explicit intent to AudioService. It carries the track index, the player type, the
        // playlist id when there is a playlist, and the manager prefix.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919813_adab08f165_PlaylistManager.getPrefix());
        // A null or empty title adds no TITLE extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
        }
        // A nested PendingIntent that starts the manager loading this podcast's JSON playlist
        // travels with the play request, under its own request id.
        Intent manIntent = Podcast_1626919813_adab08f165_PlaylistManager.createLoadIntent(context, "Podcast_1626919813_adab08f165_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), manIntent, 0);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Handles the return from the system write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            // If write access is now granted, the saved ringtone action moves on to its
            // storage-permission check; if it is still denied, the pending action is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setRingtoneOrRequestPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        // Runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the share text "title (artist, album, date) uri" and wraps it in
     * R.string.listening_to. Parts that are missing drop out with their commas: for title "Ep 1",
     * artist "Ann", no album and a date, the text is "Ep 1 (Ann, <date>) <uri>". An untitled item
     * gives just its URI; a null song gives an empty description inside the wrapper.
     */
    private String describeTrack(AudioItem song) {
        int bAlbum;
        int bArtist;
        int bTime;
        Date date;
        String desc = "";
        if (song != null) {
            String title = song.title;
            if (title != null && title.length() > 0) {
                String artist = song.artist;
                String album = song.album;
                String when = song.date;
                // Each flag is 1 when its field is non-empty and 0 otherwise; the three flags
                // choose which branch below writes the text inside the parentheses.
                bArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                bAlbum = (album != null && album.length() > 0) ? 1 : 0;
                bTime = (when != null && when.length() > 0) ? 1 : 0;
                desc = title;
                if (bArtist != 0 || bAlbum != 0 || bTime != 0) {
                    desc = title + " (";
                    if (bArtist != 0) {
                        desc = desc + artist;
                        if (bAlbum != 0) {
                            desc = desc + ", " + album;
                        }
                        if (bTime != 0) {
                            // The date string goes through DateParser and is then formatted with
                            // DateUtils in the device's locale, using the fixed flag value written
                            // below.
                            date = DateParser.parse(when);
                            desc = desc + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    else if (bAlbum != 0) {
                        desc = desc + album;
                        if (bTime != 0) {
                            date = DateParser.parse(when);
                            desc = desc + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    else if (bTime != 0) {
                        date = DateParser.parse(when);
                        desc = desc + DateUtils.formatDateTime(this, date.getTime(), 524304);
                    }
                    desc = desc + ")";
                }

                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += song.uri;
            }
            else {
                // Without a title nothing is put in parentheses, and a non-empty URI is the whole
                // description.
                String path = song.uri;
                if (path != null && path.length() > 0) {
                    desc += song.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Group id and item are stored first because every later step (rationale dialog, permission
     * result, settings return) reads them from the fields. The group id also serves as the
     * permission request code, so onRequestPermissionsResult sees 1, 2 or 3.
     */
    private void setRingtoneOrRequestPermission(int groupId, int itemId) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            // Groups 1 to 3 map to ringtone, notification and alarm. Any other group does nothing,
            // but the pending fields are still cleared below.
            switch (groupId) {
                case 1: // ringtone
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
        else {
            // When Android says the user should get a reason first, the request is made only after
            // the confirm dialog's OK button; Cancel or back drop the pending action.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        // Uses pendingPermissionGroup as the request code so the
                                        // result reaches the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast_1626919813_adab08f165.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                // and wait for onRequestPermissionsResult()
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager service to load this podcast's JSON file, passing the maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; callers pass 0 or one day (24 × 60 × 60 × 1000 = 86,400,000 ms).
     */
    private void loadPlaylist(long delayMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.action.LOAD", null, this, Podcast_1626919813_adab08f165_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919813_adab08f165_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillis);
        startService(intent);
    }

    /**
     * The playlist is set as the manager's current playlist before the SAVE intent starts, so the
     * service writes this exact object; if the two steps were swapped, it could save whatever list
     * was set before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.action.SAVE", null, this, Podcast_1626919813_adab08f165_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919813_adab08f165_playlist.json");
        Podcast_1626919813_adab08f165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored. CLEAR_TOP brings an existing episode screen forward instead of
     * stacking a new one, the playlist is stored in the manager for that screen to read, and
     * AdManager.startWithAd launches it.
     */
    @Override
    public void openEpisode(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast_1626919813_adab08f165_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1626919813_adab08f165_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.startWithAd(this, new IntentLauncher(this, intent));
    }

    /**
     * Receives a lookup result. It clears the task and item at once so a save from now on will not
     * restart the lookup, then posts the view work to the main-thread handler.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    // A null result and the TrackInfo2.none() object both give the plain track
                    // title and no stream statistics.
                    if (info == null || info == TrackInfo2.none()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The stream title follows the track title after a blank line. The
                        // statistics become five lines: status (online when status is non-zero),
                        // current and unique listeners, peak, maximum and bitrate.
                        String lineSep = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSep + lineSep + info.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always cleared here, so the info dialog hides
                    // those three sections and shows only title, stream block and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    differsFromLastBad(track.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    // Clearing the task and item keeps onSaveInstanceState from saving a finished lookup.
    void dismissProgress() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    // The info dialog opens at its top.
    void clearTrackInfo() {
        infoScrollY = 0;
    }

    /**
     * Publishes a new, empty playlist with this podcast's name, modes and episode class as the
     * manager's current playlist. It then sends EXPAND with the four resource array ids and asks
     * for a save afterwards; the result arrives as PLAYLIST_EXPANDED, which hides the progress
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919813_adab08f165_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast_1626919813_adab08f165/podcast_playlist_166";
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = shuffleMode;
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165_Episode";
        // This local shadows the field: the list on screen stays as it is until the manager's
        // broadcast replaces it.
        Playlist playlist = playlistBuilder.build();
        Podcast_1626919813_adab08f165_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919813_adab08f165_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919813_adab08f165_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919813_adab08f165_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919813_adab08f165_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919813_adab08f165_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressAction();
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; back or
     * an outside tap go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast_1626919813_adab08f165.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * False for a null URI or one equal to lastBadHtml. While lastBadHtml is null, any non-null
     * URI counts as different.
     */
    private boolean differsFromLastBad(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * True only when the service exists, the name is non-empty and a file is present at the path
     * the service gives for that name; partial and downloaded entries are checked with it during
     * sync.
     */
    private boolean hasCachedFile(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds a row's long-press menu. The item id is the row position and the group id names the
     * action, using the numbers that onContextItemSelected switches on. An invalid position gives
     * an empty menu; without a bound cache service, only Share can appear.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int menuPosition) {
        if (playlist != null && playlist.isValidIndex(menuPosition)) {
            AudioItem item = playlist.getItem(menuPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isPlayingThisTrack;
                // Remote tracks not yet on the device get download and stream actions with
                // service-based play state. Local or already downloaded tracks, and null items,
                // get the play and delete branch, which uses the playlist's own playback state.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        // Add the Download, etc. options
                        String cacheKey = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getCacheState(cacheKey);
                            // Download is offered in any cache state except queued, downloading,
                            // downloaded or playing; for example, a STOPPED or NONE entry can be
                            // downloaded.
                            canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            // While a track is streaming, only a plain download is offered, not
                            // download-and-play.
                            if (audioCacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, menuPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, menuPosition, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String cacheKey = item.uri;
                    boolean canCancel = audioCacheService != null && audioCacheService.getCacheState(cacheKey) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) {
                        menu.add(13, menuPosition, 0, R.string.audio_context_menu_cancel_download);
                    }
                    cacheKey = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getCacheState(cacheKey);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, menuPosition, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only if the service holds this same playlist and
                    // its current index is this row.
                    isPlayingThisTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);
                    if (isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(16, menuPosition, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track to be playing or paused. Rewind needs a
                    // position above 0: the live position for the current track, otherwise the
                    // saved resume position.
                    if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, menuPosition, 0, R.string.audio_context_menu_stop);
                        boolean canRewind = audioService != null && audioService.getCurrentPosition() > 0;
                        if (canRewind) {
                            menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        boolean canRewind = audioCacheService.getSavedPosition(item.uri) > 0;
                        if (canRewind) {
                            menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    isPlayingThisTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is hidden only when this row is the current track and the playlist's
                    // state is Playing.
                    if (!isPlayingThisTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, menuPosition, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack) {
                        // Pause is offered while Preparing too, so a track that is still buffering
                        // can be paused.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, menuPosition, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, menuPosition, 0, R.string.audio_context_menu_stop);
                        }
                        boolean canRewind = audioService != null && audioService.getCurrentPosition() > 0;
                        if (canRewind) {
                            menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        boolean canRewind = audioCacheService.getSavedPosition(item.uri) > 0;
                        if (canRewind) {
                            menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for a track the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, menuPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu. The item id is the row position, so -1 falls
     * through to the superclass. Any known group returns true, even when its checks let nothing
     * happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 6: // track details
                    // Get track item for the selected menu position
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Have track; start task to get additional information...
                            trackInfoItem = trackItem;
                            // Opening the progress dialog sets off the lookup: onPrepareDialog
                            // case 3 reads trackInfoItem and starts the task.
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // set as ringtone
                    // The ringtone, notification and alarm cases share two stages: system
                    // write-settings access first, then the storage check in
                    // setRingtoneOrRequestPermission.
                    if (ringtoneAllowed) {
                        boolean havePermission = canWriteSettings();
                        if (havePermission) {
                            setRingtoneOrRequestPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationAllowed) {
                        boolean havePermission = canWriteSettings();
                        if (havePermission) {
                            setRingtoneOrRequestPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmAllowed) {
                        boolean havePermission = canWriteSettings();
                        if (havePermission) {
                            setRingtoneOrRequestPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Live streams cannot be downloaded. When the cache service is bound it is
                        // called directly; otherwise the same request goes out as a DOWNLOAD
                        // intent with autoplay off.
                        if (item != null && item.isRemote() && !item.mediaType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isRemote() && !item.mediaType.isLiveStream()) {
                            // A new request code per download keeps this play PendingIntent from
                            // matching an earlier one and reusing its extras.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent autoplayIntent = buildPlayPendingIntent(this, playlist, position, item.title, requestCode);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    // The cache service fires autoplayIntent when the file is
                                    // ready, which starts this track through AudioService.
                                    audioCacheService.downloadAndPlay(item.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                podcastEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast_1626919813_adab08f165");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 14: // stream
                case 15: // play
                    // Stream and Play both go through playTrackAt, which resumes from the saved
                    // position when the cache has one.
                    playTrackAt(position);
                    podcastEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919813_adab08f165");
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        // Stop and pause only act when the row is the service's current track in
                        // this same playlist; other rows are ignored.
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        // For the current track the service seeks to 0 and the saved position is
                        // reset. For any other track only the saved position is reset, which needs
                        // the cache service. Either case redraws the rows so rewind markers
                        // update.
                        boolean wasPlaying = false;
                        boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSavedPosition(playlist.getUri(position), 0);
                            }
                            wasPlaying = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setSavedPosition(playlist.getUri(position), 0);
                                wasPlaying = true;
                            }
                        }
                        if (wasPlaying) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        // Shares the row's description as plain text. When the description comes
                        // out empty, the listeningTitle resource is used; a missing item or
                        // playlist gives an error toast and no share.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playItem = playlist.getItem(position);
                            if (playItem != null) {
                                String desc = describeTrack(playItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppUtils.getResourceString(this, listeningTitle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the pending action and explains why access is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; Cancel or back drop the pending action.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop need
     * a bound service; next and previous work without one by moving the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                // The service is given this list first, then told to play from the list's current
                // index, or from 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    podcastEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919813_adab08f165");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.next) {
                // When the service plays this list, it does the skip. Otherwise only the local
                // cursor moves and the rows redraw, so a later Play starts at the new index.
                boolean thisList = isPlayingThisPlaylist();
                if (thisList) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.prev) {
                boolean thisList = isPlayingThisPlaylist();
                if (thisList) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. With
                // no playlist, getPlaybackOrder gives SEQUENTIAL, so the first tap turns shuffle
                // on.
                Playlist.ShuffleMode shuffleMode = (playlist != null) ? playlist.shuffleMode : getPlaybackOrder();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, msg);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A null playlist counts as OFF, so the
                // tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local list, then stores the enum name under
     * "REPEAT_MODE" in a private preferences file. commit writes it synchronously before the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sPrefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor sEditor = sPrefs.edit();
            if (sEditor != null) {
                sEditor.putString("REPEAT_MODE", repeatMode.name());
                sEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty msg changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Turning shuffle on reorders each list object once. The identity check skips the
        // service's list when it is the same object as this one, so a shared list is not shuffled
        // twice.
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
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets up the list view, restores saved dialog and progress state, and chooses how the
     * playlist arrives: a manager load or expansion for expandable lists, or a direct build from
     * resource arrays. Services are not bound yet, so autoplay waits for onServiceConnected or
     * refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919813_adab08f165_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on adapter contents, so RecyclerView can skip relayout when
        // items change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        Intent intent;
        // A recreated activity gets back the track-info text, its scroll offset, any lookup in
        // progress, the status line and the progress and refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // Read only on a fresh start; after a rotation the extra is still on the intent, but
        // savedInstanceState is non-null, so the track does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent; the pending
        // one will broadcast its result.
        final boolean hasPlaylistFile = Podcast_1626919813_adab08f165_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasPlaylistFile) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919813_adab08f165_track_types, R.array.Podcast_1626919813_adab08f165_track_files);
            if (playlistExpandable) {
                // Use PlaylistManager to get playlist, if possible...
                needRefreshAction = true;
                // | binds tighter than ?:, so this reads (showingTrackInfo | gettingTrackInfo) ? 0
                // : one day. An open or pending track-info view gives a max age of 0; otherwise a
                // saved file up to 86,400,000 ms old is allowed.
                final long maxAgeMillis = showingTrackInfo | gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Playlist items can't be expanded. Create from resources...
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast_1626919813_adab08f165/podcast_playlist_166";
                // A list that needs no expansion is built at once from the files, titles,
                // descriptions and types arrays, and refreshList creates the adapter at once.
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Podcast_1626919813_adab08f165_track_files, R.array.Podcast_1626919813_adab08f165_track_titles, R.array.Podcast_1626919813_adab08f165_track_descriptions, R.array.Podcast_1626919813_adab08f165_track_types);
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = shuffleMode;
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165_Episode";
                playlist = playlistBuilder.build();
                refreshList();
            }
        }
        else {
            // Playlist manager already has playlist...
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is worked out again; on recreation the
                // saved value is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919813_adab08f165_track_types, R.array.Podcast_1626919813_adab08f165_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running means the manager's list is not ready yet, so progress is
            // shown until PLAYLIST_EXPANDED or an expansion error hides it.
            boolean plEmpty = Podcast_1626919813_adab08f165_PlaylistManager.isExpanding(this);
            if (plEmpty) {
                // Playlist manager playlist is empty - must still be expanding
                showProgressAction();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current display rotation in displayRotation when a display is available.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    private int displayRotation = -1;

    /**
     * Request codes 1 to 3 are the ringtone group ids passed to requestPermissions, and the track
     * comes from pendingPermissionItem. The pending fields are cleared after every result, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String sPermissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // handle any other permissions...
                super.onRequestPermissionsResult(requestCode, sPermissions, grantResults);
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only expandable lists refresh on return. A manager status of EXPANDED starts a new
     * expansion; SAVED reloads the file with a one-day max age; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Podcast_1626919813_adab08f165_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reloads the banner into the same layout once the superclass has handled the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks run in order: external storage mounted, a valid index, not a live stream, and
     * telephony present when the target is the ringtone. Only then does SetRingtoneService get the
     * item, audio folder and type. A failed check shows a toast naming the sound type.
     */
    private void setTrackAsSound(final int trackId, final int ringtoneType) {
        boolean isExternalStorageAvailable = isExternalStorageAvailable();
        if (isExternalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackId)) {
                    item = playlist.getItem(trackId);
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        // Live stream - warn that this is not permitted and ignore the request...
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A Wi-Fi-only device may still set notification and alarm sounds; only the
                    // ringtone is refused.
                    boolean hasPhone = isTelephonyAvailable();
                    if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // WiFi-only device - can't have a ringtone...
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int textRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textRes);
    }

    /**
     * Stores the status text and shows it in the track title view.
     */
    private void setStatusText(String status) {
        // The view is looked up lazily because onStop and playTrackAt set titleView to null.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }


    /**
     * Lowercases the fixed word, giving "podcast_event".
     */
    private static String podcastEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
     */
    private static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts a new background sync each time it is called; a run that is still going continues,
     * and only the newest task is kept for onStop to cancel.
     */
    private void cacheSyncTaskStart() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Walks the playlist in the background and brings each cached entry's state in line with the
     * files on disk and the service's live playback. It returns a Boolean telling onPostExecute
     * whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] anObject) {
            // The field is read once, so the whole loop uses one service reference even if onStop
            // clears the field meanwhile.
            final AudioCacheService audioCacheService = Podcast_1626919813_adab08f165.this.audioCacheService;
            boolean hasFileChanges = false;
            if (playlist != null && audioCacheService != null) {
                // Queued entries are sent to download again only when NetworkState allows
                // downloads now.
                boolean cleanUp = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, every item is compared against
                    // AudioItem.empty(), so no row here is treated as the current track.
                    AudioItem trackItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends it between items.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.matches(trackItem);
                            if (audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                // A partial entry whose file is gone is marked not downloaded, so
                                // its row no longer offers resume from a file that is missing.
                                if (cacheItem.partial) {
                                    boolean isDownload = false;
                                    if (!hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                        isDownload = true;
                                    }
                                    if (isDownload) {
                                        // Partial download whose file is missing; reset its state
                                        audioCacheService.markDownloaded(trackUri, false);
                                        hasFileChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is reset to NONE if its file has gone, or
                                    // marked downloaded again if the file is present; both cases
                                    // count as a change.
                                    boolean isDownload = false;
                                    // Make sure downloaded file is there...
                                    if (!hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                        isDownload = true;
                                    }
                                    if (isDownload) {
                                        // Could not find the file after downloading...
                                        audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        audioCacheService.markDownloaded(trackUri, true);
                                    }
                                    hasFileChanges = true;
                                }
                                // Uses the state read before the changes above; for example, a
                                // DOWNLOADED entry just reset to NONE is not queued again in this
                                // pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cleanUp && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.mediaType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING left on a track the service is not
                                    // playing from this list is stale, so it becomes STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        hasFileChanges = true;
                                    }
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and otherwise left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasFileChanges = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    hasFileChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; queued and playing
                    // states are left untouched.
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);
                                if (cacheItem.partial) {
                                    boolean isDownload = false;
                                    if (!hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                        isDownload = true;
                                    }
                                    if (isDownload) {
                                        // Partial download whose file is missing; reset its state
                                        audioCacheService.markDownloaded(trackUri, false);
                                        hasFileChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownload = false;
                                    // Make sure downloaded file is there...
                                    if (!hasCachedFile(audioCacheService, cacheItem.fileName)) {
                                        isDownload = true;
                                    }
                                    if (isDownload) {
                                        // Could not find the file after downloading...
                                        audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        audioCacheService.markDownloaded(trackUri, true);
                                    }
                                    hasFileChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return hasFileChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            if (!isCancelled() && boolResult && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs: 2 is the info dialog built from a fresh layout, and 3 is an
     * indeterminate progress dialog shown while a lookup runs. The content of both is set in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                final LayoutInflater li = LayoutInflater.from(this);
                infoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so
                                // onSaveInstanceState records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item, so a later
                // save does not restart the lookup; nothing happens when no task is set.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * Case 2 copies the saved fields into the info dialog. Case 3 starts the lookup that matches
     * the item: a web stream query, asset metadata, or remote metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Views are filled only while showingTrackInfo is set; a dialog shown after its
                // flag was cleared keeps what it had.
                if (showingTrackInfo && infoView != null) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(R.string.track_has_no_title);
                        }
                        else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    // Artist, album, year, stream stats and description each follow the same rule:
                    // an empty value hides the heading, divider and text, and a non-empty one
                    // shows all three with the text set.
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling before layout would be limited by the old
                            // content height.
                            if (scrollView != null) {
                                // Restore scroll position...
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3: // getting track info
                // Copied to a local so that listener callbacks clearing the field do not affect
                // the rest of this case.
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    // A live stream is queried over the web unless its URI equals lastBadHtml; in
                    // that case the dialog opens with the basic info at once.
                    if (infoItem.mediaType.isLiveStream()) {
                        // Get web-based stream info...
                        if (differsFromLastBad(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            StreamInfoTask.DownloadListener2 listener = new Podcast_1626919813_adab08f165$TrackInfoDownloadListener(this, infoItem);
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[] {infoItem.uri});
                        }
                        else {
                            showTrackInfo(infoItem, TrackInfo2.none());
                        }
                    }
                    else {
                        trackInfoItem = infoItem;
                        TrackInfoListener listener = new Podcast_1626919813_adab08f165$TrackInfoLoadedListener(this, infoItem);
                        // Assets are read through a file descriptor from the APK; any other
                        // non-stream item is read remotely by its URI.
                        if (infoItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String assetFile = infoItem.uri;
                                String audioFolder = playlist.audioFolder;
                                // A non-empty audio folder is put in front of the asset path:
                                // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3", and an
                                // empty folder opens "ep1.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFile = audioFolder + "/" + assetFile;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
                                infoTask.execute(new AssetFileDescriptor[] {assetFd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the pending lookup is cleared
                                // and a fallback runnable is posted for this item instead of
                                // running a task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1626919813_adab08f165$TrackInfoFallbackRunnable(this, infoItem));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[] {infoItem.uri});
                        }
                    }
                }
                else {
                    // A restored or cleared request without an item closes the progress dialog and
                    // a toast says so.
                    if (handler != null) {
                        handler.post(new Podcast_1626919813_adab08f165$TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Gives SEQUENTIAL, so playlists built or loaded here start unshuffled whatever mode the
     * service or the old list had.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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
     * Share becomes an always-visible action when enabled. Refresh is kept only for expandable
     * lists, and progress that was asked for before the menu existed is applied now; otherwise
     * refreshItem is null so later progress calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showProgressAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item the flag stays
     * true, and onCreateOptionsMenu applies it once the menu is built.
     */
    private void showProgressAction() {
        // Remember to show progress once the refresh action exists
        showProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not show progress again.
     */
    private void hideProgressAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showProgress = false;
    }

    /**
     * Current track is offered only when the service plays this same list and the list has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean canGotoCurrent = false;
            if (playlist != null && audioService != null) {
                boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                canGotoCurrent = thisList && trackIndex != -1;
            }
            gotoCurrentItem.setVisible(canGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Most items either set an intent that is started at the end or act directly. The shuffle
     * items change the mode and still pass the item to the superclass, as does anything unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent = null;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.preferences :
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track :
                if (playlist != null && audioService != null) {
                    boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (thisList && trackIndex != -1) {
                        intent = new Intent(this, Podcast_1626919813_adab08f165_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1626919813_adab08f165_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(Podcast_1626919813_adab08f165.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so restoreScrollPosition in
                // refreshList returns to the same row when the expanded list arrives.
                saveScrollState();
                expandPlaylist();
                podcastEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919813_adab08f165");
                break;
            case R.id.stop :
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_off : {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on : {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                String desc = "";
                // The service's now-playing title is preferred unless it is the no_track text, and
                // the current item's URI is appended. Without a current track, the text comes from
                // describeTrack for the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Share with the now playing title
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    // Append URL
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += trackItem.uri;
                    }
                }
                else {
                    // Just share the current/next podcast name
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        desc = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppUtils.getResourceString(this, listeningTitle));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                break;
            default :
                handled = false;
                break;
        }
        // Any intent built above counts as handled and is started here, which covers preferences,
        // the episode screen and share.
        if (intent != null) {
            handled = true;
            startActivity(intent);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919813_adab08f165_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means no colour was found, and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int toolbarTextColor) {
        if (i != -1) {
            toolbarColor = i;
        }
    }

    /**
     * Moves the list's cursor and reads the item through the adapter. The service gets this list,
     * the index and, when the cache has one, a saved position of 0 or more to seek to. Nothing
     * starts unless the adapter returns an item and the service is bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int startPosition = audioCacheService.getSavedPosition(trackItem.uri);
                if (startPosition >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", startPosition);
                }
            }
            startService(intent);
            titleView = null; // So the new title will always be displayed
            // If the service is not bound, the same intent also binds it, and the bind request is
            // marked so onStart does not bind a second time.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index, in this activity's private preferences.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Creates the adapter on first use or points it at the current list and cache service,
     * restores the scroll position, then handles autoplay. Autoplay runs here only when the
     * service is already bound; otherwise onServiceConnected does it.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            // Create PlaylistAdapter, passing audioCacheService as cache source if available...
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919813_adab08f165);
            playlistView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter adapter2 = (PlaylistAdapter) adapter;
            if (adapter2 != null) {
                adapter2.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter2.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on another list. A service paused on this same list is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !thisList) {
                    playTrackAt(autoPlayTrack);
                }
                // The launching track index is used once whether or not it played, so later
                // refreshes do not retry it.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean thisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !thisList) {
                    playTrackAt(0);
                }
            }
            else {
                // With no autoplay pending, the method ends here and pendingAutoPlay stays false.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the list position on every pause so a return to this screen scrolls back to the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the lookup item only while a lookup is pending, and reads the live scroll offset from
     * the info dialog while it is showing. The text fields are always written, even when null, and
     * onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to the audio and cache services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type preference is read again because the user may have changed it in
        // PodcastPreferences while away.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!audioBound && !audioBindRequested) {
            // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and
            // player type go along in the bind intent.
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT asks the system to treat it as important as this activity.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            // Already bound: the cache files are reloaded to pick up downloads finished while the
            // screen was stopped.
            audioCacheService.loadCachedItems("audio_cache.dat");
            audioCacheService.loadCacheSources("Podcast_1626919813_adab08f165_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each onStart registers exactly one of each.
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
            if (audioCacheReceiver != null) {
                localBroadcasts.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcasts.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcasts.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcasts.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist if needed, unbinds from the services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        // The list is saved first unless the manager is already saving or expanding. The adapter's
        // cache source is cleared before the cache service is released and unbound, so rows stop
        // using it first.
        super.onStop();
        if (playlistExpandable && !Podcast_1626919813_adab08f165_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the sync loop at the next item and keeps onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((AdLoader)null);
        }
        // Runs before unbinding, while audioCacheService still refers to the service.
        AudioCacheService.release(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcasts.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are cleared so lookups and updates after restart use fresh views.
        titleView = null;
        seekBar = null;
        hideProgressAction();
    }

    /**
     * Cancels any running lookup so it cannot deliver to this destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Write-settings access exists as a separate grant only from API 23 (M); on older versions it
     * counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * True only when both the service and the playlist exist and the service holds the same list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisList = false;
        if (audioService != null && playlist != null) {
            thisList = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return thisList;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE returns false, which
     * blocks setting a ringtone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tMgr == null)
                || (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Hands the new playlist to the audio service, carrying over its current track and playback state.
     */
    private void syncPlaylistWithService(Playlist newList) {
        // Returns without changes when the service holds a different list. For the same list, the
        // service's index is kept if it still points at the service's current item; otherwise the
        // item is searched in newList by equality, then by URI. For example, an item playing at
        // index 4 that is now at 5 in newList sets index 5.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // When the service already holds the activity's playlist object, index matching is
                // skipped; only the playback state is copied below.
                if (!serviceList.sameAs((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newList.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The service's live state goes to the new list before the hand-over, so rows show
                // the right play state at once.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no list at all, in which case newList is handed
            // over unchanged.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Reacts to the manager service. LOADED and EXPANDED adopt its current playlist with repeat
     * OFF and the default order, sync it with the service and redraw. Only LOADED saves afterwards
     * and only EXPANDED hides progress. NOT_LOADED starts an expansion, and ERROR hides progress
     * when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Have loaded playlist...
                boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist managerPlaylist = Podcast_1626919813_adab08f165_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand the playlist...
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED but without saving, because the expand request asked the
                // manager to save after expanding.
                boolean wasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist managerPlaylist = Podcast_1626919813_adab08f165_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideProgressAction();
            }
            else if (!"com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Podcast_1626919813_adab08f165.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text is turned into a PlaylistStatus; only ERROR_EXPANDING has an
                // effect, ending the refresh progress.
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(text);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service. Status changes redraw rows; a deletion of a track
     * in this list shows a toast; loading either of this screen's cache files starts a sync and
     * redraws; errors show the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI is in this playlist; deletions for
                // other podcasts are ignored.
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isInPlaylist = false;
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(fromUri);
                        if (trackIndex != -1) {
                            isInPlaylist = true;
                        }
                    }
                    if (isInPlaylist) {
                        Toast.makeText(Podcast_1626919813_adab08f165.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two files this screen loads in onStart and onServiceConnected start a
                // sync.
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626919813_adab08f165_cache.dat")) {
                        cacheSyncTaskStart();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                // A null or empty message shows no toast.
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast_1626919813_adab08f165.this, text, Toast.LENGTH_LONG).show();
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

    /**
     * Ignores every broadcast while the service is not playing this playlist. Otherwise state
     * changes redraw rows, position updates move the seek bar and time label, and errors replace
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isCurrentPlaylist = isPlayingThisPlaylist();
            if (!isCurrentPlaylist) {
                // Broadcast is for another playlist; don't change any current state
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is set; a missing position extra
                // counts as 0, shown as formatted by TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.formatPosition(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(time);
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }
}
