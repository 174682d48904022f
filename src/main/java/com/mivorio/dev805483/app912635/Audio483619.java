/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService whose local broadcasts it follows. onStart binds
 * the service and registers three LocalBroadcastManager receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so the service, receiver and cached-view fields are live
 * only between those two calls. A playlist either comes straight from resource arrays or arrives
 * from Audio483619_PlaylistManager through load and expand broadcasts, which replace the playlist
 * field and pass it to the service through syncServicePlaylist. Context menu actions set ringtones
 * after a settings and storage permission detour, share, drive AudioCacheService downloads, or
 * start a track-info lookup that runs behind a progress dialog and ends in a detail dialog.
 * Shuffle and repeat choices are stored in a private preferences file and take priority over the
 * playlist's own modes.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so every user action below comes back to a method
 * of this class.
 */
public class Audio483619 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
         AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {

    /**
     * The first three codes serve both as runtime-permission request codes and as
     * pendingRequestCode values; setSoundWithPermission and onRequestPermissionsResult map each to
     * one RingtoneManager type. Code 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_PERMISSION_SYSTEM_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: the progress dialog (3) is shown while metadata is
     * fetched and starts the fetch in onPrepareDialog, and the detail dialog (2) is shown by
     * showTrackInfo once the fields are filled.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu item ids carry the playlist position, so an id of -1 means the item was not
     * added by this screen and goes to the superclass.
     */
    private static final int MENU_INVALID_ITEM_ID = -1;
    /**
     * Each group id selects one action in onContextItemSelected while the item id carries the row
     * position; onCreateItemContextMenu itself adds only the track-info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ALT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), passed as the maximum age when asking the
     * playlist manager to load the saved playlist file.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static MivorioActivity.ParentResolver parentLookup = new MivorioActivity.ParentResolver();

    /**
     * Analytics labels: the localized activity title and the fixed category "Audio" that the
     * Analytics.logEvent calls below also use.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return parentLookup.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }


    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
     * request already sent, so onStart does not issue a second bind before the first connects;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceReference when the connection is made and cleared only in
     * onDestroy, so it can still be non-null after onStop has unbound; every use checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cache service state: while audioCacheService is null the download and delete actions fall
     * back to startService intents addressed to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache-state pass; onStop cancels it and drops the reference so a finished or
     * stopped task is never reused.
     */
    private CacheSyncTask syncTask;

    /**
     * Detail dialog content view, inflated in onCreateDialog and read by onPrepareDialog to fill
     * fields and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info fields: showTrackInfo and the helper listeners fill them, onSaveInstanceState
     * stores them and onCreate restores them, so a recreated activity shows the same detail dialog
     * text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata lookup is running; onSaveInstanceState saves it so the recreated
     * activity treats the lookup as still open, and onPrepareDialog reads it to choose which task
     * to start.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by hasNewHtml to skip a repeated stream lookup; volatile, so a value
     * written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Source index passed to AppUtils.getSourceName to build fallback share text when no track
     * description is available.
     */
    int sourceIndex = -1;
    private boolean playlistExpandable;                 // True if the current playlist is expandable.
    private boolean pendingAutoPlay;                    // True if we should initiate autoplay upon loading the playlist
    private boolean retainingInstance;                  // True if we're retaining the activity instance across a configuration change
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Sound action and playlist position waiting for a permission outcome, -1 when nothing waits;
     * every outcome path (grant, refusal, dialog cancel, settings return) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refresh action item, set only by onCreateOptionsMenu when needRefreshAction holds; the
     * spinner methods use it and fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;             // True if we should start the progress indicator when the refresh menu item becomes ready
    private boolean needRefreshAction;                  // True if the config says we need a refresh action
    private PlayerType streamType = PlayerType.STREAM; // Default to stream.

    boolean showingTrackInfo;
    private Playlist playlist;
    private AdLoader adHelper;

    /**
     * One reused Toast, so quick mode toggles replace the text of the visible toast instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyThemeColors in onCreate and onToolbarSwatchReady replace them
     * before the indicators are drawn with them.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Phase of the blinking time label, flipped on every titleBlinker tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Feature switches that gate both adding the context and options menu entries and acting on
     * them when selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInOptionsMenu = true;

    /**
     * Handler bound to the looper of the thread that constructs the activity, the main thread;
     * posting to it defers work until the current callback, such as onPrepareDialog, has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start so a recreation does not replay it; whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and the service consumes it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    private int toolbarSwatchColor;

    /**
     * Connection callbacks run in this order: store the service, refresh the player UI, restart
     * blinking if this playlist is paused, reconcile playlists, run any pending autoplay, then
     * redraw the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is assumed to be a ServiceBinder; a binder of any other class would throw
            // ClassCastException here.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused session of this playlist shows the blinking elapsed time as soon as the
            // screen connects, matching what the Paused broadcast does later.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Reconciliation: when the service already holds a non-empty playlist equal to this
            // one by isSameAs, the activity adopts the service's object so both share one current
            // index; when the service holds nothing or an empty list, it receives ours; when it
            // holds a different non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Activity and service are on the same playlist, so
                        // adopt the service's copy.
                        playlist = servicePlaylist;

                        // Playback of an adopted playlist restarts from position 0 and the service
                        // is told not to restore a stored position.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service the activity's current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // An explicit track from the intent wins over pendingAutoPlay, which starts index
                // 0; both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn after reconciliation because the effective modes can fall back
            // to the playlist's or the service's modes.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: on connect the service is told which data file to use with
     * selectFile before loadAndMerge is called with this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483619_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On disconnect cacheBound goes false and adHelper is dropped; audioCacheService keeps
            // its last value.
            cacheBound = false;
            adHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, so the time blinks
     * while playback is paused; the Paused state starts it and stopTitleBlink stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The blinker can stop during its invisible phase, so the label is forced back to visible
     * here; nothing happens until the label has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ticker that copies the service position into the seek bar and time label, then reschedules
     * itself one second later through seekBar.postDelayed only while the service is playing; it
     * ends on its own once playback stops or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service has none; the bar is still given -1, which
            // ProgressBar clamps to 0, and the label shows "0:00".
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Last text given to the title label, kept even when the view is missing so
     * onSaveInstanceState can save it; several checks compare it with the no_track placeholder.
     */
    private String statusText;

    /**
     * Builds the share or status line from an item: the title followed, in parentheses, by the
     * non-empty parts among album, artist and year joined by ", ", then a space and the uri when
     * hasSharableUri says so. For title "Song", no album, artist "Band" and year "1999" the inner
     * text is "Song (Band, 1999)". A null item gives an empty inner text, and the result is always
     * passed through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // title with no metadata stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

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

                if (item.hasSharableUri()) {
                    title = (title.length() > 0 ? (title + " ") : title) + item.uri;
                }
            } else {
                // Without a title the uri alone is used, with no parentheses and no sharable-uri
                // check.
                title = "";
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * statusText is updated before the view lookup so the saved state follows the latest text even
     * when the label is absent; onStop and playTrack null titleView so the next call looks it up
     * again.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the total-time label up on first use and sets its text when the layout has one.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the elapsed-time label up on first use; the blinker and stopTitleBlink work only after
     * this has found it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Second stage of setting a sound, after the write-settings stage. The pending fields are
     * stored first because the permission result arrives later in onRequestPermissionsResult
     * carrying only the request code. With storage permission already granted the sound is set at
     * once and the pending state cleared; otherwise a rationale dialog or a direct system request
     * follows.
     */
    private void setSoundWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(Audio483619.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted path: request codes 1 to 3 map to ringtone, notification and alarm types; any
        // other code sets nothing but still clears the pending state.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        } else {
            // When the system says an explanation should be shown, the permission is requested
            // only after the user confirms; the positive button reads pendingRequestCode, which
            // still holds this call's request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio483619.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio483619.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No rationale needed: the system dialog is shown directly and its answer arrives
                // in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(
                        Audio483619.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * First stage of setting a sound when Settings.System.canWrite is false: after confirmation it
     * opens the system screen where the user grants write-settings access, and onActivityResult
     * with code 50 resumes the action from the stored pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri opens the write-settings page for this
                                // application's own package name.
                                Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                Audio483619.this.startActivityForResult(writeSettingsIntent, REQUEST_CODE_PERMISSION_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(Audio483619.this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Player buttons: play hands the playlist to the service and sends a play intent with the
     * current index; pause and stop send service actions; prev and next go through the service
     * only when it is playing this playlist, otherwise they only move the local current index and
     * redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play needs a connected service; before the connection arrives the button does
            // nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Track index sent with play is the playlist's current index, or 0 when there is
                // no playlist; player type 0 is sent with every play request in this activity.
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);

                Analytics.logEvent("Audio", "Play", "Audio483619");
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
            // When another playlist is playing, prev and next only move this list's highlighted
            // current track without touching playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states: SEQUENTIAL turns on SHUFFLE, and any other mode
            // goes back to SEQUENTIAL.
            Playlist.ShuffleMode modeToSet = getEffectiveShuffleMode();
            if (modeToSet == Playlist.ShuffleMode.SEQUENTIAL) {
                modeToSet = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(modeToSet, getString(R.string.audio_shuffle_is_on));
            } else {
                modeToSet = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(modeToSet, getString(R.string.audio_shuffle_is_off));

            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step saving the mode and
            // showing a toast that names the new mode.
            Playlist.RepeatMode nextMode = getEffectiveRepeatMode();
            switch (nextMode) {
                case OFF:
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringRes = R.string.ringtone;
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE: stringRes = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringRes = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringRes = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringRes);
    }

    /**
     * Runs checks in order and stops with a toast at the first failure: external storage mounted,
     * a playlist present, a valid item index, not a live stream, and for the ringtone type a
     * telephony-capable device. Only then does SetRingtoneService receive the item, the playlist
     * folder and the type; notification and alarm sounds are allowed on devices without telephony.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(itemId)) {
            selectedItem = playlist.getItem(itemId);
        }

        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the shuffle icon and use indicatorColor, so shuffle state is shown by tint alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only by tint, primaryColor for ALL_TRACKS and indicatorColor for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * is played and logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio483619");
    }

    /**
     * Builds a row's context menu: every entry uses the row position as its item id so
     * onContextItemSelected can recover it, and the group id names the action. Invalid positions
     * get no menu entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                // Track info is offered only for a row with an item; the header falls back to a
                // generic title otherwise.
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs telephony as well as permission from the switch, matching the check
            // in setRingtone.
            if (ringtoneAllowed && isPhoneCapable()) {
                contextMenu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Recovers the row position from the item id and dispatches on the group id; handled groups
     * return true, and unknown groups or an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == MENU_INVALID_ITEM_ID) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Sound actions go straight to the storage-permission stage when
                    // write-settings access is already granted, otherwise through the settings
                    // confirmation first.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    // Share builds a plain-text ACTION_SEND intent from describeTrack, falling
                    // back to the source name when that text is empty; missing playlist or item
                    // shows a toast and sends nothing.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Download requests skip live streams and items that are not downloadable; without a
            // bound cache service the request is sent as a DOWNLOAD intent with autoplay off.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent audioCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Download-and-play packs a PLAY request for AudioService into a PendingIntent, with
            // the row position, playlist id, manager prefix, optional title and a second
            // PendingIntent that reloads the playlist from its JSON file. The cache service holds
            // it and can start playback after the download without this activity.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate ids from IdGenerator for the two PendingIntents; PendingIntents
                        // with the same request code and an equal intent would otherwise resolve
                        // to the same system token.
                        int requestCode = IdGenerator.nextId();
                        Playlist myPlaylist = playlist;
                        String descriptiveTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (myPlaylist != null) {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", myPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483619_PlaylistManager.getPrefix());

                        if (descriptiveTitle != null && !descriptiveTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", descriptiveTitle);
                        }

                        Intent loadPlaylistIntent = Audio483619_PlaylistManager.createLoadIntent(this, "Audio483619_playlist.json");
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                        // A null PendingIntent shows an error toast and nothing is downloaded.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(audioCacheIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio483619");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache service when present, otherwise as a DELETE
            // intent naming the item's uri.
            case CONTEXT_MENU_GROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent audioCacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(audioCacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Both play groups play the row and log it like a row tap.
            case CONTEXT_MENU_GROUP_PLAY_ALT:
            case CONTEXT_MENU_GROUP_PLAY: {
                playTrack(position);
                Analytics.logEvent("Audio", "Play", "Audio483619");
                break;
            }
            // Track info records the item and opens the progress dialog; the lookup itself is
            // started in onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        gettingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; other rows leave playback alone.
            case CONTEXT_MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(playerPlaylist) && playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(playerPlaylist) && playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Reset rewinds the current track of a playing playlist with seekTo(0) and stores
            // position 0 in the cache; for any other row it only stores 0, and only while the
            // cache service is bound. The list redraws only when something changed.
            case CONTEXT_MENU_GROUP_RESET: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(playerPlaylist) && playlist.isCurrent(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemKey(position), 0);
                            changed = true;
                        }
                    }
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }



    /**
     * Return from the write-settings screen: if access is now granted the stored action goes on to
     * the storage-permission stage, otherwise the pending state is dropped. Other request codes
     * pass straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PERMISSION_SYSTEM_SETTINGS) {
            if (canWriteSettings()){
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M, WRITE_SETTINGS was granted at install time, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Result of a storage-permission request: codes 1 to 3 set the matching sound for the stored
     * item when the first result is a grant. An empty results array, which the system sends when
     * the request is interrupted, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including ones passed to the superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup order: inflate the control bar, wire buttons, set up the list, restore saved fields,
     * read the autoplay extra, obtain a playlist (from the running manager, a stale-check load, or
     * resource arrays), then sound stream, banner, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used later in onStart and onStop to register and unregister the
        // three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483619_activity_title);

        ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);

            final int id = -1;
            // An inflated id of -1, View.NO_ID, leaves the inflated root with the id from its own
            // layout.
            controlsView.setInflatedId(id);

            View inflated = controlsView.inflate();
            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Button fields are looked up once here and reused by updatePlayPauseButtons; prev, next
        // and the mode indicators only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoIsOpen = false;
        // State keys here must match those written in onSaveInstanceState; a saved lookup item
        // counts as an open track-info request even when the detail dialog was not showing.
        if (savedInstanceState != null) {
            trackInfoIsOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoIsOpen;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoIsOpen = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay extra is read only when there is no saved state, so rotating does not start
        // the track again.
        Intent parentIntent = getIntent();
        if (parentIntent != null && savedInstanceState == null) {
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // When the playlist manager is already running, expandability is computed only on a fresh
        // start (saved state keeps it otherwise), and a running expansion shows the spinner. When
        // it is not running, an expandable playlist is loaded from its file and a fixed one is
        // built directly from the resource arrays.
        pendingAutoPlay = false;
        if (Audio483619_PlaylistManager.isActive(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483619_track_types, R.array.Audio483619_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the service is expanding the playlist right now, show the refresh indicator.
            if (Audio483619_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483619_track_types, R.array.Audio483619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 instead of one day when the track-info dialog was open or a
                // lookup was pending before recreation.
                loadPlaylistIfStale(showingTrackInfo || trackInfoIsOpen ? 0 : DAY_IN_MILLISECS);
            } else {
                // This playlist is non-expandable; build it from the resources now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name shared with expandPlaylist, so playlists built here and by the manager
                // carry the same name.
                builder.name = "Audio483619/playlist_89";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio483619_track_files,
                        R.array.Audio483619_track_titles,
                        R.array.Audio483619_track_descriptions,
                        R.array.Audio483619_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The built playlist starts with the effective modes, so stored user choices apply
                // from the first draw.
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation of the default display at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no item color, so the toolbar theme's color is used until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
   }

    /**
     * Plays a row: the playlist's current index is set first so the adapter highlights it, then
     * the item is read from the adapter at that position. Playback starts only with both an item
     * and a known service; the play intent is also used to rebind when the connection was dropped
     * in onStop.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view forces setTrackTitle to look it up again.
            titleView = null;
            // audioService outlives onStop, so after an unbind this path rebinds with the same
            // intent; when still bound the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Creates the two managed dialogs once each; the framework reuses them for later showDialog
     * calls until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate progress dialog; its cancel listener acts only while a task
                // exists, so a cancel after completion changes nothing.
                ProgressDialog trackInfoDialog = new ProgressDialog(Audio483619.this);
                dialog = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);

                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the lookup and clears the pending item, so a
                        // rotation does not restart it. The
                        // dialog is dropped instead of reused.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            // The detail view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its children; both OK and cancel clear showingTrackInfo so the dialog is
            // not reopened after recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio483619.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio483619.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before each showing of a managed dialog. For the detail dialog it refills every field
     * from the saved strings; for the progress dialog it starts the lookup that fits the selected
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section below appears only when its text is non-empty; otherwise its heading,
            // divider line and text are all set GONE. The title alone falls back to the no-title
            // string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // Restoring the scroll is posted because the description has only just
                        // been set and the ScrollView has not laid it out, so an immediate
                        // scrollTo could be clamped.
                        final ScrollView scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Lookup start: a live stream uses StreamInfoTask unless its uri equals lastBadHtml,
            // in which case the item is shown without metadata; a packaged asset uses
            // AssetInfoTask on an opened file descriptor; any other item uses RemoteInfoTask on
            // its uri.
            final AudioItem selectedItem = gettingTrackInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (hasNewHtml(selectedItem.uri)) {
                        gettingTrackInfoItem = selectedItem;
                        Audio483619$TrackInfoDownloadListener listener = new Audio483619$TrackInfoDownloadListener(this, selectedItem);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    } else {
                        // Same uri as the last recorded one: no new request, the dialog shows the
                        // item's own title and description.
                        showTrackInfo(selectedItem, StreamMetadata.none());
                    }
                } else {
                    // Get track metadata.
                    gettingTrackInfoItem = selectedItem;
                    TrackInfoListener listener = new Audio483619$TrackInfoLoadedListener(this, selectedItem);

                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackPath = selectedItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder; folder "music" and
                            // uri "a.mp3" open "music/a.mp3", while a null or empty folder uses
                            // the uri alone.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                trackPath = playlistFolder + "/" + trackPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // A missing asset ends the lookup. Showing the item's own info is posted
                            // so it runs after onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Audio483619$TrackInfoFallbackRunnable(this, selectedItem));
                            }

                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                // No track info request is pending, so close the progress dialog.
                if (handler != null) {
                    handler.post(new Audio483619$TrackInfoErrorRunnable(this));
                }
            }
        }
    }



    /**
     * Cancels a running lookup and drops references so no task result arrives after destruction,
     * and stops the blinker so it no longer touches the time label.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Share is pinned to the toolbar with its icon when shareInOptionsMenu holds, otherwise
     * removed. Refresh stays only when needRefreshAction holds, and a spinner requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptionsMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again into the same content layout when a delayed ad load is signalled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Repeat items are handled only with a playlist present. The shuffle items change the mode but
     * leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            saveListState();
            expandPlaylist();

            Analytics.logEvent("Audio", "Refresh", "Audio483619");
            handled = true;
        } else if (itemId == R.id.share) {
            // Share text prefers the service's now-playing text when it is prepared, skipping the
            // no_track placeholder, then appends the current item's sharable uri; without a
            // prepared service it describes the playlist's current item, and an empty result falls
            // back to the source name.
            String text = "";

            if (audioService != null && audioService.isPrepared()) {
                String currentText = audioService.getNowPlayingText();
                if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, currentText);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasSharableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list scroll, current track and player state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    /**
     * Checks the submenu entry that matches each effective mode so the radio groups show the
     * stored choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists react: EXPANDED status starts a fresh expansion, SAVED reloads the
     * file if older than a day, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio483619_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DAY_IN_MILLISECS);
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
     * Records that the instance is being retained across a configuration change; onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view only while the detail dialog is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs each time the screen becomes visible: refreshes the player type preference, binds the
     * audio service unless bound or binding, registers the three receivers that onStop removed,
     * and draws the player UI, which shows the no-track state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service to this UI
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a quick restart cannot send a second bind
            // before onServiceConnected.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, Audio483619.this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the player broadcast receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // LocalBroadcastManager delivers only broadcasts sent within this process; each
            // receiver field stays non-null until onStop unregisters it.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the playlist manager state change receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters all receivers and drops cached views so onStart starts from a clean
     * state.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio483619_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Only a completed binding is undone here.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulling seekBar also stops the progress ticker at its next run.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
   }

    /**
     * A swatch of -1 means none, keeping the control bar's background; the item color, or -1 for
     * the theme fallback, is then applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int itemColor) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Mode preferences live in their own private file, separate from getPreferences, which holds
     * the list scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then stores its
     * enum name with a synchronous commit. The toast appears only for non-empty text; the options
     * menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, reshuffling on SHUFFLE, redraws the indicator,
     * stores the enum name and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's copy is reshuffled only when hasSameOrder says its order differs from the
        // local playlist; when both fields hold the same object, as onServiceConnected can
        // arrange, the shuffle() above has already reordered it.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Priority is the stored preference, then the local playlist, then the service, then
     * SEQUENTIAL. readSavedShuffleMode returns the default name when the key is missing, so the
     * fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Get user saved mode
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        // If the user mode is not set yet,
        if (mode == null) {
            if (playlist != null) {
                // First, if we have a playlist, use that mode
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Else, get whatever mode the service has now
                mode = audioService.getShuffleMode();
            } else {
                // Default mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Get the user saved mode
        Playlist.RepeatMode mode = readSavedRepeatMode();

        // If we don't have a user saved mode yet,
        if (mode == null) {
            if (playlist != null) {
                // First, if we have a playlist, use that mode
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Else, get whatever mode the service has now
                mode = audioService.getRepeatMode();
            } else {
                // Default mode
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The stored string goes through valueOf, which throws IllegalArgumentException for a name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stateName);
        }
        return mode;
    }

    /**
     * Same scheme for repeat mode, with OFF as the default name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stateName);
        }
        return mode;
    }

    /**
     * Creates the shared toast on first use and replaces its text on each call.
     */
    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Sets primaryColor from the item color, or from the toolbar theme style when the item color
     * is -1 and the theme attribute resolves; otherwise the previous value stays. indicatorColor
     * starts equal to it and is replaced by the theme's indicator color when a theme exists. Play,
     * pause, prev, next and the three labels get primaryColor; the shuffle and repeat indicators
     * get indicatorColor.
     */
    private void applyThemeColors(int itemColor) {
        if (itemColor == -1) {
            // Fall back to the color of the toolbar theme, if one is set.
            int toolbarTheme = ThemeUtils.resolveResourceId(Audio483619.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getStyleColor(ThemeUtils.obtainStyle(Audio483619.this, toolbarTheme));
            }
        } else {
            primaryColor = itemColor;
        }

        // The theme's indicator color is derived with primaryColor passed as the fallback.
        indicatorColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(Audio483619.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getStyleIndicatorColor(ThemeUtils.obtainStyle(Audio483619.this, toolbarTheme), primaryColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView)findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
    }

    /**
     * True only when the service holds a playlist that isSameAs the local one; most player UI
     * updates and broadcast handling depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts a background expansion: the manager receives a playlist built with only name, source,
     * modes and owner through its static setPlaylist, plus the resource array ids and the JSON
     * file name. It is asked to save after expanding, and it answers with PLAYLIST_EXPANDED or
     * ERROR, which hide the spinner shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483619_PlaylistManager.class);
        Playlist.PlaylistBuilder expansionBuilder = new Playlist.PlaylistBuilder(this);

        expansionBuilder.name = "Audio483619/playlist_89";
        expansionBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        expansionBuilder.shuffleMode = getEffectiveShuffleMode();
        expansionBuilder.repeatMode = getEffectiveRepeatMode();
        expansionBuilder.ownerClassName = this.getClass().getName();

        Audio483619_PlaylistManager.setPlaylist(expansionBuilder.build());

        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483619_track_files);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483619_track_titles);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483619_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483619_track_types);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483619_playlist.json");
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Collapses the refresh action view and cancels any deferred start.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Looks the seek bar up again each call; without one nothing happens. While the service plays
     * this playlist it enables seeking, and when prepared sets the maximum to the duration and
     * copies title, position and total time. Otherwise it resets every control to the no-track
     * state and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service title replaces the label only when it is unset or shows the
                    // placeholder, so an error or status text already there is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.formatTime(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second ticker; it keeps running only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the ticker and broadcasts
                        // report fromUser false and so never loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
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
                // Another playlist or no service: the bar is disabled so drags cannot seek someone
                // else's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; a true state is forced to false unless the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean state) {
        state = state && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager takes the playlist through its static slot before the SAVE intent arrives; it
     * replies with PLAYLIST_SAVED, which this screen ignores.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.action.SAVE", null, this, Audio483619_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483619_playlist.json");
        Audio483619_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Asks the manager to load the saved JSON file with a maximum age; it replies PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, on which the receiver starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent checkPlaylistIntent = new Intent("com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.action.LOAD", null, this, Audio483619_PlaylistManager.class);
        checkPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483619_playlist.json");
        checkPlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(checkPlaylistIntent);
    }


    /**
     * Scrolls to the first row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        String LIST_INDEX_PREF = "listIndex";

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and current index in the
     * activity's own preferences. NO_POSITION, as with an empty list or a row taller than the
     * screen, is stored as 0.
     */
    private void saveListState() {
        String LIST_INDEX_PREF = "listIndex";
        String CURRENT_TRACK_PREF = "currentTrack";
        String PLAYER_STATE_PREF = "playerState";

        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist no longer matches the current local one, the index carries
        // over only if it isSameAs the new playlist. The service's own index is kept while it
        // still points at the service's current item; otherwise the item is searched in the new
        // list, first as an object and then by uri. An index that is not valid in the new list
        // leaves its current index unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, matched or not.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // With no playlist in the service, the new one is handed over directly and playback
            // starts from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Loaded metadata takes the same path as stream metadata into showTrackInfo.
     */
    void onLoadedTrackInfo(final AudioItem item, final TrackInfo2 info) {
        showTrackInfo(item, info);
    }

    // The steps the track-info helpers (Audio483619$TrackInfoLoadedListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void stopSpinning() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void logTrackInfoApi() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the rest to the handler so it runs after the
     * current callback. Stream metadata, unless it is the none() instance, adds its song title
     * after a blank line and five lines of stream status; otherwise only the item title shows.
     * Artist, album and year are always cleared here and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcastInfo = "";
                    if (info != null && info != StreamMetadata.none()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Radio One" with song "Song" gives "Radio One", an empty
                        // line, then "Song"; an empty song title keeps the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                (item.title + newline + (newline + info.getSongTitle())) :
                                item.title;

                        // Status lines in order: online or offline, current listeners out of
                        // capacity, peak listeners, maximum listeners and bitrate, each joined by
                        // the platform line separator.
                        shoutcastInfo = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, Integer.valueOf(info.listeners), Integer.valueOf(info.listenerCapacity));

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));

                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Mark in case we're rotated
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses an already created detail dialog, and onPrepareDialog
                    // refills it from the fields just set.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives player broadcasts from AudioService and ignores all of them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                // valueOf throws for a missing state extra or an unknown name, so the sender must
                // always include a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button before sound starts and zeroes the
                    // progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // A preparing player is not paused, so stop any blinking.
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    // Stopped zeroes the progress and, unless the title already shows the
                    // placeholder, blanks it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                    // Playing runs the full update, which also restarts the progress ticker.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }

                // Any state change redraws the list so the row highlight follows the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example before
                // updatePlayerUi has found it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes the placeholder; while stopped, text that would
                // replace a non-placeholder title is blanked instead, matching the Stopped branch
                // above.
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // No-Op
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title; a broadcast without the message
                // changes nothing.
                String playerError = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (playerError != null) {
                    setTrackTitle(playerError);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No-Op
        }
    }

    /**
     * Receives the outcome of SetRingtoneService; both success and error broadcasts are accepted
     * and take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No-Op
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
                // No-Op
            }
        }
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED replace the local playlist with the
     * manager's copy, reapply the effective modes, sync it to the service and redraw; NOT_LOADED
     * starts an expansion; an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String playlistLoaded = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_LOADED";
            String playlistNotLoaded = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            String playlistSaved = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_SAVED";
            String playlistExpanded = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            String error = "com.mivorio.dev805483.app912635.Audio483619.PlaylistManager.broadcast.ERROR";

            if (playlistLoaded.equals(action)) {
                // Decided before the playlist field is replaced: the service is repointed only
                // when it had no playlist or held one equal to the old local one, so a different
                // playlist in use is left alone.
                boolean reloadPlaylist = false;
                if (audioService != null){
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        reloadPlaylist = true;
                    }
                }

                // The stored modes are read before replacing the playlist and then written onto
                // the loaded one, so the saved user choice wins over whatever the file held.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = null;
                newPlaylist = Audio483619_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // The loaded playlist is saved back right away, so the file carries the modes
                    // and state just applied.
                    savePlaylist();

                    // reloadPlaylist can be true only when audioService was non-null above.
                    if (reloadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if (playlistNotLoaded.equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources by
                // expansion.
                expandPlaylist();
            } else if (playlistExpanded.equals(action)) {
                // Same replacement steps as for a loaded playlist, without the explicit save,
                // since expandPlaylist asked the manager to save after expanding; the spinner is
                // hidden even when no playlist came back.
                boolean reloadPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) ) {
                        reloadPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = null;
                newPlaylist = Audio483619_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (reloadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if (playlistSaved.equals(action)) {
                // No-Op
            } else if (error.equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant; statuses
                // other than ERROR_EXPANDING are ignored.
                String extra = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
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

    /**
     * Creates the adapter on the first call and afterwards only hands it the current playlist,
     * then restores the scroll and runs any pending autoplay.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483619);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Autoplay waits for both a playlist and the service. An explicit track plays only if the
        // service is stopped, or paused on another playlist; for example autoPlayTrack 2 while
        // this same playlist is paused leaves the paused session alone. The request is consumed
        // either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns before clearing pendingAutoPlay,
                // which is already false in that case.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Background pass that compares each playlist item's cache entry with network state and
     * playback, updating retained flags and statuses in the cache service. It returns whether
     * anything changed so onPostExecute can redraw the list, and checks for cancellation before
     * every item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio483619 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                boolean isOfflineMode = NetworkState.isOfflineMode();

                if (activity.audioService != null) {
                    boolean isPlayingThisActivity = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.none() stands in as the current
                    // item so no row counts as current.
                    AudioItem currentItem = isPlayingThisActivity ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String resource = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.isInCache(resource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(resource);
                                // A retained entry stays retained only on Wi-Fi with a non-empty
                                // file name whose file exists; otherwise retention is dropped. A
                                // non-retained DOWNLOADED entry becomes retained under the same
                                // conditions and is reset to NONE otherwise.
                                if (cacheItem.retained) {
                                    if (!(isWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setRetained(resource, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(isWifi &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            activity.audioCacheService.setStatus(resource, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setRetained(resource, true);
                                        }
                                        changed = true;
                                    }
                                }

                                // In offline mode a QUEUED downloadable, non-live item starts
                                // downloading; otherwise a PLAYING or STREAMING mark is set to
                                // STOPPED unless the row is the current track of this playing
                                // playlist.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (isOfflineMode && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    if (currentState == CacheItem.CacheState.PLAYING ||
                                            currentState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisActivity || !isCurrentTrack) {
                                            // We're not playing this track anymore.
                                            activity.audioCacheService.setStatus(resource, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track of this playlist takes the service's live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused; any other
                            // service state skips the item without counting a change.
                            if (isPlayingThisActivity && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(resource, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(resource, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(resource, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only retention is reconciled: entries that keep their
                    // retention and non-DOWNLOADED, non-retained entries skip the item, and every
                    // other cached entry counts as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String resource = item.uri;

                            // Nothing is playing, so only the retained state of cached files is checked.
                            if (activity.audioCacheService.isInCache(resource)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(resource);
                                if (cacheItem.retained) {
                                    if (!(isWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setRetained(resource, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (!(isWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setStatus(resource, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setRetained(resource, true);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // True if any item's cache state was touched, which tells onPostExecute whether to
            // redraw.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only for a pass that finished uncancelled and reported a change, and
         * only while the list view exists.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
