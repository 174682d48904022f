/*
 * Shows a fixed playlist and drives playback in AudioService from it. The list is built in
 * onCreate from resource arrays or comes from Audio483723_PlaylistManager as a local broadcast to
 * PlaylistManagerReceiver, which adopts it through syncServicePlaylist and refreshList. onStart
 * binds, onServiceConnected hands the list over, and from then on AudioServiceReceiver,
 * progressRunnable and updatePlaybackUi keep the controls in step while isCurrentPlaylistPlaying
 * holds. Track info runs through managed dialog 3, whose fetch task's listener fills the info
 * fields and opens dialog 2. Set-sound requests pass the WRITE_SETTINGS and storage permission
 * steps, parked in the pending fields between callbacks.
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
 * Playlist screen for one fixed set of tracks. It binds to AudioService for playback, hands
 * downloads to AudioCacheService and keeps its playlist in a JSON file through
 * Audio483723_PlaylistManager. Playback keeps running when this activity goes away. The controls
 * mirror the service only while this playlist is the one loaded there.
 */
public class Audio483723 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener, AudioListRow.OnItemClickListener, AudioListRow.OnItemContextMenuListener {
    private static boolean initialized = true;

    /**
     * Passed to AppUtils.getAppName to build the share text when a track offers nothing to share;
     * this class never changes it from -1.
     */
    int appNameId = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry a set-sound request (1 ringtone, 2
     * notification, 3 alarm) across the asynchronous permission prompts. Every path that finishes
     * or abandons the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart, so a changed preference applies after
     * the screen returns to the foreground.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background colour last reported by onToolbarSwatchReady. It changes only when the palette
     * supplies a colour, that is, when the reported value is not -1, and it is then painted on the
     * music controls.
     */
    private int toolbarColor;
    /**
     * ARGB 0xdfffffff is white at alpha 0xdf, which is 223 of 255, about 87% opaque.
     * applyToolbarColors replaces both colours during onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested stays true from the bind call until onStop, so onStart never binds a second
     * time while the first bind is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting, so turning one off both hides the
     * entry and ignores it if it is chosen anyway. shareInActionBar instead decides where
     * onCreateOptionsMenu puts the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Current phase of the blinking elapsed time. It starts false, so the first tick hides the
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread together with the activity. Results of the background fetch tasks
     * and the fallback and error runnables are posted through it, so all dialog work runs on the
     * UI thread even when a task reports from elsewhere.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Only a fresh
     * start reads it, never a restored instance, and whichever of onServiceConnected or
     * refreshList finds both service and playlist ready consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    private String statusText;
    /**
     * The text shown in track info dialog 2. showTrackInfo and the listener classes write all six
     * together before opening the dialog, onPrepareDialog shows each section only when its field
     * is non-empty, and onSaveInstanceState stores them so a recreated dialog shows the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * The item whose info dialog 3 should fetch, set by the track info menu entry because
     * showDialog passes only an id. It stays non-null while the fetch runs and is cleared when it
     * finishes, fails or is cancelled, so onSaveInstanceState can tell a pending fetch from a
     * finished one.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, a StreamInfoTask, AssetInfoTask or FetchTask. It is held so that
     * cancelling dialog 3 or destroying the activity can cancel it, and it is null whenever
     * nothing runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value gets an empty result instead of a new fetch. The
     * value is saved and restored with the instance state under "LastBad7Html".
     */
    volatile String trackInfoError;
    /**
     * True while dialog 2 (track info) should be showing. Its contents live in the track* fields
     * above, so they survive a configuration change.
     */
    boolean trackInfoReady;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. A fresh result resets it to 0, and
     * after a configuration change it comes back from the saved state and is applied with a posted
     * scrollTo once the dialog is laid out.
     */
    int trackScrollY;
    /**
     * The content view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll offset; it is null until dialog 2 has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. It is not cleared on disconnect, so
     * serviceBound, not this field, tells whether the binding is still live; almost every use
     * checks it for null because the activity also runs before any connection exists.
     */
    private AudioService audioService;
    /**
     * One connection object serves both bindService calls, in onStart and in playTrack, and onStop
     * releases it only while serviceBound is true.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast throws ClassCastException unless the binder is a ServiceBinder whose
            // reference holds an AudioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist hand-over below. updatePlaybackUi shows the
            // idle state until the service holds this playlist.
            updatePlaybackUi();
            // A paused track of this playlist is shown by blinking the elapsed time, the same way
            // the Paused branch of AudioServiceReceiver does it.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                // oldList can belong to another screen. When it has tracks and a different id,
                // neither branch below touches it, and the service keeps that other list until a
                // play action here hands this one over.
                Playlist oldList = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist, so the play button
                // works without first picking a row.
                if (oldList == null || oldList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object. Index, shuffle and repeat changes made here then act on
                    // the list that is actually playing. The adapter is switched as well,
                    // otherwise the rows would show the discarded copy.
                    if (playlist.hasSameId(oldList)) {
                        playlist = oldList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldList);
                    }
                }
                // An explicit track index from the launching intent wins over auto-play of track
                // 0. Both flags are cleared so that a later reconnect does not start playback
                // again.
                if (autoPlayIndex >= 0) {
                    // playTrack hands this playlist to the service unconditionally, so an
                    // auto-play index replaces whatever list the service was holding, even another
                    // screen's.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set when cacheConnection connects. Every use checks it for null and, where a request must
     * still go out, sends it to AudioCacheService as a start intent instead of calling the service
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AdController cacheSession;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The same binder pattern as audioConnection: the service instance is read from the
            // ServiceBinder's reference, and the cast fails for any other binder type.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, and only then is Audio483723_cache.dat
            // merged; keep this order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483723_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheSession belongs to the bound cache service and is dropped together with it.
            cacheSession = null;
        }
    };
    /**
     * This receiver and the two further down, ringtoneReceiver and playlistReceiver, are created
     * and registered in onStart and unregistered and nulled in onStop, so broadcasts reach them
     * only while the activity is started. The null checks in onStart keep a second registration of
     * the same receiver from happening.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Toggles the elapsed time between visible and invisible on every tick while a track of this
     * playlist is paused. stopBlink ends the blinking and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Without the current-time view nothing toggles and the phase stays where it is, so
            // blinking resumes from the same phase once the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up again on every updatePlaybackUi call and set to null in onStop. progressRunnable
     * and the receivers check it for null, because a tick or a broadcast can arrive before the
     * first lookup or after the reset.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle and cleared by playTrack and onStop. A null here also tells
     * updatePlaybackUi to take the title from the service again, so clearing it is how a new
     * track's text replaces older status text such as an error message.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Polls the service once a second while it plays. It stops re-posting itself as soon as
     * isPlaying is false, and updatePlaybackUi starts it again. A position of -1 means the service
     * has no position, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Either check ends the polling chain without re-posting, for example after onDestroy
            // has nulled the service or onStop has nulled the seek bar.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatTime(currentPosition));
            } else {
                // The -1 goes into the bar unchanged; ProgressBar clamps a progress below its
                // minimum, so the bar shows empty while the label reads 0:00.
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // A pause or stop ends the loop after the tick that sees isPlaying false;
            // updatePlaybackUi posts the next first tick when playback resumes.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };
    /**
     * Shared by all instances. isParentReachable asks it whether the "material" parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * The refresh action from the options menu, or null when the menu is not built yet or has no
     * refresh entry. startRefresh expands its action view and stopRefresh collapses it, which is
     * how refresh progress is shown.
     */
    private MenuItem refreshItem;
    /**
     * Saved with the instance state, so a refresh that was running before a configuration change
     * shows its progress again once the new menu exists.
     */
    private boolean progressWhenReady;
    private boolean retainingInstance;
    /**
     * The list the adapter shows. It starts as the resource-built list from onCreate or stays null
     * until the manager answers; PlaylistManagerReceiver replaces it with the loaded or expanded
     * list, and onServiceConnected replaces it with the service's own object when both share an
     * id.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays exist, as reported by Playlist.hasResources. The list
     * then lives in the JSON file: onCreate loads it, onRestart reloads or expands it, onStop
     * saves it, and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It follows playlistExpandable
     * and is saved with the instance state, so a restored instance keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Request to play track 0 once both service and playlist exist. It is cleared whenever it or
     * autoPlayIndex is honoured, so a reconnect or a later list delivery does not start playback a
     * second time.
     */
    private boolean pendingAutoPlay;
    /**
     * The cache reconciliation run, if one exists. onStop cancels and drops it, and its loops
     * check isCancelled for every row, so a cancelled run stops at the next row.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses,
     * with ", " between the parts that are present. For example, title "Song", artist "Band", no
     * album and year "1999" give "Song (Band, 1999)". Without a title only the uri is used. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty for a null item, or for one with neither title nor uri, and the result is
        // then listening_to wrapped around an empty argument.
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists, so a title with no
                // artist, album or year is shared bare, e.g. "Song".
                if (artistPresent || albumPresent || yearPresent) {
                    String details = title + " (";
                    if (artistPresent)
                        details += artist;
                    // A comma goes before the album only after an artist, and before the year
                    // after either earlier part. For example, album "Live" and year "2001" without
                    // an artist give "Song (Live, 2001)".
                    if (albumPresent) {
                        if (artistPresent)
                            details += ", ";
                        details += album;
                    }
                    if (yearPresent) {
                        if (artistPresent || albumPresent)
                            details += ", ";
                        details += year;
                    }
                    title = details + ")";
                }
                // Remote items also get their uri, e.g. "Song (Band)" followed by a space and the
                // uri.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                itemText = title;
            } else {
                // Title is missing
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    itemText = item.uri;
            }
        }
        // The built text is the format argument of listening_to; the string resource supplies the
        // surrounding words.
        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * Runs a set-sound request once WRITE_EXTERNAL_STORAGE is held. If the permission is missing,
     * the request is parked in the pending fields and resumed by onRequestPermissionsResult, which
     * switches on the same codes. Both switches must change together.
     */
    private void setWithStoragePermission(int requestCode, int itemIndex) {
        // The request is parked before the permission check, because the rationale dialog's
        // listeners and onRequestPermissionsResult read it later, after this method has returned.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // The check runs on every request, so a permission revoked in the system settings since
        // the last request is asked for again.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission hasn't already been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale is shown only when the platform asks for it, typically after an
                // earlier denial; a positive answer then issues the same request that the else
                // branch issues directly.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked code serves as the request code, so the grant result
                                // arrives in onRequestPermissionsResult under 1, 2 or 3 and is
                                // matched there.
                                ActivityCompat.requestPermissions(Audio483723.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel requested action
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed, so ask right away
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets nothing
                // and only clears the pending fields below.
                case 1:
                    setMediaSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing fileAgeCheck as
     * MAX_AGE_MILLISECS. The answer arrives asynchronously as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long fileAgeCheck) {
        // Both the action and the manager class are named, so the intent is explicit and reaches
        // only Audio483723_PlaylistManager.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.action.LOAD", null, this, Audio483723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483723_playlist.json");
        // onCreate passes one day, 86400000 ms, or 0 while a track info dialog is shown or
        // pending; onRestart passes one day. How the age is applied to the saved file is decided
        // by the manager.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeCheck);
        startService(intent);
    }

    /**
     * Called when a live-stream metadata fetch ends. The task and item are cleared at once, so a
     * later save of instance state does not record a finished fetch. The dialog work is posted to
     * handler, which was created with the activity on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The platform line separator, "\n" on Android, splits both the dialog title
                    // and the statistics text into lines.
                    String separator = System.getProperty("line.separator");
                    String shouttext;
                    // DownloadResult.empty() is compared by reference. It is the same marker
                    // passed in when the uri equals trackInfoError, and it yields a dialog with
                    // only the item title.
                    if (result != null && result != DownloadResult.empty()) {
                        // When a song title is present, the dialog title is the item title, two
                        // line separators, then the song, e.g. "Station", blank line, "Song".
                        infoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                        // Station status
                        shouttext = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        // Listeners
                        shouttext += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
                        // Every statistics line except the last, bitrate, ends with a separator,
                        // so five lines carry four breaks and no trailing one. Any non-zero online
                        // value above counts as online.
                        shouttext += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
                        shouttext += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
                        shouttext += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Without a result, or with the empty marker, only the item title is
                        // shown, and the statistics section stays hidden because its text is
                        // empty.
                        infoTitle = item.title;
                        shouttext = "";
                    }
                    // The statistics go into the comment field, which onPrepareDialog shows under
                    // the shoutcast heading; the tag listeners always leave this field empty.
                    infoComment = shouttext;
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    infoDescription = item.description;
                    // Artist, album and genre are cleared, so onPrepareDialog hides those sections
                    // for streams.
                    trackScrollY = 0;
                    trackInfoReady = true;
                    // The fields are written before showDialog, because preparing dialog 2 reads
                    // them and shows only the non-empty sections.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The stream listener (Audio483723$TrackInfoDownloadListener) hands its result, or the empty info after a failure,
     * here.
     */
    void showStreamTrackInfo(AudioItem item, TrackInfo2 info) {
        showTrackInfo(item, info);
    }

    /**
     * The listeners clear the finished fetch at once, so onDestroy does not cancel a finished
     * task.
     */
    void stopTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * Once the fields are filled, the dialog opens at the top for the new track.
     */
    void updateTrackInfoViews() {
        trackScrollY = 0;
    }

    /**
     * No item is waiting any more, so a later save does not store the fetch as pending.
     */
    void refreshState() {
        trackInfoItem = null;
    }

    /**
     * setVisible is usually the service's isPlaying. Play and pause always show as a pair, and
     * pause shows only while this playlist is the one playing.
     */
    private void updatePlayPauseVisibility(boolean setVisible) {
        // For example, with the service playing another screen's list and setVisible true, play
        // still shows and pause stays hidden here.
        boolean isPlaylistPlaying = setVisible && isCurrentPlaylistPlaying();
        // Each button is cached after its first lookup; a layout without it leaves that button
        // untouched.
        if (playButton == null)
            playButton = findViewById(com.mivorio.dev805483.app912635.R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaylistPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev805483.app912635.R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaylistPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * True only for a non-null uri that differs from trackInfoError.
     */
    private boolean isNewHtml(String html) {
        // A null trackInfoError makes every non-null uri count as new, since equals(null) is
        // false.
        return html != null && !html.equals(trackInfoError);
    }

    /**
     * True only when the cache service is bound and the named file exists on disk. A null or empty
     * name counts as missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // CacheSyncTask calls this off the main thread for every cached entry, and the exists
        // check reads the file system each time.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The shuffle icon takes the accent colour when shuffle is on and the secondary tint
     * otherwise. SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(com.mivorio.dev805483.app912635.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Any constant other than SHUFFLE gets the plain icon with the secondary tint, so only
            // SHUFFLE stands out in the accent colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev805483.app912635.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev805483.app912635.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's list, then stores it under
     * "PLAYLIST_MODE" as the enum name. Renaming a ShuffleMode constant makes loadSavedShuffleMode
     * throw on a value stored earlier.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Applying SHUFFLE while it is already on, for example from the options menu, shuffles
            // the order again.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist list = null;
        if (audioService != null)
            list = audioService.getPlaylist();
        // The service's list gets the mode too, so playback follows it even when that list is a
        // different object from playlist.
        if (list != null) {
            list.shuffleMode = mode;
            // if the lists are not the same the service list needs to be reshuffled
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !list.hasSameItems(playlist))
                    list.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the main thread and its result is not checked;
                // the mode is already set on the objects above whether or not the write succeeds.
                edit.commit();
            }
        }
        // Menu selections pass null and stay silent, while the indicator button passes a message
        // and shows it as a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain icon in the secondary tint. ONE_TRACK switches to the repeat-one icon,
     * and ALL_TRACKS shows the plain icon in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(com.mivorio.dev805483.app912635.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev805483.app912635.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev805483.app912635.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev805483.app912635.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev805483.app912635.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same scheme as applyShuffleMode: service, playlist, icon, then "REPEAT_MODE" in
     * the app preferences. commit writes synchronously before the toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat reaches the service through setRepeatMode, whereas shuffle reaches it through the
        // shuffleMode field of the service's playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener handles both buttons. Callers switch on the button constant, and anything other
     * than positive cancels the request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        // A back press cancels the dialog and goes to cancelListener, not to the click handler,
        // which is why callers pass both and reset the pending request in each.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * From API 23 on, setting a system sound needs the WRITE_SETTINGS grant, which only the system
     * settings screen can give. The screen is opened with request code 50, and onActivityResult
     * resumes the parked request from the pending fields.
     */
    private void setWithSettingsPermission(int requestCode, int itemIndex) {
        // Parked before the dialog, as in setWithStoragePermission, because the answer arrives
        // only in onActivityResult after the settings screen closes.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri names this app's own package so the settings screen opens on its
                        // entry. It must match the application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        // The settings screen reports no grant through its result;
                        // onActivityResult therefore checks canWriteSettings again instead of
                        // reading the result code.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel requested action
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * A single Toast is reused, so a new message replaces the one showing instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Caches the view on first use; when the layout has no time_total view, the text is dropped.
     */
    private void setTotalTime(String timeFormat) {
        if (totalTimeView == null)
            totalTimeView = findViewById(com.mivorio.dev805483.app912635.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeFormat);
    }

    /**
     * A swatchColor of -1 means there is no palette colour. The accent then comes from the
     * contrast of the toolbar theme's text colour. tintColor is a secondary shade of the toolbar
     * text and the accent, used only for the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor != -1)
            accentColor = swatchColor;
        else {
            // When the theme has no toolbar_theme attribute (0), accentColor keeps its previous
            // value, which on the first call is the translucent white it starts with.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int bodyTextColor = ThemeUtils.getTextColor(this, toolbarThemeResId);
                int contrastingColor = ThemeUtils.getContrastColor(bodyTextColor);
                accentColor = contrastingColor;
            }
        }
        // tintColor starts equal to the accent, so it has a value even when no toolbar theme is
        // found below.
        tintColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, toolbarThemeResId), accentColor);
        // The play and pause buttons, previous and next, the track title and both times take the
        // accent colour; only the shuffle and repeat indicators take the tint.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        playIcon = findViewById(R.id.pause);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentColor);
        titleText = findViewById(R.id.time_current);
        if (titleText != null)
            titleText.setTextColor(accentColor);
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        titleText = findViewById(R.id.time_total);
        if (titleText != null)
            titleText.setTextColor(accentColor);
    }

    /**
     * type must be one of the three RingtoneManager constants, because getSoundTypeName throws
     * IllegalArgumentException for any other value. The checks run in this order: external storage
     * mounted, playlist present, index valid, item not a live stream, and for a ringtone a device
     * with telephony. SetRingtoneService does the actual work with the item, the playlist folder
     * and the type.
     */
    private void setMediaSound(int itemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An index that is not valid leaves item null, so a stale parked index ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    // Live streams are refused for every sound type, with getSoundTypeName naming
                    // the type in the message. The telephony check that follows applies to
                    // ringtones only, so notification and alarm sounds are set on any device.
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(com.mivorio.dev805483.app912635.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The service gets the item, the playlist folder and the type.
                        // SetRingtoneReceiver, registered in onStart, listens for its RINGTONE_SET
                        // and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                // Very unlikely
                Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(com.mivorio.dev805483.app912635.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Below API 23 there is no separate grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can_write = Settings.System.canWrite(this);
        return can_write;
    }

    private void setCurrentTime(String timeFormat) {
        if (currentTimeView == null)
            currentTimeView = findViewById(com.mivorio.dev805483.app912635.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeFormat);
    }

    // Start play at indicated track index
    private void playTrack(int index) {
        // The index is set before the adapter lookup, and the service gets the whole playlist each
        // time, so a row picked here always plays from this playlist. The service is started
        // before it is bound, so it keeps playing after onStop unbinds.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item comes from the adapter, not from the playlist, so nothing plays until
        // refreshList has installed an adapter.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        // Without a service the request ends here, though the playlist's current index has already
        // moved to the chosen row.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX tells the service which entry of the playlist handed over above to play.
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes updatePlaybackUi take the title from the service
            // again.
            trackTitleView = null;
            // On a first start the bind happens here, and the UI refresh then runs in
            // onServiceConnected.
            if (!serviceBound) {
                // bindRequested is set first so that onStart does not issue a second bind while
                // this one is still connecting.
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // When already bound, no connection callback will follow, so the controls are
                // refreshed at once.
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        // Every play path in this class logs this same Audio/Play event, with the class name as
        // label.
        Analytics.logEvent("Audio", "Play", "Audio483723");
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries its action in the group id and the playlist position in the item id,
        // and onContextItemSelected decodes both. Groups 1 to 3 are the sound requests, 4 is share
        // and 6 is track info.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the item exists; a null item still gets the
                // other entries under a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is hidden on devices without telephony, which matches the check
            // in setMediaSound.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483723_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. Only a grant restarts the parked
        // request, which then goes through the storage permission step. A refusal drops it.
        if (requestCode == 50) {
            // We were trying to get write settings permission
            if (canWriteSettings()) {
                // Restart the requested action
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setWithStoragePermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int resId = view.getId();
        // The service gets this playlist before the play intent, so playback starts at this
        // playlist's current index, or at 0 without a playlist. PLAYER_TYPE 0 is the value used at
        // every start in this class.
        if (resId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over even when it is null, and the intent then asks for
                // index 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index is this playlist's cursor, which previous and next below move even
                // when nothing plays, so those taps decide where play starts.
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483723");
            }
        } else if (resId == R.id.pause) {
            // Pause and stop act on whatever list the service holds, even another screen's, unlike
            // previous and next below.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (resId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (resId == R.id.prev) {
            // When another playlist or none is loaded in the service, previous and next only move
            // this playlist's cursor and redraw the rows. Nothing starts playing.
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                // Moving the cursor alone changes which row the play button starts next, and the
                // redraw shows the new position.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                // Very unlikely
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (resId == R.id.next) {
            // isCurrentPlaylistPlaying is true only with a non-null audioService, so the service
            // calls in this branch and in the previous-track one cannot see null.
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                // Very unlikely
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (resId == R.id.indicator_shuffle) {
            // A tap toggles shuffle. Any mode other than SEQUENTIAL turns it off.
            switch (getShuffleMode()) {
                case SEQUENTIAL:
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (resId == R.id.indicator_repeat) {
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu. -1 marks entries
        // without a position, which belong to the base class.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);
        AudioItem audioItem;
        // The group id picks the action and the item id carries the row. For example, group 4 with
        // item id 2 shares row 2, and group 6 with item id 0 opens track info for row 0.
        switch (item.getGroupId()) {
            // Sound entries first need WRITE_SETTINGS and then the storage permission. Each step
            // parks the request in the pending fields.
            case 1:
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        setWithStoragePermission(1, itemIndex);
                    else
                        setWithSettingsPermission(1, itemIndex);
                break;
            case 2:
                if (notificationEnabled)
                    if (canWriteSettings())
                        setWithStoragePermission(2, itemIndex);
                    else
                        setWithSettingsPermission(2, itemIndex);
                break;
            case 3:
                if (alarmEnabled)
                    if (canWriteSettings())
                        setWithStoragePermission(3, itemIndex);
                    else
                        setWithSettingsPermission(3, itemIndex);
                break;
            case 4:
                if (shareEnabled) {
                    // shareIntent stays null on either failure, so only the toast appears and no
                    // activity is started.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Share the track's details
                            String itemText = describeTrack(audioItem);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            // ACTION_SEND with text/plain lets the system offer any app that
                            // accepts plain text.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else
                            // Very unlikely
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        // Very unlikely
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6: {       // 6 = show track info
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The item is passed through trackInfoItem because showDialog takes only
                        // an id; onPrepareDialog reads it when dialog 3 is shown and starts the
                        // fetch there.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // For download and play, the play intent is wrapped in a PendingIntent that is handed
            // to the cache service for AUTOPLAY. Live streams and items that cannot be downloaded
            // are skipped.
            case 11: {      // 11 = download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    // The item must exist, be downloadable and not be a live stream; otherwise the
                    // case ends without a request or a message.
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                        break;
                    // Extras do not count when PendingIntents are matched. The play and reload
                    // PendingIntents therefore each get a fresh request code, so an earlier
                    // pending play of another track is not reused.
                    int requestId = IdGenerator.nextId();
                    Playlist targetPlaylist = playlist;
                    String trackTitle = audioItem.title;
                    // The play intent names AudioService directly, since audioService may be null
                    // at this point.
                    Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    if (targetPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", targetPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483723_PlaylistManager.getKeyPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
                    // The play intent also carries a pending intent that reloads this playlist
                    // from its JSON file, along with the playlist id and the manager prefix.
                    Intent recoveryIntent = Audio483723_PlaylistManager.buildLoadIntent(this, "Audio483723_playlist.json");
                    PendingIntent recoveryPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), recoveryIntent, 0);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", recoveryPendingIntent);
                    // The play intent is wrapped last, after all its extras are in, because the
                    // PendingIntent holds the intent as it is at this call.
                    PendingIntent enqueueIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (enqueueIntent != null) {
                        // With the cache service bound, the request goes straight to it. Otherwise
                        // the same request is sent as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null)
                            audioCacheService.downloadWithOptions(audioItem.uri, false, true, enqueueIntent);
                        else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", enqueueIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio483723");
                    } else
                        // Very unlikely
                        Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 12: {      // 12 = request download
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // online is true for live streams. Only downloadable items that are not
                        // live streams are queued.
                        boolean online = audioItem.type.isLiveStream();
                        if (audioItem.isDownloadable() && !online) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {      // 13 = cancel download
                // Cancelling needs the bound cache service; without it nothing is sent, unlike
                // download and delete, which fall back to start intents.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both entries go through playTrack; whether the row streams or plays from the cache
            // is left to the service.
            case 14:        // 14 = begin streaming
            case 15:        // 15 = play local
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio483723");
                break;
            case 16:        // 16 = pause
                // Pause acts only when the chosen row is the current track of this playlist inside
                // the service. Other rows are ignored.
                if (audioService != null && playlist != null)
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // We've got the currently playing item, so pause it
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                break;
            case 17:        // 17 = stop
                // Stop acts only when the chosen row is the current track of this playlist inside
                // the service. Other rows are ignored.
                if (audioService != null && playlist != null)
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // We've got the currently playing item, so stop it
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                break;
            // Restart seeks the current track back to 0. For any other track it only calls
            // setProgress2 with 0, which needs the cache service. The rows are redrawn only if
            // something changed.
            case 18: {      // 18 = restart
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Go to the beginning of current track
                        audioService.seekTo(0);
                        // The cache service's stored progress for the uri is zeroed as well when
                        // it is bound, so the row's saved position agrees with the seek.
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {      // 19 = clear cache
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Without the bound cache service a DELETE intent carries the uri; with
                        // it, deleteFile acts at once.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            audioCacheService.deleteFile(audioItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when its entry is disabled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All service broadcasts are local, so the receivers registered in onStart use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483723_activity_title);

        // The stub must be replaced before the buttons below are looked up, because they live in
        // music_controls.
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            // Replace the stub with real controls
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it a new one, so
            // onToolbarSwatchReady's lookup of music_controls finds it only if that layout's root
            // carries the id.
            controlStub.setInflatedId(View.NO_ID);
            View realControls = controlStub.inflate();
            if (realControls == null)
                controlStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id.
        ImageButton target = findViewById(R.id.prev);
        if (target != null)
            target.setOnClickListener(this);
        target = findViewById(R.id.next);
        if (target != null)
            target.setOnClickListener(this);

        target = findViewById(R.id.indicator_shuffle);
        if (target != null)
            target.setOnClickListener(this);
        target = findViewById(R.id.indicator_repeat);
        if (target != null)
            target.setOnClickListener(this);

        // The layout must contain R.id.recycler. The result is used without a null check here and
        // in many methods below.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the saved state carries a pending item, so the playlist load below skips its
        // age limit.
        boolean currentlyGettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored as it was, so a stream that isNewHtml matched before a rotation still gets
            // the empty result after it.
            trackInfoError = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track-info fetch was running when the state was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                currentlyGettingTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoComment = savedInstanceState.getString("TrackInfoComment");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is used when no offset was saved, for example when the dialog was closed at the
            // time.
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved text at once keeps the previous title visible until the service
            // reconnects and updatePlaybackUi runs.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The intent is read only on a fresh start; a recreated activity gets the same intent
        // back, and reading it again would repeat the auto-play.
        if (startingIntent != null && savedInstanceState == null) {
            // "AutoPlayTrack" picks a track to start once both the service and the playlist are
            // ready. -1 means none.
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // The track-0 request starts off for every instance, so only autoPlayIndex from the
        // launching intent can start playback on creation.
        pendingAutoPlay = false;

        // Set up the playlist
        if (!Audio483723_PlaylistManager.isLoading(this)) {
            // When hasResources is true, the list comes from the saved JSON file and a refresh
            // action is offered. Otherwise the list is built here from the resource arrays.
            playlistExpandable = Playlist.hasResources(this, com.mivorio.dev805483.app912635.R.array.Audio483723_track_types, com.mivorio.dev805483.app912635.R.array.Audio483723_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog is shown or pending, an age of 0 is passed instead of
                // one day.
                loadPlaylist(!trackInfoReady && !currentlyGettingTrackInfo ? 86400000 : 0);       // 1 day (24 * 3600 * 1000 ms)
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id must equal the one in expandPlaylist. Every hasSameId check against the
                // service's list depends on it.
                builder.id = "Audio483723/playlist_126";
                builder = builder.addTracks(this, com.mivorio.dev805483.app912635.R.array.Audio483723_track_files, com.mivorio.dev805483.app912635.R.array.Audio483723_track_titles, com.mivorio.dev805483.app912635.R.array.Audio483723_track_descriptions, com.mivorio.dev805483.app912635.R.array.Audio483723_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The saved shuffle and repeat modes seed the list, so a fresh build starts with
                // the user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // refreshList installs the adapter now. audioService is still null during
                // onCreate, so its auto-play part returns early and waits for onServiceConnected.
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Playlist manager is already active
            if (savedInstanceState == null) {
                // This branch runs when the manager is already loading. A restored instance keeps
                // its saved flags, while a fresh one recomputes them.
                playlistExpandable = Playlist.hasResources(this, com.mivorio.dev805483.app912635.R.array.Audio483723_track_types, com.mivorio.dev805483.app912635.R.array.Audio483723_track_files);
                // While the manager is already loading, its result reaches PlaylistManagerReceiver
                // once onStart has registered it.
                needRefreshAction = playlistExpandable;
            }
            // Start progress indicator if we need to
            if (Audio483723_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display a banner ad in the view
        AdManager.showBanner(this, (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means there is no palette colour yet. onToolbarSwatchReady calls this again with one.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress shown while the info is fetched.
     * Both are discarded with removeDialog, so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: {       // 2 = show track info
                // trackInfoView is replaced every time the dialog is created, so onPrepareDialog
                // always fills the current dialog's view.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev805483.app912635.R.layout.audio_track_info, null);
                // The third section of this screen's dialog holds the genre.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stores
                                // false and onCreate no longer treats the dialog as showing.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {       // 3 = fetching track info
                // Only the message and the indeterminate spinner are set here; the fetch itself
                // starts each time the dialog is prepared.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev805483.app912635.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The dialog is removed rather than dismissed, so the next request creates
                        // a fresh one and prepares it again.
                        if (trackInfoTask != null) {
                            // With no task held, cancelling only dismisses the dialog, and it is
                            // not removed here.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // Clear the track we're waiting on
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInActionBar the share item is forced into the bar with its icon. Otherwise it
        // is removed.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev805483.app912635.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists. A refresh started before the menu
        // existed set progressWhenReady, and the progress starts here once the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Display a banner ad in the view
        AdManager.showBanner(this, (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled, but the service is left running. audioService is nulled so that
        // progressRunnable, which checks for null, stops touching it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clear the track we're waiting on
        trackInfoItem = null;

        // Leave service running
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen always answers goto_current_track with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because refreshList restores it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio483723");
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle entries do not set handled, so super.onOptionsItemSelected also sees
            // them; they also act without a playlist, unlike the repeat entries.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                String text = "";
                // The share text comes from the service when it has a track, skipping the no_track
                // placeholder and appending the uri for remote items. Failing that, it comes from
                // this playlist's current item, and failing both, from the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    }
                    // The uri is added for remote items even when the now-playing text was empty
                    // or the placeholder, so the share text can be the uri alone.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeTrack(audioItem);
                }
                // If the song has no details share the station details
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                // The stop entry counts as handled with or without a service.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Save list position for Activity load
        super.onPause();
        // The scroll position is saved on every pause and read back by restoreListPosition in
        // refreshList.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {       // 2 = show track info
                // Each section shows only when its text is non-empty. Heading, divider and text
                // are switched together.
                if (trackInfoReady && trackInfoView != null) {
                    // A missing or empty title shows track_has_no_title rather than a blank line.
                    TextView titleText = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.title_text);
                    if (titleText != null)
                        titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(com.mivorio.dev805483.app912635.R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.artist_heading);
                    View line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.album_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.album_line);
                    textView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // The year_* views hold the genre on this screen, in line with the heading
                    // text set in onCreateDialog.
                    heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.year_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.year_line);
                    textView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.year_text);
                    if (infoGenre != null && infoGenre.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoGenre);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // This section shows infoComment, which holds stream statistics from
                    // showTrackInfo and is empty for tag results.
                    heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoComment);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.description_heading);
                    line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.description_line);
                    textView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the dialog is not laid out yet when it
                            // is prepared.
                            final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.scrollview);
                            // Only the description section restores a scroll offset; without a
                            // description the dialog opens at its top.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // This runs each time dialog 3 is shown. Every completion path calls removeDialog(3),
            // so the next showDialog(3) recreates the dialog and starts a new fetch. Live streams
            // get station metadata, while assets and other items get tag info.
            case 3: {       // 3 = fetching track info
                // Launch async task
                final AudioItem item = trackInfoItem;
                // The item is kept in a final local so that the listeners and the fallback
                // runnable still have it after trackInfoItem has been cleared.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream equal to trackInfoError gets the empty result straight away
                        // instead of a new fetch.
                        if (isNewHtml(item.uri)) {
                            // Start new fetch
                            trackInfoItem = item;
                            // The fetch is kept in trackInfoTask so that cancelling dialog 3 or
                            // destroying the activity can cancel it.
                            StreamInfoTask task = new StreamInfoTask(new Audio483723$TrackInfoDownloadListener(this, item));
                            // The task is stored before execute, so a cancel arriving at any point
                            // after this finds it.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, DownloadResult.empty());
                        break;
                    }
                    trackInfoItem = item;
                    // Tag results come back through this listener, which fills the fields and
                    // shows the dialog.
                    TrackInfoListener listener = new Audio483723$TrackInfoLoadedListener(this, item);
                    // The asset is opened here and only its descriptor goes to the task. A missing
                    // asset throws IOException, which shows the item without its tags.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            // playlist is used without a check. Dialog 3 is reached only from
                            // track info, which requires a playlist.
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets may live in the playlist's folder
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            // For example, folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3", while an empty or null folder uses the uri alone.
                            // openFd also fails with an IOException for an asset stored
                            // compressed, which takes the same fallback.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            // Clear the track we're waiting on
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio483723$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                        break;
                    }
                    // Items that are neither live streams nor assets are read from their uri by
                    // FetchTask.
                    FetchTask task = new FetchTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else if (handler != null)
                    // With no item to look up, dialog 3 is removed and no info can be had.
                    handler.post(new Audio483723$TrackInfoErrorRunnable(this));
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemResId;
                // The check marks are set on every prepare, so modes changed through the indicator
                // buttons show the next time the menu opens.
                switch (getRepeatMode()) {
                    case OFF:
                        menuItemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemResId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuItemResId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes match the ones passed to requestPermissions in setWithStoragePermission. An
        // empty result, as on an interrupted request, or a denial drops the request. The pending
        // fields are reset in every case.
        switch (requestCode) {
            case 1:
                // The row comes from pendingItemIndex, because the request code alone carries no
                // index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setMediaSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an EXPANDED status triggers a new expansion and a
        // SAVED status a reload with the one-day age limit. Only expandable playlists do either.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // Statuses other than EXPANDED and SAVED leave the current list as it is.
            PlaylistStatus status = Audio483723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);     // 1 day ( 24 hours * 3600 seconds * 1000 milliseconds)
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
        // Set during a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while its fetch runs. onCreate treats its presence as a fetch in
        // progress.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // Saved even when null; getString then restores null, and every stream uri counts as new.
        outState.putString("LastBad7Html", trackInfoError);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        // The scroll offset is read only while the dialog is open.
        if (trackInfoReady && trackInfoView != null) {
            ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                // With the dialog closed the key is absent, and onCreate falls back to 0.
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoComment", infoComment);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // This binds without starting the service. playTrack starts it before anything plays.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action only labels the bind intent; it is not sent through startService
            // here.
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, but a service that is only bound
            // stops when its last client unbinds, which is why playTrack also starts it.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered at most once per start and dropped again in
        // onStop.
        if (audioReceiver == null) {
            // The filter lists the five AudioService actions that AudioServiceReceiver branches
            // on.
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            localFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, localFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
        }
        if (playlistReceiver == null) {
            // All manager results arrive here as local broadcasts; the list itself is read from
            // the manager's static slot, not from the intent.
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, localFilter);
        }
        // The controls are refreshed now even if the binding is still connecting;
        // onServiceConnected refreshes them again once it completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist if it's expandable and not already being saved
        if (playlistExpandable && !Audio483723_PlaylistManager.isSaving(this))
            savePlaylist();
        // A running cache sync is cancelled so that it stops calling the cache service for a
        // stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only an established binding is released. bindRequested is cleared so that the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // stopRefresh also clears progressWhenReady, so a restart without a new expansion shows no
        // progress.
        stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means the palette gave no background colour, so the music controls keep their layout
        // colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The cast needs the view found under this id to be a LinearLayout.
            LinearLayout musicControls = findViewById(com.mivorio.dev805483.app912635.R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // The body text colour is passed as the swatch, so it becomes accentColor unless it is -1.
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev805483.app912635.R.layout.audio_main);
    }

    /**
     * Returns "audio_event", that is "Audio" lower-cased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names. Any other type throws.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * Also stores the text in statusText, which is saved with the instance state and compared
     * against the no_track placeholder elsewhere.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(com.mivorio.dev805483.app912635.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and to save it
     * afterwards (SAVE_AFTER_EXPANDING). The playlist object reaches the manager through
     * setCurrentPlaylist. The intent carries only resource ids and the file name.
     */
    private void expandPlaylist() {
        // The intent is built on the application context, so it holds no reference to this
        // activity.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483723_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio483723/playlist_126";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Unlike onCreate, no tracks are added here; the resource array ids go in the intent for
        // the manager to use.
        Playlist newPlayList = builder.build();
        Audio483723_PlaylistManager.setCurrentPlaylist(newPlayList);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev805483.app912635.R.array.Audio483723_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev805483.app912635.R.array.Audio483723_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev805483.app912635.R.array.Audio483723_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev805483.app912635.R.array.Audio483723_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483723_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefresh();
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll position. Auto-play waits until both playlist and service exist, and the explicit
     * index wins. It starts only when the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter gets this activity as its item click and context-menu listener, plus this
        // screen's row layout.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483723));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist == null || audioService == null)
            return;
        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(autoPlayIndex);
            // Reset even when the service was busy, so a refused auto-play is not retried later.
            autoPlayIndex = -1;
        } else if (pendingAutoPlay) {
            boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
            // For example, a service paused on this same playlist is left paused, while one paused
            // on another screen's list switches to this one.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                playTrack(0);
        } else
            return;
        // Reached only after one of the two requests was handled, since the method has returned
        // otherwise.
        pendingAutoPlay = false;
    }

    /**
     * App-wide preferences for the shuffle and repeat modes. They are separate from
     * getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved mode first, then the playlist's, then the service's, else off
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks run only when no preferences object is available.
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // As with repeat, the stored SEQUENTIAL default means the fallbacks run only without a
        // preferences object.
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        // valueOf throws IllegalArgumentException for a stored name that matches no RepeatMode
        // constant.
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        // Get the mode stored in the shared preferences
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Restore past list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences is private to this activity and named after its class, so the scroll
        // position is not shared with other screens; 0 is used when nothing was saved.
        if (prefs != null) {
            // Load list position
            int currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentPosition);
        }
    }

    // Save list position for Activity load
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored, so a top row that is only partly visible
            // is not the one restored.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example for an empty list, is stored as 0.
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the position is on disk before the refresh action
                    // or a pause moves on.
                    edit.commit();
                }
            }
        }
    }

    /**
     * A device without a TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE
     * turns it off.
     */
    private boolean hasPhoneService() {
        boolean phoneEnabled = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            phoneEnabled = false;
        return phoneEnabled;
    }

    /**
     * True when the service is bound and its playlist has this playlist's id, whatever the
     * playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null ? playlist.hasSameId(audioService.getPlaylist()) : false;
    }

    private static boolean isStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports a
        // different state and counts as not mounted.
        boolean mounted = false;
        // Check to see if external storage is writable
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            mounted = true;
        return mounted;
    }

    /**
     * Before the menu exists there is no refresh item. progressWhenReady then asks
     * onCreateOptionsMenu to start the progress once the item exists.
     */
    private void startRefresh() {
        boolean progressRequested = refreshItem != null;
        if (progressRequested)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        progressWhenReady = !progressRequested;
    }

    private void stopRefresh() {
        // Collapsing the item and clearing the flag together means neither the current menu nor a
        // later one shows progress.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Mirrors the service only while it holds this playlist. Otherwise the controls are disabled
     * and reset to 0:00 and the no_track title. The seek bar's maximum is the duration, in the
     * same units as getPosition and formatTime.
     */
    private void updatePlaybackUi() {
        // The bar is looked up on every call, which undoes the reset in onStop.
        seekBar = findViewById(com.mivorio.dev805483.app912635.R.id.seekbar);
        if (seekBar != null)
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // A -1 from getDuration reaches setMax as well, and ProgressBar raises a
                    // maximum below its minimum to the minimum.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service when the view was reset, nothing was
                    // shown yet, or the placeholder is showing. Any other text, such as an error
                    // message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getPosition();
                    String timeFormat;
                    // A position of -1 from the service shows as an empty bar and 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeFormat = TimeFormatter.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeFormat = "0:00";
                    }
                    setCurrentTime(timeFormat);
                    // The total time falls back to 0:00 when getDuration returns -1.
                    timeFormat = "0:00";
                    max = audioService.getDuration();
                    if (max != -1)
                        timeFormat = TimeFormatter.formatTime(max);
                    setTotalTime(timeFormat);
                    // Each call made while playing posts another progress tick.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                    seekBar.setProgress(0);
                // A listener is set on every refresh. Only user drags seek, and only while this
                // playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null)
                            return;
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        // The time label follows the drag in every case.
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // A disabled bar and the placeholder title mark this playlist as not loaded in the
                // service, and the rows are redrawn against the service state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    /**
     * The playlist reaches the manager statically, and the intent names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.action.SAVE", null, this, Audio483723_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483723_playlist.json");
        // The playlist to save is handed over statically
        Audio483723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink() {
        // Both the timer and the view must exist; otherwise the text keeps whatever visibility the
        // last tick left.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Keeps the service's playlist in step with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.isDebugEnabled();
                // When the service's list differs from the one this activity held, the current
                // track is located again in the new list. The stored index is tried first if it
                // still points at the playing track, then the item, then the uri. A list with
                // another id returns early, and the service keeps its own list.
                if (!oldList.matches(playlist)) {
                    if (!oldList.hasSameId(newPlaylist))
                        return;
                    int currentIndex = oldList.getCurrentIndex();
                    // For example, if index 3 of the old list still holds the playing item, 3 is
                    // kept; otherwise the item is searched for in the new list, and then its uri.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(oldList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // If there's no exact match look for an item with the same URI
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index that was not found (-1) leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state before it replaces the old
                // one.
                newPlaylist.state = audioService.getState();
            }
            // Without a service list the new list is handed over directly, with no index or state
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on storage and with what the service
     * plays. activity must be set before execute, because doInBackground dereferences it. The
     * result tells onPostExecute whether any row changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio483723 activity;

        @Override
        protected final Object doInBackground(Object[] varArgs) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to reconcile, and the run
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean externalCache = StorageUtils.isStorageReady();
                boolean canDownload = StorageUtils.canDownload();
                if (activity.audioService != null) {
                    // Taken once per run, so a track change in the service during the loop is seen
                    // only by the next run.
                    boolean playlistPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // service's item.
                    AudioItem itemPlaying = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked for every row, so the cancel in onStop ends the loop
                    // at the next row.
                    int lastIndex = activity.playlist.size();
                    // Sync playlist tracks with service tracks
                    for (int itemIndex = 0; itemIndex < lastIndex && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String audioURL = item.uri;
                            boolean trackPlaying = item.isSameTrack(itemPlaying);
                            if (activity.audioCacheService.isInCache(audioURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioURL);
                                // A retained entry whose file is gone, or whose storage is not
                                // ready, loses the flag. A downloaded entry becomes retained if
                                // its file exists and otherwise goes back to NONE.
                                if (cacheItem.retained) {
                                    if (!(externalCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setRetained(audioURL, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setRetained(audioURL, true);
                                    else
                                        activity.audioCacheService.setStatus(audioURL, CacheItem.CacheState.NONE);
                                    // The run counts as changed even when the flag ends as it was,
                                    // for example a DOWNLOADED entry whose file exists.
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed.
                                // PLAYING or STREAMING entries for tracks that are not the current
                                // track of this playlist are set to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !trackPlaying)) {
                                    activity.audioCacheService.setStatus(audioURL, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistPlaying && trackPlaying) {
                                CacheItem.CacheState newState;
                                // The playing track's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. In any other state
                                // it is left alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    // A track the service neither plays nor has paused is skipped
                                    // without a status write.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                // The playing track's status is written and counted as a change on
                                // every run, so the rows are redrawn whenever this playlist plays
                                // or is paused.
                                activity.audioCacheService.setStatus(audioURL, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the retained flag and the DOWNLOADED state are
                    // reconciled; playback states are left as they are.
                    int lastIndex = activity.playlist.size();
                    // Without a service sync tracks with local status only
                    for (int itemIndex = 0; itemIndex < lastIndex && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String audioURL = item.uri;
                            if (activity.audioCacheService.isInCache(audioURL)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioURL);
                                if (cacheItem.retained) {
                                    // A retained entry whose file is present needs no change and
                                    // does not mark the run as changed.
                                    if (externalCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setRetained(audioURL, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (externalCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setRetained(audioURL, true);
                                    else
                                        activity.audioCacheService.setStatus(audioURL, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean needsUpdate = (Boolean) obj;
            // Runs on the main thread. A cancelled run or a run without changes leaves the rows as
            // they are.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives local broadcasts from AudioService. Broadcasts that arrive while another playlist
     * is loaded are ignored, because the controls show only this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String intentAction = intent.getAction();
            // Ignore broadcasts while a song from another playlist is playing
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    case Stopped:
                        // The seek bar is looked up here if it is not cached yet, so the reset to
                        // 0 also applies before the first updatePlaybackUi.
                        if (seekBar == null)
                            seekBar = findViewById(com.mivorio.dev805483.app912635.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlink();
                        // On stop the title is blanked unless the no_track placeholder is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // new track loads.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi resets the maximum, title and times and posts a
                        // progress tick, then the buttons are set to the playing look.
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        break;
                    // A paused track is shown by blinking the elapsed time until the next state
                    // change calls stopBlink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the list reflects the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // 0 when the extra is missing, which resets the bar and the time label.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Text that arrives after a stop is blanked
                // unless the placeholder is already showing.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                // For example, empty text becomes the placeholder, while a real title that arrives
                // after a stop becomes blank.
                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // The error text replaces the title and, through statusText, stops
                // updatePlaybackUi from overwriting it until the placeholder returns or the title
                // view is reset.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's static playlist
     * and keep the repeat and shuffle modes chosen on this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list. A service without a list counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are taken before playlist is replaced, so a fallback to the playlist's
                // own mode reads the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio483723_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the new list to the service; the
                    // samePlaylist step below repeats that for a service that held the old list or
                    // none.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back at once. An expanded list is saved by the
                    // manager (SAVE_AFTER_EXPANDING).
                    savePlaylist();
                    if (samePlaylist) {
                        // samePlaylist is true only with a service, so audioService is non-null
                        // here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are refreshed after the hand-over so they reflect the adopted
                    // list.
                    updatePlaybackUi();
                    // Resume showing indicator if paused
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkTimer != null)
                            blinkTimer.start();
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When no saved list was loaded, the playlist is expanded afresh.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The same comparison as for PLAYLIST_LOADED, taken before the replacement.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio483723_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops even when the manager delivered no playlist.
                stopRefresh();
            } else if ("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev805483.app912635.Audio483723.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                if (status != null) {
                    // Stop any animation
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only ERROR_EXPANDING ends the refresh progress; other error statuses
                        // leave it running.
                        case ERROR_EXPANDING:
                            stopRefresh();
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
        public void onReceive(Context arg0, Intent intent) {
        }
    }
}
