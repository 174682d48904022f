/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel, delete and share it. onStart binds an audio player service and an audio cache service
 * and registers three local broadcast receivers; onStop undoes all of it, so these links live only
 * while the screen is visible. The fields playlist and trackIndex name the shown episode, and most
 * helpers compare them with the player service's playlist and currentTrackIndex to decide whether
 * playback state belongs to this episode. Service callbacks, broadcasts, clicks and menus all end
 * in the same view updaters: showTrack, setStatusText, setupSeekBar and updateDownloadMenuItems.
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

public class Podcast_1626919701_203dad33a5_Episode extends MivorioActivity
{
    /**
     * Bound player service, set in playConnection.onServiceConnected and cleared on disconnect and
     * in onStop; null whenever unbound, so every use checks it first.
     */
    private AudioService audioService;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set just before the cache bindService call in onStart and cleared in onStop only when the
     * bind had completed; with cacheBound it keeps onStart from binding the cache twice.
     */
    private boolean cacheBindPending;
    private boolean serviceBound;
    /**
     * Set before each bindService to the player, in onStart and in startAudioService, so a second
     * onStart does not bind again while the first bind is still connecting.
     */
    private boolean playerBindPending;
    private boolean cacheBound;
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String ARG_TRACK = "Track";
    /**
     * -1 means not yet looked up; onCreate resolves it once and showTrack puts the section name
     * into the analytics event.
     */
    int sectionId = -1;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 for none; showTrack changes it only when the
     * playlist has an item at the new index.
     */
    private int trackIndex = -1;
    /**
     * Context menu ids, all added in group 0 with order 0; onContextItemSelected switches on these
     * values.
     */
    private static final int GROUP_ID = 0;
    private static final int DOWNLOAD_AND_PLAY_ID = 11;
    private static final int DOWNLOAD_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int PLAY_STREAM_ID = 14;
    private static final int PLAY_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    private static final int DELETE_ID = 19;
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
     * so each updater checks them before toggling visibility.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelItem;
    private MenuItem deleteItem;
    private int toolbarColor;
    /**
     * True pins the share item to the toolbar with an icon; false removes it from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Replaced in onStart from PodcastPreferences; startPlaybackFor uses it to decide whether an
     * uncached downloadable item is streamed or downloaded first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views looked up lazily and kept; statusText and seekBar are cleared in onStop so the next
     * use looks them up again.
     */
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Main-thread handler used to repaint the status line some seconds after a delete message.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blinkTimer tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * ARGB text and icon tint; applyColors overwrites it from the toolbar theme or a supplied
     * color.
     */
    private int textColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static switch that gates the download entries in the context menu and the download, cancel
     * and delete options.
     */
    private static boolean downloadEnabled = true;

