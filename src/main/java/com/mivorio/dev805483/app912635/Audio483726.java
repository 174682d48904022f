/*
 * Shows a fixed set of audio tracks as a list under player controls. It drives a bound playback
 * service, a cache service and a ringtone service, partly by direct calls and partly by sending
 * intents, and reflects their state from local broadcasts. The playlist is either built straight
 * from four resource arrays in onCreate or obtained from the playlist manager service, whose
 * LOADED and EXPANDED broadcasts install it and hand it to the playback service. onStart binds the
 * player and registers three receivers, and onStop saves, cancels the cache sync task, unbinds and
 * unregisters, so receivers and the binding live only between those calls. Track details for a row
 * are fetched in the background behind progress dialog 3 and shown in info dialog 2, with their
 * text carried across recreation in the saved-state bundle.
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

/**
 * Acts as its own listener for the control buttons, row taps, row context menus and ad callbacks;
 * refreshList passes this activity to PlaylistAdapter for both of the adapter's listener roles.
 */
public class Audio483726 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
    AdCallbacks.AdLoadListener, AdCallbacks.AdStateListener {
    private static boolean firstRun        = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Toolbar color reported by the toolbar swatch
    private int toolbarColor;
    // For saving with track title text which is set/changed dynamically
    private String statusText;
    // Service binder for the audio player service
    private AudioService audioService;
    // Broadcast receiver for the audio player service
    private AudioServiceReceiver audioServiceReceiver;
    // Bound to the service that manages the audio cache?
    private boolean cacheBound;
    // Audio cache service, if bound
    private AudioCacheService audioCacheService;
    // Broadcast receiver for the set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    // Broadcast receiver for the playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Local broadcast manager used for all receivers
    private LocalBroadcastManager localBroadcastManager;
    // Task to synchronize the list with the audio cache
    private CacheSyncTask cacheSyncTask;
    // View with track info to show in a dialog
    private View trackInfoView;
    // Track info scrolled position
    int trackInfoScrollY;
    // Text to show in the track info view
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    // Audio item for which to display additional information, or null
    AudioItem pendingItem;
    // Async task to get additional track info, or null
    TrackInfoTask pendingTask;
    // Url that was last processed to display track info in the dialog
    volatile String lastTrackHtml;
    // If true, playlist can be expanded
    private boolean playlistExpandable;
    // If true, the first track is played once the playlist is ready
    private boolean autoPlayPending;
    // If true, currently changing configuration
    private boolean configChanging;

    /**
     * Row list. Its PlaylistAdapter is created on the first refreshList call and afterwards only
     * given new playlists, so code that reads getAdapter() has to allow null until then.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListPosition and restoreListPosition use it to keep the first fully
     * visible row across pauses, restarts and refreshes.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu has a refresh entry, which depends on
     * needRefreshAction; showRefreshAction and hideRefreshAction expand and collapse its action
     * view to show progress.
     */
    private MenuItem refreshMenuItem;
    // If true, the refresh progress is shown once the refresh action is ready
    private boolean refreshInProgress;
    // If true, there is a refresh item in the options menu
    private boolean needRefreshAction;
    // If true, track info needs to be displayed in a dialog
    boolean showingTrackInfo;
    // Current playlist, or null
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private AdLoader pendingSync;

    /**
     * The seek bar and text views below are looked up lazily and again whenever they are null;
     * onStop clears seekBar and trackTitleView so the next start finds them afresh, and
     * playTrackAt also clears trackTitleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppUtils.getAppName to build the share text when a track yields no label.
     */
    int appNameResId = -1;
    /**
     * Which permission flow is pending: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The
     * grant, denial, cancel and settings-refused endings each put it back to -1 together with
     * pendingSetType.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist row position taken from the context menu item id; it reaches
     * setAsRingtone as the pos argument, while the sound type is chosen from pendingRequestCode.
     */
    private int pendingSetType = -1;
    /**
     * Refreshed from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Generic toast so that we can cancel when appropriate
    private Toast toast = null;
    /**
     * Replaced in applyThemeColors; used for the play, pause, previous and next buttons, the title
     * and time texts, and for a shuffle or repeat indicator whose mode is active.
     */
    private int accentColor = -536870913;
    /**
     * Replaced in applyThemeColors with the toolbar theme's secondary color when one resolves;
     * used for inactive shuffle and repeat indicators.
     */
    private int tintColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not bind a second time while a connection is
     * still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    // Context menu flags
    private boolean ringtoneAllowed = true;
    /**
     * This flag and the next two gate both whether their context menu entry is added and whether a
     * selection of it is acted on; they are private and are never reassigned in this class.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share entry to the action bar with its icon; when
     * false, the entry is removed from the menu.
     */
    private boolean shareInActionBar = true;

    // For toggling blinking visibility
    private boolean blinkVisible = false;
    /**
     * Created when the activity instance is constructed, so it posts to the main thread; the
     * track-info callbacks use it to get dialog work back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing once both the service and the playlist exist, read from the launching
     * intent's AutoPlayTrack extra on a fresh start; -1 means none. Whichever of
     * onServiceConnected and refreshList first finds both present consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Player binding: on connect, the activity and the service settle on one shared playlist
     * object, and then any pending auto-play is started.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through a get() call on its service field, and
            // audioService is null-checked below before use.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            // Runs before the playlist hand-over so the controls reflect whatever the service is
            // already playing.
            updatePlaybackUi();  // update button states, progress, track title

            // Rebinding to a service that is paused on this playlist resumes the blinking time
            // display that a Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();

            // Initialize the service with our current playlist
            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds a non-empty list matching ours, so its object is
                // adopted and its current index and state are shared; it holds nothing or an empty
                // list, so ours is installed; or it holds a different non-empty list, which is
                // left playing untouched.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.matches(currentPlaylist))
                    {
                        // Use the service's playlist
                        playlist = currentPlaylist;
                        // Start index 0 with no auto-play, so nothing starts until the user or a
                        // pending auto-play asks for it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Points the existing adapter at the adopted object so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // Set our playlist on the service, paused at beginning
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit row from the intent wins over a generic auto-play of row 0; both
                // flags are cleared so that refreshList does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the saved preferences, falling back to the playlist or
            // the service only when no preferences are available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache binding: once connected, audioCacheService becomes available to hasCachedFile,
     * CacheSyncTask and the download, cancel, reset and delete menu actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            // selectFile runs before loadAndMerge, in this order, each with a fixed file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio483726_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioCacheService itself is not cleared here, so code that only null-checks it can
            // still reach the disconnected service.
            cacheBound = false;
            pendingSync = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
                                                  {
                                                      @Override
                                                      public final void run()
                                                      {
                                                          if (currentTimeView != null)
                                                          {
                                                              currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                              blinkVisible = !blinkVisible;
                                                          }
                                                      }
                                                  });

    /**
     * Polls the service once a second while it plays: each run writes the position to the seek bar
     * and the time text, then reposts itself on the seek bar only if isPlaying is still true, so
     * the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
                                       {
                                           @Override
                                           public final void run()
                                           {
                                               if (audioService != null)
                                               {
                                                   // As long as we're playing, update progress every second
                                                   if (seekBar != null)
                                                   {
                                                       // After onStop clears seekBar, a run that was
                                                       // already posted does nothing and does not repost,
                                                       // which also ends the loop.
                                                       int position = audioService.getPosition();
                                                       // -1 means the service has no position; the time
                                                       // text then reads 0:00.
                                                       if (position != -1)
                                                       {
                                                           seekBar.setProgress(position);
                                                           setCurrentTimeText(TimeFormatter.format(position));
                                                       }
                                                       else
                                                       {
                                                           seekBar.setProgress(position);
                                                           setCurrentTimeText("0:00");
                                                       }

                                                       // Now post it again in one second
                                                       if (audioService.isPlaying())
                                                           seekBar.postDelayed(progressUpdater, 1000L);
                                                   }
                                               }
                                           }
                                       };

    /**
     * Builds the share text for a row: the title, then album, artist and year in brackets, then
     * the URL when showsUrl is true. For example title Song, album A and year 1999 give Song (A,
     * 1999); with no title only the URL is used and the other fields are skipped. The result
     * always passes through the listening_to format string, even when the label is empty.
     */
    private String buildTrackLabel(AudioItem track)
    {
        String trackLabel = "";
        if (track != null)
        {
            String title = track.title;
            if (title == null || title.length() <= 0)
            {
                String url = track.url;
                if (url != null && url.length() > 0)
                    trackLabel = track.url;
            }
            else
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                trackLabel = title;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators go only between present parts: artist B and year 2001 with no album
                // give Song (B, 2001).
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackLabel += " (";

                    if (hasAlbum)
                    {
                        trackLabel += album;
                        if (hasArtist)
                            trackLabel += ", " + artist;
                        if (hasYear)
                            trackLabel += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackLabel += artist;
                        if (hasYear)
                            trackLabel += ", " + year;
                    }
                    else if (hasYear)
                        trackLabel += year;

                    trackLabel += ")";
                }

                // Only reached for titled tracks; a single space separates the URL from the text
                // before it.
                if (track.showsUrl())
                {
                    if (trackLabel.length() > 0)
                        trackLabel += " ";
                    trackLabel += track.url;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Storage step of setting a sound, reached once system settings can be written. It records the
     * pending request, then either asks for the storage permission, whose answer comes to
     * onRequestPermissionsResult, or, when it is already granted, sets the sound straight away.
     * type is the row position from the context menu, not a RingtoneManager type.
     */
    private void requestStoragePermissionAndSet(final int requestCode,
                                                final int type)
    {
        pendingRequestCode = requestCode;
        pendingSetType = type;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system wants a rationale shown, the permission request is issued only after
            // the user confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // The request code comes back in
                                              // onRequestPermissionsResult, where it selects
                                              // ringtone, notification or alarm.
                                              ActivityCompat.requestPermissions(Audio483726.this,
                                                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                pendingRequestCode);
                                              // onRequestPermissionResult will be called
                                              break;
                                          // Any other button is handled like the negative one and
                                          // drops the pending request.
                                          default:
                                          case DialogInterface.BUTTON_NEGATIVE:
                                              pendingRequestCode = -1;
                                              pendingSetType = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingSetType = -1;
                                      }
                                  });
            else
                // No explanation needed
                ActivityCompat.requestPermissions(this,
                                                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            // onRequestPermissionResult will be called
        }
        else
        {
            // Permission has been granted
            switch (requestCode)
            {
            // Request codes 1, 2 and 3 map to ringtone, notification sound and alarm, the same
            // numbering as the context menu groups.
            case 1:
                setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Reset after the direct path in the same way onRequestPermissionsResult resets after
            // the asynchronous one.
            pendingRequestCode = -1;
            pendingSetType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the caller's age
     * limit as an extra; the outcome arrives as a PLAYLIST_LOADED broadcast, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio483726_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483726_playlist.json");
        loadIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Fills the track info fields shown in the track info dialog
    private void applyTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // With real info, the title gains the info description after a blank line, and the
        // statistics block has five lines: status, current and total listeners, peak, maximum and
        // bitrate, joined by the system line separator. TrackInfo2.empty() is compared by
        // identity, so only that exact object counts as no info.
        String html;
        if (info != null && info != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getDescription().length() > 0 ?
                              item.title + newline + newline + info.getDescription() :
                              item.title);

            // Any non-zero online value selects the online status string.
            html = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            html += newline;
            html += getString(R.string.metadata_current_listeners,
                              Integer.valueOf(info.currentListeners),
                              Integer.valueOf(info.totalListeners));
            html += newline;
            html += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            html += newline;
            html += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            html += newline;
            html += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            html = "";
        }

        // Artist, album and year are blanked in both branches, so after applyTrackInfo
        // onPrepareDialog hides those three sections.
        trackInfoShoutcast = html;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the fetched info.
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the lookup results, which may arrive off the UI thread. The pending fields
     * are cleared at once so that onDestroy or a cancel of the progress dialog leaves the finished
     * task alone; the dialog swap is posted to the main-thread handler because dialogs must be
     * handled on the UI thread.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info)
    {
        // Regardless of result, set our task to null so we don't cancel it if activity stopped
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                         {
                             @Override
                             public final void run()
                             {
                                 // Dismiss the progress dialog
                                 removeDialog(3);

                                 // The fields are filled before showDialog(2) because
                                 // onPrepareDialog copies them into the views.
                                 applyTrackInfo(item, info);
                                 // A new result opens scrolled to the top.
                                 trackInfoScrollY = 0;

                                 // Set before showDialog so onPrepareDialog fills the views and
                                 // onSaveInstanceState records the dialog as open.
                                 showingTrackInfo = true;
                                 showDialog(2);

                                 hasChanged(item.url);
                             }
                         });
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon tinted with tintColor; SHUFFLE keeps the current
     * drawable and tints it with accentColor, marking the mode as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
     * saves the mode as PLAYLIST_MODE and optionally shows a toast. Saving is what makes the
     * choice stick, because getShuffleMode reads the preference before the playlist or the
     * service.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
    {
        // Shuffle
        if (playlist != null)
        {
            // Apply now to set shuffled list, if any
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // Apply it to the list in the service as well as to the local list
            servicePlaylist.shuffleMode = mode;

            // The service list is reshuffled only when it does not already contain the local list
            // shuffled just above, or when there is no local list, so a shared list is not
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ?
                 !servicePlaylist.containsPlaylist(playlist) :
                 true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // Save it
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Options-menu selections pass null and get no toast; taps on the indicator pass a
        // message.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending up filtered with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, redraws the indicator and saves it
     * as REPEAT_MODE, which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save it
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back presses
     * and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when started is true and the service
     * holds this playlist, so a service busy with another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean started)
    {
        // Show pause instead of play while this playlist is playing
        boolean showPause = started && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True if a cached file with this name exists on storage
    private boolean hasCachedFile(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise it asks the
        // cache service for the file path and checks that the file exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastTrackHtml; null gives false, which for a
     * live item means the empty info is shown without a fetch.
     */
    private boolean hasChanged(String html)
    {
        return html != null && !html.equals(lastTrackHtml);
    }

    /**
     * Settings step, needed first on API level M and later when canWriteSettings is false. After
     * the user confirms, the system write-settings screen for this package opens with request code
     * 50, and onActivityResult continues to the storage step using the stored pending values.
     */
    private void requestWriteSettingsAndSet(final int requestCode,
                                            final int type)
    {
        pendingRequestCode = requestCode;
        pendingSetType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                      startActivityForResult(intent, 50);
                                      break;
                                  default:
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingRequestCode = -1;
                                      pendingSetType = -1;
                                      break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingSetType = -1;
                              }
                          });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new list to playlist before calling, so the isSameAs check below
        // compares the service's list with the new list itself; when they differ and do not even
        // match, the method returns without installing anything, leaving the service on its other
        // list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.syncState();
                if (!currentPlaylist.isSameAs(playlist))
                {
                    if (!currentPlaylist.matches(newPlaylist))
                        return;

                    // The service's current index is kept if it still points at the item the
                    // service is playing; otherwise that item is looked up in the new list, first
                    // as an item, then by URL. For example index 3 holding the playing track
                    // carries over as 3; if it does not, and the track sits at 5 in the new list,
                    // 5 is used.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Search using item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUrl(item.url);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Player state is copied whenever the service had a list, so the new list reports
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Without a service list the new list is installed directly; startIndex is reset to 0
            // in both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * baseColor -1 means no color came from the toolbar swatch: the accent is then the toolbar
     * theme's text color, and when no toolbar theme attribute resolves, accentColor keeps its
     * previous value. tintColor starts equal to accentColor and becomes the theme's secondary
     * color when a toolbar theme exists. Both are then applied to the player controls.
     */
    private void applyThemeColors(int baseColor)
    {
        if (baseColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                baseColor = ThemeUtils.textColor(ThemeUtils.themedContext(this, toolbarTheme));
                accentColor = baseColor;
            }
        }
        else
            accentColor = baseColor;

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeUtils.secondaryColor(ThemeUtils.themedContext(this, toolbarTheme), accentColor);

        // Play button
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Pause button
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        // Previous button
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Next button
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle indicator
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(tintColor,
                                            PorterDuff.Mode.SRC_IN);

        // Repeat indicator
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(tintColor,
                                           PorterDuff.Mode.SRC_IN);

        // Total time
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    /**
     * pos is the row and type a RingtoneManager type. Checks run in order: mounted external
     * storage, a playlist, a valid row, a non-live item, and telephony for ringtones; each failure
     * shows a long toast and stops. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int pos, int type)
    {
        boolean isExternalStorageAvailable = hasExternalStorage();
        if (isExternalStorageAvailable)
        {
            String x;

            if (playlist != null)
            {
                // Check if selected item is eligible
                AudioItem item = null;
                if (playlist.isValidIndex(pos))
                    item = playlist.getItem(pos);

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // Live streams can't be set as ringtone
                        x = getSetTypeLabel(type);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, x), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service that sets the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.playlistFolder); // may be null
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String x = getSetTypeLabel(type);

            // Media not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, x), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays a row through the service. The local current index is set first; then, only if the
     * adapter has an item at that position and the service reference exists, the playlist is
     * installed and a play intent carrying TRACK_INDEX is started. When not bound yet, the same
     * intent is used to bind, and the UI update is left to onServiceConnected.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            // Set our playlist on the service, paused at beginning
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Makes updatePlaybackUi look the title view up again and write the new track's title.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Lower-cases the prefix and appends _event, giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the display string used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType)
    {
        int resId = 0;
        switch (setType)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(resId);
    }

    /**
     * statusText is stored even when null; it is what onSaveInstanceState saves and what
     * updatePlaybackUi and the receivers compare with no_track.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;    // even if null

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. A playlist
     * built from only the key, source, modes and class name is handed over through the manager's
     * static slot, then the EXPAND intent names the four arrays and the JSON file. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.action.EXPAND",
                                         null,
                                         this.getApplicationContext(),
                                         Audio483726_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio483726/playlist_127";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio483726_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483726_track_files);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483726_track_titles);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483726_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483726_track_types);

        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483726_playlist.json");

        // Save after expanding so that load doesn't have to expand every time
        expandIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and updated afterwards,
     * the saved scroll row is restored, and a pending auto-play starts if the service is stopped,
     * or paused on another list. A service playing another list is not interrupted, and with no
     * service yet the pending values are kept for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio483726));
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Start a pending auto-play
        if (playlist != null &&
            audioService != null)
        {
            // A row from the intent is consumed even when playback does not start, so it cannot
            // fire later.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlayingThisPlaylist))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Preferences file holding the saved shuffle and repeat modes, kept apart from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode comes first. getSavedRepeatMode returns null only when there is no
     * preferences object, because a missing key yields OFF, so the playlist and service fallbacks
     * are used only in that case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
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
     * Same order as getRepeatMode, with SEQUENTIAL as the value for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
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
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences settings = getPrefs();
        return settings != null ?
            Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences settings = getPrefs();
        return settings != null ?
            Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    /**
     * Scrolls to the saved listIndex, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlists only, so it stays true while the service is paused or stopped on this
     * list; the playback receiver and most UI updates act only when it holds.
     */
    private boolean isPlayingThisPlaylist()
    {
        // It is playing this playlist if the service operates on the same playlist
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none, which
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink()
    {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Requires the MEDIA_MOUNTED state exactly, so a read-only mount counts as unavailable.
     */
    private static boolean hasExternalStorage()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is recorded in refreshInProgress and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;   // show it once the menu item exists
        refreshInProgress = pending;
    }

    /**
     * Clears the recorded request too, so a menu built later starts without progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    /**
     * Redraws the controls from the service. When the service holds this list, the seek bar is
     * enabled; if prepared, its max becomes the duration, a title is filled in when none is shown,
     * position and total time are written, and the progress loop starts while playing. Otherwise
     * everything is reset to no_track and 0:00 and the rows are redrawn. Without a seek bar in the
     * layout nothing is updated.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Once the title view is known, the service title replaces only an absent or
                    // no_track title, so text set by now-playing or error broadcasts survives.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int position = audioService.getPosition();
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
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Only user drags seek, and only while the service still holds this list; the time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                   {
                                                       @Override
                                                       public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                                                       {
                                                           if (fromUser && audioService != null)
                                                           {
                                                               if (isPlayingThisPlaylist())
                                                                   audioService.seekTo(progress);
                                                               setCurrentTimeText(TimeFormatter.format(progress));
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

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file; the PLAYLIST_SAVED broadcast that follows is received with no action.
     */
    private void savePlaylist()
    {
        // Write serialized playlist to storage
        Intent saveIntent = new Intent("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio483726_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483726_playlist.json");
        Audio483726_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The time text is left visible after stopping, whichever phase the blink was in.
     */
    private void stopTitleBlink()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; a row tap plays that row
     * and records a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483726");
    }

    /**
     * Builds the row menu only for a valid row; the group id selects the action in
     * onContextItemSelected and the item id carries the row position. Track info needs an item,
     * the ringtone entry also needs telephony, and each other entry follows its allow flag.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio483726_activity_title);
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

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Get the parent information from a resource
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

    /**
     * Request 50 returns from the write-settings screen: if the grant now holds and a request is
     * pending, the storage step runs with the stored code and row; otherwise the pending request
     * is dropped. Every request code is also passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSetType != -1)
                    requestStoragePermissionAndSet(pendingRequestCode, pendingSetType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingSetType = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control buttons. Play hands the whole playlist to the service and asks it to play the
     * playlist's current row, 0 when there is no playlist. Previous and next go to the service
     * only when it holds this list; otherwise they just move the local current row and redraw the
     * list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Set our playlist on the service, paused at beginning
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    // PLAYER_TYPE is 0 here, as in onStart and in the download-and-play intent.
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483726");
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent to the service whichever list it is playing.
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Move to the previous item, UI only
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    // Skip to next item, UI only
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle between shuffle and sequential modes
                Playlist.ShuffleMode mode = getShuffleMode();
                // The toggle reads the saved mode, so it flips what the indicator shows even
                // before a playlist exists.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle between off, single and all repeat modes
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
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
     * Row actions: the item id is the row position, and -1 leaves everything to the superclass, as
     * do unknown groups. Groups 1 to 3 set a sound through the settings and storage steps, 4
     * shares, 6 opens track info, and 11 to 19 drive downloads, playback and the cache. Handled
     * groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id != -1)
        {
            switch (item.getGroupId())
            {
            case 1:
                // Ringtone
                if (ringtoneAllowed)
                {
                    // With settings writable, go straight to the storage step; otherwise ask for
                    // the settings grant first, which resumes through onActivityResult.
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, id);
                    else
                        requestWriteSettingsAndSet(1, id);
                }
                break;
            case 2:
                // Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, id);
                    else
                        requestWriteSettingsAndSet(2, id);
                }
                break;
            case 3:
                // Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, id);
                    else
                        requestWriteSettingsAndSet(3, id);
                }
                break;
            case 4:
                // Share
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        // getItem receives the row position; a null track gets an error toast
                        // instead of a share.
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            String trackLabel = buildTrackLabel(track);

                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null)
                    {
                        // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);
                    // Download then play, only for downloadable items that are not live streams.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
                    {
                        // Fresh request codes keep each PendingIntent distinct, since
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);

                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", selectedPlaylist.playlistId);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483726_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        // Lets the service load the playlist itself
                        Intent loadIntent = Audio483726_PlaylistManager.createLoadIntent(this,
                                                                                         "Audio483726_playlist.json");
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Started by the cache service once the download allows playing
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               playIntent,
                                                                               0);
                        // With a bound cache service the download is requested directly with the
                        // play PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                        // carries it and starts the cache service.
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadWithOptions(item2.url, false, true, pendingIntent);
                            else
                            {
                                // Just send intent to service, it will be created
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio483726");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);
                    // Download only: the same eligibility as group 11, with AUTOPLAY false and no
                    // play intent.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(item2.url, false);
                        else
                        {
                            // Just send intent to service, it will be created
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null)
                        audioCacheService.cancelDownload(item2.url);
                }
                break;
            }
            // Both groups play the row the same way a row tap does.
            case 14:
            case 15:
                playTrackAt(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483726");
                break;
            case 16:
            {
                // Pause and stop act only when the service holds this list and the row is
                // playable; the service is first set to start at 0 with no auto-play.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isPlayable(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Order it to pause
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isPlayable(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Order it to stop
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18:
            {
                // Restart from the beginning: when the service holds this list and the row is
                // playable, the player seeks to 0 and the cache's saved position for the row's key
                // is zeroed; otherwise only the cache position is zeroed, which needs a bound
                // cache service. Rows are redrawn only when one of these ran.
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPlaybackPosition(playlist.getItemKey(id), 0);
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getItemKey(id), 0);
                        handled = true;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
            {
                // Deletes the cached file, directly or through a DELETE intent that starts the
                // cache service.
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(item2.url);
                        else
                        {
                            // Just send intent to service, it will be created
                            Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                                             getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item2.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, because
     * the buttons live in the inflated layout. Saved state is then restored, the launching intent
     * is read on a fresh start only, and the playlist is built here or requested from the manager
     * unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483726_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = ((ImageButton)findViewById(R.id.prev));
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = ((ImageButton)findViewById(R.id.next));
        if (next != null)
            next.setOnClickListener(this);

        ImageButton indicatorShuffle = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read state from state object if the property is present
        boolean trackInfoNeedsToBeDisplayed = false;
        if (savedInstanceState != null)
        {
            // showingTrackInfo restores an open info dialog; a saved pending item means a lookup
            // was interrupted, and either one marks the track info as needing display.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoNeedsToBeDisplayed = showingTrackInfo;
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoNeedsToBeDisplayed = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is written at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on a fresh start, so a recreated activity does not play the intent's row again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is idle, an expandable track set is loaded from its saved JSON with a
        // one-day age limit, or a limit of 0 when track info is being restored; a non-expandable
        // set is built right here from the resource arrays.
        if (!Audio483726_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio483726_track_types,
                                                       R.array.Audio483726_track_files);
            if (playlistExpandable)
            {
                // Show refresh action whenever we have loaded a playlist
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoNeedsToBeDisplayed ?
                             86400000L : // one day
                             0L);
            }
            // Else build a (non-expanded) playlist here and display it
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio483726/playlist_127";

                Playlist.PlaylistBuilder trackBuilder = builder.setTracks(this, R.array.Audio483726_track_files,
                                                                          R.array.Audio483726_track_titles,
                                                                          R.array.Audio483726_track_descriptions,
                                                                          R.array.Audio483726_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {
            // Playlist is loading or expanding
            if (savedInstanceState == null)
            {
                // While the manager is busy, its broadcast will deliver the playlist; the flags
                // are recomputed only on a fresh start because a recreated activity restored them
                // above.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio483726_track_types,
                                                           R.array.Audio483726_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio483726_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no swatch color yet; onToolbarSwatchReady calls again with the swatch's text
        // color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from a layout inflated each time the dialog is built; both its OK
     * button and a cancel end showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel aborts the running lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case 2:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                   {
                       @Override
                       public final void onClick(DialogInterface di, int which)
                       {
                           showingTrackInfo = false;
                       }
                   })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                   {
                       @Override
                       public final void onCancel(DialogInterface di)
                       {
                           showingTrackInfo = false;
                       }
                   })
                .create();
            break;
        }
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                                               {
                                                   @Override
                                                   public final void onCancel(DialogInterface di)
                                                   {
                                                       // The cancel does nothing once showTrackInfo or
                                                       // dismissProgress has cleared pendingTask.
                                                       if (pendingTask != null)
                                                       {
                                                           pendingTask.cancel(true);
                                                           pendingTask = null;
                                                           pendingItem = null;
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when shareInActionBar is set, and
        // removed otherwise. The refresh entry exists only when needRefreshAction is set, and a
        // progress request recorded while the menu did not exist is replayed here.
        MenuItem item;
        if (shareInActionBar)
        {
            item = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, layout);
    }

    /**
     * Cancels a running lookup and stops the blink before teardown; audioService is dropped here,
     * while unbinding already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Options menu: refresh saves the scroll row and re-expands; shuffle entries change the mode
     * silently and return unhandled so the superclass also sees them; repeat entries change the
     * mode silently and do nothing without a playlist. Share builds its text from the service when
     * prepared, else from the playlist's current row, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        String trackLabel;
        Intent intent;

        int id = item.getItemId();
        switch (id)
        {
        case R.id.refresh:
            // Refresh; save list index and re-expand
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio483726");
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); // no toast
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); // no toast
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);  // no toast
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);  // no toast
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);  // no toast
            else
                handled = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Stop goes to the service whichever list it is playing.
        case R.id.stop:
            if (audioService != null)
            {
                // Order it to stop
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.share:
        {
            trackLabel = "";
            // A prepared service titled Song gives Song formatted through listening_to; an item
            // that shows its URL then appends a space and the URL.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track)))
                {
                    trackLabel = getString(R.string.listening_to, title);
                }

                AudioItem curItem = audioService.getCurrentItem();
                if (curItem != null && curItem.showsUrl())
                {
                    // Add URL
                    if (trackLabel.length() > 0)
                        trackLabel += " ";
                    trackLabel += curItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                trackLabel = buildTrackLabel(playlist.getCurrentItem());

            // Maybe the track has no info at all?
            if (trackLabel.length() == 0)
                trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
            startActivity(intent);
            break;
        }
        default:
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll row is saved on every pause so a later restore or refresh returns to it.
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the fields into five sections, hiding each
     * heading, divider and text whose field is empty. For dialog 3 it starts the lookup for
     * pendingItem: live streams through StreamInfoTask when the URL differs from lastTrackHtml,
     * assets through AssetInfoTask on an opened file descriptor, and everything else through
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // The views are filled only while the dialog is meant to be shown and its layout has
            // been inflated.
            if (showingTrackInfo &&
                trackInfoView != null)
                {
                    // Title
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title falls back to the track_has_no_title string.
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                           trackInfoTitle :
                                           getString(R.string.track_has_no_title)));

                    // Artist line
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Album line
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Year line
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Description line
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Final step, scroll to previous position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the text is laid out; the offset
                                // is restored only when the description section is shown.
                                scrollView.post(new Runnable()
                                                {
                                                    @Override
                                                    public final void run()
                                                    {
                                                        scrollView.scrollTo(0, trackInfoScrollY);
                                                    }
                                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
        }
        else if (id == 3)
        {
            // Get additional information about the selected track
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // An unchanged or null URL skips the fetch and shows the empty info, which
                    // leaves only the title and the description.
                    if (hasChanged(item.url))
                    {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio483726$TrackInfoDownloadListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                        return;
                    }

                    // Nothing new to fetch
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                // Process differently depending on whether or not item is an asset
                TrackInfoListener listener = new Audio483726$TrackInfoLoadedListener(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String assetPath = item.url;
                        // A playlist not loaded yet counts as no folder. A non-empty
                        // folder is prefixed, for example folder "music" and url "a.mp3" give
                        // "music/a.mp3".
                        String folder = playlist != null ? playlist.playlistFolder : null;
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;
                        // openFd throws IOException, for example for a missing asset; the pending
                        // fields are then cleared and a fallback runnable is posted instead.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio483726$TrackInfoFallbackRunnable(this, item));
                    }
                    return;
                }

                // Non-asset, non-live items are looked up by their URL in the background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { item.url });
                return;
            }

            // With no pending item there is nothing to fetch. The removal, with a toast, is posted
            // so that it runs after showDialog has finished showing the dialog.
            if (handler != null)
                handler.post(new Audio483726$TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the current shuffle and repeat modes
     * are checked, using the same saved-first lookup as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu sub;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                // Selected variant
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem checkedItem = sub.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                // Selected variant
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = sub.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionAndSet; an empty result array means the
     * request was cancelled, and a denial sets nothing. The pending values are cleared for every
     * request code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingSetType, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingSetType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingSetType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingSetType = -1;
    }

    /**
     * For an expandable set, returning from stopped re-syncs with the manager: status EXPANDED
     * runs a new expansion, SAVED reloads the JSON with a one-day limit, and other states do
     * nothing. The ad resumes only for expandable sets.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            final PlaylistStatus status = Audio483726_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flag that we are changing configuration
        configChanging = true;
        // Runs during a configuration change after onPause, so configChanging stays true until the
        // next onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is captured only
     * while the dialog is showing; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);

        if (pendingItem != null)
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        icicle.putString("LastBad7Html", lastTrackHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless already bound or binding, registers the three local receivers, each
     * only if it is not registered yet, and redraws the controls with whatever service reference
     * is held; onServiceConnected redraws again once the binding completes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver to get playback feedback from audio service
        if (audioServiceReceiver == null)
        {
            // State, now-playing text, position, track and error broadcasts from the playback
            // service.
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

        // Create broadcast receiver to get feedback from set ringtone service
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create broadcast receiver to get feedback from playlist manager service
        if (playlistManagerReceiver == null)
        {
            // Load, not-loaded, save, expand and error results from this activity's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI to reflect a possibly running playlist
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds, and unregisters the three receivers,
     * nulling them so the next onStart registers fresh ones. Cached views are cleared and the
     * refresh progress is hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save list
        if (playlistExpandable && !Audio483726_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means the swatch has no background color, so the controls keep theirs; the text color is
     * passed on even when it is -1, in which case applyThemeColors uses the toolbar theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout for the base class's content setup.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService between onStart and onStop;
     * neither branch changes the activity.
     */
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
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the saved modes, sync it to the service and redraw the list; LOADED also saves it back and
     * refreshes the controls, while EXPANDED ends the refresh progress. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Is the service playing our playlist?
                boolean isServicingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                // Restore user state; repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio483726_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the current one in place.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Write playlist to storage
                    savePlaylist();

                    // A service that was on the old list is moved onto the new object, even when
                    // syncServicePlaylist returned early.
                    if (isServicingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                        startTitleBlink();
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Is the service playing our playlist?
                boolean isServicingPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                // Restore user state; repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio483726_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (isServicingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends even when no playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.Audio483726.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local shadows the statusText field, so the track title text is left as it
                // is.
                String statusText = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // Tells us in what context we failed
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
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
        }
    }

    /**
     * Playback feedback. Every broadcast is ignored unless the service holds this playlist.
     * STATE_CHANGED drives the buttons, blink and progress per state and redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be the name of a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                case Preparing:
                    // Reset title
                    if (audioService != null)
                        setTrackTitle(audioService.getTrackTitle());
                    // Preparing already shows pause, because playback is about to start.
                    updatePlayPauseButtons(true);
                    stopTitleBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // seekBar may have been cleared since the last redraw, so it is looked up
                    // again here.
                    if (seekBar == null)
                        seekBar = ((SeekBar)findViewById(R.id.seekbar));
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    // Update buttons
                    updatePlayPauseButtons(false);
                    stopTitleBlink();

                    // Service is stopped, so clear track title
                    if (statusText != null &&
                        !(statusText.equals(getString(R.string.no_track))))
                        setTrackTitle("");
                    break;
                case Playing:
                    // A full redraw reads the new duration and restarts the progress loop.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused blinks the time text until a Preparing, Stopped or Playing state
                    // stops it.
                    startTitleBlink();
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String info = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

                // Don't show the text if service is stopped
                if (info == null || info.length() == 0)
                    info = getString(R.string.no_track);
                else if ((audioService != null &&
                          audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null &&
                          !(statusText.equals(getString(R.string.no_track)))))
                        info = "";
                setTrackTitle(info);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Synchronizes the cache states of the playlist's tracks with the network and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audio483726 owner;

        @Override
        protected final Object doInBackground(Object[] v)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;

            if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // The network type is read once per run; Wi-Fi together with an existing file is
                // what lets a downloaded entry stay retained.
                boolean isOnWifi = NetworkState.isOnWifi();
                boolean isOnMobile = NetworkState.isOnMobile();
                if (owner.audioService != null)
                {
                    boolean isPlayingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // The player's current item only counts when the service holds this list;
                    // otherwise AudioItem.empty() is compared, and isItem is only used together
                    // with isPlayingThisPlaylist.
                    AudioItem playerItem = (isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            boolean isItem = item.matchesTrack(playerItem);

                            // Retention rules: a retained entry loses retention unless on Wi-Fi
                            // with its file present; an unretained DOWNLOADED entry becomes
                            // retained on Wi-Fi with the file present and is reset to NONE
                            // otherwise. For example, on mobile data a retained entry is released
                            // and result becomes true.
                            if (owner.audioCacheService.isInCache(key))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                                if (cacheItem.retained)
                                {
                                    if (!(isOnWifi && owner.hasCachedFile(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setRetained(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isOnWifi && owner.hasCachedFile(cacheItem.fileName))
                                        owner.audioCacheService.setRetained(key, true);
                                    else
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    result = true;
                                }

                                // QUEUED entries are handed to download again on mobile data if
                                // still eligible; PLAYING or STREAMING entries that are not the
                                // service's current track of this list become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnMobile && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Check if item is eligible before we enqueue it
                                    if (item.isDownloadable() && !item.type.isLive())
                                        owner.audioCacheService.download(item.url, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!isPlayingThisPlaylist || !isItem))
                                {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Sync track with player item
                            if (isPlayingThisPlaylist && isItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    owner.audioCacheService.setStatus(key,
                                                                      (owner.audioService.isStreaming() ?
                                                                       CacheItem.CacheState.STREAMING :
                                                                       CacheItem.CacheState.PLAYING));
                                    result = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the retention rules run; the continue statements skip
                    // unchanged rows so they do not set result.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.url;
                            if (owner.audioCacheService.isInCache(key))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                                if (cacheItem.retained)
                                {
                                    if (isOnWifi && owner.hasCachedFile(cacheItem.fileName))
                                        continue;
                                    owner.audioCacheService.setRetained(key, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isOnWifi && owner.hasCachedFile(cacheItem.fileName))
                                        owner.audioCacheService.setRetained(key, true);
                                    else
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object v)
        {
            Boolean result = (Boolean)v;
            // Redraws the rows only for an uncancelled run that changed something, and only while
            // the list view exists.
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // The steps the track-info classes (Audio483726$TrackInfoLoadedListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void dismissProgress()
    {
        // Clearing pendingTask also means a cancel of the progress dialog and onDestroy leave the
        // finished task alone.
        pendingTask = null;
        pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void updateTrackInfoViews()
    {
        // removeDialog discards the built dialog, so the next showDialog(2) goes through
        // onCreateDialog and inflates a fresh trackInfoView.
        removeDialog(2);
    }

    /** The info dialog opens at its top. */
    void hideTrackInfoPanel()
    {
        // onPrepareDialog posts a scroll to this offset, and only when the description section is
        // shown.
        trackInfoScrollY = 0;
    }
}
