/*
 * Shows a podcast playlist in a RecyclerView screen and drives playback, downloads and track-info
 * lookups through two bound services. On start the activity binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; the connection callbacks hand
 * the screen's Playlist to the audio service and start a CacheSyncTask that reconciles each item's
 * cache state. The playlist is either built straight from resource arrays or, when tracks are
 * expandable, loaded or expanded by the playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace the field, resync the service and redraw the list. Long presses build a
 * context menu whose group ids are dispatched in onContextItemSelected, and ringtone actions pass
 * through write-settings and storage permission steps while pendingRequestCode and
 * pendingTrackIndex carry the request between callbacks. onStop cancels the sync task, unbinds
 * both services and unregisters the receivers, so onStart has to set all of them up again.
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
import java.util.Date;
import android.content.pm.PackageManager;

/**
 * The activity is itself the adapter's click, context-menu and ad listener: refreshList passes
 * this instance three times when it creates the PlaylistAdapter2, and onDelayedAdLoad shows the
 * banner again. The fields below are shared by the two ServiceConnection callbacks, the four
 * broadcast receivers, CacheSyncTask and the menu and dialog handlers, all of which read and
 * replace the same playlist and service references.
 */
public class Podcast_1626919785_879254cc21
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener
{
  /**
   * Static and read only in onCreateItemContextMenu, so while it is true the download and
   * download-and-play entries depend only on the item's cache state there.
   */
  private static boolean showDownloadActions = true;
  /**
   * One checker shared by every instance of this screen; isParentReachable asks it about the
   * "material" key with this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last text passed to setStatusText, kept so onSaveInstanceState can store it under StatusText
   * and onCreate can write it back into the title view after recreation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * audioCacheStarted is set by onStart when it issues startService and bindService for the cache
   * service, and audioCacheBound once the connection reports back; onStop resets both together
   * inside its audioCacheBound branch.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStarted;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the task from the latest startCacheSync call so onStop can cancel it; each call replaces
   * the reference with a new task.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its sections and
   * onSaveInstanceState reads its ScrollView offset; it stays null until that dialog has been
   * built once.
   */
  private View infoDialogView;
  /**
   * Vertical offset of the info dialog's ScrollView. showTrackInfo sets it to 0 for fresh info,
   * onSaveInstanceState records the live offset while the dialog shows, and onPrepareDialog
   * scrolls back to it after the description is laid out.
   */
  int infoScrollY;
  /**
   * Texts shown by the info dialog, one per section; onPrepareDialog hides a section whose text is
   * null or empty. showTrackInfo fills the title, the stream statistics and the description and
   * blanks artist, album and year, and all six survive recreation through the instance bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3),
   * onPrepareDialog(3) reads it to choose the fetch task, and a finished, failed or cancelled
   * fetch clears it. It is saved as a parcelable, so a fetch that was running when the activity
   * went away marks track info as pending in onCreate.
   */
  AudioItem gettingTrackInfo;
  /**
   * Task fetching info for gettingTrackInfo; cancelling the progress dialog or onDestroy calls
   * cancel(true) on it and nulls the field.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live item's uri by isNewHtml; in the code here it is only restored from and
   * saved to the instance bundle under LastBad7Html.
   */
  volatile String lastBad7Html;
  /**
   * True when the track resources contain expandable tracks. It makes onCreate load the playlist
   * through the manager service instead of building it from resources, makes onStop save it, and
   * lets onRestart reload or re-expand it.
   */
  private boolean playlistIsExpandable;
  private boolean autoPlayFirst;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item shared between onCreateOptionsMenu and the refresh animation helpers; null
   * before the menu is built or when the refresh action has been removed from it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh started while refreshMenuItem was still null, so onCreateOptionsMenu
   * starts the animation once the item exists; it is kept across recreation in the bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set true together with
   * playlistIsExpandable and saved in the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment showTrackInfo asks for the info dialog until its OK button or a cancel
   * clears it. onPrepareDialog fills the dialog only while it is set, and onSaveInstanceState
   * records the scroll offset only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The screen's playlist. After onServiceConnected finds the service holding the same playlist it
   * is the service's own object, so index and state changes made through either reference are seen
   * by both; the manager broadcasts replace it with the manager's current playlist.
   */
  private Playlist playlist;
  private AdLoader cacheCallback;
  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarSwatch;
  int appTitleId = -1;
  /**
   * Ringtone request waiting on a permission step: the request code (1 ringtone, 2 notification, 3
   * alarm, as setRingtoneWithPermission maps them) and the row it targets. -1 means none, and
   * onActivityResult resumes only when both are set.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by setRepeatMode and setShuffleMode, created on the first message and given
   * new text for each later one.
   */
  private Toast toast = null;
  private int emptyMarkerA = -536870913;
  private int emptyMarkerB = -536870913;
  /**
   * serviceBound follows the audio service connection; serviceBinding is set while a bind is in
   * flight so onStart and playTrack do not bind twice. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Gates for the ringtone, notification and alarm groups in onContextItemSelected; each group's
   * handler acts only when its flag is true.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  /**
   * shareEnabled adds the share entry to each context menu and lets the share group act;
   * shareMenuVisible keeps or removes the share item in the options menu.
   */
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Visibility the blink task applies on its next run; it flips after each applied change.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
   * the track-info failure paths post their dialog work through it.
   */
  private final Handler mainHandler = new Handler();
  private int rotation = -1;
  /**
   * Row to start playing, read from the launching intent's AutoPlayTrack extra on a fresh start;
   * -1 means none. onServiceConnected or refreshList consumes it, whichever first runs with both a
   * playlist and a service.
   */
  private int autoPlayTrack = -1;

  /**
   * Links the screen's playlist with the audio service once bound. If the service holds a
   * non-empty playlist that is the same playlist, the screen adopts the service's object; if the
   * service holds none or an empty one, it receives the screen's; a different non-empty playlist
   * is left in place. The cache sync then starts and any pending auto-play runs.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The cast expects AudioService to return a ServiceBinder from its bind, and the service
      // object is taken from that binder's service field.
      Podcast_1626919785_879254cc21.this.audioService = ((AudioService)((ServiceBinder)binder).service.get());
      Podcast_1626919785_879254cc21.this.serviceBound = true;
      if ((Podcast_1626919785_879254cc21.this.playlist != null) && (Podcast_1626919785_879254cc21.this.audioService != null))
      {
        Playlist plist = Podcast_1626919785_879254cc21.this.audioService.getPlaylist();
        if ((plist != null) && (plist.getCount() != 0))
        {
          if (Podcast_1626919785_879254cc21.this.playlist.isSamePlaylist(plist))
          {
            // Adopting the service's instance keeps the current index and playback state in one
            // object, and the adapter is switched to it so the rows show the service's state.
            Podcast_1626919785_879254cc21.this.playlist = plist;
            Podcast_1626919785_879254cc21.this.audioService.playerType = 2;
            Podcast_1626919785_879254cc21.this.audioService.setActive(true);
            PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919785_879254cc21.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(plist);
            }
          }
        }
        else
        {
          Podcast_1626919785_879254cc21.this.audioService.setPlaylist(Podcast_1626919785_879254cc21.this.playlist);
          Podcast_1626919785_879254cc21.this.audioService.playerType = 2;
          Podcast_1626919785_879254cc21.this.audioService.setActive(true);
        }
        // Runs after the playlist is settled so the sync sees which item the service is playing.
        Podcast_1626919785_879254cc21.this.startCacheSync();
        // An explicit AutoPlayTrack row takes precedence over autoPlayFirst; both are cleared
        // after use so refreshList does not start the track a second time.
        if (Podcast_1626919785_879254cc21.this.autoPlayTrack >= 0)
        {
          Podcast_1626919785_879254cc21.this.playTrack(Podcast_1626919785_879254cc21.this.autoPlayTrack);
          Podcast_1626919785_879254cc21.this.autoPlayTrack = -1;
          Podcast_1626919785_879254cc21.this.autoPlayFirst = false;
        }
        else if (Podcast_1626919785_879254cc21.this.autoPlayFirst)
        {
          Podcast_1626919785_879254cc21.this.playTrack(0);
          Podcast_1626919785_879254cc21.this.autoPlayFirst = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now that
      // audioService is known.
      Podcast_1626919785_879254cc21.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast_1626919785_879254cc21.this.serviceBound = false;
    }
  };

  /**
   * Cache service connection. The shared cache file is selected first and this screen's own cache
   * file is loaded and merged after it; a LOADED broadcast for either name later triggers another
   * sync in AudioCacheServiceReceiver.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast_1626919785_879254cc21.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).service.get());
      Podcast_1626919785_879254cc21.this.audioCacheBound = true;
      Podcast_1626919785_879254cc21.this.audioCacheService.selectFile("audio_cache.dat");
      Podcast_1626919785_879254cc21.this.audioCacheService.loadAndMerge("Podcast_1626919785_879254cc21_cache.dat");
      if ((Podcast_1626919785_879254cc21.this.audioService != null) && (Podcast_1626919785_879254cc21.this.playlist != null) && (Podcast_1626919785_879254cc21.this.playlist.isSamePlaylist(Podcast_1626919785_879254cc21.this.audioService.getPlaylist()))) {
        Podcast_1626919785_879254cc21.this.audioService.setActive(true);
      }
      // Gives the adapter the cache service so rows can query download state, then starts a sync
      // to reconcile the states with the files on disk.
      PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919785_879254cc21.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(Podcast_1626919785_879254cc21.this.audioCacheService);
      }
      Podcast_1626919785_879254cc21.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // On a disconnect the cache callback is dropped both here and in the adapter, so the rows
      // stop using it.
      Podcast_1626919785_879254cc21.this.audioCacheBound = false;
      Podcast_1626919785_879254cc21.this.cacheCallback = null;
      PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast_1626919785_879254cc21.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheCallback(null);
      }
    }
  };

  /**
   * Each run flips currentTimeView between visible and invisible by way of blinkVisible; while the
   * view is null the flag is not flipped either.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast_1626919785_879254cc21.this.currentTimeView != null)
      {
        Podcast_1626919785_879254cc21.this.currentTimeView.setVisibility(Podcast_1626919785_879254cc21.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Podcast_1626919785_879254cc21.this.blinkVisible = (!Podcast_1626919785_879254cc21.this.blinkVisible);
      }
    }
  });

  /**
   * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms while the
   * service reports playing, so it stops by itself after a pause or stop. A position of -1 is
   * written to the bar as is and the time shows 0:00. It returns without reposting when
   * audioService or progressBar is null.
   */
  private Runnable progressTask = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Podcast_1626919785_879254cc21.this.audioService == null) {
        return;
      }
      if (Podcast_1626919785_879254cc21.this.progressBar != null)
      {
        int position = Podcast_1626919785_879254cc21.this.audioService.getPosition();
        if (position != -1)
        {
          Podcast_1626919785_879254cc21.this.progressBar.setProgress(position);
          Podcast_1626919785_879254cc21.this.setCurrentTimeText(TimeFormatter.formatTime(position));
        }
        else
        {
          Podcast_1626919785_879254cc21.this.progressBar.setProgress(position);
          Podcast_1626919785_879254cc21.this.setCurrentTimeText("0:00");
        }
        if (Podcast_1626919785_879254cc21.this.audioService.isPlaying()) {
          Podcast_1626919785_879254cc21.this.progressBar.postDelayed(this, 1000L);
        }
      }
    }
  };

  /**
   * Wraps createPlayIntent in a service PendingIntent. PendingIntents are matched on the intent's
   * filter fields and the request code, not on extras, so callers pass a fresh IdGenerator value
   * to keep per-track play intents from replacing each other.
   */
  static PendingIntent playPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode)
  {
    Intent intent = createPlayIntent(context, playlist, track, title);
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title)
  {
    // Builds the PLAY action the audio service handles, with the row index and player type; the
    // playlist id and the title are added only when present, so a null playlist or empty title
    // leaves those extras out.
    Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", track);
    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919785_879254cc21_PlaylistManager.getActionPrefix());
    if ((title != null) && (title.length() > 0)) {
      intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
    }
    // Also attaches a PendingIntent that sends the manager's load request for the saved playlist
    // JSON, with its own IdGenerator request code so it does not collide with other pending
    // intents.
    Intent loadIntent = Podcast_1626919785_879254cc21_PlaylistManager.createLoadIntent(context, "Podcast_1626919785_879254cc21_playlist.json");

    int requestCode = IdGenerator.next();
    PendingIntent pending = PendingIntent.getService(context, requestCode, loadIntent, 0);
    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pending);

    return intent;
  }

  /**
   * Builds share text for one item. With a title it is the title, then in parentheses whichever of
   * artist, album and date are present joined by commas, then a space and the uri: title Intro,
   * album Live, no artist or date gives Intro (Live) followed by a space and the uri. Without a
   * title the uri alone is used, and the result is formatted into R.string.listening_to.
   */
  private String describeItem(AudioItem item)
  {
    String detail = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      String artist = item.artist;
      String album = item.album;
      String dateString = item.date;
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasDate = (dateString != null) && (dateString.length() > 0);
      String sendText = item.title;
      if ((hasArtist) || (hasAlbum) || (hasDate))
      {
        sendText = sendText + " (";
        if (hasArtist)
        {
          sendText = sendText + artist;
          if (hasAlbum) {
            sendText = sendText + ", " + album;
          }
          if (hasDate)
          {
            Date date = DateParser.parse(dateString);
            sendText = sendText + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
          }
        }
        else if (hasAlbum)
        {
          sendText = sendText + album;
          if (hasDate)
          {
            Date date = DateParser.parse(dateString);
            sendText = sendText + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
          }
        }
        else if (hasDate)
        {
          // With only a date, no comma precedes it, giving the title followed by the date in
          // parentheses.
          Date date = DateParser.parse(dateString);
          sendText = sendText + DateUtils.formatDateTime(this, date.getTime(), 524304);
        }
        sendText = sendText + ")";
      }
      if (sendText.length() > 0) {
        sendText = sendText + " ";
      }
      sendText = sendText + item.uri;
      detail = sendText;
    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
    {
      detail = item.uri;
    }
    // A null item, or one with neither title nor uri, still yields the listening_to text, with an
    // empty detail.
    return getString(R.string.listening_to, new Object[] { detail });
  }

  /**
   * Records the request and target row first, since the permission callbacks read them back from
   * the fields. With storage permission missing, a rationale dialog or a direct system request
   * follows and the work resumes in onRequestPermissionsResult; with permission held, the request
   * code is mapped to a ringtone type (1 to 1, 2 to 2, 3 to 4) and the pending state is cleared.
   */
  private void setRingtoneWithPermission(int requestCode, int track)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = track;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int button)
          {
            // The positive button starts the permission request. Any other button clears
            // the pending ringtone request.
            switch (button)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The system request reuses pendingRequestCode as its request code, so
              // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
              ActivityCompat.requestPermissions(Podcast_1626919785_879254cc21.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast_1626919785_879254cc21.this.pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              Podcast_1626919785_879254cc21.this.pendingRequestCode = -1;
              Podcast_1626919785_879254cc21.this.pendingTrackIndex = -1;
              break;
            default:
              Podcast_1626919785_879254cc21.this.pendingRequestCode = -1;
              Podcast_1626919785_879254cc21.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast_1626919785_879254cc21.this.pendingRequestCode = -1;
            Podcast_1626919785_879254cc21.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // When no rationale is needed, the request goes out directly with the same code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
    }
    else
    {
      switch (requestCode)
      {
      case 1:
        setRingtoneFromItem(track, 1);
        break;
      case 2:
        setRingtoneFromItem(track, 2);
        break;
      case 3:
        setRingtoneFromItem(track, 4);
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist JSON, passing how old in milliseconds the
   * saved copy may be. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
   * and PlaylistManagerReceiver expands the playlist on NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.action.LOAD", null, this, Podcast_1626919785_879254cc21_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919785_879254cc21_playlist.json");
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives fetch results. It clears the task fields at once, so a new fetch can begin, and posts
   * the dialog work to mainHandler, which runs removeDialog and showDialog on the thread that owns
   * the activity's dialogs.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
  {
    this.trackInfoTask = null;
    this.gettingTrackInfo = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removes the progress dialog, id 3, before the info dialog, id 2, is shown.
          Podcast_1626919785_879254cc21.this.removeDialog(3);
          String androidLineSeparator = System.getProperty("line.separator");
          // TrackInfo2.none() is compared by identity, so only that instance counts as no result.
          // With a song title, the item title is followed by two line separators and the song
          // title: item Live and song Tune give Live, a blank line, then Tune.
          if ((result != null) && (result != TrackInfo2.none()))
          {
            if (result.getSongTitle().length() > 0) {
              Podcast_1626919785_879254cc21.this.trackInfoTitle = (item.title + androidLineSeparator + androidLineSeparator + result.getSongTitle());
            } else {
              Podcast_1626919785_879254cc21.this.trackInfoTitle = item.title;
            }
            // The stream statistics become one text with one line each: online or offline status,
            // current and unique listeners, peak, maximum and bitrate, each formatted through its
            // own string resource.
            Podcast_1626919785_879254cc21.this.trackInfoShoutcast = (Podcast_1626919785_879254cc21.this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + androidLineSeparator + Podcast_1626919785_879254cc21.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + androidLineSeparator + Podcast_1626919785_879254cc21.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + androidLineSeparator + Podcast_1626919785_879254cc21.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + androidLineSeparator + Podcast_1626919785_879254cc21.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) }));
          }
          else
          {
            Podcast_1626919785_879254cc21.this.trackInfoTitle = item.title;
            Podcast_1626919785_879254cc21.this.trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked so onPrepareDialog hides those sections; the
          // description comes from the item itself.
          Podcast_1626919785_879254cc21.this.trackInfoArtist = "";
          Podcast_1626919785_879254cc21.this.trackInfoAlbum = "";
          Podcast_1626919785_879254cc21.this.trackInfoYear = "";
          Podcast_1626919785_879254cc21.this.trackInfoDescription = item.description;
          Podcast_1626919785_879254cc21.this.infoScrollY = 0;
          // showingTrackInfo must be set before showDialog(2), because onPrepareDialog returns
          // without filling the view while it is false.
          Podcast_1626919785_879254cc21.this.showingTrackInfo = true;
          Podcast_1626919785_879254cc21.this.showDialog(2);
          Podcast_1626919785_879254cc21.this.isNewHtml(item.uri);
        }
      });
    }
  }

  // The steps the track-info files (PodcastTrackInfoCallback, PodcastShowTrackRunnable...) take
  // around filling the fields, under the names they call.

  static void showTrackInfo(Podcast_1626919785_879254cc21 screen, AudioItem item, TrackInfo2 result)
  {
    // Static bridge to the private instance method, for helper classes that hold only a screen
    // reference.
    screen.showTrackInfo(item, result);
  }

  // Clears the task fields, so a new request can start.
  static void resetTrackInfo(Podcast_1626919785_879254cc21 screen)
  {
    screen.trackInfoTask = null;
    screen.gettingTrackInfo = null;
  }

  // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
  static void populateTrackInfo(Podcast_1626919785_879254cc21 screen)
  {
    screen.removeDialog(2);
  }

  // The info dialog opens at its top.
  static void prepareTrackInfoDialog(Podcast_1626919785_879254cc21 screen)
  {
    screen.infoScrollY = 0;
  }

  /**
   * Applies the mode to the service and to the screen's playlist, persists the enum name under
   * REPEAT_MODE with a synchronous commit, and shows the toast when the message is non-empty. A
   * null service or playlist is skipped without error.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(newMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = newMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
        if (this.toast == null) {
          this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null)
        {
          this.toast.setText(toastMessage);
          this.toast.show();
        }
      }
    }
  }

  /**
   * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
   * order. A null or empty toastMessage changes the mode without a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
    // The identity check skips the service's list when it is the very object this screen holds, as
    // after onServiceConnected adopts it; without the check that object would be shuffled twice.
    if (servicePlaylist != null && servicePlaylist != this.playlist)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        servicePlaylist.shuffle();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
    {
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(toastMessage);
        this.toast.show();
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant; the
   * cancel listener covers the dialog being cancelled instead of answered.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * False for a null value; otherwise true when the value differs from lastBad7Html.
   * onPrepareDialog(3) uses it to decide whether a live item's info is fetched with StreamInfoTask
   * or shown at once with no result.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastBad7Html));
  }

  /**
   * Used when the write-settings grant is missing. On OK the system screen opens with request code
   * 50; onActivityResult(50) checks the grant again and, with it, continues through
   * setRingtoneWithPermission using the stored pending values.
   */
  private void requestWriteSettings(int requestCode, int track)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = track;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int button)
      {
        switch (button)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI names which app's write-settings toggle the system screen shows.
          intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
          Podcast_1626919785_879254cc21.this.startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          Podcast_1626919785_879254cc21.this.pendingRequestCode = -1;
          Podcast_1626919785_879254cc21.this.pendingTrackIndex = -1;
          break;
        default:
          Podcast_1626919785_879254cc21.this.pendingRequestCode = -1;
          Podcast_1626919785_879254cc21.this.pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast_1626919785_879254cc21.this.pendingRequestCode = -1;
        Podcast_1626919785_879254cc21.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the newly loaded playlist to the audio service, keeping the service's current track position.
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    // With a null service playlist the new list is handed over directly. If the service list is
    // the screen's current object, only the playback state is copied before the handover. If it is
    // another object for a different playlist, nothing changes. For another object of the same
    // playlist, the service's current index is kept when it points at the playing item; otherwise
    // the playing item is looked up, e.g. index -1 with the playing item at row 5 of the new list
    // gives 5, found by item and then by uri.
    if ((this.audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist audioPlaylist = this.audioService.getPlaylist();
    if (audioPlaylist != null)
    {
      Playlist.ensureLoaded();
      if (!audioPlaylist.isSame((Object)this.playlist))
      {
        if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        int audioIndex = audioPlaylist.getCurrentIndex();
        if ((audioIndex == -1) || (!AudioItem.isSameItem(audioPlaylist.getItem(audioIndex), this.audioService.getPlayingItem())))
        {
          AudioItem playingItem = this.audioService.getPlayingItem();
          if (playingItem != null)
          {
            audioIndex = newPlaylist.indexOf(playingItem);
            if (audioIndex == -1) {
              audioIndex = newPlaylist.indexOf(playingItem.uri);
            }
          }
          else
          {
            audioIndex = -1;
          }
        }
        if (newPlaylist.isValidIndex(audioIndex)) {
          newPlaylist.setCurrentIndex(audioIndex);
        }
      }
      // The new list takes over the service's playback state so the rows show the same state after
      // the swap.
      newPlaylist.playbackState = this.audioService.getPlaybackState();
    }
    this.audioService.setPlaylist(newPlaylist);
    this.audioService.playerType = 2;
  }

  /**
   * Keeps the text, then writes it to the track title view, looked up on first use and cached;
   * playTrack and onStop null the cached view so the next call looks it up again.
   */
  private void setStatusText(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  /**
   * Marks the row current, takes the item from the adapter and, when both item and service exist,
   * hands this playlist to the service and sends its play action with the row index. A stored
   * cache seek position of 0 or more is passed as SEEK_TO. If the service is not yet bound, the
   * same intent is used to bind it.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = adapter.getItem(position);
    } else {
      item = null;
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
      if (this.audioCacheService != null)
      {
        int seekPosition = this.audioCacheService.getSeekPosition(item.uri);
        if (seekPosition >= 0) {
          intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
        }
      }
      startService(intent);
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // serviceBinding stops onStart from binding a second time
        // while this bind is still pending.
        bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * The checks run in order and each failure shows a toast and stops: external storage mounted,
   * playlist present, row valid, item not live, and phone capability when type 1 is asked for.
   * Only then is SetRingtoneService started with the item, the playlist folder and the type; its
   * outcome comes back as a SetRingtoneService broadcast.
   */
  private void setRingtoneFromItem(int itemIndex, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item;
    if (this.playlist.isValidIndex(itemIndex)) {
      item = this.playlist.getItem(itemIndex);
    } else {
      item = null;
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.mediaType.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasTelephony()) && (ringtoneType == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * Maps the three types used here, 1, 2 and 4, to their names; any other value throws
   * IllegalArgumentException, so callers must keep to those three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId = 0;
    switch (ringtoneType)
    {
    case 1:
      resId = R.string.ringtone;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 4:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Lowercases "Podcast" and appends "_event", giving podcast_event.
   */
  private static String getEventPrefix()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Publishes a new playlist from the builder (folder, manual source, shuffle and repeat modes,
   * episode item class, built without fromResources) as the manager's current playlist, then asks
   * the manager to expand the four track resource arrays and save the result to the JSON file. The
   * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919785_879254cc21_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Podcast_1626919785_879254cc21/podcast_playlist_160";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21_Episode";
    Podcast_1626919785_879254cc21_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919785_879254cc21_track_files);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919785_879254cc21_track_titles);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919785_879254cc21_track_descriptions);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919785_879254cc21_track_types);
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919785_879254cc21_playlist.json");
    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and updates it afterwards, then restores the saved
   * scroll position. A pending auto-play starts only when the service is preparing, or is paused
   * on a different playlist: autoPlayTrack 2 with the service paused on another list plays row 2,
   * while with the service playing something the request is dropped. Nothing is consumed while
   * playlist or service is still null.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1626919785_879254cc21));
    }
    else
    {
      PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null) {
          adapter.setCacheService(this.audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylistAsAudioService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isPreparing()) || ((this.audioService.isPaused()) && (!samePlaylistAsAudioService))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayFirst) {
          return;
        }
        boolean samePlaylistAsAudioService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isPreparing()) || ((this.audioService.isPaused()) && (!samePlaylistAsAudioService))) {
          playTrack(0);
        }
      }
      this.autoPlayFirst = false;
    }
  }

  /**
   * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist and to
   * playlists arriving through PlaylistManagerReceiver.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffle == null) {
      if (this.playlist != null) {
        shuffle = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffle = this.audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  /**
   * Scrolls to the row stored under listIndex in this activity's own preferences, row 0 when none
   * was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Stores the first fully visible row, 0 when no row is fully visible, together with the
   * playlist's playback state name and current index, in this activity's preferences; commit
   * writes synchronously before returning.
   */
  private void saveScrollPosition()
  {
    if (this.layoutManager == null) {
      return;
    }
    int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", index);
        if (this.playlist != null)
        {
          editor.putString("playerState", this.playlist.playbackState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True only when service and playlist exist and the service holds the same playlist. prev and
   * next use it to choose between commanding the service and moving the local index, and
   * AudioServiceReceiver drops broadcasts while it is false.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no runtime write-settings grant to check, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Starts a new CacheSyncTask; execute uses AsyncTask's default serial executor, so syncs started
   * from several callbacks run one after another rather than at the same time.
   */
  private void startCacheSync()
  {
    this.cacheSyncTask = new CacheSyncTask();
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.execute(new Void[0]);
    }
  }

  /**
   * A missing TelephonyManager is counted as a phone; otherwise any phone type other than 0
   * counts.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telMgr = (TelephonyManager)getSystemService("phone");
    return (telMgr == null) || (telMgr.getPhoneType() != 0);
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * If the menu is not built yet, the request is remembered in startProgressWhenReady for
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = (this.refreshMenuItem == null);
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * The manager's current playlist is set before the SAVE intent is sent; the PLAYLIST_SAVED
   * broadcast that follows changes nothing here.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.action.SAVE", null, this, Podcast_1626919785_879254cc21_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919785_879254cc21_playlist.json");
    Podcast_1626919785_879254cc21_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * A negative position means no valid row. The episode
   * screen is opened only after the interstitial ad step.
   */
  @Override
  public final void onItemClick(int position)
  {
    // The playlist is set as the manager's current playlist before the episode screen opens;
    // FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing episode screen instead of
    // stacking another one.
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast_1626919785_879254cc21_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast_1626919785_879254cc21_PlaylistManager.setCurrentPlaylist(this.playlist);
    AdManager.showInterstitial(this, new ActivityStarter(this, intent));
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Each entry uses its group id as the action and the row position as its item id, and
    // onContextItemSelected reads both back. The cache-related entries need the cache service: one
    // branch covers remote downloadable items not yet downloaded (download, cancel, stream, pause,
    // stop, rewind), the other covers local, non-downloadable or downloaded items (play, pause,
    // stop, rewind, delete). Share is added last whenever shareEnabled is set.
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (this.audioCacheService != null)
    {
      boolean isCurrentTrack = true;
      if ((item != null) && (item.isDownloadable()) && (!item.isLocal()) && (!this.audioCacheService.isDownloaded(item.uri)))
      {
        if (showDownloadActions)
        {
          CacheItem.CacheState state;
          // Download is offered unless the item is queued, downloading, downloaded or playing;
          // download-and-play is also withheld while streaming. A STOPPED item gets both entries,
          // a STREAMING one only Download.
          boolean canDownload = (this.audioCacheService != null) && ((state = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
          if (canDownload)
          {
            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
              menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(12, position, 0, R.string.audio_context_menu_download);
          }
        }
        if ((this.audioCacheService != null) && (this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        CacheItem.CacheState state;
        // Stream is offered unless the item is streaming, downloading, downloaded or playing.
        boolean canStream = (this.audioCacheService != null) && ((state = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
        if (canStream) {
          menu.add(14, position, 0, R.string.audio_context_menu_stream);
        }
        // A row counts as the current track only when the service holds this same playlist and the
        // row is its current index.
        if ((this.audioService == null) || (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(position))) {
          isCurrentTrack = false;
        }
        if ((isCurrentTrack) && (this.audioService.isPlaying())) {
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // Rewind appears for the current track once the service position is above 0, and for other
        // rows when the cache service holds a seek position above 0.
        if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
        {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (this.audioCacheService.getSeekPosition(item.uri) > 0)
        {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        if ((this.audioService == null) || (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(position))) {
          isCurrentTrack = false;
        }
        // This branch reads playback state from the screen's playlist rather than asking the
        // service. Play is offered unless the row is current and playing, pause while it plays or
        // prepares, and stop unless it is stopped.
        AudioService.PlaybackState state = this.playlist.playbackState;
        if ((!isCurrentTrack) || (state != AudioService.PlaybackState.Playing)) {
          menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
        if (isCurrentTrack)
        {
          if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }
          if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (this.audioCacheService.getSeekPosition(item.uri) > 0)
        {
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if ((item != null) && (this.audioCacheService.isDownloaded(item.uri))) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    // Share is added whether or not the cache service is bound.
    if (this.shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1626919785_879254cc21_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the write-settings screen opened by requestWriteSettings. With the grant now
    // present and a request pending, it continues to the storage permission step; without the
    // grant the pending request is dropped. Every result still reaches super.
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands this playlist to the service and sends the play action for the current row, or
    // row 0 when there is no playlist; without a bound service the tap does nothing.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        startService(intent);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Play", "Podcast_1626919785_879254cc21");
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist the command goes to the service; otherwise only the
      // local current index moves and the rows redraw, and with no playlist a toast reports it.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.moveToPrevious();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the playlist or from
      // getShuffleMode when there is none; the toast confirms the new state.
      if ((this.playlist != null ? this.playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
        return;
      }
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
      // mode counts as OFF, so the next one is ONE_TRACK.
      Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Item ids carry the row position, so -1 has no row and goes to super. Group ids are the
    // actions set in onCreateItemContextMenu; handled groups return true and unknown ones go to
    // super.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          // gettingTrackInfo must be set before showDialog(3), because onPrepareDialog reads it to
          // start the fetch.
          this.gettingTrackInfo = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      // Ringtone groups 1 to 3 need the write-settings grant first and storage permission second;
      // the group number doubles as the pending request code.
      if (this.canSetRingtone)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, itemId);
        } else {
          requestWriteSettings(1, itemId);
        }
      }
      break;
    case 2:
      if (this.canSetNotification)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, itemId);
        } else {
          requestWriteSettings(2, itemId);
        }
      }
      break;
    case 3:
      if (this.canSetAlarm)
      {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, itemId);
        } else {
          requestWriteSettings(3, itemId);
        }
      }
      break;
    case 4:
      if (this.shareEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            String text = describeItem(audioItem);
            // An empty share text falls back to listening_to with the application name.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppUtils.getApplicationName(this, this.appTitleId) }) : text;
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
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.mediaType.isLive()))
        {
          // Download and play: a play PendingIntent with a fresh request code is built for the row
          // and handed to the cache service, directly when bound or inside a DOWNLOAD intent with
          // AUTOPLAY set otherwise. Live and non-downloadable items are ignored.
          int requestCode = IdGenerator.next();
          PendingIntent playIntent = playPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
          if (playIntent != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(audioItem.uri, false, true, playIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast_1626919785_879254cc21");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.mediaType.isLive()))
        {
          // Plain download goes by intent with AUTOPLAY false while the cache service is unbound,
          // or by a direct call when it is bound.
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.download(audioItem.uri, false);
          }
        }
      }
      break;
    case 13:
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null) {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case 14:
    // Stream and play both start the row through playTrack and log a Play event.
    case 15:
      playTrack(itemId);
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Play", "Podcast_1626919785_879254cc21");
      break;
    case 16:
      // Pause and stop act only when the row is the current track of the service's playlist.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18:
      // For the current track the service seeks to 0 and the stored seek position is reset; for
      // other rows only the stored position is reset, which needs the cache service. The rows
      // redraw when either happened.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean rewound = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 2;
          this.audioService.setActive(true);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setSeekPosition(this.playlist.getItemUri(itemId), 0);
          }
          rewound = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setSeekPosition(this.playlist.getItemUri(itemId), 0);
          rewound = true;
        }
        if (rewound)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          // Delete goes through a DELETE intent while the cache service is unbound, or a direct
          // call when it is bound.
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.delete(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1626919785_879254cc21_activity_title);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // trackInfoPending is true when the info dialog was showing or a fetch was running at
    // recreation; it makes loadPlaylist below ask for a maximum age of 0 instead of 86400000.
    boolean trackInfoPending;
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBad7Html = bundle.getString("LastBad7Html");
      this.gettingTrackInfo = ((AudioItem)bundle.getParcelable("GettingTrackInfo"));
      if (this.gettingTrackInfo != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setStatusText(this.statusText);
      }
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // Auto-play is read only on a fresh start, so a recreated screen does not start the track
    // again.
    if (intent != null && bundle == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirst = false;
    // When no manager load is running, an expandable playlist is loaded asynchronously and arrives
    // by broadcast, while a plain one is built from the four resource arrays here and shown at
    // once. When a load is already running, the flags are recomputed only on a fresh start and the
    // animation resumes if the manager is expanding.
    if (!Podcast_1626919785_879254cc21_PlaylistManager.isLoading(this))
    {
      this.playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast_1626919785_879254cc21_track_types, R.array.Podcast_1626919785_879254cc21_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1626919785_879254cc21/podcast_playlist_160";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast_1626919785_879254cc21_track_files, R.array.Podcast_1626919785_879254cc21_track_titles, R.array.Podcast_1626919785_879254cc21_track_descriptions, R.array.Podcast_1626919785_879254cc21_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21_Episode";
        this.playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else
    {
      if (bundle == null) {
        this.needRefreshAction = this.playlistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Podcast_1626919785_879254cc21_track_types, R.array.Podcast_1626919785_879254cc21_track_files);
      }
      if (Podcast_1626919785_879254cc21_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(3);
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
  }

  /**
   * Dialog 2 is the track-info dialog, whose inflated view is kept for onPrepareDialog, and
   * closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
   * dialog whose cancel stops the running fetch. Both are built once and reused by showDialog
   * until removeDialog drops them.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int button)
        {
          Podcast_1626919785_879254cc21.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Podcast_1626919785_879254cc21.this.showingTrackInfo = false;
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
          if (Podcast_1626919785_879254cc21.this.trackInfoTask != null)
          {
            // cancel(true) may interrupt the fetch; removeDialog makes the next showDialog(3)
            // build a new dialog, and onPrepareDialog then starts a new fetch.
            Podcast_1626919785_879254cc21.this.trackInfoTask.cancel(true);
            Podcast_1626919785_879254cc21.this.trackInfoTask = null;
            Podcast_1626919785_879254cc21.this.gettingTrackInfo = null;
            Podcast_1626919785_879254cc21.this.removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    // While shareMenuVisible is set the share item is shown as an action with its icon; otherwise
    // it is removed.
    if (this.shareMenuVisible)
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
    // The refresh item stays only when needRefreshAction is set; a refresh requested before the
    // menu existed starts animating now.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // Cancels any fetch and drops the fetch item and service reference; the unbinding already
    // happened in onStop.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.gettingTrackInfo = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // goto_current_track opens the episode screen for the current row only when the service holds
    // this playlist and a row is current; otherwise a toast says there is none.
    // onPrepareOptionsMenu applies the same test to the item's visibility.
    case R.id.goto_current_track:
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((samePlaylist) && (currentIndex != -1))
        {
          Intent intent = new Intent(this, Podcast_1626919785_879254cc21_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast_1626919785_879254cc21_PlaylistManager.setCurrentPlaylist(this.playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    case R.id.refresh:
      // Refresh saves the scroll position first, then expands the playlist again from the track
      // resources.
      saveScrollPosition();
      expandPlaylist();
      getEventPrefix();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919785_879254cc21");
      return true;
    // The repeat items are consumed only when a playlist exists; otherwise they fall through to
    // super.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    case R.id.share:
    {
      String text = "";
      // Share uses the service's now-playing text, skipped when it equals no_track, plus the
      // playing item's uri; when the service has no current track it uses describeItem for the
      // current row instead.
      if ((this.audioService != null) && (this.audioService.hasCurrentTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }
        AudioItem playingItem = this.audioService.getPlayingItem();
        if (playingItem != null)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + playingItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = describeItem(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[] { AppUtils.getApplicationName(this, this.appTitleId) }) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      return true;
    }
    case R.id.shuffle_mode_off:
    {
      // The shuffle items break out of the switch after applying the mode, so super still receives
      // them.
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(newMode, null);
      break;
    }
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(newMode, null);
      break;
    }
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saving here stores the scroll position and playback state before the screen can be stopped
    // or destroyed.
    saveScrollPosition();
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields; it returns early unless showingTrackInfo is
    // set and the view exists.
    if (id == 2)
    {
      if ((!this.showingTrackInfo) || (this.infoDialogView == null)) {
        return;
      }
      TextView titleText = (TextView)this.infoDialogView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A missing or empty title shows track_has_no_title.
        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = this.infoDialogView.findViewById(R.id.artist_heading);
      View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.infoDialogView.findViewById(R.id.artist_text);
      // Each section appears only with non-empty text. Visibility GONE also hides the heading
      // and the divider line.
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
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
      View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
      View albumLine = this.infoDialogView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.infoDialogView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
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
      View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
      View yearLine = this.infoDialogView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.infoDialogView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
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
      View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.infoDialogView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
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
      View descriptionHeading = this.infoDialogView.findViewById(R.id.description_heading);
      View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.infoDialogView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)this.infoDialogView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the new description has been laid out, and the
            // offset applies to the new content height.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, Podcast_1626919785_879254cc21.this.infoScrollY);
              }
            });
          }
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
    }
    else if (id == 3)
    {
      // Dialog 3 starts a fetch for gettingTrackInfo. Live items are fetched with StreamInfoTask
      // only when isNewHtml accepts the uri, and are otherwise shown at once with no result. Other
      // items go to AssetInfoTask for packaged assets and RemoteInfoTask for the rest, each
      // reporting to a callback that holds this screen and the item.
      final AudioItem item = this.gettingTrackInfo;
      if (item != null)
      {
        if (item.mediaType.isLive())
        {
          if (isNewHtml(item.uri))
          {
            this.gettingTrackInfo = item;
            TrackInfoDownloader.DownloadListener2 streamListener = new PodcastDownloadListener(this, item);
            StreamInfoTask task = new StreamInfoTask(streamListener);
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo2.none());
          return;
        }
        this.gettingTrackInfo = item;
        TrackInfoListener listener = new PodcastTrackInfoCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(listener);
          this.trackInfoTask = task;
          try
          {
            String fileName = item.uri;
            String folder = this.playlist.folder;
            // The asset path joins the playlist folder and the uri with a slash, e.g. folder
            // Podcast_1626919785_879254cc21/podcast_playlist_160 and uri a.mp3 give
            // Podcast_1626919785_879254cc21/podcast_playlist_160/a.mp3; an empty or null folder
            // uses the uri alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // A missing asset clears the fetch state and posts PodcastShowTrackRunnable for the
            // item instead of starting a task.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.gettingTrackInfo = null;
            if (this.mainHandler != null) {
              this.mainHandler.post(new PodcastShowTrackRunnable(this, item));
            }
            return;
          }
        }
        RemoteInfoTask task = new RemoteInfoTask(listener);
        this.trackInfoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // With no item to fetch, the progress dialog is removed and a toast says so.
      if (this.mainHandler != null) {
        this.mainHandler.post(new PodcastTrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      boolean visible = false;
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if ((samePlaylist) && (currentIndex != -1)) {
          visible = true;
        }
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Maps the permission request codes back to ringtone types, 1 to 1, 2 to 2 and 3 to 4, and
    // acts only on a grant; the pending request is cleared afterwards whatever the result,
    // including codes passed to super.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED status on file triggers a new expansion, a
    // SAVED one a load that accepts a copy up to 86400000 ms old.
    if (this.playlistIsExpandable)
    {
      AdManager.onActivityRestart();
      PlaylistStatus status = Podcast_1626919785_879254cc21_PlaylistManager.readStatus(this);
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
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The fetch item is stored only while one is running, so onCreate reads null otherwise and
    // does not treat info as pending.
    if (this.gettingTrackInfo != null) {
      bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
    }
    bundle.putString("LastBad7Html", this.lastBad7Html);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise the bundle has
    // no TrackInfoScrollY and onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.infoDialogView != null))
    {
      View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.infoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.infoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds the audio service unless it is bound or a bind is in flight; serviceBinding stays set
    // until onStop, so later onStart calls do not bind again.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    }
    if ((!this.audioCacheBound) && (!this.audioCacheStarted))
    {
      this.audioCacheStarted = true;
      Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      // Started as well as bound, so the cache service keeps running after unbindService.
      // audioCacheStarted stops a repeat start before the bind completes.
      startService(intent);
      bindService(intent, this.audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }
    else if ((this.audioCacheBound) && (this.audioCacheService != null))
    {
      // When the cache service is already bound, the same two cache files are selected and merged
      // again, as onServiceConnected does after a fresh bind.
      this.audioCacheService.selectFile("audio_cache.dat");
      this.audioCacheService.loadAndMerge("Podcast_1626919785_879254cc21_cache.dat");
    }
    // Each receiver is registered only while its field is null, and onStop unregisters and nulls
    // it, so each start and stop pair registers a receiver once.
    if (this.audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving one.
    if ((this.playlistIsExpandable) && (!Podcast_1626919785_879254cc21_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    // The sync task is cancelled before the services are released, since it reads
    // audioCacheService and audioService.
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    // The adapter's cache callback is cleared and the cache service released before unbinding from
    // it.
    PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheCallback(null);
    }
    AudioCacheService.release(this, this.audioCacheService);
    if (this.audioCacheBound)
    {
      unbindService(this.audioCacheConnection);
      this.audioCacheBound = false;
      this.audioCacheStarted = false;
      this.audioCacheService = null;
    }
    if (this.audioCacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // titleView is dropped so setStatusText looks it up again after a restart.
    this.titleView = null;
    this.progressBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    // A swatch of -1 is ignored, keeping the previous value.
    if (swatch != -1) {
      this.toolbarSwatch = swatch;
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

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

  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Load and expand results both adopt the manager's current playlist, reset repeat to OFF and
      // shuffle to getShuffleMode, sync the service and redraw. samePlaylistAsAudioService is
      // computed against the old playlist before the field is replaced; a service with no playlist
      // counts as the same, and in that case the service is handed the new list directly.
      if ("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean samePlaylistAsAudioService = false;
        if (Podcast_1626919785_879254cc21.this.audioService != null) {
          samePlaylistAsAudioService = (Podcast_1626919785_879254cc21.this.audioService.getPlaylist() == null) ||
            (Podcast_1626919785_879254cc21.this.audioService.getPlaylist().isSamePlaylist(Podcast_1626919785_879254cc21.this.playlist));
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast_1626919785_879254cc21.this.getShuffleMode();

        Playlist currentPlaylist = Podcast_1626919785_879254cc21_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          Podcast_1626919785_879254cc21.this.playlist = currentPlaylist;
          Podcast_1626919785_879254cc21.this.playlist.repeatMode = repeatMode;
          Podcast_1626919785_879254cc21.this.playlist.shuffleMode = shuffleMode;
          Podcast_1626919785_879254cc21.this.syncPlaylistWithService(Podcast_1626919785_879254cc21.this.playlist);
          Podcast_1626919785_879254cc21.this.refreshList();
          // Only the load path saves here; expansion requests already carry SAVE_AFTER_EXPANDING.
          Podcast_1626919785_879254cc21.this.savePlaylist();
          if (samePlaylistAsAudioService)
          {
            Podcast_1626919785_879254cc21.this.audioService.setPlaylist(Podcast_1626919785_879254cc21.this.playlist);
            Podcast_1626919785_879254cc21.this.audioService.playerType = 2;
          }
          Podcast_1626919785_879254cc21.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      // A failed load falls back to expanding the playlist from the track resources.
      if ("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Podcast_1626919785_879254cc21.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean samePlaylistAsAudioService = false;
        if (Podcast_1626919785_879254cc21.this.audioService != null) {
          samePlaylistAsAudioService = (Podcast_1626919785_879254cc21.this.audioService.getPlaylist() == null) ||
            (Podcast_1626919785_879254cc21.this.audioService.getPlaylist().isSamePlaylist(Podcast_1626919785_879254cc21.this.playlist));
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast_1626919785_879254cc21.this.getShuffleMode();

        Playlist currentPlaylist = Podcast_1626919785_879254cc21_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
          Podcast_1626919785_879254cc21.this.playlist = currentPlaylist;
          Podcast_1626919785_879254cc21.this.playlist.repeatMode = repeatMode;
          Podcast_1626919785_879254cc21.this.playlist.shuffleMode = shuffleMode;
          Podcast_1626919785_879254cc21.this.syncPlaylistWithService(Podcast_1626919785_879254cc21.this.playlist);
          Podcast_1626919785_879254cc21.this.refreshList();
          if (samePlaylistAsAudioService)
          {
            Podcast_1626919785_879254cc21.this.audioService.setPlaylist(Podcast_1626919785_879254cc21.this.playlist);
            Podcast_1626919785_879254cc21.this.audioService.playerType = 2;
          }
          Podcast_1626919785_879254cc21.this.supportInvalidateOptionsMenu();
        }
        // The animation stops even when the manager had no current playlist.
        Podcast_1626919785_879254cc21.this.stopRefreshAnimation();
        return;
      }
      // Errors carry a PlaylistStatus name, and valueOf throws IllegalArgumentException for a name
      // the enum lacks. Only ERROR_EXPANDING stops the refresh animation.
      if ((!"com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) &&
        ("com.mivorio.dev805483.app912635.Podcast_1626919785_879254cc21.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
          case ERROR_EXPANDING:
            Podcast_1626919785_879254cc21.this.stopRefreshAnimation();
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
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // STATUS_CHANGE only redraws the rows.
      if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast_1626919785_879254cc21.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)) &&
        (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        // The deletion toast appears only when the deleted uri belongs to this playlist.
        if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action))
        {
          String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
          if ((fromUri != null) && (fromUri.length() > 0) && (Podcast_1626919785_879254cc21.this.playlist != null) && (Podcast_1626919785_879254cc21.this.playlist.indexOf(fromUri) != -1)) {
            Toast.makeText(Podcast_1626919785_879254cc21.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        // A LOADED broadcast for either cache file this screen uses triggers a new sync and a
        // redraw; other file names are ignored.
        if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast_1626919785_879254cc21_cache.dat"))))
          {
            Podcast_1626919785_879254cc21.this.startCacheSync();
            RecyclerView.Adapter adapter = Podcast_1626919785_879254cc21.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        // ERROR shows its message when it is non-empty; CANCELLED is ignored.
        if ((!"com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) &&
          ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Toast.makeText(Podcast_1626919785_879254cc21.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
      if ((fromUri != null) && (fromUri.length() > 0) && (Podcast_1626919785_879254cc21.this.playlist != null)) {
        Podcast_1626919785_879254cc21.this.playlist.indexOf(fromUri);
      }
    }
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every service broadcast is ignored unless the service is playing this playlist.
      if (!Podcast_1626919785_879254cc21.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
        intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast_1626919785_879254cc21.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Podcast_1626919785_879254cc21.this.progressBar != null)
        {
          // POSITION_CHANGED moves the seek bar and time text to the reported position, 0 when the
          // extra is missing, and needs progressBar to be set.
          int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
          Podcast_1626919785_879254cc21.this.progressBar.setProgress(position);
          Podcast_1626919785_879254cc21.this.setCurrentTimeText(TimeFormatter.formatTime(position));
        }
        return;
      }
      if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if ((!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) &&
        ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)))
      {
        // A service error message replaces the status text.
        String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
        if (msg != null) {
          Podcast_1626919785_879254cc21.this.setStatusText(msg);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    public CacheSyncTask() {}

    @Override
    protected final Boolean doInBackground(Void... voids)
    {
      // Reports whether any cache state changed, which decides whether onPostExecute redraws.
      // Without a playlist or cache service it returns false at once.
      Boolean changed = Boolean.valueOf(false);
      if (Podcast_1626919785_879254cc21.this.playlist == null) {
        return changed;
      }
      AudioCacheService cacheService = Podcast_1626919785_879254cc21.this.audioCacheService;
      if (cacheService == null) {
        return changed;
      }
      // The network state decides whether queued items are sent to download during this pass.
      boolean connected = NetworkState.isOnline();
      int count;
      int i;
      if (Podcast_1626919785_879254cc21.this.audioService != null)
      {
        // A placeholder from AudioItem.empty() stands in for the playing item when the service
        // holds another playlist.
        boolean isPlayingThisPlaylist = Podcast_1626919785_879254cc21.this.playlist.isSamePlaylist(Podcast_1626919785_879254cc21.this.audioService.getPlaylist());
        AudioItem playingItem = isPlayingThisPlaylist ? Podcast_1626919785_879254cc21.this.audioService.getPlayingItem() : AudioItem.empty();
        count = Podcast_1626919785_879254cc21.this.playlist.getCount();
        // isCancelled is checked between items, so the cancel from onStop ends the pass early.
        for (i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = Podcast_1626919785_879254cc21.this.playlist.getItem(i);
          if (item != null)
          {
            String uri = item.uri;
            boolean isPlayingItem = item.isSameItem(playingItem);
            if (cacheService.isInCache(uri))
            {
              CacheItem cacheItem = cacheService.getCacheItem(uri);
              // A retained entry stays retained only while its cached file still exists.
              // Otherwise retention is dropped.
              if (cacheItem.retained)
              {
                if ((cacheService == null) || (cacheItem.fileKey == null) || (cacheItem.fileKey.length() <= 0) || (!new File(cacheService.getFilePath(cacheItem.fileKey)).exists()))
                {
                  cacheService.setRetained(uri, false);
                  changed = Boolean.valueOf(true);
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // A downloaded entry that is not retained becomes retained when its file exists
                // and falls back to NONE when it does not; both mark a change.
                if ((cacheService != null) && (cacheItem.fileKey != null) && (cacheItem.fileKey.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileKey)).exists())) {
                  cacheService.setRetained(uri, true);
                } else {
                  cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = Boolean.valueOf(true);
              }
              CacheItem.CacheState status = cacheItem.state;
              // Queued items that are downloadable and not live are sent to download while online;
              // playing or streaming entries other than the service's playing item of this
              // playlist become STOPPED.
              if ((!connected) || (status != CacheItem.CacheState.QUEUED)) {
                if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                  if ((!isPlayingThisPlaylist) || (!isPlayingItem))
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = Boolean.valueOf(true);
                  }
                }
              }
              else {
                if ((item.isDownloadable()) && (!item.mediaType.isLive())) {
                  cacheService.download(item.uri, false);
                }
              }
            }
            // The service's playing item of this playlist is then marked while playing, STREAMING
            // when isStreamingItem is true and PLAYING when false, and PAUSED while paused.
            if ((isPlayingThisPlaylist) && (isPlayingItem))
            {
              if (Podcast_1626919785_879254cc21.this.audioService.isPlaying())
              {
                if (Podcast_1626919785_879254cc21.this.audioService.isStreamingItem()) {
                  cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                changed = Boolean.valueOf(true);
              }
              else if (Podcast_1626919785_879254cc21.this.audioService.isPaused())
              {
                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                changed = Boolean.valueOf(true);
              }
            }
          }
        }
      }
      else
      {
        // Without a service only the file checks run; no state is set from playback and nothing is
        // downloaded.
        count = Podcast_1626919785_879254cc21.this.playlist.getCount();
        for (i = 0; (i < count) && (!isCancelled()); i++)
        {
          AudioItem item = Podcast_1626919785_879254cc21.this.playlist.getItem(i);
          if (item != null)
          {
            String uri = item.uri;
            if (cacheService.isInCache(uri))
            {
              CacheItem cacheItem = cacheService.getCacheItem(uri);
              if (cacheItem.retained)
              {
                if ((cacheService == null) || (cacheItem.fileKey == null) || (cacheItem.fileKey.length() <= 0) || (!new File(cacheService.getFilePath(cacheItem.fileKey)).exists()))
                {
                  cacheService.setRetained(uri, false);
                  changed = Boolean.valueOf(true);
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if ((cacheService != null) && (cacheItem.fileKey != null) && (cacheItem.fileKey.length() > 0) && (new File(cacheService.getFilePath(cacheItem.fileKey)).exists())) {
                  cacheService.setRetained(uri, true);
                } else {
                  cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = Boolean.valueOf(true);
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // A cancelled task or an unchanged pass leaves the list as it is; otherwise all rows redraw.
      if (isCancelled()) {
        return;
      }
      if ((!changed.booleanValue()) || (Podcast_1626919785_879254cc21.this.recyclerView == null)) {
        return;
      }
      RecyclerView.Adapter adapter = Podcast_1626919785_879254cc21.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
