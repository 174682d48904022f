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
import android.content.pm.PackageManager;

/**
 * The activity is its own click listener for the transport buttons, and its own item-click,
 * context-menu and ad listener for the list adapter, which bindAdapter hands this instance to.
 */
public class Podcast_1626919714_15c13627ae extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {
    /**
     * Static and true, so every instance offers the download entries in the item context menu for
     * remote episodes that are not yet cached.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it, with this activity and "material",
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, saved under "StatusText" so onCreate can put it back in
     * the title view after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound is true only from the moment the cache service connects until onStop or a disconnect.
     * Binding is set as soon as a bind is requested, so onStart does not ask twice while a
     * connection is still pending.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sync task last started by startCacheSync; onStop cancels this one and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first built; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info fields filled by fillTrackInfo and written to the bundle, so the info dialog can
     * be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being looked up; it is non-null while a lookup is pending and is saved
     * as "GettingTrackInfo", so a restored value makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose info page failed last; volatile so a value written from another thread
     * is seen by shouldFetchStreamInfo on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; then the list comes from
     * PlaylistManager and onStop saves it back.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while needRefreshAction holds. A spinner requested before the
     * menu exists is remembered in startProgressWhenActionReady and started from
     * onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK button and cancelling clear it, and it is saved
     * so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    int titleIndex = -1;
    /**
     * Request code 1, 2 or 3 and the track waiting on a permission answer; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it, such
     * as the track-info display, run there too.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means no track. It is played once the service and the list are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs on the UI thread when the audio service binds and reconciles this activity's playlist
     * with the one the service holds before any autoplay starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceBinder hands over the service through its service reference, read here with
            // get().
            Podcast_1626919714_15c13627ae.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Podcast_1626919714_15c13627ae.this.audioServiceBound = true;
            // Nothing is reconciled until both the list and the service exist; if the list arrives
            // later, bindAdapter and the playlist receiver do this work instead.
            if (Podcast_1626919714_15c13627ae.this.playlist != null
                    && Podcast_1626919714_15c13627ae.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1626919714_15c13627ae.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that is this same playlist, the
                // activity adopts the service's instance, so both share one current index and
                // state, and the adapter is pointed at it. A different non-empty list in the
                // service is left alone; an empty or missing one is replaced by this activity's
                // list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast_1626919714_15c13627ae.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast_1626919714_15c13627ae.this.playlist = servicePlaylist;
                        Podcast_1626919714_15c13627ae.this.audioService.playerType = 2;
                        Podcast_1626919714_15c13627ae.this.audioService.setPlaylistUpdated(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626919714_15c13627ae.this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast_1626919714_15c13627ae.this.audioService.setPlaylist(Podcast_1626919714_15c13627ae.this.playlist);
                    Podcast_1626919714_15c13627ae.this.audioService.playerType = 2;
                    Podcast_1626919714_15c13627ae.this.audioService.setPlaylistUpdated(true);
                }
                // Runs after the lists are matched, so the sync sees which item the service is
                // playing.
                Podcast_1626919714_15c13627ae.this.startCacheSync();
                // An explicit track from the launch intent wins over autoPlayFirst, and both are
                // cleared so a later reconnect does not start playback again.
                if (Podcast_1626919714_15c13627ae.this.autoPlayTrack >= 0) {
                    Podcast_1626919714_15c13627ae.this.playTrack(Podcast_1626919714_15c13627ae.this.autoPlayTrack);
                    Podcast_1626919714_15c13627ae.this.autoPlayTrack = -1;
                    Podcast_1626919714_15c13627ae.this.autoPlayFirst = false;
                } else if (Podcast_1626919714_15c13627ae.this.autoPlayFirst) {
                    Podcast_1626919714_15c13627ae.this.playTrack(0);
                    Podcast_1626919714_15c13627ae.this.autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so "go to current track" reflects the service now being
            // known.
            Podcast_1626919714_15c13627ae.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference stays until
            // onDestroy.
            Podcast_1626919714_15c13627ae.this.audioServiceBound = false;
        }
    };
    /**
     * Runs on the UI thread when the cache service binds; points it at its files and hands it to
     * the list adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast_1626919714_15c13627ae.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service
                    .get();
            Podcast_1626919714_15c13627ae.this.cacheServiceBound = true;
            // The shared cache file is selected first, and this podcast's own cache file is then
            // merged into it.
            Podcast_1626919714_15c13627ae.this.audioCacheService.selectFile("audio_cache.dat");
            Podcast_1626919714_15c13627ae.this.audioCacheService.loadAndMerge("Podcast_1626919714_15c13627ae_cache.dat");
            // When the service plays this same list, it is flagged as updated after the cache has
            // changed.
            if (Podcast_1626919714_15c13627ae.this.audioService != null
                    && Podcast_1626919714_15c13627ae.this.playlist != null
                    && Podcast_1626919714_15c13627ae.this.playlist
                    .isSamePlaylist(Podcast_1626919714_15c13627ae.this.audioService.getPlaylist())) {
                Podcast_1626919714_15c13627ae.this.audioService.setPlaylistUpdated(true);
            }
            PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626919714_15c13627ae.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(Podcast_1626919714_15c13627ae.this.audioCacheService);
            }
            // Reconciles cache states now that both the cache and the list may be present.
            Podcast_1626919714_15c13627ae.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter drops its cache so the rows stop reading states from a service that has
            // gone.
            Podcast_1626919714_15c13627ae.this.cacheServiceBound = false;
            Podcast_1626919714_15c13627ae.this.audioCache = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626919714_15c13627ae.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };
    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setCurrentTime has found the time view; each run then sets the
            // view from timeVisible and flips the flag, so successive runs alternate.
            if (Podcast_1626919714_15c13627ae.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Podcast_1626919714_15c13627ae.this.timeVisible) {
                    view = Podcast_1626919714_15c13627ae.this.currentTimeView;
                    // INVISIBLE keeps the view's space, so the layout doesn't jump while blinking.
                    visibility = View.VISIBLE;
                } else {
                    view = Podcast_1626919714_15c13627ae.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Podcast_1626919714_15c13627ae.this.timeVisible = !Podcast_1626919714_15c13627ae.this.timeVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and the time label, then reposts itself on
     * the seek bar 1000 ms later while the service is playing. Once playback pauses or stops, the
     * chain ends until something posts the runnable again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1626919714_15c13627ae.this.audioService != null) {
                if (Podcast_1626919714_15c13627ae.this.seekBar != null) {
                    int position = Podcast_1626919714_15c13627ae.this.audioService.getCurrentPosition();
                    // A position of -1 is written to the seek bar as is, and the label shows
                    // "0:00".
                    if (position != -1) {
                        Podcast_1626919714_15c13627ae.this.seekBar.setProgress(position);
                        Podcast_1626919714_15c13627ae.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Podcast_1626919714_15c13627ae.this.seekBar.setProgress(position);
                        Podcast_1626919714_15c13627ae.this.setCurrentTime("0:00");
                    }
                    if (Podcast_1626919714_15c13627ae.this.audioService.isPlaying()) {
                        Podcast_1626919714_15c13627ae.this.seekBar
                                .postDelayed(Podcast_1626919714_15c13627ae.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PendingIntents whose intents differ only in their extras are otherwise matched as one, so
     * the caller passes a fresh request code to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY command for AudioService with the track index, the playlist id when there is
     * a list, the manager's action prefix, an optional title and a pending LOAD request for this
     * podcast's saved playlist file, so the command also carries a way to load the saved list.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1626919714_15c13627ae_PlaylistManager.getActionPrefix());
        // The title extra is added only when it has text.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1626919714_15c13627ae_PlaylistManager.createLoadIntent(context,
                "Podcast_1626919714_15c13627ae_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Missing
     * parts and their commas are left out, and the parentheses appear only when at least one part
     * exists. For title "Ep 5", artist "Ann", no album and a date, the text is "Ep 5 (Ann, <date>)
     * " followed by the uri; with only an album it is "Ep 5 (Album) " followed by the uri. Without
     * a title the uri alone is used, and with neither the wrapped text is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasDate) {
                            // The date string is parsed to a Date, and its milliseconds are
                            // formatted by the platform for the current locale with the given
                            // flags.
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request codes map to sound types: 1 gives type 1 (ringtone), 2 gives type 2 (notification
     * sound) and 3 gives type 4 (alarm sound), the types getRingtoneTypeLabel accepts. The code
     * and the track are stored before the check because both the rationale dialog and
     * onRequestPermissionsResult read them back later.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With storage write permission already granted, the sound is set at once below; otherwise
        // a rationale is shown first, or the permission is requested straight away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission with the
                        // stored code. Negative, any other button and cancelling drop the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1626919714_15c13627ae.this.pendingPermissionRequest = -1;
                                Podcast_1626919714_15c13627ae.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1626919714_15c13627ae.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Podcast_1626919714_15c13627ae.this.pendingPermissionRequest);
                                return;
                            default:
                                Podcast_1626919714_15c13627ae.this.pendingPermissionRequest = -1;
                                Podcast_1626919714_15c13627ae.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1626919714_15c13627ae.this.pendingPermissionRequest = -1;
                        Podcast_1626919714_15c13627ae.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same code, which then
            // sets the sound for pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        int type;
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                type = 2;
                setAsRingtone(trackIndex, type);
                break;
            case 3:
                type = 4;
                setAsRingtone(trackIndex, type);
                break;
            // An unknown code sets nothing but still clears the pending request below.
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load this podcast's saved playlist JSON and passes the
     * maximum age, in milliseconds, that the file may have. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.action.LOAD",
                null, this, Podcast_1626919714_15c13627ae_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919714_15c13627ae_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
     * info dialog. The fields are filled, the scroll offset is reset and showingTrackInfo is set
     * before showDialog, so onPrepareDialog shows the new text from the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1626919714_15c13627ae.this.removeDialog(3);
                    Podcast_1626919714_15c13627ae.this.fillTrackInfo(item, metadata);
                    Podcast_1626919714_15c13627ae.this.trackInfoScrollY = 0;
                    Podcast_1626919714_15c13627ae.this.showingTrackInfo = true;
                    Podcast_1626919714_15c13627ae.this.showDialog(2);
                    Podcast_1626919714_15c13627ae.this.shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    static void showTrackInfo(Podcast_1626919714_15c13627ae owner, AudioItem item, TrackInfo2 info) {
        // TrackInfo2 is passed on where the instance method takes StreamMetadata, so a looked-up
        // result goes through the same display path as stream metadata.
        owner.showTrackInfo(item, info);
    }

    static void resetTrackInfoState(Podcast_1626919714_15c13627ae owner) {
        // Clears the lookup state without touching either dialog.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    static void refreshTrackInfoViews(Podcast_1626919714_15c13627ae owner) {
        owner.removeDialog(2);
    }

    // The info dialog opens at its top.
    static void prepareTrackInfoDialog(Podcast_1626919714_15c13627ae owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on the service and on this list, stores its name under "REPEAT_MODE" with a
     * synchronous commit, and shows the message if one is given. A single Toast is reused, so a
     * second tap replaces the text already showing instead of queuing another toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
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
        // The service's list is skipped when it is the same instance as this one, so a shared list
        // is not shuffled twice in one call.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With metadata, the stream's current song is added to the title after a blank line; for
     * example "Morning Show" and "Song X" give "Morning Show", two line separators, then "Song X",
     * and an empty current song leaves the title alone. The stream block lists status, listeners,
     * peak, maximum and bitrate, one per line. Without metadata only the title is set and the
     * stream block is empty. Artist, album and year are cleared in both cases, so onPrepareDialog
     * hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The empty metadata is recognised by identity, so only the instance from
        // StreamMetadata.empty() counts as none.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getCurrentSong().length() > 0
                    ? item.title + separator + separator + metadata.getCurrentSong() : item.title;
            // A non-zero status selects the online text and zero the offline text; each line is
            // joined with the system line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code; dismissing by
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a missing service or an empty name; otherwise asks the cache service for the
     * file's path and checks that the file exists on disk.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // A stream's info page is fetched unless it failed before
    private boolean shouldFetchStreamInfo(String url) {
        // Only the single most recent failed address is skipped; any other address is fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * From Android M on, writing system settings needs the user's consent in a system screen. The
     * positive button opens that screen for this package with request code 50, and
     * onActivityResult then checks the grant and carries on with the stored request; any other
     * answer drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast_1626919714_15c13627ae.this.pendingPermissionRequest = -1;
                        Podcast_1626919714_15c13627ae.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" uri opens this app's own entry rather than the full list
                        // of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        Podcast_1626919714_15c13627ae.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Podcast_1626919714_15c13627ae.this.pendingPermissionRequest = -1;
                        Podcast_1626919714_15c13627ae.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1626919714_15c13627ae.this.pendingPermissionRequest = -1;
                Podcast_1626919714_15c13627ae.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the playing position when the service already holds this playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares against this.playlist, which the callers have already set to newPlaylist. When
        // the contents match, only the player state is copied over. When the service holds a
        // different playlist, the method returns and the service keeps its list. Otherwise the
        // current index is carried over: the service's own index if it still points at the playing
        // item, else the playing item's position in the new list, found by item and then by uri.
        // For example, an episode added at the top moves the playing one from 3 to 4, and 4
        // becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no list in the service, the new list is handed over without any index or state
            // change.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player state before it replaces the service's list.
                newPlaylist.state = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for state saving and sets it on the title view, which is looked up once and
     * cached; playTrack and onStop clear the cache so the view is found again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track current, then asks the service to play it. The item is read from the
     * adapter, so nothing plays before bindAdapter has run or without a service. Saved progress
     * from the cache is sent as SEEK_TO so an episode resumes where it stopped; a negative value
     * means none, and no seek is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            // The service gets this list first, so the index in the play command refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistUpdated(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            trackTitleView = null;
            // After a lost connection, the same intent is used to bind again, which brings
            // audioServiceConnection back into play.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each failed check shows a toast and stops: external storage must be mounted, a playlist and
     * a valid item must exist, live streams are refused, and a ringtone needs a device with
     * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
     * its result arrives as a broadcast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only type 1 needs telephony; notification and alarm sounds are allowed on
                    // any device.
                    if (!hasTelephony() && type == 1) {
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps types 1, 2 and 4 to their labels and throws IllegalArgumentException for any other,
     * including 3, which is why request code 3 is turned into type 4 before it gets here.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        if (type != 4) {
            switch (type) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Registers a fresh list as the manager's current playlist, built with this podcast's path,
     * manual sort, the current shuffle mode, repeat off and the episode screen as detail activity.
     * It then asks the manager to expand that list from the resource arrays and save it. The
     * refresh spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1626919714_15c13627ae_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Podcast_1626919714_15c13627ae/podcast_playlist_143";
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivity = "com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae_Episode";
        Podcast_1626919714_15c13627ae_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1626919714_15c13627ae_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1626919714_15c13627ae_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1626919714_15c13627ae_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1626919714_15c13627ae_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919714_15c13627ae_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, passing this activity as its three listeners, or
     * gives an existing adapter the current list and cache. The saved scroll position is then
     * applied, and a pending autoplay runs if the service is stopped, or paused on a different
     * playlist. With the service paused on this same list nothing plays, but autoPlayTrack is
     * still cleared, so a paused episode is not restarted.
     */
    private void bindAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1626919714_15c13627ae));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused with another
                // playlist; a playing service is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay pending there is nothing to clear.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns SEQUENTIAL as the starting value is set; the playlist and service fallbacks apply
     * only when that value is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, or to the
     * top when none has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, along with the playlist's state and current index.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list or with a row taller than the screen, and that case is saved as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when both exist and the service holds this same playlist; the transport buttons
     * and the player broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M this permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new sync on each call; onPostExecute redraws the list when anything changed.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so only a device that reports no phone
     * radio counts as lacking telephony; a missing manager is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action to show progress; if the menu is not built yet, the request is
     * kept in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The list goes to the manager through its static current playlist rather than the intent, and
     * it is set there before the SAVE command starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.action.SAVE",
                null, this, Podcast_1626919714_15c13627ae_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919714_15c13627ae_playlist.json");
        Podcast_1626919714_15c13627ae_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * RecyclerView reports -1 for a row without a position, for example one being removed, and
     * such clicks are ignored. The episode screen gets the list through the manager's static
     * current playlist, and the launch is handed to AdManager wrapped in an IntentLauncher rather
     * than started directly.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1626919714_15c13627ae_Episode.class);
        // An episode screen already on the stack is reused,
        // not stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1626919714_15c13627ae_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.launchWithAd(this, new IntentLauncher(this, intent));
    }

    /**
     * Each entry's group id is the action code that onContextItemSelected switches on, and its
     * item id is the row position. Remote episodes that are not cached get download, cancel,
     * stream, pause, stop and rewind entries based on the cache and player states; local or cached
     * ones get play, pause, stop, rewind and delete based on the playlist state. For example, a
     * remote episode in state NONE that is not current and has saved progress gets
     * download-and-play, download, stream and rewind, then share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only the header and the share entry are offered.
            if (audioCacheService != null) {
                boolean isCurrent = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.uri)) {
                    if (downloadsEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState status;
                        boolean canDownload;
                        // Downloads are offered only when the episode is not queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while it
                        // streams.
                        if (audioCacheService != null && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    CacheItem.CacheState status;
                    boolean canStream;
                    if (audioCacheService != null && (status = audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this list and this row is
                    // its current item; pause, stop and the rewind based on the player's position
                    // depend on it.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    // In this branch the state comes from the playlist rather than the service, so
                    // play is offered unless the row is current and the list state is Playing.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached file exists for the episode.
                    if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919714_15c13627ae_activity_title);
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

    /**
     * isParentReachable decides, from this activity and "material", whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted
     * and a request is pending, it continues through setSoundWithPermission, which may still need
     * storage permission; if not granted, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list.
     * Previous and next go to the service when it holds this list; otherwise only the list's
     * current index moves and the rows are redrawn, so nothing starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1626919714_15c13627ae");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Without a list the toggle reads getShuffleMode; SEQUENTIAL turns shuffle on
                    // and any other mode turns it off, each with a toast.
                    if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode
                    // counts as OFF, so the first tap repeats the current track.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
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

    /**
     * Context entries carry the action in the group id and the row in the item id. An item id of
     * -1 and unknown groups go to the superclass; every handled group returns true, even when a
     * check inside stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, whose onPrepareDialog starts the lookup for
        // trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound entry needs its enabled flag. The write-settings grant is checked
                // before storage permission, and both requests keep the code and the row for when
                // the answer arrives.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String shareText = getShareText(selected);
                            // Falls back to "listening to" the app title when the share text is
                            // empty.
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, AppTitle.get(this, titleIndex)) : shareText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // A fresh request code keeps this track's play PendingIntent separate from
                        // those made for other downloads.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, selected.title,
                                requestCode);
                        if (playIntent != null) {
                            // A bound cache service is called directly; without one, the DOWNLOAD
                            // command starts the service and carries the same play intent as
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(selected.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1626919714_15c13627ae");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selected.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack, which also resumes from saved progress.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1626919714_15c13627ae");
                break;
            case 16:
                // Pause and stop act only on the row the service is playing from this list; other
                // rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistUpdated(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistUpdated(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the current row of the service's list, the player seeks to 0 and saved
                // progress is cleared; for any other row only saved progress is cleared, which
                // needs the cache service. The rows are redrawn only when something was rewound.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistUpdated(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Without a bound cache service, the DELETE command starts the service to
                        // remove the file; the DELETED broadcast then shows a toast.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores saved state, then decides where the list comes from. A launch extra picks a track
     * to autoplay only on a fresh start, so rotating does not replay it. When the manager is idle,
     * an expandable playlist is loaded from its saved file with a maximum age of 86,400,000 ms,
     * one day, or 0 while track info is shown or pending; otherwise the list is built from
     * resource arrays and bound at once. When the manager is already busy, no new request is made
     * and its broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919714_15c13627ae_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relayout of the whole list when row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Read under the same "LastBad7Html" key that onSaveInstanceState writes.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A lookup that was running counts as pending track info, which changes the load
                // age below.
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // No second request is started while the manager is still loading or expanding, for
        // example after a rotation during a refresh.
        if (!Podcast_1626919714_15c13627ae_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919714_15c13627ae_track_types,
                    R.array.Podcast_1626919714_15c13627ae_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Podcast_1626919714_15c13627ae/podcast_playlist_143";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1626919714_15c13627ae_track_files,
                        R.array.Podcast_1626919714_15c13627ae_track_titles,
                        R.array.Podcast_1626919714_15c13627ae_track_descriptions,
                        R.array.Podcast_1626919714_15c13627ae_track_types);
                resourceBuilder.sortMode = Playlist.SortMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivity = "com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae_Episode";
                playlist = resourceBuilder.build();
                bindAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation the saved
            // value is kept.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1626919714_15c13627ae_track_types,
                        R.array.Podcast_1626919714_15c13627ae_track_files);
            }
            // Shows the refresh spinner again if the manager is in the middle of expanding.
            if (Podcast_1626919714_15c13627ae_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info, and dialog 3 shows progress while it is looked up. Each is built
     * once and reused by showDialog until removeDialog drops it, so a rebuild needs removeDialog
     * first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag stops onSaveInstanceState from recording the dialog as
                        // open.
                        Podcast_1626919714_15c13627ae.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1626919714_15c13627ae.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup, clears its state and removes the dialog;
                // with no task running, the cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast_1626919714_15c13627ae.this.trackInfoTask != null) {
                            Podcast_1626919714_15c13627ae.this.trackInfoTask.cancel(true);
                            Podcast_1626919714_15c13627ae.this.trackInfoTask = null;
                            Podcast_1626919714_15c13627ae.this.trackInfoItem = null;
                            Podcast_1626919714_15c13627ae.this.removeDialog(3);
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

    /**
     * The share action is forced onto the toolbar when showShareAction holds and removed
     * otherwise. The refresh item is kept only while needRefreshAction holds, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A delayed ad load puts the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup so its result is not delivered to a destroyed activity; the service
     * binding itself was released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * "Go to current track" opens the episode screen only when the service plays this list and the
     * list has a current index, otherwise it shows a toast. The shuffle items fall through to the
     * superclass after changing the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSame && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1626919714_15c13627ae_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1626919714_15c13627ae_PlaylistManager.setCurrentPlaylist(playlist);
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
                // The scroll position is saved first so the list can return to it once the
                // expanded playlist is bound.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1626919714_15c13627ae");
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text from the service is its now-playing text, unless that is the no_track
                // placeholder, followed by the current item's uri; without a current service
                // track, it comes from the list's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppTitle.get(this, titleIndex)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so bindAdapter can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it shows the saved fields, with a placeholder title
     * when the title is empty; for dialog 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each row (heading, line, text) is VISIBLE when its value is non-empty and GONE
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; a scroll
                        // made before layout would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast_1626919714_15c13627ae.this.trackInfoScrollY);
                                }
                            });
                        }
                        // This return is reached only when the description is shown; the other
                        // path ends at the return below.
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Live streams use the stream info task unless their address failed last time; in that
            // case the dialog opens with empty metadata and no stream rows.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Podcast_1626919714_15c13627ae$TrackInfoDownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new Podcast_1626919714_15c13627ae$TrackInfoLoadedListener(this, item);
                // Assets are opened inside the playlist folder: with folder "pod" and uri
                // "ep1.mp3" the path is "pod/ep1.mp3", and with no folder it is just "ep1.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Podcast_1626919714_15c13627ae$TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is looked up by its uri through the remote task.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast says so.
            if (handler != null) {
                handler.post(new Podcast_1626919714_15c13627ae$TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this list and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            Playlist current = this.playlist;
            boolean visible = false;
            if (current != null && audioService != null) {
                boolean isSame = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isSame && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 mirror setSoundWithPermission, and only an explicit grant sets the sound for
     * the stored track. The pending request is cleared for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int type;
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted; only an explicit
                // grant sets the sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    type = 1;
                    setAsRingtone(trackIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    type = 2;
                    setAsRingtone(trackIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    type = 4;
                    setAsRingtone(trackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react: after an expansion the list is expanded again, and after a
     * save it is reloaded with the one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1626919714_15c13627ae_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Uses the keys that onCreate reads. The info dialog's scroll offset is taken live from its
     * view only while the dialog is open; otherwise none is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * The audio service is only bound, while the cache service is started and then bound with
     * BIND_IMPORTANT, so it keeps running after unbinding; the binding flags stop a second request
     * while one is pending. An already bound cache selects its files again. Each receiver is
     * registered once with the local broadcast manager, and onStop unregisters it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preference is read on every start, so a change made in the preferences screen
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919714_15c13627ae_cache.dat");
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * A list that can expand is saved unless the manager is already saving or expanding. The
     * adapter drops the cache, and the cache is saved while the reference is still set; only then
     * is the binding released and the field cleared. Every receiver is unregistered, and cached
     * views are dropped because they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Podcast_1626919714_15c13627ae_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch color of -1 is ignored, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of the ringtone service, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded list replaces this one with repeat off
     * and the current shuffle mode, is synced into the service and bound to the adapter, and a
     * loaded list is also saved again. NOT_LOADED falls back to expanding from resources, and an
     * ERROR with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the list is replaced: the service is updated unless it is missing
                // or already holds a different non-null playlist.
                if (Podcast_1626919714_15c13627ae.this.audioService == null
                        || Podcast_1626919714_15c13627ae.this.audioService.getPlaylist() != null
                        && !Podcast_1626919714_15c13627ae.this.audioService.getPlaylist()
                        .isSamePlaylist(Podcast_1626919714_15c13627ae.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1626919714_15c13627ae.this.getShuffleMode();
                // The manager passes the list through its static current playlist, not in the
                // broadcast.
                Playlist loadedPlaylist = Podcast_1626919714_15c13627ae_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1626919714_15c13627ae.this.playlist = loadedPlaylist;
                    Podcast_1626919714_15c13627ae.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919714_15c13627ae.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1626919714_15c13627ae.this.syncServicePlaylist(Podcast_1626919714_15c13627ae.this.playlist);
                    Podcast_1626919714_15c13627ae.this.bindAdapter();
                    // The loaded list, now carrying these modes, is written back through
                    // savePlaylist.
                    Podcast_1626919714_15c13627ae.this.savePlaylist();
                    if (updateService) {
                        Podcast_1626919714_15c13627ae.this.audioService.setPlaylist(Podcast_1626919714_15c13627ae.this.playlist);
                        Podcast_1626919714_15c13627ae.this.audioService.playerType = 2;
                    }
                    Podcast_1626919714_15c13627ae.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Podcast_1626919714_15c13627ae.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Podcast_1626919714_15c13627ae.this.audioService == null
                        || Podcast_1626919714_15c13627ae.this.audioService.getPlaylist() != null
                        && !Podcast_1626919714_15c13627ae.this.audioService.getPlaylist()
                        .isSamePlaylist(Podcast_1626919714_15c13627ae.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1626919714_15c13627ae.this.getShuffleMode();
                Playlist expandedPlaylist = Podcast_1626919714_15c13627ae_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast_1626919714_15c13627ae.this.playlist = expandedPlaylist;
                    Podcast_1626919714_15c13627ae.this.playlist.repeatMode = repeatMode;
                    Podcast_1626919714_15c13627ae.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1626919714_15c13627ae.this.syncServicePlaylist(Podcast_1626919714_15c13627ae.this.playlist);
                    Podcast_1626919714_15c13627ae.this.bindAdapter();
                    if (updateService) {
                        Podcast_1626919714_15c13627ae.this.audioService.setPlaylist(Podcast_1626919714_15c13627ae.this.playlist);
                        Podcast_1626919714_15c13627ae.this.audioService.playerType = 2;
                    }
                    Podcast_1626919714_15c13627ae.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager had no list to give.
                Podcast_1626919714_15c13627ae.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev805483.app912635.Podcast_1626919714_15c13627ae.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast_1626919714_15c13627ae.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: a status change redraws the rows, deleting one of this list's
     * episodes shows a toast, loading either of this activity's cache files starts a sync and
     * redraws, and an error with a message shows that message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1626919714_15c13627ae.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (stringExtra != null && stringExtra.length() > 0
                            && Podcast_1626919714_15c13627ae.this.playlist != null
                            && Podcast_1626919714_15c13627ae.this.playlist.indexOf(stringExtra) != -1) {
                        Toast.makeText(Podcast_1626919714_15c13627ae.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                    if (stringExtra != null && (stringExtra.equals("audio_cache.dat")
                            || stringExtra.equals("Podcast_1626919714_15c13627ae_cache.dat"))) {
                        Podcast_1626919714_15c13627ae.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast_1626919714_15c13627ae.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (stringExtra != null && stringExtra.length() > 0) {
                        Toast.makeText(Podcast_1626919714_15c13627ae.this, stringExtra, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String stringExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (stringExtra != null && stringExtra.length() > 0 && Podcast_1626919714_15c13627ae.this.playlist != null) {
                Podcast_1626919714_15c13627ae.this.playlist.indexOf(stringExtra);
            }
        }
    }

    /**
     * Drops every player broadcast unless the service holds this list. State changes redraw the
     * rows, position changes move the seek bar and the time label, and an error with a message is
     * shown as the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast_1626919714_15c13627ae.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1626919714_15c13627ae.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1626919714_15c13627ae.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    Podcast_1626919714_15c13627ae.this.seekBar.setProgress(position);
                    Podcast_1626919714_15c13627ae.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Podcast_1626919714_15c13627ae.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        /**
         * Runs off the UI thread and reads the activity's fields directly. For each episode with a
         * cache entry, a downloaded flag without a file on available storage is cleared, and a
         * DOWNLOADED status becomes a set flag when the file exists or NONE when it does not. With
         * a service, queued episodes start downloading when the network is up, and PLAYING or
         * STREAMING marks on episodes other than the playing one become STOPPED. Returns whether
         * anything was marked, and the loop stops early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = Podcast_1626919714_15c13627ae.this.playlist;
            AudioCacheService cacheService = Podcast_1626919714_15c13627ae.this.audioCacheService;
            boolean changed = false;
            if (current != null && cacheService != null) {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = DeviceState.isNetworkAvailable();
                if (Podcast_1626919714_15c13627ae.this.audioService != null) {
                    boolean isCurrentPlaylist = Podcast_1626919714_15c13627ae.this.playlist
                            .isSamePlaylist(Podcast_1626919714_15c13627ae.this.audioService.getPlaylist());
                    // When another list is playing, the comparison item is AudioItem.empty(), and
                    // the player-state step below also requires this list to be the one playing.
                    AudioItem currentItem = isCurrentPlaylist
                            ? Podcast_1626919714_15c13627ae.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast_1626919714_15c13627ae.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = Podcast_1626919714_15c13627ae.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable
                                            && Podcast_1626919714_15c13627ae.this.isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable
                                            && Podcast_1626919714_15c13627ae.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    // Counted as a change whether the flag was set or the status
                                    // reset.
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Starting a queued download does not count as a change.
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item gets STREAMING or PLAYING from the service, or
                            // PAUSED; when the service is stopped, the item's state is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (Podcast_1626919714_15c13627ae.this.audioService.isPlaying()) {
                                    if (Podcast_1626919714_15c13627ae.this.audioService.isStreaming()) {
                                        service = cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Podcast_1626919714_15c13627ae.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; queued downloads and
                    // play marks are left alone.
                    int size = Podcast_1626919714_15c13627ae.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = Podcast_1626919714_15c13627ae.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable
                                            && Podcast_1626919714_15c13627ae.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable
                                            && Podcast_1626919714_15c13627ae.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1626919714_15c13627ae.this.playlist != null) {
                AudioCacheService service = Podcast_1626919714_15c13627ae.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the sync finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast_1626919714_15c13627ae.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1626919714_15c13627ae.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
