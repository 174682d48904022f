/*
 * Runs an audio player screen: it lists tracks, plays, pauses, seeks, skips, shuffles and repeats
 * them through a bound AudioService, and offers per-track actions such as setting a ringtone,
 * sharing, showing track info and managing cached downloads. The playlist is built straight from
 * resource arrays or, when those arrays are expandable, comes from Audio483700_PlaylistManager,
 * which loads, expands and saves it and reports back by local broadcast. The activity keeps its
 * own playlist field and the service keeps another. isCurrentPlaylistActive compares the two, and
 * most UI updates and incoming playback broadcasts act only when they match. onStart binds the
 * service and registers the receivers; onStop saves the playlist, unbinds and unregisters. Shuffle
 * mode, repeat mode and list position persist in shared preferences.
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
import android.graphics.drawable.Drawable;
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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so every list row leads into playTrack or onCreateContextMenu here.
 */
public class Audio483700 
    extends MivorioActivity 
    implements View.OnClickListener, 
    PlaylistAdapter.ItemClickListener, 
    PlaylistAdapter.ContextMenuListener, 
    AdCallbacks.AdLoadListener, 
    AdCallbacks.AdStateListener
{
    /**
     * Name of the saved playlist file passed to the playlist manager with load, save and expand
     * requests; all three requests pass this one name.
     */
    private static final String PLAYLIST_FILENAME = "Audio483700_playlist.json";
    /**
     * File names handed to AudioCacheService as soon as cacheConnection connects, right after the
     * service reference is stored.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_BACKUP_FILENAME = "Audio483700_cache.dat";
    /**
     * ID and TYPE are the label and category of every Analytics.trackEvent call here; TYPE is also
     * the reported activity type and, lowercased, the base of getEventName.
     */
    private static final String ID = "Audio483700";
    private static final String TYPE = "Audio";
    /**
     * Shared-preferences file for the shuffle and repeat modes, stored as enum names. List
     * position, player state and track index go to getPreferences instead, a separate file private
     * to this activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_TRACK_INDEX = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_LIST_POSITION = "listIndex";
    /**
     * Launch extra giving a track index to start playing; onCreate reads it only when there is no
     * saved state, so recreation does not replay it.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys for values that onSaveInstanceState writes and onCreate reads back, keeping the title
     * text, the refresh-progress state and the track-info dialog contents across recreation.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Request code for the system write-settings screen; it must differ from 1, 2 and 3, which
     * requestSetRingtone uses as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
	
	// Static members
	
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
	/**
	 * The analytics title uses the same string resource that onCreate sets as the toolbar title.
	 */
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483700_activity_title);
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
        return TYPE;
    }
    
    // Customization
	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Reads the candidate parent class names from a string-array resource on each call; nothing is
	 * cached on the instance.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
    
    // Non-static fields

    private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether the title may be replaced, and it is
	 * saved across recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. It can therefore
	 * stay non-null after onStop unbinds or after onServiceDisconnected, and playTrack checks
	 * serviceBound to tell these cases apart.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete paths send
     * explicit AudioCacheService intents instead, and the cancel, rewind and sync steps are
     * skipped.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache state; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog, inflated each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
	/**
	 * Contents of the track-info dialog. The lookup callbacks or showTrackInfo fill them,
	 * onPrepareDialog shows each non-empty one, and all of them survive recreation through the
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null from the context-menu request until the
	 * result is shown or the lookup is cancelled, and it is saved so a recreated activity knows a
	 * lookup was pending.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the string that the stream lookup's error callback reported. isNewHtml compares an
	 * item's uri with it, and a match makes onPrepareDialog show empty info instead of starting
	 * another lookup. It is volatile so a value written by that callback is visible to reads on
	 * other threads.
	 */
	volatile String lastBadHtml;
    /**
     * True when the track arrays can be expanded by the playlist manager; it decides whether
     * onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are available;
     * onServiceConnected or refreshList, whichever finds both, consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null when the menu has not been created or has no refresh action;
	 * showRefreshProgress expands it to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel clear
	 * it, and onCreate uses it to force a playlist load with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * This activity's playlist. onServiceConnected may replace it with the service's own instance
	 * when both are the same list, so later changes to the cursor or modes land on one object.
	 */
	private Playlist playlist;
    private AdLoader pendingCacheItem;
    /**
     * Views found lazily on first use and then cached. onStop clears seekBar and titleView, and
     * playTrack clears titleView, so those are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Index handed to TitleProvider for share text when no track text can be built; the -1 start
     * value is passed as is.
     */
    int fallbackTitleIndex = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * round trip. A -1 in either means nothing is pending, and every dialog button, cancel and
     * permission result path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Starting tints for the controls; applyToolbarColors, first run from onCreate, replaces them
	 * when a color is passed or the toolbar theme attribute exists.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound tracks a live connection. bindingInProgress stops onStart from binding twice
	 * while a bind is outstanding, and it is reset only in onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Flags gating the context-menu entries and the share action; all start true and nothing here
	 * changes them.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareOption = true;
    /**
     * Next visibility that the blinker applies to the current-time view.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run there;
     * showTrackInfo and the track-info dialog paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent, or -1; onServiceConnected or refreshList consumes it
     * once.
     */
    private int autoPlayIndex = -1;
    
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, and the result may be null, which the
            // checks below allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            // The UI is refreshed before the playlists are reconciled, against whatever playlist
            // the service already holds.
            updatePlayerUi();
            // If the service is already paused on this playlist, the current time starts blinking
            // now instead of waiting for a Paused broadcast.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSameAs ours, this activity and the adapter adopt the service's instance; if the
            // service holds none or an empty one, ours is handed over. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition returns to 0 and resume-on-load is turned off whenever the
                        // service's playlist is adopted or replaced here.
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                }
                
                // A launch-intent index wins over autoPlayPending. Both are consumed here, so
                // refreshList does not start a second playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg)
        {
            // Only the flag drops; audioService keeps its last value.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // File names are set right after the reference is stored, so cache calls made through
            // this reference use these names.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFileName(CACHE_FILENAME);
            audioCacheService.setPlaylistCacheFileName(CACHE_BACKUP_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg)
        {
            // Disconnect clears the bound flag and any pending cache item; audioCacheService keeps
            // its last value.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies titleVisible and then flips it, so the time alternates between
            // shown and hidden; ticks that run before the view is found change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second. It reschedules itself only while isPlaying is true,
            // so the loop ends on pause or stop, and updatePlayerUi starts it again.
            if (audioService != null) { 
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 means the service reports none; the bar then receives -1 as
                    // well and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    // Methods
    
    private String buildListeningText(AudioItem item) {
        // Builds "title (details)" from the title and whichever of artist, album and year are set.
        // Remote items get their uri appended, a missing title falls back to the bare uri, and the
        // result is formatted into the listening_to string; a null item yields that string with
        // empty text.
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example for title "T": artist "A", album "B" and year "1999" give "T (A, B,
                // 1999)"; no artist, album "B" and year "1999" give "T (B, 1999)"; only year
                // "1999" gives "T (1999)"; none of the three leaves plain "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String metaTextPadding = title + " (";
                    if (hasArtist) {
                        metaTextPadding += artist;
                        if (hasAlbum) {
                            metaTextPadding += ", " + album;
                        }
                        if (hasYear) {
                            metaTextPadding += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            metaTextPadding += year;
                        }
                    } else {
                        metaTextPadding += album;
                        if (hasYear) {
                            metaTextPadding += ", " + year;
                        }
                    }
                    title = metaTextPadding + ")";
                }

                // Append the track's address when it is shareable
                if (item.isRemote()) {
                    listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    listeningText = title;
                }
            } else {
                // Without a title the uri alone is used; with neither title nor uri the text stays
                // empty.
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, listeningText);
    }
    
    private void requestSetRingtone(int type, int index) {
        // The type and row are stored first so the permission callbacks can finish the request
        // later.
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        // Without storage permission the request stops here, either behind a rationale dialog
        // whose OK asks for the permission or with a direct request. The ringtone type doubles as
        // the request code, so onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio483700.this, 
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                        pendingRingtoneType);
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel or any other button discards the pending request so a
                                    // later result cannot act on it.
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, 
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                type);
            return;
        }

        // With permission held, types 1, 2 and 3 map to the ringtone, notification and alarm
        // sounds; any other value sets nothing and only clears the pending state.
        switch (type) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load PLAYLIST_FILENAME with the given max age.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts,
        // answering the latter by expanding the playlist.
        Intent serviceIntent;
        serviceIntent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.action.LOAD", null, this,
                Audio483700_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }
    
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The lookup is over, so its references are dropped before the dialog is shown and
        // onSaveInstanceState no longer records a pending item.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // Dialog work is posted to the handler, so it runs on the handler's thread wherever
            // the lookup delivered its result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first so the info dialog takes its place.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcastText = "";
                    // With stream info, the title gets the current song after a blank line, for
                    // example item "Radio" and song "Tune" give "Radio", a blank line, then
                    // "Tune". Five lines then list the online status, listeners against the limit,
                    // peak, maximum and bitrate. Otherwise only the item title is set.
                    if (info != null && info != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 
                            ? item.title + separator + separator + info.getSongTitle() : item.title;

                        String status = getString(info.status != 0 
                            ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(
                            R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit);
                        String peak = getString(
                            R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(
                            R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(
                            R.string.metadata_bitrate, info.bitrate);
                        shoutcastText = status + separator 
                            + listeners + separator 
                            + peak + separator 
                            + max + separator 
                            + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream info carries no tags, so artist, album and year are cleared and their
                    // sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset resets to the top and the flag is set before showDialog,
                    // because onPrepareDialog fills the view only while showingTrackInfo is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton = 
            (ImageButton)findViewById(R.id.indicator_shuffle);
        // SHUFFLE tints the current icon with primaryColor; any other mode reloads the plain
        // shuffle icon and tints it with secondaryColor.
        if (indicatorButton != null) {
            switch (mode) {
                case SHUFFLE:
                    indicatorButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            
                case SEQUENTIAL:
                    Drawable indicatorDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorButton.setImageDrawable(indicatorDrawable);
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            
                default:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicatorButton.setImageDrawable(indicatorDrawable);
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode goes onto the local playlist, which is reshuffled when shuffle is turned on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode. It is shuffled separately only when there is
        // no local playlist or hasSameOrder reports that its order differs from the local one.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved with commit, which writes synchronously, so getSavedShuffleMode sees the new value
        // at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }

        // The options-menu items pass null, so only the toolbar toggle shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorButton = 
            (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            // ALL_TRACKS and ONE_TRACK use the repeat or repeat-one icon tinted with primaryColor;
            // OFF and any other mode use the repeat icon tinted with secondaryColor. The tint set
            // after the switch is the one that remains.
            int color = secondaryColor;

            switch (mode) {
                case ALL_TRACKS:
                    Drawable indicatorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorButton.setImageDrawable(indicatorDrawable);
                    indicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            
                case ONE_TRACK:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicatorButton.setImageDrawable(indicatorDrawable);
                    color = primaryColor;
                    break;
            
                case OFF:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorButton.setImageDrawable(indicatorDrawable);
                    break;
            
                default:
                    indicatorDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicatorButton.setImageDrawable(indicatorDrawable);
                    break;
            }
            indicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is updated first, then the local playlist, the indicator, the saved
        // preference and the toast; the service call happens even when no playlist is loaded.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    private void showPermissionDialog(
            String message, 
            DialogInterface.OnClickListener clickListener, 
            DialogInterface.OnCancelListener cancelListener) 
    {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when our playlist is the service's, so playback of another playlist
        // shows the play button here. When both views exist, exactly one of play and pause is
        // visible.
        playing = playing && this.isCurrentPlaylistActive();

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // checks whether the file exists at the path the service reports for that name.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
    }
    
    private boolean isNewHtml(String html) {
        // True for any non-null uri while lastBadHtml is null; false only for a null uri or an
        // exact match.
        return html != null && !html.equals(lastBadHtml);
    }
    
    private static String getTimeText(int milliseconds) {
        return TimeFormatter.formatMillis(milliseconds);
    }
    
    private void requestWriteSettings(int type, int index) {
        // Stores the pending request, then offers to open the system write-settings screen for
        // this package; the outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                            startActivityForResult(
                                intent, REQUEST_WRITE_SETTINGS);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    // Hands the loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing when the service reference or the loaded playlist is missing; with no
        // service playlist, the loaded one is handed over directly.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match ours, it is replaced only if it isSameAs
                // the loaded list, and its current position is then carried over to the loaded
                // list.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 3 but its current item is Y, so pos becomes
                    // Y's index in the loaded list, found by item and then by uri, say 5. If Y is
                    // absent or there is no current item, pos stays -1 and the loaded index is
                    // left unchanged.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 
                        || !AudioItem.areSame(servicePlaylist.getItem(pos), this.audioService.getCurrentItem())) 
                    {
                        AudioItem sourceItem = this.audioService.getCurrentItem();
                        if (sourceItem != null) {
                            pos = loadedPlaylist.indexOf(sourceItem);
                            if (pos == -1) {
                                pos = loadedPlaylist.indexOfUri(sourceItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(pos)) {
                        loadedPlaylist.setCurrentIndex(pos);
                    }
                }
                // The loaded list takes the service's playback state so it reflects what the
                // service is doing.
                loadedPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // startPosition returns to 0 whenever the service receives the loaded playlist.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is created once with empty text, and
        // afterwards only its text changes before each show.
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

    private void applyToolbarColors(int toolbarSecondaryColor) {
        // A value of -1 means no color was given. primaryColor then comes from the highlight color
        // of the toolbar_theme attribute, or keeps its previous value when that attribute is
        // missing.
        if (toolbarSecondaryColor == -1) {
            int secondaryTheme = 
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (secondaryTheme != 0) {
                Context theme = ThemeUtils.createThemedContext(
                    this, secondaryTheme);
                int secondaryHighlightColor = 
                    ThemeUtils.getHighlightColor(theme);
                this.primaryColor = secondaryHighlightColor;
            }
        } else {
            this.primaryColor = toolbarSecondaryColor;
        }

        // Set the secondary color by using the highlight colors if possible. 
        this.secondaryColor = this.primaryColor;

        // secondaryColor is derived from primaryColor through the toolbar theme when one exists;
        // otherwise the two stay equal.
        int secondaryControlTheme = 
            ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (secondaryControlTheme != 0) {
            Context theme = ThemeUtils.createThemedContext(
                this, secondaryControlTheme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(theme, this.primaryColor);
        }

        // Transport buttons, title and times take primaryColor; the shuffle and repeat indicators
        // take secondaryColor, which the indicator updates can later replace according to the
        // current mode.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.primaryColor);
        }
    }
    
    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        // Checks run in order: external storage mounted, a playlist loaded, a valid row, not a
        // live stream, and telephony for the ringtone type. Each failure shows a long toast and
        // stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                this, 
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }
        
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(
                    this, 
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
                    Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi, 
                    Toast.LENGTH_LONG).show();
                return;
            }

            // The work goes to SetRingtoneService with the item, the playlist folder and the
            // RingtoneManager type; that service's broadcasts are filtered for SetRingtoneReceiver
            // in onStart.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                this.playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTotalTime(String timeText) {
        // Looks the view up until it is found; while it is missing the text is dropped.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void playTrack(int index)
    {
        // The local cursor moves first, even when no item is found below.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, not the playlist, so nothing plays before refreshList
        // has created an adapter. recyclerView must already be set, which onCreate does.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null 
            ? adapter.getItem(index) 
            : null;

        // The whole playlist goes to the service and the play action carries the row index.
        // titleView is cleared so the next title update finds the view again.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeOnLoad(false);
            Intent intent;
            intent = new Intent(
                this.audioService.getPlayAction(), 
                null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            // audioService can be set while unbound, since disconnect and onStop keep the
            // reference. In that case the same intent also binds, and onServiceConnected updates
            // the UI.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(
                    intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }
    
    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }
    
    private static String getEventName() {
        // Lowercases TYPE and adds a suffix, giving "audio_event".
        return TYPE.toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers pass one of those three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM: 
                resId = R.string.alarm_sound;
                break;
            
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
        
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    
    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so it holds the text even when the view is
        // not found.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent serviceIntent = 
            new Intent(
                "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), 
                Audio483700_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying the id, the source, the current
        // modes and the owner class. The expand request then fills it from the four track resource
        // arrays.
        Playlist.PlaylistBuilder builder = 
            new Playlist.PlaylistBuilder(this);
        builder.id = "Audio483700/playlist_118";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio483700_PlaylistManager.setLoadedPlaylist(builder.build());
        
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio483700_track_files);
        serviceIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio483700_track_titles);
        serviceIntent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio483700_track_descriptions);
        serviceIntent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio483700_track_types);
        // The expanded list is saved to PLAYLIST_FILENAME. The refresh progress stays up until a
        // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error broadcast hides it.
        serviceIntent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra(
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }
    
    private void refreshList()
    {
        // Without the list view there is nothing to refresh, and autoplay is not attempted either.
        if (recyclerView == null) {
            return;
        }
        
        // The adapter is created once, with this activity as its row-click and context-menu
        // listener; later calls only hand it the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this, this,
                    this.playlist,
                    R.layout.audio_list_row_audio483700));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        
        restoreListPosition();
        
        // Autoplay needs both a playlist and a service; when one is missing, the flags stay set
        // for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean serviceActive = this.playlist.isSameAs(
                    this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. For example, a service playing or paused
                // on this same playlist skips it. The index is cleared either way.
                if (this.audioService.isStopped() 
                    || this.audioService.isPaused() 
                        && !serviceActive) {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else if (this.autoPlayPending) {
                boolean serviceActive = this.playlist.isSameAs(
                    this.audioService.getPlaylist());
                if (this.audioService.isStopped() 
                    || this.audioService.isPaused() 
                        && !serviceActive) {
                    playTrack(0);
                }
            } else {
                // No autoplay request, so there is nothing more to do.
                return;
            }
            this.autoPlayPending = false;
        }
    }
    
    private SharedPreferences getPrefs() {
        SharedPreferences prefs;
        prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // The saved value wins. getSavedRepeatMode returns OFF when nothing is stored, so the
        // playlist and service fallbacks are reached only when getSharedPreferences returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the stored value or its SEQUENTIAL default decides unless the
        // preferences object is null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeName = 
                prefs.getString(
                    PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String playlistModeName = 
                prefs.getString(PREFS_PLAYLIST_MODE, 
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return shuffleMode;
    }
    
	private void restoreListPosition()
	{
		// Reads the index that saveListPosition wrote to this activity's own preferences,
		// defaulting to the top row.
		SharedPreferences storage = this.getPreferences(MODE_PRIVATE);
		if (storage != null) {
            int listIndex = storage.getInt(PREFS_LIST_POSITION, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
		}
	}
    
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row, and the -1 returned when no row is fully visible
            // becomes 0. With a playlist loaded, its player state name and current index are
            // stored as well.
            int listIndex = 
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREFS_LIST_POSITION, listIndex);
                    if (this.playlist != null) {
                        String trackState = this.playlist.playerState.name();
                        ed.putString(PREFS_PLAYER_STATE, trackState);
                        int trackIndex = this.playlist.getCurrentIndex();
                        ed.putInt(PREFS_TRACK_INDEX, trackIndex);
                    }
                    ed.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    private boolean isCurrentPlaylistActive() {
        // Gate for most playback UI: true only when a service reference and a playlist both exist
        // and the playlist isSameAs the one the service holds.
        return this.audioService != null 
            && this.playlist != null
            && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before Android M there is no runtime write-settings permission, so it counts as granted.
        if (Build.VERSION.SDK_INT 
            >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }
    
    private boolean hasTelephony() {
        TelephonyManager tm = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. A device reporting
        // PHONE_TYPE_NONE does not, which hides the ringtone menu entry and blocks setting a
        // ringtone.
        return tm == null 
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void showRefreshProgress() {
        // If the menu exists, the refresh item expands now; otherwise the request is remembered
        // for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshProgress() {
        // Clears the remembered request as well, so a later menu creation does not show progress.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlayerUi()
    {
        // The seek bar is looked up again on every call; without it nothing here changes.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                // With a track loaded, the bar's range is the duration. The title is replaced only
                // when no view is cached, no text is stored, or the no_track placeholder is
                // showing, so a title set by a broadcast stays.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null 
                            || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0 and 0:00, and a duration of -1 shows 0:00.
                    int position = this.audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.formatMillis(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int maxPosition = this.audioService.getDuration();
                    setTotalTime(maxPosition != -1 ? TimeFormatter.formatMillis(maxPosition) : "0:00");

                    // Starts the once-a-second poller only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on each call. User drags seek the service only while
                // this playlist is active, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
                        if (fromTouch && Audio483700.this.audioService != null) {
                            if (Audio483700.this.isCurrentPlaylistActive()) {
                                Audio483700.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(getTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Inactive or unbound: the bar is disabled and zeroed, the times and placeholder title
            // are shown, blinking stops and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    private void savePlaylist() {
        Intent serviceIntent = 
            new Intent(
                "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.action.SAVE", 
                null, 
                this, 
                Audio483700_PlaylistManager.class);
     
        serviceIntent
            .putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILENAME);
        // The playlist travels through the manager's static setter, not the intent, so it must be
        // set before startService.
        Audio483700_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }
	
	private void stopTitleBlink()
	{
		// Visibility is restored after stopping, so the time is not left hidden mid-blink.
		if (this.titleBlinker != null && this.currentTimeView != null) {
			this.titleBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
        }
	}

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(TYPE, "Play", ID);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. The group id names the action for onContextItemSelected, and
        // the item id carries the row position.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and telephony; the notification, alarm and share
        // entries need only their flags.
        if (this.showRingtoneMenu && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the stored request is
        // replayed, and it may still ask for storage permission; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestSetRingtone(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int id = view.getId();
        // Play hands the local playlist to the service and starts its current index, or 0 without
        // a playlist; nothing happens while the service reference is null.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(
                    this.audioService.getPlayAction(), 
                    null, this, this.audioService.getClass());
                intent.putExtra(
                    "com.mivorio.dev805483.app912635.extra.TRACK_INDEX", 
                    this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra(
                    "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(TYPE, "Play", ID);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list is redrawn, without any playback.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int index = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        Intent serviceIntent = null;
        AudioItem localItem = null;

        switch (groupId) {
            case 1: // ringtone
                // For ringtone, notification and alarm, write-settings access is checked first,
                // and requestSetRingtone then handles the storage permission.
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2: // notification
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3: // alarm
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4: // share
                if (showShareMenu) {
                	Intent result = null;
                	if (this.playlist != null) {
                		localItem = this.playlist.getItem(index);
                		if (localItem != null) {
                			// Share sends the listening text as a plain-text ACTION_SEND; the
                			// fallback title is used only when that text is empty.
                			String body = buildListeningText(localItem);
                			if (body.length() == 0) {
                				body = getString(R.string.listening_to,
                					TitleProvider.getTitle(this, fallbackTitleIndex));
                			}
                			result = new Intent(Intent.ACTION_SEND);
                			result.setType("text/plain");
                			result.putExtra(Intent.EXTRA_TEXT, body);
                		} else {
                			Toast.makeText(
                				this, R.string.error_could_not_get_selected_item,
                				Toast.LENGTH_LONG).show();
                		}
                	} else {
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                	if (result != null) {
                		startActivity(result);
                	}
                }
                break;
                
            case 6: // track info
                if (this.playlist != null) {
                    localItem = this.playlist.getItem(index);
                    if (localItem != null) {
                        // The item is recorded before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        gettingTrackInfo = localItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11: // download and play
                if (this.playlist != null) {
                    localItem = this.playlist.getItem(index);
                    if (localItem != null && localItem.isDownloadable() && !localItem.type.isLiveStream()) {
                        // Download-and-play wraps a play intent for this row into a PendingIntent
                        // for the cache service. The intent carries the playlist id, the manager
                        // prefix, the title and a nested pending intent that reloads the playlist
                        // file. Each PendingIntent gets its own request code from IdGenerator,
                        // since PendingIntents that differ only in extras are otherwise treated as
                        // the same one.
                        int intentId = IdGenerator.nextId();
                        Playlist usePlaylist = this.playlist;
                        String playTitle = localItem.title;
                        Intent intent = new Intent(
                            "com.mivorio.dev805483.app912635.audio.action.PLAY", 
                            null, 
                            this, 
                            AudioService.class);
                        intent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                        intent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (usePlaylist != null) {
                            intent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", 
                                usePlaylist.id);
                        }
                        intent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", 
                            Audio483700_PlaylistManager.getPrefix());
                        if (playTitle != null && !playTitle.isEmpty()) {
                            intent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.TITLE", 
                                playTitle);
                        }
                        Intent loadIntent = 
                            Audio483700_PlaylistManager.newLoadIntent(
                                this, PLAYLIST_FILENAME);
                        intent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(
                                this, 
                                IdGenerator.nextId(), 
                                loadIntent, 
                                0));
                        PendingIntent pendingIntent = 
                            PendingIntent.getService(
                                this, intentId, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                    .downloadAndPlay(
                                        localItem.uri, 
                                        false, true, 
                                        pendingIntent);
                            } else {
                                // Without a connected cache service, the same request goes out as
                                // a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
                                // attached.
                                serviceIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.FROM_URI", 
                                    localItem.uri);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", 
                                    pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(TYPE, "Play", ID);
                        } else {
                            Toast.makeText(
                                this, 
                                R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // start download
                if (this.playlist != null) {
                    localItem = this.playlist.getItem(index);
                    if (localItem != null && localItem.isDownloadable() && !localItem.type.isLiveStream()) {
                        // Plain download: a direct call when connected, otherwise a DOWNLOAD
                        // intent with AUTOPLAY false.
                        if (this.audioCacheService == null) {
                            serviceIntent = new Intent(
                                "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.FROM_URI", 
                                localItem.uri);
                            serviceIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            this.audioCacheService
                                .startDownload(localItem.uri, false);
                        }
                    }
                }
                break;

            case 13: // stop download
                // Cancelling needs a connected cache service; otherwise nothing happens.
                if (this.playlist != null && 
                    this.audioCacheService != null) 
                {
                    localItem = this.playlist.getItem(index);
                    if (localItem != null) {
                        this.audioCacheService
                            .cancelDownload(localItem.uri);
                    }
                }
                break;

            case 14: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(TYPE, "Play", ID);
                break;

            case 15: // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(TYPE, "Play", ID);
                break;

            case 16: // pause
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                boolean serviceActive = 
                    this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) 
                        && this.playlist.isCurrentIndex(index);
                if (serviceActive) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeOnLoad(false);
                    serviceIntent = new Intent(
                        this.audioService.getPauseAction(), 
                        null, 
                        this, 
                        this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17: // stop
                serviceActive = this.audioService != null
                    && this.playlist != null
                    && this.playlist.isSameAs(this.audioService.getPlaylist()) 
                    && this.playlist.isCurrentIndex(index);
                if (serviceActive) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeOnLoad(false);
                    serviceIntent = new Intent(
                        this.audioService.getStopAction(), 
                        null, 
                        this, 
                        this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 18: // rewind to start
                if (this.audioService != null && this.playlist != null) {
                    boolean needsUpdate = false;
                    // Rewinding the current track seeks the service to 0 and resets the cached
                    // position; for any other row only the cached position is reset, and only with
                    // a cache service connected.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) 
                            && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnLoad(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService
                                .resetPosition(this.playlist.getUri(index), 0);
                        }
                        needsUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService
                            .resetPosition(this.playlist.getUri(index), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete
                if (this.playlist != null) {
                    localItem = this.playlist.getItem(index);
                    if (localItem != null) {
                        // Delete removes the cached file, through a direct call when connected or
                        // a DELETE intent otherwise.
                        if (this.audioCacheService == null) {
                            serviceIntent = new Intent(
                                "com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.mivorio.dev805483.app912635.extra.FROM_URI", 
                                localItem.uri);
                            startService(serviceIntent);
                        } else {
                            this.audioCacheService
                                .deleteCachedFile(localItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        
        // Every handled group returns true, even when a guard skipped the action.
        return true;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters: the controls stub is inflated before the buttons are looked up, the
		// list is set up before state is restored, and the playlist is built or requested after
		// the state is known.
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = 
		    LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio483700_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
		    // The controls layout is inflated into the stub; if nothing comes back, the stub is
		    // hidden.
		    stub.setLayoutResource(R.layout.music_controls);
		    // NO_ID keeps the id that the inflated layout root already has.
		    stub.setInflatedId(View.NO_ID);
		    View inflatedView = stub.inflate();
		    if (inflatedView == null) {
		        stub.setVisibility(View.GONE);
		    }
		}
		
		if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

		// The layout must provide R.id.recycler; later code uses recyclerView without null checks.
		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        
        boolean isPlaying = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // isPlaying is true only when a track-info lookup was pending at save time.
            isPlaying = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = 
            	savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = 
            	savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = 
            	savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = 
            	savedInstanceState.getBoolean(
        			EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(
            	EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
            	EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        // The launch extras are read only on a fresh start, so recreation does not repeat the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra(
            	EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded with max age 0 if the info dialog
        // or a lookup was restored and 86400000 otherwise, while a plain list is built straight
        // from the four resource arrays and shown.
        if (!Audio483700_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                this, 
                R.array.Audio483700_track_types, 
                R.array.Audio483700_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                boolean showTrackInfo = 
                        this.showingTrackInfo 
                        || isPlaying;
                loadPlaylist(showTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = 
                        new Playlist.PlaylistBuilder(
                            this);
                builder.id = "Audio483700/playlist_118";
                builder = builder.addTracks(this, 
                    R.array.Audio483700_track_files,
                    R.array.Audio483700_track_titles,
                    R.array.Audio483700_track_descriptions,
                    R.array.Audio483700_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // When the manager is busy, its result arrives by broadcast. A fresh start still works
            // out expandability, and an expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio483700_track_types, 
                    R.array.Audio483700_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio483700_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(
				this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        
		// With -1 the control colors come from the toolbar theme until onToolbarSwatchReady
		// supplies colors.
		applyToolbarColors(-1);
	}

	// Track Info
	
    private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for managed dialogs: showDialog builds each one through onCreateDialog and calls
	 * onPrepareDialog on every show, and removeDialog forces a rebuild.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The info view is inflated anew whenever this dialog is rebuilt. OK and cancel
				// both clear showingTrackInfo, so the dialog is not reopened after recreation.
				this.trackInfoView = 
					LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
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
				break;
				
			case DIALOG_TRACK_INFO_PROGRESS:
				// Cancelling the progress dialog stops the lookup and forgets the item, but only
				// once a task has started.
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(this.getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	
	// Menus

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar with an icon when enabled, and removed otherwise.
		if (this.showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		// Retries the banner load into the same layout that onCreate used.
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(
				this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		// Stops any lookup, forgets the pending item and the service reference, and halts the
		// blinker before the base class tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfo = null;
		
        this.audioService = null;
		
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
        // This item only reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(
                this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
			
		case R.id.refresh:
            // The list position is saved before expanding, so restoreListPosition can return to it
            // when the new list arrives.
            saveListPosition();
            expandPlaylist();
			getEventName();
    		getActivityTitleForAnalytics();
			Analytics.trackEvent(TYPE, "Refresh", ID);
            handled = true;
			break;
            
        case R.id.repeat_mode_all:
            // Repeat choices are handled only with a playlist loaded; without one the base class
            // receives them.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
		
		case R.id.share:
            // Share text is the service's now-playing text plus the uri of a remote current item;
            // without a service track it is the playlist's current item, and failing both, the
            // fallback title.
            String titleText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null 
                    && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    titleText = getString(R.string.listening_to, nowPlaying);
                }
                
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                titleText = buildListeningText(this.playlist.getCurrentItem());
            }
            if (titleText.length() == 0) {
                titleText = getString(R.string.listening_to,
                    TitleProvider.getTitle(this, this.fallbackTitleIndex));
            }
            Intent result = new Intent(Intent.ACTION_SEND);
            result.setType("text/plain");
            result.putExtra(Intent.EXTRA_TEXT, titleText);
            startActivity(result);
            handled = true;
			break;
        
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
			handled = true;
			break;

        default:
            break;
        }
        
        // Items left unhandled fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list position, player state and track index each time the screen leaves the
		// foreground.
		saveListPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The info dialog is filled only while showingTrackInfo is set and the view
				// exists; the title falls back to track_has_no_title.
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView textView;
					textView = (TextView)this.trackInfoView
						.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}
					
					// Artist, album, year, stream data and description each have a heading, a
					// divider and a text view; all three are shown for a non-empty value and
					// hidden otherwise.
					View lineView = 
						this.trackInfoView.findViewById(R.id.artist_heading);
					View divider = 
						this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
                        }
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
                        }
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
                        }
						if (divider != null) {
							divider.setVisibility(View.GONE);
                        }
						if (textView != null) {
							textView.setVisibility(View.GONE);
                        }
					}

					lineView = 
						this.trackInfoView.findViewById(R.id.album_heading);
					divider = 
						this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
                        }
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
                        }
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
                        }
						if (divider != null) {
							divider.setVisibility(View.GONE);
                        }
						if (textView != null) {
							textView.setVisibility(View.GONE);
                        }
					}

					lineView = 
						this.trackInfoView.findViewById(R.id.year_heading);
					divider = 
						this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
                        }
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
                        }
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
                        }
						if (divider != null) {
							divider.setVisibility(View.GONE);
                        }
						if (textView != null) {
							textView.setVisibility(View.GONE);
                        }
					}

					lineView = 
						this.trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = 
						this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
                        }
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
                        }
					} else {
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
                        }
						if (divider != null) {
							divider.setVisibility(View.GONE);
                        }
						if (textView != null) {
							textView.setVisibility(View.GONE);
                        }
					}

					lineView = 
						this.trackInfoView.findViewById(R.id.description_heading);
					divider = 
						this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
                        }
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
                        }
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the text has been set rather than during this call.
                            final ScrollView scrollView = 
                                (ScrollView)this.trackInfoView
                                    .findViewById(R.id.scrollview);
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
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
                        }
						if (divider != null) {
							divider.setVisibility(View.GONE);
                        }
						if (textView != null) {
							textView.setVisibility(View.GONE);
                        }
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				// The progress dialog starts the lookup that matches the item type; with no item,
				// it closes with a toast.
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					// Live streams get a stream lookup unless isNewHtml finds a match with the
					// stored error value, in which case empty info is shown at once.
					if (item.type.isLiveStream()) { 
						if (isNewHtml(item.uri)) {
							gettingTrackInfo = item;
							StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String json, int errorCode) {
									// Only codes -3 and -1 mark the uri as failed.
									if (errorCode == -3 || errorCode == -1) {
										lastBadHtml = json;
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackInfo.empty());
						}
					} else {
						gettingTrackInfo = item;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfoReady(TrackInfo info) {
								// The item's own title with the file's tags (TrackInfoReadyListener.2.java).
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								prepareTrackInfo();
								trackInfoTitle = item.title;
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								initializeDialogButtonsForTrackInfo();
								showingTrackInfo = true;
								refreshTrackInfoView();
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						// Assets are read through a file descriptor from the asset manager,
						// prefixed with the playlist folder when it is non-empty: folder "audio"
						// and uri "a.mp3" give "audio/a.mp3". Other items are looked up by uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String uriString = item.uri;
								String folder = this.playlist != null ? this.playlist.folder : null;
								String path = folder != null && !"".equals(folder)
									? folder + "/" + uriString : uriString;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) { 
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Nothing to fetch, so the progress dialog is removed with a toast.
					if (handler != null) { 
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								Toast.makeText(Audio483700.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the current shuffle and repeat modes; any repeat
		// mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
		    SubMenu submenu = submenuItem.getSubMenu();
		    if (submenu != null) {
    		    MenuItem shuffleItem = 
    		        submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    		    if (shuffleItem != null) {
    		        shuffleItem.setChecked(true);
    		    }
		    }
		}
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                
                MenuItem repeatItem = submenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types that requestSetRingtone used, and an
        // empty result array means the request was cancelled. The pending request is cleared
        // afterwards in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0   // If request is cancelled, the result arrays are empty.
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setRingtoneFromItem(
                        pendingItemIndex, 
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setRingtoneFromItem(
                        pendingItemIndex, 
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setRingtoneFromItem(
                        pendingItemIndex, 
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }     
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, an EXPANDED status starts a fresh expansion and a SAVED status a
		// load with max age 86400000; other statuses change nothing.
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = 
		        Audio483700_PlaylistManager.getStatus(Audio483700.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
		    }
			if (status == PlaylistStatus.SAVED) {
		    	loadPlaylist(86400000L);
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
		// retainingInstance marks a configuration-change restart; onPause resets it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending lookup item is saved only when present, so onCreate reads null otherwise.
		if (gettingTrackInfo != null) {
			outState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
		
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, 
				startProgressWhenReady);
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds at most once per start with the START action and player type 0, and
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected completes the setup.
		if (!this.serviceBound && !this.bindingInProgress) {
			this.bindingInProgress = true;
			Intent intent;
			intent = new Intent(
				"com.mivorio.dev805483.app912635.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra(
				"com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
			this.bindService(
				intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered with the local broadcast manager only if its field is null;
		// onStop unregisters them and nulls the fields, so each start registers fresh ones.
		if (this.audioServiceReceiver == null) {
        	IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(
					this.audioServiceReceiver, filter);
			}
        }

		if (setRingtoneReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

		if (playlistManagerReceiver == null) {
			IntentFilter filter = 
				new IntentFilter(
					"com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, filter);
			}
		}
		
		// Draws the player from whatever state exists, before the connection completes.
		updatePlayerUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable 
			&& !Audio483700_PlaylistManager
				.isSavingOrExpanding(Audio483700.this)) 
		{
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

		// Unbinds and resets both binding flags so the next onStart binds again; audioService
		// keeps its last reference.
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindingInProgress = false;
		}
        
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.setRingtoneReceiver != null) {
		    this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
		    this.setRingtoneReceiver = null;
        }
		
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after a restart, and any refresh
		// progress is hidden.
		this.titleView = null;
        this.seekBar = null;
        
		hideRefreshProgress();
	}
    
    // Toolbar interface methods
    
	@Override
    protected void onToolbarSwatchReady(int primaryToolbarColor, int secondaryToolbarColor) {
        setToolbarColors(primaryToolbarColor, secondaryToolbarColor);
    }
    
    private void setToolbarColors(int toolbarPrimaryColor, int toolbarSecondaryColor) {
        // A primary value of -1 leaves the controls' background unchanged; the secondary value
        // goes to applyToolbarColors, where -1 means deriving it from the theme.
        if (toolbarPrimaryColor != -1) {
            this.toolbarColor = toolbarPrimaryColor;
            LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        
        applyToolbarColors(toolbarSecondaryColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On load, whether the service held our previous playlist, or none, is worked out
            // before the field is replaced. The loaded list then takes the saved modes, syncs with
            // the service, is shown and saved, and is handed to the service again when it was
            // active.
            if ("com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistActive = audioService != null 
                    ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                    : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = 
                    Audio483700_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshList();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    savePlaylist();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistActive()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) 
                    {
                        startTitleBlink();
                    }
                }
                return;
            }
            // With no saved playlist to load, the list is built by expansion instead.
            if ("com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion follows the same steps as a load, without saving or redrawing the player,
            // and then hides the refresh progress.
            if ("com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistActive = audioService != null 
                    ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)
                    : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = 
                    Audio483700_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshList();
                    
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Errors carry a PlaylistStatus name, and only ERROR_EXPANDING has an effect, hiding
            // the progress; valueOf throws on a name that is not a PlaylistStatus constant.
            if (!"com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev805483.app912635.Audio483700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = 
                    intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = 
                        PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        }
    }
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds some other playlist.
			if (!isCurrentPlaylistActive()) {
			    return;
			}

			// Preparing shows the new title with the pause button and zeroed progress; Stopped
			// resets progress and blanks the title unless it is already the placeholder; Playing
			// redraws everything; Paused shows play and starts blinking. The rows are redrawn
			// afterwards.
			if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
					intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
				intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
    				case Preparing:
    				    if (audioService != null) {
    	                    setTrackTitle(audioService.getNowPlayingText());
    	                }
    					updatePlayPauseButtons(true);
    					stopTitleBlink();
    					if (seekBar != null) {
    					    seekBar.setProgress(0);
    					}
    					setCurrentTime("0:00");
    					break;

        			case Stopped:
        				resetProgress();
        				updatePlayPauseButtons(false);
        				stopTitleBlink();
        				if (statusText != null 
        				    && !statusText.equals(getString(R.string.no_track)))
        				{
        					setTrackTitle("");
        				}
        				break;

    				case Playing:
    					updatePlayerUi();
    					updatePlayPauseButtons(true);
    					stopTitleBlink();
    					break;

        			case Paused:
        				updatePlayPauseButtons(false);
        				startTitleBlink();
        				break;

                    default:
                        break;
				}
				
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
			}
			// Position updates move the bar and the label directly, using 0 when the extra is
			// absent.
			if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
			    if (seekBar != null) {
                    int pos = intent.getIntExtra(
                        "com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(pos);
    				setCurrentTime(getTimeText(pos));
                }
			    return;
			}
			// Empty text becomes the placeholder; non-empty text is blanked while the service is
			// stopped and the title is not already the placeholder.
			if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
    				if (audioService != null 
    				    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
    				    && statusText != null 
    				    && !statusText.equals(getString(R.string.no_track)))
    				{
    				    text = "";
    				}
				} else {
				    text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Errors show their message in the title slot; TRACK_CHANGED has no effect here.
			if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
			        && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
			    String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
			    if (errorMessage != null) {
			        setTrackTitle(errorMessage);
			    }
			}
		}
	}

    // Reconciles cache entries with the files on disk and the service's playback state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services are reconciled; it must be set before execute,
         * since doInBackground uses it without a check.
         */
        Audio483700 activity;

        @Override
        protected Object doInBackground(Object[] arg0) {
            boolean updatedState = false; 
            // Runs off the UI thread and needs both a playlist and a connected cache service; the
            // result reports whether any cache entry changed.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // isCached also requires NetworkState.isAvailable, so while that reports false
                // every downloaded entry counts as missing.
                boolean wifiConnected = NetworkState.isAvailable();
                boolean autoDownloadQueued = NetworkState.allowsDownload();

                if (activity.audioService != null) {
                    // serviceItem comes from the service only while our playlist is active, and is
                    // AudioItem.empty() otherwise.
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playlistIsActive
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty(); 
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0, n = itemCount; 
                        i < n && !isCancelled(); 
                        ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(serviceItem);
                        
                        // A downloaded flag whose file is missing is cleared. A DOWNLOADED state
                        // without the flag is completed when the file exists and reset to NONE
                        // when it does not.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean isCached = wifiConnected 
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!isCached) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updatedState = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = wifiConnected 
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isCached) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updatedState = true;
                            }
                        
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when NetworkState allows it and the
                            // item is downloadable and not live; a PLAYING or STREAMING entry that
                            // is not the service's current item becomes STOPPED.
                            if (autoDownloadQueued 
                                && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING 
                                        || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistIsActive || !isCurrentItem)) 
                            {
                                activity.audioCacheService
                                    .setState(url, CacheItem.CacheState.STOPPED);
                                updatedState = true;
                            }
                        }

                        // The current item of the active playlist mirrors the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused.
                        if (playlistIsActive && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                        .setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                        .setState(url, CacheItem.CacheState.PLAYING);
                                }
                                updatedState = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                    .setState(url, CacheItem.CacheState.PAUSED);
                                updatedState = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the download-flag checks run.
                    int itemCount = activity.playlist.size();
                    for (int i = 0, n = itemCount; 
                        i < n && !isCancelled(); 
                        ++i)
                    {
                        AudioItem item = 
                            activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                    
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = 
                                activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean isCached = wifiConnected 
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!isCached) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    updatedState = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = wifiConnected 
                                    && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isCached) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                updatedState = true;
                            }
                        }
                    }
                }
            }
            return updatedState;
        }
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updatedState = (Boolean)result;
            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() 
                && updatedState
                && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The steps ShowTrackInfoTask takes around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void prepareTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void initializeDialogButtonsForTrackInfo() {
        // The rebuild also inflates a new trackInfoView in onCreateDialog, which onPrepareDialog
        // then fills.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }
}
