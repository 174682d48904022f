/*
 * Hosts a music player screen: a RecyclerView of tracks taken from this screen's resource arrays,
 * transport buttons and a seek bar driven by a bound AudioService, and a per-track context menu
 * for track info, ringtone, notification and alarm sounds and sharing. The playlist is either
 * built directly in onCreate or loaded, expanded and saved through the Audio483611_PlaylistManager
 * service, whose results arrive as local broadcasts in PlaylistManagerReceiver and are then handed
 * to AudioService. onStart binds the service and registers three local receivers and onStop undoes
 * both, so playback UI changes come from AudioServiceReceiver plus the once-a-second
 * progressUpdater while a track plays. Shuffle and repeat modes are kept in a named
 * SharedPreferences file and override whatever a loaded playlist carries. Setting a sound passes
 * through write-settings and storage-permission steps, carrying the chosen track in
 * pendingRequestCode and pendingRingtoneType across the dialogs and callbacks.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio483611 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener, AdListeners.AdLoadListener, AdListeners.AdStateListener {

   /**
    * Ids for the managed dialogs used with showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO
    * is the progress dialog whose prepare step starts the info lookup; DIALOG_TRACK_INFO shows the
    * fields that lookup filled in.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   // Context menu group ids
   private static final int RINGTONE_ITEM_ID = 1;
   private static final int NOTIFICATION_SOUND_ITEM_ID = 2;
   private static final int ALARM_SOUND_ITEM_ID = 3;
   private static final int SHARE_ITEM_ID = 4;
   private static final int TRACK_INFO_ID = 6;
   private static final int CACHE_ITEM_ID = 11;
   private static final int CACHE_ITEM_CACHE_ITEM_ID = 12;
   private static final int CANCEL_DOWNLOAD_ITEM_ID = 13;
   private static final int AS_PLAYED_ITEM_ID = 14;
   private static final int PLAY_ITEM_ID = 15;
   private static final int SET_PAUSED_WHILE_DOWNLOADING_ITEM_ID = 16;
   private static final int SET_STOPPED_WHILE_DOWNLOADING_ITEM_ID = 17;
   private static final int SET_QUEUED_ITEM_ID = 18;
   private static final int DELETE_ITEM_ID = 19;
   // Permission request codes
   private static final int REQUEST_ID_SET_RINGTONE = 1;
   /**
    * These request codes must stay 1, 2 and 3, because requestSetSound switches on those literal
    * values rather than on the constants, so renumbering here also means changing that switch.
    */
   private static final int REQUEST_ID_SET_NOTIFICATION = 2;
   private static final int REQUEST_ID_SET_ALARM = 3;
   /**
    * Both keys live in the getPrefs file and hold enum constant names; the read methods pass them
    * to valueOf, so a stored value must be an exact ShuffleMode or RepeatMode name.
    */
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

   /**
    * Passed to AppUtils.getName when a share text comes out empty, so the share falls back to the
    * app's name.
    */
   int fallbackName = -1;
   /**
    * Static, so every instance of this screen shares one checker; isParentReachable asks it with
    * the "material" tag.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private static boolean firstRun = true;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Holds the request code of a sound request while its permission dialogs or the settings screen
    * are open; -1 means nothing is pending. Every path that ends the request, granted or not,
    * resets it together with pendingRingtoneType.
    */
   private int pendingRequestCode = -1;
   /**
    * Set from the second argument of requestSetSound and requestWriteSettings, which
    * onContextItemSelected fills with the playlist index of the chosen row; setRingtone later
    * takes it as its index.
    */
   private int pendingRingtoneType = -1;
   /**
    * playlistExpandable decides whether the playlist goes through the PlaylistManager service;
    * needRefresh keeps the refresh menu item; startProgressWhenReady remembers a refresh animation
    * asked for before the menu existed; pendingFirstTrack asks for track 0 once the service and
    * list are ready; retaining is set by onRetainCustomNonConfigurationInstance and cleared in
    * onPause.
    */
   private boolean playlistExpandable, pendingFirstTrack, retaining, needRefresh, startProgressWhenReady;
   /**
    * True while the track info dialog is open; cleared by its OK button or cancel, and saved so a
    * recreated screen knows the dialog was up.
    */
   boolean showingTrackInfo;
   private boolean cacheBound;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private ImageButton playButton, pauseButton;
   /**
    * After onServiceConnected or a PlaylistManager broadcast this can be the very object
    * AudioService holds, so index and state changes made here then also reach the service.
    */
   private Playlist playlist;
   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView;
   private TextView titleView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Set when the binding connects and cleared only in onDestroy; a disconnect clears serviceBound
    * but leaves this reference in place.
    */
   private AudioService audioService;
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheService audioCacheService;
   /**
    * Cancelled and dropped in onStop.
    */
   private CacheSyncTask cacheTask;
   /**
    * Dropped when the cache service disconnects.
    */
   private AdLoader pendingCacheRequest;
   /**
    * The refresh action item, kept so start and stop of the refresh animation can expand or
    * collapse it; null when the menu has not been built or the item was removed.
    */
   private MenuItem refreshItem;
   /**
    * One Toast is reused so a new message replaces the text of the one on screen instead of
    * queueing another.
    */
   private Toast toast = null;
   /**
    * Starting values only; applyToolbarColors in onCreate replaces both. Accent colours active
    * controls and tint colours inactive shuffle and repeat indicators.
    */
   private int accentColor = -536870913, tintColor = -536870913;
   /**
    * bindPending is set before each bindService call so onStart does not bind a second time before
    * onServiceConnected; both flags are reset together only in onStop after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * These flags gate which context menu entries are offered and whether a chosen one acts; all
    * start enabled here.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * When true the share item is forced into the toolbar with its icon, otherwise it is removed
    * from the options menu.
    */
   private boolean shareInMenu = true;
   /**
    * Flipped on each blinker tick, so the current-time view alternates between visible and
    * invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created during construction, so posted runnables run on the thread that built the activity,
    * which is where the dialog and view work in showTrackInfo must happen.
    */
   private final Handler handler = new Handler();
   private String statusText;
   private int toolbarColor;
   /**
    * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
    * means none. Either onServiceConnected or refreshList consumes it once and resets it.
    */
   private int pendingAutoPlay = -1;
   /**
    * Recorded in onCreate from the default display.
    */
   private int displayRotation = -1;
   /**
    * Each tick toggles the current-time view, making the time flash; the view must already have
    * been looked up, since a null view skips the tick.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Copies the service's position into the seek bar and time text, then reposts itself after 1000
    * ms only while the service reports playing, so the chain ends on its own when playback pauses
    * or stops. A position of -1 shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(this, 1000);
            }
         }
      }
   };
   /**
    * On connect the activity takes the service reference, refreshes the controls, and reconciles
    * playlists: when the service holds a non-empty playlist that matches this one, the service's
    * object is adopted so both share one instance; when the service holds none or an empty one,
    * this one is handed over; a different non-empty playlist in the service is left alone. A
    * pending autoplay index or first-track request is then played.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // The binder is cast to ServiceBinder, so the bound service must return that type; the
         // reference it holds can yield null, which every step below allows for.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         refreshPlaybackUi();
         // A paused service leaves the time steady instead of flashing, matching the Paused branch
         // of AudioServiceReceiver.
         if (audioService != null)
            if (isPlaylistActive())
               if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                  if (blinker != null)
                     blinker.stop();
         // Sync the playlist, if there is one
         if (playlist != null)
            if (audioService != null) {
               Playlist pl = audioService.getPlaylist();
               if ((pl != null) && (pl.size() != 0)) {
                  // Compare the playlists to see if they're the same
                  if (playlist.matches(pl)) {
                     // Same playlist: take the one from AudioService and give it to the adapter as well
                     playlist = pl;
                     // The same reset, start index 0 and start-playing off, is applied at every
                     // hand-over of a playlist to the service in this class.
                     audioService.startIndex = 0;
                     audioService.setStartPlaying(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.setPlaylist(pl);
                  }
               } else {
                  // Refresh the service's playlist
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setStartPlaying(false);
               }
               // An explicit autoplay index wins over the first-track request; both flags are
               // cleared so a later reconnect does not start the track again. Neither runs when
               // this activity has no playlist yet.
               if (pendingAutoPlay >= 0) {
                  playTrackAt(pendingAutoPlay);
                  pendingAutoPlay = -1;
                  pendingFirstTrack = false;
               } else if (pendingFirstTrack) {
                  playTrackAt(0);
                  pendingFirstTrack = false;
               }
            }
         // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
         // show the stored modes rather than the service's.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };
   /**
    * Cache actions elsewhere check audioCacheService and fall back to sending intents to
    * AudioCacheService while it is null. Once connected, the service selects its main cache file
    * first and then merges this screen's own cache file into it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;
         audioCacheService.selectFile("audio_cache.dat");
         String mergeFile = "Audio483611_cache.dat";
         audioCacheService.loadAndMerge(mergeFile);
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         // Dropping the pending request on disconnect means nothing waits on a service that is
         // gone.
         cacheBound = false;
         pendingCacheRequest = null;
      }
   };
   /**
    * Inflated anew each time the info dialog is created; onPrepareDialog fills it from the
    * trackInfo fields, which are saved and restored with instance state.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   /**
    * Non-null while a track info lookup is running; onSaveInstanceState stores it under
    * "GettingTrackInfo", and onCreate uses its presence to pass a zero max age when loading the
    * playlist.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task, cancelled by the progress dialog's cancel listener and by onDestroy.
    */
   TrackInfoTask infoTask;
   /**
    * Read by isNewBadHtml: a live item whose URI equals this value skips the stream lookup and
    * shows empty info. It is saved and restored under the "LastBad7Html" key.
    */
   volatile String lastBadHtml;

   /**
    * Builds "audio_event" from the lower-cased word; the analytics calls below call it without
    * using the result.
    */
   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; the cancel
    * listener covers the back key and touches outside the dialog.
    */
   private void showConfirmDialog(String dialogMessage, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Maps a RingtoneManager type to its display name for messages; any other value throws
    * IllegalArgumentException, so callers must pass one of the three types.
    */
   private String getRingtoneTypeName(int type) {
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
         return getString(R.string.ringtone);
      case RingtoneManager.TYPE_ALARM:
         return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
         return getString(R.string.notification_sound);
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /**
    * Asks the PlaylistManager service to load this screen's saved JSON playlist with the given
    * MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    * broadcast to PlaylistManagerReceiver, and NOT_LOADED falls through to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.action.LOAD", null,
            this, Audio483611_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483611_playlist.json");
      loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Builds the share text from an item's tags. For title "Intro", artist "Band" and album "Live"
    * it yields "Intro (Band, Live)"; with only an album it yields "Intro (Live)". A shareable item
    * gets its URI appended after a space, and an item with no title uses its URI alone. The result
    * is always wrapped in the listening_to string.
    */
   private String buildListeningText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if ((title != null) && (title.length() > 0)) {
            String artist = item.artist, album = item.album, year = item.year;
            boolean printArtist = (artist != null) && (artist.length() > 0), printAlbum = (album != null)
                  && (album.length() > 0), printYear = (year != null) && (year.length() > 0);
            text = title;
            if (printArtist || printAlbum || printYear) {
               text += " (";
               if (printArtist) {
                  text += artist;
                  if (printAlbum) {
                     text += ", " + album;
                  }
                  if (printYear) {
                     text += ", " + year;
                  }
               } else if (printAlbum) {
                  text += album;
                  if (printYear) {
                     text += ", " + year;
                  }
               } else if (printYear) {
                  text += year;
               }
               text += ")";
            }
            // Append the URI when the item can be shared
            if (item.isShareable()) {
               if (text.length() > 0)
                  text += " ";
               text += item.uri;
            }
         } else {
            String uri = item.uri;
            if ((uri != null) && (uri.length() > 0))
               text = item.uri;
         }
      }
      text = getString(R.string.listening_to, text);
      return text;
   }

   /**
    * Moves the activity playlist to the index, then looks the item up through the adapter and
    * returns quietly when the adapter has no item there. With a service it hands over the playlist
    * and sends the play action with TRACK_INDEX. Clearing titleView makes the next
    * refreshPlaybackUi look the view up again and set the service's track title.
    */
   private void playTrackAt(int index) {
      if (playlist != null)
         playlist.setCurrentIndex(index);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if (item == null)
         return;
      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setStartPlaying(false);
         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
         startService(playIntent);
         titleView = null;
         // When not bound the play intent is also used to bind, and onServiceConnected refreshes
         // the controls; when bound the controls are refreshed right away.
         if (!serviceBound) {
            bindPending = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * First step of setting a sound once write-settings is allowed. Without storage permission it
    * stores the request, shows a rationale dialog or asks directly, and returns; the grant arrives
    * in onRequestPermissionsResult, which reads pendingRingtoneType as the track index. With
    * permission it sets the sound at once and clears the pending pair.
    */
   private void requestSetSound(final int requestCode, final int type) {
      pendingRequestCode = requestCode;
      pendingRingtoneType = type;
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            String dialogMessage = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     // Reads the field rather than the parameter; they agree unless another
                     // request replaced the pending one while the dialog was open.
                     int requestCode = pendingRequestCode;
                     String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                     String[] permissionsArray = new String[] { permission };
                     ActivityCompat.requestPermissions(Audio483611.this, permissionsArray, requestCode);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingRingtoneType = -1;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            };
            showConfirmDialog(dialogMessage, listener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  requestCode);
         }
         return;
      }
      // The literal cases 1, 2 and 3 match REQUEST_ID_SET_RINGTONE, REQUEST_ID_SET_NOTIFICATION
      // and REQUEST_ID_SET_ALARM.
      switch (requestCode) {
      case 1:
         setRingtone(type, RingtoneManager.TYPE_RINGTONE);
         break;
      case 2:
         setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
         break;
      case 3:
         setRingtone(type, RingtoneManager.TYPE_ALARM);
         break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   /**
    * Adapts a DownloadResult by casting it to TrackInfo2, so a result of any other type throws
    * ClassCastException.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult info) {
      showTrackInfo(item, (TrackInfo2) info);
   }

   // The steps the track-info helpers (Audio483611$TrackInfoLoadedListener...) take around filling the fields.

   /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
   void resetTrackInfo() {
      // The same pair is cleared by showTrackInfo, the progress dialog's cancel listener and the
      // asset-open failure path.
      infoTask = null;
      pendingItem = null;
   }

   /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
   void updateTrackInfoViews() {
      removeDialog(DIALOG_TRACK_INFO);
   }

   /** The info dialog opens at its top. */
   void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
   }

   /**
    * Clears the busy state at once, then posts the dialog work to the handler so it runs on the
    * activity's thread even when called from a task callback. With real info the title gets the
    * description and the status gets online state, listener counts and bitrate; otherwise only the
    * item title is used. Artist, album and year are blanked, so those sections stay hidden.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
      // "I am done being busy"
      infoTask = null;
      pendingItem = null;
      if (handler != null)
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               String status = "";
               // The info is compared by reference against TrackInfo2.empty(), the value the
               // live-stream path passes when it skips the lookup.
               if ((info != null) && (info != TrackInfo2.empty())) {
                  String desc = info.getDescription();
                  String line = System.getProperty("line.separator");
                  // The title and description are joined by two platform line separators: title
                  // "Intro" with description "Live set" gives "Intro", a blank line, then "Live
                  // set".
                  if (desc.length() > 0)
                     desc = item.title + line + line + info.getDescription();
                  else
                     desc = item.title;
                  trackInfoTitle = desc;
                  // The online / offline status line
                  status = getString(info.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline);
                  // Current listeners
                  status += line
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                  // Peak listeners
                  status += line + getString(R.string.metadata_peak_listeners, info.peakListeners);
                  // Max listeners
                  status += line + getString(R.string.metadata_max_listeners, info.maxListeners);
                  status += line + getString(R.string.metadata_bitrate, info.bitrate);
               } else {
                  trackInfoTitle = item.title;
               }
               // An empty status string makes onPrepareDialog hide the status section.
               trackInfoShoutcast = status;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // Each newly shown dialog opens scrolled to its top; onPrepareDialog posts this
               // value to the scroll view.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(item.uri);
            }
         });
   }

   /**
    * SHUFFLE only recolours the button with the accent and keeps its drawable; every other mode
    * restores the shuffle drawable with the tint colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         switch (mode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         }
   }

   /**
    * OFF shows the plain repeat icon in the tint colour, ONE_TRACK the repeat-one icon in the
    * accent, and ALL_TRACKS the plain icon in the accent; the last call on a view decides its
    * colour filter.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null)
         switch (mode) {
         case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            view.setColorFilter(primaryColor);
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
         }
   }

   /**
    * Applies the mode to the service, the activity playlist and the indicator, then commits it
    * synchronously to preferences so getRepeatMode returns it from then on. The options menu
    * passes a null toast, so only the indicator button shows a message.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      updateRepeatIndicator(mode);
      // Persist it in prefs
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
            editor.commit();
         }
      }
      if ((toast != null) && (toast.length() > 0))
         showToast(toast);
   }

   /**
    * Switching to SHUFFLE reshuffles the activity playlist, and the service's playlist is
    * reshuffled only when no activity playlist exists or hasSameTracks reports a difference. The
    * mode is then shown and committed to preferences like the repeat mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      Playlist audioServicePlaylist = (audioService != null) ? (audioService.getPlaylist()) : null;
      if (audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Reshuffle if the lists are different or if there is no playlist in this activity
            boolean shuffle = (playlist != null) ? (!audioServicePlaylist.hasSameTracks(playlist)) : true;
            if (shuffle)
               audioServicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            editor.commit();
         }
      }
      if ((toast != null) && (toast.length() > 0))
         showToast(toast);
   }

   private void updatePlayPauseButtons(boolean busy) {
      // The pause button shows only when the service is busy with this screen's playlist; while it
      // plays a different list, this screen still offers play.
      boolean reallyPlaying = (busy && isPlaylistActive());
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         if (reallyPlaying)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         if (reallyPlaying)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
   }

   /**
    * The view is looked up once and cached; onStop does not clear this cache.
    */
   private void setCurrentTime(String time) {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   /**
    * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
    */
   private boolean isNewBadHtml(String uri) {
      return (uri != null) && !uri.equals(lastBadHtml);
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   /**
    * Used on API 23 and above when this app may not yet write system settings. The positive button
    * opens the system write-settings screen for this package with request code 50, and
    * onActivityResult re-checks the permission and continues into requestSetSound. Declining or
    * cancelling clears the pending pair.
    */
   private void requestWriteSettings(final int requestCode, final int type) {
      pendingRequestCode = requestCode;
      pendingRingtoneType = type;
      String dialogMessage = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @SuppressLint("InlinedApi")
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
               startActivityForResult(writeSettingsIntent, 50);
               // onActivityResult will handle it from here
               break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      };
      showConfirmDialog(dialogMessage, listener, cancelListener);
   }

   // Hands the given playlist to the audio service, keeping the service's current track where possible
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Callers assign the playlist field before calling, so playlist and newPlaylist are the same
      // object here; the carry-over below is skipped only when the service already holds that
      // object. Otherwise a service list that does not match the new one is left in place and
      // nothing is handed over.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.beginSync();
            if (!current.isSameObject(playlist)) {
               if (!current.matches(newPlaylist))
                  return;
               // The service's own index is kept when it points at the item being played.
               // Otherwise the playing item is looked up in the new list by item and then by URI;
               // for example, if it sits at position 5 there, index becomes 5. No playing item
               // gives -1, which isValidIndex rejects.
               int index = current.getCurrentIndex();
               if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(item.uri);
                  } else
                     index = -1;
               }
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state, so row states drawn from it match
            // what is playing.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Null or empty messages are ignored; otherwise the single reused toast shows the new text.
    */
   private void showToast(String toastMessage) {
      if ((toastMessage != null) && (toastMessage.length() > 0)) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
         }
      }
   }

   /**
    * With -1 the accent comes from the primary colour of the toolbar theme, and stays as it was
    * when that theme attribute is missing. The tint is derived from the accent in the toolbar's
    * themed context, or equals the accent without one. The accent goes to the transport buttons,
    * title and times, the tint to the shuffle and repeat indicators.
    */
   private void applyToolbarColors(int rgb) {
      if (rgb == -1) {
         int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (resId != 0) {
            Context themedContext = ThemeUtils.themedContext(this, resId);
            int primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            rgb = primaryColor;
            accentColor = rgb;
         }
      } else
         accentColor = rgb;
      tintColor = accentColor;
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
         Context themedContext = ThemeUtils.themedContext(this, resId);
         tintColor = ThemeUtils.getTintColor(themedContext, accentColor);
      }
      ImageView playImageView = (ImageView) findViewById(R.id.play);
      if (playImageView != null)
         playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
      if (pauseImageView != null)
         pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
         textView.setTextColor(accentColor);
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
         textView.setTextColor(accentColor);
      ImageView imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null)
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null)
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null)
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null)
         textView.setTextColor(accentColor);
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid and
    * the item is not a live stream, and that a ringtone is only set on a device with telephony;
    * each failure shows a long toast. On success SetRingtoneService receives the item, the
    * playlist folder and the type.
    */
   private void setRingtone(int index, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
               if (item.source.isLive()) {
                  String typeName = getRingtoneTypeName(type);
                  String message = getString(R.string.unable_to_set_live_stream, typeName);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                  return;
               }
               // Only the ringtone needs phone service; notification and alarm sounds are allowed
               // on devices without telephony.
               if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String typeName = getRingtoneTypeName(type);
         String message = getString(R.string.unable_to_set_no_external_storage, typeName);
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * statusText is updated even when the view is missing, since it is saved with instance state
    * and compared against the no_track text to decide whether a title may be replaced.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      if (titleView != null)
         titleView.setText(title);
   }

   /**
    * Publishes an empty playlist carrying this screen's key, modes and class name as the manager's
    * current playlist, then asks the manager service to fill it from the four resource arrays and
    * save the result. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    * status reaches PlaylistManagerReceiver. The key must match the one used by the direct build
    * in onCreate.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio483611_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.key = "Audio483611/playlist_85";
      builder.source = Playlist.Source.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.className = getClass().getName();
      Audio483611_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio483611_track_files);
      expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio483611_track_titles);
      expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio483611_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio483611_track_types);
      expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
            "Audio483611_playlist.json");
      expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use, otherwise swaps its playlist, and restores the saved scroll
    * row. A pending autoplay or first-track request is honoured only when the service is
    * preparing, or paused with a different playlist; in every other case the request is dropped,
    * since both flags are cleared either way. Without a service the request is left for
    * onServiceConnected.
    */
   private void refreshList() {
      if (recyclerView == null)
         return;
      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483611));
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      restoreScrollPosition();
      if (playlist != null)
         if (audioService != null)
            if (pendingAutoPlay >= 0) {
               Playlist pl = audioService.getPlaylist();
               boolean samePlaylist = playlist.matches(pl);
               if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                  playTrackAt(pendingAutoPlay);
               }
               pendingAutoPlay = -1;
               pendingFirstTrack = false;
            } else if (pendingFirstTrack) {
               Playlist pl = audioService.getPlaylist();
               boolean samePlaylist = playlist.matches(pl);
               if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
                  playTrackAt(0);
               pendingFirstTrack = false;
            }
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   @SuppressWarnings("deprecation")
   private boolean hasPhoneService() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (manager == null)
         return true;
      return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   @SuppressWarnings("deprecation")
   private boolean canWriteSettings() {
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
   }

   /**
    * The single test for whether the service is working on this screen's playlist; it gates the
    * seek bar, the play and pause state, prev and next, and every AudioServiceReceiver update.
    */
   private boolean isPlaylistActive() {
      return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
   }

   /**
    * With preferences present this never returns null, since a missing key defaults to OFF's name;
    * an unknown stored name makes valueOf throw IllegalArgumentException. The fallback in
    * getRepeatMode is therefore reached only when getPrefs returns null.
    */
   private Playlist.RepeatMode readRepeatPref() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String repeatPref = prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(repeatPref);
      }
      return mode;
   }

   /**
    * Same contract as readRepeatPref, with SEQUENTIAL as the default name.
    */
   private Playlist.ShuffleMode readShufflePref() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String shufflePref = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(shufflePref);
      }
      return mode;
   }

   /**
    * Preference first, then the activity playlist, then the service, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = readShufflePref();
      if (mode == null) {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   /**
    * Preference first, then the activity playlist, then the service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = readRepeatPref();
      if (mode == null) {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   /**
    * Uses the activity's own getPreferences file, separate from the getPrefs file that holds the
    * modes.
    */
   private void restoreScrollPosition() {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }
   }

   private void saveScrollPosition() {
      if (layoutManager != null) {
         // When no row is fully visible the position is NO_POSITION, which is stored as 0 so the
         // restore scrolls to the top.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION)
            index = 0;
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
    * If the menu is not built yet, the flag defers the animation until onCreateOptionsMenu finds
    * the refresh item.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else
         startProgressWhenReady = true;
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);
      startProgressWhenReady = false;
   }

   /**
    * A named file, so the modes are shared by any component that opens the same name, unlike the
    * per-activity scroll file.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Looks up the seek bar on each call, since onStop clears it. With the service on this playlist
    * and a track loaded it sets max, position, both times and the title when none is set, and
    * starts progressUpdater if playing; a -1 position or duration shows 0:00. Otherwise it
    * disables and zeroes the bar, shows no_track, starts the blinker and redraws the rows.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if ((audioService != null) && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // If no track title has been set, set it now
               if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getTrackTitle());
               int position = audioService.getPosition();
               String timeString = "0:00";
               if (position != -1) {
                  seekBar.setProgress(position);
                  timeString = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
               }
               setCurrentTime(timeString);
               int duration = audioService.getDuration();
               timeString = "0:00";
               if (duration != -1)
                  timeString = TimeFormatter.format(duration);
               setTotalTime(timeString);
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            } else
               seekBar.setProgress(0);
            // Installed again on each refresh. Only user drags seek, because progressUpdater and
            // the broadcasts also call setProgress and must not seek playback back to where it
            // already is.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlaylistActive())
                           audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlinker();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Needs currentTimeView to have been found already; making it visible here means the flash
    * starts from a shown state.
    */
   private void startBlinker() {
      if ((blinker != null) && (currentTimeView != null)) {
         blinker.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The manager reads the playlist from its static slot, so it is set before the save intent is
    * sent; the resulting PLAYLIST_SAVED broadcast has an empty branch in PlaylistManagerReceiver.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.action.SAVE", null,
            this, Audio483611_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
            "Audio483611_playlist.json");
      Audio483611_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Play hands the service this playlist and plays its current index, or index 0 with no
    * playlist. Prev and next go to the service when it is on this playlist; otherwise they only
    * move the local list's index and redraw, so the next play starts from there. Shuffle toggles,
    * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View v) {
      if (v == null)
         return;
      int id = v.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            // Analytics
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio483611");
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }
      } else if (id == R.id.prev) {
         if (isPlaylistActive()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(prevIntent);
         } else if (playlist != null) {
            playlist.playPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.next) {
         if (isPlaylistActive()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
         } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else if (id == R.id.indicator_shuffle) {
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
         switch (mode) {
         case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
         }
      }
   }

   @Override
   public final void onItemClick(int index) {
      if (index < 0)
         return;
      playTrackAt(index);
      // Analytics
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.track("Audio", "Play", "Audio483611");
   }

   /**
    * Each entry carries its action in the group id and the row index in the item id;
    * onContextItemSelected reads both back. The ringtone entry is offered only with phone service,
    * and the header falls back to a generic title when the row has no item.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, final int index) {
      if ((playlist != null) && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);
         } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (ringtoneEnabled)
            if (hasPhoneService())
               menu.add(RINGTONE_ITEM_ID, index, 0, R.string.audio_context_menu_ringtone);
         if (notificationEnabled)
            menu.add(NOTIFICATION_SOUND_ITEM_ID, index, 0, R.string.audio_context_menu_notification_sound);
         if (alarmEnabled)
            menu.add(ALARM_SOUND_ITEM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
         if (shareEnabled)
            menu.add(SHARE_ITEM_ID, index, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the row index set in onCreateContextMenu; -1 is passed to the superclass.
      int index = item.getItemId();
      if (index != -1) {
         int groupId = item.getGroupId();
         switch (groupId) {
         case RINGTONE_ITEM_ID:
            // The write-settings check comes first so that on API 23 and above the settings screen
            // is shown before the storage-permission step in requestSetSound.
            if (ringtoneEnabled)
               if (canWriteSettings())
                  requestSetSound(REQUEST_ID_SET_RINGTONE, index);
               else
                  requestWriteSettings(REQUEST_ID_SET_RINGTONE, index);
            break;
         case NOTIFICATION_SOUND_ITEM_ID:
            if (notificationEnabled)
               if (canWriteSettings())
                  requestSetSound(REQUEST_ID_SET_NOTIFICATION, index);
               else
                  requestWriteSettings(REQUEST_ID_SET_NOTIFICATION, index);
            break;
         case ALARM_SOUND_ITEM_ID:
            if (alarmEnabled)
               if (canWriteSettings())
                  requestSetSound(REQUEST_ID_SET_ALARM, index);
               else
                  requestWriteSettings(REQUEST_ID_SET_ALARM, index);
            break;
         case CACHE_ITEM_ID:
            // Builds a play intent for the track, wrapped in a PendingIntent, which the cache
            // service fires once the download completes; a second PendingIntent reloads the saved
            // playlist file. Live or uncacheable items are skipped.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if ((audioItem == null) || !audioItem.isCacheable() || audioItem.source.isLive()) {
                  break;
               }
               // Each download gets a fresh request code, so its PendingIntent is not matched to
               // an earlier one with equal intents, whose extras the platform would otherwise
               // reuse with flags 0.
               final int itemId = IdGenerator.next();
               boolean autoPlay = true;
               Playlist playlist;
               Intent cacheIntent;
               Intent localIntent;
               // Build the intent that plays the track once the download is complete
               playlist = this.playlist;
               String title = audioItem.title;
               cacheIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this,
                     AudioService.class);
               cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
               cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
               if (playlist != null)
                  cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.playlistId);
               cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio483611_PlaylistManager.getActionPrefix());
               if ((title != null) && !title.isEmpty())
                  cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
               localIntent = Audio483611_PlaylistManager.createLoadIntent(this, "Audio483611_playlist.json");
               cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), localIntent, 0));
               PendingIntent pendingIntent = PendingIntent.getService(this, itemId, cacheIntent, 0);
               if (pendingIntent != null) {
                  // A bound cache service is called directly; otherwise the same request goes out
                  // as a DOWNLOAD intent with the autoplay flag and the PendingIntent as extras.
                  if (audioCacheService != null)
                     audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                  else {
                     cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                     cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", autoPlay);
                     cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(cacheIntent);
                  }
                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
                  Analytics.track("Audio", "Play", "Audio483611");
               } else
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
         case CACHE_ITEM_CACHE_ITEM_ID:
            // Downloads without autoplay, directly or by intent as for the entry above.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if ((audioItem == null) || !audioItem.isCacheable() || audioItem.source.isLive())
                  break;
               if (audioCacheService != null)
                  audioCacheService.download(audioItem.uri, false);
               else {
                  Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                  startService(cacheIntent);
               }
            }
            break;
         case CANCEL_DOWNLOAD_ITEM_ID:
            // Cancelling needs a bound cache service; without one nothing happens.
            if ((playlist != null) && (audioCacheService != null)) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
                  audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
         case AS_PLAYED_ITEM_ID:
         case PLAY_ITEM_ID:
            playTrackAt(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.track("Audio", "Play", "Audio483611");
            break;
         case SET_PAUSED_WHILE_DOWNLOADING_ITEM_ID:
            // Pausing or stopping is sent only when the service runs this playlist and the row's
            // track is playable there.
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()))
                  && playlist.isPlayable(index)) {
               audioService.startIndex = 0;
               audioService.setStartPlaying(false);
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
            break;
         case SET_STOPPED_WHILE_DOWNLOADING_ITEM_ID:
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()))
                  && playlist.isPlayable(index)) {
               audioService.startIndex = 0;
               audioService.setStartPlaying(false);
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         case SET_QUEUED_ITEM_ID:
            // A playable track on the service's playlist is rewound to 0 and its cache progress
            // reset; otherwise only the cache progress is reset, and only with a bound cache
            // service. The rows are redrawn only when something changed.
            if ((audioService != null) && (playlist != null)) {
               boolean isPlaylist = (playlist.matches(audioService.getPlaylist()));
               boolean isPlayable = isPlaylist && playlist.isPlayable(index);
               boolean refresh = false;
               if (isPlayable) {
                  audioService.startIndex = 0;
                  audioService.setStartPlaying(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUri(index), 0);
                  }
                  refresh = true;
               } else {
                  if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUri(index), 0);
                     refresh = true;
                  }
               }
               if (refresh) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;
         case DELETE_ITEM_ID:
            // Deletes the track's cached file directly when bound, otherwise by a DELETE intent.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  if (audioCacheService == null) {
                     Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                     startService(cacheIntent);
                  } else
                     audioCacheService.deleteFile(audioItem.uri);
               }
            }
            break;
         case TRACK_INFO_ID:
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  pendingItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         case SHARE_ITEM_ID:
            // Shares the row's listening text, falling back to the app name when it comes out
            // empty.
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String shareText = buildListeningText(audioItem);
                     if (shareText.length() == 0) {
                        String name = "";
                        name += AppUtils.getName(this, fallbackName);
                        shareText = getString(R.string.listening_to, name);
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }
         // Handled groups return true even when a disabled flag made them do nothing.
         return true;
      } else {
         return super.onContextItemSelected(item);
      }
   }

   /************************************************************************************************
    * MivorioActivity Overrides
    ***********************************************************************************************/

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The share item is set to always show with an icon when shareInMenu is on and removed
      // otherwise. The refresh item is kept only when needRefresh is set; a refresh asked for
      // before the menu existed starts its animation now.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareInMenu) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else
         menu.removeItem(R.id.share);
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         // If the refresh was requested before inflation, start the animation now
         if (startProgressWhenReady)
            startRefreshAnimation();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Repeat entries count as handled only with a playlist. Shuffle entries leave handled false, so
    * the superclass also sees them after the mode changes.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      boolean handled = false;
      switch (item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // Remember the scroll position before the list is updated
         saveScrollPosition();
         // Refresh the list
         expandPlaylist();
         // Analytics
         getAnalyticsEvent();
         getActivityTitleForAnalytics();
         Analytics.track("Audio", "Refresh", "Audio483611");
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if (playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if (playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, null);
            handled = true;
         }
         break;
      case R.id.shuffle_mode_on:
         shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         setShuffleMode(shuffleMode, null);
         break;
      case R.id.shuffle_mode_off:
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         setShuffleMode(shuffleMode, null);
         break;
      case R.id.stop:
         if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
         }
         handled = true;
         break;
      case R.id.share:
         // With a track loaded in the service, the text is its title, unless that is the no_track
         // text, plus the item's URI when shareable. Otherwise the playlist's current item is
         // described by buildListeningText, and an empty result falls back to the app name.
         String shareText = "";
         if ((audioService != null) && audioService.hasTrack()) {
            String trackName = audioService.getTrackTitle();
            boolean trackHasName = (trackName != null) && (trackName.length() > 0)
                  && !trackName.equals(getString(R.string.no_track));
            if (trackHasName)
               shareText = getString(R.string.listening_to, trackName);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isShareable()) {
               if (shareText.length() > 0)
                  shareText += " ";
               shareText += audioItem.uri;
            }
         } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem audioItem = playlist.getCurrentItem();
            shareText = buildListeningText(audioItem);
         }
         if (shareText.length() == 0) {
            String name = "";
            name += AppUtils.getName(this, fallbackName);
            shareText = getString(R.string.listening_to, name);
         }
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         startActivity(shareIntent);
         handled = true;
         break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Runs each time the menu opens, so the radio items always reflect the stored shuffle and
    * repeat modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem selected = subMenu.findItem(id);
            if (selected != null)
               selected.setChecked(true);
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (mode) {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            default:
               break;
            }
            MenuItem selected = subMenu.findItem(id);
            if (selected != null)
               selected.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * For the info dialog each section is shown only when its text is non-empty, and the scroll
    * position is posted so it applies after layout. For the progress dialog this is where the
    * lookup starts: live items use a stream task unless their URI matches lastBadHtml, assets are
    * opened here and passed as a descriptor, and other items use a remote task.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dlg) {
      super.onPrepareDialog(id, dlg);
      switch (id) {
      case DIALOG_TRACK_INFO:
         if (showingTrackInfo && (trackInfoView != null)) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null)
               text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                     : getString(R.string.track_has_no_title));
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
               }
            } else {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (text != null)
                  text.setVisibility(View.GONE);
            }
         }
         break;
      case DIALOG_GETTING_TRACK_INFO:
         final AudioItem pending = pendingItem;
         if (pending != null) {
            if (pending.source.isLive()) {
               // Live streams have no ID3 tags
               if (!isNewBadHtml(pending.uri))
                  showTrackInfo(pending, TrackInfo2.empty());
               else {
                  pendingItem = pending;
                  Audio483611$TrackInfoDownloadListener listener = new Audio483611$TrackInfoDownloadListener(this, pending);
                  StreamInfoTask task = new StreamInfoTask(listener);
                  infoTask = task;
                  String filename = pending.uri;
                  task.execute(filename);
               }
            } else {
               String filename;
               pendingItem = pending;
               // For non-live items, the file's tags give the artist, album and year.
               TrackInfoListener listener = new Audio483611$TrackInfoLoadedListener(this, pending);
               // The asset is opened here on the UI thread and only the descriptor goes to the
               // task. A failure to open it shows the item's own title and description.
               if (pending.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  infoTask = task;
                  filename = pending.uri;
                  // The playlist folder, when set, prefixes the asset path: folder "tracks" and
                  // URI "a.mp3" open "tracks/a.mp3".
                  if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder))
                     filename = playlist.folder + "/" + filename;
                  try {
                     AssetFileDescriptor fd = getAssets().openFd(filename);
                     task.execute(fd);
                  } catch (IOException e) {
                     // "I am done being busy"
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                        handler.post(new Audio483611$TrackInfoFallbackRunnable(this, pending));
                  }
               } else {
                  RemoteInfoTask task = new RemoteInfoTask(listener);
                  infoTask = task;
                  filename = pending.uri;
                  task.execute(filename);
               }
            }
         } else {
            // With no item to fetch, the dialog is removed and the failure told. This is posted so
            // it happens after this prepare call has returned.
            if (handler != null)
               handler.post(new Audio483611$TrackInfoErrorRunnable(this));
         }
         break;
      }
   }

   /**
    * The info dialog's view is inflated with each creation and kept in trackInfoView for
    * onPrepareDialog; updateTrackInfoViews removes the dialog so the next show builds a fresh one.
    * Cancelling the progress dialog cancels the lookup with interruption, clears the pending item
    * and removes the dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case DIALOG_TRACK_INFO:
         LayoutInflater factory = LayoutInflater.from(this);
         trackInfoView = factory.inflate(R.layout.audio_track_info, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder = builder.setTitle(R.string.audio_context_menu_track_info);
         builder.setView(trackInfoView);
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               showingTrackInfo = false;
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               showingTrackInfo = false;
            }
         });
         dialog = builder.create();
         break;
      case DIALOG_GETTING_TRACK_INFO:
         ProgressDialog pd = new ProgressDialog(this);
         dialog = pd;
         pd.setMessage(getString(R.string.getting_track_info));
         pd.setIndeterminate(true);
         pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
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

   /**
    * The scroll row is saved on every pause so refreshList and a later start can restore it.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveScrollPosition();
      retaining = false;
   }

   /**
    * Cancels a running info lookup and stops the blinker; the service binding itself is released
    * in onStop.
    */
   @Override
   public void onDestroy() {
      // Cancel AsyncTasks
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      if (blinker != null)
         blinker.stop();
      audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds with a START intent unless already bound or a bind is pending, and registers the state,
    * ringtone and playlist receivers with the local broadcast manager created in onCreate. The
    * null checks keep a receiver from being registered twice. The closing refresh shows the
    * disabled state while audioService is still null.
    */
   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // Bind to AudioService
      if (!serviceBound && !bindPending) {
         bindPending = true;
         Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
               AudioService.class);
         playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
         bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // Create the state receiver
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      // Create the ringtone receiver
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      // Create the PlaylistManager receiver
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
      refreshPlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
    * unbinds, and unregisters all three receivers so no broadcast reaches a stopped screen.
    * Clearing the view caches makes the next refresh look them up again.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (playlistExpandable && !Audio483611_PlaylistManager.isSaving(this))
         savePlaylist();
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindPending = false;
      }
      // Unregister the state receiver
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      // Unregister the ringtone receiver
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      // Unregister the PlaylistManager receiver
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      titleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * Inflates the controls, wires the buttons and list, then restores saved state before choosing
    * the playlist: while the manager is not loading, an expandable playlist is loaded and anything
    * else is built at once from the resource arrays. While the manager is loading, the coming
    * broadcast supplies it. Volume keys, ads, rotation and colours follow.
    */
   @SuppressLint("NewApi")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio483611_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.next);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null)
         button.setOnClickListener(this);
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null)
         button.setOnClickListener(this);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Row changes do not alter the RecyclerView's own size, so adapter updates do not resize it.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean getInfo;
      if (savedInstanceState != null) {
         // These keys must match the ones written in onSaveInstanceState.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            getInfo = true;
         else
            getInfo = false;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else
         getInfo = false;
      Intent intent = getIntent();
      // Read only on a fresh start, so recreating the screen does not autoplay the track again.
      if (intent != null && savedInstanceState == null) {
         pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      pendingFirstTrack = false;
      if (!Audio483611_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.canExpand(this, R.array.Audio483611_track_types,
               R.array.Audio483611_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is passed instead while track info is shown
            // or being fetched.
            long maxAgeMillis = 24L * 60L * 60L * 1000L; // One day
            if (showingTrackInfo || getInfo)
               maxAgeMillis = 0;
            loadPlaylist(maxAgeMillis);
         } else {
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.key = "Audio483611/playlist_85";
            builder = builder.withTracks(this, R.array.Audio483611_track_files, R.array.Audio483611_track_titles,
                  R.array.Audio483611_track_descriptions, R.array.Audio483611_track_types);
            builder.source = Playlist.Source.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            playlist = builder.build();
            refreshList();
         }
      } else {
         // After recreation the restored flags are kept; only a fresh start recomputes them.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.canExpand(this, R.array.Audio483611_track_types,
                  R.array.Audio483611_track_files);
            needRefresh = playlistExpandable;
         }
         // If the playlist is being expanded, show the refresh animation
         if (Audio483611_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();
      // -1 makes applyToolbarColors take the toolbar theme's primary colour until a swatch arrives
      // in onToolbarSwatchReady.
      applyToolbarColors(-1);
   }

   /**
    * For expandable playlists the manager's stored status decides: EXPANDED expands again, SAVED
    * loads with a one-day age, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio483611_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED) {
            long maxAgeMillis = 24L * 60L * 60L * 1000L; // One day
            loadPlaylist(maxAgeMillis);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is written only when a lookup is running, so onCreate restores null
      // otherwise.
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live dialog only while it is shown; otherwise no
      // offset is saved and onCreate restores 0.
      if (showingTrackInfo && (trackInfoView != null)) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * pendingRingtoneType carries the row index chosen in the context menu. A denial or an empty
    * result, as on cancellation, leaves the sound unchanged, and the pending pair is cleared for
    * every request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // If request is cancelled, the result arrays are empty.
      switch (requestCode) {
      case REQUEST_ID_SET_RINGTONE: {
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
         }
      }
         break;
      case REQUEST_ID_SET_NOTIFICATION: {
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
         }
      }
         break;
      case REQUEST_ID_SET_ALARM: {
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
         }
      }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the code requestWriteSettings uses. The permission is re-read with canWriteSettings
      // instead of relying on resultCode, and a grant continues into requestSetSound for the
      // storage step.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
               requestSetSound(pendingRequestCode, pendingRingtoneType);
            }
         } else {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Retries the ad load in the same container onCreate used.
      AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio483611_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * -1 means no swatch, so the controls bar keeps its background; the text colour becomes the
    * accent through applyToolbarColors.
    */
   @Override
   protected void onToolbarSwatchReady(int rgb, int textColor) {
      if (rgb != -1) {
         toolbarColor = rgb;
         LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
         if (musicBar != null)
            musicBar.setBackgroundColor(toolbarColor);
      }
      applyToolbarColors(textColor);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /************************************************************************************************
    * Audio Service Broadcast Receiver
    ***********************************************************************************************/

   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Ignores every broadcast unless the service is on this screen's playlist. STATE_CHANGED
       * updates the controls per state and redraws the rows; POSITION_CHANGED moves the seek bar
       * only once it has been looked up; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlaylistActive())
            return;
         String state;
         int index;
         if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
            state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
            index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name, so the service must send an
            // exact PlaybackState name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
            case Stopped:
               if (seekBar == null)
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTime("0:00");
               updatePlayPauseButtons(false);
               startBlinker();
               // Stopping clears a real title but leaves the no_track text in place.
               if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                  setTrackTitle("");
               break;
            case Playing:
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               startBlinker();
               break;
            case Paused:
               updatePlayPauseButtons(false);
               if (blinker != null)
                  blinker.stop();
               break;
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getTrackTitle());
               updatePlayPauseButtons(true);
               startBlinker();
               // Reset the seek bar to zero
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTime("0:00");
               break;
            default:
               break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
               seekBar.setProgress(index);
               setCurrentTime(TimeFormatter.format(index));
            }
         } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track; when the service is stopped and a real title is shown,
            // the title is cleared instead.
            if ((text == null) || (text.length() == 0))
               text = getString(R.string.no_track);
            else if ((audioService != null)
                  && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
               text = "";
            setTrackTitle(text);
         } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
            if (message != null)
               setTrackTitle(message);
         }
      }
   }

   /************************************************************************************************
    * Set Ringtone Broadcast Receiver
    ***********************************************************************************************/

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean success = false;
         if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
            success = true;
         else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
            success = false;
      }
   }

   /************************************************************************************************
    * Playlist Manager Broadcast Receiver
    ***********************************************************************************************/

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist, with the stored
       * modes replacing its own, sync it to the service and redraw; LOADED also saves it back and
       * refreshes the controls, and EXPANDED ends the refresh animation. PLAYLIST_NOT_LOADED falls
       * through to expanding, and of the error statuses only ERROR_EXPANDING stops the animation.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, because it compares the service's
            // list with the old one; it is also true when the service has no playlist.
            boolean wasPlaying = (audioService != null)
                  && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio483611_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               // When the service had no list or this screen's old one, it is handed the new list
               // even if syncServicePlaylist kept the service's own.
               if (wasPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlaybackUi();
               if ((audioService != null) && isPlaylistActive())
                  if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null)
                        blinker.stop();
                  }
            }
         } else if ("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)) {
         } else if ("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
            // Same check as for LOADED, again taken before the field changes.
            boolean wasPlaying = (audioService != null)
                  && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio483611_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (wasPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAnimation();
         } else if ("com.mivorio.dev805483.app912635.Audio483611.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws on an unknown status name.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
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

   /************************************************************************************************
    * Audio Cache Service Broadcast Receiver
    ***********************************************************************************************/

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /***********************************************************************************************
    * Cache Sync Task
    **********************************************************************************************/

   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before the task runs, because doInBackground dereferences it at once.
       */
      Audio483611 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] processArr) {
         boolean refreshList = false;
         if ((activity.playlist == null) || (activity.audioCacheService == null)) {
            if (activity.playlist != null) {
               AudioCacheService cacheService = activity.audioCacheService;
            }
            return refreshList;
         }
         boolean isWifiConnected = NetworkState.isWifiConnected();
         boolean isMobileConnected = NetworkState.isMobileConnected();
         if (activity.audioService != null) {
            Playlist pl = activity.audioService.getPlaylist();
            boolean samePlaylist = activity.playlist.matches(pl);
            // When the service plays another list, the current-item test is made against
            // AudioItem.empty().
            AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int size = activity.playlist.size();
            for (int i = 0; i < size; i++) {
               if (isCancelled())
                  return refreshList;
               AudioItem audioItem = activity.playlist.getItem(i);
               if (audioItem != null) {
                  String uri = audioItem.uri;
                  boolean currentItem = audioItem.isSameTrack(playingItem);
                  if (activity.audioCacheService.isInCache(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     if (cacheItem.retained) {
                        boolean ok = isWifiConnected;
                        if (ok) {
                           String url = cacheItem.fileName;
                           if ((activity.audioCacheService == null) || (url == null) || (url.length() <= 0))
                              ok = false;
                           else {
                              String filePath = activity.audioCacheService.getFilePath(url);
                              File file = new File(filePath);
                              boolean exists = file.exists();
                              ok = exists;
                           }
                        }
                        if (!ok) {
                           activity.audioCacheService.setRetained(uri, false);
                           refreshList = true;
                        }
                     } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                        boolean ok = isWifiConnected;
                        if (ok) {
                           String url = cacheItem.fileName;
                           if ((activity.audioCacheService == null) || (url == null) || (url.length() <= 0))
                              ok = false;
                           else {
                              String filePath = activity.audioCacheService.getFilePath(url);
                              File file = new File(filePath);
                              boolean exists = file.exists();
                              ok = exists;
                           }
                        }
                        if (ok) {
                           activity.audioCacheService.setRetained(uri, true);
                        } else {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        refreshList = true;
                     }
                     CacheItem.CacheState status = cacheItem.status;
                     // On a mobile connection a queued track starts downloading when it is
                     // cacheable and not live; otherwise a track marked PLAYING or STREAMING that
                     // is not the service's current track is set to STOPPED.
                     if (isMobileConnected && (status == CacheItem.CacheState.QUEUED)) {
                        boolean ok = audioItem.isCacheable() && !audioItem.source.isLive();
                        if (ok)
                           activity.audioCacheService.download(audioItem.uri, false);
                     } else {
                        // If the track is playing and the playlist or url is different then set to stopped
                        if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                           boolean ok = samePlaylist && currentItem;
                           if (!ok) {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              refreshList = true;
                           }
                        }
                     }
                  }
                  // The current track's status follows the service: STREAMING or PLAYING while
                  // playing, PAUSED while paused, and no change otherwise.
                  if (samePlaylist && currentItem) {
                     CacheItem.CacheState status = CacheItem.CacheState.NONE;
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming())
                           status = CacheItem.CacheState.STREAMING;
                        else
                           status = CacheItem.CacheState.PLAYING;
                     } else if (activity.audioService.isPaused()) {
                        status = CacheItem.CacheState.PAUSED;
                     }
                     if (status != CacheItem.CacheState.NONE) {
                        activity.audioCacheService.setStatus(uri, status);
                        refreshList = true;
                     }
                  }
               }
            }
         } else {
            // Without a service only the retained and downloaded checks run, since there is no
            // playback state to mirror.
            int size = activity.playlist.size();
            for (int i = 0; i < size; i++) {
               if (isCancelled())
                  return refreshList;
               AudioItem audioItem = activity.playlist.getItem(i);
               if (audioItem != null) {
                  String uri = audioItem.uri;
                  if (activity.audioCacheService.isInCache(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     if (cacheItem.retained) {
                        boolean ok = isWifiConnected;
                        if (ok) {
                           String url = cacheItem.fileName;
                           if ((activity.audioCacheService == null) || (url == null) || (url.length() <= 0))
                              ok = false;
                           else {
                              String filePath = activity.audioCacheService.getFilePath(url);
                              File file = new File(filePath);
                              boolean exists = file.exists();
                              ok = exists;
                           }
                        }
                        if (!ok) {
                           activity.audioCacheService.setRetained(uri, false);
                           refreshList = true;
                        }
                     } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                        boolean ok = isWifiConnected;
                        if (ok) {
                           String url = cacheItem.fileName;
                           if ((activity.audioCacheService == null) || (url == null) || (url.length() <= 0))
                              ok = false;
                           else {
                              String filePath = activity.audioCacheService.getFilePath(url);
                              File file = new File(filePath);
                              boolean exists = file.exists();
                              ok = exists;
                           }
                        }
                        if (ok) {
                           activity.audioCacheService.setRetained(uri, true);
                        } else {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        refreshList = true;
                     }
                  }
               }
            }
         }
         return refreshList;
      }

      @Override
      protected final void onPostExecute(Object obj) {
         // Unboxes the Boolean from doInBackground; a cancelled task redraws nothing.
         Boolean refreshList = (Boolean) obj;
         if (isCancelled())
            return;
         if (refreshList && (activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }
}
