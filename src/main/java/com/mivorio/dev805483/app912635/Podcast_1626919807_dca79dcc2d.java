/*
 * Lists a podcast's episodes in a RecyclerView and controls their playback, downloads, sharing,
 * ringtone setting and per-track info dialogs. In onStart the activity binds to AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop saves state, unbinds and
 * unregisters them, so any service field may be null outside that window. The playlist is built
 * directly from resource arrays in onCreate, or, when Playlist.isExpandable says so, comes from
 * the playlist manager service, which is asked to load or expand it and answers through broadcasts
 * handled by PlaylistManagerReceiver. Playback commands reach AudioService as intents whose
 * actions the bound service supplies, and CacheStatusTask reconciles cache entries with files on
 * disk and with the player state.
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.Date;

/**
 * Activity that lists the episodes of a podcast and controls their playback and downloads.
 */
public class Podcast_1626919807_dca79dcc2d extends MivorioActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {

   /* PlaylistManager callbacks */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      /**
       * Applies playlist manager results on the UI thread. A loaded or expanded playlist replaces
       * the field, gets repeat OFF and the current shuffle mode, is handed to the audio service
       * and rebound to the list. A failed load falls back to expanding from the resource arrays,
       * and an expansion error only stops the refresh indicator.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // wasSame is taken before the field is replaced, because it compares the service's
            // playlist with the old one. It is true when the service holds no playlist or one
            // matching the old playlist, and only then is the service switched to the new object
            // below; a service playing another list is left alone.
            boolean wasSame = Podcast_1626919807_dca79dcc2d.this.audioService != null && (Podcast_1626919807_dca79dcc2d.this.audioService.getPlaylist() == null || Podcast_1626919807_dca79dcc2d.this.audioService.getPlaylist().isSameAs(Podcast_1626919807_dca79dcc2d.this.playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Podcast_1626919807_dca79dcc2d.this.getShuffleMode();
            // The loaded playlist comes from a static slot on the manager class, the same slot
            // that savePlaylistFile, expandPlaylist and onItemClick fill. A null value here leaves
            // the activity unchanged.
            Playlist playlist = Podcast_1626919807_dca79dcc2d_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
               Podcast_1626919807_dca79dcc2d.this.playlist = playlist;

               Podcast_1626919807_dca79dcc2d.this.playlist.repeatMode = repeatMode;
               Podcast_1626919807_dca79dcc2d.this.playlist.shuffleMode = shuffleMode;

               // The service gets the new playlist first so the current track index and playback
               // state can be carried over from the playlist it was already playing; see
               // updateServicePlaylist for how the index is matched.
               updateServicePlaylist(Podcast_1626919807_dca79dcc2d.this.playlist);

               bindPlaylistAdapter();
               // Only the LOADED path saves here; the EXPANDED path relies on the
               // SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its request.
               savePlaylistFile();

               if (wasSame) {
                  Podcast_1626919807_dca79dcc2d.this.audioService.setPlaylist(Podcast_1626919807_dca79dcc2d.this.playlist);
                  Podcast_1626919807_dca79dcc2d.this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
               }

               // Rebuilds the options menu so the go-to-current-track item reflects the new
               // playlist and the service state.
               supportInvalidateOptionsMenu();
            }
         }
         else if ("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved playlist, the list is rebuilt from the resource arrays through
            // the manager, which later replies with PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
         }
         else if ("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as the LOADED branch, but the playlist is not saved again from here.
            boolean wasSame = Podcast_1626919807_dca79dcc2d.this.audioService != null && (Podcast_1626919807_dca79dcc2d.this.audioService.getPlaylist() == null || Podcast_1626919807_dca79dcc2d.this.audioService.getPlaylist().isSameAs(Podcast_1626919807_dca79dcc2d.this.playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Podcast_1626919807_dca79dcc2d.this.getShuffleMode();
            Playlist playlist = Podcast_1626919807_dca79dcc2d_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
               Podcast_1626919807_dca79dcc2d.this.playlist = playlist;

               Podcast_1626919807_dca79dcc2d.this.playlist.repeatMode = repeatMode;
               Podcast_1626919807_dca79dcc2d.this.playlist.shuffleMode = shuffleMode;

               updateServicePlaylist(Podcast_1626919807_dca79dcc2d.this.playlist);

               bindPlaylistAdapter();

               if (wasSame) {
                  Podcast_1626919807_dca79dcc2d.this.audioService.setPlaylist(Podcast_1626919807_dca79dcc2d.this.playlist);
                  Podcast_1626919807_dca79dcc2d.this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
               }

               supportInvalidateOptionsMenu();
            }

            // The refresh spinner started by expandPlaylist is stopped in this branch even when no
            // playlist came back.
            hideRefreshing();
         }
         else if ("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant, so the STATUS extra must carry an exact constant name. Only
               // ERROR_EXPANDING changes the UI; every other status is dropped.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideRefreshing();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * BroadcastReceiver for broadcasts from AudioService
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      public AudioServiceReceiver() {
      }

      /**
       * Acts on AudioService broadcasts only while the service plays this activity's playlist,
       * checked through isPlayingThisPlaylist; otherwise every action is ignored, so a different
       * list's position updates never move this seek bar or change this title.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean mine = isPlayingThisPlaylist();
         if (!mine) {
            return;
         }

         if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
            intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            // A state change can alter the play, pause or stop markers on any row, so the whole
            // list is redrawn rather than a single item.
            RecyclerView.Adapter adapter = Podcast_1626919807_dca79dcc2d.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
            if (Podcast_1626919807_dca79dcc2d.this.seekBar != null) {
               // The position extra feeds both the seek bar progress and TimeFormatter; an intent
               // without it reads as 0, which moves the bar to the start.
               int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
               Podcast_1626919807_dca79dcc2d.this.seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            if (message != null) {
               // Error text replaces the title line through setStatusText, which also stores it so
               // it survives recreation through onSaveInstanceState.
               setStatusText(message);
            }
         }
      }
   }

   /**
    * Broadcast receiver for AudioCacheService messages.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      public AudioCacheServiceReceiver() {
      }

      /**
       * Handles AudioCacheService broadcasts whichever playlist is playing. Status changes redraw
       * the list, deleting one of this playlist's files shows a toast, a LOADED broadcast for one
       * of the two cache files set by cacheConnection starts a reconciliation pass, and a
       * non-empty error message is shown as a toast.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = Podcast_1626919807_dca79dcc2d.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && Podcast_1626919807_dca79dcc2d.this.playlist != null) {
               Podcast_1626919807_dca79dcc2d.this.playlist.indexOf(uri);
            }
         }
         else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            // indexOf returns -1 for a URI that is not in this playlist, so deletions of other
            // lists' files produce no toast.
            if (uri != null && uri.length() > 0 && Podcast_1626919807_dca79dcc2d.this.playlist != null && Podcast_1626919807_dca79dcc2d.this.playlist.indexOf(uri) != -1) {
               Toast.makeText(Podcast_1626919807_dca79dcc2d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
         }
         else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
            // Only the default cache file and this activity's own cache file count; these are the
            // same names cacheConnection and onStart pass to setDefaultCacheFilename and
            // setCacheFilename.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626919807_dca79dcc2d_cache.dat"))) {
               // The reconciliation runs in the background; the list is redrawn now and again by
               // CacheStatusTask when it reports a change.
               startCacheStatusTask();

               RecyclerView.Adapter adapter = Podcast_1626919807_dca79dcc2d.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
               Toast.makeText(Podcast_1626919807_dca79dcc2d.this, message, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      public SetRingtoneReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   // Player type value used for playlist playback.
   private static final int PLAYER_TYPE_PLAYLIST = 2;

   // Playlist is reloaded from file when it is older than one day.
   private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

   // Whether download menu items are offered
   private static boolean downloadEnabled = true;

   /**
    * Static, so one checker serves every instance; isParentReachable asks it about the "material"
    * parent.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   // Source Id
   int sourceId = -1;

   /**
    * Assigned in onCreate. Its adapter stays null until bindPlaylistAdapter first runs, which can
    * happen only after a playlist exists, so every adapter access checks for null.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // Player type from the podcast preferences
   private PlayerType playerType = PlayerType.STREAM;

   // Audio service
   private AudioService audioService;
   /**
    * serviceBound is set by onServiceConnected; serviceBindRequested stops onStart from binding a
    * second time while a bind is still in flight. onStop clears both after unbinding, and
    * playTrackAt may set the request flag when it binds again.
    */
   private boolean serviceBound = false;
   private boolean serviceBindRequested = false;

