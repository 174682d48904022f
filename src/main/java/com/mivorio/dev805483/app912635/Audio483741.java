/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a RecyclerView, sends playback
 * commands to AudioService and mirrors the service's state in the transport controls, seek bar,
 * time labels and shuffle/repeat indicators. The playlist is either built at once from resource
 * arrays or requested from Audio483741_PlaylistManager with LOAD, EXPAND and SAVE intents. The
 * manager answers through local broadcasts, which PlaylistManagerReceiver turns into the
 * activity's playlist and hands to the service. The bound service reference is used to read
 * position, duration and state, while commands travel as started intents carrying a track index.
 * Shuffle and repeat choices are kept in shared preferences, and context-menu actions lead to
 * ringtone setting, sharing, cache downloads and a track info dialog that background tasks fill
 * in.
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

import com.mivorio.dev805483.app912635.AudioService.PlaybackState;
import com.mivorio.dev805483.app912635.Playlist.RepeatMode;
import com.mivorio.dev805483.app912635.Playlist.ShuffleMode;

public class Audio483741 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * Resource id handed to AppInfo.getLabel to build the fallback share text when no track label
     * is available; starts as -1.
     */
    int defaultNameRes = -1;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and shown again on
     * recreation, and several methods compare it with the no_track string to decide whether a new
     * title may replace it.
     */
    private String statusText;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and applied in a
     * posted scrollTo when the description row is shown; 0 opens the dialog at its top.
     */
    int trackInfoScrollY;
    /**
     * The track info fields from here to trackDescription are written by showTrackInfo, read by
     * onPrepareDialog for dialog 2, and saved and restored under the "TrackInfo..." keys so an
     * open dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. Set before showDialog(3) and cleared when the lookup ends;
     * onSaveInstanceState saves it only when non-null, and onCreate treats a restored one as a
     * lookup still pending.
     */
    AudioItem pendingItem;
    /**
     * Background lookup that is running for pendingItem; cancelling dialog 3 and onDestroy cancel
     * it with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * Request URL compared by isNewBadHtml; saved as "LastBad7Html". Declared volatile so a write
     * from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list can be expanded through the playlist manager; decides between managed
     * loading and building from resources, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first refreshTrackList or service connection without an autoPlayTrack plays
     * track 0; onCreate starts it as false.
     */
    private boolean playOnLoad;
    /**
     * Set when the activity returns a non-configuration instance and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request code of a ringtone action waiting for a permission step, 1 for ringtone, 2 for
     * notification and 3 for alarm; -1 means nothing is pending. Kept together with
     * pendingPermissionTrack.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track the pending ringtone action applies to; -1 when no request is
     * pending.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Default until applyToolbarColors sets it from the theme or the toolbar swatch; it tints
     * play, pause, previous, next, the title and the time labels, and marks shuffle and repeat as
     * active.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off; derived from accentColor in
     * applyToolbarColors.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * Set by audioConnection and cleared in onDestroy; null until binding completes, so every use
     * checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding marks a bind call in flight so
     * onStart does not bind twice. onStop resets both once bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar shows the share action; when false onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    private Playlist playlist;
    /**
     * Refresh menu item whose action view serves as the progress spinner; null until the menu is
     * created or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can replay
     * it; saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show the track info fields; its buttons and cancel clear it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private CacheRequest pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Toggled by the blinkTimer runnable to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so work posted to it runs on the main thread; showTrackInfo and
     * the track info error paths rely on that.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is read on a fresh start only
     * and reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Updates the seek bar and current-time label from the service once a second. It reposts
     * itself on the seek bar only while the service reports playing, so the loop ends by itself
     * after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio483741.this.seekBar;
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // "0:00" and the bar is given -1 as its progress.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String strPos = TimeFormatter.format(pos);
                        setCurrentTimeText(strPos);
                    } else {
                        seekBar.setProgress(pos);
                        String strPos = "0:00";
                        setCurrentTimeText(strPos);
                    }
                    // Posting through the seek bar ties the next tick to that view;
                    // refreshPlayerUi starts the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /* Event name for analytics */
    private static String getEventName() {
        // Gives "audio_event": "Audio" lowercased plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /* Activity title for analytics */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483741_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability answer comes from the shared navigationChecker with the "material" key.
        return navigationChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds share text for an item as the listening_to string around a label. The title gets
     * album, artist and year in parentheses, joined by ", " and skipping empty parts: title "T",
     * album "A", artist "B" and no year give "T (A, B)", while only year "Y" gives "T (Y)". URL
     * items get a space and their uri appended. With no title the label is the uri, or empty when
     * that is missing too.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parentheses are added only when at least one of album, artist and year is
                // non-empty, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder title = new StringBuilder(trackTitle);
                    title.append(" (");
                    if (hasAlbum) {
                        title.append(trackAlbum);
                        if (hasArtist) {
                            title.append(", ").append(trackArtist);
                        }
                        if (hasYear) {
                            title.append(", ").append(trackYear);
                        }
                    } else {
                        if (hasArtist) {
                            title.append(trackArtist);
                            if (hasYear) {
                                title.append(", ").append(trackYear);
                            }
                        } else if (hasYear) {
                            title.append(trackYear);
                        }
                    }
                    title.append(")");
                    trackTitle = title.toString();
                }
                // For URL items the link follows the title, separated by a single space.
                boolean appendUri = item.isUrl();
                if (appendUri) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                label = trackTitle;
            } else {
                // Without a title the uri is the whole label; a null or empty uri leaves the label
                // empty, which still goes through listening_to.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records which sound type and track are waiting, then makes sure WRITE_EXTERNAL_STORAGE is
     * granted. If it is missing, the request code is the sound type (1, 2 or 3), so
     * onRequestPermissionsResult can call setTrackAsSound for the recorded track; a rationale
     * dialog comes first when the platform asks for one. If it is already granted the sound is set
     * at once and the pending state is cleared.
     */
    private void requestStoragePermissionThenSet(int which, int trackIndex) {
        pendingPermissionRequest = which;
        pendingPermissionTrack = trackIndex;
        int hasWriteExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // The platform says an explanation should precede the request, so a confirm dialog is
            // shown and the request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int r = R.string.file_save_permission_request;
                Audio483741.this.showConfirmDialog(getString(r),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingPermissionRequest holds the same value as which here,
                                    // so the request code still maps to the sound type.
                                    ActivityCompat.requestPermissions(
                                            Audio483741.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionRequest);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the pending request so a
                                    // later permission result does not act on it.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            } /* switch */
                        } /* onClick */
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                }
                );
            } else {
                // No rationale needed: request directly, with the sound type as request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        which);
            }
        } else { /* Permission was previously granted */
            // Request code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any
            // other value does nothing but still clears the pending state below.
            switch (which) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Audio483741_PlaylistManager to load the playlist from "Audio483741_playlist.json",
     * passing freshnessCriterion as the MAX_AGE_MILLISECS extra. The outcome arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * onCreate and onRestart pass one day, 86400000 ms, and onCreate passes 0 when a track info
     * dialog is open or pending.
     */
    private void loadPlaylist(long freshnessCriterion) {
        Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.action.LOAD",
                null, this, Audio483741_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483741_playlist.json");
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshnessCriterion);
        startService(loadIntent);
    }

    /**
     * Ends the lookup by clearing infoTask and pendingItem, then fills the track info fields on
     * the main thread and shows dialog 2. The fields have to be set before showDialog(2), because
     * onPrepareDialog reads them on every show.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            /* This method could be called on a background thread. */
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Closes the progress dialog and discards it, so the next showDialog(3)
                        // creates a fresh one.
                        Audio483741.this.removeDialog(3);
                        // TrackInfo2.empty() is compared by reference; it and null both lead to
                        // the plain-title branch without stream statistics.
                        if (info != null && info != TrackInfo2.empty()) {
                            String linefeed = System.getProperty("line.separator");
                            // The song title goes two line separators below the item title, for
                            // example item "Station" with song "Tune" gives "Station", a blank
                            // line, then "Tune".
                            if (info.getSongTitle().length() > 0) {
                                trackTitle = item.title
                                    + linefeed
                                    + linefeed
                                    + info.getSongTitle();
                            } else {
                                trackTitle = item.title;
                            }
                            int state = info.status;
                            // A non-zero status selects the online text, zero the offline text;
                            // the listener, peak, maximum and bitrate lines follow, one per line
                            // separator.
                            Object arg = state != 0 ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline);
                            StringBuilder shoutcastBuf = new StringBuilder();
                            shoutcastBuf.append(arg)
                                    .append(linefeed)
                                    .append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                            info.uniqueListeners))
                                    .append(linefeed)
                                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                    .append(linefeed)
                                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                    .append(linefeed)
                                    .append(getString(R.string.metadata_bitrate, info.bitrate));
                            trackShoutcast = shoutcastBuf.toString();
                        } else {
                            trackTitle = item.title;
                            trackShoutcast="";
                        }
                        // Artist, album and year are emptied so onPrepareDialog hides those rows
                        // for this item.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        // The dialog opens at its top for a new item; only a saved state brings
                        // back another offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        String requestUrl = item.uri;
                        isNewBadHtml(requestUrl);
                    }
                }
            );
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant; the
        // cancel listener covers back presses and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean cachedFileExists(String path) {
        // False when no cache service is connected or the name is null or empty; otherwise the
        // file path comes from cacheService.getCachePath.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /* Hands the given playlist to the audio service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.same(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            // Falls back to a uri lookup when the item itself is not found; -1
                            // from both leaves newPlaylist's own current index untouched.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so both report the same state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the lists were related; the start
            // position is reset so playback of the handed list begins at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String timeString) {
        // The view is looked up lazily and cached; when the layout has no such view the text is
        // dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the indicator, saves the mode under "PLAYLIST_MODE"
     * and shows the message if one is given. commit writes synchronously, so getShuffleMode reads
     * the new value right after.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean shouldReshuffle = true;
                // The service list is not shuffled again when it already has the same order as the
                // activity's list, for instance when both refer to one list that was just shuffled
                // above, so the two keep the same order.
                if (playlist != null && pl.hasSameOrder(playlist)) {
                    shouldReshuffle = false;
                }
                if (shouldReshuffle) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the activity's playlist, updates the indicator and stores
     * the mode under "REPEAT_MODE" with a synchronous commit; the message is shown as a toast when
     * it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setCurrentTimeText(String timeString) {
        // The view is found on first use and cached; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the muted indicatorColor, SHUFFLE keeps the icon and
     * tints it with accentColor, and any other value resets icon and tint before returning. The
     * local indicatorColor hides the field of the same name inside this method.
     */
    private void updateShuffleIcon(ShuffleMode playlistMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int indicatorColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = this.indicatorColor;
                    break;
                case SHUFFLE:
                    indicatorColor = this.accentColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF, and any unknown value, shows the plain repeat icon in indicatorColor; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in accentColor. The tint applied at
     * the end is what stays on the view.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(colorAccent);
                    indicatorColor = this.accentColor;
                    break;
            }
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks whichSong as current, then, if the adapter has an item there and the service is known,
     * hands the playlist to the service and sends the play action with the index. Nothing is
     * played while audioService is null. recyclerView is used without a check, so this must run
     * after onCreate.
     */
    private void playTrack(int whichSong) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichSong);
        }
        RecyclerView view = recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) view.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(whichSong) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Position restore is switched off so the chosen track starts from its beginning.
                audioService.setRestorePosition(false);
                // Play now.
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", whichSong);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // Not yet bound: bind with the same intent so the UI can follow the service; when
                // bound, refresh the UI at once.
                if (!serviceBound) {
                    // Bind to the service
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist track with the files on disk and with the
     * service's playback state, off the main thread. doInBackground returns true when any entry
     * changed, and onPostExecute then redraws the list. All data is read through the activity
     * field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio483741 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // A cached file's existence is checked only when freeNetwork is true; otherwise
                // the file is treated as missing.
                boolean freeNetwork = NetworkState.isConnected();
                boolean goodNetwork = NetworkState.isUnmetered();
                if (activity.audioService != null) {
                    // The playing item counts only when the service holds this playlist; otherwise
                    // a placeholder from AudioItem.empty() is compared instead.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (sameList) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // The cancellation check in the loop condition lets onStop's cancel end the
                    // walk between tracks.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameItem = item.isSameAs(playingItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A retained entry whose file is not found loses its retained mark.
                            if (cacheItem.retained) {
                                boolean fileExists = false;
                                if (freeNetwork) {
                                    fileExists = activity.cachedFileExists(cacheItem.fileName);
                                }
                                if (!fileExists) {
                                    activity.cacheService.setRetained(uri, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded entry that is not retained becomes retained when
                                // its file exists and falls back to NONE when it does not; either
                                // way the list is redrawn.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (freeNetwork) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only on an unmetered connection and
                            // only for cacheable tracks that are not live streams.
                            if (goodNetwork && state == CacheItem.CacheState.QUEUED) {
                                boolean startDownload =
                                        item.isCacheable()
                                        && !item.type.isLiveStream();
                                if (startDownload) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!(sameList && sameItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's entry mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other state continue skips it and
                        // the changed flag.
                        if (sameList) {
                            if (sameItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else { /* no audio service */
                    // Without a service only the file fix-ups run; continue skips the changed flag
                    // for retained entries whose file exists and for entries in other states.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.retained) {
                                boolean fileExists = false;
                                if (freeNetwork) {
                                    fileExists = activity.cachedFileExists(cacheItem.fileName);
                                }
                                if (!fileExists) {
                                    activity.cacheService.setRetained(uri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (freeNetwork) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the adapter alone, since onStop cancels it when the screen
            // is going away.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    } /* class CacheSyncTask */

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false. Example:
     * with lastBadHtml null, any non-null url gives true.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Records the pending sound type and track, then asks before opening the system screen that
     * grants permission to modify system settings for this package. The screen is opened with
     * request code 50, and onActivityResult picks up from there with the storage permission step.
     */
    private void showWriteSettingsDialog(int which, int trackIndex) {
        pendingPermissionRequest = which;
        pendingPermissionTrack = trackIndex;
        int r = R.string.write_settings_permission_request;
        showConfirmDialog(
            getString(r),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel or any other button forgets the pending request.
                    case Dialog.BUTTON_NEGATIVE: default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    } /* switch */
                } /* onClick */
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the single reused toast gets the new text
        // and is shown again.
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

    /**
     * A dfltAccentColor of -1 means take the title text color of the toolbar theme's swatch; when
     * that theme attribute is missing, accentColor keeps its current value. indicatorColor starts
     * as the accent and is replaced by the swatch's body text color when the theme exists, with
     * the accent passed as fallback. Then the transport buttons, labels and indicators are tinted.
     */
    private void applyToolbarColors(int dfltAccentColor) {
        if (dfltAccentColor == -1) {
            int dfltTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (dfltTheme != 0) {
                dfltAccentColor = ThemeUtils.getTitleTextColor(ThemeUtils.getSwatch(this, dfltTheme));
                accentColor = dfltAccentColor;
            }
        } else {
            accentColor = dfltAccentColor;
        }
        indicatorColor = accentColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getBodyTextColor(ThemeUtils.getSwatch(this, themeId), accentColor);
        }
        ImageView playbutton = (ImageView) findViewById(R.id.play);
        if (playbutton != null) {
            playbutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pausebutton = (ImageView) findViewById(R.id.pause);
        if (pausebutton != null) {
            pausebutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleview = (TextView) findViewById(R.id.track_title);
        if (titleview != null) {
            titleview.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevbutton = (ImageView) findViewById(R.id.prev);
        if (prevbutton != null) {
            prevbutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextbutton = (ImageView) findViewById(R.id.next);
        if (nextbutton != null) {
            nextbutton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Goes step by step: storage must be mounted, a playlist must exist and trackIndex must be
        // valid. Live streams are refused, and a ringtone is refused on a device without phone
        // radio; otherwise SetRingtoneService gets the item, the playlist folder and the sound
        // type. Each refusal shows a long toast.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.get(trackIndex);
                }
                if (selectedItem != null) {
                    // Live streams cannot be set as any sound type; the message names the type
                    // through getSoundTypeName.
                    if (selectedItem.type.isLiveStream()) {
                        String message;
                        message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)
                        );
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as cellular; otherwise any phone type other than
        // PHONE_TYPE_NONE counts.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and other states are treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists the start is
     * remembered in progressStartPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always drops a pending start, so a later menu
     * creation does not show it again.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again on each call,
     * since onStop clears it. With no service, or a service playing another playlist, the controls
     * go to their idle state: disabled bar, play button, "0:00" times and the no_track title.
     * Otherwise the bar is enabled and, once prepared, set from the service's duration and
     * position, with the progress loop started while playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkTimer();
                RecyclerView recycler = recyclerView;
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no status was set or
                // the status is the no_track text, so an error message or other text already shown
                // stays.
                if (titleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                String strPos = "0:00";
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    strPos = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(strPos);
                // A duration of -1 shows as "0:00".
                int duration = audioService.getDuration();
                String strDuration = "0:00";
                if (duration != -1) {
                    strDuration = TimeFormatter.format(duration);
                }
                setTotalTimeText(strDuration);
                if (audioService.isPlaying()) {
                    // Starts the one-second progressRunnable loop; it stops rescheduling once
                    // playback stops.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on every refresh so it works on the bar just found.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code is ignored. A drag while
                        // another playlist plays moves the time label without seeking.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String pos = TimeFormatter.format(progress);
                            setCurrentTimeText(pos);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                }
            );
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing is counted only for this playlist, so the pause button never shows while the
        // service plays a different list. Exactly one of play and pause is visible afterwards,
        // given both views exist.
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

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise Playlist.isSameAs decides.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Maps the RingtoneManager type to its label; types other than ringtone, notification and
     * alarm throw IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }

    /**
     * Sends the SAVE action with the file name only; the playlist itself goes through
     * setSharedPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
            "com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.action.SAVE",
            null,
            this,
            Audio483741_PlaylistManager.class
        );
        savePlaylistIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483741_playlist.json");
        Audio483741_PlaylistManager.setSharedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     *
     * Activity state callbacks - activity lifecycle methods
     */

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio483741_activity_title);
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout
            // instead of replacing it.
            controlsView.setInflatedId(View.NO_ID);
            // Inflating replaces the stub with the music_controls layout so the transport buttons
            // below can be found.
            View view = controlsView.inflate();
            if (view == null) {
                controlsView.setVisibility(View.GONE);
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
        // Later methods such as playTrack and refreshPlayerUi use recyclerView without a null
        // check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content, which lets RecyclerView skip some
        // layout passes when items change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending = false;
        // Restores the track info dialog state, status text, spinner and refresh flags saved by
        // onSaveInstanceState; a restored pendingItem marks a lookup still in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // autoPlayTrack is read on a fresh start only, and is consumed the first time a
            // playlist and the service are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        {
            playOnLoad = false;
            // When the manager is idle, an expandable playlist is loaded through it and a fixed
            // one is built here from resources. When the manager is already loading or expanding,
            // its coming broadcast supplies the playlist.
            if (!Audio483741_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio483741_track_types,
                    R.array.Audio483741_track_files
                );
                if (playlistExpandable) {
                    needRefreshAction = true;
                    long maxAgeInMillis = 86400000; // 24 * 60 * 60 * 1000 milliseconds
                    // An open or pending track info dialog forces a max age of 0 instead of one
                    // day.
                    if (showingTrackInfo || trackInfoPending) {
                        maxAgeInMillis = 0;
                    }
                    loadPlaylist(maxAgeInMillis);
                } else {
                    // A fixed playlist is built directly from the four resource arrays, with
                    // shuffle and repeat taken from the saved preferences, then shown at once.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.name = "Audio483741/playlist_132";
                    builder = builder.fromResources(
                            this,
                            R.array.Audio483741_track_files,
                            R.array.Audio483741_track_titles,
                            R.array.Audio483741_track_descriptions,
                            R.array.Audio483741_track_types
                    );
                    builder.source = Playlist.PlaylistSource.AUTOMATIC;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = getRepeatMode();
                    builder.ownerClass = this.getClass().getName();
                    playlist = builder.build();
                    refreshTrackList();
                }
            } else {
                // With the manager busy, expandability is worked out again only on a fresh start;
                // after recreation the saved flag stands.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio483741_track_types,
                        R.array.Audio483741_track_files
                    );
                    needRefreshAction = playlistExpandable;
                }
                // An expansion already under way keeps the spinner running, or queues it until the
                // menu exists.
                if (Audio483741_PlaylistManager.isExpanding(this)) {
                    startRefreshSpinner();
                }
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the colors from the toolbar theme; onToolbarSwatchReady
        // applies the swatch colors later.
        applyToolbarColors(-1);
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        // Request 50 comes from showWriteSettingsDialog. If the settings permission is now granted
        // and both pending values are set, the flow continues with the storage permission;
        // otherwise the pending request is dropped.
        switch (request) {
            case 50:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container used in onCreate.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog's scroll view and also kept in
        // trackInfoScrollY; without an open dialog the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra is restored here; onCreate reads the saved bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Activity-managed dialogs are created once per id and reused until removeDialog, so the
     * per-show content is set in onPrepareDialog. Id 2 is the track info dialog, whose OK and
     * cancel clear showingTrackInfo; id 3 is the indeterminate progress dialog shown during a
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                        showingTrackInfo = false;
                                    }
                                })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            // Cancelling the progress dialog stops the running lookup, forgets the
                            // item and discards the dialog so the next lookup builds it afresh;
                            // with no task the cancel does nothing more.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2:
                // Nothing is filled when the info is not flagged as showing or the view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream statistics and description follow one pattern:
                // heading, divider and text are shown with the value when it is non-empty and
                // hidden when it is null or empty.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                // Same rule for the album row.
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                // Same rule for the year row.
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream statistics come from showTrackInfo for live streams with info; otherwise
                // the text is empty and the row is hidden.
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading!= null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine!= null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText!= null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The scroll restore is posted so it runs after the dialog has laid out its
                // content, and only when there is a description to scroll.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 is the progress dialog shown while track info is fetched. Without a
                // pending item it closes itself with a toast. The removal is posted, so it runs
                // after this prepare call has finished.
                final AudioItem info = pendingItem;
                if (info == null) {
                    if (handler != null) {
                        handler.post(new Audio483741$TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // For live streams the request URL is checked with isNewBadHtml: a URL equal to
                // lastBadHtml gets empty info at once, any other starts a StreamInfoTask.
                if (info.type.isLiveStream()) {
                    String requestUrl = info.uri;
                    if (!isNewBadHtml(requestUrl)) {
                        showTrackInfo(info, TrackInfo2.empty());
                    } else {
                        // pendingItem stays set while the task runs, so recreation during the
                        // lookup knows one is pending.
                        pendingItem = info;
                        StreamInfoTask streamInfo = new StreamInfoTask(new Audio483741$TrackInfoDownloadListener(this, info));
                        infoTask = streamInfo;
                        streamInfo.execute(new String[] {requestUrl});
                    }
                } else {
                    pendingItem = info;
                    TrackInfoListener listener = new Audio483741$TrackInfoLoadedListener(this, info);
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when it is set: folder "f" and uri "t.mp3" give "f/t.mp3".
                    if (info.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String fileUri = info.uri;
                            Playlist playlist = this.playlist;
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                fileUri = assetsFolder + "/" + fileUri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio483741$TrackInfoFallbackRunnable(this, info));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are looked up by their
                        // uri.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {info.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                // Only SEQUENTIAL maps to the off entry; any other mode checks the on entry.
                int itemId = (getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set the checked item in the repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF and any unmatched mode check the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the list returns to it once the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483741");
                consumed = true;
                break;
            // Shuffle choices leave consumed false, so after setShuffleMode the item also goes to
            // the superclass.
            case R.id.shuffle_mode_off: {
                ShuffleMode playlistMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode playlistMode = ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat choices are applied only while a playlist exists.
                if (playlist != null) {
                    RepeatMode playlistMode = RepeatMode.OFF;
                    setRepeatMode(playlistMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode playlistMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(playlistMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode playlistMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(playlistMode, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, when prepared and other than
                // no_track, plus the uri of URL items. Otherwise it uses the label of the
                // playlist's current item, and finally the app label; for instance a now-playing
                // text "T" on a URL item with uri "u" gives the listening_to text for "T", a space
                // and "u".
                String postingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        postingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (postingText.length() > 0) {
                            postingText += " ";
                        }
                        postingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        postingText = formatTrackLabel(audioItem);
                    }
                }
                if (postingText.length() == 0) {
                    postingText = getString(R.string.listening_to, AppInfo.getLabel(this, defaultNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postingText);
                startActivity(intent);
                consumed = true;
                break;
            }
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's name, source, owner and
     * modes, then sends EXPAND with the four resource array ids, the file name and the
     * save-after-expanding flag. The spinner runs until PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio483741_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio483741/playlist_132";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio483741_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483741_track_files);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483741_track_titles);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483741_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483741_track_types);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Audio483741_playlist.json");
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu
     * listeners, and afterwards only swaps the playlist in. Then it restores the saved scroll
     * position and, when a service and playlist are present, handles a pending autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio483741
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack is used once whether or not it plays. It plays only when the service
            // is stopped, or paused on another list; with the service playing anything, the
            // request is dropped.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending play request nothing more happens; playOnLoad stays false.
                if (!playOnLoad) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, kept apart from the activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedShuffleMode already returns SEQUENTIAL when the key is
     * absent, so the playlist, service and default branches apply only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = getSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same order as getShuffleMode: saved value first, then playlist, then service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored string that is not a constant name; setShuffleMode
            // writes the name() of a constant.
            playlistMode = ShuffleMode.valueOf(pref);
        }
        return playlistMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // The stored string is turned back into the enum constant it was written from by
            // setRepeatMode.
            repeatMode = RepeatMode.valueOf(pref);
        }
        return repeatMode;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from the activity's own preferences, defaulting to the first row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);
                    // We also want to store the player and playlist state.
                    if (playlist != null) {
                        // The playlist's player state and current index are stored next to the
                        // list position.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 11: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.get(itemId);
                        // Only cacheable tracks that are not live streams are downloaded for
                        // playback.
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                            // Each pending intent gets a new request code from IdGenerator, so an
                            // earlier pending intent with the same target is not reused or
                            // overwritten.
                            int requestCode = IdGenerator.next();
                            Playlist queue = playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent(
                                "com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (queue != null) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", queue.id);
                            }
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio483741_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                            }
                            // A pending load intent travels with the play intent, carrying the
                            // playlist file name.
                            Intent loadIntent = Audio483741_PlaylistManager.createLoadIntent(this,
                                    "Audio483741_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                            );
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                    loadPending);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                            );
                            if (pendingPlayIntent != null) {
                                // With the cache service connected the download goes straight to
                                // it; otherwise a DOWNLOAD intent with autoplay on and the pending
                                // play intent starts the service.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(
                                            playlistItem.uri,
                                            false,
                                            true,
                                            pendingPlayIntent
                                    );
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                            playlistItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio483741");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.get(itemId);
                        if (playlistItem != null) {
                            // Same cacheability rule as the download-and-play entry, but without
                            // autoplay.
                            if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.uri, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                            playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 1: {
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. The settings
                    // permission is checked first; once it is granted the storage permission step
                    // follows, carrying the sound type and track index.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, itemId);
                        } else {
                            showWriteSettingsDialog(1, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, itemId);
                        } else {
                            showWriteSettingsDialog(2, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, itemId);
                        } else {
                            showWriteSettingsDialog(3, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 4: {
                    // Shares the formatted label of the chosen track, or shows an error toast when
                    // the playlist or item is missing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(itemId);
                            if (audioItem != null) {
                                String postingText = formatTrackLabel(audioItem);
                                if (postingText.length() == 0) {
                                    postingText = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, defaultNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, postingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.get(itemId);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    consumed = true;
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483741");
                    consumed = true;
                    break;
                }

                // Pause acts only on the service's current track and only when the service plays
                // this playlist; other rows are ignored.
                case 16: { /* pause */
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;
                }
                // Same guard as pause: only the current track of this playlist can be stopped from
                // the menu.
                case 17: { /* stop */
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    consumed = true;
                    break;
                }
                // For the current track the service seeks to 0 and the cached position is reset;
                // for other tracks only the cached position is reset, which needs the cache
                // service. The list is redrawn when either happened.
                case 18: { /* reset position */
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.get(itemId);
                        if (playlistItem != null) {
                            // The file is deleted through the connected cache service, or through
                            // a DELETE intent when none is connected.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                String uri = playlistItem.uri;
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the lookup.
                case 6: { /* track info */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                }
                default:
                    break;
            }
        }
        return consumed || super.onContextItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int whichSong) {
        if (playlist != null) {
            if (playlist.isValidIndex(whichSong)) {
                AudioItem item = playlist.get(whichSong);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, whichSong, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (isCellularDevice()) {
                        menu.add(1, whichSong, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, whichSong, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, whichSong, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, whichSong, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed: an EXPANDED status runs the expansion again and a
        // SAVED status reloads with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio483741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 gives 86400000 ms, the same age onCreate uses.
                long maxAge = 24 * 60 * 60 * 1000; // one day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is written on every pause, so restoreListPosition can bring it back
        // later.
        saveListPosition();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean canWriteSettings() {
        // Before Android M the permission to modify system settings needs no runtime grant, so
        // true is returned.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // Attempt to bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receivers.
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts.
            filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist receiver covers loaded, not loaded, saved, expanded and error results
            // from the playlist manager.
            filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio483741_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        // The title view and seek bar are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before the activity goes, and the blink timer is stopped so it
        // no longer changes the time label.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, and the controls keep their background; the
        // text color still goes to applyToolbarColors, where -1 means the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
    * Interface callbacks
    */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlinkTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetBlinkTimer();
                            // After a stop the title is cleared unless it already reads no_track;
                            // for example a title "T" becomes empty.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlayerUi restarts the progress loop and reloads duration and
                            // title for the new track.
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            resetBlinkTimer();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused the current time blinks, until resetBlinkTimer or a new
                            // state stops it.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list so rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                    SeekBar seekBar = Audio483741.this.seekBar;
                    if (seekBar != null) {
                        // A missing position extra is read as 0.
                        int seekPos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        String strPos = TimeFormatter.format(seekPos);
                        setCurrentTimeText(strPos);
                    }
                } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text that arrives while the
                    // service is stopped is blanked unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals( getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    // Error messages replace the track title; a missing message leaves it as it
                    // is.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private void setTrackTitle(String message) {
        // statusText is updated even without a title view, so the text is still saved and
        // restored.
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private void resetBlinkTimer() {
        // Stops the blinking and leaves the time visible; nothing happens until currentTimeView
        // has been looked up once.
        if (blinkTimer != null) {
            TextView view = currentTimeView;
            if (view != null) {
                blinkTimer.stop();
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible using blinkState;
     * BlinkTimer sets when ticks happen.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView currentTimeView = Audio483741.this.currentTimeView;
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkState) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                 blinkState = !blinkState;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both take the manager's shared playlist, apply the saved modes, sync
         * it to the service and redraw; only LOADED saves it again, since EXPAND already asked for
         * a save. NOT_LOADED falls back to expanding from resources, and an ERROR with
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same list as the current one, false without a service.
                // Since false covers a missing service, the audioService use guarded by sameList
                // below always has a service.
                boolean sameList = true;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl != null && !pl.isSameAs(playlist)) {
                        sameList = false;
                    } else {
                        sameList = true;
                    }
                } else {
                    sameList = false;
                }
                // The saved modes are read before the field is replaced, then applied to the
                // loaded list.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio483741_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio483741.this.playlist = playlist;
                    Audio483741.this.playlist.repeatMode = repeatMode;
                    Audio483741.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio483741.this.playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(Audio483741.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // Rebinding the seek listener and redrawing the controls after the list
                    // changed; a paused service restarts the blinking.
                    refreshPlayerUi(); // Rebind the progress listener and update the view
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sameList rule as the loaded case, worked out before the playlist field is
                // replaced.
                boolean sameList = true;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl != null && !pl.isSameAs(playlist)) {
                        sameList = false;
                    } else {
                        sameList = true;
                    }
                } else {
                    sameList = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio483741_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio483741.this.playlist = playlist;
                    Audio483741.this.playlist.repeatMode = repeatMode;
                    Audio483741.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio483741.this.playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(Audio483741.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the expanded playlist was available.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(int whichSong) {
        // Negative positions are ignored; any other index is played and logged.
        if (whichSong < 0) {
            return;
        }
        playTrack(whichSong);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio483741");
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                /* If service has a playlist with items ... else ... */
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio483741.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    // Adopting the service's object keeps the current index and state that the
                    // service maintains visible to the list.
                    if (Audio483741.this.playlist.isSameAs(playlist)) {
                        Audio483741.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Unlike refreshTrackList, the connection plays autoPlayTrack without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else {
                    if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Play now.
                    String action = audioService.getPlayAction();
                    // The playlist's current index is sent, or 0 when there is no playlist.
                    int whichSong = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(action, null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", whichSong);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio483741");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                    startService(nextIntent);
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
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat ) {
                RepeatMode repeatMode = getRepeatMode();
                // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(
                                repeatMode,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(
                                repeatMode,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(
                                repeatMode,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // selectFile is called before loadAndMerge, so the merge works on the file just
            // selected.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483741_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops any cache request that was waiting.
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // The steps the track-info classes (Audio483741$TrackInfoDownloadListener...) take around filling the fields.

    static void showTrackInfo(Audio483741 audio, AudioItem item, TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio483741 audio) {
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio483741 audio) {
        audio.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio483741 audio) {
        audio.trackInfoScrollY = 0;
    }
}
