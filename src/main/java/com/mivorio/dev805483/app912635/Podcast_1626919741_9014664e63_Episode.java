/*
 * Shows one episode of a podcast playlist: its title, relative date, description, elapsed and
 * total time, and cache or download state. It drives playback and caching through two bound
 * services. onStart takes the shared playlist, shows the track from trackIndex or the intent's
 * TRACK_INDEX, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of that. The play and pause buttons, the
 * context menu and the options menu act through startPlayback, pausePlayback or the cache service,
 * and fall back to startService intents where the cache service is not bound. Service callbacks
 * and broadcasts flow back into showTrack, syncPlaybackState, showCacheStatus and updateMenuItems,
 * which all read the shared fields playlist, trackIndex, audioService and audioCacheService. Seek
 * positions are kept in milliseconds and stored per URI through setProgress2, so an episode
 * reopens at its last position.
 */
package com.mivorio.dev805483.app912635;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev805483.app912635.CacheItem.CacheState;

import java.util.Date;

/**
 * One detail screen per podcast. It only ever shows the single track selected by trackIndex from
 * the playlist it shares with the audio service.
 */
public class Podcast_1626919741_9014664e63_Episode extends MivorioActivity {
    /**
     * Gates the download entries in both the context menu and the options menu. Nothing in this
     * class assigns it another value.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart and set back to null in onStop. The null
     * check in onStart therefore registers it again after every stop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private Playlist playlist;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set as soon as bindService is asked for and cleared only in onStop. Together with
     * serviceBound, it keeps onStart and startAndBindAudioService from binding a second time while
     * the first bind has not yet called back.
     */
    private boolean playerBindRequested;
    private boolean serviceBound;
    /**
     * True once the cache connection has called back; onStart then reloads the cache files instead
     * of binding again.
     */
    private boolean cacheBound;
    /**
     * The cache-side counterpart of playerBindRequested. It blocks a repeated bind until onStop
     * resets it.
     */
    private boolean cacheBindRequested;
    /**
     * A value of -1 means not looked up yet; onCreate fills it once. showTrack uses it to build
     * the analytics category name.
     */
    int analyticsId = -1;
    private AudioCacheService audioCacheService;
    /**
     * A value of -1 means no track is shown. showTrack changes it only to an index for which the
     * playlist returns an item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference. The play button and
     * context item 15 pass it to startPlayback, while item 14 always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private int accentColor = 0xDFFFFFFF; // white at about 87% opacity
    /**
     * Holds the last swatch color other than -1. It is used as the background of the controls and
     * the header.
     */
    private int toolbarColor;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper. The delayed status restore after a deletion runs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every tick of statusBlinker, so successive ticks alternate the elapsed-time text
     * between visible and invisible.
     */
    private boolean statusBlinkVisible;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks up the seek bar lazily and caches it in the field. onStop clears the field, so the
     * next call finds the view again. Callers check this for null and then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for uri. Both an unbound service and a stored NONE fall
     * back to defaultValue; for example, with the service unbound and PLAYING as the default, the
     * result is PLAYING.
     */
    private CacheState getCacheStatusOrDefault(final String uri,
                                               final CacheState defaultValue) {
        // An unbound service is treated exactly like a NONE status, so the default wins in both
        // cases.
        CacheState cache = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheState.NONE;
        if (cache != CacheState.NONE) {
            return cache;
        }
        return defaultValue;
    }

