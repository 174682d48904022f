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
 * The activity registers itself as the click listener for the player buttons and is passed as the
 * adapter callbacks when refreshPlaylistView creates the PlaylistAdapter, so clicks, context menus
 * and selections all land in the methods of this class.
 */
public class Audio609973 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener, PlaylistAdapter2.ActionCallbackOne, PlaylistAdapter2.ActionCallbackTwo {

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category label handed to the base activity for analytics; the same literal is used as
        // the category in every Analytics.trackEvent call below.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Resolved from resources on each call, so it follows the current locale.
        return getString(R.string.Audio609973_activity_title);
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the current shuffle and repeat modes, hand it to the service and redraw
     * the list; LOADED also saves it and refreshes the player bar, while EXPANDED stops the
     * refresh spinner. NOT_LOADED falls back to expanding, which ends in a later EXPANDED or ERROR
     * broadcast to this same receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean sameAsInPlayerService;
            final Playlist.RepeatMode lastRepeatMode;
            final Playlist.ShuffleMode lastShuffleMode;
            final Playlist existingPlaylist;

            String action = intent.getAction();

            // The activity receives a SAVED broadcast when a background save has completed
            // We don't do anything with it

            if ("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist, or
                // one with the same content as the list now on screen. With no service it is
                // false, which also guarantees audioService is non-null inside the branch that
                // uses this flag.
                sameAsInPlayerService = null != audioService &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // these modes come from user preferences, or from memory
                lastRepeatMode = getRepeatMode();
                lastShuffleMode = getShuffleMode();

                // The manager keeps the loaded playlist in a static slot; a null here means
                // nothing was published, and the broadcast changes nothing.
                existingPlaylist = Audio609973_PlaylistManager.getCurrentPlaylist();
                if (null != existingPlaylist) {

                    playlist = existingPlaylist;
                    // Modes read before the swap override whatever the loaded copy carried, so a
                    // reload keeps the user's shuffle and repeat choice.
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    // Runs before the list is drawn so the new copy already carries the service's
                    // current index and playback state.
                    setPlaylistWithCurrentIndex(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted copy back through the manager; the PLAYLIST_SAVED
                    // broadcast that follows is ignored.
                    savePlaylist();

                    if (sameAsInPlayerService) {
                        // the user sort hasn't changed, need to put the new copy in the service
                        audioService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is paired with resetting startIndex
                        // to 0.
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    // Restarts the blinking time display, but only when the service is paused on
                    // this same playlist content.
                    if ( audioService != null && isPlayingCurrentPlaylist() &&
                            AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                        // blink the current time while paused
                        if (null != titleBlinker) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // nothing could be loaded, so the playlist must be expanded
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, again taken before playlist is replaced.
                sameAsInPlayerService = null != audioService &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // the shuffle and repeat modes are whatever they were before expanding,
                // whether from preferences, or in memory
                lastRepeatMode = getRepeatMode();
                lastShuffleMode = getShuffleMode();

                existingPlaylist = Audio609973_PlaylistManager.getCurrentPlaylist();
                if (null != existingPlaylist) {

                    playlist = existingPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    setPlaylistWithCurrentIndex(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsInPlayerService) {
                        // the user sort hasn't changed, need to put the new copy in the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist was published, so the refresh action stops
                // spinning after any expand result.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra is an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name the enum does not define, so senders must
                // use its constant names.
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (null != status) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING has an effect here; other statuses leave the UI
                    // unchanged.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            // re-enable refresh icon and stop spinning
                            stopRefreshAnimation();
                        } break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands audioPlaylist to the service, first carrying over the playing position when the
     * service already holds a playlist of the same content. The index comes from the old copy when
     * its current item matches the service's current item, otherwise from looking the player item
     * up in the new copy. Example: the old copy's index 4 holds the playing item, so the new copy
     * is set to 4; if index 4 held something else and the player item sits at 2 in the new copy, 2
     * is used.
     */
    private void setPlaylistWithCurrentIndex(Playlist audioPlaylist) {
        if (null != audioService && null != audioPlaylist) {
            Playlist existingAudioPlaylist = audioService.getPlaylist();
            if (null != existingAudioPlaylist) {

                Playlist.prepare();

                if (! existingAudioPlaylist.isIdenticalTo(playlist)) {

                    // the current index is only carried over when the playlist contains the same stuff
                    if (! existingAudioPlaylist.isSameAs(audioPlaylist)) {
                        // Different content: this return skips the setPlaylist call below, so the
                        // service keeps its own playlist untouched.
                        return;
                    }

                    int correspondingCurrentIndex = existingAudioPlaylist.currentIndex();
                    // An index of -1 means the old copy has no current track; either that or a
                    // mismatch with the player's item makes the index come from the player item
                    // instead.
                    if (-1 == correspondingCurrentIndex ||
                            ! AudioItem.areSame(existingAudioPlaylist.getItem(correspondingCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            correspondingCurrentIndex = audioPlaylist.indexOf(playerItem);
                            if (-1 == correspondingCurrentIndex) {
                                // A second lookup by URI catches items that indexOf does not
                                // match.
                                correspondingCurrentIndex = audioPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            // No player item means nothing to carry over, and -1 fails the
                            // validity check below.
                            correspondingCurrentIndex = -1;
                        }
                    }
                    // A result still -1 or out of range leaves the new copy's current index as it
                    // was.
                    if (audioPlaylist.isValidIndex(correspondingCurrentIndex)) {
                        audioPlaylist.setCurrentIndex(correspondingCurrentIndex);
                    }
                }
                // Copied from the service whenever it has a playlist, so saveScrollPosition, which
                // stores playlist.playbackState, records the service's real state.
                audioPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both when the service had no playlist and when the content matched.
            audioService.setPlaylist(audioPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Mirrors player broadcasts into the player bar. Each broadcast is dropped unless the service
     * holds the same playlist content this screen shows, so another playlist's progress or state
     * never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                switch (state) {
                    // Shows the pause button right away while the track loads and resets the time
                    // to zero before any position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;
                    case Stopped:
                    {
                        // seekBar is set by refreshPlayerUi and cleared in onStop, so it may still
                        // be null here and is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    case Playing:
                    {
                        // Rereads everything from the service, which also schedules the one-second
                        // progress updater while it plays.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    } break;
                    case Paused:
                    {
                        // Paused starts the time display blinking; Preparing, Stopped and Playing
                        // stop it.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    } break;
                    default:
                        break;
                }

                // Any state change redraws every row of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (null != seekBar) {
                    // The position shares the seek bar's units, whose maximum refreshPlayerUi sets
                    // from getDuration, and TimeFormatter turns it into the time label.
                    position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no-track string; a non-empty text is blanked
                // when the service is stopped and the title isn't the no-track string, matching
                // the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (null != errMsg) {
                    // A null message leaves the current title in place; a non-null one replaces it
                    // until a later title update.
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }

        }
    }

    /**
     * Request codes for the three sound types; they double as runtime-permission request codes and
     * are matched again in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;

    private static boolean firstRun = true;

    /**
     * Key given to every Playlist.Builder in this class, both for expanded playlists and for ones
     * built from resources.
     */
    private static final String PLAYLIST_KEY = "Audio609973/playlist_18";

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the lower-cased type name plus "_event", which gives "audio_event".
     */
    private static String getEventName() {
        String result;
        result = "Audio".toLowerCase() + "_event";
        return result;
    }

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * null field means not registered, which keeps onStart from registering twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * View references are looked up lazily by the methods that use them; seekBar and
     * trackTitleView are cleared in onStop and playTrackAt and found again on the next use.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle; compared against the no-track string to decide whether to
     * overwrite the title, and saved in the instance state.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * non-null while serviceBound is false.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The playlist shown in the list; replaced by loaded or expanded copies, or by the service's
     * own copy when their content matches.
     */
    private Playlist playlist;
    private AdController cacheHolder;

    /**
     * Sound request code and track index parked while a permission dialog or the settings screen
     * is open; -1 means nothing is pending, and each dialog outcome resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tints for the player controls; applyToolbarColors, run at the end of onCreate and on each
     * swatch, overwrites both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected; bindPending marks a bindService call made and not
     * yet undone, so onStart does not bind again while it waits.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Context-menu feature switches; each is checked both when the menu is built and when its item
     * is selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WAIT_DIALOG = 3;

    private boolean shareActionAllowed = true;
    /**
     * Track info dialog state, saved and restored through the instance-state Bundle so the dialog
     * can be rebuilt after recreation; a non-null trackInfoItem marks a lookup in progress.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Compared with a live stream's URI before fetching its info; an equal value skips the fetch.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;

    /**
     * Passed to AppUtils.getAppName for share text when no track description is available.
     */
    int selectedIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources can be expanded by the manager; decides whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * The refresh item exists only when needRefreshAction is set. The menu may be built after an
     * expand starts, so startRefreshAnimation records startProgressWhenReady and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When set, the first of onServiceConnected and refreshPlaylistView to see both a playlist and
     * a service plays track 0, then clears it.
     */
    private boolean refreshPending;
    private boolean blinkOn = false;

    /**
     * Created while the activity is built, on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed, and reset to
     * -1, by whichever of onServiceConnected and refreshPlaylistView first sees both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick sets the time view from blinkOn and then flips it, so the view alternates between
     * invisible and visible; stopTitleBlink forces it visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Runs when binding completes: it takes the service from the binder, refreshes the player bar,
     * then reconciles playlists. A service without a playlist receives ours; one holding the same
     * content becomes the source, and our field switches to its copy. A service holding different
     * content is left alone. Pending autoplay and refresh requests are served last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            AudioService service = (AudioService) binder.serviceRef.get();
            audioService = service;
            serviceBound = true;

            refreshPlayerUi();
            if ( audioService != null && isPlayingCurrentPlaylist() &&
                    AudioService.PlaybackState.Paused == audioService.getPlaybackState() ) {
                // blink the current time while paused
                if (null != titleBlinker) {
                    titleBlinker.start();
                }
            }

            if (null != playlist && null != audioService) {
                Playlist existingAudioPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours with autostart off, so
                // binding alone does not start playback.
                if (null == existingAudioPlaylist || 0 == existingAudioPlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // see if the playlist contains the same stuff
                    boolean isSame = playlist.isSameAs(existingAudioPlaylist);

                    // Adopting the service's object and giving it to the adapter makes the list
                    // and the player work on one playlist object.
                    if (isSame) {
                        playlist = existingAudioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(existingAudioPlaylist);
                        }
                    }
                }

                // autoPlayTrack wins over refreshPending; both are cleared after one play so a
                // later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are updated even without a playlist, from the saved preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service once bound; on connect it selects one cache file by name and calls
     * loadAndMerge with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
            audioCacheService = service;
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio609973_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheHolder is dropped together with the bound flag.
            cacheHolder = null;
        }
    };

    /**
     * Polls the service position every 1000 ms and reposts itself only while the service is
     * playing, so the loop ends on its own after a pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True for a non-null text that differs from lastBadHtml; null counts as not different, which
     * sends a live stream without a URI straight to the empty info result.
     */
    private boolean isDifferentFromLast(String bodyText) {
        return (null != bodyText && !bodyText.equals(lastBadHtml));
    }

    /**
     * Builds the share text from an item: the title, then in brackets the non-empty album, artist
     * and year in that order, with the URI appended after a space for remote items; an item
     * without a title uses its URI alone. Example: title "Song", no album, artist "A", year "1999"
     * gives "Song (A, 1999)". The text is then placed into the listening_to string resource.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDesc = "";

        if (null != item) {
            if (null != item.title && item.title.length() > 0) {

                boolean hasAlbum = null != item.album && item.album.length() > 0;
                boolean hasArtist = null != item.artist && item.artist.length() > 0;
                boolean hasYear = null != item.year && item.year.length() > 0;

                String title = item.title;

                // The brackets appear only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += item.album;

                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }

                trackDesc = title;
                if (item.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += item.uri;
                }
            } else {
                if (null != item.uri && item.uri.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Starts an expand: a new playlist built with the current modes and this class as owner is put
     * in the manager's static slot, then the manager service is started with the four track
     * resource arrays, the JSON file name and a request to save after expanding. The result comes
     * back as EXPANDED or ERROR to PlaylistManagerReceiver, and the refresh spinner runs
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609973_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist managedPlaylist = builder.build();

        // The manager's current playlist is replaced here, before the start request is sent.
        Audio609973_PlaylistManager.setCurrentPlaylist(managedPlaylist);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609973_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609973_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609973_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609973_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609973_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the given maximum age; callers
     * pass one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.action.LOAD", null,
                this, Audio609973_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609973_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll row, then serves a pending autoplay or refresh request. Playback starts only if
     * the service is preparing, or paused on different content; in every other case the request is
     * dropped without playing, and the flags are still cleared.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609973));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter has its items, so the stored row exists to scroll to.
        restoreScrollPosition();

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                // does our playlist and the service playlist contain the same stuff
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {

                // do not start playing if paused and playing same playlist we're displaying
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Makes index current, hands the whole playlist to the service and sends a start intent
     * carrying TRACK_INDEX. The item is read from the adapter, so without an adapter or with an
     * index it can't resolve nothing is sent, though the playlist's current index has already
     * moved. Without a service the call only moves the index. When not yet bound, the same intent
     * is used to bind and the UI waits for onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        AudioItem newItem;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (null != adapter) {
            newItem = adapter.getItem(index);
        } else {
            newItem = null;
        }
        if (null == newItem) {
            return;
        }
        if (null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent;
            intent = new Intent(audioService.getStartAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the view reference makes refreshPlayerUi replace the title with the
            // service's title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                // not bound, bind now
                bindPending = true;

                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Scrolls to the row that saveScrollPosition stored as listIndex in this activity's private
     * preferences, or to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        int rowIndex;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            rowIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(rowIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible) to 0, plus the
     * playlist's playback state name and current index. commit writes synchronously on the calling
     * thread; it runs from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (null != layoutManager) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (null != playlist) {
                        String stateStr = playlist.playbackState.name();
                        editor.putString("playerState", stateStr);

                        int currentTrack = playlist.currentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A separate named preferences file holds the shuffle and repeat modes, unlike the
     * getPreferences file used for scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is granted. Without it, the
     * request is parked in the pending fields and either a rationale dialog, whose OK requests the
     * permission, or a direct request is shown; onRequestPermissionsResult then finishes the job.
     * With the permission the sound is set at once. The request code also picks the type, e.g.
     * ALARM_SOUND_REQUEST_CODE 3 maps to TYPE_ALARM.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;

        boolean haveStorageAccessPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (! haveStorageAccessPermissions) {
            final String requestMessage = getString(R.string.file_save_permission_request);
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener okCancelOptions =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending fields stay set here, because the permission
                                    // result that arrives later reads pendingTrackIndex.
                                    ActivityCompat.requestPermissions(Audio609973.this,
                                            new String[]{permission}, pendingSoundType);
                                    break;
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                showPermissionDialog(requestMessage, okCancelOptions,
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Unknown request codes set nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks each condition and hands off to SetRingtoneService: mounted external storage, a
     * playlist, an item at a valid index, an item that is not a live stream, and for ringtones a
     * device with telephony. Each failed check shows a long toast and stops. The service is
     * started with the item, the playlist's folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (null != playlist) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (null != audioItem) {

                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without it.
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // the ringtone service creates the sound file
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so access counts as granted; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean havePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermission = Settings.System.canWrite(this);
        }
        return havePermission;
     }

    /**
     * A missing TelephonyManager counts as telephony; only a manager reporting PHONE_TYPE_NONE
     * makes this false.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Any state other than MEDIA_MOUNTED, including read-only mounting, counts as not mounted.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parks the request, explains why write-settings access is needed, and on OK opens the system
     * settings page for this package with request code 50. onActivityResult rechecks
     * canWriteSettings and resumes through setSoundWithPermission, so the storage permission is
     * still checked afterwards.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;

        final String requestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelOptions =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        showPermissionDialog(requestMessage, okCancelOptions,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE : {
                typeName = getString(R.string.ringtone);
            } break;
            case RingtoneManager.TYPE_NOTIFICATION : {
                typeName = getString(R.string.notification_sound);
            } break;
            case RingtoneManager.TYPE_ALARM : {
                typeName = getString(R.string.alarm_sound);
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return typeName;
    }

    /**
     * Builds a track's context menu. The group id encodes the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info) and the item id carries the track index, which
     * onContextItemSelected reads back. Track info appears only when the item resolves; with no
     * playlist or an invalid index nothing is added.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (null != playlist) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = null;
                audioItem = playlist.getItem(index);
                if (null != audioItem) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is hidden on devices without telephony, matching the check in
                // setTrackAsSound.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored and log no play event.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio609973");
        }
    }

    /**
     * Publishes playlist as the manager's current playlist, then asks the manager to save it to
     * the JSON file; the SAVED broadcast that follows is ignored here.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.action.SAVE", null,
                this, Audio609973_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609973_playlist.json");

        Audio609973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles the cache service's records with the shown playlist off the UI thread and returns
     * whether anything changed, so onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio609973 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if (null != currentPlaylist && null != activity.audioCacheService) {
                boolean isStorageAvailable = StorageUtils.isStorageAvailable();
                boolean isNetworkAvailable = StorageUtils.isNetworkAvailable();

                if (null != activity.audioService) {
                    boolean isSameAsInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds other content, AudioItem.empty() is used, so no
                    // playlist item matches the service item.
                    AudioItem serviceItem = isSameAsInService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numTracks && ! isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (null != item) {
                            String fileUri = item.uri;
                            boolean isSameInService = item.matches(serviceItem);

                            if (activity.audioCacheService.isInCache(fileUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);

                                // retained items are supposed to be locally available
                                if (cacheItem.retained) {
                                    if (! (isStorageAvailable && activity.isLocalFileAvailable(cacheItem.localFileName))) {
                                        activity.audioCacheService.setRetained(fileUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageAvailable && activity.isLocalFileAvailable(cacheItem.localFileName)) {
                                        activity.audioCacheService.setRetained(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Live streams and non-cacheable items stay QUEUED without a
                                // download.
                                if (isNetworkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! isSameAsInService || ! isSameInService)) {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // synch up status if item just happens to be the current track
                            if (isSameAsInService && isSameInService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache status and leaves dirty unchanged.
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the retained and DOWNLOADED file checks run;
                    // each changed entry marks the result dirty.
                    int numTracks = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < numTracks && ! isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (null != item) {
                            String fileUri = item.uri;
                            if (activity.audioCacheService.isInCache(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
                                if (cacheItem.retained) {
                                    if (isStorageAvailable && activity.isLocalFileAvailable(cacheItem.localFileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetained(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isStorageAvailable && activity.isLocalFileAvailable(cacheItem.localFileName)) {
                                        activity.audioCacheService.setRetained(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task, a false result or a
            // missing list skips the redraw.
            if (!isCancelled() && (Boolean) result && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // nothing to do
        }

    }

    private boolean isLocalFileAvailable(String fileName) {
        // The name is resolved through the cache service's file path; a null or empty name or no
        // cache service counts as missing.
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlayingCurrentPlaylist() {
        // Central guard for the receivers, the player bar and prev/next: true only when a service
        // exists, a playlist is shown and the service holds the same content.
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            // Looked up lazily, so calls made before the controls are inflated do nothing.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    private void stopTitleBlink() {
        // Stops only when the time view exists, and then leaves it visible even if the last blink
        // tick had hidden it.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the player bar from the service, returning early if the layout has no seek bar.
     * When the service plays this playlist with a track loaded, the seek bar range comes from
     * getDuration, position and total time are shown (-1 as 0:00), the updater is scheduled while
     * playing and a seek listener is attached. Otherwise the controls reset to a disabled seek
     * bar, 0:00 and the no-track title, and the rows redraw.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null == seekBar) {
            return;
        }

        boolean playing = null != audioService && isPlayingCurrentPlaylist();
        if (playing) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is set before the progress so the position is not clamped to the
                // previous track's length.
                seekBar.setMax(audioService.getDuration());

                // The service title replaces the shown one only when the title view reference was
                // dropped, or the title is unset or the no-track text, so an error message shown
                // from the ERROR broadcast stays.
                if (null == trackTitleView || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.formatTime(totalTime));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on each refresh. Only user drags seek, and
            // only while this playlist is the one playing; the time label follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {

                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            // this is the current playlist, seek in the service
                            audioService.seekTo(progress);
                        }

                        String setTime = TimeFormatter.formatTime(progress);
                        setCurrentTime(setTime);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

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
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the refresh item's expanded action view; when the menu is not built yet,
     * startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the deferred flag keeps a menu built later from starting the spinner.
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view exists, so later comparisons and the saved
        // instance state see the latest title.
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist; play and pause are exclusive, one VISIBLE
        // and the other GONE.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and unknown modes get the plain repeat icon tinted inactiveColor; ONE_TRACK gets the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted activeColor by the shared
     * setColorFilter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        int color;

        if (null != indicator) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                } break;
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                } break;
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                } break;
                default : {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted inactiveColor; SHUFFLE keeps the current drawable
     * and tints it activeColor, so the two states differ only by colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;

        if (null != indicator) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                } break;
                case SHUFFLE: {
                    color = activeColor;
                } break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, so with preferences available the result is
     * non-null; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            // Same pattern as the shuffle mode, with OFF as default under REPEAT_MODE.
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeStr);
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Saved preferences come first; the playlist, the service and finally SEQUENTIAL are used
        // only when getSavedShuffleMode returns null.
        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (null == result) {
            if (null != playlist) {
                result = playlist.shuffleMode;
            } else if (null != audioService) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending in OFF.
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (null == result) {
            if (null != playlist) {
                result = playlist.repeatMode;
            } else if (null != audioService) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the shown playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, updates the indicator, stores the mode under PLAYLIST_MODE and shows message if
     * non-empty. SEQUENTIAL only sets the mode field; neither playlist is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            // reshuffle the service copy unless it already has our order
            if (mode == Playlist.ShuffleMode.SHUFFLE && (null != playlist ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through its own setRepeatMode rather than by editing its playlist; the
     * mode is also stored under REPEAT_MODE, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the track index;
     * an id of -1 and unknown groups go to the base class. Groups 1 to 3 check write-settings
     * access first, then storage via setSoundWithPermission; 4 shares; 6 opens the wait dialog; 11
     * to 19 drive downloads, playback, rewinding and deletion. Handled groups return true even
     * when their allowed flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch(item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(RINGTONE_REQUEST_CODE, index);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(NOTIFICATION_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsThenSet(ALARM_SOUND_REQUEST_CODE, index);
                        }
                    }
                    break;
                case 4: { // share
                    if (shareAllowed) {

                        Intent intent = null;

                        if (null != playlist) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (null != selectedItem) {
                                String shareData = buildTrackDescription(selectedItem);
                                if (shareData.length() == 0) {
                                    // When the description is empty, the share text falls back to
                                    // the app name for selectedIndex.
                                    shareData = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareData);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                } break;
                case 6: // track info
                    if (null != playlist) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (null != selectedItem) {
                            // trackInfoItem is the hand-off to onPrepareDialog, which reads it for
                            // TRACK_INFO_WAIT_DIALOG and starts the lookup.
                            trackInfoItem = selectedItem;
                            showDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                    break;
                // Downloads the track and plays it when done. The cache service gets a
                // PendingIntent for an AudioService PLAY intent carrying track index, playlist id,
                // manager prefix and title, plus a nested PendingIntent that loads the saved
                // playlist. A bound cache service is called directly; otherwise the cache service
                // is started with a DOWNLOAD intent carrying the same PendingIntent.
                case 11:
                    if (null != playlist) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (null != cacheItem && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                            Intent cacheIntent;

                            // Each PendingIntent gets its own request code from IdGenerator, so a
                            // second download does not get back an earlier PendingIntent with the
                            // earlier extras.
                            int requestCode = IdGenerator.nextId();

                            Playlist cachePlaylist = playlist;
                            String trackTitle = cacheItem.title;
                            int trackIndex = index;

                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                            if (null != cachePlaylist) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", cachePlaylist.playlistId);
                            }
                            String managerPrefix = Audio609973_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                            if (null != trackTitle && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
                            }
                            // if AudioService starts up via a cache operation, it uses this intent to load the playlist
                            Intent loadIntent = Audio609973_PlaylistManager.createLoadIntent(this, "Audio609973_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingPlayTrackIntent;
                            pendingPlayTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (null != pendingPlayTrackIntent) {
                                if (null != audioCacheService) {
                                    audioCacheService.downloadWithOptions(cacheItem.uri, false, true, pendingPlayTrackIntent);
                                } else {
                                    cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio609973");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download without autoplay; live streams and non-cacheable items do nothing.
                case 12:
                    if (null != playlist) {
                        Intent cacheIntent;
                        AudioItem cacheItem = playlist.getItem(index);
                        if (null != cacheItem) {
                            if (cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                                cacheIntent = null;
                                if (null == audioCacheService) {
                                    cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.download(cacheItem.uri, false);
                                }

                                if (null != cacheIntent) {
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (null != playlist && null != audioCacheService) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (null != cacheItem) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                // Both groups play the track through playTrackAt and log a play event.
                case 14:
                case 15:
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio609973");
                    break;

                case 16:
                    // Pause here and stop in group 17 are sent only when the service holds this
                    // playlist's content and the track is playable; otherwise the empty branch
                    // does nothing.
                    if (null != audioService && null != playlist) {
                        if (! playlist.isSameAs(audioService.getPlaylist()) || ! playlist.isPlayable(index)) {
                        } else {                        // only pause if we are playing this playlist
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent;
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                {
                    if (null != audioService && null != playlist) {
                    if (! playlist.isSameAs(audioService.getPlaylist()) || ! playlist.isPlayable(index)) {
                    } else {                        // only stop if we are playing this playlist
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent;
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    }
                }
                    break;
                // Rewind: for the playing playlist it seeks the service to 0 and clears the stored
                // progress; for another playlist or an unplayable track only the cache progress,
                // keyed by track id, is reset, which needs a bound cache service. The rows redraw
                // when something changed.
                case 18:
                    if (null != audioService && null != playlist) {
                        boolean doRefresh = false;
                        if (! playlist.isSameAs(audioService.getPlaylist()) || ! playlist.isPlayable(index)) {

                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getTrackId(index), 0);
                                doRefresh = true;
                            }
                        } else {                        // rewind the track we are playing
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (null != audioCacheService) {
                                audioCacheService.setProgress(playlist.getTrackId(index), 0);
                            }
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file, directly through a bound cache service or by
                // starting it with a DELETE intent.
                case 19:
                    if (null != playlist) {
                        AudioItem cacheItem;
                        Intent cacheIntent;

                        cacheItem = playlist.getItem(index);
                        if (null != cacheItem) {
                            if (null == audioCacheService) {
                                cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", cacheItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteFile(cacheItem.uri);
                            }
                        }
                    }
                    break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Player bar buttons. Play hands our playlist to the service and starts at its current index,
     * or 0 without a playlist. Prev and next go through the service only when it plays this
     * playlist; otherwise they move our current index locally and redraw without playing. Shuffle
     * toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getStartAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            null != playlist ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio609973");
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)  {
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // message starts empty, so each concat yields just the resource text.
                String message = "";
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                message.concat(getString(R.string.repeating_current_song)));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                message.concat(getString(R.string.repeating_all_songs)));
                    } break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                message.concat(getString(R.string.repeat_is_off)));
                    } break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the controls, the list and any restored dialog state, then gets a playlist. If the
     * manager is already loading or expanding, the screen waits for its broadcast; otherwise an
     * expandable track set is loaded from the saved file (and expanded when that fails), and a
     * fixed one is built straight from the resource arrays. Volume stream, ads and toolbar colours
     * follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609973_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout; lookups of
            // the buttons below work only after this inflate.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (null == controls) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (null != previous) {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (null != next) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list needs its layout manager before refreshPlaylistView or restoreScrollPosition
        // can run further down.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedShowingTrackInfo = false;

        // Restores the fields written by onSaveInstanceState; a restored trackInfoItem means a
        // lookup was in progress, so it counts as showing track info for the load age below.
        if (null != savedInstanceState) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != trackInfoItem) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay request is read only on a fresh start, so a recreated activity does not
        // request it again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // A load or expand already running is not started twice; its broadcast delivers the
        // playlist once onStart registers the receiver.
        if (! Audio609973_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609973_track_types, R.array.Audio609973_track_files);

            if (playlistExpandable) {
                // load with a one day age limit, or with no limit while track info is shown
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // a playlist that can't be expanded is built directly from the resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = PLAYLIST_KEY;
                Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio609973_track_files,
                        R.array.Audio609973_track_titles, R.array.Audio609973_track_descriptions,
                        R.array.Audio609973_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (null == savedInstanceState) {
                // Only a fresh start recomputes the flags; a restored start already got them from
                // the Bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio609973_track_types, R.array.Audio609973_track_files);
            }
            // Resumes the spinner for an expand already in progress.
            if (Audio609973_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    // -1 means the colors are taken from the toolbar theme
    private void applyToolbarColors(int textColor) {
        // With -1, activeColor becomes the toolbar theme's text colour, and keeps its previous
        // value when there is no toolbar theme; any other value is used as given. inactiveColor is
        // then derived from activeColor through ThemeUtils. Play, pause, prev, next, title and
        // time views get activeColor; the shuffle and repeat indicators start with inactiveColor
        // until their update methods tint them.
        if (-1 == textColor) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView analogSecondButton = null;
        analogSecondButton = (ImageView) findViewById(R.id.play);
        if (null != analogSecondButton) {
            analogSecondButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        analogSecondButton = (ImageView) findViewById(R.id.pause);
        if (null != analogSecondButton) {
            analogSecondButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeText) {
            currentTimeText.setTextColor(activeColor);
        }
        analogSecondButton = (ImageView) findViewById(R.id.prev);
        if (null != analogSecondButton) {
            analogSecondButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        analogSecondButton = (ImageView) findViewById(R.id.next);
        if (null != analogSecondButton) {
            analogSecondButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        analogSecondButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != analogSecondButton) {
            analogSecondButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        analogSecondButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != analogSecondButton) {
            analogSecondButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeText) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls keep their background, but the text colour is applied
        // regardless.
        if (-1 != swatchColor) {
            this.swatchColor = swatchColor;

            LinearLayout indicators = (LinearLayout) findViewById(R.id.music_controls);
            if (null != indicators) {
                indicators.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon; when sharing is disabled the
        // item is removed from the menu.
        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here because the menu is built after onCreate; a spinner
        // request made earlier is honoured now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries matching the current modes each time the menu opens; any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist and are consumed only then; shuffle choices apply even
     * without one but still fall through to the base class. Refresh saves the scroll row before
     * expanding, so refreshPlaylistView can return to it once the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean consumed = false;

        switch (id) {

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
            }
            break;
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio609973");
                consumed = true;
            }
            break;

            case R.id.share: {
                String title = "";

                // Prefers the service's track title, skipping the no-track text, plus the URI of a
                // remote current item; without a service track the playlist's current item is
                // described, and an empty result falls back to the app name.
                if (null != audioService && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (null != trackTitle && 0 < trackTitle.length() && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem standAlone;
                    standAlone = audioService.getCurrentItem();
                    if (null != standAlone) {
                        if (standAlone.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += standAlone.uri;
                        }
                    }
                } else {
                    // there is no audio service or it doesn't have a track
                    if (null != playlist && playlist.currentIndex() != -1) {
                        AudioItem currentItem = playlist.currentItem();
                        title = buildTrackDescription(currentItem);
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                }
                String shareData = title;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareData);
                consumed = true;
                startActivity(intent);
            }
            break;

            case R.id.stop: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
            }
            break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the service with a START intent unless bound or already binding, registers the three
     * receivers once, then paints the player bar, which may show the idle state until
     * onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // if we aren't bound, we will never get active audio service
            bindPending = true;

            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a broadcast receiver to monitor audio service changes
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a broadcast receiver to monitor set ringtone service changes
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver to monitor playlist manager changes
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and drops cached views, so no broadcast
     * updates a stopped screen.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio609973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheTask) {
            // cancel(true) also interrupts the worker thread if the task is running.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If we have bound, unbind
        if (serviceBound) {
            // Both flags are reset together, letting the next onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister the broadcast receivers
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * OK and Cancel share one listener that switches on the button; dismissal by back or an
     * outside touch goes to cancelListener instead, which is why callers pass both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelOptions, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okCancelOptions)
            .setNegativeButton(android.R.string.cancel, okCancelOptions)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Finishes a parked sound request when the first result is granted; a denial or an empty
     * result, as for an interrupted request, does nothing. The pending fields are cleared for
     * every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: // ringtone, notification or alarm
            case ALARM_SOUND_REQUEST_CODE:
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case RINGTONE_REQUEST_CODE:
                            setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case NOTIFICATION_SOUND_REQUEST_CODE:
                            setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case ALARM_SOUND_REQUEST_CODE:
                            setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet; the result
        // code is not used, and canWriteSettings is checked again. When granted and a request is
        // parked, it continues through the storage permission check.
        if (50 == requestCode) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and playback state are stored before the
        // screen can be stopped or killed.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped: a playlist last left EXPANDED is expanded again, one last
        // SAVED is reloaded with a one-day limit, and other statuses leave it as is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio609973_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the fields onCreate restores, under the same keys. The scroll offset is read from
        // the live dialog only while it is shown; otherwise no offset is saved and onCreate
        // restores 0.
        super.onSaveInstanceState(savedInstanceState);

        if (null != trackInfoItem) {
            savedInstanceState.putParcelable("GettingTrackInfo",trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info lookup and stops the blinker so neither works on a
        // destroyed activity; audioService is dropped here rather than in onStop.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Runs each time a managed dialog is shown. For TRACK_INFO_DIALOG it sets the title, or a
     * no-title text, and shows artist, album, year, stream info and description each with its
     * heading and divider only when non-empty. For TRACK_INFO_WAIT_DIALOG it starts the lookup for
     * trackInfoItem with a stream, asset or remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (null != trackInfoView && showingTrackInfo) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        title.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistTag = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistTag) {
                            artistTag.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artist) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistTag) {
                            artistTag.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artist) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumTag = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumTag) {
                            albumTag.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != album) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumTag) {
                            albumTag.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != album) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearTag = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearTag) {
                            yearTag.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != year) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearTag) {
                            yearTag.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != year) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTag = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastTag) {
                            shoutcastTag.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastTag) {
                            shoutcastTag.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTag = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionTag) {
                            descriptionTag.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != description) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; ScrollView clamps
                            // scrollTo to its content, which is not measured yet at this point.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scroll) {
                                scroll.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionTag) {
                            descriptionTag.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != description) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case TRACK_INFO_WAIT_DIALOG: {

                final AudioItem item = trackInfoItem;
                if (null != item) {

                    if (item.source.isLiveStream()) {
                        // only try a stream again when it didn't fail last time
                        if (isDifferentFromLast(item.uri)) {
                            trackInfoItem = item;
                            // The stream task reports through a listener holding this activity and
                            // the item.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio609973$TrackInfoDownloadListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            return;
                        }
                        // A stream whose URI equals lastBadHtml, or is null, skips the network and
                        // opens the dialog with empty stream info.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio609973$TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // asset files are retrieved via the asset manager
                            String fileUri = item.uri;
                            String folderPath = playlist != null ? playlist.folderPath : null;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String trackPath = null != folderPath && ! "".equals(folderPath) ? folderPath + "/" + fileUri : fileUri;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package.
                            assetTask.execute(getAssets().openFd(trackPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the lookup state is cleared and a fallback runnable is
                            // posted instead of filling the dialog here.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (null != handler) {
                                handler.post(new Audio609973$TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }

                    // Any other item is looked up by its URI with a remote task.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                    return;
                }

                // No item to look up: an error runnable is posted to the handler.
                if (null != handler) {
                    handler.post(new Audio609973$TrackInfoErrorRunnable(this));
                }
            } break;
        }
    }


    /**
     * Managed dialogs are created once per id and then reused, which is why their fields are
     * filled in onPrepareDialog and removeDialog is used to force a rebuild. OK or cancel on the
     * info dialog clears showingTrackInfo; cancelling the wait dialog cancels the task and removes
     * the dialog so the next request gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        switch(id) {
            case TRACK_INFO_DIALOG:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView  = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_WAIT_DIALOG: {
                final ProgressDialog trackInfoWaitDialog = new ProgressDialog(this);
                trackInfoWaitDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoWaitDialog.setIndeterminate(true);
                trackInfoWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only cancels when a task is still set; showTrackInfo clears the field
                        // when a result has arrived.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                dialog = trackInfoWaitDialog;
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            // One Toast is reused, so quick mode changes replace the text instead of queueing
            // toasts.
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread removes the wait dialog and fills the
     * info fields. With a stream result, the current song title follows the item title after two
     * line breaks and the stream block lists status, listeners, peaks, maximum and bitrate;
     * without one only the item title is used. Artist, album and year are cleared, the description
     * comes from the item, scroll resets and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);
                    String trackInfoText = null;

                    // DownloadResult.empty() is compared by reference, so only that shared
                    // instance counts as no result.
                    if (null != downloadResult && downloadResult != DownloadResult.empty()) {

                        String endl = System.getProperty("line.separator");

                        trackInfoTitle = downloadResult.getSongTitle().length() > 0
                                ? item.title + endl + endl + downloadResult.getSongTitle() : item.title;
                        // A status of 0 selects the offline text; any other value selects the
                        // online text.
                        trackInfoText = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + endl
                            + getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
                                downloadResult.uniqueListeners)
                            + endl
                            + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners)
                            + endl
                            + getString(R.string.metadata_max_listeners, downloadResult.maxListeners)
                            + endl
                            + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLast(item.uri);
                }
            });
        }

    }

    // The steps the track-info callback files (Audio609973$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows the info found for the item (see showTrackInfo). */
    static void showTrackInfo(Audio609973 owner, AudioItem item, TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void endTrackInfoLookup(Audio609973 owner) {
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio609973 owner) {
        // removeDialog discards the managed instance, so the next showDialog(TRACK_INFO_DIALOG)
        // runs onCreateDialog and inflates a new trackInfoView.
        owner.removeDialog(TRACK_INFO_DIALOG);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio609973 owner) {
        // onPrepareDialog posts a scroll to trackInfoScrollY, so 0 places the description at its
        // top.
        owner.trackInfoScrollY = 0;
    }
}
