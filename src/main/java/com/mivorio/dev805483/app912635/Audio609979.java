/*
 * Screen that lists one playlist of audio tracks and drives a bound playback service through play,
 * pause, stop, previous and next intents, while keeping a seek bar, two time labels and a title in
 * step with it. The playlist is either built directly from resource arrays or loaded, expanded and
 * saved by a separate playlist manager service, which reports back through local broadcasts; the
 * playback service reports state, position, title and errors the same way. onStart binds the
 * service and registers the receivers, and onStop undoes both, so the controls are only updated
 * between those two calls. Each row's context menu starts track-info lookups through managed
 * dialogs 3 and 2, set-as-sound flows gated by the write-settings and storage permissions, and
 * cache downloads. Shuffle and repeat modes are stored in shared preferences and override the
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
 * Serves as the click listener for every control-bar button and, through the adapter interfaces,
 * receives row taps in onItemClick and row context menus in onCreateTrackMenu.
 */
public class Audio609979
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener, PlaylistAdapter2.ActionCallbackOne, PlaylistAdapter2.ActionCallbackTwo {
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's local broadcasts. Every action is ignored unless the service
     * is playing this screen's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Each branch handles one action from the filter registered in onStart; an action in
            // that filter with no branch here is ignored.
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant. valueOf
                // throws for null or for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // The title is taken from the service as soon as preparation starts,
                            // so the track is named before any audio plays.
                            setTrackTitle(audioService.trackTitle());
                        }
                        // While preparing, the pause button already shows and the clock restarts
                        // at 0:00, before the service reports a position.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlaybackUi rereads title, duration and position from the service and
                    // restarts the once-a-second progress loop while audio plays.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused only starts the blink; the time label keeps the last position it
                    // showed.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is cleared on stop, but the "no track" placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Row icons depend on playback state, so the whole list is redrawn after every
                // state change. This assumes the recycler view exists, which onCreate requires.
                RecyclerView r = Audio609979.this.recyclerView;
                RecyclerView.Adapter adapter = r.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the "no track" placeholder rather than a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, a new non-empty text is blanked unless the title currently
                    // shows the placeholder. This matches the Stopped case above.
                    if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // A broadcast with no message leaves the current title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Dark swatch color last given to onToolbarSwatchReady, used as the control bar's background.
     */
    private int           toolbarColor;

    /**
     * -1 in both fields means no ringtone, notification or alarm request is waiting for a
     * permission. Both fields are always set and cleared together.
     */
    private int pendingRequestCode    = -1;
    private int pendingItemIndex      = -1;

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the playback service is doing. owner must be set before execute, and the task reads the
     * owner's fields from the worker thread.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio609979 owner;

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task must not touch the list. onStop cancels it and drops the reference.
            if (isCancelled()) {
                return;
            }
            // The Boolean unboxes without risk because doInBackground always returns a primitive
            // result boxed as true or false.
            if (changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Without both a playlist and a bound cache service the pass changes nothing and
            // returns false, so no redraw follows.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Cached files are checked only on wifi. Off wifi, fileExists is always false
                // below, so retained items lose their retained mark and DOWNLOADED items fall back
                // to NONE.
                boolean onWifi = StorageUtils.isWifi();
                // onWifi gates the file checks, and onMobile gates only the step that sends QUEUED
                // entries to download.
                boolean onMobile = StorageUtils.isCellular();
                if (owner.audioService != null) {
                    boolean playingCurrent = owner.playlist.isSamePlaylist(owner.audioService.currentPlaylist());
                    // When another playlist is playing, the current item is a placeholder. Every
                    // later use of isCurrent is also guarded by playingCurrent.
                    AudioItem currentItem = playingCurrent
                            ? owner.audioService.currentItem()
                            : AudioItem.none();
                    // The size is taken once before the loop, and items are fetched by index on
                    // each step.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        // Checking for cancellation on every item lets onStop end the pass early;
                        // cache changes already made stay in place.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Each row is compared with the service's item, or with the
                            // placeholder when another playlist plays, so no row matches in that
                            // case.
                            boolean isCurrent = item.matches(currentItem);
                            if (owner.audioCacheService.isInCache(uri)) {
                                // getCacheItem is called only after isInCache confirms the URI,
                                // and its result is used without a null check.
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A retained entry whose file cannot be confirmed stops being
                                // retained. A retained entry that is confirmed stays as it is.
                                if (cacheItem.retained) {
                                    boolean fileExists = onWifi && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry becomes retained when its file is
                                    // confirmed, or is reset to NONE when it is not. Either way
                                    // the list must be redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = onWifi && owner.cachedFileExists(cacheItem.fileName);
                                        if (fileExists) {
                                            owner.audioCacheService.setRetained(uri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On mobile data, queued entries are sent to download, but only
                                // for downloadable, non-live items.
                                if (onMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING
                                        ) {
                                    // A PLAYING or STREAMING mark on any item the service is not
                                    // currently playing is stale and becomes STOPPED.
                                    if (!playingCurrent || !isCurrent) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is written even when it has no cache
                            // entry. This lets the row show streaming, playing or paused.
                            if (playingCurrent && isCurrent) {
                                // For the current row the live service state is written last,
                                // after the cache checks. For example, a service that is streaming
                                // it gives STREAMING, one that is playing it otherwise gives
                                // PLAYING, and a paused one gives PAUSED.
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    state = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        // When the service is neither playing nor paused, the
                                        // current item's status is left as the checks above set
                                        // it.
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the file and retained reconciliation
                    // runs. No playback marks are changed.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // Same retained and DOWNLOADED reconciliation as the branch above. The
                            // continue statements skip the changed flag for a retained entry whose
                            // file is confirmed and for entries in any state other than
                            // DOWNLOADED.
                            if (cacheItem.retained) {
                                boolean fileExists = onWifi && owner.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                owner.audioCacheService.setRetained(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = onWifi && owner.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    owner.audioCacheService.setRetained(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService s = owner.audioCacheService;
                }
            }
            // true makes onPostExecute redraw the list on the UI thread.
            return changed;
        }
    }

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onCreate; onStart and onStop use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Dialog id for the track-info progress dialog. The track-info dialog itself uses id 2. These
     * ids live apart from the permission request codes, even where the numbers are equal
     * (ALARM_REQUEST_CODE is also 3).
     */
    private static final int     TASK_DIALOG = 3;

    /**
     * Activity result code for the system write-settings screen. It must differ from the
     * permission request codes 1 to 3, which travel through onRequestPermissionsResult instead.
     */
    private static final int     WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Set by onServiceConnected and cleared only in onDestroy. Code throughout this class tests
     * this reference for null rather than testing serviceBound.
     */
    private AudioService   audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; playTrack
     * binds again when it is false.
     */
    private boolean        serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart and playTrack do not bind a second time
     * before onServiceConnected runs. onStop clears it after unbinding.
     */
    private boolean        bindPending = false;

    /**
     * While this is null, the download, download-and-play and delete actions send intents to
     * AudioCacheService instead of calling it, and the cache sync pass, cancel-download and the
     * progress reset in restart do nothing.
     */
    private AudioCacheService      audioCacheService;
    private boolean cacheBound;

    private AdController  adController;

    /**
     * May be replaced by the manager's loaded or expanded playlist, or by the service's playlist
     * in onServiceConnected when both are the same playlist, so no code should keep an earlier
     * reference to it.
     */
    private Playlist      playlist;

    /**
     * When set, track 0 is played once the service and the playlist are both available. Whichever
     * of onServiceConnected and refreshList gets there first clears it.
     */
    private boolean       playFirstPending;

    /**
     * Reread from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager   layoutManager;

    private ImageButton   playButton;
    private ImageButton   pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Compared with the no_track string in several places to tell the placeholder from a real
     * title or an error message.
     */
    private String        statusText;

    private Toast         toast           = null;

    /**
     * Both keep these starting values until applyTheme runs at the end of onCreate. The accent
     * colors the transport controls and time labels, and the secondary color the shuffle and
     * repeat indicators when they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Follows playlistExpandable for the options menu: when false, onCreateOptionsMenu removes the
     * refresh item and refreshItem stays null.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.loadFromResources. When true, the playlist goes through the manager
     * service (load, expansion when nothing can be loaded, save on stop); when false, onCreate
     * builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * These flags are not changed anywhere in this class, so each context menu option is offered;
     * the ringtone option also needs telephony.
     */
    private boolean showRingtoneOption    = true;
    private boolean showNotificationOption= true;
    private boolean showAlarmOption       = true;
    private boolean showShareOption       = true;
    private boolean showShareMenu         = true;

    private static boolean firstRun = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Changed only by the blink ticks; resetBlink makes the label visible but leaves this flag as
     * it is.
     */
    private boolean blinkState      = false;
    /**
     * Each tick toggles the current-time label, which makes it blink while paused. The flag flips
     * only when the label exists, so the first visible tick always hides it.
     */
    private BlinkTimer blinkTimer  = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkState
                                        ? View.VISIBLE
                                        : View.INVISIBLE
                        );
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar once a second while the service is playing. The loop stops by itself when
     * playback stops, and refreshPlaybackUi starts it again.
     */
    private Runnable      progressRunnable = new Runnable() {
        @Override
        public void run() {
            // When either reference is missing the loop ends without reposting; refreshPlaybackUi
            // starts it again.
            if (audioService == null || seekBar == null) {
                return;
            }
            // The position is polled from the service here, independently of the POSITION_CHANGED
            // broadcasts.
            int position = audioService.currentPosition();
            // -1 means the service has no position. The label shows 0:00, and the seek bar's own
            // range clamps the -1 progress to 0.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Reposted on the seek bar rather than the handler, so it runs only while that
                // view is attached.
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Content view of dialog 2, inflated in onCreateDialog and replaced each time that dialog is
     * rebuilt. onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of dialog 2's content. It is saved and restored with the instance state,
     * applied after layout in onPrepareDialog, and set to 0 for each new lookup result.
     */
    int trackInfoScrollY;
    /**
     * Texts of the sections of dialog 2. The lookup callbacks write all of them before
     * showDialog(2), they survive recreation through the instance state, and a null or empty value
     * hides its section.
     */
    String      trackInfoTitle;
    String      trackInfoAlbum;
    String      trackInfoArtist;
    String      trackInfoYear;
    String      trackInfoShoutcast;
    String      trackInfoDescription;
    /**
     * Item whose info is being looked up. It must be set before showDialog(TASK_DIALOG), because
     * onPrepareDialog starts the lookup from it, and it is cleared when a result arrives or the
     * lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, or null. onDestroy and cancelling dialog 3 cancel it; showTrackInfo and
     * the asset failure path clear it.
     */
    TrackInfoTask               infoTask;
    /**
     * Holds the URI of the last live stream whose metadata fetch returned null. It is written from
     * the task callback, and showing info for that same URI again skips the network fetch.
     */
    volatile String            lastBadHtml;

    /**
     * True from just before showDialog(2) until that dialog's button or cancel. onPrepareDialog
     * fills dialog 2 only while it is set, and it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;

    private boolean playlistIsExpanding;

    private boolean retainingConfig;

    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh start. -1 means none, and it
     * is reset to -1 once acted on.
     */
    private int autoPlayIndex = -1;

    int appNameResId = -1;

    /**
     * Refresh menu item, kept only when needRefresh is set. It is null before the menu exists,
     * which is the case startRefresh checks to defer the indicator.
     */
    private MenuItem refreshItem;
    /**
     * Saved and restored with the instance state, so a refresh started before recreation shows
     * again in the new menu.
     */
    private boolean startProgressWhenReady;

    /**
     * Hands the playlist to the playlist manager through its static slot and then starts it. The
     * slot must be filled before startService, because the manager reads it while handling SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.action.SAVE", null, this, Audio609979_PlaylistManager.class);
        // The same file name is used by loadPlaylist, expandPlaylist and the download-and-play
        // load intent, so all of them refer to one stored playlist.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609979_playlist.json");
        Audio609979_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.action.LOAD", null, this, Audio609979_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609979_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager, then saves it. The
     * manager is seeded with an expander playlist carrying the same id, modes and owner as
     * onCreate uses. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609979_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio609979/playlist_21";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerName = getClass().getName();
        // The built playlist goes into the manager's static slot before the EXPAND intent is sent,
        // so it is already there when the manager handles the intent.
        Audio609979_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID"      , com.mivorio.dev805483.app912635.R.array.Audio609979_track_files         );
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID"     , com.mivorio.dev805483.app912635.R.array.Audio609979_track_titles        );
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev805483.app912635.R.array.Audio609979_track_descriptions );
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev805483.app912635.R.array.Audio609979_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609979_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives,
        // or until onStop.
        startRefresh();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist replacementPlaylist) {
        // Nothing happens without both a service and a replacement.
        if (audioService != null && replacementPlaylist != null) {
            Playlist playingPlaylist = audioService.currentPlaylist();
            if (playingPlaylist != null) {
                Playlist.reset();
                // Callers assign playlist before calling, so this compares the service's playlist
                // with the replacement itself. When the two match, the index carry-over below is
                // skipped.
                if (!playingPlaylist.sameAs(playlist)) {
                    // If the service is playing an unrelated playlist, it is left alone and
                    // nothing is installed.
                    if (!playingPlaylist.isSamePlaylist(replacementPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while it still points at the service's
                    // current track. Otherwise the track is looked up in the replacement by item
                    // first and then by URI, with -1 meaning not found.
                    int currentIndex = playingPlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(playingPlaylist.getItem(currentIndex), audioService.currentItem())) {
                        AudioItem currentItem = audioService.currentItem();
                        if (currentItem != null) {
                            currentIndex = replacementPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = replacementPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the replacement leaves the replacement's own
                    // current index unchanged.
                    if (replacementPlaylist.isValidIndex(currentIndex)) {
                        replacementPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so list rows show playing or paused correctly
                // straight after the swap.
                replacementPlaylist.playbackState = audioService.playbackState();
            }
            // Also reached when the service has no playlist yet. In that case the replacement is
            // installed as is.
            audioService.setPlaylist(replacementPlaylist);
            // Every path in this class that hands a playlist to the service sets startIndex to 0
            // right after it.
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. Both the loaded and expanded paths replace the
     * local playlist but keep the user's saved shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares against the old playlist. A
                // service with no playlist counts as playing this one.
                boolean playingThis = audioService != null
                        && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSamePlaylist(playlist));
                // The modes are resolved before playlist changes, so the stored preference, or
                // failing that the old playlist's mode, wins over whatever the loaded playlist
                // carries.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist replacementPlaylist = Audio609979_PlaylistManager.getLoadedPlaylist();
                // When the manager's slot is empty, the current playlist and controls stay as they
                // were.
                if (replacementPlaylist != null) {
                    playlist = replacementPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The icons use the resolved modes, which are the ones just assigned to the
                    // new playlist.
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // The loaded playlist is saved again so the reapplied shuffle and repeat modes
                    // are stored with it.
                    savePlaylist();
                    // Installs the new playlist in the service whenever the service was playing
                    // the old one or had none, even if syncServicePlaylist returned early.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A playlist that is paused on arrival starts the time label blinking, as a
                    // Paused broadcast would.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that the result is not saved again and the
                // playback controls and blink are not refreshed.
                boolean playingThis = audioService != null
                        && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist replacementPlaylist = Audio609979_PlaylistManager.getLoadedPlaylist();
                if (replacementPlaylist != null) {
                    playlist = replacementPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when the manager returned no playlist, so the refresh indicator
                // never stays on.
                stopRefresh();
            } else if ("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws. Only
                    // ERROR_EXPANDING ends the refresh indicator here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands back a ServiceBinder. audioService is null-checked below in case
            // ref.get() yields null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService  = (AudioService) binder.ref.get();
            serviceBound = true;
            // The controls are redrawn as soon as the reference is set, before any playlist is
            // handed over below.
            refreshPlaybackUi();
            // Reconnecting to a paused service resumes the blinking that the Paused broadcast
            // would have started.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.playbackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.currentPlaylist();
                // A service with no tracks takes this playlist without starting playback.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(sharedPlaylist)) {
                    playlist = sharedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView r = recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter) r.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sharedPlaylist);
                    }
                }
                // A track requested through the AutoPlayTrack extra wins over playFirstPending.
                // Both are cleared, so each is acted on at most once.
                if (autoPlayIndex >= 0) {
                    // playTrack needs the service reference, which is why an auto-play request
                    // waits for this callback or for refreshList.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The icons are refreshed even without a playlist, from the stored modes.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService stays set after a disconnect; only the bound flag changes.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService  = (AudioCacheService) binder.ref.get();
            cacheBound = true;
            // The file is selected before the merge so that loadAndMerge adds this screen's
            // entries to it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio609979_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adController = null;
        }
    };

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this app's process; every receiver registered in onStart
        // goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev805483.app912635.R.string.Audio609979_activity_title);

        // The control bar is inflated before the buttons are looked up, because they live inside
        // it. With NO_ID, the inflated root keeps the id from its own layout file.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Buttons found here are cached; updatePlayPauseButtons looks them up again while they are
        // still null.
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

        // The recycler view is required. It is used without a null check here and in several other
        // places.
        RecyclerView r = (RecyclerView) findViewById(R.id.recycler);
        recyclerView = r;
        // setHasFixedSize tells the view that its own size does not depend on the adapter's
        // contents, so item changes do not make it measure itself again.
        r.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        r.setLayoutManager(layoutManager);

        // True when the saved state had dialog 2 open or a lookup running.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch that was running at save time is restarted, so the info counts as
            // pending.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing offset restores the dialog to its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service reconnects and
            // refreshPlaybackUi may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        // On recreation the launch intent is not read again, so an auto-play request is acted on
        // at most once per fresh start.
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was requested. A valid index is played once the service connects
            // or the list is refreshed.
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the playlist manager is not already loading, the playlist is started here.
        // Otherwise its result arrives later by broadcast.
        if (!Audio609979_PlaylistManager.isLoadingOrExpanding(this)) {
            // The boolean result chooses between the manager path and the direct build below. A
            // load that finds no saved playlist falls back to expansion through
            // PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.loadFromResources(this, com.mivorio.dev805483.app912635.R.array.Audio609979_track_types, com.mivorio.dev805483.app912635.R.array.Audio609979_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 60*60*24*1000 = 86,400,000 ms, so a saved playlist up to one day old is reused.
                // Age 0 is passed instead while track info is showing or pending.
                long age = 60 * 60 * 24 * 1000;
                if (showingTrackInfo || trackInfoPending) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with no
                // manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio609979/playlist_21";
                expander = expander.withResources(this
                        , com.mivorio.dev805483.app912635.R.array.Audio609979_track_files
                        , com.mivorio.dev805483.app912635.R.array.Audio609979_track_titles
                        , com.mivorio.dev805483.app912635.R.array.Audio609979_track_descriptions
                        , com.mivorio.dev805483.app912635.R.array.Audio609979_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.ownerName = getClass().getName();
                // refreshList runs while audioService is still null, since binding only starts in
                // onStart, so it just sets the adapter and scroll position.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation these flags come from the saved state instead, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.loadFromResources(this, com.mivorio.dev805483.app912635.R.array.Audio609979_track_types, com.mivorio.dev805483.app912635.R.array.Audio609979_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running restarts the refresh indicator in this new activity.
            if (Audio609979_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout advertLayout = (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.contentAdLayout);
        // The ad container is filled here and again in onDelayedAdLoad.
        AdManager.loadInto(this, advertLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means take the colors from the toolbar theme rather than from a swatch.
        applyTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the three sound request codes are handled here. An empty or denied result does nothing,
     * and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // pendingItemIndex still holds the index stored when the request began, because
            // requestStoragePermission sets it before asking.
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other codes go to the base class, but the pending pair below is still cleared.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex   = -1;
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and only switches the tint to the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int shuffleColor;
            switch (shuffleMode) {
                // SEQUENTIAL restores the plain shuffle drawable in the secondary color; an
                // unlisted mode does the same and returns before the shared color call.
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    shuffleColor = accentColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist. The choice is stored
     * under PREF_PLAYLIST_MODE, which then overrides playlist defaults in resolveShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // reshuffle runs on every switch to SHUFFLE, including a repeated choice from the menu
            // while shuffle is already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        Playlist audioPlaylist = audioService != null
                ? audioService.currentPlaylist()
                : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same content as the local playlist, it is not
                // reshuffled here. Otherwise it is reshuffled on its own.
                boolean samePlaylist = playlist != null && audioPlaylist.hasSameContent(playlist);
                if (!samePlaylist) {
                    audioPlaylist.reshuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before resolveShuffleMode
                // can read it again.
                editor.commit();
            }
        }

        // A null or empty message changes the mode silently. The menu path passes null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int repeatIconColor;
            // OFF shows the plain icon in the secondary color. ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the accent color.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIconColor = accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist and the icon. The mode is stored under
     * PREF_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Keys in the getPrefs file. The values are enum constant names, written with name() and read
     * back with valueOf.
     */
    private static final String     PREF_REPEAT_MODE    = "REPEAT_MODE";
    private static final String     PREF_PLAYLIST_MODE  = "PLAYLIST_MODE";

    /**
     * The file name is fixed, so the stored modes persist across launches and are shared with any
     * code that opens the same file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * savedRepeatMode returns non-null whenever the preferences open, because it defaults to OFF.
     * The fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.defaultRepeat();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode: stored preference, then the playlist, then the service
     * default, then SEQUENTIAL. A missing key reads as SEQUENTIAL, so the later fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.defaultShuffle();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored value that is not a RepeatMode constant name makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())
              )
                : null;
    }

    /**
     * A stored value that is not a ShuffleMode constant name makes valueOf throw. A missing value
     * reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())
              )
                : null;
    }

    /**
     * Uses the activity's own preference file, not the one from getPrefs. A missing entry scrolls
     * to the top.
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
     * For example, when row 5 is the first fully visible row, 5 is stored and restoreListPosition
     * later scrolls it back into view. The playback state name and current index go into the same
     * file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, position 0 is stored instead of NO_POSITION.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means refreshList after a load or expansion returns to where the
        // user left the list.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * From API 23 the write-settings grant can change at run time and must be queried. Earlier it
     * is granted at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony. Only PHONE_TYPE_NONE marks a
        // device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of the set-sound flow when settings cannot be written. The request and index are
     * remembered here, and onActivityResult continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than OK, including the negative one, drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent goToSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app.
                                goToSettingsIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                // The outcome comes back to onActivityResult under this code.
                                startActivityForResult(goToSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default: {
                                Audio609979.this.pendingRequestCode = -1;
                                Audio609979.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio609979.this.pendingRequestCode = -1;
                        Audio609979.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read again instead of being taken from resultCode. The pending request
        // continues only if both the code and the index are still set.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                this.pendingRequestCode    = -1;
                this.pendingItemIndex      = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound at once when storage permission is already held. Otherwise it asks, returns
     * with the request still pending, and onRequestPermissionsResult finishes the job under the
     * same code.
     */
    private void requestStoragePermission(int requestCode, int index) {
        // Stored first, so the rationale dialog's callback and onRequestPermissionsResult both see
        // this request and index.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system asks for a rationale, usually
            // after an earlier denial; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored code, because this callback runs after
                                        // the dialog is answered.
                                        ActivityCompat.requestPermissions(Audio609979.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio609979.this.pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        Audio609979.this.pendingRequestCode = -1;
                                        Audio609979.this.pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio609979.this.pendingRequestCode = -1;
                                Audio609979.this.pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // The answer arrives in onRequestPermissionsResult under the same code, which then
                // sets the sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // With the permission already held, the code picks the sound type: 1 ringtone, 2
        // notification, 3 alarm.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_REQUEST_CODE: {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // Reached only when the sound was set at once; the asking paths return above and leave the
        // pair for the callbacks to clear.
        this.pendingRequestCode = -1;
        this.pendingItemIndex   = -1;
    }

    // The same listener serves both dialog buttons.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so a quick run of messages replaces the text instead of queueing a
     * toast for each.
     */
    private void showToast(String message) {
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
     * These codes serve both as permission request codes and as the keys of the set-sound
     * switches. They must stay distinct from WRITE_SETTINGS_REQUEST_CODE.
     */
    private static final int           RINGTONE_REQUEST_CODE           = 1;
    private static final int           NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int           ALARM_REQUEST_CODE              = 3;

    /**
     * Checks run in order: external storage, then playlist, then a valid index, then not a live
     * stream, then telephony for ringtones. Only when all pass is the item handed to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (isExternalMounted()) {
            if (playlist != null) {
                // An index outside the playlist yields null and the could-not-get-item toast
                // instead of an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are set on any
                    // device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types used above. Anything else throws.
     */
    private String getSoundLabel(int type) {
        int typeKey;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE      : typeKey = R.string.ringtone           ; break;
            case RingtoneManager.TYPE_NOTIFICATION  : typeKey = R.string.notification_sound ; break;
            case RingtoneManager.TYPE_ALARM         : typeKey = R.string.alarm_sound        ; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeKey);
    }

    /**
     * Most UI decisions on this screen rest on this check: a service reference, a playlist and
     * isSamePlaylist true. All receiver branches, the seek bar and the previous and next buttons
     * depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // A null or empty name is false without touching the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * The local current index is set first, so the list reflects the choice even when no service
     * is available yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter, so index is an adapter position. No intent is sent
        // when there is no item or no service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // This screen's playlist is installed on every call, so tapping a row takes the service
        // over from whatever playlist it held. For example, tapping row 3 sets index 3 locally,
        // installs the playlist and sends TRACK_INDEX 3.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // Both the action and the target class come from the bound instance.
        Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached view makes refreshPlaybackUi look it up again, and its title
        // condition then reloads the title from the service.
        titleView = null;
        // After onStop the connection is gone while audioService is still set. Binding again with
        // the play intent restores updates.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Redraws all controls from the service. The seek bar is looked up again on every call because
     * onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When no service exists or it plays another playlist, the controls fall back to a
        // disabled bar at 0:00 with the "no track" title.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView r = recyclerView;
            // The list is redrawn too, so the rows match the fallback state.
            RecyclerView.Adapter adapter = r.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The duration becomes the bar's maximum, so service positions map straight onto it.
            int duration = audioService.duration();
            seekBar.setMax(duration);
            // The title is replaced from the service only when the view was just looked up or
            // shows the placeholder. This keeps an error message shown by a broadcast.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.trackTitle());
            }
            int position = audioService.currentPosition();
            String timeString;
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTime(timeString);

            // The duration is read again for the total label, and -1 shows 0:00.
            duration = audioService.duration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the once-a-second progress loop only while audio is playing.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A fresh listener is set on each refresh. Dragging seeks only while the service plays
        // this playlist, but the time label follows the thumb regardless.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog work to the UI
     * thread, since the callback may not run there.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask    = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TASK_DIALOG);
                            String statsString;
                            // DownloadResult.empty() is compared by reference and means no
                            // metadata. It gets the same plain title and empty stats as a null
                            // result.
                            if (result != null && result != DownloadResult.empty()) {
                                String newLine = System.getProperty("line.separator");
                                // The message length is read without a null check, so a non-empty
                                // result must carry a non-null message.
                                String trackTitle = result.getMessage();
                                // A non-empty message goes under the title after one blank line,
                                // e.g. title "A" and message "B" give "A", blank, "B".
                                trackInfoTitle = trackTitle.length() > 0
                                        ? (item.title + newLine + newLine + trackTitle)
                                        : item.title;
                                // onlineStatus 0 selects the offline string and any other value
                                // the online one. The listener counts and bitrate are formatted
                                // into their own resource strings, one per line.
                                statsString = getString(
                                        result.onlineStatus != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline
                                ) + newLine + getString(
                                        R.string.metadata_current_listeners
                                        , result.currentListeners, result.uniqueListeners
                                ) + newLine + getString(
                                        R.string.metadata_peak_listeners
                                        , result.peakListeners
                                ) + newLine + getString(
                                        R.string.metadata_max_listeners
                                        , result.maxListeners
                                ) + newLine + getString(
                                        R.string.metadata_bitrate
                                        , result.bitrate
                                );
                            } else {
                                trackInfoTitle = item.title;
                                statsString = "";
                            }
                            trackInfoShoutcast    = statsString;
                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // sections.
                            trackInfoArtist       = "";
                            trackInfoAlbum        = "";
                            trackInfoYear         = "";
                            trackInfoDescription  = item.description;
                            // A new result always opens at the top.
                            trackInfoScrollY      = 0;

                            showingTrackInfo = true;
                            // showingTrackInfo is set first, because onPrepareDialog fills dialog
                            // 2 only while it is true.
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * True for a non-null URI other than the last one whose live metadata fetch failed.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are built once and then reused. Their contents are filled in onPrepareDialog
     * on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
                // and is replaced whenever dialog 2 is rebuilt after removeDialog(2).
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev805483.app912635.R.layout.audio_track_info, null);
                // Whether the dialog is closed with the button or cancelled, showingTrackInfo is
                // cleared, so it is not reopened after a restart.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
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
            case TASK_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // it afresh.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With no task running, cancelling only dismisses the dialog, which
                            // stays cached for reuse.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(TASK_DIALOG);
                            }
                        }
                    }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown only when the text is non-empty, and
        // hidden entirely otherwise.
        if (id == 2) {
            // While showingTrackInfo is false the views are left as they were last prepared.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.title_text);
                if (titleText != null) {
                    // An empty title is not hidden like the other sections; the track_has_no_title
                    // string is shown instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)
                    );
                }

                // The same show-or-hide block repeats below for album, year, shoutcast and
                // description; only the description block also restores a scroll offset.
                View heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.artist_line);
                TextView content = (TextView) trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.album_line);
                content = (TextView) trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.year_line);
                content = (TextView) trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.shoutcast_line);
                content = (TextView) trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.description_line);
                content = (TextView) trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout. Restoring trackInfoScrollY
                            // earlier would be clamped to the unlaid-out height.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TASK_DIALOG) {
            // Showing the progress dialog is what starts the fetch for pendingItem. Every
            // showDialog(TASK_DIALOG) therefore starts one task.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose last fetch failed skips the network and shows its info
                    // at once with an empty result.
                    if (isNewHtml(item.uri)) {
                        // pendingItem stays set while the task runs, so a state save during the
                        // fetch keeps it.
                        pendingItem = item;
                        StreamInfoTask.DownloadListener2 callback = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onTrackInfoDownloaded(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onDownloadFailed(String html, int code) {
                                // A stream without status page (-3) or out of reach (-1) is
                                // recorded, so the next request for it skips the fetch.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        // The stream URI goes to the task, and its result reaches showTrackInfo,
                        // which posts the dialog work to the UI thread.
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener callback = new TrackInfoResultListener(this, item);
                // Asset items are read through a file descriptor from the app's assets; every
                // other item is fetched by URI through FetchTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist's folder when one is set, e.g. folder "a"
                        // and file "b.mp3" give "a/b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the fallback below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                // As TrackInfoFallback.3.java: the item's own title and description.
                                @Override
                                public void run() {
                                    removeDialog(TASK_DIALOG);
                                    clearTrackInfoDialog(Audio609979.this);
                                    refreshTrackInfoViews(Audio609979.this);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    // removeDialog(2) runs after the fields are set and before
                                    // showDialog(2), so dialog 2 and its view are built afresh and
                                    // then filled by onPrepareDialog.
                                    attachTrackInfoData(Audio609979.this);
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FetchTask task = new FetchTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With nothing to fetch, the dialog is removed, with a toast, on a later pass of the
            // message queue, after this show completes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TASK_DIALOG);
                        Toast.makeText(Audio609979.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items mirror the resolved modes each time the menu is about to show.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                        ;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK  : id = R.id.repeat_mode_single  ; break;
                    case ALL_TRACKS : id = R.id.repeat_mode_all     ; break;
                    default         : break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The timer is stopped and the label forced visible, so a stop in the middle of a blink never
     * leaves it hidden.
     */
    private void resetBlink() {
        // Both references must exist; if the label was never looked up, the timer is left running
        // as well.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this playlist is the one playing. Exactly one of the two buttons
        // is ever visible.
        boolean state = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(state ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing. It is saved and restored with the
        // instance state.
        statusText = title;
        // Looked up again when null, which playTrack and onStop cause by clearing it.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        // Looked up once and cached; unlike titleView and seekBar, it is not dropped in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start. The START intent creates the service if needed.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action and PLAYER_TYPE 0 go with the bind intent; onServiceConnected then
            // delivers the service.
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start, on the local broadcast manager, and
        // unregistered in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs on every start, so the controls catch up with playback that changed while the
        // screen was stopped.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist the manager has not saved yet is saved when the screen is left.
        if (playlistExpandable && !Audio609979_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // audioService is not cleared here. onDestroy clears it, so later code can still reach the
        // service while serviceBound is false.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        titleView       = null;
        seekBar         = null;

        // The indicator is shown again later by an expansion from onRestart, or by onCreate when
        // the manager is still expanding.
        stopRefresh();
    }

    /**
     * The adapter is created on the first call and reused afterwards with the new playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev805483.app912635.R.layout.audio_list_row_audio609979);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView r = recyclerView;
            PlaylistAdapter adapter = (PlaylistAdapter) r.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied every time the list is refreshed.
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // For example, an active service plays the requested track, and so does one paused on
        // another playlist, while one paused on this playlist, or idle, skips it.
        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
            // && binds tighter than ||, so this plays when the service is active, or when it is
            // paused on a different playlist.
            if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayIndex);
            }
            // The requested track is cleared even when the check above skipped playback, so it is
            // tried only once.
            autoPlayIndex = -1;
        } else if (playFirstPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
            if (audioService.isActive() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two branches ran, so a first-track request is cleared
        // whether or not it played.
        playFirstPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev805483.app912635.R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A refresh requested before the
        // menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The shuffle items report unhandled, so the base class also receives them. The repeat items
     * are unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshList after the expansion returns
                // to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio609979");
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // The text comes from the service's track when it has one, otherwise from the
                // playlist's current item, and finally from a generic line with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    // For example, title X with an item that shows its URI u gives the
                    // listening_to text for X, a space, and u. The no_track placeholder is never
                    // quoted.
                    String title = audioService.trackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.currentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Without a service track, the text describes the playlist's current item, if
                    // it has one.
                    if (playlist != null && playlist.currentIndex() != -1) {
                        text = buildTrackDescription(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    // When nothing else produced text, the app's name fills the listening_to
                    // string.
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDestroy() {
        // A running track-info task is cancelled, so its callback does not post into a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Context menu group ids tell onContextItemSelected which action was chosen. The item id
     * carries the track index.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Builds e.g. "T (A, Y)" from title T, artist A and year Y, or "T (B)" from title T and album
     * B. The URI is appended when the item shows it. Without a title, the URI is used alone. The
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;
                // More examples: artist and album without a year give "T (A, B)", and a year alone
                // gives "T (Y)".
                if (artistSet || albumSet || yearSet) {
                    text = title + " (";
                    if (artistSet) {
                        text += artist;
                        if (albumSet) {
                            text += ", " + album;
                        }
                        if (yearSet) {
                            text += ", " + year;
                        }
                    } else {
                        if (albumSet) {
                            text += album;
                            if (yearSet) {
                                text += ", " + year;
                            }
                        } else {
                            if (yearSet) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio609979");
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        // The track index becomes each menu item's id. The ringtone entry is offered only on
        // devices with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track-info entry needs a non-null item, while the other entries are added
                // for any valid index.
                contextMenu.add(MENU_GROUP_GET_TRACK_INFO, index, 0, com.mivorio.dev805483.app912635.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.mivorio.dev805483.app912635.R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                contextMenu.add(MENU_GROUP_SET_RINGTONE, index, 0, com.mivorio.dev805483.app912635.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, com.mivorio.dev805483.app912635.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(MENU_GROUP_SET_ALARM, index, 0, com.mivorio.dev805483.app912635.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(MENU_GROUP_SHARE, index, 0, com.mivorio.dev805483.app912635.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the track index given in onCreateTrackMenu, so it is a position in this
        // playlist.
        int index = item.getItemId();
        // An item id of -1 carries no track index and is left to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_GET_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Setting pendingItem before showDialog matters, because onPrepareDialog reads
                    // it to start the fetch.
                    pendingItem = audioItem;
                    showDialog(TASK_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_GROUP_SET_RINGTONE: {
                if (showRingtoneOption) {
                    // Each set-sound action needs the write-settings grant before the storage
                    // permission. The remaining steps run through the permission callbacks.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        // Unlike the options-menu share, this always describes the chosen row's
                        // item rather than the service's track.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Separate request codes from IdGenerator keep these PendingIntents
                        // distinct. Intents equal apart from extras would otherwise reuse an
                        // existing PendingIntent, and with flags 0 its old extras would be kept.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;

                        // The play intent is not sent now; it is wrapped in a PendingIntent and
                        // travels with the download request.
                        Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", p.id);
                        }
                        startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609979_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }

                        // The playlist load intent travels with the play intent, so the service
                        // can reload this playlist when the download finishes.
                        Intent loadIntent = Audio609979_PlaylistManager.buildLoadIntent(this, "Audio609979_playlist.json");
                        startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next()
                                , loadIntent
                                , 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the call directly. Otherwise the same
                            // download is sent as an intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio609979");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_ONLY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live and non-downloadable items are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancel works only through a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio609979");
                break;
            }
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen track is playable.
                    boolean playable = playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isPlayable(index);
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playable = playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isPlayable(index);
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // When this playlist is playing, it is rewound to 0. In both cases the cached progress
            // for the track is reset if the cache service is bound.
            case MENU_GROUP_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean playable = playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isPlayable(index);
                    boolean updateItem = false;
                    if (playable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.uriAt(index), 0);
                        }
                        updateItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.uriAt(index), 0);
                        updateItem = true;
                    }
                    if (updateItem) {
                        RecyclerView r = recyclerView;
                        RecyclerView.Adapter adapter = r.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status is expanded again, and a
        // SAVED one is loaded with the same one-day age as onCreate (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio609979_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = 60 * 60 * 24 * 1000;
                loadPlaylist(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back, including "LastBad7Html" as spelled.
        if (pendingItem != null) {
            // Saved only while a lookup is running; onCreate restores it and counts the lookup as
            // pending.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog, so the restored dialog returns to the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev805483.app912635.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The section texts are stored whether or not dialog 2 is open, and onCreate reads them
        // back either way.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * If the refresh item exists it is updated now. Otherwise startProgressWhenReady defers the
     * call to onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared unconditionally, so a deferred start is dropped even when no menu exists yet.
        startProgressWhenReady = false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play installs this screen's playlist every time, as playTrack does, and starts at
            // its current index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or at 0 without a playlist.
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio609979");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this playlist is not the one playing, previous and next move only the local
            // cursor and redraw the list. No playback is started.
            if (isPlayingCurrentPlaylist()) {
                // isPlayingCurrentPlaylist already requires a service reference, so audioService
                // is non-null here.
                Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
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
                Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Repeat cycles OFF, then ONE_TRACK, then
            // ALL_TRACKS, then back to OFF.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            switch (repeatMode) {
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

    /**
     * Only a writable mount counts, because MEDIA_MOUNTED_READ_ONLY is a different state and fails
     * this test.
     */
    private static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev805483.app912635.R.string.Audio609979_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout advertLayout = (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.contentAdLayout);
        AdManager.loadInto(this, advertLayout);
    }

    /**
     * -1 means take the accent from the toolbar theme. Because -1 is also 0xFFFFFFFF, opaque white
     * cannot be passed as a chosen color.
     */
    private void applyTheme(int choice) {
        if (choice != -1) {
            this.accentColor = choice;
        } else {
            // If the toolbar theme does not resolve, the accent keeps its previous value.
            int styleId = ThemeUtils.resolveStyleId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.accentColor = ThemeUtils.readPrimaryColor(ThemeUtils.getStyleContext(this, styleId));
            }
        }
        // Secondary defaults to the accent, and is replaced by the theme's accent color when the
        // theme resolves.
        this.secondaryColor = this.accentColor;
        int styleId = ThemeUtils.resolveStyleId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.secondaryColor = ThemeUtils.readAccentColor(ThemeUtils.getStyleContext(this, styleId), this.accentColor);
        }
        // The accent colors play, pause, previous, next, the title and both time labels. The
        // secondary color goes to the shuffle and repeat indicators until their update methods
        // recolor them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView triggerText = (TextView) findViewById(R.id.track_title);
        if (triggerText != null) {
            triggerText.setTextColor(this.accentColor);
        }
        TextView controlIcon = (TextView) findViewById(R.id.time_current);
        if (controlIcon != null) {
            controlIcon.setTextColor(this.accentColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev805483.app912635.R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // -1 means no dark swatch, so the control bar keeps its background. The light swatch
        // always becomes the accent color.
        if (darkColor != -1) {
            toolbarColor = darkColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(lightColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev805483.app912635.R.array.activity_000_classes);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // The steps TrackInfoResultListener takes around filling the fields.

    /** Ends the lookup the progress dialog stood for: no task or item is left waiting. */
    static void clearTrackInfoDialog(Audio609979 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void attachTrackInfoData(Audio609979 screen) {
        screen.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void refreshTrackInfoViews(Audio609979 screen) {
        screen.trackInfoScrollY = 0;
    }
}
