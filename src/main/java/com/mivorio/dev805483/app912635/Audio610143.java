/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport controls, shuffle and repeat
 * toggles, and a per-track context menu for playback, caching, sharing, track info and setting a
 * track as ringtone, notification or alarm sound. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio610143_PlaylistManager, whose results come back
 * as local broadcasts. onStart binds AudioService and registers the receivers, and onStop saves,
 * unbinds and unregisters them. The local and service playlists are reconciled on connect and
 * after each load, so the controls drive the service only while both hold the same list.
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
import android.text.format.DateUtils;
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

public class Audio610143 extends MivorioActivity implements View.OnClickListener, ItemClickListener,
        ContextMenuListener, AdLoadListener, AdStateListener
{
    // constants
    private static final String EXTRA_FILENAME    = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE     = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The one playlist file shared by startPlaylistLoad, expandPlaylist, savePlaylist and the
     * reload PendingIntent built for download-and-play.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio610143_playlist.json";
    /**
     * Key set on every Playlist.PlaylistBuilder this activity uses, both the direct build in
     * onCreate and the empty shell handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio610143/playlist_63";
    /**
     * Extras on intents to AudioService and AudioCacheService. The track index picks the playlist
     * position to play, and the player type is always sent as 0 here.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev805483.app912635.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev805483.app912635.extra.AUTOPLAY";
    /**
     * Used only when audioCacheService is not bound; the download request then goes to the cache
     * service as a started-service intent instead of a direct method call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD";
    /**
     * Actions broadcast by AudioService through LocalBroadcastManager. onStart registers
     * AudioServiceReceiver for all five, and that receiver acts only while the service plays this
     * activity's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.broadcast.ERROR";
    /**
     * Outcome broadcasts from SetRingtoneService after setAsSound starts it; SetRingtoneReceiver
     * is registered for both in onStart.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR";
    /**
     * Results of the manager's LOAD, EXPAND and SAVE requests, handled by PlaylistManagerReceiver;
     * an ERROR broadcast carries a PlaylistStatus name in its STATUS extra.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.broadcast.ERROR";
    /**
     * True while the track-info dialog is open; cleared by the dialog's OK and cancel handlers and
     * kept across recreation so the dialog can come back with the same content.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, read from the live view in
     * onSaveInstanceState and applied again by the posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. showTrackInfo or the info callbacks fill them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them; an empty or null field
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each must match on
     * both sides or the value comes back as its default.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Holds lastBadHtml across recreation; isNewBadHtml compares a stream URI against it before a
     * live-stream info lookup starts.
     */
    private static final String STATE_NAME_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * The first three keys go to the activity's own getPreferences store through saveListState;
     * the two mode keys go to the named getPrefs file instead, so the two groups never share a
     * store.
     */
    private static final String STATE_KEY_LIST_INDEX = "listIndex";
    private static final String STATE_KEY_PLAYER_STATE = "playerState";
    private static final String STATE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String STATE_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_NAME_STATUS_TEXT = "StatusText";
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
     * showDialog is called.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The three set-as codes serve as pendingType values and as requestPermissions request codes,
     * so onRequestPermissionsResult maps a grant straight back to the sound type.
     * REQUEST_PERMISSION_SAVE is the startActivityForResult code for the write-settings screen.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    private static final int REQUEST_PERMISSION_SAVE = 50;
    /**
     * Context menu group ids; each menu item's own id is the playlist position, so
     * onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_AS_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_CURRENT = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHE = 15;
    private static final int CONTEXT_GROUP_CACHE_PAUSE = 16;
    private static final int CONTEXT_GROUP_CACHE_STOP = 17;
    private static final int CONTEXT_GROUP_CACHE_RETURN_TO_START = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED_FILE = 19;
    private static boolean initialized = true;
    /**
     * Shared helper whose isReachable result decides isParentReachable for every instance of this
     * activity.
     */
    private static ParentChecker themeHelper = new ParentChecker();
    // member data
    int           defaultTitleId = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private   PlayerType      playerType = PlayerType.STREAM;
    private   int             toolbarSwatchColor;
    /**
     * Set from the binder in audioServiceConnection and dropped in onDestroy; most controls check
     * it for null and do nothing without it.
     */
    private   AudioService    audioService;
    /**
     * serviceBinding is set before bindService is called so a second onStart or playTrackAt does
     * not bind again while a connection is still pending; onStop clears both flags after
     * unbinding.
     */
    private   boolean         serviceBound = false;
    private   boolean         serviceBinding = false;
    private   AudioServiceReceiver    audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects. While it is null, the download, queue and delete
     * menu actions fall back to started-service intents, and cache lookups report nothing
     * available.
     */
    private   AudioCacheService audioCacheService;
    private   boolean           cacheBound;
    private   CacheStatusReceiver cacheServiceReceiver;
    private   SetRingtoneReceiver       ringtoneReceiver;
    private   PlaylistManagerReceiver   playlistReceiver;
    private   LocalBroadcastManager     localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a pass over the cache does not outlive the visible
     * screen.
     */
    private   CacheSyncTask cacheTask;
    /**
     * Switches for the set-as and share context menu entries; onContextItemSelected checks them
     * again before acting.
     */
    private   boolean         ringtoneEnabled = true;
    private   boolean         notificationEnabled = true;
    private   boolean         alarmEnabled = true;
    private   boolean         shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private   boolean         shareInActionBar = true;
    private   View            trackInfoView;
    private   String          statusText;
    private   Toast           toast = null;
    /**
     * Starting colors that applyToolbarColors replaces; the shuffle and repeat indicators use
     * accentColor for the inactive look and foregroundColor for the active one.
     */
    private   int             foregroundColor = -536870913;
    private   int             accentColor = -536870913;
    /**
     * The visibility the blink runnable applies on its next tick, flipped after each tick.
     */
    private   boolean         visible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the info callbacks use it to reach the UI.
     */
    private   final Handler   handler = new Handler();
    private   int             rotation = -1;
    /**
     * Position from the "AutoPlayTrack" launch extra, read only on first creation.
     * onServiceConnected or refreshPlaylistView consumes it once and resets it to -1.
     */
    private   int             autoPlayTrack = -1;
    /**
     * The item whose info is being fetched; non-null means a lookup is in progress. It is saved in
     * the bundle so onCreate can tell a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the manager's load and expand path rather than straight
     * from the resource arrays; it decides saving in onStop and reloading in onRestart.
     */
    private   boolean         playlistExpandable;
    /**
     * Requests playing the first track once the service and playlist are ready; cleared after it
     * is acted on.
     */
    private   boolean         playFirstTrack;
    private   boolean         retained;
    /**
     * The set-as request that waits for a permission: pendingType holds the request code and
     * pendingIndex the playlist position, and -1 in both means nothing is waiting.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    // view members
    protected RecyclerView recyclerView;
    protected LinearLayoutManager    layoutManager;
    private   Playlist          playlist;
    private   ImageButton       playButton;
    private   ImageButton       pauseButton;
    private   TextView          currentTimeView;
    private   TextView          totalTimeView;
    private   TextView          trackTitleView;
    private   SeekBar           seekBar;
    /**
     * refreshItem is the menu's refresh entry while needRefreshAction keeps it;
     * refreshProgressPending remembers a progress request made before the menu existed so
     * onCreateOptionsMenu can replay it.
     */
    private   MenuItem          refreshItem;
    private   boolean           refreshProgressPending;
    private   boolean           needRefreshAction;

    // connection to the AudioService service
    private   ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder audioBinder)
        {
            ServiceBinder     audioServiceBinder;

            // The binder is expected to be a ServiceBinder whose reference points to the running
            // service.
            audioServiceBinder = (ServiceBinder) audioBinder;
            audioService = (AudioService) audioServiceBinder.reference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service that is paused on this playlist brings back the blinking time display
            // after reconnecting.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist          servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's list, with
                // resume position 0 and no restart.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setRestart(false);
                    PlaylistAdapter adapter;

                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-time autoplay position takes precedence over playFirstTrack, and both
                // are cleared so the play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }
            // The indicators are drawn from the saved modes, which getShuffleMode and
            // getRepeatMode read before any playlist value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // connection to the AudioCacheService service
    private   ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder cacheBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).reference.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Audio610143_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The receiver reference is dropped together with the connection.
            cacheServiceReceiver = null;
        }
    };

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Reachability of the parent screen is delegated to the shared ParentChecker with the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio610143_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Builds share text for a track: the title followed by the non-empty album, artist and year in
     * parentheses, then the URI for streams. An untitled item uses its URI alone. The result is
     * passed through the listening_to string resource.
     */
    private String buildListeningToText(AudioItem item)
    {
        String                retVal;

        retVal = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String            title, album, artist, year;
                boolean           hasAlbum, hasArtist, hasYear;

                title = item.title;
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)";
                // with only an artist "B" it gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        // if we get here, hasYear must be true
                        title += year;
                    }
                    title += ")";
                }
                // For a stream the address is appended after a space, so "Song" with URI u becomes
                // "Song u".
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                retVal = title;
            } else {
                // No title: the URI stands in; with neither, the empty string is formatted into
                // listening_to.
                if (item.uri != null && item.uri.length() > 0) {
                    retVal = item.uri;
                }
            }
        }
        retVal = getString(R.string.listening_to, retVal);
        return retVal;
    }

    // toggles the current time display while paused
    private   BlinkTimer        blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (visible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });
    /**
     * Records the request first so the permission callbacks can find it. Without storage
     * permission it asks, either through a rationale dialog or directly, using the type as request
     * code; with permission it applies the sound at once and clears the pending request.
     */
    private void applyWithPermission(int type, int index)
    {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String          msg;
                DialogInterface.OnClickListener coOkButton;
                DialogInterface.OnCancelListener coCancelButton;

                msg = getString(R.string.file_save_permission_request);
                coOkButton = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK asks for the permission with the stored type as request code; Cancel
                        // or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio610143.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button also drops the pending request, so a
                // stale index is never applied later.
                coCancelButton = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(msg, coOkButton, coCancelButton);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Each request code maps to one RingtoneManager type; any other code does nothing, and
            // the pending request is cleared in every case.
            switch (type) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }
    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent                intent;

        intent = new Intent("com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.action.LOAD", null, this,
                Audio610143_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra(EXTRA_MAX_AGE, maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Moves the seek bar and time label to the service position, then schedules itself again 1000
     * ms later while the service is playing, so updates stop on their own once playback stops.
     */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means no position is known; the label then shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Called when an info lookup finishes, possibly off the UI thread. It marks the lookup done,
     * then on the handler removes the progress dialog, fills the fields from the result and opens
     * the info dialog.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info)
    {
        metadataTask = null;
        pendingItem = null;
        final TrackInfo2 infoCopy = info;
        final AudioItem itemCopy = item;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    // Without usable info only the item title is shown and the stream section
                    // stays hidden.
                    if (infoCopy == null || infoCopy == TrackInfo2.empty()) {
                        trackInfoTitle = itemCopy.title;
                        trackInfoShoutcast = "";
                    } else {
                        String            text, lineSeparator;
                        lineSeparator = System.getProperty("line.separator");
                        text = "";
                        // With a description the title comes first, then a blank line, then the
                        // description.
                        if (infoCopy.description().length() > 0) {
                            text += itemCopy.title + lineSeparator + lineSeparator;
                            text += infoCopy.description();
                        } else {
                            text += itemCopy.title;
                        }
                        trackInfoTitle = text;
                        text = "";
                        // The stream section has five lines joined by the line separator: online
                        // or offline status, current and total listeners, peak listeners, max
                        // listeners and bitrate.
                        text += getString(infoCopy.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator;
                        text += getString(R.string.metadata_current_listeners,
                                infoCopy.currentListeners, infoCopy.totalListeners) + lineSeparator;
                        text += getString(R.string.metadata_peak_listeners,
                                infoCopy.peakListeners) + lineSeparator;
                        text += getString(R.string.metadata_max_listeners,
                                infoCopy.maxListeners) + lineSeparator;
                        text += getString(R.string.metadata_bitrate,
                                infoCopy.bitrate);
                        trackInfoShoutcast = text;
                    }
                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemCopy.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewBadHtml(itemCopy.uri);
                }
            });
        }
    }
    /**
     * SEQUENTIAL and any other mode draw the shuffle icon in the accent color; SHUFFLE keeps the
     * current icon and tints it with the foreground color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imgShuffleIndicator;

        imgShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgShuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imgShuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imgShuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgShuffleIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgShuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imgShuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the local playlist and the service playlist, shuffling when SHUFFLE is
     * chosen, then stores the mode name and shows the toast text if there is any. Menu callers
     * pass null, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        SharedPreferences     pref;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist            iPlaylist;

            iPlaylist = audioService.getPlaylist();
            if (iPlaylist != null) {
                iPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service playlist is shuffled separately only when it does not hold the
                    // same tracks as the local playlist, which was already shuffled above.
                    if (playlist == null || !iPlaylist.hasSameTracks(playlist)) {
                        iPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        pref = getPrefs();
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                // Stored under the enum's name; getSavedShuffleMode turns it back with valueOf, so
                // enum constants must keep their names.
                editor.putString(STATE_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * OFF draws the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
     * foreground color, and ALL_TRACKS the plain icon in the foreground color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imgRepeatIndicator;

        imgRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgRepeatIndicator != null) {
            switch (mode) {
                case OFF:
                    imgRepeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imgRepeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imgRepeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imgRepeatIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgRepeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imgRepeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imgRepeatIndicator.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgRepeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imgRepeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the mode on the service and the local playlist, redraws the indicator, stores the mode
     * name with commit, and shows the toast text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        SharedPreferences     pref;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        pref = getPrefs();
        if (pref != null) {
            editor = pref.edit();
            if (editor != null) {
                editor.putString(STATE_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * The same click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back press or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okButtonAction,
                                   DialogInterface.OnCancelListener cancelButtonAction)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonAction)
                .setNegativeButton(android.R.string.cancel, okButtonAction)
                .setOnCancelListener(cancelButtonAction)
                .create()
                .show();
    }
    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this activity's playlist. The buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean           showPause;

        showPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * whether the file exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }
    /**
     * True only for a non-null value that differs from lastBadHtml; a null value gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean           retVal;

        retVal = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                retVal = true;
            }
        }
        return retVal;
    }
    /**
     * Keeps the request in pendingType and pendingIndex (callers pass the playlist position as
     * mediaType) and offers to open the system write-settings screen. onActivityResult then
     * continues with REQUEST_PERMISSION_SAVE.
     */
    private void requestWriteSettingsPermission(int audioFileType, int mediaType){
        this.pendingType = audioFileType;
        this.pendingIndex = mediaType;
        DialogInterface.OnClickListener coOkButton;
        DialogInterface.OnCancelListener coCancelButton;
        String          msg;

        msg = getString(R.string.write_settings_permission_request);
        coOkButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, REQUEST_PERMISSION_SAVE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex= -1;
                        break;
                }
            }
        };
        coCancelButton = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex= -1;
            }
        };
        showConfirmDialog(msg, coOkButton, coCancelButton);
    }
    /**
     * Carries the service's playback into a freshly loaded playlist before the service is handed
     * that list. If the service plays some other list that matches neither the old nor the new
     * one, it returns and leaves the service alone.
     */
    private void applyPlaylistState(Playlist newList)
    {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The static reset runs before any comparison whenever the service has a playlist.
                Playlist.reset();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service index is used only if it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first by the item
                    // and then by its URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index hasItem rejects, such as -1 from a failed lookup, leaves the new
                    // list's current index as it was.
                    if (newList.hasItem(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The service playback state is copied into the new list even when the service
                // list was the old local one.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.resumePosition = 0;
        }
    }
    /**
     * Back from the write-settings screen the result code is not used; the permission is checked
     * again, and the pending set-as request continues to the storage check or is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SAVE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applyWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex= -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * One Toast instance is created lazily and reused, with its text replaced on each call; null
     * or empty text shows nothing.
     */
    private void showToast(String text)
    {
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
    /**
     * Chooses the control colors: -1 means take the swatch color of the toolbar theme, otherwise
     * the given color. The accent comes from that theme with the foreground as its fallback, and
     * the controls, titles and times are tinted with them.
     */
    private void applyToolbarColors(int swatchColor)
    {
        int themeId;
        ImageView playView, pauseView, prevView, nextView, repeatView, shuffleView;
        TextView currentView, trackView, totalView;

        // When the toolbar theme can't be resolved (id 0), foregroundColor keeps its earlier
        // value.
        if (swatchColor == -1) {
            themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getSwatchColor(ThemeUtils.resolveTheme(this, themeId));
                foregroundColor = swatchColor;
            }
        } else {
            foregroundColor = swatchColor;
        }
        // The accent equals the foreground unless the theme supplies its own accent.
        accentColor = foregroundColor;
        themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeId),
                    foregroundColor);
        }
            playView = (ImageView) findViewById(R.id.play);
            if (playView != null) {
                playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
            }
            pauseView = (ImageView) findViewById(R.id.pause);
                if (pauseView != null) {
                    pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                }
                trackView = (TextView) findViewById(R.id.track_title);
                if (trackView != null) {
                    trackView.setTextColor(foregroundColor);
                }
                currentView = (TextView) findViewById(R.id.time_current);
                if (currentView != null) {
                    currentView.setTextColor(foregroundColor);
                }
                prevView = (ImageView) findViewById(R.id.prev);
                if (prevView != null) {
                    prevView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                }
                nextView = (ImageView) findViewById(R.id.next);
                if (nextView != null) {
                    nextView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                }
                shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
                if (shuffleView != null) {
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                repeatView = (ImageView) findViewById(R.id.indicator_repeat);
                if (repeatView != null) {
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                totalView = (TextView) findViewById(R.id.time_total);
                if (totalView != null) {
                    totalView.setTextColor(foregroundColor);
                }
    }
    /**
     * Checks in order: external storage mounted, a playlist, an item at the position, not a live
     * source, and telephony for ringtones. Each failure shows a long toast; on success
     * SetRingtoneService gets the item, the folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int soundType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem         item;

                if (playlist.hasItem(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent;

                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The view is looked up once and cached; onStop does not clear this one.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Moves the local current index, takes the item from the adapter and, when an item and the
     * service exist, hands the playlist to the service and starts its play action at that index.
     * recyclerView must already be set by onCreate.
     */
    private void playTrackAt(int index)
    {
        AudioItem         item;
        Intent                intent;
        PlaylistAdapter       adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestart(false);
            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi write the new track title
            // instead of keeping the old text.
            trackTitleView = null;
            if (serviceBound) {
                updatePlayerUi();
            } else {
                // With no live binding the same play intent is used to bind, and
                // onServiceConnected refreshes the UI once connected.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Lower-cases the type and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName()
    {
        String            eventName;

        // lowercase type
        eventName = "Audio".toLowerCase();
        // append _event
        eventName += "_event";
        return eventName;
    }
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType)
    {
        String iRetVal;
        int                stringId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        iRetVal = getString(stringId);
        return iRetVal;
    }
    /**
     * statusText is updated even when the view is missing, because it is saved in the bundle and
     * compared with the no_track text elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Builds an empty playlist shell with the key, modes and id, places it with the manager, and
     * asks the manager to fill it from the resource arrays and save the result. The answer is
     * PLAYLIST_EXPANDED or PLAYLIST_ERROR, and refresh progress is shown until then.
     */
    private void expandPlaylist()
    {
        Intent                intent;
        Playlist pList;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio610143_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        pList = builder.build();
        Audio610143_PlaylistManager.setCurrentPlaylist(pList);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio610143_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio610143_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio610143_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio610143_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * Creates the adapter on first use, otherwise gives it the current playlist, then restores the
     * saved scroll. When the service is bound, a pending autoplay starts only while the service is
     * preparing, or paused on a different playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio610143));
        } else {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 with the service paused on another list plays track 3;
            // either way it is reset to -1 so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean           sameAsServicePlaylist;

                sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean           sameAsServicePlaylist;

                sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing to autoplay: return early; playFirstTrack is already false on this path.
                return;
            }
            playFirstTrack = false;
        }
    }
    /**
     * The named preferences file that holds the shuffle and repeat modes, separate from the
     * activity's getPreferences store used for list state.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences iRetVal;

        iRetVal = getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
        return iRetVal;
    }
    /**
     * The stored mode wins; the playlist, then the service, then OFF are used only if
     * getSavedRepeatMode returns null, which it does only when getPrefs gives no preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode iRetVal;

        iRetVal = getSavedRepeatMode();
        if (iRetVal == null) {
            if (playlist != null) {
                iRetVal = playlist.repeatMode;
            } else if (audioService != null) {
                iRetVal = audioService.getRepeatMode();
            } else {
                iRetVal = Playlist.RepeatMode.OFF;
            }
        }
        return iRetVal;
    }
    /**
     * Same order as getRepeatMode: stored value, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode iRetVal;

        iRetVal = getSavedShuffleMode();
        if (iRetVal == null) {
            if (playlist != null) {
                iRetVal = playlist.shuffleMode;
            } else if (audioService != null) {
                iRetVal = audioService.getShuffleMode();
            } else {
                iRetVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return iRetVal;
    }
    /**
     * Missing keys give "OFF", so a preferences object always yields a mode; a stored name that is
     * not an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode iRetVal;
        SharedPreferences     pref;

        iRetVal = null;
        pref = getPrefs();
        if (pref != null) {
            String            modeName;

            modeName = pref.getString(STATE_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            iRetVal = Playlist.RepeatMode.valueOf(modeName);
        }
        return iRetVal;
    }
    /**
     * Reads the stored shuffle mode; a missing key gives SEQUENTIAL, and an unknown name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode iRetVal;
        SharedPreferences     pref;

        iRetVal = null;
        pref = getPrefs();
        if (pref != null) {
            String modeName;

            modeName = pref.getString(STATE_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            iRetVal = Playlist.ShuffleMode.valueOf(modeName);
        }
        return iRetVal;
    }
    /**
     * Scrolls to the position saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences     prefs;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int               position;

            position = prefs.getInt(STATE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    /**
     * Saves the first fully visible row, with NO_POSITION (for example an empty list) stored as 0,
     * and the playlist's playback state name and current index. commit writes at once.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int position;

            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_KEY_LIST_INDEX, position);
                    // also save player state
                    if (playlist != null) {
                        editor.putString(STATE_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when both the service and a playlist exist and they are the same list; the
     * controls, seek bar and broadcasts use this to choose between driving the service and only
     * moving the local cursor.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean           iRetVal;

        iRetVal = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                iRetVal = true;
            }
        }
        return iRetVal;
    }
    /**
     * Before Android M writing system settings needs no grant, so this is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean           iRetVal;

        iRetVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            iRetVal = Settings.System.canWrite(this);
        }
        return iRetVal;
    }
    /**
     * Without a TelephonyManager the device is assumed to have telephony; otherwise a phone type
     * of NONE means none.
     */
    private boolean hasTelephony()
    {
        boolean           iRetVal;
        TelephonyManager        manager;

        iRetVal = true;
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            iRetVal = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return iRetVal;
    }
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean           iRetVal;
        String                state;

        state = Environment.getExternalStorageState();
        iRetVal = Environment.MEDIA_MOUNTED.equals(state);
        return iRetVal;
    }
    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is kept in
     * refreshProgressPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }
    /**
     * Collapses the refresh view and always clears the pending flag, so a finished or failed
     * expand never starts progress later.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }
    /**
     * Syncs the player controls with the service. While the service plays this playlist it sets up
     * the seek bar, title, times, progress updates and buttons; otherwise it resets everything to
     * the idle look. The seek bar is looked up again each time because onStop clears it.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                int               currentPosition;
                int               duration;

                seekBar.setEnabled(true);
                if (audioService != null && audioService.hasTrack()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title is written only when the title view is not cached, no text
                    // is recorded, or the no_track placeholder is shown.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only while this playlist is the one
                        // playing; the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle look: disabled seek bar, play button, zero times, no_track title, no
                // blinking, and a list redraw so rows lose any playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter iAdapter;

                iAdapter = recyclerView.getAdapter();
                if (iAdapter != null) {
                    iAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Places the current playlist with the manager and starts its SAVE action; the manager answers
     * with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent                intent;

        intent = new Intent("com.mivorio.dev805483.app912635.Audio610143.PlaylistManager.action.SAVE", null,
                this, Audio610143_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        Audio610143_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stops the blink timer and forces the time view visible, so it is not left hidden at an
     * invisible tick.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Dispatches the control buttons. Play hands the service this playlist and plays its current
     * index (0 without a playlist); pause and stop send service actions; prev and next drive the
     * service only while it plays this playlist; the indicators toggle and cycle the modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id;

            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio610143");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;

                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without playback on this list, prev only moves the local cursor and redraws
                    // the list; no audio starts.
                    if (playlist != null) {
                        RecyclerView.Adapter a;

                        playlist.previous();
                        a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        RecyclerView.Adapter a;

                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeat;

                repeat = getRepeatMode();
                switch (repeat) {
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
    public void onItemClick(int position)
    {
        // Negative positions, which the adapter may report for a stale row, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.track("Audio", "Play", "Audio610143");
    }
    /**
     * Builds the menu for one row; every entry carries the row position as its item id. The
     * ringtone entry also needs telephony, and the track-info entry appears only when the item
     * exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.hasItem(position)) {
            AudioItem         item;

            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Dispatches on the group id with the position taken from the item id. An id of -1 or an
     * unknown group goes to the superclass; every known group reports the event as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int               groupId;
        int               index;
        Intent            serviceIntent, shareIntent;

        index = item.getItemId();
        if (index != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                // Track info: storing the item and showing the progress dialog makes
                // onPrepareDialog start the lookup.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Each set-as entry first needs permission to write system settings, then
                // applyWithPermission checks storage permission.
                case CONTEXT_GROUP_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if(canWriteSettings()) {
                            applyWithPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_AS_NOTIFICATION:
                    if (notificationEnabled) {
                        if(canWriteSettings()) {
                            applyWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_AS_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(REQUEST_PERMISSION_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, index);
                        }
                    }
                    break;
                // Shares buildListeningToText for the item, with the app name in listening_to as
                // the fallback when that text is empty.
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        String shareText = null;
                        if(playlist != null) {
                            AudioItem sharedItem = playlist.getItem(index);
                            if(sharedItem != null) {
                                shareText = this.buildListeningToText(sharedItem);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-and-play: builds a PendingIntent that starts AudioService playing this
                // index once the download is ready, carrying the playlist id, the manager prefix,
                // the title and a second PendingIntent that reloads the playlist file.
                // Downloadable, non-live items only.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                PendingIntent dispatchAction;
                                int actionId;

                                // Each PendingIntent gets a new request code from IdGenerator, so
                                // it is not matched with an earlier PendingIntent built from an
                                // equal intent.
                                actionId = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra(EXTRA_TRACK_INDEX, index);
                                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                                if (playlist != null) {
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio610143_PlaylistManager.getActionPrefix());
                                String title = audioItem.title;
                                if(title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                                }
                                Intent tempIntent = Audio610143_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                                PendingIntent tempAction = PendingIntent.getService(this, IdGenerator.next(), tempIntent, 0);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", tempAction);
                                dispatchAction = PendingIntent.getService(this, actionId, intent, 0);
                                if (dispatchAction != null) {
                                    // The bound cache service is called directly; otherwise the
                                    // cache service is started with the DOWNLOAD action, autoplay
                                    // on, and the same PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, dispatchAction);
                                    } else {
                                        serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                        serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", dispatchAction);
                                        this.startService(serviceIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.track("Audio", "Play", "Audio610143");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queued download: same item checks but autoplay off and no PendingIntent.
                case CONTEXT_GROUP_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if( audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case CONTEXT_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY_CURRENT:
                case CONTEXT_GROUP_PLAY_CACHE:
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Audio", "Play", "Audio610143");
                    break;
                // Pause and stop are sent only when the service plays this list and canPlayAt
                // accepts the position; the resume position is reset to 0 first.
                case CONTEXT_GROUP_CACHE_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean           currentPlaylist;

                        currentPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.canPlayAt(index);
                        if (currentPlaylist) {
                            audioService.resumePosition = 0;
                            audioService.setRestart(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_CACHE_STOP:
                    if (audioService != null && playlist != null) {
                        boolean           currentPlaylist;

                        currentPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.canPlayAt(index);
                        if (currentPlaylist) {
                            audioService.resumePosition = 0;
                            audioService.setRestart(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Return to start: on the playing list the service seeks to 0 and the cached
                // progress for that URI is zeroed; on any other list only the cached progress is
                // zeroed, and that needs the cache service. The list is redrawn after either.
                case CONTEXT_GROUP_CACHE_RETURN_TO_START:
                    if (audioService != null && playlist != null) {
                        boolean           needsRefresh;

                        needsRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.canPlayAt(index)) {
                            audioService.resumePosition = 0;
                            audioService.setRestart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter a;

                            a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a started DELETE
                // intent when not bound.
                case CONTEXT_GROUP_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Sets up the screen in a fixed order: broadcast manager, media controls, button listeners,
     * recycler, restored state, launch extras, playlist source, then volume stream, ad, rotation
     * and colors. recyclerView must exist before refreshPlaylistView is reached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610143_activity_title);
        ViewStub mediaControls = (ViewStub) findViewById(R.id.music_controls);
        if(mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            mediaControls.setInflatedId(View.NO_ID);
            View inflatedControls = mediaControls.inflate();
            if ( inflatedControls == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevView;
        prevView = (ImageButton) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setOnClickListener(this);
        }
        ImageButton nextView;
        nextView = (ImageButton) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setOnClickListener(this);
        }
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a lookup was in progress at save time; together with showingTrackInfo
        // it asks the manager for a fresh load.
        boolean retrieveTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_NAME_LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingItem != null) retrieveTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_NAME_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending =
                    savedInstanceState.getBoolean(EXTRA_REFRESH_PROGRESS_PENDING);
            needRefreshAction =
                    savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }
        Intent intent;
        intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not replay the
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // With the manager idle: an expandable playlist is loaded through the manager, with max
        // age 0 while track info is shown or pending and one day otherwise; a plain one is built
        // at once from the four resource arrays.
        if (!Audio610143_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio610143_track_types, R.array.Audio610143_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || retrieveTrackInfo ?
                        0L :  DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.withResources(this, R.array.Audio610143_track_files,
                        R.array.Audio610143_track_titles,
                        R.array.Audio610143_track_descriptions,
                        R.array.Audio610143_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a first creation recomputes the expansion flags, while a
            // recreation keeps the restored ones; refresh progress shows again when an expand is
            // under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio610143_track_types, R.array.Audio610143_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio610143_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout container;
        container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }
    /**
     * DIALOG_INFO inflates the info layout into trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its views; both OK and cancel clear showingTrackInfo.
     * DIALOG_PROGRESS is indeterminate, and cancelling it stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int which)
    {
        Dialog dialog;

        switch (which) {
            case DIALOG_INFO:
                LayoutInflater inflater;
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog iDialog;

                iDialog = new ProgressDialog(this);
                iDialog.setMessage(getString(R.string.getting_track_info));
                iDialog.setIndeterminate(true);
                iDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Only with a running task: it is cancelled, the lookup state cleared, and
                        // the dialog removed so the next request builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = iDialog;
                break;
            default:
                dialog = super.onCreateDialog(which);
        }
        return dialog;
    }
    /**
     * Inflates the menu, pins or removes share, and keeps refresh only when needRefreshAction is
     * set, replaying any progress request made before the menu existed. The superclass gets the
     * inflater through its own three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;

        if (shareInActionBar) {
            shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Loads the ad into the same container as onCreate when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout container;

        container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
    }
    /**
     * Cancels any running lookup, drops the service reference and stops the blink timer before the
     * activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }
    /**
     * Handles menu actions. Share prefers the service's current track title, with the URI added
     * for streams, then the playlist's current item, then the app name. Refresh saves the scroll
     * position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean           handled;

        handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                Intent intent;
                String shareText = null;
                if(audioService != null && audioService.hasTrack()) {
                    String title;
                    title = audioService.getTrackTitle();
                    if(title != null && title.length() > 0) {
                        if(!title.equals(this.getString(R.string.no_track))) {
                            shareText = this.getString(R.string.listening_to, title);
                        } else {
                            // The no_track placeholder counts as no title, so it is never shared.
                            shareText = "";
                        }
                    } else {
                        shareText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isStream()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = this.buildListeningToText(this.playlist.getCurrentItem());
                    }

                    if(shareText == null) {
                        shareText = "";
                    }

                }
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultTitleId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Audio", "Refresh", "Audio610143");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so they are also passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }
    /**
     * The scroll row and player state are saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retained = false;
    }
    /**
     * Runs on every showDialog. For DIALOG_INFO it fills the views from the fields, showing each
     * optional section with its heading and line only when its text is non-empty. For
     * DIALOG_PROGRESS it starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog)
    {
        super.onPrepareDialog(which, dialog);
        if (which == DIALOG_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView            titleText;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String            title;
                    title = getString(R.string.track_has_no_title);
                    // An empty or null title is replaced by the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View              artistHeading, artistLine;
                TextView          artistText;

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View              albumHeading, albumLine;
                TextView          albumText;

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View              yearHeading, yearLine;
                TextView          yearText;

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View              shoutcastHeading, shoutcastLine;
                TextView          shoutcastText;

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View              descriptionHeading, descriptionLine;
                TextView          descriptionText;

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (which == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried only when the URI differs from lastBadHtml; otherwise
                // the dialog opens at once with empty info.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        StreamInfoTask streamTask;

                        streamTask = new StreamInfoTask(new Audio610143$TrackInfoDownloadListener(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    String            uri;
                    TrackInfoListener listener;

                    listener = new Audio610143$TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask;
                        String path;

                        assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            uri = item.uri;
                            path = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3".
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio610143$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is looked up remotely by its URI.
                        RemoteInfoTask remoteTask;

                        remoteTask = new RemoteInfoTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed in a later message, after
                // the current showDialog call has returned, and a toast says no info could be had.
                if (handler != null) {
                    handler.post(new Audio610143$TrackInfoErrorRunnable(this));
                }
            }
        }
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // handle shuffle mode
        MenuItem          submenuItem;
        SubMenu submenu;

        submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int               id;
                id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        // handle repeat mode
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int               id;
                Playlist.RepeatMode mode;
                id = R.id.repeat_mode_off;
                mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                submenuItem = submenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * The request code is the pendingType used when asking, so a grant applies that sound type to
     * pendingIndex. The pending request is cleared afterwards whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex= -1;
    }
    /**
     * For an expandable playlist, coming back to the screen refreshes the ad and follows the
     * manager's status: EXPANDED expands again, SAVED loads the file with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.refresh();
            status = Audio610143_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the info-dialog state, the refresh flags and the title. pendingItem is stored only
     * during a lookup, and its presence after recreation makes onCreate request a fresh load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_NAME_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View              scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The scroll is read from the live dialog view, so it reflects where the user left it.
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
        outState.putBoolean(EXTRA_REFRESH_PROGRESS_PENDING, refreshProgressPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_NAME_STATUS_TEXT, statusText);
    }
    /**
     * Binds AudioService once with the START action and registers the three local receivers if
     * they aren't registered already, then syncs the controls. onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to the AudioService service
        if (!serviceBound && !serviceBinding) {
            Intent intent;
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and hides refresh progress. Cached views are
     * cleared so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio610143_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    /**
     * A status color of -1 means no swatch, so the controls keep their background; the title color
     * then sets the control tints, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor, int titleColor)
    {
        if (statusColor != -1) {
            toolbarSwatchColor = statusColor;
            LinearLayout container;
            container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Registered in onStart for the RINGTONE_SET and RINGTONE_ERROR broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }
    /**
     * Reacts to the manager. LOADED and EXPANDED replace the playlist, keep the stored modes,
     * carry playback over and refresh the UI; LOADED also saves. NOT_LOADED starts an expand, and
     * an ERROR_EXPANDING status hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String            action;

            action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                boolean           currentPlayer;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Decided before the playlist is replaced, because the check compares the service
                // list with the old local one; a service with no playlist also counts.
                currentPlayer = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio610143_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (currentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // A service paused on the new list brings the blinking time display back.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean           currentPlayer;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                currentPlayer = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio610143_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (PLAYLIST_SAVED.equals(action)) {
                // nothing to do
            } else if (PLAYLIST_ERROR.equals(action)) {
                String          statusName;

                statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status;

                    // valueOf throws IllegalArgumentException if the extra holds a name that isn't
                    // a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reflects AudioService broadcasts in the UI, but only while the service plays this activity's
     * playlist; broadcasts for other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String            action;
            action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                RecyclerView.Adapter adapter;
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    switch (AudioService.PlaybackState.valueOf(s)) {
                        // Preparing shows the new title and the pause button with the time at
                        // zero; Playing syncs the whole player; Stopped resets the time and blanks
                        // a real title; Paused starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    // Every state change redraws the list so row marks follow the player.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int               position;

                        position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text;
                    text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while stopped, a real title already shown is
                    // blanked instead of replaced.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    // nothing to do
                } else if (BROADCAST_ERROR.equals(action)) {
                    // An error message replaces the title; without a message the title stays.
                    String            message;
                    message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    /**
     * Background pass that brings each playlist item's cache entry in line with the network state
     * and the player, returning whether any entry changed. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio610143 activity;
        @Override
        protected void onCancelled() {
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean           changed;
            changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheing, allowed;
                // cacheing is the result of NetworkState.isWifiConnected(), and allowed that of
                // isCellularAllowed().
                cacheing = NetworkState.isWifiConnected();
                allowed = NetworkState.isCellularAllowed();
                if (activity.audioService != null) {
                    String uri;
                    AudioItem item, curItem;
                    boolean serviceIsPlaying, isCurrentItem;
                    CacheItem.CacheState state;
                    AudioCacheService cService;
                    serviceIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against an empty
                    // placeholder instead of its current item.
                    curItem = serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks cancellation on each item, so cancel(true) from onStop stops
                    // it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentItem = item.matches(curItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cItem;
                                cItem = activity.audioCacheService.getCacheItem(uri);
                                // A retained entry loses retention unless cacheing is true and its
                                // file exists; an unretained downloaded entry gains retention in
                                // that case, and otherwise falls back to NONE.
                                if (cItem.retained) {
                                    if (!(cacheing && activity.isCachedFileAvailable(cItem.fileName))) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheing && activity.isCachedFileAvailable(cItem.fileName)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cItem.state;
                                // Queued downloadable non-live items start downloading when
                                // cellular use is allowed; playing or streaming entries that
                                // aren't the service's current item become STOPPED.
                                if (allowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!serviceIsPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of the playing list is marked STREAMING or PLAYING
                            // while it plays and PAUSED while paused.
                            if (serviceIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    cService = activity.audioCacheService;
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cService.setStatus(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                    cService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the retention and downloaded rules are applied.
                    String uri;
                    AudioItem item;
                    CacheItem iItem;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                iItem = activity.audioCacheService.getCacheItem(uri);
                                if (iItem.retained) {
                                    if (!(cacheing && activity.isCachedFileAvailable(iItem.fileName))) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (iItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheing && activity.isCachedFileAvailable(iItem.fileName)) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cService;
                cService = activity.audioCacheService;
            }
            return changed;
        }
        /**
         * The list is redrawn only for a pass that changed something and wasn't cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter iAdapter;
                        iAdapter = activity.recyclerView.getAdapter();
                        if (iAdapter != null) {
                            iAdapter.notifyDataSetChanged();
                        }
                    }
                }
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

    // The steps the track-info callback files (Audio610143$TrackInfoDownloadListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void clearTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void refreshTrackInfoView()
    {
        // removeDialog discards the built dialog, so the next showDialog(DIALOG_INFO) runs
        // onCreateDialog again and inflates a new trackInfoView.
        removeDialog(DIALOG_INFO);
    }

    /** The info dialog opens at its top. */
    void prepareTrackInfoView()
    {
        // onPrepareDialog posts a scrollTo with this value once the description is filled.
        trackInfoScrollY = 0;
    }
}
