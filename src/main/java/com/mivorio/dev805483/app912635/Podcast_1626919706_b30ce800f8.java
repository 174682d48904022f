/*
 * Runs a podcast screen: it lists the episodes of one playlist in a RecyclerView and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built in place from resource arrays or, when those resources mark it as
 * expandable, loaded, expanded and saved by a separate playlist manager service that reports back
 * through local broadcasts. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves state, unbinds and unregisters them, so every service reference here
 * is valid only between those two calls. Context-menu group ids tie the per-track menu built in
 * populateContextMenu to the actions in onContextItemSelected, and a managed-dialog pair fetches
 * and shows track metadata that survives recreation through the saved-instance bundle.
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
 * The adapter calls back into this activity for row taps, per-row context menus and ad events, so
 * this activity is passed to the adapter as the listener in setupList.
 */
public class Podcast_1626919706_b30ce800f8 extends MivorioActivity implements

      // Listen for play-related action bar buttons
      View.OnClickListener,

      PlaylistAdapter.ItemClickListener,

      PlaylistAdapter.ContextMenuListener,

      PlaylistAdapter2.AdLoadListener,
      PlaylistAdapter2.AdStateListener {


   /* PRIVATE MEMBERS */

   private static boolean downloadOptionsEnabled = true;

   /**
    * Static, so every instance of this screen shares one checker; isParentReachable asks it about
    * the "material" parent.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   // We need to remember what permission we requested in case we decide to show a rationale.
   private int pendingPermissionRequest = -1;
   /**
    * Both pending fields stay -1 while no permission request is outstanding; they are always set
    * and cleared as a pair, and the item holds the track index taken from the context-menu item
    * id.
    */
   private int pendingPermissionItem = -1;

   /**
    * Last text passed to setTrackTitle; it is saved in the bundle and re-applied in onCreate so a
    * status or error line survives recreation.
    */
   private String statusText;

   /**
    * Refreshed from the podcast preferences in onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Shared by setRepeatMode and setShuffleMode so that quick repeated taps replace the text of
    * one toast instead of queuing several.
    */
   private Toast toast = null;

   private int initialFlagsA = 0xDFFFFFFF; // 1101-1111-1111-1111-1111-1111-1111-1111
   private int initialFlagsB = 0xDFFFFFFF; // 1101-1111-1111-1111-1111-1111-1111-1111

   // Service to handle audio output
   private AudioService audioService;
   /**
    * True from onServiceConnected until onStop unbinds or the service disconnects; audioService is
    * usable only while this holds.
    */
   private boolean serviceBound = false;

   /**
    * Set as soon as a bind is requested and cleared in onStop, so onStart and playTrack do not
    * issue a second bind while the first is still pending.
    */
   private boolean serviceStarting = false;

   // Activity lifecycle receivers
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * Each receiver stays null while unregistered; onStart creates and registers it only when null,
    * and onStop unregisters and nulls it, which keeps registration to one per start.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   // Local broadcast manager for receiving all broadcasts
   private LocalBroadcastManager localBroadcastManager;


   /**
    * Most recently started cache reconciliation; onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * Inflated in onCreateDialog for the track-info dialog, filled in onPrepareDialog and read
    * again in onSaveInstanceState for its scroll offset.
    */
   private View trackInfoView;

   /**
    * These three flags gate context-menu groups 1, 2 and 3; while a flag is false, selecting that
    * group does nothing but still reports the item as handled.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;

   /**
    * shareEnabled adds a share entry to every track's context menu and lets group 4 run;
    * shareMenuVisible decides whether the toolbar share item is pinned with an icon or removed.
    */
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;

   /* END PRIVATE MEMBERS */


   /* PRIVATE FOR TRACK INFO */

   // The text we will show for this track
   int trackInfoScrollY;
   /**
    * Text shown by the track-info dialog; setTrackInfo or the file-tag callback fills it,
    * onPrepareDialog reads it, and the bundle keeps it so the dialog can be rebuilt after
    * rotation.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
   String trackInfoShoutcast, trackInfoDescription;

   // The item whose track info is being fetched
   AudioItem pendingItem;
   /**
    * pendingItem names the track whose info onPrepareDialog must fetch and metadataTask is that
    * fetch; both are cleared when a result arrives or the progress dialog is cancelled, and
    * onDestroy cancels the task.
    */
   TrackInfoTask metadataTask;

   /**
    * URL compared by hasNewHtml; when a live stream's URL equals it, the stream lookup is skipped
    * and empty info is shown instead.
    */
   volatile String lastBadHtml; // volatile should ensure UI thread gets latest

   /* END PRIVATE FOR TRACK INFO */


   private boolean titleVisible = false;

   /**
    * When set, setupList or the service connection plays track 0 once the service is bound;
    * onCreate always resets it to false.
    */
   private boolean autoPlayPending;

   /**
    * Created while the activity is constructed on the main thread, so posted runnables run on the
    * UI thread even when the callback that posts them does not.
    */
   private final Handler handler = new Handler();

   /**
    * Used to record and restore the first fully visible row across launches.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * The flag means "start once the refresh action exists": if the menu item is not created yet
    * the request is remembered, and onCreateOptionsMenu replays it; if the item exists its action
    * view is expanded at once and nothing is left pending.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         refreshAnimating = false;
      }
      else {
         refreshAnimating = true;
      }
   }

   /**
    * Clears the pending flag as well, so a menu created later does not restart a spinner that has
    * already been stopped.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshAnimating = false;
   }

   private boolean refreshAnimating;
   /**
    * Whether the options menu keeps the refresh item; onCreate sets it only for an expandable
    * playlist.
    */
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;

   /**
    * True when Playlist.isAvailable reports the track-type and track-file arrays as expandable; it
    * chooses between the async load through the playlist manager and building the playlist
    * directly from resources.
    */
   private boolean playlistExpandable;

   /**
    * True while the info dialog is on screen; its OK and cancel handlers clear it, and when it is
    * restored true onCreate loads the playlist with a zero age limit.
    */
   boolean showingTrackInfo;

   private AudioCache audioCache;

   /**
    * Clears the pending fetch immediately so that a save happening before the post runs does not
    * record a request that has finished, then posts the dialog swap to the UI thread via the
    * handler.
    */
   void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
      metadataTask = null;
      pendingItem = null;

      // Do this in the UI thread
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               setTrackInfo(track, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true; // Needed for dismiss detector

               // Show the track info
               showDialog(DIALOG_SHOW_TRACK_INFO);

               hasNewHtml(track.url);
            }
         });
      }
   }

   /**
    * Builds the dialog text for a live stream. For non-empty info the title gets two line
    * separators and the info text appended, and the status block lists online state, current and
    * unique listeners, peak, maximum and bitrate, one per line. Null or the TrackInfo2.empty()
    * instance (compared by identity) leave only the title. Artist, album and year are blanked so
    * onPrepareDialog hides those rows.
    */
   private void setTrackInfo(AudioItem track, TrackInfo2 info) {
      String shoutcast;
      if (info != null && info != TrackInfo2.empty()) {
         String eol = System.getProperty("line.separator");
         if (info.getInfo().length() > 0) {
            trackInfoTitle = track.title + eol + eol + info.getInfo();
         }
         else {
            trackInfoTitle = track.title;
         }
         StringBuilder sb = new StringBuilder();
         sb.append(getString(info.online != 0 ?
               R.string.metadata_status_online :
               R.string.metadata_status_offline)).append(eol)
            .append(getString(R.string.metadata_current_listeners,
               info.currentListeners,
               info.uniqueListeners)).append(eol)
            .append(getString(R.string.metadata_peak_listeners,
               info.peakListeners)).append(eol)
            .append(getString(R.string.metadata_max_listeners,
               info.maxListeners)).append(eol)
            .append(getString(R.string.metadata_bitrate,
               info.bitrate));
         shoutcast = sb.toString();
      }
      else {
         trackInfoTitle = track.title;
         shoutcast = "";
      }

      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = track.description;
   }

   /**
    * Plays the track at the given position: the playlist's current index is moved, the item comes
    * from the adapter, and nothing is sent if either the adapter or the service is missing. A
    * stored cache position is forwarded as SEEK_TO; for example a stored 90000 is sent as 90000, a
    * stored 0 is still sent, and a negative value omits the extra. startService is called before
    * binding so the play intent is delivered even if the bind is still pending.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      AudioItem item;
      if (adapter != null) {
         item = adapter.getItem(index);
      }
      else {
         item = null;
      }
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setReadyToPlay(true);
         Intent intent = new Intent(
               audioService.playAction(),
               null,
               this,
               audioService.getClass());
         intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
         if (audioCacheService != null) {
            int position = audioCacheService.getProgress(item.url);
            if (position >= 0) {
               intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
            }
         }
         startService(intent);
         // Dropping the cached view forces setTrackTitle to look it up again.
         trackTitleView = null;
         if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Ids for the managed showDialog/onCreateDialog/onPrepareDialog calls; GETTING shows a spinner
    * while metadata loads and SHOW displays the result.
    */
   public static final int DIALOG_GETTING_TRACK_INFO = 3;
   public static final int DIALOG_SHOW_TRACK_INFO = 2;

   /**
    * Builds the share text: the title, then any of artist, album and an abbreviated date in
    * parentheses joined by commas, then a space and the URL. With title "Ep 1", artist "Host", no
    * album and a date, the inner part is "Ep 1 (Host, <short date>) " followed by the URL. A track
    * without a title uses its URL alone, and a null track or one with neither yields an empty
    * part. The result is always wrapped in the listening_to string.
    */
   private String describeTrack(AudioItem track) {

      String msg = "";

      if (track != null) {
         String title = track.title;
         if (title != null && title.length() > 0) {

            String artist = track.artist;
            String album = track.album;
            String date = track.date;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;

            if (hasArtist || hasAlbum || hasDate) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasDate) {
                     // DateParser turns the stored date string into a Date; DateUtils then formats
                     // it for the current locale with abbreviated month and weekday names.
                     Date d = DateParser.parse(date);
                     title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                           DateUtils.FORMAT_SHOW_DATE |
                                 DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasAlbum) {
                  title += album;
                  if (hasDate) {
                     Date d = DateParser.parse(date);
                     title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                           DateUtils.FORMAT_SHOW_DATE |
                                 DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasDate) {
                  Date d = DateParser.parse(date);
                  title += DateUtils.formatDateTime(this, d.getTime(),
                        DateUtils.FORMAT_SHOW_DATE |
                              DateUtils.FORMAT_ABBREV_ALL);
               }
               title += ")";
            }

            if (title.length() > 0) {
               msg = title + " ";
            }
            else {
               msg = title;
            }
            msg += track.url;
         }
         else if (track.url != null && track.url.length() > 0) {
            msg = track.url;
         }
      }
      return getString(R.string.listening_to, msg);
   }

   /**
    * Stores request and item first so the rationale dialog's OK button and
    * onRequestPermissionsResult can finish the job later. If storage write is already granted, the
    * request code picks the ringtone kind and setRingtone runs straight away before the pending
    * pair is cleared; otherwise the method returns with the pair still set.
    */
   private void ensureStoragePermission(int request, int item) {
      pendingPermissionRequest = request;
      pendingPermissionItem = item;
      if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

         // Check if the permission was denied
         if (ActivityCompat.shouldShowRequestPermissionRationale(
               this,
               android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Show a rationale for requesting the permission
            DialogInterface.OnClickListener listener =
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {

                        // One listener serves both dialog buttons; which tells them apart, and
                        // only the positive button keeps the pending pair and asks the system
                        // using the stored request code.
                        switch (which) {
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionRequest = -1;
                              pendingPermissionItem = -1;
                              return;

                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(
                                    Podcast_1626919706_b30ce800f8.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                              return;

                           default:
                              pendingPermissionRequest = -1;
                              pendingPermissionItem = -1;
                              return;
                        }
                     }
                  };
            // Back or a tap outside the dialog is treated like the negative button.
            DialogInterface.OnCancelListener cancelListener =
                  new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                     }
                  };
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  listener,
                  cancelListener);
         }
         else {
            // No need to show a rationale, just request the permission.
            ActivityCompat.requestPermissions(
                  this,
                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  request);
         }
         return;
      }

      // Handle this permission change
      switch (request) {
         case RINGTONE_TYPE_RINGTONE:
            setRingtone(item, RingtoneManager.TYPE_RINGTONE);
            break;
         case RINGTONE_TYPE_NOTIFICATION:
            setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case RINGTONE_TYPE_ALARM:
            setRingtone(item, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
    * the maximum age in milliseconds; the outcome arrives later as a PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeInMillis) {
      Intent intent = new Intent(
            "com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast_1626919706_b30ce800f8_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919706_b30ce800f8_playlist.json");
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
      startService(intent);
   }

   // Whether the url differs from the last one that gave bad HTML
   private boolean hasNewHtml(String url) {
      return (url != null && !url.equals(lastBadHtml));
   }

   /**
    * False for a missing service or a null or empty name; otherwise asks the service for the full
    * path and tests that the file is on disk.
    */
   private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   private TextView trackTitleView;

   private TextView currentTimeView;

   private SeekBar seekBar;

   /**
    * Handle click from user
    *
    * @param trackIndex
    */
   @Override
   public void onItemClick(int trackIndex) {
      // Negative indices are ignored. The playlist is published through setCurrentPlaylist before
      // launching so the episode screen opened with this TRACK_INDEX reads the same list, and
      // CLEAR_TOP reuses an episode screen already in the back stack.
      if (trackIndex < 0) return;
      Intent intent = new Intent(Podcast_1626919706_b30ce800f8.this, Podcast_1626919706_b30ce800f8_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", trackIndex);
      Podcast_1626919706_b30ce800f8_PlaylistManager.setCurrentPlaylist(playlist);
      // The launch goes through AdHelper with an IntentLauncher wrapping the intent rather than a
      // direct startActivity.
      AdHelper.launch(Podcast_1626919706_b30ce800f8.this, new IntentLauncher(Podcast_1626919706_b30ce800f8.this, intent));
   }

   @Override
   public void populateContextMenu(ContextMenu menu, int trackIndex) {
      // Group ids added below pair with onContextItemSelected: 11 download and play, 12 download,
      // 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4
      // share, and every item id is the track index.
      if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
      AudioItem track = playlist.itemAt(trackIndex);
      if (track != null) {
         menu.setHeaderTitle(track.title);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null) {
         boolean enabled;
         // This branch covers tracks that can play without a download: a null track, a non-remote
         // or local one, or one already cached.
         if (track == null || !track.isRemote() || track.isLocal() || audioCacheService.hasCachedFile(track.url)) {
            // Transport entries apply only when the service holds this same playlist and this row
            // is its current track.
            enabled = audioService != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(trackIndex);

            AudioService.PlaybackState state = playlist.playbackState;
            // Play is offered unless this is the current track and it is already playing.
            if (!enabled || state != AudioService.PlaybackState.Playing) {
               menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
            }
            if (enabled) {
               // Pause covers Playing and Preparing, stop anything but Stopped, and rewind needs
               // the live service position to be past 0.
               if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                  menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
               }
               if (state != AudioService.PlaybackState.Stopped) {
                  menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
               }
               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
               }
            }
            else {
               // For a track that is not current, rewind is offered when the cache has a saved
               // position above 0.
               int pos = audioCacheService.getProgress(track.url);
               if (pos > 0) {
                  menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
               }
            }
            if (track != null && audioCacheService.hasCachedFile(track.url)) {
               menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
         }
         else {
            // Remote tracks that are not cached yet get the download choices; a status of QUEUED,
            // DOWNLOADING, DOWNLOADED or PLAYING hides them, and STREAMING additionally hides
            // download-and-play while plain download stays.
            if (downloadOptionsEnabled) {
               boolean download = false;
               String url = track.url;

               if (audioCacheService != null) {
                  CacheItem.CacheState state = audioCacheService.getStatus(url);
                  if (state != CacheItem.CacheState.QUEUED &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING) {
                     download = true;
                  }
               }

               if (download) {
                  if (audioCacheService.getStatus(track.url) != CacheItem.CacheState.STREAMING) {
                     menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                  }
                  menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
               }
            }

            // Cancel is shown only while the cache reports DOWNLOADING.
            boolean cancel = false;
            String url = track.url;
            if (audioCacheService != null) {
               CacheItem.CacheState state = audioCacheService.getStatus(url);
               if (state == CacheItem.CacheState.DOWNLOADING) {
                  cancel = true;
               }
            }

            if (cancel) {
               // Cancel download
               menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered unless the track is already streaming, downloading, downloaded
            // or playing.
            boolean stream = false;
            url = track.url;
            if (audioCacheService != null) {
               CacheItem.CacheState state = audioCacheService.getStatus(url);
               if (state != CacheItem.CacheState.STREAMING &&
                     state != CacheItem.CacheState.DOWNLOADING &&
                     state != CacheItem.CacheState.DOWNLOADED &&
                     state != CacheItem.CacheState.PLAYING) {
                  stream = true;
               }
            }

            if (stream) {
               // Stream the media
               menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
            }

            // Same transport rules as the cached branch, but judged from isPlaying and isPaused
            // rather than the playlist's playbackState.
            enabled = audioService != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentTrack(trackIndex);
            if (enabled && audioService.isPlaying()) {
               menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            }
            if (enabled && (audioService.isPlaying() || audioService.isPaused())) {
               menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
               }
            }
            else {
               int pos = audioCacheService.getProgress(track.url);
               if (pos > 0) {
                  menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
               }
            }
         }

      }

      // Share is added for every track, independent of the cache branches.
      if (shareEnabled) {
         menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
   }

   private Playlist playlist;

   /**
    * Title and type reported to the analytics base class.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast_1626919706_b30ce800f8_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor() { return false; }


   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The base class sets the content view through the overridden setContentView, so the
      // recycler and toolbar exist once super returns.
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast_1626919706_b30ce800f8_activity_title);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Set when the track info dialog is showing or being fetched
      boolean trackInfoPending = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoPending = showingTrackInfo;
         // Key spelling must match onSaveInstanceState exactly.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // Restore track info
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Get status text
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         // Expandable playlist
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // Only a fresh launch reads the autoplay extra, so a rotation does not start the track
      // again; -1 means no autoplay.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the manager is already loading or expanding, no second load is started; its
      // broadcast will deliver the playlist.
      boolean expanding = Podcast_1626919706_b30ce800f8_PlaylistManager.isLoadingOrExpanding(this);

      if (!expanding) {
         playlistExpandable = Playlist.isAvailable(this,
               R.array.Podcast_1626919706_b30ce800f8_track_types,
               R.array.Podcast_1626919706_b30ce800f8_track_files);

         if (playlistExpandable) {
            needRefreshAction = true;

            // Load the playlist if it exists
            long maxAge = 24 * 60 * 60 * 1000;
            if (showingTrackInfo || trackInfoPending) {
               maxAge = 0;
            }

            loadPlaylist(maxAge);
         }
         else {
            // Non-expandable playlists are built synchronously from the four resource arrays,
            // sorted manually with repeat off, so setupList can run at once.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.path = "Podcast_1626919706_b30ce800f8/podcast_playlist_141";
            builder = builder.addTracks(
                  this,
                  R.array.Podcast_1626919706_b30ce800f8_track_files,
                  R.array.Podcast_1626919706_b30ce800f8_track_titles,
                  R.array.Podcast_1626919706_b30ce800f8_track_descriptions,
                  R.array.Podcast_1626919706_b30ce800f8_track_types);
            builder.sortMode = Playlist.SortMode.MANUAL;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.itemActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8_Episode";
            playlist = builder.build();

            setupList();
         }
      }
      else {

         // After recreation these flags already came from the bundle, so they are recomputed only
         // on a fresh start.
         if (savedInstanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isAvailable(this,
                  R.array.Podcast_1626919706_b30ce800f8_track_types,
                  R.array.Podcast_1626919706_b30ce800f8_track_files);
         }

         if (Podcast_1626919706_b30ce800f8_PlaylistManager.isExpanding(this)) {
            // Shows the spinner for an expansion started by an earlier instance;
            // PlaylistManagerReceiver stops it when the expansion ends.
            startRefreshAnimation();
         }
      }

      // Set the media controller so we handle volume controls
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Set ads
      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      // Rotation is recorded once here; the field stays -1 if no display is returned.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Record the data for what we were doing
      if (pendingItem != null) {
         // Saved only while a fetch is outstanding, which onCreate uses to decide whether to
         // restart it.
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing and its
      // scroll view exists.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollview = trackInfoView.findViewById(R.id.scrollview);
         if (scrollview != null) {
            trackInfoScrollY = scrollview.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      // Watch for refresh
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Save status text
      savedInstanceState.putString("StatusText", statusText);

   }

   /**
    * Shuffle mode given to playlists built or loaded by this screen.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffle == null) {
         if (playlist != null) {
            shuffle = playlist.shuffleMode;
         }
         else {
            if (audioService != null) {
               shuffle = audioService.getShuffleMode();
            }
            else {
               shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
      }
      return shuffle;
   }

   /**
    * Restores the row saved by savePlaylistState from the activity's private preferences,
    * defaulting to the top.
    */
   private void restoreScrollPosition() {
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * NO_POSITION, for example when no row fits fully on screen, is stored as 0. The playback state
    * name and current index are written alongside, and commit writes synchronously before onPause
    * returns.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION) {
            position = 0;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.currentIndex());
               }
               editor.commit();
            }
         }
      }

   }

   /**
    * Screen rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;

   @Override
   public void onDestroy() {
      // Cancelling the fetch keeps its callback from showing a dialog on a destroyed activity.
      if (metadataTask != null) {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;
      audioService = null;

      // Call the super-class
      super.onDestroy();
   }

   @Override
   public void onPause() {
      super.onPause();

      // Record the list position so we can restore later if we are relaunched.
      savePlaylistState();

      // Cleared here and set again in onRetainCustomNonConfigurationInstance during a
      // configuration change.
      retainingInstance = false;

   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed: an EXPANDED status triggers a fresh expansion, a
      // SAVED one reloads the file with the one-day limit, and other statuses do nothing.
      if (playlistExpandable) {
         AdHelper.onActivityRestarted();

         // Reload the playlist if it exists
         PlaylistStatus status = Podcast_1626919706_b30ce800f8_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000L);
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         // Cancelling the spinner cancels the fetch and drops the pending item, but only while a
         // task is running, and removeDialog discards the instance so the next show rebuilds it.
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         }
         case DIALOG_SHOW_TRACK_INFO: {
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     // Clearing the flag on OK or cancel means a later recreation will not bring
                     // the dialog back.
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }


   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_SHOW_TRACK_INFO: {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

               TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (view != null) {
                  // An empty title falls back to the track_has_no_title text.
                  view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
               }

               // Each section has a heading, a divider line and a text view; all three become
               // VISIBLE when the section's string is non-empty and GONE otherwise, so empty
               // sections take no space.
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               view = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoArtist);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               view = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoAlbum);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               view = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoYear);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoShoutcast);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }

               heading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               view = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (heading != null) {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoDescription);
                     view.setVisibility(View.VISIBLE);
                     // The scroll is posted so it runs after layout has measured the new text;
                     // only the description section restores trackInfoScrollY.
                     final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scroll != null) {
                        scroll.post(new Runnable() {
                           public void run() {
                              scroll.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (heading != null) {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
         case DIALOG_GETTING_TRACK_INFO: {
            // Copied to a final local because the callbacks below outlive this call and the field
            // is cleared when they finish.
            final AudioItem item = pendingItem;

            if (item != null) {

               // Live streams
               if (item.stream.isLive()) {

                  // Live streams ask StreamInfoTask for server statistics unless this URL already
                  // returned bad HTML, in which case the dialog opens with empty info straight
                  // away.
                  if (hasNewHtml(item.url)) {
                     pendingItem = item;
                     StreamInfoTask.DownloadListener2 callback = new StreamInfoDownloadListener(this, item);

                     StreamInfoTask streamTask = new StreamInfoTask(callback);
                     metadataTask = streamTask;
                     streamTask.execute(new String[]{item.url});
                  }
                  else {
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               }
               else {
                  // Standard file
                  pendingItem = item;
                  // File tags fill artist, album and year; the title and description come from the
                  // playlist item, and the scroll offset resets for the new content.
                  TrackInfoListener callback =
                        new TrackInfoListener() {
                           // The item's title with the file's tags (TrackInfoLoadListener.5.java).
                           @Override
                           public void onTrackInfoLoaded(TrackInfo trackInfo) {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              metadataTask = null;
                              pendingItem = null;
                              trackInfoTitle = item.title;
                              trackInfoArtist = trackInfo.artist;
                              trackInfoAlbum = trackInfo.album;
                              trackInfoYear = trackInfo.year;
                              trackInfoShoutcast = "";
                              trackInfoDescription = item.description;
                              showingTrackInfo = true;
                              trackInfoScrollY = 0;
                              showDialog(DIALOG_SHOW_TRACK_INFO);
                           }
                        };

                  // Asset tracks are read from the APK through a file descriptor; the playlist
                  // folder, when set, is prefixed, so folder "audio" and url "ep1.mp3" open
                  // "audio/ep1.mp3".
                  if (item.isAsset()) {
                     AssetInfoTask assetTask = new AssetInfoTask(callback);
                     metadataTask = assetTask;
                     try {
                        String path = item.url;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                           path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{Podcast_1626919706_b30ce800f8.this.getAssets().openFd(path)});
                     }
                     catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the item's
                        // title and description and empty tag rows.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 trackInfoTitle = item.title;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoShoutcast = "";
                                 trackInfoDescription = item.description;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_SHOW_TRACK_INFO);
                              }
                           });
                        }
                     }
                  }
                  else {
                     // Any other file is read by RemoteInfoTask from its URL.
                     RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                     metadataTask = remoteTask;
                     remoteTask.execute(new String[]{item.url});
                  }
               }
            }
            else {
               // There is no outstanding track info request. Dismiss the dialog with a toast
               if (handler != null) {
                  // Without a pending item there is nothing to fetch, so the spinner is removed
                  // and an error toast shown.
                  handler.post(new Runnable() {
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Podcast_1626919706_b30ce800f8.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * Hands a newly loaded playlist to the service while keeping playback in place. If the service
    * holds a different playlist (not matching this one and not the same list), the service is left
    * untouched. For the same list, the current index is kept when it still points at the service's
    * current item; otherwise that item is searched in the new list, first by identity and then by
    * URL, and, say, a match at 5 becomes the new current index. The playback state is copied
    * before the list is set.
    */
   private void setPlaylistOnService(Playlist actual) {
      if (audioService == null || actual == null) return;

      Playlist existing = audioService.getPlaylist();

      if (existing != null) {

         Playlist.reset();

         if (!existing.matches((Object) playlist)) {
            if (!existing.isSamePlaylist(actual)) {
               return;
            }

            // Pass in what we know to be the current track
            int index = existing.currentIndex();
            // -1 or a mismatch means the old list's index can no longer be trusted for the item
            // actually playing.
            if (index == -1 || !AudioItem.sameTrack(existing.itemAt(index), audioService.getCurrentItem())) {
               AudioItem match = audioService.getCurrentItem();
               if (match != null) {
                  index = actual.indexOf(match);
                  if (index == -1) {
                     index = actual.indexOfUrl(match.url);
                  }
               }
               else {
                  index = -1;
               }
            }
            if (actual.isValidIndex(index)) {
               actual.setCurrentIndex(index);
            }
         }

         actual.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(actual);
      audioService.playerType = 2;
   }

   /**
    * Sets ringtone on the specified track item.
    */
   private void setRingtone(int trackIndex, int type) {
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.itemAt(trackIndex);
            }
            else {
               item = null;
            }
            if (item != null) {
               if (item.stream.isLive()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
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
      Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
   }


   /**
    * Maps a RingtoneManager type to its display name; any other type throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int type) {

      int id;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      return getString(id);
   }


   /**
    * Yields "podcast_event".
    */
   private static final String eventName() {
      String type = "Podcast";
      return type.toLowerCase() + "_event";
   }


   /**
    * Asks the playlist manager to rebuild the playlist from the four resource arrays. A template
    * list with this screen's settings is published through setCurrentPlaylist before startService,
    * and SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file that
    * loadPlaylist reads. The spinner keeps running until a PLAYLIST_EXPANDED or ERROR_EXPANDING
    * broadcast, or onStop.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast_1626919706_b30ce800f8_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.path = "Podcast_1626919706_b30ce800f8/podcast_playlist_141";
      builder.sortMode = Playlist.SortMode.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.itemActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8_Episode";
      Podcast_1626919706_b30ce800f8_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919706_b30ce800f8_track_files);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919706_b30ce800f8_track_titles);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919706_b30ce800f8_track_descriptions);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919706_b30ce800f8_track_types);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919706_b30ce800f8_playlist.json");
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   protected RecyclerView recyclerView;

   /**
    * The adapter is created once with this activity as its listeners; later calls only swap the
    * playlist and, when bound, the cache. Autoplay fires only when the service is preparing, or
    * paused on some other playlist. The intent's track is tried once and then dropped whether or
    * not it played, and autoPlayPending is cleared after either attempt; with neither set the
    * method returns early.
    */
   private void setupList() {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter2(
               this,
               Podcast_1626919706_b30ce800f8.this,
               Podcast_1626919706_b30ce800f8.this,
               playlist,
               audioCacheService,
               R.layout.podcast_list_row_podcast_1626919706_b30ce800f8));
      }
      else {
         PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               adapter.setAudioCache(audioCacheService);
            }
         }
      }

      // Scroll to where we were before
      restoreScrollPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {

            // Autoplay from the intent
            boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !currentList)) {
               playTrack(autoPlayTrack);
            }

            // We only want to try autoplaying the track from the intent once.
            autoPlayTrack = -1;
         }
         else if (autoPlayPending) {
            boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !currentList)) {
               playTrack(0);
            }
         }
         else {
            return;
         }

         // If we autoplayed, this is no longer pending
         autoPlayPending = false;
      }
   }

   private int autoPlayTrack = -1;

   /**
    * True when the service holds this same playlist, whether it is playing, paused or stopped.
    */
   private boolean isCurrentPlaylistPlaying() {
      return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
   }

   //
   // Play controls
   //

   @Override
   public void onClick(View view) {
      if (view == null) return;

      // Each toolbar button is matched by view id.
      int id = view.getId();
      // Play hands this playlist to the service and plays its current index with player type 2,
      // then logs a Play analytics event.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(
                  audioService.playAction(),
                  null,
                  this,
                  audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
               trackIndex = playlist.currentIndex();
            }
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            startService(intent);

            // Watch for play
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast_1626919706_b30ce800f8");
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(
                  audioService.pauseAction(),
                  null,
                  this,
                  audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(
                  audioService.stopAction(),
                  null,
                  this,
                  audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         // Previous and next go through the service when it holds this playlist; otherwise only
         // the selection moves locally and the rows are redrawn, with nothing played.
         if (isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(
                  audioService.previousAction(),
                  null,
                  this,
                  audioService.getClass());
            startService(intent);
         }
         else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Podcast_1626919706_b30ce800f8.this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG)
                     .show();
            }
         }
      }
      else if (id == R.id.next) {
         if (isCurrentPlaylistPlaying()) {
            Intent intent = new Intent(
                  audioService.nextAction(),
                  null,
                  this,
                  audioService.getClass());
            startService(intent);
         }
         else {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(Podcast_1626919706_b30ce800f8.this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG)
                     .show();
            }
         }
      }
      else if (id == R.id.indicator_shuffle) {

         // Go to the opposite state
         Playlist.ShuffleMode shuffle;
         String toastText;
         // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the playlist's mode or,
         // without a playlist, the default.
         if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
            shuffle = Playlist.ShuffleMode.SHUFFLE;
            toastText = getString(R.string.audio_shuffle_is_on);
         }
         else {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            toastText = getString(R.string.audio_shuffle_is_off);
         }
         setShuffleMode(shuffle, toastText);
      }
      else if (id == R.id.indicator_repeat) {
         // Toggle repeat
         Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
               playlist.repeatMode : Playlist.RepeatMode.OFF;
         // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a null playlist or mode
         // counting as OFF.
         switch (repeatMode) {
            case OFF:
               setRepeatMode(
                     Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(
                     Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(
                     Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Applies the mode to the service and to this list, then stores it by enum name under
    * REPEAT_MODE in a named shared preferences file, so a stored value read back with valueOf
    * gives the same constant. A null or empty message skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeat, String message) {

      // Set the repeat mode on the actual running playlist.
      if (audioService != null) {
         audioService.setRepeatMode(repeat);
      }
      if (playlist != null) {
         playlist.repeatMode = repeat;
      }

      // Store the new repeat mode
      SharedPreferences settings =
            getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeat.name());
            editor.commit();
         }
      }

      // Show the resulting repeat mode
      if (message != null && message.length() > 0) {
         if (message != null && message.length() > 0) {
            if (toast == null) {
               toast = Toast.makeText(Podcast_1626919706_b30ce800f8.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
    * order. A null or empty message changes the mode without a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      // The service's list is updated separately only when it is a different object, so one shared
      // list is not shuffled twice.
      if (servicePlaylist != null && servicePlaylist != playlist) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            servicePlaylist.shuffle();
         }
      }
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(Podcast_1626919706_b30ce800f8.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   //
   // Menu
   //

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item;

      // Go to current track is visible only when the service holds this playlist and it has a
      // current index.
      item = menu.findItem(R.id.goto_current_track);
      if (item != null) {
         boolean enabled = false;
         if (playlist != null && audioService != null) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            int index = playlist.currentIndex();
            if (isCurrent && index != -1) {
               enabled = true;
            }
         }
         item.setVisible(enabled);
      }

      return super.onPrepareOptionsMenu(menu);
   }


   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability of the parent screen is decided by the shared checker for "material".
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

      // Show the share icon?
      if (shareMenuVisible) {
         // When visible, share is pinned to the toolbar with its icon; otherwise it is removed
         // from the menu.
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

      // The refresh item is kept so startRefreshAnimation can expand it; a spinner requested
      // before the menu existed starts now, and screens without refresh lose the item and the
      // reference.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshAnimating) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = false;
      switch (menuItem.getItemId()) {
         // When the service is active the text matches what it is playing: its current title
         // unless that equals the no_track placeholder, then its URL. Otherwise the playlist's
         // selected track is described, for example a title "Ep 2" with its URL. An empty result
         // falls back to the default track title.
         case R.id.share: {
            String msg = "";

            // Be consistent with the notification
            if (audioService != null &&
                  audioService.isActive()) {

               String item = audioService.getCurrentTitle();
               if (item != null &&
                     item.length() > 0 &&
                     !item.equals(getString(R.string.no_track))) {

                  msg = getString(R.string.listening_to, item);
               }

               AudioItem track = audioService.getCurrentItem();
               if (track != null) {
                  if (msg.length() > 0) msg += " ";
                  msg += track.url;
               }
            }
            else {

               // Report based on what is selected
               if (playlist != null && playlist.currentIndex() != -1) {
                  AudioItem track = playlist.currentItem();
                  msg = describeTrack(track);
               }
            }

            // If we didn't get anything, we're not listening to anything.
            if (msg.length() == 0) {
               msg = getString(R.string.listening_to, AppUtils.getTitle(this, defaultTrackIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
            break;
         }


         // The menu shuffle items change the mode silently and leave handled false, so the base
         // class also receives the selection.
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle, null);
            break;
         }

         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffle, null);
            break;
         }

         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(
                     audioService.stopAction(),
                     null,
                     this,
                     audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }

         // Repeat items count as handled only when a playlist exists.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         // The list position is saved before the expansion replaces the playlist, so the new list
         // can scroll back to it.
         case R.id.refresh: {
            savePlaylistState();
            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919706_b30ce800f8");
            return true;
         }

         case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
         }

         // Opens the episode screen at the service's current track when it plays this playlist,
         // reusing an existing screen through CLEAR_TOP; otherwise a toast explains there is no
         // current track.
         case R.id.goto_current_track: {
            boolean success = false;
            if (playlist != null && audioService != null) {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
               int index = playlist.currentIndex();
               if (isCurrent && index != -1) {
                  Intent intent = new Intent(Podcast_1626919706_b30ce800f8.this, Podcast_1626919706_b30ce800f8_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", index);
                  Podcast_1626919706_b30ce800f8_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(intent);
                  success = true;
               }
            }
            if (!success) {
               Toast.makeText(
                     this,
                     R.string.no_current_track,
                     Toast.LENGTH_LONG)
                     .show();
            }
            handled = true;
            break;
         }

         default:
            break;
      }
      return handled || super.onOptionsItemSelected(menuItem);
   }


   /**
    * Explains the need, then on OK opens the system screen that grants write-settings for this
    * package with request code 50; onActivityResult resumes from the stored pending pair.
    */
   private void requestWriteSettings(final int request, final int position) {
      pendingPermissionRequest = request;
      pendingPermissionItem = position;
      showPermissionDialog(
            getString(R.string.write_settings_permission_request),

            // Intent needed to set required permissions
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;

                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        return;

                     default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingPermissionItem = -1;
               }
            });
   }

   /**
    * The same listener is used for both buttons, so it must branch on which.
    */
   private void showPermissionDialog(
         String message,
         DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {

      new android.support.v7.app.AlertDialog.Builder(Podcast_1626919706_b30ce800f8.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Below Android M write-settings needs no runtime grant, so it counts as allowed.
    */
   private boolean canWriteSettings() {
      boolean canWrite = true;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Code 50 is the write-settings screen; if the grant now holds and a request is pending, the
      // flow continues to the storage permission, otherwise the pending pair is cleared.
      if (requestCode == 50) {
         // Check if this permission was granted
         if (canWriteSettings()) {
            if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
               ensureStoragePermission(pendingPermissionRequest, pendingPermissionItem);
            }
         }
         else {
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Process user permission response
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {
      switch (requestCode) {
         case RINGTONE_TYPE_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case RINGTONE_TYPE_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case RINGTONE_TYPE_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

      }
      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // Item ids are track indices; -1 marks an item not added by populateContextMenu.
      int id = item.getItemId();
      if (id == -1) {
         return super.onContextItemSelected(item);
      }
      int group = item.getGroupId();
      switch (group) {
         // Ringtone, notification and alarm requests first need write-settings, then storage
         // permission, and only then setRingtone.
         case 1:
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  ensureStoragePermission(RINGTONE_TYPE_RINGTONE, id);
               }
               else {
                  requestWriteSettings(RINGTONE_TYPE_RINGTONE, id);
               }
            }
            return true;
         case 2:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  ensureStoragePermission(RINGTONE_TYPE_NOTIFICATION, id);
               }
               else {
                  requestWriteSettings(RINGTONE_TYPE_NOTIFICATION, id);
               }
            }
            return true;
         case 3:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  ensureStoragePermission(RINGTONE_TYPE_ALARM, id);
               }
               else {
                  requestWriteSettings(RINGTONE_TYPE_ALARM, id);
               }
            }
            return true;
         // Shares the chosen row's description rather than the track currently playing.
         case 4:
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem track = playlist.itemAt(id);
                  if (track != null) {
                     String msg = describeTrack(track);

                     // If we didn't get anything, we're not listening to anything.
                     if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, AppUtils.getTitle(this, defaultTrackIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, msg);
                  }
                  else {
                     Toast.makeText(
                           Podcast_1626919706_b30ce800f8.this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG)
                           .show();
                  }
               }
               else {
                  Toast.makeText(
                        Podcast_1626919706_b30ce800f8.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            return true;

         // Download and play applies to remote, non-live entries. A fresh IdGenerator request code
         // keeps this PendingIntent distinct from earlier ones, since the system matches
         // PendingIntents by intent and request code and ignores extras. A bound cache queues the
         // download with the PendingIntent; otherwise the cache service is started with a DOWNLOAD
         // intent carrying the autoplay intent.
         case 11:
            if (playlist != null) {
               AudioItem entry = playlist.itemAt(id);
               if (entry != null && entry.isRemote() && !entry.stream.isLive()) {
                  int requestCode = IdGenerator.next();
                  PendingIntent pendingIntent = createPlayPendingIntent(
                        this,
                        playlist,
                        id,
                        entry.title,
                        requestCode);
                  if (pendingIntent != null) {
                     if (audioCacheService != null) {
                        // Notify through pending intent
                        audioCacheService.downloadWithOptions(entry.url, false, true, pendingIntent);
                     }
                     else {
                        // Start the audio cache and have it play the entry once downloaded
                        Intent autoplayIntent = new Intent(
                              "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                        autoplayIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", entry.url);
                        autoplayIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        autoplayIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(autoplayIntent);
                     }

                     // Watch for play
                     eventName();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Podcast", "Play", "Podcast_1626919706_b30ce800f8");
                  }
                  else {
                     Toast.makeText(
                           this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG)
                           .show();
                  }
               }
            }
            return true;

         // Download alone uses the same remote, non-live rule, with autoplay off.
         case 12:
            if (playlist != null) {
               AudioItem entry = playlist.itemAt(id);
               if (entry != null && entry.isRemote() && !entry.stream.isLive()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(entry.url, false);
                  }
                  else {
                     // Start the audio cache and have it download the entry
                     Intent intent = new Intent(
                           "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", entry.url);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            return true;

         // Cancel needs a bound cache; without one nothing happens.
         case 13:
            if (playlist != null && audioCacheService != null) {
               AudioItem entry = playlist.itemAt(id);
               if (entry != null) {
                  audioCacheService.cancelDownload(entry.url);
               }
            }
            return true;

         // Stream and play both start playback through playTrack, which resumes from any saved
         // cache position.
         case 14:
         case 15:

            // Play
            playTrack(id);

            // Watch for play
            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast_1626919706_b30ce800f8");
            return true;

         // Pause and stop act only when the chosen row is the current track of the playlist the
         // service holds.
         case 16:
            if (audioService != null && playlist != null) {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isCurrent ? playlist.isCurrentTrack(id) : false) {
                  audioService.playerType = 2;
                  audioService.setReadyToPlay(true);
                  Intent intent = new Intent(
                        audioService.pauseAction(),
                        null,
                        this,
                        audioService.getClass());
                  startService(intent);
               }
            }
            return true;

         case 17:
            if (audioService != null && playlist != null) {
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isCurrent ? playlist.isCurrentTrack(id) : false) {
                  audioService.playerType = 2;
                  audioService.setReadyToPlay(true);
                  Intent intent = new Intent(
                        audioService.stopAction(),
                        null,
                        this,
                        audioService.getClass());
                  startService(intent);
               }
            }
            return true;

         // Rewinding the current track seeks the service to 0 and clears its stored progress; for
         // any other track only the stored progress is cleared. The rows are redrawn so position
         // indicators update.
         case 18:
            if (audioService != null && playlist != null) {
               boolean notifyChange = false;
               boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
               if (isCurrent ? playlist.isCurrentTrack(id) : false) {
                  audioService.playerType = 2;
                  audioService.setReadyToPlay(true);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.urlAt(id), 0);
                  }
                  notifyChange = true;
               }
               else {
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.urlAt(id), 0);
                     notifyChange = true;
                  }
               }
               if (notifyChange) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }

            return true;

         // Deletion goes through the bound cache or, when unbound, a DELETE intent to the cache
         // service.
         case 19:
            if (playlist != null) {
               final AudioItem entry = playlist.itemAt(id);
               if (entry != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteFile(entry.url);
                  }
                  else {
                     // Start the audio cache and have it delete the entry's file
                     Intent intent = new Intent(
                           "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", entry.url);
                     startService(intent);
                  }
               }
            }
            return true;

         // pendingItem must be set before showDialog because onPrepareDialog reads it to start the
         // fetch.
         case 6:
            if (playlist != null) {
               final AudioItem entry = playlist.itemAt(id);
               if (entry != null) {
                  pendingItem = entry;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            return true;

         default:
            break;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Used both as permission request codes and as the ringtone kind in ensureStoragePermission.
    */
   private static final int RINGTONE_TYPE_RINGTONE = 1;
   private static final int RINGTONE_TYPE_NOTIFICATION = 2;
   private static final int RINGTONE_TYPE_ALARM = 3;

   /**
    * Keeps the list in step with the download cache: status changes redraw the rows, a deletion
    * toasts only when the URL belongs to this playlist, a LOADED broadcast for the shared cache
    * file or this screen's own file triggers a resync and redraw, and errors with text are
    * toasted.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

         // Handle status change
         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (url != null && url.length() > 0 && playlist != null) {
               playlist.indexOfUrl(url);
            }
         }

         // Notify when we deleted a file that was in this playlist
         else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
            String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (url != null && url.length() > 0) {
               if (playlist != null) {
                  int index = playlist.indexOfUrl(url);
                  if (index != -1) {
                     Toast.makeText(
                           Podcast_1626919706_b30ce800f8.this,
                           R.string.downloaded_file_deleted,
                           Toast.LENGTH_LONG)
                           .show();
                  }
               }
            }
         }

         // Watch for "loaded"
         else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {

            String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
            if (fileName != null) {
               if (fileName.equals("audio_cache.dat") ||
                     fileName.equals("Podcast_1626919706_b30ce800f8_cache.dat")) {

                  startCacheSync();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }

         // Show errors
         else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            if (msg != null && msg.length() > 0) {
               Toast.makeText(
                     Podcast_1626919706_b30ce800f8.this,
                     msg,
                     Toast.LENGTH_LONG)
                     .show();
            }
         }
      }
   }


   /**
    * Wraps the play intent as a PendingIntent for the service with no flags, keyed by the caller's
    * request code.
    */
   static PendingIntent createPlayPendingIntent(
         Context context,
         Playlist playlist,
         int index,
         String title,
         int requestCode) {
      return PendingIntent.getService(
            context,
            requestCode,
            createPlayIntent(context, playlist, index, title),
            0);

   }

   /**
    * Targets AudioService directly with the track index, player type 2, the playlist id and the
    * manager's action prefix, plus the title when non-empty. A nested PendingIntent, with its own
    * fresh request code, loads this screen's saved playlist file.
    */
   private static Intent createPlayIntent(
         Context context,
         Playlist playlist,
         int index,
         String title) {

      Intent intent = new Intent(
            "com.mivorio.dev805483.app912635.audio.action.PLAY",
            null,
            context,
            AudioService.class);
      intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
      intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
      }
      intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919706_b30ce800f8_PlaylistManager.getActionPrefix());

      if (title != null && !title.isEmpty()) {
         intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
      }

      Intent loadIntent = Podcast_1626919706_b30ce800f8_PlaylistManager.createLoadIntent(context, "Podcast_1626919706_b30ce800f8_playlist.json");
      PendingIntent loadPendingIntent = PendingIntent.getService(
            context,
            IdGenerator.next(),
            loadIntent,
            0);
      intent.putExtra(
            "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
            loadPendingIntent);
      return intent;
   }

   /**
    * Mirror serviceBound and serviceStarting for the cache connection.
    */
   private boolean cacheBound;
   private boolean cacheStarting;

   /**
    * Non-null only between onServiceConnected and onStop.
    */
   private AudioCacheService audioCacheService;

   @Override
   public void onStart() {
      super.onStart();
      // Re-read on every start so a change made in the preferences screen is picked up.
      playerType = PodcastPreferences.getPlayerType(Podcast_1626919706_b30ce800f8.this);

      // Make sure the service is started and bound in
      // order to update the playlist from it.
      if (!serviceBound && !serviceStarting) {
         serviceStarting = true;
         Intent serviceIntent = new Intent(
               "com.mivorio.dev805483.app912635.audio.action.START",
               null,
               this,
               AudioService.class);
         serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
         bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheStarting) {
         // The cache is started and then bound, so it keeps running after onStop unbinds;
         // BIND_IMPORTANT raises its priority while bound.
         cacheStarting = true;

         // Restart the cache
         Intent cacheIntent = new Intent(
               "com.mivorio.dev805483.app912635.AudioCache.action.START",
               null,
               getApplicationContext(),
               AudioCacheService.class);
         startService(cacheIntent);

         bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound && audioCacheService != null) {

         // If this is already bound, load the cache file again
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast_1626919706_b30ce800f8_cache.dat");
      }

      // Register for cache events
      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new Podcast_1626919706_b30ce800f8.AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Podcast_1626919706_b30ce800f8.AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast_1626919706_b30ce800f8.SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Podcast_1626919706_b30ce800f8.PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Saves the playlist unless the manager is already saving or expanding it, so two writes of the
    * same file are not queued.
    */
   @Override
   public void onStop() {
      super.onStop();

      // Write the list cache
      if (playlistExpandable) {
         if (!Podcast_1626919706_b30ce800f8_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceStarting = false;
      }

      // Detach the cache from the adapter
      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setAudioCache(null);
      }

      AudioCacheService.saveCache(this, audioCacheService);

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheStarting = false;
         audioCacheService = null;
      }

      if (cacheReceiver != null) {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Release view references
      trackTitleView = null;
      seekBar = null;

      // Stop the progress icon
      stopRefreshAnimation();
   }

   // Start this when we sync up the cache or when downloads finish
   final class CacheSyncTask extends AsyncTask {
      @Override
      protected final Object doInBackground(Object[] objects) {
         boolean changed = false;
         final AudioCacheService audioCacheService = Podcast_1626919706_b30ce800f8.this.audioCacheService;
         if (playlist != null && audioCacheService != null) {
            // `running` holds isConnected(). A retained flag survives only while the file exists.
            boolean running = NetworkState.isConnected();
            if (audioService != null) {
               boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service plays another list a placeholder item is compared instead of its
               // current one.
               AudioItem item = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem entry = playlist.itemAt(i);
                  if (entry == null) continue;

                  final String url = entry.url;
                  boolean isSameItem = entry.isSameTrack(item);

                  // Only tracks the cache knows are checked; a retained entry whose file is gone
                  // loses the flag, and a DOWNLOADED entry either becomes retained when its file
                  // exists or drops back to NONE.
                  if (audioCacheService.isInCache(url)) {
                     CacheItem cacheItem = audioCacheService.getCacheItem(url);

                     // Clear retained flag if its download might have been deleted
                     if (cacheItem.retained) {
                        if (!cachedFileExists(audioCacheService, cacheItem.fileName)) {
                           audioCacheService.setRetained(url, false);
                           changed = true;
                        }
                     }

                     // Set retained flag when the downloaded file is still there
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (cachedFileExists(audioCacheService, cacheItem.fileName)) {
                           audioCacheService.setRetained(url, true);
                        }
                        else {
                           audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }

                     // Start pending downloads
                     CacheItem.CacheState state = cacheItem.state;
                     // Queued downloads start only while the network is connected, and never for
                     // local or live tracks.
                     if (running && state == CacheItem.CacheState.QUEUED) {
                        // Don't attempt to download Live streams
                        if (entry.isRemote() && !entry.stream.isLive()) {
                           audioCacheService.download(entry.url, false);
                        }
                     }

                     // Handle items that are signaled as playing but are not
                     else if ((state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameItem)) {
                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current item takes its state from the audio service
                  if (isSamePlaylist && isSameItem) {
                     CacheItem.CacheState state;
                     if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                           state = CacheItem.CacheState.STREAMING;
                        }
                        else {
                           state = CacheItem.CacheState.PLAYING;
                        }
                     }
                     else {
                        if (!audioService.isPaused()) {
                           continue;
                        }
                        state = CacheItem.CacheState.PAUSED;
                     }
                     audioCacheService.setStatus(url, state);
                     changed = true;
                  }
               }
            }
            else {
               int count = playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem entry = playlist.itemAt(i);
                  if (entry == null) continue;
                  final String url = entry.url;

                  if (audioCacheService.isInCache(url)) {
                     CacheItem cacheItem = audioCacheService.getCacheItem(url);

                     // Clear retained flag if its download might have been deleted
                     if (cacheItem.retained) {
                        if (!cachedFileExists(audioCacheService, cacheItem.fileName)) {
                           audioCacheService.setRetained(url, false);
                           changed = true;
                        }
                     }

                     // Set retained flag when the downloaded file is still there
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (cachedFileExists(audioCacheService, cacheItem.fileName)) {
                           audioCacheService.setRetained(url, true);
                        }
                        else {
                           audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return changed;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // A cancelled task or an unchanged cache leaves the list alone.
         if (!isCancelled() && changed && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {

      }
   }


   // Watch audio state changes
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Quit if the current playlist isn't playing
         if (!isCurrentPlaylistPlaying()) return;

         if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
            int type = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         }
         else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {

         }
         else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * statusText is updated even when the view is missing, so the text is still saved and restored;
    * the view is found lazily and cached.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * The view is found lazily and cached, and nothing is shown if the layout lacks it.
    */
   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }


   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // currentService is decided against the old playlist before it is replaced, then the
         // loaded list is adopted with repeat off and this screen's shuffle, synced with the
         // service, bound to the adapter and saved again. It goes to the service only when the
         // service had no list or this same one, and the menu is rebuilt so go-to-current reflects
         // it.
         if ("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean currentService = false;
            if (audioService != null) {

               // The service has no playlist yet or already has this one
               if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                  currentService = true;
               }
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Podcast_1626919706_b30ce800f8_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {

               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Synchronize the incoming loaded playlist with the one that is in the
               // currently running audio service.
               setPlaylistOnService(playlist);

               // Set our playlist
               setupList();

               savePlaylist();

               if (currentService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         }

         else if ("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A missing or too old file falls back to expanding from the resource arrays.
            expandPlaylist();
         }

         else if ("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a load, except no save request is sent and the refresh spinner is
            // stopped whether or not a playlist arrived.
            boolean currentService = false;
            if (audioService != null) {

               // The service has no playlist yet or already has this one
               if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                  currentService = true;
               }
            }
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loaded = Podcast_1626919706_b30ce800f8_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {

               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Synchronize the incoming loaded playlist with the one that is in the
               // currently running audio service.
               setPlaylistOnService(playlist);

               // Set our playlist
               setupList();

               if (currentService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
            stopRefreshAnimation();
         }

         else if ("com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status string is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING stops
            // the spinner.
            String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus result = PlaylistStatus.valueOf(status);
               switch (result) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(
         Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration-change restart; onPause clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   private boolean retainingInstance;

   /**
    * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE means a device without
    * one, such as a Wi-Fi-only tablet.
    */
   private boolean hasPhoneRadio() {
      TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(
                  Context.TELEPHONY_SERVICE);
      if (telephonyManager == null)
         return true;

      return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * True only when external storage is mounted read-write.
    */
   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
   }

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service object, read once on connect.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;

         // Synchronize the cache
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast_1626919706_b30ce800f8_cache.dat");

         // The player is marked ready only when it is playing this same playlist.
         if (audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist())) {

            // Lets the player do its own preparation
            audioService.setReadyToPlay(true);
         }
         PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setAudioCache(audioCacheService);
         }

         // A sync runs once the cache is available so rows show current download states.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag and the adapter's cache are cleared here.
         cacheBound = false;
         audioCache = null;

         PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setAudioCache(null);
         }
      }
   };

   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // Get the service
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;

         // If the service already holds a non-empty copy of this playlist, that copy replaces ours
         // so indices and state match what is playing; an empty service receives ours; a different
         // non-empty playlist is left in place. Autoplay from the intent, or of track 0, then runs
         // once and both flags are cleared.
         if (playlist != null && audioService != null) {
            Playlist actual = audioService.getPlaylist();
            if (actual != null && actual.size() != 0) {

               // There is an active playlist: check to see if it's the same one
               if (playlist.isSamePlaylist(actual)) {

                  // Use the service's playlist instead of ours.
                  playlist = actual;

                  audioService.playerType = 2;

                  // Lets the player do its own preparation
                  audioService.setReadyToPlay(true);

                  // Notify the adapter
                  PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(actual);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setReadyToPlay(true);
            }

            startCacheSync();

            // Auto play the requested track
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Rebuilt so go-to-current reflects the newly bound service.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };


   // Blinks the current time view
   private BlinkTimer blinkTimer =
         new BlinkTimer(new Runnable() {
            public void run() {
               if (currentTimeView != null) {
                  currentTimeView.setVisibility(titleVisible ?
                        View.VISIBLE : View.INVISIBLE);
                  titleVisible = !titleVisible;
               }
            }
         });

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Reloads the content ad into the same layout once a delayed load is signalled.
      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   // Update the seekbar every second while playing
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService != null && seekBar != null) {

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
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };


   private int toolbarColor;

   @Override
   protected void onToolbarSwatchReady(int color, int titleColor) {
      // -1 means no colour was found, so the previous toolbar colour is kept.
      if (color != -1) {
         toolbarColor = color;
      }
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The playlist is published through setCurrentPlaylist before startService, so the manager
    * finds it when it handles SAVE for the JSON file.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
            "com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast_1626919706_b30ce800f8_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919706_b30ce800f8_playlist.json");
      Podcast_1626919706_b30ce800f8_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Each call starts a new task and replaces the stored reference, so onStop cancels only the
    * latest one.
    */
   private void startCacheSync() {
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
         cacheSyncTask.execute(new Void[0]);
      }
   }

   /**
    * Passed to AppUtils.getTitle when a share message has nothing else to describe.
    */
   int defaultTrackIndex = -1;

}
