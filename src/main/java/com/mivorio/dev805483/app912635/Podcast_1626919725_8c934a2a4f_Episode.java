/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart takes the playlist from PlaylistManager, binds
 * AudioService for playback and AudioCacheService for downloads and stored positions, and
 * registers three local broadcast receivers; the AudioService connection may also swap in the
 * service's own playlist. onStop saves the cache and undoes the binds and registrations. showTrack
 * is the hub: it sets trackIndex and refreshes the header, cache status, seek bar, menu items and
 * play/pause state. A track counts as playing here only when the service holds the same playlist
 * and its currentIndex equals trackIndex, and most broadcasts are matched to the screen by
 * comparing their URL with the shown item's URL.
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

/**
 * Every PLAY intent built here, and the bind intent in onStart, carry player type 2. The service
 * connection and the state receiver compare against that same value to recognise playback that
 * belongs to this screen.
 */
public class Podcast_1626919725_8c934a2a4f_Episode extends MivorioActivity
{
  /**
   * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. It is read only to
   * build the analytics label in showTrack.
   */
  int episodeId = -1;
  /**
   * Private and static, and nothing in this class assigns it, so the download entries in the
   * options and context menus are always allowed to appear, subject to the cache checks.
   */
  private static boolean downloadEnabled = true;

  /**
   * Index of the shown item in playlist, or -1 before any track is shown. showTrack assigns it
   * only after getItem returns an item, and onCreate restores it from the "Track" key. It is
   * compared with audioService.currentIndex to tell whether the service is on this track.
   */
  private int trackIndex = -1;
  /**
   * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes the
   * item from the menu.
   */
  private boolean showShare = true;
  /**
   * Created with the activity, so it posts to the thread that built the activity. It runs the
   * delayed status restore after a cache deletion.
   */
  private final Handler handler = new Handler();

//
// Properties
//

  private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

  /**
   * Can end up as the very object the service holds, after onServiceConnected adopts serviceList,
   * so current-index changes made by the service show up through this reference.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * audioServiceConnected becomes true only in the connection callback with a live service.
   * audioServiceBinding is set before bindService so a repeated onStart does not bind again while
   * the callback is pending.
   */
  private boolean audioServiceConnected;
  private boolean audioServiceBinding;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Flipped by the blinker on every tick to alternate the elapsed-time text between visible and
   * invisible.
   */
  private boolean blinkVisible;

//
// Events
//

  private class PlayClickListener implements View.OnClickListener
  {
    /**
     * Set on the play button, and on the whole buttons view while nothing plays, by
     * updatePlayPauseButtons. playMode is the preference read in onStart.
     */
    @Override
    public void onClick(View view)
    {
      playCurrentTrack(playMode);     // Starts playback or download as needed

      // Report to analytics
      getActivityTitleForAnalytics();
      // Same event as the one logged after a play, stream or download-and-play choice in the
      // context menu.
      Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919725_8c934a2a4f");
    }
  }

  /**
   * Set on the pause button, and on the buttons view while playing. pausePlayback does nothing
   * unless the service is on this exact track.
   */
  private class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      pausePlayback();
    }
  }


