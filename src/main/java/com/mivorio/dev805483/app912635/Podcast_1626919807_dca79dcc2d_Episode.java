/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete and share it. onStart loads the playlist and picks a track index, showTrack fills
 * the views, and the activity binds to AudioService and AudioCacheService. The two
 * ServiceConnection callbacks reconcile the playlist with the one the audio service holds. Three
 * local broadcast receivers turn service events into status text, seek bar and menu updates. Every
 * helper checks playlist, audioService and audioCacheService for null, because all three change
 * over the lifecycle and onStop clears both service references.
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

public class Podcast_1626919807_dca79dcc2d_Episode
  extends MivorioActivity
{
  /**
   * Static, so it is shared by every instance. It gates the download, cancel and delete options
   * items in onPrepareOptionsMenu, and the two download entries of the context menu.
   */
  private static boolean downloadsEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set when a bind to the audio service is issued and cleared in onStop. Together with
   * audioServiceBound it stops onStart and startAndBind from binding a second time while the first
   * connection callback is still pending.
   */
  private boolean audioBindRequested;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  /**
   * Set in the cache connection callback even when the binder yields no service, so it tracks the
   * binding rather than a usable reference.
   */
  private boolean cacheBound;
  /**
   * Same role for the cache service as audioBindRequested has for the audio service.
   */
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Flips on each blink tick and chooses whether the current time text is shown or hidden next.
   */
  private boolean blinkOn;
  /**
   * Keeps the last swatch colour that onToolbarSwatchReady applied to the controls and header
   * backgrounds.
   */
  private int toolbarColor;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Episodes this screen browses; trackIndex points into it. It stays null until the playlist
   * manager has one loaded, and it may be swapped for the audio service's own instance when both
   * describe the same playlist.
   */
  private Playlist playlist;
  /**
   * The four options items are captured in onCreateOptionsMenu and stay null until the menu
   * exists, so every visibility update checks them first.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * The view fields below are looked up lazily with findViewById and then cached. onStop resets
   * statusView and seekBar, so they are looked up again after a restart.
   */
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView statusView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * True only after a connection that produced a non-null service, and false again after onStop or
   * a disconnect.
   */
  private boolean audioServiceBound;
  /**
   * -1 means not resolved yet; onCreate fills it from AppUtils, and showTrack uses it in the
   * analytics label.
   */
  int sourceId = -1;
  /**
   * -1 means no episode is shown. showTrack assigns it only when the playlist has an item at the
   * index, and onSaveInstanceState keeps it under "Track".
   */
  private int trackIndex = -1;
  private boolean shareEnabled = true;
  /**
   * onStart replaces the default with the user's preference. The play button and context item 15
   * pass it to playTrack, while item 14 always forces STREAM.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created with the activity, so it posts to that thread; the DELETED handler uses it to restore
   * the status text later.
   */
  private final Handler handler = new Handler();
  /**
   * Used for icons and texts until applyColors finds a theme or swatch colour.
   */
  private int textColor = -536870913;
  /**
   * One instance of each listener exists. updatePlayPauseButtons swaps which one the buttons area
   * uses, so tapping that area toggles between play and pause.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service. If it yields null the callback returns
      // early, the activity stays unbound, and every later use treats the service as absent.
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      Podcast_1626919807_dca79dcc2d_Episode.this.audioService = ((AudioService)serviceBinder.service.get());
      if (Podcast_1626919807_dca79dcc2d_Episode.this.audioService == null) {
        return;
      }
      Podcast_1626919807_dca79dcc2d_Episode.this.audioServiceBound = true;
      // The seek bar is brought in line with the service first; with a matching playlist and track
      // it shows the live position and duration, otherwise the position stored in the cache.
      Podcast_1626919807_dca79dcc2d_Episode.this.setupSeekBar();
      // With a playlist of its own, the activity reconciles it with the service's. An empty
      // service list receives this playlist. An equal playlist replaces the local instance, so
      // current index and state come from the service. A different playlist that is preparing,
      // playing or paused is left alone, and any other state hands over this playlist.
      if (Podcast_1626919807_dca79dcc2d_Episode.this.playlist != null) {
        Playlist serviceList = Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getPlaylist();
        if ((serviceList == null) || (serviceList.size() == 0)) {
          Podcast_1626919807_dca79dcc2d_Episode.this.audioService.setPlaylist(Podcast_1626919807_dca79dcc2d_Episode.this.playlist);
          // The service is tagged with player type 2. The no-playlist branch below and
          // AudioServiceReceiver check for that same value before they accept the service's
          // playlist or state.
          Podcast_1626919807_dca79dcc2d_Episode.this.audioService.playerType = 2;
        } else if (Podcast_1626919807_dca79dcc2d_Episode.this.playlist.isSamePlaylist(serviceList)) {
          Podcast_1626919807_dca79dcc2d_Episode.this.playlist = serviceList;
        }
        else if ((serviceList.state != AudioService.PlaybackState.Preparing) && (serviceList.state != AudioService.PlaybackState.Playing) && (serviceList.state != AudioService.PlaybackState.Paused))
        {
          // the service is idle, so hand it this activity's playlist
          Podcast_1626919807_dca79dcc2d_Episode.this.audioService.setPlaylist(Podcast_1626919807_dca79dcc2d_Episode.this.playlist);
          Podcast_1626919807_dca79dcc2d_Episode.this.audioService.playerType = 2;
        }
        
        // Rebuilds the options menu so onPrepareOptionsMenu can recompute the go-to-current item
        // against the reconciled playlist.
        Podcast_1626919807_dca79dcc2d_Episode.this.supportInvalidateOptionsMenu();
        
        // Reopening the screen on a paused track restarts the blink. This happens only when the
        // playlist's current item is this track and matches the service's current item.
        if ((Podcast_1626919807_dca79dcc2d_Episode.this.audioService != null) && (Podcast_1626919807_dca79dcc2d_Episode.this.playlist.getCurrentIndex() == Podcast_1626919807_dca79dcc2d_Episode.this.trackIndex) && (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.state == AudioService.PlaybackState.Paused)) {
          AudioItem currentItem = Podcast_1626919807_dca79dcc2d_Episode.this.playlist.getCurrentItem();
          if ((currentItem != null) && (currentItem.isSameItem(Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getCurrentItem())))
            Podcast_1626919807_dca79dcc2d_Episode.this.startBlink();
        }
        // Returning here keeps the adoption branch below for the case where no local playlist
        // exists.
        return;
      }
      // Without a playlist of its own, the activity adopts the service's playlist. That playlist
      // must be non-empty and tagged with player type 2, and it must have been started from a
      // screen whose class name equals activityClassName or contains activityClassPart. The
      // service's current index is then shown.
      Playlist serviceList = Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getPlaylist();
      if ((serviceList != null) && (serviceList.size() > 0) && 
        (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getPlayerType() == 2)) {
        String clsName = Podcast_1626919807_dca79dcc2d_Episode.this.getClass().getName();
        if ((clsName.equals(serviceList.activityClassName)) || (clsName.contains(serviceList.activityClassPart))) {
          Podcast_1626919807_dca79dcc2d_Episode.this.playlist = serviceList;
          Podcast_1626919807_dca79dcc2d_Episode.this.showTrack(Podcast_1626919807_dca79dcc2d_Episode.this.playlist.getCurrentIndex());
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the references are cleared; the helpers treat a null service as not connected.
      Podcast_1626919807_dca79dcc2d_Episode.this.audioServiceBound = false;
      Podcast_1626919807_dca79dcc2d_Episode.this.audioService = null;
    } };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      // The cached reference can be null, so later code checks audioCacheService rather than
      // cacheBound.
      Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService = ((AudioCacheService)serviceBinder.service.get());
      Podcast_1626919807_dca79dcc2d_Episode.this.cacheBound = true;
      if (Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService != null) {
        // Selects the shared cache file, then merges this podcast's own file into it. onStart
        // repeats the same pair when the service is already bound, and the LOADED branch of the
        // cache receiver recognises both names.
        Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService.selectFile("audio_cache.dat");
        Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService.loadAndMerge("Podcast_1626919807_dca79dcc2d_cache.dat");
        if (Podcast_1626919807_dca79dcc2d_Episode.this.playlist != null) {
          AudioItem item = Podcast_1626919807_dca79dcc2d_Episode.this.playlist.getItem(Podcast_1626919807_dca79dcc2d_Episode.this.trackIndex);
          if (item != null) {
            // Refreshes the status text for the shown episode from the cache.
            Podcast_1626919807_dca79dcc2d_Episode.this.refreshCacheState(item.uri);
            boolean restored = false;
            // When the audio service is already on this playlist and track, setupSeekBar has put
            // the live position on the bar, and the stored one must not overwrite it. Otherwise
            // the stored position is restored.
            if (Podcast_1626919807_dca79dcc2d_Episode.this.audioService != null) {
              Playlist serviceList = Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getPlaylist();
              if ((Podcast_1626919807_dca79dcc2d_Episode.this.playlist.isSamePlaylist(serviceList)) && (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.trackIndex == Podcast_1626919807_dca79dcc2d_Episode.this.trackIndex)) {
                restored = true;
              }
            }
            if (!restored) {
              Podcast_1626919807_dca79dcc2d_Episode.this.restoreDownloadProgress(item.uri);
            }
          }
          // The cache state is known now, so the download, cancel and delete items can be shown or
          // hidden.
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Podcast_1626919807_dca79dcc2d_Episode.this.cacheBound = false;
      Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService = null;
    } };
  
  // toggles the current time text on and off while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until the time view has been looked up. Each tick applies the current blinkOn
      // value and then inverts it, so the text alternates between visible and invisible.
      if (Podcast_1626919807_dca79dcc2d_Episode.this.currentTimeView != null) {
        Podcast_1626919807_dca79dcc2d_Episode.this.currentTimeView.setVisibility(Podcast_1626919807_dca79dcc2d_Episode.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
        Podcast_1626919807_dca79dcc2d_Episode.this.blinkOn = !Podcast_1626919807_dca79dcc2d_Episode.this.blinkOn;
      }
    }
  });
  
  /**
   * Keeps the seek bar and time text in step with the service. It moves them only when the service
   * holds the same playlist on the shown track, and reposts itself every 1000 ms only while
   * playing. A pause therefore ends the loop, and setupSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if ((Podcast_1626919807_dca79dcc2d_Episode.this.seekBar != null) && (Podcast_1626919807_dca79dcc2d_Episode.this.audioService != null) && ((Podcast_1626919807_dca79dcc2d_Episode.this.audioService.isPlaying()) || (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.isPaused()))) {
        boolean samePlaylist = (Podcast_1626919807_dca79dcc2d_Episode.this.playlist != null) && (Podcast_1626919807_dca79dcc2d_Episode.this.playlist.isSamePlaylist(Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getPlaylist()));
        if ((samePlaylist) && (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.trackIndex == Podcast_1626919807_dca79dcc2d_Episode.this.trackIndex)) {
          int position = Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getPosition();
          // A position of zero or less is shown as the start, "0:00".
          if (position > 0) {
            Podcast_1626919807_dca79dcc2d_Episode.this.seekBar.setProgress(position);
            Podcast_1626919807_dca79dcc2d_Episode.this.setCurrentTime(TimeFormatter.formatPosition(position));
          } else {
            Podcast_1626919807_dca79dcc2d_Episode.this.seekBar.setProgress(0);
            Podcast_1626919807_dca79dcc2d_Episode.this.setCurrentTime("0:00");
          }
        }
        if (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.isPlaying()) {
          Podcast_1626919807_dca79dcc2d_Episode.this.seekBar.postDelayed(Podcast_1626919807_dca79dcc2d_Episode.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Callers check the return value and then read this.seekBar directly, which this call has
   * filled.
   */
  private SeekBar getSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    return this.seekBar;
  }
  

  /**
   * The cache's status wins unless it is NONE, and a missing cache service counts as NONE. For
   * example, DOWNLOADED with default PLAYING gives DOWNLOADED, and NONE with default PLAYING gives
   * PLAYING.
   */
  private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
  {
    CacheItem.CacheState state = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    return state != CacheItem.CacheState.NONE ? state : defaultState;
  }
  
  /**
   * -1 means "take the colour from the toolbar theme". If that attribute does not resolve,
   * textColor keeps its previous value. The colour then tints the play and pause icons with SRC_IN
   * and sets the text colour of five labels, skipping any view the layout lacks.
   */
  private void applyColors(int titleColor)
  {
    if (titleColor == -1) {
      int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
        titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, attr));
        this.textColor = titleColor;
      }
    } else {
      this.textColor = titleColor;
    }
    
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.textColor);
    }
    TextView status = (TextView)findViewById(R.id.status_text);
    if (status != null) {
      status.setTextColor(this.textColor);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.textColor);
    }
    TextView track = (TextView)findViewById(R.id.track_text);
    if (track != null) {
      track.setTextColor(this.textColor);
    }
    TextView date = (TextView)findViewById(R.id.date_text);
    if (date != null) {
      date.setTextColor(this.textColor);
    }
  }
  

  /**
   * startService runs every time, so the service keeps running on its own after the activity
   * unbinds. Binding happens only once; when already bound, no connection callback will follow, so
   * the seek bar is set up here instead.
   */
  private void startAndBind(Intent intent)
  {
    startService(intent);
    if (!this.audioServiceBound) {
      this.audioBindRequested = true;
      bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
    } else {
      setupSeekBar();
    }
  }
  

  /**
   * Skips ids already in the menu, so a repeated call cannot add duplicate entries.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleResId)
  {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, titleResId);
    }
  }
  
  /**
   * STOPPED and READY clear the status text; every other state shows its label.
   */
  private void showCacheState(CacheItem.CacheState itemState) {
    if (this.statusView == null) {
      this.statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (this.statusView != null) {
      if ((itemState == CacheItem.CacheState.STOPPED) || (itemState == CacheItem.CacheState.READY)) {
        this.statusView.setText("");
      } else
        this.statusView.setText(itemState.getLabel(this));
    }
  }
  
  /**
   * The bar shows only while progress is below max. For example, 512 of 1024 shows it, and 1024 of
   * 1024 hides it.
   */
  private void showDownloadProgress(int progress, int max) {
    if (this.downloadProgress == null) {
      this.downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (this.downloadProgress != null) {
      this.downloadProgress.setMax(max);
      this.downloadProgress.setProgress(progress);
      this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    }
  }
  
  /**
   * Maps a playback state from the service onto the buttons, the blink, the seek bar and the
   * status text. Playing and Stopped show the cache state when the cache has one, and Paused
   * always shows PAUSED. Preparing shows "buffering" only for a downloadable episode with no
   * cached file. Any other state returns without touching the status.
   */
  private void updatePlaybackState(AudioService.PlaybackState playbackState) {
    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
    CacheItem.CacheState mappedState;
    if (playbackState == AudioService.PlaybackState.Playing) {
      setupSeekBar();
      stopBlink();
      String uri = getCurrentUri();
      mappedState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
    } else if (playbackState == AudioService.PlaybackState.Paused) {
      startBlink();
      mappedState = CacheItem.CacheState.PAUSED;
    } else if (playbackState == AudioService.PlaybackState.Stopped) {
      resetSeekBar();
      stopBlink();
      String uri = getCurrentUri();
      mappedState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
    } else {
      if (playbackState == AudioService.PlaybackState.Preparing) {
        stopBlink();
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(this.trackIndex);
          if ((audioItem != null) && (audioItem.isDownloadable()) && ((this.audioCacheService == null) || (!this.audioCacheService.hasCachedFile(audioItem.uri)))) {
            setStatusText(getString(R.string.buffering));
          }
        }
      }
      return;
    }
    showCacheState(mappedState);
  }
  
  /**
   * With the audio service on this track, its position is stored together with the state.
   * Otherwise the position is -1 and only the state is written.
   */
  private void updateCacheMapForItem(String uri, CacheItem.CacheState itemState) {
    // Writes nothing unless uri, cache service and playlist are all present.
    if ((uri != null) && (this.audioCacheService != null) && (this.playlist != null)) {
      int position;
      if (isPlayingThisTrack()) {
        position = this.audioService.getPosition();
      } else {
        position = -1;
      }
      // -1 comes only from the not-this-track path above, and it selects the status-only update.
      if (position != -1) {
        this.audioCacheService.setProgressAndStatus(uri, position, itemState);
        return;
      }
      this.audioCacheService.setStatus(uri, itemState);
    }
  }
  
  /**
   * Plays the shown episode with the preferred player type and then logs a play event for this
   * podcast.
   */
  final class PlayClickListener implements View.OnClickListener {
    private PlayClickListener() {}
    
    @Override
    public final void onClick(View v) { Podcast_1626919807_dca79dcc2d_Episode.this.playTrack(Podcast_1626919807_dca79dcc2d_Episode.this.playerType);
      Podcast_1626919807_dca79dcc2d_Episode.this.getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919807_dca79dcc2d");
    }
  }
  
  /**
   * The pause button and the buttons area, while playing, route here.
   */
  final class PauseClickListener implements View.OnClickListener {
    private PauseClickListener() {}
    
    @Override
    public final void onClick(View v) {
      Podcast_1626919807_dca79dcc2d_Episode.this.pausePlayback();
    }
  }
  
  /**
   * Branch order matters. A downloaded or pending item or a live stream plays at once, and
   * external or non-downloadable items do nothing. Everything else needs the cache service: a
   * cached file plays locally, STREAM mode streams, and otherwise an idle item is downloaded with
   * autoplay.
   */
  private void playTrack(PlayerType pType) {
    // Returns at once for a missing playlist or an index the playlist rejects.
    if ((this.playlist == null) || (!this.playlist.isValidIndex(this.trackIndex))) {
      return;
    }
    // The service receives this playlist with autoplay before any PLAY intent is sent, so the
    // intent's track index refers to this list.
    if (this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setAutoPlay(true);
    }
    AudioItem item = this.playlist.getItem(this.trackIndex);
    if (item == null) { return;
    }
    
    // Each PLAY intent carries the track index, player type 2 and SEEK_TO taken from the seek bar.
    // The same position is stored in the cache, so it survives if playback does not start. For
    // example, a bar at 45000 sends SEEK_TO 45000.
    if ((item.isDownloaded()) || (item.isPending()) || (item.isLiveStream())) {
      Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      
      int progress = getSeekProgress();
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
      if (this.audioCacheService != null) {
        this.audioCacheService.setProgress2(item.uri, progress);
      }
      showCacheState(CacheItem.CacheState.PLAYING);
      startAndBind(audioIntent);
      return;
    }
    // External episodes, and episodes that cannot be downloaded, end here without any feedback.
    if ((item.isExternal()) || (!item.isDownloadable())) {
      return;
    }
    // The remaining branches all consult the cache, so a missing cache service ends the request
    // with a message.
    if (this.audioCacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }

    // A cached file normally shows PLAYING. It shows STREAMING instead when the service is already
    // streaming this same uri.
    if (this.audioCacheService.hasCachedFile(item.uri)) {
      Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      int progress = getSeekProgress();
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
      this.audioCacheService.setProgress2(item.uri, progress);
      
      CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
      if ((this.audioService != null) && (isCurrentUri(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming()))
        state = CacheItem.CacheState.STREAMING;
      showCacheState(state);
      startAndBind(audioIntent);
      return;
    }
    // The reverse of the cached branch: it shows STREAMING unless the service is already playing
    // this uri from a local file.
    if (pType == PlayerType.STREAM) {
      Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      
      int progress = getSeekProgress();
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
      this.audioCacheService.setProgress2(item.uri, progress);
      
      CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
      if ((this.audioService != null) && (isCurrentUri(this.audioService.getCurrentItem().uri)) && (this.audioService.isPlayingLocal()))
        state = CacheItem.CacheState.PLAYING;
      showCacheState(state);
      startAndBind(audioIntent);
      return;
    }
    // An idle episode is downloaded with the seek position stored first. The episode is not idle
    // when queued, downloading, downloaded or playing, and then nothing happens. An empty uri also
    // ends the call silently.
    if (isIdleInCache(item.uri)) {
      // download first, then play from the cache
      String uri = item.uri;
      if ((uri != null) && (uri.length() > 0)) {
        if (NetworkState.isStorageAvailable()) {
          this.audioCacheService.setProgress2(item.uri, getSeekProgress());
          // The second argument matches the AUTOPLAY extra used elsewhere: true here, false for a
          // plain download.
          if (!this.audioCacheService.download(uri, true)) {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
          }
          return;
        }
        // Reached only when storage is unavailable; nothing is queued.
        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
      }
    }
  }
  
  /**
   * Pauses only when the service holds the same playlist on the shown track. The cache records
   * PAUSED before the PAUSE intent goes out.
   */
  private void pausePlayback() {
    if ((this.audioService == null) || (this.playlist == null)) {
      return;
    }
    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    if ((samePlaylist) && (this.audioService.trackIndex == this.trackIndex)) {
      if (this.audioCacheService != null) {
        this.audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
      }
      Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(audioIntent);
    }
  }
  
  /**
   * With no seek bar in the layout, every play request starts at position 0.
   */
  private int getSeekProgress() {
    if (getSeekBar() != null) {
      return this.seekBar.getProgress();
    }
    return 0;
  }
  
  /**
   * True whenever the service holds the same playlist, whatever its track or playback state. Stop
   * and rewind depend on exactly this.
   */
  private boolean isPlaylistPlaying() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  

  /**
   * Only DOWNLOADING counts here; isQueuedOrDownloading also accepts QUEUED.
   */
  private boolean isDownloading(String uri)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    
    CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
    return state == CacheItem.CacheState.DOWNLOADING;
  }
  

  /**
   * Compares the playlist's current index with the shown one; the service is not consulted.
   */
  private boolean isCurrentTrack()
  {
    return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
  }
  

  private boolean isQueuedOrDownloading(String uri)
  {
    if (this.audioCacheService == null) {
      return false;
    }
    
    CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
    return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
  }
  

  /**
   * The strict check: the service must hold the same playlist and be on the shown index.
   */
  private boolean isPlayingThisTrack()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.trackIndex == this.trackIndex);
  }
  

  /**
   * A null or empty uri never matches. getCurrentUri returns an empty string when no episode is
   * shown, so without this check an empty extra would match that case.
   */
  private boolean isCurrentUri(String uri)
  {
    return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()));
  }
  

  /**
   * Returns NONE when the cache service is not bound.
   */
  private CacheItem.CacheState getCacheState(String uri)
  {
    return this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
  }
  
  /**
   * Receives local broadcasts from the audio service while the activity is started. It handles
   * state changes, position updates, track switches and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver { public AudioServiceReceiver() {}
    @Override
    public void onReceive(Context context, Intent intent) { String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
        int pType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
        // A state change is applied only for player type 2 when the shown track is the playlist's
        // current one and the broadcast item is that same item. Any other change puts the controls
        // back to "not playing". valueOf throws if the STATE extra is missing or names no
        // PlaybackState.
        if ((pType == 2) && (Podcast_1626919807_dca79dcc2d_Episode.this.playlist != null) && (currentItem != null) && (Podcast_1626919807_dca79dcc2d_Episode.this.playlist.getCurrentIndex() == Podcast_1626919807_dca79dcc2d_Episode.this.trackIndex) && (currentItem.isSameItem(Podcast_1626919807_dca79dcc2d_Episode.this.playlist.getCurrentItem())))
        {
          Podcast_1626919807_dca79dcc2d_Episode.this.updatePlaybackState(AudioService.PlaybackState.valueOf(state));
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            // Playback has started, so the go-to-current item may need to change.
            Podcast_1626919807_dca79dcc2d_Episode.this.updateGotoItem();
          }
        } else {
          Podcast_1626919807_dca79dcc2d_Episode.this.resetSeekBar();
          Podcast_1626919807_dca79dcc2d_Episode.this.updatePlayPauseButtons(false);
          Podcast_1626919807_dca79dcc2d_Episode.this.stopBlink();
        }
      } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions for other episodes are ignored. A match moves the bar and time text and stores
        // the position in the cache.
        String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
        if (Podcast_1626919807_dca79dcc2d_Episode.this.isCurrentUri(filename)) {
          int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
          if (Podcast_1626919807_dca79dcc2d_Episode.this.getSeekBar() != null) {
            Podcast_1626919807_dca79dcc2d_Episode.this.seekBar.setProgress(position);
            Podcast_1626919807_dca79dcc2d_Episode.this.setCurrentTime(TimeFormatter.formatPosition(position));
          }
          if (Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService != null) {
            Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService.setProgress2(filename, position);
          }
        }
      } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the service to a new track unless that track is already shown.
        int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
        
        if (index != Podcast_1626919807_dca79dcc2d_Episode.this.trackIndex) {
          Podcast_1626919807_dca79dcc2d_Episode.this.showTrack(index);
        }
      } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
        // An error shows only while the service is bound.
        if (Podcast_1626919807_dca79dcc2d_Episode.this.audioService != null) {
          Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.ERROR);
        }
      }
    }
  }
  
  /**
   * Idle means any state except queued, downloading, downloaded and playing, so NONE, STOPPED,
   * PAUSED, CANCELLED and ERROR all count. Without a cache service the answer is false, which
   * blocks downloads.
   */
  private boolean isIdleInCache(String uri) {
    if (this.audioCacheService == null) {
      return false;
    }
    
    CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
    if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) || (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING)) {
      return false;
    }
    return true;
  }
  

  /**
   * Reports raw file download progress, cancellation and errors. Only events whose FROM_URI
   * matches the shown episode are used.
   */
  public class FileDownloaderReceiver
    extends BroadcastReceiver
  {
    public FileDownloaderReceiver() {}
    

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          long bytesRead = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
          // With a known total, both the text and the progress bar show the amount. With a total
          // of 0, only the text shows what has been read so far, and the bar keeps its last state.
          if (totalBytes > 0L) {
            String progress = TimeFormatter.formatProgressWithTotal(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
            
            Podcast_1626919807_dca79dcc2d_Episode.this.setStatusText(progress);
            Podcast_1626919807_dca79dcc2d_Episode.this.showDownloadProgress(TimeFormatter.toKb(bytesRead), TimeFormatter.toKb(totalBytes));
          }
          else {
            String progress = TimeFormatter.formatProgressAmount(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
            
            Podcast_1626919807_dca79dcc2d_Episode.this.setStatusText(progress);
          }
          // The first progress event moves the episode into downloading, so the cancel item may
          // need to show.
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.CANCELLED);
          Podcast_1626919807_dca79dcc2d_Episode.this.hideDownloadProgress();
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          // A non-empty message from the downloader is shown inside the error text; otherwise the
          // generic ERROR label is used.
          String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Podcast_1626919807_dca79dcc2d_Episode.this.setStatusText(context.getString(R.string.error_message, new Object[] { errorMessage }));
          }
          else {
            Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.ERROR);
          }
          Podcast_1626919807_dca79dcc2d_Episode.this.hideDownloadProgress();
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      }
    }
  }
  


  /**
   * Receives cache service events for the shown episode: download finished or already present,
   * deleted, cancelled, error and status changes.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
        if ((filename != null) && (
          (filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1626919807_dca79dcc2d_cache.dat")))) {
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      } else if (("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
        // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The bar is hidden, the menu is
        // refreshed, the status shows DOWNLOADED, and the cache map stores that state, with the
        // playback position when this track is playing.
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          Podcast_1626919807_dca79dcc2d_Episode.this.hideDownloadProgress();
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
          Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.DOWNLOADED);
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMapForItem(fromUri, CacheItem.CacheState.DOWNLOADED);
        }
      }
      else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
        // Shows the deleted status right away. After 4500 ms a posted task puts back the normal
        // status, and a toast confirms the deletion.
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          Podcast_1626919807_dca79dcc2d_Episode.this.setStatusText(context.getString(R.string.status_deleted));
          if (Podcast_1626919807_dca79dcc2d_Episode.this.handler != null) {
            // show the "deleted" status for a while, then restore the normal status text
            Podcast_1626919807_dca79dcc2d_Episode.this.handler.postDelayed(new Runnable() {
              @Override
              public final void run() {
                // The task reads the fields when it runs, not when it was posted. Playback state
                // wins first, then the cache status. After onStop both services are null, so only
                // the menu is refreshed.
                if (Podcast_1626919807_dca79dcc2d_Episode.this.audioService != null) {
                  if (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.isPlaying()) {
                    Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.PLAYING);
                  } else if (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.isPaused()) {
                    Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.PAUSED);
                  }
                  else if (Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService != null) {
                    CacheItem.CacheState itemState = Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService.getStatus(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri());
                    Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(itemState);
                  }
                  
                }
                else if (Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService != null) {
                  CacheItem.CacheState itemState = Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService.getStatus(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri());
                  Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(itemState);
                }
                Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
              }
            }, 4500L);
          }
          
          Toast.makeText(Podcast_1626919807_dca79dcc2d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
        
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.CANCELLED);
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
          if ((message != null) && (message.length() > 0)) {
            Podcast_1626919807_dca79dcc2d_Episode.this.setStatusText(context.getString(R.string.error_message, new Object[] { message }));
          }
          else {
            Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(CacheItem.CacheState.ERROR);
          }
          Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This event carries the uri in the FILE extra, not FROM_URI. valueOf throws if STATUS
        // names no CacheState.
        String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
        if ((uri != null) && (uri.length() > 0) && (uri.equals(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri()))) {
          String statusValue = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
          if (statusValue != null) {
            CacheItem.CacheState itemState = CacheItem.CacheState.valueOf(statusValue);
            Podcast_1626919807_dca79dcc2d_Episode.this.showCacheState(itemState);
            Podcast_1626919807_dca79dcc2d_Episode.this.updateCacheMenuItems();
          }
        }
      }
    }
  }
  
  /**
   * Ignores an index for which the playlist has no item and leaves the previous episode on screen.
   * Otherwise it sets trackIndex first, because every helper called below reads it.
   */
  private void showTrack(int index)
  {
    if (this.playlist == null) { return;
    }
    AudioItem audioItem = this.playlist.getItem(index);
    if (audioItem == null) return;
    this.trackIndex = index;
    
    String title = audioItem.title;
    String description = audioItem.description;
    String dateString = "";
    // episodes carry no artist, so the artist section stays hidden
    String artist = "";
    // A date that parses is shown relative to now with a minimum resolution of 60000 ms. A date
    // that does not parse is shown as the raw string, and an empty date hides the date view.
    if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
      Date date = DateParser.parse(audioItem.date);
      Date now = new Date();
      if (date != null) {
        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
      }
      else {
        dateString = audioItem.date;
      }
    }
    
    TextView textView = (TextView)findViewById(R.id.title_text);
    if (textView != null) {
      textView.setText(title);
    }
    TextView trackView = (TextView)findViewById(R.id.track_text);
    // Shows the position one-based, so index 2 in a playlist of 10 reads as "3 of 10".
    if ((this.trackIndex != -1) && (this.playlist != null)) {
      String trackInfo = getString(R.string.x_of_y, new Object[] { Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()) });
      if (trackView != null) {
        trackView.setText(trackInfo);
        trackView.setVisibility(View.VISIBLE);
      }
    } else if (trackView != null) {
      trackView.setVisibility(View.GONE);
    }

    TextView dateView = (TextView)findViewById(R.id.date_text);
    if ((dateString != null) && (dateString.length() > 0)) {
      if (dateView != null) {
        dateView.setText(dateString);
        dateView.setVisibility(View.VISIBLE);
      }
    } else if (dateView != null) {
      dateView.setVisibility(View.GONE);
    }

    TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
    if (descriptionTextView != null) {
      // A null description shows a placeholder; an empty one is shown as is.
      descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
    }

    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistView = (TextView)findViewById(R.id.artist_text);
    
    if (artist.length() > 0) {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistView != null) {
        artistView.setText(artist);
        artistView.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null) {
        artistLine.setVisibility(View.GONE);
      }
      if (artistView != null) {
        artistView.setVisibility(View.GONE);
      }
    }
    

    // Refreshes the status from the cache and hides the download bar unless this episode is
    // downloading. The stored seek position is then restored.
    refreshCacheState(audioItem.uri);
    CacheItem.CacheState state = getCacheState(audioItem.uri);
    if (state != CacheItem.CacheState.DOWNLOADING) {
      hideDownloadProgress();
    }
    restoreDownloadProgress(audioItem.uri);
    
    // The bar's max is the item duration times 1000, so 90 gives 90000. With no duration, total
    // time and max keep their values from the previous episode.
    if (audioItem.duration > 0) {
      setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
      
      if (getSeekBar() != null) {
        this.seekBar.setMax(audioItem.duration * 1000);
      }
    }
    
    // syncPlaybackState runs last, so a live playback state from the service overrides the cache
    // status written above.
    updateGotoItem();
    updateCacheMenuItems();
    syncPlaybackState();
    
    getActivityTitleForAnalytics();
    // The label names the source resolved in onCreate, and the event records the episode title.
    String aLabel = "Podcast (" + AppUtils.getSourceName(this, this.sourceId) + ")";
    Analytics.logEvent(aLabel, "Show Track", title);
  }
  

  /**
   * The menu is rebuilt only when visibility actually changes. The item shows when the service
   * holds this playlist and a different track than the shown one is current.
   */
  private void updateGotoItem()
  {
    if (this.gotoCurrentTrackItem != null) {
      boolean showItem = this.gotoCurrentTrackItem.isVisible();
      boolean enableItem = (this.audioService != null) && (this.trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack());
      if (showItem != enableItem) {
        this.gotoCurrentTrackItem.setVisible(enableItem);
        
        supportInvalidateOptionsMenu();
      }
    }
  }
  


  /**
   * canCache means downloadable and not yet cached. Download shows for an idle episode, cancel
   * while downloading, and delete once a file is cached. Without a cache service or playlist all
   * three are hidden. Only a real change rebuilds the menu, and the rebuild runs
   * onPrepareOptionsMenu, which recomputes the items and also offers cancel for QUEUED.
   */
  private void updateCacheMenuItems()
  {
    boolean refresh = false;
    if ((this.audioCacheService != null) && (this.playlist != null)) {
      String uri = getCurrentUri();
      
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean canCache = (item != null) && (item.isDownloadable()) && (!this.audioCacheService.hasCachedFile(uri));
      if (this.downloadItem != null) {
        boolean visible = this.downloadItem.isVisible();
        boolean showItem = (canCache) && (isIdleInCache(uri));
        if (visible != showItem) {
          this.downloadItem.setVisible(showItem);
          refresh = true;
        }
      }
      if (this.cancelDownloadItem != null) {
        boolean visible = this.cancelDownloadItem.isVisible();
        boolean showItem = (canCache) && (isDownloading(uri));
        if (visible != showItem) {
          this.cancelDownloadItem.setVisible(showItem);
          refresh = true;
        }
      }
      if (this.deleteItem != null) {
        boolean visible = this.deleteItem.isVisible();
        boolean showItem = (item != null) && (item.isDownloadable()) && (this.audioCacheService.hasCachedFile(getCurrentUri()));
        if (visible != showItem) {
          this.deleteItem.setVisible(showItem);
          refresh = true;
        }
      }
    } else {
      if ((this.downloadItem != null) && (this.downloadItem.isVisible())) {
        this.downloadItem.setVisible(false);
        refresh = true;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible())) {
        this.cancelDownloadItem.setVisible(false);
        refresh = true;
      }
      if ((this.deleteItem != null) && (this.deleteItem.isVisible())) {
        this.deleteItem.setVisible(false);
        refresh = true;
      }
    }
    if (refresh) {
      supportInvalidateOptionsMenu();
    }
  }
  
  private void hideDownloadProgress() {
    if (this.downloadProgress == null) {
      this.downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
    }
    if (this.downloadProgress != null) {
      this.downloadProgress.setVisibility(View.GONE);
    }
  }
  
  /**
   * With no cache service the status text is left as it is.
   */
  private void refreshCacheState(String uri) {
    if (this.audioCacheService != null) {
      CacheItem.CacheState cacheState = this.audioCacheService.getStatus(uri);
      
      showCacheState(cacheState);
    }
  }
  

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex. The receivers rely
   * on this so that events do not match in those cases.
   */
  private String getCurrentUri()
  {
    if (this.playlist != null) {
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      if (audioItem != null) {
        return audioItem.uri;
      }
    }
    return "";
  }
  
  /**
   * Puts the position the cache stored for uri back on the seek bar. A value of zero or less
   * resets the bar to the start; no cache service leaves the bar as it is.
   */
  private void restoreDownloadProgress(String uri) {
    // Without a cache service the bar keeps whatever it showed before.
    if (this.audioCacheService != null) {
      int progress = this.audioCacheService.getProgress(uri);
      if (progress > 0) {
        if (getSeekBar() != null) {
          this.seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatPosition(progress));
        }
      } else if (getSeekBar() != null) {
        this.seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
    }
  }
  

  private void setStatusText(String status)
  {
    if (this.statusView == null) {
      this.statusView = ((TextView)findViewById(R.id.status_text));
    }
    if (this.statusView != null) {
      this.statusView.setText(status);
    }
  }
  
  private void setTotalTime(String time) {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }
  }
  
  private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }
  }
  

  /**
   * Besides switching which button is visible, this swaps the click listener of the whole buttons
   * area. While playing, a tap pauses; otherwise, a tap plays.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.buttonsView == null) {
      this.buttonsView = findViewById(R.id.buttons);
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
   * Always sets the time text to "0:00", even when the layout has no seek bar.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  

  /**
   * Uses the same mapping as updatePlaybackState but reads the state from the service. When the
   * service is on another playlist or track, the buttons show play and the blink stops, with the
   * status left alone.
   */
  private void syncPlaybackState()
  {
    if (this.audioService == null) {
      return;
    }
    boolean sameTrack = isPlayingThisTrack();
    updatePlayPauseButtons(this.audioService.isPlaying() && sameTrack);
    if (!sameTrack) {
      stopBlink();
      return;
    }
    AudioService.PlaybackState playbackState = this.audioService.getState();
    CacheItem.CacheState resolvedState;
    
    if (playbackState == AudioService.PlaybackState.Playing) {
      setupSeekBar();
      stopBlink();
      String itemUri = getCurrentUri();
      resolvedState = resolveCacheState(itemUri, CacheItem.CacheState.PLAYING);
    } else if (playbackState == AudioService.PlaybackState.Paused) {
      startBlink();
      resolvedState = CacheItem.CacheState.PAUSED;
    } else if (playbackState == AudioService.PlaybackState.Stopped) {
      resetSeekBar();
      stopBlink();
      String itemUri = getCurrentUri();
      resolvedState = resolveCacheState(itemUri, CacheItem.CacheState.STOPPED);
    } else {
      if (playbackState == AudioService.PlaybackState.Preparing) {
        stopBlink();
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(this.trackIndex);
          if ((audioItem != null) && (audioItem.isDownloadable()) && ((this.audioCacheService == null) || (!this.audioCacheService.hasCachedFile(audioItem.uri)))) {
            setStatusText(getString(R.string.buffering));
          }
        }
      }
      return;
    }
    showCacheState(resolvedState);
  }
  

  private void setupSeekBar()
  {
    // Looks the bar up every time, because onStop clears the cached reference.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar == null) || (this.audioService == null)) { return;
    }
    boolean samePlaylist = (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    boolean isCurrentItem = (samePlaylist) && (this.audioService.trackIndex == this.trackIndex);
    // The live branch runs when the service is ready on the shown track. The max becomes the
    // service's duration, position and total come from the service, and a duration of zero or less
    // shows "0:00". While playing, the once-per-second updater is started.
    if ((this.audioService.isReady()) && (isCurrentItem)) {
      this.seekBar.setMax(this.audioService.getDuration());
      
      String position = "0:00";
      int seekPosition = this.audioService.getPosition();
      if (seekPosition > 0) {
        this.seekBar.setProgress(seekPosition);
        position = TimeFormatter.formatPosition(seekPosition);
      } else {
        this.seekBar.setProgress(0);
      }
      setCurrentTime(position);
      String total = "0:00";
      int duration = this.audioService.getDuration();
      if (duration > 0) {
        total = TimeFormatter.formatPosition(duration);
      }
      setTotalTime(total);
      if (this.audioService.isPlaying()) {
        this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
    }
    else {
      // Otherwise the bar shows the position the cache stored for this episode, or 0 when there is
      // none.
      AudioItem item = null;
      if (this.playlist != null) {
        item = this.playlist.getItem(this.trackIndex);
      }
      if ((this.audioCacheService != null) && (item != null)) {
        int progress = this.audioCacheService.getProgress(item.uri);
        String position = "0:00";
        if (progress > 0) {
          this.seekBar.setProgress(progress);
          position = TimeFormatter.formatPosition(progress);
        } else {
          this.seekBar.setProgress(0);
        }
        setCurrentTime(position);
      } else {
        this.seekBar.setProgress(0);
      }
    }
    // Only user drags act. They seek the service only when it is on the shown track, but they
    // always update the time text and store the position in the cache. The next play then starts
    // from that point through getSeekProgress.
    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((fromUser) && (Podcast_1626919807_dca79dcc2d_Episode.this.audioService != null)) {
          boolean samePlaylist = (Podcast_1626919807_dca79dcc2d_Episode.this.playlist != null) && (Podcast_1626919807_dca79dcc2d_Episode.this.playlist.isSamePlaylist(Podcast_1626919807_dca79dcc2d_Episode.this.audioService.getPlaylist()));
          boolean isCurrentTrack = (samePlaylist) && (Podcast_1626919807_dca79dcc2d_Episode.this.audioService.trackIndex == Podcast_1626919807_dca79dcc2d_Episode.this.trackIndex);
          if (isCurrentTrack) {
            Podcast_1626919807_dca79dcc2d_Episode.this.audioService.seekTo(progress);
          }
          Podcast_1626919807_dca79dcc2d_Episode.this.setCurrentTime(TimeFormatter.formatPosition(progress));
          if (Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService != null) {
            Podcast_1626919807_dca79dcc2d_Episode.this.audioCacheService.setProgress2(Podcast_1626919807_dca79dcc2d_Episode.this.getCurrentUri(), progress);
          }
        }
      }
      
      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {}
      
      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {}
    });
    
    // Runs after both branches, so the buttons always match the service on each setup.
    updatePlayPauseButtons((this.audioService.isPlaying()) && (isCurrentItem));
  }
  
  private void startBlink() {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }
  
  /**
   * Does nothing until the time view has been looked up. Otherwise it forces the time view
   * visible, so stopping mid-blink cannot leave it hidden.
   */
  private void stopBlink() {
    if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1626919807_dca79dcc2d_activity_title);
  }
  
  /**
   * Builds the screen: it inflates the controls into the view stub, wires the buttons, resolves
   * the source id and restores the track index. The play button, pause button and buttons area are
   * registered for the context menu, so a long press on any of them opens the audio actions.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1626919807_dca79dcc2d_activity_title);
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      // View.NO_ID keeps whatever id the inflated layout's root already has.
      controlsStub.setInflatedId(View.NO_ID);
      // If the stub yields no view, it is hidden so no empty area remains.
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this.playClickListener);
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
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
    if (this.sourceId == -1) {
      this.sourceId = AppUtils.getSourceId(this, "com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d");
    }
    // Restores the index saved under "Track". The episode is shown here only when a playlist is
    // already present; onStart shows it otherwise.
    if (savedInstanceState != null) {
      this.trackIndex = savedInstanceState.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1)) {
        showTrack(this.trackIndex);
      }
    }
    // Reads TRACK_INDEX from the launching intent and takes the playlist currently loaded by the
    // playlist manager.
    if ((this.playlist != null) && (this.trackIndex == -1)) {
      Intent intent = getIntent();
      if (intent != null) {
        int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast_1626919807_dca79dcc2d_PlaylistManager.getLoadedPlaylist();
        showTrack(intentIndex);
      }
    }
    // Loads the banner into the content ad layout; onDelayedAdLoad repeats this later.
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    setVolumeControlStream(3);
    // -1 asks applyColors to take the text colour from the toolbar theme.
    applyColors(-1);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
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
    // onCreate reads this key back after recreation.
    outState.putInt("Track", this.trackIndex);
  }
  

  @Override
  public void onDestroy()
  {
    // Stops the blink timer before teardown, so no toggles are scheduled for this instance
    // afterwards.
    this.blinkTimer.stop();
    super.onDestroy();
  }
  
  @Override
  protected boolean isDetailActivity() {
    return true;
  }
  
  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }
  

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  

  /**
   * Inflates the options menu and keeps the items whose visibility changes later. With sharing
   * enabled, share is always shown as an action with its icon; otherwise it is removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    
    if (this.shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) { shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The base class's three-argument overload finishes the menu setup.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Jumps to the playlist's current track. With no current index, or no playlist, a message
    // explains why nothing changed.
    case R.id.goto_current_track: {
      int messageId;
      if (this.playlist != null) {
        int currentIndex = this.playlist.getCurrentIndex();
        if (currentIndex != -1) {
          showTrack(currentIndex);
          return true;
        }
        messageId = R.string.no_current_track;
      }
      else
      {
        messageId = R.string.error_no_playlist;
      }
      Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
      return true;
    }
    
    case R.id.download: 
      // When bound, the download is requested directly. Otherwise an intent with AUTOPLAY false
      // starts the cache service, so the action also works before binding completes.
      if (this.audioCacheService != null) {
        this.audioCacheService.download(getCurrentUri(), false);
      } else {
        Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        
        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
        startService(audioIntent);
      }
      return true;
    case R.id.cancel_download: 
      if (this.audioCacheService != null)
        this.audioCacheService.cancelDownload(getCurrentUri());
      return true;
    case R.id.delete: 
      if (this.audioCacheService != null) {
        this.audioCacheService.deleteFile(getCurrentUri());
      } else {
        Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        
        audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
        startService(audioIntent);
      }
      return true;
    
    // Acts when the service holds this playlist. The service seeks to 0 and the stored position of
    // the playlist's current item is reset. The bar moves only when the service is on the shown
    // track.
    case R.id.rewind: 
      if (isPlaylistPlaying()) {
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null)) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if (currentItem != null)
            this.audioCacheService.setProgress2(currentItem.uri, 0);
        }
        if ((getSeekBar() != null) && (isPlayingThisTrack())) {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    
    // Builds "title (details) uri" from the shown item, where the details are artist, album and a
    // parsed date joined by commas. For example, title T with artist Ar and album Al gives "T (Ar,
    // Al) uri". With no playlist, the activity title is shared instead.
    case R.id.share: {
      String message = "";
      String fileName = getTitle().toString();
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
        if (audioItem != null) {
          String title = audioItem.title;
          String artist = audioItem.artist;
          String album = audioItem.album;
          String date = audioItem.date;
          boolean haveArtist = (artist != null) && (artist.length() > 0);
          boolean haveAlbum = (album != null) && (album.length() > 0);
          boolean haveDate = (date != null) && (date.length() > 0);
          if ((haveArtist) || (haveAlbum) || (haveDate)) {
            message = title + " (";
            if (haveArtist) {
              message = message + artist;
              if (haveAlbum) {
                message = message + ", " + album;
              }
              if (haveDate) {
                Date artistDate = DateParser.parse(date);
                if (artistDate != null) {
                  message = message + ", " + DateUtils.formatDateTime(this, artistDate.getTime(), 524304);
                }
              }
            }
            else if (haveAlbum) {
              message = message + album;
              if (haveDate) {
                Date albumDate = DateParser.parse(date);
                if (albumDate != null) {
                  message = message + ", " + DateUtils.formatDateTime(this, albumDate.getTime(), 524304);
                }
              }
            }
            else if (haveDate)
            {
              Date aDate = DateParser.parse(date);
              if (aDate != null) {
                message = message + DateUtils.formatDateTime(this, aDate.getTime(), 524304);
              }
            }
            
            title = message + ")";
          }
          message = title + " ";
          message = message + audioItem.uri;
        }
        fileName = message;
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] { fileName }));
      
      startActivity(shareIntent);
      return true;
    }
    
    case R.id.stop: 
      // Sends STOP only when the service holds this playlist.
      if (isPlaylistPlaying()) {
        Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(audioIntent);
      }
      return true;
    

    case R.id.preferences: {
      Intent intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      return true;
    }
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The go-to-current item shows only when the service holds this playlist and its current index
    // is set and differs from the shown one.
    if (this.gotoCurrentTrackItem != null) {
      if ((this.playlist != null) && (this.audioService != null)) {
        boolean isActivePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int curIndex = this.playlist.getCurrentIndex();
        this.gotoCurrentTrackItem.setVisible((isActivePlaylist) && (curIndex != -1) && (curIndex != this.trackIndex));
      } else {
        this.gotoCurrentTrackItem.setVisible(false);
      }
    }
    // The cache items need downloadsEnabled, a bound cache service and a playlist. Unlike
    // updateCacheMenuItems, cancel is also offered while the download is still queued.
    if ((downloadsEnabled) && (this.audioCacheService != null) && (this.playlist != null)) {
      String uri = getCurrentUri();
      
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean canCache = (item != null) && (item.isDownloadable()) && (!this.audioCacheService.hasCachedFile(uri));
      if (this.downloadItem != null) {
        this.downloadItem.setVisible((canCache) && (isIdleInCache(uri)));
      }
      if (this.cancelDownloadItem != null) {
        this.cancelDownloadItem.setVisible((canCache) && (isQueuedOrDownloading(uri)));
      }
      if (this.deleteItem != null) {
        this.deleteItem.setVisible((item != null) && (item.isDownloadable()) && (this.audioCacheService.hasCachedFile(getCurrentUri())));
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
   * Fills the long-press menu with ids 11 to 19, which onContextItemSelected handles. Without a
   * cache service or playlist only the header title is set.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) { return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    
    if ((this.audioCacheService == null) || (this.playlist == null)) { return;
    }
    
    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
    
    // A downloadable episode without a cached file can be download-and-played or downloaded when
    // idle, and cancelled while queued or downloading. It can be streamed unless it is already
    // streaming, downloading, downloaded, playing or paused. Pause and stop follow the service's
    // playback of this track.
    if ((audioItem != null) && (audioItem.isDownloadable()) && (!this.audioCacheService.hasCachedFile(getCurrentUri())))
    {
      if ((downloadsEnabled) && (isIdleInCache(getCurrentUri())))
      {
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      

      if (isQueuedOrDownloading(getCurrentUri())) {
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }
      

      String uri = getCurrentUri();
      boolean canStream = false;
      if (this.audioCacheService != null) {
        CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
        canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED);
      }
      
      if (canStream) {
        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
      }
      

      if ((isPlayingThisTrack()) && (this.audioService.isPlaying())) {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      

      if ((isPlayingThisTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    } else if (this.audioService == null) {
      if ((!isPlayingThisTrack()) || (!this.audioService.isPlaying())) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
    } else {
      if ((!isPlayingThisTrack()) || (!this.audioService.isPlaying())) {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      if ((isPlayingThisTrack()) && (this.audioService.isPlaying())) {
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      if ((isPlayingThisTrack()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    }
    // Rewind appears only once the bar is past the start.
    if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }
    
    // The cache service is non-null here because of the early return above.
    if (this.audioCacheService.hasCachedFile(getCurrentUri())) {
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }
  
  /**
   * Cases that break instead of returning fall through to the play analytics at the end. These are
   * 11 when an item exists, 14 and 15.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
    case 11: 
      if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
        if (audioItem != null) {
          // A fresh request id gives each download-and-play its own PendingIntent, so a later
          // request does not replace an earlier one.
          int requestId = IdGenerator.nextId();
          PendingIntent playOnCompleteIntent = Podcast_1626919807_dca79dcc2d.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestId);
          
          if (this.audioCacheService != null) {
            // When bound, the cache service takes the play-on-complete intent directly. Otherwise
            // the same request travels as extras with AUTOPLAY true.
            this.audioCacheService.downloadWithOptions(getCurrentUri(), false, true, playOnCompleteIntent);
          }
          else {
            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            
            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playOnCompleteIntent);
            startService(intent);
          }
          break;
        }
      }
      return true;
    case 12: 
      if (this.audioCacheService != null) {
        this.audioCacheService.download(getCurrentUri(), false);
      }
      else
      {
        intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
        startService(intent);
      }
      return true;
    case 13: 
      if (this.audioCacheService != null)
        this.audioCacheService.cancelDownload(getCurrentUri());
      return true;
    case 14: 
      playTrack(PlayerType.STREAM);
      break;
    case 15: 
      playTrack(this.playerType);
      break;
    case 16: 
      // Pause is guarded twice: here and inside pausePlayback.
      if (isPlayingThisTrack()) {
        pausePlayback();
      }
      return true;
    case 17: 
      if (isPlaylistPlaying()) {
        intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
      return true;
    
    case 18: 
      // Matches the rewind options item: the service seeks to 0, the current item's stored
      // progress resets, and the bar moves only for the shown track.
      if (isPlaylistPlaying()) {
        this.audioService.seekTo(0);
        if ((this.audioCacheService != null) && (this.playlist != null)) {
          AudioItem currentItem = this.playlist.getCurrentItem();
          if (currentItem != null)
            this.audioCacheService.setProgress2(currentItem.uri, 0);
        }
        if ((getSeekBar() != null) && (isPlayingThisTrack())) {
          this.seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    
    case 19: 
      if (this.audioCacheService != null) {
        this.audioCacheService.deleteFile(getCurrentUri());
      }
      else {
        intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
        startService(intent);
      }
      return true;
    default: 
      return super.onContextItemSelected(item);
    }
    
    // reached after a play, stream or download-and-play request
    getActivityTitleForAnalytics();
    Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919807_dca79dcc2d");
    return true;
  }
  
  /**
   * A swatch of -1 leaves the backgrounds as they are. Otherwise the swatch colours the controls
   * and header. The text colour always goes through applyColors, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int primaryTextColor) {
    if (swatchRgb != -1) {
      this.toolbarColor = swatchRgb;
      
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
      LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColors(primaryTextColor);
  }
  
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent screens are read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Replaces the stored intent so that later getIntent calls, such as the one in onStart, see the
   * new TRACK_INDEX. The loaded playlist replaces the current one only when the manager has one,
   * and the index is shown only when present.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null) {
      setIntent(intent);
      Playlist newPlaylist = Podcast_1626919807_dca79dcc2d_PlaylistManager.getLoadedPlaylist();
      if (newPlaylist != null)
        this.playlist = newPlaylist;
      int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (intentIndex != -1) {
        showTrack(intentIndex);
      }
    }
  }
  
  /**
   * Ordered start-up: the playlist and episode come first, then the player preference, both
   * service bindings, the three receivers, and finally the seek bar setup.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (this.playlist == null) {
      this.playlist = Podcast_1626919807_dca79dcc2d_PlaylistManager.getLoadedPlaylist();
    }
    if (this.playlist != null) {
      if (this.trackIndex != -1) {
        showTrack(this.trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (intentIndex != -1) {
            showTrack(intentIndex);
          }
        }
      }
    }
    
    this.playerType = PodcastPreferences.getPlayerType(this);
    // bindService reports back later through the connection callbacks, so the services are still
    // null for the rest of this method after a fresh start.
    if ((!this.audioServiceBound) && (!this.audioBindRequested)) {
      this.audioBindRequested = true;
      Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
      
      audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
    }
    
    if ((!this.cacheBound) && (!this.cacheBindRequested)) {
      this.cacheBindRequested = true;
      Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      
      // The cache service is also started first, so it keeps running when this activity unbinds in
      // onStop.
      startService(audioIntent);
      // The cache service is also started
      // first, so it keeps running when this activity unbinds in onStop.
      bindService(audioIntent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null)) {
      // Already bound without an onStop in between, so the cache files are selected and merged
      // again directly.
      this.audioCacheService.selectFile("audio_cache.dat");
      this.audioCacheService.loadAndMerge("Podcast_1626919807_dca79dcc2d_cache.dat");
    }
    
    // Each receiver is registered once per start. onStop unregisters it and clears the field, so
    // the next onStart registers a new one.
    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
      
      filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      this.downloadReceiver = new FileDownloaderReceiver();
      if (this.downloadReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.downloadReceiver, filter);
      }
    }
    if (this.cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
      
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
      }
    }
    // On a fresh start this mostly looks the bar up and shows what it can; onServiceConnected runs
    // setupSeekBar again once the service arrives.
    setupSeekBar();
  }
  
  @Override
  public void onStop() {
    super.onStop();
    // The cache is saved while the service reference is still held, before the unbinding below
    // clears it.
    AudioCacheService.saveCache(this, this.audioCacheService);
    
    // Both request flags are reset with the bindings, so the next onStart binds again.
    if (this.audioServiceBound) {
      unbindService(this.audioConnection);
      this.audioServiceBound = false;
      this.audioBindRequested = false;
      this.audioService = null;
    }
    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.audioCacheService = null;
    }
    if (this.audioReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.downloadReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.downloadReceiver);
      this.downloadReceiver = null;
    }
    if (this.cacheReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    // Drops the cached views, so the next start looks them up afresh.
    this.statusView = null;
    this.seekBar = null;
  }
}
