/*
 * Runs a track-list screen that controls a bound AudioService. It builds or loads a Playlist,
 * shows it through a PlaylistAdapter, and turns button clicks and context-menu and options-menu
 * picks into intents for AudioService, AudioCacheService, SetRingtoneService and
 * Audio610000_PlaylistManager. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop undoes both, so service-driven updates reach the UI only between those
 * calls. The screen's playlist and the service's playlist are matched through isSamePlaylist, and
 * the seek bar, title and play/pause buttons follow the service only while it plays this playlist.
 * Shuffle and repeat modes live in shared preferences and are applied to each playlist that is
 * built, loaded or expanded, while track info is looked up behind a progress dialog (id 3) whose
 * results fill the fields that the info dialog (id 2) displays.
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

/**
 * The activity is its own click, context-menu and adapter listener: refreshList passes it to
 * PlaylistAdapter for each listener slot, and onCreate attaches it to every transport and mode
 * button, so onClick and onContextItemSelected receive all user actions.
 */
public class Audio610000 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
  AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener
{
  private static boolean firstRun = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable is its only
   * user here.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background colour from the toolbar swatch, applied to the inflated music controls in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is saved
   * with the instance state and lets updatePlaybackState and the receivers tell whether the
   * no_track text is showing.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy. Clicks and broadcasts
   * can arrive before the connection comes up, which is why almost every use checks it for null
   * first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set only by cacheConnection. While it is null, download and delete requests go to
   * AudioCacheService as intents, and cancel requests are dropped.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so a background sync does not outlive the visible screen.
   */
  private Audio610000.CacheSyncTask cacheTask;
  /**
   * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
   * it belongs to the dialog built last and is replaced when that dialog is removed and rebuilt.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
   * by onPrepareDialog, so a rotation keeps the reader's place in a long description.
   */
  int trackInfoScrollY;
  /**
   * These six strings are what the info dialog shows. setStreamTrackInfo or the lookup callbacks
   * fill them, onPrepareDialog hides each row whose string is null or empty, and all of them are
   * saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null means a lookup is under way. It is saved as
   * GettingTrackInfo, and onCreate treats a restored item as an active lookup.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A url equal to this is not fetched again, because shouldFetchStreamInfo rejects it, so
   * onPrepareDialog shows empty stream info for it. The value survives recreation under the
   * LastBad7Html key.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the track arrays need expanding. It decides
   * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection, or refreshList with a service present, starts track 0
   * and clears the flag; a pending autoPlayTrack takes precedence over it.
   */
  private boolean refreshPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose expanded action view serves as the progress indicator; null before the
   * menu is built or when the menu has no refresh action.
   */
  private MenuItem refreshItem;
  /**
   * Records a progress request made while refreshItem was still null, so onCreateOptionsMenu can
   * expand the item once it exists. It is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It follows playlistExpandable in onCreate and
   * is saved with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is on screen. Its OK button and cancel listener clear it, and
   * onSaveInstanceState captures the dialog's scroll position only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist. When onServiceConnected finds the service holding the same playlist,
   * this field is pointed at the service's own instance, so index and state changes are shared
   * between the two.
   */
  private Playlist playlist;
  private AdLoader adHolder;
  /**
   * The views below are looked up lazily with findViewById and cached. onStop clears seekBar and
   * trackTitleView so they are found again after the screen restarts.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int appNameId = -1;
  /**
   * The pending set-as request (1 ringtone, 2 notification, 3 alarm, as in the context-menu
   * groups) and its track index. They must survive the rationale dialog, the runtime permission
   * prompt and the write-settings screen; -1 in either means nothing is pending.
   */
  private int permissionRequest = -1;
  private int permissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting colours used until applyThemeColors replaces them from the theme or the toolbar
   * swatch. accentColor tints the transport controls and active modes, and tintColor tints the
   * inactive mode indicators.
   */
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBinding is set before each bindService and reset in onStop only when the service is
   * bound, so onStart does not issue a second bind while one is still pending. serviceBound turns
   * true in onServiceConnected.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches that decide which entries createTrackMenu adds and which groups
   * onContextItemSelected acts on. shareInActionBar pins the share item in onCreateOptionsMenu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareInActionBar = true;
  /**
   * Phase of the pause blink; the blinker runnable flips it on each tick.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it from the track-info
   * callbacks touch views on that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra, read only on a fresh start. It is played once, when
   * the service connects or the list refreshes, and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Aligns the screen with the service as soon as the binding is up: the UI state first, then
   * which playlist wins, then any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // updatePlaybackState runs straight after the fields are set, so the seek bar, title and
      // buttons show whatever the service was already doing before this screen opened.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackState();
      isDebugLogging();
      // A service paused on this playlist makes the elapsed-time label blink, as a Paused
      // broadcast would, since that broadcast may have been sent while the screen was not
      // listening.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // The service already holds the same playlist, so the activity adopts the service's
          // instance, sharing one current index and state, and the adapter is pointed at that
          // instance.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setPlayWhenReady(isCacheSyncEnabled());
            isCacheSyncEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it receives this screen's. A service
          // holding a different, non-empty playlist is left untouched and keeps playing it.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setPlayWhenReady(isCacheSyncEnabled());
        }
        isCacheSyncEnabled();
        // A pending auto-play track wins over refreshPending. Both are cleared so a later
        // reconnect does not start playback again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The indicators are redrawn now that the service can act as a fallback source of the modes.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Used when the cache service is bound with this connection. On connect, the service picks its
   * shared data file and then merges this screen's own file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // selectFile runs before loadAndMerge, so the merge is done with audio_cache.dat already
      // chosen.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio610000_cache.dat");
      isCacheSyncEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      adHolder = null;
      isCacheSyncEnabled();
    }
  };
  // Toggles the current time label while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Alternates VISIBLE (0) and INVISIBLE (4) rather than GONE, so the label keeps its space
      // and the controls row does not shift while it blinks. Nothing happens until the time view
      // has been found.
      if (currentTimeView != null)
      {
        TextView view;
        int visibility;
        if (blinkOn)
        {
          view = currentTimeView;
          visibility = 0;
        }
        else
        {
          view = currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Polls the service once a second while it plays, moving the seek bar and the elapsed-time
   * label. It reposts itself only while isPlaying is true, so a stopped or paused service ends the
   * chain until updatePlaybackState posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 from getPosition means no position is known, so the label falls back to 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(Audio610000.this.progressUpdater, 1000L);
          }
          return;
        }
        isDebugLogging();
      }
    }
  };

  /**
   * Builds share text as "title (artist, album, year)" with only the non-empty parts, adds the uri
   * for remote items and wraps the result in listening_to. Example: title Song, no artist, album
   * LP and year 1999 give "Song (LP, 1999)"; a year alone gives "Song (1999)". A track without a
   * title falls back to its uri, and a null item yields listening_to with an empty argument.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items get their uri after a space, so the shared message carries the stream
        // address; local items keep the bare title.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the request and track first, because the rationale dialog, onRequestPermissionsResult
   * and onActivityResult read the pair back later. Without the storage permission it shows the
   * rationale dialog or asks directly, then returns. With the permission, request codes 1, 2 and 3
   * become sound types 1, 2 and 4, which getSoundTypeName names ringtone, notification sound and
   * alarm sound.
   */
  private void setTrackAs(int request, int track)
  {
    this.permissionRequest = request;
    this.permissionTrack = track;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any answer other than positive drops the pending request.
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequest = -1;
                permissionTrack = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request number doubles as the permission request code, so
                // onRequestPermissionsResult can pick the sound type from the code alone.
                ActivityCompat.requestPermissions(Audio610000.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
                return;
              default:
                permissionRequest = -1;
                permissionTrack = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequest = -1;
            permissionTrack = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
      return;
    }
    // Request 3 maps to type 4, not 3, because getSoundTypeName names 4 the alarm sound and throws
    // for 3.
    switch (request)
    {
      case 1:
        setTrackAsSound(track, 1);
        break;
      case 2:
        setTrackAsSound(track, 2);
        break;
      case 3:
        setTrackAsSound(track, 4);
        break;
      default:
        break;
    }
    // The pair is cleared after a direct run so a later onActivityResult cannot repeat the
    // request.
    this.permissionRequest = -1;
    this.permissionTrack = -1;
  }

  /**
   * Asks Audio610000_PlaylistManager to load the saved JSON playlist, passing maxAge in
   * milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts; on
   * not-loaded, the playlist is expanded from resources instead.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.action.LOAD", null, this, Audio610000_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610000_playlist.json");
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the info-dialog fields for a live stream. Example: item title Radio with current song
   * Tune gives Radio, a blank line, then Tune. The shoutcast block lists online or offline status,
   * current and limit listeners, peak, maximum and bitrate on separate lines. Artist, album and
   * year are blanked so their rows hide, and the item's description is kept.
   */
  private void setStreamTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcast;
    // Null, or the object returned by TrackInfo2.empty() (compared by reference), means no stream
    // data, so only the item title is shown and the shoutcast row is hidden.
    if (info != null && info != TrackInfo2.empty())
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = info.getCurrentSong().length() > 0 ? item.title + separator + separator + info.getCurrentSong() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.listenerLimit)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Marks the lookup finished at once, so onSaveInstanceState stops recording it. It then, on the
   * main thread, swaps the progress dialog for the info dialog, opened at its top.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed before dialog 2 is shown, and the fields are set before
          // showDialog, so onPrepareDialog fills the views from the new values.
          removeDialog(3);
          setStreamTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          shouldFetchStreamInfo(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the muted tint. SHUFFLE keeps the icon and uses the accent
   * colour, so colour alone tells the two modes apart.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to both the screen's playlist and the service's, redraws the indicator, saves
   * the mode under PLAYLIST_MODE and shows the message when one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // When the service's list holds the same items as this screen's, which covers the case where
      // onServiceConnected made both fields one instance, it is not shuffled a second time.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // The saved name is what getShuffleMode returns from now on, since the stored mode takes
        // precedence over the playlist's and the service's own.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the muted tint; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the accent colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode even when it holds a different playlist. The mode is saved under
   * REPEAT_MODE, which getRepeatMode prefers over both the playlist and the service.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument; back or a
   * touch outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only while the service is playing this activity's playlist. Otherwise play is
    // shown.
    boolean showPause = playing && isPlayingThisPlaylist();
    // The buttons come from the music_controls layout that onCreate inflates from a ViewStub, so
    // the lookup is retried until they exist.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean shouldRefreshOnPlay()
  {
    return true;
  }

  /**
   * Runs on CacheSyncTask's background thread. It needs the cache service and a non-empty name,
   * then checks for a file at the path the service gives for that name.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * False for a null url or the url remembered in lastBadHtml, so a stream that failed before is
   * shown with empty info instead of being fetched again.
   */
  private boolean shouldFetchStreamInfo(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * Used when Settings.System.canWrite is false. The positive button opens the system
   * write-settings screen for this app's package with request code 50, and onActivityResult then
   * rechecks the permission and resumes setTrackAs with the stored pair. Any other answer drops
   * the pair.
   */
  private void requestWriteSettings(int request, int track)
  {
    this.permissionRequest = request;
    this.permissionTrack = track;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequest = -1;
            permissionTrack = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package uri is a literal, so it has to match the app's package name for the
            // screen to show this app's setting.
            intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
            startActivityForResult(intent, 50);
            return;
          }
          default:
            permissionRequest = -1;
            permissionTrack = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequest = -1;
        permissionTrack = -1;
      }
    });
  }

  // Hands the given playlist to the service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.verifyState();
        // If the service's list already is this screen's list, no index needs remapping. Otherwise
        // only a playlist with the same identity is taken over; a different playlist makes the
        // method return, and the service keeps its own.
        if (!current.isIdentical(playlist))
        {
          if (!current.isSamePlaylist(newPlaylist))
          {
            return;
          }
          // The service's index is kept when the item at that index is still the service's current
          // item. Otherwise that item is looked up in the new list, first as an item, then by uri.
          // Example: the current item is no longer at the service's index and sits at 5 in the new
          // list, so the new list moves to 5; not found gives -1, which isValidIndex rejects.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1)
              {
                index = newPlaylist.indexOf(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state, so it reports the same state as
        // the list it replaces.
        newPlaylist.state = audioService.getState();
      }
      // Also reached when the service had no list. resumePosition is zeroed with every hand-over,
      // as in the other setPlaylist calls.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // One toast is reused, so quick repeated messages replace its text instead of queuing.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isDebugLogging()
  {
    return false;
  }

  /**
   * -1 means no swatch colour: the accent becomes the title colour of the toolbar_theme attribute,
   * or keeps its previous value when that attribute does not resolve. tintColor becomes the
   * theme's subtitle colour derived from the accent, or the accent itself. The transport buttons,
   * title and times get the accent; the shuffle and repeat indicators get the tint.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, themeId));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    tintColor = accentColor;
    int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      tintColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(accentColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null)
    {
      currentView.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null)
    {
      totalView.setTextColor(accentColor);
    }
  }

  /**
   * Checks, in order, mounted storage, a playlist, a valid index, a track that is not a live
   * stream and, for ringtones, a phone radio; each failure shows a long toast and stops. A passing
   * track goes to SetRingtoneService with its playlist folder and sound type, and
   * SetRingtoneReceiver listens for that service's broadcasts.
   */
  private void setTrackAsSound(int index, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // The type must be 1, 2 or 4 here, since getSoundTypeName throws for any other value.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  private static boolean shouldUpdateNowPlaying()
  {
    return true;
  }

  /**
   * Moves the playlist to index. Only when the adapter has an item at that index and the service
   * is known is the playlist handed over and the play action sent with TRACK_INDEX; otherwise only
   * the playlist's index changes.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setPlayWhenReady(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // A known but unbound service is bound again with the same intent, and onServiceConnected
      // then refreshes the UI. When it is already bound, the UI is refreshed at once.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackState();
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private static boolean isCacheSyncEnabled()
  {
    return false;
  }

  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Example: 4 gives alarm_sound and 2 gives notification_sound, while 3 or any other value throws
   * IllegalArgumentException, so callers must translate request codes first.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != 4)
    {
      switch (type)
      {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is set even when no view is found, so the saved state and the no_track checks
   * reflect the intended title.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Parks an empty template playlist in the manager's static slot, then asks the manager service
   * to fill it from the four track resource arrays and save it as Audio610000_playlist.json. The
   * template carries the folder, AUTOMATIC source, saved modes and class-name id that onCreate
   * also uses, so playlists from both paths carry the same id. Progress shows until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio610000_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio610000/playlist_32";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // The template is stored before startService, so it is in place when the intent is handled.
    Audio610000_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio610000_track_files);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio610000_track_titles);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio610000_track_descriptions);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio610000_track_types);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610000_playlist.json");
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
   * to the saved position. With both a playlist and a service, a pending auto-play or refresh
   * starts only if the service is stopped, or paused on a different playlist; playback already
   * running, or paused on this list, is left alone.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio610000));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Reads as "stopped, or paused and not this playlist", since && binds tighter than ||.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(autoPlayTrack);
        }
        // autoPlayTrack is cleared even when nothing was started, so a later refresh does not
        // start it.
        autoPlayTrack = -1;
      }
      else
      {
        // With nothing pending the method returns early, leaving refreshPending untouched.
        if (!refreshPending)
        {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
      }
      refreshPending = false;
    }
  }

  /**
   * A named file rather than getPreferences, which is keyed by the activity class. The modes
   * stored here are keyed by this fixed name instead.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved mode wins. The playlist, then the service, then OFF are used only when getPrefs
   * returns null, because loadSavedRepeatMode otherwise turns a missing key into OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * As getRepeatMode: the saved shuffle mode wins, and the fallbacks apply only without
   * preferences.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * A stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException;
   * the same holds for ShuffleMode below.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Defaults to the top row (0) when nothing was saved; the index comes from saveListPosition.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the playlist's
   * state and current index, in the activity-keyed preferences.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Used when the service stops: the seek bar and the elapsed time return to zero.
   */
  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The gate for every service-driven UI change: true only when a service is known, this screen
   * has a playlist, and isSamePlaylist says the service holds it.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below Android 6.0 (API 23) there is no runtime write-settings check, so the permission counts
   * as granted.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager is treated as a phone. PHONE_TYPE_NONE (0) means no voice radio,
   * which hides the ringtone entry and refuses ringtone requests.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Compares with the MEDIA_MOUNTED value, so read-only or removed storage fails.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item's action view is the progress display. Before the menu exists, the
   * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void showRefreshProgress()
  {
    boolean pending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Also drops any remembered request, so a menu built later does not show stale progress.
   */
  private void hideRefreshProgress()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Rebuilds the playback UI from the service. While the service plays this playlist, the seek bar
   * is enabled, sized to the duration and positioned once the player is prepared; the poller
   * starts if playing, and a new seek listener is installed. Otherwise everything resets to 0:00
   * and no_track, and the list redraws.
   */
  private void updatePlaybackState()
  {
    // Looked up on every call, because onStop clears the cached seek bar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when no title view is cached or
          // the title is unset or shows no_track, so titles set by broadcasts, such as an error
          // message, stay.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String time;
          if (position != -1)
          {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          // -1 from getDuration shows 0:00.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek. The poller's setProgress calls report fromUser false, so they
            // never feed back into seekTo.
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Not playing this playlist: the controls are disabled and reset, so they do not show
      // another screen's playback.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE intent, which names the file
   * to write.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.action.SAVE", null, this, Audio610000_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610000_playlist.json");
    Audio610000_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Needs the time view. After stopping, the label is forced visible so it does not stay hidden
   * mid-blink.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio610000");
  }

  @Override
  public final void createTrackMenu(ContextMenu menu, int position)
  {
    // Each entry's group id encodes the action and its item id the row position, and
    // onContextItemSelected reads both back. The track-info entry (group 6) is added only when the
    // row has an item, and the ringtone entry only on a device with a phone radio.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio610000_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Class names of the screens that may act as this one's parent, from the activity_000_classes
    // array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker with the material argument.
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Request 50 is the write-settings screen opened by requestWriteSettings. Its result code is
    // not consulted; instead the permission is rechecked directly, and the stored request is
    // resumed only when both stored values are set, or dropped when the permission is still
    // missing.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (permissionRequest != -1 && permissionTrack != -1)
        {
          setTrackAs(permissionRequest, permissionTrack);
        }
      }
      else
      {
        permissionRequest = -1;
        permissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      // Routes the transport and mode buttons by view id; null views and other ids are ignored.
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands this screen's playlist to the service and plays its current index, or 0
        // without a playlist, with player type 0. Nothing happens before the service is known.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio610000");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this list, prev and next go to the service. Otherwise only the
        // local cursor moves and the list redraws, so the next play starts from the new track.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
        switch (getRepeatMode())
        {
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
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Dispatches a row's context action: the item id is the row position and the group id the
    // action chosen in createTrackMenu. An id of -1 and unknown groups go to super, and every
    // handled group returns true even when a condition stopped the action.
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        switch (groupId)
        {
          // Ringtone, notification and alarm each need write-settings first, and setTrackAs then
          // checks the storage permission, so a request may pass through two prompts before
          // SetRingtoneService starts.
          case 1:
            if (ringtoneEnabled)
            {
              if (canWriteSettings())
              {
                setTrackAs(1, itemId);
                break;
              }
              requestWriteSettings(1, itemId);
            }
            break;
          case 2:
            if (notificationEnabled)
            {
              if (canWriteSettings())
              {
                setTrackAs(2, itemId);
                break;
              }
              requestWriteSettings(2, itemId);
            }
            break;
          case 3:
            if (alarmEnabled)
            {
              if (canWriteSettings())
              {
                setTrackAs(3, itemId);
                break;
              }
              requestWriteSettings(3, itemId);
            }
            break;
          case 4:
            if (shareEnabled)
            {
              Intent intent = null;
              if (this.playlist != null)
              {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null)
                {
                  // Builds a plain-text SEND intent from describeItem, falling back to
                  // listening_to with the app name when the text is empty.
                  String description = describeItem(track);
                  String shareText = description.length() == 0
                      ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : description;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                }
                else
                {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null)
              {
                startActivity(intent);
              }
            }
            break;
          // Download the track, then play it
          case 11:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null && track.isDownloadable() && !track.type.isLiveStream())
              {
                // Separate RequestCodes.next() values keep the play and load PendingIntents apart,
                // since PendingIntent.getService returns an existing match for the same code and
                // intent regardless of extras.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = this.playlist;
                String title = track.title;
                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null)
                {
                  playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio610000_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty())
                {
                  playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                }
                // The play intent carries a PendingIntent that loads this screen's saved playlist
                // JSON, alongside the playlist id, the manager prefix and the title.
                Intent loadIntent = Audio610000_PlaylistManager.createLoadIntent(this, "Audio610000_playlist.json");
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlay != null)
                {
                  // A connected cache service gets the download call directly with the pending
                  // play intent. Otherwise a DOWNLOAD intent with AUTOPLAY true carries that same
                  // pending intent.
                  if (audioCacheService != null)
                  {
                    audioCacheService.download(track.uri, false, true, pendingPlay);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingPlay);
                    startService(downloadIntent);
                  }
                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Audio", "Play", "Audio610000");
                  break;
                }
                // A null PendingIntent ends with an error toast instead of a download.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
            break;
          // Download the track without playing it
          case 12:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null && track.isDownloadable() && !track.type.isLiveStream())
              {
                // Without a connected cache service, the download goes out as an intent with
                // AUTOPLAY false.
                if (audioCacheService == null)
                {
                  Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  break;
                }
                audioCacheService.download(track.uri, false);
              }
            }
            break;
          case 13:
            // Cancel needs the connected cache service; without it the request is dropped.
            if (this.playlist != null && audioCacheService != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                audioCacheService.cancel(track.uri);
              }
            }
            break;
          // Groups 14 and 15 both play the row now.
          case 14:
          case 15:
            playTrack(itemId);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio610000");
            break;
          case 16:
            // Pause and stop act only when the row is the current track and the service's playlist
            // is this one.
            if (audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
            {
              audioService.resumePosition = 0;
              audioService.setPlayWhenReady(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
          case 17:
            if (audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
            {
              audioService.resumePosition = 0;
              audioService.setPlayWhenReady(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
          case 18:
            // Rewind: for the row that is playing, the service seeks to 0 and the cached position
            // is reset; for any other row, only the cache service's stored position is reset. The
            // list redraws only when something changed.
            if (audioService != null && this.playlist != null)
            {
              boolean changed = false;
              if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
              {
                audioService.resumePosition = 0;
                audioService.setPlayWhenReady(false);
                audioService.seekTo(0);
                if (audioCacheService != null)
                {
                  audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                }
                changed = true;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            if (this.playlist != null)
            {
              AudioItem track = this.playlist.getItem(itemId);
              if (track != null)
              {
                // Delete goes to the connected cache service, or out as a DELETE intent when none
                // is connected.
                if (audioCacheService == null)
                {
                  Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", track.uri);
                  startService(deleteIntent);
                  break;
                }
                audioCacheService.delete(track.uri);
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
      }
      else if (this.playlist != null)
      {
        // Group 6 stores the item and opens the progress dialog, and onPrepareDialog for id 3 then
        // starts the matching lookup task.
        AudioItem track = this.playlist.getItem(itemId);
        if (track != null)
        {
          trackInfoItem = track;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    // Sets up the screen in order: music controls from the ViewStub, button listeners,
    // RecyclerView, restored state, auto-play track, then the playlist source. The playlist is
    // built directly from resources when it does not need expanding, loaded through the manager
    // when it does, and left to the manager's broadcasts when the manager is already initialized.
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio610000_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated layout with its own id instead of giving it a new one.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean trackInfoActive;
    if (bundle != null)
    {
      // The keys read here must match those written in onSaveInstanceState, including the
      // LastBad7Html spelling.
      trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoActive;
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A lookup that was running before recreation counts as active, which makes a playlist load
      // below pass a maximum age of 0.
      if (trackInfoItem != null)
      {
        trackInfoActive = true;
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
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }
    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh start, so recreation after a rotation does not replay
    // the track.
    if (intent != null && bundle == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    refreshPending = false;
    // Manager not initialized: expandable track arrays are loaded from the saved JSON with a
    // maximum age of 86400000 ms (24 hours), or 0 when the info dialog or a lookup is active.
    if (!Audio610000_PlaylistManager.isInitialized(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio610000_track_types, R.array.Audio610000_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
      }
      else
      {
        // Arrays that need no expanding become a playlist at once, with the same folder, source,
        // saved modes and class-name id that expandPlaylist uses, and are shown immediately.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio610000/playlist_32";
        Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio610000_track_files,
            R.array.Audio610000_track_titles, R.array.Audio610000_track_descriptions, R.array.Audio610000_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.id = getClass().getName();
        playlist = tracksBuilder.build();
        refreshList();
      }
    }
    else
    {
      // With the manager already initialized, expandability is recomputed only on a fresh start,
      // since a restored bundle already supplied it; an expansion still running shows progress
      // again.
      if (bundle == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio610000_track_types, R.array.Audio610000_track_files);
      }
      if (Audio610000_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    // Volume keys adjust stream 3, AudioManager.STREAM_MUSIC, while this screen is in front.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }
    // Theme colours are applied now, and onToolbarSwatchReady may apply swatch colours later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Managed dialogs: 2 is the info dialog built around trackInfoView, and 3 is the indeterminate
    // progress shown during a lookup. Both are reused until removeDialog drops them.
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            // Closing the info dialog clears showingTrackInfo, so its scroll position is no longer
            // saved and it is not treated as open after recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling stops a running lookup, forgets the item so onSaveInstanceState does not
            // record it, and removes the dialog.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With shareInActionBar set, the share item is forced into the action bar with its icon;
    // otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
    // progress request remembered before the menu existed is replayed now.
    if (shareInActionBar)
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
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // Stops a running lookup and, below, the blinker so nothing calls back into the destroyed
    // screen; the service binding was already released in onStop.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    // Items not marked handled fall through to super.
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding, so refreshList can scroll back to it when
        // PLAYLIST_EXPANDED arrives.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio610000");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat choices apply only when a playlist exists; otherwise the item goes to super.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // The share text prefers the service's now-playing text when a track is prepared, skipping
        // the no_track text, and adds the uri for remote items. Without a prepared service it
        // describes the playlist's current item, and empty text falls back to listening_to with
        // the app name.
        if (audioService != null && audioService.isPrepared())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote())
          {
            if (text.length() > 0)
            {
              text = text + " ";
            }
            text = text + current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = describeItem(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saving on every pause keeps the stored list position and track current even if the process
    // is later killed.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For dialog 2, each of the artist, album, year, shoutcast and description rows shows its
    // heading, divider and text when its field is non-empty, and hides them otherwise. For dialog
    // 3, it starts the lookup that fits the item: stream info, asset tags or remote tags.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // A missing title shows the track_has_no_title text rather than an empty line.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Scrolling is posted so it runs after the new text has been laid out; called
              // straight away, it would be limited by the old content height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams use StreamInfoTask unless their url matches lastBadHtml, in which case
        // empty info is shown without a fetch.
        if (item.type.isLiveStream())
        {
          if (shouldFetchStreamInfo(item.uri))
          {
            this.trackInfoItem = item;
            StreamInfoTask streamTask = new StreamInfoTask(new Audio610000$TrackInfoDownloadListener(this, item));
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoListener tagListener = new Audio610000$TrackInfoLoadedListener(this, item);
        // Assets are opened as a file descriptor under the playlist folder. Example: folder
        // Audio610000/playlist_32 and uri a.mp3 open Audio610000/playlist_32/a.mp3, while an empty
        // or null folder opens the uri alone.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          trackInfoTask = assetTask;
          try
          {
            String fileName = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the progress dialog is closed and the item's own title
            // and description are shown instead.
            e.printStackTrace();
            trackInfoTask = null;
            this.trackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Audio610000$TrackInfoFallbackRunnable(this, item));
            }
            return;
          }
        }
        // Anything that is neither live nor an asset is read from its uri by RemoteInfoTask.
        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{item.uri});
        return;
      }
      // With no item to look up, the progress dialog is closed and a toast says no info could be
      // had.
      if (handler != null)
      {
        handler.post(new Audio610000$TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Each time the menu opens, the radio items in the shuffle and repeat submenus are checked to
    // match the current modes; repeat defaults to the off item.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 come from setTrackAs and map to sound types 1, 2 and 4 for the
    // stored track, and a denied or empty result does nothing. The pending pair is cleared for
    // every code, including codes passed to super.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setTrackAsSound(this.permissionTrack, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setTrackAsSound(this.permissionTrack, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setTrackAsSound(this.permissionTrack, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequest = -1;
    this.permissionTrack = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED status
    // reloads with a 24-hour maximum age, and any other status leaves the list as is.
    if (playlistExpandable)
    {
      AdManager.resetAds();
      PlaylistStatus status = Audio610000_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set while a configuration change retains an instance; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    // Writes the keys that onCreate reads back. The dialog scroll position is taken from the live
    // ScrollView only while the info dialog shows; otherwise no position is written, and onCreate
    // reads 0.
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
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
  public void onStart()
  {
    // Binds AudioService with a START action unless a bind is done or pending, registers the three
    // receivers with the local broadcast manager, then draws the current state. On a first start,
    // before onServiceConnected, updatePlaybackState finds no service and shows the no_track
    // state.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // Receivers are created only when their field is null, and onStop nulls each after
    // unregistering it, so every start and stop pair registers each receiver once.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlaybackState();
  }

  @Override
  public void onStop()
  {
    // An expandable playlist that the manager does not report as up to date is saved first. Then
    // the cache task is cancelled, the service unbound, the receivers unregistered and the cached
    // views dropped, so onStart looks them up again.
    super.onStop();
    if (playlistExpandable && !Audio610000_PlaylistManager.isUpToDate(this))
    {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 as the background means no swatch colour, so the controls keep their background. The
    // foreground is passed on, where -1 means the theme colour.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's results. A loaded or expanded playlist replaces the screen's,
   * takes the saved modes, is matched with the service and shown. Not-loaded falls back to
   * expansion, and an ERROR broadcast with status ERROR_EXPANDING hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // Decided before the field is replaced, so it compares against the list this screen showed
        // until now: the service is re-pointed only if it had no playlist or the same one.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands its result over through its static playlist slot rather than through
        // the broadcast's extras.
        Playlist loadedPlaylist = Audio610000_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (updateService)
          {
            // updateService stays true only when audioService is non-null, so this call does not
            // see a null service.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          shouldRefreshOnPlay();
          updatePlaybackState();
          isDebugLogging();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
          isCacheSyncEnabled();
        }
        return;
      }
      if ("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // There is no saved playlist to load, so one is built by expansion instead.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio610000_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          isCacheSyncEnabled();
        }
        hideRefreshProgress();
        return;
      }
      if (!"com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev805483.app912635.Audio610000.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
          // IllegalArgumentException.
          switch (PlaylistStatus.valueOf(status))
          {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheSyncEnabled();
    }
  }

  /**
   * Mirrors AudioService broadcasts into the UI, but drops every broadcast unless the service is
   * playing this screen's playlist, so another screen's playback never moves these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
        intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws on anything else,
        // including null.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Preparing already shows the pause button and restarts the time at 0:00 before playback
          // begins.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop, a real title is blanked, while the no_track text is left as it is.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            shouldRefreshOnPlay();
            updatePlaybackState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and starts blinking the time label.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // SEEK_POSITION defaults to 0 when the extra is absent.
          int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        isDebugLogging();
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        shouldUpdateNowPlaying();
        String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
        // Empty or null text becomes no_track. Non-empty text that arrives while the service is
        // stopped and a real title is showing blanks the title instead, so a stopped player does
        // not show a fresh track name.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
      {
        // An ERROR broadcast's message becomes the title until the next now-playing text or state
        // change replaces it.
        String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute, because doInBackground and onPostExecute read it without a null
     * check.
     */
    Audio610000 activity;

    /**
     * Runs off the main thread and reads the activity's playlist and services. For each track the
     * cache service knows, the cached flag is matched against the file on storage, queued
     * downloads start when connected, and stale PLAYING or STREAMING states become STOPPED. The
     * service's current track in this playlist then gets PLAYING, STREAMING or PAUSED. Returns
     * whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null)
      {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean connected = NetworkState.isConnected();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, no track here counts as current, so every
          // PLAYING or STREAMING state in this list is reset to STOPPED.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.matches(currentItem);
              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.get(uri);
                if (cacheItem.cached)
                {
                  // A cached flag survives only while storage is available and the file exists;
                  // otherwise it is cleared.
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED entry not yet flagged as cached is flagged when its file exists,
                  // or set back to NONE when it does not.
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.audioCacheService.setCached(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads start only while connected, and never for live streams or items
                // that are not downloadable.
                if (connected && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.type.isLiveStream())
                  {
                    activity.audioCacheService.download(track.uri, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrent))
                {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while playing and
              // PAUSED while paused; in any other service state it is skipped without marking a
              // change.
              if (playingThisPlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service, only the file matching runs and play states are left as
          // they are.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (activity.audioCacheService.contains(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.get(uri);
                if (cacheItem.cached)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    // A cached entry whose file is still present needs no change and skips marking
                    // one.
                    continue;
                  }
                  activity.audioCacheService.setCached(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.audioCacheService.setCached(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread; the list is redrawn only for an uncancelled run that changed
      // something.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // The steps the track-info callback files (Audio610000$TrackInfoDownloadListener...) take around filling the fields.

  /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
  void dismissTrackInfoProgress()
  {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
  void refreshTrackInfoViews()
  {
    // Removing dialog 2 discards its view as well, so onCreateDialog inflates a new trackInfoView
    // next time.
    removeDialog(2);
  }

  /** The info dialog opens at its top. */
  void resetTrackInfoState()
  {
    trackInfoScrollY = 0;
  }

  /** Takes the stream info as Audio610000$TrackInfoDownloadListener hands it on; the tasks give a TrackInfo2. */
  void showTrackInfo(AudioItem item, DownloadResult result)
  {
    // The result must be a TrackInfo2; any other DownloadResult throws ClassCastException at this
    // cast.
    showTrackInfo(item, (TrackInfo2) result);
  }
}
