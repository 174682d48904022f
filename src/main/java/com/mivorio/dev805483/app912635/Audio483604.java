/*
 * Runs a playlist screen whose controls drive AudioService through start-service intents, while
 * local broadcasts from the service are mirrored into the seek bar, labels, title and play/pause
 * buttons. Track info uses two managed dialogs in turn: a context choice stores pendingItem and
 * shows the wait dialog, onPrepareDialog starts a lookup task, and its callback fills the
 * trackInfo fields and shows the info dialog. Setting a sound may pass through the write-settings
 * screen and the storage permission request, carrying the choice in requestCode and requestTrack.
 * Shuffle and repeat modes live in shared preferences and override each arriving playlist's modes.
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
 * Playlist screen with transport controls. It binds to AudioService from onStart to onStop and
 * mirrors its state when the service is playing this activity's playlist. The playlist is built
 * from resource arrays, or loaded and expanded by Audio483604_PlaylistManager.
 */
public class Audio483604 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it to check this activity against the
     * "material" parent rule.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Managed dialog ids for showDialog and removeDialog; the two must differ.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The track-info helper classes pass the literals 2 and 3 to showDialog and removeDialog, so
     * these values cannot change on their own.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * Background last applied to the music controls. It changes only when onToolbarSwatchReady
     * receives a color other than -1.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle. It is saved with the instance state, and
     * refreshPlaybackState and the Stopped handling compare it with the no_track string to decide
     * whether the shown title may be replaced.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first bind completes, so every control path checks it before sending an intent or reading
     * state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, download and delete fall back to starting
     * AudioCacheService with an intent, and cancelling a download or resetting a non-current
     * track's progress does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate. onStart registers the three receivers on it and onStop removes them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog and replaced whenever that dialog is removed
     * and rebuilt. onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, in pixels. Each new lookup resets it to 0,
     * and recreation restores the saved value.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections, filled by the lookup callbacks and carried through the
     * instance state. An empty or null value hides that section, and an empty title shows the
     * track_has_no_title string.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only between choosing the info entry and
     * the result, a cancel or a failed open. While it is non-null it is saved, so the fetch
     * restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, kept so that cancelling the wait dialog or destroying the activity can
     * cancel it; the result paths set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * volatile so a write from the stream-info callback is seen by whichever thread reads it next.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager. It keeps the refresh
     * action in the menu, makes onStop save the playlist and lets onRestart reload or re-expand
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once the playlist and the service are both ready. onCreate starts
     * it false and each use clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before onCreateOptionsMenu runs and whenever the refresh
     * item was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu item existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while the info dialog is meant to be open. onPrepareDialog fills the view only while it
     * is set, the dialog's button and cancel clear it, and in onCreate it forces a fresh playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. onServiceConnected may swap in the service's matching
     * playlist object, and the manager broadcasts replace it with a loaded or expanded one.
     */
    private Playlist playlist;
    private AdLoader pendingLoader;
    /**
     * seekBar and trackTitleView are cleared in onStop; these views are found again by id on next
     * use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Cached on first lookup. updatePlayPauseButtons shows one of the two and hides the other.
     */
    private ImageButton playButton, pauseButton;
    int appTitleIndex = -1;
    /**
     * Sound code and track saved while a permission request is outstanding; -1 means none is
     * pending.
     */
    private int requestCode = -1, requestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same value. applyThemeColors replaces them, first in onCreate and
     * again when the toolbar swatch is ready.
     */
    private int accentColor = -536870913, secondaryColor = -536870913;
    /**
     * bindPending stops a second bindService call while a bind is waiting to connect; both are
     * cleared on unbind.
     */
    private boolean serviceBound = false, bindPending = false;
    /**
     * Decide which context menu entries and which share action are offered. All start true, and
     * nothing in this class assigns them again.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
            shareActionEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; the tick then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that created the activity. The info
     * lookup paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * autoPlayTrack is the track requested by the starting intent; -1 means none.
     */
    private int lastRotation = -1, autoPlayTrack = -1;
    /**
     * Finishes the setup that bindService in onStart or playTrack began. It stores the service,
     * syncs the controls and the playlist with it, and runs a pending auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the service may already be gone, so
            // audioService can be null.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            // bindPending stays set after connecting; only onStop clears it, together with
            // serviceBound.
            serviceBound = true;
            refreshPlaybackState();

            // A service paused on this playlist makes the time label blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Nothing is reconciled until this screen has a playlist; the loaded or expanded
            // broadcast handles it then. A service holding a different, non-empty playlist keeps
            // it, though a requested track below still switches it to this playlist through
            // playTrack.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one without starting
                // playback.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service needs a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.matches(newPlaylist)) {
                    // Take over the service's playlist and its current state
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    // The adapter is also moved to the service's playlist object, so its rows show
                    // that object's current index and playback state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A requested track takes precedence over auto-playing the first track. Both are
                // cleared once used, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Refreshed after connecting because the mode getters may fall back to the service's
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Connecting loads the cache files into the service, and
     * disconnecting clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file is merged
            // in.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio483604_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending ad loader is dropped with the cache service.
            pendingLoader = null;
        }
    };
    /**
     * Each tick toggles the current-time label, so it blinks while paused; stopTitleBlink leaves
     * it visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the updates stop by
     * themselves on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        // SeekBar clamps progress into its range, so passing -1 shows the bar at
                        // its start.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so each update runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)", followed by a space and the uri when the item shows its uri. With no title the uri
     * alone is used. A null item gives empty track text.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each field counts only when non-null and non-empty, the same rule as the title
                // check above.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples: album "B" and year "2001" without an artist give "Song (B,
                // 2001)". Only year "2001" gives "Song (2001)". With none of the three, "Song" is
                // left unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.showUri()) {
                    trackText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackText = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackText = item.uri;
            }
        }
        // Even empty track text goes through the listening_to format string.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Needs external storage write permission before a sound is set. Sound code 1 is ringtone, 2
     * notification, 3 alarm; any other code does nothing once permission is held.
     */
    private void applySoundWithPermission(int soundType, int track) {
        // Save in case need to wait for permission
        requestCode = soundType;
        // Both fields are written before the permission check, so the dialog callbacks and
        // onRequestPermissionsResult can read the sound and the track later.
        requestTrack = track;

        // Example: with permission already held, the request is handled at once and the fields are
        // cleared before returning. Without it, the request waits for a dialog answer or for the
        // system result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only if the user accepts the
            // explanation; declining or cancelling clears the saved request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener posClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                // requestCode is read when the button is pressed, so it still
                                // carries the saved sound code that onRequestPermissionsResult
                                // switches on.
                                ActivityCompat.requestPermissions(Audio483604.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        requestCode = -1;
                        requestTrack = -1;
                    }
                };
                // One listener handles both buttons. Anything but the positive button clears the
                // saved request, and so does dismissing the dialog with back or a touch outside.
                showPermissionDialog(msg, posClick, cancelClick);
            } else {
                // The sound code is the request code, so onRequestPermissionsResult can tell which
                // sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Example: sound code 2 for track 5 calls setRingtoneFromTrack(5, TYPE_NOTIFICATION).
            // Code 3 maps to TYPE_ALARM, whose RingtoneManager value 4 differs from the sound
            // code.
            switch (soundType) {
                case 1:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only on this synchronous path; the other paths clear it in their callbacks.
            requestCode = -1;
            requestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is older than maxAge
     * milliseconds. The result arrives as a PlaylistManager broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.action.LOAD", null,
                this, Audio483604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483604_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Runs asynchronously. PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers
        // PLAYLIST_NOT_LOADED by expanding, but only while it is registered between onStart and
        // onStop.
        startService(intent);
    }

    // The steps the track-info classes (Audio483604$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows a stream's info for the item it was asked about. */
    static void showTrackInfo(Audio483604 screen, AudioItem audioItem, TrackInfo2 trackInfo) {
        screen.showTrackInfo(audioItem, trackInfo);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void resetTrackInfo(Audio483604 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** The info dialog opens at its top. */
    static void prepareTrackInfo(Audio483604 screen) {
        screen.trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void updateTrackInfoViews(Audio483604 screen) {
        screen.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Called with the fetch result. Clearing infoTask and pendingItem first means a saved state no
     * longer restarts the fetch, and the cancel listener no longer cancels it.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler created with the activity, so it runs on that
            // thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing means the next lookup gets a new wait dialog
                    // with its own cancel listener.
                    removeDialog(GETTING_INFO_DIALOG);
                    String shoutcast;
                    // Empty info is recognised by reference to the shared TrackInfo.empty()
                    // instance, which is the value the live-stream short path in onPrepareDialog
                    // passes.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: title "Radio" and description "Jazz" give "Radio", two line
                        // separators, then "Jazz". An empty description leaves just "Radio".
                        trackInfoTitle = trackInfo.getDescription().length() > 0
                                ? audioItem.title + newLine + newLine + trackInfo.getDescription()
                                : audioItem.title;

                        // One line each for status, current and total listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are not filled from the info, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new result opens at the top instead of at the offset of the previous
                    // dialog.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog skips filling the view while
                    // it is false. The info dialog is not removed on this path, so an existing one
                    // is reused and filled again.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle uses the accent color, sequential uses the secondary color; any other mode gets the
     * default icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // SHUFFLE keeps whatever drawable the view already holds and only changes its
                // color.
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, updates the indicator, saves
     * the mode under PLAYLIST_MODE, and shows the feedback toast if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reshuffles the local order every time, even when shuffle was
            // already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only reshuffle the service's playlist if it isn't the same content
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null ? true : !servicePlaylist.sameContent(playlist))) {
                // With no local playlist, the service's playlist is always reshuffled.
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the value to disk before returning, and getShuffleMode then reads
                // it back from the same preferences.
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * One-track repeat uses its own icon. Repeat-one and repeat-all use the accent color, off uses
     * the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the playlist, the indicator and the saved REPEAT_MODE preference are all
     * updated, so later reads agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument. Back
     * or a touch outside calls the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Pause shows only when playback is on and the service is playing this playlist; otherwise
     * play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and is not the stream that last failed to return info; a null
     * uri never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the sound request, then offers the system write-settings screen. onActivityResult
     * resumes the request on return.
     */
    private void requestWriteSettingsPermission(int soundType, int track) {
        // Save in case need to wait for permission
        this.requestCode = soundType;
        this.requestTrack = track;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener posClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this app's own
                        // write-settings switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        // Whatever the user does there, onActivityResult checks canWriteSettings
                        // again instead of relying on the result code.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        requestCode = -1;
                        requestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                requestCode = -1;
                requestTrack = -1;
            }
        };

        showPermissionDialog(msg, posClick, cancelClick);
    }

    // Hands a loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The receiver calls this after its own playlist field already points at the received
        // playlist. Nothing happens without a bound service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's playlist is already the one being handed over, so only its
                // playback state is copied below.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    // A service playing an unrelated playlist keeps it; nothing is handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's index when the item at that index is still the one the
                    // service reports as current. Otherwise look that item up in the new playlist,
                    // first as an item and then by uri, and end at -1 if neither finds it.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service reports index -1 while its current item is at
                            // position 2 of the new playlist, so indexOf gives 2 and the new
                            // playlist's index becomes 2. An item found neither way gives -1,
                            // which isValidIndex rejects.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new playlist, leaves the new
                    // playlist's own current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the service's playing or paused state onto the new playlist, so the list
                // shows it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached unless the unrelated-playlist return fired. When the service held no
            // playlist at all, the new one is handed over without copying any state.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text is ignored. One Toast is reused, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * -1 means no color was supplied. If the theme resolves to nothing, the previous accent color
     * is kept.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means no color was passed in, so read it from the toolbar theme
        if (accentColor == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.readThemeColor(ThemeUtils.getThemedContext(this, themeRes));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // Consult the theme for secondary color
        secondaryColor = this.accentColor;
        // The secondary color starts as the accent color. It is replaced by one derived from the
        // accent only when the toolbar theme resolves.
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.deriveSecondary(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
        }

        // Transport buttons, the title and both time labels take the accent color; the two mode
        // indicators take the secondary color.
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null)
            ivPlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null)
            ivPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.accentColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.accentColor);

        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null)
            ivPrev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null)
            ivNext.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView ivPlaymode = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivPlaymode != null)
            ivPlaymode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView ivRepeatmode = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeatmode != null)
            ivRepeatmode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.accentColor);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream.
     * Devices without phone service can set notification and alarm sounds but not a ringtone.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; its outcome comes back as a SetRingtoneService
                            // broadcast.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    } else {
                        // getTypeLabel gets the RingtoneManager type here, not the sound code,
                        // because that is what it accepts.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the view on first use; in a layout without it the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The playlist index is set even when the service is not bound, so the list still moves to the
     * track.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read from the adapter, so nothing reaches the service until the list has an
        // adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // The service gets this playlist without auto-play; the TRACK_INDEX extra on the
            // intent picks the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            // Example: tapping row 3 sets the playlist's index to 3 and sends the service's play
            // action with TRACK_INDEX 3.
            Intent playIntent = new Intent(audioService.playAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached view makes refreshPlaybackState treat the title as unset, so it
            // writes the new track's title instead of keeping the old one.
            trackTitleView = null;

            if (!serviceBound) {
                // The play intent doubles as the bind intent; bindPending stops onStart from
                // binding a second time.
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * stopTitleBlink and the blink tick use the view cached here, and they do nothing until this
     * method has found it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager types (ringtone 1, notification 2, alarm 4), not the 1–3 sound codes
     * used by the context menu. Any other value throws.
     */
    private String getTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText changes even when the view is missing, so the title checks and the saved state
     * always see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gives the manager an empty playlist carrying the current modes, plus the resource arrays to
     * expand. The manager saves the result afterwards and reports back through a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio483604_PlaylistManager.class);
        // Hand the playlist manager an empty playlist with the current modes
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key, source and id as the playlist built from resources in onCreate, with the
        // current modes.
        builder.key = "Audio483604/playlist_79";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager receives the playlist through a static setter rather than the intent, so it
        // must be set before startService.
        Audio483604_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set file and title array resource ids
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio483604_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio483604_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio483604_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio483604_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483604_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet, the spinner starts from onCreateOptionsMenu.
        startRefreshSpinner();
    }

    /**
     * The adapter is created once and then only given the new playlist. The saved scroll position
     * is restored afterwards.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio483604));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Runs after the adapter has the new playlist, so the saved row exists when the list
        // scrolls to it.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Play the track requested in the starting intent
            if (autoPlayTrack >= 0) {
                // Example: the intent asked for track 2 and the service is paused on another
                // playlist, so track 2 plays. If the service is paused on this playlist, nothing
                // plays.
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||. Play when the service is stopped, or when it is paused
                // on a different playlist, so a playlist already playing or paused here is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when playback was not started, so it is not retried.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service exist; otherwise
            // onServiceConnected still gets to act on it.
            autoPlayFirst = false;
        }
    }

    /**
     * Modes live in a preferences file shared by name; list position and track state use this
     * activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatPref returns null only when no preferences are available. Otherwise a missing key
     * yields OFF, so the fallbacks below are reached only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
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

    /**
     * Same rule as getRepeatMode: the fallbacks apply only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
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
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key gives SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity-private preferences that saveListPosition writes; with nothing saved, the
     * list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Runs from onPause and before a refresh; nothing is saved when the layout manager is missing.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state and current index are saved alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates most UI work and every service broadcast. It is true only for a bound service whose
     * playlist matches this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as phone-capable.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount passes. A read-only mount reports a different state and fails this
     * test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a menu item yet, the flag defers the spinner. The flag survives recreation through
     * the saved instance state.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again each time because onStop clears it.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or another playlist playing, the controls reset to an idle state.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Not playing anything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The list is redrawn so its rows match the idle controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the duration, so progress, getPosition and seekTo all
                    // use the service's units.
                    seekBar.setMax(audioService.getDuration());

                    // Only overwrite the title when none is shown yet or it still reads "no
                    // track". This keeps error or now-playing text set by broadcasts.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.formatTime(length));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Progress polling starts only while playing; progressUpdater keeps itself
                    // going after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh. It reads audioService
                // when it is called, not when it is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Dragging seeks only when the service is playing this playlist, but
                            // the time label follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is passed through setCurrentPlaylist, not in the intent, and is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.action.SAVE", null,
                this, Audio483604_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483604_playlist.json");
        Audio483604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time view; otherwise the blinker is left running.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions such as NO_POSITION are ignored.
        if (i < 0) {
            return;
        }
        // The row position is used directly as the playlist index.
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483604");
    }

    /**
     * Items are added with the track index as item id and the action as group id: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // An index outside the playlist, or a missing playlist, leaves the menu without any
        // entries from this class.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The info entry needs an item. A null item gets the generic header and no info entry,
        // while the sound and share entries are still offered.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone cannot be set without phone service, so that entry is left out.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483604_activity_title);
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
        return themeHelper.checkParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 50 is the request code passed to startActivityForResult for the write-settings screen;
        // the two must stay equal.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry only if a sound request was saved. The retry may still stop to ask for
                // storage permission.
                if (this.requestCode != -1 && this.requestTrack != -1) {
                    applySoundWithPermission(this.requestCode, this.requestTrack);
                }
            } else {
                this.requestCode = -1;
                this.requestTrack = -1;
            }
        }
        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need a bound service and are ignored without one. Previous and next go
     * to the service when it plays this playlist. Otherwise they move only the local playlist and
     * redraw the list, or they show an error when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, so a service on another playlist
                // switches to this one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                // The playlist's current index picks the track; with no playlist, track 0 is
                // requested.
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483604");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (getRepeatMode()) {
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
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id carries the track index. Groups 1–3 are
        // the sound codes that applySoundWithPermission and the permission request codes use.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked before storage permission; without it the
                    // user is sent to settings first.
                    if (canWriteSettings())
                        applySoundWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        applySoundWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        applySoundWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackText = describeTrack(audioItem);
                            // Falls back to naming the app when there is no track text.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        AppUtils.getAppTitle(this, appTitleIndex));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only the item is stored here; onPrepareDialog for the wait dialog starts
                        // the lookup for it.
                        pendingItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live or non-downloadable items are ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Download the track and have the cache service start playback through a pending intent
                        int requestId = IdGenerator.nextId();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // The play intent names the track index, player type, playlist id, manager
                        // prefix and title, so AudioService is told which playlist and track to
                        // play.
                        Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio483604_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        // A second pending intent asks the playlist manager to load the saved
                        // playlist file; it travels inside the play intent.
                        Intent requestIntent = Audio483604_PlaylistManager.createLoadIntent(this, "Audio483604_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, an existing PendingIntent that matches on component and request
                        // code would be returned with its old extras, and could start the wrong
                        // track.
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), requestIntent, 0));
                        PendingIntent servicePendingIntent =
                                PendingIntent.getService(this, requestId, serviceIntent, 0);

                        if (servicePendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download goes through an intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, servicePendingIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                        servicePendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio483604");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Plain download without autoplay. The bound service is called directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (cacheService == null) {
                            Intent download = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play
            case 15: // Resume
                // Play and resume both go through playTrack with the row's index.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483604");
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act only on the service's current track of this
                    // playlist.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18: // Stop and rewind
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    // Rewinding the current track seeks the service to 0 and resets its cached
                    // progress. For any other track only the cached progress is reset, and only
                    // when the cache service is bound.
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(itemId), 0);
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
            case 19:
                if (playlist != null) {
                    // Delete uses the bound cache service when present; otherwise it sends a
                    // DELETE intent for the item's uri.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // it did nothing.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Fetched here so that onStart can register the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483604_activity_title);

        boolean needInfo = false;
        // The controls come from a stub. If inflation returns nothing, the stub is hidden.
        ViewStub ms = (ViewStub) findViewById(R.id.music_controls);
        if (ms != null) {
            ms.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // a new one.
            ms.setInflatedId(View.NO_ID);
            View v = ms.inflate();
            if (v == null) {
                ms.setVisibility(View.GONE);
            }
        }

        // Every transport and mode button routes to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null)
            ibPrev.setOnClickListener(this);
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null)
            ibNext.setOnClickListener(this);
        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null)
            ibShuffle.setOnClickListener(this);
        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null)
            ibRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores track-info and menu state. A pending info request reopens its wait dialog, and
        // onPrepareDialog starts the fetch again.
        if (bundle != null) {
            // Restored values are read before the playlist logic below, which uses
            // showingTrackInfo and needInfo to choose the reload age.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");

            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            // -1 when the intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // See if already loading
        if (!Audio483604_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio483604_track_types, R.array.Audio483604_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload no more than once a day, unless track info is showing or being fetched
                long maxAgeMilligals = 24 * 60 * 60 * 1000;
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a maxAge of 0 is
                // passed instead while info is involved.
                if (showingTrackInfo || needInfo) {
                    maxAgeMilligals = 0;
                }
                loadPlaylistIfStale(maxAgeMilligals);
            } else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // with the saved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio483604/playlist_79";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio483604_track_files,
                        R.array.Audio483604_track_titles, R.array.Audio483604_track_descriptions,
                        R.array.Audio483604_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // Built synchronously, so the list is filled before onStart binds the service.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When created fresh, mark the playlist as expandable here in case
            // the loader/expander finishes before onStart
            if (bundle == null) {
                // Assigned only on a fresh start; a restored start keeps the flags read from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio483604_track_types, R.array.Audio483604_track_files);
            }

            // A running expansion shows the spinner at once, or defers it until the menu exists.
            if (Audio483604_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad fills the same container again later.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply initial theme colors; -1 reads them from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the activity calls this once per id until removeDialog, and it calls
     * onPrepareDialog before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept so onPrepareDialog can fill the view and onSaveInstanceState can read its
                // scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Dismissing or cancelling clears the flag, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case GETTING_INFO_DIALOG:
                // The wait dialog has no buttons; it can only be cancelled, which runs the
                // listener below.
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the wait dialog cancels the fetch and forgets the item.
                        // removeDialog makes the next showDialog build a new dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                return waitDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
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

        // The refresh item is kept only for playlists that can be expanded; a spinner requested
        // earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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
        // Reloads the same ad container that onCreate filled.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result cannot try to show a dialog on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stopped directly because stopTitleBlink skips the stop when the time view is missing.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items returning false fall through to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The position is saved first, so refreshPlaylistView can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio483604");
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the superclass handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share: {
                String trackText = "";
                // Share uses the service's track while it is prepared, and otherwise describes the
                // playlist's current item. The app title is the last resort.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    // Example: title "Song" on a uri-showing item gives the listening_to text for
                    // "Song", a space, then the uri. A no_track title leaves only the uri.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.showUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appTitleIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                // result is false, so the superclass also sees the item after the mode is set.
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                result = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result)
            return super.onOptionsItemSelected(item);
        else
            return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so it survives recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog activeDialog) {
        super.onPrepareDialog(id, activeDialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, shoutcast, description) is shown only when its
            // text is non-empty; otherwise its heading, line and text are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View bitRateHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View bitRateLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView bitRateText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Only showTrackInfo builds shoutcast text, from a live-stream lookup that
                // returned info. The other paths that fill the fields leave it empty, so this
                // section stays hidden for them.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (bitRateHeading != null)
                        bitRateHeading.setVisibility(View.VISIBLE);
                    if (bitRateLine != null)
                        bitRateLine.setVisibility(View.VISIBLE);
                    if (bitRateText != null) {
                        bitRateText.setText(trackInfoShoutcast);
                        bitRateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bitRateHeading != null)
                        bitRateHeading.setVisibility(View.GONE);
                    if (bitRateLine != null)
                        bitRateLine.setVisibility(View.GONE);
                    if (bitRateText != null)
                        bitRateText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied again only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the description text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_INFO_DIALOG) {
            // Live streams use StreamInfoTask on the uri, assets use AssetInfoTask on a file
            // descriptor, and anything else uses RemoteInfoTask on the uri.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams are queried unless this uri was the last to fail, in which case
                // empty info is shown at once.
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        // Set again so that a save during the fetch still records the item.
                        pendingItem = audioItem;
                        // Remembers a failing stream so it isn't queried again
                        StreamInfoTask.DownloadListener2 streamDelegate = new Audio483604$TrackInfoDownloadListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(streamDelegate);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // TrackInfo.empty() sends showTrackInfo down its no-info branch, so only the
                    // title and description appear.
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoListener infoDelegate = new Audio483604$TrackInfoLoadedListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoDelegate);
                    infoTask = task;
                    try {
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + audioItem.uri : audioItem.uri;
                        // openFd throws when the asset cannot be opened as a descriptor, which
                        // leads to the fallback below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the request is cleared and the item's
                        // own title and description are shown.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio483604$TrackInfoFallbackRunnable(this, audioItem));
                        }
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(infoDelegate);
                infoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // Reached when there is no pending item. The removal is posted so it runs after
            // showDialog has finished showing this dialog, not while it is being prepared.
            if (handler != null) {
                handler.post(new Audio483604$TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode menu checkbox
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu ss = shuffleModeItem.getSubMenu();
            if (ss != null) {
                // SEQUENTIAL checks shuffle_mode_off, and any other mode checks shuffle_mode_on.
                MenuItem checkItem = ss.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Set repeat mode menu checkbox
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu ss = repeatModeItem.getSubMenu();
            if (ss != null) {
                Playlist.RepeatMode currRepeatMode = getRepeatMode();
                // Starts at repeat_mode_off, so OFF and any unlisted mode check it.
                int checkItemId = R.id.repeat_mode_off;
                switch (currRepeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = ss.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound codes 1–3 passed to requestPermissions. The track comes
        // from the saved field, because the callback carries no track.
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as denied, and a denial leaves the sound unchanged
                // without a message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(requestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(requestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Ready for request again
        this.requestCode = -1;
        // Both fields are cleared for every request code, including codes handed to the
        // superclass.
        requestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists that need expansion are refreshed here. A saved but unexpanded playlist
        // is expanded; a saved one is reloaded if it is over a day old.
        if (playlistExpandable) {
            AdManager.refresh();

            // If have incomplete playlist from a previous save, complete it
            PlaylistStatus status = Audio483604_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86,400,000 ms, the same one-day limit that onCreate uses.
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only while a fetch is outstanding, so onCreate can start it again.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved even when null; reading a missing or null string back also yields null.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise the last
        // saved value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Keys must match those read in onCreate, including "LastBad7Html".
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start; the connection callback completes the setup.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action is used only to bind; bindService does not deliver the intent to
            // onStartCommand.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /* Receiver for playing state changes */
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Receivers are registered with LocalBroadcastManager, so only in-process broadcasts
            // arrive. Each is registered once per start and released in onStop.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        /* Receiver for setting as ringtone */
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        /* Receiver for PlaylistManager */
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Brings the controls up to date even before the service connects.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless a save or expand is already running
        if (playlistExpandable && !Audio483604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only after a connection; cached views are dropped and looked up again
        // on the next start.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView cleared, refreshPlaybackState treats the title as unset on the next
        // start and writes the service's title.
        trackTitleView = null;
        seekBar = null;
        // Also clears the deferred spinner flag, so a later menu build does not restart the
        // spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color; the controls keep their current background.
        if (bgColor != -1) {
            swatchColor = bgColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        // textColor becomes the accent color; -1 makes applyThemeColors read it from the toolbar
        // theme instead.
        applyThemeColors(textColor);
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

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces this screen's, a
     * missing one starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true only when the service is
                // bound and either holds no playlist or holds one matching the old playlist, so a
                // service playing some other playlist is left alone.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap, so the loaded playlist keeps the user's saved
                // shuffle and repeat choices instead of whatever the file held.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist receivedPlaylist = Audio483604_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // This screen's field already points at the received playlist, so the sameAs
                    // check in syncServicePlaylist compares the service's playlist with the new
                    // one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back, so its file reflects the adopted modes.
                    savePlaylist();

                    if (updateService) {
                        // The service ends up with this playlist whenever updateService was true,
                        // even if syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackState();

                    // Matches onServiceConnected: a service paused on this playlist makes the time
                    // label blink.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is built by expanding the resource arrays
                // instead.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist: decided against the old playlist, before the
                // expanded one replaces it.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist receivedPlaylist = Audio483604_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no playlist came back, so the spinner does not run forever.
                stopRefreshSpinner();
                return;
            }
            // The first test holds whenever the second does, so this branch runs for ERROR alone
            // and PLAYLIST_SAVED has no effect.
            if (!"com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name or valueOf throws. Only an
                    // expansion error has an effect here: it stops the spinner.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls. State changes switch the buttons, the blinking
     * and the title; position changes move the seek bar; now-playing text sets the title; errors
     * replace it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts for another playlist are not ours
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing extra or an unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing shows pause and resets progress to 0:00 before playback
                        // starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Looked up again if it was cleared, so a stop can still reset the bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Leave "no track" in place; any other title is blanked on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads duration and position, and restarts progress polling.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to "no track". While stopped, a non-default title is
                // blanked instead, matching the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Same pattern as the playlist receiver: TRACK_CHANGED passes through with no effect,
            // and only ERROR sets the title.
            if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each cached entry with the file on disk
     * and with the service's current track. It returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * doInBackground and onPostExecute reach the playlist, the services and the list through
         * this reference.
         */
        Audio483604 activity;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Network state is read once per pass, so a change midway applies from the next
                // run.
                boolean onWifi = NetworkState.isWifiConnected();
                boolean onMobile = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist playing, isCurrentTrack is tested against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);

                            // getCacheItem is called only after isInCache has confirmed the entry.
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A retained entry stays retained only when on Wi-Fi with a
                                // non-empty file name whose file exists; otherwise the flag is
                                // dropped.
                                if (cacheItem.retained) {
                                    boolean confirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!confirmed) {
                                        activity.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Example: a DOWNLOADED entry on Wi-Fi whose file exists
                                    // becomes retained. Off Wi-Fi, or with the file gone, its
                                    // state drops to NONE. Both outcomes count as a change.
                                    boolean confirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (confirmed) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading when on mobile data, but only
                                // if it is downloadable and not a live stream.
                                if (onMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's cache state mirrors the service. A track that is
                            // neither playing nor paused is left unchanged and does not count as a
                            // change.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the cached files
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    boolean confirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (confirmed) {
                                        continue;
                                    }
                                    activity.cacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean confirmed = onWifi && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (confirmed) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a retained flag was dropped or a downloaded
                                // entry was updated; the continue statements skip it otherwise.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // onPostExecute redraws the list only when this is true and the task was not
            // cancelled.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
