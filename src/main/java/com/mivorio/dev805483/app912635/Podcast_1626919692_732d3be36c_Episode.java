/*
 * Shows one podcast episode from a loaded playlist and controls its playback and offline copy
 * through two bound services: AudioService plays audio, and AudioCacheService downloads, deletes
 * and keeps a status and saved position for each URI. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves the cache and undoes each of those steps. The
 * connection callbacks reconcile the shown playlist with whatever the audio service already holds.
 * Incoming broadcasts are mostly matched against the shown episode's URI or index, and then update
 * the seek bar, play/pause buttons, status line, download bar and menu items. User actions from
 * the buttons, the context menu and the options menu become direct service calls, or intents when
 * a service is not bound.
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

public class Podcast_1626919692_732d3be36c_Episode extends MivorioActivity {
   /**
    * Shared by every instance. When false, the context menu offers neither download entry and
    * onPrepareOptionsMenu hides the download, cancel and delete options.
    */
   private static boolean downloadEnabled = true;
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Stays -1 until onCreate looks it up. It is then passed to AppUtils.getSourceName to build the
    * category of the Show Track analytics event.
    */
   int sourceId = -1;
   private View buttonsView;
   /**
    * Index in playlist of the episode on screen, or -1 while none is shown. showTrack sets it,
    * onSaveInstanceState stores it under "Track", and it is compared with the audio service's
    * trackIndex to decide whether the shown episode is the one being played.
    */
   private int trackIndex = -1;
   /**
    * Comes from the playlist manager or, after the audio service connects, is swapped for the
    * service's own instance when isSamePlaylist matches. Current index and state are then read
    * from the object the service holds.
    */
   private Playlist playlist;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private MenuItem gotoCurrentTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private AudioService audioService;
   /**
    * serviceBound turns true only inside onServiceConnected. serviceBindPending marks a bind that
    * was requested but has not connected yet, so onStart does not request a second one. onStop
    * clears both when the service was bound.
    */
   private boolean serviceBound;
   private boolean serviceBindPending;
   private TextView timeTotalText;
   private boolean showShareItem = true;
   private AudioCacheService audioCacheService;
   /**
    * The same pair of flags for the cache service. cacheBound is set on connection even when the
    * binder's reference is already null.
    */
   private boolean cacheBound;
   private boolean cacheBindPending;
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver audioCacheReceiver;
   /**
    * Starts as STREAM and is replaced in every onStart by the stored preference. The play button
    * and the plain Play context entry use it, while the Stream entry always passes STREAM.
    */
   private PlayerType playMode;
   /**
    * Created in the constructor, so its runnables run on the thread that built the activity. Used
    * for the delayed status restore after a delete.
    */
   private final Handler handler;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Colour for the play/pause icons and the time, status, track and date labels. It holds the
    * constructor's value until applyTint replaces it.
    */
   private int tintColor;
   /**
    * Last primary colour received in onToolbarSwatchReady, painted behind the controls and the
    * episode header.
    */
   private int toolbarColor;
   /**
    * One listener of each kind is reused for the whole lifetime. updatePlayPauseButtons swaps
    * which one the buttons container gets.
    */
   private Podcast_1626919692_732d3be36c_Episode.PlayClickListener playClickListener;
   private Podcast_1626919692_732d3be36c_Episode.PauseClickListener pauseClickListener;
   private SeekBar seekBar;
   private TextView statusText;
   private TextView timeCurrentText;
   private ProgressBar downloadProgress;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   private BlinkTimer blinkTimer;
   /**
    * Phase of the blink. Each tick applies it to the time label and then flips it.
    */
   private boolean timeVisible;
   private Runnable progressUpdater;

   /**
    * Builds the click listeners, both service connections, the blink timer and the progress
    * updater once per instance, before onCreate runs. Handler() ties the handler to the looper of
    * the constructing thread.
    */
   public Podcast_1626919692_732d3be36c_Episode() {
      this.playMode = PlayerType.STREAM;
      this.handler = new Handler();
      this.tintColor = -536870913;
      this.playClickListener = new Podcast_1626919692_732d3be36c_Episode.PlayClickListener();
      this.pauseClickListener = new Podcast_1626919692_732d3be36c_Episode.PauseClickListener();
      this.audioServiceConnection = new ServiceConnection() {
         // Takes the service from the binder's reference, which may already be null. Then it
         // either reconciles this screen's playlist with the service's, or adopts the service's
         // list when this screen has none yet.
         @Override
         public final void onServiceConnected(ComponentName varName, IBinder binder) {
            Podcast_1626919692_732d3be36c_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (Podcast_1626919692_732d3be36c_Episode.this.audioService != null) {
               Podcast_1626919692_732d3be36c_Episode.this.serviceBound = true;
               // The bar is synced with the service's current media before the playlists are
               // compared.
               Podcast_1626919692_732d3be36c_Episode.this.updateSeekBar();
               if (Podcast_1626919692_732d3be36c_Episode.this.playlist != null) {
                  Playlist playlist = Podcast_1626919692_732d3be36c_Episode.this.audioService.getPlaylist();
                  if (playlist != null && playlist.size() != 0) {
                     // When the service holds the same list, its instance replaces ours. When it
                     // holds a different one, ours is handed over only if that list is not
                     // preparing, playing or paused, so a list in one of those states keeps the
                     // service. The player type is set to the same value every PLAY intent here
                     // sends.
                     if (Podcast_1626919692_732d3be36c_Episode.this.playlist.isSamePlaylist(playlist)) {
                        Podcast_1626919692_732d3be36c_Episode.this.playlist = playlist;
                     } else if (playlist.state != AudioService.PlaybackState.Preparing
                        && playlist.state != AudioService.PlaybackState.Playing
                        && playlist.state != AudioService.PlaybackState.Paused) {
                        Podcast_1626919692_732d3be36c_Episode.this.audioService.setPlaylist(Podcast_1626919692_732d3be36c_Episode.this.playlist);
                        Podcast_1626919692_732d3be36c_Episode.this.audioService.playerType = 2;
                     }
                  } else {
                     // A missing or empty playlist on the service side is simply replaced by this
                     // screen's list.
                     Podcast_1626919692_732d3be36c_Episode.this.audioService.setPlaylist(Podcast_1626919692_732d3be36c_Episode.this.playlist);
                     Podcast_1626919692_732d3be36c_Episode.this.audioService.playerType = 2;
                  }

                  // The options menu is rebuilt because the go-to-current-track item depends on a
                  // known service.
                  Podcast_1626919692_732d3be36c_Episode.this.supportInvalidateOptionsMenu();
                  // If the service sits paused on the shown episode (same index and same item),
                  // the time label starts blinking at once instead of waiting for the next state
                  // broadcast.
                  if (Podcast_1626919692_732d3be36c_Episode.this.audioService != null
                     && Podcast_1626919692_732d3be36c_Episode.this.playlist.getCurrentIndex() == Podcast_1626919692_732d3be36c_Episode.this.trackIndex
                     && Podcast_1626919692_732d3be36c_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                     AudioItem curItem = Podcast_1626919692_732d3be36c_Episode.this.playlist.getCurrentItem();
                     if (curItem != null && curItem.isSameAs(Podcast_1626919692_732d3be36c_Episode.this.audioService.getCurrentItem())) {
                        Podcast_1626919692_732d3be36c_Episode.this.startBlinking();
                     }
                  }
               } else {
                  // With no playlist of its own, the screen adopts the service's list only when
                  // that list is non-empty, the service's active player type matches, and the
                  // list's activityClassName equals this class name or the name contains
                  // activityClassHint. The list's current episode is then shown.
                  Playlist playlist = Podcast_1626919692_732d3be36c_Episode.this.audioService.getPlaylist();
                  if (playlist != null
                     && playlist.size() > 0
                     && Podcast_1626919692_732d3be36c_Episode.this.audioService.getActivePlayerType() == 2) {
                     String clsName = Podcast_1626919692_732d3be36c_Episode.this.getClass().getName();
                     if (clsName.equals(playlist.activityClassName) || clsName.contains(playlist.activityClassHint)) {
                        Podcast_1626919692_732d3be36c_Episode.this.playlist = playlist;
                        Podcast_1626919692_732d3be36c_Episode.this.showTrack(Podcast_1626919692_732d3be36c_Episode.this.playlist.getCurrentIndex());
                     }
                  }
               }
            }
         }

         // Android calls this when the service connection is lost, not after unbindService.
         // Clearing the reference makes the download and delete actions fall back to intents.
         @Override
         public final void onServiceDisconnected(ComponentName varName) {
            Podcast_1626919692_732d3be36c_Episode.this.serviceBound = false;
            Podcast_1626919692_732d3be36c_Episode.this.audioService = null;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         // Calls selectFile and loadAndMerge with the two cache file names, the same pair that
         // onStart reloads when already bound and that the LOADED broadcast checks for. Then it
         // refreshes the status, saved position and menu items of the shown episode.
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast_1626919692_732d3be36c_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Podcast_1626919692_732d3be36c_Episode.this.cacheBound = true;
            if (Podcast_1626919692_732d3be36c_Episode.this.audioCacheService != null) {
               Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.selectFile("audio_cache.dat");
               Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.loadAndMerge("Podcast_1626919692_732d3be36c_cache.dat");
               if (Podcast_1626919692_732d3be36c_Episode.this.playlist != null) {
                  AudioItem item = Podcast_1626919692_732d3be36c_Episode.this.playlist.getItem(Podcast_1626919692_732d3be36c_Episode.this.trackIndex);
                  if (item != null) {
                     Podcast_1626919692_732d3be36c_Episode.this.refreshCacheStatus(item.uri);
                     // The active episode's position comes from the audio service through
                     // updateSeekBar and the updater. The stored position is therefore put on the
                     // bar only for an episode that is not active.
                     boolean isActiveTrack = Podcast_1626919692_732d3be36c_Episode.this.audioService != null
                        && Podcast_1626919692_732d3be36c_Episode.this.playlist.isSamePlaylist(Podcast_1626919692_732d3be36c_Episode.this.audioService.getPlaylist())
                        && Podcast_1626919692_732d3be36c_Episode.this.audioService.trackIndex == Podcast_1626919692_732d3be36c_Episode.this.trackIndex;
                     if (!isActiveTrack) {
                        Podcast_1626919692_732d3be36c_Episode.this.restoreDownloadProgress(item.uri);
                     }
                  }

                  Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
               }
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Podcast_1626919692_732d3be36c_Episode.this.cacheBound = false;
            Podcast_1626919692_732d3be36c_Episode.this.audioCacheService = null;
         }
      };
      // Toggles the current time label so that it blinks while playback is paused.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Does nothing until setCurrentTime has looked the label up and kept it.
            if (Podcast_1626919692_732d3be36c_Episode.this.timeCurrentText != null) {
               if (Podcast_1626919692_732d3be36c_Episode.this.timeVisible) {
                  // INVISIBLE keeps the label's space,
                  // so the layout does not shift while it blinks.
                  Podcast_1626919692_732d3be36c_Episode.this.timeCurrentText.setVisibility(View.VISIBLE);
               } else {
                  Podcast_1626919692_732d3be36c_Episode.this.timeCurrentText.setVisibility(View.INVISIBLE);
               }

               Podcast_1626919692_732d3be36c_Episode.this.timeVisible = !Podcast_1626919692_732d3be36c_Episode.this.timeVisible;
            }
         }
      });
      // Reposts itself on the seek bar every 1000 ms only while the service is playing, so a pause
      // or stop ends the loop after one last refresh. The bar and label move only when the service
      // is on the shown episode of this same list.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Podcast_1626919692_732d3be36c_Episode.this.seekBar != null
               && Podcast_1626919692_732d3be36c_Episode.this.audioService != null
               && (Podcast_1626919692_732d3be36c_Episode.this.audioService.isPlaying() || Podcast_1626919692_732d3be36c_Episode.this.audioService.isPaused())) {
               boolean isActiveTrack = Podcast_1626919692_732d3be36c_Episode.this.playlist != null && Podcast_1626919692_732d3be36c_Episode.this.playlist.isSamePlaylist(
                     Podcast_1626919692_732d3be36c_Episode.this.audioService.getPlaylist()
                  )
                  && Podcast_1626919692_732d3be36c_Episode.this.audioService.trackIndex == Podcast_1626919692_732d3be36c_Episode.this.trackIndex;
               if (isActiveTrack) {
                  int position = Podcast_1626919692_732d3be36c_Episode.this.audioService.getPosition();
                  // A position of 0 or below shows 0:00 and an empty bar rather than being
                  // formatted.
                  if (position > 0) {
                     Podcast_1626919692_732d3be36c_Episode.this.seekBar.setProgress(position);
                     Podcast_1626919692_732d3be36c_Episode.this.setCurrentTime(TimeFormatter.formatPosition(position));
                  } else {
                     Podcast_1626919692_732d3be36c_Episode.this.seekBar.setProgress(0);
                     Podcast_1626919692_732d3be36c_Episode.this.setCurrentTime("0:00");
                  }
               }

               if (Podcast_1626919692_732d3be36c_Episode.this.audioService.isPlaying()) {
                  Podcast_1626919692_732d3be36c_Episode.this.seekBar.postDelayed(Podcast_1626919692_732d3be36c_Episode.this.progressUpdater, 1000L);
               }
            }
         }
      };
   }

   /**
    * Looks the bar up once and keeps it. onStop drops the kept view, so the next call looks it up
    * again.
    */
   private SeekBar getSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return this.seekBar;
   }

   /**
    * Any cache status other than NONE wins over the given default. For example, a Playing episode
    * whose status is DOWNLOADING shows DOWNLOADING. A NONE status, which is also used when the
    * cache service is not bound, shows the default.
    */
   private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
      CacheItem.CacheState status = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
      return status != CacheItem.CacheState.NONE ? status : defaultState;
   }

   /**
    * An argument of -1 means the colour is read from the style named by the toolbar_theme
    * attribute; if that attribute resolves to 0, tintColor keeps its previous value. Any other
    * argument is used as is. The colour then goes to both icons with SRC_IN, which keeps each
    * icon's shape and replaces its colours, and to five labels. Views missing from the layout are
    * skipped.
    */
   private void applyTint(int tintColor) {
      if (tintColor == -1) {
         tintColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (tintColor != 0) {
            this.tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeStyle(this, tintColor));
         }
      } else {
         this.tintColor = tintColor;
      }

      ImageView play = (ImageView)this.findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pause = (ImageView)this.findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.status_text);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.track_text);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }

      textView = (TextView)this.findViewById(R.id.date_text);
      if (textView != null) {
         textView.setTextColor(this.tintColor);
      }
   }

   /**
    * startService runs first so the service keeps running after this screen unbinds. When already
    * bound, only the seek bar is refreshed; otherwise a bind is requested and marked pending until
    * onServiceConnected.
    */
   private void startAndBindService(Intent serviceIntent) {
      this.startService(serviceIntent);
      if (!this.serviceBound) {
         this.serviceBindPending = true;
         this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
      } else {
         this.updateSeekBar();
      }
   }

   /**
    * Skips an id that is already present, so adding the same entry from two branches leaves a
    * single item.
    */
   private static void addMenuItem(ContextMenu menu, int id, int titleId) {
      if (menu.findItem(id) == null) {
         menu.add(0, id, 0, titleId);
      }
   }

   /**
    * STOPPED and READY clear the status line; every other state shows its own label. The label
    * view is looked up on first use and kept until onStop.
    */
   private void setCacheStatus(CacheItem.CacheState status) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
            this.statusText.setText(status.getLabel(this));
         } else {
            this.statusText.setText("");
         }
      }
   }

   /**
    * Shows exactly one of the two buttons and points the whole buttons area at the matching
    * action. While playing, a tap anywhere in it pauses; otherwise it plays.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
      }

      if (this.playButton != null) {
         this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, including NONE.
    * False while the cache service is unbound, so no download is offered before it connects.
    */
   private boolean isDownloadable(String uri) {
      if (this.audioCacheService == null) {
         return false;
      } else {
         CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
         return state != CacheItem.CacheState.QUEUED
            && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED
            && state != CacheItem.CacheState.PLAYING;
      }
   }

   /**
    * Does nothing when no item exists at the index. trackIndex is set before anything else because
    * getCurrentUri, isActiveTrack and the menu updates all read it. The method fills title,
    * position, date and description, then refreshes cache status, download progress, total time,
    * menus and play state, and logs a Show Track event.
    */
   private void showTrack(int index) {
      if (this.playlist != null) {
         AudioItem item = this.playlist.getItem(index);
         if (item != null) {
            this.trackIndex = index;
            String trackTitle = item.title;
            String description = item.description;
            String pubDate = "";
            // A parsed date is shown relative to now with a minimum resolution of one minute. A
            // date that cannot be parsed is shown as the raw string, and an absent one hides the
            // date label.
            if (item.dateString != null && item.dateString.length() > 0) {
               Date date = DateParser.parse(item.dateString);
               Date now = new Date();
               if (date != null) {
                  pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
               } else {
                  pubDate = item.dateString;
               }
            }

            TextView textView = (TextView)this.findViewById(R.id.title_text);
            if (textView != null) {
               textView.setText(trackTitle);
            }

            textView = (TextView)this.findViewById(R.id.track_text);
            String countStr;
            // The position text is one-based: trackIndex 0 in a 12-item list passes 1 and 12 to
            // x_of_y.
            if (this.trackIndex != -1 && this.playlist != null) {
               countStr = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
               if (textView != null) {
                  textView.setText(countStr);
                  textView.setVisibility(View.VISIBLE);
               }
            } else if (textView != null) {
               textView.setVisibility(View.GONE);
            }

            textView = (TextView)this.findViewById(R.id.date_text);
            if (pubDate != null && pubDate.length() > 0) {
               if (textView != null) {
                  textView.setText(pubDate);
                  textView.setVisibility(View.VISIBLE);
               }
            } else if (textView != null) {
               textView.setVisibility(View.GONE);
            }

            textView = (TextView)this.findViewById(R.id.description_text);
            if (textView != null) {
               // A missing description falls back to the no_description string.
               if (description == null) {
                  description = this.getString(R.string.no_description);
               }

               textView.setText(description);
            }

            TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
            View divArtist = this.findViewById(R.id.artist_line);
            TextView artist = (TextView)this.findViewById(R.id.artist_text);
            String artistText = "";
            if (artistText.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (divArtist != null) {
                  divArtist.setVisibility(View.VISIBLE);
               }

               if (artist != null) {
                  artist.setText(artistText);
                  artist.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (divArtist != null) {
                  divArtist.setVisibility(View.GONE);
               }

               if (artist != null) {
                  artist.setVisibility(View.GONE);
               }
            }

            // The download bar stays only while the status is DOWNLOADING. After that, the stored
            // position for this URI is put on the seek bar.
            this.refreshCacheStatus(item.uri);
            CacheItem.CacheState cs = this.getCacheStatus(item.uri);
            if (cs != CacheItem.CacheState.DOWNLOADING) {
               this.hideDownloadProgress();
            }

            this.restoreDownloadProgress(item.uri);
            // A duration of 0 or less leaves the total label and the bar range as they were. The
            // range is durationSeconds * 1000, so an 1800-second episode gets a max of 1,800,000,
            // the same scale as the stored and reported positions.
            if (item.durationSeconds > 0) {
               this.setTotalTime(TimeFormatter.formatDuration(item.durationSeconds));
               if (this.getSeekBar() != null) {
                  this.seekBar.setMax(item.durationSeconds * 1000);
               }
            }

            this.updateGotoTrackItem();
            this.updateMenuItems();
            this.syncPlaybackState();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent(
               "Podcast (" + AppUtils.getSourceName(this, this.sourceId) + ")", "Show Track", trackTitle
            );
         }
      }
   }

   /**
    * True when the service holds the same list as this screen, whichever episode it is on.
    * isActiveTrack also needs the service's trackIndex to equal the shown one.
    */
   private boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Only DOWNLOADING counts here. A QUEUED item returns false, unlike isQueuedOrDownloading.
    */
   private boolean isDownloading(String uri) {
      if (this.audioCacheService == null) {
         return false;
      } else {
         CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
         return state == CacheItem.CacheState.DOWNLOADING;
      }
   }

   /**
    * Compares against the playlist's own current index, not the service's trackIndex.
    */
   private boolean isOnCurrentTrack() {
      return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
   }

   private boolean isQueuedOrDownloading(String uri) {
      if (this.audioCacheService == null) {
         return false;
      } else {
         CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
         return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
      }
   }

   private boolean isActiveTrack() {
      return this.audioService != null
         && this.playlist != null
         && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
         && this.audioService.trackIndex == this.trackIndex;
   }

   /**
    * A null or zero-length filename never matches. This keeps the zero-length URI that
    * getCurrentUri returns when no episode is shown from matching anything.
    */
   private boolean isCurrentFile(String filename) {
      String currentUri = this.getCurrentUri();
      return filename != null && filename.length() > 0 && filename.equals(currentUri);
   }

   /**
    * Returns NONE while the cache service is not bound.
    */
   private CacheItem.CacheState getCacheStatus(String uri) {
      CacheItem.CacheState cs = CacheItem.CacheState.NONE;
      if (this.audioCacheService != null) {
         cs = this.audioCacheService.getStatus(uri);
      }

      return cs;
   }

   /**
    * Acts only when the service is on the shown episode of this list. The cache entry is marked
    * PAUSED before the PAUSE intent is sent to the service.
    */
   private void pausePlayback() {
      if (this.audioService != null && this.playlist != null) {
         boolean isActiveTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
         if (isActiveTrack) {
            if (this.audioCacheService != null) {
               this.audioCacheService.setStatus(this.getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
         }
      }
   }

   /**
    * Returns 0 when the bar is not in the layout. The value becomes SEEK_TO in play intents and
    * the stored progress for the item.
    */
   private int getSeekProgress() {
      return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
   }

   private void setStatusText(String message) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         this.statusText.setText(message);
      }
   }

   /**
    * Returns a zero-length string when there is no playlist or no item at trackIndex. The
    * receivers therefore check the length of incoming URIs before comparing them with this value.
    */
   private String getCurrentUri() {
      String uri = "";
      if (this.playlist != null) {
         AudioItem item = this.playlist.getItem(this.trackIndex);
         if (item != null) {
            uri = item.uri;
         }
      }

      return uri;
   }

   /**
    * Leaves the status line untouched while the cache service is unbound.
    */
   private void refreshCacheStatus(String uri) {
      if (this.audioCacheService != null) {
         CacheItem.CacheState cs = this.audioCacheService.getStatus(uri);
         this.setCacheStatus(cs);
      }
   }

   private void hideDownloadProgress() {
      if (this.downloadProgress == null) {
         this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
      }

      if (this.downloadProgress != null) {
         this.downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * A stored position above 0 moves the seek bar there. Otherwise the bar is reset to the start.
    */
   private void restoreDownloadProgress(String uri) {
      if (this.audioCacheService != null) {
         int posMs = this.audioCacheService.getProgress(uri);
         if (this.getSeekBar() != null) {
            this.seekBar.setProgress(posMs > 0 ? posMs : 0);
            this.setCurrentTime(posMs > 0 ? TimeFormatter.formatPosition(posMs) : "0:00");
         }
      }
   }

   /**
    * The item shows when the service is bound, an episode is shown, the service holds this list,
    * and the list's current index differs from the shown one. The menu is rebuilt only when the
    * visibility actually changes.
    */
   private void updateGotoTrackItem() {
      if (this.gotoCurrentTrackItem != null) {
         boolean isVisible = this.gotoCurrentTrackItem.isVisible();
         boolean visible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isOnCurrentTrack();
         if (isVisible != visible) {
            this.gotoCurrentTrackItem.setVisible(visible);
            this.supportInvalidateOptionsMenu();
         }
      }
   }

   private void setTotalTime(String totalTime) {
      if (this.timeTotalText == null) {
         this.timeTotalText = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.timeTotalText != null) {
         this.timeTotalText.setText(totalTime);
      }
   }

   /**
    * Sets download, cancel and delete visibility from the shown item's cache state and rebuilds
    * the options menu only if one of them changed. Without a bound cache service or a playlist,
    * all three are hidden. For example, an uncached downloadable item in state NONE shows only
    * download; once its file is cached, only delete shows.
    */
   private void updateMenuItems() {
      boolean changed = false;
      if (this.audioCacheService != null && this.playlist != null) {
         String uri = this.getCurrentUri();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         // Counts as downloadable only when the item allows it and no cached file exists yet.
         // Cancel then also needs the DOWNLOADING status.
         boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCacheService.hasCachedFile(uri);
         boolean visible;
         if (this.downloadItem != null) {
            visible = this.downloadItem.isVisible();
            boolean newState = isDownloadable && this.isDownloadable(uri);
            if (visible != newState) {
               this.downloadItem.setVisible(newState);
               changed = true;
            }
         }

         if (this.cancelDownloadItem != null) {
            visible = this.cancelDownloadItem.isVisible();
            boolean newState = isDownloadable && this.isDownloading(uri);
            if (visible != newState) {
               this.cancelDownloadItem.setVisible(newState);
               changed = true;
            }
         }

         if (this.deleteItem != null) {
            visible = this.deleteItem.isVisible();
            // Delete is the opposite case: it needs a cached file for a downloadable item.
            boolean newState = item != null && item.isDownloadable() && this.audioCacheService.hasCachedFile(this.getCurrentUri());
            if (visible != newState) {
               this.deleteItem.setVisible(newState);
               changed = true;
            }
         }
      } else {
         if (this.downloadItem != null && this.downloadItem.isVisible()) {
            this.downloadItem.setVisible(false);
            changed = true;
         }

         if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
            this.cancelDownloadItem.setVisible(false);
            changed = true;
         }

         if (this.deleteItem != null && this.deleteItem.isVisible()) {
            this.deleteItem.setVisible(false);
            changed = true;
         }
      }

      if (changed) {
         this.supportInvalidateOptionsMenu();
      }
   }

   /**
    * The label is looked up on first use and kept. Both the blink timer and stopBlinking depend on
    * it being set.
    */
   private void setCurrentTime(String currentTime) {
      if (this.timeCurrentText == null) {
         this.timeCurrentText = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.timeCurrentText != null) {
         this.timeCurrentText.setText(currentTime);
      }
   }

   /**
    * Reads the service's state directly and applies the same per-state rules as the STATE_CHANGED
    * handler, so a newly shown episode gets the right buttons, blink and status without waiting
    * for a broadcast. For any episode other than the active one, the play button shows and
    * blinking stops.
    */
   private void syncPlaybackState() {
      if (this.audioService != null) {
         boolean sameTrack = this.isActiveTrack();
         boolean isPlaying = this.audioService.isPlaying() && sameTrack;
         this.updatePlayPauseButtons(isPlaying);
         if (!sameTrack) {
            this.stopBlinking();
            return;
         }
         AudioService.PlaybackState state = this.audioService.getState();
         if (state == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.stopBlinking();
            String uri = this.getCurrentUri();
            CacheItem.CacheState cacheState = this.resolveCacheState(uri, CacheItem.CacheState.PLAYING);
            this.setCacheStatus(cacheState);
         } else if (state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            this.setCacheStatus(CacheItem.CacheState.PAUSED);
         } else if (state == AudioService.PlaybackState.Stopped) {
            this.resetProgress();
            this.stopBlinking();
            String uri = this.getCurrentUri();
            CacheItem.CacheState cacheState = this.resolveCacheState(uri, CacheItem.CacheState.STOPPED);
            this.setCacheStatus(cacheState);
         } else if (state == AudioService.PlaybackState.Preparing) {
            this.stopBlinking();
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(this.trackIndex);
               if (item != null
                  && item.isDownloadable()
                  && (this.audioCacheService == null || !this.audioCacheService.hasCachedFile(item.uri))) {
                  this.setStatusText(this.getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * Puts the bar at 0 and the label at 0:00. The stored progress in the cache is left as it is.
    */
   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Always looks the bar up again. For the active episode with media loaded, the range, position
    * and total come from the service, and the once-a-second updater starts if it is playing.
    * Otherwise the bar shows the stored position of the shown episode, or 0. A new change listener
    * is attached each time and the buttons are synced.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null && this.audioService != null) {
         boolean isActiveTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
         if (this.audioService.hasMedia() && isActiveTrack) {
            this.seekBar.setMax(this.audioService.getDuration());
            int position = this.audioService.getPosition();
            if (position > 0) {
               this.seekBar.setProgress(position);
               this.setCurrentTime(TimeFormatter.formatPosition(position));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }

            // A duration of 0 or less leaves the total at 0:00.
            int trackDuration = this.audioService.getDuration();
            String totalTime = "0:00";
            if (trackDuration > 0) {
               totalTime = TimeFormatter.formatPosition(trackDuration);
            }

            this.setTotalTime(totalTime);
            if (this.audioService.isPlaying()) {
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            AudioItem item = null;
            if (this.playlist != null) {
               item = this.playlist.getItem(this.trackIndex);
            }

            if (this.audioCacheService != null && item != null) {
               int posMs = this.audioCacheService.getProgress(item.uri);
               if (posMs > 0) {
                  this.seekBar.setProgress(posMs);
                  this.setCurrentTime(TimeFormatter.formatPosition(posMs));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            } else {
               this.seekBar.setProgress(0);
            }
         }

         Podcast_1626919692_732d3be36c_Episode.SeekPositionListener changeListener = new Podcast_1626919692_732d3be36c_Episode.SeekPositionListener();
         this.seekBar.setOnSeekBarChangeListener(changeListener);
         boolean isPlaying = this.audioService.isPlaying() && isActiveTrack;
         this.updatePlayPauseButtons(isPlaying);
      }
   }

   private void startBlinking() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   /**
    * Also forces the label back to VISIBLE so it does not stay hidden on an off phase. Does
    * nothing until the label has been looked up.
    */
   private void stopBlinking() {
      if (this.blinkTimer != null && this.timeCurrentText != null) {
         this.blinkTimer.stop();
         this.timeCurrentText.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Podcast_1626919692_732d3be36c_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return true;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isAllowed(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      this.finish();
      super.onBackPressed();
   }

   /**
    * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass.
    * Most actions call the bound cache service directly and fall back to an intent to
    * AudioCacheService when it is not bound.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         // Download and play. A PendingIntent for this playlist and track, with a fresh id from
         // IdGenerator, goes with the download request, either as an argument or as the
         // AUTOPLAY_INTENT extra with AUTOPLAY true.
         case 11:
            if (this.playlist != null) {
               AudioItem at = this.playlist.getItem(this.trackIndex);
               if (at == null) {
                  break;
               }

               int notificationIntentId = IdGenerator.nextId();
               String trackTitle = at.title;
               PendingIntent playPendingIntent = Podcast_1626919692_732d3be36c.createPlayPendingIntent(
                  this, this.playlist, this.trackIndex, trackTitle, notificationIntentId
               );
               if (this.audioCacheService != null) {
                  this.audioCacheService.downloadWithOptions(this.getCurrentUri(), false, true, playPendingIntent);
               } else {
                  Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
                  intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                  this.startService(intent);
               }

               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919692_732d3be36c");
            }
            break;
         // Download only. The intent form sends AUTOPLAY false.
         case 12:
            if (this.audioCacheService != null) {
               this.audioCacheService.download(this.getCurrentUri(), false);
            } else {
               Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
               intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
               this.startService(intent);
            }
            break;
         // Cancel has no intent fallback and does nothing while the cache service is unbound.
         case 13:
            if (this.audioCacheService != null) {
               this.audioCacheService.cancelDownload(this.getCurrentUri());
            }
            break;
         // Stream always uses STREAM, while entry 15 below uses the preferred mode read in
         // onStart.
         case 14:
            {
               PlayerType playerType = PlayerType.STREAM;
               this.playTrack(playerType);
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919692_732d3be36c");
               break;
            }
         case 15:
            {
               PlayerType playerType = this.playMode;
               this.playTrack(playerType);
               this.getActivityTitleForAnalytics();
               Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919692_732d3be36c");
               break;
            }
         // Pause needs the service on this exact episode; stop, below, only needs it on this list.
         case 16:
            if (this.isActiveTrack()) {
               this.pausePlayback();
            }
            break;
         case 17:
            if (this.isPlaylistActive()) {
               Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               this.startService(stopIntent);
            }
            break;
         // Rewind seeks the service to 0 and zeroes the stored progress of the playlist's current
         // item, which may differ from the shown one. The bar is reset only when the shown episode
         // is the active one.
         case 18:
            if (this.isPlaylistActive()) {
               this.audioService.seekTo(0);
               if (this.audioCacheService != null && this.playlist != null) {
                  AudioItem at = this.playlist.getCurrentItem();
                  if (at != null) {
                     this.audioCacheService.setProgress(at.uri, 0);
                  }
               }

               if (this.getSeekBar() != null && this.isActiveTrack()) {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }
            break;
         // Delete goes to the bound cache service, or as a DELETE intent when it is unbound.
         case 19:
            if (this.audioCacheService != null) {
               this.audioCacheService.deleteFile(this.getCurrentUri());
            } else {
               Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
               this.startService(intent);
            }
            break;
         default:
            handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   /**
    * Inflates the controls stub, wires and registers the buttons for the context menu, resolves
    * sourceId, restores the saved track index, shows the ad banner and applies the theme tint. The
    * episode itself is normally shown from onStart, which loads the playlist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast_1626919692_732d3be36c_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.episode_controls);
         // The inflated controls keep the id from their own layout.
         controlsStub.setInflatedId(View.NO_ID);
         // If inflation yields no view, the stub is hidden.
         View inflated = controlsStub.inflate();
         if (inflated == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this.playClickListener);
         this.registerForContextMenu(this.playButton);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseClickListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         this.registerForContextMenu(this.buttonsView);
      }

      if (this.sourceId == -1) {
         this.sourceId = AppUtils.getSourceId(this, "com.mivorio.dev805483.app912635.Podcast_1626919692_732d3be36c");
      }

      // The saved index is kept even when no playlist is loaded yet, and onStart then shows that
      // same episode after recreation.
      if (savedInstanceState != null) {
         this.trackIndex = savedInstanceState.getInt("Track");
         if (this.playlist != null && this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         }
      }

      if (this.playlist != null && this.trackIndex == -1) {
         Intent intent = this.getIntent();
         if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast_1626919692_732d3be36c_PlaylistManager.getLoadedPlaylist();
            this.showTrack(trackIndex);
         }
      }

      LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.showBanner(this, layout);
      this.setVolumeControlStream(3);
      // Passing -1 makes applyTint read the colour from the theme.
      this.applyTint(-1);
   }

   /**
    * Entries are added only when both the cache service and a playlist are present; otherwise the
    * menu has just its header. A downloadable episode without a cached file gets download, cancel
    * and stream entries, and any other episode gets the plain play entry. Pause and stop follow
    * the service's state for the shown episode, rewind needs a seek position above 0, and delete
    * needs a cached file.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu != null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isDownloadable() && !this.audioCacheService.hasCachedFile(this.getCurrentUri())) {
               if (downloadEnabled && this.isDownloadable(this.getCurrentUri())) {
                  addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, 12, R.string.audio_context_menu_download);
               }

               if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                  addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
               }

               // Streaming is offered unless the file is already streaming, downloading,
               // downloaded, playing or paused.
               boolean canStream = true;
               if (this.audioCacheService != null) {
                  CacheItem.CacheState cs = this.audioCacheService.getStatus(this.getCurrentUri());
                  if (cs == CacheItem.CacheState.STREAMING
                     || cs == CacheItem.CacheState.DOWNLOADING
                     || cs == CacheItem.CacheState.DOWNLOADED
                     || cs == CacheItem.CacheState.PLAYING
                     || cs == CacheItem.CacheState.PAUSED) {
                     canStream = false;
                  }
               }

               if (canStream) {
                  addMenuItem(menu, 14, R.string.audio_context_menu_stream);
               }

               if (this.isActiveTrack() && this.audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isActiveTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            } else if (this.audioService == null) {
               if (!this.isActiveTrack() || !this.audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
            } else {
               if (!this.isActiveTrack() || !this.audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }

               if (this.isActiveTrack() && this.audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isActiveTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }

            // The kept seek bar may still be null here; in that case rewind is not offered.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
               addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (this.audioCacheService.hasCachedFile(this.getCurrentUri())) {
               addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }
   }

   /**
    * Keeps references to the four items whose visibility changes later. The share item is pinned
    * to the toolbar with its icon, or removed when showShareItem is false.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);
      // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
      if (this.showShareItem) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }

         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.showBanner(this, layout);
   }

   /**
    * Stops the blink timer before the superclass teardown.
    */
   @Override
   public void onDestroy() {
      this.blinkTimer.stop();
      super.onDestroy();
   }

   /**
    * Reuses this instance for a new episode request. The manager's loaded playlist replaces the
    * current one when present, and a TRACK_INDEX of -1 leaves the shown episode unchanged.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if (intent != null) {
         this.setIntent(intent);
         Playlist playlist = Podcast_1626919692_732d3be36c_PlaylistManager.getLoadedPlaylist();
         if (playlist != null) {
            this.playlist = playlist;
         }

         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1) {
            this.showTrack(trackIndex);
         }
      }
   }

   /**
    * Mirrors the context menu actions for cancel, delete, download, stop and rewind, and adds
    * preferences, go-to-current-track and share. Returns true for every id handled here.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;
      switch (item.getItemId()) {
         case R.id.cancel_download:
            if (this.audioCacheService != null) {
               this.audioCacheService.cancelDownload(this.getCurrentUri());
            }
            break;
         case R.id.delete:
            if (this.audioCacheService != null) {
               this.audioCacheService.deleteFile(this.getCurrentUri());
            } else {
               intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
               this.startService(intent);
            }
            break;
         case R.id.download:
            if (this.audioCacheService != null) {
               this.audioCacheService.download(this.getCurrentUri(), false);
            } else {
               intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", this.getCurrentUri());
               intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
               this.startService(intent);
            }
            break;
         case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            break;
         // Shows the list's current episode. A toast appears instead when the index is -1 or when
         // no playlist is loaded.
         case R.id.goto_current_track:
            if (this.playlist != null) {
               int currentTrackIndex = this.playlist.getCurrentIndex();
               if (currentTrackIndex != -1) {
                  this.showTrack(currentTrackIndex);
               } else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.stop:
            if (this.isPlaylistActive()) {
               intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               this.startService(intent);
            }
            break;
         case R.id.rewind:
            if (this.isPlaylistActive()) {
               this.audioService.seekTo(0);
               if (this.audioCacheService != null && this.playlist != null) {
                  AudioItem currentItem = this.playlist.getCurrentItem();
                  if (currentItem != null) {
                     this.audioCacheService.setProgress(currentItem.uri, 0);
                  }
               }

               if (this.getSeekBar() != null && this.isActiveTrack()) {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }
            break;
         // The text is the title, then author, subtitle and formatted date in parentheses when
         // present, then a space and the URI. For example, title Ep with author A, no subtitle and
         // a parseable date gives "Ep (A, <date>)" plus the URI; a date that cannot be parsed is
         // left out. With no item at trackIndex the subject is empty, and with no playlist it is
         // the activity title. The result is wrapped in listening_to and sent as plain text.
         case R.id.share:
            String subject = this.getTitle().toString();
            if (this.playlist != null) {
               AudioItem shareItem = this.playlist.getItem(this.trackIndex);
               if (shareItem != null) {
                  subject = shareItem.title;
                  String artist = shareItem.author;
                  String album = shareItem.subtitle;
                  String pubDate = shareItem.dateString;
                  boolean hasArtist = artist != null && artist.length() > 0;
                  boolean hasAlbum = album != null && album.length() > 0;
                  boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                  if (hasArtist || hasAlbum || hasPubDate) {
                     subject = subject + " (";
                     if (hasArtist) {
                        subject = subject + artist;
                        if (hasAlbum) {
                           subject = subject + ", " + album;
                        }

                        if (hasPubDate) {
                           Date parsedAsDate = DateParser.parse(pubDate);
                           if (parsedAsDate != null) {
                              String formatted = DateUtils.formatDateTime(this, parsedAsDate.getTime(), 524304);
                              subject = subject + ", " + formatted;
                           }
                        }
                     } else if (hasAlbum) {
                        subject += album;
                        if (hasPubDate) {
                           Date parsedAsDate = DateParser.parse(pubDate);
                           if (parsedAsDate != null) {
                              String formatted = DateUtils.formatDateTime(this, parsedAsDate.getTime(), 524304);
                              subject = subject + ", " + formatted;
                           }
                        }
                     } else if (hasPubDate) {
                        Date date = DateParser.parse(pubDate);
                        if (date != null) {
                           subject += DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                     }

                     subject = subject + ")";
                  }

                  subject = subject + " ";
                  subject = subject + shareItem.uri;
               } else {
                  subject = "";
               }
            }

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{subject}));
            this.startActivity(intent);
            break;
         default:
            return super.onOptionsItemSelected(item);
      }

      return true;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   /**
    * Recomputes visibility in full on each preparation, unlike updateMenuItems, which only changes
    * what differs. Go-to-current-track needs the service's list to match ours and a current index
    * other than -1 and other than the shown one. The download items also need downloadEnabled.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (this.gotoCurrentTrackItem != null) {
         if (this.playlist != null && this.audioService != null) {
            boolean isActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int currentTrackIndex = this.playlist.getCurrentIndex();
            this.gotoCurrentTrackItem.setVisible(isActive && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
         } else {
            this.gotoCurrentTrackItem.setVisible(false);
         }
      }

      if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
         String uri = this.getCurrentUri();
         AudioItem item = this.playlist.getItem(this.trackIndex);
         boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCacheService.hasCachedFile(uri);
         if (this.downloadItem != null) {
            this.downloadItem.setVisible(isDownloadable && this.isDownloadable(uri));
         }

         if (this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(isDownloadable && this.isQueuedOrDownloading(uri));
         }

         if (this.deleteItem != null) {
            this.deleteItem.setVisible(item != null && item.isDownloadable() && this.audioCacheService.hasCachedFile(this.getCurrentUri()));
         }
      } else {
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

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * The "Track" key is read back in onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("Track", this.trackIndex);
   }

   /**
    * Loads the playlist if missing and shows either the kept index or the intent's TRACK_INDEX. It
    * then reads the player-type preference, binds the services, registers the three receivers and
    * refreshes the seek bar. onStop undoes each of these steps.
    */
   @Override
   public void onStart() {
      super.onStart();
      if (this.playlist == null) {
         this.playlist = Podcast_1626919692_732d3be36c_PlaylistManager.getLoadedPlaylist();
      }

      if (this.playlist != null) {
         if (this.trackIndex != -1) {
            this.showTrack(this.trackIndex);
         } else {
            Intent intent = this.getIntent();
            if (intent != null) {
               int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (trackIndex != -1) {
                  this.showTrack(trackIndex);
               }
            }
         }
      }

      this.playMode = PodcastPreferences.getPlayerType(this);
      // The audio service is only bound here; BIND_AUTO_CREATE creates it, and it is started by
      // the startService calls that send it PLAY, PAUSE or STOP intents.
      if (!this.serviceBound && !this.serviceBindPending) {
         this.serviceBindPending = true;
         Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
         this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
      }

      // The cache service is both started and bound, with BIND_IMPORTANT raising its priority
      // while bound. When it is already bound, the two cache files are just loaded again.
      if (!this.cacheBound && !this.cacheBindPending) {
         this.cacheBindPending = true;
         Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         this.startService(intent);
         this.bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
      } else if (this.cacheBound && this.audioCacheService != null) {
         this.audioCacheService.selectFile("audio_cache.dat");
         this.audioCacheService.loadAndMerge("Podcast_1626919692_732d3be36c_cache.dat");
      }

      // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
      // this app's process reach them. The null checks keep a second onStart from registering them
      // twice.
      if (this.audioServiceReceiver == null) {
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

      if (this.fileDownloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.fileDownloaderReceiver = new FileDownloaderReceiver();
         if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
         }
      }

      if (this.audioCacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioCacheReceiver = new AudioCacheServiceReceiver();
         if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves the cache through the static helper before unbinding. It then unbinds whichever
    * services are bound, unregisters the receivers, and drops the kept status and seek bar views
    * so they are looked up again after a restart.
    */
   @Override
   public void onStop() {
      super.onStop();
      AudioCacheService.saveCache(this, this.audioCacheService);
      if (this.serviceBound) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBindPending = false;
         this.audioService = null;
      }

      if (this.cacheBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
         this.cacheBindPending = false;
         this.audioCacheService = null;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.fileDownloaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
         this.fileDownloaderReceiver = null;
      }

      if (this.audioCacheReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
         this.audioCacheReceiver = null;
      }

      this.statusText = null;
      this.seekBar = null;
   }

   /**
    * A primary colour of -1 leaves both backgrounds alone. The title colour always goes to
    * applyTint, where -1 again means the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
      if (primaryColor != -1) {
         this.toolbarColor = primaryColor;
         LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }

         controlsLayout = (LinearLayout)this.findViewById(R.id.episode_header);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyTint(titleColor);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_episode_main);
   }

   /**
    * Needs a valid trackIndex. When bound, the service first gets this playlist and is told to
    * play when ready. Then one of three outcomes follows from the item's kind and cache state: a
    * PLAY intent carrying the seek bar position, a download, or an error toast.
    */
   private void playTrack(PlayerType playerType) {
      if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
         if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlayWhenReady(true);
         }

         AudioItem at = this.playlist.getItem(this.trackIndex);
         if (at != null) {
            // Items that are local or ready, and live streams, play at once, from the seek bar
            // position. That position is also stored as the item's cache progress, so the screen
            // shows the same time after a restart.
            if (at.isAvailableLocally() || at.isReady() || at.isStreamable()) {
               Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
               intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
               intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
               int seekPos = this.getSeekProgress();
               intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPos);
               if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(at.uri, seekPos);
               }

               this.setCacheStatus(CacheItem.CacheState.PLAYING);
               this.startAndBindService(intent);
            } else if (!at.isStreamable() && at.isDownloadable()) {
               if (this.audioCacheService != null) {
                  if (this.audioCacheService.hasCachedFile(at.uri)) {
                     Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                     int seekPos = this.getSeekProgress();
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPos);
                     this.audioCacheService.setProgress(at.uri, seekPos);
                     // The label reads STREAMING only if the service is already on this file from
                     // a streaming source; otherwise it reads PLAYING.
                     if (this.audioService != null
                        && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                        && this.audioService.isStreamingSource()) {
                        this.setCacheStatus(CacheItem.CacheState.STREAMING);
                     } else {
                        this.setCacheStatus(CacheItem.CacheState.PLAYING);
                     }

                     this.startAndBindService(intent);
                  } else if (playerType == PlayerType.STREAM) {
                     Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                     int seekPos = this.getSeekProgress();
                     intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPos);
                     this.audioCacheService.setProgress(at.uri, seekPos);
                     // Here the default is STREAMING, and it switches to PLAYING only if the
                     // service is already on this file from a local source.
                     if (this.audioService != null
                        && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                        && this.audioService.isLocalSource()) {
                        this.setCacheStatus(CacheItem.CacheState.PLAYING);
                     } else {
                        this.setCacheStatus(CacheItem.CacheState.STREAMING);
                     }

                     this.startAndBindService(intent);
                  } else if (this.isDownloadable(at.uri)) {
                     String url = at.uri;
                     if (url == null || url.length() <= 0) {
                        return;
                     }

                     if (NetworkState.isExternalStorageMounted()) {
                        int seekPos = this.getSeekProgress();
                        this.audioCacheService.setProgress(at.uri, seekPos);
                        if (!this.audioCacheService.download(url, true)) {
                           Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                     }
                  }
               } else {
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
               }
            }
         }
      }
   }

   final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         Podcast_1626919692_732d3be36c_Episode.this.pausePlayback();
      }
   }

   /**
    * Plays with the preferred mode read in onStart and logs a Play event.
    */
   final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         Podcast_1626919692_732d3be36c_Episode.this.playTrack(Podcast_1626919692_732d3be36c_Episode.this.playMode);
         Podcast_1626919692_732d3be36c_Episode.this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919692_732d3be36c");
      }
   }

   /**
    * Each branch acts only on broadcasts whose URI equals the shown episode's, so events for other
    * episodes are ignored. Most branches read the URI from FROM_URI, STATUS_CHANGE reads it from
    * FILE, and LOADED matches on the cache file name instead.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               Podcast_1626919692_732d3be36c_Episode.this.hideDownloadProgress();
               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
               Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.DOWNLOADED);
               // For the active episode, the live position is stored together with DOWNLOADED. A
               // position of -1 falls through to storing the status alone, as for an inactive
               // episode.
               if (Podcast_1626919692_732d3be36c_Episode.this.audioCacheService != null && Podcast_1626919692_732d3be36c_Episode.this.playlist != null) {
                  if (Podcast_1626919692_732d3be36c_Episode.this.isActiveTrack()) {
                     int position = Podcast_1626919692_732d3be36c_Episode.this.audioService.getPosition();
                     if (position != -1) {
                        Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.setProgressAndStatus(currentUri, position, CacheItem.CacheState.DOWNLOADED);
                        return;
                     }
                  }

                  Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.setStatus(currentUri, CacheItem.CacheState.DOWNLOADED);
               }
            }
         } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
            String filenameLoaded = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
            if (filenameLoaded != null
               && (filenameLoaded.equals("audio_cache.dat") || filenameLoaded.equals("Podcast_1626919692_732d3be36c_cache.dat"))) {
               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
            // Shows the deleted text and a toast at once. After 4500 ms the status becomes PLAYING
            // or PAUSED from the service, or else the cache's own status, and the menu is
            // refreshed.
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               Podcast_1626919692_732d3be36c_Episode.this.setStatusText(context.getString(R.string.status_deleted));
               if (Podcast_1626919692_732d3be36c_Episode.this.handler != null) {
                  Podcast_1626919692_732d3be36c_Episode.this.handler.postDelayed(new Runnable() {
                     @Override
                     public final void run() {
                        if (Podcast_1626919692_732d3be36c_Episode.this.audioService != null) {
                           if (Podcast_1626919692_732d3be36c_Episode.this.audioService.isPlaying()) {
                              Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.PLAYING);
                           } else if (Podcast_1626919692_732d3be36c_Episode.this.audioService.isPaused()) {
                              Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.PAUSED);
                           } else if (Podcast_1626919692_732d3be36c_Episode.this.audioCacheService != null) {
                              Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(
                                 Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.getStatus(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())
                              );
                           }
                        } else if (Podcast_1626919692_732d3be36c_Episode.this.audioCacheService != null) {
                           Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(
                              Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.getStatus(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())
                           );
                        }

                        Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
                     }
                  }, 4500L);
               }

               String msg = context.getString(R.string.downloaded_file_deleted);
               Toast.makeText(Podcast_1626919692_732d3be36c_Episode.this, msg, Toast.LENGTH_LONG).show();
            }
         } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.CANCELLED);
               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
            // A non-empty message is shown inside error_message; otherwise the generic ERROR label
            // is shown.
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
                  Podcast_1626919692_732d3be36c_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
               } else {
                  Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.ERROR);
               }

               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               // The STATUS extra must be the exact name of a CacheState constant, because
               // Enum.valueOf throws for any other string.
               String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
               if (status != null) {
                  CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                  Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(state);
                  Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
               }
            }
         }
      }
   }

   /**
    * Handles the five actions registered in onStart. NOW_PLAYING_TEXT_CHANGED is received but
    * ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
            int playerPlayerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
            // A state belongs to this screen only when it comes from the matching player type, the
            // playlist's current index equals the shown index, and the broadcast item is the
            // playlist's current item. Any other state change resets the bar, shows play and stops
            // blinking. STATE must name a PlaybackState constant for valueOf.
            boolean isActiveTrack = playerPlayerType == 2
               && Podcast_1626919692_732d3be36c_Episode.this.playlist != null
               && currentItem != null
               && Podcast_1626919692_732d3be36c_Episode.this.playlist.getCurrentIndex() == Podcast_1626919692_732d3be36c_Episode.this.trackIndex
               && currentItem.isSameAs(Podcast_1626919692_732d3be36c_Episode.this.playlist.getCurrentItem());
            if (isActiveTrack) {
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
               boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
               Podcast_1626919692_732d3be36c_Episode.this.updatePlayPauseButtons(isPlaying);
               if (playbackState == AudioService.PlaybackState.Playing) {
                  Podcast_1626919692_732d3be36c_Episode.this.updateSeekBar();
                  Podcast_1626919692_732d3be36c_Episode.this.stopBlinking();
                  String uri = Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri();
                  CacheItem.CacheState cacheState = Podcast_1626919692_732d3be36c_Episode.this.resolveCacheState(uri, CacheItem.CacheState.PLAYING);
                  Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(cacheState);
               } else if (playbackState == AudioService.PlaybackState.Paused) {
                  Podcast_1626919692_732d3be36c_Episode.this.startBlinking();
                  Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.PAUSED);
               } else if (playbackState == AudioService.PlaybackState.Stopped) {
                  Podcast_1626919692_732d3be36c_Episode.this.resetProgress();
                  Podcast_1626919692_732d3be36c_Episode.this.stopBlinking();
                  String uri = Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri();
                  CacheItem.CacheState cacheState = Podcast_1626919692_732d3be36c_Episode.this.resolveCacheState(uri, CacheItem.CacheState.STOPPED);
                  Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(cacheState);
               } else if (playbackState == AudioService.PlaybackState.Preparing) {
                  Podcast_1626919692_732d3be36c_Episode.this.stopBlinking();
                  if (Podcast_1626919692_732d3be36c_Episode.this.playlist != null) {
                     AudioItem item = Podcast_1626919692_732d3be36c_Episode.this.playlist.getItem(Podcast_1626919692_732d3be36c_Episode.this.trackIndex);
                     if (item != null
                        && item.isDownloadable()
                        && (Podcast_1626919692_732d3be36c_Episode.this.audioCacheService == null || !Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.hasCachedFile(item.uri))) {
                        Podcast_1626919692_732d3be36c_Episode.this.setStatusText(Podcast_1626919692_732d3be36c_Episode.this.getString(R.string.buffering));
                     }
                  }
               }

               // The go-to-current-track item is refreshed only on Playing.
               playbackState = AudioService.PlaybackState.valueOf(state);
               if (playbackState == AudioService.PlaybackState.Playing) {
                  Podcast_1626919692_732d3be36c_Episode.this.updateGotoTrackItem();
               }
            } else {
               Podcast_1626919692_732d3be36c_Episode.this.resetProgress();
               Podcast_1626919692_732d3be36c_Episode.this.updatePlayPauseButtons(false);
               Podcast_1626919692_732d3be36c_Episode.this.stopBlinking();
            }
         } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
            // Matches by file URI rather than by track index. The position goes both to the bar
            // and to the stored progress, so the cache keeps it after the screen is left.
            String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
            if (Podcast_1626919692_732d3be36c_Episode.this.isCurrentFile(filename)) {
               int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
               if (Podcast_1626919692_732d3be36c_Episode.this.getSeekBar() != null) {
                  Podcast_1626919692_732d3be36c_Episode.this.seekBar.setProgress(position);
                  Podcast_1626919692_732d3be36c_Episode.this.setCurrentTime(TimeFormatter.formatPosition(position));
               }

               if (Podcast_1626919692_732d3be36c_Episode.this.audioCacheService != null) {
                  Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.setProgress(filename, position);
               }
            }
         } else if (!"com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
               // Follows the service to its new track only when it differs from the one shown.
               int trackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
               if (trackIndex != Podcast_1626919692_732d3be36c_Episode.this.trackIndex) {
                  Podcast_1626919692_732d3be36c_Episode.this.showTrack(trackIndex);
               }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action) && Podcast_1626919692_732d3be36c_Episode.this.audioService != null) {
               Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.ERROR);
            }
         }
      }
   }

   /**
    * Reports download progress for the shown episode; the cancel and error branches also hide the
    * download bar.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
               // With a known size, the bar shows scaled byte counts and hides once progress
               // reaches the total: scaled 40 of 100 stays visible, and 100 of 100 hides it. A
               // total of 0 means the size is unknown, so only the downloaded amount is shown and
               // the bar is left as is.
               if (totalBytes > 0L) {
                  String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                  Podcast_1626919692_732d3be36c_Episode.this.setStatusText(message);
                  int progressValue = TimeFormatter.scaleBytes(progressBytes);
                  int totalValue = TimeFormatter.scaleBytes(totalBytes);
                  if (Podcast_1626919692_732d3be36c_Episode.this.downloadProgress == null) {
                     Podcast_1626919692_732d3be36c_Episode.this.downloadProgress = (ProgressBar)Podcast_1626919692_732d3be36c_Episode.this.findViewById(R.id.download_progress);
                  }

                  if (Podcast_1626919692_732d3be36c_Episode.this.downloadProgress != null) {
                     Podcast_1626919692_732d3be36c_Episode.this.downloadProgress.setMax(totalValue);
                     Podcast_1626919692_732d3be36c_Episode.this.downloadProgress.setProgress(progressValue);
                     Podcast_1626919692_732d3be36c_Episode.this.downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                  }
               } else {
                  String message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                  Podcast_1626919692_732d3be36c_Episode.this.setStatusText(message);
               }

               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.CANCELLED);
               Podcast_1626919692_732d3be36c_Episode.this.hideDownloadProgress();
               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
            }
         } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
            String currentUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (currentUri != null && currentUri.length() > 0 && currentUri.equals(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
                  Podcast_1626919692_732d3be36c_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
               } else {
                  Podcast_1626919692_732d3be36c_Episode.this.setCacheStatus(CacheItem.CacheState.ERROR);
               }

               Podcast_1626919692_732d3be36c_Episode.this.hideDownloadProgress();
               Podcast_1626919692_732d3be36c_Episode.this.updateMenuItems();
            }
         }
      }
   }

   /**
    * Reacts only to drags by the user; setProgress calls from code arrive with fromUser false and
    * are skipped. The service seeks only when it is on the shown episode. In every case the label
    * and stored progress follow the drag, and a later play starts from that point through
    * getSeekProgress.
    */
   private final class SeekPositionListener implements SeekBar.OnSeekBarChangeListener {
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         if (fromUser && Podcast_1626919692_732d3be36c_Episode.this.audioService != null) {
            boolean isActiveTrack = Podcast_1626919692_732d3be36c_Episode.this.playlist != null && Podcast_1626919692_732d3be36c_Episode.this.playlist.isSamePlaylist(
                  Podcast_1626919692_732d3be36c_Episode.this.audioService.getPlaylist()
               )
               && Podcast_1626919692_732d3be36c_Episode.this.audioService.trackIndex == Podcast_1626919692_732d3be36c_Episode.this.trackIndex;
            if (isActiveTrack) {
               Podcast_1626919692_732d3be36c_Episode.this.audioService.seekTo(progress);
            }

            Podcast_1626919692_732d3be36c_Episode.this.setCurrentTime(TimeFormatter.formatPosition(progress));
            if (Podcast_1626919692_732d3be36c_Episode.this.audioCacheService != null) {
               Podcast_1626919692_732d3be36c_Episode.this.audioCacheService.setProgress(Podcast_1626919692_732d3be36c_Episode.this.getCurrentUri(), progress);
            }
         }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
      }
   }
}