    /**
     * Adds the item only when no item with that id exists yet, so a menu that already holds it
     * does not get a duplicate entry.
     */
    private static void addMenuItem(ContextMenu menu, final int itemId, final int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(GROUP_ID, itemId, 0, stringId);
        }
    }

    /**
     * A color of -1 means derive the color from the toolbar theme attribute; when that attribute
     * resolves to 0 the previous textColor is kept. The chosen color then tints the play and pause
     * icons and five text views, each of which may be absent.
     */
    private void applyColors(int textColor) {
        if (textColor == -1)
        {
            // text color will be determined by toolbar theme
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // get the text color:
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            this.textColor = textColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the text color.
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
        {
            timeText.setTextColor(this.textColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.textColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.textColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(this.textColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null)
        {
            dateTextView.setTextColor(this.textColor);
        }
    }

    /**
     * startService runs first so the player keeps running beyond this binding. When not yet bound,
     * playConnection.onServiceConnected calls setupSeekBar once the bind completes; when already
     * bound, setupSeekBar runs at once to pick up the new duration and position.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);
        if (!this.serviceBound)
        {
            this.playerBindPending = true;
            bindService(intent, this.playConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Returns without change when there is no playlist or no item at trackIndex. Otherwise it
     * records the index, fills title, position label, date, description and artist views, then
     * refreshes cache status, seek bar, duration, menu items and play state, all of which depend
     * on the new trackIndex.
     */
    private void showTrack(final int trackIndex) {
        if (this.playlist != null)
        {
            final AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                this.trackIndex = trackIndex;
                final String title = audioItem.title;
                final String description = audioItem.description;
                String dateString = "";
                // A date that DateParser understands is shown relative to now, abbreviated and
                // with minute resolution; an unparsable date is shown as the raw dateText; no date
                // leaves dateString empty and hides the date view.
                if ((audioItem.dateText != null) && (audioItem.dateText.length() > 0))
                {
                    // if we have valid dateDate, use dateString for display
                    final Date dateDate = DateParser.parse(audioItem.dateText);
                    final Date nowDate = new Date();
                    if (dateDate != null)
                    {
                        dateString = android.text.format.DateUtils.getRelativeTimeSpanString(dateDate.getTime(), nowDate.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateString = audioItem.dateText;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (this.playlist != null))
                {
                    // The label is one-based: trackIndex 0 in a 12-item playlist passes 1 and 12
                    // to the x_of_y format.
                    final String text = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0))
                {
                    if (dateText != null)
                    {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    // A null description shows the no_description string instead of an empty view.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The progress bar stays visible only while the cache reports DOWNLOADING, so
                // progress broadcasts for this file can keep moving it.
                showCacheStatus(audioItem.uri);
                if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                // Shows the saved cache position before the duration is known. A positive
                // durationSeconds sets the total time and scales the bar range by 1000, e.g. 90
                // seconds gives a max of 90000.
                restorePosition(audioItem.uri);
                if (audioItem.durationSeconds > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.durationSeconds));
                    if (getSeekBar() != null)
                    {
                        getSeekBar().setMax(audioItem.durationSeconds * 1000);
                    }
                }
                // Menu items and play state are recomputed because each depends on whether the new
                // trackIndex is the service's current track.
                updateGotoItem();
                updateDownloadMenuItems();
                refreshPlayerState();

                getActivityTitleForAnalytics();
                // The event category includes the section name resolved from sectionId in
                // onCreate.
                Analytics.trackEvent("Podcast (" + AppUtils.getSectionName(this, sectionId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True only while the player is bound and holds a playlist that Playlist.isSame treats as
     * ours.
     */
    private boolean isPlaylistLoaded() {
        return ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist()))) ? true : false;
    }

    /**
     * Compares against the playlist's own current index, without asking the service.
     */
    private boolean isShowingCurrentTrack() {
        return ((this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex)) ? true : false;
    }

    /**
     * isPlaylistLoaded plus the service's current track being the shown one; this gates pausing,
     * position saving and the pause and stop menu entries.
     */
    private boolean isTrackLoaded() {
        return ((this.audioService != null) && (this.playlist != null) && ((this.playlist.isSame(this.audioService.getPlaylist()))) && (this.audioService.currentTrackIndex == this.trackIndex)) ? true : false;
    }

    /**
     * Null or empty names never match; otherwise compares with the uri of the shown item.
     */
    private boolean isCurrentFile( String fileName) {
        return ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileName()))) ? true : false;
    }

    /**
     * Acts only when the service is on the shown track. The cache is marked PAUSED before the
     * PAUSE intent is sent so the saved state is already PAUSED when status broadcasts arrive.
     */
    private void pausePlayback() {
        if (((this.audioService != null) && (this.playlist != null) && ((this.playlist.isSame(this.audioService.getPlaylist()))) && (this.audioService.currentTrackIndex == this.trackIndex)))
        {
            if (this.audioCache != null)
            {
                this.audioCache.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState( String fileName) {
        if (this.audioCache != null)
        {
            return this.audioCache.getState(fileName);
        }
        else
        {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * NONE, from the cache or because it is unbound, is replaced by defaultState; e.g. an item the
     * cache does not know shows PLAYING while it plays.
     */
    private CacheItem.CacheState resolveCacheState( String fileName,  CacheItem.CacheState defaultState) {
        CacheItem.CacheState newState = (this.audioCache != null) ? this.audioCache.getState(fileName) : CacheItem.CacheState.NONE;
        if (newState == CacheItem.CacheState.NONE)
        {
            // error, e.g. file not loaded
            newState = defaultState;
        }
        return newState;
    }

    /**
     * False while the cache is unbound, so the cancel item stays hidden until the cache is known.
     */
    private boolean isDownloading( String fileName) {
        if (this.audioCache == null)
        {
            return false;
        }
        return (this.audioCache.getState(fileName) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Counts QUEUED too; the context menu uses this to offer cancel before the transfer has begun.
     */
    private boolean isQueuedOrDownloading( String fileName) {
        if (this.audioCache == null)
        {
            return false;
        }
        CacheItem.CacheState cacheState = this.audioCache.getState(fileName);
        return ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) ? true : false;
    }

    /**
     * False while the cache is unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING allows a download, e.g. NONE, CANCELLED or ERROR.
     */
    private boolean canDownload( String fileName) {
        if (this.audioCache == null)
        {
            return false;
        }
        final CacheItem.CacheState cacheState = this.audioCache.getState(fileName);
        return ((cacheState != CacheItem.CacheState.QUEUED) &&
                (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                (cacheState != CacheItem.CacheState.PLAYING));
    }

    /**
     * Read from the bar itself, or 0 without one; sent as the SEEK_TO start offset in play
     * requests.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? getSeekBar().getProgress() : 0;
    }

    /**
     * Uri of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast handlers check that incoming names are non-empty before comparing, so
     * the empty result never matches.
     */
    private String getCurrentFileName() {
        String fileName = "";
        if (this.playlist != null)
        {
            final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            fileName = (audioItem != null) ? audioItem.uri : "";
        }
        return fileName;
    }

    /**
     * Leaves the status line unchanged while the cache is unbound.
     */
    private void showCacheStatus( String fileName) {
        if (this.audioCache != null)
        {
            setStatusText(this.audioCache.getState(fileName));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null)
        {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null)
        {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar hides itself once progress reaches max, e.g. progress 100 of max 100 sets GONE, so a
     * final progress broadcast also clears it.
     */
    private void showDownloadProgress(final int progress, final int max) {
        if (this.downloadProgress == null)
        {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null)
        {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A saved position of 5000 sets the bar to 5000 and the time label from
     * TimeFormatter.formatTime(5000). Does nothing while the cache is unbound.
     */
    private void restorePosition( String fileName) {
        if (this.audioCache != null)
        {
            int position = this.audioCache.getProgress(fileName);
            // A saved position of 0 or less resets the seek bar to the start.
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    getSeekBar().setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if (getSeekBar() != null)
            {
                getSeekBar().setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Free text, such as buffering, progress or error messages, that replaces the state label
     * until the next setStatusText.
     */
    private void setStatusMessage( String statusMessage) {
        if (this.statusText == null)
        {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null)
        {
            this.statusText.setText(statusMessage);
        }
    }

    /**
     * STOPPED and READY show an empty line; every other state shows its own label from getLabel.
     */
    private void setStatusText( CacheItem.CacheState cacheState) {
        if (this.statusText == null)
        {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null)
        {
            if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY))
            {
                this.statusText.setText("");
            }
            else
            {
                this.statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Needs a file name, a bound cache and a playlist. The player's position is saved with the
     * state only when the service is on the shown track; otherwise only the state is written and
     * the stored position stays as it was.
     */
    private void updateCacheStatus(final String fileName, final CacheItem.CacheState cacheState) {
        if ((fileName != null) && (this.audioCache != null) && (this.playlist != null))
        {
            // -1 stands for "service not on this track". Only the status is saved then, and the
            // stored position is kept.
            final int position = isTrackLoaded() ? this.audioService.getPosition() : -1;
            if (position != -1)
            {
                this.audioCache.setProgressAndStatus(fileName, position, cacheState);
            }
            else
            {
                this.audioCache.setStatus(fileName, cacheState);
            }
        }
    }

    /**
     * Visible only when the player is bound, a track is shown, our playlist is loaded in the
     * service and the shown track is not the playlist's current one. The menu is invalidated only
     * when visibility actually changes.
     */
    private void updateGotoItem() {
        if (this.gotoItem != null)
        {
            boolean curVisible = this.gotoItem.isVisible();
            boolean newVisible = this.audioService != null && this.trackIndex != -1 && isPlaylistLoaded() && !isShowingCurrentTrack();
            if (curVisible != newVisible)
            {
                this.gotoItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime( String duration) {
        if (this.timeTotal == null)
        {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotal != null)
        {
            this.timeTotal.setText(duration);
        }
    }

    /**
     * With cache and playlist present, download shows for downloadable, uncached items that
     * canDownload allows; cancel shows only while DOWNLOADING; delete shows for cached
     * downloadable items. Without them all three are hidden. The menu is invalidated once, and
     * only if something changed.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if ((this.audioCache != null) && (this.playlist != null))
        {
            final String currentFileName = getCurrentFileName();
            final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            // An item already in the cache is never downloadable.
            final boolean downloadable = (audioItem != null) && (audioItem.isDownloadable()) && (!this.audioCache.isCached(currentFileName));
            if (this.downloadItem != null)
            {
                final boolean curVisible = this.downloadItem.isVisible();
                final boolean newVisible = downloadable && canDownload(currentFileName);
                if (curVisible != newVisible)
                {
                    this.downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (this.cancelItem != null)
            {
                final boolean curVisible = this.cancelItem.isVisible();
                final boolean newVisible = downloadable && isDownloading(currentFileName);
                if (curVisible != newVisible)
                {
                    this.cancelItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (this.deleteItem != null)
            {
                final boolean curVisible = this.deleteItem.isVisible();
                final boolean newVisible = ((audioItem != null) && (audioItem.isDownloadable()) && this.audioCache.isCached(getCurrentFileName()));
                if (curVisible != newVisible)
                {
                    this.deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        else
        {
            if (this.downloadItem != null)
            {
                if (this.downloadItem.isVisible())
                {
                    this.downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (this.cancelItem != null)
            {
                if (this.cancelItem.isVisible())
                {
                    this.cancelItem.setVisible(false);
                    changed = true;
                }
            }
            if (this.deleteItem != null)
            {
                if (this.deleteItem.isVisible())
                {
                    this.deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime( String currentTime) {
        if (this.timeCurrent == null)
        {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null)
        {
            this.timeCurrent.setText(currentTime);
        }
    }

    /**
     * Does nothing while the player is unbound. When the service is on another track, this screen
     * shows the play button and a steady time. Otherwise it applies the service's current state
     * the same way onPlaybackStateChanged applies a broadcast state.
     */
    private void refreshPlayerState() {
        if (this.audioService != null)
        {
            final boolean sameTrack = isTrackLoaded();
            updatePlayPauseButtons(this.audioService.isPlaying() && sameTrack);
            // Buttons are set before this check, so even another track's playback leaves this
            // screen showing play.
            if (!sameTrack)
            {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState playbackState = this.audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused)
            {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped)
            {
                resetPosition();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing)
            {
                stopBlinking();
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null)
                    {
                        // Buffering is shown only for downloadable items not yet in the cache;
                        // local or cached items start without that message.
                        if ((audioItem.isDownloadable()) && ((this.audioCache == null) || (!this.audioCache.isCached(audioItem.uri))))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast already matched to the shown track. Playing
     * restarts the seek bar and position updates, Paused blinks the time, Stopped rewinds the view
     * to 0:00, and Preparing may show buffering.
     */
    private void onPlaybackStateChanged(final AudioService.PlaybackState playbackState) {
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
        if (playbackState == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            stopBlinking();
            setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
        }
        else if (playbackState == AudioService.PlaybackState.Paused)
        {
            startBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped)
        {
            resetPosition();
            stopBlinking();
            setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
        }
        else if (playbackState == AudioService.PlaybackState.Preparing)
        {
            stopBlinking();
            if (this.playlist != null)
            {
                final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem != null)
                {
                    if ((audioItem.isDownloadable()) && ((this.audioCache == null) || (!this.audioCache.isCached(audioItem.uri))))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets the view only; the service position and the saved cache position are left alone.
     */
    private void resetPosition() {
        if (getSeekBar() != null)
        {
            getSeekBar().setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns the cached bar or looks it up; may still return null when the layout has no seek
     * bar.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Always looks the bar up again, since onStop clears it. Does nothing while the player is
     * unbound. When the service is prepared on the shown track, range, position and total time
     * come from the service; otherwise the saved cache position is shown. A new change listener
     * replaces the old one, then the play and pause buttons are updated.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((this.seekBar != null) && (this.audioService != null))
        {
            final boolean isMine = ((this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist()))) && (this.audioService.currentTrackIndex == this.trackIndex);
            if (this.audioService.isPrepared() && isMine)
            {
                this.seekBar.setMax(this.audioService.getDuration());
                final int currentPosition = this.audioService.getPosition();
                this.seekBar.setProgress(currentPosition > 0 ? currentPosition : 0);
                final String formatted = currentPosition > 0 ? TimeFormatter.formatTime(currentPosition) : "0:00";
                setCurrentTime(formatted);
                final int duration = this.audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (this.audioService.isPlaying())
                {
                    // positionUpdater then reposts itself every 1000 ms for as long as the service
                    // keeps playing.
                    this.seekBar.postDelayed(this.positionUpdater, 1000);
                }
            }
            else
            {
                AudioItem audioItem = (this.playlist != null) ? this.playlist.getItem(this.trackIndex) : null;
                if ((this.audioCache != null) && (audioItem != null))
                {
                    int position = this.audioCache.getProgress(audioItem.uri);
                    if (position > 0)
                    {
                        this.seekBar.setProgress(position);
                        final String formatted = TimeFormatter.formatTime(position);
                        setCurrentTime(formatted);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags act here. setProgress calls from broadcasts and the updater
                    // also reach this callback, and without the check they would seek the player
                    // to its own position and rewrite the cache.
                    if (fromUser && (audioService != null))
                    {
                        // Seeks the player only when it is on the shown track, but always saves
                        // the dragged position, so a later play of this item starts there.
                        final boolean isMine = ((playlist != null) && (playlist.isSame(audioService.getPlaylist()))) && (audioService.currentTrackIndex == trackIndex);
                        if (isMine)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCache != null)
                        {
                            audioCache.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            }
            );
            final boolean isPlaying = this.audioService.isPlaying() && isMine;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Each tick hides or shows the current time; used while paused. Nothing toggles until
     * timeCurrent has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * The buttons container click is swapped too, so a tap anywhere on it pauses while playing and
     * plays otherwise; only one of the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons( final boolean playing) {
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null)
        {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null)
        {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs on the seek bar's message queue. It updates the bar only when the service is on the
     * shown track, and it reposts only while playing, so pausing or stopping ends the loop until
     * setupSeekBar starts it again.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                final boolean isMine = (playlist != null && playlist.isSame(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                if (isMine)
                {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    }
            ;

    private void startBlinking() {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Ends on a visible time so a pause blink cannot leave the label hidden; skipped when the
     * label was never looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrent != null))
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a playlist and a valid trackIndex. Local and remote-only items play at once.
     * Downloadable items that are not stream-only play from the cache when cached, stream when the
     * player type is STREAM, and otherwise start a cache download. Items matching neither branch
     * do nothing.
     */
    private void startPlaybackFor(PlayerType playerType) {
        if ((playlist != null) && (playlist.isValidIndex(this.trackIndex)))
        {
            if (audioService != null)
            {
                // preset some stuff
                audioService.setPlaylist(playlist);
                // The service gets our playlist and player type 2 before the PLAY intent, the same
                // value sent in PLAYER_TYPE extras and checked by playConnection and
                // AudioServiceReceiver.
                audioService.playerType = 2;
                audioService.setBuffering(true);
            }
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                // what are we going to do?
                if (item.isLocal() || item.isRemoteOnly())
                {
                    // local content, or content that's not available for download
                    // we can go ahead and start it for them
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    // The start offset is also saved to the cache so the stored position matches
                    // where playback is asked to begin.
                    final int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
                    if (audioCache != null)
                    {
                        audioCache.setProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if (!item.isStreamOnly() && item.isDownloadable())
                {
                    // downloadable content:
                    // check whether it's in the cache yet
                    if (audioCache != null)
                    {
                        if (audioCache.isCached(item.uri))
                        {
                            // in cache already
                            // good to go
                            final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.uri, seekPosition);
                            // Labels the status STREAMING when the service's current item is this
                            // file and it is being streamed, otherwise PLAYING.
                            boolean isMine = ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreamed());
                            setStatusText(isMine ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(intent);
                        }
                        else if (playerType == PlayerType.STREAM)
                        {
                            // we can start it streaming
                            final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                            final int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.uri, seekPosition);
                            // Here the reverse: PLAYING when the service already holds a
                            // downloaded copy of this file, otherwise STREAMING.
                            boolean isMine = ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isDownloaded());
                            setStatusText(isMine ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(intent);
                        }
                        else
                        {
                            // maybe we can get a cached copy, and when done,
                            // start playing it
                            if (canDownload(item.uri))
                            {
                                // ok, let's go
                                final String currentFilename = item.uri;
                                if ((currentFilename != null) && (currentFilename.length() > 0))
                                {
                                    // we're good to go, make sure we've got the external storage available
                                    if (NetworkState.isStorageAvailable())
                                    {
                                        // just download and cache the file
                                        final int seekPosition = getSeekPosition();
                                        audioCache.setProgress(item.uri, seekPosition);
                                        // The seek position was saved first so playback after the
                                        // download can resume from it; a false result means the
                                        // cache did not start the download.
                                        boolean downloadStarted = audioCache.download(currentFilename, true);
                                        if (!downloadStarted)
                                        {
                                            final Toast upsell = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                            upsell.show();
                                        }
                                    }
                                    else
                                    {
                                        final Toast upsell = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                        upsell.show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Downloadable items need the cache service to decide between cache,
                        // stream and download, so an unbound cache only shows an error toast.
                        final Toast upsell = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                        upsell.show();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1626919701_203dad33a5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Cases that return true skip the analytics line at the end. PLAY_STREAM_ID, PLAY_ID and
     * DOWNLOAD_AND_PLAY_ID with a found item leave the switch through break and record a Play
     * event. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case DOWNLOAD_AND_PLAY_ID: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // A fresh id from IdGenerator is passed when building the pending intent
                        // for this playlist and track. The cache receives it as the autoplay
                        // intent, by direct call when bound or as AUTOPLAY_INTENT in a DOWNLOAD
                        // request when not.
                        final int key = IdGenerator.nextId();
                        final PendingIntent intent = Podcast_1626919701_203dad33a5.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, key);
                        if (this.audioCache != null) {
                            this.audioCache.downloadWithOptions(getCurrentFileName(), false, true, intent);
                        } else {
                            final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            // When bound, the cache is called directly; otherwise the same request goes as a
            // DOWNLOAD intent with AUTOPLAY false.
            case DOWNLOAD_ID: {
                if (this.audioCache != null) {
                    this.audioCache.download(getCurrentFileName(), false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case CANCEL_DOWNLOAD_ID: {
                if (this.audioCache != null) {
                    this.audioCache.cancelDownload(getCurrentFileName());
                }
                return true;
            }
            case PLAY_STREAM_ID: {
                startPlaybackFor(PlayerType.STREAM);
                break;
            }
            case PLAY_ID: {
                startPlaybackFor(this.playerType);
                break;
            }
            case PAUSE_ID: {
                // pausePlayback repeats the same loaded-track check, so the outer test only adds
                // that both must hold.
                if (isTrackLoaded()) {
                    pausePlayback();
                }
                return true;
            }
            case STOP_ID: {
                // STOP is sent whenever our playlist is in the service, even if it is on a
                // different track.
                if (isPlaylistLoaded()) {
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case REWIND_ID: {
                if (isPlaylistLoaded()) {
                    // Seeks the service to 0 and zeroes the saved position of the playlist's
                    // current item. The bar is reset only when the service is on the shown track.
                    this.audioService.seekTo(0);
                    if (this.audioCache != null) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getCurrentItem();
                            if (audioItem != null) {
                                this.audioCache.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && (isTrackLoaded())) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Deletes the shown file's cached copy, directly when bound or by a DELETE intent
            // otherwise; the DELETED broadcast then updates the view.
            case DELETE_ID: {
                if (this.audioCache != null) {
                    this.audioCache.deleteFile(getCurrentFileName());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919701_203dad33a5");
        return true;
    }

    /**
     * Inflates the playback controls, wires the buttons for clicks and context menus, resolves
     * sectionId and restores trackIndex. Volume keys are routed to the music stream, and colors
     * start from the toolbar theme. Binding and track display wait for onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919701_203dad33a5_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);

            // NO_ID lets the inflated controls keep the ids from episode_controls, which the
            // lookups for play, pause and buttons rely on.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

        // do some init stuff
        if (this.sectionId == -1) {
            sectionId = AppUtils.getSectionId(this, "com.mivorio.dev805483.app912635.Podcast_1626919701_203dad33a5");
        }

        // in case we're restarting after being killed:
        if (savedInstanceState != null) {
            // Only the index is restored here; onStart shows it once the playlist is fetched,
            // since a non-negative trackIndex takes priority there over the intent extra.
            this.trackIndex = savedInstanceState.getInt(ARG_TRACK);
            if ((this.playlist != null) && (this.trackIndex != -1)) {
                // restore it
                showTrack(this.trackIndex);
            }
        }

        if ((this.playlist != null) && (this.trackIndex == -1)) {
            // get the initial track index:
            final Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1626919701_203dad33a5_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to derive the text color from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        applyColors(-1);
    }

    /**
     * Builds entries only when the cache is bound and a playlist exists. Downloadable, uncached
     * items get download, cancel, stream, pause and stop as their states allow. Other items get
     * play, pause and stop. Rewind appears when the bar is past 0, and delete when the file is
     * cached.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.audioCache != null)
        {
            if (this.playlist != null)
            {
                final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!this.audioCache.isCached(getCurrentFileName())))
                {
                    // Download entries need the static switch and a state canDownload accepts;
                    // cancel is offered separately while queued or downloading.
                    if (downloadEnabled)
                    {
                        if (canDownload(getCurrentFileName()))
                        {
                            addMenuItem(menu, DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentFileName()))
                    {
                        addMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the cache state shows the item already streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canPlay = true;
                    if (this.audioCache != null)
                    {
                        CacheItem.CacheState cacheState = this.audioCache.getState(getCurrentFileName());
                        if ((cacheState == CacheItem.CacheState.STREAMING) ||
                                (cacheState == CacheItem.CacheState.DOWNLOADING) ||
                                (cacheState == CacheItem.CacheState.DOWNLOADED) ||
                                (cacheState == CacheItem.CacheState.PLAYING) ||
                                (cacheState == CacheItem.CacheState.PAUSED))
                        {
                            // already streaming, downloading, downloaded, or playing (or paused)
                            canPlay = false;
                        }
                    }
                    if (canPlay)
                    {
                        addMenuItem(menu, PLAY_STREAM_ID, R.string.audio_context_menu_stream);
                    }

                    if (isTrackLoaded() && audioService.isPlaying())
                    {
                        addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                    }
                    if (isTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (audioService == null)
                    {
                        if (!isTrackLoaded() || !audioService.isPlaying())
                        {
                            // no service running
                            addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
                        }
                    }
                    else
                    {
                        // Play is offered unless the service is playing this very track; pause
                        // replaces it in that case.
                        if (!isTrackLoaded() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
                        }

                        if (isTrackLoaded() && audioService.isPlaying())
                        {
                            addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                        }
                        if (isTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Reads the seekBar field, which is null after onStop until setupSeekBar or
                // getSeekBar looks it up again.
                if ((seekBar != null) && (seekBar.getProgress() > 0))
                {
                    addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
                }
                if (this.audioCache.isCached(getCurrentFileName()))
                {
                    addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so updateGotoItem and
     * updateDownloadMenuItems can toggle them later without a menu.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareItem)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer so its runnable does not keep toggling a view of a destroyed screen.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new TRACK_INDEX. A newer
     * playlist from the manager replaces ours, and the track changes only when the extra is
     * present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist playlist = Podcast_1626919701_203dad33a5_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                // update for the new track
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Share and preferences break out of the switch to the single startActivity call; every other
     * handled item returns true itself.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // With title Ep 5, author A, subtitle B and a parsable date the text is Ep 5 (A,
                // B, date) followed by a space and the uri. With only a date it is Ep 5 (date)
                // uri. Without a playlist the activity title is shared instead.
                String titleText = "";
                String title = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        titleText = audioItem.title;
                        final String author = audioItem.author;
                        final String singer = audioItem.subtitle;
                        final String dateText = audioItem.dateText;
                        final boolean authorGiven = (author != null) && (author.length() > 0);
                        final boolean singerGiven = (singer != null) && (singer.length() > 0);
                        final boolean dateGiven = (dateText != null) && (dateText.length() > 0);
                        if (authorGiven || singerGiven || dateGiven) {
                            String moreText = "";
                            if (authorGiven) {
                                moreText = author;
                                if (singerGiven) {
                                    moreText += ", " + singer;
                                }
                                if (dateGiven) {
                                    final Date dateDate = DateParser.parse(dateText);
                                    if (dateDate != null) {
                                        moreText += ", " + android.text.format.DateUtils.formatDateTime(this, dateDate.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (singerGiven) {
                                moreText = singer;
                                if (dateGiven) {
                                    final Date dateDate = DateParser.parse(dateText);
                                    if (dateDate != null) {
                                        moreText += ", " + android.text.format.DateUtils.formatDateTime(this, dateDate.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            // The date-only case appends without a leading comma, since nothing
                            // precedes it inside the parentheses.
                            if (dateGiven && !authorGiven && !singerGiven) {
                                final Date dateDate = DateParser.parse(dateText);
                                if (dateDate != null) {
                                    moreText += android.text.format.DateUtils.formatDateTime(this, dateDate.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            titleText += " (" + moreText + ")";
                        }
                        titleText += " ";
                        titleText += audioItem.uri;
                    }
                    title = titleText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The share text is wrapped in the listening_to format string and sent as plain
                // text through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            // Jumps to the playlist's current track, or shows a toast when there is none or no
            // playlist.
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast errorToast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                } else {
                    Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    errorToast.show();
                }
                return true;
            }
            case R.id.download:
                if (this.audioCache != null) {
                    this.audioCache.download(getCurrentFileName(), false);
                } else {
                    final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (this.audioCache != null) {
                    this.audioCache.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (this.audioCache != null) {
                    this.audioCache.deleteFile(getCurrentFileName());
                } else {
                    final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(serviceIntent);
                }
                return true;
            case R.id.stop: {
                // STOP is sent only when the service holds our playlist.
                if (isPlaylistLoaded()) {
                    final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistLoaded()) {
                    this.audioService.seekTo(0);
                    if (this.audioCache != null) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getCurrentItem();
                            if (audioItem != null) {
                                this.audioCache.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && (isTrackLoaded())) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is shown and recomputes visibility from scratch. Goto needs our
     * playlist in the service and a current track other than the shown one. Download, cancel and
     * delete also need downloadEnabled, and here cancel shows while queued as well as downloading.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoItem != null) {
            if ((this.playlist != null) && (this.audioService != null)) {
                final boolean isMine = this.playlist.isSame(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                // only enable the option if playing our current playlist,
                // there actually is a current track,
                // and it's not our current track
                this.gotoItem.setVisible(isMine && (currentTrackIndex != -1) && (currentTrackIndex != this.trackIndex));
            } else {
                this.gotoItem.setVisible(false);
            }
        }

        if (downloadEnabled && (this.audioCache != null) && (this.playlist != null)) {
            final String currentFileName = getCurrentFileName();
            final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            final boolean downloadable = (audioItem != null) && (audioItem.isDownloadable()) && (!this.audioCache.isCached(currentFileName));
            if (this.downloadItem != null)
            {
                this.downloadItem.setVisible(downloadable && canDownload(currentFileName));
            }
            if (this.cancelItem != null)
            {
                this.cancelItem.setVisible(downloadable && isQueuedOrDownloading(currentFileName));
            }
            if (this.deleteItem != null)
            {
                this.deleteItem.setVisible((audioItem != null) && (audioItem.isDownloadable()) && this.audioCache.isCached(getCurrentFileName()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelItem != null) {
                this.cancelItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shared instance also installed on the buttons container by updatePlayPauseButtons; a click
     * plays with the preferred player type and records a Play event.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlaybackFor(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919701_203dad33a5");
        }
    }

    /**
     * Shared instance also installed on the buttons container while playing.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved so onCreate can restore the shown track after the process is recreated.
        outState.putInt(ARG_TRACK, this.trackIndex);
    }

    /**
     * The binder carries the service through a get call; a null result leaves the connection
     * unmarked. Once bound, the seek bar is set up and the playlists are reconciled: an equal
     * service playlist replaces ours, and an empty or idle one takes ours with player type 2. If
     * the service is paused on the shown track, the time starts blinking.
     */
    private ServiceConnection playConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            setupSeekBar();
            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    final boolean isSame = playlist.isSame(servicePlaylist);
                    if (isSame) {
                        // Taking the service's own instance lets getCurrentIndex and
                        // getCurrentItem reflect what the service is actually playing.
                        playlist = servicePlaylist;
                    } else {
                        // A different playlist is replaced only while the service is not
                        // preparing, playing or paused, so another screen's active playback is
                        // left running.
                        if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                            // it's a new playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // service is empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isSame(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // we don't have a playlist, but maybe one of our pages does:
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of our own, a service playlist is adopted only when its
                // player type is 2 and it names this class, either exactly or by the class name
                // fragment.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        final String className = Podcast_1626919701_203dad33a5_Episode.this.getClass().getName();
                        if ((className.equals(servicePlaylist.className)) || (className.contains(servicePlaylist.classNameFragment))) {
                            playlist = servicePlaylist;
                            // someone in this activity is going to be playing
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, loads the shared and the per-podcast cache files, then shows the shown track's
     * cache status and updates the download items. The saved position is restored only when the
     * player is not on this track, because setupSeekBar then takes the position from the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCache = (AudioCacheService) serviceBinder.service.get();
            cacheBound = true;
            if (audioCache != null) {
                audioCache.loadSharedCache("audio_cache.dat");
                audioCache.loadCache("Podcast_1626919701_203dad33a5_cache.dat");
                if (playlist != null) {
                    // get the cache state of the current track
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        showCacheStatus(currentItem.uri);
                        boolean isActuallyLoaded = (audioService != null) && playlist.isSame(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                        if (!isActuallyLoaded) {
                            restorePosition(currentItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Every branch acts only when the broadcast names the shown file or one of this screen's two
     * cache files, so broadcasts about other episodes leave the screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1626919701_203dad33a5_cache.dat")))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // a download has started
                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileName())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileName())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        // Also saves DOWNLOADED to the cache, with the player's position only when
                        // the service is on this track.
                        updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileName())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4500 ms, then the status is repainted from
                        // the player state or, failing that, the cache state, and the menu items
                        // are refreshed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCache != null) {
                                            setStatusText(audioCache.getState(getCurrentFileName()));
                                        }
                                    } else if (audioCache != null) {
                                        // repaint to ditch the message
                                        setStatusText(audioCache.getState(getCurrentFileName()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        Toast uiToast = Toast.makeText(Podcast_1626919701_203dad33a5_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        uiToast.show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileName())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFileName())) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (fileName.equals(getCurrentFileName())) {
                        String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                        if (statusText != null) {
                            // The STATUS extra must be the exact name of a CacheState constant,
                            // because Enum.valueOf throws IllegalArgumentException for any other
                            // string.
                            final CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusText);
                            setStatusText(cacheState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts. State changes apply only to the shown track; position changes
     * update the bar and saved progress for the shown file; track changes show the new track;
     * errors show the error state while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String payloadString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                boolean showingCurrent = false;
                // A state belongs to this screen only when the player type is 2, the shown track
                // is the playlist's current one and the broadcast item matches it. Any other state
                // resets the view to a stopped, unblinking play button.
                if ((playerTypeId == 2) && (playlist != null) && (audioItem != null)) {
                    showingCurrent = (playlist.getCurrentIndex() == trackIndex && audioItem.isSame(playlist.getCurrentItem()));
                }
                if (showingCurrent) {
                    // The STATE extra must name a PlaybackState constant, which Enum.valueOf
                    // requires.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(payloadString));
                    if (AudioService.PlaybackState.valueOf(payloadString) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetPosition();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                final boolean isCurrentTrack = isCurrentFile(fileName);
                if (isCurrentTrack) {
                    // A missing position extra is read as 0, which rewinds the bar and zeroes the
                    // saved progress.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text is not shown here
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Shows the service's new track only if it differs from the one shown, avoiding a
                // repeated showTrack and analytics event.
                final int trackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1626919701_203dad33a5_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((path != null) && (path.length() > 0)) {
                    if (path.equals(getCurrentFileName())) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                        // With a known total, both byte counts go into the message and the
                        // progress bar. With an unknown total of 0, only bytes so far are shown
                        // and the bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            showDownloadProgress(TimeFormatter.formatBytes(progressBytes), TimeFormatter.formatBytes(totalBytes));
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((path != null) && (path.length() > 0)) {
                    if (path.equals(getCurrentFileName())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((path != null) && (path.length() > 0)) {
                    if (path.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Order matters. The playlist and track are shown first so the service callbacks have
     * something to compare with; then the player type preference is read, each service is bound
     * once, and receivers are registered once. A final setupSeekBar covers a player that is
     * already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (this.playlist == null) {
            // get the playlist from the data cache, if it's still alive
            this.playlist = Podcast_1626919701_203dad33a5_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The player is only bound, with a START action and player type 2; a PLAY request later
        // starts it through startAudioService.
        if (!this.serviceBound && (!this.playerBindPending)) {
            this.playerBindPending = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, this.playConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && (!this.cacheBindPending)) {
            this.cacheBindPending = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            // The cache is both started and bound, with BIND_IMPORTANT added; when it is already
            // bound, both cache files are reloaded instead.
            bindService(serviceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (this.cacheBound && (this.audioCache != null)) {
                this.audioCache.loadSharedCache("audio_cache.dat");
                this.audioCache.loadCache("Podcast_1626919701_203dad33a5_cache.dat");
            }
        }

        // Each receiver field is null after onStop, so every start registers exactly one instance
        // of each receiver with the local broadcast manager.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter1 = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter1);
            }
        }
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter1 = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter1);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter intentFilter1 = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            intentFilter1.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter1);
            }
        }

        // set up UI
        setupSeekBar();
    }

    /**
     * Saves the cache, then unbinds both services and clears their flags so the next onStart binds
     * again. It unregisters all three receivers and forgets the cached status and seek bar views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.saveCache(this, audioCache);

        if (this.serviceBound) {
            unbindService(this.playConnection);
            this.serviceBound = false;
            this.playerBindPending = false;
            this.audioService = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.audioCache = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A main color of -1 means no swatch color, leaving the backgrounds as they were. quickColor
     * goes to applyColors, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int mainColorFound, final int quickColor) {
        if (mainColorFound != -1) {
            this.toolbarColor = mainColorFound;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(quickColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
