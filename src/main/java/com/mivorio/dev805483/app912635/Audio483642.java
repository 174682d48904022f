/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it action intents.
 * The playlist is either built at once from resource arrays, or, when those arrays describe an
 * expandable list, loaded or expanded by Audio483642_PlaylistManager, whose results arrive as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters, so any code that
 * touches audioService must allow it to be null. A row's context menu offers track info, setting
 * the track as ringtone, notification or alarm sound, sharing, and cache actions. Track info goes
 * through a progress dialog whose preparation starts an asynchronous lookup, followed by an info
 * dialog. Shuffle and repeat modes are saved in SharedPreferences and mirrored into the activity's
 * playlist, the service and the indicator icons.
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
 * Audio playlist activity
 */

public class Audio483642 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {
    private static boolean sAutoPlayEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it,
     * with the tag "material", whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. Asking for
     * info shows DIALOG_PROGRESS first, and preparing that dialog is what starts the lookup;
     * DIALOG_TRACK_INFO then shows the collected fields.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system Modify System Settings screen; onActivityResult matches on it to
     * resume a pending set-sound request once the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These codes are stored in pendingRequestCode and used as the runtime permission request
     * code, so onRequestPermissionsResult can map each back to a RingtoneManager type. They share
     * the values 1 to 3 with the first menu groups, but the two sets are only compared within
     * their own switch statements.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids choose the action in onContextItemSelected, while each menu item's id carries the
     * track position. onItemContextMenu adds the info, ringtone, notification, alarm and share
     * groups; onContextItemSelected also handles the download, play, pause, stop, reset and delete
     * groups.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_GET_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Preference keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * The stored values are enum names, read back with valueOf in getSavedShuffleMode and
     * getSavedRepeatMode, so renaming a ShuffleMode or RepeatMode constant would make valueOf
     * throw IllegalArgumentException for a value saved earlier.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Instance keys
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so that a lookup in
     * progress, an open info dialog and its scroll offset, the title text and the refresh state
     * survive the activity being recreated.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_ON_RESUME_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // The toolbar background color
    private int toolbarColor;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is
     * compared with R.string.no_track to decide whether a blank text may replace it, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Code that uses it
     * checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheServiceConnection. While audioCacheService is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onPrepareDialog restores it after layout, and
     * it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the info dialog. A null or empty value hides that section's heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null means a lookup is in progress. It is saved
     * as a parcelable so that a recreated activity reloads the playlist at once and shows the
     * progress dialog again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URL against which isNewHtml compares; a live stream's info is only queried when its URL
     * differs from this value. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. In that case the list comes
     * from Audio483642_PlaylistManager, is saved in onStop and may be reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected play track 0 once both a playlist and the
     * service exist, then clear it; an explicit autoPlayTrack takes precedence.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, null until the options menu exists or when the refresh action is
     * removed. startRefreshAnimation expands it, or records the request in startProgressWhenReady
     * if it is still null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; only expandable
     * playlists keep it.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user presses OK or
     * cancels it; while true, onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist. onServiceConnected can replace it with the service's
     * object when both describe the same playlist, and PlaylistManagerReceiver replaces it with a
     * loaded or expanded list.
     */
    private Playlist playlist;
    private AdLoader adLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int shareTitleRes = -1;
    /**
     * Pending set-sound request and track position, kept while a confirmation dialog, the
     * permission prompt or the system settings screen is open. -1 in both means nothing is
     * pending, and every exit path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Initial colours only; applyThemeColors, called at the end of onCreate, replaces both from
     * the theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onStop. serviceBinding marks a bind
     * already requested, so onStart and playTrackAt do not bind twice while the connection is
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu and the share action; each is checked when the menu is built
     * and again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // Whether the current time view is hidden during blinking
    private boolean currentTimeHidden = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on that thread after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra on first creation, -1 when
     * none. It is used once by refreshList or onServiceConnected and then reset, so a recreated
     * activity does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs once the AudioService bind completes. It adopts the service, updates the controls,
     * reconciles which playlist object both sides use, then carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A track of this playlist that is already paused when the screen appears makes the
            // current time blink, matching what the Paused broadcast does later.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // When the service already holds a list of the same playlist, the activity
                // switches to the service's object so that its current index and play state match
                // what is playing; otherwise the service gets the activity's list.
                if (serviceList != null && serviceList.size() != 0) {
                    // Use the service's copy of this playlist
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // adCount is reset and auto-resume turned off whenever this activity hands
                        // the service a playlist or takes it over, the same steps playTrackAt and
                        // the context menu perform.
                        audioService.adCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.adCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit start track from the intent wins over playFirstPending; both are
                // cleared so the play happens only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Takes the AudioCacheService from its binder and points it at this screen's two cache files.
     * A disconnect clears the bound flag and adLoader but keeps the service reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFileName("audio_cache.dat");
            audioCacheService.setPlaylistCacheFileName("Audio483642_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            adLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each Blinker tick flips the current time between visible and invisible, and
        // currentTimeHidden remembers which state it is in; stopTitleBlink stops the ticks and
        // forces the view visible again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Polls the service for the play position, moves the seek bar and time text, and re-posts
     * itself on the seek bar one second later only while the service is playing, so pausing or
     * stopping ends the loop. updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text;
                    // A position of -1 means none is available; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    // Poll again in approximately 1 second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. A title with metadata becomes, for example, title "Song",
     * no album, artist "Band", year "2015" giving "Song (Band, 2015)"; a URL item then gets a
     * space and its uri appended. An item without a title falls back to its uri, and a null item
     * to an empty string. The result is always passed through the R.string.listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // Check for other metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Title (The Album, The Artist, 2015)
                    title += " (";

                    // The album comes first when present, followed by the artist and year, each
                    // separated by ", ". Without an album, the artist leads, and a year alone
                    // stands by itself.
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // For tracks with no title, use file name
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of setting a sound, reached once writing system settings is allowed. It records
     * the request, then checks WRITE_EXTERNAL_STORAGE: when that is missing it shows a rationale
     * or asks the system directly, and onRequestPermissionsResult continues under the same request
     * code. When already granted, it maps the code to a RingtoneManager type, starts the work, and
     * clears the pending state.
     */
    private void setTrackAsSound(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Dismissing the rationale by back or an outside tap drops the pending request,
                // just as Cancel does.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestCode here; it is read from the
                                // field because the listener runs later.
                                ActivityCompat.requestPermissions(Audio483642.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        l, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 are ignored, so only the three menu actions can reach
            // startSetRingtone.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio483642_PlaylistManager to load the saved playlist JSON file, passing the maximum
     * age in milliseconds. PlaylistManagerReceiver handles the outcome: LOADED installs the list,
     * and NOT_LOADED falls back to expandPlaylist. onCreate passes 0 when a lookup or info dialog
     * must be restored, and one day otherwise.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.action.LOAD",
                null, this, Audio483642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483642_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Entry for the track-info helper classes. It casts the StreamTrackInfo to TrackInfo2, so
     * passing any other subtype throws ClassCastException.
     */
    static void showTrackInfo(final Audio483642 screen, final AudioItem item, final StreamTrackInfo info) {
        screen.showTrackInfo(item, (TrackInfo2) info);
    }

    // The steps the track-info helpers (Audio483642$TrackInfoLoadedListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void dismissLoadingState(final Audio483642 screen) {
        screen.trackInfoTask = null;
        screen.pendingInfoItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void updateTrackInfoViews(final Audio483642 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoState(final Audio483642 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup, then on the main thread closes the progress dialog, fills the info fields
     * from the item plus any stream info, and opens the info dialog. Artist, album and year are
     * set empty here, so their sections are hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingInfoItem = null;

        // Show info dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // The test compares identity with what TrackInfo2.empty() returns. With a
                    // stream title of "Live", the dialog title becomes the item title, two line
                    // separators, then "Live".
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Icecast/Shoutcast
                        trackInfoTitle = info.getStreamTitle().length() > 0 ?
                                item.title + newline + newline + info.getStreamTitle() : item.title;
                        // The stream section lists status (a status of 0 reads offline, anything
                        // else online), current and unique listeners, the peak, the maximum and
                        // the bitrate, one per line.
                        trackInfoShoutcast = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top, whatever offset an earlier dialog had.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current icon and colours it with the accent; sequential and any other
     * mode reset the icon and use the dimmer tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is held: the activity's playlist, the service's
     * playlist, the indicator and preferences. A status text, when given, is shown as a toast; the
     * options menu passes null, so switching from the menu is silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        // Update current playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on also reorders the activity's list immediately.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If audio service is running...
        Playlist serviceList;
        if (audioService != null) {
            // Get playlist being used by audio service
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            // Update mode
            serviceList.shuffleMode = mode;

            // If new mode is SHUFFLE...
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // ...and the current playlist in the activity does not match the one
                // being used by the service (or there isn't one)...
                boolean needsMixUp = false;
                // After onServiceConnected the two lists can be the very same object, already
                // reshuffled above. The service's list is therefore reshuffled only when its items
                // differ from the activity's, or when the activity has no playlist, so the shared
                // list is not shuffled twice.
                if (playlist != null) {
                    if (!serviceList.hasSameItems(playlist)) {
                        needsMixUp = true;
                    }
                } else {
                    needsMixUp = true;
                }
                if (needsMixUp) {
                    // ...the service's playlist needs to be "mixed up"
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Off resets the icon with the tint colour, one-track switches to the repeat-one icon, and
     * all-tracks shows the repeat icon; both repeating modes use the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so the accent filter is the one
                    // that stays in effect.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and
     * preferences, and shows a toast only when a status text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save mode to settings
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag only counts when the service is
     * playing this playlist, so a different playlist playing elsewhere still shows play here. Each
     * button is looked up lazily and skipped if absent from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * asks the cache service for the file's path and checks that the file exists.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL or for one equal to lastBadHtml; while lastBadHtml is null, any
     * non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First stage of setting a sound on devices that require Modify System Settings. It records
     * the request, asks for confirmation, and on OK opens the system page for this package with
     * WRITE_SETTINGS_REQUEST_CODE. onActivityResult checks the permission again and continues with
     * setTrackAsSound. Cancel, back or an outside tap clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch Modify System Settings intent
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                l, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while trying to keep the service's
     * current track. Callers have already stored newPlaylist in the playlist field. When the
     * service holds a different playlist, the method returns and the service is left alone. When
     * the service holds no list, newPlaylist is passed on unchanged.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The comparison calls below are made after this setup call.
                Playlist.prepareCompare();

                // When the service's list is not identical to the activity's, the current track is
                // carried over: the service's index is kept if it still points at the service's
                // current item, otherwise the item is looked up in the new list, first as an item
                // and then by uri. For example, if the service's index 3 no longer matches and
                // that item sits at 5 in the new list, the new list's index becomes 5.
                if (!serviceList.isIdentical((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's play state, so the rows show the right state
                // once the service uses this list.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.adCount = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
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
     * Colours the control bar. An accent of -1 means none was given, so it is read from the
     * toolbar theme; when the theme attribute is missing as well, the previous accentColor is
     * kept. tintColor is the inactive shade derived from the accent and is used for the shuffle
     * and repeat indicators, while play, pause, previous, next and both times use the accent.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            // Get default accent color from the toolbar theme
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accent = ThemeUtils.getAccentColor(ThemeUtils.wrapTheme(this, themeId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        tintColor = accentColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, storage, playlist, a valid position, a not-live track and, for ringtones
     * only, telephony, then starts SetRingtoneService with the item, the playlist folder and the
     * type. Each failed check shows its own long toast. SetRingtoneService reports back through
     * the RINGTONE_SET and ERROR broadcasts received by SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Show error
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with telephony
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused there.
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Show error
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Show error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes a track current and plays it. The playlist's index moves even when nothing can play
     * yet. With a track from the adapter and a service, the service gets the playlist and a play
     * intent carrying the index. If the service is not bound yet, this binds it and returns, and
     * onServiceConnected updates the controls later.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track is read from the adapter rather than from the playlist; with no adapter the
        // method only moves the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            // Set data into service
            audioService.setPlaylist(playlist);
            audioService.adCount = 0;
            audioService.setAutoResume(false);

            // Set intent for new track to play
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Force title to be set again in case the text just happens
            // to be the same.
            titleView = null;

            // Update controls
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Reacts to drags only, not to programmatic progress changes. The service seeks only when it
     * is playing this playlist, yet the time text follows the thumb whenever a service exists.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value, including TYPE_ALL, throws
     * IllegalArgumentException, so callers must pass one of the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is stored first, so the saved title survives even if the view is not found.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays via Audio483642_PlaylistManager. It stores an
     * empty playlist shell with the current modes in the manager, then sends EXPAND with the file,
     * title, description and type arrays, asking for the result to be saved to the JSON file. The
     * refresh animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio483642_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        // The same path and owner class as the playlist built in onCreate, so both ways of
        // building the list produce the same playlist identity.
        builder.path = "Audio483642/playlist_98";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio483642_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483642_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483642_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483642_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483642_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483642_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position, then plays a
     * pending start track. Playback starts only when the service is stopped, or paused on a
     * different playlist, so a track that is already playing is not interrupted. For example,
     * autoPlayTrack 2 with the service paused on another list plays track 2; with the service
     * playing, nothing starts, but the request is still consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio483642));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playSameList)) {
                    playTrackAt(autoPlayTrack);
                }

                // Reset track index so that the list doesn't auto-play
                // again if re-created
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, leaving playFirstPending
                // untouched.
                if (!playFirstPending) {
                    return;
                }
                boolean playSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playSameList)) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev805483.app912635.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved lookup defaults to OFF, so it returns null only when getPrefs gives null; only
     * then do the playlist, service and OFF fallbacks apply. getShuffleMode works the same way
     * with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First try to get the mode from preferences
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // First try to get the mode from preferences
        Playlist.ShuffleMode mode = getSavedShuffleMode();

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
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Reads from this activity's private preferences, not from getPrefs, and defaults to the top
     * of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it. The playlist's state name and current index are saved with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Moves the seek bar to 0 and shows 0:00; used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The gate for most control updates: false when there is no service or playlist, or when the
     * service is playing another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (Marshmallow); earlier versions grant writing
     * settings at install, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks whether the phone has telephony features.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a reported
        // PHONE_TYPE_NONE disables the ringtone option.
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Returns true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes, so storage mounted read-only counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action item. Before the options menu exists the request is stored in
     * startProgressWhenReady, and onCreateOptionsMenu starts it then.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons into line with the service. The
     * seek bar is looked up anew on each call, because onStop clears it. When this playlist is
     * playing and prepared, it sets the maximum to the duration, shows the position, and starts
     * the one-second progress loop if playing. Otherwise it disables the seek bar, zeroes both
     * times, shows "no track", stops blinking and redraws the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Reset text if there is no title yet
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is not playing this playlist, so reset the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is put in the manager's static slot before SAVE is sent, so the service saves
     * the current list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.action.SAVE",
                null, this, Audio483642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483642_playlist.json");
        Audio483642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops only when the time view has been found; otherwise the blinker keeps running.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Audio", "Play", "Audio483642");
    }

    /**
     * Builds a row's menu. Each item's id is the row position, which onContextItemSelected reads
     * back with getItemId. The info entry is offered only when the row has an item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the Modify System Settings screen. The permission is checked again rather than
        // trusting the result code; if granted, the pending request moves on to the storage
        // permission stage, and otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play sends the service the playlist's current index, or 0 without a
     * playlist. Previous and next go through the service when it is playing this playlist, and
     * otherwise only move the activity's current index and redraw. Shuffle toggles, and repeat
     * cycles off, one track, all tracks, off.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Set audio data
                        audioService.setPlaylist(playlist);
                        audioService.adCount = 0;

                        // Set intent for new track to play
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        // Set intent's track index
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio483642");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent closeIntent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(closeIntent);
                    }
                    break;
                case R.id.prev:
                    // If playlist is playing, notify Audio Service
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    // Otherwise, just update the playlist
                    else if (playlist != null) {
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
                    // If playlist is playing, notify Audio Service
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    // Otherwise, just update the playlist
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs a context menu action. The item id is the row position, and -1 goes to super. The info
     * group opens the progress dialog, whose preparation starts the lookup. The sound groups check
     * the Modify System Settings permission first and the storage permission second. Group ids not
     * handled here fall to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the id of the selected menu item
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_GET_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    pendingInfoItem = track;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(
                                REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, id);
                    }
                }
                break;
            case MENU_GROUP_SHARE_TRACK:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int toastResourceId = -1;
                    // When no playlist or item exists, the matching error resource id is set
                    // instead of an intent and shown as a toast.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppTitle(this, shareTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toastResourceId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastResourceId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, toastResourceId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it afterwards. The play intent
            // carries the index, playlist id, manager prefix, title and a pending intent that
            // reloads the playlist. It is wrapped in a PendingIntent for the cache service to fire
            // once the download finishes. Each PendingIntent gets a fresh IdGenerator request
            // code, because otherwise Android would treat PendingIntents with equal intents and
            // the same request code as one and reuse it.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist listCopy = playlist;
                        String title = audioItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (listCopy != null) {
                            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                    listCopy.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483642_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio483642_PlaylistManager.buildLoadIntent(
                                this, "Audio483642_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, audioIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes by intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio483642");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_STREAM:
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483642");
                break;
            // Pause and stop only act when the row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.adCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.adCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // For the playing track, this seeks to 0 and calls setProgress2 with 0 for its uri;
            // for another row, it calls setProgress2 only when the cache service is connected. The
            // rows are redrawn only when something was reset.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean invalidate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.adCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        invalidate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        invalidate = true;
                    }

                    if (invalidate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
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
     * Sets up the activity in this order: controls, list, restored state, launch extras, then the
     * playlist. If the manager is not already loading or expanding, an expandable playlist is
     * requested from the manager, and otherwise one is built from the resource arrays and shown at
     * once. If the manager is busy, its broadcast will deliver the list, and only the refresh
     * state is set. Volume keys, the content ad, rotation and theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483642_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls are inflated from a ViewStub; a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up control handlers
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean shouldStartProgress = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.
                    getString(LAST_BAD7_HTML_KEY);
            // A saved lookup item triggers the progress animation again and makes the playlist
            // reload at once.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                shouldStartProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.
                    getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.
                    getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.
                    getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.
                    getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_ON_RESUME_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // onCreate does not request playing the first track.
        playFirstPending = false;

        if (!Audio483642_PlaylistManager.isLoadingOrExpanding(this)) {
            // Try to load expandable playlist first
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio483642_track_types,
                    R.array.Audio483642_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload right away while track info is pending, otherwise only once a day.
                long delay = !showingTrackInfo && !shouldStartProgress ?
                        86400000L : 0L;
                loadPlaylistIfStale(delay);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Audio483642/playlist_98";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio483642_track_files,
                        R.array.Audio483642_track_titles,
                        R.array.Audio483642_track_descriptions,
                        R.array.Audio483642_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, a fresh activity works out the expandable flag itself; a
            // restored one keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio483642_track_types,
                        R.array.Audio483642_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio483642_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream to type "music"
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Get theme color and apply to controls
        applyThemeColors(-1);
    }

    /**
     * Builds a dialog the first time its id is shown. The info dialog inflates trackInfoView, and
     * both of its exits clear showingTrackInfo. The progress dialog is indeterminate, and
     * cancelling it cancels the running lookup and removes it, so the next request builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_PROGRESS:
                // Just show modal progress dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // If no task is running, cancelling only dismisses the dialog and
                        // pendingInfoItem stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Inflates the menu, pins the share action when enabled, and keeps the refresh item only when
     * needRefreshAction is set. It starts a refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // Check for refresh action and remove it if not used
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, drops the service reference and stops blinking before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        // Clean up any asynchronous operations
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding, so refreshList
     * can restore it when the expanded list arrives. Share builds its text from the service's
     * now-playing text and URL when prepared, and otherwise from the playlist's current item. When
     * both yield nothing, it uses the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Audio", "Refresh", "Audio483642");

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise the event goes to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No current track so build message from the selected one
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, shareTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent closeIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(closeIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on each pause, because the activity may not come back.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Use getPreferences() to save list position
        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs each time showDialog is called. For the info dialog, it fills or hides each section and
     * restores the scroll offset after layout. For the progress dialog, it starts the lookup that
     * fits the item: a live stream uses StreamInfoTask, an asset uses AssetInfoTask on an opened
     * file descriptor, and anything else uses RemoteInfoTask. Without an item, it posts the error
     * runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are only applied while the info dialog is meant to be showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling earlier would be limited by the old height.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null) {
                    // A live stream whose URL equals lastBadHtml skips the query and shows the
                    // info dialog with empty stream info.
                    if (infoItem.type.isLiveStream()) {
                        // Only query the stream for URLs not known to be bad
                        if (isNewHtml(infoItem.uri)) {
                            pendingInfoItem = infoItem;
                            Audio483642$TrackInfoDownloadListener streamListener = new Audio483642$TrackInfoDownloadListener(this, infoItem);
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                            break;
                        }
                        showTrackInfo(infoItem, TrackInfo2.empty());
                        break;
                    }

                    pendingInfoItem = infoItem;
                    TrackInfoListener listener = new Audio483642$TrackInfoLoadedListener(this, infoItem);

                    // Assets are opened by the path folder/file, or by the file alone when the
                    // playlist folder is null or empty. For example, folder audio and file a.mp3
                    // give audio/a.mp3. A playlist not loaded yet counts as no folder.
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String file = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + file : file;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio483642$TrackInfoFallbackRunnable(this, infoItem));
                            }
                        }
                        break;
                    }

                    // Remote track
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{infoItem.uri});
                    break;
                }

                if (handler != null) {
                    handler.post(new Audio483642$TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu
     * opens, so they match changes made from the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle menu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        // Repeat menu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last stage of setting a sound. A grant maps the request code to its RingtoneManager type and
     * starts the work for the pending track; a denial or an empty result, which means the request
     * was cancelled, does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int type = RingtoneManager.TYPE_ALL;

        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                    }
                    startSetRingtone(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the stopped state, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again, and SAVED reloads only if the saved file is older than one
     * day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio483642_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // This callback runs when the activity is about to be recreated for a configuration
        // change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item only while one is running. The info dialog's scroll offset is read
     * from the view only while the dialog is showing, and otherwise the field keeps its last
     * value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY,
                    pendingInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_ON_RESUME_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind is done or pending, registers the
     * three local receivers if they are not already registered, and updates the controls. onStop
     * undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind our Service to the Activity using the ServiceConnection
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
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

        // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR broadcasts from
        // SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds the service, unregisters all three receivers, and drops cached
     * views. onStart reverses each of these steps.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Store the playlist
        if (playlistExpandable && !Audio483642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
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

        // Release UI references
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A title colour of -1 leaves the control bar background as it is; the action colour, possibly
     * -1, goes to applyThemeColors, which reads the theme's accent for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int actionTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionTextColor);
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
            final String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Audio483642_PlaylistManager broadcasts. Both LOADED and EXPANDED install the
     * manager's current list with the remembered modes, hand it to the service and redraw. LOADED
     * also saves the list and updates the controls, and EXPANDED stops the refresh animation.
     * NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status only stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the new playlist to the service if it has none or is playing this one
                boolean applyToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, while the fallbacks in getRepeatMode and
                // getShuffleMode would still see the old list, then stamped onto the new one.
                final Playlist.RepeatMode origRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio483642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Repeat and shuffle modes are actually applied from here
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.adCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean applyToService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode origRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode origShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio483642_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Repeat and shuffle modes are actually applied from here
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.adCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
        }
    }

    /**
     * Handles AudioService broadcasts, but only while the service is playing this playlist. State
     * changes update the buttons, seek bar, title and blinking, then redraw the rows. Position
     * changes move the seek bar, the now-playing text replaces the title, and an error message is
     * shown in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore broadcasts about a different playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // Preparing resets the bar and shows the service's full title, Playing refreshes
                // all controls, Paused starts the time blinking, and Stopped clears the title.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Make sure we get an "extended" title
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Don't overwrite "No track" text with blank text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateControls();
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

                // Notify list adapter of playlist item change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". Non-empty text is blanked while the service is
                // stopped, unless "no track" is already shown, the same rule the Stopped state
                // uses.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Don't overwrite "No track" text with blank text
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and with
     * playback. It runs in the background, stops early when cancelled, and returns whether any
     * record changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483642 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;
            // Nothing happens without a playlist and a connected cache service, and the result is
            // then false.
            if (currentPlaylist != null && audio.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (audio.audioService != null) {
                    // Whether the service is playing this playlist
                    boolean isSame = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

                    // If so, get its current item, or an empty one
                    AudioItem currentItem = isSame ?
                            audio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isSameTrack = audioItem.isSameAs(currentItem);

                            if (audio.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem =
                                        audio.audioCacheService.getCacheItem(fromUri);
                                // A kept entry loses its kept flag unless the device is connected
                                // and the local file exists; a downloaded entry that is not kept
                                // becomes kept when both hold, and returns to NONE otherwise.
                                if (cacheItem.retained) {
                                    // If the cached file has been deleted, turn off Keep
                                    if (!(connected && audio.cacheFileExists(cacheItem.localFile))) {
                                        audio.audioCacheService.setRetained(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && audio.cacheFileExists(cacheItem.localFile)) {
                                        audio.audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued downloads resume only when downloading is currently
                                // allowed and the track can be cached and is not live.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isSameTrack)) {
                                    audio.audioCacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Keep the cache state of the playing track in sync with the service
                            if (isSame && isSameTrack) {
                                CacheItem.CacheState newState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setStatus(fromUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // If audio service isn't running, just refresh cache
                    int trackCount = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audio.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem =
                                        audio.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.retained) {
                                    if (connected && audio.cacheFileExists(cacheItem.localFile)) {
                                        continue;
                                    }
                                    // The cached file has been deleted, turn off Keep
                                    audio.audioCacheService.setRetained(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && audio.cacheFileExists(cacheItem.localFile)) {
                                        audio.audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The background result is a Boolean; the rows are only redrawn when it is true and
            // the task was not cancelled.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
