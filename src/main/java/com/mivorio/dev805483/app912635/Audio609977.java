/*
 * Shows a list of audio tracks with a play, pause and seek control bar, and drives playback
 * through a bound AudioService, binding in onStart and unbinding in onStop. The playlist is built
 * straight from resource arrays or, when expandable, loaded or expanded by
 * Audio609977_PlaylistManager. PlaylistManagerReceiver turns that manager's local broadcasts into
 * a new playlist field, which is then synced to the service and the list adapter.
 * AudioServiceReceiver updates the title, seek bar, buttons and blink timer from service
 * broadcasts, while progressUpdater polls the position once a second during playback. Context-menu
 * actions set ringtones through a write-settings then storage permission chain, share, cache
 * tracks, or open a track-info dialog filled by background tasks.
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
 * The activity is itself the click and context-menu listener for the playlist adapter, its row
 * view holders and the control buttons, so every list and control event ends in a method of this
 * class.
 */
public class Audio609977
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
    TrackViewHolder.ItemClickListener, TrackViewHolder.ContextMenuListener
{
  private static boolean sDefaultFlag = true;
  /**
   * One checker is shared by every instance of the activity; isParentReachable asks it whether the
   * "material" parent can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set only by onToolbarSwatchReady when it receives a background colour other than -1; that
   * colour is also painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * Holds the last text passed to setTrackTitle, even when no title view exists. Other methods
   * compare it with the no_track string to decide whether a new now-playing text may replace it,
   * and it is saved as "StatusText" across recreation.
   */
  private String statusText;
  /**
   * Assigned from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
   * action checks it for null, because commands issued before binding completes have no service to
   * go to.
   */
  private AudioService audioService;
  /**
   * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
   * it from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean audioCacheServiceBound;
  /**
   * Set by audioCacheServiceConnection. When it is null, the cache menu actions start
   * AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver mRingtoneReceiver;
  /**
   * Same lifecycle as audioServiceReceiver: created and registered in onStart only when null,
   * unregistered and nulled in onStop.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop; its loop checks isCancelled on each track, so the cancel ends
   * a running pass early.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * The inflated body of the track-info dialog (id 2). onPrepareDialog fills its views, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View mTrackInfoView;
  /**
   * Vertical scroll of the track-info dialog. It is saved in the bundle and reapplied by a posted
   * scrollTo once the description has been laid out.
   */
  int mTrackInfoScrollY;
  /**
   * Texts shown by the track-info dialog. Any of these that is null or empty hides its heading,
   * divider and text in onPrepareDialog, and all are saved and restored so the dialog survives
   * recreation.
   */
  String mTrackInfoTitle;
  String mTrackInfoAlbum;
  String mTrackInfoArtist;
  String mTrackInfoYear;
  String mTrackInfoShoutcast;
  String mTrackInfoDescription;
  /**
   * The item whose info is being fetched while the progress dialog (id 3) shows. It is parcelled
   * as "GettingTrackInfo", and onCreate treats a restored non-null value as an active track-info
   * request.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared when results arrive.
   */
  TrackInfoTask mTrackInfoTask;
  /**
   * Marked volatile because the ShoutcastInfoTask listener writes it. It holds the uri of the last
   * stream whose status page yielded no info, and hasNewHtml compares against it to skip fetching
   * that page again.
   */
  volatile String mLastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need expansion. It decides
   * whether the playlist goes through the manager's load, save and expand actions in onCreate,
   * onRestart and onStop.
   */
  private boolean expandable;
  /**
   * One-shot request to play track 0 once both the playlist and the service exist; each consumer
   * clears it after use.
   */
  private boolean autoPlayFirstTrack;
  private boolean retained;
  /**
   * Found in onCreate. Methods such as playTrackAt, refreshPlaybackUi and the receivers call
   * getAdapter on it directly, so they rely on onCreate having run first.
   */
  protected RecyclerView mRecyclerView;
  protected LinearLayoutManager mRecyclerLayoutManager;
  /**
   * The refresh action item. It is null until onCreateOptionsMenu runs, and stays null when that
   * method removes the refresh action.
   */
  private MenuItem mRefreshItem;
  /**
   * True when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
   * the spinner once the item appears. It is saved as "StartProgressWhenActionReady".
   */
  private boolean mRefreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action. It is set together with
   * expandable when the playlist has to go through the manager.
   */
  private boolean needsRefresh;
  /**
   * True while the track-info dialog is meant to be visible. It is cleared by the OK button or by
   * cancel, and saved so the dialog content can be restored.
   */
  boolean mShowingTrackInfo;
  /**
   * The activity's playlist. After onServiceConnected adopts the service's playlist it can be the
   * very same object the service plays, so changes to one show in the other.
   */
  private Playlist playlist;
  private AudioCacheHelper cacheHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton mPlayButton;
  private ImageButton mPauseButton;
  /**
   * Passed to AppUtils.getAppTitle when a share message has no track text of its own.
   */
  int fallbackIndex = -1;
  /**
   * A pending ringtone request (menu type 1 to 3) and its track index, kept across the rationale
   * dialog, the permission request and the system settings screen. -1 means no request, and every
   * path that ends a request resets both fields.
   */
  private int mRequestCode = -1;
  private int mRequestTrack = -1;
  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayerType defaultPlayerType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and then reused for later messages.
   */
  private Toast toast = null;
  /**
   * Icon and text colours for the control bar. Both start at the same value and are replaced by
   * applyTint; the shuffle and repeat icons switch between the two to show whether they are on.
   */
  private int activeTint = -536870913;
  private int inactiveTint = -536870913;
  /**
   * audioServiceBinding is set as soon as bindService is called, so onStart does not bind a second
   * time before the connection callback arrives. onStop clears both flags after unbinding.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * These flags control which entries onTrackContextMenu adds and which onContextItemSelected acts
   * on.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true, onCreateOptionsMenu shows the share item as an always-visible action; otherwise it
   * removes the item.
   */
  private boolean shareAsAction = true;
  /**
   * Flipped on each blinker tick to alternate the current-time view between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts to the thread that built the activity. Task callbacks
   * use it to make dialog changes on that thread.
   */
  private final Handler mHandler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotationIndex = -1;
  /**
   * Track index taken from the "AutoPlayTrack" extra on a fresh start, or -1 for none. It is
   * consumed once, by whichever of onServiceConnected or refreshList first sees both a playlist
   * and a service.
   */
  private int autoPlayIndex = -1;
  /**
   * Bound from onStart or from playTrackAt when a track is started before binding, and unbound in
   * onStop.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder; the service is read through its reference, and the
      // null checks below cover a get() that yields null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      // The UI is refreshed before the playlist check, so the title and seek bar already reflect
      // whatever the service is playing.
      refreshPlaybackUi();
      // Paused playback of this same playlist makes the current time blink, as the Paused
      // broadcast would.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already has a non-empty playlist, it is kept. When it is the same as this
        // one, the activity adopts the service's instance so both share the current index and
        // state; when it is a different playlist, nothing is replaced and the service keeps it.
        if (servicePlaylist != null && servicePlaylist.getCount() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A service with no playlist, or an empty one, receives the activity's playlist with
          // retries and the resume flag reset.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setResumePending(false);
        }
        // A requested index wins over autoPlayFirstTrack. Both requests are cleared so that a
        // rebind does not start the track again.
        if (autoPlayIndex >= 0)
        {
          playTrackAt(autoPlayIndex);
          autoPlayIndex = -1;
          autoPlayFirstTrack = false;
        }
        else if (autoPlayFirstTrack)
        {
          playTrackAt(0);
          autoPlayFirstTrack = false;
        }
      }
      // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to the
      // now-bound service.
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag changes; audioService keeps its last reference until onDestroy clears
      // it.
      audioServiceBound = false;
    }
  };
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      audioCacheServiceBound = true;
      // Tells the cache service which files hold its cache index and this activity's playlist
      // cache.
      audioCacheService.setCacheIndexFile("audio_cache.dat");
      audioCacheService.setPlaylistCacheFile("Audio609977_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioCacheServiceBound = false;
      cacheHelper = null;
    }
  };
  // Blinks the current time while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service position into the seek bar and time label. It re-posts itself every 1000 ms
   * only while the service reports isPlaying, so pausing or stopping ends the loop with no
   * explicit removal.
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
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has no position, and the label shows "0:00" instead
          // of a formatted time.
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
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds a share text of the form "listening_to". For example, title "Song", artist "A", year
   * "1999" and no album give "Song (A, 1999)", and a remote item then appends " " plus its uri. An
   * item without a title gives its uri alone, and a null item gives empty text, which is still
   * wrapped in the string format.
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
        // The parentheses are added only when at least one of artist, album or year is present; a
        // bare title stays unchanged.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          // With an artist, the album and year follow it, each after ", ", for example "Song (A,
          // B, 1999)".
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items get their uri after the decorated title. The title is non-empty on this
        // path, so the space is always added.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the request
   * runs at once. Otherwise the permission is requested with request code equal to the type,
   * either after an explanation dialog or directly, so that onRequestPermissionsResult cases 1 to
   * 3 can resume it.
   */
  private void setSoundWithPermission(int type, int track)
  {
    mRequestCode = type;
    mRequestTrack = track;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog is shown when the platform says an explanation should be given. Only
      // its positive button goes on to request the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // The positive button asks for the permission. The negative
            // button or anything else drops the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              // mRequestCode equals type here, so the result arrives in onRequestPermissionsResult
              // under the same code.
              ActivityCompat.requestPermissions(Audio609977.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, mRequestCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              mRequestCode = -1;
              mRequestTrack = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            mRequestCode = -1;
            mRequestTrack = -1;
          }
        });
        return;
      }
      // This path returns without clearing the pending fields, because onRequestPermissionsResult
      // still needs mRequestTrack; that method clears them afterwards.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Menu types map to ringtone types: 1 stays 1, 2 stays 2, and 3 becomes 4. For example, an
    // alarm request on track 5 calls setRingtoneOrSound(5, 4), which ringtoneTypeName labels as
    // alarm_sound.
    switch (type)
    {
    case 1: 
      setRingtoneOrSound(track, 1);
      break;
    case 2: 
      setRingtoneOrSound(track, 2);
      break;
    case 3: 
      setRingtoneOrSound(track, 4);
      break;
    default: 
      break;
    }
    mRequestCode = -1;
    mRequestTrack = -1;
  }
  
  /**
   * Asks the playlist manager service to LOAD the saved JSON playlist, passing maxAgeMillis as the
   * MAX_AGE extra. onCreate passes 86,400,000 ms (24 hours), or 0 while track info is showing or
   * pending. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.LOAD", null, this, Audio609977_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609977_playlist.json");
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the track-info fields for a stream. The title gains the current song title after a blank
   * line, and a five-line status block is built. Artist, album and year are always blanked, so
   * those dialog sections stay hidden for streams.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcastText;
    // ShoutcastInfo.empty() is compared by reference, so only that exact object, or null, falls to
    // the title-only branch.
    if (info != null && info != ShoutcastInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      mTrackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // Each status value takes one line, separated by the platform line separator. The first line
      // reads online when streamStatus is non-zero and offline when it is zero.
      shoutcastText = new StringBuilder()
        .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      mTrackInfoTitle = item.title;
      shoutcastText = "";
    }
    mTrackInfoShoutcast = shoutcastText;
    mTrackInfoArtist = "";
    mTrackInfoAlbum = "";
    mTrackInfoYear = "";
    mTrackInfoDescription = item.description;
  }
  
  /**
   * Clears the task and pending item at once, then posts to the handler to swap the progress
   * dialog (id 3) for the track-info dialog (id 2). Posting keeps the dialog calls on the
   * handler's thread whichever thread the task callback arrives on.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    mTrackInfoTask = null;
    pendingTrackItem = null;
    if (mHandler != null) {
      mHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, info);
          mTrackInfoScrollY = 0;
          mShowingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL restores the plain shuffle drawable in the inactive tint. SHUFFLE keeps the
   * drawable and uses the active tint. Any other value is handled like SEQUENTIAL.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveTint;
        break;
      case SHUFFLE: 
        color = activeTint;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to both the local and the service playlist, reshuffling when it is turned on,
   * then updates the icon, persists "PLAYLIST_MODE" and optionally shows a toast. The options-menu
   * callers pass null, so they show no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getSavedShuffleMode sees the new value as soon as this
        // returns.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the repeat drawable in the inactive tint. ONE_TRACK switches to the repeat-one
   * drawable and ALL_TRACKS to the repeat drawable, both in the active tint. Any other value is
   * handled like OFF.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveTint;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeTint;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeTint;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the mode on the service first and then on the local playlist, so both agree even when
   * they are different objects. It then updates the icon, persists "REPEAT_MODE" with a
   * synchronous commit and shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * The same click listener serves both buttons and tells them apart by its `which` argument. The
   * cancel listener covers back presses and taps outside, which fire neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The pause button is shown only when the service is playing and its playlist is this one.
   * Playback of another playlist therefore leaves the play button here. Both buttons are found
   * lazily and cached in their fields.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (mPlayButton == null) {
      mPlayButton = (ImageButton) findViewById(R.id.play);
    }
    if (mPlayButton != null)
    {
      if (showPause) {
        mPlayButton.setVisibility(View.GONE);
      } else {
        mPlayButton.setVisibility(View.VISIBLE);
      }
    }
    if (mPauseButton == null) {
      mPauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (mPauseButton != null)
    {
      if (showPause)
      {
        mPauseButton.setVisibility(View.VISIBLE);
        return;
      }
      mPauseButton.setVisibility(View.GONE);
    }
  }
  
  private boolean isCachedFileAvailable(String path)
  {
    // Returns false when the cache service is unbound or the path is null or empty; otherwise it
    // checks that the file exists at the location the cache service maps the path to.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
  }
  
  // Skips stream status pages that already failed to load.
  private boolean hasNewHtml(String uri)
  {
    return uri != null && !uri.equals(mLastBadHtml);
  }
  
  private static String formatTime(int millis)
  {
    // Every time label in the class goes through TimeFormatter, except the literal "0:00"
    // fallbacks.
    return TimeFormatter.format(millis);
  }
  
  /**
   * Records the pending request and asks the user to confirm. The positive button opens the system
   * write-settings screen for this package with request code 50, which onActivityResult picks up.
   * The negative button or a cancel drops the request.
   */
  private void requestWriteSettings(int type, int track)
  {
    mRequestCode = type;
    mRequestTrack = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
          startActivityForResult(intent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          mRequestCode = -1;
          mRequestTrack = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        mRequestCode = -1;
        mRequestTrack = -1;
      }
    });
  }
  
  /**
   * Hands a newly loaded playlist to the service while keeping the current track. When the service
   * plays a playlist that differs from the old local one but is the same as the new one, the
   * current index is carried over. A service playlist that is the same as neither leaves the
   * service untouched.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.validate();
        // Index carry-over is skipped when the service still holds the old local playlist. The
        // playback state is copied in either case.
        if (!servicePlaylist.isEqualTo((Object) playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service playlist's own index is trusted only if its item is the one the service is
          // actually playing. For example, if index 4 holds the current item, 4 is kept; otherwise
          // the current item is looked up in the new list, first as an item and then by uri.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new playlist's current index
          // as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.state = audioService.getPlaybackState();
      }
      // Reached both when the service had no playlist and after the checks above, so the service
      // ends up with the new list and a zero retry count.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }
  
  /**
   * Updates the text of one reused Toast instead of creating one per message. Null or empty
   * messages are ignored.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * A colour of -1 means none was supplied: the active tint is then taken from the toolbar theme's
   * text colour, or keeps its previous value when that theme attribute is missing. The inactive
   * tint is derived from the active one. Active goes on play, pause, prev, next, the title and
   * both times; inactive goes on shuffle and repeat.
   */
  private void applyTint(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeTint = color;
      }
    }
    else
    {
      activeTint = color;
    }
    inactiveTint = activeTint;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeTint);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(activeTint);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(activeTint);
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and telephony exists for ringtone type 1. Then it starts
   * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows a
   * long toast and stops there.
   */
  private void setRingtoneOrSound(int track, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(track)) {
          item = playlist.getItem(track);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == 1)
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * The view is found lazily and cached; nothing happens when the layout has no total-time view.
   */
  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * The local current index is moved first, even if nothing is played. Playback starts only when
   * the adapter has an item at the index and the service is bound. The service then gets the
   * playlist and a PLAY intent carrying the index, and the same intent is used for binding when no
   * binding exists yet.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setResumePending(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes refreshPlaybackUi write the service's now-playing
      // text, since its title check passes when trackTitleView is null.
      trackTitleView = null;
      if (!audioServiceBound)
      {
        audioServiceBinding = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  private static String analyticsEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Accepts only ringtone types 1 (ringtone), 2 (notification) and 4 (alarm); any other value
   * throws IllegalArgumentException. Callers must therefore pass the mapped type, not the menu
   * type 3.
   */
  private String ringtoneTypeName(int type)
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
   * statusText is updated even when no title view exists, so the text is still saved and compared
   * later.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
  
  /**
   * Builds an empty template playlist (asset path, saved modes, owner class) and stores it in the
   * manager before starting its EXPAND action with the four resource array ids. The manager saves
   * the result and broadcasts PLAYLIST_EXPANDED, which stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609977_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.assetPath = "Audio609977/playlist_20";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The template is stored before startService, so it is already in place when the manager
    // handles the intent.
    Audio609977_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609977_track_files);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609977_track_titles);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609977_track_descriptions);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609977_track_types);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609977_playlist.json");
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }
  
  /**
   * Creates the adapter on first use, or otherwise swaps in the new playlist, then restores the
   * scroll position. A pending autoplay request plays only when the service is stopped, or paused
   * on another playlist, so it never interrupts active playback. The request is dropped either
   * way.
   */
  private void refreshList()
  {
    if (mRecyclerView == null) {
      return;
    }
    if (mRecyclerView.getAdapter() == null)
    {
      mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609977));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null)
    {
      if (autoPlayIndex >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // For example, with the service playing another activity's playlist, isStopped and
        // isPaused are both false, so nothing plays and autoPlayIndex is still reset below.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(autoPlayIndex);
        }
        autoPlayIndex = -1;
      }
      else
      {
        // With no autoplay request at all, the method ends here and autoPlayFirstTrack stays
        // false.
        if (!autoPlayFirstTrack) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrackAt(0);
        }
      }
      autoPlayFirstTrack = false;
    }
  }
  
  /**
   * The file name is not specific to Audio609977, so shuffle and repeat modes are shared with any
   * code using the same name.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * The saved preference wins. getSavedRepeatMode already returns OFF for an unset key, so the
   * playlist and service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null)
    {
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
   * Same order as getRepeatMode: the saved value, then the playlist, then the service, then
   * SEQUENTIAL; in practice an unset key already yields SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null)
    {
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
  
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    // A stored name that matches no RepeatMode constant makes valueOf throw
    // IllegalArgumentException.
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    // A stored name that matches no ShuffleMode constant makes valueOf throw
    // IllegalArgumentException.
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Reads "listIndex" from this activity's own preferences, which saveCurrentState writes, and
   * scrolls there; a missing key scrolls to row 0.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (mRecyclerLayoutManager != null) {
        mRecyclerLayoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
   * playlist's state name and current index. It is called from onPause and before a refresh
   * expands the playlist.
   */
  private void saveCurrentState()
  {
    if (mRecyclerLayoutManager != null)
    {
      int firstVisible = mRecyclerLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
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
   * Finds the seek bar if it is not cached, zeroes it and shows "0:00".
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private boolean isPlayingThisPlaylist()
  {
    // Most UI updates go through this check: the service must exist and hold a playlist that
    // isSameAs the local one. Broadcasts about any other playlist are ignored.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  
  private boolean canWriteSettings()
  {
    // Before Android M there is no write-settings permission, so this always returns true there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager counts as having telephony. Only a phone type of 0 counts as
    // none, which hides the ringtone menu entry and blocks ringtone type 1.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }
  
  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    // Compares with the platform's mounted state string, so read-only or removed storage counts as
    // unavailable.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * If the refresh item exists, its action view is expanded now. Otherwise mRefreshSpinning
   * records the request so that onCreateOptionsMenu starts the spinner once the item exists.
   */
  private void startRefreshSpinner()
  {
    boolean pending;
    if (mRefreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    mRefreshSpinning = pending;
  }
  
  private void stopRefreshSpinner()
  {
    if (mRefreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
    }
    mRefreshSpinning = false;
  }
  
  /**
   * Looks up the seek bar again on every call, so a recreated view is picked up. With this
   * playlist playing it shows the duration, position, title and buttons and installs the seek
   * listener; otherwise it resets everything to an idle "no track" state. Nothing changes when the
   * layout has no seek bar.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The now-playing text replaces the title only when no title view is cached or the title
          // shows nothing or no_track. This keeps an error message set by AudioServiceReceiver on
          // screen.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTime(positionText);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-a-second progressUpdater loop, which stops by itself when playback
          // stops.
          if (audioService.isPlaying()) {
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
            // Only user drags are handled. Programmatic setProgress calls from progressUpdater
            // report fromUser false, so they never feed back into seekTo.
            if (fromUser && audioService != null)
            {
              // While another playlist plays, dragging moves only the time label here, not the
              // service.
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // The list is redrawn so rows drop any playing markers.
      RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Stores the current playlist in the manager before starting its SAVE action, so the service
   * finds it when it handles the intent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.action.SAVE", null, this, Audio609977_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609977_playlist.json");
    Audio609977_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }
  
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  private void stopBlinking()
  {
    // The view is forced visible after stopping, so the blinker never leaves the time hidden.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onTrackClick(int index)
  {
    // Negative indexes are ignored; valid ones play through playTrackAt.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio609977");
  }
  
  /**
   * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and its item id carries the track index; onContextItemSelected decodes the same pair.
   * An invalid index adds no entries at all.
   */
  @Override
  public final void onTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, matching the check in setRingtoneOrSound.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio609977_activity_title);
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
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 comes from requestWriteSettings. If the permission is now held, the stored
   * request re-enters setSoundWithPermission, which then checks storage permission. For example,
   * alarm on track 5 runs requestWriteSettings(3, 5), then setSoundWithPermission(3, 5), then
   * setRingtoneOrSound(5, 4).
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (mRequestCode != -1 && mRequestTrack != -1) {
          setSoundWithPermission(mRequestCode, mRequestTrack);
        }
      }
      else
      {
        mRequestCode = -1;
        mRequestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play hands the local playlist to the service and plays its current index. Pause and stop only
   * send intents. Prev and next move the service when it plays this playlist, and otherwise only
   * the local index with a list redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
   * ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist, index 0 is sent.
          intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio609977");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        // When nothing of this playlist is playing, only the local current index moves; the next
        // play press starts from it.
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null) {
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
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles based on the effective mode, the saved preference first, rather than only on the
        // local playlist's field.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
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
  
  /**
   * The item id is the track index, and -1 goes to super. Groups 1 to 3 set sounds, 4 shares, 11
   * downloads then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
   * stops, 18 rewinds the saved position, 19 deletes the cached file, and 6 opens track info.
   * Unknown groups go to super; all handled groups return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        switch (groupId)
        {
        case 1: 
          if (ringtoneMenuEnabled)
          {
            // Write-settings is checked first; setSoundWithPermission then checks storage
            // permission, so up to two permission steps stand between the menu and the ringtone
            // service.
            if (canWriteSettings()) {
              setSoundWithPermission(1, itemId);
            } else {
              requestWriteSettings(1, itemId);
            }
          }
          break;
        case 2: 
          if (notificationMenuEnabled)
          {
            if (canWriteSettings()) {
              setSoundWithPermission(2, itemId);
            } else {
              requestWriteSettings(2, itemId);
            }
          }
          break;
        case 3: 
          if (alarmMenuEnabled)
          {
            if (canWriteSettings()) {
              setSoundWithPermission(3, itemId);
            } else {
              requestWriteSettings(3, itemId);
            }
          }
          break;
        case 4: 
          if (shareMenuEnabled)
          {
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                String text = describeItem(selected);
                // An empty description falls back to the app title in the same listening_to
                // format.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppTitle(this, fallbackIndex)) : text;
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
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Builds a PendingIntent that plays this track through AudioService with its playlist id,
        // the manager prefix, the title and a nested PendingIntent that reloads the playlist. This
        // is given to the cache service as the intent to use once the download allows autoplay.
        // Each PendingIntent gets its own request code from RequestCodes.next().
        case 11: 
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
            {
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = selected.title;
              Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609977_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
              }
              Intent loadIntent = Audio609977_PlaylistManager.createLoadIntent(this, "Audio609977_playlist.json");
              playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null)
              {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent carries
                // the same uri and autoplay intent to a started AudioCacheService.
                if (audioCacheService != null)
                {
                  audioCacheService.download(selected.uri, false, true, playPendingIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                  downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609977");
                // Breaking here skips the failure toast below, which is reached only when no
                // PendingIntent was produced.
                break;
              }
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case 12: 
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream())
            {
              // Without a bound cache service, a started DOWNLOAD intent with autoplay off does
              // the same work as queueDownload.
              if (audioCacheService == null)
              {
                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                startService(downloadIntent);
                break;
              }
              audioCacheService.queueDownload(selected.uri, false);
            }
          }
          break;
        case 13: 
          // Cancelling needs a bound cache service; there is no intent fallback for this action.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              audioCacheService.cancelDownload(selected.uri);
            }
          }
          break;
        case 14: 
        case 15: 
          playTrackAt(itemId);
          analyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio609977");
          break;
        case 16: 
          // Pause acts only when the chosen row is the current track of the playlist being played;
          // retries and the resume flag are reset first.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17: 
          // Stop follows the same current-track rule as pause.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.retryCount = 0;
            audioService.setResumePending(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18: 
          // For the current playing track the service seeks to 0 and the cached position is reset.
          // For any other track only the cached position is reset, which needs a bound cache
          // service. The list is redrawn only if one of these happened.
          if (audioService != null && playlist != null)
          {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.retryCount = 0;
              audioService.setResumePending(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: 
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null)
            {
              // Without a bound cache service, a started DELETE intent removes the cached file
              // instead.
              if (audioCacheService == null)
              {
                Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                startService(deleteIntent);
                break;
              }
              audioCacheService.deleteCachedFile(selected.uri);
            }
          }
          break;
        default: 
          return super.onContextItemSelected(item);
        }
      }
      else if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          pendingTrackItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * The setup order matters: the control stub is inflated and its buttons wired, the recycler
   * prepared, saved state restored, and the autoplay extra read only on a fresh start. Then the
   * playlist is either requested from the manager (expandable) or built directly. The ad, rotation
   * and tint come last.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio609977_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its layout.
      stub.setInflatedId(View.NO_ID);
      // A null result from inflate hides the stub instead.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (mPlayButton == null) {
      mPlayButton = (ImageButton) findViewById(R.id.play);
    }
    if (mPlayButton != null) {
      mPlayButton.setOnClickListener(this);
    }
    if (mPauseButton == null) {
      mPauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (mPauseButton != null) {
      mPauseButton.setOnClickListener(this);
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
    // The recycler and its layout manager must exist before refreshList, which the non-expandable
    // branch below calls.
    mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mRecyclerLayoutManager);
    boolean trackInfoActive;
    if (bundle != null)
    {
      trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
      mShowingTrackInfo = trackInfoActive;
      mLastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A restored pending fetch counts as active track info even if the dialog flag was false.
      if (pendingTrackItem != null) {
        trackInfoActive = true;
      }
      mTrackInfoTitle = bundle.getString("TrackInfoTitle");
      mTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
      mTrackInfoArtist = bundle.getString("TrackInfoArtist");
      mTrackInfoYear = bundle.getString("TrackInfoYear");
      mTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      mTrackInfoDescription = bundle.getString("TrackInfoDescription");
      mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      mRefreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      needsRefresh = bundle.getBoolean("NeedRefreshAction");
      expandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }
    Intent intent = getIntent();
    // Only a fresh start reads "AutoPlayTrack", so recreation after rotation does not start the
    // track again.
    if (intent != null && bundle == null)
    {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;
    // When the manager is idle, an expandable playlist is requested with a 24-hour maximum age, or
    // 0 while track info is showing or pending, and arrives later by broadcast. A non-expandable
    // one is built synchronously from the four resource arrays with the saved modes and shown at
    // once.
    if (!Audio609977_PlaylistManager.isLoading(this))
    {
      expandable = Playlist.isExpandable(this, R.array.Audio609977_track_types, R.array.Audio609977_track_files);
      if (expandable)
      {
        needsRefresh = true;
        loadPlaylist(!mShowingTrackInfo && !trackInfoActive ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio609977/playlist_20";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio609977_track_files, R.array.Audio609977_track_titles, R.array.Audio609977_track_descriptions, R.array.Audio609977_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null) {
        needsRefresh = expandable = Playlist.isExpandable(this, R.array.Audio609977_track_types, R.array.Audio609977_track_files);
      }
      if (Audio609977_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    setVolumeControlStream(3);
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotationIndex = display.getRotation();
    }
    // -1 makes applyTint derive the colours from the toolbar theme until onToolbarSwatchReady
    // supplies real ones.
    applyTint(-1);
  }
  
  /**
   * Dialog 2 shows track info around mTrackInfoView; OK and cancel both clear mShowingTrackInfo so
   * it is not restored later. Dialog 3 is an indeterminate progress dialog whose cancel stops the
   * fetch and removes the dialog, so the next showDialog(3) builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          mShowingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          mShowingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (mTrackInfoTask != null)
          {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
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
  
  /**
   * The share item becomes an always-visible action with an icon, or is removed. The refresh item
   * is kept only when needsRefresh is true, and a spinner requested before the menu existed starts
   * now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareAsAction)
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
    if (needsRefresh)
    {
      mRefreshItem = menu.findItem(R.id.refresh);
      if (mRefreshSpinning) {
        startRefreshSpinner();
      }
    }
    else
    {
      mRefreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The content ad is placed again once the delayed ad load completes.
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * The running fetch is cancelled and the blinker stopped before super, and the service reference
   * is dropped so no callback uses it afterwards.
   */
  @Override
  public void onDestroy()
  {
    if (mTrackInfoTask != null)
    {
      mTrackInfoTask.cancel(true);
      mTrackInfoTask = null;
    }
    pendingTrackItem = null;
    if (blinker != null) {
      blinker.stop();
    }
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Refresh saves the list position and then expands the playlist. The repeat items need a
   * playlist and otherwise fall to super. The shuffle items leave handled false, so
   * super.onOptionsItemSelected also receives them. Share builds the text from the service's
   * current track when one exists, otherwise from the local current item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      saveCurrentState();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Refresh", "Audio609977");
      handled = true;
      break;
    case R.id.repeat_mode_all: 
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
      String text = "";
      if (audioService != null && audioService.hasCurrentTrack())
      {
        String nowPlaying = audioService.getNowPlayingText();
        // The now-playing text is used only when it is real, not empty or the no_track string. A
        // remote item adds its uri even when there is no text.
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null && current.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = describeItem(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppTitle(this, fallbackIndex)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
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
    saveCurrentState();
    retained = false;
  }
  
  /**
   * For dialog 2, each of the five sections (artist, album, year, status, description) is shown or
   * hidden as a group of heading, line and text, and the title falls back to track_has_no_title.
   * For dialog 3, the fetch that matches the pending item's kind is started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (mShowingTrackInfo && mTrackInfoView != null)
      {
        TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
        View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
        if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(mTrackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
        View albumLine = mTrackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
        if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(mTrackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
        View yearLine = mTrackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
        if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(mTrackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
        if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(mTrackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
        if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(mTrackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description text has been laid out; an
            // immediate scrollTo could land on the old height.
            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, mTrackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Live streams use ShoutcastInfoTask unless their uri already failed, and in that case show
      // empty info at once. Asset tracks use AssetTrackInfoTask on the asset's file descriptor,
      // and anything else uses RemoteTrackInfoTask on its uri. With no pending item, the progress
      // dialog is just removed.
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (hasNewHtml(item.uri))
          {
            pendingTrackItem = item;
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
            {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info)
              {
                // A null or empty result records the uri as bad, so the next info request for that
                // stream skips the network fetch.
                if (info == null || info == ShoutcastInfo.empty()) {
                  mLastBadHtml = item.uri;
                }
                showTrackInfo(item, info);
              }
            });
            mTrackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingTrackItem = item;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(final String title, final String album, final String artist, final String year)
          {
            // The task and pending item are cleared before the post, so a save during the gap does
            // not restore a finished fetch.
            mTrackInfoTask = null;
            pendingTrackItem = null;
            mHandler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                removeDialog(3);
                // A fetched non-empty title is preferred over the item's own title; the status
                // section is blanked because this is not a stream.
                mTrackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                mTrackInfoAlbum = album;
                mTrackInfoArtist = artist;
                mTrackInfoYear = year;
                mTrackInfoShoutcast = "";
                mTrackInfoDescription = item.description;
                mTrackInfoScrollY = 0;
                mShowingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        };
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          mTrackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // The playlist folder prefixes the asset path, so folder "f" and uri "a.mp3" open
            // "f/a.mp3"; a null or empty folder opens "a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the dialog still opens with the title and description
            // only, through showTrackInfo with null info.
            e.printStackTrace();
            mTrackInfoTask = null;
            pendingTrackItem = null;
            if (mHandler != null) {
              mHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  showTrackInfo(item, null);
                }
              });
            }
            return;
          }
        }
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
        mTrackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      if (mHandler != null) {
        mHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the submenu item that matches the effective shuffle and repeat modes each time the menu
   * opens; any repeat value other than ONE_TRACK or ALL_TRACKS checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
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
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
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
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Codes 1 to 3 come from setSoundWithPermission and map to ringtone types 1, 2 and 4. An empty
   * results array, as for an interrupted request, does nothing. The pending request is cleared
   * afterwards for every code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOrSound(mRequestTrack, 1);
      }
      break;
    case 2: 
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOrSound(mRequestTrack, 2);
      }
      break;
    case 3: 
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtoneOrSound(mRequestTrack, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    mRequestCode = -1;
    mRequestTrack = -1;
  }
  
  /**
   * Only expandable playlists are refreshed on return. An EXPANDED status expands again from the
   * resources, and SAVED reloads the saved file with a 24-hour maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (expandable)
    {
      AdManager.reset();
      PlaylistStatus status = Audio609977_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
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
    // The flag set here is reset to false by the next onPause.
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the same keys onCreate reads, including the "LastBad7Html" spelling, which must match
   * on both sides. The scroll offset is read from the live dialog only while it shows; otherwise
   * the key is absent and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    bundle.putString("LastBad7Html", mLastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
    if (mShowingTrackInfo && mTrackInfoView != null)
    {
      View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        mTrackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", mTrackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", mTrackInfoTitle);
    bundle.putString("TrackInfoAlbum", mTrackInfoAlbum);
    bundle.putString("TrackInfoArtist", mTrackInfoArtist);
    bundle.putString("TrackInfoYear", mTrackInfoYear);
    bundle.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
    bundle.putString("TrackInfoDescription", mTrackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", mRefreshSpinning);
    bundle.putBoolean("NeedRefreshAction", needsRefresh);
    bundle.putBoolean("PlaylistIsExpandable", expandable);
    bundle.putString("StatusText", statusText);
  }
  
  /**
   * Binds the playback service unless a binding exists or is in progress, registers the three
   * local receivers, and refreshes the UI. Before the connection callback arrives that refresh
   * shows the idle state, and onServiceConnected refreshes again.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    defaultPlayerType = PodcastPreferences.getPlayerType(this);
    if (!audioServiceBound && !audioServiceBinding)
    {
      audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (mRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      mRingtoneReceiver = new SetRingtoneReceiver();
      if (mRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }
  
  /**
   * Expandable playlists are saved unless the manager is busy. The sync task is cancelled, the
   * service unbound and every receiver unregistered. The cached title view and seek bar are
   * dropped so the next start finds them again, and the spinner is stopped.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (expandable && !Audio609977_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (mRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(mRingtoneReceiver);
      mRingtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }
  
  /**
   * A background of -1 leaves the controls' colour unchanged. The text colour goes to applyTint,
   * where -1 again means derive from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyTint(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * LOADED and EXPANDED replace the playlist with the manager's, reapply the saved modes, sync it
   * to the service and redraw; LOADED also saves it and refreshes the playback UI, while EXPANDED
   * stops the spinner. NOT_LOADED falls back to expanding from resources. An ERROR with status
   * ERROR_EXPANDING stops the spinner, and SAVED needs no action.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded)
      {
        // This is decided against the old playlist, before it is replaced. For example, while the
        // service plays another activity's playlist, updateService becomes false and loading here
        // does not take over that playback.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio609977_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIcons();
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio609977_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshSpinner();
        return;
      }
      if (!"com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev805483.app912635.Audio609977.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // A status name that matches no PlaylistStatus constant makes valueOf throw
          // IllegalArgumentException.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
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
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Broadcasts are ignored unless the service is playing this playlist. STATE_CHANGED updates the
   * title, buttons, progress and blinking and then redraws the rows. POSITION_CHANGED moves the
   * seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
        intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState constant; a missing extra makes valueOf throw
        // NullPointerException.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing already shows the pause button and a zero position, so the controls respond
        // before playback actually starts.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          // On stop a real title is blanked; a no_track title is left as it is.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          // Playing runs the full refresh, which also restarts the progressUpdater loop.
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0)
        {
          // While stopped, a new text does not bring back a title. For example, with statusText
          // "Song A" and state Stopped, the title becomes "" instead of the new text.
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
        String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  
  /**
   * Reconciles the cache index with the files on disk and with playback, in the background. Each
   * cached track is marked available or unavailable by checking its file, queued tracks are
   * re-queued when online, and stale PLAYING or STREAMING marks become STOPPED. The current track
   * gets its live state. The result tells onPostExecute whether to redraw the list.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Everything is read through this reference, so it must be assigned before execute.
     */
    Audio609977 activity;
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null)
      {
        boolean storageAvailable = DeviceState.isStorageAvailable();
        boolean networkAvailable = DeviceState.isNetworkAvailable();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, items are compared against AudioItem.empty() instead
          // of the service's current item.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.getCount();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.fileAvailable)
                {
                  // A file marked available but missing, or with storage unavailable, is marked
                  // unavailable.
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)))
                  {
                    activity.audioCacheService.setFileAvailable(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setFileAvailable(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                  }
                  changed = true;
                }
                // The state comes from the cacheItem fetched before the updates above, so a change
                // made earlier in this pass does not affect these checks.
                CacheItem.State state = cacheItem.state;
                if (networkAvailable && state == CacheItem.State.QUEUED)
                {
                  // Re-queuing does not set changed, so it alone does not redraw the list.
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri, false);
                  }
                }
                else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!playingThisPlaylist || !isCurrent))
                {
                  activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING, PLAYING or PAUSED from the service. When the
              // service is neither playing nor paused, continue leaves the entry and changed
              // untouched.
              if (playingThisPlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.State newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.State.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.State.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newState = CacheItem.State.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound playback service, only the file-availability part runs; playback
          // states are left untouched.
          int count = activity.playlist.getCount();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.audioCacheService.isCached(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.fileAvailable)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setFileAvailable(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                    activity.audioCacheService.setFileAvailable(uri, true);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.State.NONE);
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
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if (!isCancelled() && changed && activity.mRecyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
