/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services: AudioService for the player, and AudioCacheService for stored files, progress and
 * per-item cache states. onStart loads the playlist and episode, binds both services and registers
 * three local broadcast receivers. onStop saves the cache and undoes all of that, so the service
 * fields are null outside that window. trackIndex is the episode shown, while the service's
 * playlist and index give the one playing. Most UI choices compare the two to decide whether the
 * player or the cache supplies position and status.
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

import java.util.Date;

public class Podcast_1626919714_15c13627ae_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex. loadTrack turns it into
     * the activity name used in the "Show Track" analytics event.
     */
    int analyticsId = -1;

    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then painted behind the
     * controls and the episode header.
     */
    private int toolbarColor;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon. When false,
     * it removes the share item from the menu entirely.
     */
    private boolean shareEnabled = true;

    /**
     * Static, so it is shared by every instance. It gates the download entries in the context menu
     * and all three download-related items in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Static helper shared by all instances. isParentReachable asks it, with the key "material",
     * whether the parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Index into playlist of the episode on screen; -1 means none is loaded yet. loadTrack sets it
     * only after the playlist returns an item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Non-null only between audioConnection.onServiceConnected and either onServiceDisconnected or
     * onStop. Every helper that touches the player checks it first.
     */
    private AudioService audioService;
    /**
     * Starts as STREAM, but onStart replaces it with the value from PodcastPreferences.getPlayMode
     * each time. The play click and context item FIRST+14 use it, while FIRST+13 always forces
     * STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Obtained in onCreate. The three receivers below are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Set by cacheConnection and cleared in onStop. Most helpers fall back to the NONE state, a
     * false result or a start-service intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Views are looked up lazily and then kept here. onStop clears statusText and seekBar, so the
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Captured in onCreateOptionsMenu and null until the menu has been built, so
     * updateGotoTrackItem, updateMenuItems and onPrepareOptionsMenu check each one before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Shared with the player where possible. onServiceConnected may swap this reference for the
     * service's own instance, so current-index checks see the service's position.
     */
    private Playlist playlist;

    /**
     * Posts dismissMessage 4500 ms after a DELETED broadcast, so the "deleted" text is replaced by
     * the normal status.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped by each blinker tick to alternate the current-time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * The *Bound flags turn true when a connection arrives, and the *BindRequested flags turn true
     * when bindService is called. onStart binds only when both are false, so a pending bind is not
     * issued twice. onStop resets both pairs so the next start binds again.
     */
    private boolean audioBound;
    private boolean cacheServiceBound;
    private boolean playerBindRequested;
    private boolean cacheBindRequested;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1626919714_15c13627ae_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Reads the parent class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the base layout. onCreate then inflates the episode controls into its ViewStub.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }


    /**
     * Reacts only to user drags. It moves the player only when the player is on this episode, but
     * it always updates the time text and stores the position in the cache. For example, dragging
     * to 90000 while another track plays stores 90000 for this uri, and a later play reads that
     * back through getSeekPosition as SEEK_TO.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic setProgress calls from updateSeekBar, progressUpdater and the receivers
            // also fire this callback. Without the fromUser test, every tick would seek the player
            // to its own position and rewrite the cache. While the player is unbound, drags are
            // not stored at all.
            if (fromUser && audioService != null) {
                if (isPlayingCurrentTrack()) {
                    audioService.seekTo(progress);
                }
                Podcast_1626919714_15c13627ae_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                if (Podcast_1626919714_15c13627ae_Episode.this.cacheService != null) {
                    Podcast_1626919714_15c13627ae_Episode.this.cacheService.setProgress2(Podcast_1626919714_15c13627ae_Episode.this.getCurrentUri(), progress);
                }
            }
        }
    };

    /**
     * Finds the seek bar on first use and keeps it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when the layout has no seek bar, so a play request then asks the player to start
     * from the beginning.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Prefers the cache's own state and falls back to defaultValue when the cache is unbound or
     * reports NONE. For example, playing a downloaded episode shows DOWNLOADED rather than
     * PLAYING, while an unknown uri shows the PLAYING default.
     */
    private CacheItem.CacheState resolveStatus(String fromUri, CacheItem.CacheState defaultValue) {

        CacheItem.CacheState status = (this.cacheService != null) ? this.cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = defaultValue;
        }
        return status;
    }

    /**
     * Accent color used until applyToolbarColor replaces it with a theme or swatch color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * A swatchColor of -1 asks for the toolbar theme's color, converted by
     * ThemeUtils.toControlColor. If the theme attribute resolves to 0, accentColor keeps its
     * previous value. The result tints the play and pause icons and colors five text views. It is
     * called with -1 from onCreate, and again from onToolbarSwatchReady with the title color.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getColorFromTheme(this, theme);
                swatchColor = ThemeUtils.toControlColor(swatchColor);
                this.accentColor = swatchColor;
            }
        }
        else {
            this.accentColor = swatchColor;
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color with the accent color.
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        titleText = (TextView) this.findViewById(R.id.date_text);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
    }

    /**
     * Play tap: starts playback in the preferred playMode, then logs a "Play" event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast_1626919714_15c13627ae_Episode.this.startPlayMode(playMode);

            Podcast_1626919714_15c13627ae_Episode me = Podcast_1626919714_15c13627ae_Episode.this;
            me.getActivityTitleForAnalytics();
            Analytics.logEvent(me.getActivityTypeForAnalytics(), "Play", "Podcast_1626919714_15c13627ae");
        }
    }

    /**
     * Pause tap: pausePlayback acts only when the player is on this episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast_1626919714_15c13627ae_Episode.this.pausePlayback();
        }
    }

    /**
     * Single instances that setPlayPauseVisibility swaps on buttonsView, so a tap on the button
     * area does the opposite of the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    /**
     * Reconciles this page's playlist with the player's when the player binds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder yields no service, the method returns before audioBound is set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Refreshes the seek bar before the playlist is reconciled, using whatever playlist
            // reference the page has at this point.
            Podcast_1626919714_15c13627ae_Episode.this.updateSeekBar();
            if ( playlist != null) {
                Playlist tempList = audioService.getPlaylist();
                // An empty player means nothing is loaded, so the page's playlist is handed over
                // with player type 2. This does not request playback.
                if (tempList == null || tempList.size() == 0) {
                    // Playlist not loaded - assign ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if ( !playlist.isSamePlaylist(tempList)) {
                    // A different playlist that is preparing, playing or paused is left untouched,
                    // so opening this page does not interrupt another podcast.
                    if (tempList.state == AudioService.PlaybackState.Preparing
                            || tempList.state == AudioService.PlaybackState.Playing
                            || tempList.state == AudioService.PlaybackState.Paused) {
                        // The other playlist is in use, leave it alone
                    }
                    else {
                        // Other playlist is inactive so just replace it with ours, but don't play
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    // Use the playlist instance held by the service
                    playlist = tempList;
                }
                // Rebuilds the options menu, because the "current episode" item depends on the
                // player, which has just become known.
                Podcast_1626919714_15c13627ae_Episode.this.supportInvalidateOptionsMenu();

                // Resumes the paused blink when the player is paused on this exact episode, for
                // example after the page is reopened during a pause.
                if (audioService != null
                    && playlist.getCurrentIndex() == trackIndex
                    && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
            else {
                // No local playlist yet, so take the one from the audio service
                // if it belongs to this podcast
                Playlist tempList = audioService.getPlaylist();
                // With no local playlist, the page adopts the player's list only if it has items,
                // player type 2, and an owner matching this class, either exactly or by containing
                // ownerName. The page then shows the player's current track.
                if (tempList != null && tempList.size() > 0) {
                    int serviceType = audioService.getPlayerType();
                    if (serviceType == 2) {
                        String currentClass = Podcast_1626919714_15c13627ae_Episode.this.getClass().getName();
                        if (currentClass.equals(tempList.ownerClassName) || currentClass.contains(tempList.ownerName)) {
                            playlist = tempList;
                            Podcast_1626919714_15c13627ae_Episode.this.loadTrack(playlist.getCurrentIndex());
                        }

                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the service reference so later helpers take their unbound paths.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, loads cache files, shows the stored status of the episode, and restores its
     * saved position unless the player owns it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Unlike the audio connection, the bound flag is set before the null check, so onStop
            // unbinds even when no service reference was obtained.
            cacheServiceBound = true;
            if (cacheService == null) {
                return;
            }

            // Selects the shared cache file first, then merges this podcast's own file into it.
            // onStart repeats the same pair when the connection already exists.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919714_15c13627ae_cache.dat");

            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    updateStatus(currentItem.uri);

                    // While this page's item is the one being played, the player owns the
                    // progress; otherwise the cache is the authority.
                    boolean playingCurrent = ((audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex));

                    // Restores the position from the cache only when the player is not on this
                    // episode; otherwise the player's position would be overwritten with an older
                    // one.
                    if ( !playingCurrent) {
                        restoreCacheProgress(currentItem.uri);
                    }
                }
                // The download, cancel and delete items depend on cache state, which is readable
                // only now.
                Podcast_1626919714_15c13627ae_Episode.this.updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Does nothing until both the seek bar and the player exist. It always looks the seek bar up
     * again, unlike getSeekBar. The player is the source when it is prepared and on this episode;
     * for example, at 65000 ms of 1800000 the max becomes 1800000 and the progress 65000.
     * Otherwise the cache supplies the position.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {

            boolean playingCurrent = ((playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex));

            if (audioService.isPrepared() && playingCurrent) {
                // If we are playing the current Audio Item, show where we are in the file
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();

                setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
                // Posts progressUpdater only while audio is playing. When paused, the bar stays
                // fixed at the position just shown.
                if (audioService.isPlaying()) {
                    // Only keep updating the time while playing
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                // Otherwise show the position stored in the cache
                int position = 0;
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                else {
                    // Without a cache or an item there is no stored position, so the bar returns
                    // to the start; the time text is left as it was.
                    seekBar.setProgress(0);
                }
            }
            // Attached here rather than in onCreate, so it is in place only once the player exists
            // and its seekTo can be reached.
            this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
            // Shows the pause button only when audio is playing and it is this episode; any other
            // track leaves the play button showing.
            this.setPlayPauseVisibility(audioService.isPlaying() && playingCurrent);
        }
    }

    /**
     * Ticks once per second while playback runs. It updates the bar only for this episode, but it
     * keeps rescheduling while another track plays, so it picks up if the player switches here. It
     * stops once the player pauses or stops, or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {

                boolean playingCurrent = ((playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex));

                // Update the progress only if this page shows the track being played
                if (playingCurrent) {
                    int pos = audioService.getCurrentPosition();
                    // A position of 0 or less resets to the start, so the text never shows a
                    // negative time.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        Podcast_1626919714_15c13627ae_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        Podcast_1626919714_15c13627ae_Episode.this.setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Only keep updating the time while playing
                    seekBar.postDelayed(this, 1000);
                }
           }
        }
    };

    /**
     * Looks the view up on first use, and silently skips the update if the layout has no
     * current-time view.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalText != null) {
            this.timeTotalText.setText(timeText);
        }
    }

    /**
     * Each BlinkTimer tick flips the current-time text between VISIBLE and INVISIBLE. Until the
     * view has been looked up, ticks change nothing and blinkVisible does not toggle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Called when the player pauses on this episode, either from the state broadcast, from
     * syncPlayerState or on connect.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    /**
     * Forces the text back to VISIBLE, because a tick may have left it hidden. It does nothing
     * until the current-time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentText != null) {
            this.blinker.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares against the playlist's own current index and ignores the player, so it can be true
     * while the player is unbound.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the player holds this same playlist and its currentTrackIndex equals the
     * shown trackIndex.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Looser than isPlayingCurrentTrack: the player holds this playlist, whichever of its tracks
     * it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A new download is allowed only when the uri is not queued, downloading, downloaded or
     * playing. States such as NONE, CANCELLED or ERROR therefore allow one. With the cache unbound
     * the answer is false.
     */
    private boolean isDownloadable(String fromUri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fromUri);
            return ((status != CacheItem.CacheState.QUEUED)
                    && (status != CacheItem.CacheState.DOWNLOADING)
                    && (status != CacheItem.CacheState.DOWNLOADED)
                    && (status != CacheItem.CacheState.PLAYING));
        }
        return false;
    }

    private CacheItem.CacheState getCacheStatus(String fromUri) {
        return (cacheService != null) ? cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    /**
     * Used by updateMenuItems for the cancel item; the context menu and onPrepareOptionsMenu use
     * isQueuedOrDownloading instead.
     */
    private boolean isDownloading(String fromUri) {
        return cacheService != null && cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fromUri);
            return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
        }
        return false;
    }

    /**
     * Moves the seek bar to the cached position for uri, or back to 0 when none is stored. It does
     * nothing while the cache is unbound.
     */
    private void restoreCacheProgress(String uri) {

        if (this.cacheService != null) {
            int position = cacheService.getProgress(uri);
            if (position > 0) {
                if (this.getSeekBar() != null) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
            else if (this.getSeekBar() != null) {
                this.seekBar.setProgress(0);
                this.setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Null or empty uris never match, so broadcasts cannot match a page whose getCurrentUri is the
     * empty fallback.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY show a blank line; every other state shows the label supplied by the state
     * itself.
     */
    private void showStatus(CacheItem.CacheState status) {

        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            }
            else {
                this.statusText.setText((status.getLabel(this)));
            }
        }
    }

    private void updateStatus(String fromUri) {
        if (cacheService != null) {
            showStatus(cacheService.getStatus(fromUri));
        }
    }

    // Stores the player position (if known) and the status of the item in the cache
    private void saveCacheState(String fromUri, CacheItem.CacheState status) {
        // No-op unless there is a uri, a bound cache and a playlist.
        if (fromUri != null && this.cacheService != null && this.playlist != null) {
            int position;
            if (this.audioService != null && this.isPlayingCurrentTrack()) {
                position = this.audioService.getCurrentPosition();
            }
            else {
                // -1 marks "position unknown" when the player is unbound or on another track. In
                // that case only the status is written and the stored progress is kept.
                position = -1;
            }
            if (position != -1) {
                this.cacheService.setProgressAndStatus(fromUri, position, status);
                return;
            }
            this.cacheService.setStatus(fromUri, status);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and retargets the button area's click to the
     * opposite action. For example, isPlaying true hides play, shows pause, and makes a tap on the
     * area pause.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {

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
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the uri of the shown episode, or an empty string when there is no playlist or no
     * item at trackIndex. Cache calls and broadcast filtering use it as the key.
     */
    private String getCurrentUri() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * An index for which the playlist returns no item leaves the page and trackIndex unchanged. On
     * success, trackIndex is set first, because every helper called later (updateStatus,
     * updateMenuItems, syncPlayerState) reads it to find the episode.
     */
    private void loadTrack(int track) {

        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                this.trackIndex = track;

                // Values extracted from the item to be loaded
                String title = item.title;
                String description = item.description;
                String dateStr = "";

                if (item.date != null && item.date.length() > 0) {
                    // A parsable date becomes a relative span measured from now at minute
                    // resolution with abbreviated units and months; an unparsable one is shown as
                    // its raw text.
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateStr = item.date;
                    }
                }

                TextView textView = (TextView) this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // Update "Episode X of nn"
                textView = (TextView) this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The episode number is 1-based; for example, trackIndex 0 in a 12-item
                    // playlist formats x_of_y with 1 and 12.
                    String message = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(message);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) this.findViewById(R.id.date_text);
                // Hides the date line when the item has no date or the relative text came out
                // empty.
                if (dateStr == null || dateStr.length() <= 0) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    // Update publishing date
                    if (textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Update the episode description
                textView = (TextView) this.findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description placeholder instead of a blank
                    // area.
                    textView.setText((description == null ? this.getString(R.string.no_description) : description));
                }

                // Update the author information
                textView = (TextView) this.findViewById(R.id.artist_heading);
                View horizontalLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.findViewById(R.id.artist_text);

                String artistName = "";
                if (artistName != null && artistName.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update the cache status
                this.updateStatus(item.uri);
                // Hides the download bar unless this episode is downloading, so a bar left from
                // the previously shown episode does not linger.
                CacheItem.CacheState status = this.getCacheStatus(item.uri);
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // A positive stored position moves the seek bar there. Otherwise the seek bar is
                // reset to the start.
                this.restoreCacheProgress(item.uri);

                // Update the total time
                if (item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // These run after the fields above, so the menus and play state reflect the new
                // trackIndex.
                this.updateGotoTrackItem();
                this.updateMenuItems();
                this.syncPlayerState();

                // Add a log entry for when the track was viewed
                this.getActivityTitleForAnalytics();
                // The event name embeds the activity name found through analyticsId, and the label
                // is the episode title.
                String name = "Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")";
                Analytics.logEvent(name, "Show Track", title);
            }
        }
    }

    /**
     * Shows free text, such as buffering or download progress, in place of a state label.
     */
    private void setStatusMessage(String messageText) {

        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(messageText);
        }
    }

    /**
     * Looks the download bar up on first use and hides it if present.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGotoTrackItem() {
        // Show 'Current Episode' option if we're not already on it and playing that episode
        if (this.gotoTrackItem != null) {
            boolean oldVisibility = this.gotoTrackItem.isVisible();
            // Visible when the player holds this playlist and the playlist's current index differs
            // from the shown episode. The menu is rebuilt only when visibility actually flips;
            // onPrepareOptionsMenu recomputes it on every rebuild.
            boolean visible = (this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack());
            if (oldVisibility != visible) {
                this.gotoTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates download, cancel and delete visibility, and rebuilds the menu only if one of them
     * changed, so frequent progress broadcasts do not rebuild it each time. For example, a
     * downloadable episode in state NONE shows only download; once downloaded, only delete shows.
     */
    private void updateMenuItems() {
        boolean isDirty = false;

        if (this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentUri();

            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isDownloadbleType = (item != null && item.isDownloadable());
            // An already downloaded file never offers download or cancel; only delete applies.
            isDownloadbleType = isDownloadbleType && !this.cacheService.isDownloaded(url);

            if (this.downloadItem != null) {
                boolean oldVisibility = this.downloadItem.isVisible();
                boolean visible = (isDownloadbleType && this.isDownloadable(url));
                if (oldVisibility != visible) {
                    this.downloadItem.setVisible(visible);
                    isDirty = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean oldVisibility = this.cancelDownloadItem.isVisible();
                boolean visible = (isDownloadbleType && this.isDownloading(url));
                if (oldVisibility != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    isDirty = true;
                }
            }
            if (this.deleteItem != null) {
                boolean oldVisibility = this.deleteItem.isVisible();
                boolean visible = (item != null && item.isDownloadable() && this.cacheService.isDownloaded(this.getCurrentUri()));
                if (oldVisibility != visible) {
                    this.deleteItem.setVisible(visible);
                    isDirty = true;
                }
            }
        }
        else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                isDirty = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                isDirty = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                isDirty = true;
            }
        }

        // Rebuild the options menu when a visibility changed
        if (isDirty) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * startService delivers the intent either way. If the player is not bound yet, it also binds,
     * and onServiceConnected then refreshes the seek bar. If it is already bound, the refresh
     * happens right away.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if (!this.audioBound) {
            this.playerBindRequested = true;
            this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
            return;
        }
        this.updateSeekBar();
    }

    /**
     * Acts only when the player is on this episode, so pausing from a page showing a different
     * track does nothing.
     */
    private void pausePlayback() {

        if (this.audioService != null && this.playlist != null) {
            boolean playingCurrent = ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.audioService.currentTrackIndex == this.trackIndex));

            if (playingCurrent) {
                // The cache state is written before the PAUSE intent is sent.
                if (cacheService != null) {
                    // Override the cache service state so it doesn't resume playing the item
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                this.startService(new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
                        this.getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Chooses how to play the shown episode. Local files and live streams play directly. Remote,
     * unrestricted, downloadable items play the stored copy if it is downloaded, or stream in
     * STREAM mode, or start a download when a new download is allowed. Each path passes the seek
     * bar position as SEEK_TO and stores it in the cache first.
     */
    private void startPlayMode(PlayerType mode) {

        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The player gets this playlist before any PLAY intent, so the TRACK_INDEX extra
            // indexes into the same list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setPlayRequested(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isLiveStream()) {
                    if (!item.isRestricted() && item.isDownloadable()) {
                        if (this.cacheService != null) {
                            if (this.cacheService.isDownloaded(item.uri)) {
                                // Already downloaded, play the local copy
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                        this.getApplicationContext(), AudioService.class);
                                // The extras carry the episode index, player type 2 and the start
                                // position taken from the seek bar.
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                                this.cacheService.setProgress2(item.uri, position);
                                // The status shows STREAMING only if the player is already on this
                                // file and streaming it; otherwise it shows PLAYING. For example,
                                // a downloaded file that is still streaming from an earlier start
                                // keeps showing STREAMING.
                                this.showStatus(this.audioService != null
                                        && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                this.startAudioService(intent);
                                return;
                            }
                            // In STREAM mode the remote uri is played without downloading. The
                            // status shows PLAYING only when the player already has this file as a
                            // local copy.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                        this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                                this.cacheService.setProgress2(item.uri, position);
                                this.showStatus(this.audioService != null
                                        && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                this.startAudioService(intent);
                                return;
                            }
                            // Otherwise the file is downloaded and played once complete. The
                            // position is stored first so playback can resume from it. A refused
                            // download or unwritable external storage shows a toast. A uri that is
                            // already queued or downloading gets no action.
                            if (this.isDownloadable(item.uri)) {
                                // Download a local copy and play it once it is complete
                                String fromUri = item.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageWritable()) {
                                        this.cacheService.setProgress2(item.uri, this.getSeekPosition());
                                        if (!this.cacheService.download(fromUri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else {
                            // A remote item cannot be checked without the cache, so the user is
                            // told and nothing plays.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Local files and live streams skip the cache checks. The cache only stores
                    // the start position when it is bound, and the status is always PLAYING.
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                            this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    int position = this.getSeekPosition();
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress2(item.uri, position);
                    }
                    this.showStatus(CacheItem.CacheState.PLAYING);
                    this.startAudioService(intent);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back so the same episode is shown after recreation.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast_1626919714_15c13627ae_activity_title);

        // Inflates the episode controls into the stub, and hides the stub if inflation returns no
        // view.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id declared in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null){
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering the play, pause and button-area views routes long-presses to
            // onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae");
        }

        // Restore the previously loaded track
        if (savedInstanceState != null) {
            // The restored index stays in trackIndex, and onStart loads that episode once it has
            // fetched the playlist.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }
        // Try to recover the Intent data
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1626919714_15c13627ae_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(index);
            }
        }
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme color; onToolbarSwatchReady repaints it later.
        applyToolbarColor(-1);
    }

    /**
     * Runs on every start: loads the playlist and episode, reads the play mode, binds the
     * services, registers the receivers, and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.playlist == null) {
            this.playlist = Podcast_1626919714_15c13627ae_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {

            int trackIndex;
            // A known trackIndex wins over the intent's TRACK_INDEX extra; the extra is read only
            // while the page has no episode.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                this.loadTrack(trackIndex);
            }
            else {
                // Try to recover the Intent data
                Intent intent = this.getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.loadTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a preference changed in PodcastPreferences takes effect on
        // return.
        this.playMode = PodcastPreferences.getPlayMode(this);

        // The player is only bound here, with the START action and player type 2; it is started
        // with startService when a play request goes through startAudioService.
        if (this.audioBound == false && this.playerBindRequested == false) {

            this.playerBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

            this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the same two cache files are selected and merged again.
        if (this.cacheServiceBound == false && this.cacheBindRequested == false) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (this.cacheServiceBound == true && this.cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919714_15c13627ae_cache.dat");
        }

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the fields after unregistering, so a start never registers twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
            }
        }

        // On a first start the player is not bound yet and this does nothing; the connection
        // callback calls it again.
        this.updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     *  Called once the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while cacheService still holds the bound instance.
        AudioCacheService.saveCache(this, this.cacheService);

        if (this.audioBound) {
            this.unbindService(audioConnection);
            this.audioBound = false;
            // Clearing the request flags lets the next onStart bind again.
            this.playerBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound) {
            this.unbindService(cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        this.statusText = null;
        // Dropping seekBar ends a pending progressUpdater loop, because its next run finds the
        // field null and does not reschedule.
        this.seekBar = null;
    }

    /**
     * Builds the long-press menu from ids FIRST+10 to FIRST+18. Entries appear only when the cache
     * is bound and a playlist exists; otherwise only the header is set. Undownloaded downloadable
     * episodes get download, cancel and stream entries, and other episodes get play; both get
     * pause and stop entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add the download items if enabled
        if (this.cacheService != null && this.playlist != null) {

            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isDownloadbleType = (item != null && item.isDownloadable());
            isDownloadbleType = isDownloadbleType && !this.cacheService.isDownloaded(this.getCurrentUri());

            if (isDownloadbleType) {
                if (downloadsEnabled && this.isDownloadable(this.getCurrentUri())) {
                    addMenuItemIfMissing(menu, Menu.FIRST + 10,R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, Menu.FIRST + 11,R.string.audio_context_menu_download);
                }
                if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                    addMenuItemIfMissing(menu, Menu.FIRST + 12,R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the episode is already streaming, downloading,
                // downloaded, playing or paused. For example, a NONE or CANCELLED episode offers
                // stream.
                boolean streamAvailable = true;
                if (this.cacheService != null) {
                    String url = this.getCurrentUri();
                    CacheItem.CacheState status = this.cacheService.getStatus(url);
                    streamAvailable = streamAvailable
                            && (status != CacheItem.CacheState.STREAMING)
                            && (status != CacheItem.CacheState.DOWNLOADING)
                            && (status != CacheItem.CacheState.DOWNLOADED)
                            && (status != CacheItem.CacheState.PLAYING)
                            && (status != CacheItem.CacheState.PAUSED);
                }
                if (streamAvailable) {
                    addMenuItemIfMissing(menu, Menu.FIRST + 13, R.string.audio_context_menu_stream);
                }
                if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, Menu.FIRST + 15, R.string.audio_context_menu_pause);
                }
                if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, Menu.FIRST + 16, R.string.audio_context_menu_stop);
                }
            }
            else {

                // With no player, isPlayingCurrentTrack is false, so the negation short-circuits
                // and Play is added without calling audioService.
                if (this.audioService == null) {
                    if ( !this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, Menu.FIRST + 14, R.string.audio_context_menu_play);
                    }
                }
                else {

                    if ( !this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, Menu.FIRST + 14, R.string.audio_context_menu_play);
                    }
                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, Menu.FIRST + 15, R.string.audio_context_menu_pause);
                    }
                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(menu, Menu.FIRST + 16, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the seek bar has moved past the start.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, Menu.FIRST + 17,R.string.audio_context_menu_rewind);
            }
            if (this.cacheService.isDownloaded(this.getCurrentUri())) {
                addMenuItemIfMissing(menu, Menu.FIRST + 18,R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, keeping each id unique even if super
     * already added one. It uses group 0 and order 0.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int resId) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(0, menuId, 0, resId);
        }
    }

    /**
     * Handles the long-press choices. When the cache is unbound, download and delete requests go
     * to AudioCacheService as intents carrying the uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case Menu.FIRST + 10:
                if (this.playlist != null) {
                    AudioItem podItem = this.playlist.getItem(this.trackIndex);
                    if (podItem != null) {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones, because PendingIntents that differ only in their
                        // extras would otherwise be treated as the same one.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast_1626919714_15c13627ae.createPlayPendingIntent(
                                this, playlist, this.trackIndex, podItem.title, requestCode);

                        if (cacheService != null) {
                            // Asks the cache to download and then fire pendingIntent to start
                            // playback when the file is ready.
                            cacheService.downloadWithOptions(this.getCurrentUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(intent);
                        }

                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent(this.getActivityTypeForAnalytics(), "Play",
                                "Podcast_1626919714_15c13627ae");
                    }
                }
                return true;
            case Menu.FIRST + 11:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            case Menu.FIRST + 12:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUri());
                }
                return true;
            // Forces streaming regardless of the saved play mode.
            case Menu.FIRST + 13:
                this.startPlayMode(PlayerType.STREAM);

                this.getActivityTitleForAnalytics();
                Analytics.logEvent(this.getActivityTypeForAnalytics(), "Play",
                        "Podcast_1626919714_15c13627ae");
                return true;
            case Menu.FIRST + 14:
                this.startPlayMode(this.playMode);

                this.getActivityTitleForAnalytics();
                Analytics.logEvent(this.getActivityTypeForAnalytics(), "Play",
                        "Podcast_1626919714_15c13627ae");
                return true;
            case Menu.FIRST + 15:
                // This will not request to pause if there is no currently playing file
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }
                return true;
            case Menu.FIRST + 16:
                // STOP goes to the player whenever it holds this playlist, even if it is on a
                // different episode.
                if (this.isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;
            case Menu.FIRST + 17:
                // The player is rewound to 0, and the stored progress of the playlist's current
                // item is reset, which may differ from the shown episode. The bar moves only when
                // the shown episode is the one playing.
                if (this.isPlaylistActive()) {
                    // Only rewind the current playing file, not just the selected file
                    audioService.seekTo(0);

                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.cacheService.setProgress2(audioItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Deletion is reported back by the DELETED broadcast, which updates the status and
            // shows a toast.
            case Menu.FIRST + 18:
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
                    this.startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A swatch of -1 leaves the backgrounds as they are. The title color is passed on, where -1
     * again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textTitleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textTitleColor);
    }

    /**
     * Inflates the episode menu and keeps references to the items that the update methods toggle
     * later. It finishes by calling the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every toggled item on each rebuild. The current-episode item shows when the
     * player holds this playlist and its current index is neither -1 nor the shown episode; the
     * download items are also gated by downloadsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            // Show 'Current Episode' option if we're not already on it and playing that episode
            if (this.playlist != null && this.audioService != null) {
                boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int idx = this.playlist.getCurrentIndex();
                boolean visible = (playlistActive && (idx != -1 && idx != this.trackIndex));
                this.gotoTrackItem.setVisible(visible);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentUri();

            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean isDownloadbleType = (item != null && item.isDownloadable());
            isDownloadbleType = isDownloadbleType && !this.cacheService.isDownloaded(url);

            if (this.downloadItem != null) {
                this.downloadItem.setVisible((isDownloadbleType && this.isDownloadable(url)));
            }
            if (this.cancelDownloadItem != null) {
                // Cancel also covers queued downloads here, so an episode waiting in the queue can
                // be cancelled from the options menu.
                this.cancelDownloadItem.setVisible((isDownloadbleType && this.isQueuedOrDownloading(url)));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible((item != null && item.isDownloadable() && this.cacheService.isDownloaded(getCurrentUri())));
            }
        }
        else {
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

    /**
     * Handles the options menu: download, cancel, delete, share, stop, rewind, jump to the current
     * episode and preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the possible menu actions.
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(this.getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
                    this.startService(intent);
                }
                return true;
            case R.id.share:
                // The share text is the title, followed by any artist, album and formatted date in
                // parentheses, then the uri. For example, an artist and album with no date give
                // "Title (Artist, Album) uri". The listening_to string wraps the result. Without a
                // playlist, the window title is shared instead.
                String shareString = "";
                String shareTitle = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        shareString = name;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateStr = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateStr != null && dateStr.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            shareString += " (";

                            Date date;
                            if (hasArtist) {
                                shareString += artist;
                                if (hasAlbum) {
                                    shareString += (", " + album);
                                }
                                if (hasDate) {
                                    date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        shareString += (", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasAlbum) {
                                shareString += album;
                                if (hasDate) {
                                    date = DateParser.parse(dateStr);
                                    if (date != null) {
                                        shareString += (", "
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(dateStr);
                                if (date != null) {
                                    shareString += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            shareString += ")";
                        }
                        shareString += " ";
                        shareString += audioItem.uri;
                    }
                    shareTitle = shareString;
                }
                // An implicit plain-text ACTION_SEND, so the system lets the user pick the
                // receiving app.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareTitle));
                startActivity(intent);
                return true;
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    // Only rewind the current playing file, not just the selected file
                    audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.cacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Jumps to the playlist's current episode. When the index is -1, or there is no
            // playlist, a toast explains why instead.
            case R.id.goto_current_track:

                // Load the current track if the playlist is available
                String message = null;
                int idx;
                if (this.playlist != null) {

                    idx = this.playlist.getCurrentIndex();
                    if (idx != -1) {
                        this.loadTrack(idx);
                        return true;
                    }
                    else {
                        message = this.getString(R.string.no_current_track);
                    }
                }
                else {
                    message = this.getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stored so that a later onStart reads the new intent's TRACK_INDEX rather than the
            // old one.
            this.setIntent(intent);

            // Try to recover the playlist object, first
            Playlist list = Podcast_1626919714_15c13627ae_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                this.playlist = list;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the shown episode unchanged.
            if (index != -1) {
                this.loadTrack(index);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops blink ticks so they no longer touch the view after the activity is destroyed.
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same content layout that onCreate used.
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    /**
     * Receives player broadcasts: state changes, positions, track changes and errors, all filtered
     * to the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String playStateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");

                // Unlike syncPlayerState, this uses the playlist's current index together with
                // item equality against the broadcast item, rather than the service's
                // currentTrackIndex. It also requires player type 2.
                boolean playingCurrent = ((playerType == 2)
                        && playlist != null && currentItem != null
                        && (playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())));

                if (playingCurrent) {
                    // The STATE extra must be a PlaybackState constant name, because Enum.valueOf
                    // throws for any other value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playStateName);

                    setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState status;
                    if (state == AudioService.PlaybackState.Playing) {
                        Podcast_1626919714_15c13627ae_Episode.this.updateSeekBar();
                        stopBlinking();
                        // While playing, a real cache state such as DOWNLOADED wins, and PLAYING
                        // is only the fallback.
                        status = resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        // When stopped, the bar returns to 0, and the cached state is shown unless
                        // it is NONE, which shows blank through STOPPED.
                        status = resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing){
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // "Buffering" appears only for downloadable episodes without a local
                            // copy. The method returns before showStatus so the message is not
                            // overwritten.
                            if (item != null && item.isDownloadable()) {
                                // Only updated status on download types
                                if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                                    Podcast_1626919714_15c13627ae_Episode.this.setStatusMessage(Podcast_1626919714_15c13627ae_Episode.this.getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    }
                    else {
                        return;
                    }
                    showStatus(status);
                    // Only Playing reaches this point as a state that changes what the
                    // current-episode menu item should show.
                    state = AudioService.PlaybackState.valueOf(playStateName);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // A state change for any other track resets this page's bar and shows the play
                    // button, because the player is not on this episode.
                    resetProgress();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }

            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the cache progress and also the play position
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // Only the shown file moves the bar, and its position is also saved in the cache
                // so it survives leaving the page.
                if (isCurrentFile(uri)) {

                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress2(uri, position);
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing as the page is already active
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

                int currentIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                // The page follows the player when it advances to another track.
                if (currentIndex != Podcast_1626919714_15c13627ae_Episode.this.trackIndex) {
                    // Show the track that is now being played
                    Podcast_1626919714_15c13627ae_Episode.this.loadTrack(currentIndex);
                }

            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {

                // The error label is shown only while the player is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Looks the seek bar up lazily, then moves it and the time text back to the start.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Sets the play, pause, blink and status views from the player's current state. loadTrack
     * calls it so a newly shown episode is right without waiting for a broadcast. When the player
     * is on another track, it shows the play button and stops blinking, but keeps the position.
     */
    private void syncPlayerState() {

        if (this.audioService != null) {

            boolean sameTrack = this.isPlayingCurrentTrack();
            boolean isPlaying = this.audioService.isPlaying() && sameTrack;
            this.setPlayPauseVisibility(isPlaying);
            if (!sameTrack) {
                stopBlinking();
                return;
            }

            // This mirrors the STATE_CHANGED handling but reads the service's global state, once
            // this page's track is the one the service is on.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheItem.CacheState status = resolveStatus(
                        getCurrentUri(), CacheItem.CacheState.PLAYING);
                showStatus(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                showStatus(status);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                CacheItem.CacheState status = resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                showStatus(status);
            }
            else if (state == AudioService.PlaybackState.Preparing){
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                            // Only updated status on download types
                            Podcast_1626919714_15c13627ae_Episode.this.setStatusMessage(Podcast_1626919714_15c13627ae_Episode.this.getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives downloader broadcasts and shows progress, cancellation or errors for the shown
     * episode only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1626919714_15c13627ae_Episode.this.getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                    String message = "";
                    // With a known total, the text reads "x of y" and the bar is shown. With an
                    // unknown total of 0, only the downloaded byte count is shown.
                    if (totalBytes > 0) {
                        message = TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusMessage(message);

                        // ProgressBar takes int values, so the long byte counts are scaled with
                        // toKilobytes first.
                        int currentKb = TimeFormatter.toKilobytes(progressBytes);
                        int totalKb = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(currentKb);
                            // The bar hides once the current kilobytes reach the total, which is
                            // the last progress broadcast of a finished download.
                            downloadProgress.setVisibility(currentKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        message = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    // Called on every progress tick so the cancel item appears as soon as
                    // downloading starts; it rebuilds the menu only on an actual change.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1626919714_15c13627ae_Episode.this.getCurrentUri())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1626919714_15c13627ae_Episode.this.getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A message from the sender is shown inside error_message, and the generic
                        // ERROR label is used only when the sender gave none.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Restores the normal status after the "deleted" text. Player state takes precedence, playing
     * or paused, even if the player is on another track; otherwise the cache state for this uri is
     * shown. It then refreshes the menu items.
     */
    private Runnable dismissMessage = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (audioService.isPlaying()) {
                    Podcast_1626919714_15c13627ae_Episode.this.showStatus(CacheItem.CacheState.PLAYING);
                } else if (audioService.isPaused()) {
                    Podcast_1626919714_15c13627ae_Episode.this.showStatus(CacheItem.CacheState.PAUSED);
                } else if (cacheService != null) {
                    Podcast_1626919714_15c13627ae_Episode.this.showStatus(
                            Podcast_1626919714_15c13627ae_Episode.this.cacheService.getStatus(
                                    Podcast_1626919714_15c13627ae_Episode.this.getCurrentUri()));
                }
            }
            else if (cacheService != null) {
                Podcast_1626919714_15c13627ae_Episode.this.showStatus(
                        Podcast_1626919714_15c13627ae_Episode.this.cacheService.getStatus(
                                Podcast_1626919714_15c13627ae_Episode.this.getCurrentUri()));
            }

            updateMenuItems();
        }
    };

    /**
     * Receives cache broadcasts and updates status, download bar and menus for the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                // Reload the menu items if the status changed for the current list
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the two cache files this page selects and merges are relevant.
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1626919714_15c13627ae_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

                    // The order matters: the bar hides, the menu switches to delete, then
                    // DOWNLOADED is shown and recorded.
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    // Records DOWNLOADED in the cache, together with the player's position
                    // whenever the player is on this episode.
                    saveCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

                    // Update the message then set the normal status if applicable
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(dismissMessage, 4500L);
                    }
                    Toast.makeText(Podcast_1626919714_15c13627ae_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the uri in the FILE extra, not FROM_URI like the others.
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                    if (statusStr != null) {
                        // STATUS must name a CacheState constant, because Enum.valueOf throws for
                        // any other value.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
