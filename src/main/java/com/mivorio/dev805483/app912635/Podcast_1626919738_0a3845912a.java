/*
 * Shows one podcast playlist in a RecyclerView and drives its playback through two bound services:
 * AudioService plays audio, and AudioCacheService tracks downloads and resume positions. The list
 * is built either directly from resource arrays or by the playlist manager service, which loads or
 * expands a saved JSON file and reports back through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers four local receivers, and onStop saves state,
 * cancels the cache sync, unbinds and unregisters. The service fields can therefore only be relied
 * on between those two calls. When a service connects, the activity hands over its playlist, runs
 * CacheSyncTask to reconcile cache records with the disk and with playback, and honours any
 * pending auto-play. Buttons, toolbar items and context menu items become intents to the two
 * services, and permission flows guard ringtone setting.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The PlaylistAdapter2 built in updateList gets this activity as its item click, context menu and
 * ad listener, so adapter events call back into onItemClick and buildContextMenu here.
 */
public class Podcast_1626919738_0a3845912a extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
             PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the "material" key.
   */
  static private MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
  /**
   * Static switch read only in buildContextMenu; while true, the download and download-and-play
   * entries can be offered for remote items that are not yet cached.
   */
  static private boolean downloadOptionsEnabled = true;
  /**
   * Passed to AppUtils.getAppName when share text has to fall back to the app name; it is -1
   * unless changed elsewhere.
   */
  int shareSourceId = -1;
  /**
   * Set only from the service connection callback and cleared in onDestroy; null until the first
   * bind completes.
   */
  private AudioService audioService;
  /**
   * True between onServiceConnected and onStop's unbind (or a disconnect); onStart and playTrackAt
   * skip binding while it is true.
   */
  private boolean audioBound;
  /**
   * Marks a bind request in flight, so onStart does not issue a second bind before the connection
   * arrives; cleared with audioBound in onStop.
   */
  private boolean audioBinding;
  /**
   * Connection for AudioService; its callbacks run on the main thread, so they can touch the list
   * and adapter directly.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder carries a reference to the service; the null check below covers the case where
      // that reference yields nothing.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      audioBound = true;

      // The playlist may still be loading at connect time; then all syncing waits for updateList
      // and the receiver to run once the list arrives.
      if (playlist != null && audioService != null)
      {
        Playlist currentPlaylist = audioService.getPlaylist();
        // A service with no or an empty list adopts this one; playerType is set to 2, the same
        // value every play intent in this class sends as PLAYER_TYPE.
        if (currentPlaylist == null || currentPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setPlaylistChanged(true);
        }
        else
        {
          // When the service already holds the same playlist, the activity switches to the
          // service's instance so that both share one current index and playback state, and the
          // adapter is repointed. A different playlist that the service is playing is left
          // untouched.
          if (playlist.isSamePlaylist(currentPlaylist))
          {
            playlist = currentPlaylist;
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);

            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        }
        // Runs a fresh reconciliation on every connect, because playback state may have changed
        // while the screen was unbound.
        startCacheSync();

        // Auto-play is allowed when the service is stopped, or paused on another playlist. For
        // example, if it is paused on this same list, nothing restarts and the user's pause is
        // kept.
        boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean mayAutoPlay = audioService.isStopped() ||
            (audioService.isPaused() && !serviceIsPlayingCurrentPlaylist);
        // autoPlayTrack comes from the launching intent in onCreate. It is consumed once, reset to
        // -1 whether or not playback started, and updateList has the same check, so whichever runs
        // first with both list and service present uses it.
        if (autoPlayTrack >= 0)
        {
          if (mayAutoPlay)
          {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (mayAutoPlay)
          {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
      // Recomputes the menu so onPrepareOptionsMenu can show or hide goto_current_track now that
      // the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      audioBound = false;
    }
  };
  /**
   * Set when onStart starts and binds the cache service, and cleared with the bind in onStop, so a
   * rebind is not requested twice.
   */
  private boolean audioCacheStarted;
  private boolean audioCacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Connection for AudioCacheService; on connect it selects the cache files and feeds the service
   * to the adapter, and on disconnect it detaches it again.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      audioCacheBound = true;
      // Selects the shared cache file and this screen's own file. The same two names are checked
      // in the LOADED broadcast and reapplied in onStart when the service is already bound.
      audioCacheService.setSharedCacheFile("audio_cache.dat");
      audioCacheService.setCacheFile("Podcast_1626919738_0a3845912a_cache.dat");
      // If the service is playing this playlist, flag it changed so the playing list is picked up
      // again now that cache data is present.
      if (audioService != null)
      {
        if (playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()))
          {
            audioService.setPlaylistChanged(true);
          }
        }
      }

      // The adapter exists only after updateList has run; if it doesn't exist yet, updateList
      // passes audioCacheService when it creates the adapter.
      PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheSource(audioCacheService);
      }

      // Reconciles cache records against files on disk as soon as the cache service becomes
      // available.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioCacheBound = false;
      // cacheData is cleared and then handed to the adapter, so the adapter stops reading from the
      // disconnected cache.
      cacheData = null;
      PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setCacheSource(cacheData);
      }
    }
  };
  /**
   * Each receiver is created and registered in onStart only while its field is null, and is
   * unregistered and nulled in onStop, so null means not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * Kept so the title line survives recreation: it is saved in onSaveInstanceState and reapplied
   * in onCreate.
   */
  private String statusText;
  /**
   * The list shown on screen. It may be replaced by the service's instance, or by the manager's
   * list when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
   */
  private Playlist playlist;
  private AdLoader cacheData;

  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private int toolbarColor;
  /**
   * Both pending values are -1 when no permission flow is running. They are set before a dialog or
   * request and read when the result returns, because the result callbacks do not carry the track
   * index.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Codes 1 to 3 serve both as permission request codes and as pendingPermissionCode values, and
   * handleStoragePermission maps them to ringtone, notification and alarm types.
   */
  private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

  /**
   * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Context menu group ids name the action. buildContextMenu adds each entry with the group as the
   * action and the item id as the list position, and onContextItemSelected reverses that.
   */
  private static final int LIST_ITEM_RINGTONE = 1;
  private static final int LIST_ITEM_NOTIFICATION = 2;
  private static final int LIST_ITEM_ALARM = 3;
  private static final int LIST_ITEM_SHARE = 4;
  private static final int LIST_ITEM_QUEUE = 6;
  private static final int LIST_ITEM_DOWNLOAD_AND_PLAY = 11;
  private static final int LIST_ITEM_DOWNLOAD = 12;
  private static final int LIST_ITEM_CANCEL_DOWNLOAD = 13;
  private static final int LIST_ITEM_STREAM = 14;
  private static final int LIST_ITEM_PLAY = 15;
  private static final int LIST_ITEM_PAUSE = 16;
  private static final int LIST_ITEM_STOP = 17;
  private static final int LIST_ITEM_REWIND = 18;
  private static final int LIST_ITEM_DELETE = 19;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused, so repeated shuffle or repeat taps replace the shown text instead of
   * queuing new toasts.
   */
  private Toast toast = null;
  private int lastProgressMs = -536870913;
  private int lastDurationMs = -536870913;
  /**
   * While these are false, the ringtone, notification and alarm context actions are ignored in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * shareEnabled controls the share entry in the context menu; shareMenuEnabled controls the
   * toolbar share item in onCreateOptionsMenu.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean blinkVisible = false;

  /**
   * Each run flips the current time view between visible and invisible; blinkVisible holds the
   * state to apply next.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created on the thread that builds the activity, which is the main thread, so Runnables posted
   * from task callbacks touch dialogs there.
   */
  private final Handler handler = new Handler();

  /**
   * Holds only the newest sync task, which is the one onStop cancels.
   */
  private CacheSyncTask cacheSyncTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Extra stuff needed for the track info dialog.
  private View infoView;
  /**
   * True while the info dialog is shown; its OK and cancel handlers clear it, and it is saved and
   * restored across recreation.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and applied
   * after layout in onPrepareDialog.
   */
  int infoScrollY;
  String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
  /**
   * The item whose info is being fetched. onPrepareDialog reads it to start a lookup, and it is
   * saved as a Parcelable so a lookup in progress can resume after recreation.
   */
  AudioItem gettingTrackItem;
  /**
   * The running lookup task; it is cancelled by the progress dialog's cancel listener and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * hasNewBadHtml compares a uri against this value. Being volatile, a write on one thread is seen
   * by reads on another.
   */
  volatile String lastBadHtml;
  /**
   * True when the list comes from the playlist manager rather than straight from resources; it
   * drives reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
   * starts the progress and clears it.
   */
  private boolean progressStartPending;
  /**
   * Keeps the refresh item in the options menu; when it is false the item is removed.
   */
  private boolean needRefreshAction;
  private int displayRotation = -1;
  /**
   * -1 means no track to auto-play; otherwise it is the index to start once both the list and the
   * service are ready.
   */
  private int autoPlayTrack = -1;
  /**
   * Asks for track 0 to start once the list and service are ready; onCreate resets it to false.
   */
  private boolean autoPlayPending;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  /**
   * With flags 0, PendingIntent.getService returns an existing matching intent whose extras are
   * ignored for matching, so callers pass a fresh requestCode to keep each track's extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist list, int trackIndex,
      String audioDisplayName, int requestCode)
  {
    Intent i = createPlayIntent(context, list, trackIndex, audioDisplayName);
    return PendingIntent.getService(context, requestCode, i, 0);
  }

  /**
   * Builds the PLAY intent for AudioService. The track index and player type are always set, the
   * playlist id only for a non-null list, and the title only when non-empty.
   */
  private static Intent createPlayIntent(Context context, Playlist list, int trackIndex, String audioDisplayName)
  {
    Intent i = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", (Uri)null, context, AudioService.class);
    i.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
    i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
    if (list != null)
    {
      i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", list.id);
    }
    // The manager's action prefix lets the service address this screen's playlist manager.
    i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
               Podcast_1626919738_0a3845912a_PlaylistManager.getActionPrefix());
    if (audioDisplayName != null && !audioDisplayName.isEmpty())
    {
      i.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", audioDisplayName);
    }
    // Wraps a load request for the saved JSON playlist as a PendingIntent with a fresh id, so the
    // service can trigger that load later.
    Intent loadIntent = Podcast_1626919738_0a3845912a_PlaylistManager.createLoadIntent(context, "Podcast_1626919738_0a3845912a_playlist.json");
    i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
               PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
    return i;
  }

  /**
   * Builds share text such as "Intro (Host, Album, <date>) <uri>" wrapped in listening_to. With no
   * title it uses just the uri, and with neither the wrapped text is empty.
   */
  private String describeItem(AudioItem item)
  {
    String title = "";
    if (item != null)
    {
      String name = item.title;
      if (name != null && name.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        // The parenthesis appears only when at least one of artist, album or date is set. Dates
        // are parsed by DateParser and formatted as an abbreviated date without the time.
        if (hasArtist || hasAlbum || hasDate)
        {
          name += " (";
          if (hasArtist)
          {
            name += artist;
            if (hasAlbum)
            {
              name += ", " + album;
            }
            if (hasDate)
            {
              name +=
                  ", "
                  + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                             DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasAlbum)
          {
            name += album;
            if (hasDate)
            {
              name +=
                  ", "
                  + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                             DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasDate)
          {
            name += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                             DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          name += ")";
        }

        // A space separates the built name from the uri, so the shared text carries both a
        // readable label and the link.
        title = (name.length() > 0 ? name + " " : name) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          title = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, title);
  }

  /**
   * Records the code and track first, so whichever path finishes later can still find them. With
   * storage already granted it acts at once; otherwise the answer returns in
   * onRequestPermissionsResult under this code.
   */
  private void handleStoragePermission(int code, int trackIndex)
  {
    pendingPermissionCode = code;
    pendingTrackIndex = trackIndex;

    // The permission check comes first; rationale is shown only when the platform says the user
    // denied it before.
    if (ContextCompat.checkSelfPermission(
         this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(
           this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user *asynchronously*. After the user
        // sees the explanation, try again to request the permission.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                              switch (which)
                              {
                                case DialogInterface.BUTTON_POSITIVE:
                                  // Reads the field rather than the parameter because this
                                  // listener runs later; the two hold the same code.
                                  ActivityCompat.requestPermissions(
                                      Podcast_1626919738_0a3845912a.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                      pendingPermissionCode);
                                  break;
                                default:
                                  // Any non-positive button clears the pending pair, so a later
                                  // result cannot act on a stale track index.
                                  pendingPermissionCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                              }
                            }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                              pendingPermissionCode = -1;
                              pendingTrackIndex = -1;
                            }
                          });
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(
            this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            code);
      }
    }
    else
    {
      // The granted path maps the request code to a RingtoneManager type; other codes do nothing
      // but still clear the pending state.
      switch (code)
      {
        case REQUEST_PERMISSION_SET_RINGTONE:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_PERMISSION_SET_NOTIFICATION:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_PERMISSION_SET_ALARM:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON file, accepting a copy no older than
   * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent intent =
        new Intent("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.action.LOAD",
                   (Uri)null, this, Podcast_1626919738_0a3845912a_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                    "Podcast_1626919738_0a3845912a_playlist.json");
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Clears the task and pending item at once, so a late cancel finds nothing to cancel. The dialog
   * swap is posted so that it runs on the main thread after the current callback.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
  {
    trackInfoTask = null;
    gettingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // Removes the progress dialog, fills the info fields, opens the info view at its top and
          // shows it; onPrepareDialog then fills the views from those fields.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          populateTrackInfo(item, trackInfo);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewBadHtml(item.uri);
        }
      });
    }
  }

  // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
  // they call.

  static void showTrackInfo(Podcast_1626919738_0a3845912a activity, AudioItem item, TrackInfo2 trackInfo)
  {
    // Static entry point for the separate listener and runnable types that receive lookup results,
    // forwarding to the posted instance method.
    activity.showTrackInfo(item, trackInfo);
  }

  // Clears the task and pending item, so the progress dialog's cancel listener finds nothing to
  // cancel.
  static void endTrackInfoLookup(Podcast_1626919738_0a3845912a activity)
  {
    activity.trackInfoTask = null;
    activity.gettingTrackItem = null;
  }

  // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
  static void dropTrackInfoDialog(Podcast_1626919738_0a3845912a activity)
  {
    activity.removeDialog(DIALOG_TRACK_INFO);
  }

  // The info dialog opens at its top.
  static void resetTrackInfoScroll(Podcast_1626919738_0a3845912a activity)
  {
    activity.infoScrollY = 0;
  }

  /**
   * Applies the repeat mode to the service and to the shown list, then stores the mode's enum name
   * under REPEAT_MODE in a private preferences file; commit writes synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences =
        getSharedPreferences("com.mivorio.dev805483.app912635" + ".SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      if (toastText != null && toastText.length() > 0)
      {
        // The toast is created once with empty text and reused; setText then show replaces the
        // message of a toast that is still visible.
        if (toast == null)
        {
          toast = Toast.makeText(Podcast_1626919738_0a3845912a.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
          toast.setText(toastText);
          toast.show();
        }
      }
    }
  }

  /**
   * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
   * order. A null or empty toastText changes the mode without a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    // The service list is updated separately only when it is a different object. After
    // onServiceConnected adopts the service's instance, both references are equal and the list is
    // shuffled once, not twice.
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null && servicePlaylist != playlist)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        servicePlaylist.shuffle();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(Podcast_1626919738_0a3845912a.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Fills the info fields from the item and optional stream data. TrackInfo2.empty() is compared
   * by identity as the no-data marker, and artist, album and year are blanked so onPrepareDialog
   * hides those rows.
   */
  private void populateTrackInfo(AudioItem item, TrackInfo2 trackInfo)
  {
    String shoutcastInfo = "";
    if (trackInfo != null && trackInfo != TrackInfo2.empty())
    {
      String title = item.title;
      String newLine = System.getProperty("line.separator");
      // With stream data the title becomes the item title, two line separators and the song title,
      // when the song title is non-empty.
      if (trackInfo.getSongTitle().length() > 0)
      {
        title += newLine + newLine + trackInfo.getSongTitle();
      }
      infoTitle = title;
      // The stream block has five lines: online or offline status, current and unique listeners,
      // peak listeners, max listeners, and bitrate.
      shoutcastInfo = getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                      + newLine
                      + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                      + newLine
                      + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                      + newLine
                      + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                      + newLine
                      + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    }
    else
    {
      infoTitle = item.title;
    }
    infoShoutcast = shoutcastInfo;
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoDescription = item.description;
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; back or an
   * outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    AlertDialog dlg = builder.create();
    dlg.show();
  }

  /**
   * Before Android M the write-settings permission is granted at install, so true is returned
   * without asking.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }
    else
    {
      canWrite = true;
    }

    return canWrite;
  }

  /**
   * Explains the need for write-settings access, then opens the system screen for this package.
   * The answer comes back through onActivityResult with code 50, while the pending pair carries
   * the track across.
   */
  private void requestWriteSettingsPermission(final int code, int trackIndex)
  {
    pendingPermissionCode = code;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          switch (which)
                          {
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                              startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                              break;
                            default:
                              pendingPermissionCode = -1;
                              pendingTrackIndex = -1;
                              break;
                          }
                        }
                      },
                      new DialogInterface.OnCancelListener()
                      {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                          pendingPermissionCode = -1;
                          pendingTrackIndex = -1;
                        }
                      });
  }

  /**
   * On return from the settings screen, a granted permission continues into the storage flow with
   * the saved code and track. For example, code 1 for track 3 leads to setRingtone(3,
   * TYPE_RINGTONE) once storage is also granted; a refusal clears the pair.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
        {
          handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Only the first grant result is checked, because one permission is requested at a time; an
   * empty array means the request was interrupted.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_PERMISSION_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_PERMISSION_SET_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_PERMISSION_SET_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared for every request code, including those passed to super, so no
    // stale index survives.
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Gives the service a freshly loaded list while keeping its place. If the playing list differs
   * from the shown one but is the same playlist, the new index is found first; an unrelated
   * playing list leaves the service untouched.
   */
  private void updatePlaybackPlaylist(final Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        int newIndex = -1;
        // Match state is reset before matches() is called, so the comparison starts clean.
        Playlist.resetMatchState();
        if (!currentPlaylist.matches((Object)playlist))
        {
          // The playback list and the shown list are not the same.
          // We need to figure out the correct track number in the new list.
          if (currentPlaylist.isSamePlaylist(newPlaylist))
          {
            // The old index is kept when it still points at the service's current item. Otherwise
            // the current item is searched for in the new list, first by item and then by uri, and
            // -1 means not found.
            int oldIndex = currentPlaylist.getCurrentIndex();
            boolean equals = oldIndex != -1 && AudioItem.areSame(currentPlaylist.getItem(oldIndex), audioService.getCurrentItem());
            if (equals)
            {
              newIndex = oldIndex;
            }
            else
            {
              AudioItem nowPlaying = audioService.getCurrentItem();
              if (nowPlaying != null)
              {
                newIndex = newPlaylist.indexOfItem(nowPlaying);
                if (newIndex == -1)
                {
                  newIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                }
              }
            }
            // An invalid index, such as -1 from a failed search, leaves the new list's own current
            // index as it was.
            if (newPlaylist.isValidIndex(newIndex))
            {
              newPlaylist.setCurrentIndex(newIndex);
            }
          }
          else
          {
            // Unrelated playlist, leave the audio service alone.
            return;
          }
        }
        // Copies the service's playback state into the list, so buildContextMenu can offer pause
        // or stop for the current item.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Stores the text for state saving, and looks up the title view lazily, since onStop and
   * playTrackAt null it and the next call finds it again.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(text);
    }
  }

  /**
   * Starts a track: the shown list's current index is set, then the service gets the list and a
   * PLAY intent with the index. Nothing plays when the service is unbound or the adapter has no
   * item at that index.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null)
    {
      track = adapter.getItem(index);
    }
    if (track != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setPlaylistChanged(true);
      Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

      if (audioCacheService != null)
      {
        // A saved resume position of 0 or more is sent as SEEK_TO, so a track interrupted earlier
        // continues where it stopped.
        int seekTo = audioCacheService.getResumePosition(track.uri);
        if (seekTo >= 0)
        {
          intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
        }
      }
      // The service is started before any bind, so the service keeps running after onStop unbinds
      // it.
      startService(intent);
      titleView = null;
      // Binds with the same intent when no connection exists yet; audioBinding stops onStart from
      // binding again meanwhile.
      if (!audioBound)
      {
        audioBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * True only when external storage is mounted read-write.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as having a phone, so setting a ringtone is not refused on
   * that ground.
   */
  private boolean hasPhoneRadio()
  {
    boolean hasPhone;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null)
    {
      hasPhone = true;
    }
    else
    {
      int phoneType = telephonyManager.getPhoneType();
      hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    return hasPhone;
  }

  /**
   * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
   * not a live stream, and a phone exists (for the ringtone type only). Then it hands the item,
   * folder and type to SetRingtoneService.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex))
        {
          item = playlist.getItem(itemIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // Can't set a live stream as ringtone.
            Toast.makeText(Podcast_1626919738_0a3845912a.this,
                           getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
          }

          boolean hasPhone = hasPhoneRadio();
          if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(Podcast_1626919738_0a3845912a.this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else
        {
          Toast.makeText(Podcast_1626919738_0a3845912a.this, R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Podcast_1626919738_0a3845912a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws, and only those
   * three are passed in this class.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  // region Analytics

  private static String getAnalyticsEventName()
  {
    // Lower-cases the type name, giving "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1626919738_0a3845912a_activity_title);
  }

  // endregion

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared parent checker whether the parent screen can be reached for the "material"
    // key.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from the activity_000_classes resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * The empty body adds nothing here when the user leaves with Home, and super is not called.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // Inflates the audio_main layout, which holds the recycler, the title and time views and the
    // ad container.
    setContentView(R.layout.audio_main);
  }

  /**
   * Dispatches button taps by view id; a null view is ignored. Play, pause and stop need a bound
   * service and are sent as intents to it.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
        // Play starts at the list's current index, or at 0 when there is no list yet.
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast_1626919738_0a3845912a");
      }
    }
    else
    {
      if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
          startService(intent);
        }
      }
      else
      {
        if (id == R.id.stop)
        {
          if (audioService != null)
          {
            Intent intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
            startService(intent);
          }
        }
        else
        {
          if (id == R.id.prev)
          {
            // Previous and next go to the service only when it holds this playlist. Otherwise only
            // the shown list's cursor moves and the rows redraw, so a later play starts from
            // there.
            if (isCurrentPlaylistPlaying())
            {
              Intent intent = new Intent(audioService.getPreviousAction(), (Uri)null, this, audioService.getClass());
              startService(intent);
            }
            else
            {
              if (playlist != null)
              {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
              else
              {
                Toast.makeText(Podcast_1626919738_0a3845912a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
            }
          }
          else
          {
            if (id == R.id.next)
            {
              if (isCurrentPlaylistPlaying())
              {
                Intent intent = new Intent(audioService.getNextAction(), (Uri)null, this, audioService.getClass());
                startService(intent);
              }
              else
              {
                if (playlist != null)
                {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                    adapter.notifyDataSetChanged();
                  }
                }
                else
                {
                  Toast.makeText(Podcast_1626919738_0a3845912a.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
              }
            }
            else
            {
              if (id == R.id.indicator_shuffle)
              {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the list's mode or
                // currentShuffleMode() when no list exists.
                if ((playlist != null ? playlist.shuffleMode : currentShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
              }
              else
              {
                if (id == R.id.indicator_repeat)
                {
                  // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                  // each step; no list counts as OFF.
                  Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                  switch (repeatMode)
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
          }
        }
      }
    }
  }

  /**
   * True when the service holds the same playlist, whether or not audio is actually sounding;
   * receivers and the previous and next buttons key off this.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Sets up the list view and restores track info and status state. It then either builds the list
   * from resources or starts or waits for the playlist manager.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1626919738_0a3845912a_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the recycler skip relayout when adapter contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean trackInfoRestored = false;
    if (savedInstanceState != null)
    {
      // These keys must match the ones written in onSaveInstanceState, including the spelling
      // "LastBad7Html".
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A non-null saved item means a lookup was in progress when the state was saved.
      trackInfoRestored = gettingTrackItem != null;
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Auto-play of track 0 is never requested at creation; only an explicit AutoPlayTrack extra
    // starts playback.
    autoPlayPending = false;

    if (intent != null && savedInstanceState == null)
    {
      // The extra is read only on a fresh start, so recreation after rotation does not replay the
      // track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // When the manager is idle, the track type and file arrays decide whether the list must be
    // expanded by the manager.
    if (!Podcast_1626919738_0a3845912a_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Podcast_1626919738_0a3845912a_track_types,
                                R.array.Podcast_1626919738_0a3845912a_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Force a fresh load unless track info is being shown.
        boolean segueToFullTrackInfo = (showingTrackInfo || trackInfoRestored);
        // 0 ms demands a fresh load; otherwise a saved copy up to 86400000 ms (24 hours) old is
        // accepted.
        startPlaylistLoad(segueToFullTrackInfo ? 0L : 86400000L);
      }
      else
      {
        // A list that needs no expansion is built in place from four parallel resource arrays,
        // with the same name, source, modes and detail class that expandPlaylist uses.
        Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
        listBuilder.name = "Podcast_1626919738_0a3845912a/podcast_playlist_149";
        listBuilder = listBuilder.fromResources(this, R.array.Podcast_1626919738_0a3845912a_track_files,
                                                R.array.Podcast_1626919738_0a3845912a_track_titles,
                                                R.array.Podcast_1626919738_0a3845912a_track_descriptions,
                                                R.array.Podcast_1626919738_0a3845912a_track_types);
        listBuilder.source = Playlist.PlaylistSource.MANUAL;
        listBuilder.shuffleMode = currentShuffleMode();
        listBuilder.repeatMode = Playlist.RepeatMode.OFF;
        listBuilder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a_Episode";
        playlist = listBuilder.build();
        updateList();
      }
    }
    else
    {
      // The playlist is being loaded or expanded.
      if (savedInstanceState == null)
      {
        // While a load is running, the expandable flag is computed only on a fresh start, because
        // restored state already carries it. Results arrive through the receiver once onStart
        // registers it.
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Podcast_1626919738_0a3845912a_track_types,
                                  R.array.Podcast_1626919738_0a3845912a_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the refresh spinner while an expansion runs; before the menu exists this only sets
      // progressStartPending.
      if (Podcast_1626919738_0a3845912a_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }

    // Makes the volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);

    // Records the display rotation at creation; it stays -1 if no display is returned.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Called once per dialog id until removeDialog; the progress dialog's cancel stops the task and
   * removes the dialog, so the next showDialog builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling aborts the running lookup with interruption, forgets the item, and removes
        // the dialog so it is not reused with old state.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                           {
                                             @Override
                                             public void onCancel(DialogInterface dialog)
                                             {
                                               if (trackInfoTask != null)
                                               {
                                                 trackInfoTask.cancel(true);
                                                 trackInfoTask = null;
                                                 gettingTrackItem = null;
                                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                               }
                                             }
                                           });
        break;
      case DIALOG_TRACK_INFO:
        // The inflated view is kept in a field, so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.audio_context_menu_track_info);
        builder.setView(infoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                      // Dismissing by OK or by cancel both clear the flag, so recreation does not
                      // reopen the dialog.
                      showingTrackInfo = false;
                    }
                  });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                      showingTrackInfo = false;
                    }
                  });
        dialog = builder.create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
   * shown only when the field is non-empty; for the progress dialog it starts the lookup.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && infoView != null)
      {
        TextView title = (TextView)infoView.findViewById(R.id.title_text);
        if (title != null)
        {
          // An empty or null title falls back to the track_has_no_title string; the title row
          // itself is never hidden.
          String titleText = "";
          if (infoTitle != null && infoTitle.length() > 0)
          {
            titleText = infoTitle;
          }
          else
          {
            titleText = getString(R.string.track_has_no_title);
          }
          title.setText(titleText);
        }

        View artistTitle = null;
        View artistDivider = null;
        TextView artist = null;
        artist = (TextView)infoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream stats and description repeat one pattern: non-empty text
        // shows all three views, otherwise all three are GONE.
        if (infoArtist != null && infoArtist.length() > 0)
        {
          artistTitle = infoView.findViewById(R.id.artist_heading);
          if (artistTitle != null)
          {
            artistTitle.setVisibility(View.VISIBLE);
          }

          artistDivider = infoView.findViewById(R.id.artist_line);
          if (artistDivider != null)
          {
            artistDivider.setVisibility(View.VISIBLE);
          }

          if (artist != null)
          {
            artist.setText(infoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          artistTitle = infoView.findViewById(R.id.artist_heading);
          if (artistTitle != null)
          {
            artistTitle.setVisibility(View.GONE);
          }

          artistDivider = infoView.findViewById(R.id.artist_line);
          if (artistDivider != null)
          {
            artistDivider.setVisibility(View.GONE);
          }

          if (artist != null)
          {
            artist.setVisibility(View.GONE);
          }
        }

        View albumTitle = null;
        View albumDivider = null;
        TextView albumText = null;
        albumText = (TextView)infoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0)
        {
          albumTitle = infoView.findViewById(R.id.album_heading);
          if (albumTitle != null)
          {
            albumTitle.setVisibility(View.VISIBLE);
          }

          albumDivider = infoView.findViewById(R.id.album_line);
          if (albumDivider != null)
          {
            albumDivider.setVisibility(View.VISIBLE);
          }

          if (albumText != null)
          {
            albumText.setText(infoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          albumTitle = infoView.findViewById(R.id.album_heading);
          if (albumTitle != null)
          {
            albumTitle.setVisibility(View.GONE);
          }

          albumDivider = infoView.findViewById(R.id.album_line);
          if (albumDivider != null)
          {
            albumDivider.setVisibility(View.GONE);
          }

          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearTitle = null;
        View yearDivider = null;
        TextView year = null;
        year = (TextView)infoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0)
        {
          yearTitle = infoView.findViewById(R.id.year_heading);
          if (yearTitle != null)
          {
            yearTitle.setVisibility(View.VISIBLE);
          }

          yearDivider = infoView.findViewById(R.id.year_line);
          if (yearDivider != null)
          {
            yearDivider.setVisibility(View.VISIBLE);
          }

          if (year != null)
          {
            year.setText(infoYear);
            year.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          yearTitle = infoView.findViewById(R.id.year_heading);
          if (yearTitle != null)
          {
            yearTitle.setVisibility(View.GONE);
          }

          yearDivider = infoView.findViewById(R.id.year_line);
          if (yearDivider != null)
          {
            yearDivider.setVisibility(View.GONE);
          }

          if (year != null)
          {
            year.setVisibility(View.GONE);
          }
        }

        View shoutcastTitle = null;
        View shoutcastDivider = null;
        TextView shoutcast = null;
        shoutcast = (TextView)infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0)
        {
          shoutcastTitle = infoView.findViewById(R.id.shoutcast_heading);
          if (shoutcastTitle != null)
          {
            shoutcastTitle.setVisibility(View.VISIBLE);
          }

          shoutcastDivider = infoView.findViewById(R.id.shoutcast_line);
          if (shoutcastDivider != null)
          {
            shoutcastDivider.setVisibility(View.VISIBLE);
          }

          if (shoutcast != null)
          {
            shoutcast.setText(infoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          shoutcastTitle = infoView.findViewById(R.id.shoutcast_heading);
          if (shoutcastTitle != null)
          {
            shoutcastTitle.setVisibility(View.GONE);
          }

          shoutcastDivider = infoView.findViewById(R.id.shoutcast_line);
          if (shoutcastDivider != null)
          {
            shoutcastDivider.setVisibility(View.GONE);
          }

          if (shoutcast != null)
          {
            shoutcast.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = null;
        View descriptionLine = null;
        TextView description = null;
        description = (TextView)infoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0)
        {
          descriptionHeading = infoView.findViewById(R.id.description_heading);
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          descriptionLine = infoView.findViewById(R.id.description_line);
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (description != null)
          {
            description.setText(infoDescription);
            description.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a posted Runnable, after the dialog has laid
            // out its content; this happens only when a description is present.
            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
                              {
                                @Override
                                public void run()
                                {
                                  scrollView.scrollTo(0, infoScrollY);
                                }
                              });
            }
          }
        }
        else
        {
          descriptionHeading = infoView.findViewById(R.id.description_heading);
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }

          descriptionLine = infoView.findViewById(R.id.description_line);
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }

          if (description != null)
          {
            description.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // Starts the fetch for the queued item; the chosen task's listener later calls back to fill
      // and show the info dialog.
      final AudioItem pending = gettingTrackItem;
      if (pending != null)
      {
        if (pending.type.isLiveStream())
        {
          // A live stream's uri is fetched only when it differs from lastBadHtml; otherwise the
          // info dialog opens at once with empty stream data.
          if (hasNewBadHtml(pending.uri))
          {
            gettingTrackItem = pending;
            StreamInfoTask.DownloadListener2 listener = new Podcast_1626919738_0a3845912a$TrackInfoDownloadListener(this, pending);
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(pending.uri);
            return;
          }
          else
          {
            showTrackInfo(pending, TrackInfo2.empty());
            return;
          }
        }
        else
        {
          // A non-live item uses an asset task for bundled files and a remote task otherwise, both
          // reporting to the same listener.
          gettingTrackItem = pending;
          TrackInfoListener listener = new Podcast_1626919738_0a3845912a$TrackInfoLoadedListener(this, pending);
          if (pending.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try
            {
              String assetName = pending.uri;
              String baseFolder = playlist.folder;
              String fullPath = assetName;
              // The playlist folder, when non-empty, prefixes the asset name: folder "audio" and
              // uri "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
              if (baseFolder != null && !"".equals(baseFolder))
              {
                fullPath = baseFolder + "/" + assetName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fullPath);
              assetTask.execute(afd);
              return;
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the task and item are forgotten and a fallback
              // runnable is posted, so the dialog is replaced after preparation ends.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackItem = null;
              if (handler != null)
              {
                handler.post(new Podcast_1626919738_0a3845912a$TrackInfoFallbackRunnable(this, pending));
              }
              return;
            }
          }
          RemoteInfoTask task = new RemoteInfoTask(listener);
          trackInfoTask = task;
          task.execute(pending.uri);
          return;
        }
      }
      else
      {
        // Nothing to fetch for: the progress dialog goes and a toast says so. The removal is posted
        // because the dialog is still being prepared.
        if (handler != null)
        {
          handler.post(new Podcast_1626919738_0a3845912a$TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  // region Toolbar Icon Animations


  private void showRefreshProgress()
  {
    // Expands the refresh item's action view to show progress; when the menu is not created yet,
    // the flag tells onCreateOptionsMenu to do it later.
    boolean didntStart;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      didntStart = false;
    }
    else
    {
      didntStart = true;
    }
    progressStartPending = didntStart;
  }

  /**
   * Collapses the progress view if present, and always clears the pending flag so it is not
   * restarted later.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }


  // endregion

  // region Expanding Playlist

  private void expandPlaylist()
  {
    // Asks the manager to expand the list from resources. An empty list with the same settings as
    // the resource-built one is registered first, and the intent carries the four array ids and
    // the file name to save to.
    Intent intent =
        new Intent("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.action.EXPAND",
                   (Uri)null, getApplicationContext(), Podcast_1626919738_0a3845912a_PlaylistManager.class);

    Playlist list;
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Podcast_1626919738_0a3845912a/podcast_playlist_149";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a_Episode";
    list = builder.build();
    Podcast_1626919738_0a3845912a_PlaylistManager.setCurrentPlaylist(list);

    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast_1626919738_0a3845912a_track_files);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast_1626919738_0a3845912a_track_titles);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast_1626919738_0a3845912a_track_descriptions);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast_1626919738_0a3845912a_track_types);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                    "Podcast_1626919738_0a3845912a_playlist.json");
    // Asks the manager to write the expanded list to the JSON file, so later starts can load it
    // instead of expanding again.
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The refresh icon may not be ready until the menu is created. Just set a flag in that case.
    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use, otherwise swaps in the current list and cache service. It
   * then restores scroll and consumes a pending auto-play exactly as onServiceConnected does.
   */
  private void updateList()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The first adapter may get a null cache service; the cache connection supplies it later
    // through setCacheSource.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter2(Podcast_1626919738_0a3845912a.this, Podcast_1626919738_0a3845912a.this, Podcast_1626919738_0a3845912a.this,
                                                  playlist, audioCacheService,
                                                  R.layout.podcast_list_row_podcast_1626919738_0a3845912a));
    }
    else
    {
      PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
        {
          adapter.setCacheSource(audioCacheService);
        }
      }
    }

    // Scrolls after the adapter has items, to the first visible index stored by saveListState.
    restoreScrollPosition();

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceIsPlayingCurrentPlaylist))
        {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !serviceIsPlayingCurrentPlaylist))
        {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Opens the episode screen for the tapped row; only the index travels in the intent, so the list
   * is shared through the manager's current playlist.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }

    Intent intent = new Intent(Podcast_1626919738_0a3845912a.this, Podcast_1626919738_0a3845912a_Episode.class);
    // CLEAR_TOP reuses an episode screen already in the task instead of stacking another copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast_1626919738_0a3845912a_PlaylistManager.setCurrentPlaylist(playlist);
    // The launch runs through AdManager.runAfterAd, so an ad may be shown before the episode
    // screen opens.
    AdManager.runAfterAd(this, new IntentLauncher(this, intent));
  }

  /**
   * Builds per-row actions, each with the action as group and the row position as item id. Only
   * share is offered when no cache service is bound; otherwise the entries depend on whether the
   * item can still be downloaded.
   */
  @Override
  public final void buildContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(position))
      {
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
          menu.setHeaderTitle(item.title);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null)
        {
          // Downloadable means remote, not local, and not yet downloaded. For example, a remote
          // item already downloaded is not downloadable, so it gets the play branch with a delete
          // entry.
          boolean isDownloadable = item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isDownloaded(item.uri);
          if (!isDownloadable)
          {
            boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
            // The state comes from the shown list, which updatePlaybackPlaylist fills from the
            // service.
            AudioService.PlaybackState playbackState = playlist.playbackState;
            // While the current item is playing, pause is offered instead of play.
            if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing)
            {
              menu.add(LIST_ITEM_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentItem)
            {
              if (playbackState == AudioService.PlaybackState.Playing
                  || playbackState == AudioService.PlaybackState.Preparing)
              {
                menu.add(LIST_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
              }
              // Stop is offered for the current item in any state other than Stopped; rewind
              // appears when the service position is past 0.
              if (playbackState != AudioService.PlaybackState.Stopped)
              {
                menu.add(LIST_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
              }
              if (audioService != null && audioService.getCurrentPosition() > 0)
              {
                menu.add(LIST_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
              }
            }
            else
            {
              // For other items, rewind appears when the cache holds a resume position greater
              // than 0.
              if (audioCacheService.getResumePosition(item.uri) > 0)
              {
                menu.add(LIST_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
              }
            }
            if (item != null && audioCacheService.isDownloaded(item.uri))
            {
              menu.add(LIST_ITEM_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
          }
          else
          {
            if (downloadOptionsEnabled)
            {
              CacheItem.CacheState state;
              // A plain download is blocked while the item is queued, downloading, downloaded or
              // playing. In the STREAMING state plain download is still offered but
              // download-and-play is not; for example, NONE offers both.
              boolean canDownload = audioCacheService != null
                  && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                  && state != CacheItem.CacheState.DOWNLOADING
                  && state != CacheItem.CacheState.DOWNLOADED
                  && state != CacheItem.CacheState.PLAYING;
              if (canDownload)
              {
                if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
                {
                  menu.add(LIST_ITEM_DOWNLOAD_AND_PLAY, position, 0,
                           R.string.audio_context_menu_download_and_play);
                }
                menu.add(LIST_ITEM_DOWNLOAD, position, 0,
                         R.string.audio_context_menu_download);
              }
            }
            // Cancel is offered only while the cache reports DOWNLOADING.
            boolean isDownloading = audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
            if (isDownloading)
            {
              menu.add(LIST_ITEM_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState streamState;
            // Stream is blocked while streaming, downloading, downloaded or playing; a queued or
            // stopped item can still be streamed.
            boolean canStream = audioCacheService != null
                && (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                && streamState != CacheItem.CacheState.DOWNLOADING
                && streamState != CacheItem.CacheState.DOWNLOADED
                && streamState != CacheItem.CacheState.PLAYING;
            if (canStream)
            {
              menu.add(LIST_ITEM_STREAM, position, 0,
                       R.string.audio_context_menu_stream);
            }
            // Pause needs the service actively playing this row. Stop and rewind also allow
            // paused, and otherwise a saved resume position gives rewind.
            boolean isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position);
            if (isCurrentItem && audioService.isPlaying())
            {
              menu.add(LIST_ITEM_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
            {
              menu.add(LIST_ITEM_STOP, position, 0, R.string.audio_context_menu_stop);
              if (audioService != null && audioService.getCurrentPosition() > 0)
              {
                menu.add(LIST_ITEM_REWIND, position, 0, R.string.audio_context_menu_rewind);
              }
            }
            else if (audioCacheService.getResumePosition(item.uri) > 0)
            {
              menu.add(LIST_ITEM_REWIND, position, 0,
                       R.string.audio_context_menu_rewind);
            }
          }
        }
        // Share is added for any valid row, whether or not the cache service is bound.
        if (shareEnabled)
        {
          menu.add(LIST_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  // endregion

  // region Status and List Positioning

  private void restoreScrollPosition()
  {
    // Reads the list index saved by saveListState from the activity's private preferences,
    // defaulting to row 0.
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
   * Looks the time view up lazily and caches it; a missing view makes the call a no-op.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * Saves the first fully visible row, the playback state name and the current track in the
   * activity's preferences. -1, meaning no fully visible row, is stored as 0.
   */
  private void saveListState()
  {
    if (layoutManager != null)
    {
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == -1)
      {
        first = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", first);

          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // endregion

  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Reconciles each playlist item's cache record with the files on disk and with the service's
   * playback, and returns whether any record changed so that onPostExecute can redraw.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheSyncTask()
    {
    }

    @Override
    protected final Boolean doInBackground(Void... unused)
    {
      // Copies the service into a local once, so the whole pass uses one reference even if onStop
      // clears the field.
      final AudioCacheService audioCacheService = Podcast_1626919738_0a3845912a.this.audioCacheService;
      boolean changed = false;
      if (playlist != null && audioCacheService != null)
      {
        // Storage and network availability are sampled once per pass. With storage unavailable, no
        // file counts as verified.
        boolean allowDisk = NetworkState.isStorageAvailable();
        boolean allowQueue = NetworkState.isNetworkAvailable();
        if (audioService != null)
        {
          boolean serviceIsPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Only the service's current item of this same playlist can match; otherwise items are
          // compared against AudioItem.empty().
          AudioItem playingItem = serviceIsPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // The loop checks isCancelled on each step, so cancelling in onStop ends the pass early.
          for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
          {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
              String uri = item.uri;
              boolean isPlayingCurrentItem = item.isSameItem(playingItem);
              if (audioCacheService.hasItem(uri))
              {
                CacheItem cached = audioCacheService.getItem(uri);
                // A record claiming an on-disk file whose file is missing is marked not
                // downloaded. For example, a file deleted outside the app flips to not downloaded
                // and counts as a change.
                if (cached.onDisk)
                {
                  boolean verified = allowDisk && isFileOnDisk(audioCacheService, cached.filename);
                  if (!verified)
                  {
                    audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else
                {
                  // A DOWNLOADED record without the on-disk flag is repaired either way: it
                  // regains the flag when the file exists, or drops to NONE when it does not.
                  if (cached.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean verified = allowDisk && isFileOnDisk(audioCacheService, cached.filename);
                    if (verified)
                    {
                      audioCacheService.setDownloaded(uri, true);
                    }
                    else
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }

                CacheItem.CacheState cacheState = cached.state;
                // Queued items restart downloading when the network is up, but only remote items
                // that are not live streams.
                if (allowQueue && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isRemote() && !item.type.isLiveStream())
                  {
                    audioCacheService.download(item.uri, false);
                  }
                }
                else
                {
                  // A PLAYING or STREAMING mark on an item the service is not playing is stale and
                  // becomes STOPPED.
                  if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                  {
                    if (!serviceIsPlayingCurrentPlaylist || !isPlayingCurrentItem)
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }

              // Runs after the stale check, so the playing item ends with the service's live
              // state: STREAMING or PLAYING while sounding, PAUSED when paused.
              if (serviceIsPlayingCurrentPlaylist)
              {
                if (isPlayingCurrentItem)
                {
                  if (audioService.isPlaying())
                  {
                    if (audioService.isStreaming())
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                      changed = true;
                    }
                    else
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                      changed = true;
                    }
                  }
                  else if (audioService.isPaused())
                  {
                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the disk checks run, and playback marks are left as
          // they are.
          int count = playlist.size();
          for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex)
          {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
              String uri = item.uri;
              if (audioCacheService.hasItem(uri))
              {
                CacheItem cached = audioCacheService.getItem(uri);
                if (cached.onDisk)
                {
                  boolean verified = allowDisk && isFileOnDisk(audioCacheService, cached.filename);
                  if (!verified)
                  {
                    audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else
                {
                  if (cached.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean verified = allowDisk && isFileOnDisk(audioCacheService, cached.filename);
                    if (verified)
                    {
                      audioCacheService.setDownloaded(uri, true);
                    }
                    else
                    {
                      audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // A cancelled task does not redraw, so a pass stopped in onStop does not touch the stopped
      // screen.
      if (!isCancelled())
      {
        if (changed)
        {
          if (recyclerView != null)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Each call starts a new task, and the field keeps only the newest one.
   */
  private void startCacheSync()
  {
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.execute();
    }
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only manager-backed lists reload on return. An EXPANDED status expands again, SAVED loads a
    // copy up to 24 hours old, and other statuses do nothing.
    if (playlistExpandable)
    {
      // The ad state is reset before the reload is started.
      AdManager.resetAdState();
      PlaylistStatus status = Podcast_1626919738_0a3845912a_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(86400000L);
      }
    }
  }

  /**
   * Reloads the content ad into the same container used in onCreate once the delayed ad load
   * fires.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }

  /**
   * The lookup task is cancelled with interruption, and the service reference dropped, before the
   * base class tears down.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
      {

      }
      else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
      {

      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the shown one, a
   * failed load triggers an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the list is replaced, against the old shown list; it is also true when
        // the service has no list at all.
        boolean serviceIsPlayingCurrentPlaylist =
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // A newly delivered list always starts with repeat OFF and the current shuffle mode,
        // whatever the file held.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newList = Podcast_1626919738_0a3845912a_PlaylistManager.getCurrentPlaylist();
        if (newList != null)
        {
          playlist = newList;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service remaps first, keeping its track, and only then is the list shown and the
          // adapter updated.
          updatePlaybackPlaylist(playlist);

          updateList();

          // Only the LOADED path saves the list back; the expansion path already asked the manager
          // to save.
          savePlaylist();

          if (serviceIsPlayingCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No loaded playlist was reported, so the list is rebuilt by expansion from resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean serviceIsPlayingCurrentPlaylist =
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newList = Podcast_1626919738_0a3845912a_PlaylistManager.getCurrentPlaylist();
        if (newList != null)
        {
          playlist = newList;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          updatePlaybackPlaylist(playlist);

          updateList();

          if (serviceIsPlayingCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
        // The spinner stops after an expansion even when the manager handed back no list.
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {

      }
      else if ("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant; only ERROR_EXPANDING changes anything here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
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

  /**
   * Handles cache broadcasts: status changes redraw the list, a deletion of one of this list's
   * files shows a toast, a load of this screen's cache files triggers a sync, and errors with text
   * are toasted.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // The recycler is assumed to exist; the adapter may still be null before the first list
        // arrives.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
               || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (playlist != null)
          {
            playlist.indexOfUri(fromUri);
          }
        }
      }
      else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action))
      {
        // The toast shows only when the deleted uri belongs to the shown playlist.
        String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (playlist != null && playlist.indexOfUri(fromUri) != -1)
          {
            Toast.makeText(Podcast_1626919738_0a3845912a.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
        // Only the shared cache file and this screen's own file trigger a sync; loads of other
        // screens' caches are ignored.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626919738_0a3845912a_cache.dat")))
        {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action))
      {

      }
      else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action))
      {
        // Only non-empty error text is toasted.
        String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
        if (errorText != null && errorText.length() > 0)
        {
          Toast.makeText(Podcast_1626919738_0a3845912a.this, errorText, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Handles player broadcasts, but ignores all of them unless the service holds this playlist, so
   * another screen's playback leaves this list alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isCurrentPlaylistPlaying())
      {
        if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
        {
          intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
          intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // A missing position extra reads as 0; the seek bar and time text move only when a
            // seek bar exists.
            int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }
        }
        else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
        {
          String errorText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
          if (errorText != null)
          {
            setStatusText(errorText);
          }
        }
      }
    }
  }

  /**
   * Polls the service position into the seek bar and time text, and reposts itself every 1000 ms
   * while the service plays. A position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position == -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          // When playback stops the chain ends, so the Runnable must be posted again to resume
          // polling.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(Podcast_1626919738_0a3845912a.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Sets the shown list as the manager's current playlist, then asks it to write that list to the
   * JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(
        "com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.action.SAVE", (Uri)null, this,
        Podcast_1626919738_0a3845912a_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                    "Podcast_1626919738_0a3845912a_playlist.json");
    Podcast_1626919738_0a3845912a_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Saves the scroll row and current track on every pause.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }


  /**
   * Resolves the name through the cache service and checks that the file exists; a null or empty
   * name gives false.
   */
  private boolean isFileOnDisk(AudioCacheService audioCacheService, String filename)
  {
    boolean result = false;
    if (audioCacheService != null && filename != null && filename.length() > 0)
    {
      String filePath = audioCacheService.getFilePath(filename);
      File file = new File(filePath);
      result = file.exists();
    }
    return result;
  }

  /**
   * -1 is ignored, keeping the previous toolbar color.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int fgColor)
  {
    if (bgColor != -1)
    {
      toolbarColor = bgColor;
    }
  }

  /**
   * Null gives false; any other uri different from lastBadHtml gives true, so while lastBadHtml is
   * still null every non-null uri counts as new.
   */
  private boolean hasNewBadHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Binds the audio service, starts and binds the cache service, and registers the four local
   * receivers, each only when not already bound or registered.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    Intent intent;

    // The audio bind uses a START intent, and BIND_AUTO_CREATE creates the service if it is not
    // running.
    if (!audioBound && !audioBinding)
    {
      audioBinding = true;
      intent =
          new Intent("com.mivorio.dev805483.app912635.audio.action.START", (Uri)null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started and then bound with BIND_IMPORTANT. When it is already bound,
    // only its cache files are selected again.
    if (!audioCacheBound && !audioCacheStarted)
    {
      audioCacheStarted = true;
      intent =
          new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", (Uri)null, getApplicationContext(),
                     AudioCacheService.class);
      // Starting before binding keeps the cache service alive after onStop unbinds it.
      startService(intent);
      bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }
    else if (audioCacheBound && audioCacheService != null)
    {
      audioCacheService.setSharedCacheFile("audio_cache.dat");
      audioCacheService.setCacheFile("Podcast_1626919738_0a3845912a_cache.dat");
    }

    // Each receiver gets its own action filter with the default category and is registered with
    // the local broadcast manager, so only in-app broadcasts reach it.
    if (audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
      {
        broadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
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
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919738_0a3845912a.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  /**
   * Tears down in reverse of onStart: it saves the list if idle, cancels the sync, unbinds audio,
   * detaches the adapter, saves the cache, unbinds the cache, unregisters receivers and drops
   * cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // The list is saved only when it is manager-backed and the manager is not already saving or
    // expanding.
    if (playlistExpandable)
    {
      if (!Podcast_1626919738_0a3845912a_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioBound)
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
    }

    // The adapter drops the cache source before the cache service is unbound, so it does not keep
    // reading it.
    PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
    if (adapter != null)
    {
      adapter.setCacheSource(null);
    }

    // The cache is saved through the static helper before the binding is released.
    AudioCacheService.saveCache(this, audioCacheService);
    if (audioCacheBound)
    {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }
    if (audioCacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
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

    // The views are dropped and are looked up again lazily on the next update.
    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
   * while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (gettingTrackItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && infoView != null)
    {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        infoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", infoScrollY);
      }
    }

    bundle.putString("TrackInfoTitle", infoTitle);
    bundle.putString("TrackInfoAlbum", infoAlbum);
    bundle.putString("TrackInfoArtist", infoArtist);
    bundle.putString("TrackInfoYear", infoYear);
    bundle.putString("TrackInfoShoutcast", infoShoutcast);
    bundle.putString("TrackInfoDescription", infoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Inflates the options menu; share becomes an always-visible icon when enabled and is removed
   * otherwise, and refresh is kept only when needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item now exists, so a spinner requested earlier is started.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Passes the inflater and true to the base class's own menu hook and returns its result.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Handles toolbar items and returns true when handled, otherwise defers to super. Shuffle items
   * apply their mode but still report unhandled, so super sees them too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    Intent intent;

    switch (item.getItemId())
    {
      // The scroll position is saved before the refresh expansion replaces the list.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919738_0a3845912a");
        break;
      case R.id.stop:
        if (audioService != null)
        {
          intent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      case R.id.share:
        // Share text comes from the service's now-playing text plus the current item's uri.
        // Failing that it describes the list's current item, and the last resort names the app.
        String text = "";
        if (audioService != null && audioService.hasNowPlaying())
        {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder text is not treated as a real title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, title);
          }
          AudioItem playingTrack = audioService.getCurrentItem();
          if (playingTrack != null)
          {
            if (text.length() > 0)
            {
              text += " ";
            }
            text += playingTrack.uri;
          }
        }
        else if (playlist != null)
        {
          if (playlist.getCurrentIndex() != -1)
          {
            text = describeItem(playlist.getCurrentItem());
          }
        }
        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
      case R.id.goto_current_track:
        // The current episode opens only when the service holds this playlist and it has a current
        // index; otherwise a toast explains.
        boolean playerAlive = false;
        int playlistIndex = -1;
        if (playlist != null)
        {
          if (audioService != null)
          {
            playerAlive = playlist.isSamePlaylist(audioService.getPlaylist());
            playlistIndex = playlist.getCurrentIndex();
          }
        }
        if (playerAlive && playlistIndex != -1)
        {
          intent = new Intent(this, Podcast_1626919738_0a3845912a_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", playlistIndex);
          Podcast_1626919738_0a3845912a_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        }
        else
        {
          Toast.makeText(Podcast_1626919738_0a3845912a.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      // Repeat items need a loaded list; without one they report unhandled.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * goto_current_track is visible under the same condition that onOptionsItemSelected uses to open
   * it.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentTrack != null)
    {
      boolean playerAlive = false;
      int playlistIndex = -1;
      if (playlist != null)
      {
        if (audioService != null)
        {
          playerAlive = playlist.isSamePlaylist(audioService.getPlaylist());
          playlistIndex = playlist.getCurrentIndex();
        }
      }
      gotoCurrentTrack.setVisible(playerAlive && playlistIndex != -1);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Runs the action chosen from buildContextMenu. The item id carries the row position and the
   * group carries the action, and an id of -1 goes straight to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = true;
    int id = item.getItemId();
    if (id == -1)
    {
      handled = super.onContextItemSelected(item);
    }
    else
    {
      int resourceId;
      int position = id;
      boolean playStarted = false;
      AudioItem audioItem = null;
      switch (item.getGroupId())
      {
        // Queues a track info lookup: the item is stored and showDialog makes onPrepareDialog
        // start the fetch.
        case LIST_ITEM_QUEUE:
          if (playlist != null)
          {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
              gettingTrackItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        // The write-settings permission is checked first and storage second; the ringtone is set
        // only after both are granted.
        case LIST_ITEM_RINGTONE:
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              handleStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
            }
          }
          break;
        case LIST_ITEM_NOTIFICATION:
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              handleStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
            }
          }
          break;
        case LIST_ITEM_ALARM:
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              handleStoragePermission(REQUEST_PERMISSION_SET_ALARM, position);
            }
            else
            {
              requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
            }
          }
          break;
        // Shares the row's description; a missing list or item shows an error toast instead.
        case LIST_ITEM_SHARE:
          if (shareEnabled)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                String shareText = describeItem(audioItem);
                if (shareText.length() == 0)
                {
                  shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                resourceId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              resourceId = R.string.error_no_playlist;
              Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;
        // Download-and-play applies only to remote, non-live items. A fresh request id keeps this
        // track's play intent separate from earlier pending ones.
        case LIST_ITEM_DOWNLOAD_AND_PLAY:
          if (playlist != null)
          {
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (audioItem.isRemote() && !audioItem.type.isLiveStream())
              {
                int requestId = IdGenerator.next();
                PendingIntent replayIntent =
                    createPlayPendingIntent(this, playlist, position, audioItem.title, requestId);
                if (replayIntent != null)
                {
                  if (audioCacheService != null)
                  {
                    // When the cache service is bound it is called directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY and the pending play intent starts it.
                    audioCacheService.downloadAndPlay(audioItem.uri, false, true, replayIntent);
                  }
                  else
                  {
                    Intent intent = new Intent(
                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", replayIntent);
                    startService(intent);
                  }
                  playStarted = true;
                }
                else
                {
                  Toast.makeText(Podcast_1626919738_0a3845912a.this,
                                 R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        // A plain download follows the same path as download-and-play but with AUTOPLAY false and
        // no play intent.
        case LIST_ITEM_DOWNLOAD:
          if (playlist != null)
          {
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (audioItem.isRemote() && !audioItem.type.isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(audioItem.uri, false);
                }
                else
                {
                  Intent intent = new Intent(
                      "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it the entry does nothing.
        case LIST_ITEM_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null)
          {
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Deletes the cached copy directly through the bound service, or through a DELETE intent
        // when it is not bound.
        case LIST_ITEM_DELETE:
          if (playlist != null)
          {
            audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteDownload(audioItem.uri);
              }
              else
              {
                Intent intent = new Intent(
                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE", (Uri)null, getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // Stream and play share playTrackAt; whether the track streams depends on the cache state
        // the service finds.
        case LIST_ITEM_STREAM:
        case LIST_ITEM_PLAY:
          playTrackAt(position);
          playStarted = true;
          break;
        // Pause and stop act only when the row is the current item of the playlist the service
        // holds.
        case LIST_ITEM_PAUSE:
          boolean isPlayingCurrentPlaylist = false;
          if (audioService != null && playlist != null)
          {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
              if (playlist.isCurrentIndex(position))
              {
                isPlayingCurrentPlaylist = true;
              }
            }
          }
          if (isPlayingCurrentPlaylist)
          {
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri)null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case LIST_ITEM_STOP:
          boolean isPlaying = false;
          if (audioService != null && playlist != null)
          {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
            {
              if (playlist.isCurrentIndex(position))
              {
                isPlaying = true;
              }
            }
          }
          if (isPlaying)
          {
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            Intent stopIntent = new Intent(audioService.getStopAction(), (Uri)null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        // On the playing item, rewind seeks the service to 0 and clears the resume position; on
        // other items it only clears the resume position. The list then redraws.
        case LIST_ITEM_REWIND:
          if (audioService != null && playlist != null)
          {
            boolean rewound = false;
            boolean isPlayingCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isPlayingCurrentItem)
            {
              audioService.playerType = 2;
              audioService.setPlaylistChanged(true);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setResumePosition(playlist.getUri(position), 0);
              }
              rewound = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setResumePosition(playlist.getUri(position), 0);
              rewound = true;
            }
            if (rewound)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
      // Play analytics are logged once for play, stream and download-and-play.
      if (playStarted)
      {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast_1626919738_0a3845912a");
      }
    }
    return handled;
  }
}