    /**
     * A value of -1 means no explicit color: the accent then comes from the style behind the
     * theme's toolbar_theme attribute. When that attribute resolves to 0, accentColor keeps its
     * previous value, which at first is the field's initial translucent white.
     */
    private void applyToolbarColor(final int value) {
        if (value == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                accentColor = ThemeUtils.getColor(ThemeUtils.obtainThemeStyle(this, attr));
            }
        } else {
            accentColor = value;
        }
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with the accent, so
            // both buttons take the toolbar's text color.
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Each text view is looked up and tinted separately, so views missing from the inflated
        // layout are simply skipped.
        TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) this.findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView timeTotalTextView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(accentColor);
        }
        TextView trackTextView = (TextView) this.findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }
        TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * startService comes first so the player keeps running as a started service after this screen
     * unbinds in onStop. A bind is only requested while not yet bound; when a connection already
     * exists, onServiceConnected will not fire again, so the seek bar is refreshed here instead.
     */
    private void startAndBindAudioService(final Intent serviceIntent) {
        this.startService(serviceIntent);
        if (!this.serviceBound) {
            playerBindRequested = true;
            this.bindService(serviceIntent, this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only if no item with that id exists yet. The same id is therefore never added
     * twice, even though several branches of onCreateContextMenu can ask for it.
     */
    private static void addMenuItemIfMissing(final ContextMenu contextMenu, final int id, final int titleResource) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(Menu.NONE, id, 0, titleResource);
        }
    }

    /**
     * Looks up the status text lazily. STOPPED and READY blank the line; every other state shows
     * its label.
     */
    private void showCacheStatus(final CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                // hide these messages:
                this.statusText.setText("");
            } else {
                this.statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of play and pause is visible for a given value. The surrounding buttons area is
     * rewired to the opposite action, so tapping anywhere on it pauses while playing and plays
     * otherwise.
     */
    private void setPlayPauseVisible(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless a playlist is set and trackIndex is valid for it. Local and remote items
     * are played directly. Downloadable items that cannot be streamed need the cache service: a
     * cached file plays, a STREAM preference streams, and otherwise a download is started that
     * should play when done. Items that fit none of these cases leave without any action.
     */
    private void startPlayback(final PlayerType preferredPlayer) {
        final Intent serviceIntent;
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The bound service is given this playlist and made ready before the PLAY intent is
            // sent, so that intent's TRACK_INDEX refers to this playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // The value 2 matches PLAYER_TYPE in every intent sent here, the type the state
                // receiver accepts, and the mode checked when adopting the service's playlist.
                this.audioService.playerType = 2;
                this.audioService.setReadyToPlay(true);
            }

            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isRemote()) {
                    // local or remote items are played directly:
                    serviceIntent = new Intent(
                            "com.mivorio.dev805483.app912635.audio.action.PLAY",
                            null,
                            this.getApplicationContext(),
                            AudioService.class);
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            this.trackIndex);
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                            2);
                    // Playback starts at the seek bar position rather than at zero. The same value
                    // is saved for the URI so that reopening the episode restores it.
                    final int progress = this.getCurrentProgress();
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.SEEK_TO",
                            progress);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(item.uri, progress);
                    }
                    // The status shows PLAYING at once, before the service reports its own state
                    // through a broadcast.
                    this.showCacheStatus(CacheState.PLAYING);
                    this.startAndBindAudioService(serviceIntent);
                    return;
                } else if (!item.isStreamable() && item.isDownloadable()) {
                    if (this.audioCacheService != null) {
                        // Plays the existing cached file. The status shows STREAMING only when the
                        // service is already on this very file and reports it as streaming;
                        // otherwise it shows PLAYING.
                        if (this.audioCacheService.hasCachedFile(item.uri)) {
                            // The track is already present locally; just start playback:
                            serviceIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.audio.action.PLAY",
                                    null,
                                    this.getApplicationContext(),
                                    AudioService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                    2);
                            final int progress = this.getCurrentProgress();
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.SEEK_TO",
                                    progress);
                            this.audioCacheService.setProgress2(item.uri, progress);
                            final boolean downloading = (this.audioService != null
                                    && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                    && this.audioService.isCurrentStreaming());
                            this.showCacheStatus(downloading ? CacheState.STREAMING : CacheState.PLAYING);
                            this.startAndBindAudioService(serviceIntent);
                            return;
                        } else if (preferredPlayer == PlayerType.STREAM) {
                            // stream it
                            serviceIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.audio.action.PLAY",
                                    null,
                                    this.getApplicationContext(),
                                    AudioService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                                    this.trackIndex);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                    2);
                            final int progress = this.getCurrentProgress();
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.SEEK_TO",
                                    progress);
                            this.audioCacheService.setProgress2(item.uri, progress);
                            // Here the mapping is reversed: the status shows PLAYING only when the
                            // service's current item is this file and already cached, and
                            // otherwise STREAMING.
                            final boolean caching = (this.audioService != null
                                    && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                    && this.audioService.isCurrentCached());
                            this.showCacheStatus(caching ? CacheState.PLAYING : CacheState.STREAMING);
                            this.startAndBindAudioService(serviceIntent);
                            return;
                        } else if (this.isDownloadable(item.uri)) {
                            final String uri = item.uri;
                            if (uri != null && uri.length() > 0) {
                                // The saved position is recorded before the download starts, so
                                // playback after caching can begin at the bar's current point. If
                                // storage is unavailable, only a toast appears.
                                if (NetworkState.isStorageAvailable()) {
                                    // download first; playback starts once it is cached
                                    this.audioCacheService.setProgress2(item.uri, this.getCurrentProgress());
                                    // The boolean result reports whether the download started. On
                                    // false, a toast is shown and playback is left untouched.
                                    final boolean started = this.audioCacheService.download(uri, true);
                                    if (!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    } else {
                        // Without the cache service, it is impossible to tell whether the file is
                        // cached, so the user is told instead of guessing.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on. Stop
     * and rewind only act in that case.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Status-based check, distinct from AudioItem.isDownloadable: false without the cache service,
     * and false while the URI is queued, downloading, downloaded or playing. Any other status,
     * including NONE, allows a download.
     */
    private boolean isDownloadable(final String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        final CacheState status = this.audioCacheService.getStatus(uri);
        return (status != CacheState.QUEUED
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING);
    }

    /**
     * Ignores an index for which the playlist has no item, which leaves the previous track on
     * screen. Otherwise it fills the views, then refreshes cache status, saved position, total
     * time, menus and play state, and finally logs a Show Track event.
     */
    private void showTrack(int newIndex) {
        if (this.playlist != null) {
            final AudioItem newItem = this.playlist.getItem(newIndex);
            if (newItem != null) {
                this.trackIndex = newIndex;

                final String title = newItem.title;
                final String description = newItem.description;

                String timeString = "";
                // Parseable dates become a relative span such as a few hours ago, with minute
                // resolution and abbreviated units and months. Unparseable text is shown as is,
                // and an empty date hides the date line.
                if (newItem.date != null && newItem.date.length() > 0) {
                    final Date d = DateParser.parse(newItem.date);
                    final Date now = new Date();
                    if (d != null) {
                        final CharSequence timeSpanText = DateUtils.getRelativeTimeSpanString(
                                d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        timeString = timeSpanText.toString();
                    } else {
                        // unparseable date: show it as is
                        timeString = newItem.date;
                    }
                }

                TextView titleTextView = (TextView) this.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) this.findViewById(R.id.track_text);
                if (trackTextView != null) {
                    if (newIndex != -1 && this.playlist != null) {
                        // trackIndex is zero-based, so index 0 in a playlist of 12 items formats
                        // with the arguments 1 and 12.
                        final String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                        if (trackTextView != null) {
                            trackTextView.setText(trackText);
                            trackTextView.setVisibility(View.VISIBLE);
                        }
                    } else if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
                if (timeString != null && timeString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(timeString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = (TextView) this.findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
                }

                final TextView artistHeadingTextView = (TextView) this.findViewById(R.id.artist_heading);
                final View artistDescriptionLine = this.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);
                final String artist = "";
                // The artist heading, separator line and text are shown together or hidden
                // together.
                if (artist != null && artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistDescriptionLine != null) {
                        artistDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistDescriptionLine != null) {
                        artistDescriptionLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Status comes first. The download bar is hidden unless this track is downloading,
                // so a bar left over from the previous track disappears. Then the seek bar gets
                // the position saved for this URI.
                this.updateCacheStatus(newItem.uri);
                if (this.getCacheStatus(newItem.uri) != CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }
                this.restoreDownloadProgress(newItem.uri);

                // Durations are in seconds while the seek bar works in milliseconds: 1800 seconds
                // gives a maximum of 1,800,000. A duration of zero or less leaves the previous
                // total time and maximum in place.
                if (newItem.duration > 0) {
                    // NOTE: seconds, not milliseconds
                    this.setTotalTime(TimeFormatter.formatDuration(newItem.duration));
                    if (this.getSeekBar() != null) {
                        seekBar.setMax(newItem.duration * 1000);
                    }
                }

                // The goto item, the download menu items and the play state all depend on which
                // track is shown, so they are recomputed after trackIndex changes.
                this.updateGotoItem();
                this.updateMenuItems();
                this.syncPlaybackState();

                this.getActivityTitleForAnalytics();
                // The category combines "Podcast" with the activity name built from analyticsId,
                // and the track title is the label.
                Analytics.trackEvent("Podcast (" + AppUtils.buildActivityName(this, analyticsId) + ")",
                        "Show Track", title);
            }
        }
    }

    private boolean isDownloading(final String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(uri) == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track; it does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null &&
                this.playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Both QUEUED and DOWNLOADING count, so a cancel entry is offered before the transfer has
     * actually begun.
     */
    private boolean isQueuedOrDownloading(final String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        final CacheState status = this.audioCacheService.getStatus(uri);
        return (status == CacheState.QUEUED
                || status == CacheState.DOWNLOADING);
    }

    /**
     * True when the service holds this playlist and is on the shown track. It does not check
     * whether audio is actually playing, so callers add isPlaying or isPaused.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null or empty URIs never match. Otherwise the URI is compared with the shown track's URI,
     * not with the service's current item.
     */
    private boolean isCurrentFile(final String uri) {
        return uri != null && uri.length() > 0 &&
                uri.equals(this.getCurrentUri());
    }

    private CacheState getCacheStatus(final String uri) {
        return this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheState.NONE;
    }

    /**
     * Acts only when the service is on exactly this playlist and track, so the pause button cannot
     * pause another episode. The cache status is set to PAUSED before the PAUSE intent is
     * delivered through startService.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ||
                    this.audioService.currentTrackIndex != this.trackIndex) {
                return;
            }
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentUri(), CacheState.PAUSED);
            }
            final Intent serviceIntent = new Intent(
                    "com.mivorio.dev805483.app912635.audio.action.PAUSE",
                    null,
                    this.getApplicationContext(),
                    AudioService.class);
            this.startService(serviceIntent);
        }
    }

    /**
     * Returns 0 when the seek bar view cannot be found, so playback then starts at the beginning.
     */
    private int getCurrentProgress() {
        return this.getSeekBar() != null ?
                this.seekBar.getProgress() :
                0;
    }

    private void showStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex. The broadcast
     * receivers compare incoming URIs against this value.
     */
    private String getCurrentUri() {
        String uri = "";
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its previous text.
     */
    private void updateCacheStatus(final String uri) {
        if (this.audioCacheService != null) {
            this.showCacheStatus(this.audioCacheService.getStatus(uri));
        }
    }

    /**
     * Looks up the download bar lazily and hides it. It is the counterpart to the PROGRESS
     * handler, which shows it.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the saved seek position for uri. Nothing happens without a cache service; a value
     * of 0 or less resets the bar to the start.
     */
    private void restoreDownloadProgress(final String uri) {
        if (this.audioCacheService != null) {
            final int progress = this.audioCacheService.getProgress(uri);
            if (this.getSeekBar() != null) {
                // A value of 0 or less is clamped to the start. For example, a saved 95,000 ms
                // shows as the formatted time for 95 seconds.
                seekBar.setProgress(progress > 0 ? progress : 0);
                this.setCurrentTime(progress > 0 ? TimeFormatter.formatTime(progress) : "0:00");
            }
        }
    }

    /**
     * The item is visible only when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current track differs from the shown one. The menu is
     * invalidated only when visibility actually changes, which avoids needless rebuilds.
     */
    private void updateGotoItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean shouldBeVisible;
            boolean currentVisible = this.gotoCurrentTrackItem.isVisible();
            shouldBeVisible = (this.audioService != null &&
                    this.trackIndex != -1 &&
                    this.isPlaylistActive() && !this.isCurrentTrack());
            if (currentVisible != shouldBeVisible) {
                this.gotoCurrentTrackItem.setVisible(shouldBeVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalText != null) {
            this.timeTotalText.setText(timeString);
        }
    }

    /**
     * Download needs an item that can be downloaded, is not yet cached, and has a status that
     * allows it. Cancel needs a DOWNLOADING status, and delete needs a cached file. Without the
     * cache service or a playlist, all three are hidden. Every change is collected into one
     * invalidation.
     */
    private void updateMenuItems() {
        boolean isDownloadable;
        boolean needRefresh = false;
        if (this.audioCacheService != null && this.playlist != null) {
            final String uri = this.getCurrentUri();

            final AudioItem item = this.playlist.getItem(this.trackIndex);
            // This is the item's own downloadability combined with the absence of a cached file.
            // It gates both the download and the cancel entries.
            isDownloadable = (item != null && item.isDownloadable() &&
                    !this.audioCacheService.hasCachedFile(uri));
            if (this.downloadItem != null) {
                boolean visible;
                visible = this.downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && this.isDownloadable(uri);
                if ((visible != shouldBeVisible)) {
                    this.downloadItem.setVisible(shouldBeVisible);
                    needRefresh = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && this.isDownloading(uri);
                if ((visible != shouldBeVisible)) {
                    this.cancelDownloadItem.setVisible(shouldBeVisible);
                    needRefresh = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible;
                visible = this.deleteItem.isVisible();
                // Delete depends only on the file being cached, not on the status-based check, so
                // a cached file can be deleted in any status.
                boolean shouldBeVisible = (item != null && item.isDownloadable() &&
                        this.audioCacheService.hasCachedFile(this.getCurrentUri()));
                if (visible != shouldBeVisible) {
                    this.deleteItem.setVisible(shouldBeVisible);
                    needRefresh = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                needRefresh = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                needRefresh = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                needRefresh = true;
            }
        }
        if (needRefresh) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeString) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(timeString);
        }
    }

    /**
     * Mirrors the service's state onto the screen; it needs a bound service. When the service is
     * on another track, play is shown and the time is made steady. For this track: Playing
     * refreshes the seek bar; Paused starts blinking the time; Stopped resets to zero; Preparing
     * shows buffering for uncached downloadable items.
     */
    private void syncPlaybackState() {
        if (this.audioService == null) {
            return;
        }
        final boolean sameTrack = this.isPlayingCurrentTrack();
        final boolean playing = this.audioService.isPlaying() && sameTrack;
        this.setPlayPauseVisible(playing);
        if (!sameTrack) {
            // startStatusBlink stops the blink timer and leaves the time visible, so a screen not
            // tied to the playing track shows a steady time.
            startStatusBlink();
            return;
        }
        final AudioService.PlaybackState audioServiceState = this.audioService.getPlaybackState();
        if (audioServiceState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startStatusBlink();
            // The cache service's status wins over PLAYING, so a state such as STREAMING or
            // DOWNLOADING for this URI stays visible.
            final CacheState state = getCacheStatusOrDefault(getCurrentUri(), CacheState.PLAYING);
            showCacheStatus(state);
        } else if (audioServiceState == AudioService.PlaybackState.Paused) {
            // stopStatusBlink starts the blink timer, so a paused episode shows a flashing elapsed
            // time.
            stopStatusBlink();
            final CacheState state = CacheState.PAUSED;
            showCacheStatus(state);
        } else if (audioServiceState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startStatusBlink();
            final CacheState state = getCacheStatusOrDefault(getCurrentUri(), CacheState.STOPPED);
            showCacheStatus(state);
        } else if (audioServiceState == AudioService.PlaybackState.Preparing) {
            startStatusBlink();
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isDownloadable()) {
                    // Buffering is only shown for downloadable items without a local copy. A
                    // cached file, or an item that cannot be downloaded, keeps its existing status
                    // text.
                    if (audioCacheService == null ||
                            !audioCacheService.hasCachedFile(item.uri)) {
                        final String buffering = this.getString(R.string.buffering);
                        this.showStatusMessage(buffering);
                    }
                }
            }
        }
    }

    /**
     * Sets the bar and the time text to zero; the Stopped state and unrelated service broadcasts
     * use it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always finds the seek bar view again. When the service is prepared on this track, the bar's
     * maximum and position come from the service, and the one-second updater is scheduled while
     * playing. Otherwise the position saved for this URI is shown. The change listener is
     * replaced, and play or pause is shown to match.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null || this.audioService == null) {
            return;
        }
        final boolean playlistPlaying = this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        final boolean currentTrackIsPlaying = playlistPlaying &&
                this.audioService.currentTrackIndex == this.trackIndex;
        if (this.audioService.isPrepared()
                && currentTrackIsPlaying) {
            // The maximum switches to the service's duration, so bar units follow the service's
            // positions, not the item's duration times 1000.
            seekBar.setMax(this.audioService.getDuration());

            final int progress = this.audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
                seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            final String durationText = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
            this.setTotalTime(durationText);
            if (this.audioService.isPlaying()) {
                // The first update runs after 1000 ms; progressUpdater then reschedules itself for
                // as long as the service is playing.
                this.seekBar.postDelayed(this.progressUpdater, 1000);
            }
        } else {
            AudioItem selectedItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
            if (this.audioCacheService != null && selectedItem != null) {
                final int progress = this.audioCacheService.getProgress(selectedItem.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    this.setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            } else {
                // Without the cache service or an item, the bar is zeroed but the time text is
                // left as it was.
                seekBar.setProgress(0);
            }
        }
        // Installed anew on each call; setOnSeekBarChangeListener keeps only the latest listener.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar bar,
                                          final int progress,
                                          final boolean isFromUser) {
                // Only drags by the user act, because setProgress calls made by this class also
                // reach this listener. A drag seeks the service only when it is on this track.
                // Otherwise the new position is just shown and saved for the URI, and the next
                // play reads it back through getCurrentProgress.
                if (isFromUser) {
                    if (audioService != null) {
                        final boolean playlistPlaying = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean currentTrackIsPlaying = playlistPlaying &&
                                audioService.currentTrackIndex == trackIndex;
                        if (currentTrackIsPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentUri(), progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar bar) {
            }
        });
        // Pause is shown only when the service is playing this playlist and this track; any other
        // combination shows play.
        final boolean show = audioService.isPlaying() &&
                playlistPlaying && currentTrackIsPlaying;
        this.setPlayPauseVisible(show);
    }

    /**
     * On connect, it takes the service from the binder and reconciles playlists. An empty service
     * receives this screen's playlist. An identical one is adopted, so both share one instance.
     * One that is preparing, playing or paused is left alone, and any other is replaced. Without a
     * playlist of its own, the screen adopts the service's playlist if it came from this podcast.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // A binder that no longer refers to the service leaves serviceBound false, so the
            // screen behaves as unbound.
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // The seek bar is refreshed before playlists are reconciled, so it reflects the
            // service's state at the moment of connecting.
            updateSeekBar();

            if (playlist != null) {
                final Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(otherPlaylist)) {
                    // same as the current playlist; share it
                    playlist = otherPlaylist;
                } else if (otherPlaylist.playbackState == AudioService.PlaybackState.Preparing
                        || otherPlaylist.playbackState == AudioService.PlaybackState.Playing
                        || otherPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // another playlist is active; leave it untouched
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto item and the download entries depend on the service now being present,
                // so the options menu is rebuilt.
                supportInvalidateOptionsMenu();
                // A service paused on this same item makes the elapsed time blink, matching what
                // syncPlaybackState does for Paused.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopStatusBlink();
                    }
                }
            } else {
                Playlist playlist = audioService.getPlaylist();
                // adopt the service's playlist if it was started by this podcast
                if (playlist != null && playlist.size() > 0) {
                    // Adoption requires mode 2 and a playlist whose stored activity class name
                    // equals this class's name or contains its stored suffix. The screen then
                    // shows the playlist's current track.
                    if (audioService.getMode() == 2) {
                        final String className = Podcast_1626919741_9014664e63_Episode.this.getClass().getName();
                        if (className.equals(playlist.activityClassName) ||
                                className.contains(playlist.activityClassSuffix)) {
                            Podcast_1626919741_9014664e63_Episode.this.playlist = playlist;
                            Podcast_1626919741_9014664e63_Episode.this.showTrack(
                                    Podcast_1626919741_9014664e63_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this only when the connection is lost, not on unbindService. The service
        // reference is dropped, and every method that checks audioService then takes its unbound
        // path.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, it selects "audio_cache.dat" and then merges the podcast's own cache file into
     * it. It then shows status and saved position for the shown track, and refreshes the download
     * menus.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set even when the reference is empty; onStop then still unbinds, while
            // the rest of the class sees audioCacheService as null.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                String cacheFileName = "Podcast_1626919741_9014664e63_cache.dat";
                audioCacheService.loadAndMerge(cacheFileName);
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // When the service is already on this track, its live position is used and
                        // the saved position is not restored; restoring it would move the bar back
                        // to an older point.
                        boolean sameFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!sameFile) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Starts the blink timer, so the elapsed time flashes; syncPlaybackState and the state
     * receiver call it for the Paused state.
     */
    private void stopStatusBlink() {
        if (this.statusBlinker != null) this.statusBlinker.start();
    }

    /**
     * Each tick toggles the elapsed-time text between visible and invisible. Ticks do nothing
     * until timeCurrentText has been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                if (statusBlinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs while the service is playing or paused, but only moves the bar when the service
            // is on this playlist and track. It reschedules itself only while playing, so a pause
            // ends the loop after one more tick.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex) {
                    final int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Stops the blink timer and forces the time visible, so a tick that hid the text does not
     * leave it hidden. Nothing happens until the time view has been looked up.
     */
    private void startStatusBlink() {
        if (this.statusBlinker != null && this.timeCurrentText != null) {
            this.statusBlinker.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The return value is the localized activity title.
        return this.getString(R.string.Podcast_1626919741_9014664e63_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries added by onCreateContextMenu, with ids 11 to 19. Download,
     * download-and-play and delete fall back to intents for the cache service when it is not
     * bound; cancel does nothing in that case. Each handled id returns true, and other ids go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            case 11: // download and play
                if (this.playlist != null) {
                    final AudioItem podcastItem = this.playlist.getItem(this.trackIndex);
                    if (podcastItem != null) {
                        // download and then play
                        final int requestCode = IdGenerator.nextId();
                        final PendingIntent pendingIntent =
                                Podcast_1626919741_9014664e63.buildPlayPendingIntent(this,
                                        this.playlist,
                                        this.trackIndex,
                                        podcastItem.title,
                                        requestCode);
                        // The pending intent travels with the download request, so playback of the
                        // track can begin once the download completes. The fallback intent carries
                        // AUTOPLAY true and the same pending intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadWithOptions(this.getCurrentUri(), false,
                                    true, pendingIntent);
                        } else {
                            serviceIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.FROM_URI",
                                    this.getCurrentUri());
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(serviceIntent);
                        }
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919741_9014664e63");
                    }
                }
                break;

            case 12: // download
                if (this.audioCacheService != null) {
                    // NOTE: download only; there's no Play after download.
                    this.audioCacheService.download(this.getCurrentUri(), false);
                } else {
                    serviceIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.FROM_URI",
                            this.getCurrentUri());
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    this.startService(serviceIntent);
                }
                break;

            case 13: // cancel download
                if (this.audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;

            case 14: // stream
                // Item 14 forces streaming regardless of the stored preference; item 15 below uses
                // playMode.
                this.startPlayback(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919741_9014664e63");
                break;

            case 15: // play with the preferred mode
                this.startPlayback(this.playMode);
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919741_9014664e63");
                break;

            case 16: // pause
                // Pause is only sent when the service is on this track; pausePlayback repeats the
                // same guard.
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }
                break;

            case 17: // stop
                if (this.isPlaylistActive()) {
                    serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP",
                            null, this.getApplicationContext(), AudioService.class);
                    this.startService(serviceIntent);
                }
                break;

            case 18: // rewind
                // Rewind seeks the service to 0 and zeroes the saved position of the playlist's
                // current item. The bar is only zeroed when that item is also the shown track, so
                // rewinding from another episode's screen leaves this bar alone.
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem podcastItem = this.playlist.getCurrentItem();
                        if (podcastItem != null) {
                            this.audioCacheService.setProgress2(podcastItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;

            case 19: // delete
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentUri());
                } else {
                    serviceIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            this.getCurrentUri());
                    this.startService(serviceIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: it inflates the controls into their stub, wires play, pause and the
     * buttons area to click handlers and the context menu, and looks up the analytics id. It also
     * takes the track index from saved state or from the intent, loads the ad, routes volume keys
     * to music and applies the theme's accent color.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1626919741_9014664e63_activity_title);

        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            int layoutId = R.layout.episode_controls;
            controlsStub.setLayoutResource(layoutId);
            // NOTE: setInflatedId must be called before inflate
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();

            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // A long press on play, pause or the buttons area opens the audio context menu built
            // in onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if (this.analyticsId == -1) {
            this.analyticsId = AppUtils.getAnalyticsId(this, "com.mivorio.dev805483.app912635.Podcast_1626919741_9014664e63");
        }

        if (savedInstanceState != null) {
            // The restored index is used here only if a playlist is already set; otherwise onStart
            // shows it once it has fetched the playlist.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                // A TRACK_INDEX of -1 or a missing extra makes showTrack find no item, so nothing
                // is shown.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1626919741_9014664e63_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // While this screen is in front, hardware volume keys change the music stream rather than
        // the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 takes the accent from the theme; onToolbarSwatchReady later passes a real
        // text color.
        this.applyToolbarColor(-1);
    }

    /**
     * Builds the menu only when both the cache service and a playlist are present. A downloadable,
     * uncached item gets the download, cancel, stream, pause and stop entries as its status
     * allows. Other items get play, pause and stop. Any item can get rewind when the bar is past
     * zero and delete when its file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        boolean isDownloadable;
        if (this.audioCacheService != null && this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            isDownloadable = item != null && item.isDownloadable();
            if (isDownloadable &&
                    !audioCacheService.hasCachedFile(this.getCurrentUri())) {
                // Download entries need downloadEnabled and a status that allows a new download.
                // Cancel needs a queued or downloading status.
                if (downloadEnabled && this.isDownloadable(this.getCurrentUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (this.audioCacheService != null) {
                    final CacheState status = this.audioCacheService.getStatus(this.getCurrentUri());
                    // Streaming is offered only when the URI is not already streaming,
                    // downloading, downloaded, playing or paused. For example, a URI whose status
                    // is NONE gets the stream entry.
                    canStream = status != CacheState.STREAMING
                            && status != CacheState.DOWNLOADING
                            && status != CacheState.DOWNLOADED
                            && status != CacheState.PLAYING
                            && status != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isPlayingCurrentTrack() &&
                        (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isPlayingCurrentTrack() &&
                        (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind depends only on the bar's position. It reads the field, so it is skipped
            // while the view has not been looked up since the last stop.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.hasCachedFile(this.getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that later updates can
     * toggle them without rebuilding the menu. Share is pinned to the action bar with its icon
     * when sharing is enabled, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before teardown, so no further ticks should touch the views
        // of a destroyed screen.
        this.statusBlinker.stop();
        super.onDestroy();
    }

    /**
     * Replaces the stored intent, so a later onStart reads the new TRACK_INDEX. It also refreshes
     * the playlist from the manager when one is available. An index of -1 keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist playlist = Podcast_1626919741_9014664e63_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            // The options entries repeat the matching context menu actions, with the same
            // fallbacks to cache service intents when it is not bound.
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                break;

            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentUri());
                } else {
                    serviceIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            this.getCurrentUri());
                    this.startService(serviceIntent);
                }
                break;

            case R.id.download:
                if (this.audioCacheService != null) {
                    // NOTE: download only; there's no Play after download.
                    this.audioCacheService.download(this.getCurrentUri(), false);
                } else {
                    serviceIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.FROM_URI",
                            this.getCurrentUri());
                    serviceIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    this.startService(serviceIntent);
                }
                break;

            case R.id.goto_current_track:
                if (this.playlist != null) {
                    // Jumps to the playlist's current track. An index of -1 means the playlist has
                    // none, and a toast says so.
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                serviceIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(serviceIntent);
                break;

            case R.id.rewind:
                // Same steps as context item 18: seek the service to zero, zero the saved position
                // of the playlist's current item, and reset the bar only for the shown track.
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        final AudioItem podcastItem = this.playlist.getCurrentItem();
                        if (podcastItem != null) {
                            this.audioCacheService.setProgress2(podcastItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;

            // The shared text is the title, then a parenthesized part made of the artist, album
            // and a medium-length date joined by commas, then the URI. For example, a title with
            // an artist and a parseable date becomes title (artist, date) uri. Without a playlist,
            // the activity title is shared instead.
            case R.id.share: {
                String message = "";
                String title = this.getTitle().toString();

                if (this.playlist != null) {
                    final AudioItem shareItem = this.playlist.getItem(this.trackIndex);
                    if (shareItem != null) {
                        String text = shareItem.title;
                        final String artist = shareItem.artist;
                        final String album = shareItem.album;
                        final String date = shareItem.date;

                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;
                        // Each of the three parts is included only when non-empty, and a date is
                        // added only when DateParser can read it.
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    final Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        text += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    final Date parsed = DateParser.parse(date);
                                    if (parsed != null) {
                                        text += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                final Date parsed = DateParser.parse(date);
                                if (parsed != null) {
                                    text += DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            text += ")";
                        }
                        message = text + " " + shareItem.uri;
                    }
                    title = message;
                }

                serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                // The final text is the listening_to string formatted with the built title, sent
                // as plain text to any app that handles ACTION_SEND.
                serviceIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
                startActivity(serviceIntent);
                break;
            }

            case R.id.stop:
                if (this.isPlaylistActive()) {
                    serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP",
                            null, this.getApplicationContext(), AudioService.class);
                    this.startService(serviceIntent);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the visibility of every tracked item each time the menu is shown. Goto appears
     * when the service holds this playlist and its current index is set and differs from the shown
     * track. Cancel here accepts both queued and downloading statuses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentTrackIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(
                        playing && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        // With downloads disabled, the cache service unbound or no playlist, all three
        // download-related items are hidden.
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            final String uri = this.getCurrentUri();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable();
            isDownloadable = isDownloadable && !this.audioCacheService.hasCachedFile(uri);
            if (this.downloadItem != null) {
                boolean shouldBeVisible = isDownloadable && this.isDownloadable(uri);
                this.downloadItem.setVisible(shouldBeVisible);
            }
            if (this.cancelDownloadItem != null) {
                boolean shouldBeVisible = isDownloadable && this.isQueuedOrDownloading(uri);
                this.cancelDownloadItem.setVisible(shouldBeVisible);
            }
            if (this.deleteItem != null) {
                final boolean shouldBeVisible = (item != null && item.isDownloadable() && this.audioCacheService.hasCachedFile(this.getCurrentUri()));
                this.deleteItem.setVisible(shouldBeVisible);
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "Track"; onCreate reads it back with the same key.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Order matters here. The playlist and track are resolved first, then the player preference is
     * read, then the player and cache services are bound. Next the three receivers are registered,
     * and finally the seek bar is refreshed, which does nothing until the player service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast_1626919741_9014664e63_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int index = -1;
            // A track already shown keeps priority over the intent's TRACK_INDEX, so returning to
            // the screen does not jump back to the track that opened it.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                this.showTrack(index);
            } else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }
        this.playMode = PodcastPreferences.getPlayerType(this);
        // The player is only bound here, not started. startPlayback starts it when the user plays,
        // so opening the screen alone does not start playback.
        if (!this.serviceBound && !this.playerBindRequested) {
            this.playerBindRequested = true;
            final Intent bindIntent = new Intent(
                    "com.mivorio.dev805483.app912635.audio.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            this.bindService(bindIntent, this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            // The cache service is both started and bound, with BIND_IMPORTANT, so it can keep
            // running downloads after this screen unbinds.
            this.cacheBindRequested = true;
            final Intent cacheIntent = new Intent(
                    "com.mivorio.dev805483.app912635.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            String cacheFileName = "Podcast_1626919741_9014664e63_cache.dat";
            audioCacheService.loadAndMerge(cacheFileName);
        }

        if (this.audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the audio service. All of them arrive through the local broadcast manager only.
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            // Download progress, completion, cancellation and error broadcasts from the file
            // downloader.
            final IntentFilter progressFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            progressFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            progressFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            progressFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, progressFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            // Cache results: downloaded, status change, already cached, deleted, cancelled and
            // error.
            final IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, audioCacheFilter);
            }
        }

        // Syncs the bar in case the service was already bound; otherwise onServiceConnected does
        // it later.
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the service reference is dropped a few lines below; saveCache
        // receives the current reference, which may be null.
        AudioCacheService.saveCache(this, this.audioCacheService);

        if (this.serviceBound) {
            // Unbinding resets the bind flags and the reference, so the next onStart binds again.
            // Unregistering the receivers keeps broadcasts from reaching a stopped screen.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.playerBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.audioCacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // The cached views are cleared, so the next start looks them up again.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int primaryTextColor) {
        // A swatch color of -1 means no color was extracted; the backgrounds then stay unchanged.
        // The text color is still passed on, and -1 there falls back to the theme.
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;

            LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Applies audio service broadcasts to the shown track. State changes count only for player
     * type 2 when the playlist's current index is the shown track and the broadcast item matches
     * the playlist's current item; any other state change resets the screen to a stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                final String audioServiceStateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                final AudioItem currentItemBroadcast = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null &&
                        currentItemBroadcast != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItemBroadcast.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws for a state name that matches no constant, and for a
                    // missing name.
                    AudioService.PlaybackState playerState =
                            AudioService.PlaybackState.valueOf(audioServiceStateName);
                    // The four states are handled in the same way as in syncPlaybackState, but
                    // driven by the broadcast instead of by polling the service.
                    final boolean playing = (playerState == AudioService.PlaybackState.Playing);
                    setPlayPauseVisible(playing);
                    if (playerState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startStatusBlink();
                        CacheState state = getCacheStatusOrDefault(getCurrentUri(),
                                CacheState.PLAYING);
                        showCacheStatus(state);
                    } else if (playerState == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        CacheState state = CacheState.PAUSED;
                        showCacheStatus(state);
                    } else if (playerState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startStatusBlink();
                        final CacheState state = getCacheStatusOrDefault(getCurrentUri(),
                                CacheState.STOPPED);
                        showCacheStatus(state);
                    } else if (playerState == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null ||
                                        !audioCacheService.hasCachedFile(item.uri)) {
                                    final String buffering = getString(R.string.buffering);
                                    showStatusMessage(buffering);
                                }
                            }
                        }
                    }
                    // Only entering Playing updates the goto item; the playlist's current track
                    // may have moved with it.
                    if (AudioService.PlaybackState.valueOf(audioServiceStateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for another player, item or track makes this screen show
                    // play, zero time and a steady display.
                    resetProgress();
                    setPlayPauseVisible(false);
                    startStatusBlink();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // Only positions for the shown file are applied. Each one both moves the bar and
                // becomes the saved position for that URI.
                if (Podcast_1626919741_9014664e63_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(file, position);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // not shown on this screen
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track unless it is already shown. showTrack
                // ignores an index without an item, including the -1 default.
                final int trackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1626919741_9014664e63_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Errors only replace the status while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Starts playback in the stored preferred mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919741_9014664e63");
        }
    }

    /**
     * pausePlayback ignores the click unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * Reports downloader progress for the shown URI only. With a known total, it shows a
     * done-of-total message and a progress bar; without one, it shows only the byte count.
     * Cancellation and errors hide the bar, and each handled event refreshes the download menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        final long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                        // A total of 0 or less means the size is unknown, so only the downloaded
                        // amount is shown and the bar is left as it is.
                        if (max > 0) {
                            final String text = TimeFormatter.formatProgress(context,
                                    progress, max,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusMessage(text);

                            // Both byte counts are converted with toProgressUnits before being
                            // passed to the int-based ProgressBar. The bar hides once the
                            // converted progress reaches the converted total.
                            final int percent = TimeFormatter.toProgressUnits(progress);
                            final int maximum = TimeFormatter.toProgressUnits(max);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) Podcast_1626919741_9014664e63_Episode.this.findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maximum);
                                downloadProgress.setProgress(percent);
                                final boolean done = (percent >= maximum);
                                if (!done) {
                                    downloadProgress.setVisibility(View.VISIBLE);
                                } else {
                                    downloadProgress.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            final String text = TimeFormatter.formatProgress(context,
                                    progress, context.getString(R.string.downloading_x_bytesize));
                            showStatusMessage(text);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        showCacheStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        // A non-empty error message is shown in the error_message format;
                        // otherwise the generic ERROR label is shown.
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reflects cache service events for the shown URI in its status text, download bar and menus.
     * A load event for either of the two cache files refreshes the menus. Completion also stores
     * the live playback position when the service is on this track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (uri != null) {
                    String cacheFileName = "Podcast_1626919741_9014664e63_cache.dat";
                    // Only the two cache files this screen loads are of interest: the shared
                    // "audio_cache.dat" and the podcast's own file.
                    if (uri.equals("audio_cache.dat") || uri.equals(cacheFileName)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Both a fresh download and an already cached file end in the DOWNLOADED
                    // status for the shown URI, with the bar hidden.
                    if (fromUri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            final int savedProgress;
                            // The live position is stored only while the service is on this track;
                            // otherwise -1 marks it as unknown.
                            if (Podcast_1626919741_9014664e63_Episode.this.isPlayingCurrentTrack()) {
                                savedProgress = Podcast_1626919741_9014664e63_Episode.this.audioService.getPosition();
                            } else {
                                savedProgress = -1;
                            }
                            // -1 means the audio service is not on this track. In that case only the
                            // status changes and any saved position is kept.
                            if (savedProgress != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, savedProgress, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        final String statusMessage = context.getString(R.string.status_deleted);
                        showStatusMessage(statusMessage);
                        // The deleted message stays for 4500 ms. After that, the status is rebuilt
                        // from the service's playing or paused state, or from the cache status,
                        // and the menus are refreshed so delete gives way to download.
                        if (handler != null) {
                            final long delayMilliseconds = 4500;
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (Podcast_1626919741_9014664e63_Episode.this.audioService != null) {
                                                            final boolean isPlaying = Podcast_1626919741_9014664e63_Episode.this.audioService.isPlaying();
                                                            if (isPlaying) {
                                                                showCacheStatus(CacheState.PLAYING);
                                                            } else if (Podcast_1626919741_9014664e63_Episode.this.audioService.isPaused()) {
                                                                showCacheStatus(CacheState.PAUSED);
                                                            } else if (audioCacheService != null) {
                                                                final CacheState status = audioCacheService.getStatus(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri());
                                                                showCacheStatus(status);
                                                            }
                                                        } else if (audioCacheService != null) {
                                                            final CacheState status = audioCacheService.getStatus(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri());
                                                            showCacheStatus(status);
                                                        }
                                                        updateMenuItems();
                                                    }
                                                },
                                    delayMilliseconds);
                        }
                        final String deletedMessage = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast_1626919741_9014664e63_Episode.this, deletedMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        showCacheStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes use the FILE extra rather than FROM_URI. A status name that
                // matches no CacheState makes valueOf throw.
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(Podcast_1626919741_9014664e63_Episode.this.getCurrentUri())) {
                        final String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                        if (statusName != null) {
                            final CacheState status = CacheState.valueOf(statusName);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
}
