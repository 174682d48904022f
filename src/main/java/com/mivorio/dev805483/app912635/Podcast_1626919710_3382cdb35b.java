/*
 * Shows a podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * rewind, delete and share tracks through two bound services: an audio player service and an audio
 * cache service. onStart binds both services and registers four local broadcast receivers. onStop
 * saves the list, persists the cache, unbinds the services and unregisters the receivers. The
 * playlist is either built at once from string-array resources or, when those arrays make it
 * expandable, loaded or expanded by a playlist manager service that answers through
 * PlaylistManagerReceiver. Context-menu and toolbar choices become intents or direct calls on the
 * services, and CacheSyncTask, started when either service connects and when a cache file loads,
 * brings each track's cache state in line with the files and the player. A progress dialog
 * followed by an info dialog shows track details fetched by background tasks, and both are carried
 * across recreation in the saved state bundle.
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
 * Serves as its own button click listener and as the adapter's item-click, context-menu and ad
 * callback target; refreshTrackList passes this activity three times to the PlaylistAdapter2
 * constructor.
 */
public class Podcast_1626919710_3382cdb35b extends MivorioActivity implements View.OnClickListener,
                                                                          ListCallbacks.ItemClickListener,
                                                                          ListCallbacks.ContextMenuListener,
                                                                          PlaylistAdapter2.AdLoadListener,
                                                                          PlaylistAdapter2.AdStateListener {

    /**
     * Compile-time switch checked in onCreateItemContextMenu; only while it is true can a
     * downloadable track that is not yet downloaded get the download and download-and-play
     * entries.
     */
    private static final boolean downloadsEnabled = true;
    /**
     * A single checker shared by every instance of this activity; isParentReachable is its only
     * user.
     */
    private static final MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Context-menu group ids name the action, while each entry's item id is the track position, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    private static final int CONTEXT_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_SHARE_GROUP_ID = 4;

    /**
     * Handled ahead of the switch in onContextItemSelected: the chosen item is stored in
     * trackInfoItem and the progress dialog is shown, and that dialog's onPrepareDialog starts the
     * lookup.
     */
    private static final int CONTEXT_INFO_GROUP_ID = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_STREAM_GROUP_ID = 14;
    private static final int CONTEXT_PLAY_GROUP_ID = 15;
    private static final int CONTEXT_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_STOP_GROUP_ID = 17;
    private static final int CONTEXT_REWIND_GROUP_ID = 18;
    private static final int CONTEXT_DELETE_GROUP_ID = 19;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog:
     * DIALOG_GET_TRACK_INFO is the indeterminate progress shown while a lookup runs,
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Title id handed to TitleHelper.getTitle for the share text when no track text is available.
     */
    int shareTitleId = -1;

    /**
     * Request codes that also name the sound kind. requestRingtoneSet, onRequestPermissionsResult
     * and onActivityResult all switch on them, and the value travels in permissionRequestCode
     * while the settings screen or permission prompt is open. They are not RingtoneManager types;
     * setAsSound receives those only after conversion.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Activity result code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from the sound kinds.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * -1 in both fields means no sound request is pending. They are set together at the start of
     * requestRingtoneSet and requestWriteSettings and cleared together when the user refuses or
     * cancels, or when a permission result arrives.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Obtained in onCreate; all four receivers are registered on it, so they only hear broadcasts
     * sent within this process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver field is non-null only while that receiver is registered: onStart creates and
     * registers it when the field is null, and onStop unregisters it and nulls the field, so
     * repeated onStart calls never register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One toast reused by setRepeatMode and setShuffleMode, created on first need with empty text
     * and then given each new message with setText.
     */
    private Toast toast = null;

    private int savedBoundFlags = -536870913;
    private int savedUnboundFlags = -536870913;

    /**
     * Set in playerConnection's onServiceConnected and cleared by onServiceDisconnected or onStop,
     * which unbinds only while it is true. onStart checks it together with playerBinding before
     * binding; playTrackAt checks it alone.
     */
    private boolean playerBound = false;
    /**
     * Same role for the cache connection; onStop unbinds, clears this flag and audioCacheBinding,
     * and nulls audioCacheService.
     */
    private boolean audioCacheBound;

    /**
     * Service instances taken from each binder's serviceRef. audioService is set to null only in
     * onDestroy, so it can outlive the binding; audioCacheService is nulled in onStop. Most
     * callers here check them for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * True from a bindService call until onStop finds the matching bound flag set; it keeps
     * onStart from issuing a second bind while the first connection is still on its way.
     */
    private boolean playerBinding = false;
    private boolean audioCacheBinding;

    /**
     * The list the adapter shows. playerConnection may replace it with the player's own instance
     * when the two are isSameAs, after which index and playback-state changes are shared with the
     * service.
     */
    private Playlist playlist;

    private int toolbarSwatch;
    /**
     * Gates for the ringtone, notification and alarm choices in onContextItemSelected; each choice
     * acts only while its flag is true, and all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls the per-track share entry both when the context menu is built and when the choice
     * is handled.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it as an
     * always-shown action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Next visibility for the current-time view, flipped by blinkTimer after each use.
     */
    private boolean timeVisible = false;

    /**
     * Built on the thread that creates the activity, the main thread, so runnables posted from
     * task callbacks run where dialogs and views may be changed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The task started last by startCacheSync; onStop cancels this one and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated anew whenever onCreateDialog builds the info dialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private int lastRotation = -1;

    /**
     * Track to play from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed, and
     * set back to -1, by playerConnection or refreshTrackList, whichever first runs with both a
     * playlist and a connected player.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from track 0 when no index was given; onCreate starts it false and both
     * consumers clear it after use.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    /**
     * Set in onCreate; both service connections, onStop and several receivers call getAdapter on
     * it without a null check, which holds because they all run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu contains the refresh item; showRefreshProgress and
     * hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for an expandable playlist; it keeps the refresh item in the options menu and is saved
     * across recreation as NeedRefreshAction.
     */
    private boolean refreshNeeded;

    /**
     * True when the resource arrays describe a playlist the manager must expand. Then the list
     * comes from the manager service, onStop saves it to the JSON file and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private AdLoader cacheState;

    /**
     * Each run sets the time view visible if timeVisible is true and invisible otherwise, then
     * flips the flag. Example: starting from false, the first run hides the time and the second
     * shows it. Nothing happens until currentTimeView has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Adopts or seeds the player's playlist once the player service is bound, then starts a cache
     * sync and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The cast assumes the player service hands back a ServiceBinder; serviceRef.get()
            // yields the service instance itself.
            ServiceBinder binder = (ServiceBinder)service;
            Podcast_1626919710_3382cdb35b.this.audioService = (AudioService)binder.serviceRef.get();
            Podcast_1626919710_3382cdb35b.this.playerBound = true;
            refreshControls();

            // A missing or empty service list is seeded with this one. A non-empty list is adopted
            // only when isSameAs this one, so a different list already in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                } else {
                    if (playlist.isSameAs(loadedPlaylist)) {
                        // From here this activity and the service share one Playlist instance, and
                        // the adapter is repointed at it so rows reflect the service's current
                        // index.
                        playlist = loadedPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }

                isCacheEnabled();
                // Run here so rows can be marked with what the player is doing, now that
                // audioService is known.
                startCacheSync();

                // An explicit index wins over autoPlayPending, and both are cleared so auto-play
                // happens once. Example: launched with AutoPlayTrack 4 and a non-expandable list,
                // onCreate's refreshTrackList sees no service yet, so track 4 starts here when the
                // connection arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // playTrackAt will bind again if used afterwards.
            playerBound = false;
        }
    };

    /**
     * Receives the cache service, loads this screen's cache data into it, hands it to the adapter
     * and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            audioCacheBound = true;

            // Selects the shared cache file and merges this screen's own cache file into it;
            // onStart repeats the same pair when the service was already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919710_3382cdb35b_cache.dat");
            isCacheEnabled();

            // The player's cache use is switched on only while it holds this same list.
            if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist())) {

                audioService.setCacheEnabled(true);
            }

            // The adapter gets the cache so rows can show each track's download state;
            // onServiceDisconnected and onStop take it away again.
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Started here as well as in playerConnection because either service may connect
            // first, and the sync does nothing without the cache service.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On an unexpected disconnect the adapter loses the cache, but audioCacheService still
            // refers to the old instance until onStop.
            audioCacheBound = false;
            cacheState = null;
            isCacheEnabled();
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((AdLoader)null);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when the player holds a list isSameAs this one. AudioServiceReceiver drops every
     * broadcast while it is false, and the previous and next buttons then move only the local
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Holds the title text the stream-info listener reports with code -3 or -1. isHtmlChanged
     * treats a uri equal to it as unchanged, so the next info request for that live stream shows
     * the empty info at once instead of starting another lookup. Saved as LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, including player error messages; saved as StatusText and
     * shown again after recreation.
     */
    private String statusText;

    /**
     * Builds share text as the title, then in parentheses whichever of artist, album and date
     * exist joined by commas, then a space and the uri, inside the listening_to format. Example:
     * title "Ep 1", artist "Host", no album, a year DateParser reads as a date, and uri "u" give
     * "Ep 1 (Host, <abbreviated date>) u". A null item gives the format with an empty description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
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
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            // The year field is parsed into a Date and shown with DateUtils as an
                            // abbreviated date, not as the raw string.
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // Separates the title part from the uri appended next.
                if (description.length() > 0) {
                    description += " ";
                }

                description += item.uri;
            } else {
                // Without a title the description is just the uri, or stays empty when the uri is
                // empty too.
                String preferredUri = item.uri;
                if (preferredUri != null && preferredUri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Builds the explicit PLAY intent for the player service with track index, player type 2,
     * playlist id and the manager's action prefix, and attaches as PLAYLIST_LOAD_INTENT a service
     * PendingIntent that asks the playlist manager to load this screen's playlist JSON file.
     */
    private static Intent makePlayIntent(Context context, Playlist playlist, int trackIndex, String pendingTitle) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919710_3382cdb35b_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty title, so a missing title leaves the extra
        // absent rather than empty.
        if (pendingTitle != null && !pendingTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", pendingTitle);
        }
        Intent loadIntent = Podcast_1626919710_3382cdb35b_PlaylistManager.createLoadIntent(context, "Podcast_1626919710_3382cdb35b_playlist.json");
        // PendingIntents that differ only in extras are matched as the same one, so each load
        // intent gets its own request code from IdGenerator.nextId to keep it from merging with an
        // earlier one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Wraps the play intent as a service PendingIntent; the caller supplies a fresh request code
     * for the same matching reason. Download-and-play hands the result to the cache service as its
     * autoplay intent.
     */
    static PendingIntent makePlayPendingIntent(Context context, Playlist playlist, int trackIndex, String pendingTitle, int requestCode) {
        Intent playIntent = makePlayIntent(context, playlist, trackIndex, pendingTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Records the sound kind and track, then either sets the sound at once when storage write
     * permission is already held, shows a rationale dialog, or prompts directly; in the last two
     * cases onRequestPermissionsResult finishes the job under the same request code.
     */
    private void requestRingtoneSet(int ringtoneType, int trackIndex) {

        // Stored before any prompt, since the dialog listener and the permission result read them
        // later; ringtoneType here is one of the 1 to 3 request codes.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);
                // OK asks the system for the permission under the stored code; Cancel or any other
                // button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1626919710_3382cdb35b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button also drops the request, so a stale track
                // index is not used by a later result.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);

            } else {

                // No explanation needed, just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

            // Process will call back in onRequestPermissionsResult with results

        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Converts the request code to the RingtoneManager type that setAsSound expects.
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after the immediate path, since no permission callback will follow.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. After the rationale, OK opens the system screen
     * for this package's write-settings access, and onActivityResult with
     * SETTINGS_PERMISSION_REQUEST continues into requestRingtoneSet with the stored code and
     * track.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This access is granted in system settings rather than through a runtime
                        // prompt, so the answer comes back as an activity result.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON, passing maxAge
     * in milliseconds. The reply comes as a broadcast: PLAYLIST_LOADED adopts the list,
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.action.LOAD", null, this, Podcast_1626919710_3382cdb35b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919710_3382cdb35b_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Track-info state kept in fields so onPrepareDialog can fill a rebuilt dialog and
     * onSaveInstanceState can carry it across recreation. trackInfoItem and trackInfoTask are set
     * while a lookup runs; trackInfoShowing is true while the result dialog should be up.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean trackInfoShowing;

    /**
     * Fills the dialog fields from live-stream info, then on the main thread replaces the progress
     * dialog with the info dialog, opened at its top. Artist, album and year are blanked, so
     * onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {

            // Posted so the dialog work runs on the main thread whatever thread delivers the info.
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast = "";
                    // TrackInfo2.empty() is compared by reference, so that marker gives a
                    // title-only dialog with no status section. Otherwise a reported song title is
                    // added under the item title after a blank line, and a five-line status block
                    // lists online or offline, current and unique listeners, peak listeners,
                    // maximum listeners and bitrate.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        // title (always)
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newline + newline + info.getSongTitle()) : item.title;

                        // shoutcast info
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // title (always)
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // description (always)
                    trackInfoDescription = item.description;

                    // A new result opens scrolled to the top; trackInfoShowing is set next so
                    // onPrepareDialog fills the sections.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    // The steps the track-info file EmptyTrackInfoRunnable takes around filling the fields, under
    // the names it calls.

    // Ends the lookup, so onSaveInstanceState no longer stores a fetch in progress.
    static void endTrackInfoLookup(Podcast_1626919710_3382cdb35b activity) {
        // With both cleared, a later cancel of the progress dialog finds no task to cancel and
        // onSaveInstanceState no longer writes GettingTrackInfo.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    // The info dialog opens at its top.
    static void resetTrackInfoScroll(Podcast_1626919710_3382cdb35b activity) {
        // onPrepareDialog posts a scroll to this value once the description is laid out.
        activity.trackInfoScrollY = 0;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    static void dropTrackInfoDialog(Podcast_1626919710_3382cdb35b activity) {
        // onCreateDialog then runs again and inflates a fresh trackInfoView for onPrepareDialog to
        // fill.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Builds and shows a one-off dialog outside the managed-dialog ids, so it is not rebuilt after
     * recreation; both buttons share the listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                                                DialogInterface.OnCancelListener cancelListener) {

        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null, any non-null
     * uri counts as changed; a null uri never does.
     */
    private boolean isHtmlChanged(String html) {
	    return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text even when the layout has no track_title view, so it is still saved and
     * restored; the view is looked up lazily and cached until playTrackAt or onStop clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Points the local list at the track, hands the list to the player and starts PLAY for that
     * index, resuming from the position the cache service recorded. Nothing is sent when the
     * adapter has no item at that index or the player has not connected.
     */
    private void playTrackAt(int trackIndex) {

        if (playlist != null) {
            // Set before the list goes to the service, so a shared instance already points at the
            // chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            // Built from the bound service's own play action and class rather than from fixed
            // names.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // A recorded position of 0 or more becomes SEEK_TO; a negative value adds no seek.
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;
            // audioService keeps its reference after a disconnect, so this binds again in that
            // case, using the play intent.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, an item at the index, a non-live
     * track and, for ringtones, a phone radio. The first failure shows a toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String kind = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, kind), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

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
        } else {
            String kind = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, kind), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other value. Example:
     * ALARM_PERMISSION_REQUEST is 3 but TYPE_ALARM is 4, so the converted type, not the request
     * code, must be passed.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Yields podcast_event, the lowercased type name with _event appended.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Puts a playlist built with this screen's id, modes and detail activity, and no loadTracks
     * call, in the manager as its current playlist. It then asks the manager to expand the four
     * track arrays and save the result to the JSON file. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919710_3382cdb35b_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1626919710_3382cdb35b/podcast_playlist_142";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b_Episode";
        Podcast_1626919710_3382cdb35b_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919710_3382cdb35b_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919710_3382cdb35b_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919710_3382cdb35b_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919710_3382cdb35b_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919710_3382cdb35b_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new list and cache, restores the
     * saved scroll row, then runs a pending auto-play only when the player is stopped, or paused
     * on another list. Example: autoPlayTrack 2 while the player is paused on this same list
     * clears the request without playing, so the paused track is not replaced.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity three times and the cache service, which is null
        // until the cache connection arrives.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1626919710_3382cdb35b));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch; clearing the flag makes the request one-shot.
            autoPlayPending = false;
        }
    }

    /**
     * Starts from SEQUENTIAL. The result becomes the shuffle mode of each playlist built in
     * onCreate and expandPlaylist and of each list the manager delivers, and the shuffle toggle
     * reads it when there is no playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * getPreferences(MODE_PRIVATE) is this activity's private file. Position 0 is used when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row that savePlayerState stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
     * row is fully visible, plus the playlist's playback state name and current index. commit
     * writes synchronously, so the values reach storage before onPause or a refresh continues.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {

                        editor.putString("playerState", playlist.playbackState.name());

                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919710_3382cdb35b_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Settings.System.canWrite exists from Android M; older versions have no such check, so
     * writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state passes; read-only or absent storage makes setAsSound show its
     * storage toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;

    /**
     * Expands the refresh item's action view as the busy indicator when the item exists, otherwise
     * defers the request through progressPending.
     */
    private void showRefreshProgress() {
        boolean needPendingCommand = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needPendingCommand = false;
        }
        progressPending = needPendingCommand;
    }

    /**
     * Collapses the indicator and drops any deferred request, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Moves the seek bar and time text to the player's position and reposts itself every 1000 ms
     * while playing, so it stops by itself once playback stops. A position of -1 shows 0:00.
     * Without a seek bar it calls refreshControls instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                refreshControls();
            }
        }
    };

    /**
     * Finds the time view on first use and caches it; a layout without it leaves the text unset.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Placeholder hooks for player controls that this screen does not show
    private static boolean refreshControls() {
        return false;
    }

    private static boolean refreshNowPlaying() {
        return false;
    }

    private static boolean refreshShuffleIndicator() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Read from the named preferences file that setRepeatMode writes; OFF when no name is stored,
     * and a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        String name = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * False for a null service or an empty file name; otherwise checks that the file at the cache
     * service's path for that name exists. CacheSyncTask calls it from its background thread, so
     * the disk check stays off the UI thread.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the player, the local list and the preference read by getRepeatModePref,
     * so the repeat toggle cycles on from it next time, then shows a non-empty message in the
     * reused toast. Example: with the preference at ONE_TRACK, a tap on the toggle sets ALL_TRACKS
     * in all three places.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty message changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // Compared by reference: when the service shares this list it was already shuffled above
        // and is not shuffled a second time.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only the player's list is replaced, and only when the player is connected and a new list
        // exists; without a service list the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // Called after the field already holds newPlaylist, so this checks the player's
                // list against the new one. A list that neither matches nor isSameAs it holds
                // other content and is left in the player untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's own index is kept when it still names the player's current
                    // item; otherwise that item is searched in the new list by identity, then by
                    // uri. Example: player index -1 but playing item X, which sits at 7 in the new
                    // list, so the new list's current index becomes 7.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player's playback state before it replaces the
                // player's list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Publishes the current list as the manager's current playlist and asks the manager to write
     * it to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.action.SAVE", null, this, Podcast_1626919710_3382cdb35b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919710_3382cdb35b_playlist.json");
        Podcast_1626919710_3382cdb35b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An AsyncTask runs only once, so each sync needs a new instance; the field then holds the
     * newest one for onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A tap opens the episode activity for that index, with FLAG_ACTIVITY_CLEAR_TOP, after an
     * interstitial ad; the list travels through the manager's static current playlist because the
     * intent carries only the index. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1626919710_3382cdb35b_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1626919710_3382cdb35b_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Without the cache service only the header and the
     * share entry appear. A downloadable, non-local track not yet downloaded gets download,
     * stream, pause, stop and rewind entries chosen from its cache state and the player; any other
     * track gets play, pause, stop, rewind and delete entries chosen from the list's playback
     * state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent;
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; download-and-play is also withheld while it
                        // streams.
                        boolean canDownload = audioCacheService != null
                                && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is withheld while the track already streams, downloads, is downloaded
                    // or plays. Example: a STOPPED track gets download-and-play, download and
                    // stream; a STREAMING one gets only download.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_STREAM_GROUP_ID, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent needs the player to hold this same list with its current index on
                    // this row; pause needs it playing, stop needs it playing or paused, and
                    // rewind needs a player position above 0. For other rows rewind depends on a
                    // progress the cache service saved.
                    isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Here the state comes from the list's playbackState field, not from the
                    // service; play is offered unless this row is the current one and playing.
                    isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_PLAY_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_PAUSE_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_STOP_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_REWIND_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks the cache service reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_DELETE_GROUP_ID, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row when shareEnabled, whether or not the cache
            // service is bound.
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the write-settings screen is handled: when access was granted and a request is still
     * pending, requestRingtoneSet resumes and asks for storage permission if needed; when it was
     * not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtoneSet(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the player and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1626919710_3382cdb35b");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The player gets previous only when it is playing this list; otherwise only the
                // local current index moves and the rows redraw.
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
            } else if (id == R.id.next) {
                // Next follows the same rule, advancing the local list in MANUAL mode when the
                // player is elsewhere.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the local list's mode, or getShuffleMode without a list, then turns
                // SEQUENTIAL into SHUFFLE and any other mode into SEQUENTIAL.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles from the stored preference rather than the list field: OFF to ONE_TRACK,
                // ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF.
                Playlist.RepeatMode mode = getRepeatModePref();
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
    }

    /**
     * The item id is the track position and the group id the action, as onCreateItemContextMenu
     * set them; an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Starts a track-info lookup: the item is stored and the progress dialog shown, and its
        // onPrepareDialog runs the fetch.
        if (groupId == CONTEXT_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_RINGTONE_GROUP_ID:
                // Each sound kind first needs system-settings write access and then storage
                // permission; the same request code travels through both steps.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(RINGTONE_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            case CONTEXT_ALARM_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(ALARM_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            // Shares the described track as plain text through ACTION_SEND; a missing playlist or
            // item shows a toast and nothing is shared.
            case CONTEXT_SHARE_GROUP_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, TitleHelper.getTitle(this, shareTitleId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Live streams and non-downloadable items are skipped. With the cache service bound,
            // downloadAndPlay is called directly; otherwise a DOWNLOAD intent with AUTOPLAY starts
            // the cache service. Either way the play PendingIntent gets a fresh request code so it
            // is not merged with another track's.
            case CONTEXT_DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = makePlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1626919710_3382cdb35b");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a plain download, directly when the cache service is bound or through a
            // DOWNLOAD intent with AUTOPLAY false otherwise.
            case CONTEXT_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; without it the choice has no effect.
            case CONTEXT_CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play share playTrackAt, and both report the play event to analytics.
            case CONTEXT_STREAM_GROUP_ID:
            case CONTEXT_PLAY_GROUP_ID:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1626919710_3382cdb35b");
                break;
            // Pause and stop act only when this row is the player's current track in this same
            // list.
            case CONTEXT_PAUSE_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_STOP_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the playing row the player seeks to 0 and the cache's saved progress is set to
            // 0; for any other row only the saved progress is set to 0, so the next play seeks to
            // the start. Rows redraw only when something changed.
            case CONTEXT_REWIND_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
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
            // Deletes the downloaded file, directly when the cache service is bound or through a
            // DELETE intent otherwise; the DELETED broadcast later shows a toast for tracks in
            // this list.
            case CONTEXT_DELETE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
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
     * Sets up the list, restores dialog and status state from the bundle, then picks the playlist
     * source. When the manager is not already loading, an expandable list is loaded from file and
     * a plain one is built from the resource arrays at once; when it is loading, only flags and
     * progress are restored and the manager's broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919710_3382cdb35b_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // A lookup saved mid-flight also counts as restoring track info, which changes the load's
        // max age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh start, so recreation does not replay auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Podcast_1626919710_3382cdb35b_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919710_3382cdb35b_track_types,
                    R.array.Podcast_1626919710_3382cdb35b_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A file up to 86400000 ms, that is 24 hours, old is requested normally; while
                // track info is showing or being restored the max age passed is 0.
                loadPlaylistFile(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1626919710_3382cdb35b/podcast_playlist_142";
                Playlist.PlaylistBuilder loadedBuilder = builder.loadTracks(this,
                        R.array.Podcast_1626919710_3382cdb35b_track_files,
                        R.array.Podcast_1626919710_3382cdb35b_track_titles,
                        R.array.Podcast_1626919710_3382cdb35b_track_descriptions,
                        R.array.Podcast_1626919710_3382cdb35b_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.MANUAL;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b_Episode";
                // A non-expandable list is complete at once, so the adapter fills now; auto-play
                // waits for the player connection because audioService is still null here.
                playlist = loadedBuilder.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they came from the
            // bundle above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1626919710_3382cdb35b_track_types,
                        R.array.Podcast_1626919710_3382cdb35b_track_files);
            }
            // An expansion already running in the manager shows refresh progress, deferred until
            // the menu exists.
            if (Podcast_1626919710_3382cdb35b_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * The info dialog inflates a new trackInfoView each time it is built and clears
     * trackInfoShowing on OK or cancel; the progress dialog's cancel listener deals with a running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a task is recorded: it cancels the task with
                        // interruption, clears both fields so onSaveInstanceState stops saving the
                        // lookup, and removes the dialog so the next request builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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

    /**
     * Pins the share item or removes it, keeps the refresh item only when refreshNeeded and
     * captures it so deferred progress shows now; the base class finishes through its own
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the banner into contentAdLayout again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup with interruption and drops the player reference before the base
     * class tears down.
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
     * Items not handled here fall through to the superclass. The shuffle items change the mode but
     * still report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Opens the episode activity on the player's current track only when the player holds
            // this list with a valid index; otherwise a no_current_track toast shows.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrentList && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1626919710_3382cdb35b_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1626919710_3382cdb35b_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Saves the scroll row, then re-expands the list through the manager, with progress
            // shown until it answers.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1626919710_3382cdb35b");
                handled = true;
                break;
            // Repeat items apply without a toast and report unhandled when there is no playlist.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // While the player is active, its now-playing text, unless it equals the no_track
            // string, and its current item's uri form the text; otherwise this list's current item
            // is described. Empty text falls back to the listening_to format with TitleHelper's
            // title.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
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
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, TitleHelper.getTitle(this, shareTitleId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            // Stop is sent to whichever player is bound, even one playing another list.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll row and playback state each time the activity leaves the foreground, then
     * clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section and
     * hides the heading, line and text of any empty one; for the progress dialog it starts the
     * lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for a new result and the saved value after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams use StreamInfoTask unless their uri equals lastBadHtml, which shows the
            // empty info at once; assets use AssetInfoTask on a file descriptor and other uris use
            // UriInfoTask. Each task is kept in trackInfoTask so a cancel or onDestroy can stop
            // it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener2 streamListener = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onDownloaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            // Only codes -3 and -1 keep the uri (TrackInfoDownloadListener.25.java).
                            @Override
                            public void onStatus(String title, int code) {
                                // Any other status code leaves lastBadHtml as it was.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = title;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener fileListener = new TrackInfoListener() {
                    // The item's title with the file's tags (TrackInfoReceiver.2.java).
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Order of steps: the progress dialog goes, the lookup ends, the fields
                        // fill, any info dialog built earlier is dropped so it is rebuilt, then
                        // the info dialog opens at its top.
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        endTrackInfoLookup(Podcast_1626919710_3382cdb35b.this);
                        trackInfoTitle = item.title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        dropTrackInfoDialog(Podcast_1626919710_3382cdb35b.this);
                        trackInfoShowing = true;
                        resetTrackInfoScroll(Podcast_1626919710_3382cdb35b.this);
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "eps" and uri "a.mp3" open "eps/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new EmptyTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                UriInfoTask uriTask = new UriInfoTask(fileListener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // Reached with no item to fetch, and the progress dialog is taken down the same way,
            // with a toast.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Podcast_1626919710_3382cdb35b.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * The go-to-current-track item shows only when the player holds this list and the list has a
     * current index, the same check onOptionsItemSelected makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            Playlist currentPlaylist = this.playlist;
            boolean visible = false;
            if (currentPlaylist != null && audioService != null) {
                boolean isCurrentList = this.playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrentList && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults counts as denied. Any result, granted or not, clears the pending
     * request afterwards, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists the manager's saved status decides the reload: EXPANDED re-runs the
     * expansion, SAVED reloads the file with the 86400000 ms age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1626919710_3382cdb35b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    /**
     * Marks that the instance is being kept across a configuration change; the next onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the lookup item only while one runs. The dialog's scroll is read from the live view
     * only while it shows; otherwise TrackInfoScrollY is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player without starting it, starts and binds the cache service with
     * BIND_IMPORTANT, and registers the four receivers; each step is skipped when already done.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            // The player is only bound here; playTrackAt, the play button or a play PendingIntent
            // starts it.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service can keep running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // When still bound, the cache files are selected and merged again just as
            // cacheConnection does.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919710_3382cdb35b_cache.dat");
        }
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
                localBroadcast.registerReceiver(audioCacheReceiver, filter);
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
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Order matters: the list is saved and the sync cancelled, the adapter drops the cache and the
     * cache is persisted before the cache service is unbound and its field cleared; the receivers
     * go last, then views and progress are reset.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file do not
        // overlap.
        if (playlistExpandable && !Podcast_1626919710_3382cdb35b_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((AdLoader)null);
        }
        // Persisted while audioCacheService is still set, since it is cleared a few lines below.
        AudioCacheService.persist(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 is ignored and the last value kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored repeat mode
     * and getShuffleMode, sync it into the player and redraw; LOADED also saves it again.
     * NOT_LOADED falls back to expanding, and EXPANDED or an ERROR_EXPANDING status hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before playlist is replaced, against the old list: true when the
                // player's list is null or isSameAs the old one, false without a player or when it
                // holds another list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1626919710_3382cdb35b_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // The manager's list becomes this screen's list and gets the stored modes
                    // before it reaches the player and the adapter.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    refreshShuffleIndicator();
                    refreshControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1626919710_3382cdb35b_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919710_3382cdb35b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Ignores all player broadcasts while the player holds another list. State changes redraw the
     * rows, position changes move the seek bar and time text, and error messages replace the track
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Podcast_1626919710_3382cdb35b.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                refreshControls();
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                refreshNowPlaying();
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Status changes redraw the rows, a LOADED broadcast for either merged cache file starts
     * another sync, deletion of a track in this list shows a toast, and cache errors show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String mediaFileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (mediaFileUri != null && mediaFileUri.length() > 0) {

                    if (playlist != null) {
                        playlist.indexOfUri(mediaFileUri);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {

                String mediaFileUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (mediaFileUri != null && mediaFileUri.length() > 0) {

                    if (playlist != null) {
                        // The toast appears only for uris found in this list, so deletions of
                        // other tracks stay silent here.
                        if (playlist.indexOfUri(mediaFileUri) != -1) {
                            Toast.makeText(Podcast_1626919710_3382cdb35b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (filename != null) {
                    // Only the shared file and this screen's own file, the two merged in onStart
                    // and cacheConnection, trigger a sync.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1626919710_3382cdb35b_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1626919710_3382cdb35b.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Walks the live playlist with the services as they are when it runs, checking isCancelled
         * before each track so onStop's cancel ends the loop early. The result says whether any
         * cache state changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {

            AudioCacheService audioCacheService = Podcast_1626919710_3382cdb35b.this.audioCacheService;
            Playlist currentPlaylist = playlist;
            boolean hasChanges = false;

            if (currentPlaylist != null && audioCacheService != null) {
                // NetworkState decides whether cached files may be read and whether queued
                // downloads may start now.
                boolean canReadCache = NetworkState.canReadCache();
                boolean canDownload = NetworkState.canDownload();
                if (audioService != null) {
                    boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                    // When the player is on another list, AudioItem.empty() is used as the current
                    // item, so no row counts as playing.
                    AudioItem currentItem = isPlayingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingThisItem = item.isSameAs(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // Retained entries whose file is gone or unreadable now lose
                                // retained. Downloaded, unretained entries become retained when
                                // their file is readable and go back to NONE otherwise. Example: a
                                // DOWNLOADED entry whose file was removed is set to NONE.
                                if (cacheItem.retained) {
                                    if (!(canReadCache && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setRetained(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canReadCache && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                // If allowed, start queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when downloading is allowed; a PLAYING or
                                // STREAMING mark on a row the player is not on becomes STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisList || !isPlayingThisItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The player's row is marked STREAMING, PLAYING or PAUSED from the
                            // live service; a stopped player leaves the row's mark as it was.
                            if (isPlayingThisList && isPlayingThisItem) {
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
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run; play marks are left untouched.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (canReadCache && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canReadCache && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setRetained(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws only when the sync changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {

            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
