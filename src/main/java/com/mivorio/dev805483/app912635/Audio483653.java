/*
 * Runs one audio playlist screen: a RecyclerView of tracks above play, pause, previous, next,
 * shuffle and repeat controls and a seek bar, with playback handed to AudioService through a bound
 * connection and local broadcasts. The playlist comes from Audio483653_PlaylistManager, which
 * loads, expands or saves it on request and replies with broadcasts. PlaylistManagerReceiver turns
 * each reply into a new `playlist`, and syncServicePlaylist reconciles it with the service's own
 * copy. onStart binds the service and registers three receivers and onStop undoes both, so service
 * updates reach the screen only between those calls. Track context menus start downloads through
 * AudioCacheService, set ringtones through SetRingtoneService after a write-settings then storage
 * permission chain, and open a track info dialog filled by background tasks.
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
 * The adapter built in refreshPlaylistView receives this activity for both its item click and
 * track menu callbacks. onCreate makes it the OnClickListener of each control button it finds in
 * the layout.
 */
public class Audio483653
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.TrackMenuListener,
               AdListeners.AdLoadListener,
               AdListeners.AdStateListener
{
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the literal "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * PLAYLIST_FILENAME names the stored playlist in the load, expand and save intents sent to the
     * playlist manager; the two cache names are pushed into AudioCacheService as soon as its
     * connection comes up.
     */
    private static final String PLAYLIST_FILENAME = "Audio483653_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_XML_FILENAME = "Audio483653_cache.dat";
    /**
     * Key set on the playlists this activity builds in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio483653/playlist_102";

    /**
     * Each SET_*_PERMISSION value is used twice: as the requestCode given to requestPermissions
     * and as the ringtone kind kept in pendingPermissionType, so onRequestPermissionsResult can
     * switch on the code it gets back. They must stay distinct from each other and from
     * WRITE_SETTINGS_REQUEST, which returns through onActivityResult instead.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int SET_ALARM_SOUND_PERMISSION = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Ids for the managed dialogs: showDialog and removeDialog pass them, onCreateDialog builds
     * the matching dialog and onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO_SIMPLE = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Mirror RingtoneManager's type constants so they can go straight to SetRingtoneService and
     * serve as switch labels in getRingtoneTypeName, which throws on any other value.
     */
    private static final int REQUEST_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int REQUEST_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int REQUEST_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    // Group IDs of the track context menu items.
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * A context menu item's id carries the list position and its group id selects the action.
     * onTrackMenuCreate adds only the track info, ringtone, notification, alarm and share groups;
     * onContextItemSelected also handles the download, queue, cancel, playback, reset and delete
     * groups.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_ACTIVATE = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean sAllowed = true;

    /**
     * True between the cache connection's onServiceConnected and onServiceDisconnected.
     */
    private boolean cacheBound;
    private boolean retained;
    /**
     * Set when showTrackInfo opens the info dialog and cleared by its OK button or by cancelling.
     * It is saved across recreation, and while it is restored onCreate passes a max age of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Records a refresh spinner requested before the Refresh menu item existed;
     * onCreateOptionsMenu replays the request once it has captured the item.
     */
    private boolean progressRunning;
    /**
     * Decides in onCreateOptionsMenu whether the Refresh item is kept; set from the expandable
     * state in onCreate and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager to build
     * the list. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are available starts
     * playback at track 0. onCreate clears it, and each consumer clears it after acting.
     */
    private boolean refreshPending;
    /**
     * serviceBound is true while audioConnection is connected. bindRequested stops onStart from
     * issuing a second bindService while one is outstanding, and onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * The visibility the blink timer applies to the current-time text on its next run.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Passed to AppStrings.getShareTitle when no track text is available for sharing.
     */
    int selectedIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another.
     */
    private Toast toast = null;

    /**
     * accentColor tints the play, pause, previous and next buttons and the time and title texts.
     * tintColor, derived from it in applyThemeColors, colours the shuffle and repeat indicators in
     * their off state. applyThemeColors reassigns both, first from onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Captured in onCreateOptionsMenu only when the Refresh action is kept and null otherwise;
     * while it is null, showRefreshSpinner defers through progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the title should be
     * refreshed or blanked.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask metadataTask;
    private AdLoader pendingLoad;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both playlist and service consumes it
     * and resets it to -1, so it acts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Vertical scroll of the info dialog; saved in onSaveInstanceState and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Created with the activity, so posted runnables run on the main thread; used to defer dialog
     * changes until the current call has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Ringtone kind (a SET_*_PERMISSION code) and list position carried across the asynchronous
     * permission dialogs; -1 in either means no request is pending. onActivityResult resumes only
     * when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Contents of the track info dialog. showTrackInfo or the track-info helper classes fill them,
     * onPrepareDialog reads them, and they are saved and restored under the "TrackInfo*" keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set from the menu choice until the lookup ends. It is
     * saved as "GettingTrackInfo" so onCreate can restore it for the wait dialog's
     * onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background lookup; cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose stream metadata is not fetched again: hasNewHtml returns false for it, and
     * onPrepareDialog then builds the dialog from the playlist item. volatile makes a write on any
     * thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Holds the bound AudioService. The same connection object is passed to every bindService call
     * and to unbindService in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder carries a reference to the service; the null check below guards against
            // that reference yielding nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Get the seekbar and time/track name TextViews and update them.
            updateSeekBar();

            // If the service is paused on this playlist, start the time blinking again.
            if(audioService != null)
            {
                // A service paused on this playlist resumes the time blinking, so the screen
                // matches the paused state once the connection returns.
                if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(titleBlinker != null)
                        titleBlinker.start();
                }

                if(playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // There is both a service playlist and a local playlist.
                        // If they are the same, replace the local playlist with the
                        // service playlist in order to get the current playback state.
                        if(playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // startPosition 0 and setResumePlayback(false) reset the service's
                            // start point in each branch that hands a playlist over or adopts one.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            // The adapter must be switched to the service's object too, or it
                            // would keep drawing the old one.
                            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        // The service doesn't have a playlist yet, so give it
                        // to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }

                    // A requested track wins over a pending refresh. Both flags are cleared so
                    // refreshPlaylistView does not start playback a second time.
                    if(autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if(refreshPending)
                    {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // The indicators follow the saved preferences, which getShuffleMode and getRepeatMode
            // read before consulting the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The cache service is told which files hold its state as soon as the reference is
            // set, which is also the point from which this activity's download calls use it
            // directly.
            audioCacheService.setCacheFile(CACHE_FILENAME);
            audioCacheService.setPlaylistCacheFile(CACHE_XML_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            pendingLoad = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Each run shows or hides the current-time text according to titleBlinkVisible and then
        // flips the flag, so successive runs alternate. Nothing happens until the time view has
        // been looked up.
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reschedules itself on the seek bar every 1000 ms for as long as the service reports playing,
     * so the chain ends on its own after a pause or stop. A position of -1 shows "0:00", and a
     * missing service or seek bar ends the run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null)
                return;

            if(seekBar != null)
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" share text. With a title, the present details follow it in
     * brackets in artist, album, year order, joined by ", ": title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)". A URL item then gets a space and its uri. Without a
     * title only the uri is used, and a null item or one with neither gives the format string an
     * empty argument.
     */
    private String describeItem(final AudioItem item)
    {
        String result = "";
        if(item != null)
        {
            final String title = item.title;
            if(title == null || title.length() <= 0)
            {
                final String filename = item.uri;
                if(filename != null && filename.length() > 0)
                    result = item.uri;
            }
            else
            {
                result = title;

                // Add artist, album and year information if available.
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                if(haveArtist || haveAlbum || haveYear)
                {
                    result += " (";
                    if(haveArtist)
                    {
                        result += artist;
                        if(haveAlbum)
                            result += ", " + album;
                        if(haveYear)
                            result += ", " + year;
                    }
                    else if(haveAlbum)
                    {
                        result += album;
                        if(haveYear)
                            result += ", " + year;
                    }
                    else
                    {
                        result += year;
                    }
                    result += ")";
                }
                if(item.isUrl())
                {
                    boolean endsWithSpace = (result.length() > 0);
                    if(endsWithSpace)
                        result += " ";
                    result += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /*
     * Requests the external storage write permission if necessary, then sets
     * the ringtone, notification sound or alarm sound.
     */
    private void checkPermissionThenSetRingtone(final int ringtoneType, final int itemNumber)
    {
        // Stores the request first because both the rationale dialog and the system prompt answer
        // asynchronously. The permission code doubles as the request code, so
        // onRequestPermissionsResult can map it back to a RingtoneManager type. When permission is
        // already held, the mapping happens here and the pending pair is cleared at once.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemNumber;
        final int hasPermission = ContextCompat.checkSelfPermission(
            this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // Ask the user for permission to save to external storage.
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Show an explanation to the user asynchronously.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Positive re-requests with the stored code. The negative button and
                            // any other value discard the pending request, so a later result does
                            // not act on it.
                            switch(which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // After the user sees the explanation in the dialog,
                                // try again to request the permission.
                                ActivityCompat.requestPermissions(Audio483653.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            }
            else
            {
                // There is no previous response on file, so just request the
                // permission.
                ActivityCompat.requestPermissions(this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    ringtoneType);
            }

            // The ringtone is set in onRequestPermissionsResult() if the user
            // grants the permission.
        }
        else
        {
            // Permission has already been granted.
            switch(ringtoneType)
            {
            case SET_RINGTONE_PERMISSION:
                setRingtone(itemNumber, REQUEST_TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION:
                setRingtone(itemNumber, REQUEST_TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND_PERMISSION:
                setRingtone(itemNumber, REQUEST_TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private void loadPlaylist(final long maxAge)
    {
        // Asks the playlist manager to read PLAYLIST_FILENAME and passes maxAge unchanged. The
        // reply comes through PlaylistManagerReceiver: PLAYLIST_LOADED installs the list and
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        final Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.LOAD",
            null, this, Audio483653_PlaylistManager.class);

        // After the service finishes loading the playlist, it will send a broadcast with the result.
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // The steps the track-info helpers (Audio483653$TrackInfoLoadedListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void hideTrackInfoDialog()
    {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoViews()
    {
        removeDialog(DIALOG_TRACK_INFO_SIMPLE);
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoState()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called when a lookup finishes. It clears the pending lookup at once and posts the dialog
     * work to handler, so that work runs after the caller returns. An info that is null or is the
     * TrackInfo2.empty() instance means no stream data: the title stays the item title and the
     * stream section stays empty.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    String shoutcast;
                    if(info == null || info == TrackInfo2.empty())
                    {
                        // No stream info available.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        final String eol = System.getProperty("line.separator");
                        // With a song title, the dialog title stacks the item title, a blank line
                        // and the song: "Radio X" and "Song" give "Radio X", two line separators,
                        // then "Song".
                        if(info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the system line separator: online when status is
                        // non-zero and offline otherwise, then the current listeners with their
                        // limit, the peak, the maximum and the bitrate.
                        shoutcast = getString(
                            (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.currentListenersLimit)
                            + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this path; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_SIMPLE);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when SHUFFLE is chosen, then to the
     * service's playlist, then redraws the indicator. The mode name is stored under
     * "PLAYLIST_MODE" and read back by getShuffleMode. The options menu passes null to skip the
     * toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast)
    {
        // Set the mode in the local playlist and update the local playlist order,
        // if necessary.
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set the mode in the service playlist.
        final AudioService service = audioService;
        final Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only reshuffle the service playlist if it differs from the
                // local playlist.
                final boolean hasNewItems = (playlist != null) ? !servicePlaylist.hasSameItems(playlist) : true;
                if(hasNewItems)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle mode to the shared preferences so it will
        // be loaded next time.
        final SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * SEQUENTIAL resets the icon and uses the tint colour, while SHUFFLE keeps the current icon
     * and uses the accent colour. Any other mode resets to the tint colour and returns before the
     * shared setColorFilter.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
        {
            int shuffleColor;
            switch(mode)
            {
            case SEQUENTIAL:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = tintColor;
                break;
            case SHUFFLE:
                shuffleColor = accentColor;
                break;
            default:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleImage.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent colour. The setColorFilter after the switch
     * decides the final colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
        {
            int repeatColor;
            switch(mode)
            {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = tintColor;
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = accentColor;
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeColors.getAttrColor(this, R.attr.colorPrimary));
                repeatColor = accentColor;
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, when present, gets the mode before the local playlist. The name is persisted
     * under "REPEAT_MODE", so getRepeatMode returns it next time, even after the playlist has been
     * replaced.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast)
    {
        final AudioService service = audioService;
        if(service != null)
            service.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save the repeat mode to the shared preferences so it will
        // be loaded next time.
        final SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons share confirmListener, which tells them apart by its which argument. Dismissing
     * with back or an outside touch goes to cancelListener instead, so callers must clear their
     * pending state in both.
     */
    private void showConfirmDialog(
        final String message,
        final DialogInterface.OnClickListener confirmListener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    /**
     * Shows the pause button only when the caller reports playing and the service holds this
     * activity's playlist, and the play button otherwise, so playback of another list leaves this
     * screen showing play. The buttons are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        boolean playing;
        if(isPlaying && isPlayingThisPlaylist())
            playing = true;
        else
            playing = false;

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; while lastBadHtml is still null, any
     * non-null URL gives true.
     */
    private boolean hasNewHtml(final String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /*
     * Asks the user to allow this app to modify the system settings, which is
     * needed to change the ringtone.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemNumber)
    {
        // Keeps the ringtone kind and position, then asks for confirmation before opening the
        // system write-settings screen for this package. That screen returns through
        // onActivityResult with WRITE_SETTINGS_REQUEST, which continues with the storage check;
        // declining or cancelling drops the pending pair.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = itemNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    switch(which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            });

        // The ringtone is set in onActivityResult() if the user grants permission.
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and then given
     * each new message.
     */
    private void showToast(final String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * newPrimaryColor -1 means no swatch colour. The accent then becomes the contrast colour of
     * the toolbar theme's primary colour, or keeps its current value if the theme attribute is
     * absent. The tint is the blend of the theme's primary colour and the accent, or the accent
     * itself without a toolbar theme. onCreate calls this with -1 and onToolbarSwatchReady calls
     * it again with the swatch colour.
     */
    private void applyThemeColors(int newPrimaryColor)
    {
        int defThemeId;

        // Set the color of the play buttons and labels, based on the primary
        // color of the theme or the action bar.
        if(newPrimaryColor == -1)
        {
            defThemeId = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
            if(defThemeId != 0)
            {
                // No swatch to use to set the accent color.  Use the primary color
                // instead.
                newPrimaryColor = ThemeColors.getContrastColor(ThemeColors.getThemePrimaryColor(this, defThemeId));
                accentColor = newPrimaryColor;
            }
        }
        else
            accentColor = newPrimaryColor;

        // Set the tint color, which determines the color of the shuffle and repeat
        // icons.
        tintColor = accentColor;
        // The toolbar theme is looked up again because the first lookup happens only when no
        // colour was passed.
        defThemeId = ThemeColors.getAttrResourceId(this, R.attr.toolbar_theme);
        if(defThemeId != 0)
        {
            final int primaryColor = ThemeColors.getThemePrimaryColor(this, defThemeId);
            tintColor = ThemeColors.getBlendedColor(primaryColor, accentColor);
        }

        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(accentColor);
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(accentColor);
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if(prevImage != null)
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if(nextImage != null)
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Set the color for the shuffle and repeat indicators.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid position, an item that is not a
     * live stream, and a phone device when the kind is ringtone; each failure shows a long toast
     * and stops. On success the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService. SetRingtoneReceiver is registered for that service's RINGTONE_SET and
     * ERROR broadcasts.
     */
    private void setRingtone(final int pos, final int ringtoneType)
    {
        if(!isStorageMounted())
        {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item.
        final Playlist list = playlist;
        if(list != null)
        {
            AudioItem item = (list.isValidIndex(pos)) ? list.getItem(pos) : null;
            if(item != null)
            {
                if(item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if(!isPhoneDevice() && ringtoneType == REQUEST_TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", list.folder);
                serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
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

    private void setTotalTime(final String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Moves the local current index, then takes the item from the adapter. Nothing is sent while
     * the adapter lacks the item or the service reference is null, and in that case only the index
     * changes. Otherwise the playlist is handed to the service and a play intent carrying the
     * index is started.
     */
    private void playTrackAt(final int position)
    {
        final Playlist list = playlist;
        if(list != null)
        {
            list.setCurrentIndex(position);
        }

        // Get the selected item.
        final PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (recyclerAdapter != null) ? recyclerAdapter.getItem(position) : null;

        if(item != null && audioService != null)
        {
            // Give the playlist to the service so it will have it even if the activity
            // is destroyed.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar find it again and fetch the
            // service's now-playing text for the new track.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // The service was already bound, so update the seekbar and
                // time/track name TextViews.
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(final String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps one of the three REQUEST_TYPE constants to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        int nameId = 0;

        switch(ringtoneType)
        {
        case REQUEST_TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case REQUEST_TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case REQUEST_TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * statusText is stored even when the view is missing, so the text survives in the instance
     * state and still guides updateSeekBar's title check.
     */
    private void setTrackTitle(final String trackTitle)
    {
        statusText = trackTitle;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Builds a template playlist carrying the key, an automatic source, the current modes and this
     * class's name, and hands it to the manager through the static setCurrentPlaylist. The intent
     * carries the four resource array ids and the file name and asks for the result to be saved.
     * The spinner started here is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        // Intent to start the PlaylistManager, which creates the playlist and saves
        // it to internal storage.
        final Intent expandIntent = new Intent("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio483653_PlaylistManager.class);

        // As soon as the service finishes expanding the playlist, it will send a broadcast with the result.
        final Playlist.PlaylistBuilder templateBuilder = new Playlist.PlaylistBuilder(this);
        templateBuilder.key = PLAYLIST_ID;
        templateBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        templateBuilder.shuffleMode = getShuffleMode();
        templateBuilder.repeatMode = getRepeatMode();
        templateBuilder.ownerClassName = this.getClass().getName();
        Audio483653_PlaylistManager.setCurrentPlaylist(templateBuilder.build());
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio483653_track_files);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio483653_track_titles);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio483653_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio483653_track_types);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity in both listener roles and the row
     * layout, and afterwards only swaps in the current playlist; then the saved scroll is
     * restored. Playback starts only when the playlist and the service both exist, and only if the
     * service is stopped or paused on another playlist, so running playback is not interrupted
     * here.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio483653));
        }
        else
        {
            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(recyclerAdapter != null)
                recyclerAdapter.setPlaylist(playlist);
        }

        // Try to restore the selected item in the list view.
        restoreListScroll();

        // Start playing immediately, if appropriate.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                // Only start the requested track if the service is stopped, or
                // paused on a different playlist.
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service playing another list is left alone and the request is dropped, because
                // autoPlayTrack is reset either way. A null playlist or service keeps
                // autoPlayTrack for onServiceConnected.
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh there is nothing to start, and refreshPending is
                // already false.
                if(!refreshPending)
                    return;

                // Start playing from the first track, but only if it is not already playing.
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrackAt(0);
            }

            refreshPending = false;
        }
    }

    /**
     * App-wide preference file for the shuffle and repeat modes; the list scroll uses the
     * activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. loadSavedRepeatMode falls back to OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks below are reached only if getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that matches no constant, so the
     * stored names are tied to the RepeatMode constant names.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repMode = null;
        if(prefs != null)
        {
            final String repeatModeName = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repMode;
    }

    /**
     * As with the repeat mode, a missing value reads as SEQUENTIAL and the stored name must match
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shMode = null;
        if(prefs != null)
        {
            final String shuffleModeName = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shMode;
    }

    /**
     * Scrolls to the "listIndex" that saveListScroll stored, or 0 if none; refreshPlaylistView
     * calls it after each adapter update.
     */
    private void restoreListScroll()
    {
        // Try to restore the selected item in the list view.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index. Runs from onPause and before a manual refresh.
     */
    private void saveListScroll()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Save the values to disk.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resolves the entry's local path through AudioCacheService and checks the file on disk; false
     * when the cache service is absent or the path is null or empty.
     */
    private boolean cachedFileExists(final String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /*
     * Gives the new playlist to the service, keeping the service's current
     * track selected if both playlists hold the same items.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // When the service has no playlist, the new one is handed over directly. A service
        // playlist that differs from the activity's list and is not the same playlist is left
        // alone, and nothing is handed over. For the same playlist the service's current track
        // carries across: its index if it still points at the service's item, otherwise the item's
        // position in the new list by equality and then by uri. An index outside the new list is
        // ignored.
        final AudioService service = audioService;
        if(service != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = service.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.verify();
                if(!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currTrack = servicePlaylist.getCurrentIndex();
                    // A service list at index 4 whose item is the service's current item keeps 4.
                    // If the index is -1 or points at another item, the current item is searched
                    // for in newPlaylist instead.
                    if(currTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currTrack), service.getCurrentItem()))
                    {
                        final AudioItem currItem = service.getCurrentItem();
                        if(currItem != null)
                        {
                            currTrack = newPlaylist.indexOf(currItem);
                            if(currTrack == -1)
                                currTrack = newPlaylist.indexOfUri(currItem.uri);
                        }
                        else
                            currTrack = -1;
                    }

                    if(newPlaylist.isValidIndex(currTrack))
                        newPlaylist.setCurrentIndex(currTrack);
                }
                // In both the equal and the adopted case the new list takes the service's playback
                // state before it is handed over.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * True only when a service and a local playlist both exist and the service's playlist is the
     * same playlist. Most control updates and receiver messages depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playThis = false;

        final AudioService service = audioService;
        if(service != null && playlist != null)
            playThis = playlist.isSamePlaylist(service.getPlaylist());

        return playThis;
    }

    /**
     * Below VERSION_CODES.M the write-settings permission is granted at install time, so there is
     * no runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    private boolean isPhoneDevice()
    {
        boolean result;
        final TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telMan != null)
            result = (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage returns false.
     */
    private static boolean isStorageMounted()
    {
        boolean result = false;

        final String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState))
            result = true;

        return result;
    }

    /**
     * Without the menu item, progressRunning records the request. onCreateOptionsMenu then calls
     * back in, and because the item exists by then, that call clears the flag.
     */
    private void showRefreshSpinner()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
            progressRunning = true;
    }

    /**
     * Clears progressRunning too, so a spinner hidden in onStop is not replayed by a later
     * onCreateOptionsMenu.
     */
    private void hideRefreshSpinner()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Finds the seek bar again on each call because onStop drops it. When the service plays this
     * playlist, the bar is enabled and set to the duration and position, and the title is
     * refreshed if missing or showing no_track. Times are written with -1 shown as "0:00", and the
     * updater is scheduled while playing. Otherwise the bar is disabled and the controls are reset
     * to no track.
     */
    private void updateSeekBar()
    {
        // Set the initial position and interval based on the current values of the audio service.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isActive())
                {
                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    final int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.formatTime(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    final int seekDuration = audioService.getDuration();
                    if(seekDuration != -1)
                    {
                        timeText = TimeFormatter.formatTime(seekDuration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    if(audioService.isPlaying())
                    {
                        // Update the seekbar and current time after 1 second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Installed again on every call. Only user drags act: they seek the service when
                // it plays this list, and the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            final boolean playThis = isPlayingThisPlaylist();
                            if(playThis)
                                audioService.seekTo(progress);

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
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // The rows are redrawn so their state matches the reset controls.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if(recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter; the SAVE intent carries only the
     * file name. onStop calls this only for expandable playlists while no save is in progress.
     */
    private void savePlaylist()
    {
        // Start the service to save the playlist to storage.
        final Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.action.SAVE",
            null, this, Audio483653_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio483653_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the timer and makes
     * the text visible, since the timer may have stopped on a hidden frame.
     */
    private void stopTimeBlink()
    {
        if(titleBlinker != null)
        {
            if(currentTimeView != null)
            {
                // Stop the blinking and leave the current time visible.
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Plays the track that was clicked in the list.
     */
    @Override
    public final void onItemClick(final int pos)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if(pos < 0)
            return;

        playTrackAt(pos);

        // Track this event.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483653");
    }

    /**
     * Adds no entries for a missing playlist or invalid position. Each entry uses the position as
     * its item id so onContextItemSelected can recover it; the ringtone entry also requires
     * isPhoneDevice.
     */
    @Override
    public final void onTrackMenuCreate(final ContextMenu menu, final int pos)
    {
        if(playlist == null || !playlist.isValidIndex(pos))
            return;

        AudioItem item = playlist.getItem(pos);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(ringtoneEnabled && isPhoneDevice())
            menu.add(MENU_GROUP_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled)
            menu.add(MENU_GROUP_SET_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled)
            menu.add(MENU_GROUP_SET_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
            menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio483653_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The settings screen's resultCode is not consulted; canWriteSettings is checked again
     * instead. When it passes and a request is pending, the storage permission step runs with the
     * stored kind and position; otherwise the pending pair is cleared. The super call runs for
     * every request code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Called after the user granted or denied permission to modify system settings.
        if(requestCode == WRITE_SETTINGS_REQUEST)
        {
            if(canWriteSettings())
            {
                // User granted permission to modify system settings.
                if(pendingPermissionType != -1 && pendingPermissionItem != -1)
                    checkPermissionThenSetRingtone(pendingPermissionType, pendingPermissionItem);
            }
            else
            {
                // User denied permission to modify system settings.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*
     * Handles clicks on the player controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View v)
    {
        // Handles each control by its view id. Play hands the playlist to the service and starts
        // it at the playlist's current index, or 0 without a playlist. Previous and next go to the
        // service only while it plays this list. Otherwise they move the local index and redraw
        // the rows, or show a toast when there is no playlist.
        if(v != null)
        {
            final int id = v.getId();

            if(id == R.id.play)
            {
                final AudioService service = audioService;
                if(service != null)
                {
                    // Give the playlist to the service so it will have it even if the activity
                    // is destroyed.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;

                    final Intent playIntent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Track this event.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483653");
                }
            }
            else if(id == R.id.pause)
            {
                final AudioService service = audioService;
                if(service != null)
                {
                    final Intent pauseIntent = new Intent(service.getPauseAction(),
                        null, this, service.getClass());
                    startService(pauseIntent);
                }
            }
            else if(id == R.id.stop)
            {
                final AudioService service = audioService;
                if(service != null)
                {
                    final Intent stopIntent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                    startService(stopIntent);
                }
            }
            else if(id == R.id.prev)
            {
                final boolean playThis = isPlayingThisPlaylist();

                if(playThis)
                {
                    // Go to the previous track.
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if(recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                final boolean playThis = isPlayingThisPlaylist();

                if(playThis)
                {
                    // Go to the next track.
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if(recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.ShuffleMode shMode = getShuffleMode();
                if(shMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repMode = getRepeatMode();
                switch(repMode)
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        Intent intent;

        // The item id is the list position; -1 is left to super.
        final int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();

        switch(groupId)
        {
        case MENU_GROUP_TRACK_INFO:
            // Track info only records the item and opens the wait dialog; onPrepareDialog then
            // starts the matching lookup.
            if(playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if(item2 != null)
                {
                    // Get the track info in a background task, then show the
                    // track info dialog.
                    pendingTrackItem = item2;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            break;

        // Each sound kind needs write-settings first and storage permission second. Without
        // write-settings, the request goes through the confirmation dialog and onActivityResult
        // before it reaches the storage step.
        case MENU_GROUP_SET_RINGTONE:
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    checkPermissionThenSetRingtone(SET_RINGTONE_PERMISSION, position);
                else
                    requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, position);
            }
            break;
        case MENU_GROUP_SET_NOTIFICATION:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    checkPermissionThenSetRingtone(SET_NOTIFICATION_SOUND_PERMISSION, position);
                else
                    requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION, position);
            }
            break;
        case MENU_GROUP_SET_ALARM:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    checkPermissionThenSetRingtone(SET_ALARM_SOUND_PERMISSION, position);
                else
                    requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION, position);
            }
            break;
        // Share builds its text with describeItem and falls back to the share title for
        // selectedIndex if that text is empty, then hands it to a plain-text ACTION_SEND.
        case MENU_GROUP_SHARE:
            if(shareEnabled)
            {
                intent = null;
                if(playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }

                final AudioItem audioItem = playlist.getItem(position);
                if(audioItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return true;
                }

                String listeningToString = describeItem(audioItem);
                if(listeningToString.length() == 0)
                    listeningToString = getString(R.string.listening_to, AppStrings.getShareTitle(this, selectedIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToString);
                if(intent != null)
                    startActivity(intent);
            }
            break;
        case MENU_GROUP_ACTIVATE:
        case MENU_GROUP_PLAY:
            playTrackAt(position);

            // Track this event.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio483653");
            break;

        case MENU_GROUP_PLAY_DOWNLOAD:
        {
            // Download the track, then play it once it is in the cache.
            if(playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                {
                    // Fresh request codes from IdGenerator keep this PendingIntent and the nested
                    // load one apart from earlier ones; PendingIntent matching ignores extras and
                    // would otherwise reuse an older intent.
                    final int requestCode = IdGenerator.nextId();
                    final Playlist listItem = playlist;
                    final String title = item2.title;
                    // The play intent names the track, the playlist id, the manager's action
                    // prefix and the title, plus a PendingIntent for the manager's load action on
                    // PLAYLIST_FILENAME.
                    final Intent playDownloadedIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                        null, this, AudioService.class);
                    playDownloadedIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                    playDownloadedIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    if(listItem != null)
                        playDownloadedIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", listItem.id);
                    playDownloadedIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio483653_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playDownloadedIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);

                    // This intent tells the playlist manager to load the playlist.
                    final Intent loadIntent = Audio483653_PlaylistManager.createLoadIntent(
                        this, PLAYLIST_FILENAME);
                    playDownloadedIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    final PendingIntent pendingIntent = PendingIntent.getService(
                        this, requestCode, playDownloadedIntent, 0);
                    if(pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Ask the AudioCacheService to download the selected item; the
                    // pending intent starts playback afterwards.
                    if(audioCacheService != null)
                        audioCacheService.downloadAndPlay(item2.uri, false, true, pendingIntent);
                    else
                    {
                        final Intent queueIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                        queueIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);

                        // After a download completes, the service will execute the pending intent.
                        queueIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(queueIntent);
                    }

                    // Track this event.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483653");
                }
            }
            break;
        }

        case MENU_GROUP_QUEUE:
        {
            // Ask the AudioCacheService to download the file.
            if(playlist != null)
            {
                // Queueing downloads without autoplay; live streams and non-downloadable items are
                // skipped.
                AudioItem item2 = playlist.getItem(position);
                if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                {
                    if(audioCacheService != null)
                        audioCacheService.download(item2.uri, false);
                    else
                    {
                        final Intent queueIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                        queueIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                        startService(queueIntent);
                    }
                }
            }
        }
            break;
        case MENU_GROUP_CANCEL:
            // Cancelling needs the connected cache service; without it nothing happens.
            if(playlist != null && audioCacheService != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if(item2 != null)
                {
                    audioCacheService.cancelDownload(item2.uri);
                }
            }
            break;
        case MENU_GROUP_PAUSE:
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            if(audioService != null && playlist != null && isPlayingThisPlaylist() &&
                playlist.isCurrentIndex(position))
            {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case MENU_GROUP_STOP:
            if(audioService != null && playlist != null && isPlayingThisPlaylist() &&
                playlist.isCurrentIndex(position))
            {
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case MENU_GROUP_RESET:
            // For the current track of the playing list, the service seeks to 0 and the cache's
            // saved position is cleared. For other tracks only the saved position is cleared,
            // which needs the cache service. The rows are redrawn only when something was reset.
            if(audioService != null && playlist != null)
            {
                // Reset the playback position to zero.
                boolean doUpdate = false;
                if(isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                {
                    // The selected track is the current track.  Seek to zero.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                    {
                        final String fileUri = playlist.getUri(position);
                        audioCacheService.setPosition(fileUri, 0);
                    }
                    doUpdate = true;
                }
                else
                {
                    // Only reset the saved position of the track.
                    if(audioCacheService != null)
                    {
                        final String fileUri = playlist.getUri(position);
                        audioCacheService.setPosition(fileUri, 0);
                        doUpdate = true;
                    }
                }
                if(doUpdate)
                {
                    final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if(recyclerAdapter != null)
                        recyclerAdapter.notifyDataSetChanged();
                }
            }
            break;

        case MENU_GROUP_DELETE:
            if(playlist != null)
            {
                AudioItem item2 = playlist.getItem(position);
                if(item2 != null)
                {
                    // Delete goes through the connected cache service, or as a DELETE intent when
                    // it is not connected.
                    if(audioCacheService == null)
                    {
                        final Intent deleteIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                    }
                    else
                        audioCacheService.deleteDownload(item2.uri);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks let nothing happen, so the menu
        // event is not passed on.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The view lookups below follow super.onCreate and rely on the content view being set by
        // then.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483653_activity_title);

        // Set up the music controls.
        final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null)
        {
            // The stub is replaced by the music_controls layout. setInflatedId(View.NO_ID) leaves
            // the inflated view's own id in place, and a null inflation hides the stub.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if(controls == null)
                musicControls.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        // Listen to clicks on the shuffle and repeat indicators.
        final ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
            shuffleImage.setOnClickListener(this);
        final ImageButton repeatImage = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
            repeatImage.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler: recyclerView is used without null checks from
        // here on, for example in playTrackAt and the receivers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean infoShowing = false;
        // On recreation, the dialog fields, status text and menu state are read back under the
        // keys onSaveInstanceState writes. A pending lookup counts as a showing dialog for the
        // max-age choice below.
        if(savedInstanceState != null)
        {
            // Restore the track info dialog state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                infoShowing = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            // Restore action bar state: showing progress spinner or refresh action.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track to play from the activity call, if any.
        final Intent callIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if(callIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = callIntent.getIntExtra("AutoPlayTrack", -1);
            callIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the manager is already loading, the result arrives by broadcast and no request is
        // made here. On a fresh start the expandable flag is computed; a restored one is kept.
        if(!Audio483653_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio483653_track_types, R.array.Audio483653_track_files);
            if(playlistExpandable)
            {
                // The playlist can be expanded, so show the Refresh menu item.
                needRefreshAction = true;

                // Don't let the saved playlist expire if the track info is being restored.
                final long maxAge = (!showingTrackInfo && !infoShowing) ? 86400000L : 0L;
                // 86400000 ms is 24 hours.
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that is not expandable is built straight from the four resource
                // arrays with the saved modes and shown at once, without the manager.
                final Playlist.PlaylistBuilder templateBuilder = new Playlist.PlaylistBuilder(this);
                templateBuilder.key = PLAYLIST_ID;
                final Playlist.PlaylistBuilder resourceBuilder = templateBuilder.fromResources(this,
                    R.array.Audio483653_track_files, R.array.Audio483653_track_titles,
                    R.array.Audio483653_track_descriptions, R.array.Audio483653_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio483653_track_types, R.array.Audio483653_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the spinner if the PlaylistManager is expanding the playlist.
            if(Audio483653_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Make the volume keys change the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize the display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch colour yet; onToolbarSwatchReady applies the real one later.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once per id until removeDialog discards it. The info dialog
     * clears showingTrackInfo on OK or cancel. Cancelling the wait dialog stops a running lookup
     * and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch(id)
        {
        case DIALOG_TRACK_INFO_SIMPLE:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    if(pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Keeps Share as an always-shown action or removes it. Refresh is kept only when
     * needRefreshAction is set, and is then captured for the spinner; a spinner requested earlier
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share menu item in the action bar, if specified.
        if(shareInActionBar)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the Share menu item.
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            // Capture a pointer to the refresh menu item.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the progress spinner if it is running and the refresh menu item is now available.
            if(progressRunning)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and forgets the pending item, drops the service reference and stops
     * the blink timer before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        // Cancel the pending request to get the track info, if one exists.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = false;

        String msg;
        final int itemId = item.getItemId();
        switch(itemId)
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.refresh:
            // Force a new playlist expansion.
            saveListScroll();
            // The scroll is saved first, so refreshPlaylistView returns the list to it when the
            // expanded playlist arrives.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio483653");
            result = true;
            break;

        // The repeat choices count as handled only with a playlist. The shuffle choices apply
        // without one and, leaving result false, also reach super.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.share:
            // Share the track that is playing or selected, if any.
            msg = "";
            // Share prefers the service's now-playing text and URL when the service is active,
            // whatever list it plays. Next comes the local current item through describeItem, and
            // last the share title for selectedIndex.
            if(audioService != null && audioService.isActive())
            {
                final String streamTitle = audioService.getNowPlayingText();
                if(streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
                    msg = getString(R.string.listening_to, streamTitle);

                // Add the track URL, if any.
                final AudioItem currItem = audioService.getCurrentItem();
                if(currItem != null && currItem.isUrl())
                {
                    final boolean hasTitle = (msg.length() > 0);
                    if(hasTitle)
                        msg += " ";
                    msg += currItem.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Get the track name, artist, album, and URL.
                msg = describeItem(playlist.getCurrentItem());
            }

            if(msg.length() == 0)
                msg = getString(R.string.listening_to, AppStrings.getShareTitle(this, selectedIndex));
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            result = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
        {
            final AudioService service = audioService;
            if(service != null)
            {
                final Intent stopIntent = new Intent(service.getStopAction(),
                    null, this, service.getClass());
                startService(stopIntent);
            }
        }
            // Stop counts as handled even without a service.
            result = true;
            break;
        }

        // Items not handled above go to super.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the scroll on every pause and clears retained, which
        // onRetainCustomNonConfigurationInstance sets during a configuration change.
        super.onPause();
        saveListScroll();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // Runs on every showDialog for the id: it refreshes the info dialog from the trackInfo
        // fields, or starts the lookup for pendingTrackItem when the wait dialog shows.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
        case DIALOG_TRACK_INFO_SIMPLE:
            // Filled only while showingTrackInfo is set and the view exists. Each section shows
            // its heading, separator line and text together, or hides all three when its field is
            // null or empty.
            if(showingTrackInfo && trackInfoView != null)
            {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // A null or empty title shows the track_has_no_title string.
                    final String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                // Update the artist in the dialog.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View anyView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(anyView != null)
                        anyView.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(anyView != null)
                        anyView.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Update the album in the dialog.
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                anyView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(anyView != null)
                        anyView.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(anyView != null)
                        anyView.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Update the year in the dialog.
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                anyView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(anyView != null)
                        anyView.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(anyView != null)
                        anyView.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Update the stream status in the dialog.
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                anyView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(anyView != null)
                        anyView.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(anyView != null)
                        anyView.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                anyView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(anyView != null)
                        anyView.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll applies after the newly set text has been laid
                            // out.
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
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(anyView != null)
                        anyView.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_INFO:
            final AudioItem item = pendingTrackItem;
            if(item != null)
            {
                // Live streams fetch stream metadata unless the URL equals lastBadHtml, in which
                // case the dialog is built from the playlist item with empty info.
                if(item.type.isLiveStream())
                {
                    if(hasNewHtml(item.uri))
                    {
                        // Get the stream metadata in a background task.
                        pendingTrackItem = item;
                        final StreamInfoTask infoTask = new StreamInfoTask(new Audio483653$TrackInfoDownloadListener(this, item));
                        pendingTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                    else
                    {
                        // Show the info dialog based on the contents of the playlist item.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    break;
                }

                // Other items read album, artist and year tags; the title is the playlist title.
                pendingTrackItem = item;
                final TrackInfoListener listener = new Audio483653$TrackInfoLoadedListener(this, item);
                // Bundled files are opened through an asset descriptor, with the playlist folder
                // prefixed when set: folder "music" and uri "a.mp3" open "music/a.mp3". Other
                // items go to a remote lookup by uri.
                if(item.isAsset())
                {
                    // The file is bundled with the app, so read its metadata through
                    // an asset file descriptor.
                    final AssetInfoTask infoTask = new AssetInfoTask(listener);
                    pendingTask = infoTask;
                    try
                    {
                        String abspath = item.uri;
                        final String listFolder = (playlist != null) ? playlist.folder : null;
                        if(listFolder != null && !"".equals(listFolder))
                            abspath = listFolder + "/" + abspath;

                        final AssetFileDescriptor afd = getAssets().openFd(abspath);
                        infoTask.execute(afd);
                    }
                    catch(IOException e)
                    {
                        // The asset doesn't exist.
                        e.printStackTrace();
                        // A missing asset clears the pending lookup, so no restart is saved with
                        // the instance state.
                        pendingTask = null;
                        pendingTrackItem = null;
                        if(handler != null)
                        {
                            // Deferred so it runs after showDialog() has returned.
                            handler.post(new Audio483653$TrackInfoFallbackRunnable(this, item));
                        }
                    }
                }
                else
                {
                    final RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                    pendingTask = infoTask;
                    infoTask.execute(item.uri);
                }
            }
            else
            {
                // With no pending item, for example after a restore without one, the wait dialog
                // is closed with a toast.
                if(handler != null)
                {
                    handler.post(new Audio483653$TrackInfoErrorRunnable(this));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Checks the submenu entries that match getShuffleMode and getRepeatMode each time the menu is
     * prepared; a repeat mode without its own entry checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        Playlist.ShuffleMode shMode;
        Playlist.RepeatMode repMode;

        // Sync the shuffle and repeat mode menu items with the actual modes.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                shMode = getShuffleMode();
                final int shuffleModeId = (shMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleModeId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                repMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repMode)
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
                final MenuItem item = repeatMenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Handle the user's response to the permissions request.
        switch(requestCode)
        {
        // The request code is the SET_* code passed to requestPermissions, and the position comes
        // from pendingPermissionItem. The pending pair is cleared after every result, whether
        // granted, denied or unknown.
        case SET_RINGTONE_PERMISSION:
            if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The user gave permission for the service to write to external storage.
                setRingtone(pendingPermissionItem, REQUEST_TYPE_RINGTONE);
            }
            break;

        case SET_NOTIFICATION_SOUND_PERMISSION:
            if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPermissionItem, REQUEST_TYPE_NOTIFICATION);
            }
            break;
        case SET_ALARM_SOUND_PERMISSION:
            if(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPermissionItem, REQUEST_TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again,
        // SAVED reloads with the same 24-hour limit, and other statuses keep the current list.
        if(playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio483653_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        // Handled in onCreate().
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a retained instance during a configuration change; onPause clears the flag again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Key names must match the reads in onCreate. The scroll offset is written only while the
        // info dialog shows and its view exists; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        // Save the currently pending track information request, if one exists.
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Save whether track info is showing, and if so, its scroll position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the action bar state.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start cycle: bindRequested blocks repeats until onStop resets
        // it.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent boundIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                AudioService.class);
            boundIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

            bindService(boundIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // all three and nulls their fields, so registrations stay paired.
        if(audioServiceReceiver == null)
        {
            // Register to receive local broadcasts from the audio service.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                "com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Initialize the seekbar.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless a save is already running, cancels the cache task,
        // unbinds the service and unregisters the receivers. From here until onStart, broadcasts
        // no longer reach this activity.
        super.onStop();

        // Start the service to save the playlist to storage.
        if(playlistExpandable)
        {
            if(!Audio483653_PlaylistManager.isBusySaving(this))
                savePlaylist();
        }

        // Stop the cache synchronization task.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if(serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgets the cached views so the next updateSeekBar and setTrackTitle find them again.
        trackTitleView = null;
        seekBar = null;

        // Hide the progress spinner for the action bar if it is running.
        hideRefreshSpinner();
    }

    /**
     * A muted colour of -1 means none and leaves the control background unchanged. primaryColor
     * goes to applyThemeColors, where -1 again means derive the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int mutedDarkColor, final int primaryColor)
    {
        // Change the background color of the music controls.
        if(mutedDarkColor != -1)
        {
            toolbarColor = mutedDarkColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if(!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Class to receive broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * playThis is computed before the local playlist is replaced, so it compares against the
         * old list. It is true when the service has no playlist or holds this one.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Give the new playlist to the service afterwards if the service has
                // no playlist or is using this activity's playlist.
                final boolean playThis = (audioService != null) ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // The saved modes are read before the swap and applied to the new list, so they
                // survive a reload.
                final Playlist.RepeatMode repMode = getRepeatMode();
                final Playlist.ShuffleMode shMode = getShuffleMode();
                final Playlist newPlaylist = Audio483653_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if(playThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();

                    // Blink the current time if playback of this playlist is paused.
                    if(audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding the resources.
                expandPlaylist();
            }
            else if("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that it does not save (the expand intent already
                // asked the manager to save) and does not refresh the seek bar. The spinner is
                // hidden whether or not a playlist came back.
                final boolean playThis = (audioService != null) ?
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                final Playlist.RepeatMode repMode = getRepeatMode();
                final Playlist.ShuffleMode shMode = getShuffleMode();
                final Playlist newPlaylist = Audio483653_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playThis)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev805483.app912635.Audio483653.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is parsed with valueOf, so it must name a PlaylistStatus
                // constant; only ERROR_EXPANDING hides the spinner.
                final String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /*
     * Receives broadcasts from the audio service and updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Handle messages for this activity's playlist only.
            final String action = intent.getAction();
            // Every message is dropped unless the service plays this activity's playlist.
            if(!isPlayingThisPlaylist())
                return;

            if("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; a missing or unknown extra
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the pause button and the new title and resets the progress left
                // by the previous track. Stopped resets everything and blanks a real title.
                // Playing refreshes the full seek bar state, which schedules the updater. Paused
                // shows play and starts the blink.
                switch(state)
                {
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();

                    // If the seek bar was running for a prior track, reset it.
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");

                    updatePlayPauseButtons(false);

                    stopTimeBlink();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if(titleBlinker != null)
                        titleBlinker.start();
                    break;

                default:
                    break;
                }

                // The rows are redrawn after every state change.
                final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if(recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seekbar with the new position.
                if(seekBar != null)
                {
                    // A missing position extra gives 0.
                    final int seekPos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    final String posText = TimeFormatter.formatTime(seekPos);
                    setCurrentTime(posText);
                }
            }
            else if("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the track title with the new text.
                String displayText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped service with a real title on screen blanks
                // it rather than showing the new text.
                if(displayText == null || displayText.length() == 0)
                    displayText = getString(R.string.no_track);
                else
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        displayText = "";
                    }
                }

                setTrackTitle(displayText);
            }
            else if("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
            {
                // Show the error message in the display.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // Errors replace the title text; a null message leaves it as it is.
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /*
     * Synchronizes the states in the audio cache with the playlist items and
     * the current playback state of the service.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Every read goes through this activity: its playlist, cache service and audio service.
         */
        Audio483653 activity;

        /**
         * Walks the playlist off the main thread and reconciles each cached entry with the disk
         * and the player. It returns whether any entry changed so onPostExecute can redraw the
         * rows, and the loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            final Playlist localList = activity.playlist;
            boolean someChanged = false;
            if(localList != null && activity.audioCacheService != null)
            {
                final boolean storageAvailable = DeviceState.isStorageAvailable();
                final boolean downloadAllowed = DeviceState.isDownloadAllowed();
                // With a service, states also follow playback; without one, only availability is
                // reconciled.
                if(activity.audioService != null)
                {
                    final boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), and isSameTrack
                    // compares each row against it.
                    final AudioItem currItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    someChanged = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameTrack(currItem);
                            if(activity.audioCacheService.contains(uri))
                            {
                                final CacheItem cachedData = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked available whose storage or file is gone becomes
                                // unavailable. A DOWNLOADED entry not marked available becomes
                                // available if its file exists, or drops to NONE.
                                if(cachedData.available)
                                {
                                    // The file is gone, so it is no longer available.
                                    if(!(storageAvailable && activity.cachedFileExists(cachedData.filePath)))
                                    {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        someChanged = true;
                                    }
                                }
                                else if(cachedData.state == CacheItem.State.DOWNLOADED)
                                {
                                    if(storageAvailable && activity.cachedFileExists(cachedData.filePath))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    someChanged = true;
                                }

                                final CacheItem.State cacheState = cachedData.state;
                                // Queued downloads restart when downloading is allowed. A PLAYING
                                // or STREAMING entry that is not the service's current track on
                                // this list becomes STOPPED.
                                if(downloadAllowed && cacheState == CacheItem.State.QUEUED)
                                {
                                    // Resume the queued download.
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false);
                                }
                                else if((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                    && (!sameList || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                    someChanged = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing and PAUSED while paused. When it is neither, its state is
                            // left unchanged.
                            if(sameList && isCurrentTrack)
                            {
                                // Mirror the service's playback state for the current track.
                                CacheItem.State newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        newState = CacheItem.State.STREAMING;
                                    else
                                        newState = CacheItem.State.PLAYING;
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                someChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    final int count = activity.playlist.size();
                    someChanged = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            final String uri = item.uri;
                            if(activity.audioCacheService.contains(uri))
                            {
                                final CacheItem cachedData = activity.audioCacheService.getCacheItem(uri);
                                // Without a service, entries whose availability already matches
                                // the disk are skipped through continue, so only real changes set
                                // someChanged.
                                if(cachedData.available)
                                {
                                    if(storageAvailable && activity.cachedFileExists(cachedData.filePath))
                                        continue;
                                    activity.audioCacheService.setAvailable(uri, false);
                                }
                                else
                                {
                                    if(cachedData.state != CacheItem.State.DOWNLOADED)
                                        continue;
                                    if(storageAvailable && activity.cachedFileExists(cachedData.filePath))
                                        activity.audioCacheService.setAvailable(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                }
                                someChanged = true;
                            }
                        }
                    }
                }
            }
            return someChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Runs in GUI thread.
        @Override
        protected final void onPostExecute(final Object obj)
        {
            // Redraws only when the task was not cancelled and some state changed.
            final Boolean someStatesChanged = (Boolean)obj;

            if(!isCancelled() && someStatesChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if(recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
        }
    }
}
