/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView, reflects the
 * state of a bound AudioService in a control strip, and sends play, pause, seek and skip commands
 * to that service as intents. The playlist is built either directly from resource arrays or, when
 * Playlist.isExpandable says so, by Audio483601_PlaylistManager, which loads, expands and saves it
 * in the background and reports back through local broadcasts that PlaylistManagerReceiver
 * handles. Binding and the registration of the three receivers both happen in onStart and are both
 * undone in onStop, so service and manager broadcasts reach the screen only while it is started.
 * Shuffle and repeat modes live in shared preferences and override the modes stored with a loaded
 * playlist. A per-track context menu fetches track info into managed dialogs 2 and 3, sets a track
 * as ringtone, notification or alarm sound after two permission steps, shares it, or drives
 * AudioCacheService downloads.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators, and its own item-click and context-menu listener for the PlaylistAdapter rows. All
 * playback work is done by the service; this class only mirrors the service's state and turns user
 * actions into intents or direct calls on the bound service.
 */
public class Audio483601 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, AdEvents.AdLoadListener, AdEvents.AdStateListener {
        private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

        /**
         * True when the track list comes from the playlist manager rather than straight from the
         * resource arrays. It decides whether onStop writes the playlist back and whether
         * onRestart re-syncs it, and it survives recreation under the key PlaylistIsExpandable.
         */
        private boolean playlistExpandable;
        /**
         * When set, the first track is played once both a playlist and a bound service exist. Both
         * onServiceConnected and refreshList consume it and clear it, so the start happens at most
         * once per request.
         */
        private boolean autoPlayPending;
        /**
         * Set while the activity is being retained across a configuration change; onPause clears
         * it again.
         */
        private boolean configChanging;
        protected LinearLayoutManager layoutManager;
        /**
         * The refresh entry of the options menu, whose action view is expanded to act as a
         * progress spinner. It is null before the menu is built and when the menu has no refresh
         * entry.
         */
        private MenuItem refreshMenuItem;
        /**
         * Remembers a spinner request made while refreshMenuItem was still null, so that
         * onCreateOptionsMenu can show the spinner once the item exists. Saved across recreation
         * as StartProgressWhenActionReady.
         */
        private boolean progressActive;
        /**
         * Whether the options menu keeps its refresh entry; it is set for manager-built playlists
         * and saved as NeedRefreshAction.
         */
        private boolean needRefresh;
        /**
         * True while the track-info dialog (id 2) should be on screen. onPrepareDialog fills the
         * dialog only while this is set, OK and cancel clear it, and it is saved so the dialog
         * contents can be rebuilt after recreation.
         */
        boolean showingTrackInfo;
        private int toolbarSwatchColor;

        /**
         * The playback service, taken from the binder when playerConnection connects. It stays
         * null before the first connection and is cleared in onDestroy; most commands check it and
         * do nothing without it. onServiceDisconnected leaves the old reference in place.
         */
        private AudioService audioService;
        private AudioServiceReceiver audioServiceReceiver;

        /**
         * Set by cacheConnection. When it is null, the cache actions in the context menu fall back
         * to starting AudioCacheService with an intent.
         */
        private AudioCacheService audioCacheService;
        private boolean cacheBound;

        /**
         * Like audioServiceReceiver, these are non-null only while registered: onStart creates and
         * registers each one, and onStop unregisters it and sets it back to null.
         */
        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;

        /**
         * The tracks this screen shows. It is replaced wholesale when the playlist manager
         * delivers a new list, and it can become the very object the service holds, after
         * onServiceConnected adopts the service's copy. From then on both sides share one current
         * index and one order.
         */
        private Playlist playlist;
        /**
         * Process-local broadcast bus; all three receivers are registered on it, so only senders
         * in this app process reach them.
         */
        private LocalBroadcastManager broadcastManager;
        private AdLoader pendingLoader;

        /**
         * Cached views. The text setters look them up on first use, and onStop clears titleView
         * and seekBar so they are looked up again after the next start.
         */
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView titleView;
        private ImageButton playButton;
        private ImageButton pauseButton;

        /**
         * Passed to AppUtils.getAppName when the share text falls back to the app name.
         */
        int appTitleRes = -1;
        /**
         * The sound request that is waiting for a permission answer. pendingRequestCode is 1, 2 or
         * 3 for ringtone, notification or alarm, and pendingSoundType carries the playlist
         * position of the chosen track. Both are -1 when nothing is pending.
         */
        private int pendingRequestCode = -1;
        private int pendingSoundType = -1;

        private PlayerType playerType = PlayerType.STREAM;

        /**
         * One Toast is reused, so quick shuffle or repeat messages replace each other on screen
         * instead of queuing up one after another.
         */
        private Toast toast = null;
        /**
         * Cancelled and dropped in onStop.
         */
        private CacheSyncTask cacheTask;

        /**
         * accentColor tints the transport buttons, the times and the title, and also the shuffle
         * and repeat indicators while a mode is on. iconColor tints those indicators while their
         * mode is off. applyThemeColors replaces both starting values.
         */
        private int accentColor = -536870913;
        private int iconColor = -536870913;

        /**
         * serviceBound follows the connection callbacks. bindRequested stops onStart from binding
         * a second time while a bind is still pending. onStop clears both, but only after an
         * actual unbind.
         */
        private boolean serviceBound = false;
        private boolean bindRequested = false;

        /**
         * All of these start true. They decide which context-menu entries are added and whether a
         * selected entry is acted on; shareAsAction puts share in the toolbar as a permanent
         * action.
         */
        private boolean ringtoneMenuEnabled = true;
        private boolean notificationMenuEnabled = true;
        private boolean alarmMenuEnabled = true;
        private boolean shareMenuEnabled = true;
        private boolean shareAsAction = true;

        /**
         * The visibility the next blink tick applies to the current-time view; it flips on every
         * tick.
         */
        private boolean blinkVisible = false;

        /**
         * The last text written to the title view. It is saved across recreation and compared
         * against the no_track string, to tell a real title apart from the placeholder.
         */
        private String statusText;

        /**
         * Created with the activity and therefore bound to the looper of the thread that built it,
         * the main thread. Track-info results and error toasts are posted through it so they touch
         * views on that thread.
         */
        private final Handler handler = new Handler();

        private int lastRotation = -1;

        /**
         * The track list; onCreate sets it, and several methods use it without a null check.
         */
        protected RecyclerView recycler;

        /**
         * Connection to AudioService. On connect it refreshes the controls, reconciles this
         * screen's playlist with the one the service already holds, and carries out any autoplay
         * request that is waiting.
         */
        private ServiceConnection playerConnection = new ServiceConnection() {
                public final void onServiceConnected(ComponentName comp_name, IBinder binder) {
                        // The binder carries a reference to the service, and get() returns the
                        // instance, which is cast to AudioService.
                        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                        serviceBound = true;

                        // This runs before the playlists are reconciled, so the controls first
                        // show whatever the service is already doing.
                        refreshSeekAndControls();

                        // If playback is paused, start blinking the current time.
                        if (audioService != null && isPlayingThisPlaylist()) {
                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                        if (blinker != null) {
                                                blinker.start();
                                        }
                                }
                        }

                        // Set the service's playlist to that of this activity, unless
                        // the service already holds this playlist (in which case, use
                        // the service's copy instead).
                        if (playlist != null && audioService != null) {
                                // This local shadows the field, which is reached below as
                                // Audio483601.this.playlist.
                                Playlist playlist = audioService.getPlaylist();
                                // A service with no playlist, or an empty one, takes this screen's
                                // list. Its retry count and pending retry are reset so that a
                                // failure on an earlier list does not carry over to this one.
                                if (playlist == null || playlist.size() == 0) {
                                        audioService.setPlaylist(Audio483601.this.playlist);
                                        audioService.retryCount = 0;
                                        audioService.setRetryPending(false);
                                } else if (Audio483601.this.playlist.isSamePlaylist(playlist)) {
                                        Audio483601.this.playlist = playlist;
                                        audioService.retryCount = 0;
                                        audioService.setRetryPending(false);
                                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                                        if (adapter != null) {
                                                adapter.setPlaylist(playlist);
                                        }
                                }

                                // An explicit track from the launching intent takes precedence
                                // over the generic flag that starts from the first track, and each
                                // one is consumed once. Example: AutoPlayTrack 3 plays position 3
                                // and sets the field back to -1, so a later reconnect does not
                                // play it again.
                                if (autoPlayTrack >= 0) {
                                        playTrackAt(autoPlayTrack);
                                        autoPlayTrack = -1;
                                        autoPlayPending = false;
                                } else if (autoPlayPending) {
                                        playTrackAt(0);
                                        autoPlayPending = false;
                                }
                        }

                        // The indicators take the stored preference first; the playlist's or the
                        // service's mode is used only when no preferences can be read.
                        updateShuffleIndicator(resolveShuffleMode());
                        updateRepeatIndicator(resolveRepeatMode());
                }