   // AudioService connection
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder's serviceReference supplies the service object; the code below treats a null
         // result like an unbound service.
         Podcast_1626919807_dca79dcc2d.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         Podcast_1626919807_dca79dcc2d.this.serviceBound = true;

         // Playlist work waits until both the playlist and the service exist; if the playlist
         // arrives later, PlaylistManagerReceiver and bindPlaylistAdapter do the matching steps
         // then.
         if (Podcast_1626919807_dca79dcc2d.this.playlist != null && Podcast_1626919807_dca79dcc2d.this.audioService != null) {
            // Playlists can have multiple instances, so don't interfere with playlist belonging to audio service.
            Playlist servicePlaylist = Podcast_1626919807_dca79dcc2d.this.audioService.getPlaylist();
            // An idle service with no playlist or an empty one is given this playlist outright and
            // told to play on start.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               Podcast_1626919807_dca79dcc2d.this.audioService.setPlaylist(Podcast_1626919807_dca79dcc2d.this.playlist);
               Podcast_1626919807_dca79dcc2d.this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
               Podcast_1626919807_dca79dcc2d.this.audioService.setPlayOnStart(true);
            }
            else if (Podcast_1626919807_dca79dcc2d.this.playlist.isSameAs(servicePlaylist)) {
               // Use audio service playlist in case it is newer.
               Podcast_1626919807_dca79dcc2d.this.playlist = servicePlaylist;
               Podcast_1626919807_dca79dcc2d.this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
               Podcast_1626919807_dca79dcc2d.this.audioService.setPlayOnStart(true);

               // The adapter is pointed at the service's instance so row highlights follow the
               // object the service actually advances.
               PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626919807_dca79dcc2d.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // With the service connected, the reconciliation pass can read the current item and
            // mark the playing row.
            startCacheStatusTask();

            // A track index from the launching intent takes precedence over the pending
            // first-track request. Both are consumed here, so reconnecting after onStop does not
            // restart playback.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }

         // Refreshes the go-to-current-track item, whose visibility depends on the service being
         // present.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared here; the audioService field keeps its value until onDestroy
         // sets it to null.
         serviceBound = false;
      }
   };

   // Cache service
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private boolean cacheBindRequested;
   /**
    * Newest reconciliation task started by startCacheStatusTask; onStop cancels it and drops the
    * reference.
    */
   private CacheStatusTask cacheStatusTask;
   private AudioCache audioCache;

   // Cache service connection
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The cache binder is unwrapped the same way as the audio binder, and the cache files are
         // pointed at this activity's names before anything reads cache state.
         Podcast_1626919807_dca79dcc2d.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         Podcast_1626919807_dca79dcc2d.this.cacheBound = true;

         // Set cache filename to get previously cached items for this activity.
         audioCacheService.setDefaultCacheFilename("audio_cache.dat");
         audioCacheService.setCacheFilename("Podcast_1626919807_dca79dcc2d_cache.dat");

         // When the audio service already plays this list, it is told to play on start again, as
         // the audio connection does.
         if (Podcast_1626919807_dca79dcc2d.this.audioService != null && Podcast_1626919807_dca79dcc2d.this.playlist != null) {
            if (Podcast_1626919807_dca79dcc2d.this.playlist.isSameAs(Podcast_1626919807_dca79dcc2d.this.audioService.getPlaylist())) {
               Podcast_1626919807_dca79dcc2d.this.audioService.setPlayOnStart(true);
            }
         }

         // An adapter created before the cache service connected was built with a null service; it
         // gets the service now so rows can show download and cache state.
         PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626919807_dca79dcc2d.this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheService(audioCacheService);
         }

         startCacheStatusTask();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Clearing the adapter's service keeps rows from querying a disconnected cache service.
         Podcast_1626919807_dca79dcc2d.this.cacheBound = false;
         Podcast_1626919807_dca79dcc2d.this.audioCache = null;

         PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626919807_dca79dcc2d.this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheService((AudioCache) null);
         }
      }
   };

   // Cache service receiver
   private AudioCacheServiceReceiver cacheReceiver;

   // Playlist service receiver
   private PlaylistManagerReceiver playlistReceiver;

   // Whether to enable the ringtone menu items
   private boolean ringtoneEnabled = false;

   // Whether to enable the notification sound menu items
   private boolean notificationEnabled = false;

   // Whether to enable the alarm sound menu items
   private boolean alarmEnabled = false;

   // Whether to enable the share context menu item
   private boolean shareEnabled = true;

   // Whether to show the Share toolbar button
   private boolean shareMenuVisible = true;

   // Request code and track index for pending set ringtone/alarm request
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   // Broadcaster
   private LocalBroadcastManager localBroadcaster;

   // Audio service broadcast receiver
   private AudioServiceReceiver audioReceiver;

   // Handler for posting to the UI thread
   private final Handler handler = new Handler();

   // Set ringtone broadcast receiver
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
    * decides between building directly and loading or expanding in onCreate, gates saving in
    * onStop and reloading in onRestart, and is kept across recreation under
    * "PlaylistIsExpandable".
    */
   private boolean playlistExpandable;

   // Indicates whether the first track should be played once the playlist and the AudioService are ready
   private boolean autoPlayPending;

   private boolean retainingInstance;

   // Playlist this activity is working on
   private Playlist playlist;

   private boolean blinkOn = false;

   // Toggles the visibility of the current time display.
   private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   // Updates the seek bar and the time display once a second while playing.
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   // Shows the track title or status message.
   private TextView titleView;

   /**
    * Kept apart from the view so onSaveInstanceState can store it and onCreate can put it back on
    * the title line.
    */
   private String statusText;

   /**
    * The title view is looked up lazily because onStop and playTrackAt set titleView to null; when
    * no view is found the text is still stored.
    */
   private void setStatusText(String statusText) {
      this.statusText = statusText;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(statusText);
      }
   }

   // Tells the activity to auto-play the I-th track when rebinding to the AudioService (<0 indicates don't change current track).
   private int autoPlayTrack = -1;

   // Seekbar
   private SeekBar seekBar;
   private TextView currentTimeView;

   /**
    * True from the time showTrackInfo opens the info dialog until its OK or cancel listener runs.
    * onPrepareDialog fills the dialog only while it is set, and it is saved so the dialog is
    * rebuilt after recreation.
    */
   boolean showingTrackInfo;

   /**
    * Scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState and
    * reapplied by a post in onPrepareDialog; showTrackInfo and resetTrackInfoScroll set it to 0.
    */
   int trackInfoScrollY;
   /**
    * Text shown in the info dialog's sections; showTrackInfo fills them, onPrepareDialog copies
    * them into the view and they round-trip through the saved instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched. Non-null means a lookup is pending: onSaveInstanceState
    * stores it under "GettingTrackInfo" and onCreate restores it so the lookup can restart.
    */
   AudioItem trackInfoItem;
   /**
    * The running info task; cancelling the progress dialog or destroying the activity cancels it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Declared volatile so a write made on another thread is seen on the UI thread; isNewBadHtml
    * compares each URL with it and it is kept across recreation under "LastBad7Html".
    */
   volatile String lastBadHtml;

   // View holding track info
   private View trackInfoView;

   private int displayRotation = -1;

   /**
    * Clears the pending lookup at once, then does the rest in a Runnable posted to the handler.
    * That work closes the progress dialog, builds the title (with the subtitle two line breaks
    * below it when present) and, for a real result, a five-line listener summary, then opens the
    * info dialog.
    */
   private void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         // Switch back to the UI thread to work with the info.
         final AudioItem fitem = item;
         final TrackInfo2 finfo = trackInfo;
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcast;
               // A result that is null or the very object TrackInfo2.empty() returns gets only the
               // item title and an empty summary, which onPrepareDialog then hides.
               if (finfo != null && finfo != TrackInfo2.empty()) {
                  String nl = System.getProperty("line.separator");
                  if (finfo.getSubtitle().length() > 0) {
                     trackInfoTitle = fitem.title + nl + nl + finfo.getSubtitle();
                  }
                  else {
                     trackInfoTitle = fitem.title;
                  }

                  // statusCode 0 selects the offline string and any other value the online one.
                  // Each following line is a formatted resource filled from the current and unique
                  // listener counts, the peak, the maximum and the bitrate.
                  shoutcast = getString(finfo.statusCode != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                     getString(R.string.metadata_current_listeners, finfo.currentListeners, finfo.uniqueListeners) + nl +
                     getString(R.string.metadata_peak_listeners, finfo.peakListeners) + nl +
                     getString(R.string.metadata_max_listeners, finfo.maxListeners) + nl +
                     getString(R.string.metadata_bitrate, finfo.bitrate);
               }
               else {
                  trackInfoTitle = fitem.title;
                  shoutcast = "";
               }

               trackInfoShoutcast = shoutcast;
               // Artist, album and year are set empty so onPrepareDialog hides those sections; the
               // description comes straight from the item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = fitem.description;

               // A freshly opened dialog starts at the top; only a dialog restored after
               // recreation reuses a saved offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(fitem.url);
            }
         });
      }
   }

   // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
   // they call.

   static void showTrackInfo(Podcast_1626919807_dca79dcc2d activity, AudioItem item, TrackInfo2 trackInfo) {
      // Follows the instance method: the pending state is cleared now and the dialog is shown from
      // a posted Runnable.
      activity.showTrackInfo(item, trackInfo);
   }

   // trackInfoTask and trackInfoItem are cleared, so onSaveInstanceState no longer saves a
   // finished lookup as pending.
   static void endTrackInfoLookup(Podcast_1626919807_dca79dcc2d activity) {
      activity.trackInfoTask = null;
      activity.trackInfoItem = null;
   }

   // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
   static void dropTrackInfoDialog(Podcast_1626919807_dca79dcc2d activity) {
      activity.removeDialog(DIALOG_TRACK_INFO);
   }

   // The info dialog opens at its top.
   static void resetTrackInfoScroll(Podcast_1626919807_dca79dcc2d activity) {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Prepares a dialog before it is shown.
    * @param id     Dialog ID
    * @param dialog Dialog to prepare
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Runs before each showing of a managed dialog. For the info dialog it copies the stored
      // fields into the inflated view; for the progress dialog it starts the lookup, so showing
      // that dialog is what triggers the fetch, both on first request and after recreation.
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
         // trackInfoView exists once onCreateDialog has inflated the info layout; if the view is
         // absent or the dialog was already closed, nothing is filled.
         if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfo != null) {
               // A null or empty title shows the track_has_no_title string instead.
               trackInfo.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each optional section has a heading, a divider line and a text view; all three are
            // made visible together when the field is non-empty, and set to GONE otherwise so
            // empty sections take no space.
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (trackInfo != null) {
                  trackInfo.setText(trackInfoArtist);
                  trackInfo.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (trackInfo != null) {
                  trackInfo.setVisibility(View.GONE);
               }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (trackInfo != null) {
                  trackInfo.setText(trackInfoAlbum);
                  trackInfo.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (trackInfo != null) {
                  trackInfo.setVisibility(View.GONE);
               }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (trackInfo != null) {
                  trackInfo.setText(trackInfoYear);
                  trackInfo.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (trackInfo != null) {
                  trackInfo.setVisibility(View.GONE);
               }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (trackInfo != null) {
                  trackInfo.setText(trackInfoShoutcast);
                  trackInfo.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (trackInfo != null) {
                  trackInfo.setVisibility(View.GONE);
               }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (trackInfo != null) {
                  trackInfo.setText(trackInfoDescription);
                  trackInfo.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                  // Need to set scroll later, probably as scroll happens before the text view lays out all of its text.
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           // trackInfoScrollY is read when the post runs, after layout, so an
                           // offset restored in onCreate is applied to the fully laid out text.
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (trackInfo != null) {
                  trackInfo.setVisibility(View.GONE);
               }
            }
         }
         break;

         case DIALOG_GETTING_TRACK_INFO:
            // trackInfoItem is set by the track details menu action or restored in onCreate.
            // Without it, the progress dialog is removed in a posted Runnable and a toast says so.
            if (trackInfoItem != null) {
               // Live streams fetch stream details through StreamInfoTask; other items read tags
               // from a bundled asset or a remote file.
               final AudioItem item = trackInfoItem;
               if (item.streamInfo.isLive()) {
                  // A URL equal to lastBadHtml is not fetched again; the dialog opens at once with
                  // the item's own title and description and no summary.
                  if (isNewBadHtml(item.url)) {
                     // Need to download track information.
                     trackInfoItem = item;
                     // The listener reports back through the static bridges above. trackInfoTask
                     // is stored so cancelling the progress dialog or onDestroy can stop the task.
                     StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast_1626919807_dca79dcc2d$TrackInfoDownloadListener(this, item), item);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{item.url});
                  }
                  else {
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               }
               else {
                  trackInfoItem = item;

                  TrackInfoListener listener = new Podcast_1626919807_dca79dcc2d$TrackInfoLoadedListener(this, item);

                  // Assets are opened relative to the playlist's audio folder: with folder "audio"
                  // and url "ep1.mp3" the path is "audio/ep1.mp3", while a null or empty folder
                  // leaves the url unchanged.
                  if (item.isAsset()) {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(listener, item);
                     trackInfoTask = assetInfoTask;
                     try {
                        String filename = item.url;
                        String audioFolder = playlist.audioFolder;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     }
                     catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and the
                        // item's own title and description are shown.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Podcast_1626919807_dca79dcc2d$TrackInfoFallbackRunnable(this, item));
                        }
                     }
                  }
                  else {
                     // Any item that is neither live nor an asset goes to RemoteInfoTask with its
                     // URL.
                     RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener, item);
                     trackInfoTask = remoteInfoTask;
                     remoteInfoTask.execute(new String[]{item.url});
                  }
               }
            }
            else {
               if (handler != null) {
                  handler.post(new Podcast_1626919807_dca79dcc2d$TrackInfoErrorRunnable(this));
               }
            }
            break;
      }
   }

   // Gets whether the URL differs from the last one that returned bad HTML.
   private boolean isNewBadHtml(String url) {
      // A null URL is never new; while lastBadHtml is null, every non-null URL counts as new.
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Rebuilds the list and restores the info-dialog and refresh state, then obtains the
      // playlist. Services are bound in onStart, so the playlist may exist before any service
      // connects, and the connection callbacks handle that order.
      super.onCreate(savedInstanceState);

      localBroadcaster = LocalBroadcastManager.getInstance(this);

      this.setToolbarTitle(R.string.Podcast_1626919807_dca79dcc2d_activity_title);

      // Becomes true when a track-info lookup was pending before recreation; it changes the age
      // limit passed to loadPlaylistFile below.
      boolean isRestarting = false;

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Row changes never resize the RecyclerView itself, so layout can skip re-measuring it.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

         // The key spelling "LastBad7Html" must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A saved item means a lookup was running when the activity went away; onPrepareDialog
         // restarts it when the progress dialog is shown again.
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            isRestarting = true;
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
            setStatusText(statusText);
         }

         // A spinner requested before recreation is started again once onCreateOptionsMenu
         // supplies the refresh item.
         progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // The auto-play index is read only on a fresh start, so recreation does not restart a track;
      // -1 means none.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the playlist manager is loading or expanding, its broadcast delivers the playlist.
      boolean checkActivitySpecificMemory = !Podcast_1626919807_dca79dcc2d_PlaylistManager.isLoadingOrExpanding(this);
      // Otherwise the playlist arrives through the manager's broadcast and only the refresh flags
      // are set here.
      if (checkActivitySpecificMemory) {
         // Expandable playlists are loaded by the manager from the saved JSON file; the reply
         // comes through PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads on to
         // expandPlaylist.
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919807_dca79dcc2d_track_types, R.array.Podcast_1626919807_dca79dcc2d_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // The maximum age is 0 while an info dialog is showing or a lookup is being resumed,
            // and 86400000 ms (one day) otherwise; the manager applies the limit.
            loadPlaylistFile(showingTrackInfo || isRestarting ? 0L : PLAYLIST_MAX_AGE_MILLIS);
         }
         else {
            // A non-expandable list is built synchronously from the four resource arrays and bound
            // at once; onStop never saves it, since saving needs playlistExpandable.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.name = "Podcast_1626919807_dca79dcc2d/podcast_playlist_165";
            Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Podcast_1626919807_dca79dcc2d_track_files, R.array.Podcast_1626919807_dca79dcc2d_track_titles, R.array.Podcast_1626919807_dca79dcc2d_track_descriptions, R.array.Podcast_1626919807_dca79dcc2d_track_types);
            trackBuilder.source = Playlist.PlaylistSource.MANUAL;
            trackBuilder.shuffleMode = getShuffleMode();
            trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
            trackBuilder.episodeClassName = "com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d_Episode";
            playlist = trackBuilder.playlist();

            bindPlaylistAdapter();
         }
      }
      else {
         if (savedInstanceState == null) {
            // On a fresh start while the manager is busy, both flags follow isExpandable; after
            // recreation they come from the saved state instead.
            needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919807_dca79dcc2d_track_types, R.array.Podcast_1626919807_dca79dcc2d_track_files);
         }

         // While the manager is still expanding, the spinner is shown now, or queued until the
         // menu item exists.
         if (Podcast_1626919807_dca79dcc2d_PlaylistManager.isExpanding(this)) {
            showRefreshing();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
   }

   /**
    * Set when showRefreshing runs before the refresh menu item exists; onCreateOptionsMenu starts
    * the spinner then, and the flag survives recreation.
    */
   private boolean progressStartPending;

   /**
    * Expands the refresh item's action view as the busy indicator; without the item the request is
    * only remembered.
    */
   private void showRefreshing() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressStartPending = false;
      }
      else {
         progressStartPending = true;
      }
   }

   /**
    * Collapses the indicator when the item exists and always clears the queued request.
    */
   private void hideRefreshing() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressStartPending = false;
   }

   /**
    * The intent carries only the file name; the playlist itself goes into the shared
    * loaded-playlist slot just before the service is started.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.action.SAVE", null, this, Podcast_1626919807_dca79dcc2d_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919807_dca79dcc2d_playlist.json");

      Podcast_1626919807_dca79dcc2d_PlaylistManager.setLoadedPlaylist(playlist);

      startService(intent);
   }

   /**
    * Lower-cases the type name and appends "_event", giving "podcast_event".
    */
   private static String analyticsEventName() {
      return "Podcast".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast_1626919807_dca79dcc2d_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   /**
    * Opens the episode screen for the tapped row after an interstitial ad. The playlist is put in
    * the shared slot first so the episode screen can read it, and CLEAR_TOP brings back an episode
    * screen already in the task. Negative positions such as RecyclerView.NO_POSITION are ignored.
    */
   @Override
   public void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      Intent intent = new Intent(this, Podcast_1626919807_dca79dcc2d_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast_1626919807_dca79dcc2d_PlaylistManager.setLoadedPlaylist(playlist);
      AdManager.showInterstitial(this, new IntentLauncher(this, intent));
   }

   /**
    * Builds the long-press menu for one row: each item's id is the row index and its group id
    * picks the action in onContextItemSelected. An invalid index adds nothing, and while the cache
    * service is unbound only the share item can appear.
    */
   @Override
   public void onTrackMenu(ContextMenu menu, int index) {
      if (this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (audioCacheService != null) {
            boolean isCurrentTrack;

            // Remote files not yet cached get download, cancel and stream items; local or cached
            // items take the else branch with play, pause, stop, rewind and delete.
            if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.hasCachedFile(item.url)) {
               if (downloadEnabled) {
                  String itemUrl = item.url;
                  CacheItem.CacheState state;
                  // Download is offered only when the file is not queued, downloading, downloaded
                  // or playing; download-and-play is also left out while it streams.
                  boolean flag = audioCacheService != null && (state = audioCacheService.getStatus(itemUrl)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;

                  if (flag) {
                     if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                        menu.add(DOWNLOAD_AND_PLAY_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
                     }

                     menu.add(DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_download);
                  }
               }

               String itemUrl = item.url;
               // Cancel appears only while the cache service reports this URL as downloading.
               boolean downloading = audioCacheService != null && (audioCacheService.getStatus(itemUrl) == CacheItem.CacheState.DOWNLOADING);
               if (downloading) {
                  menu.add(CANCEL_DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
               }

               String itemUrl2 = item.url;
               CacheItem.CacheState streamState;
               // Streaming is offered unless the item is already streaming, downloading,
               // downloaded or playing.
               boolean okToStream = audioCacheService != null && (streamState = audioCacheService.getStatus(itemUrl2)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
               if (okToStream) {
                  menu.add(STREAM_GROUP, index, 0, R.string.audio_context_menu_stream);
               }

               // A row counts as the current track only when the service holds this same playlist
               // and the playlist's current index equals the row.
               isCurrentTrack = audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index);
               if (isCurrentTrack && this.audioService.isPlaying()) {
                  menu.add(PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
               }

               if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  menu.add(STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
                  // Rewind appears only when playback has moved past position 0.
                  if (audioService != null && (this.audioService.getPosition() > 0)) {
                     menu.add(REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else {
                  // For a track that is not current, a saved progress above 0 in the cache service
                  // makes rewind available.
                  if (audioCacheService.getProgress(item.url) > 0) {
                     menu.add(REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
                  }
               }
            } else {
               isCurrentTrack = audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index);
               // In this branch the playlist's own playbackState decides which controls appear;
               // play is offered unless this row is current and playing.
               AudioService.PlaybackState playbackState = this.playlist.playbackState;
               if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                  menu.add(PLAY_GROUP, index, 0, R.string.audio_context_menu_play);
               }

               if (isCurrentTrack) {
                  if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                     menu.add(PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
                  }

                  if (playbackState != AudioService.PlaybackState.Stopped) {
                     menu.add(STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
                  }

                  if (audioService != null && (this.audioService.getPosition() > 0)) {
                     menu.add(REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
                  }
               } else {
                  if (audioCacheService.getProgress(item.url) > 0) {
                     menu.add(REWIND_GROUP, index, 0, R.string.audio_context_menu_rewind);
                  }
               }

               // Delete appears only when the cache service holds a file for the URL.
               if ((item != null) && audioCacheService.hasCachedFile(item.url)) {
                  menu.add(DELETE_GROUP, index, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         if (this.shareEnabled) {
            menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Select the context menu option chosen for the specified list item.
    * @param menuItem Menu item
    * @return 'true' if the event was handled.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // Item ids carry the row index set by onTrackMenu; -1 marks items not created there, and
      // those go to the superclass.
      int index = menuItem.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(menuItem);
      }

      boolean handled = false;
      Intent intent;
      switch (menuItem.getGroupId()) {
         case SET_RINGTONE_GROUP:
            // Ringtone, notification and alarm items need WRITE_SETTINGS first; without it the
            // user is sent to the system screen and the request resumes in onActivityResult.
            if (this.ringtoneEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, index);
               }
               else {
                  requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
               }
            }
            break;

         case SET_NOTIFICATION_SOUND_GROUP:
            if (this.notificationEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
               }
               else {
                  requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
               }
            }
            break;

         case SET_ALARM_GROUP:
            if (this.alarmEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, index);
               }
               else {
                  requestSettingsPermission(REQUEST_CODE_SET_ALARM, index);
               }
            }
            break;

         case SHARE_GROUP:
            if (this.shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     String title = describeTrack(item);
                     if (title.length() == 0) {
                        title = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceId));
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;

         case DOWNLOAD_AND_PLAY_GROUP: {
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(index);
               // Live streams cannot be downloaded, so they are skipped, as are local items.
               if (item != null && item.isRemote() && !item.streamInfo.isLive()) {
                  // If the file isn't cached, then download it and start playing.
                  int requestCode = IdGenerator.nextId();
                  PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, index, item.title, requestCode);
                  if (playIntent != null) {
                     if (audioCacheService != null) {
                        // When bound, the service queues the download with autoplay; otherwise the
                        // same request goes out as a DOWNLOAD intent that also starts the cache
                        // service.
                        audioCacheService.downloadWithOptions(item.url, false, true, playIntent);
                     } else {
                        intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                     }

                     analyticsEventName();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Podcast", "Play", "Podcast_1626919807_dca79dcc2d");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         break;

         case DOWNLOAD_GROUP: {
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(index);

               if (item != null && item.isRemote() && !item.streamInfo.isLive()) {
                  // If the file isn't cached, then download it now.
                  if (audioCacheService != null) {
                     audioCacheService.download(item.url, false);
                  } else {
                     intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.url);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
         }
         break;

         case CANCEL_DOWNLOAD_GROUP: {
            if (this.playlist != null && audioCacheService != null) {
               AudioItem item = playlist.getItem(index);
               if (item != null) {
                  audioCacheService.cancelDownload(item.url);
               }
            }
         }
         break;

         case STREAM_GROUP:
         case PLAY_GROUP: {
            playTrackAt(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast_1626919807_dca79dcc2d");
         }
         break;

         case PAUSE_GROUP:
            if (audioService != null && this.playlist != null) {
               boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index);
               if (isCurrentTrack) {
                  // Only the current track can be paused; the service is marked as playing a
                  // playlist before the pause intent is sent.
                  this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
                  this.audioService.setPlayOnStart(true);
                  intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case STOP_GROUP:
            if (audioService != null && this.playlist != null) {
               boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index);
               if (isCurrentTrack) {
                  // Stops a playing song.
                  this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
                  this.audioService.setPlayOnStart(true);
                  intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case REWIND_GROUP:
            if (audioService != null && this.playlist != null) {
               boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index);
               if (isCurrentTrack) {
                  // Rewinds a playing song (even paused or stopped).
                  this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
                  this.audioService.setPlayOnStart(true);
                  // Seeking to 0 plus a saved progress of 0 restarts the current track. For
                  // another track only the saved progress is cleared, so playTrackAt later sends
                  // SEEK_TO 0 for it.
                  this.audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress2(this.playlist.getUrl(index), 0);
                  }

                  handled = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress2(this.playlist.getUrl(index), 0);
                  handled = true;
               }

               if (handled) {
                  // Causes the list to update to show the current position.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case TRACK_DETAILS_GROUP:
            if (this.playlist != null) {
               AudioItem item = playlist.getItem(index);
               if (item != null) {
                  // trackInfoItem must be set before showDialog, because onPrepareDialog reads it
                  // to start the lookup.
                  this.trackInfoItem = item;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;

         case DELETE_GROUP: {
            if (this.playlist != null) {
               AudioItem item = playlist.getItem(index);
               if (item != null) {
                  if (audioCacheService != null) {
                     // Deletes through the bound service when present, else through a DELETE
                     // intent; the resulting DELETED broadcast shows a toast for this playlist's
                     // files.
                     audioCacheService.deleteFile(item.url);
                  } else {
                     intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.url);
                     startService(intent);
                  }
               }
            }
         }
         break;

         default:
            return super.onContextItemSelected(menuItem);
      }

      // Every listed group reports true, including those whose guards skipped the action.
      return true;
   }

   /**
    * Called when a Dialog is being created.
    * @param id Dialog id
    * @return The Dialog object
    */
   @Override
   @SuppressWarnings("deprecation")
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // Closing by OK or cancel clears showingTrackInfo, so the dialog is not
                     // rebuilt after recreation.
                     showingTrackInfo = false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).create();
            break;

         // We must be getting track information so show a progress dialog.
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running lookup and clears the pending item so it is not
            // resumed. removeDialog drops the dialog so the next show calls onCreateDialog again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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

   /*
   * Gets the current shuffle mode
   */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         }
         else if (this.audioService != null) {
            shuffleMode = this.audioService.getDefaultShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Scrolls to the row stored by savePlaylistState in the activity's private preferences, or to
    * row 0 when nothing was stored.
    */
   private void restoreListPosition() {
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         int index = sharedPreferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /*
   * Save the current playlist position and any other state that can be restored when the activity
   * is recreated or reactivated.
   **/
   private void savePlaylistState() {
      // NO_POSITION (-1), when no row is fully visible, is stored as 0. The playback state name
      // and current index are written too, and commit writes synchronously.
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
         if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Non-null only while the menu holds a refresh item; showRefreshing and hideRefreshing expand
    * or collapse it.
    */
   MenuItem refreshMenuItem;
   /**
    * Decides whether the refresh item stays in the options menu; it is set for expandable
    * playlists and saved across recreation.
    */
   private boolean needRefresh;

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (shareMenuVisible) {
         final MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item exists only when needRefresh; a spinner requested before the menu existed
      // is started now.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressStartPending) {
            showRefreshing();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      // Go-to-current-track is visible only when the service plays this playlist and the playlist
      // has a current index other than -1.
      final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
      if (gotoItem != null) {
         boolean enabled = false;
         if (this.playlist != null && audioService != null) {
            boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
            int index = this.playlist.getCurrentIndex();
            if (isSamePlaylist && index != -1) {
               enabled = true;
            }
         }

         gotoItem.setVisible(enabled);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Called when an Action Bar item is clicked.
    * @param item Selected menu item
    * @return true if the event was handled
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection.
      Intent intent;
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            intent = null;
            if (playlist != null && audioService != null) {
               boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
               int index = this.playlist.getCurrentIndex();
               if (isSamePlaylist && index != -1) {
                  intent = new Intent(this, Podcast_1626919807_dca79dcc2d_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", index);
                  Podcast_1626919807_dca79dcc2d_PlaylistManager.setLoadedPlaylist(playlist);
               }
            }

            if (intent != null) {
               startActivity(intent);
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

         case R.id.refresh:
            // The scroll position is stored first so bindPlaylistAdapter can scroll back to it
            // when the expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919807_dca79dcc2d");
            handled = true;
            break;

         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;

         case R.id.share:
            String title = "";
            // The shared text uses the service's current title and URL when it has a track, else
            // this playlist's current item, else the source name. Example: title "Ep 1" with url
            // "u" gives the listening_to string for "Ep 1" followed by " u".
            if (audioService != null && audioService.hasTrack()) {
               String stitle = audioService.getCurrentTitle();
               // A title equal to the no_track string counts as no title, so only the URL is
               // shared.
               if (stitle != null && stitle.length() > 0 && !stitle.equals(getString(R.string.no_track))) {
                  title = getString(R.string.listening_to, stitle);
               }

               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null) {
                  if (title.length() > 0) {
                     title += " ";
                  }

                  title += item2.url;
               }
            }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               AudioItem item2 = this.playlist.getCurrentItem();
               title = describeTrack(item2);
            }

            if (title.length() == 0) {
               title = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);

            handled = true;
            break;

         case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

         case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode2, null);
            break;

         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode2, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode2, null);
               handled = true;
            }
            break;

         case R.id.stop:
            if (this.audioService != null) {
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Called when one of the player buttons is clicked
    * @param view Button
    */
   @Override
   public void onClick(View view) {
      // Player buttons. Play sends the current index, or 0 without a playlist; prev and next go to
      // the service only when it plays this playlist, otherwise they move this playlist's current
      // index and redraw the list.
      Intent intent;
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               if (this.audioService != null) {
                  this.audioService.setPlaylist(this.playlist);
                  this.audioService.playerType = PLAYER_TYPE_PLAYLIST;
                  intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                  intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                  startService(intent);

                  analyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Podcast", "Play", "Podcast_1626919807_dca79dcc2d");
               }
               break;

            case R.id.pause:
               if (this.audioService != null) {
                  intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.stop:
               if (this.audioService != null) {
                  intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.prev:
               if (this.isPlayingThisPlaylist()) {
                  intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                  startService(intent);
               }
               else if (this.playlist != null) {
                  this.playlist.previousTrack();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.next:
               if (this.isPlayingThisPlaylist()) {
                  intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                  startService(intent);
               }
               else if (this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            default:
               break;

            case R.id.indicator_shuffle:
               Playlist.ShuffleMode shuffleMode;
               // Toggles between sequential and shuffle, reading this playlist's mode or, without
               // one, getShuffleMode.
               if (((playlist != null) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                  shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                  setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
               }
               else {
                  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                  setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
               }
               break;

            case R.id.indicator_repeat:
               Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
               // the cycle starts from OFF.
               switch (repeatMode) {

                  case OFF:
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;

                  case ONE_TRACK:
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     break;

                  case ALL_TRACKS:
                     setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                     break;

                  default:
                     break;
               }
               break;
         }
      }
   }

   /**
    * Binds the services and registers the receivers. Every step is guarded by its flag or a null
    * receiver field, so a repeated onStart does not bind or register twice.
    */
   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         // The audio service is only bound here; play intents from playTrackAt, onClick and the
         // context menu start it.
         Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
         bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;
         Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // The cache service is started as well as bound, so it keeps running after onStop
         // unbinds; BIND_IMPORTANT raises its priority while bound.
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else {
         // An already bound cache service is pointed at this activity's cache files again, as the
         // connection callback would have done.
         if (cacheBound && this.audioCacheService != null) {
            audioCacheService.setDefaultCacheFilename("audio_cache.dat");
            audioCacheService.setCacheFilename("Podcast_1626919807_dca79dcc2d_cache.dat");
         }
      }

      // Create broadcast receiver for cache service.
      if (cacheReceiver == null) {
         // These are local broadcasts, so only senders in this process reach the receiver.
         IntentFilter ilf = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
         ilf.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
         ilf.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
         ilf.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
         ilf.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
         ilf.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
         ilf.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
         ilf.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();

         if (cacheReceiver != null) {
            localBroadcaster.registerReceiver(cacheReceiver, ilf);
         }
      }

      if (audioReceiver == null) {
         IntentFilter ilf = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
         ilf.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
         ilf.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
         ilf.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
         ilf.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
         ilf.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null) {
            localBroadcaster.registerReceiver(audioReceiver, ilf);
         }
      }

      // Create broadcast receiver for Set Ringtone Service.
      if (ringtoneReceiver == null) {
         IntentFilter ilf = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
         ilf.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
         ilf.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            localBroadcaster.registerReceiver(ringtoneReceiver, ilf);
         }
      }

      // Create broadcast receiver for Playlist Manager.
      if (playlistReceiver == null) {
         IntentFilter ilf = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.PLAYLIST_LOADED");
         ilf.addAction("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         ilf.addAction("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.PLAYLIST_SAVED");
         ilf.addAction("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         ilf.addAction("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.broadcast.ERROR");
         ilf.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            localBroadcaster.registerReceiver(playlistReceiver, ilf);
         }
      }
   }

   // Sets the time display for the player.
   private void setCurrentTimeText(String text) {
      // Looks the view up lazily and does nothing when the layout has no time view.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   // Updates obsolete entries in the cache.
   // Gets executed in a separate thread.
   private void startCacheStatusTask() {
      // Each call starts a new background task and keeps only the newest in cacheStatusTask, which
      // onStop cancels.
      cacheStatusTask = new CacheStatusTask();
      if (cacheStatusTask != null) {
         cacheStatusTask.execute(new Void[0]);
      }
   }

   // Gets whether a cached file with the given name exists on disk.
   private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
      // False for an unbound service or an empty name; otherwise checks the path the service
      // builds for the file name.
      return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Reconciles this playlist's cache entries with files on disk and with the player state, off
    * the UI thread. doInBackground returns whether any entry changed, and onPostExecute redraws
    * the list only then.
    */
   final class CacheStatusTask extends AsyncTask {

      public CacheStatusTask() {
      }

      @Override
      protected Object doInBackground(Object[] params) {
         boolean changed = false;
         // Captured once so the loop keeps one reference even if onStop clears the field
         // meanwhile.
         final AudioCacheService boundCacheService = Podcast_1626919807_dca79dcc2d.this.audioCacheService;
         if (playlist != null && boundCacheService != null) {
            // NetworkState decides whether cached files may be used and whether queued downloads
            // may start.
            boolean canUseCache = NetworkState.canUseCache();
            boolean allowDownload = NetworkState.canDownload();
            if (audioService != null) {
               boolean playingRightPlaylist = Podcast_1626919807_dca79dcc2d.this.playlist.isSameAs(Podcast_1626919807_dca79dcc2d.this.audioService.getPlaylist());
               // With another playlist in the service, playingRightPlaylist is false and
               // currentItem is AudioItem.empty(), so the current-track update below is skipped.
               AudioItem currentItem = playingRightPlaylist ? Podcast_1626919807_dca79dcc2d.this.audioService.getCurrentItem() : AudioItem.empty();
               int count = Podcast_1626919807_dca79dcc2d.this.playlist.size();
               // isCancelled is checked on each row so onStop's cancel ends the pass early.
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = Podcast_1626919807_dca79dcc2d.this.playlist.getItem(i);
                  if (item != null) {
                     String url = item.url;
                     // A row matching the service's current item keeps its playing state; with the
                     // right playlist it is set to STREAMING or PLAYING while playing and PAUSED
                     // while paused, and other states leave it unchanged.
                     boolean equalsCurrentItem = item.matches(currentItem);
                     if (boundCacheService.isInCache(url)) {
                        CacheItem cacheItem = boundCacheService.getCacheItem(url);
                        // A retained entry whose file is gone, or that cannot be used now, loses
                        // its retained flag. A DOWNLOADED entry that is not retained becomes
                        // retained when its file exists and drops to NONE otherwise.
                        if (cacheItem.retained) {
                           // See if retained file is actually on disk. If not, then it is no longer retained.
                           if (!(canUseCache && cachedFileExists(boundCacheService, cacheItem.fileName))) {
                              boundCacheService.setRetained(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // See if file has actually been downloaded. If not, then waiting for download.
                           if (canUseCache && cachedFileExists(boundCacheService, cacheItem.fileName)) {
                              boundCacheService.setRetained(url, true);
                           } else {
                              boundCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries for remote, non-live items are started when downloads are
                        // allowed; PLAYING or STREAMING on any row other than the service's
                        // current item is reset to STOPPED.
                        if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.streamInfo.isLive()) {
                              // Start a queued download.
                              boundCacheService.download(item.url, false);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingRightPlaylist || !equalsCurrentItem)) {
                           // Reset any orphan playing or streaming states.
                           boundCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // See if this is the currently playing track.
                     if (playingRightPlaylist && equalsCurrentItem) {
                        // Update current item state.
                        if (Podcast_1626919807_dca79dcc2d.this.audioService.isPlaying()) {
                           // Mark as currently playing.
                           boundCacheService.setStatus(url, Podcast_1626919807_dca79dcc2d.this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                           changed = true;
                        } else if (Podcast_1626919807_dca79dcc2d.this.audioService.isPaused()) {
                           boundCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the disk checks run, and playing states are left
               // as they are.
               int count = Podcast_1626919807_dca79dcc2d.this.playlist.size();
               for (int i = 0; i < count && !isCancelled(); ++i) {
                  AudioItem item = Podcast_1626919807_dca79dcc2d.this.playlist.getItem(i);
                  if (item != null) {
                     String url = item.url;
                     if (boundCacheService.isInCache(url)) {
                        CacheItem cacheItem = boundCacheService.getCacheItem(url);
                        if (cacheItem.retained) {
                           // See if retained file is actually on disk. If not, then it is no longer retained.
                           if (!(canUseCache && cachedFileExists(boundCacheService, cacheItem.fileName))) {
                              boundCacheService.setRetained(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // See if file has actually been downloaded. If not, then waiting for download.
                           if (canUseCache && cachedFileExists(boundCacheService, cacheItem.fileName)) {
                              boundCacheService.setRetained(url, true);
                           } else {
                              boundCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }
                     }
                  }
               }
            }
         } else {
            if (Podcast_1626919807_dca79dcc2d.this.playlist != null) {
               AudioCacheService cacheService = Podcast_1626919807_dca79dcc2d.this.audioCacheService;
            }
         }

         return changed;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object result) {
         // doInBackground returns a Boolean, so this cast holds; a cancelled task or an unchanged
         // result leaves the list as it is.
         Boolean changedResult = (Boolean) result;

         // If something changed, then cause it to be visible.
         if (!isCancelled() && changedResult && Podcast_1626919807_dca79dcc2d.this.recyclerView != null) {
            RecyclerView.Adapter adapter = Podcast_1626919807_dca79dcc2d.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Called before onResume() or onStart().
    */
   @Override
   protected void onRestoreInstanceState(Bundle icicle) {
      super.onRestoreInstanceState(icicle);
   }

   @Override
   public void onPause() {
      // Stores the scroll position and playback state each time the screen leaves the foreground.
      super.onPause();
      savePlaylistState();
      this.retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Saves the state of the activity.
    * @param outState Bundle of state information
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Saves the pending lookup item, the info fields and the flags under the keys onCreate reads
      // back. The scroll offset is read from the dialog only while it shows; otherwise no
      // TrackInfoScrollY is written and onCreate falls back to 0.
      super.onSaveInstanceState(outState);

      // Save track info in case the activity comes back.
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Handles permission requests. Currently this is used just to handle the requests to obtain
    * permission to write external storage (for saving ringtones).
    * @param requestCode  Request code
    * @param permissions  Permissions to request
    * @param grantResults Permission results
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Continues the request stored in pendingTrackIndex when storage permission is granted, with
      // the request code picking call, notification or alarm. A denial only clears the pending
      // request, and both pending fields are reset whatever the outcome.
      switch (requestCode) {
         // Ringtone file saving request.
         case REQUEST_CODE_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(this.pendingTrackIndex, RINGTONE_TYPE_CALL);
            }
            break;

         case REQUEST_CODE_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_CODE_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromItem(this.pendingTrackIndex, RINGTONE_TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Continues a pending ringtone request after returning from the write settings screen.
    *
    * @param requestCode Request code
    * @param resultCode  Result code
    * @param data        Intent data.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Back from the write-settings screen: if permission is now granted, the pending request
      // continues through setRingtoneWithPermission, which may still ask for storage permission;
      // otherwise the pending request is dropped.
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
               setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Called when activity is called without a fresh onCreate()
    */
   @Override
   protected void onRestart() {
      // For expandable playlists the manager's last status picks the refresh: after an expansion
      // the list is expanded again, after a save it is reloaded from file with a one-day limit,
      // and other statuses change nothing.
      super.onRestart();

      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Podcast_1626919807_dca79dcc2d_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
         }
      }
   }

   /**
    * Called when the activity is no longer visible.
    */
   @Override
   public void onStop() {
      // Undoes onStart. The playlist file is saved first unless the manager is saving or
      // expanding, then the cache task is cancelled, both services are unbound, the adapter drops
      // the cache service, cache data is saved and all four receivers are unregistered.
      super.onStop();

      final boolean isExpanding = Podcast_1626919807_dca79dcc2d_PlaylistManager.isSavingOrExpanding(this);

      // Don't save during playlist expansion, as that can cause the playlist to be thrown away.
      if (this.playlistExpandable && !isExpanding) {
         savePlaylistFile();
      }

      if (this.cacheStatusTask != null) {
         this.cacheStatusTask.cancel(true);
         this.cacheStatusTask = null;
      }

      if (this.serviceBound) {
         unbindService(this.audioConnection);

         this.serviceBound = false;
         this.serviceBindRequested = false;
      }

      PlaylistAdapter2 adapter = ((PlaylistAdapter2) recyclerView.getAdapter());
      if (adapter != null) {
         adapter.setCacheService((AudioCache) null);
      }
      // Cache data is saved before unbinding, while the service reference is still set.
      AudioCacheService.saveCache(this, this.audioCacheService);

      if (this.cacheBound) {
         unbindService(this.cacheConnection);

         this.cacheBound = false;
         this.cacheBindRequested = false;
         this.audioCacheService = null;
      }

      if (cacheReceiver != null) {
         localBroadcaster.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      if (audioReceiver != null) {
         localBroadcaster.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcaster.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcaster.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // titleView is found again by setStatusText when next needed.
      titleView = null;
      seekBar = null;

      // The spinner is collapsed while the screen is hidden, and any queued spinner request is
      // cleared.
      hideRefreshing();
   }

   @Override
   public void onDestroy() {
      // Cancels a running info lookup so its listener does not report to a destroyed activity.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   // Creates a Pending Intent that can be used to play an MP3 item.
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int listPosition, String title, int requestCode) {
      // Wraps buildPlayIntent in a service PendingIntent. With flags 0, a matching PendingIntent
      // that already exists is returned with its old extras, so callers pass a new request code
      // each time.
      return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, listPosition, title), 0);
   }

   // Creates an Intent that can be used to play an MP3 item.
   private static Intent buildPlayIntent(Context context, Playlist playlist, int listPosition, String title) {
      // The play intent names the track index, player type, playlist id and the manager's action
      // prefix, plus the title when one is given and non-empty.
      Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
      playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", listPosition);
      playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
      if (playlist != null) {
         playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.playlistId);
      }
      playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919807_dca79dcc2d_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
         playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
      }

      // Provide Intent for the playlist manager should the app not be running when this Pending Intent is used.
      // This intent generates a playlist before the play Intent gets sent.
      Intent loadIntent = Podcast_1626919807_dca79dcc2d_PlaylistManager.buildLoadIntent(context, "Podcast_1626919807_dca79dcc2d_playlist.json");
      // A new id for the load PendingIntent keeps it from matching, and so reusing, an earlier
      // one.
      int id = IdGenerator.nextId();
      PendingIntent loadActivity = PendingIntent.getService(context, id, loadIntent, 0);
      playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", loadActivity);

      return playIntent;
   }

   /**
    * Formats a track as title, optional details in parentheses and the URL, all inside the
    * listening_to string. For title "Ep 1", artist "X", no album and a year, the text is "Ep 1 (X,
    * date) url"; without a title only the URL is used, and with neither the argument is empty.
    */
   private String describeTrack(AudioItem item) {
      String description = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
               String details = title + " (";
               // Album comes first with the artist after it; without an album the artist leads; a
               // year alone becomes the only detail.
               if (hasAlbum) {
                  details += album;
                  if (hasArtist) {
                     details += ", " + artist;
                  }

                  if (hasYear) {
                     // DateParser turns the year string into a Date, which formatDateTime shows as
                     // an abbreviated date.
                     Date date = DateParser.parse(year);
                     details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               }
               else if (hasArtist) {
                  details += artist;
                  if (hasYear) {
                     Date date = DateParser.parse(year);
                     details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               }
               else if (hasYear) {
                  Date date = DateParser.parse(year);
                  details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
               }

               title = details + ")";
            }

            // title is non-empty here, so a space always separates it from the URL.
            description = (title.length() > 0 ? title + " " : title) + item.url;
         }
         else if (item.url != null && item.url.length() > 0) {
            description = item.url;
         }
      }

      return getString(R.string.listening_to, description);
   }

   /**
    * Maps the three ringtone types to their display names for messages; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int stringResId;
      switch (ringtoneType) {
         case RINGTONE_TYPE_CALL:
            stringResId = R.string.ringtone;
            break;

         case RINGTONE_TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;

         case RINGTONE_TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }

      return getString(stringResId);
   }

   /**
    * Checks, in order, mounted storage, a playlist, a valid item, a non-live item and, for call
    * ringtones, telephony; each failing check shows its own toast. When all pass,
    * SetRingtoneService gets the item, the playlist's audio folder and the type.
    */
   private void setRingtoneFromItem(int position, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }

            if (item != null) {
               if (!item.streamInfo.isLive()) {
                  // Only call ringtones need the telephony check; notification and alarm sounds
                  // skip it.
                  if (hasWifi() || ringtoneType != RINGTONE_TYPE_CALL) {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                     intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   // Gets whether the device has telephony; devices without it cannot use call ringtones.
   private boolean hasWifi() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // A null TelephonyManager counts as having telephony.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Asks the playlist manager to load the playlist from disk.
    */
   private void loadPlaylistFile(long maxAgeMillis) {
      // The manager answers by broadcast: PLAYLIST_LOADED on success, or PLAYLIST_NOT_LOADED,
      // after which expandPlaylist builds the list from resources.
      Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.action.LOAD", null, this, Podcast_1626919807_dca79dcc2d_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919807_dca79dcc2d_playlist.json");
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Expands a playlist.
    */
   private void expandPlaylist() {
      // Puts a playlist carrying only this list's name, modes and episode class into the shared
      // slot, then asks the manager to fill it from the four resource arrays and save it to the
      // JSON file. The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // error.
      Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919807_dca79dcc2d_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Podcast_1626919807_dca79dcc2d/podcast_playlist_165";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.episodeClassName = "com.mivorio.dev805483.app912635.Podcast_1626919807_dca79dcc2d_Episode";

      Podcast_1626919807_dca79dcc2d_PlaylistManager.setLoadedPlaylist(builder.playlist());

      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919807_dca79dcc2d_track_files);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919807_dca79dcc2d_track_titles);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919807_dca79dcc2d_track_descriptions);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919807_dca79dcc2d_track_types);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919807_dca79dcc2d_playlist.json");
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showRefreshing();
   }

   // Hands the playlist to the audio service, keeping the current track if the service plays the same playlist.
   private void updateServicePlaylist(Playlist playlist) {
      // With no playlist in the service it is simply set. If the service plays one neither equal
      // to this.playlist nor isSameAs the new one, nothing changes. An equal playlist only passes
      // on its playback state; a related one also passes on its current index.
      if (audioService != null && playlist != null) {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {
            Playlist.prepare();
            if (!oldPlaylist.isEqualTo(this.playlist)) {
               if (!oldPlaylist.isSameAs(playlist)) {
                  return;
               }

               // Same playlist, so try to set the current track the same.
               int index = oldPlaylist.getCurrentIndex();
               // Example: if the old playlist's index 3 still holds the service's item, 3 is used;
               // otherwise the item is looked up in the new playlist, then its URL, giving -1 when
               // neither is found, and an invalid index leaves the current index alone.
               if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null) {
                     index = playlist.indexOf(audioItem);
                     if (index == -1) {
                        index = playlist.indexOf(audioItem.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            playlist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(playlist);
         audioService.playerType = PLAYER_TYPE_PLAYLIST;
      }
   }

   /**
    * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
    * saved row. With both playlist and service present it consumes a pending auto-play, starting
    * the track only when the service is preparing or paused on another playlist.
    */
   private void bindPlaylistAdapter() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         // The cache service may still be null here; cacheConnection hands it to the adapter once
         // it connects.
         recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919807_dca79dcc2d));
      } else {
         PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               adapter.setCacheService(audioCacheService);
            }
         }
      }

      restoreListPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
               playTrackAt(autoPlayTrack);
            }
            // autoPlayTrack is cleared even when playback was not started, so a later call does
            // not act on it again.
            autoPlayTrack = -1;
         }
         else if (autoPlayPending) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
               playTrackAt(0);
            }
         }
         else {
            return;
         }

         autoPlayPending = false;
      }
   }

   /**
    * Sets the current index, then, if the adapter has an item there and a service reference
    * exists, makes this playlist the service's and sends a play intent with the index.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(index);
      }

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = PLAYER_TYPE_PLAYLIST;
         audioService.setPlayOnStart(true);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

         if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(item.url);
            // Example: a progress of 0 after a rewind sends SEEK_TO 0, while a negative value
            // sends no SEEK_TO.
            if (progress >= 0) {
               intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
            }
         }

         startService(intent);

         titleView = null;
         // A service reference kept after a disconnect can reach here unbound; the play intent is
         // then also used to bind again.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   // Gets whether the audio service is playing this activity's playlist.
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Sets the repeat mode.
    * @param repeatMode        Repeat mode value.
    * @param repeatModeMessage Message to display if nonempty
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeMessage) {

      // Applies the mode to the service and this playlist, then stores its name under REPEAT_MODE
      // in the "com.mivorio.dev805483.app912635.SoundBoardActivity" preferences file.
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences sharedPrefs = this.getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
         SharedPreferences.Editor editor = sharedPrefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (repeatModeMessage != null && repeatModeMessage.length() > 0) {
         // One Toast is kept and its text replaced, so rapid taps update a single message instead
         // of queueing several.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(repeatModeMessage);
            toast.show();
         }
      }
   }

   /**
    * Sets the shuffle mode of this list and of the service's list; shuffle on makes a new order.
    * @param shuffleMode        Shuffle mode value.
    * @param shuffleModeMessage Message to display if nonempty
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeMessage) {
      // Turning shuffle off only changes the mode; turning it on reshuffles each playlist it
      // touches.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      // The identity check keeps a playlist object shared with the service from being set and
      // shuffled twice.
      if (servicePlaylist != null && servicePlaylist != playlist) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            servicePlaylist.shuffle();
         }
      }
      if (shuffleModeMessage != null && shuffleModeMessage.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(shuffleModeMessage);
            toast.show();
         }
      }
   }

   // Gets whether the external storage is mounted.
   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   // Pending toast for messaging the user.
   private Toast toast = null;

   /**
    * Sets the ringtone, alarm or notification sound, first asking for the external storage permission if needed.
    * @param requestCode Request code to set ringtone or alarm sound.
    * @param position    Track position from the context menu.
    */
   private void setRingtoneWithPermission(final int requestCode, final int position) {
      // Stores the request so the permission callbacks can resume it. Without storage permission
      // it shows a rationale dialog whose OK asks the system, or asks directly; the outcome
      // continues in onRequestPermissionsResult. With permission it maps the request code to a
      // ringtone type, proceeds at once and clears the pending request.
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = position;

      // Request external storage permission if not yet available.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String msg = getString(R.string.file_save_permission_request);
            showPermissionDialog(msg, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int button) {
                  switch (button) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode is passed so the same code comes back in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Podcast_1626919807_dca79dcc2d.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            // No explanation needed, just request the permission
            ActivityCompat.requestPermissions(this, new String[]{
               Manifest.permission.WRITE_EXTERNAL_STORAGE,
            }, requestCode);
         }
      }
      else {
         switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
               setRingtoneFromItem(position, RINGTONE_TYPE_CALL);
               break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
               setRingtoneFromItem(position, RINGTONE_TYPE_NOTIFICATION);
               break;

            case REQUEST_CODE_SET_ALARM:
               setRingtoneFromItem(position, RINGTONE_TYPE_ALARM);
               break;

            default:
               break;
         }

         this.pendingRequestCode = -1;
         this.pendingTrackIndex = -1;
      }
   }

   /**
    * Shows the permission dialog.
    * @param title            Dialog message
    * @param onClickListener  Button listener
    * @param onCancelListener Cancel listener
    */
   private void showPermissionDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      // The same listener handles OK and Cancel, telling them apart by the button value.
      new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Alert the user to turn on the WRITE_SETTINGS permission to allow the app to set a ringtone or alarm.
    * @param position Track to set as default.
    */
   private void requestSettingsPermission(final int requestCode, final int position) {
      // OK opens the system write-settings screen for this package with
      // REQUEST_CODE_WRITE_SETTINGS, so onActivityResult can continue the stored request; Cancel
      // or dismissing clears it.
      this.pendingRequestCode = requestCode;
      this.pendingTrackIndex = position;
      String msg = getString(R.string.write_settings_permission_request);
      showPermissionDialog(msg, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int button) {
            switch (button) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;

               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   // Determines whether the app can set ringtones and alarms. Returns TRUE on Android versions prior to 6.0.
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   // Request codes for setting a ringtone, notification sound or alarm sound.
   private static final int REQUEST_CODE_SET_RINGTONE = 1;
   private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
   private static final int REQUEST_CODE_SET_ALARM = 3;

   // Request code of the write settings screen.
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   // Ringtone types passed to SetRingtoneService.
   private static final int RINGTONE_TYPE_CALL = 1;
   /**
    * These values go to SetRingtoneService as they are, and getRingtoneTypeName accepts only these
    * three.
    */
   private static final int RINGTONE_TYPE_NOTIFICATION = 2;
   private static final int RINGTONE_TYPE_ALARM = 4;

   // Context menu groups.
   private static final int SET_RINGTONE_GROUP = 1;
   /**
    * Group ids are distinct so onContextItemSelected can switch on them; the row index travels
    * separately as the item id.
    */
   private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
   private static final int SET_ALARM_GROUP = 3;
   private static final int SHARE_GROUP = 4;
   private static final int TRACK_DETAILS_GROUP = 6;
   private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
   private static final int DOWNLOAD_GROUP = 12;
   private static final int CANCEL_DOWNLOAD_GROUP = 13;
   private static final int STREAM_GROUP = 14;
   private static final int PLAY_GROUP = 15;
   private static final int PAUSE_GROUP = 16;
   private static final int STOP_GROUP = 17;
   private static final int REWIND_GROUP = 18;
   private static final int DELETE_GROUP = 19;

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected void setContentView() {
      // The audio_main layout supplies the recycler, contentAdLayout, track_title and time_current
      // views that other methods look up.
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int color, int toolbarBackgroundColor) {
      // -1 means no colour was found, so the previous toolbarColor stays.
      if (color != -1) {
         toolbarColor = color;
      }
   }

   private int toolbarColor;

   @Override
   public String[] getParentClassNamesArray() {
      // The parent activity class names come from the activity_000_classes string array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void onUserLeaveHint()  {
   }

   // Dialog ids
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
    * onPrepareDialog: 2 is the info dialog, 3 the progress dialog.
    */
   private static final int DIALOG_TRACK_INFO = 2;

   @Override
   public void onDelayedAdLoad() {
      // When ads load late, the banner is placed again in the container onCreate used.
      super.onDelayedAdLoad();
      AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }
}
