/*
 * Runs a playlist screen: it builds or loads a Playlist, lists it in a RecyclerView and drives a
 * bound AudioService with play, pause, stop, previous and next intents, mirroring the service's
 * state into buttons, a seek bar and a title line. State comes back as local broadcasts from the
 * player, the playlist manager and the ringtone service, whose receivers live from onStart to
 * onStop. Shuffle and repeat choices are kept in shared preferences and copied into the screen's
 * and the service's playlist. Track info runs through managed dialogs 2 and 3.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.content.pm.PackageManager;

public class Audio609952 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener, PlaylistAdapter2.ActionCallbackOne, PlaylistAdapter2.ActionCallbackTwo {
    private static boolean sEnabled = true;
    /**
     * One checker held statically and shared by every instance of the screen; isParentReachable
     * asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background pass that reconciles cache states with the disk. onStop cancels it and drops the
     * reference, so a later run needs a new task.
     */
    private Audio609952.CacheSyncTask cacheTask;
    /**
     * Starts at -1 and is handed to AppUtils.getDisplayName to build the fallback share text when
     * no track text is available.
     */
    int highlightIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, and onPrepareDialog scrolls back to it; showTrackInfo sets
     * it to 0 so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position, so both do nothing until the dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are the dialog's content. setTrackInfo fills them, they survive
     * recreation through the saved state bundle, and onPrepareDialog shows a section only when its
     * string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is saved under "GettingTrackInfo"; if it comes back in
     * onCreate, the lookup counts as pending and the playlist refresh is asked with a max age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the progress dialog or destroying the screen cancels it
     * with interruption allowed and clears it.
     */
    TrackInfoTask infoTask;
    /**
     * Value last reported through AudioItemCallback.onStatus with code -1 or -3.
     * differsFromLastHtml compares item URIs against it, and it survives recreation under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK button and cancel clear it;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's playlist when a LOADED or EXPANDED broadcast arrives,
     * so code that holds it must not keep an old reference.
     */
    private Playlist playlist;
    /**
     * True when the track arrays call for loading through the playlist manager service rather than
     * building the list in place. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once and clears the flag;
     * autoPlayTrack takes precedence over it.
     */
    private boolean needsReload;
    /**
     * Sound kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1 means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Despite its name this holds the track index for the pending sound request, -1 when none.
     * Both pending fields are set together and cleared together.
     */
    private int pendingPlayerType = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * The seek bar and the two time labels are looked up lazily. onStop nulls seekBar and
     * titleView so the next access finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTitleText, kept even when the view is missing. Several checks compare
     * it with the no_track string, and it is saved as "StatusText".
     */
    private String statusText;
    private TextView titleView;
    /**
     * Starting tint, replaced by applyThemeColors. activeColor tints the transport buttons, the
     * title and the time labels and marks an active shuffle or repeat mode.
     */
    private int activeColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators in their inactive state. applyThemeColors derives
     * it from the toolbar theme, and it falls back to activeColor.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBindPending stops
     * onStart and playTrack from binding a second time while a bind is still in flight; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags gate the context menu entries and the share action. All start true and are only
     * read in this class.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase of the current-time view. Each tick of titleBlinker shows the view when the flag
     * is set, then flips the flag.
     */
    private boolean titleVisible = false;
    /**
     * Built while the activity is constructed, so it is tied to the main thread's looper and the
     * runnables posted to it can touch views.
     */
    private final Handler handler = new Handler();
    private int swatchColor;
    /**
     * When true the options menu keeps the refresh item. It is set for expandable playlists and
     * restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * A refresh spinner was asked for before the menu existed. onCreateOptionsMenu starts it once
     * refreshItem is known, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    private int displayRotation = -1;
    private AdController adController;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is played once both the playlist and the service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The receivers are created and registered in onStart and set back to null in onStop, so the
     * null checks in onStart register each one only once per start.
     */
    private Audio609952.AudioServiceReceiver audioReceiver;
    private Audio609952.SetRingtoneReceiver ringtoneReceiver;
    private Audio609952.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Run when the bind to AudioService completes. It stores the service, refreshes the player
     * views, then reconciles the playlists: an empty service gets the screen's playlist, and a
     * service already holding the same playlist has its instance adopted so both share one current
     * index and order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. The null checks on audioService
            // further down cover the case where that reference yields null.
            Audio609952.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio609952.this.serviceBound = true;
            Audio609952.this.updatePlayerUi();
            // If this playlist is paused in the service, the time view starts blinking at once
            // instead of waiting for the next Paused broadcast.
            if(Audio609952.this.audioService != null && Audio609952.this.isPlayingThisPlaylist() && Audio609952.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio609952.this.startBlinking();
            }

            if(Audio609952.this.playlist != null && Audio609952.this.audioService != null) {
                Playlist servicePlaylist = Audio609952.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service plays another, non-empty playlist, neither side is changed
                    // and the screen keeps its own list.
                    if(Audio609952.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // After this both fields refer to one object, so index changes made by the
                        // service show in the adapter at once.
                        Audio609952.this.playlist = servicePlaylist;
                        // resumePosition 0 and auto-resume off make the next start play from the
                        // beginning rather than resume a saved position.
                        Audio609952.this.audioService.resumePosition = 0;
                        Audio609952.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio609952.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio609952.this.audioService.setPlaylist(Audio609952.this.playlist);
                    Audio609952.this.audioService.resumePosition = 0;
                    Audio609952.this.audioService.setAutoResume(false);
                }

                // A requested track wins over needsReload. Both flags are cleared after either
                // path so a later reconnect does not restart playback.
                if(Audio609952.this.autoPlayTrack >= 0) {
                    Audio609952.this.playTrack(Audio609952.this.autoPlayTrack);
                    Audio609952.this.autoPlayTrack = -1;
                    Audio609952.this.needsReload = false;
                } else if(Audio609952.this.needsReload) {
                    Audio609952.this.playTrack(0);
                    Audio609952.this.needsReload = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the saved modes, which may differ
            // from the service's own.
            Audio609952.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, which is
            // why playTrack can meet a non-null service that is no longer bound.
            Audio609952.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it names the cache file and then imports the
     * screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio609952.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio609952.this.cacheBound = true;
            Audio609952.this.cacheService.setCacheFileName("audio_cache.dat");
            Audio609952.this.cacheService.importCacheFile("Audio609952_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio609952.this.cacheBound = false;
            Audio609952.this.adController = null;
        }
    };

    // Toggles the current time view on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio609952.this.currentTimeView != null) {
                Audio609952.this.currentTimeView.setVisibility(Audio609952.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Audio609952.this.titleVisible = !Audio609952.this.titleVisible;
            }
        }
    });

    /**
     * Pushes the service's position into the seek bar and the current-time label. It reposts
     * itself every 1000 ms only while the service reports playing, so it stops on pause or stop;
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio609952.this.audioService != null) {
                if(Audio609952.this.seekBar != null) {
                    int position = Audio609952.this.audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the label then shows 0:00.
                    if(position != -1) {
                        Audio609952.this.seekBar.setProgress(position);
                        Audio609952.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        Audio609952.this.seekBar.setProgress(position);
                        Audio609952.this.setCurrentTimeText("0:00");
                    }

                    if(Audio609952.this.audioService.isPlaying()) {
                        Audio609952.this.seekBar.postDelayed(Audio609952.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped by the listening_to string. A titled item with
     * details becomes "Song (Artist, Album, Year)", leaving out empty parts: artist "A" and year
     * "1999" with no album give "Song (A, 1999)". An untitled item uses its URI, and a null item
     * gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are appended only when at least one exists; a bare title gets no
                // parentheses.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // Remote items also carry their URI after a space, so the shared text names the
                // stream source. Local items carry only the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone, notification or alarm sound for the track at index once
     * WRITE_EXTERNAL_STORAGE is granted. Without it, a rationale dialog or a direct permission
     * request is issued with type as the request code, and onRequestPermissionsResult finishes the
     * job from the pending fields.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPlayerType = index;
        // Any value other than PERMISSION_GRANTED means the storage permission
        // must be asked for first.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says one should be shown;
            // otherwise the request goes straight out.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other answer drops the pending request.
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio609952.this.pendingPermissionType = -1;
                            Audio609952.this.pendingPlayerType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType equals the type passed in, so the request code
                            // stays 1, 2 or 3 and onRequestPermissionsResult can map it back.
                            ActivityCompat.requestPermissions(Audio609952.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio609952.this.pendingPermissionType);
                            break;
                        default:
                            Audio609952.this.pendingPermissionType = -1;
                            Audio609952.this.pendingPlayerType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio609952.this.pendingPermissionType = -1;
                        Audio609952.this.pendingPlayerType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            // The pending fields stay set here because the permission answer arrives later and
            // still needs them.
            return;
        }

        // Menu types map onto setMediaAs codes: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm). Type 3 is not passed through as is, because getRingtoneTypeName rejects 3.
        switch(type) {
        case 1:
            this.setMediaAs(index, 1);
            break;
        case 2:
            this.setMediaAs(index, 2);
            break;
        case 3:
            this.setMediaAs(index, 4);
            break;
        default:
            break;
        }

        // Cleared only after the synchronous path; a stale pair would otherwise be replayed by
        // onActivityResult.
        this.pendingPermissionType = -1;
        this.pendingPlayerType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the max age
     * through unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second one starts expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.action.LOAD", null, this, Audio609952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609952_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog strings from an item and optional stream metadata. A null result, or the
     * very object DownloadResult.empty() returns (compared by reference), gives the bare item
     * title and no stream section. Artist, album and year are set to empty strings, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if(result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators, then
            // the song, e.g. "Station", blank line, "Song". An empty song title leaves the item
            // title alone.
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
            // Five lines follow: online or offline, depending on whether streamStatus is non-zero,
            // then current and unique listeners, peak listeners, maximum listeners and bitrate,
            // joined by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup and shows the result. The lookup fields are cleared at once, so a save that
     * happens before the posted step runs records no pending lookup. The dialog work is posted to
     * the main-thread handler because callers may run off it.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog 3 before dialog 2 is shown, so the two do not
                    // stack.
                    Audio609952.this.removeDialog(3);
                    Audio609952.this.setTrackInfo(item, result);
                    Audio609952.this.trackInfoScrollY = 0;
                    Audio609952.this.showingTrackInfo = true;
                    Audio609952.this.showDialog(2);
                    Audio609952.this.differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint; SHUFFLE keeps the current drawable and
     * uses the active tint. Any other mode resets icon and tint and returns early, before the
     * shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.accentColor;
                break;
            case SHUFFLE:
                color = this.activeColor;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, then to the service's, redraws the
     * indicator, saves the mode name and shows an optional toast. Turning shuffle on shuffles the
     * screen's list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder reports it differs from the
            // screen's list, or when the screen has none, so a list that already matches is not
            // shuffled a second time.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // commit writes synchronously, so loadSavedShuffleMode reads the new name at once. It is
        // stored with name() and read back with valueOf, so renaming an enum constant breaks saved
        // values.
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the active tint after the shared setColorFilter
     * line. Unknown modes reset the icon and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
            case OFF:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.accentColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            default:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the screen's playlist, redraws the
     * indicator and saves the mode name. The options menu passes a null message, so no toast is
     * shown there.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so callers switch on `which` for BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service plays and its playlist is this screen's. Playback
        // started from another list leaves the play button showing here.
        boolean showPause = playing && this.isPlayingThisPlaylist();

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // The file name is resolved through the cache service's path. A missing service, or a null
        // or empty name, counts as no file.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private boolean differsFromLastHtml(String uri) {
        // True for a non-null URI other than the last failing one; a null URI gives false, which
        // routes a live stream straight to an empty result.
        return uri != null && !uri.equals(this.lastErrorHtml);
    }

    /**
     * Keeps the pending request, then asks the user to open the system write-settings screen for
     * this package with request code 50. onActivityResult re-checks canWriteSettings and continues
     * through setSoundWithPermission, which may still ask for storage permission.
     */
    private void requestWriteSettingsAccess(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingPlayerType = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio609952.this.pendingPermissionType = -1;
                    Audio609952.this.pendingPlayerType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                    Audio609952.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio609952.this.pendingPermissionType = -1;
                    Audio609952.this.pendingPlayerType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio609952.this.pendingPermissionType = -1;
                Audio609952.this.pendingPlayerType = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers here assign this.playlist to newPlaylist before calling, so the isSameInstance
        // check asks whether the service already holds the new object; if so, no index matching is
        // needed and only playerState is copied.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                if(!servicePlaylist.isSameInstance((Object)this.playlist)) {
                    // A different playlist in the service is left untouched, and the new one is
                    // not handed over.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is found in the new list, first by indexOf and
                    // then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                // Example: if the reloaded list holds a new object for the same
                                // track, indexOf gives -1 and the URI lookup finds it. If both
                                // fail, the -1 fails isValidIndex and the new list keeps its own
                                // index.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so saveListPosition
                // records the right state later.
                newPlaylist.playerState = this.audioService.getState();
            }

            // A null service playlist skips the matching block, and the new list is handed over as
            // is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queuing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means "derive it": activeColor becomes the primary text color of the toolbar
     * theme. If that theme can't be resolved, activeColor keeps its earlier value. accentColor is
     * then the theme's secondary text color for the active color, falling back to activeColor, and
     * the controls are tinted from both.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.accentColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Order of checks: external storage mounted, a valid index, not a live stream, and for
     * ringtones (type 1) a phone. The result is reported back
     * through broadcasts handled by SetRingtoneReceiver.
     */
    private void setMediaAs(int index, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem item;
            // An index outside the playlist gives a null item and the could-not-get-item toast
            // rather than an exception.
            if(this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            } else {
                item = null;
            }

            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if(!this.hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist's asset folder and the sound
                    // code 1, 2 or 4.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks index as current in the screen's list, then starts playback only when the adapter has
     * an item there and a service reference exists. If the service isn't bound, a bind is started
     * and onServiceConnected refreshes the views; otherwise they are refreshed here.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTitleText look the view up again.
            this.titleView = null;
            // audioService can be non-null while unbound, because onStop unbinds but keeps the
            // reference. Binding again restores the connection.
            if(!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a setMediaAs code to its display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other code, including the menu type 3, throws IllegalArgumentException, which is why the
     * callers turn 3 into 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if(type != 4) {
            switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    private void setTitleText(String text) {
        // Recorded even when the view is absent, so saved state and the no-track checks still see
        // the latest text.
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays. An empty
     * Playlist with the current modes and owner is placed in the manager's static slot before the
     * service starts, and the manager is told to save after expanding. The refresh spinner runs
     * until the PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio609952_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio609952/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio609952_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609952_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609952_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609952_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609952_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609952_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first call, otherwise swaps in the current playlist, then restores
     * the saved scroll position. With a service present it may start a track: autoPlayTrack first,
     * else track 0 when needsReload is set. Without a service both stay pending for
     * onServiceConnected.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio609952));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist). A playing service is
                // never interrupted, nor one paused on this same list; then the request is just
                // dropped.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.needsReload) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            // Cleared whether or not playback began, so the request is tried only once.
            this.needsReload = false;
        }
    }

    /**
     * Repeat and shuffle modes live in this named file; the list position uses the activity's
     * private getPreferences(MODE_PRIVATE) file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value, defaulting to OFF, wins whenever preferences exist. The playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved name, defaulting to SEQUENTIAL, then the playlist,
     * the service and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved "listIndex", 0 when nothing was saved. Callers run it after the adapter
     * is set, so the position refers to the current rows.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's player state and current index, in the activity's private preferences.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when the service exists, the screen has a playlist and the service's list is the
     * same playlist. Most controls and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no separate write-settings grant, so it counts as given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE (0) marks a device with no
        // phone, which hides the ringtone option and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if(this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED; read-only or absent storage fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before that, progressWhenReady
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Rebuilds the player area from the service. When this playlist is loaded it sets the seek
     * range, position, times and title, starts the progress poll while playing and wires user
     * seeking. Otherwise it disables the bar, zeroes the times, shows no_track and steadies the
     * blinking view.
     */
    private void updatePlayerUi() {
        // Looked up again on each call instead of using the cached field, because onStop cleared
        // it.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when there is none yet, no view
                    // is cached or it still says no_track, so text set by a NOW_PLAYING broadcast
                    // is not overwritten.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 means none is known yet and shows as 0:00.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while it plays this list,
                        // but the label follows the thumb either way.
                        if(fromUser && Audio609952.this.audioService != null) {
                            if(Audio609952.this.isPlayingThisPlaylist()) {
                                Audio609952.this.audioService.seekTo(progress);
                            }

                            Audio609952.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.showTitleSteady();
            // The idle branch redraws the rows so none stays marked as playing.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts this.playlist in the manager's static slot before starting the SAVE service, which
     * writes it to the same JSON file that refreshPlaylist loads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.action.SAVE", null, this, Audio609952_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609952_playlist.json");
        Audio609952_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void showTitleSteady() {
        // Stops the blink and forces the view visible, so a blink stopped in its hidden phase does
        // not leave the time hidden.
        if(this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index means no row, so the tap is ignored.
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609952");
    }

    @Override
    public final void onBuildTrackMenu(ContextMenu menu, int index) {
        // Group ids double as action codes for onContextItemSelected, and each item id carries the
        // track index. Track info (group 6) is offered only for a real item, and the ringtone
        // entry only on a device with a phone.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.showRingtoneOption && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio609952_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is asked with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsAccess uses. resultCode isn't read; canWriteSettings
        // decides, and a refused grant drops the pending request.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPlayerType != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingPlayerType);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPlayerType = -1;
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
        // Buttons report through this one listener and are told apart by view id.
        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            // Play needs a service reference. It hands over the screen's playlist and starts the
            // current index, or 0 when there is no playlist, with player type 0.
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609952");
            }
        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the screen's cursor moves and the rows are redrawn.
            if(this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch(mode) {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info only records the item and shows progress dialog 3; onPrepareDialog starts the
        // actual lookup.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch(groupId) {
        case 1:
            if(this.showRingtoneOption) {
                // Each sound entry checks write-settings access before storage permission; without
                // it the user is sent to the system screen first.
                if(this.canWriteSettings()) {
                    this.setSoundWithPermission(1, itemId);
                } else {
                    this.requestWriteSettingsAccess(1, itemId);
                }
            }
            break;
        case 2:
            if(this.showNotificationOption) {
                if(this.canWriteSettings()) {
                    this.setSoundWithPermission(2, itemId);
                } else {
                    this.requestWriteSettingsAccess(2, itemId);
                }
            }
            break;
        case 3:
            if(this.showAlarmOption) {
                if(this.canWriteSettings()) {
                    this.setSoundWithPermission(3, itemId);
                } else {
                    this.requestWriteSettingsAccess(3, itemId);
                }
            }
            break;
        case 4:
            if(this.showShareOption) {
                Intent shareIntent = null;
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if(item != null) {
                        String text = this.buildNowPlayingText(item);
                        // The fallback names the app through AppUtils.getDisplayName with
                        // highlightIndex when the built text is empty.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getDisplayName(this, this.highlightIndex)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null) {
                    this.startActivity(shareIntent);
                }
            }
            break;
        case 11:
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                // Download-and-play applies only to downloadable items that are not live streams.
                if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, so two
                    // downloads don't resolve to one shared PendingIntent.
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = this.playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609952_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                    }

                    // A nested PendingIntent lets the player reload this screen's playlist file
                    // once the download has finished.
                    Intent loadIntent = Audio609952_PlaylistManager.createLoadIntent(this, "Audio609952_playlist.json");
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(playPendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same URI and auto-play intent starts it.
                        if(this.cacheService != null) {
                            this.cacheService.downloadWithOptions(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio609952");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if(this.cacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    } else {
                        this.cacheService.download(item.uri, false);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs a bound cache service; without one the entry does nothing.
            if(this.playlist != null && this.cacheService != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    this.cacheService.cancelDownload(item.uri);
                }
            }
            break;
        case 14:
        case 15:
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio609952");
            break;
        case 16:
            // Pause and stop act only when the chosen row is the current track of the list the
            // service plays.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.resumePosition = 0;
                this.audioService.setAutoResume(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.resumePosition = 0;
                this.audioService.setAutoResume(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 18:
            if(this.audioService != null && this.playlist != null) {
                boolean changed = false;
                // For the playing track, the service seeks to 0 and the cached position is reset.
                // For another track only the cached position is reset, which needs a cache
                // service; rows are redrawn only when something changed.
                if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if(this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                    }

                    changed = true;
                } else if(this.cacheService != null) {
                    this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                    changed = true;
                }

                if(changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null) {
                    if(this.cacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    } else {
                        this.cacheService.deleteCachedFile(item.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the controls, restores saved state and starts the playlist. An expandable list is
     * loaded through the manager; otherwise it is built from the resource arrays at once. If the
     * manager is already loading, only the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio609952_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty space remains.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // True when dialog 2 was showing or a lookup was under way before recreation.
        boolean trackInfoPending;
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        // autoPlayTrack is read only on a fresh start, so a rotation doesn't restart the requested
        // track.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // needsReload is reset here, so only autoPlayTrack can trigger playback after creation.
        this.needsReload = false;
        if(!Audio609952_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609952_track_types, R.array.Audio609952_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While track info is showing or pending, 0 is passed
                // instead.
                this.refreshPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio609952/playlist_6";
                Playlist.Builder trackBuilder = builder.loadTracks(this, R.array.Audio609952_track_files, R.array.Audio609952_track_titles, R.array.Audio609952_track_descriptions, R.array.Audio609952_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClass = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // Fresh starts during a load recompute expandability; recreation keeps the
                // restored flags.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609952_track_types, R.array.Audio609952_track_files);
            }

            if(Audio609952_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState reach
            // into it later.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Audio609952.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio609952.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and removes the dialog. When
            // no task is set, nothing is cleared.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if(Audio609952.this.infoTask != null) {
                        Audio609952.this.infoTask.cancel(true);
                        Audio609952.this.infoTask = null;
                        Audio609952.this.pendingItem = null;
                        Audio609952.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar; when sharing is disabled it is removed
        // instead.
        if(this.showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner asked for earlier is
        // started now that the item exists.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The task is cancelled so it can't report to a destroyed screen, and the blinker is
        // stopped.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so restoreListPosition can return to
            // it after the list is rebuilt.
            this.saveListPosition();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio609952");
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat menu choices apply only with a playlist; otherwise false passes the item to
            // the superclass.
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            String text = "";
            // Share prefers the service's text when a track is loaded, skipping no_track, and
            // appends the URI for remote items. Otherwise the screen's current item is used, then
            // the display-name fallback.
            if(this.audioService != null && this.audioService.isTrackLoaded()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }

                AudioItem current = this.audioService.getCurrentItem();
                if(current != null && current.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + current.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getDisplayName(this, this.highlightIndex)) : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle choices return false, so the superclass also gets the item after the
            // mode is set.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Position and player state are saved on every pause, so a later restoreListPosition
        // returns to the same row.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog (artist, album, year, stream status, description) is
        // hidden with GONE when its text is empty and shown with VISIBLE otherwise.
        if(id == 2) {
            // Sections are filled only while showingTrackInfo is set and the dialog view exists.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio609952.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips nothing later in the method; it just follows the
                        // scroll restore, which is posted so it runs after the dialog lays out its
                        // new text.
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Starts a lookup for pendingItem. A live stream uses MetadataTask unless its URI is
            // the last failing one, which gets an empty result at once; an asset uses
            // AssetInfoTask on an opened descriptor; anything else uses FetchTask with the URI.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.differsFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new AudioItemCallback(item));
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoResultCallback callback = new TrackInfoResultCallback(this, item);
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder, a slash and the item URI, e.g.
                        // "audio" and "a.mp3" give "audio/a.mp3". A null or empty folder leaves
                        // the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new TrackInfoUpdateRunnable(this, item));
                        }
                        return;
                    }
                }

                FetchTask fetchTask = new FetchTask(callback);
                this.infoTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed, with a toast, by a posted
            // task, after this preparation has finished.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio609952.this.removeDialog(3);
                        Toast.makeText(Audio609952.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the current shuffle mode; any mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // repeat_mode_off is the default, used for OFF and any unknown mode.
                int checkedId = R.id.repeat_mode_off;
                switch(mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type from setSoundWithPermission; types 1 and 2 map to
        // codes 1 and 2, type 3 to alarm code 4. Denial or an empty result just drops the request.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setMediaAs(this.pendingPlayerType, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setMediaAs(this.pendingPlayerType, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setMediaAs(this.pendingPlayerType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every request code, including ones handled by the superclass.
        this.pendingPermissionType = -1;
        this.pendingPlayerType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. EXPANDED expands again, SAVED reloads with
        // the 24-hour max age, and other statuses do nothing.
        if(this.playlistExpandable) {
            AdManager.refreshSession();
            PlaylistStatus status = Audio609952_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when non-null, so onCreate treats its presence as a pending
        // lookup.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // last stored value is saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0. BIND_AUTO_CREATE creates the service
        // if needed, and serviceBindPending blocks a second bind until the connection arrives or
        // onStop resets it.
        if(!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver listens on the local broadcast manager, so only broadcasts sent through
        // LocalBroadcastManager inside this app reach it.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio609952.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio609952.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio609952.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Runs before the connection may exist; without a service it shows the idle state until
        // onServiceConnected refreshes it.
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(this.playlistExpandable && !Audio609952_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding keeps audioService, so later code can still call it while serviceBound is
        // false.
        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the view caches makes the next start find the views again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means none, and the controls keep their background; the text color is
        // passed on, where -1 means derive it from the theme.
        if(swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Passes stream metadata for its item to showTrackInfo, and keeps the URL whose status page
     * could not be had (codes -1 and -3), so it isn't asked again.
     */
    private final class AudioItemCallback implements StreamInfoTask.DownloadListener2 {
        private final AudioItem item;

        AudioItemCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onDownloadResult(DownloadResult result) {
            Audio609952.this.showTrackInfo(this.item, result);
        }

        @Override
        public void onStatus(String html, int errorCode) {
            if (errorCode == -1 || errorCode == -3) {
                Audio609952.this.lastErrorHtml = html;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the screen's playlist is replaced: the service is updated only
                // when it exists and holds no playlist or the same one as before. A true value
                // therefore guarantees audioService is non-null at the setPlaylist below.
                if(Audio609952.this.audioService == null || Audio609952.this.audioService.getPlaylist() != null && !Audio609952.this.audioService.getPlaylist().isSamePlaylist(Audio609952.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio609952.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609952.this.getShuffleMode();
                Playlist loaded = Audio609952_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio609952.this.playlist = loaded;
                    // The saved modes are put on the loaded list, so choices made while it loaded
                    // are kept.
                    Audio609952.this.playlist.repeatMode = repeatMode;
                    Audio609952.this.playlist.shuffleMode = shuffleMode;
                    Audio609952.this.syncServicePlaylist(Audio609952.this.playlist);
                    Audio609952.this.refreshList();
                    Audio609952.this.updateModeIndicators();
                    // The loaded list is saved back through the manager right away.
                    Audio609952.this.savePlaylist();
                    if(updateService) {
                        Audio609952.this.audioService.setPlaylist(Audio609952.this.playlist);
                        Audio609952.this.audioService.resumePosition = 0;
                    }

                    Audio609952.this.updatePlayerUi();
                    // Paused playback of this list makes the time view blink again after the
                    // reload.
                    if(Audio609952.this.audioService != null && Audio609952.this.isPlayingThisPlaylist() && Audio609952.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio609952.this.startBlinking();
                    }
                }
                return;
            }

            if("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                Audio609952.this.expandPlaylist();
                return;
            }

            if("com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for LOADED, made before the playlist is swapped. No save
                // follows, since expandPlaylist asked the manager to save after expanding.
                if(Audio609952.this.audioService == null || Audio609952.this.audioService.getPlaylist() != null && !Audio609952.this.audioService.getPlaylist().isSamePlaylist(Audio609952.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio609952.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio609952.this.getShuffleMode();
                Playlist expanded = Audio609952_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Audio609952.this.playlist = expanded;
                    Audio609952.this.playlist.repeatMode = repeatMode;
                    Audio609952.this.playlist.shuffleMode = shuffleMode;
                    Audio609952.this.syncServicePlaylist(Audio609952.this.playlist);
                    Audio609952.this.refreshList();
                    Audio609952.this.updateModeIndicators();
                    if(updateService) {
                        Audio609952.this.audioService.setPlaylist(Audio609952.this.playlist);
                        Audio609952.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even if the manager had no playlist to hand back.
                Audio609952.this.stopRefreshProgress();
                return;
            }

            // Only ERROR broadcasts get past this test. Of their statuses, only ERROR_EXPANDING
            // acts, by stopping the spinner.
            if(!"com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus doesn't define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        Audio609952.this.stopRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about playback of another list are ignored, so this screen's controls
            // don't show someone else's state.
            if(!Audio609952.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // AudioService.PlaybackState.valueOf throws for a null or unknown state name, so
                // STATE_CHANGED must carry a valid EXTRA_STATE.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if(Audio609952.this.audioService != null) {
                        Audio609952.this.setTitleText(Audio609952.this.audioService.getNowPlayingText());
                    }

                    // While preparing, the pause button shows and the time restarts at 0:00 before
                    // a position arrives.
                    Audio609952.this.updatePlayPauseButtons(true);
                    Audio609952.this.showTitleSteady();
                    if(Audio609952.this.seekBar != null) {
                        Audio609952.this.seekBar.setProgress(0);
                    }

                    Audio609952.this.setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    Audio609952.this.resetSeekBar();
                    Audio609952.this.updatePlayPauseButtons(false);
                    Audio609952.this.showTitleSteady();
                    // On stop the title is cleared unless it already reads no_track.
                    if(Audio609952.this.statusText != null && !Audio609952.this.statusText.equals(Audio609952.this.getString(R.string.no_track))) {
                        Audio609952.this.setTitleText("");
                    }
                    break;
                case Playing:
                    Audio609952.this.updatePlayerUi();
                    Audio609952.this.updatePlayPauseButtons(true);
                    Audio609952.this.showTitleSteady();
                    break;
                case Paused:
                    Audio609952.this.updatePlayPauseButtons(false);
                    Audio609952.this.startBlinking();
                    break;
                default:
                    break;
                }

                // Every state change redraws the rows so each one's play marker matches the
                // service.
                RecyclerView.Adapter adapter = Audio609952.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio609952.this.seekBar != null) {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    Audio609952.this.seekBar.setProgress(position);
                    Audio609952.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }

            if("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped and the title isn't no_track, so stopped playback doesn't
                // show a track as playing.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Audio609952.this.audioService != null && Audio609952.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio609952.this.statusText != null && !Audio609952.this.statusText.equals(Audio609952.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio609952.this.getString(R.string.no_track);
                }

                Audio609952.this.setTitleText(nowPlaying);
                return;
            }

            // Of the remaining actions only ERROR changes the view, by showing its message as the
            // title.
            if(!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio609952.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it at once.
         */
        Audio609952 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and returns whether any cache entry changed. The first
            // loop, with a service, also fixes playing states and resumes queued downloads; the
            // second, without one, only checks downloaded files against the disk.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.cacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.canDownload();
                if(this.activity.audioService != null) {
                    boolean isServicePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands as the current
                    // item for the sameAs checks.
                    AudioItem currentItem = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            if(this.activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    // An entry marked downloaded loses its retained flag when
                                    // storage is unavailable or its file is gone.
                                    if(!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setRetained(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are downloaded again only when StorageUtils
                                // allows downloads and the item is downloadable and not a live
                                // stream.
                                if(downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips it via
                            // continue and leaves it as it was.
                            if(isServicePlaylist && isCurrentItem) {
                                CacheItem.Status newStatus;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newStatus = CacheItem.Status.PAUSED;
                                }

                                this.activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        // A downloaded entry whose file is present needs no change
                                        // and doesn't count as one.
                                        continue;
                                    }

                                    this.activity.cacheService.setRetained(uri, false);
                                } else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setRetained(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Runs on the main thread. The rows are redrawn only when something changed and the
            // task wasn't cancelled.
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The steps the track-info classes (TrackInfoResultCallback...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio609952 audio) {
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio609952 audio) {
        audio.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio609952 audio) {
        audio.trackInfoScrollY = 0;
    }
}
