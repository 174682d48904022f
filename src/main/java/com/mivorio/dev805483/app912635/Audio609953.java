/*
 * Shows an audio playlist as a track list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound playback service that does the playing. The playlist is either
 * built at once from resource arrays or requested from a playlist manager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver; playback state, position and title
 * changes reach AudioServiceReceiver the same way. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the activity's and the service's playlist. onStart binds and
 * registers receivers, onStop saves, unbinds and unregisters, and track info runs through a
 * progress dialog, a background task and showTrackInfo.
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
 * The activity is its own click listener for the control buttons and the adapter callbacks, so
 * taps on rows, row context menus and the playback controls all end in methods of this class. It
 * keeps two playlist references in step: its own field and the one held by the bound AudioService,
 * which may become the same instance once the service connects.
 */
public class Audio609953 extends
        MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener,
        PlaylistAdapter2.ActionCallbackOne,
        PlaylistAdapter2.ActionCallbackTwo {

    private static final String audioModuleId = "Audio609953";
    /**
     * File name handed to the playlist manager on every load, expand and save request, so all
     * three work on the same stored playlist.
     */
    private static final String audioPlaylistFilename = audioModuleId + "_playlist.json";
    /**
     * The cache service connection selects this file first and then merges the module's pruned
     * cache file into it; the order of those two calls follows the order in the connection
     * callback.
     */
    private static final String audioCacheFilename = "audio_cache.dat";
    private static final String audioCachePrunedFilename = audioModuleId + "_cache.dat";

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarSwatchColor;

    private static boolean firstLaunch = true;

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The trackInfo* strings hold what the track info dialog shows; showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across recreation so
     * a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being looked up. The context menu sets it before
     * showDialog(PROGRESS_DIALOG); non-null means a lookup is in progress, and it is saved under
     * "GettingTrackInfo" so onCreate can tell a lookup was interrupted.
     */
    AudioItem pendingItem;

    /**
     * The background task doing the current lookup; kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a track's uri by isNewHtml; when a live item's uri equals it, onPrepareDialog
     * skips the metadata download and shows the dialog with an empty result. Marked volatile
     * because it is read and written from more than one thread context.
     */
    volatile String lastBadHtml;

    /**
     * Set in onCreate from Playlist.isExpandable; it decides whether the playlist comes from the
     * manager service, whether onRestart reloads it and whether onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Passed to AppUtils.getAppName to build the share text used when no track text is available.
     */
    int appIconRes = -1;

    /**
     * Auto-play requests consumed once the service and playlist are both ready: autoPlayTrack is a
     * track index, with -1 meaning none, and playFirstOnLoad asks for track 0. Both are cleared
     * after use so a later reconnect or list refresh does not start playback again.
     */
    private boolean playFirstOnLoad;
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string to decide whether the title still needs to be filled or cleared.
     */
    private String statusText;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * refreshSpinning records a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner later; needsRefresh decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean needsRefresh;

    // The type of player used
    private PlayerType playerType = PlayerType.STREAM;

    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds the same list, onServiceConnected
     * replaces this with the service's instance so index and modes are shared.
     */
    private Playlist playlist;

    private CacheListener cacheObserver;

	/**
	 * Both service fields are filled from the ServiceBinder's reference when the matching
	 * connection reports in, and stay null until then, so every user checks them first.
	 */
	private AudioService audioService;

    private AudioCacheService cacheService;

    private CacheSyncTask cacheSyncTask;

    /**
     * Sends a LOAD request for the stored playlist file with a maximum age in milliseconds; the
     * answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver fall back to expandPlaylist. Callers pass 86400000 (24 × 60 × 60 × 1000, one day)
     * or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.action.LOAD",
                null, this, Audio609953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", audioPlaylistFilename);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns true when a phone type other than NONE is reported, and also when no
     * TelephonyManager is available. The ringtone menu entry is only added, and a ringtone only
     * set, when this is true.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called when a track info lookup finishes. The lookup state is cleared at once, then the
     * dialog work is posted to the handler, which was created on the main thread, so the dialogs
     * are removed and shown on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String status;
                    // A null result or DownloadResult.empty() means there is no stream data: only
                    // the item title is shown, and the empty status string makes onPrepareDialog
                    // hide the stream section.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        status = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // With stream data the song title goes under the item title after a blank
                        // line; for item "Radio X" playing "Song A" the title becomes "Radio X",
                        // an empty line, then "Song A".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + result.getSongTitle();
                        } else
                            trackInfoTitle = item.title;
                        // Builds five lines joined by the platform line separator: offline or
                        // online (status 0 means offline), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        status = getString(result.status == 0 ?
                                R.string.metadata_status_offline
                                : R.string.metadata_status_online) + newline
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are cleared because this path has none of them; empty
                    // strings make onPrepareDialog hide those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog content always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog builds the dialog through onCreateDialog only the first time for
                    // this id, but calls onPrepareDialog every time, which is where the fields
                    // above reach the views.
                    showDialog(Audio609953.TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with tintColor, so the accent colour marks
     * shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. When both refer
     * to the same instance, the first shuffle already reordered it and hasSameOrder is true, so
     * the service's list is not shuffled a second time; a separate service list is shuffled only
     * when its order differs. The mode is then drawn, stored and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        // Store the shuffle mode in the activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Store the shuffle mode in the service's playlist
        Playlist itemPlaylist = null;
        if (audioService != null)
            itemPlaylist = audioService.getPlaylist();
        if (itemPlaylist != null) {
            itemPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        !itemPlaylist.hasSameOrder(playlist)) {
                    itemPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // Stored as the enum name so loadShufflePref can turn it back with valueOf; commit
                // writes synchronously before the toast.
                prefsEdit.putString(PREF_SHUFFLE, mode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in the accent
     * colour, ALL_TRACKS the plain icon in the accent colour; other values fall back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter while the activity's playlist gets the field
     * directly; the mode is then drawn, stored under PREF_REPEAT and optionally toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Store the repeat mode in the activity's playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_REPEAT, mode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast is created lazily and reused, so repeated taps on shuffle or repeat change the
     * text of the same toast instead of creating a new one each time. Null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons report to positiveListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling with back or a tap outside goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown and play hidden only when something is playing and the service's playlist is
     * this screen's list; otherwise play is shown, so playback of another list leaves this screen
     * offering play. The buttons are looked up lazily because onStop and other paths may leave the
     * fields null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean ourPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (ourPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (ourPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null counts as not new, so a missing uri never starts a metadata download.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Context menu group ids
    private final static int SET_RINGTONE_CONTEXT_MENU_ITEM = 1;
    private final static int SET_NOTIFICATION_SOUND_CONTEXT_MENU_ITEM = 2;
    private final static int SET_ALARM_SOUND_CONTEXT_MENU_ITEM = 3;
    private final static int SHARE_CONTEXT_MENU_ITEM = 4;
    private final static int TRACK_INFO_CONTEXT_MENU_ITEM = 6;

    private final static int PLAY_AND_CACHE_MENU_ITEM = 11;
    private final static int ADD_TO_CACHE_MENU_ITEM = 12;
    private final static int PURGE_FROM_CACHE_MENU_ITEM = 13;

    private final static int PLAY_TRACK_CONTEXT_MENU_ITEM = 14;
    private final static int PLAY_CACHED_TRACK_CONTEXT_MENU_ITEM = 15;
    private final static int PAUSE_TRACK_CONTEXT_MENU_ITEM = 16;
    private final static int STOP_TRACK_CONTEXT_MENU_ITEM = 17;
    private final static int JUMP_TO_START_MENU_ITEM = 18;
    private final static int DELETE_FROM_CACHE_MENU_ITEM = 19;

    private Toast toast;

	/**
	 * Starting colours for the controls; applyThemeColors replaces them at the end of onCreate
	 * whenever the toolbar theme resolves.
	 */
	private int accentColor = -536870913;
    private int tintColor = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect; bindingStarted
	 * stops onStart from issuing a second bindService while one is still pending. onStop resets
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	/**
	 * Once the playback service connects, the seek bar and title are brought up to date, the
	 * paused blink is restarted, the two playlists are reconciled and any pending auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	    	@Override
            public void onServiceConnected(ComponentName className,
                    IBinder binder) {
            	audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            	serviceBound = true;
            	updateSeekBar();
    		    // A paused track of this list makes the elapsed-time text blink, the same signal
    		    // AudioServiceReceiver gives when the state changes to Paused.
    		    if (audioService != null &&
    		    		isPlayingThisPlaylist() &&
    		    		audioService.getState() == AudioService.PlaybackState.Paused) {
    		        if (titleBlinker != null)
    		        	titleBlinker.start();
    		    }

            	// If the service holds a non-empty list equal to ours, its instance replaces ours
            	// and the adapter is pointed at it, so both share index and modes. If the service
            	// holds nothing or an empty list, ours is handed over. A different non-empty list
            	// in the service is left alone.
            	if (playlist != null &&
                        audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null &&
                            serviceList.size() != 0) {
                        if (playlist.isSameList(serviceList)) {
                            playlist = serviceList;
                            audioService.instanceMode = 0;
                            audioService.setForceRestart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.instanceMode = 0;
                        audioService.setForceRestart(false);
                    }

                    // Play a track if one is specified to auto-play.
                    // Otherwise, start from the beginning if requested.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);

                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrack(0);

                        playFirstOnLoad = false;
                    }
            	}
            	// The indicators are redrawn because the playlist may have just been replaced.
            	updateShuffleIndicator(getShuffleMode());
            	updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            	// Only the flag is cleared; audioService keeps its reference until onDestroy.
            	serviceBound = false;
            }
        };

    private boolean cacheBound;

    /**
     * Keeps the cache service reference, points it at the shared cache file and merges this
     * module's pruned cache file into it, in that order. On disconnect the observer is dropped
     * along with the flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
        	cacheBound = true;
        	cacheService.selectFile(audioCacheFilename);
            cacheService.loadAndMerge(audioCachePrunedFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	cacheBound = false;
        	cacheObserver = null;
        }
    };

    /**
     * If the refresh menu item exists, its action view is expanded now; otherwise the request is
     * remembered in refreshSpinning and onCreateOptionsMenu starts it once the item is found. For
     * example, expandPlaylist can run before the options menu is created.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Each tick shows the elapsed time if blinkVisible was true and hides it otherwise, then flips
     * the flag; starting from false, the first tick hides the text and the second shows it.
     * Started while paused and stopped by resetTimeBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and elapsed time, using "0:00" when the
     * position is -1, and reposts itself after 1000 ms only while the service is playing, so the
     * loop ends on its own once playback stops or the service or seek bar reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
    private boolean showShareItem = true;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread that owns the views.
     */
    private final Handler handler = new Handler();

    /**
     * Dispatches the control buttons by view id; null views are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

    	int id = v.getId();

        // Play hands the activity's playlist to the service, then starts the service with the play
        // action, the playlist's current index (0 when there is no playlist) and player type 0.
        if (id == R.id.play) {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.instanceMode = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(intent);

            String eventName = getAnalyticsEvent();
            String activityName = Audio609953.this.getActivityTitleForAnalytics();
            Analytics.logEvent(
                    "Audio", "Play", "Audio609953");
        } else if (id == R.id.pause) {
        	// Don't do anything if the service wasn't started
        	if (audioService == null)
        		return;
            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
        	// Don't do anything if the service wasn't started
        	if (audioService == null)
        		return;
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);

        } else if (id == R.id.prev) {
            // When the service plays this list, previous is sent to the service; otherwise only
            // the local playlist's current index moves back and the list is redrawn so the
            // highlighted row follows. With no playlist a toast explains why nothing happened.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        Audio609953.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast
                            .makeText(
                                    Audio609953.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances its own list when it plays ours,
            // otherwise the local cursor advances with reason MANUAL and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        Audio609953.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast
                            .makeText(
                                    Audio609953.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609953_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
    	boolean help = Audio609953.parentChecker.isReachable(Audio609953.this, "material");
        return help;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int displayRotation = -1;

    /**
     * Order matters here: the controls stub is inflated before its buttons are looked up, saved
     * state is restored before the playlist is requested (its values decide the request's max
     * age), and theme colours are applied last so every inflated control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609953_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Add a handler to the previous and next buttons.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. A saved pendingItem means a
        // lookup was interrupted, which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = pendingItem != null;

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

            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // Three cases: with the manager idle and an expandable playlist, a load is requested; with
        // the manager idle and a fixed playlist, it is built at once from the resource arrays and
        // shown; with the manager already loading or expanding, no new request is sent and only
        // the flags and spinner are set, leaving the result to the broadcast receiver.
        if (!Audio609953_PlaylistManager.isLoadingOrExpanding(Audio609953.this)) {
            playlistExpandable = Playlist.isExpandable(Audio609953.this,
                    R.array.Audio609953_track_types, R.array.Audio609953_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // Load the playlist if it is older than a day, or right away
                // when track info is being shown or fetched.
                long maxAge = 86400000L;
                if (showingTrackInfo || needTrackInfo)
                    maxAge = 0;
                // For example, with a track info dialog open the max age is 0 instead of 86400000.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // The builder's path, expand mode, modes and owning activity class name match
                // those set in expandPlaylist, so both ways of building give lists of the same
                // shape.
                builder.path = audioModuleId + "/playlist_7";
                Playlist.PlaylistExpander resourceBuilder =
                        builder.fromResources(this,
                                R.array.Audio609953_track_files,
                                R.array.Audio609953_track_titles,
                                R.array.Audio609953_track_descriptions,
                                R.array.Audio609953_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = Audio609953.this.getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio609953.this,
                        R.array.Audio609953_track_types, R.array.Audio609953_track_files);
                // On a restart while the manager is busy, needsRefresh follows expandability; a
                // restored activity keeps the values read from the bundle instead.
                needsRefresh = playlistExpandable;
            }
            if (Audio609953_PlaylistManager.isExpanding(Audio609953.this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.loadAds(Audio609953.this, layout);

        WindowManager windowManager = (WindowManager)
                getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent colour from the toolbar theme.
        Audio609953.this.applyThemeColors(-1);
    }

    private View trackInfoView;

    int trackInfoScrollY;

    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Activity builds each managed dialog once per id and then reuses it; content is filled in
     * onPrepareDialog. Both the OK button and cancel clear showingTrackInfo, so a recreated
     * activity does not reopen the info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Audio609953.this);
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup, clears the pending item so it
                // is not saved, and removes the dialog so the next showDialog creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * TRACK_INFO_DIALOG copies the trackInfo* fields into the view; PROGRESS_DIALOG starts the
     * lookup for pendingItem, so every showDialog(PROGRESS_DIALOG) begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is updated unless the dialog is meant to be showing and its view has
                // been inflated.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView titleView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(
                                trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream status and description are each handled the same
                    // way: heading, divider and text are shown together when the string is
                    // non-empty and hidden together when it is null or empty. After showTrackInfo,
                    // only the title, the stream status (if any) and the description can appear.
                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView view = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    heading =
                            trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    heading =
                            trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after the dialog has been laid out; it
                            // restores trackInfoScrollY, which onSaveInstanceState saved and
                            // showTrackInfo resets to 0.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // There is nothing to fetch. The removal, with a toast, is posted so it happens after
                // showDialog has finished with this dialog.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio609953$TrackInfoErrorRunnable(this));
                    }
                    break;
                }

				// Live items get stream metadata from a MetadataTask started with the item's uri,
				// unless that uri equals lastBadHtml, in which case the dialog is shown with an
				// empty result straight away.
				if (pendingItem.type.isLive()) {
                    // Check to see if the HTML for the item is new.
                    // If so, get new metadata for the item.
                    if (isNewHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;

                        StreamInfoTask.DownloadListener2 callback = new Audio609953$TrackInfoDownloadListener(this, item);

                        pendingItem = item;

                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
    					String streamUrl = item.uri;
    					metadataTask.execute(new String[] { streamUrl });
                    } else {
    					showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                } else {
                    // Not an Internet stream, but might be a local file or a
                    // file in our assets folder.
                    final AudioItem item = pendingItem;

                    TrackInfoListener callback = new Audio609953$TrackInfoLoadedListener(this, item);

                    pendingItem = item;

                    // Asset tracks are opened from the app's assets, prefixed by the playlist's
                    // folder when there is a non-empty one: folder "music" and uri "a.mp3" open
                    // "music/a.mp3", no folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd =
                                    getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio609953$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets are read by a FetchTask from
                        // their uri.
                        FetchTask fetchTask = new FetchTask(callback);
                        infoTask = fetchTask;

						String trackPath = item.uri;
						fetchTask.execute(new String[] { trackPath });
                    }
                }

                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdManager.loadAds(
                Audio609953.this, layout);
    }

    /**
     * A cancelled AsyncTask does not run onPostExecute, so a lookup still running gets no chance
     * to show dialogs on a destroyed activity; the blinker is stopped for the same reason.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is forced onto the action bar when sharing is shown; the refresh item is kept
     * only when the playlist can be refreshed, and a spinner requested earlier is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.
                    findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh saves the scroll position before expanding so the list can be put back where it was.
     * Share builds its text from the service's now-playing text and current shareable uri when a
     * track is active, otherwise from the local current item, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        Intent intent = null;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            String eventName = getAnalyticsEvent();
            String activityName = Audio609953.this.getActivityTitleForAnalytics();
            Analytics.logEvent(
                    "Audio", "Refresh", "Audio609953");

            handled = true;
        } else if (id == R.id.share) {
            String trackName = "";
            if (audioService != null &&
                    audioService.hasActiveTrack()) {
                String name = audioService.getNowPlayingText();

                if (name != null &&
                        name.length() > 0 && !
                        name.equals(getString(R.string.no_track))) {
                    // For example, now-playing "Song A" with a shareable uri becomes the
                    // listening_to text for "Song A", a space and the uri.
                    trackName = getString(R.string.listening_to, name);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null &&
                        item2.isShareableUri()) {
                    if (trackName.length() > 0)
                        trackName += " ";
                    trackName += item2.uri;
                }
            } else {
                if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                    trackName = formatNowPlaying(
                            playlist.getCurrentItem());
            }

            if (trackName.length() == 0) {
                trackName = getString(R.string.listening_to,
                        AppUtils.getAppName(Audio609953.this,
                                appIconRes));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);

            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null,
                        Audio609953.this, audioService.getClass());
                startService(intent);
            }

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);

            // handled stays false for the shuffle items, so the superclass also receives them
            // after the mode is set.
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);

            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast
                    .makeText(Audio609953.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat sub-items always
     * match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu menu2 = modeItem.getSubMenu();
            if (menu2 != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int currentId = shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkItem = menu2.findItem(currentId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu menu2 = modeItem.getSubMenu();
            if (menu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        currentId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkItem = menu2.findItem(currentId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track position and the group id carries the action, as set up in
     * onTrackContextMenu; an id of -1 and unknown groups go to the superclass. Every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            Intent intent;

            int id = item.getGroupId();
            switch (id) {
            // The lookup itself starts in onPrepareDialog once the progress dialog is shown.
            case TRACK_INFO_CONTEXT_MENU_ITEM:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(PROGRESS_DIALOG);
					}
                }

                return true;

            // The numbers 1, 2 and 3 stand for ringtone, notification sound and alarm in
            // setRingtoneWithPermission, and are also used as the storage permission request
            // codes, which is why REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_* have the same
            // values.
            case SET_RINGTONE_CONTEXT_MENU_ITEM:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(
                                1, trackIndex);
                }

                break;

            case SET_NOTIFICATION_SOUND_CONTEXT_MENU_ITEM:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(
                                2, trackIndex);
                }

                break;

            case SET_ALARM_SOUND_CONTEXT_MENU_ITEM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(
                                3, trackIndex);
                }

                break;

            case SHARE_CONTEXT_MENU_ITEM:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackName = formatNowPlaying(track);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        AppUtils.getAppName(Audio609953.this,
                                                appIconRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;

            // Builds a play intent for the service and wraps it in a PendingIntent that the cache
            // service fires after downloading; it carries the track index, playlist id, manager
            // prefix, title and a pending load intent for the playlist. Only downloadable,
            // non-live tracks qualify.
            case PLAY_AND_CACHE_MENU_ITEM:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null &&
                            track.isDownloadable() && !
                            track.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the load and play intents are not merged with each other or with
                        // earlier ones of the same shape.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609953_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio609953_PlaylistManager.makeLoadIntent(this,
                                audioPlaylistFilename);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPending != null) {
                            // The bound cache service is called directly; without a binding, the
                            // same request goes out as a DOWNLOAD intent with autoplay set and the
                            // play intent attached.
                            if (cacheService != null) {
                                cacheService.downloadAndPlay(track.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                        playPending);
                                startService(downloadIntent);
                            }

                            String eventName = getAnalyticsEvent();
                            String activityName = Audio609953.this.getActivityTitleForAnalytics();
                            Analytics.logEvent(
                                    "Audio", "Play", "Audio609953");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case ADD_TO_CACHE_MENU_ITEM:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null &&
                            track.isDownloadable() && !
                            track.type.isLive()) {
                        // Same split as play-and-cache, with autoplay off so the track is only
                        // downloaded.
                        if (cacheService == null) {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else
                            cacheService.download(
                                    track.uri, false);
                    }
                }

                break;

            // Purging needs the bound cache service; without it nothing happens.
            case PURGE_FROM_CACHE_MENU_ITEM:
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.purge(
                                track.uri);
                    }
                }

                break;

            case PLAY_TRACK_CONTEXT_MENU_ITEM:
            case PLAY_CACHED_TRACK_CONTEXT_MENU_ITEM:
                playTrack(trackIndex);

                String eventName = getAnalyticsEvent();
                String activityName = Audio609953.this.getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Audio", "Play", "Audio609953");
                break;

            // Pause and stop act only when the service plays this list and the selected track is
            // its current one, so a menu on another row does nothing.
            case PAUSE_TRACK_CONTEXT_MENU_ITEM:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.instanceMode = 0;
                    audioService.setForceRestart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;

            case STOP_TRACK_CONTEXT_MENU_ITEM:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.instanceMode = 0;
                    audioService.setForceRestart(false);

                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;

            // On the current track of this list the service seeks to 0 and the stored cache
            // progress is reset; on any other track only the cache progress is reset, which needs
            // the cache service. The list is redrawn only when something changed.
            case JUMP_TO_START_MENU_ITEM:
                if (audioService != null &&
                        playlist != null) {
                    boolean redraw = false;

                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.instanceMode = 0;
                        audioService.setForceRestart(false);
                        audioService.seekTo(
                                0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemKey(trackIndex), 0);

                        redraw = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(trackIndex), 0);

                        redraw = true;
                    }

                    if (redraw) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case DELETE_FROM_CACHE_MENU_ITEM:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            startService(intent);
                        } else
                            cacheService.delete(track.uri);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The scroll position and player state are written on every pause, so restoreListPosition has
     * a recent value whatever way the screen was left.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Returning from the system write-settings screen: if writing is now allowed, the stored
     * request is retried with pendingPermRequest as the 1–3 type and pendingPermType as the track
     * index; otherwise both are reset to -1.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 &&
                        pendingPermType != -1) {
                    setRingtoneWithPermission(
                            pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends an EXPAND request: a template playlist with path, expand mode, modes and activity
     * class is placed in the manager, and the intent carries the resource array ids, the file name
     * and a request to save once expanded. The answer is PLAYLIST_EXPANDED or an ERROR broadcast,
     * either of which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio609953_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);

        builder.path = audioModuleId + "/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlist2 = builder.build();
        Audio609953_PlaylistManager.setCurrentPlaylist(playlist2);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609953_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609953_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609953_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609953_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", audioPlaylistFilename);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The current playlist is set on the manager before the SAVE intent is sent, in the same order
     * expandPlaylist uses for its template.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.action.SAVE",
                null,
                this, Audio609953_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", audioPlaylistFilename);
        Audio609953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Pending auto-play runs only when the service is bound.
     */
    private void refreshList() {
        if (trackList == null)
            return;

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            int layoutId = R.layout.audio_list_row_audio609953;

            adapter = new PlaylistAdapter(this,
                 this, this,
                 playlist, layoutId);

            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter updater = (PlaylistAdapter) adapter;
            if (updater != null)
                updater.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ourPlaylist = playlist.isSameList(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or when it
                // is paused on another list; a paused track of this list is not replaced. For
                // example, autoPlayTrack 3 with the service paused on this list plays nothing, but
                // the request is still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !ourPlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
				boolean ourPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !ourPlaylist)
                    playTrack(0);
            } else
                return;

            playFirstOnLoad = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; the fallbacks, in the order playlist, service, OFF, are used
     * only when loadRepeatPref returns null, which happens only when getPrefs gives no preferences
     * object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rho = loadRepeatPref();
        if (rho == null) {
            if (playlist != null) {
                rho = playlist.repeatMode;
            } else if (audioService != null) {
                rho = audioService.getRepeatMode();
            } else
                rho = Playlist.RepeatMode.OFF;
        }

        return rho;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode smo = loadShufflePref();
        if (smo == null) {
            if (playlist != null) {
                smo = playlist.shuffleMode;
            } else if (audioService != null) {
                smo = audioService.getShuffleMode();
            } else
                smo = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return smo;
    }

    private static final String PREF_REPEAT = "REPEAT_MODE";
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";

    /**
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));

        return result;
    }

    /**
     * Same as loadRepeatPref, defaulting to SEQUENTIAL and throwing IllegalArgumentException on an
     * unknown stored name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return result;
    }

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
        SharedPreferences prefs =
            getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int saveIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(saveIndex);
        }
	}

	private void saveListPosition() {
        int anchorIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0. The
            // player state and current track index are stored next to it whenever a playlist
            // exists.
            anchorIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (anchorIndex == -1)
                anchorIndex = 0;
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", anchorIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                             playlist.playerState.name());
                        editor.putInt("currentTrack",
                                        playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Title first, then album, artist and date in parentheses, each only when non-empty, then a
     * shareable uri. For title "T" with album "A" and date "D" the text is "T (A, D)"; with only
     * artist "R" it is "T (R)". An item without a title uses its uri. The result is always wrapped
     * in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            String albumName = item.album;
            String albumArtist = item.artist;
            String publicationDate = item.publicationDate;

            boolean haveAlbumName = albumName != null &&
                    albumName.length() > 0;
            boolean haveAlbumArtist = albumArtist != null &&
                    albumArtist.length() > 0;
            boolean havePublicationDate = publicationDate != null &&
                    publicationDate.length() > 0;

            nowPlayingText = item.title;

            if (haveAlbumName ||
                    haveAlbumArtist ||
                    havePublicationDate) {
                nowPlayingText += " (";
                if (haveAlbumName) {
                    nowPlayingText += albumName;
                    if (haveAlbumArtist)
                        nowPlayingText += ", " + albumArtist;
                    if (havePublicationDate)
                        nowPlayingText += ", " + publicationDate;
                } else if (haveAlbumArtist) {
                    nowPlayingText += albumArtist;
                    if (havePublicationDate)
                        nowPlayingText += ", " + publicationDate;
                } else if (havePublicationDate) {
                    nowPlayingText += publicationDate;
                }
                nowPlayingText += ")";
            }

            if (item.isShareableUri()) {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += item.uri;
            }
        } else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to,
                nowPlayingText);
    }

	/**
	 * Compares lists with isSameList, not by instance, so an equal list loaded separately still
	 * counts as this screen's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameList(audioService.getPlaylist());
	}

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private int pendingPermRequest = -1;
    private int pendingPermType = -1;

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings screen
     * for this package with request code 50, whose result onActivityResult handles. Cancel, the
     * negative button or dismissing resets both pending values to -1.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        pendingPermRequest = request;
        pendingPermType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                    @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                            startActivityForResult(intent,
                                    REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONE);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermRequest = -1;
                            pendingPermType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
            });
    }

	/**
	 * Stores type and track index first, because a permission request may be needed and the answer
	 * comes back later. Without storage permission it either explains first (OK then requests with
	 * pendingPermRequest as the code) or requests at once with the type as the code; in both cases
	 * onRequestPermissionsResult picks up from there. With permission the matching RingtoneManager
	 * type is set and the pending values cleared.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermRequest = type;
        pendingPermType = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                            @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio609953.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermRequest);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermRequest = -1;
                                    pendingPermType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermRequest = -1;
                            pendingPermType = -1;
                        }
                    });

                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                type);
                return;
            }
        }

        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * Maps the three RingtoneManager types to display strings for error messages; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live track, and
	 * telephony when a ringtone is wanted. When all pass, SetRingtoneService gets the item, the
	 * playlist folder and the type; the first failed check produces the one toast shown.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String showThisMessage = null;
        if (isExternalStorageMounted()) {
			if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (playlistItem != null) {
                    if (!playlistItem.type.isLive()) {
				        if (hasTelephony() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio609953.this,
                                                SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM",
                                    playlistItem);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else
                            showThisMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else
                        showThisMessage = getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(ringtoneType));
                } else
                    showThisMessage = getString(R.string.error_could_not_get_selected_item);
			} else
                showThisMessage = getString(R.string.error_no_playlist);
        } else {
			showThisMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
        }

		if (showThisMessage != null)
			Toast.makeText(Audio609953.this, showThisMessage,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Stops the blinker and leaves the elapsed time visible, since a tick may have hidden it.
	 */
	private void resetTimeBlink() {
        if (titleBlinker != null &&
                currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. When the
     * service plays this list, the bar is enabled and filled from the service; otherwise it is
     * disabled and the controls show no track.
     */
    private void updateSeekBar() {
        String duration;
        int time;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
					// The bar's maximum is the track duration, so progress values and seek
					// positions use the same units the service reports.
					seekBar.setMax(audioService.getDuration());
					// Set the track title only if we don't already
					// have one to display.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

                    // A position or duration of -1 is shown as "0:00" and the bar is set to 0.
                    time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
						duration = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
						duration = "0:00";
					}

					setCurrentTimeText(duration);
                    time = audioService.getDuration();
                    if (time != -1) {
                        duration = TimeFormatter.format(time);
                    } else
                        duration = "0:00";

					setTotalTimeText(duration);

                    // Starts the progress loop when the service is playing; progressUpdater
                    // reposts itself every UPDATE_TIME milliseconds after that.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, UPDATE_TIME);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int progress,
                                boolean fromUser) {
                            // Only drags by the user are acted on, so progress set by this code
                            // does not seek; the service seeks only while it still plays this
                            // list, and the elapsed time follows the thumb either way.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(progress);
                                    String duration = TimeFormatter.format(progress);
                                    setCurrentTimeText(duration);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

                resetTimeBlink();

                // Reset the track list to show that nothing is selected
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Milliseconds between progress updates; progressUpdater uses the same 1000 as a literal.
     */
    private final static int UPDATE_TIME = 1000;

    private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

    /**
     * Remembers the text in statusText so it survives recreation and can be compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * When the screen comes back from the background with an expandable playlist, ads are
     * refreshed and the playlist is fetched again according to the manager's status: expanded
     * lists are expanded again, saved lists are loaded if older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
        	AdManager.refresh();
            PlaylistStatus status =
                    Audio609953_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Writes under the same keys that onCreate reads. The dialog's scroll position is taken from
     * its scroll view only while the dialog is showing; otherwise the last stored trackInfoScrollY
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type preference, binds to the playback service unless bound or already
     * binding, and registers the three local receivers, each only if not already registered. The
     * seek bar is then refreshed from whatever service reference is present.
     */
    @Override
    public void onStart(){
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio609953.this);

        if (!serviceBound &&
         		!bindingStarted) {
    		bindingStarted = true;
        	Intent intent = new Intent(
            		"com.mivorio.dev805483.app912635.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a listener and a filter for state changes
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels any cache
     * sync, unbinds, and unregisters each receiver and nulls it so the next onStart registers it
     * again. The title and seek bar references are dropped so they are looked up afresh.
     */
    @Override
	public void onStop(){
		super.onStop();
	    if (playlistExpandable &&
	            !Audio609953_PlaylistManager.isSavingOrExpanding(Audio609953.this))
	        savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
    		bindingStarted = false;
        }
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;

        stopRefreshSpinner();
	}

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for it.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the player.
	final class CacheSyncTask extends AsyncTask {
        Audio609953 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                boolean cacheOnSdCard = StorageUtils.isExternalStorageAvailable();
                boolean cachePlaylist = StorageUtils.isAutoCacheEnabled();

                // For each track known to the cache: retained entries lose the flag when external
                // storage or the file is gone; DOWNLOADED entries become NONE without a file,
                // otherwise they are marked retained. With the service bound, queued entries are
                // downloaded when auto-caching is on, and PLAYING or STREAMING entries that are
                // not the service's current item become STOPPED.
                if (activity.audioService != null) {
                    boolean ourPlaylist = activity.playlist.isSameList(
                                               activity.audioService.getPlaylist());
                    AudioItem serviceItem = ourPlaylist ?
                                                activity.audioService.getCurrentItem() :
                                                AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0;
                             trackIndex < trackCount && !isCancelled();
                             trackIndex++) {
                        AudioItem track =
                            activity.playlist.getItem(trackIndex);
                        if (track == null)
                            continue;

                        String id = track.uri;
                        boolean isServiceItem =
                            track.isSameAs(serviceItem);

                        if (activity.cacheService.contains(id)) {
                            CacheItem item = activity.cacheService.getItem(id);

                            if (item.retained) {
                                boolean retained = cacheOnSdCard &&
                                        activity.cacheFileExists(item.fileName);
                                if (!retained) {
                                    activity.cacheService.setRetained(id, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean retained = cacheOnSdCard &&
                                        activity.cacheFileExists(item.fileName);
                                if (!retained) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setRetained(id, true);
                                }
                                result = true;
                            }

                            CacheItem.CacheState itemState = item.state;
                            if (cachePlaylist &&
                                    itemState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() &&
                                        !track.type.isLive()) {
                                    activity.cacheService.download(track.uri, false);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING ||
                                       itemState == CacheItem.CacheState.STREAMING) {
                                if (!ourPlaylist || !isServiceItem) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current item of this list is then marked STREAMING or
                        // PLAYING while playing and PAUSED while paused; other states leave it
                        // unchanged.
                        if (ourPlaylist &&
                                isServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                }

                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);

                                result = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0;
                                trackIndex < trackCount && !isCancelled();
                                trackIndex++) {
                        AudioItem track =
                            activity.playlist.getItem(trackIndex);
                        if (track == null)
                            continue;

                        String id = track.uri;

                        if (activity.cacheService.contains(id)) {
                            CacheItem item = activity.cacheService.getItem(id);
                            if (item.retained) {
                                boolean retained = cacheOnSdCard &&
                                        activity.cacheFileExists(item.fileName);
                                if (!retained) {
                                    activity.cacheService.setRetained(id, false);
                                    result = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean retained = cacheOnSdCard &&
                                        activity.cacheFileExists(item.fileName);
                                if (!retained) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setRetained(id, true);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // doInBackground always returns a boolean, so the cast does not fail.
            boolean result = (Boolean) arg;

            if (!isCancelled() && result &&
                    activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null &&
                newPlaylist != null) {
            Playlist servicePlaylist =
                audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 whose item matches the current item gives index
                    // 4; if it does not match, the current item's position in the new list is
                    // used, and -1 leaves the new list's index as is.
                    if (index == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied before the list is handed over, so the service's new
                // list reflects what is playing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.instanceMode = 0;
        }
	}

    /**
     * themeColor -1 means the accent comes from the toolbar theme; if that theme attribute
     * resolves to 0, the previous accent is kept. The tint is derived from the theme and accent,
     * or equals the accent. Accent goes on play, pause, previous, next, title and both times; tint
     * goes on the shuffle and repeat indicators.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getAccentColor(ThemeUtils.createTheme(this, themeResId));
                accentColor = themeColor;
            }
        } else
            accentColor = themeColor;
        tintColor = accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createTheme(this, themeResId), accentColor);
        }

        ImageView iv;
        TextView tv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * -1 means no swatch colour, so the controls keep their background; the theme colour is
     * applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColors(themeColor);
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    /**
     * The request codes are the 1–3 types passed by setRingtoneWithPermission, and pendingPermType
     * holds the track index. After any result, including unknown codes passed to the superclass,
     * the pending values are reset to -1.
     */
    @Override
    public void onRequestPermissionsResult(int reqId,
                                    String permissions[],
                                    int[] grantResult) {
        switch (reqId) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(reqId, permissions, grantResult);
                break;
        }

        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * Negative positions are ignored; otherwise the track plays and a play event is logged.
     */
    @Override
    public void onTrackSelected(int position) {
    	if (position < 0)
    		return;

        playTrack(position);
        String eventName = getAnalyticsEvent();
        String activityName = Audio609953.this.getActivityTitleForAnalytics();
        Analytics.logEvent(
                "Audio", "Play", "Audio609953");
    }

    /**
     * The activity playlist's index is moved even when nothing can play yet. Play needs both an
     * adapter item at the position and a bound service; the service gets the list, then the play
     * intent with the index.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);

        if (item == null ||
                audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.instanceMode = 0;
        audioService.setForceRestart(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        startService(intent);

        // The title view is dropped so the next setTrackTitle looks it up again.
        titleView = null;
        // If the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected then updates the controls; otherwise the seek bar is refreshed at
        // once.
        if (!serviceBound) {
            bindingStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Adds entries only for a valid position, each with the action as group id and the position as
     * item id, which onContextItemSelected decodes. Track info needs a real item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(SET_RINGTONE_CONTEXT_MENU_ITEM, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(SET_NOTIFICATION_SOUND_CONTEXT_MENU_ITEM, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(SET_ALARM_SOUND_CONTEXT_MENU_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(SHARE_CONTEXT_MENU_ITEM, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * 50 identifies the write-settings screen result; 1, 2 and 3 match the ringtone, notification
     * and alarm type numbers, which are used directly as storage permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_FOR_RINGTONE = 50;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;

    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";

    private final static String BROADCAST_STATE_CHANGED =
            "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED";

    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR =
            "com.mivorio.dev805483.app912635.broadcast.ERROR";
    private final static String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE";
    private final static String EXTRA_SEEK_POSITION =
            "com.mivorio.dev805483.app912635.extra.SEEK_POSITION";
    private final static String EXTRA_STATE = "com.mivorio.dev805483.app912635.extra.STATE";

    private final static String BROADCAST_RINGTONE_SET =
            "com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET";
    private final static String BROADCAST_RINGTONE_ERROR =
            "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR";

    private final static String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev805483.app912635.Audio609953.PlaylistManager.broadcast.ERROR";

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
	}

    /**
     * Broadcasts are ignored unless the service plays this screen's list, so another list's
     * playback does not change these controls. State changes redraw the list after updating the
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio609953.this.isPlayingThisPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName =
                        intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if EXTRA_STATE is missing or not a PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter2;
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time to zero before playback begins.
                    case Preparing:
                        if (Audio609953.this.audioService != null)
                            Audio609953.this.setTrackTitle(Audio609953.this.audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        Audio609953.this.resetTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        Audio609953.this.resetTimeBlink();

                        // A stopped track clears a real title but leaves the no_track text in
                        // place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

					case Playing:
						// updateSeekBar reads the new duration and starts the progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						Audio609953.this.resetTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
				        	titleBlinker.start();
						break;
				}

                adapter2 = Audio609953.this.trackList.getAdapter();
                if (adapter2 != null)
                    adapter2.notifyDataSetChanged();
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
					if (seekBar != null) {
                        int value3 = intent.getIntExtra(
                                EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(value3);
						setCurrentTimeText(TimeFormatter.format(value3));
					}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped and a real
                // title is showing, an incoming non-empty text is replaced by "", matching the
                // title cleared on Stopped.
                String stageName =
                        intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if (stageName == null ||
						stageName.length() == 0)
					stageName = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					stageName = "";
				Audio609953.this.setTrackTitle(stageName);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Do nothing
			} else if (BROADCAST_ERROR.equals(action)) {
                String errorMessage =
                        intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
					Audio609953.this.setTrackTitle(errorMessage);
			}
		}
	}

    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev805483.app912635.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev805483.app912635.extra.AUTOPLAY";

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        }
	}

    /**
     * Handles the manager's answers to load, expand, save and error requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean resumePlayback = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Save the current playlist settings
                resumePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Now set them on the new list
                newPlaylist = Audio609953_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshList so any auto-play started there sees
                    // the new list in the service.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved back right away.
                    savePlaylist();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.instanceMode = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null)
                                    titleBlinker.start();
                            }
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No stored list could be loaded, so the list is rebuilt by expanding it.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Save the current playlist settings
                resumePlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // Now set them on the new list
                newPlaylist = Audio609953_PlaylistManager.getCurrentPlaylist();
                // Same steps as the load case, without saving or touching the seek bar; the
                // spinner stops whether or not the manager had a playlist.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.instanceMode = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				// Stop the spinner if expanding the playlist failed.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. valueOf
                // throws if the status name is not a PlaylistStatus.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
                            stopRefreshSpinner();
							break;
					}
				}
			}
		}
    }

    // The steps the track-info classes (Audio609953$TrackInfoLoadedListener...) take around filling the fields.

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    void tryToSetAudioInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    void rescaleDialogImage() {
        // The cached dialog and its inflated view are discarded, so the next showDialog runs
        // onCreateDialog and inflates a new trackInfoView.
        removeDialog(TRACK_INFO_DIALOG);
    }

    /** The info dialog opens at its top. */
    void updateControlsVisibility() {
        trackInfoScrollY = 0;
    }
}