                // Only the flag changes; audioService keeps its last reference.
                public final void onServiceDisconnected(ComponentName comp_name) {
                        serviceBound = false;
                }
        };

        /**
         * Connection to AudioCacheService. Once it connects, it tells the cache service which
         * files hold the shared audio cache index and this screen's playlist cache.
         */
        private ServiceConnection cacheConnection = new ServiceConnection() {
                public final void onServiceConnected(ComponentName comp_name, IBinder binder) {
                        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                        cacheBound = true;
                        audioCacheService.setCacheFile("audio_cache.dat");
                        audioCacheService.setPlaylistCacheFile("Audio483601_cache.dat");
                }

                public final void onServiceDisconnected(ComponentName comp_name) {
                        cacheBound = false;
                        // The loader kept for the cache service is dropped together with the
                        // connection.
                        pendingLoader = null;
                }
        };

        /**
         * Ticks while playback is paused and alternately hides and shows the current time. The
         * first tick finds blinkVisible false, hides the view and sets the flag, so the next tick
         * shows it again. It is started on Paused states and stopped through resetBlink or in
         * onDestroy.
         */
        private BlinkTimer blinker = new BlinkTimer(new Runnable() {
                public final void run() {
                        if (currentTimeView != null) {
                                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                        }
                }
        });
        /**
         * Position to play as soon as both a playlist and a service exist. It is read from the
         * AutoPlayTrack extra on a fresh start, and -1 means no request.
         */
        private int autoPlayTrack = -1;

        /**
         * Polls the service once a second while it is playing. Each run writes the position to the
         * seek bar and the current time, then reposts itself only if the service is still playing,
         * so pausing or stopping ends the loop after one last update.
         */
        private Runnable progressRunnable = new Runnable() {
                public final void run() {
                        if (audioService == null) {
                                return;
                        }

                        if (seekBar != null) {
                                int position = audioService.getCurrentPosition();
                                // A position of -1 means the service has none. The bar receives -1
                                // as it is, and the time text shows 0:00 instead of a formatted
                                // value.
                                if (position != -1) {
                                        seekBar.setProgress(position);
                                        setCurrentTimeText(TimeFormatter.format(position));
                                } else {
                                        seekBar.setProgress(position);
                                        setCurrentTimeText("0:00");
                                }

                                if (audioService.isPlaying()) {
                                        seekBar.postDelayed(progressRunnable, 1000L);
                                }
                        }
                }
        };

        /**
         * Final step of a track-info lookup. It first clears the markers for a lookup in progress,
         * then, on the handler's thread, closes the progress dialog and opens the info dialog with
         * fields built from the item and, for streams, from the stream metadata in info.
         */
        private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
                // Clearing these first means onSaveInstanceState no longer records a lookup in
                // progress, so a recreation after this point does not start it again.
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                        handler.post(new Runnable() {
                                public final void run() {
                                        // The progress dialog is removed rather than dismissed, so
                                        // the next lookup builds a fresh one through
                                        // onCreateDialog.
                                        removeDialog(3);

                                        String shoutcast = "";
                                        // Null, or the object TrackInfo2.empty() returns, means
                                        // there is no metadata. Only the title is shown, and the
                                        // stream section stays hidden because shoutcast stays
                                        // empty.
                                        if (info == null || info == TrackInfo2.empty()) {
                                                trackInfoTitle = item.title;
                                        } else {
                                                String sep = System.getProperty("line.separator");
                                                // Example: item title "Radio" and song title "Tune"
                                                // give "Radio", two line separators, then "Tune". An
                                                // empty song title leaves just "Radio".
                                                trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                                        item.title + sep + sep + info.getSongTitle() :
                                                        item.title;
                                                // Builds five lines joined with the platform line
                                                // separator: online or offline according to status
                                                // (any non-zero value counts as online), current and
                                                // unique listeners, peak listeners, maximum
                                                // listeners, and bitrate.
                                                shoutcast = getString((info.status != 0) ?
                                                        R.string.metadata_status_online :
                                                        R.string.metadata_status_offline) + sep +
                                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                                        getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                                        getString(R.string.metadata_bitrate, info.bitrate);
                                        }

                                        trackInfoShoutcast = shoutcast;
                                        // A stream lookup yields no artist, album or year, so
                                        // these three sections are hidden in the dialog.
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        // New info always opens scrolled to the top instead of at
                                        // the offset remembered from earlier info.
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        // showDialog makes onPrepareDialog copy these fields into
                                        // the dialog view each time it is shown, so setting the
                                        // fields first is required.
                                        showDialog(2);
                                        isNewBadUrl(item.uri);
                                }
                        });
                }
        }

        // The steps the track-info helpers (TrackInfoLoadedListener...) take around filling the fields.

        /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
        void clearOldDescription() {
                infoTask = null;
                pendingItem = null;
        }

        /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
        void setDescription() {
                removeDialog(2);
        }

        /** The info dialog opens at its top. */
        void updateTrackInfoDialog() {
                trackInfoScrollY = 0;
        }

        /**
         * The track whose info is being looked up. It is set before showDialog(3), cleared when
         * the lookup ends or is cancelled, and saved as GettingTrackInfo, so a lookup cut short by
         * recreation can be started again.
         */
        AudioItem pendingItem;
        /**
         * The running lookup task, kept so that cancelling the progress dialog or destroying the
         * activity can cancel it.
         */
        TrackInfoTask infoTask;
        /**
         * The last stream URL whose lookup reported code -3 or -1; a later request for the same
         * URL skips the network. It is volatile, so a write made on any thread is seen by the next
         * read.
         */
        volatile String lastBadUrl;

        // used in dialog
        String trackInfoTitle;
        /**
         * In the dialog, a null or empty value hides that field's heading, divider and text.
         */
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;

        // remembered scroll position in description view.
        int trackInfoScrollY;

        // remembered dialog view.
        private View trackInfoView;

        private static boolean sAllowPlayback = true;

        @Override
        protected boolean getHandleCustomWindowColor() {
                return false;
        }

        @Override
        protected boolean isParentReachable() {
                // The base class asks this whether its parent can be reached, passing the key
                // "material" to the shared checker.
                return themeHelper.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
                return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void setContentView() {
                // Supplies this screen's layout, audio_main, when the base class sets up its
                // content view.
                setContentView(R.layout.audio_main);
        }

        private static String analyticsEventName() {
                // Evaluates to "audio_event".
                return "Audio".toLowerCase() + "_" + "event";
        }

        @Override
        protected boolean isDetailActivity() {
                return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
                return true;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
                return getString(R.string.Audio483601_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
                return "Audio";
        }

        @Override
        protected void onToolbarSwatchReady(int swatch, int iconSwatch) {
                if (swatch != -1) {
                        toolbarSwatchColor = swatch;
                        LinearLayout controls = findViewById(R.id.music_controls);
                        if (controls != null) {
                                controls.setBackgroundColor(toolbarSwatchColor);
                        }
                }
                applyThemeColors(iconSwatch);
        }

        /**
         * Chooses the accent and icon colors and tints every control in the strip. The accent is
         * either the given swatch or, for -1, the toolbar theme's foreground color.
         */
        private void applyThemeColors(int swatch) {
                // If the toolbar theme attribute cannot be resolved, accentColor keeps whatever
                // value it already had.
                if (swatch == -1) {
                        int resTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
                        if (resTheme != 0) {
                                swatch = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, resTheme));
                                accentColor = swatch;
                        }
                } else {
                        accentColor = swatch;
                }

                // iconColor starts equal to the accent and is then derived from the toolbar theme
                // and the accent when that theme exists.
                iconColor = accentColor;
                int resTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
                if (resTheme != 0) {
                        iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, resTheme), accentColor);
                }

                // Play, pause, prev, next, the title and both times use the accent. The shuffle
                // and repeat indicators use iconColor here; the indicator updates switch them to
                // the accent while a mode is on.
                ImageView btn = findViewById(R.id.play);
                if (btn != null) {
                        btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                btn = findViewById(R.id.pause);
                if (btn != null) {
                        btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                TextView txt = findViewById(R.id.track_title);
                if (txt != null) {
                        txt.setTextColor(accentColor);
                }
                txt = findViewById(R.id.time_current);
                if (txt != null) {
                        txt.setTextColor(accentColor);
                }
                btn = findViewById(R.id.prev);
                if (btn != null) {
                        btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                btn = findViewById(R.id.next);
                if (btn != null) {
                        btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                btn = findViewById(R.id.indicator_shuffle);
                if (btn != null) {
                        btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                btn = findViewById(R.id.indicator_repeat);
                if (btn != null) {
                        btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                txt = findViewById(R.id.time_total);
                if (txt != null) {
                        txt.setTextColor(accentColor);
                }
        }

        @Override
        protected Dialog onCreateDialog(int id) {
                Dialog out = null;
                switch (id) {
                        case 2:
                                // The inflated view is kept so onPrepareDialog can fill it and
                                // onSaveInstanceState can read its scroll offset.
                                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                                out = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which) {
                                                // Both OK and cancel mark the dialog as closed, so
                                                // it is neither refilled nor recorded as open when
                                                // state is saved.
                                                showingTrackInfo = false;
                                        }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public final void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                        }
                                }).create();
                                break;
                        case 3:
                                // Indeterminate progress shown while the lookup that
                                // onPrepareDialog(3) starts is running.
                                ProgressDialog progress = new ProgressDialog(this);
                                progress.setMessage(getString(R.string.getting_track_info));
                                progress.setIndeterminate(true);
                                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public final void onCancel(DialogInterface dialog) {
                                                // Cancelling stops the task and clears pendingItem,
                                                // so a recreation does not restart the lookup;
                                                // removeDialog drops the cached dialog. If no task
                                                // is running, cancel changes nothing.
                                                if (infoTask != null) {
                                                        infoTask.cancel(true);
                                                        infoTask = null;
                                                        pendingItem = null;
                                                        removeDialog(3);
                                                }
                                        }
                                });
                                out = progress;
                                break;
                        default:
                                out = super.onCreateDialog(id);
                                break;
                }
                return out;
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
                super.onPrepareDialog(id, dialog);
                if (id == 2) {
                        // Without showingTrackInfo, or before the view has been inflated, the
                        // dialog keeps its previous contents.
                        if (showingTrackInfo && trackInfoView != null) {
                                TextView label = trackInfoView.findViewById(R.id.title_text);
                                if (label != null) {
                                        // A null or empty title shows the no-title placeholder
                                        // instead.
                                        label.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                                }

                                // Each optional section has a heading, a divider line and a text
                                // view. All three are shown, or all three set GONE, so an empty
                                // field leaves no gap. The same pattern repeats below for album,
                                // year, stream status and description.
                                final View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                                final View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                                label = trackInfoView.findViewById(R.id.artist_text);
                                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                        if (sectionHeading != null) {
                                                sectionHeading.setVisibility(View.VISIBLE);
                                        }
                                        if (sectionLine != null) {
                                                sectionLine.setVisibility(View.VISIBLE);
                                        }
                                        if (label != null) {
                                                label.setText(trackInfoArtist);
                                                label.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (sectionHeading != null) {
                                                sectionHeading.setVisibility(View.GONE);
                                        }
                                        if (sectionLine != null) {
                                                sectionLine.setVisibility(View.GONE);
                                        }
                                        if (label != null) {
                                                label.setVisibility(View.GONE);
                                        }
                                }

                                final View sectionHeading2 = trackInfoView.findViewById(R.id.album_heading);
                                final View sectionLine2 = trackInfoView.findViewById(R.id.album_line);
                                label = trackInfoView.findViewById(R.id.album_text);
                                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                        if (sectionHeading2 != null) {
                                                sectionHeading2.setVisibility(View.VISIBLE);
                                        }
                                        if (sectionLine2 != null) {
                                                sectionLine2.setVisibility(View.VISIBLE);
                                        }
                                        if (label != null) {
                                                label.setText(trackInfoAlbum);
                                                label.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (sectionHeading2 != null) {
                                                sectionHeading2.setVisibility(View.GONE);
                                        }
                                        if (sectionLine2 != null) {
                                                sectionLine2.setVisibility(View.GONE);
                                        }
                                        if (label != null) {
                                                label.setVisibility(View.GONE);
                                        }
                                }

                                final View sectionHeading3 = trackInfoView.findViewById(R.id.year_heading);
                                final View sectionLine3 = trackInfoView.findViewById(R.id.year_line);
                                label = trackInfoView.findViewById(R.id.year_text);
                                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                        if (sectionHeading3 != null) {
                                                sectionHeading3.setVisibility(View.VISIBLE);
                                        }
                                        if (sectionLine3 != null) {
                                                sectionLine3.setVisibility(View.VISIBLE);
                                        }
                                        if (label != null) {
                                                label.setText(trackInfoYear);
                                                label.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (sectionHeading3 != null) {
                                                sectionHeading3.setVisibility(View.GONE);
                                        }
                                        if (sectionLine3 != null) {
                                                sectionLine3.setVisibility(View.GONE);
                                        }
                                        if (label != null) {
                                                label.setVisibility(View.GONE);
                                        }
                                }

                                // Only showTrackInfo fills this field, and only for streams with
                                // metadata.
                                final View sectionHeading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                                final View sectionLine4 = trackInfoView.findViewById(R.id.shoutcast_line);
                                label = trackInfoView.findViewById(R.id.shoutcast_text);
                                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                        if (sectionHeading4 != null) {
                                                sectionHeading4.setVisibility(View.VISIBLE);
                                        }
                                        if (sectionLine4 != null) {
                                                sectionLine4.setVisibility(View.VISIBLE);
                                        }
                                        if (label != null) {
                                                label.setText(trackInfoShoutcast);
                                                label.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (sectionHeading4 != null) {
                                                sectionHeading4.setVisibility(View.GONE);
                                        }
                                        if (sectionLine4 != null) {
                                                sectionLine4.setVisibility(View.GONE);
                                        }
                                        if (label != null) {
                                                label.setVisibility(View.GONE);
                                        }
                                }

                                final View sectionHeading5 = trackInfoView.findViewById(R.id.description_heading);
                                final View sectionLine5 = trackInfoView.findViewById(R.id.description_line);
                                label = trackInfoView.findViewById(R.id.description_text);
                                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                        if (sectionHeading5 != null) {
                                                sectionHeading5.setVisibility(View.VISIBLE);
                                        }
                                        if (sectionLine5 != null) {
                                                sectionLine5.setVisibility(View.VISIBLE);
                                        }
                                        if (label != null) {
                                                label.setText(trackInfoDescription);
                                                label.setVisibility(View.VISIBLE);

                                                // Restore the remembered scroll position of the description.
                                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                                // The description is the only section with a
                                                // remembered scroll offset, which is saved in
                                                // onSaveInstanceState while the dialog is showing.
                                                if (scrollView != null) {
                                                        // Posted so that the scroll runs after the new text
                                                        // has been laid out; a scroll issued earlier would
                                                        // be measured against the old content height.
                                                        scrollView.post(new Runnable() {
                                                                public final void run() {
                                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                                }
                                                        });
                                                }
                                        }
                                } else {
                                        if (sectionHeading5 != null) {
                                                sectionHeading5.setVisibility(View.GONE);
                                        }
                                        if (sectionLine5 != null) {
                                                sectionLine5.setVisibility(View.GONE);
                                        }
                                        if (label != null) {
                                                label.setVisibility(View.GONE);
                                        }
                                }
                        }
                } else if (id == 3) {
                        // Copied into a final local because the listener and the posted runnables
                        // below use it after pendingItem may have changed.
                        final AudioItem item = pendingItem;
                        if (item == null) {
                                // With no item to look up, only an error toast runnable is posted
                                // and no task starts.
                                if (handler != null) {
                                        handler.post(new TrackInfoErrorToast(this));
                                }
                        } else if (item.type.isLiveStream()) {
                                // A stream whose URL failed last time skips the network and shows
                                // title-only info at once. Example: a first lookup of URL X
                                // reports -1, so lastBadUrl becomes X; the next lookup of X goes
                                // straight to showTrackInfo with empty info.
                                if (isNewBadUrl(item.uri)) {
                                        pendingItem = item;
                                        StreamInfoTask streamTask = new StreamInfoTask(new DownloadListener2() {
                                                @Override
                                                public void onTrackInfo(TrackInfo2 info) {
                                                        showTrackInfo(item, info);
                                                }

                                                // As TrackInfoDownloadListener.2.java: only -3 and -1 keep the URL.
                                                @Override
                                                public void onStatus(String url, int code) {
                                                        // Only codes -3 and -1 mark the URL as bad; any
                                                        // other code leaves lastBadUrl as it was.
                                                        if ((code == -3) || (code == -1)) {
                                                                lastBadUrl = url;
                                                        }
                                                }
                                        });
                                        // Stored so that cancelling the dialog or onDestroy can
                                        // cancel it.
                                        infoTask = streamTask;
                                        streamTask.execute(new String[] { item.uri });
                                } else {
                                        showTrackInfo(item, TrackInfo2.empty());
                                }
                        } else {
                                pendingItem = item;
                                // Non-stream items report back through TrackInfoLoadedListener,
                                // which receives this activity and the item.
                                TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                                // Tracks outside the app's assets are fetched by URI; asset tracks
                                // are read through a file descriptor from AssetManager.
                                if (!item.isAsset()) {
                                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                                        infoTask = remoteTask;
                                        remoteTask.execute(new String[] { item.uri });
                                } else {
                                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                                        infoTask = assetTask;
                                        try {
                                                String path = item.uri;
                                                // Assets sit under the playlist's folder when it has
                                                // one. Example: folder "sounds" and uri "bell.mp3"
                                                // open "sounds/bell.mp3"; a null or empty folder
                                                // opens "bell.mp3" itself.
                                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                                        path = playlist.folder + "/" + path;
                                                }
                                                // openFd throws an IOException when the asset is
                                                // missing or is stored compressed in the package;
                                                // both cases lead to the fallback below.
                                                AssetFileDescriptor fd = getAssets().openFd(path);
                                                assetTask.execute(new AssetFileDescriptor[] { fd });
                                        } catch (IOException e) {
                                                e.printStackTrace();
                                                // The failed lookup is ended before the post, so
                                                // state saved from here on does not restart it.
                                                infoTask = null;
                                                pendingItem = null;
                                                if (handler != null) {
                                                        handler.post(new Runnable() {
                                                                // As TrackInfoFallbackTask.2.java: the item's own title and description.
                                                                public final void run() {
                                                                        removeDialog(3);
                                                                        clearOldDescription();
                                                                        updateTrackInfoDialog();
                                                                        trackInfoTitle = item.title;
                                                                        trackInfoArtist = "";
                                                                        trackInfoAlbum = "";
                                                                        trackInfoYear = "";
                                                                        trackInfoShoutcast = "";
                                                                        trackInfoDescription = item.description;
                                                                        setDescription();
                                                                        showingTrackInfo = true;
                                                                        showDialog(2);
                                                                }
                                                        });
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * A named preference file that holds the shuffle and repeat modes, shared by every
         * instance of this screen.
         */
        private SharedPreferences getPrefs() {
                return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
        }

        /**
         * Both keys store enum names; the shuffle mode sits under the name PLAYLIST_MODE.
         */
        private static final String REPEAT_KEY = "REPEAT_MODE";
        private static final String SHUFFLE_KEY = "PLAYLIST_MODE";

        /**
         * Reads the saved repeat mode, defaulting to OFF when nothing is stored. valueOf throws
         * IllegalArgumentException if the stored string is not a RepeatMode name.
         */
        private Playlist.RepeatMode loadRepeatPref() {
                SharedPreferences prefs = getPrefs();
                if (prefs != null) {
                        String repeatName = prefs.getString(REPEAT_KEY, Playlist.RepeatMode.OFF.name());
                        return Playlist.RepeatMode.valueOf(repeatName);
                }
                // Reached only when getPrefs returns null.
                return null;
        }

        /**
         * Same as loadRepeatPref for the shuffle mode, defaulting to SEQUENTIAL; an unknown stored
         * name makes valueOf throw.
         */
        private Playlist.ShuffleMode loadShufflePref() {
                SharedPreferences prefs = getPrefs();
                if (prefs != null) {
                        String shuffleName = prefs.getString(SHUFFLE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
                        return Playlist.ShuffleMode.valueOf(shuffleName);
                }
                return null;
        }

        /**
         * The stored preference wins. The playlist's mode, then the service's, then OFF are used
         * only when loadRepeatPref returns null.
         */
        private Playlist.RepeatMode resolveRepeatMode() {
                Playlist.RepeatMode out = loadRepeatPref();
                if (out == null) {
                        if (playlist != null) {
                                out = playlist.repeatMode;
                        } else if (audioService != null) {
                                out = audioService.getRepeatMode();
                        } else {
                                out = Playlist.RepeatMode.OFF;
                        }
                }
                return out;
        }

        /**
         * Same order as resolveRepeatMode: preference, then playlist, then service, then
         * SEQUENTIAL.
         */
        private Playlist.ShuffleMode resolveShuffleMode() {
                Playlist.ShuffleMode out = loadShufflePref();
                if (out == null) {
                        if (playlist != null) {
                                out = playlist.shuffleMode;
                        } else if (audioService != null) {
                                out = audioService.getShuffleMode();
                        } else {
                                out = Playlist.ShuffleMode.SEQUENTIAL;
                        }
                }
                return out;
        }

        /**
         * SHUFFLE keeps the drawable already on the view and tints it with the accent. SEQUENTIAL,
         * and any other value, put back the plain shuffle icon tinted with iconColor.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
                ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
                if (shuffleIndicator != null) {
                        switch (shuffleMode) {
                                case SEQUENTIAL:
                                        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                case SHUFFLE:
                                        shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                default:
                                        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                                        shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                        break;
                        }
                }
        }

        /**
         * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in the accent, and
         * ALL_TRACKS the repeat icon in the accent. Any other value is shown like OFF.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
                ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
                if (repeatIndicator != null) {
                        switch (repeatMode) {
                                case OFF:
                                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                case ONE_TRACK:
                                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                case ALL_TRACKS:
                                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                                        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                                        break;
                                default:
                                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                                        repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                                        break;
                        }
                }
        }

        /**
         * Applies the mode to this screen's playlist and to the service's playlist, updates the
         * indicator, stores the mode and optionally shows a toast. Switching to SHUFFLE reorders
         * the lists; switching to SEQUENTIAL only records the mode here.
         */
        private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
                if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                                playlist.shuffle();
                        }
                }

                Playlist svcPlaylist = null;
                if (audioService != null) {
                        svcPlaylist = audioService.getPlaylist();
                }
                if (svcPlaylist != null) {
                        svcPlaylist.shuffleMode = shuffleMode;
                        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                                // The service's copy is shuffled only when there is no activity
                                // playlist to compare with, or when hasSameOrder reports a
                                // different order. A single object held by both sides, as after
                                // onServiceConnected adopts it, was shuffled just above and keeps
                                // that order.
                                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                                        svcPlaylist.shuffle();
                                }
                        }
                }

                updateShuffleIndicator(shuffleMode);

                SharedPreferences prefs = getPrefs();
                if (prefs != null) {
                        SharedPreferences.Editor ed = prefs.edit();
                        if (ed != null) {
                                ed.putString(SHUFFLE_KEY, shuffleMode.name());
                                // commit writes synchronously before returning, so the stored mode
                                // is already in place for the next resolveShuffleMode.
                                ed.commit();
                        }
                }

                if (message != null && message.length() > 0) {
                        showToast(message);
                }
        }

        /**
         * Unlike shuffle, the service gets the repeat mode through its own setter rather than
         * through its playlist; then the activity playlist, the indicator and the stored
         * preference follow.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
                if (audioService != null) {
                        audioService.setRepeatMode(repeatMode);
                }

                if (playlist != null) {
                        playlist.repeatMode = repeatMode;
                }

                updateRepeatIndicator(repeatMode);

                SharedPreferences prefs = getPrefs();
                if (prefs != null) {
                        SharedPreferences.Editor ed = prefs.edit();
                        if (ed != null) {
                                ed.putString(REPEAT_KEY, repeatMode.name());
                                ed.commit();
                        }
                }

                if (message != null && message.length() > 0) {
                        showToast(message);
                }
        }

        /**
         * The playlist travels through the manager's static setCurrentPlaylist, not through the
         * intent, so it must be set before startService; the intent names only the target file.
         */
        private void savePlaylist() {
                Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.action.SAVE", null, this, Audio483601_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483601_playlist.json");
                Audio483601_PlaylistManager.setCurrentPlaylist(playlist);
                startService(intent);
        }

        /**
         * Asks the manager to rebuild the playlist from the four resource arrays into a fresh
         * shell that carries this screen's id and the resolved modes, then to save it. The result
         * arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the spinner
         * shown here.
         */
        private void expandPlaylist() {
                Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio483601_PlaylistManager.class);
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio483601/playlist_77";
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                Audio483601_PlaylistManager.setCurrentPlaylist(builder.build());
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483601_track_files);
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483601_track_titles);
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483601_track_descriptions);
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483601_track_types);
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483601_playlist.json");
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);
                this.showRefreshSpinner();
        }

        /**
         * Asks the manager to read the saved playlist file. The answer arrives as PLAYLIST_LOADED
         * or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. Callers pass one day, or
         * 0 while a track-info state is being restored.
         */
        private void loadPlaylistWithMaxAge(long maxAgeMillis) {
                Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.action.LOAD", null, this, Audio483601_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483601_playlist.json");
                intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
        }

        /**
         * Shows the current playlist, creating the adapter on first use and swapping its playlist
         * after that. It then restores the saved scroll position and carries out any autoplay that
         * is waiting.
         */
        private void refreshList() {
                if (recycler == null) {
                        return;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter == null) {
                        // The adapter receives this activity as both its item-click listener and
                        // its context-menu listener, plus the row layout for this screen.
                        adapter = new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio483601);
                        recycler.setAdapter(adapter);
                } else {
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                        }
                }

                restoreListScroll();

                if (playlist != null && audioService != null) {
                        // Autoplay here does not interrupt the service: it plays only when the
                        // service is stopped, or paused on a different playlist. Either way the
                        // request is consumed. Example: service paused on this same playlist, so
                        // nothing plays and autoPlayTrack becomes -1.
                        if (autoPlayTrack >= 0) {
                                Playlist svc = audioService.getPlaylist();
                                boolean alreadyPlaying = playlist.isSamePlaylist(svc);
                                if (audioService.isStopped() ||
                                        (audioService.isPaused() && !alreadyPlaying)) {
                                        playTrackAt(autoPlayTrack);
                                }
                                autoPlayTrack = -1;
                                autoPlayPending = false;
                        } else if (autoPlayPending) {
                                Playlist svc = audioService.getPlaylist();
                                boolean alreadyPlaying = playlist.isSamePlaylist(svc);
                                if (audioService.isStopped() ||
                                        (audioService.isPaused() && !alreadyPlaying)) {
                                        playTrackAt(0);
                                }
                                autoPlayPending = false;
                        }
                }
        }

        // Carries the service's current track over to a reloaded copy of its playlist
        // and hands the new playlist to the service.
        private void syncPlaylists(Playlist newPlaylist) {
                // Needs both a service and a new list; otherwise nothing happens. Without a
                // service playlist, the new list is handed over with no index mapping.
                if (audioService != null && newPlaylist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null) {
                                Playlist.beginUpdate();
                                // When the service holds this screen's own playlist object, no
                                // index mapping is needed and only the player state is copied.
                                if (!svcPlaylist.isIdentical(playlist)) {
                                        // A service playing some other playlist is left alone: the
                                        // method returns without handing it newPlaylist.
                                        if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                                                return;
                                        }
                                        int index = svcPlaylist.getCurrentIndex();
                                        // The service playlist's index is trusted only if it
                                        // points at the item the service is actually playing;
                                        // otherwise the new list is searched for that item, then
                                        // by its URI alone. Example: index -1 while item U plays,
                                        // and U sits at 2 in the new list, so 2 becomes its
                                        // current index.
                                        if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                                                AudioItem current = audioService.getCurrentItem();
                                                if (current != null) {
                                                        index = newPlaylist.indexOf(current);
                                                        if (index == -1) {
                                                                index = newPlaylist.indexOf(current.uri);
                                                        }
                                                } else {
                                                        index = -1;
                                                }
                                        }
                                        // An index that is not valid in the new list, including
                                        // -1, leaves the new list's current index as it was.
                                        if (newPlaylist.isValidIndex(index)) {
                                                newPlaylist.setCurrentIndex(index);
                                        }
                                }
                                // The new list takes over the live player state before the service
                                // receives it, and the retry count starts again from 0.
                                newPlaylist.playerState = audioService.getState();
                        }
                        audioService.setPlaylist(newPlaylist);
                        audioService.retryCount = 0;
                }
        }

        /**
         * Builds share text for one item: the title with album, artist and year in parentheses
         * where present, then its URI when hasShareableUri. Without a title, the URI alone is
         * used. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
         * The text is wrapped in the listening_to string.
         */
        private String buildNowPlayingText(AudioItem item) {
                String nowPlayingText = "";
                if (item != null) {
                        String musicTitle = item.title;
                        if (musicTitle != null && musicTitle.length() > 0) {
                                String album = item.album;
                                String artist = item.artist;
                                String year = item.year;
                                boolean hasAlbum = (album != null && album.length() > 0);
                                boolean hasArtist = (artist != null && artist.length() > 0);
                                boolean hasYear = (year != null && year.length() > 0);
                                if (hasAlbum || hasArtist || hasYear) {
                                        musicTitle += " (";
                                        if (hasAlbum) {
                                                musicTitle += album;
                                                if (hasArtist) {
                                                        musicTitle += ", " + artist;
                                                }
                                                if (hasYear) {
                                                        musicTitle += ", " + year;
                                                }
                                        } else if (hasArtist) {
                                                musicTitle += artist;
                                                if (hasYear) {
                                                        musicTitle += ", " + year;
                                                }
                                        } else if (hasYear) {
                                                musicTitle += year;
                                        }
                                        musicTitle += ")";
                                }

                                nowPlayingText = musicTitle;
                                if (item.hasShareableUri()) {
                                        if (musicTitle.length() > 0) {
                                                musicTitle += " ";
                                        }
                                        musicTitle += item.uri;
                                        nowPlayingText = musicTitle;
                                }
                        } else {
                                musicTitle = item.uri;
                                if (musicTitle != null && musicTitle.length() > 0) {
                                        nowPlayingText = item.uri;
                                }
                        }
                }

                return getString(R.string.listening_to, nowPlayingText);
        }

        /**
         * Second step after the WRITE_SETTINGS check: makes sure writing to storage is allowed,
         * then calls setAsSound. requestCode 1, 2 or 3 chooses ringtone, notification or alarm and
         * doubles as the permission request code, so onRequestPermissionsResult can map the answer
         * back; soundType is the list position.
         */
        private void setSoundAfterPermission(final int requestCode, final int soundType) {
                // Stored first, so the rationale dialog and the permission callback can carry on
                // with the same request.
                pendingRequestCode = requestCode;
                pendingSoundType = soundType;
                String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
                if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        // Permission already granted: map the code to the RingtoneManager type and
                        // act at once, then clear the pending request. An unknown code does
                        // nothing.
                        switch (requestCode) {
                                case 1:
                                        setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                                        break;
                                case 2:
                                        setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                                        break;
                                case 3:
                                        setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                                        break;
                                default:
                                        break;
                        }

                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(Audio483601.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                                        break;
                                                default:
                                                        pendingRequestCode = -1;
                                                        pendingSoundType = -1;
                                                        break;
                                        }
                                }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                public final void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                }
                        };
                        String message = getString(R.string.file_save_permission_request);
                        showConfirmDialog(message, listener, cancelListener);
                } else {
                        // The answer arrives in onRequestPermissionsResult under the same request
                        // code.
                        ActivityCompat.requestPermissions(this, new String[] { PERMISSION }, requestCode);
                }
        }

        /**
         * First step when Settings.System.canWrite is false. After a confirmation it opens the
         * system screen that grants this package WRITE_SETTINGS, with request code 50;
         * onActivityResult checks again and continues.
         */
        private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
                pendingRequestCode = requestCode;
                pendingSoundType = soundType;
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                                startActivityForResult(intent, 50);
                                                break;
                                        default:
                                                pendingRequestCode = -1;
                                                pendingSoundType = -1;
                                                break;
                                }
                        }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                        }
                };
                String message = getString(R.string.write_settings_permission_request);
                showConfirmDialog(message, listener, cancelListener);
        }

        /**
         * One listener serves both OK and Cancel and tells them apart by its which argument;
         * dismissing the dialog goes to cancelListener.
         */
        private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
        }

        /**
         * Expands the refresh item's action view. Before the menu exists it only records the
         * request in progressActive, which onCreateOptionsMenu honours later.
         */
        private void showRefreshSpinner() {
                if (refreshMenuItem != null) {
                        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                        progressActive = false;
                } else {
                        progressActive = true;
                }
        }

        private void hideRefreshSpinner() {
                if (refreshMenuItem != null) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
                }
                progressActive = false;
        }

        /**
         * True only when a service is bound, this screen has a playlist, and isSamePlaylist
         * matches it against the service's playlist; many controls use it to decide whether they
         * act on the service.
         */
        private boolean isPlayingThisPlaylist() {
                return (audioService != null && playlist != null && playlist
                        .isSamePlaylist(audioService.getPlaylist()));
        }

        /**
         * Maps RingtoneManager types to labels: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM
         * 4. Any other value throws IllegalArgumentException.
         */
        private String soundTypeName(int type) {
                int resId = -1;
                switch (type) {
                        case 1:
                                resId = R.string.ringtone;
                                break;
                        case 2:
                                resId = R.string.notification_sound;
                                break;
                        case 4:
                                resId = R.string.alarm_sound;
                                break;
                }
                if (resId != -1) {
                        return getString(resId);
                }
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        /**
         * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE (0); a device with
         * no manager counts as having phone service.
         */
        private boolean hasPhoneService() {
                TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                return !(telMgr != null && telMgr.getPhoneType() == 0);
        }

        private static boolean isExternalStorageMounted() {
                return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        /**
         * Sets the track at position as the given RingtoneManager sound type through
         * SetRingtoneService. It needs mounted external storage, a playlist, a valid position and
         * a non-stream item, and shows a long toast for each failed check.
         */
        private void setAsSound(final int position, final int type) {
                if (isExternalStorageMounted()) {
                        if (playlist != null) {
                                AudioItem item = null;
                                if (playlist.isValidIndex(position)) {
                                        item = playlist.getItem(position);
                                }

                                if (item == null) {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                                .show();
                                        return;
                                }
                                // Live streams cannot be saved as sounds; they get a message that
                                // names the sound type.
                                if (!item.type.isLiveStream()) {
                                        // Only ringtones need telephony; notification and alarm
                                        // sounds are still allowed on devices without it.
                                        if (!hasPhoneService() && type == 1) {
                                                Toast.makeText(this,
                                                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                                return;
                                        }

                                        // The service receives the item, the playlist folder and
                                        // the RingtoneManager type; its outcome is broadcast to
                                        // SetRingtoneReceiver.
                                        Intent intent = new Intent(this, SetRingtoneService.class);
                                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                                        startService(intent);
                                } else {
                                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                        } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Makes position the current track, gives the service this playlist and tells it to play
         * that index.
         */
        private void playTrackAt(int position) {
                if (playlist != null) {
                        // Set before the adapter lookup, so this screen's list marks the chosen
                        // track even when no service is bound.
                        playlist.setCurrentIndex(position);
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                AudioItem item = null;
                if (adapter != null) {
                        item = ((PlaylistAdapter) adapter).getItem(position);
                }
                // Without a bound service, or without an item at that position, nothing is sent;
                // the index change above stays.
                if (item != null && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setRetryPending(false);
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        startService(intent);
                        // Dropping the cached title view makes refreshSeekAndControls treat the
                        // title as unset and take the service's now-playing text.
                        titleView = null;
                        // audioService can still hold a reference after a disconnect or after
                        // onStop unbound it; in that case the play intent is also used to bind
                        // again.
                        if (!serviceBound) {
                                bindRequested = true;
                                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                        } else {
                                refreshSeekAndControls();
                        }
                }
        }

        /**
         * Stops blinking and forces the time visible, since the last tick may have left it hidden.
         */
        private void resetBlink() {
                if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                }
        }

        /**
         * Each text setter finds its view on first use and again after onStop cleared the cache; a
         * missing view makes the call do nothing.
         */
        private void setTotalTimeText(String time) {
                if (totalTimeView == null) {
                        totalTimeView = (TextView) findViewById(R.id.time_total);
                }
                if (totalTimeView != null) {
                        totalTimeView.setText(time);
                }
        }

        private void setCurrentTimeText(String time) {
                if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                        currentTimeView.setText(time);
                }
        }

        /**
         * The text is recorded in statusText even when the view cannot be found, so it is still
         * saved and compared later.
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
         * Brings the whole control strip in line with the service. If the service is missing or
         * plays another playlist, everything resets to an idle state; otherwise the bar takes the
         * duration as its maximum and the current position, the times are set, the seek listener
         * is attached and polling starts while playing.
         */
        private void refreshSeekAndControls() {
                // Looked up every time, because onStop clears the cached view.
                seekBar = (SeekBar) findViewById(R.id.seekbar);

                if (seekBar != null) {
                        if (audioService == null || !isPlayingThisPlaylist()) {
                                seekBar.setEnabled(false);
                                seekBar.setProgress(0);
                                updatePlayPauseButtons(false);
                                setCurrentTimeText("0:00");
                                setTotalTimeText("0:00");
                                setTitleText(getString(R.string.no_track));
                                resetBlink();
                                // The rows are redrawn too, so none of them keeps showing a
                                // playing state.
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        } else {
                                seekBar.setEnabled(true);
                                // Without an active track the bar stays at 0 but remains enabled.
                                if (audioService.hasActiveTrack()) {
                                        seekBar.setMax(audioService.getDuration());
                                        // The title is replaced only when it is unset or still the
                                        // placeholder, so a message set by a broadcast, such as an
                                        // error, stays visible.
                                        if (titleView == null || statusText == null ||
                                                statusText.equals(getString(R.string.no_track))) {
                                                setTitleText(audioService.getNowPlayingText());
                                        }
                                        String display = "0:00";
                                        int position = audioService.getCurrentPosition();
                                        if (position != -1) {
                                                seekBar.setProgress(position);
                                                display = TimeFormatter.format(position);
                                        } else {
                                                seekBar.setProgress(0);
                                        }
                                        setCurrentTimeText(display);
                                        display = "0:00";
                                        int duration = audioService.getDuration();
                                        // Example: a duration of -1 shows 0:00 as the total time.
                                        if (duration != -1)
                                                display = TimeFormatter.format(duration);
                                        setTotalTimeText(display);
                                        // Starts the one-second polling loop, which stops by
                                        // itself once playback ends.
                                        if (audioService.isPlaying()) {
                                                seekBar.postDelayed(progressRunnable, 1000L);
                                        }
                                } else {
                                        seekBar.setProgress(0);
                                }
                                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // Only drags by the user seek, and only while the
                                                // service still plays this playlist. The time text
                                                // follows the thumb in either case.
                                                if (fromUser && audioService != null) {
                                                        if (isPlayingThisPlaylist()) {
                                                                audioService.seekTo(progress);
                                                        }
                                                        Audio483601.this.setCurrentTimeText(TimeFormatter.format(progress));
                                                }
                                        }

                                        public final void onStartTrackingTouch(SeekBar seekBar) {
                                        }

                                        public final void onStopTrackingTouch(SeekBar seekBar) {
                                        }
                                });
                                updatePlayPauseButtons(audioService.isPlaying());
                        }
                }
        }

        /**
         * Exactly one of play and pause is visible: pause only when playing and the service's
         * playlist is this one. Example: the service is playing another screen's playlist, so play
         * is shown.
         */
        private void updatePlayPauseButtons(boolean isPlaying) {
                boolean audioIsThisPlaylist = (isPlaying && isPlayingThisPlaylist());
                if (playButton == null) {
                        playButton = (ImageButton) findViewById(R.id.play);
                }
                if (playButton != null) {
                        playButton.setVisibility(audioIsThisPlaylist ? View.GONE : View.VISIBLE);
                }
                if (pauseButton == null) {
                        pauseButton = (ImageButton) findViewById(R.id.pause);
                }
                if (pauseButton != null) {
                        pauseButton.setVisibility(audioIsThisPlaylist ? View.VISIBLE : View.GONE);
                }
        }

        /**
         * Records the first fully visible row (0 when no row is fully visible), together with the
         * playlist's player state and current index, in this activity's private preferences.
         * Called from onPause and before a refresh rebuilds the list.
         */
        private void saveListState() {
                if (layoutManager != null) {
                        int top = layoutManager.findFirstCompletelyVisibleItemPosition();
                        if (top == -1) {
                                top = 0;
                        }
                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        if (prefs != null) {
                                SharedPreferences.Editor ed = prefs.edit();
                                if (ed != null) {
                                        ed.putInt("listIndex", top);
                                        if (playlist != null) {
                                                ed.putString("playerState", playlist.playerState.name());
                                                ed.putInt("currentTrack", playlist.getCurrentIndex());
                                        }
                                        ed.commit();
                                }
                        }
                }
        }

        /**
         * Scrolls to the saved listIndex, or to 0 when none was saved.
         */
        private void restoreListScroll() {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                        int topIndex = prefs.getInt("listIndex", 0);
                        if (layoutManager != null) {
                                layoutManager.scrollToPosition(topIndex);
                        }
                }
        }

        /**
         * True for a non-null URL that differs from the last failed one; a null URL counts as not
         * new.
         */
        private boolean isNewBadUrl(String newHtml) {
                return (newHtml != null && !newHtml.equals(lastBadUrl));
        }

        /**
         * Applies service broadcasts to the controls, but only while the service plays this
         * screen's playlist; broadcasts about any other playlist are ignored.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (!isPlayingThisPlaylist()) {
                                return;
                        }
                        if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                                // valueOf fails on a null or unknown state name.
                                switch (AudioService.PlaybackState.valueOf(stateName)) {
                                        case Stopped:
                                                if (seekBar == null) {
                                                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                                                }
                                                if (seekBar != null) {
                                                        seekBar.setProgress(0);
                                                }
                                                setCurrentTimeText("0:00");
                                                updatePlayPauseButtons(false);
                                                resetBlink();
                                                // A real title is blanked on stop, while the
                                                // no-track placeholder is kept.
                                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                                        setTitleText("");
                                                }
                                                break;
                                        case Playing:
                                                // Playing reloads the duration and position and
                                                // restarts polling before the buttons are set.
                                                refreshSeekAndControls();
                                                updatePlayPauseButtons(true);
                                                resetBlink();
                                                break;
                                        // Preparing already shows pause and a zeroed time while
                                        // the track loads.
                                        case Preparing:
                                                if (audioService != null) {
                                                        setTitleText(audioService.getNowPlayingText());
                                                }
                                                updatePlayPauseButtons(true);
                                                resetBlink();
                                                if (seekBar != null) {
                                                        seekBar.setProgress(0);
                                                }
                                                setCurrentTimeText("0:00");
                                                break;
                                        // Paused keeps the position and starts the blinking time.
                                        case Paused:
                                                updatePlayPauseButtons(false);
                                                if (blinker != null) {
                                                        blinker.start();
                                                }
                                                break;
                                }
                                // Rows are redrawn so each one can show its new playback state.
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                                // The position is applied only once a seek bar has been found.
                                if (seekBar != null) {
                                        int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                                        seekBar.setProgress(seekPosition);
                                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                                }
                        } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                                // Empty text shows the placeholder; when the service is stopped, a
                                // real title is cleared instead, matching the Stopped case above.
                                if (text == null || text.length() == 0) {
                                        text = getString(R.string.no_track);
                                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                                text = "";
                                        }
                                }
                                setTitleText(text);
                        } else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                                && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                                // Of the remaining actions, only ERROR has an effect: its message,
                                // when present, replaces the title.
                                String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                                if (text != null) {
                                        setTitleText(text);
                                }
                        }
                }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver {
                public void onReceive(Context context, Intent intent) {
                }
        }

        public class SetRingtoneReceiver extends BroadcastReceiver {
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
                        }
                }
        }

        /**
         * Handles the results of the manager's load, expand and save work and installs a delivered
         * playlist on this screen and, where allowed, on the service.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if ("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                                // Whether the service may be given the new list: true when a
                                // service is bound and either has no playlist or holds the same
                                // one as this screen. It must be computed before playlist is
                                // replaced below.
                                boolean playlistSynched = true;
                                Playlist syncPlaylist = null;
                                if (audioService != null) {
                                        syncPlaylist = audioService.getPlaylist();
                                }
                                if (audioService == null || (syncPlaylist != null && !syncPlaylist.isSamePlaylist(playlist))) {
                                        playlistSynched = false;
                                }
                                // The stored modes override those saved inside the loaded
                                // playlist.
                                Playlist.RepeatMode repeat = resolveRepeatMode();
                                Playlist.ShuffleMode shuffle = resolveShuffleMode();

                                // The manager hands the result over through its static slot, the
                                // same one savePlaylist fills.
                                Playlist lmPlaylist = Audio483601_PlaylistManager.getCurrentPlaylist();
                                if (lmPlaylist != null) {
                                        playlist = lmPlaylist;
                                        playlist.repeatMode = repeat;
                                        playlist.shuffleMode = shuffle;
                                        syncPlaylists(playlist);
                                        refreshList();
                                        updateShuffleIndicator(resolveShuffleMode());
                                        updateRepeatIndicator(resolveRepeatMode());
                                        // Writes the list back, now carrying the current modes.
                                        savePlaylist();
                                        if (playlistSynched) {
                                                audioService.setPlaylist(playlist);
                                                audioService.retryCount = 0;
                                        }
                                        refreshSeekAndControls();
                                        if (audioService != null && isPlayingThisPlaylist()) {
                                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                                        if (blinker != null) {
                                                                blinker.start();
                                                        }
                                                }
                                        }
                                }
                        } else if ("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                                // Loading failed, so the playlist is rebuilt from the resource
                                // arrays instead.
                                expandPlaylist();
                        } else if ("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                                // Same steps as PLAYLIST_LOADED, without the save, which the
                                // expand request already asked for, and without the control
                                // refresh.
                                boolean playlistSynched = true;
                                Playlist svcPlaylist = null;
                                if (audioService != null) {
                                        svcPlaylist = audioService.getPlaylist();
                                }
                                if (audioService == null || (svcPlaylist != null && !svcPlaylist.isSamePlaylist(playlist))) {
                                        playlistSynched = false;
                                }
                                Playlist.RepeatMode repeat = resolveRepeatMode();
                                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                                Playlist lmPlaylist = Audio483601_PlaylistManager.getCurrentPlaylist();
                                if (lmPlaylist != null) {
                                        playlist = lmPlaylist;
                                        playlist.repeatMode = repeat;
                                        playlist.shuffleMode = shuffle;
                                        syncPlaylists(playlist);
                                        refreshList();
                                        updateShuffleIndicator(resolveShuffleMode());
                                        updateRepeatIndicator(resolveRepeatMode());
                                        if (playlistSynched) {
                                                audioService.setPlaylist(playlist);
                                                audioService.retryCount = 0;
                                        }
                                }
                                // The spinner is hidden whether or not a playlist was delivered.
                                hideRefreshSpinner();
                        } else if (!"com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // This local shadows the statusText field and holds a
                                // PlaylistStatus name; valueOf throws on an unknown name. Only
                                // ERROR_EXPANDING has an effect.
                                String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                                if (statusText != null) {
                                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                                        switch (status) {
                                                case ERROR_EXPANDING:
                                                        hideRefreshSpinner();
                                                        break;
                                        }
                                }
                        }
                }
        }

        /**
         * Background pass that reconciles the AudioCacheService entries for every playlist track
         * with the files on disk and with the player. It returns TRUE when anything changed, so
         * onPostExecute redraws the list, and it reads the activity's fields through its activity
         * field from the worker thread.
         */
        final class CacheSyncTask extends AsyncTask {
                Audio483601 activity;

                protected final Object doInBackground(final Object[] options) {
                        boolean changed = false;
                        if (activity.playlist != null && activity.audioCacheService != null) {
                                // While cache use is off, every saved entry counts as missing
                                // below.
                                boolean CACHE_DATA = NetworkState.canUseCache();
                                boolean AUTO_CACHE = NetworkState.canAutoDownload();
                                if (activity.audioService != null) {
                                        boolean alreadyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                                        // AudioItem.empty() is used when another playlist is
                                        // playing, so no track of this list matches as current.
                                        AudioItem current = alreadyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                                        int count = activity.playlist.size();
                                        for (int index = 0; index < count; index++) {
                                                if (isCancelled()) {
                                                        break;
                                                }
                                                AudioItem item = activity.playlist.getItem(index);
                                                if (item != null) {
                                                        String url = item.uri;
                                                        boolean atCurrentPosition = item.matches(current);
                                                        // An entry marked saved loses the mark if its file
                                                        // is gone. A downloaded but unsaved entry becomes
                                                        // saved if the file exists, or drops back to NONE if
                                                        // it does not.
                                                        if (activity.audioCacheService.hasItem(url)) {
                                                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                                                if (cacheItem.saved) {
                                                                        boolean isCached = (CACHE_DATA && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                                new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                                                        if (!isCached) {
                                                                                activity.audioCacheService.setSaved(url, false);
                                                                                changed = true;
                                                                        }
                                                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                                                        boolean exists = (CACHE_DATA && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                                new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                                                        if (exists) {
                                                                                activity.audioCacheService.setSaved(url, true);
                                                                        } else {
                                                                                activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                                                        }
                                                                        changed = true;
                                                                }
                                                                // With auto-download on, a QUEUED downloadable
                                                                // non-stream item starts downloading. Otherwise an
                                                                // entry marked PLAYING or STREAMING that is not the
                                                                // playing track becomes STOPPED; with auto-download
                                                                // off, QUEUED entries are left as they are.
                                                                CacheItem.State itemCacheState = cacheItem.state;
                                                                if (!AUTO_CACHE || itemCacheState != CacheItem.State.QUEUED) {
                                                                        if (itemCacheState == CacheItem.State.PLAYING ||
                                                                                itemCacheState == CacheItem.State.STREAMING) {
                                                                                boolean playingCurrentCacheItem = (alreadyPlaying && atCurrentPosition);
                                                                                if (!playingCurrentCacheItem) {
                                                                                        activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                                                                        changed = true;
                                                                                }
                                                                        }
                                                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                                        activity.audioCacheService.download(item.uri, false);
                                                                }
                                                        }
                                                        // Whether or not it has a cache entry, the playing
                                                        // track's entry is set to STREAMING, PLAYING or
                                                        // PAUSED; any other player state leaves it
                                                        // untouched.
                                                        if (alreadyPlaying && atCurrentPosition) {
                                                                CacheItem.State displayState;
                                                                if (activity.audioService.isPlaying()) {
                                                                        if (activity.audioService.isStreaming()) {
                                                                                displayState = CacheItem.State.STREAMING;
                                                                        } else {
                                                                                displayState = CacheItem.State.PLAYING;
                                                                        }
                                                                } else if (activity.audioService.isPaused()) {
                                                                        displayState = CacheItem.State.PAUSED;
                                                                } else {
                                                                        continue;
                                                                }

                                                                activity.audioCacheService.setState(url, displayState);
                                                                changed = true;
                                                        }
                                                }
                                        }
                                } else {
                                        // Without a service, only the file-existence checks run.
                                        int count = activity.playlist.size();
                                        for (int index = 0; index < count; index++) {
                                                if (isCancelled()) {
                                                        break;
                                                }
                                                AudioItem item = activity.playlist.getItem(index);
                                                if (item != null) {
                                                        String url = item.uri;
                                                        if (activity.audioCacheService.hasItem(url)) {
                                                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                                                if (cacheItem.saved) {
                                                                        boolean cached = (CACHE_DATA && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                                new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                                                        if (!cached) {
                                                                                activity.audioCacheService.setSaved(url, false);
                                                                                changed = true;
                                                                        }
                                                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                                                        boolean exists = (CACHE_DATA && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                                new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists());
                                                                        if (exists) {
                                                                                activity.audioCacheService.setSaved(url, true);
                                                                        } else {
                                                                                activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                                                        }
                                                                        changed = true;
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                        return Boolean.valueOf(changed);
                }

                protected final void onCancelled() {
                }

                /**
                 * The list is redrawn only for a pass that finished uncancelled and changed
                 * something.
                 */
                protected final void onPostExecute(Object result) {
                        Boolean changed = (Boolean) result;
                        if (!isCancelled() && changed) {
                                if (activity.recycler != null) {
                                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                        }
                }
        }

        /**
         * Reuses one Toast so quick messages replace each other; an empty or null message shows
         * nothing.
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

        @Override
        public void onItemClick(int index) {
                if (index < 0) {
                        return;
                }

                playTrackAt(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483601");
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
                if (playlist == null || !playlist.isValidIndex(position)) {
                        return;
                }

                AudioItem item = playlist.getItem(position);
                if (item != null) {
                        menu.setHeaderTitle(item.title);
                        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                        menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
        }

        /**
         * Dispatches a context-menu action by group id, using the item id as the row position.
         */
        public boolean onContextItemSelected(MenuItem menuItem) {
                int position = menuItem.getItemId();
                // -1 is not a row position, so such items go to the base class.
                if (position == -1) {
                        return super.onContextItemSelected(menuItem);
                }

                switch (menuItem.getGroupId()) {
                        case 1:
                                // The sound actions start with the WRITE_SETTINGS check, and
                                // setSoundAfterPermission then handles the storage permission.
                                if (ringtoneMenuEnabled) {
                                        if (canWriteSettings()) {
                                                setSoundAfterPermission(1, position);
                                        } else {
                                                requestWriteSettingsPermission(1, position);
                                        }
                                }
                                break;
                        case 2:
                                if (notificationMenuEnabled) {
                                        if (canWriteSettings()) {
                                                setSoundAfterPermission(2, position);
                                        } else {
                                                requestWriteSettingsPermission(2, position);
                                        }
                                }
                                break;
                        case 3:
                                if (alarmMenuEnabled) {
                                        if (canWriteSettings()) {
                                                setSoundAfterPermission(3, position);
                                        } else {
                                                requestWriteSettingsPermission(3, position);
                                        }
                                }
                                break;
                        case 4:
                                if (shareMenuEnabled) {
                                        Intent sendIntent = null;
                                        if (playlist != null) {
                                                AudioItem item = playlist.getItem(position);
                                                if (item != null) {
                                                        String text = buildNowPlayingText(item);
                                                        // Falls back to a text naming the app if the built
                                                        // text is empty.
                                                        if (text.length() == 0) {
                                                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                                                        }
                                                        sendIntent = new Intent(Intent.ACTION_SEND);
                                                        sendIntent.setType("text/plain");
                                                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                                } else {
                                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                                                .show();
                                                }
                                        } else {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }

                                        if (sendIntent != null) {
                                                startActivity(sendIntent);
                                        }
                                }
                                break;
                        case 6:
                                if (playlist != null) {
                                        AudioItem item = playlist.getItem(position);
                                        if (item != null) {
                                                // Showing dialog 3 opens the progress dialog, and
                                                // its onPrepareDialog starts the lookup for this
                                                // item.
                                                pendingItem = item;
                                                showDialog(3);
                                        }
                                }
                                break;
                        // Download the track, then play it: the play request travels as a
                        // PendingIntent that the cache service fires once the download is done.
                        case 11:
                                if (playlist != null) {
                                        final AudioItem listItem = playlist.getItem(position);
                                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                                // Separate request codes keep this PendingIntent and
                                                // the load one distinct. PendingIntents that differ
                                                // only in their extras count as the same, and the
                                                // second would reuse the first's extras.
                                                int reqCode = IdGenerator.next();
                                                Playlist cachePlaylist = playlist;
                                                String cacheTitle = listItem.title;
                                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                                                if (cachePlaylist != null) {
                                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", cachePlaylist.id);
                                                }
                                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483601_PlaylistManager.getPrefsName());
                                                if (cacheTitle != null && !cacheTitle.isEmpty()) {
                                                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", cacheTitle);
                                                }
                                                // The play intent also carries a PendingIntent for
                                                // the manager's load of this playlist's file.
                                                Intent loadIntent = Audio483601_PlaylistManager.createLoadIntent(this,
                                                        "Audio483601_playlist.json");
                                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                        IdGenerator.next(), loadIntent, 0);
                                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                                PendingIntent next = PendingIntent.getService(this, reqCode, intent, 0);
                                                if (next != null) {
                                                        // With the cache service bound, the call is direct;
                                                        // otherwise an intent starts AudioCacheService with
                                                        // the same URI and autoplay request.
                                                        if (audioCacheService != null) {
                                                                audioCacheService.download(listItem.uri, false, true, next);
                                                        } else {
                                                                Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                                        AudioCacheService.class);
                                                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", listItem.uri);
                                                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", next);
                                                                startService(cacheIntent);
                                                        }
                                                        analyticsEventName();
                                                        getActivityTitleForAnalytics();
                                                        Analytics.trackEvent("Audio", "Play", "Audio483601");
                                                } else {
                                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                                }
                                        }
                                }
                                break;
                        case 12:
                                if (playlist != null) {
                                        final AudioItem item = playlist.getItem(position);
                                        // Download without playing; only downloadable non-stream
                                        // tracks qualify.
                                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                                if (audioCacheService != null) {
                                                        audioCacheService.download(item.uri, false);
                                                } else {
                                                        Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                                AudioCacheService.class);
                                                        cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                                        cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                                        startService(cacheIntent);
                                                }
                                        }
                                }
                                break;
                        case 13:
                                // Cancelling needs a bound cache service; without one nothing
                                // happens.
                                if (playlist != null && audioCacheService != null) {
                                        AudioItem item = playlist.getItem(position);
                                        if (item != null) {
                                                audioCacheService.cancelDownload(item.uri);
                                        }
                                }
                                break;
                        // Both 14 and 15 play the row.
                        case 14:
                        case 15:
                                playTrackAt(position);
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio483601");
                                break;
                        case 16:
                                // Pause and stop apply only to the row that is the current track
                                // of the playlist the service is playing, and they reset the retry
                                // state first.
                                if (audioService != null && playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setRetryPending(false);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                }
                                break;
                        case 17:
                                if (audioService != null && playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setRetryPending(false);
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                }
                                break;
                        case 18:
                                // Restart from zero: the playing track is sought to 0 and its
                                // stored resume position cleared. Any other row only has its
                                // stored position cleared, which needs the cache service.
                                if (audioService != null && playlist != null) {
                                        boolean changed = false;
                                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                                audioService.retryCount = 0;
                                                audioService.setRetryPending(false);
                                                audioService.seekTo(0);
                                                if (audioCacheService != null) {
                                                        audioCacheService.setPosition(playlist.getUri(position), 0);
                                                }
                                                changed = true;
                                        } else if (audioCacheService != null) {
                                                audioCacheService.setPosition(playlist.getUri(position), 0);
                                                changed = true;
                                        }
                                        if (changed) {
                                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                                if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                }
                                        }
                                }
                                break;
                        case 19:
                                if (playlist != null) {
                                        AudioItem item = playlist.getItem(position);
                                        // Deleting the download goes direct when the cache service
                                        // is bound, otherwise through a DELETE intent.
                                        if (item != null) {
                                                if (audioCacheService != null) {
                                                        audioCacheService.deleteDownload(item.uri);
                                                } else {
                                                        Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                                                AudioCacheService.class);
                                                        deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                                                        startService(deleteIntent);
                                                }
                                        }
                                }
                                break;
                        // Unknown groups go to the base class; handled ones report true.
                        default:
                                return super.onContextItemSelected(menuItem);
                }
                return true;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                this.broadcastManager = LocalBroadcastManager.getInstance(this);
                boolean restart = false;
                setToolbarTitle(R.string.Audio483601_activity_title);

                // The control strip is a ViewStub replaced by the music_controls layout; with
                // NO_ID, the inflated root keeps the id from its own layout.
                ViewStub stub = findViewById(R.id.music_controls);
                if (stub != null) {
                        stub.setLayoutResource(R.layout.music_controls);
                        stub.setInflatedId(View.NO_ID);
                        View inflated = stub.inflate();
                        if (inflated == null) {
                                stub.setVisibility(View.GONE);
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
                ImageButton btn = findViewById(R.id.prev);
                if (btn != null) {
                        btn.setOnClickListener(this);
                }
                btn = findViewById(R.id.next);
                if (btn != null) {
                        btn.setOnClickListener(this);
                }
                btn = findViewById(R.id.indicator_shuffle);
                if (btn != null) {
                        btn.setOnClickListener(this);
                }
                btn = findViewById(R.id.indicator_repeat);
                if (btn != null) {
                        btn.setOnClickListener(this);
                }

                // Fixed size tells RecyclerView that changes to the items do not resize the list
                // itself.
                recycler = (RecyclerView) findViewById(R.id.recycler);
                recycler.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recycler.setLayoutManager(layoutManager);

                // Restores the track-info dialog state together with the spinner and refresh
                // flags. restart marks a lookup that was in progress, so the playlist is loaded
                // below with max age 0.
                if (savedInstanceState != null) {
                        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                        lastBadUrl = savedInstanceState.getString("LastBad7Html");
                        pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
                        if (pendingItem != null) {
                                restart = true;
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
                                setTitleText(statusText);
                        }
                        progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                }
                Intent intent = getIntent();
                // The autoplay request is read only on a fresh start, so a recreation does not
                // play the track again.
                if (intent != null && savedInstanceState == null) {
                        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                        intent.getBooleanExtra("fromNotification", false);
                }
                autoPlayPending = false;

                // If the manager is already loading, its broadcast delivers the playlist once
                // onStart has registered the receiver; here only the flags and the spinner are
                // set.
                if (!Audio483601_PlaylistManager.isLoading(this)) {
                        playlistExpandable = Playlist.isExpandable(
                                this, R.array.Audio483601_track_types,
                                R.array.Audio483601_track_files);
                        if (playlistExpandable) {
                                // 24 × 60 × 60 × 1000 = 86400000 ms, one day. Max age 0 is passed
                                // while a track-info dialog or lookup is being restored.
                                long maxAge = 86400000L;
                                needRefresh = true;

                                if (showingTrackInfo || restart) {
                                        maxAge = 0L;
                                }

                                loadPlaylistWithMaxAge(maxAge);
                        } else {
                                // A playlist that cannot be expanded is built at once from the
                                // resource arrays and shown without the manager.
                                final String playlistId = "Audio483601/playlist_77";
                                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                                builder.id = playlistId;
                                final Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this,
                                        R.array.Audio483601_track_files,
                                        R.array.Audio483601_track_titles,
                                        R.array.Audio483601_track_descriptions,
                                        R.array.Audio483601_track_types);
                                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                                trackBuilder.shuffleMode = resolveShuffleMode();
                                trackBuilder.repeatMode = resolveRepeatMode();
                                trackBuilder.ownerClassName = this.getClass().getName();
                                playlist = trackBuilder.build();
                                refreshList();
                        }
                } else {
                        // After a recreation, the saved flags are kept instead.
                        if (savedInstanceState == null) {
                                needRefresh = Playlist.isExpandable(
                                        this, R.array.Audio483601_track_types,
                                        R.array.Audio483601_track_files);
                                playlistExpandable = needRefresh;
                        }
                        if (Audio483601_PlaylistManager.isExpanding(this)) {
                                showRefreshSpinner();
                        }
                }

                // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
                // screen.
                setVolumeControlStream(3);

                AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

                // Capture the current rotation.
                Display dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (dp != null) {
                        // The display rotation at creation time.
                        lastRotation = dp.getRotation();
                }

                // -1 means no swatch yet, so the colors come from the toolbar theme.
                applyThemeColors(-1);
        }

        @Override
        public void onDelayedAdLoad() {
                super.onDelayedAdLoad();
                AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        @Override
        public void onResume() {
                super.onResume();
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
                configChanging = true;
                return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                if (pendingItem != null) {
                        outState.putParcelable("GettingTrackInfo", pendingItem);
                }
                outState.putString("LastBad7Html", lastBadUrl);
                outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
                if (showingTrackInfo && trackInfoView != null) {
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
                outState.putBoolean("StartProgressWhenActionReady", progressActive);
                outState.putBoolean("NeedRefreshAction", needRefresh);
                outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
                outState.putString("StatusText", statusText);
        }

        @Override
        protected void onUserLeaveHint() {
        }

        private boolean canWriteSettings() {
                // Before API 23 there is no such special access, so writing settings counts as
                // allowed.
                boolean result = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        result = Settings.System.canWrite(this);
                }
                return result;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                MenuInflater inflater = this.getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);

                if (shareAsAction) {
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

                // Only manager-built playlists keep refresh, and a spinner requested before the
                // menu existed is shown now.
                if (needRefresh) {
                        refreshMenuItem = menu.findItem(R.id.refresh);
                        if (progressActive) {
                                showRefreshSpinner();
                        }
                } else {
                        refreshMenuItem = null;
                        menu.removeItem(R.id.refresh);
                }
                return super.onCreateOptionsMenu(inflater, menu, true);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
                MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
                if (menuItem != null) {
                        SubMenu subMenu = menuItem.getSubMenu();
                        if (subMenu != null) {
                                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                                int id = R.id.shuffle_mode_on;
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        id = R.id.shuffle_mode_off;
                                }
                                MenuItem item = subMenu.findItem(id);
                                if (item != null) {
                                        item.setChecked(true);
                                }
                        }
                }

                menuItem = menu.findItem(R.id.repeat_mode);
                if (menuItem != null) {
                        SubMenu subMenu = menuItem.getSubMenu();
                        if (subMenu != null) {
                                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                                int id = R.id.repeat_mode_off;
                                switch (repeatMode) {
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
                                MenuItem item = subMenu.findItem(id);
                                if (item != null) {
                                        item.setChecked(true);
                                }
                        }
                }

                return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                boolean handled = false;

                switch (item.getItemId()) {
                        // Refresh saves the scroll position, then rebuilds the playlist from the
                        // resource arrays.
                        case R.id.refresh:
                                handled = true;
                                saveListState();
                                expandPlaylist();
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Refresh", "Audio483601");
                                break;
                        case R.id.share: {
                                handled = true;

                                String nowPlayingText = "";
                                // Share prefers what the service is playing, then this playlist's
                                // current item, then the app name. Example: the service plays
                                // "Song" with a shareable URI, giving the listening_to text, a
                                // space and the URI.
                                if (audioService != null && audioService.hasActiveTrack()) {
                                        String musicTitle = audioService.getNowPlayingText();
                                        if (musicTitle != null && musicTitle.length() > 0 &&
                                                !musicTitle.equals(getString(R.string.no_track))) {
                                                musicTitle = getString(R.string.listening_to, musicTitle);
                                                nowPlayingText = musicTitle;
                                        }
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null && currentItem.hasShareableUri()) {
                                                if (nowPlayingText.length() > 0) {
                                                        nowPlayingText += " ";
                                                }
                                                nowPlayingText += currentItem.uri;
                                        }
                                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                                }

                                if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appTitleRes));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                startActivity(sendIntent);
                        }
                        break;
                        case R.id.goto_current_track: {
                                handled = true;
                                // This entry only shows a toast.
                                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                        break;
                        // The shuffle entries leave handled false, so the base class sees them as
                        // well.
                        case R.id.shuffle_mode_off: {
                                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                setShuffleMode(shuffleMode, null);
                        }
                        break;
                        case R.id.shuffle_mode_on: {
                                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                setShuffleMode(shuffleMode, null);
                        }
                        break;
                        // Repeat changes need a playlist; without one, the entry falls through to
                        // the base class.
                        case R.id.repeat_mode_off:
                                if (playlist != null) {
                                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                                        setRepeatMode(repeatMode, null);
                                        handled = true;
                                }
                                break;
                        case R.id.repeat_mode_single:
                                if (playlist != null) {
                                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                        setRepeatMode(repeatMode, null);
                                        handled = true;
                                }
                                break;
                        case R.id.repeat_mode_all:
                                if (playlist != null) {
                                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                        setRepeatMode(repeatMode, null);
                                        handled = true;
                                }
                                break;
                        case R.id.stop: {
                                if (audioService != null) {
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                }
                        }
                        handled = true;
                        break;
                }

                return handled || super.onOptionsItemSelected(item);
        }

        @Override
        public void onStart() {
                super.onStart();

                playerType = PodcastPreferences.getPlayerType(this);

                // Binds only once: bindRequested is cleared only in onStop after an actual unbind,
                // so starting again while a bind is pending does not bind twice.
                if (!serviceBound && !bindRequested) {
                        bindRequested = true;
                        Intent svcIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
                        svcIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }

                // Set up the broadcast receivers, then register them.
                if (audioServiceReceiver == null) {
                        // Receivers are created and registered once per start and removed in
                        // onStop.
                        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        audioServiceReceiver = new AudioServiceReceiver();
                        if (audioServiceReceiver != null) {
                                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
                        }
                }

                if (ringtoneReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        ringtoneReceiver = new SetRingtoneReceiver();
                        if (ringtoneReceiver != null) {
                                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
                        }
                }

                if (playlistReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentFilter.addAction("com.mivorio.dev805483.app912635.Audio483601.PlaylistManager.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistReceiver = new PlaylistManagerReceiver();
                        if (playlistReceiver != null) {
                                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
                        }
                }

                // Resets or fills the controls at once, before the connection callback arrives.
                refreshSeekAndControls();
        }

        @Override
        public void onPause() {
                super.onPause();
                saveListState();
                configChanging = false;
        }

        @Override
        public void onStop() {
                super.onStop();

                // An expandable playlist is written back unless the manager is already saving.
                if (playlistExpandable) {
                        boolean saved = !Audio483601_PlaylistManager.isSaving(this);
                        if (saved) {
                                savePlaylist();
                        }
                }

                if (cacheTask != null) {
                        cacheTask.cancel(true);
                        cacheTask = null;
                }

                // After unbinding, the next onStart binds again.
                if (serviceBound) {
                        unbindService(playerConnection);
                        serviceBound = false;
                        bindRequested = false;
                }

                // Unregister now that this activity is not
                // in the foreground.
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

                // The views cached here are looked up again on the next start.
                titleView = null;
                seekBar = null;

                hideRefreshSpinner();
        }

        @Override
        protected void onRestart() {
                super.onRestart();

                if (playlistExpandable) {
                        AdManager.refresh();

                        PlaylistStatus playlistStatus = Audio483601_PlaylistManager.getStatus(this);
                        if (playlistStatus == PlaylistStatus.EXPANDED) {
                                expandPlaylist();
                        } else if (playlistStatus == PlaylistStatus.SAVED) {
                                long maxAgeMillis = 86400000L;
                                loadPlaylistWithMaxAge(maxAgeMillis);
                        }
                }
        }

        @Override
        public void onDestroy() {
                if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                }
                pendingItem = null;

                audioService = null;

                blinker.stop();
                super.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 50) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                                        setSoundAfterPermission(pendingRequestCode, pendingSoundType);
                                }
                        } else {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                        }
                }
                super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                switch (requestCode) {
                        case 1:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                                }
                                break;
                        case 2:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                                }
                                break;
                        case 3:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                                }
                                break;
                        default:
                                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                                break;
                }
                pendingRequestCode = -1;
                pendingSoundType = -1;
        }

        @Override
        public void onBackPressed() {
                super.onBackPressed();
        }

        /**
         * Handles the transport buttons and the shuffle and repeat indicators; a null view is
         * ignored.
         */
        public void onClick(View view) {
                int id;

                if (view == null) {
                        return;
                }

                id = view.getId();
                if (id == R.id.play) {
                        if (audioService != null) {
                                // Set service playlist to that of this activity
                                audioService.setPlaylist(playlist);
                                audioService.retryCount = 0;
                                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                                // Plays this playlist's current track, or index 0 when there is no
                                // playlist.
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                                startService(intent);

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio483601");
                        }
                } else {
                        if (id == R.id.pause) {
                                if (audioService != null) {
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                }
                        } else if (id == R.id.stop) {
                                if (audioService != null) {
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                }
                        } else if (id == R.id.prev) {
                                // When the service plays something else, prev and next only move
                                // this playlist's cursor and redraw the rows; nothing is played.
                                if (!isPlayingThisPlaylist()) {
                                        if (playlist != null) {
                                                playlist.previous();
                                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                                if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                }
                                        } else {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }
                                } else {
                                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                        startService(prevIntent);
                                }
                        } else if (id == R.id.next) {
                                if (!isPlayingThisPlaylist()) {
                                        if (playlist != null) {
                                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                                if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                }
                                        } else {
                                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                        }
                                } else {
                                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                        startService(nextIntent);
                                }
                        } else if (id == R.id.indicator_shuffle) {
                                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and
                                // announces the new mode in a toast.
                                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                                } else {
                                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                                }
                        } else if (id == R.id.indicator_repeat) {
                                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to
                                // OFF, announcing each step.
                                switch (repeatMode) {
                                        case OFF:
                                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                                                break;
                                        case ONE_TRACK:
                                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                                                break;
                                        case ALL_TRACKS:
                                                repeatMode = Playlist.RepeatMode.OFF;
                                                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                                                break;
                                }
                        }
                }
        }
}
