/*
 * Drives a podcast episode list: the list is either built straight from resource arrays or
 * obtained from the playlist manager service through load, expand and save intents, then shown in
 * a RecyclerView whose taps and long-press menu route play, pause, stop, seek, shuffle and repeat
 * commands to a bound AudioService. A second bound service, AudioCacheService, tracks downloads,
 * and CacheSyncTask brings its per-episode states in line with the files on disk and with the
 * player. Both services are bound and four local broadcast receivers registered in onStart, then
 * released in onStop, so most service calls are null-checked for the window before a connection
 * arrives. Context menu entries carry the row position as item id and the action as group id,
 * which onContextItemSelected switches on. Track info lookups run through managed dialogs 3
 * (progress) and 2 (result), whose fields are kept in the instance state bundle.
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
 * Acts as its own click, item, context-menu and ad listener: refreshList passes this activity to
 * PlaylistAdapter2 three times, so the adapter's callbacks such as openEpisode and
 * populateContextMenu land in this class.
 */
public class Podcast_1626919821_1772cc1c4e extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Switch that gates the two download entries in populateContextMenu; being static, it is
     * shared by every instance of this screen.
     */
    private static boolean cacheDownloadEnabled = true;
    /**
     * Helper queried by isParentReachable; static, so one instance serves every creation of this
     * screen.
     */
    private static MivorioActivity.ParentChecker activityHelper =
            new MivorioActivity.ParentChecker();
    /**
     * File name sent with every load, save and expand request to the playlist manager and into the
     * load intent attached to play intents; one constant keeps all those call sites naming the
     * same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1626919821_1772cc1c4e_playlist.json";
    /**
     * Action and extra keys for play requests to AudioService. playTrack and onStart spell the
     * track-index and player-type keys as literal strings, so those literals must stay equal to
     * these values.
     */
    private static final String AUDIO_PLAY_ACTION = "com.mivorio.dev805483.app912635.audio.action.PLAY";
    private static final String AUDIO_TITLE_EXTRA = "com.mivorio.dev805483.app912635.extra.TITLE";
    private static final String AUDIO_PLAYLIST_ID_EXTRA = "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID";
    private static final String AUDIO_TRACK_INDEX_EXTRA = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
    private static final String AUDIO_PLAYLIST_MANAGER_PREFIX_EXTRA = "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String AUDIO_PLAYLIST_LOAD_INTENT_EXTRA = "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUDIO_PLAYER_TYPE_EXTRA = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
    /**
     * Last status or error line shown in the title view; kept in the instance bundle so onCreate
     * can show it again after recreation.
     */
    private String statusText;
    /**
     * The list this screen shows: null until built from resources in onCreate or delivered by a
     * PlaylistManagerReceiver broadcast. onServiceConnected may swap it for the service's own
     * instance so both sides share one current index and state.
     */
    private Playlist playlist;
    /**
     * Index handed to AppUtils.getTitle for the fallback share text when no track description is
     * available.
     */
    int lastSelectedIndex;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because it stays null until the bind completes.
     */
    AudioService audioService;
    /**
     * cacheStarted marks a start-and-bind request in flight and cacheBound a live connection;
     * onStart skips a second request while either is set, and onStop resets both after unbinding.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    /**
     * Bound cache service, null before the connection and after onStop; without it, downloads fall
     * back to start intents and menu building, cancelling and syncing do nothing.
     */
    private AudioCacheService audioCacheService;
    private POS_MARK pendingCacheSnapshot;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent reconciliation task, started on each service connection and on each cache-file
     * LOADED broadcast; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated on each creation of dialog 2 and read by onPrepareDialog and onSaveInstanceState to
     * reach the section views.
     */
    private View trackInfoView;
    /**
     * Track info shown by dialog 2: filled by showTrackInfoDialog, written to the bundle in
     * onSaveInstanceState and read back in onCreate, so the dialog can be refilled after a
     * configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run; onPrepareDialog(3) reads it to pick the
     * lookup, and a non-null value is parcelled into the bundle as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackLoadTask;
    /**
     * URI that hasNewHtml compares against: a live stream whose URI equals it skips the lookup and
     * gets empty stream data. volatile makes a write from any thread visible to the next read on
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track arrays describe a list the playlist manager must expand;
     * decides between manager-driven loading and direct building, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for index 0 to be played once the service and list are both ready; onCreate sets it
     * false and onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a spinner request made while refreshMenuItem was null, so
     * onCreateOptionsMenu can start it when the item appears; refreshPending decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean refreshPending;
    /**
     * True while dialog 2 is on screen: set before showDialog(2) and cleared by the dialog's OK
     * and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Pending sound request: requestCode is the menu group (1 ringtone, 2 notification, 3 alarm)
     * and trackIndex the row; -1 in either means none. They carry the choice across the permission
     * dialog and the system settings screen.
     */
    private int requestCode;
    private int trackIndex;
    private PlayerType streamType;
    /**
     * One toast reused by setRepeatMode and setShuffleMode, so quick taps replace its text instead
     * of queueing new toasts.
     */
    private Toast toast;
    private int unsetPosition;
    private int unsetDuration;
    /**
     * serviceBound means a live player connection and serviceStarting a bind in flight; onStart
     * binds only when both are false, so repeated starts before the callback do not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Gate the ringtone, notification and alarm context groups; the constructor sets all three
     * false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * shareEnabled gates the per-row share entry and its handler; showShareAction keeps the
     * toolbar share action, and false removes it from the menu.
     */
    private boolean shareEnabled;
    private boolean showShareAction;
    private int toolbarColor;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean titleBlinkOn;
    private BlinkTimer blinkTask;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; used to run
     * dialog work after the current callback has returned.
     */
    private Handler handler;
    private int displayRotation;
    /**
     * Row to play once service and list are ready, taken from the launching intent's
     * "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect the lists are reconciled: a non-empty service list that isSameAs this one
     * replaces this screen's instance, an empty or absent one receives this screen's list, and a
     * different non-empty one is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder exposes the service through serviceRef; the cast expects the bound
            // service to be an AudioService.
            audioService = (AudioService)
                    ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        // Points the adapter at the adopted instance so the rows show the
                        // service's index and state.
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                }
                // Runs a reconciliation now that the player can be read; the task uses
                // audioService to mark the current row PLAYING, STREAMING or PAUSED.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);
                // Auto-play waits for this connection when refreshList ran before the service was
                // bound; an explicit row wins over index 0, and both requests are cleared so a
                // later reconnect does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show "go to current track" now that
            // audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };
    /**
     * On connect the shared and this screen's own cache files are loaded, the adapter is given the
     * service to read download states, and a reconciliation starts; on disconnect the adapter is
     * detached so rows stop reading the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService)
                    ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // A LOADED broadcast for either file name triggers another reconciliation in
            // AudioCacheServiceReceiver, once the file has been read.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadLocalCache("Podcast_1626919821_1772cc1c4e_cache.dat");
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setPlaylistChanged(true);
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            pendingCacheSnapshot = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(currentPos));
                        }
                    } else {
                        seekBar.setProgress(currentPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 in lastSelectedIndex, requestCode, trackIndex and autoPlayTrack means nothing selected or
     * pending; sound entries start disabled while sharing starts enabled.
     */
    public Podcast_1626919821_1772cc1c4e() {
        lastSelectedIndex = -1;
        requestCode = -1;
        trackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        unsetPosition = 0xdfffffff;
        unsetDuration = 0xdfffffff;
        serviceBound = false;
        serviceStarting = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareEnabled = true;
        showShareAction = true;
        titleBlinkOn = false;
        handler = new Handler();
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        displayRotation = -1;
    }

    /**
     * Wraps createPlayIntent as a service PendingIntent with flags 0. The platform treats
     * PendingIntents that differ only in extras as one, so the caller passes a fresh requestCode;
     * a reused code would hand back the earlier intent with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService: row index, player type 2, the list id when
     * a list is given, the manager's action prefix, a title when non-empty, and a PendingIntent
     * that asks the playlist manager to load this screen's list file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = (new Intent(AUDIO_PLAY_ACTION, null, context, AudioService.class));
        intent.putExtra(AUDIO_TRACK_INDEX_EXTRA, trackIndex);
        intent.putExtra(AUDIO_PLAYER_TYPE_EXTRA, 2);
        if (playlist != null) {
            intent.putExtra(AUDIO_PLAYLIST_ID_EXTRA, playlist.id);
        }
        intent.putExtra(AUDIO_PLAYLIST_MANAGER_PREFIX_EXTRA, Podcast_1626919821_1772cc1c4e_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(AUDIO_TITLE_EXTRA, title);
        }
        Intent loadIntent = Podcast_1626919821_1772cc1c4e_PlaylistManager.createLoadIntent(
                context,
                PLAYLIST_FILENAME
        );
        // The load PendingIntent gets its own request code from IdGenerator.nextId(), so each play
        // intent carries a separate load request instead of sharing one.
        intent.putExtra(
                AUDIO_PLAYLIST_LOAD_INTENT_EXTRA,
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0)
        );
        return intent;
    }

    /**
     * Builds "title (album, artist, date) uri" and wraps it in the listening_to string. Parts in
     * parentheses appear only when non-empty and are joined by ", ", and the parentheses vanish
     * when all three are empty. Example: title "Ep 1", album "", artist "Ann", date "", uri
     * "ep1.mp3" gives "Ep 1 (Ann) ep1.mp3". An untitled item uses its uri alone, and with both
     * empty the argument is "".
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String s1 = item.album;
                String s2 = item.artist;
                String s3 = item.date;
                boolean hasAlbum = s1 != null && s1.length() > 0;
                boolean hasArtist = s2 != null && s2.length() > 0;
                boolean hasDate = s3 != null && s3.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    StringBuilder stringbuilder = new StringBuilder();
                    stringbuilder.append(text);
                    stringbuilder.append(" (");
                    String details = stringbuilder.toString();
                    if (hasAlbum) {
                        StringBuilder stringbuilder1 = new StringBuilder();
                        stringbuilder1.append(details);
                        stringbuilder1.append(s1);
                        details = stringbuilder1.toString();
                        if (hasArtist) {
                            StringBuilder stringbuilder2 = new StringBuilder();
                            stringbuilder2.append(details);
                            stringbuilder2.append(", ");
                            stringbuilder2.append(s2);
                            details = stringbuilder2.toString();
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted by
                            // DateUtils.formatDateTime with the flag value in the call; the same
                            // steps repeat in each branch that includes a date, so a format change
                            // must be made in all three.
                            Date date = DateParser.parse(s3);
                            StringBuilder stringbuilder3 = new StringBuilder();
                            stringbuilder3.append(details);
                            stringbuilder3.append(", ");
                            stringbuilder3.append(DateUtils.formatDateTime(this, date.getTime(), 524304));
                            details = stringbuilder3.toString();
                        }
                    } else if (hasArtist) {
                        StringBuilder stringbuilder4 = new StringBuilder();
                        stringbuilder4.append(details);
                        stringbuilder4.append(s2);
                        details = stringbuilder4.toString();
                        if (hasDate) {
                            Date date1 = DateParser.parse(s3);
                            StringBuilder stringbuilder5 = new StringBuilder();
                            stringbuilder5.append(details);
                            stringbuilder5.append(", ");
                            stringbuilder5.append(DateUtils.formatDateTime(this, date1.getTime(), 524304));
                            details = stringbuilder5.toString();
                        }
                    } else if (hasDate) {
                        Date date2 = DateParser.parse(s3);
                        StringBuilder stringbuilder6 = new StringBuilder();
                        stringbuilder6.append(details);
                        stringbuilder6.append(DateUtils.formatDateTime(this, date2.getTime(), 524304));
                        details = stringbuilder6.toString();
                    }
                    StringBuilder stringbuilder7 = new StringBuilder();
                    stringbuilder7.append(details);
                    stringbuilder7.append(")");
                    text = stringbuilder7.toString();
                }
                // text is non-empty here because this branch required a title, so the space always
                // separates it from the uri.
                if (text.length() > 0) {
                    StringBuilder stringbuilder8 = new StringBuilder();
                    stringbuilder8.append(text);
                    stringbuilder8.append(" ");
                    text = stringbuilder8.toString();
                }
                StringBuilder stringbuilder9 = new StringBuilder();
                stringbuilder9.append(text);
                stringbuilder9.append(item.uri);
                title = stringbuilder9.toString();
            } else {
                String text1 = item.uri;
                if (text1 != null && text1.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Code 50 returns from the system write-settings page opened by
     * requestWriteSettingsPermission. With the permission granted and a request still pending, it
     * continues to the storage-permission step; without it the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1
                        && trackIndex != -1) {
                    setSoundWithPermission(this.requestCode, trackIndex);
                }
            } else {
                this.requestCode = -1;
                trackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes this list into the service and starts playback at its current index, or 0
     * without a list; pause and stop send the service's own actions. Prev and next go to the
     * service only when it holds this list, otherwise they move this list's current index and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // setPlaylist precedes the PLAY intent so the index in the intent refers to
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = (new Intent(audioService.getPlayAction(), null, this, audioService.getClass()));
                    intent.putExtra(AUDIO_TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(AUDIO_PLAYER_TYPE_EXTRA, 2);
                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919821_1772cc1c4e");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService((new Intent(audioService.getPauseAction(), null, this, audioService.getClass())));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService((new Intent(audioService.getStopAction(), null, this, audioService.getClass())));
                }
            } else if (id == R.id.prev) {
                if (isThisPlaylistPlaying()) {
                    startService((new Intent(audioService.getPrevAction(), null, this, audioService.getClass())));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    startService((new Intent(audioService.getNextAction(), null, this, audioService.getClass())));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A SEQUENTIAL mode, read from the list or from getPlayMode without one, turns
                // into SHUFFLE and anything else into SEQUENTIAL, each with its toast.
                Playlist.ShuffleMode newValue;
                if (((playlist != null) ? playlist.shuffleMode : getPlayMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    newValue = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newValue, getString(R.string.audio_shuffle_is_on));
                } else {
                    newValue = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newValue, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a list the mode reads as
                // OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Entries from populateContextMenu store the row as item id and the action as group id. An id
     * of -1 or an unknown group goes to the superclass; handled groups return true, and the
     * download-and-play, stream and play groups log a Play event when they start playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean logPlay = false;
        Intent intent = null;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1, 2 and 3 set the row as ringtone, notification or alarm sound, each
                // only when its allowed flag is on. Without write-settings permission the user is
                // asked first, and the choice waits in requestCode and trackIndex until the result
                // returns.
                case 2: // '\002'
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 1: // '\001'
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 3: // '\003'
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // The item is parked in pendingTrackItem and showDialog(3) shows the progress
                // dialog, whose onPrepareDialog starts the lookup.
                case 6: // '\006'
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Share text comes from describeTrack and is sent with an ACTION_SEND plain-text
                // intent; a missing list or item shows a toast instead.
                case 4: // '\004'
                    if (shareEnabled) {
                        int errorMsg = 0;
                        boolean hasError = false;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String body;
                                String desc = describeTrack(selected);
                                if (desc.length() == 0) {
                                    body = getString(R.string.listening_to, AppUtils.getTitle(this, lastSelectedIndex));
                                } else {
                                    body = desc;
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", body);
                            } else {
                                hasError = true;
                                errorMsg = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            hasError = true;
                            errorMsg = R.string.error_no_playlist;
                        }
                        if (hasError) {
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only remote, non-live items can be downloaded and played. A PLAY PendingIntent
                // for this row travels with the download: straight to the service when bound,
                // otherwise in a DOWNLOAD intent with AUTOPLAY true that starts the service.
                case 11: // '\013'
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            int playIntentId = IdGenerator.nextId();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, selectedItem.title, playIntentId);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, playIntent);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(dlIntent);
                                }
                                logPlay = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Stream and Play both play the row directly through playTrack.
                case 14: // '\016'
                case 15: // '\017'
                    playTrack(position);
                    logPlay = true;
                    break;

                // Queue-only download for remote, non-live items, by direct call when bound or by
                // a DOWNLOAD intent with AUTOPLAY false otherwise.
                case 12: // '\f'
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.uri, false);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
                                dlIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; without the binding nothing happens.
                case 13: // '\r'
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Deletes the downloaded file, directly when bound or through a DELETE intent that
                // starts the cache service.
                case 19: // '\023'
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(selectedItem.uri);
                            } else {
                                Intent cleanIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cleanIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
                                startService(cleanIntent);
                            }
                        }
                    }
                    break;

                // Pause, stop and rewind act on the player only when it holds this list and this
                // row is its current index; the list-changed flag is raised before each command.
                case 16: // '\020'
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isThisPlaylist) {
                            audioService.playerType = 2;
                            audioService.setPlaylistChanged(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // '\021'
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isThisPlaylist) {
                            audioService.playerType = 2;
                            audioService.setPlaylistChanged(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind sets the saved progress in the cache service to 0, and also seeks the
                // player to 0 when this row is the one playing; the rows are redrawn whenever
                // either happened.
                case 18: // '\022'
                    if (audioService != null && playlist != null) {
                        boolean notify = false;
                        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isThisPlaylist) {
                            audioService.playerType = 2;
                            audioService.setPlaylistChanged(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            notify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            notify = true;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            if (logPlay) {
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626919821_1772cc1c4e");
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores UI state first, then reads the auto-play request on a fresh start only, then
     * obtains the list, loads the banner and reads the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919821_1772cc1c4e_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingStatus = false;
        // A showing info dialog or a parked lookup item counts as showing status, which later asks
        // the manager for a load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingStatus = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingStatus = true;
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
                showStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // After recreation savedInstanceState is non-null, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;
        // With no load already running, an expandable list is requested from the manager and the
        // refresh item kept, while a plain list is built straight from the four resource arrays.
        // With a load running its result arrives as a broadcast, so only the refresh state is set
        // up.
        if (!Podcast_1626919821_1772cc1c4e_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1626919821_1772cc1c4e_track_types,
                    R.array.Podcast_1626919821_1772cc1c4e_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86400000 ms is 24 hours; 0 is passed while an info dialog was up or a lookup was
                // parked.
                long maxAge = showingTrackInfo || showingStatus ? 0L : 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                // Keep the id and settings here in step with requestPlaylistExpand, which builds
                // the same list description for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1626919821_1772cc1c4e/podcast_playlist_168";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1626919821_1772cc1c4e_track_files,
                        R.array.Podcast_1626919821_1772cc1c4e_track_titles,
                        R.array.Podcast_1626919821_1772cc1c4e_track_descriptions,
                        R.array.Podcast_1626919821_1772cc1c4e_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1626919821_1772cc1c4e_track_types,
                        R.array.Podcast_1626919821_1772cc1c4e_track_files);
                refreshPending = playlistExpandable;
            }
            // The spinner is requested again while an expansion is still running; since the menu
            // does not exist yet, startRefreshAnimation only records the request.
            if (Podcast_1626919821_1772cc1c4e_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog built around trackInfoView, dialog 3 an indeterminate
     * progress dialog for the lookup. Contents are filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // '\002'
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // '\003'
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3 so the next showDialog(3)
                // builds a fresh one; with no task running, only the dialog is cancelled.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackLoadTask != null) {
                            trackLoadTask.cancel(true);
                            trackLoadTask = null;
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
     * The refresh item is kept only while refreshPending, and its reference is stored so the
     * spinner can be started or stopped later; a spin requested before the menu existed starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * cancel(true) interrupts the lookup's thread and keeps AsyncTask from calling its
     * onPostExecute.
     */
    @Override
    public void onDestroy() {
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * done false also passes the item to the superclass: the shuffle items always do so, the
     * repeat items only without a list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        int id = item.getItemId();
        switch (id) {
            default:
                done = false;
                break;

            // The share text prefers what the service plays: listening_to with its title, ignoring
            // a title equal to no_track, plus the item's uri. Without an active service it
            // describes this list's current item, and as a last resort uses AppUtils.getTitle.
            case R.id.share:
                String listening = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (listening.length() > 0) {
                            StringBuilder stringbuilder = new StringBuilder();
                            stringbuilder.append(listening);
                            stringbuilder.append(" ");
                            listening = stringbuilder.toString();
                        }
                        StringBuilder stringbuilder1 = new StringBuilder();
                        stringbuilder1.append(listening);
                        stringbuilder1.append(audioItem.uri);
                        listening = stringbuilder1.toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    listening = describeTrack(item1);
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppUtils.getTitle(this, lastSelectedIndex));
                }
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", listening);
                startActivity(sharingIntent);
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                done = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                done = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    done = false;
                }
                break;

            // Opens the episode screen for the current row only when the service holds this list
            // and an index is set; the list travels through the manager's static holder, and the
            // intent carries only TRACK_INDEX.
            case R.id.goto_current_track:
                boolean hasMetadata = false;
                int trackNumber = -1;
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    trackNumber = playlist.getCurrentIndex();
                    if (isThisPlaylist && trackNumber != -1) {
                        hasMetadata = true;
                    }
                }
                if (hasMetadata) {
                    Intent intent = new Intent(this, Podcast_1626919821_1772cc1c4e_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackNumber);
                    Podcast_1626919821_1772cc1c4e_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService((new Intent(audioService.getStopAction(), null, this, audioService.getClass())));
                }
                break;

            // The scroll position is saved first so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                requestPlaylistExpand();
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919821_1772cc1c4e");
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current row so restoreListPosition can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 2 gets its sections from the trackInfo fields; each optional section hides its
     * heading, divider and text together when its value is null or empty. Dialog 3 starts the
     * lookup for pendingTrackItem: stream info for live streams, asset info for bundled files,
     * remote info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(
                            trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new
                        // description; trackInfoScrollY is 0 for a fresh lookup and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item1 = pendingTrackItem;
            if (item1 != null) {
                if (item1.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network lookup and
                    // shows the item's own title and description with empty stream data.
                    if (hasNewHtml(item1.uri)) {
                        pendingTrackItem = item1;
                        TrackInfoDownloader.DownloadListener2 streamListener = new Podcast_1626919821_1772cc1c4e$TrackInfoDownloadListener(this, item1);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackLoadTask = streamTask;
                        streamTask.execute(new String[]{
                                item1.uri
                        });
                    } else {
                        showTrackInfoDialog(item1, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item1;
                    TrackInfoListener trackListener = new Podcast_1626919821_1772cc1c4e$TrackInfoLoadedListener(this, item1);
                    if (item1.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                        trackLoadTask = assetTask;
                        try {
                            // With a list folder the asset path is folder + "/" + uri: folder
                            // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty
                            // folder uses the uri as it is.
                            String fileName = item1.uri;
                            String folder = playlist.folder;
                            String filePath = fileName;
                            if (folder != null
                                    && !"".equals(folder)) {
                                StringBuilder stringbuilder = new StringBuilder();
                                stringbuilder.append(folder);
                                stringbuilder.append("/");
                                stringbuilder.append(fileName);
                                filePath = stringbuilder.toString();
                            }
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(filePath)
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackLoadTask = null;
                            pendingTrackItem = null;
                            // The info dialog with the item's own title and description is shown
                            // through the handler, so it runs after onPrepareDialog has returned.
                            if (handler != null) {
                                handler.post(new Podcast_1626919821_1772cc1c4e$TrackInfoFallbackRunnable(this, item1));
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is looked up by its
                        // uri with RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackListener);
                        trackLoadTask = remoteTask;
                        remoteTask.execute(new String[]{
                                item1.uri
                        });
                    }
                }
            } else if (handler != null) {
                // With no parked item there is nothing to look up, so the error runnable is posted
                // instead.
                handler.post(new Podcast_1626919821_1772cc1c4e$TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * "Go to current track" shows only while the service holds this list and the list has a
     * current index, the same check its handler repeats.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isThisPlaylist = false;
            if (playlist != null && audioService != null) {
                isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackNumber = playlist.getCurrentIndex();
                if (isThisPlaylist && trackNumber != -1) {
                    isThisPlaylist = true;
                } else {
                    isThisPlaylist = false;
                }
            }
            item.setVisible(isThisPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups: 1, 2 and 3 map to sound types 1, 2 and 4, as in
     * setSoundWithPermission. The pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        trackIndex = -1;
    }

    /**
     * On return from the background an expandable list follows the manager's stored status:
     * EXPANDED asks for a new expansion, SAVED for a load no older than 24 hours, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast_1626919821_1772cc1c4e_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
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
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is read from its
     * live view only while it is showing; the other fields are written as they are, nulls
     * included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player, starts and binds the cache service, and registers the four local
     * receivers; the guards keep a repeated onStart from binding or registering anything twice,
     * and onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = (new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class));
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            // The player is only bound with BIND_AUTO_CREATE; play requests elsewhere in this
            // class start it with startService.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = (new Intent(
                    "com.mivorio.dev805483.app912635.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class));
            // The cache service is started as well as bound, so it is not stopped when onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.loadLocalCache("Podcast_1626919821_1772cc1c4e_cache.dat");
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process; each receiver
        // is registered once and nulled in onStop so the next onStart registers it again.
        if (audioCacheReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            intentfilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            intentfilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            intentfilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        intentfilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentfilter1.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter1.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentfilter1.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentfilter1.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentfilter1);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentfilter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter3 = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentfilter3);
            }
        }
    }

    /**
     * Saves an expandable list unless a save is already running, stops syncing, unbinds both
     * services and unregisters every receiver. The adapter drops its cache reference and the cache
     * is saved before the binding is released.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1626919821_1772cc1c4e_PlaylistManager.isSaving(this)) {
            savePlaylist();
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
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // saveCache takes the service as an argument and runs before audioCacheService is set to
        // null below.
        AudioCacheService
                .saveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // Dropping the view references makes showStatusText look the title view up again after a
        // restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background colour of -1 is ignored and the last colour kept.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919821_1772cc1c4e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative position is ignored. The list is handed over through the manager's static holder
     * because the intent carries only TRACK_INDEX, and the launch goes through AdManager with an
     * IntentLauncher wrapping the intent.
     */
    @Override
    public void openEpisode(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1626919821_1772cc1c4e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1626919821_1772cc1c4e_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry's group id is the action switched on in onContextItemSelected and its item id the
     * row. Everything except the header and Share needs the cache service bound. Remote rows that
     * are neither local files nor downloaded get download and stream entries; other rows get play,
     * pause, stop, rewind and delete driven by playlist.state.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile()
                        && !audioCacheService.isDownloaded(selectedItem.uri)) {
                    if (cacheDownloadEnabled) {
                        String uri = selectedItem.uri;
                        boolean shouldAdd = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getState(uri);
                            // Download entries appear only when the item is not QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING; "download and play" is also
                            // withheld while it is STREAMING.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                                shouldAdd = false;
                            } else {
                                shouldAdd = true;
                            }
                        }
                        if (shouldAdd) {
                            if (audioCacheService.getState(selectedItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the item is DOWNLOADING.
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getState(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered when the item is in none of the states STREAMING,
                    // DOWNLOADING, DOWNLOADED or PLAYING.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getState(selectedItem.uri);
                        if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING) {
                            canStream = false;
                        } else {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // True when this row is the current index of the list the service holds.
                    boolean isThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isThisTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused, and rewind when the player position is
                    // past 0; for any other row rewind appears when the saved cache progress is
                    // past 0.
                    if (isThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // For these rows the playback state comes from the list itself; Play is hidden
                    // only for the current row while it is Playing.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isThisTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isThisTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items with a downloaded file.
                    if (selectedItem != null && audioCacheService.isDownloaded(selectedItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The text is stored first so it survives recreation even when the title view cannot be found;
     * the view is looked up lazily and cached.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the list index first and reads the item through the adapter; only with both an item and
     * a service is PLAY sent with the index. If the service is not bound yet, a bind with the same
     * intent follows so onServiceConnected runs.
     */
    private void playTrack(int index) {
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
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
            Intent intent = (new Intent(audioService.getPlayAction(), null, this, audioService.getClass()));
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int playbackPosition = audioCacheService.getProgress(item.uri);
                // The saved progress becomes SEEK_TO so playback resumes there; a negative
                // progress leaves the extra out.
                if (playbackPosition >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", playbackPosition);
                }
            }
            startService(intent);
            // Drops the cached title view so the next status update looks it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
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

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstCompletelyVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the list's
     * state name and current index; commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == -1) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this one, whether or not it is playing;
     * routes prev and next and filters player broadcasts.
     */
    private boolean isThisPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports phone type 0; a missing
     * manager counts as telephony. setTrackAsSound uses it to refuse ringtones only.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Only the MEDIA_MOUNTED state passes; every other external storage state fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int typeId) {
        int nameId;
        switch (typeId) {
            case 1: // '\001'
                nameId = R.string.ringtone;
                break;

            case 2: // '\002'
                nameId = R.string.notification_sound;
                break;

            case 4: // '\004'
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }
        return getString(nameId);
    }

    /**
     * Checks in order: mounted storage, a list, a valid row, not a live stream, and telephony when
     * the type is 1. Each failure shows a toast and sends nothing; otherwise the item, the list
     * folder and the type go to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            boolean hasError = false;
            int errorMsg = 0;
            AudioItem sound = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    sound = playlist.getItem(trackIndex);
                }
                if (sound != null) {
                    if (sound.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", sound);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        hasError = true;
                        errorMsg = R.string.unable_to_set_ringtone_on_wifi;
                    }
                } else {
                    hasError = true;
                    errorMsg = R.string.error_could_not_get_selected_item;
                }
            } else {
                hasError = true;
                errorMsg = R.string.error_no_playlist;
            }
            if (hasError) {
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Second gate after write settings: storage write permission. With it, the group maps to the
     * sound type (1 to 1, 2 to 2, 3 to 4) and the pending request is cleared at once. Without it
     * the system request uses the group as request code, after a rationale dialog when the
     * platform asks for one; the answer arrives in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;

                default:
                    break;
            }
            this.requestCode = -1;
            this.trackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1626919821_1772cc1c4e.this.requestCode = -1;
                        Podcast_1626919821_1772cc1c4e.this.trackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of showConfirmDialog, so the button id
                        // decides: OK sends the system request with the stored group code, and any
                        // other button drops the pending request.
                        switch (which) {
                            default:
                                Podcast_1626919821_1772cc1c4e.this.requestCode = -1;
                                Podcast_1626919821_1772cc1c4e.this.trackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1626919821_1772cc1c4e.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, Podcast_1626919821_1772cc1c4e.this.requestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1626919821_1772cc1c4e.this.requestCode = -1;
                                Podcast_1626919821_1772cc1c4e.this.trackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to load this screen's list file, passing maxAgeMillis through
     * unchanged; PlaylistManagerReceiver adopts a PLAYLIST_LOADED list and answers
     * PLAYLIST_NOT_LOADED by asking for an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = (new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.action.LOAD",
                null, Podcast_1626919821_1772cc1c4e.this, Podcast_1626919821_1772cc1c4e_PlaylistManager.class));
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then on the handler removes the progress dialog, fills the
     * info fields and shows dialog 2. A non-empty TrackInfo2 adds the stream's song title and a
     * section with status, listeners, peak, maximum and bitrate. Artist, album and year are always
     * blanked, so their sections stay hidden.
     */
    private void showTrackInfoDialog(AudioItem item, TrackInfo2 info) {
        final TrackInfo2 trackinfo = info;
        final AudioItem audioItem = item;
        trackLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String newline;
                    String metadata;
                    removeDialog(3);

                    metadata = "";
                    // TrackInfo2.empty() is compared by reference, so only that instance counts as
                    // empty.
                    if (trackinfo != null
                            && trackinfo != TrackInfo2.empty()) {
                        newline = System.getProperty("line.separator");
                        if (trackinfo.getSongTitle().length() > 0) {
                            // Example: item title "Live" and song title "Song A" give "Live", a
                            // blank line, then "Song A".
                            trackInfoTitle = audioItem.title + newline + newline + trackinfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder listenersbuilder = (new StringBuilder()).append(getString(trackinfo.streamStatus !=
                                0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        metadata = listenersbuilder.append(newline).append(getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)
                        })).append(newline).append(getString(R.string.metadata_peak_listeners,
                                new Object[]{
                                        Integer.valueOf(trackinfo.peakListeners)
                                })).append(newline).append(getString(R.string.metadata_max_listeners,
                                new Object[]{
                                        Integer.valueOf(trackinfo.maxListeners)
                                })).append(newline).append(getString(R.string.metadata_bitrate,
                                new Object[]{
                                        Integer.valueOf(trackinfo.bitrate)
                                })).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog(2) fills the sections.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call. The two refresh-animation names are static steps of their own: they take the
    // track-info steps at their places in the files (ending the lookup, opening the dialog at its
    // top), not the instance methods that spin the refresh item.

    static void showTrackInfoDialog(Podcast_1626919821_1772cc1c4e activity, AudioItem item, TrackInfo2 info) {
        // Lets the track-info helper classes reach the private instance method.
        activity.showTrackInfoDialog(item, info);
    }

    // The task and pending item are cleared, so a save does not restart the fetch.
    static void stopRefreshAnimation(Podcast_1626919821_1772cc1c4e activity) {
        activity.trackLoadTask = null;
        activity.pendingTrackItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    static void updateTrackInfoText(Podcast_1626919821_1772cc1c4e activity) {
        activity.removeDialog(2);
    }

    // The info dialog opens at its top.
    static void startRefreshAnimation(Podcast_1626919821_1772cc1c4e activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * OK and Cancel share one click listener and are told apart by the button id; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A cache entry counts as present only with a bound service, a non-empty file name and an
     * existing file at the service's path for that name.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            result = !uri.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings page for
     * this app with code 50, whose result continues in onActivityResult; Cancel, any other button
     * and dismissing drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                Podcast_1626919821_1772cc1c4e.this.requestCode = -1;
                                Podcast_1626919821_1772cc1c4e.this.trackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1626919821_1772cc1c4e.this.requestCode = -1;
                                Podcast_1626919821_1772cc1c4e.this.trackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }

                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1626919821_1772cc1c4e.this.requestCode = -1;
                        Podcast_1626919821_1772cc1c4e.this.trackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded list to the player while keeping its position. If the service's list
     * is neither equal to the playlist field nor the same list as updatedList, the service is left
     * alone. Otherwise the index carries over: the service's own index when it still points at the
     * playing item, else that item looked up in updatedList. Example: service index -1 while
     * playing item X, now at position 5 of updatedList, sets updatedList's index to 5.
     */
    private void syncServicePlaylist(Playlist updatedList) {
        if (audioService != null && updatedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkLoaded();
                // The receivers set playlist to updatedList just before calling, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(updatedList)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = updatedList.indexOfItem(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = updatedList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A lookup that finds nothing (-1) leaves updatedList's own current index as
                    // it is.
                    if (updatedList.isValidIndex(trackIndex)) {
                        updatedList.setCurrentIndex(trackIndex);
                    }
                }
                updatedList.state = audioService.getState();
            }
            // With no list in the service, the new list is handed over directly.
            audioService.setPlaylist(updatedList);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or gives the
     * existing adapter the current list and cache, then restores the scroll position. A pending
     * auto-play runs only when the service is stopped or paused on another list and is cleared
     * either way; with no service the requests wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1626919821_1772cc1c4e));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isThisPlaylist;
            if (autoPlayTrack >= 0) {
                isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isThisPlaylist): a paused track from this list is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Applies the mode to the service and to this list, stores its name under REPEAT_MODE in a
     * preferences file opened by name, and shows the text only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty text changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is changed separately only when it is a different instance, so a
        // shared instance is not shuffled twice.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu has it; otherwise records
     * refreshSpinning so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Collapses the action view if present and clears any spin recorded for later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The list goes through the manager's static holder; the SAVE intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = (new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.action.SAVE",
                null, this, Podcast_1626919821_1772cc1c4e_PlaylistManager.class));
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Podcast_1626919821_1772cc1c4e_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lower-cases the type and adds a suffix: "Podcast" gives "podcast_event".
     */
    private static String getEventCategory() {
        String thisType = "Podcast";
        return thisType.toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's holder with a list built from the same id and settings as onCreate's
     * resource list, then passes the four resource array ids and asks for a save after expanding.
     * PlaylistManagerReceiver adopts the result on PLAYLIST_EXPANDED and stops the spinner then,
     * or on ERROR_EXPANDING.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1626919821_1772cc1c4e_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1626919821_1772cc1c4e/podcast_playlist_168";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e_Episode";
        Podcast_1626919821_1772cc1c4e_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1626919821_1772cc1c4e_track_files);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1626919821_1772cc1c4e_track_titles);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1626919821_1772cc1c4e_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1626919821_1772cc1c4e_track_types);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a worker thread and reads the activity's fields directly. For each row with a
         * cache entry, the downloaded flag is made to agree with the file on disk. With the player
         * bound it also re-queues QUEUED downloads when online, marks PLAYING or STREAMING entries
         * STOPPED unless they are the service's current row of this list, and sets that current
         * row from the player. Returns whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object aobj[]) {
            final AudioCacheService audioCacheService = Podcast_1626919821_1772cc1c4e.this.audioCacheService;
            Playlist currentPlaylist = playlist;
            boolean playbackStateChanged = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageEnabled = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isOnline();

                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    playbackStateChanged = false;
                    // isCancelled is checked for each row, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag with no file, or with storage unavailable,
                                    // is cleared; a DOWNLOADED state without the flag is confirmed
                                    // when the file exists or reset to NONE when it does not.
                                    if (!(storageEnabled && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        playbackStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageEnabled && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playbackStateChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are submitted again only when online, and only
                                // for remote, non-live items.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playbackStateChanged = true;
                                }
                            }
                            if (isThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(uri, playState);
                                playbackStateChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the disk check runs, with the same rules; entries
                    // that need no change are skipped by continue.
                    int trackCount = playlist.size();
                    playbackStateChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageEnabled && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageEnabled && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playbackStateChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            // False when the list or the cache service is missing, so nothing is redrawn.
            return playbackStateChanged;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean mustRefresh = (Boolean) obj;
            if (!isCancelled() && mustRefresh.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask() {
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded lists replace this screen's list, a
     * missing file leads to an expansion from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Whether the service gets the new list is decided before playlist is replaced: it
                // does when it holds no list or holds the old one.
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist updatedList = Podcast_1626919821_1772cc1c4e_PlaylistManager.getLoadedPlaylist();
                if (updatedList != null) {
                    // The loaded list gets repeat OFF and the shuffle mode from getPlayMode,
                    // whatever it was saved with.
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // LOADED saves at once; the EXPANDED branch does not, since its expand request
                    // already asked for a save.
                    savePlaylist();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                requestPlaylistExpand();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean isThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist updatedList = Podcast_1626919821_1772cc1c4e_PlaylistManager.getLoadedPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919821_1772cc1c4e.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // The status extra must be the exact name of a PlaylistStatus constant because it
                // goes through valueOf; only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
            super();
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds this list. State changes redraw the
     * rows, position changes move the seek bar and time when the seek bar exists, and errors go to
     * the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev805483.app912635.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }

        public AudioServiceReceiver() {
            super();
        }
    }

    /**
     * Status changes redraw the rows, a deletion shows a toast when its uri is in this list, an
     * error shows its message, and a LOADED for either cache file starts a new reconciliation and
     * redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(
                    action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(
                    action)
                    || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
                    action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(
                    action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(
                        fromUri) != -1) {
                    Toast toast = Toast.makeText(Podcast_1626919821_1772cc1c4e.this,
                            R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(
                    action)) {
                String filename = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (filename != null && (
                        filename.equals("audio_cache.dat")
                                || filename.equals(
                                "Podcast_1626919821_1772cc1c4e_cache.dat")
                )) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(
                    action)) {
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(
                    action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast toast = Toast.makeText(Podcast_1626919821_1772cc1c4e.this, message,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        public AudioCacheServiceReceiver() {
            super();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(
                    action)) {
            }
        }

        public SetRingtoneReceiver() {
            super();
        }
    }
}