//
// Audio Cache Service
//

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
      {
        // The binder hands out the service through serviceReference, and get() may return null.
        // The bound flag is set anyway, and the rest of the setup is skipped in that case.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
          ServiceBinder binder = (ServiceBinder) service;
          cacheService = (AudioCacheService) binder.serviceReference.get();
          cacheServiceBound = true;

          // Load list of files already downloaded in cache directory so we can update the UI appropriately.
          if (cacheService != null)
          {
            // The shared cache file is loaded first, then the one for this podcast, so status and
            // position lookups below see both.
            cacheService.loadCache("audio_cache.dat");
            cacheService.loadPlaylistCache("Podcast_1626919725_8c934a2a4f_cache.dat");

            if (playlist != null)
            {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null)
              {
                updateCacheStatus(item.url);
                // The stored position is applied only when the service is not on the shown track.
                // When it is on it, updateSeekBar and progressUpdater show the live position, and
                // a stored value would overwrite it.
                if ((audioService == null) || !playlist.isSameAs(audioService.getPlaylist()) || (audioService.currentIndex != trackIndex))
                  restoreCachedProgress(item.url);
              }

              // The menu items can only be resolved once the cache service is known, so they are
              // refreshed here.
              updateMenuItems();
            }
          }
        }

        // Clearing the reference makes every cache-dependent helper fall back to its unbound path:
        // NONE status, hidden menu items, or start-service intents.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
          cacheServiceBound = false;
          cacheService = null;
        }
      };

  @Override
  protected boolean isDetailActivity()
  {
    // Reported to the base activity, which decides from it how this screen behaves as a detail
    // screen.
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Candidate parent activities come from a string-array resource rather than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

//
// App Lifecycle
//

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    // The layout must provide the music_controls ViewStub and the views looked up by id throughout
    // this class.
    this.setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The local broadcast manager is fetched right after super.onCreate because onStart registers
    // every receiver through it.
    super.onCreate(savedInstanceState);

    // Initialize broadcast listener
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1626919725_8c934a2a4f_activity_title);

    // Inflate music controls
    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.episode_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the stub's
      // id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        // When inflation yields no view the stub is hidden so it takes no space.
        stub.setVisibility(View.GONE);
      }
    }

    // Use long-press menus for play button
    if (playButton == null)
      playButton = (ImageButton) this.findViewById(R.id.play);
    // The play, pause and buttons views are all registered for long press, which opens
    // onCreateContextMenu with the same track options.
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      this.registerForContextMenu(playButton);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      this.registerForContextMenu(pauseButton);
    }

    // Use long-press menus for the buttons view
    if (buttonsView == null)
      buttonsView = this.findViewById(R.id.buttons);
    if (buttonsView != null)
    {
      this.registerForContextMenu(buttonsView);
    }

    // Resolved only once. A recreated instance starts at -1 again and looks it up anew.
    if (this.episodeId == -1)
      this.episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626919725_8c934a2a4f");

    // Restore the previously saved track (for example after an
    // orientation change)
    if (savedInstanceState != null)
    {
      // Track index
      trackIndex = savedInstanceState.getInt("Track");
      // When playlist is still null at this point, nothing is drawn yet; onStart later shows the
      // restored trackIndex.
      if ((playlist != null) && (trackIndex != -1))
        showTrack(trackIndex);
    }

    // If the track is not known yet, take it from the launch intent
    if ((playlist != null) && (trackIndex == -1))
    {
      Intent launchIntent = this.getIntent();
      if (launchIntent != null)
      {
        int launchTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
        // The playlist is refreshed from PlaylistManager before the intent's TRACK_INDEX is shown.
        // If the extra is missing, -1 is passed and showTrack draws nothing unless getItem(-1)
        // returns an item.
        playlist = Podcast_1626919725_8c934a2a4f_PlaylistManager.getCurrentPlaylist();
        showTrack(launchTrackIndex);
      }
    }

    // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Control the volume of the music player independent of the per-stream volume controls.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 as an int equals 0xFFFFFFFF, which is the value applyColors treats as "no color given",
    // so it takes the text color of the toolbar theme.
    applyColors(-1);
  }

  @Override
  public void onDestroy()
  {
    // Stops the blink timer that startBlinking may have left running.
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreate under the same "Track" key, so the shown episode survives recreation,
    // for example a rotation.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Nothing is restored here; the track index is read from the bundle in onCreate instead.
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    // When we get a new intent, store it and show its track
    if (intent != null)
    {
      // Storing the intent lets later getIntent calls, such as the one in onStart, see the new
      // TRACK_INDEX.
      this.setIntent(intent);

      // Retrieve the current playlist from the PlaylistManager
      Playlist smartPlaylist = Podcast_1626919725_8c934a2a4f_PlaylistManager.getCurrentPlaylist();
      // The manager's playlist replaces the current one only when it has one. A missing
      // TRACK_INDEX (-1) leaves the shown track unchanged.
      if (smartPlaylist != null)
        playlist = smartPlaylist;
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1)
      {
        showTrack(newTrackIndex);
      }
    }
  }

  @Override
  public void onStart()
  {
    // A known trackIndex wins over the launch intent, so a rotation or an earlier showTrack keeps
    // its track rather than jumping back to the intent's index.
    super.onStart();

    // If no playlist was set through the intent, then get it from the playlist manager
    if (playlist == null)
      playlist = Podcast_1626919725_8c934a2a4f_PlaylistManager.getCurrentPlaylist();
    if (playlist != null)
    {
      if (this.trackIndex != -1)
      {
        // Show the track selected in another activity or after a screen rotation, etc.
        showTrack(trackIndex);
      } else
      {
        // If trackIndex has not been set, show the track from the intent.
        Intent getIntent = this.getIntent();
        if (getIntent != null)
        {
          int newTrackIndex = getIntent.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1)
          {
            showTrack(newTrackIndex);
          }
        }
      }
    }

    // Read on every start, so a change made in PodcastPreferences applies when the user returns.
    playMode = PodcastPreferences.getPlayMode(this);

    // Bind music service
    if (!audioServiceConnected && !audioServiceBinding)
    {
      // The flag is set before bindService; a second onStart before the callback arrives then
      // skips binding.
      audioServiceBinding = true;
      Intent cmdIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
      cmdIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      // BIND_AUTO_CREATE creates AudioService if needed. The START action and player type 2 travel
      // with the bind intent.
      this.bindService(cmdIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding)
    {
      cacheServiceBinding = true;

      Intent startCache = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so under Android's rules it keeps running
      // after onStop unbinds, for example while a download is in progress.
      this.startService(startCache);
      this.bindService(startCache, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    } else if (cacheServiceBound && (cacheService != null))
    {
      // When already bound from an earlier start, both cache files are reloaded here because no
      // new connection callback will do it.
      cacheService.loadCache("audio_cache.dat");
      cacheService.loadPlaylistCache("Podcast_1626919725_8c934a2a4f_cache.dat");
    }

    // Start receiving local broadcasts
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      // The null checks around registration mean each receiver is registered at most once per
      // start/stop cycle. LocalBroadcastManager delivers only broadcasts sent inside this process.
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (fileDownloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null)
        broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    }

    if (cacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null)
        broadcastManager.registerReceiver(cacheServiceReceiver, filter);
    }

    // Does nothing until audioService is connected; the connection callback calls it again.
    updateSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // The cache is saved before cacheService is cleared below, so positions and statuses recorded
    // while visible are persisted.
    AudioCacheService.saveCache(this, cacheService);

    // Unbind from music service
    if (audioServiceConnected)
    {
      // Each unbind is paired with clearing the flags and the reference, so the next onStart binds
      // afresh.
      unbindService(audioServiceConnection);
      audioServiceConnected = false;
      audioServiceBinding = false;
      audioService = null;
    }

    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      cacheService = null;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (cacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // Dereference UI handles
    statusText = null;
    // Only these two views are cleared. showCacheStatus, getSeekBar and updateSeekBar look them up
    // again, and progressUpdater stops rescheduling itself while seekBar is null.
    seekBar = null;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();

    // This will create the menu items in the existing menu
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // The handles stay null until the menu exists; every method that uses them checks for null
    // first.
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShare)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      // SHOW_AS_ACTION_ALWAYS puts the share action on the toolbar instead of the overflow menu.
      int showAction = MenuItem.SHOW_AS_ACTION_ALWAYS;

      if (shareItem != null)
      {
        shareItem.setShowAsAction(showAction);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(showAction);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
    {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

//
// Menu Events
//

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;
    String subject;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        // getCurrentIndex is the playlist's own current index. After the service connection adopts
        // the service's playlist, this is the track the service is on.
        Playlist audioSource = playlist;
        if (audioSource != null)
        {
          int trackNumber = audioSource.getCurrentIndex();
          if (trackNumber != -1)
          {
            showTrack(trackNumber);
          } else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.rewind:
        // Rewind only acts when the service holds this playlist.
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          if ((cacheService != null) && (playlist != null))
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              cacheService.setPosition(currentItem.url, 0);
          }

          // The seek bar is reset only when it shows the track the service is on.
          if ((getSeekBar() != null) && isPlayingTrack())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;

      case R.id.stop:
        if (isPlaylistActive())
          startService(new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        return true;

      case R.id.download:
        // When bound, the download is started directly. Otherwise a DOWNLOAD intent with AUTOPLAY
        // false starts the service with the same request. Progress and results come back through
        // the receivers below.
        if (cacheService != null)
        {
          // Notifications will be sent to the activity through local broadcasts.
          cacheService.download(getCurrentTrackFile(), false);
        } else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackFile());
          downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;

      case R.id.cancel_download:
        // Cancelling needs a bound service; when unbound the item is consumed without effect.
        if (cacheService != null)
        {
          cacheService.cancelDownload(getCurrentTrackFile());
        }
        return true;

      case R.id.delete:
        // Like download, deletion falls back to a start-service intent carrying the track URL when
        // unbound. The DELETED broadcast then updates the screen.
        if (cacheService != null)
        {
          cacheService.delete(getCurrentTrackFile());
        } else
        {
          Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          stopIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackFile());
          this.startService(stopIntent);
        }
        return true;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      case R.id.share:
      {
        // The activity title is the subject only when there is no playlist. With a playlist, the
        // subject is replaced by shareText, which stays empty when no item exists at trackIndex.
        subject = getTitle().toString();

        if (playlist != null)
        {
          String shareText = "";
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String musicText = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.pubDate;

            // Transform music information into text message
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);
            // Builds "title (details) url". For example title "Ep 5", artist "Ann", album "Talks"
            // and a parseable date give "Ep 5 (Ann, Talks, <short date>) <url>". With only a
            // parseable date it is "Ep 5 (<short date>) <url>". A date that DateParser cannot
            // parse is left out.
            if (hasArtist || hasAlbum || hasDate)
            {
              musicText += " (";
              if (hasArtist)
              {
                musicText += artist;
                if (hasAlbum)
                  musicText += ", " + album;
                if (hasDate)
                {
                  Date parsed = DateParser.parse(date);
                  if (parsed != null)
                    musicText += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              } else if (hasAlbum)
              {
                musicText += album;
                if (hasDate)
                {
                  Date parsed = DateParser.parse(date);
                  if (parsed != null)
                    musicText += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              } else if (hasDate)
              {
                Date parsed = DateParser.parse(date);
                if (parsed != null)
                  musicText += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
              musicText += ")";
            }

            shareText = musicText + " " + audioItem.url;
          }
          subject = shareText;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The composed subject is placed into the listening_to string resource and sent as plain
        // text to whatever app handles ACTION_SEND.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

        startActivity(intent);

        return true;
      }
    }

    // Item ids not handled above go to the base activity.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Update visibility of goto current track menu item.
    if (gotoCurrentTrackItem != null)
    {
      // Goto is offered only when the service holds this playlist, the playlist has a current
      // track, and that track is not the one shown.
      if ((playlist != null) && (audioService != null))
      {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        int playlistTrackIndex = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(isSamePlaylist && (playlistTrackIndex != -1) && (playlistTrackIndex != trackIndex));
      } else
        gotoCurrentTrackItem.setVisible(false);
    }

    // Update download menu item.
    if (downloadEnabled && (cacheService != null) && (playlist != null))
    {
      String fileName = getCurrentTrackFile();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // canDownloadFile means the item is downloadable and not yet cached. Download additionally
      // needs a status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Cancel needs QUEUED
      // or DOWNLOADING. Delete needs the file to be cached.
      boolean canDownloadFile = ((audioItem != null) && audioItem.isDownloadable() && !cacheService.isCached(fileName));

      if (downloadItem != null)
      {
        downloadItem.setVisible(canDownloadFile && canDownload(fileName));
      }

      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(canDownloadFile && isQueuedOrDownloading(fileName));
      }

      if (deleteItem != null)
      {
        deleteItem.setVisible((audioItem != null) && audioItem.isDownloadable() && cacheService.isCached(getCurrentTrackFile()));
      }
    } else
    {
      // Without a bound cache service or a playlist, all three cache items are hidden.
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

//
// Platform Events
//

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  // Remember the accent color applied to the controls and texts
  private int accentColor = 0xDFFFFFFF;

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int averageRgb)
  {
    // -1 means no swatch was extracted; the backgrounds then keep their current color and only
    // applyColors runs.
    if (swatchRgb != -1)
    {
      toolbarColor = swatchRgb;

      // Set the controls and header background to toolbar color
      LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);

      controls = (LinearLayout)this.findViewById(R.id.episode_header);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }

    // When averageRgb is -1, applyColors falls back to the toolbar theme's text color.
    applyColors(averageRgb);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Same placement as the ad loaded in onCreate.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

//
// Platform Events
//

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1626919725_8c934a2a4f_activity_title);
  }

  @Override
  public void onResume()
  {
    super.onResume();

  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

//
// Properties
//

  private int toolbarColor;
  private LocalBroadcastManager broadcastManager;
  private View buttonsView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Both listeners are created once and swapped onto buttonsView by updatePlayPauseButtons.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private SeekBar seekBar;
  private ProgressBar downloadProgress;

  // Menu Items
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;


  /**
   * The lookup is stored in the seekBar field. That is why callers write "if (getSeekBar() !=
   * null) seekBar..." and use the field directly afterwards.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    return seekBar;
  }

//
// Audio Service
//

  private PlayerType playMode = PlayerType.STREAM;

  private ServiceConnection audioServiceConnection = new ServiceConnection()
      {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
          ServiceBinder binder = (ServiceBinder) service;
          audioService = (AudioService) binder.serviceReference.get();
          // A cleared reference leaves audioServiceConnected false and skips every UI update.
          if (audioService == null)
            return;

          // Set connected flag
          audioServiceConnected = true;

          // Update UI -- pause button is now visible if necessary
          updateSeekBar();

          // Update activity with data from this playlist
          if (playlist != null)
          {
            Playlist serviceList = audioService.getPlaylist();
            // An empty service gets this playlist with player type 2. A matching list is adopted
            // so this activity reads the service's live instance. A different list replaces the
            // service's one only when it is not Preparing, Playing or Paused, so playback of
            // another playlist is left running.
            if ((serviceList == null) || (serviceList.size() == 0))
            {
              // Load the playlist into the service
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            } else
            {
              if (playlist.isSameAs(serviceList))
                playlist = serviceList;
              // The playlist is not identical.  This could be a different URL
              // or different tracks in the playlist.
              else
              {
                if ((serviceList.state != AudioService.PlaybackState.Preparing) && (serviceList.state != AudioService.PlaybackState.Playing) && (serviceList.state != AudioService.PlaybackState.Paused))
                {
                  // The service playlist is not playing.  Load this playlist.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
                }
              }
            }

            // Forces onPrepareOptionsMenu so goto and the cache items reflect the now-known
            // service.
            supportInvalidateOptionsMenu();

            // When the shown track is the paused current item, the elapsed time stops blinking and
            // stays in its last state.
            if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
            {
              AudioItem showItem = playlist.getCurrentItem();
              if ((showItem != null) && showItem.isSameAs(audioService.getCurrentItem()))
              {
                stopBlinking();
              }
            }
          } else
          {
            // No playlist yet: adopt the service playlist if it belongs to this activity.
            Playlist serviceList = audioService.getPlaylist();
            // With no playlist of its own, the activity adopts the service's non-empty type-2
            // playlist if its owner is this class, compared either by exact class name or by the
            // class name containing ownerName. It then shows the service's current track.
            if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2))
            {
              String className = Podcast_1626919725_8c934a2a4f_Episode.this.getClass().getName();
              if (className.equals(serviceList.ownerClassName) ||
                  className.contains(serviceList.ownerName))
              {
                playlist = serviceList;
                showTrack(playlist.getCurrentIndex());
              }
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
          audioServiceConnected = false;
          audioService = null;
        }
      };

  /**
   * startService delivers the command even while unbound. If not yet connected, binding with the
   * same intent makes audioService available so the connection callback can refresh the UI;
   * otherwise the seek bar is refreshed now.
   */
  private void startPlayerService(Intent intent)
  {
    startService(intent);
    if (!audioServiceConnected)
    {
      audioServiceBinding = true;
      this.bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    } else
    {
      updateSeekBar();
    }
  }

  /**
   * Brings the buttons, blinking and status line in line with the service for the shown track. The
   * pause button shows only when the service is playing this exact track. In this method blinking
   * stops only in the Paused state; any other track, Playing, Stopped and Preparing all blink.
   */
  private void syncWithService()
  {
    if (audioService != null)
    {
      boolean sameTrack = isPlayingTrack();
      updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
      if (!sameTrack)
      {
        startBlinking();
        return;
      }

      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing)
      {
        // Sync with service to get progress bar to resume
        updateSeekBar();
        startBlinking();
        String fileName = getCurrentTrackFile();
        // The cache status wins over the playback state. For example a DOWNLOADED file shows
        // DOWNLOADED, while a file with NONE shows PLAYING.
        CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.PLAYING);
        showCacheStatus(status);
      } else if (state == AudioService.PlaybackState.Paused)
      {
        stopBlinking();
        showCacheStatus(CacheItem.CacheState.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped)
      {
        resetProgress();
        startBlinking();
        String fileName = getCurrentTrackFile();
        CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.STOPPED);
        showCacheStatus(status);
      } else if (state == AudioService.PlaybackState.Preparing)
      {
        startBlinking();
        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          // Buffering is shown only for a downloadable item that is not in the cache, that is, one
          // being fetched over the network.
          if ((item != null) && item.isDownloadable())
          {
            if ((cacheService == null) || !cacheService.isCached(item.url))
            {
              showStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

//
// UI Support Functions
//

  private void resetProgress()
  {
    // Looks the seek bar up itself, so it works after onStop has cleared the field.
    if (seekBar == null)
      seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  // UI Refresh Runnable -- wake each second to update UI
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      // Runs every second while the service plays and reschedules itself only while isPlaying is
      // true, so pausing, stopping or a null seekBar ends the loop.
      if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
      {
        // When the service is on another track the loop keeps ticking but leaves this screen's bar
        // untouched.
        boolean updateActivityDisplay = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);

        if (updateActivityDisplay)
        {
          int curPosition = audioService.getCurrentPosition();
          // A position of zero or less is shown as 0:00 rather than being formatted.
          if (curPosition > 0)
          {
            seekBar.setProgress(curPosition);
            setCurrentTime(TimeFormatter.formatPosition(curPosition));
          } else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        if (audioService.isPlaying())
        {
          // Update progress again in a second
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Maps NONE, or an unbound cache, to the caller's fallback. For example getStatus returning NONE
   * with fallback STOPPED yields STOPPED, which showCacheStatus then displays as a blank line.
   */
  private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState notCachedStatus)
  {
    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
    if (cacheService != null)
      cacheState = cacheService.getStatus(fileName);
    if (cacheState == CacheItem.CacheState.NONE)
      cacheState = notCachedStatus;
    return cacheState;
  }

  /**
   * Always looks the bar up again instead of using getSeekBar, because onStop clears the field.
   * Without a bar or a connected service nothing changes and no timer starts.
   */
  private void updateSeekBar()
  {
    // If the SeekBar is not present, don't update and don't start the timer.
    seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if ((seekBar != null) && (audioService != null))
    {
      boolean isCurrentPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
      boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentIndex == trackIndex);

      // Live branch: the service is prepared and on the shown track, so the bar takes its duration
      // and position in the same units that showTrack gets by multiplying item.duration by 1000.
      // For example 90 becomes 90000.
      if (audioService.isPrepared() && isCurrentTrack)
      {
        seekBar.setMax(audioService.getDuration());

        // Initialize and sync with audio status if there is a current position
        int curPosition = audioService.getCurrentPosition();
        if (curPosition > 0)
        {
          seekBar.setProgress(curPosition);
          setCurrentTime(TimeFormatter.formatPosition(curPosition));
        } else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration > 0)
        {
          setTotalTime(TimeFormatter.formatPosition(duration));
        } else
        {
          setTotalTime("0:00");
        }

        // Starts the once-per-second progressUpdater only while playing.
        if (audioService.isPlaying())
        {
          // Set timer on UI thread to update animation and progress
          seekBar.postDelayed(progressUpdater, 1000l);
        }
      } else
      {
        // Otherwise the bar shows the position stored in the cache for the shown item, falling
        // back to zero.
        int cachedPosition = 0;
        // Use cached position if it exists, otherwise initialize to zero
        AudioItem item = null;
        if (playlist != null)
          item = playlist.getItem(trackIndex);
        if ((cacheService != null) && (item != null))
        {
          cachedPosition = cacheService.getPosition(item.url);
          if (cachedPosition > 0)
          {
            seekBar.setProgress(cachedPosition);
            setCurrentTime(TimeFormatter.formatPosition(cachedPosition));
          } else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else
        {
          seekBar.setProgress(0);
        }
      }

      // The listener is reinstalled on every call, replacing the previous one.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        // If user has changed the progress, update the track if it is current
        // and the time in the current time text view.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags count. The service is told to seek only when on this track, but the
          // time text and the stored position always change, so the next play starts there through
          // getSeekProgress and SEEK_TO.
          if (fromUser && (audioService != null))
          {
            boolean isCurrentPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentIndex == trackIndex);
            if (isCurrentTrack)
            {
              audioService.seekTo(progress);
            }

            setCurrentTime(TimeFormatter.formatPosition(progress));

            // Remember the position in the cache.
            if (cacheService != null)
            {
              cacheService.setPosition(getCurrentTrackFile(), progress);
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
      });

      // Pause shows only when the service is playing the shown track.
      updatePlayPauseButtons((audioService.isPlaying() && isCurrentTrack));
    }
  }


  private int getSeekProgress()
  {
    // Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
    if (getSeekBar() != null)
      return seekBar.getProgress();
    else
      return 0;
  }

  private void updateGotoCurrentTrackItem()
  {
    if (gotoCurrentTrackItem != null)
    {
      // The menu is invalidated only when visibility really changes. isCurrentTrack checks the
      // playlist's own current index, not the service's.
      boolean shouldBeVisible = gotoCurrentTrackItem.isVisible();
      boolean shouldBeActive = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
      if (shouldBeVisible != shouldBeActive)
      {
        gotoCurrentTrackItem.setVisible(shouldBeActive);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void startBlinking()
  {
    // Needs currentTimeText, which only setCurrentTime looks up. The text is made visible as
    // blinking starts.
    if ((blinker != null) && (currentTimeText != null))
    {
      blinker.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private void restoreCachedProgress(String fileName)
  {
    if (cacheService != null)
    {
      int cachedPosition = 0;
      // A stored position of zero or less resets the bar and shows 0:00.
      cachedPosition = cacheService.getPosition(fileName);
      if (cachedPosition > 0)
      {
        if (getSeekBar() != null)
        {
          seekBar.setProgress(cachedPosition);
          setCurrentTime(TimeFormatter.formatPosition(cachedPosition));
        }
      } else if (getSeekBar() != null)
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
    }
  }


//
// Context Menu Support
//

  private static final int MenuDownloadAndPlay = 11;
  /**
   * Ids 11 to 19 name the context menu items added in code; onContextItemSelected switches on the
   * same constants.
   */
  private static final int MenuDownload = 12;
  private static final int MenuCancelDownload = 13;
  private static final int MenuStream = 14;
  private static final int MenuPlay = 15;
  private static final int MenuPause = 16;
  private static final int MenuStop = 17;
  private static final int MenuRewind = 18;
  private static final int MenuDelete = 19;

  private AudioCacheServiceReceiver cacheServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheService cacheService;
  /**
   * cacheServiceBinding guards against a second bind while the first connection is pending. Like
   * cacheServiceBound it is reset in onStop.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    // After super adds its items, this method adds items only when both the cache service and a
    // playlist exist.
    super.onCreateContextMenu(menu, view, menuInfo);

    if (menu == null)
      return;

    // Set the menu title
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Only present options if there is a loaded cache
    if ((cacheService != null) && (this.playlist != null))
    {
      // Provide download options if it is allowed for this audio stream
      AudioItem item = playlist.getItem(trackIndex);
      // First branch: a downloadable track that is not cached. It offers download actions, cancel,
      // stream, and pause or stop for the shown track when the service is on it.
      if ((item != null) && item.isDownloadable() && !cacheService.isCached(getCurrentTrackFile()))
      {
        if (downloadEnabled)
        {
          if (canDownload(getCurrentTrackFile()))
          {
            addMenuItem(menu, MenuDownloadAndPlay, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, MenuDownload, R.string.audio_context_menu_download);
          }
        }

        if (isQueuedOrDownloading(getCurrentTrackFile()))
          addMenuItem(menu, MenuCancelDownload, R.string.audio_context_menu_cancel_download);

        // Only provide a stream option if the track is not already streaming, downloading or playing
        String fileName = getCurrentTrackFile();
        boolean canStream = (cacheService != null);
        if (canStream)
        {
          // Stream is offered only when the track is not already streaming, downloading,
          // downloaded, playing or paused according to the cache.
          CacheItem.CacheState resolvedStatus = cacheService.getStatus(fileName);
          canStream = (resolvedStatus != CacheItem.CacheState.STREAMING) &&
              (resolvedStatus != CacheItem.CacheState.DOWNLOADING) &&
              (resolvedStatus != CacheItem.CacheState.DOWNLOADED) &&
              (resolvedStatus != CacheItem.CacheState.PLAYING) &&
              (resolvedStatus != CacheItem.CacheState.PAUSED);
        }

        if (canStream)
          addMenuItem(menu, MenuStream, R.string.audio_context_menu_stream);

        if (isPlayingTrack() && audioService.isPlaying())
          addMenuItem(menu, MenuPause, R.string.audio_context_menu_pause);
        if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItem(menu, MenuStop, R.string.audio_context_menu_stop);
      } else
      {
        // The track is cached or cannot be downloaded
        if (audioService == null)
        {
          if (!isPlayingTrack() || !audioService.isPlaying())
            addMenuItem(menu, MenuPlay, R.string.audio_context_menu_play);
        } else
        {
          // Second branch: a cached or non-downloadable track. Play appears unless the service is
          // playing this exact track; pause and stop appear when it is playing or paused on it.
          if (!isPlayingTrack() || !audioService.isPlaying())
            addMenuItem(menu, MenuPlay, R.string.audio_context_menu_play);
          if (isPlayingTrack() && audioService.isPlaying())
            addMenuItem(menu, MenuPause, R.string.audio_context_menu_pause);
          if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItem(menu, MenuStop, R.string.audio_context_menu_stop);
        }
      }

      // Only provide rewind for files that have been partially played.
      if ((seekBar != null) && (seekBar.getProgress() > 0))
        addMenuItem(menu, MenuRewind, R.string.audio_context_menu_rewind);

      if (cacheService.isCached(getCurrentTrackFile()))
        addMenuItem(menu, MenuDelete, R.string.audio_context_menu_delete);
    }
  }

  private static void addMenuItem(ContextMenu menu, int id, int resourceId)
  {
    // An existing item with the same id is left alone, so each id appears at most once in the
    // menu.
    MenuItem menuItem = menu.findItem(id);
    if (menuItem == null)
      menu.add(Menu.NONE, id, Menu.NONE, resourceId);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent;
    PlayerType playerType;

    // Only Play, Stream and a successful Download-and-play break out to the analytics call at the
    // end; every other case returns directly.
    switch (item.getItemId())
    {
      case MenuPlay:
        // MenuPlay uses the preferred mode from preferences, MenuStream forces STREAM, and both go
        // through playCurrentTrack.
        playerType = playMode;
        playCurrentTrack(playerType);
        break;

      case MenuStream:
        playerType = PlayerType.STREAM;
        playCurrentTrack(playerType);
        break;

      case MenuDownloadAndPlay:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            // A fresh id from IdGenerator goes into the pending intent, which is handed to the
            // cache service as the autoplay action to run after the download. When unbound it goes
            // in the AUTOPLAY_INTENT extra.
            int downloadId = IdGenerator.next();
            PendingIntent runIntent = Podcast_1626919725_8c934a2a4f.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, downloadId);
            if (cacheService != null)
            {
              cacheService.downloadAndPlay(getCurrentTrackFile(), false, true, runIntent);
            } else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackFile());
              downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", runIntent);
              startService(downloadIntent);
            }
            break;
          }
        }
        // Reached when there is no playlist or no item at trackIndex: the choice is consumed
        // without any action or analytics.
        return true;

      case MenuDownload:
        // Notifications will be sent to the activity through local broadcasts.
        if (cacheService != null)
        {
          cacheService.download(getCurrentTrackFile(), false);
        } else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackFile());
          downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;

      case MenuCancelDownload:
        // Notifications will be sent to the activity through local broadcasts.
        if (cacheService != null)
        {
          cacheService.cancelDownload(getCurrentTrackFile());
        }
        return true;

      case MenuPause:
        // Pause is sent only when the service is on the shown track.
        if (isPlayingTrack())
          pausePlayback();
        return true;

      case MenuStop:
        if (isPlaylistActive())
        {
          intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case MenuRewind:
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          if ((cacheService != null) && (playlist != null))
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              cacheService.setPosition(currentItem.url, 0);
          }

          if ((getSeekBar() != null) && isPlayingTrack())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;

      case MenuDelete:
        if (cacheService != null)
        {
          cacheService.delete(getCurrentTrackFile());
        } else
        {
          intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackFile());
          startService(intent);
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }

    // Report to analytics
    getActivityTitleForAnalytics();
    Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919725_8c934a2a4f");

    return true;
  }

//
// Utility Methods
//

  private boolean canDownload(String fileName)
  {
    boolean canDownload;

    if (cacheService == null)
      canDownload = false;
    else
    {
      CacheItem.CacheState status = cacheService.getStatus(fileName);
      // Blocks QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Any other status, such as NONE,
      // CANCELLED or ERROR, allows a download. Without a bound cache service the answer is false.
      canDownload = (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
    }

    return canDownload;
  }


  private boolean isCurrentTrack()
  {
    // Compares only the playlist's own current index with trackIndex and does not check what the
    // service holds.
    return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
  }

  private boolean isPlayingTrack()
  {
    // True when the service holds this playlist and sits on the shown index, whether or not it is
    // actually playing.
    return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
  }

  private boolean isQueuedOrDownloading(String fileName)
  {
    boolean isQueuedOrDownloading;

    if (cacheService == null)
      isQueuedOrDownloading = false;
    else
    {
      CacheItem.CacheState status = cacheService.getStatus(fileName);
      // Without a bound cache service this is false.
      isQueuedOrDownloading = (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    return isQueuedOrDownloading;
  }

  private boolean isPlaylistActive()
  {
    // The service must hold a playlist the same as this one.
    return (playlist != null) && (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
  }

  private void updateMenuItems()
  {
    boolean updateOptions = false;

    // Keeps the menu items in step after broadcasts. It changes an item only when its visibility
    // differs and invalidates the menu only when something changed. The cancel item here needs
    // DOWNLOADING, while onPrepareOptionsMenu, which the invalidation triggers, also accepts
    // QUEUED.
    if ((cacheService != null) && (this.playlist != null))
    {
      String fileName = getCurrentTrackFile();

      // Update visibility of download menu item if menu present.
      AudioItem item = playlist.getItem(trackIndex);
      boolean canDownloadFile = (item != null) && item.isDownloadable() && !cacheService.isCached(fileName);

      if (downloadItem != null)
      {
        boolean isDownloadItemVisible = downloadItem.isVisible();
        boolean showDownloadItem = canDownloadFile && canDownload(fileName);
        if (isDownloadItemVisible != showDownloadItem)
        {
          downloadItem.setVisible(showDownloadItem);
          updateOptions = true;
        }
      }

      // Update visibility of cancel download menu item if menu present.
      if (cancelDownloadItem != null)
      {
        boolean visible = cancelDownloadItem.isVisible();
        boolean show = canDownloadFile && isDownloading(fileName);
        if (visible != show)
        {
          cancelDownloadItem.setVisible(show);
          updateOptions = true;
        }
      }

      // Update visibility of delete menu item if menu present.
      if (deleteItem != null)
      {
        boolean visible = deleteItem.isVisible();
        boolean show = (item != null) && item.isDownloadable() && cacheService.isCached(getCurrentTrackFile());
        if (visible != show)
        {
          deleteItem.setVisible(show);
          updateOptions = true;
        }
      }
    } else
    {
      // Without a bound cache service or a playlist, any visible cache item is hidden.
      if ((downloadItem != null) && (downloadItem.isVisible()))
      {
        downloadItem.setVisible(false);
        updateOptions = true;
      }

      if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
      {
        cancelDownloadItem.setVisible(false);
        updateOptions = true;
      }

      if ((deleteItem != null) && (deleteItem.isVisible()))
      {
        deleteItem.setVisible(false);
        updateOptions = true;
      }
    }

    if (updateOptions)
      this.supportInvalidateOptionsMenu();
  }


  private boolean isDownloading(String fileName)
  {
    boolean isDownloading;

    if (cacheService == null)
      isDownloading = false;
    else
    {
      CacheItem.CacheState status = cacheService.getStatus(fileName);
      // Only DOWNLOADING counts; QUEUED does not.
      isDownloading = status == CacheItem.CacheState.DOWNLOADING;
    }

    return isDownloading;
  }


  private boolean isCurrentFile(String fileName)
  {
    // Null or empty names never match. An empty getCurrentTrackFile result, which means no item is
    // shown, therefore matches nothing.
    return ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentTrackFile()));
  }

  private void pausePlayback()
  {
    if ((audioService != null) && (playlist != null))
    {
      boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
      boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentIndex == trackIndex);
      if (isCurrentTrack)
      {
        // The cache status is set to PAUSED before the PAUSE command goes out, so status lookups
        // already see it.
        if (cacheService != null)
          cacheService.setStatus(getCurrentTrackFile(), CacheItem.CacheState.PAUSED);

        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Get the controls.
    if (playButton == null)
      playButton = (ImageButton) this.findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton) this.findViewById(R.id.pause);

    if (buttonsView == null)
      buttonsView = this.findViewById(R.id.buttons);

    if (buttonsView != null)
    {
      // The whole buttons view toggles playback: it pauses while playing and plays otherwise.
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }

    // If the controls exist
    if (playButton != null)
    {
      // Change visiblity
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null)
    {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private void playCurrentTrack(PlayerType playerType)
  {
    // Nothing happens without a playlist or with an invalid index. Otherwise the service, if
    // connected, gets this playlist locked with player type 2 before the play command is sent.
    if ((playlist == null) || !playlist.isValidIndex(trackIndex))
      return;

    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlaylistLocked(true);
    }

    AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem != null)
    {
      // Streams and local files play directly, starting from the seek bar position, which is also
      // stored as the item's cached position.
      if (audioItem.isStream() || audioItem.isLocalFile())
      {
        // Play these sources directly.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        int currentPosition = getSeekProgress();
        intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", currentPosition);
        if (cacheService != null)
          cacheService.setPosition(audioItem.url, currentPosition);
        showCacheStatus(CacheItem.CacheState.PLAYING);
        startPlayerService(intent);
      } else if (!audioItem.isRestricted())
      {
        // Non-restricted downloadable items need a bound cache. A cached file plays from the
        // cache. STREAM mode plays without caching. Otherwise a download with autoplay starts when
        // canDownload allows it. Restricted items, and items matching none of these cases, start
        // nothing.
        if (audioItem.isDownloadable())
        {
          if (cacheService != null)
          {
            boolean fileExists = cacheService.isCached(audioItem.url);
            if (fileExists)
            {
              // File is cached, play from cache.
              Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
              int currentPosition = getSeekProgress();
              intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", currentPosition);
              cacheService.setPosition(audioItem.url, currentPosition);
              // The status shows STREAMING only when the service's current item is this file and
              // the service is streaming; otherwise PLAYING.
              showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
              startPlayerService(intent);
            } else if (playerType == PlayerType.STREAM)
            {
              // Stream without caching.
              Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
              int currentPosition = getSeekProgress();
              intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", currentPosition);
              cacheService.setPosition(audioItem.url, currentPosition);
              // The reverse of the cached case: PLAYING when the service is already playing this
              // file locally, otherwise STREAMING.
              showCacheStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
              startPlayerService(intent);
            } else if (canDownload(audioItem.url))
            {
              String fileName = audioItem.url;
              if (fileName != null && fileName.length() > 0)
              {
                // Download the file with autoplay.
                if (NetworkState.isStorageAvailable())
                {
                  // The position is stored before the download starts. A false return from
                  // download shows a toast, and so does missing external storage.
                  cacheService.setPosition(audioItem.url, getSeekProgress());
                  if (!cacheService.download(fileName, true))
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                } else
                {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
            }
          } else
          {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }


  private void applyColors(int averageRgb)
  {

    // 0xFFFFFFFF, the same as -1, means no color. The toolbar theme's text color is then used when
    // the theme attribute resolves; if it does not, accentColor keeps its previous value.
    if (averageRgb == 0xFFFFFFFF)
    {
      // No color given, take the color from the toolbar theme
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        averageRgb = ThemeUtils.getTextColor(ThemeUtils.obtainThemeColors(this, toolbarTheme));
        accentColor = averageRgb;
      }
    } else
    {
      accentColor = averageRgb;
    }

    ImageView play = (ImageView) this.findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) this.findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) this.findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(accentColor);
    textView = (TextView) this.findViewById(R.id.status_text);
    if (textView != null)
      textView.setTextColor(accentColor);
    textView = (TextView) this.findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(accentColor);
    textView = (TextView) this.findViewById(R.id.track_text);
    if (textView != null)
      textView.setTextColor(accentColor);
    textView = (TextView) this.findViewById(R.id.date_text);
    if (textView != null)
      textView.setTextColor(accentColor);
  }

  private void setTotalTime(String timeString)
  {
    // Looked up lazily and cached; onStop does not clear this field.
    if (totalTimeText == null)
      totalTimeText = (TextView) this.findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(timeString);
  }

  private void updateCacheStatus(String fileName)
  {
    if (cacheService != null)
    {
      // Unbound means no change, so the last shown status stays.
      CacheItem.CacheState cacheState = cacheService.getStatus(fileName);
      showCacheStatus(cacheState);
    }
  }

  private String getCurrentTrackFile()
  {
    // The item URL serves as the cache key and as the value broadcasts are compared with. It is an
    // empty string when there is no playlist or no item at trackIndex.
    String file = "";
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
        file = item.url;
    }
    return file;
  }

  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      // Switch between showing and not showing the elapsed time text view
      if (currentTimeText != null)
      {
        // The current value is applied, then flipped. blinkVisible starts false, so right after
        // startBlinking shows the text, the first tick hides it and the next shows it.
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void stopBlinking()
  {
    // Stops the timer without touching visibility, so the text stays as the last tick left it.
    if (blinker != null)
      blinker.stop();
  }

  private void showCacheStatus(CacheItem.CacheState status)
  {
    // Update status text view
    if (statusText == null)
      statusText = (TextView) this.findViewById(R.id.status_text);
    if (statusText != null)
    {
      // STOPPED and READY show an empty line; every other state shows its own label.
      if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
        statusText.setText("");
      else
        statusText.setText(status.getLabel(this));
    }
  }

  private void showStatusMessage(String message)
  {
    // Update status text view
    if (statusText == null)
      statusText = (TextView) this.findViewById(R.id.status_text);
    // Free text that bypasses status labels, used for buffering, download progress, deletion and
    // errors.
    if (statusText != null)
      statusText.setText(message);
  }

  private void setCurrentTime(String timeString)
  {
    if (currentTimeText == null)
      currentTimeText = (TextView) this.findViewById(R.id.time_current);
    // Also caches currentTimeText, which startBlinking and the blinker rely on.
    if (currentTimeText != null)
      currentTimeText.setText(timeString);
  }

  private void showTrack(int index)
  {
    if (playlist != null)
    {
      // An index for which getItem returns null leaves trackIndex and the screen unchanged.
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        // Prepare and position slider
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";
        if ((item.pubDate != null) && (item.pubDate.length() > 0))
        {
          // A parseable pubDate becomes a relative span measured against now at minute resolution.
          // An unparseable one is shown as the raw string.
          Date releaseDate = DateParser.parse(item.pubDate);
          Date now = new Date();
          if (releaseDate != null)
            date = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          else
            date = item.pubDate;
        }
        // Always empty here, so the artist heading, line and text below end up hidden.
        String artist = "";

        TextView heading = (TextView) this.findViewById(R.id.title_text);
        if (heading != null)
          heading.setText(title);

        heading = (TextView) this.findViewById(R.id.track_text);

        if ((this.trackIndex != -1) && (playlist != null))
        {
          // Positions are shown counting from one; for example index 0 in a playlist of 12 reads
          // "1 of 12" through the x_of_y resource.
          String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

          if (heading != null)
          {
            heading.setText(trackText);
            heading.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
        }

        heading = (TextView) this.findViewById(R.id.date_text);

        if ((date != null) && (date.length() > 0))
        {
          if (heading != null)
          {
            heading.setText(date);
            heading.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
        }

        heading = (TextView) this.findViewById(R.id.description_text);
        if (heading != null)
          heading.setText((description == null) ? getString(R.string.no_description) : description);

        // Check if artist is available.
        heading = (TextView) this.findViewById(R.id.artist_heading);
        View artistView = this.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (artistView != null)
            artistView.setVisibility(View.VISIBLE);
          if (artistTextView != null)
          {
            artistTextView.setText(artist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
          if (artistTextView != null)
            artistTextView.setVisibility(View.GONE);
        }

        // Update cache status of the selected item
        updateCacheStatus(item.url);

        CacheItem.CacheState cacheState = getCacheStatus(item.url);
        // The download bar stays visible only for an item that is still downloading.
        if (cacheState != CacheItem.CacheState.DOWNLOADING)
        {
          hideDownloadProgress();
        }

        // Restore the cached position
        restoreCachedProgress(item.url);

        // Set duration
        if (item.duration > 0)
        {
          // item.duration is formatted with formatDuration, while the bar's max is duration times
          // 1000 to match the positions the service and cache report.
          this.setTotalTime(TimeFormatter.formatDuration(item.duration));

          // If there is a seek bar, then set the maximum position.
          if (getSeekBar() != null)
            seekBar.setMax(item.duration * 1000);
        }

        // Runs after the stored position is restored, so syncWithService, through updateSeekBar,
        // can replace it with the live position when the service is on this track.
        updateGotoCurrentTrackItem();
        updateMenuItems();
        syncWithService();

        // Report to analytics
        getActivityTitleForAnalytics();
        // The event category embeds the activity name resolved from episodeId.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.episodeId) + ")", "Show Track", title);
      }
    }
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
    if (downloadProgress != null)
    {
      // Only hides the bar; the status text is left as it was.
      downloadProgress.setVisibility(View.GONE);
    }
  }

  private CacheItem.CacheState getCacheStatus(String fileName)
  {
    CacheItem.CacheState cacheState;

    if (cacheService != null)
      cacheState = cacheService.getStatus(fileName);
    else
      cacheState = CacheItem.CacheState.NONE;

    return cacheState;
  }

//
// Broadcast Receivers
//

  public class AudioServiceReceiver extends BroadcastReceiver
  {

    /**
     * Reacts to playback broadcasts from AudioService. STATE_CHANGED counts only for player type 2
     * and when the playlist's current index is the shown track with a matching current item.
     * POSITION_CHANGED is matched by file URL.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
        // Determine the player type associated with the event
        int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
        boolean relevantEvent =
            (playerType == 2) &&
                (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem());
        if (relevantEvent)
        {
          // Enum.valueOf throws on a null or unknown state name, so the service must send one of
          // PlaybackState's exact names.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing)
          {
            // Sync with service to get progress bar to resume
            updateSeekBar();
            startBlinking();
            String fileName = getCurrentTrackFile();
            CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.PLAYING);
            showCacheStatus(status);
          } else if (state == AudioService.PlaybackState.Paused)
          {
            stopBlinking();
            showCacheStatus(CacheItem.CacheState.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped)
          {
            resetProgress();
            startBlinking();
            String fileName = getCurrentTrackFile();
            CacheItem.CacheState status = resolveCacheStatus(fileName, CacheItem.CacheState.STOPPED);
            showCacheStatus(status);
          } else if (state == AudioService.PlaybackState.Preparing)
          {
            startBlinking();
            if (playlist != null)
            {
              item = playlist.getItem(trackIndex);
              if ((item != null) && item.isDownloadable())
              {
                if ((cacheService == null) || !cacheService.isCached(item.url))
                {
                  showStatusMessage(context.getString(R.string.buffering));
                }
              }
            }
          }
          // Only entering Playing refreshes the goto menu item.
          if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
            updateGotoCurrentTrackItem();
        } else
        {
          // Any state event for another player type or another track resets this screen's bar to
          // zero and shows the play button.
          resetProgress();
          updatePlayPauseButtons(false);
          // If a different track is loaded or nothing is loaded, stop blinking.
          startBlinking();
        }
      } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
      {
        // Synchronize with the position from the service
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");

        // Positions for other files are ignored. A match updates the bar, the time text and the
        // position stored in the cache.
        if (isCurrentFile(fileName))
        {
          // Update SeekBar progress
          int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatPosition(seekPosition));
          }

          // Remember the position in the cache.
          if (cacheService != null)
          {
            cacheService.setPosition(fileName, seekPosition);
          }
        }
      } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to update
      } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
      {
        // Get the new track index and configure the activity to show the new track.
        int newTrackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
        // A different index from the service makes this screen follow to the new track.
        if (newTrackIndex != trackIndex)
          showTrack(newTrackIndex);
      } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
      {
        // Show the error status
        if (audioService != null)
          showCacheStatus(CacheItem.CacheState.ERROR);
      }
    }
  }

  /**
   * Receives download progress, cancellation and errors for single files. Each action is ignored
   * unless its FROM_URI equals the shown track's URL.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentTrackFile()))
          {
            long bytesRead = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);

            // Show download progress
            if (totalBytes > 0)
            {
              String downloadProgressMessageFormat = context.getString(R.string.downloading_x_of_y_bytesize);
              showStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalBytes, downloadProgressMessageFormat));

              int progressSeconds = TimeFormatter.toProgressUnits(bytesRead);
              int durationSeconds = TimeFormatter.toProgressUnits(totalBytes);

              if (downloadProgress == null)
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              if (downloadProgress != null)
              {
                downloadProgress.setMax(durationSeconds);
                downloadProgress.setProgress(progressSeconds);
                downloadProgress.setVisibility(progressSeconds < durationSeconds ? View.VISIBLE : View.GONE);
              }
            } else
            {
              String downloadProgressMessageFormat = context.getString(R.string.downloading_x_bytesize);
              showStatusMessage(TimeFormatter.formatSize(context, bytesRead, downloadProgressMessageFormat));
            }

            // Progress can move the status from queued to downloading, which changes the cancel
            // and download items.
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentTrackFile()))
          {
            showCacheStatus(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentTrackFile()))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            // A non-empty message from the sender is shown inside error_message; otherwise the
            // generic ERROR label is used.
            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
              showStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else
            {
              showCacheStatus(CacheItem.CacheState.ERROR);
            }

            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Receives cache-service broadcasts and, except for LOADED, acts only on those about the shown
   * track's URL.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
        // Either this podcast's cache file or the shared one having loaded is enough to refresh
        // the menu.
        if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1626919725_8c934a2a4f_cache.dat")))
        {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentTrackFile()))
          {
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if (fromUri.equals(getCurrentTrackFile()))
          {
            hideDownloadProgress();
            updateMenuItems();

            showCacheStatus(CacheItem.CacheState.DOWNLOADED);
            // The live service position is stored together with the DOWNLOADED status, so a later
            // play from cache resumes there; only while the service is on this track.
            if ((cacheService != null) && (playlist != null))
            {
              if (isPlayingTrack())
              {
                int currentPosition = audioService.getCurrentPosition();
                // A reported position of -1 stores only the status.
                if (currentPosition != -1)
                {
                  cacheService.setPositionAndStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                } else
                  cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
              } else
                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fileName != null) && (fileName.length() > 0))
        {
          if (fileName.equals(getCurrentTrackFile()))
          {
            // First set status to removed
            showStatusMessage(context.getString(R.string.status_deleted));

            // Then restore the playback or cache status after a delay.
            if (handler != null)
            {
              // The runnable reads the service fields when it runs, not when posted. If both were
              // cleared by onStop in between, only updateMenuItems runs, which hides the cache
              // items.
              handler.postDelayed(new Runnable()
              {
                @Override
                public void run()
                {
                  if (audioService != null)
                  {
                    // Playback state wins: playing or paused shows that state, and only otherwise
                    // the cache status of the shown track is shown.
                    if (audioService.isPlaying())
                      showCacheStatus(CacheItem.CacheState.PLAYING);
                    else if (audioService.isPaused())
                      showCacheStatus(CacheItem.CacheState.PAUSED);
                    else if (cacheService != null)
                    {
                      showCacheStatus(cacheService.getStatus(getCurrentTrackFile()));
                    }

                  } else if (cacheService != null)
                  {
                    showCacheStatus(cacheService.getStatus(getCurrentTrackFile()));
                  }
                  updateMenuItems();
                }
              }, 4500);
            }

            // The toast comes from the activity, so it does not depend on the receiver's context.
            Toast.makeText(Podcast_1626919725_8c934a2a4f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fileName != null) && (fileName.length() > 0))
        {
          if (fileName.equals(getCurrentTrackFile()))
          {
            // Show cancelled status
            showCacheStatus(CacheItem.CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if ((fileName != null) && (fileName.length() > 0))
        {
          if (fileName.equals(getCurrentTrackFile()))
          {
            // Show error status
            String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
              showStatusMessage(context.getString(R.string.error_message, errorMessage));
            } else
            {
              showCacheStatus(CacheItem.CacheState.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
        if ((fileName != null) && (fileName.length() > 0))
        {
          if (fileName.equals(getCurrentTrackFile()))
          {
            String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
            if (status != null)
            {
              CacheItem.CacheState cacheState;

              // valueOf throws on a name that is not a CacheState constant, so the sender must use
              // exact enum names.
              cacheState = CacheItem.CacheState.valueOf(status);
              showCacheStatus(cacheState);

              updateMenuItems();
            }
          }
        }
      }
    }
  }

}
